// SKELETON: replaced by the track info helper.
package com.miletia.saxophone.sounds;

public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();
	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
