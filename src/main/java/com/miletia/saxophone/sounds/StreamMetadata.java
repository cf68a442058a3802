package com.miletia.saxophone.sounds;

/**
 * What a metadata task read about a track: the fields of a live stream server's status page, or
 * the title and bitrate tags of a file. The listener counts and bitrate (kbit/s) are 0 when unknown.
 */
public class StreamMetadata {

	// Shared, since callers tell "nothing read" apart by identity.
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/**
	 * The one instance that stands for "nothing could be read".
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song now playing on the stream, or the file's title tag; "" when unknown.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
