package com.miletia.saxophone.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask <String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete (boolean result);
  }
  private final DeleteCallback callback;
  public FileDeleteTask (final DeleteCallback callback) {this.callback = callback;}
  @Override
  protected Boolean doInBackground (final String... paths) {
    boolean success = true;
    for (final String path : paths) {
      final File file = new File (path);
      if (file.exists () && !file.delete ()) {success = false;}
    }
    return success;
  }
  @Override
  protected void onPostExecute (final Boolean result) {
    if (callback != null) {callback.onComplete (result);}
  }
}
