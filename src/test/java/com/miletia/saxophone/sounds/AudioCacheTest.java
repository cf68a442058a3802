/*
 * Exercises the audio cache service and its worker services under Robolectric against a loopback
 * HTTP server whose answer depends on the request path: "missing" gets a 404, "page" gets a
 * text/html type, and "slow" sends 1000 bytes and then waits on a latch. A receiver records the
 * last segment of each cache broadcast in seen, and on PROGRESS it reads the download
 * notification's maximum. Services are driven by taking started intents from the shadow
 * application and calling onHandleIntent on the test thread, with the main looper idled so queued
 * broadcasts arrive. Static state is cleared before and after each test.
 */
package com.miletia.saxophone.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miletia.saxophone.sounds.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix for every action, extra and class-qualified name used below.
	 */
	static final String P = "com.miletia.saxophone.sounds.";
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> seen = new ArrayList<>();
	/**
	 * sent opens once the slow path has written its first 1000 bytes; release lets that handler
	 * write the rest, or it goes on anyway after 5 s.
	 */
	final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
	HttpServer server;
	/**
	 * EXTRA_PROGRESS_MAX of the download notification at the latest PROGRESS broadcast; the
	 * download test expects it to equal the 100000-byte length.
	 */
	int progressMax;

	@Before
	public void setUp() throws Exception {
		// Cleared before the receiver below is registered, so that receiver lands on a fresh
		// LocalBroadcastManager.
		newProcess();
		// Each AsyncTask's background work runs at once on the thread that executes it, so its
		// result is ready without waiting on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 picks a free port, and url() reads the bound port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// Every response is 100000 zero bytes and declares that length, so a finished download
			// is exactly that size.
			byte[] body = new byte[100000];
			x.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
			x.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				// Only "slow" splits the body: 1000 bytes, flushed so the client sees them, then a
				// pause until release.
				int first = path.contains("slow") ? 1000 : 0;
				out.write(body, 0, first);
				out.flush();
				if (first > 0) {
					sent.countDown();
					release.await(5, TimeUnit.SECONDS);
				}
				out.write(body, first, body.length - first);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Keeps only the text after the last dot, so ...AudioCache.broadcast.DOWNLOADED is
				// recorded as DOWNLOADED.
				String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
				seen.add(name);
				if (name.equals("PROGRESS")) {
					Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
					progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
				}
			}
		}, filter());
	}

	static IntentFilter filter() {
		IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		// Seven AudioCache broadcasts are added here, next to the downloader's PROGRESS.
		for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
			f.addAction(P + "AudioCache.broadcast." + a);
		}
		// An intent that carries a category matches only a filter that lists it, so broadcasts
		// sent with DEFAULT need it here.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		return f;
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		newProcess();
	}

	/** Drops what the process keeps across tests: the registered maps and earlier services' receivers. */
	static void newProcess() throws Exception {
		for (Field f : new Field[] {AudioCacheService.class.getDeclaredField("cacheRegistry"),
				LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
			// Both fields are static, hence the null target; the next getInstance builds a new
			// manager with no receivers.
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * LocalBroadcastManager delivers through the main looper, so broadcasts reach seen only once
	 * the looper is idled.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new service; its receivers come before the test's own, as in a running app. */
	AudioCacheService service(String name) {
		AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
		// With a name, the AudioCacheLoader start that follows switchCache is run, so the map is
		// loaded before the test uses it.
		if (name != null) {
			s.switchCache(name, false);
			run(AudioCacheLoader.class);
		}
		return s;
	}

	void start(AudioCacheService s, String action, String extra, String value) {
		// Start id 1 every time; the extra key is P + "extra." + the given name.
		s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
		idle();
	}

	Intent next(Class<?> c) {
		// Each call consumes started intents, so any starts of other services ahead of the match
		// are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(c.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Runs the next start of c as its worker thread would. */
	void run(Class<? extends IntentService> c) {
		Intent i = next(c);
		// handle runs the work on the test thread, so the work is finished, and its broadcasts
		// queued, when run returns.
		handle(Robolectric.buildIntentService(c, i).create().get(), i);
		idle();
	}

	static void handle(IntentService s, Intent i) {
		try {
			// Looked up on IntentService, where onHandleIntent is protected; invoke still
			// dispatches to the subclass override.
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(s, i);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static AudioCacheMap read(String name) throws IOException {
		// A separate map read straight from the file, so the asserts see what was saved rather
		// than what the service holds in memory.
		AudioCacheMap map = new AudioCacheMap(1, null);
		map.load(RuntimeEnvironment.getApplication(), name, new CancelableFlag());
		return map;
	}

	@Test
	public void downloadKeepsFileThenAnswersFromCacheAndDeletes() throws IOException {
		AudioCacheService s = service("dl.dat");
		String url = url("a.mp3");
		start(s, "DOWNLOAD", "FROM_URI", url);
		run(FileDownloader.class);
		assertTrue(seen.contains("DOWNLOADING"));
		assertEquals("DOWNLOADED", seen.get(seen.size() - 1));
		// Equals the declared Content-Length of 100000.
		assertEquals(100000, progressMax);
		File file = new File(s.getFilePath(url));
		assertEquals(new File(s.getCacheDirectory()), file.getParentFile());
		assertTrue(file.getName().endsWith(".mp3") && file.length() == 100000);
		assertTrue(s.getItem(url).cached);
		// The saver has to run before the file on disk shows the cached flag.
		run(AudioCacheSaver.class);
		assertTrue(read("dl.dat").getItem(url).cached);

		// A second request for a cached URL is answered at once with ALREADY_IN_CACHE, with no new
		// FileDownloader start, and the service leaves the foreground.
		start(s, "DOWNLOAD", "FROM_URI", url);
		assertEquals("ALREADY_IN_CACHE", seen.get(seen.size() - 1));
		assertNull(next(FileDownloader.class));
		assertTrue(shadowOf(s).isForegroundStopped());

		start(s, "DELETE", "FROM_URI", url);
		assertEquals("DELETED", seen.get(seen.size() - 1));
		assertFalse(file.exists() || s.getItem(url).cached);
	}

	@Test
	public void failedOrCancelledDownloadKeepsNoFile() throws Exception {
		AudioCacheService s = service(null);
		// A 404 and a text/html answer must both end in ERROR, and the item's status must be
		// ERROR.
		for (String name : new String[] {"missing.mp3", "page.mp3"}) {
			seen.clear();
			start(s, "DOWNLOAD", "FROM_URI", url(name));
			run(FileDownloader.class);
			assertEquals("ERROR", seen.get(seen.size() - 1));
			assertEquals(Status.ERROR, s.getItem(url(name)).status);
		}
		String url = url("slow.mp3");
		start(s, "DOWNLOAD", "FROM_URI", url);
		Intent download = next(FileDownloader.class);
		// As on a device: the service's worker thread downloads, the CANCEL comes on the main thread.
		FileDownloader d = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		d.onStartCommand(download, 0, 1);
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		d.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url), 0, 2);
		// Released only after the CANCEL, so the rest of the body arrives to a download that is
		// already cancelled.
		release.countDown();
		// Polls for up to 250 × 20 ms = 5 s, idling each time so status broadcasts are delivered.
		for (int i = 0; i < 250 && s.getItem(url).status != Status.CANCELLED; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Status.CANCELLED, s.getItem(url).status);
		// A cancelled download must leave nothing in the cache directory.
		assertArrayEquals(new String[0], new File(s.getCacheDirectory()).list());
	}

	@Test
	public void savedCacheLoadsInFreshService() throws IOException {
		AudioCacheService s = service("s.dat");
		// The QUEUED status has to survive the save, onDestroy and a fresh service.
		s.setItemStatus("http://x/1.mp3", Status.QUEUED);
		start(s, "SAVE_CACHE", "FILENAME", "s.dat");
		run(AudioCacheSaver.class);
		assertTrue(seen.contains("SAVED"));
		s.onDestroy();
		AudioCacheService.registerCache("s.dat", null); // as in a new process
		s = service("s.dat");
		assertEquals(Status.QUEUED, s.getItem("http://x/1.mp3").status);

		// A truncated JSON object; for it and for none.dat, which does not exist, each load must
		// broadcast only ERROR.
		try (OutputStream out = app.openFileOutput("bad.dat", 0)) {
			out.write("{\"x\":".getBytes());
		}
		for (String name : new String[] {"none.dat", "bad.dat"}) {
			seen.clear();
			start(s, "LOAD_CACHE", "FILENAME", name);
			run(AudioCacheLoader.class);
			assertEquals(Arrays.asList("ERROR"), seen);
		}

		// A load of another file switches to it, and that file can be loaded again later.
		write("o.dat", "{" + entry("http://x/o.mp3", false, "", "NONE") + "}");
		seen.clear();
		start(s, "LOAD_CACHE", "FILENAME", "o.dat");
		run(AudioCacheLoader.class);
		assertEquals(Arrays.asList("LOADED"), seen);
		assertTrue("o.dat".equals(s.currentName) && s.isReady("http://x/o.mp3"));
		// A repeat load of the current file still queues a loader rather than being skipped.
		start(s, "LOAD_CACHE", "FILENAME", "o.dat");
		assertNotNull(next(AudioCacheLoader.class));
	}

	@Test
	public void loaderCancelEndsOnlyTheRunningLoad() throws Exception {
		List<String> answers = new ArrayList<>();
		IntentFilter f = new IntentFilter(P + "AudioCacheLoader.broadcast.ERROR");
		f.addAction(P + "AudioCacheLoader.broadcast.CANCELLED");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				answers.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
			}
		}, f);
		AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
		Intent cancel = new Intent(P + "AudioCacheLoader.action.CANCEL");
		// An intent with no FILENAME gives ERROR; the CANCEL that follows, with no load running,
		// must broadcast nothing.
		handle(loader, new Intent());
		handle(loader, cancel);
		idle();
		assertEquals(Arrays.asList("ERROR"), answers);

		// As on a device: the worker thread loads a file that is held open (a pipe), the cancel and
		// the service's end come on the main thread, then the file's bytes arrive.
		File held = app.getFileStreamPath("held.dat");
		held.getParentFile().mkdirs();
		// mkfifo makes a named pipe, so this needs a host that has that command; an exit status of
		// 0 is asserted.
		assertEquals(0, new ProcessBuilder("mkfifo", held.getPath()).start().waitFor());
		loader.onStartCommand(new Intent().putExtra(P + "extra.FILENAME", "held.dat"), 0, 1);
		// Opening a FIFO for writing blocks until a reader opens it, so once this returns the
		// loader's worker thread is inside the load.
		try (OutputStream out = new FileOutputStream(held)) {
			loader.onStartCommand(cancel, 0, 2);
			assertFalse(shadowOf(loader).isStoppedBySelf());
			loader.onDestroy();
			// Valid JSON that arrives after the cancel and onDestroy must still end in CANCELLED.
			out.write("{}".getBytes());
		}
		for (int i = 0; i < 250 && answers.size() < 2; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Arrays.asList("ERROR", "CANCELLED"), answers);
	}

	@Test
	public void sizeLimitDeletesOldestFile() throws IOException {
		service(null);
		List<String> deleted = new ArrayList<>();
		// The listener records the url followed by its flag, so "u1true" means u1 was reported
		// with true.
		AudioCacheMap map = new AudioCacheMap(1, (url, path, ok) -> deleted.add(url + ok));
		// Each of three URLs gets a 400000-byte file; after the third is marked downloaded, only
		// u1, the first, has been removed.
		for (String url : new String[] {"u1", "u2", "u3"}) {
			map.setItemFileName(url, map.createFileName(url + ".mp3"));
			new File(map.getCacheDirectory()).mkdirs();
			try (OutputStream out = new FileOutputStream(map.getFilePath(url))) {
				out.write(new byte[400_000]);
			}
			map.setItemDownloaded(url, true);
		}
		assertEquals(Arrays.asList("u1true"), deleted);
		assertFalse(map.getItem("u1").cached || new File(map.getFilePath("u1")).exists());
		assertTrue(map.getItem("u2").cached && map.getItem("u3").cached);
	}

	@Test
	public void downloadOfOtherCacheFileGoesToItsMap() throws IOException {
		AudioCacheService s = service("a.dat");
		String url = url("b.mp3");
		start(s, "DOWNLOAD", "FROM_URI", url);
		// Switching to b.dat after the start but before the downloader runs; the result must reach
		// a.dat's file through AudioCacheUpdater and not the current map.
		s.switchCache("b.dat", false);
		run(FileDownloader.class);
		run(AudioCacheUpdater.class);
		assertFalse(s.isReady(url));
		assertTrue(seen.contains("DOWNLOADED"));
		CacheItem item = read("a.dat").getItem(url);
		assertTrue(item.cached && new File(s.getCacheDirectory(), item.fileName).exists());
	}

	static void write(String name, String json) throws IOException {
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
			// Quotes written as ' in the test JSON become ".
			out.write(json.replace('\'', '"').getBytes());
		}
	}

	static String entry(String url, boolean cached, String file, String status) {
		// Builds one JSON member in single quotes for write to convert, so a URL or file name must
		// not contain a quote.
		return "'" + url + "':{'cached':" + cached + ",'fileName':'" + file + "','status':'" + status + "','size':1,'time':1}";
	}

	@Test
	public void screenSwitchesMergesOnceAndSyncsCache() throws Exception {
		// The launched activity must choose audio_cache.dat as its current cache.
		write("audio_cache.dat", "{" + entry("http://x/kept.mp3", false, "", "NONE") + "}");
		Audio453467 activity = Host.launch().get();
		AudioCacheService s = Host.cacheService;
		assertEquals("audio_cache.dat", s.currentName);
		TrackListAdapter tracks = (TrackListAdapter) activity.trackList.getAdapter();
		String gone = tracks.getItem(0).uri, present = tracks.getItem(1).uri;
		// A per-screen cache file is written after the launch with two DOWNLOADED entries; of
		// their files, only here.wav exists on disk.
		write("Audio453467_cache.dat", "{" + entry(gone, true, "gone.wav", "DOWNLOADED") + ","
				+ entry(present, true, "here.wav", "DOWNLOADED") + "}");
		new File(s.getCacheDirectory()).mkdirs();
		new File(s.getCacheDirectory(), "here.wav").createNewFile();
		// After two loader runs, both the kept entry and the per-screen entries must be ready in
		// the current map, and the per-screen file must be gone.
		run(AudioCacheLoader.class);
		run(AudioCacheLoader.class);
		assertTrue(s.isReady("http://x/kept.mp3") && s.isReady(gone));
		assertFalse(app.getFileStreamPath("Audio453467_cache.dat").exists());

		// A second launch must queue no loader; with gone.wav absent and here.wav present, gone
		// loses its cached flag and present keeps it.
		Robolectric.buildActivity(Audio453467.class).setup();
		idle();
		assertNull(next(AudioCacheLoader.class));
		assertFalse(s.getItem(gone).cached);
		assertTrue(s.getItem(present).cached);
	}
}
