/*
 * Reads the saved player type from a private preferences file, falling back to STREAM when none is
 * stored.
 */
package com.miletia.saxophone.sounds;

import android.content.Context;

/**
 * The player preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("com.miletia.saxophone.sounds.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
