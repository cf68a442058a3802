package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheLoader: A class for loading Cache map instances.
 * 
 * The extras for the public AudioCacheLoader Intents that specify optional input parameters are named:
 * "com.miletia.saxophone.sounds.extra.{PARAMETER_NAME}".
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    private Cancelable cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    public void onCreate() {
        super.onCreate();

        // The broadcaster for the view.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // The in-flight load is cancelled when the service is destroyed so the worker thread can
        // return early.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }

        super.onDestroy();
    }

    /**
     * onHandleIntent: Loads an AudioCache from a file and notifies its result (cancelled/loaded/not found/error).
     * @param intent the Intent that fired the load request.
     */
    protected void onHandleIntent(Intent intent) {

        // A cancel was handled in onStartCommand; it is queued only so the service stops once the
        // requests before it are done.
        if ("com.miletia.saxophone.sounds.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.miletia.saxophone.sounds.extra.FILENAME");
        if ((filename == null) || (filename.length() <= 0)) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if ((intent == null) || (intent.getExtras() == null)) {
                broadcaster.sendBroadcast(broadcast);
            }
            else {
                // The error broadcast echoes the request's extras so receivers can tell which
                // request failed.
                broadcast.putExtras(intent.getExtras());
                broadcaster.sendBroadcast(broadcast);
            }
            return;
        }

        // Each request gets a new flag, so a cancel aimed at an earlier load does not affect this
        // one. onStartCommand and onDestroy cancel whichever flag is held at that moment; this load
        // keeps its own, since onDestroy clears the field.
        Cancelable flag = new CancelableFlag();
        cancelable = flag;

        try {
            // The map is sized by AudioCacheService's limit and is built fresh for each load.
            AudioCacheMap amap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

            amap.load(this, filename, flag);
            // A cancelled load is never registered. Only the CANCELLED event is sent, with the
            // request's extras plus the filename.
            if (flag.isCancelled()) {
                // Send internal broadcast to the view.
                Intent broadcast = new Intent();
                broadcast.setAction("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.CANCELLED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.miletia.saxophone.sounds.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            // The cache is registered only after a complete, uncancelled load, before LOADED is
            // broadcast.
            AudioCacheService.registerCache(filename, amap);

            // Send internal broadcast to the view.
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(broadcast);
        }
        catch (FileNotFoundException e) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
                broadcaster.sendBroadcast(broadcast);
            }
            else {
                broadcaster.sendBroadcast(broadcast);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null) {
                broadcaster.sendBroadcast(broadcast);
            }
            else {
                broadcast.putExtras(intent.getExtras());
                broadcaster.sendBroadcast(broadcast);
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread and cancels the load running on the worker thread. The
            // Intent is still passed to super below and queued, so the loads queued after it still run.
            if ((action != null) && (action.equals("com.miletia.saxophone.sounds.AudioCacheLoader.action.CANCEL"))) {
                if (cancelable != null)
                    cancelable.cancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}// AudioCacheLoader
