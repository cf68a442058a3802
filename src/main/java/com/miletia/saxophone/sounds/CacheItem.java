package com.miletia.saxophone.sounds;

/**
 * One entry of an AudioCacheMap: the downloaded file of a URL and its status.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/** True while the file named fileName holds the downloaded URL. */
	public boolean cached;
	/** Name of the file in the cache directory, "" when none was given. */
	public String fileName = "";
	public Status status = Status.NONE;
	/** Size of the file in bytes, counted against the map's size limit. */
	public long size;
	/** When the file was marked downloaded (ms); the oldest files go first. */
	public long time;

	/** A fresh entry that belongs to no map. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
