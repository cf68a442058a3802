package com.miletia.saxophone.sounds;

import android.content.Context;

import com.miletia.saxophone.sounds.CacheItem.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The downloaded audio files of one cache file, keyed by URL. It is kept as JSON in the app's
 * private file of that name; the files themselves lie in getCacheDirectory.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String url, String filename, boolean success);
	}

	/** Stands for "no map yet"; AudioCacheService replaces it on create. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The directory of all maps' files, set by AudioCacheService.onCreate. */
	private static String cacheDirectory = "";

	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final long maxSizeBytes;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSizeMb, DeleteListener deleteListener) {
		this.maxSizeBytes = maxSizeMb * 1024L * 1024L;
		this.deleteListener = deleteListener;
	}

	/** Puts the files in audio_cache under the app's external files directory, else its files directory. */
	static void setCacheDirectory(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		cacheDirectory = new File(base, "audio_cache").getAbsolutePath();
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/**
	 * Adds the entries of the private file filename. A missing file throws FileNotFoundException, an
	 * unreadable one IOException; once cancelable is cancelled nothing more is added.
	 */
	public void load(Context context, String filename, Cancelable cancelable) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				if (cancelable.isCancelled()) {
					return;
				}
				bytes.write(buffer, 0, n);
			}
		}
		Map<String, CacheItem> loaded = new LinkedHashMap<>();
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
				if (cancelable.isCancelled()) {
					return;
				}
				String url = urls.next();
				JSONObject entry = json.getJSONObject(url);
				CacheItem item = new CacheItem();
				item.cached = entry.getBoolean("cached");
				item.fileName = entry.getString("fileName");
				item.status = Status.valueOf(entry.getString("status"));
				item.size = entry.getLong("size");
				item.time = entry.getLong("time");
				loaded.put(url, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Corrupt cache file " + filename, e);
		}
		synchronized (this) {
			items.putAll(loaded);
		}
	}

	/** Writes the entries to the private file filename, unless cancelable is cancelled first. */
	public void save(Context context, String filename, Cancelable cancelable) throws IOException {
		JSONObject json = new JSONObject();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					json.put(e.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
							.put("status", item.status.name()).put("size", item.size).put("time", item.time));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (cancelable.isCancelled()) {
			return;
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/** Takes every entry of other, in place of this map's entry for the same URL. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> taken;
		synchronized (other) {
			taken = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(taken);
		}
	}

	/** True when url has an entry. */
	public synchronized boolean isReady(String url) {
		return items.containsKey(url);
	}

	/** The entry of url, or an empty item that belongs to no map. */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	/** True when url is marked downloaded to a named file (which may since have gone). */
	public synchronized boolean hasFile(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached && item.fileName.length() > 0;
	}

	/** Full path of url's file, "" when it has no file name. */
	public synchronized String getFilePath(String url) {
		String name = getFileName(url);
		return name.length() > 0 ? new File(cacheDirectory, name).getPath() : "";
	}

	public synchronized String getFileName(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.fileName : "";
	}

	/** A new unique file name with the extension of url's last path segment. */
	public String createFileName(String url) {
		String path = url.replaceFirst("[?#].*$", "");
		String segment = path.substring(path.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		return UUID.randomUUID().toString() + (dot >= 0 ? segment.substring(dot) : "");
	}

	public synchronized void setItemFileName(String url, String fileName) {
		entry(url).fileName = fileName;
	}

	/** Sets url's status and tells statusListener when it changed. */
	public synchronized void setItemStatus(String url, Status status) {
		CacheItem item = entry(url);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	}

	public synchronized void setItemSize(String url, int size) {
		entry(url).size = size;
	}

	public synchronized void setItemSizeAndStatus(String url, int size, Status status) {
		setItemSize(url, size);
		setItemStatus(url, status);
	}

	/**
	 * Marks url's file downloaded or not. A newly downloaded file is timed and sized, and then the
	 * oldest other files are deleted while all files together pass the size limit.
	 */
	public synchronized void setItemDownloaded(String url, boolean downloaded) {
		CacheItem item = entry(url);
		if (downloaded && !item.cached) {
			item.time = System.currentTimeMillis();
			item.size = new File(getFilePath(url)).length();
		}
		item.cached = downloaded;
		if (downloaded) {
			trim(url);
		}
	}

	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/** Deletes the oldest downloaded files but keep's while the total size passes the limit. */
	private void trim(String keep) {
		long total = 0;
		List<Map.Entry<String, CacheItem>> others = new ArrayList<>();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (e.getValue().cached) {
				total += e.getValue().size;
				if (!e.getKey().equals(keep)) {
					others.add(e);
				}
			}
		}
		Collections.sort(others, (a, b) -> Long.compare(a.getValue().time, b.getValue().time));
		for (int i = 0; total > maxSizeBytes && i < others.size(); ++i) {
			String url = others.get(i).getKey();
			CacheItem item = others.get(i).getValue();
			String path = getFilePath(url);
			File file = new File(path);
			boolean success = file.delete() || !file.exists();
			if (success) {
				total -= item.size;
				item.cached = false;
				setItemStatus(url, Status.READY);
			}
			if (deleteListener != null) {
				deleteListener.onDeleted(url, path, success);
			}
		}
	}
}
