// SKELETON: replaced by the playlist helper.
package com.miletia.saxophone.sounds;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RefreshMode {AUTOMATIC, MANUAL}

	public enum AdvanceMode {MANUAL, AUTOMATIC}

	public String name;
	public String id;
	public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
	public String folder;
	public String source;
	public long createdAt;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;
	public int currentTrack;
	public int currentPosition;

	public Playlist() {
	}

	public Playlist(PlaylistFile file, Context context) {
	}

	public static boolean isExpandable(Context context) {
		return false;
	}

	public static void verifyState() {
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	public void setCurrentIndex(int index) {
		currentTrack = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentTrack;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean previous() {
		return false;
	}

	public boolean next(AdvanceMode mode) {
		return false;
	}

	public void shuffle() {
	}

	public boolean matches(Playlist other) {
		return other != null;
	}

	public static class PlaylistExpander {
		public enum ExpandState {PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED}

		public String key;
		public String id;
		public String name;
		public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public volatile ExpandState state = ExpandState.PENDING;
		public List<AudioItem> items;
		public long timestamp;
		public int currentTrack;
		public int currentPosition;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			if (items != null) {
				playlist.items = items;
			}
			return playlist;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			return this;
		}

		public Playlist getPlaylist() {
			return build();
		}
	}

	public static class PlaylistFile {
		public enum LoadState {PENDING, RUNNING, LOADED, CANCELLED, FAILED}

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
		}

		public void load(Context context, String filename) throws IOException {
		}

		public void save(Context context, String filename) throws IOException {
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}
	}
}
