// SKELETON: replaced by the cache helper.
package com.miletia.saxophone.sounds;

import android.content.Context;

import com.miletia.saxophone.sounds.CacheItem.Status;

import java.io.IOException;

public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted (String url, String filename, boolean success);
  }
  public static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);
  StatusListener statusListener;
  DeleteListener deleteListener;
  public AudioCacheMap (final int maxSizeMb, final DeleteListener deleteListener) {this.deleteListener = deleteListener;}
  public void load (final Context context, final String filename, final Cancelable cancelable) throws IOException {}
  public void merge (final AudioCacheMap other) {}
  public boolean isReady (final String url) {return false;}
  public CacheItem getItem (final String url) {return CacheItem.empty ();}
  public boolean hasFile (final String url) {return false;}
  public String getFilePath (final String url) {return "";}
  public String getFileName (final String url) {return "";}
  public String createFileName (final String url) {return "";}
  public void setItemFileName (final String url, final String fileName) {}
  public void setItemStatus (final String url, final Status status) {}
  public void setItemDownloaded (final String url, final boolean downloaded) {}
  public void setItemSize (final String url, final int size) {}
  public void setItemSizeAndStatus (final String url, final int size, final Status status) {}
  public String getCacheDirectory () {return "";}
}
