package com.miletia.saxophone.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's host on this machine: Robolectric stands in for the Android device. Host binds the
 * app's services and delivers the intents the app starts to them, as the device would, and its
 * start() boots the launcher activity, prints what the screen shows and saves a screenshot
 * (run it with `mvn -q test -Dtest=Host`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Host {

	static AudioService audioService;
	static AudioCacheService cacheService;
	private static int startId;
	/** The length of each sound that the media player was handed, by its data source. */
	private static final Map<DataSource, MediaInfo> sounds = new HashMap<>();

	/**
	 * Sets up the device's parts that Robolectric lacks (mounted external storage, a media store, a
	 * media player that knows each sound's length from its bytes), creates the bound services and
	 * launches the activity.
	 */
	public static ActivityController<Audio453467> launch() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		sounds.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			int length = wavLength(fd, offset);
			if (length >= 0) {
				sounds.put(DataSource.toDataSource(key), new MediaInfo(length, 0));
			}
			return key;
		});
		ShadowMediaPlayer.setMediaInfoProvider(sounds::get);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		ActivityController<Audio453467> controller = Robolectric.buildActivity(Audio453467.class).setup();
		idle();
		return controller;
	}

	/**
	 * The length in ms of the WAV sound at offset in fd: its data chunk's size over the byte rate in
	 * its fmt chunk; -1 where the bytes are no WAV sound. Reads without moving the descriptor.
	 */
	private static int wavLength(FileDescriptor fd, long offset) {
		ByteBuffer header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		try {
			FileChannel in = new FileInputStream(fd).getChannel();
			if (in.read(header, offset) < 12 || !"RIFF".equals(tag(header, 0)) || !"WAVE".equals(tag(header, 8))) {
				return -1;
			}
			long at = offset + 12, byteRate = 0;
			header.clear();
			while (in.read(header, at) >= 8) {
				long size = header.getInt(4) & 0xffffffffL;
				if ("fmt ".equals(tag(header, 0)) && header.position() == 20) {
					byteRate = header.getInt(16) & 0xffffffffL;
				} else if ("data".equals(tag(header, 0))) {
					return byteRate > 0 ? (int) (size * 1000 / byteRate) : -1;
				}
				at += 8 + size + (size & 1);
				header.clear();
			}
		} catch (IOException e) {
			// Not readable: Robolectric's player knows nothing of it.
		}
		return -1;
	}

	private static String tag(ByteBuffer buffer, int index) {
		return new String(buffer.array(), index, 4, StandardCharsets.US_ASCII);
	}

	/**
	 * Runs the work posted to the main thread.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands each intent the app has started to its service, until none is left: the bound services
	 * get it in onStartCommand, an IntentService in onHandleIntent.
	 */
	public static void deliverStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, ++startId);
			} else if (type == AudioCacheService.class) {
				// Robolectric lists binds among the started services too: the cache service is bound
				// with an intent that has no action and is always started with one.
				if (intent.getAction() != null) {
					cacheService.onStartCommand(intent, 0, ++startId);
				}
			} else {
				IntentService service = (IntentService) Robolectric.buildIntentService(
						type.asSubclass(IntentService.class), intent).create().get();
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, intent);
				service.onDestroy();
			}
			idle();
		}
	}

	@Test
	public void start() throws Exception {
		Audio453467 activity = launch().get();
		deliverStartedServices();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Screen: " + toolbar.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  track: " + ((TextView) list.getChildAt(i)).getText());
		}
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  menu: " + menu.getItem(i).getTitle());
		}
		System.out.println("  controls: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file);
	}
}
