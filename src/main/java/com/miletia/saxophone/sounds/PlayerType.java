package com.miletia.saxophone.sounds;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	STREAM
}
