// SKELETON: replaced by the cache helper.
package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {
  public FileDownloader () {super ("FileDownloader");}
  @Override protected void onHandleIntent (final Intent intent) {}
}
