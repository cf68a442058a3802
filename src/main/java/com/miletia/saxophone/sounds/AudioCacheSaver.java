package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered for FILENAME to the private file of that name and broadcasts SAVED,
 * CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String FILENAME = "com.miletia.saxophone.sounds.extra.FILENAME";
	/** Not AudioCacheService's id, so stopping here leaves the download notification alone. */
	private static final int NOTIFICATION_ID = 0x5a01;

	private LocalBroadcastManager broadcaster;
	private Cancelable cancelable;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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

	/** A save still running when the service is destroyed is cancelled and writes nothing. */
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
		String filename = intent.getStringExtra(FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "ERROR";
		if (map != null) {
			cancelable = new CancelableFlag();
			try {
				map.save(this, filename, cancelable);
				result = cancelable.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
}
