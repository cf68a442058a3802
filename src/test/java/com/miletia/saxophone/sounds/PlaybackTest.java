/*
 * Drives playback through the screen as a user would and checks both the service's state and the
 * views that mirror it. The setup launches a fresh screen through Host before each test. A test
 * then taps a row, clicks a control or picks a menu item, and each of these helpers ends with
 * run(0) so the resulting intents reach the service and posted UI work runs before anything is
 * asserted. Time moves only when run idles the main looper for a span, so positions and track ends
 * are checked against exact amounts of elapsed looper time.
 */
package com.miletia.saxophone.sounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.List;

/**
 * Playback as a user drives it on the screen; the host's media player stands in for the device's,
 * each sound lasting as its header says (Smooth 3 s, Blues 3 s, Jazz 2 s, Soul 4 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Kept so the lifecycle test can pause, stop, restart and resume the same screen.
	 */
	private ActivityController<Audio453467> controller;
	private Audio453467 activity;
	private AudioService service;

	@Before
	public void launch() {
		controller = Host.launch();
		activity = controller.get();
		// Read straight from Host so the tests can compare the service's state and position with
		// what the views show.
		service = Host.audioService;
	}

	/**
	 * Hands the started intents to the service, then lets millis of time pass.
	 */
	private void run(long millis) throws Exception {
		Host.deliverStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * All four rows are laid out, so a child index is also the list position: 0 Smooth, 1 Blues, 2
	 * Jazz, 3 Soul.
	 */
	private void tap(int row) throws Exception {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		run(0);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		run(0);
	}

	private void menu(int id) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		run(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private SeekBar bar() {
		return activity.findViewById(R.id.seekbar);
	}

	/**
	 * Title, position and time shown; the position within 0.1 s, as the looper's clock moves a
	 * few milliseconds while a track starts.
	 */
	private void assertShows(String title, int position) {
		assertEquals(title, text(R.id.track_title));
		assertEquals(position, bar().getProgress(), 100);
		assertEquals(TimeFormatter.format(position), text(R.id.time_current));
	}

	@Test
	public void tapPlaysTheSoundAndTheControlsFollowIt() throws Exception {
		tap(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals("0:03", text(R.id.time_total));
		// Blues lasts 3 s, so after 2 s it is still the current track, at 2000 ms.
		run(2000);
		assertShows("Blues Riff", 2000);
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumesWhereItWas() throws Exception {
		tap(0);
		run(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		run(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		run(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// Two more paused seconds leave the position at 1000, so a pause holds the player where it
		// was.
		run(2000);
		assertEquals(1000, service.getCurrentPosition(), 100);
		click(R.id.play);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		run(1000);
		// Resumed at 1000 ms and played for 1000 more gives 2000, still inside Smooth's 3 s.
		assertShows("Smooth Saxophone", 2000);
		run(500);
		// At 2500 ms while playing, the time is still visible where a pause had hidden it at the
		// same half-second step.
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
	}

	@Test
	public void stopFromTheMenuPutsTheBarAndTimeBackToZero() throws Exception {
		tap(2);
		run(1000);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertShows("", 0);
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// A stopped service reports -1 as its duration.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void previousAndNextFollowTheServiceListInItsShuffleOrder() throws Exception {
		tap(1);
		click(R.id.next);
		assertShows("Jazz Lick", 0);
		// From Jazz (2), two steps back reach Smooth (0), and each switch starts the new track at
		// 0.
		click(R.id.prev);
		click(R.id.prev);
		assertShows("Smooth Saxophone", 0);
		assertEquals(AudioService.State.Playing, service.getState());
		menu(R.id.shuffle_mode_on);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		// Worked example: with order [3, 0, 2, 1], index 0 sits at 1, so four nexts visit 2, 1, 3
		// and then 0 again as (1 + 4) % 4 wraps to the start.
		int at = order.indexOf(0);
		for (int i = 1; i <= 4; i++) {
			click(R.id.next);
			assertEquals(order.get((at + i) % 4).intValue(), service.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void theEndOfATrackGoesOnByTheRepeatMode() throws Exception {
		menu(R.id.repeat_mode_single);
		tap(3);
		// Soul lasts 4 s, so with single repeat 4500 ms ends it once and restarts it, leaving it
		// 500 ms in.
		run(4500);
		assertEquals("Soul Note", text(R.id.track_title));
		assertEquals(500, service.getCurrentPosition(), 100);
		menu(R.id.repeat_mode_all);
		// From 500 ms, 3500 ms reach Soul's end, and because Soul is the last row, repeat-all
		// wraps to Smooth for the remaining 500 ms.
		run(4000);
		assertEquals("Smooth Saxophone", text(R.id.track_title));
		assertEquals(AudioService.State.Playing, service.getState());
		menu(R.id.repeat_mode_off);
		tap(3);
		assertEquals("0:04", text(R.id.time_total));
		// With repeat off, the track still plays at 3900 ms and has stopped at 4000 ms, its full
		// length.
		run(3900);
		assertEquals(AudioService.State.Playing, service.getState());
		run(100);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		tap(0);
		run(1000);
		// Calls the bar's own listener as a user drag would, with fromUser true, to seek from 1000
		// to 2000.
		shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 2000, true);
		run(0);
		assertEquals(2000, service.getCurrentPosition(), 100);
		assertShows("Smooth Saxophone", 2000);
	}

	@Test
	public void shareSendsThePlayingTrackElseTheListsCurrentOne() throws Exception {
		// Before anything plays, the share text names the list's current track, Smooth at index 0.
		menu(R.id.share);
		assertEquals("Listening to Smooth Saxophone", shared());
		tap(2);
		menu(R.id.share);
		assertEquals("Listening to Jazz Lick", shared());
		// After stop the list still points at Jazz, so sharing keeps naming it.
		menu(R.id.stop);
		menu(R.id.share);
		assertEquals("Listening to Jazz Lick", shared());
	}

	private String shared() {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
		// The device's player fails a second into the sound.
		MediaInfo sound = new MediaInfo(4000, 0);
		sound.scheduleErrorAtOffset(1000, 1, 0);
		// Every data source the player is given receives this same media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> sound);
		tap(3);
		run(1000);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play Soul Note", text(R.id.track_title));
		// A folder without the sound: the asset does not open.
		service.getPlaylist().folder = "elsewhere";
		// This failure comes when the sound is opened, so the state is Stopped with no time
		// passed.
		tap(1);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play Blues Riff", text(R.id.track_title));
	}

	@Test
	public void leavingTheScreenAndComingBackKeepsPlayback() throws Exception {
		tap(0);
		run(1000);
		// The second that passes while the screen is stopped moves the position from 1000 to 2000,
		// which the final check confirms.
		controller.pause().stop();
		run(1000);
		controller.restart().resume();
		run(0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertShows("Smooth Saxophone", 2000);
	}
}
