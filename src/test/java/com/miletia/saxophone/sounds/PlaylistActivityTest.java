/*
 * Tests the sound list screen on its own, with playback never connected, so previous, next,
 * shuffle and repeat act only on the screen's playlist. The tap helper reads the highlighted row
 * back from the views after the main looper idles. Starting a second screen shows what the first
 * one saved, and the shuffle and repeat modes carry over into that fresh screen's list.
 */
package com.miletia.saxophone.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The list, previous/next, shuffle and repeat on the sound list screen, with no sound playing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

	/** Starts the screen while the player service is not connected, so nothing is playing. */
	private static Audio453467 start() {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.miletia.saxophone.sounds.audio.action.START");
		return Host.launch().get();
	}

	/** Taps a view; returns the index of the row shown as current. */
	private static int tap(Audio453467 a, int id) {
		// An id of 0 clicks nothing and only reads the current row. The highlighted row is the
		// first whose ColorDrawable background has a nonzero color; each row's background must be
		// a ColorDrawable or the cast fails, and -1 means no row is highlighted.
		if (id != 0)
			a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = a.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() != 0)
				return list.getChildAdapterPosition(list.getChildAt(i));
		}
		return -1;
	}

	private static Playlist list(Audio453467 a) {
		// Read by reflection from the screen's field named playlist.
		return ReflectionHelpers.getField(a, "playlist");
	}

	private static int icon(Audio453467 a) {
		// Compares the drawable resource the repeat icon was created from; off and all-tracks both
		// use ic_repeat_black_24dp, and one-track uses ic_repeat_one_black_24dp.
		return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listFromArraysAndPreviousNextWrap() {
		Audio453467 a = start();
		RecyclerView list = a.findViewById(R.id.recycler);
		assertEquals(0, tap(a, 0));
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Jazz Lick", ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).title);
		// With four rows, next goes 0 to 1, prev returns to 0, prev from 0 wraps to 3, and next
		// from 3 wraps to 0.
		assertEquals(1, tap(a, R.id.next));
		assertEquals(0, tap(a, R.id.prev));
		assertEquals(3, tap(a, R.id.prev));
		assertEquals(0, tap(a, R.id.next));
	}

	@Test
	public void shuffleSwitchesFollowsOrderAndIsKept() {
		Audio453467 a = start();
		tap(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Playlist p = list(a);
		List<Integer> order = p.shuffleOrder;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		assertEquals(4, order.size());
		assertTrue(order.containsAll(Arrays.asList(0, 1, 2, 3)));
		// Worked example: order [1, 3, 0, 2] puts 0 at 2, so next goes to order.get(3) = 2 and
		// prev comes back to 0.
		int at = order.indexOf(0);
		assertEquals((int) order.get((at + 1) % 4), tap(a, R.id.next));
		assertEquals(0, tap(a, R.id.prev));

		// A second screen reads the saved state, so the shuffle mode and its four-entry order
		// survive the first screen.
		Playlist restored = list(start());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, restored.shuffleMode);
		assertEquals(4, restored.shuffleOrder.size());
		// Back on the first screen: with shuffle off, next from 0 moves plainly to 1.
		tap(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(1, tap(a, R.id.next));
		// The menu items set a mode directly rather than toggling it, and each change is saved for
		// the next screen.
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list(start()).shuffleMode);
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list(start()).shuffleMode);
	}

	@Test
	public void repeatCyclesWithToastsAndIconsAndIsKept() {
		Audio453467 a = start();
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(a));
		// Each tap on the indicator steps off, one track, all tracks, then off again, with a toast
		// for each step.
		tap(a, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a));
		tap(a, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(a));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list(start()).repeatMode);
		tap(a, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, list(a).repeatMode);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, list(start()).repeatMode);
	}
}
