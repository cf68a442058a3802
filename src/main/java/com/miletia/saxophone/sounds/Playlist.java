package com.miletia.saxophone.sounds;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with its current track, play state and repeat/shuffle modes.
 * It is shared by the activity and AudioService, and built, saved and loaded by the PlaylistManager.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RefreshMode { AUTOMATIC, MANUAL }

	/**
	 * MANUAL: the user asked for the next/previous track; AUTOMATIC: the current track has ended.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	public String name;
	public String id;
	public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
	public String folder;
	/**
	 * source: The key of the definition the Playlist was built from.
	 */
	public String source;
	/**
	 * createdAt: When the items were built (ms); a saved Playlist's age counts from it.
	 */
	public long createdAt;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * shuffleOrder: The play order (a permutation of the item indexes) when shuffled.
	 */
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;
	public int currentTrack;
	/**
	 * currentPosition: The playback position (ms) in the current track.
	 */
	public int currentPosition;

	public Playlist() {
	}

	/**
	 * Rebuilds the Playlist that a PlaylistFile has loaded.
	 */
	public Playlist(PlaylistFile file, Context context) {
		Playlist p = file.playlist;
		name = p.name;
		id = p.id;
		refreshMode = p.refreshMode;
		folder = p.folder;
		source = p.source;
		createdAt = p.createdAt;
		items = new ArrayList<AudioItem>(p.items);
		shuffleOrder = p.shuffleOrder == null ? null : new ArrayList<Integer>(p.shuffleOrder);
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		currentTrack = p.currentTrack;
		currentPosition = p.currentPosition;
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * @return the item at index, or null for an invalid index.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return the current track index, or -1 when there is none.
	 */
	public int getCurrentIndex() {
		return isValidIndex(currentTrack) ? currentTrack : -1;
	}

	/**
	 * Selects a track; the playback position restarts when the track changes.
	 */
	public void setCurrentIndex(int index) {
		if (index != currentTrack)
			currentPosition = 0;
		currentTrack = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == getCurrentIndex();
	}

	public AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	/**
	 * @return the key under which the audio cache keeps the item's data (its URI), or null.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Moves to the previous track (in shuffle order when shuffled), wrapping round.
	 * @return false for an empty list.
	 */
	public boolean previous() {
		return step(-1, AdvanceMode.MANUAL);
	}

	/**
	 * Moves to the next track (in shuffle order when shuffled).
	 * @return false when the list has ended (the current index is then unchanged) or is empty.
	 */
	public boolean next(AdvanceMode mode) {
		return step(1, mode);
	}

	private boolean step(int delta, AdvanceMode mode) {
		int size = size();
		if (size == 0)
			return false;
		int current = getCurrentIndex();
		// MANUAL always wraps round; at a track's end (AUTOMATIC) ONE_TRACK repeats it, ALL_TRACKS wraps, OFF ends the list.
		if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (current != -1)) {
			currentPosition = 0;
			return true;
		}
		List<Integer> order = null;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if ((shuffleOrder == null) || (shuffleOrder.size() != size))
				shuffle();
			order = shuffleOrder;
		}
		int pos = (current == -1) ? (delta > 0 ? -1 : size) : (order == null ? current : order.indexOf(current));
		pos += delta;
		if ((pos < 0) || (pos >= size)) {
			if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.OFF))
				return false;
			pos = (pos + size) % size;
		}
		setCurrentIndex((order == null) ? pos : order.get(pos));
		return true;
	}

	/**
	 * Fills shuffleOrder with a new random permutation of the item indexes.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * @return true if other is the same list (same id and items), whatever its modes and current track.
	 */
	public boolean matches(Playlist other) {
		return (other != null) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(items, other.items);
	}

	/**
	 * @return true if a track of the shipped list is a remote playlist or feed, which must be fetched and expanded.
	 */
	public static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Audio453467_track_files)) {
			String path = file.toLowerCase();
			if ((path.startsWith("http://") || path.startsWith("https://")) && (path.endsWith(".m3u")
					|| path.endsWith(".pls") || path.endsWith(".xspf") || path.endsWith(".xml") || path.endsWith(".rss")))
				return true;
		}
		return false;
	}

	/**
	 * Playlists are shared by the activity and AudioService without locks: they may only be
	 * compared and handed over on the main thread.
	 */
	public static void verifyState() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlist handed over off the main thread");
	}

	/**
	 * PlaylistExpander: Builds a Playlist from the track arrays.
	 */
	public static class PlaylistExpander {

		public enum ExpandState { PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED }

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

		/**
		 * An expander for the app's playlist, named after the app.
		 */
		public PlaylistExpander(Context context) {
			name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * @return a new Playlist with the expander's items (none if null), modes and current track.
		 */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.source = key;
			p.refreshMode = refreshMode;
			p.createdAt = timestamp;
			p.items = (items == null) ? new ArrayList<AudioItem>() : new ArrayList<AudioItem>(items);
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.currentTrack = currentTrack;
			p.currentPosition = currentPosition;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Builds the items from the four track arrays as Audio453467.onCreate does: they must be
		 * of equal length, else no items are built; each type is an AudioItem.Type name.
		 * @return this expander, whose getPlaylist() gives the result.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.RUNNING;
			items = null;
			if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
					&& (files.length == titles.length) && (files.length == descriptions.length) && (files.length == types.length)) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++) {
					if (isCancelled())
						return this;
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.file = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.Type.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			if (!isCancelled()) {
				timestamp = System.currentTimeMillis();
				state = ExpandState.EXPANDED;
			}
			return this;
		}

		/**
		 * @return the expanded Playlist, or null if the expansion was cancelled, not done or built no items.
		 */
		public Playlist getPlaylist() {
			return ((state == ExpandState.EXPANDED) && (items != null)) ? build() : null;
		}
	}

	/**
	 * PlaylistFile: Saves a Playlist to, or loads one from, an app private JSON file.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

		public volatile LoadState state = LoadState.PENDING;
		/**
		 * timestamp: When the Playlist's items were built (its createdAt).
		 */
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.createdAt;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads a Playlist; a cancel while reading leaves it unread.
		 * @throws FileNotFoundException if the file does not exist.
		 * @throws IOException if it cannot be read or parsed.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.source = json.optString("source", null);
				p.createdAt = json.getLong("timestamp");
				if (json.has("refreshMode"))
					p.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.currentTrack = json.getInt("currentTrack");
				p.currentPosition = json.getInt("currentPosition");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.file = o.optString("uri", null);
					itemBuilder.title = o.optString("title", null);
					itemBuilder.description = o.optString("description", null);
					itemBuilder.type = AudioItem.Type.valueOf(o.getString("type"));
					AudioItem item = itemBuilder.build();
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				array = json.optJSONArray("shuffleOrder");
				if (array != null) {
					p.shuffleOrder = new ArrayList<Integer>();
					for (int i = 0; i < array.length(); i++)
						p.shuffleOrder.add(array.getInt(i));
				}
				playlist = p;
				timestamp = p.createdAt;
				state = LoadState.LOADED;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
		}

		/**
		 * Writes the Playlist as JSON to the app private file.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				Playlist p = playlist;
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", p.id);
				json.put("name", p.name);
				json.put("folder", p.folder);
				json.put("source", p.source);
				json.put("refreshMode", p.refreshMode == null ? null : p.refreshMode.name());
				json.put("shuffleMode", p.shuffleMode.name());
				json.put("repeatMode", p.repeatMode.name());
				json.put("currentTrack", p.currentTrack);
				json.put("currentPosition", p.currentPosition);
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					o.put("description", item.description);
					o.put("type", item.type.name());
					array.put(o);
				}
				json.put("items", array);
				if (p.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadState.LOADED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}
	}
}
