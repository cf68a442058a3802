package com.miletia.saxophone.sounds;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void startShowsTheTracks() {
		Audio453467 activity = Host.launch().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
	}
}
