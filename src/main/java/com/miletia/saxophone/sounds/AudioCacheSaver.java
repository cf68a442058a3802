// SKELETON: replaced by the cache helper.
package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver () {super ("AudioCacheSaver");}
  @Override protected void onHandleIntent (final Intent intent) {}
}
