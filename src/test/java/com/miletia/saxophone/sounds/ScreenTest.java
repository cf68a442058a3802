/*
 * Checks what a freshly launched screen shows before any input. That covers the toolbar title, one
 * text row per entry of the track titles array in order, play offered, no track selected, a zero
 * total time and the toolbar menu entries. A second test long-presses a row and picks Share,
 * showing that the row's position reaches the share text.
 */
package com.miletia.saxophone.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void startShowsTheTracksControlsAndMenu() {
		Audio453467 activity = Host.launch().get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Saxophone Sounds", toolbar.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio453467_track_titles);
		// Every row is laid out, so the child count and order match the array.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		Menu menu = toolbar.getMenu();
		assertNotNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.stop));
		assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
		assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
		// The shipped sounds need no expanding, so there is nothing to refresh.
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void longPressOnARowOpensItsContextMenu() {
		Audio453467 activity = Host.launch().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Row 2 is Jazz Lick, and its context menu appears as a dialog listing the items.
		list.getChildAt(2).performLongClick();
		Host.idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", menu.getAdapter().getItem(0).toString());
		// Share is the last entry, whatever lies between it and Track info.
		int share = menu.getAdapter().getCount() - 1;
		assertEquals("Share", menu.getAdapter().getItem(share).toString());
		// Choosing an item reaches onContextItemSelected with the row's position.
		menu.performItemClick(menu.getChildAt(share), share, share);
		Host.idle();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Jazz Lick", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
