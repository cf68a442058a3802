package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered one, else the one in that file, else a new one) and saves that file. It
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.miletia.saxophone.sounds.extra.";
	/** Not AudioCacheService's id, so stopping here leaves the download notification alone. */
	private static final int NOTIFICATION_ID = 0x5a02;

	private LocalBroadcastManager broadcaster;
	private Cancelable cancelable;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Each start by startForegroundService is answered with the foreground notification. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
		return super.onStartCommand(intent, flags, startId);
	}

	/** An update still running when the service is destroyed is cancelled and saves nothing. */
	@Override
	public void onDestroy() {
		if (cancelable != null) {
			cancelable.cancel();
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String owner = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		if ("com.miletia.saxophone.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& owner != null && key != null && path != null) {
			cancelable = new CancelableFlag();
			try {
				AudioCacheMap map = AudioCacheService.findCache(owner);
				if (map == null) {
					map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
					try {
						map.load(this, owner, cancelable);
					} catch (FileNotFoundException e) {
						// the owner's file is written anew below
					}
				}
				if (!cancelable.isCancelled()) {
					map.setItemFileName(key, new File(path).getName());
					map.setItemDownloaded(key, true);
					map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
					map.save(this, owner, cancelable);
				}
				result = cancelable.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcast);
	}
}
