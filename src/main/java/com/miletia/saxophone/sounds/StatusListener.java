package com.miletia.saxophone.sounds;

/**
 * Told of each change of a cached URL's status.
 */
public interface StatusListener {
  void onStatusChanged (String url, CacheItem.Status status);
}
