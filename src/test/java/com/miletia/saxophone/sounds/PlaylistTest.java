/*
 * Tests the Playlist model and the playlist manager service with no screen involved. The manager
 * is driven by calling onHandleIntent directly, and its local broadcasts are captured into sent.
 * Each handle call therefore yields a string of the broadcasts followed by the status the manager
 * stored, such as [PLAYLIST_SAVED null] SAVED. The current playlist lives in a static slot on the
 * manager, which setup resets to null. The last test walks a three-item list by hand through the
 * repeat and shuffle modes.
 */
package com.miletia.saxophone.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Playlist model and the playlist manager service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of the manager's action and broadcast names; a broadcast is A + "broadcast." + its
	 * name.
	 */
	private static final String A = "com.miletia.saxophone.sounds.Audio453467.PlaylistManager.";
	/**
	 * Prefix of every extra put on the manager's intents.
	 */
	private static final String X = "com.miletia.saxophone.sounds.PlaylistManager.extra.";
	private final List<String> sent = new ArrayList<>();
	private Audio453467_PlaylistManager manager;

	@Before
	public void setUp() {
		// Screens left open by other tests would hear the broadcasts and change the lists.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		manager = Robolectric.buildIntentService(Audio453467_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"})
			filter.addAction(A + "broadcast." + b);
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Drops A and the 10 characters of "broadcast.", so A + "broadcast.PLAYLIST_SAVED"
				// with no status is recorded as "PLAYLIST_SAVED null".
				sent.add(i.getAction().substring(A.length() + 10) + " " + i.getStringExtra(X + "STATUS"));
			}
		}, filter);
		// The current playlist is static, so a list left by an earlier test would change what
		// EXPAND and SAVE find.
		Audio453467_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Handles one request; returns its broadcasts and the stored status. */
	private String handle(String action, String file, Long maxAge) {
		Intent i = new Intent(A + "action." + action);
		i.putExtra(X + "FILENAME", file);
		if (maxAge != null)
			i.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		// The four array resources supply files, titles, descriptions and types for expansion.
		i.putExtra(X + "FILES_RES_ID", R.array.Audio453467_track_files);
		i.putExtra(X + "TITLES_RES_ID", R.array.Audio453467_track_titles);
		i.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio453467_track_descriptions);
		i.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio453467_track_types);
		i.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		// Cleared for each request so the result holds only this request's broadcasts; idling the
		// main looper then delivers them.
		sent.clear();
		manager.onHandleIntent(i);
		shadowOf(Looper.getMainLooper()).idle();
		return sent + " " + Audio453467_PlaylistManager.readStatus(manager);
	}

	private static Playlist list(String id, int size) {
		// Builds a list of size identical "FILE" entries under the given id, so lists built here
		// differ only by id and length.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "Sax");
		String[] s = new String[size];
		Arrays.fill(s, "FILE");
		return e.expand(s, s, s, s).getPlaylist();
	}

	@Test
	public void expandSavesAndLoadsBackTheSameList() {
		// A list that holds only settings and no tracks; expansion fills in the four tracks from
		// the arrays and keeps index 2 and both modes.
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(manager);
		pb.id = "Audio453467";
		pb.currentTrack = 2;
		pb.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		pb.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Audio453467_PlaylistManager.setCurrentPlaylist(pb.build());
		// With SAVE_AFTER_EXPANDING set, both steps broadcast and SAVED is the stored status.
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null] SAVED", handle("EXPAND", "p.json", null));
		Playlist expanded = Audio453467_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Blues Riff", expanded.getItem(1).title);
		assertTrue(expanded.getItem(1).isAsset());
		assertEquals(2, expanded.getCurrentIndex());

		Audio453467_PlaylistManager.setCurrentPlaylist(null);
		// Loading the file just written reports FRESH, and the loaded list matches the expanded
		// one with the same index, modes and shuffle order.
		assertEquals("[PLAYLIST_LOADED null] FRESH", handle("LOAD", "p.json", null));
		Playlist loaded = Audio453467_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);

		// A running player holding the list takes over the newly expanded one.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(loaded);
		handle("EXPAND", "", null);
		assertSame(Audio453467_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		service.onDestroy();
	}

	@Test
	public void loadReportsMissingUnreadableStaleAndCancelled() throws Exception {
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", handle("LOAD", "none.json", null));
		FileOutputStream out = manager.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("{\"items\":".getBytes());
		out.close();
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING] ERROR_LOADING", handle("LOAD", "bad.json", null));

		Playlist old = list("old", 2);
		// 90,000,000 ms is 25 hours, so a load with no max age reports STALE while a max age of 0
		// accepts the file as FRESH.
		old.createdAt = System.currentTimeMillis() - 90000000L;
		Audio453467_PlaylistManager.setCurrentPlaylist(old);
		assertEquals("[PLAYLIST_SAVED null] SAVED", handle("SAVE", "old.json", null));
		assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", handle("LOAD", "old.json", null));
		assertEquals("[PLAYLIST_LOADED null] FRESH", handle("LOAD", "old.json", 0L));

		// The cancel goes through onStartCommand, and both the load and the expand handled after
		// it end as cancelled.
		manager.onStartCommand(new Intent(A + "action.CANCEL"), 0, 1);
		Audio453467_PlaylistManager.setCurrentPlaylist(old);
		assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING", handle("LOAD", "old.json", 0L));
		// A cancelled load leaves the current playlist object in place.
		assertSame(old, Audio453467_PlaylistManager.getCurrentPlaylist());
		assertEquals("[ERROR CANCELLED_EXPANDING] CANCELLED_EXPANDING", handle("EXPAND", "p.json", null));
	}

	@Test
	public void expandAndSaveErrors() {
		// With no current playlist, EXPAND and SAVE each fail with their own error status.
		assertEquals("[ERROR ERROR_EXPANDING] ERROR_EXPANDING", handle("EXPAND", "p.json", null));
		assertEquals("[ERROR ERROR_SAVING] ERROR_SAVING", handle("SAVE", "p.json", null));
		Audio453467_PlaylistManager.setCurrentPlaylist(list("a", 0));
		Intent i = new Intent(A + "action.EXPAND");
		i.putExtra(X + "FILES_RES_ID", R.array.Audio453467_track_files);
		// First the titles come from another array resource, then the titles extra is removed;
		// both attempts end as ERROR_EXPANDING.
		i.putExtra(X + "TITLES_RES_ID", R.array.activity_000_classes);
		i.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio453467_track_descriptions);
		i.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio453467_track_types);
		manager.onHandleIntent(i);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio453467_PlaylistManager.readStatus(manager));
		i.removeExtra(X + "TITLES_RES_ID");
		manager.onHandleIntent(i);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio453467_PlaylistManager.readStatus(manager));
	}

	/** Steps with mode m; returns the new current index, or -1 when the list ended. */
	private static int go(Playlist p, Playlist.AdvanceMode m) {
		// A null mode steps back with previous() instead of next().
		boolean moved = m == null ? p.previous() : p.next(m);
		return moved ? p.getCurrentIndex() : -1;
	}

	@Test
	public void advanceFollowsRepeatAndShuffleModes() {
		Playlist.AdvanceMode man = Playlist.AdvanceMode.MANUAL, end = Playlist.AdvanceMode.AUTOMATIC;
		Playlist p = list("a", 3);
		p.setCurrentIndex(2);
		// Three items starting at 2: a manual next wraps to 0, previous wraps back to 2, and an
		// automatic step at the end with repeat off returns -1 without moving.
		assertEquals(0, go(p, man));
		assertEquals(2, go(p, null));
		assertEquals(-1, go(p, end));
		assertEquals(2, p.getCurrentIndex());
		// One-track repeat keeps an automatic step on 2, but a manual next still leaves it, going
		// to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, go(p, end));
		assertEquals(0, go(p, man));
		// All-tracks repeat wraps both ways: previous goes from 0 to 2, and the automatic step
		// goes from 2 to 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(2, go(p, null));
		assertEquals(0, go(p, end));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Order 2, 0, 1 from index 0: manual next goes to 1, automatic next wraps to 2 under
		// all-tracks repeat, and previous returns to 1.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(1, go(p, man));
		assertEquals(2, go(p, end));
		assertEquals(1, go(p, null));

		// Lists built alike match, while a different id or null does not.
		assertTrue(p.matches(list("a", 3)));
		assertFalse(p.matches(list("b", 3)));
		assertFalse(p.matches(null));
	}
}
