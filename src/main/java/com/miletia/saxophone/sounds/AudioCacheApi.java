/*
 * Declares the per-URL operations of an audio cache: starting, requesting and deleting downloads,
 * setting each entry's size, status and downloaded flag, and reading the cache directory and a
 * URL's entry, readiness and file.
 */
package com.miletia.saxophone.sounds;

import android.app.PendingIntent;
import android.support.annotation.NonNull;

import com.miletia.saxophone.sounds.CacheItem.Status;

/**
 * What the audio cache offers its users: downloads, deletes and the state of each cached URL.
 */
public interface AudioCacheApi {
  boolean download (@NonNull String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
  boolean requestDownload (@NonNull String url);
  boolean deleteItem (@NonNull String url);
  void setItemSize (@NonNull String url, int size);
  void setItemSizeAndStatus (@NonNull String url, int size, Status status);
  void setItemStatus (@NonNull String url, Status status);
  /**
   * Takes a flag, so the same call marks a file downloaded or no longer downloaded.
   */
  void setItemDownloaded (@NonNull String url, boolean downloaded);
  String getCacheDirectory ();
  CacheItem getItem (@NonNull String url);
  boolean isReady (@NonNull String url);
  boolean hasFile (@NonNull String url);
  String getFilePath (@NonNull String url);
  String getFileName (@NonNull String url);
}
