// SKELETON: replaced by the cache helper.
package com.miletia.saxophone.sounds;

public class CacheItem {
  public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}
  private static final CacheItem EMPTY = new CacheItem ();
  public boolean cached;
  public String fileName = "";
  public Status status = Status.NONE;
  public static CacheItem empty () {return EMPTY;}
}
