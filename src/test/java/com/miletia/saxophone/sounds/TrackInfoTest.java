/*
 * Tests the track info dialog reached from a row's long-press menu. A progress dialog shows while
 * a MetadataTask looks the track up, then an info dialog takes its place. Live-stream rows added
 * to the screen's playlist point at a local HttpServer whose /7.html handler waits on the answer
 * latch. That lets a test hold the lookup open to cancel it, or let it answer at once. Because the
 * lookup runs off the main thread, the helpers alternate idling the looper with real sleeps until
 * the dialog or task state appears.
 */
package com.miletia.saxophone.sounds;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread replaces it.
	 */
	private volatile String page = "1,1,1,1,1,1,x";
	/**
	 * Starts closed; a test that wants an immediate answer opens it first.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);

	@After
	public void stopServer() {
		// Opening the latch first lets a handler that is still waiting finish before the server
		// stops.
		answer.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the page as 7.html on 127.0.0.1, once the answer latch opens; returns its port. */
	private int serveStatusPage() throws Exception {
		// Port 0 takes a free port, which is returned for building the stream URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				// Waits at most 10 s; if the latch never opens, the page is sent anyway.
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] bytes = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** Adds a live stream item to the activity's playlist; returns its position. */
	private static int addStream(Audio453467 activity, String uri, String title) throws Exception {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.file = uri;
		builder.title = title;
		// Keeps the last live-stream type in declaration order.
		for (AudioItem.Type type : AudioItem.Type.values()) {
			if (type.isLiveStream()) {
				builder.type = type;
			}
		}
		Field field = Audio453467.class.getDeclaredField("playlist");
		field.setAccessible(true);
		Playlist playlist = (Playlist) field.get(activity);
		// Appended at the end, so its position is size - 1.
		playlist.items.add(builder.build());
		return playlist.size() - 1;
	}

	/** Chooses "track info" in the row's long-press menu. */
	private static void trackInfo(Audio453467 activity, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		// Group 6 is the track info entry, and the item id carries the row position.
		item.setGroupId(6);
		assertTrue(activity.onContextItemSelected(item));
	}

	/** Runs posted work until the info dialog shows, for at most 10 s. */
	private static AlertDialog awaitInfo() throws InterruptedException {
		// 200 rounds with a 50 ms sleep bound the wait at about 10 s.
		for (int i = 0; i < 200; i++) {
			Host.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info dialog");
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so assertNull means that section is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOnASoundShowsTitleAndDescriptionUntilOk() throws Exception {
		Audio453467 activity = Host.launch().get();
		trackInfo(activity, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		AlertDialog info = awaitInfo();
		// The info dialog has replaced the progress dialog.
		assertFalse(progress.isShowing());
		assertEquals(activity.getResources().getStringArray(R.array.Audio453467_track_titles)[1],
				text(info, R.id.title_text));
		assertEquals(activity.getResources().getStringArray(R.array.Audio453467_track_descriptions)[1],
				text(info, R.id.description_text));
		// A shipped sound has no artist, album, year or server section.
		for (int id : new int[]{R.id.artist_heading, R.id.album_line, R.id.year_text, R.id.shoutcast_heading}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(info.isShowing());
	}

	@Test
	public void cancellingTheProgressCancelsTheLookup() throws Exception {
		Audio453467 activity = Host.launch().get();
		int position = addStream(activity, "http://127.0.0.1:" + serveStatusPage() + "/", "Radio");
		trackInfo(activity, position);
		MetadataTask task = activity.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		// The server is still holding its answer, so the cancel lands while the task is running.
		progress.cancel();
		Host.idle();
		assertTrue(task.isCancelled());
		// Now the server answers; the task must still finish, and no info dialog may follow the
		// cancelled progress dialog.
		answer.countDown();
		for (int i = 0; i < 200 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertEquals(android.os.AsyncTask.Status.FINISHED, task.getStatus());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	/**
	 * A 300dp screen height makes the description scroll, so the 20 px offset can take hold and be
	 * restored.
	 */
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void infoDialogComesBackAfterRecreationAtTheSameScroll() throws Exception {
		ActivityController<Audio453467> controller = Host.launch();
		trackInfo(controller.get(), 0);
		AlertDialog info = awaitInfo();
		View scroll = info.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 20);
		assertEquals(20, scroll.getScrollY());
		String description = text(info, R.id.description_text);
		controller.recreate();
		// Recreation shows a new dialog object with the same text and scroll offset.
		assertNotSame(info, info = awaitInfo());
		assertEquals(description, text(info, R.id.description_text));
		assertEquals(20, info.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void liveStreamShowsServerStatusOrNothingWhenUnreachable() throws Exception {
		Audio453467 activity = Host.launch().get();
		answer.countDown();
		// Fields in order are listeners 12, a 1 shown as online, peak 40, max 100, unique 9 and
		// bitrate 128, then the song title, which keeps its own comma.
		page = "<html><body>12,1,40,100,9,128,Blue Train, Part 1</body></html>";
		int port = serveStatusPage();
		trackInfo(activity, addStream(activity, "http://127.0.0.1:" + port + "/;stream.mp3", "Jazz Radio"));
		AlertDialog info = awaitInfo();
		String eol = System.getProperty("line.separator");
		// The stream's title, a blank line, then the song title.
		assertEquals("Jazz Radio" + eol + eol + "Blue Train, Part 1", text(info, R.id.title_text));
		assertEquals("Server is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
				+ "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		// A page that is no status line, and a server that is gone, show the dialog without them.
		page = "<html><body>Not a SHOUTcast server</body></html>";
		for (int i = 0; i < 2; i++) {
			info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			trackInfo(activity, addStream(activity, "http://127.0.0.1:" + port + "/" + i, "Radio " + i));
			info = awaitInfo();
			assertEquals("Radio " + i, text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			// After the first round the server is gone, so the second lookup has nothing to read.
			server.stop(0);
		}
	}
}

