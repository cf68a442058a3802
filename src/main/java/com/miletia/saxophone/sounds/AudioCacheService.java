/*
 * Keeps the map of cached audio items in use, runs downloads, loads, saves and deletions through
 * separate worker services, and turns their local broadcasts into its own AudioCache broadcasts.
 * Start commands and AudioCacheApi calls reach saveCache, startLoad, download and deleteItem,
 * which launch the workers. Four inner receivers, registered in onCreate, match each result
 * against loadingName, savingName, pendingDownloads or currentName before acting on it.
 * activeDownloads keeps the service in the foreground until it falls back to zero, when unsaved
 * changes are written out. A static registry maps file names to maps so a name can be found again
 * across loads, saves and service instances.
 */
package com.miletia.saxophone.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miletia.saxophone.sounds.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either through start commands handled in onStartCommand or, once bound, through
 * the AudioCacheApi methods on the instance carried by the LocalBinder.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Passed to every AudioCacheMap this service creates, in onCreate and switchCache, and handed
   * out by getMaxCacheSize.
   */
  private static final int MAX_CACHE_SIZE_MB = 1024;
  /**
   * Static, so it outlives any one service instance. It is null until the first registerCache call
   * with a non-empty name, and findCache returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheRegistry = null;
  //---------------------------------------------------------------------------
  private long lastChangeTime;
  /**
   * Both stamps start at 0, so a new instance has no unsaved changes. lastChangeTime is stamped by
   * status changes, loads and merges, and lastSaveTime only when the saver reports SAVED for the
   * name being saved; hasUnsavedChanges compares the two.
   */
  private long lastSaveTime;
  //---------------------------------------------------------------------------
  private String loadingName;
  /**
   * Each holds the name of the file whose load or save is in flight, or "" when idle. Receivers
   * act only on results whose FILENAME equals the matching field, and startLoad and startSaving
   * skip a second request for the name already in flight.
   */
  private String savingName;
  /**
   * Name of the map in use. SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and
   * download stamps it on each request as the owner that FileDownloaderReceiver later compares
   * against.
   */
  String currentName = "";
  /**
   * A load that waits for the running save: whichever way the save ends, the saver receiver starts
   * it and clears the field.
   */
  private String queuedLoadName = "";
  //---------------------------------------------------------------------------
  private int activeDownloads;
  //---------------------------------------------------------------------------
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Each receiver is null while unregistered. onCreate registers only the ones that are null and
   * onDestroy unregisters and clears them, so one instance never registers the same receiver
   * twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  //---------------------------------------------------------------------------
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and then reused, so each progress update only changes its
   * text and progress bar.
   */
  private NotificationCompat.Builder notificationBuilder;
  //---------------------------------------------------------------------------
  AudioCacheMap cache;
  /**
   * URLs whose download has been started or seen starting. It is set back to null whenever its
   * last entry goes, so every check must allow for null.
   */
  private Set<String> pendingDownloads;
  /**
   * Called after the STATUS_CHANGE broadcast in statusListener, only when set.
   */
  private StatusListener externalListener;
  //===========================================================================
  @SuppressWarnings ({"SameParameterValue", "unused"})
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (final Context context, final Intent intent) {
      final String action = intent.getAction ();
      if ("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast.SAVED".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        if (filename != null && filename.equals (savingName)) {
          // Stamping the finish time makes hasUnsavedChanges false until the next change.
          lastSaveTime = System.currentTimeMillis ();
          // broadcastSaved reads savingName for its FILENAME extra, so it has to run before the
          // field is cleared on the next line.
          broadcastSaved ();
          savingName = "";
          // savingName is cleared first so a save requested from the load side is not refused as a
          // duplicate; startLoad also clears queuedLoadName when the names match.
          if (queuedLoadName != null && queuedLoadName.length () > 0) {
            startLoad (queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        if (filename != null && filename.equals (savingName)) {
          // lastSaveTime is left alone, so the changes still count as unsaved and the next
          // saveIfChanged tries again.
          broadcastCancelled (filename);
          savingName = "";
          if (queuedLoadName != null && queuedLoadName.length () > 0) {
            startLoad (queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast.ERROR".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        if (filename != null && filename.equals (savingName)) {
          // The generic error carries an empty FILE extra, and again the changes stay unsaved.
          broadcastError ();
          savingName = "";
          if (queuedLoadName != null && queuedLoadName.length () > 0) {
            startLoad (queuedLoadName);
            queuedLoadName = "";
          }
        }
      }
    }
  }
  //===========================================================================
  @SuppressWarnings ({"unused", "WeakerAccess"})
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (final Context context, final Intent intent) {
      final String action = intent.getAction ();
      if ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.LOADED".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        if (filename != null && filename.length () > 0) {
          if (intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.MERGE_AND_DELETE", false)) {
            boolean merge = false;
            // Skipped for the name in use, since the steps below delete the loaded file and drop
            // its name from the registry.
            if (!filename.equals (currentName)) {
              final AudioCacheMap other = findCache (filename);
              if (other != null) {
                merge = true;
                // The adopted map gets this service's listeners, so its status changes and
                // deletions are broadcast from here.
                other.deleteListener = deleteListener;
                other.statusListener = statusListener;
                if (other != cache) {
                  // The entries of the map in use are handed to other.merge, and other becomes the
                  // map in use; when other is already the map in use nothing is merged.
                  if (cache != null) {other.merge (cache);}
                  cache = other;
                }
                // Re-registering under currentName makes findCache (currentName) return the merged
                // map; with an empty currentName registerCache does nothing.
                registerCache (currentName, cache);
                final File file = getFileStreamPath (filename);
                final String path = file.getAbsolutePath ();
                if (file.exists ()) {
                  // The delete runs as an asynchronous FileDeleteTask; the exists check keeps a
                  // task from being started for a file already gone.
                  new FileDeleteTask (new MergedFileDeleteCallback (AudioCacheService.this, path)).execute (path);
                }
                // Sets the notfound_ flag for the merged name, so wasNotFound reports it from now
                // on.
                markNotFound (AudioCacheService.this, filename);
                if (filename.length () > 0 && cacheRegistry != null) {
                  // filename is known to be non-empty from the check above; removing the entry
                  // makes findCache (filename) return null afterwards.
                  cacheRegistry.remove (filename);
                }
              }
            }
            if (merge) {
              // The merged map counts as changed, so the next saveIfChanged writes it under
              // currentName.
              lastChangeTime = System.currentTimeMillis ();
              broadcastLoaded (filename);
            }
          } else if (filename.equals (currentName) || filename.equals (loadingName)) {
            // The service switches to the file it asked for. For the name in use, mergeConfig true
            // carries the entries of the map in use over into the map registered for this name.
            switchCache (filename, filename.equals (currentName));
            // Cleared so the saver receiver does not start the same load again once a save ends.
            if (filename.equals (queuedLoadName)) {
              queuedLoadName = "";
            }
            // A finished load counts as a change, so hasUnsavedChanges stays true until the next
            // save.
            lastChangeTime = System.currentTimeMillis ();
            broadcastLoaded (filename);
            // Cleared last, so startLoad accepts a new request for this same name from now on.
            loadingName = "";
          }
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        // Only the awaited load is reported; cancellations for other names are dropped.
        if (filename != null && filename.equals (loadingName)) {
          broadcastCancelled (filename);
          loadingName = "";
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        // During a merge a missing file is only remembered as not found, with no error broadcast
        // and loadingName left alone.
        if (intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.MERGE_AND_DELETE", false)) {
          markNotFound (AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals (loadingName)) {
            broadcastError ();
            loadingName = "";
          }
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.ERROR".equals (action)) {
        final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
        // Errors during a merge are not reported; only an error for the awaited load is.
        if (!intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals (loadingName)) {
            broadcastError ();
            loadingName = "";
          }
        }
      }
    }
  }
  //===========================================================================
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (final Context context, final Intent intent) {
      final String action = intent.getAction ();
      if ("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
        final String key = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.KEY");
        if (key != null && key.length () > 0) {
          final String path = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.PATH");
          // The autoplay PendingIntent is fired before the bookkeeping; a cancelled PendingIntent
          // is ignored so the count below is still adjusted.
          if (intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY", false)) {
            final PendingIntent autoplay = intent.getParcelableExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY_INTENT");
            if (autoplay != null) {
              try {
                autoplay.send ();
              } catch (PendingIntent.CanceledException ignored) {}
            }
          }
          // A pending key gives back its slot. Example: with activeDownloads 2 the first result
          // leaves 1 and the service stays in the foreground; the second reaches 0, saves if
          // changed and calls stopForeground.
          if (isPendingDownload (key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove (key);
              if (pendingDownloads.isEmpty ()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded (key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              // Clamped so results beyond the number of started downloads cannot drive the count
              // below zero.
              activeDownloads = 0;
              saveIfChanged ();
              // Passing true also removes the progress notification.
              stopForeground (true);
            }
          } else {
            // Keys this service never tracked are still announced, without touching the count.
            broadcastDownloaded (key, path);
          }
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
        final String key = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.KEY");
        if (key != null && key.length () > 0) {
          // Cancellation sends nothing of its own; it only releases the slot for a pending key.
          if (isPendingDownload (key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove (key);
              if (pendingDownloads.isEmpty ()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged ();
              stopForeground (true);
            }
          }
        }
      } else if ("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
        final String key = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.KEY");
        if (key != null && key.length () > 0) {
          // As with cancellation, an error only releases the slot for a pending key.
          if (isPendingDownload (key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove (key);
              if (pendingDownloads.isEmpty ()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged ();
              stopForeground (true);
            }
          }
        }
      }
    }
  }
  //===========================================================================
  @SuppressWarnings ({"SameParameterValue", "unused"})
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (final Context context, final Intent intent) {
      final String action = intent.getAction ();
      final String owner = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.AUDIO_CACHE_FILENAME");
      // The owner is the name that was current when download was called; if currentName has
      // changed since, the event no longer counts as foreground.
      final boolean isForeground = (owner != null && owner.equals (currentName));
      // This if and the chain from the DOWNLOADED branch below are separate statements; the action
      // strings differ, so at most one branch runs.
      if ("com.miletia.saxophone.sounds.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
        final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
        if (url != null && url.length () > 0) {
          boolean change = isForeground;
          if (!change) {
            change = cache.isReady (url);
          }
          if (change) {
            final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.TO_PATH");
            cache.setItemStatus (url, Status.DOWNLOADING);
            // Tracking the URL here lets the later DOWNLOADED, CANCELLED or ERROR event release a
            // foreground slot for it.
            addPendingDownload (url);
            broadcastDownloading (url, filename);
          }
        }
      }
      if ("com.miletia.saxophone.sounds.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
        final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
        if (url != null && url.length () > 0) {
          boolean change = isForeground;
          if (!change) {
            change = cache.isReady (url);
          }
          if (change) {
            final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.TO_PATH");
            cache.setItemDownloaded (url, true);
            cache.setItemStatus (url, Status.DOWNLOADED);
            if (intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY", false)) {
              final PendingIntent autoplay = intent.getParcelableExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY_INTENT");
              if (autoplay != null) {
                try {
                  autoplay.send ();
                } catch (PendingIntent.CanceledException ignored) {}
              }
            }
            // Worked out before the URL leaves pendingDownloads on the next lines, since
            // isPendingDownload would be false after that.
            boolean wasPending = isForeground;
            if (!wasPending) {
              wasPending = isPendingDownload (url);
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove (url);
              if (pendingDownloads.isEmpty ()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded (url, filename);
            if (wasPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged ();
                stopForeground (true);
              }
            }
          }
          // Runs whether or not the event was handled above: the owner's own map, which is not the
          // one in use, still has to record the file.
          if (!isForeground) {
            final String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.TO_PATH");
            // All three values are required; without any one the updater could not tell which map,
            // item or path to set.
            if (owner != null && !owner.isEmpty () && url != null && !url.isEmpty () && filename != null && !filename.isEmpty ()) {
              final Intent updater = new Intent (
                  "com.miletia.saxophone.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null,
                  getApplicationContext (),
                  AudioCacheUpdater.class
              );
              if (intent != null) {
                // Every extra of the download broadcast, including AUTOPLAY and AUTOPLAY_INTENT,
                // is copied first, and the next three lines then set owner, key and path under the
                // updater's names.
                updater.putExtras (intent.getExtras ());
              }
              updater.putExtra ("com.miletia.saxophone.sounds.extra.AUDIO_CACHE_FILENAME", owner);
              updater.putExtra ("com.miletia.saxophone.sounds.extra.KEY", url);
              updater.putExtra ("com.miletia.saxophone.sounds.extra.PATH", filename);
              ContextCompat.startForegroundService (AudioCacheService.this, updater);
            }
          }
        }
      } else if ("com.miletia.saxophone.sounds.FileDownloader.broadcast.PROGRESS".equals (action)) {
        final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
        if (url != null && url.length () > 0) {
          boolean change = isForeground;
          if (!change) {
            change = cache.isReady (url);
          }
          if (change) {
            // Both default to 0 when the downloader leaves them out.
            final long progress = intent.getLongExtra ("com.miletia.saxophone.sounds.extra.PROGRESS_BYTES", 0);
            final long total = intent.getLongExtra ("com.miletia.saxophone.sounds.extra.TOTAL_BYTES", 0);
            String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.TO_PATH");
            // Shows only the last path segment: "/data/cache/a1.mp3" gives "a1.mp3", "C:\x\y.ogg"
            // gives "y.ogg", and a name with neither slash is kept whole.
            if (filename == null) {filename = "";} else {
              final int forwardSlash = filename.lastIndexOf ('/');
              final int slash = (forwardSlash >= 0) ? forwardSlash : filename.lastIndexOf ('\\');
              if (slash >= 0) {filename = filename.substring (slash + 1);}
            }
            // The byte counts are cast to int for setProgress and used as maximum and current
            // value.
            final Notification notification = getNotificationBuilder ()
                .setContentText (filename)
                .setProgress ((int) total, (int) progress, false)
                .build ();
            // Same id as the one passed to startForeground, so the progress replaces the
            // foreground notification instead of adding a second one.
            notificationManager.notify (R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.miletia.saxophone.sounds.FileDownloader.broadcast.CANCELLED".equals (action)) {
        final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
        if (url != null && url.length () > 0) {
          boolean change = isForeground;
          if (!change) {
            change = cache.isReady (url);
          }
          if (change) {
            // The status is set even for a URL that holds no slot; only foreground or pending URLs
            // give one back.
            cache.setItemStatus (url, Status.CANCELLED);
            if (isForeground || isPendingDownload (url)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove (url);
                if (pendingDownloads.isEmpty ()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged ();
                stopForeground (true);
              }
            }
          }
        }
      } else if ("com.miletia.saxophone.sounds.FileDownloader.broadcast.ERROR".equals (action)) {
        final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
        if (url != null && url.length () > 0) {
          boolean change = isForeground;
          if (!change) {
            change = cache.isReady (url);
          }
          if (change) {
            cache.setItemStatus (url, Status.ERROR);
            // A non-empty message goes out on the same ERROR action in the FILE extra; with none,
            // the generic error with an empty FILE is sent.
            final String error = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.ERROR_MESSAGE");
            if (error != null && error.length () > 0) {
              final Intent errorIntent = new Intent ();
              errorIntent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.ERROR");
              errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra ("com.miletia.saxophone.sounds.extra.FILE", error);
              broadcastManager.sendBroadcast (errorIntent);
            } else {
              broadcastError ();
            }
            if (isForeground || isPendingDownload (url)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove (url);
                if (pendingDownloads.isEmpty ()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged ();
                stopForeground (true);
              }
            }
          }
        }
      }
    }
  }
  //===========================================================================
  @Override
  public int onStartCommand (final Intent intent, final int flags, final int startId) {
    final String action = intent.getAction ();
    if (action.equals ("com.miletia.saxophone.sounds.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
      // An empty or missing name falls back to currentName; when both are empty, startSaving below
      // does nothing.
      if ((filename == null || filename.length () == 0) && currentName != null && currentName.length () > 0) {
        filename = currentName;
      }
      final boolean onlyIfChanged = intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.ONLY_IF_CHANGED", false);
      // Example: with ONLY_IF_CHANGED true, lastChangeTime 900 and lastSaveTime 1000, nothing is
      // saved; without the extra the save always starts.
      if (!onlyIfChanged || hasUnsavedChanges ()) {
        saveCache (filename);
      }
    } else if (action.equals ("com.miletia.saxophone.sounds.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FILENAME");
      // Same fallback as for saving; an empty result is ignored by startLoad.
      if ((filename == null || filename.length () == 0) && currentName != null && currentName.length () > 0) {
        filename = currentName;
      }
      startLoad (filename);
    } else if (action.equals ("com.miletia.saxophone.sounds.AudioCache.action.SET_ITEM")) {} else if (action.equals ("com.miletia.saxophone.sounds.AudioCache.action.DOWNLOAD")) {
      final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY_INTENT");
      // The result of download is dropped here; failures show up only as the missing broadcasts.
      download (url, overwrite, autoplay, autoplayIntent);
    } else if (action.equals ("com.miletia.saxophone.sounds.AudioCache.action.DELETE")) {
      final String url = intent.getStringExtra ("com.miletia.saxophone.sounds.extra.FROM_URI");
      deleteItem (url);
    }
    return Service.START_NOT_STICKY;
  }
  //---------------------------------------------------------------------------
  @Nullable
  @Override public IBinder onBind (final Intent intent) {return new LocalBinder <> (this);}
  /**
   * Returning true asks the system to call onRebind when clients bind again after all have
   * unbound.
   */
  @Override public boolean onUnbind (final Intent intent) {return true;}
  @Override public void onTaskRemoved (final Intent rootIntent) {super.onTaskRemoved (rootIntent);}
  //===========================================================================
  private AudioCacheMap.DeleteListener deleteListener = (url, filename, success) -> {
    if (success) {
      broadcastDeleted (url, filename);
    } else {
      broadcastErrorMessage (url, getString (R.string.unable_to_delete_file, filename));
    }
  };
  //---------------------------------------------------------------------------
  private StatusListener statusListener = (url, status) -> {
    lastChangeTime = System.currentTimeMillis ();
    broadcastStatus (url, status);
    if (externalListener != null) {
      externalListener.onStatusChanged (url, status);
    }
  };
  //===========================================================================
  @Override
  public void onCreate () {
    super.onCreate ();
    broadcastManager = LocalBroadcastManager.getInstance (this);
    this.notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
    // From API 26 a notification needs a channel; "audio_cache" must exist before download calls
    // startForeground with a notification on it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
      channel.setShowBadge (false);
      channel.enableLights (false);
      channel.enableVibration (false);
      this.notificationManager.createNotificationChannel (channel);
    }
    // The cache directory is set before any map is created.
    AudioCacheMap.setCacheDirectory (this);
    // A map is created only when there is none yet or when the field holds the shared EMPTY map,
    // compared by reference.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap (MAX_CACHE_SIZE_MB, deleteListener);
    }
    // Set unconditionally, so a map that already existed also reports through this instance.
    cache.statusListener = statusListener;
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter ("com.miletia.saxophone.sounds.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction ("com.miletia.saxophone.sounds.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction ("com.miletia.saxophone.sounds.FileDownloader.broadcast.PROGRESS");
      filter.addAction ("com.miletia.saxophone.sounds.FileDownloader.broadcast.CANCELLED");
      filter.addAction ("com.miletia.saxophone.sounds.FileDownloader.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver ();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver (downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter ("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast.SAVED");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver ();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver (saverReceiver, filter);
        // Fresh registration means no save result is awaited yet.
        savingName = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.LOADED");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver ();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver (loaderReceiver, filter);
        // Likewise no load result is awaited yet.
        loadingName = "";
      }
    }
    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter ("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction ("com.miletia.saxophone.sounds.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory (Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver ();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver (updaterReceiver, filter);
      }
    }
  }
  //---------------------------------------------------------------------------
  @Override
  public void onDestroy () {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver (downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver (saverReceiver);
      saverReceiver = null;
      savingName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver (loaderReceiver);
      loaderReceiver = null;
      loadingName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver (updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while cache is still set: startSaving registers the map under currentName before
    // the saver starts, so it stays reachable after the field is cleared.
    saveIfChanged ();
    if (cache != null) {
      // The map may stay in the registry, so its listeners are detached to stop it calling back
      // into this instance.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy ();
  }
  //---------------------------------------------------------------------------
  @Override
  public void onLowMemory () {
    super.onLowMemory ();
  }
  //---------------------------------------------------------------------------
  private void saveIfChanged () {
    if (hasUnsavedChanges ()) {
      saveCache (currentName);
    }
  }
  //---------------------------------------------------------------------------
  final void saveCache (final String filename) {startSaving (filename, cache);}
  //---------------------------------------------------------------------------
  final void startLoad (final String filename) {
    if (filename != null && filename.length () > 0) {
      if (!filename.equals (loadingName)) {
        final Intent intent = new Intent (this, AudioCacheLoader.class);
        intent.putExtra ("com.miletia.saxophone.sounds.extra.FILENAME", filename);
        // Set before the loader starts, so its result already matches loadingName when it arrives.
        loadingName = filename;
        startService (intent);
        if (filename.equals (queuedLoadName)) {queuedLoadName = "";}
      }
    }
  }
  //---------------------------------------------------------------------------
  @Override
  public final boolean download (
      @NonNull final String url,
      final boolean overwrite,
      final boolean autoplay,
      final PendingIntent autoplayIntent) {
    // A repeat request is answered without a second download or another foreground slot.
    if (isPendingDownload (url)) {return true;}
    if (cache != null && url != null && url.length () > 0) {
      if (!overwrite && cache.hasFile (url)) {
        final String filename = cache.getFilePath (url);
        final File file = new File (filename);
        // The map can claim a file that is no longer on disk; in that case the code falls through
        // and downloads it again.
        if (file.exists ()) {
          cache.setItemStatus (url, Status.READY);
          broadcastAlreadyCached (url, filename);
          return true;
        }
      }
      if (ConnectionChecker.isAvailable ()) {
        // Only a download that starts comes to the foreground: its result brings the count back down.
        startForegroundWith (getNotificationBuilder ().setContentText ("").build ());
        cache.setItemStatus (url, Status.QUEUED);
        // The directory is created before the downloader needs to write into it.
        final File cacheDir = new File (cache.getCacheDirectory ());
        cacheDir.mkdirs ();
        final String filename = cache.createFileName (url);
        // The file name is recorded first, and TO_PATH is then read back through getFilePath.
        cache.setItemFileName (url, filename);
        final Intent intent = new Intent (this, FileDownloader.class);
        intent.putExtra ("com.miletia.saxophone.sounds.extra.FROM_URI", url);
        intent.putExtra ("com.miletia.saxophone.sounds.extra.TO_PATH", cache.getFilePath (url));
        intent.putExtra ("com.miletia.saxophone.sounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY", autoplay);
        // Stamps the current name as owner; FileDownloaderReceiver compares it with currentName to
        // decide whether the result is foreground.
        intent.putExtra ("com.miletia.saxophone.sounds.extra.AUDIO_CACHE_FILENAME", currentName);
        intent.putExtra ("com.miletia.saxophone.sounds.extra.TIMESTAMP", System.currentTimeMillis ());
        if (autoplayIntent != null) {
          intent.putExtra ("com.miletia.saxophone.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra ("com.miletia.saxophone.sounds.extra.OVERWRITE", false);
        final ArrayList <String> blocks = new ArrayList <> ();
        blocks.add ("text/html");
        intent.putStringArrayListExtra ("com.miletia.saxophone.sounds.extra.UNACCEPTABLE_MIME_TYPES", blocks);
        startService (intent);
        // Added after the downloader is started; DOWNLOADING from the downloader adds it again,
        // which a set ignores.
        addPendingDownload (url);
        return true;
      }
    }
    return false;
  }
  //---------------------------------------------------------------------------
  @Override
  public final void setItemSize (@NonNull final String url, final int size) {
    // Each setter passes through to the map in use and does nothing once onDestroy has cleared it.
    if (cache != null) {cache.setItemSize (url, size);}
  }
  //---------------------------------------------------------------------------
  @Override
  public final void setItemSizeAndStatus (@NonNull final String url, final int size, final Status status) {
    if (cache != null) {cache.setItemSizeAndStatus (url, size, status);}
  }
  //---------------------------------------------------------------------------
  @Override
  public final void setItemStatus (@NonNull final String url, final Status status) {
    if (cache != null) {cache.setItemStatus (url, status);}
  }
  //---------------------------------------------------------------------------
  @Override
  public final void setItemDownloaded (@NonNull final String url, final boolean downloaded) {
    if (cache != null) {cache.setItemDownloaded (url, downloaded);}
  }
  //---------------------------------------------------------------------------
  @Override
  public final String getCacheDirectory () {
    // An empty string stands for "no map" here.
    if (cache != null) {return cache.getCacheDirectory ();}
    return "";
  }
  //---------------------------------------------------------------------------
  @Override
  public final boolean requestDownload (@NonNull final String url) {return download (url, false, false, null);}
  //---------------------------------------------------------------------------
  @Override
  public final boolean deleteItem (@NonNull final String url) {
    if (cache != null && url != null && url.length () > 0) {
      if (cache.hasFile (url)) {
        final String filename = cache.getFilePath (url);
        if (filename != null && filename.length () > 0) {
          final File file = new File (filename);
          if (file.exists ()) {
            // The delete runs asynchronously; only on success is the item reset to READY and not
            // downloaded and DELETED broadcast, otherwise an error message with the file name is
            // sent.
            new FileDeleteTask (success -> {
              if (success) {
                cache.setItemDownloaded (url, false);
                cache.setItemStatus (url, Status.READY);
                broadcastDeleted (url, filename);
              } else {
                broadcastErrorMessage (url, getString (R.string.unable_to_delete_file, filename));
              }
            }).execute (filename);
          } else {
            // A file already missing from disk is just reset in the map, without any broadcast.
            cache.setItemDownloaded (url, false);
            cache.setItemStatus (url, Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }
  //---------------------------------------------------------------------------
  /**
   * Remembers where playback of the track with this key is to resume, in milliseconds.
   */
  final void setPlaybackPosition (final String key, final int position) {
    // Stored as "position_" plus the key in the same preferences file that holds the notfound_
    // flags; apply writes asynchronously.
    getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE).edit ().putInt ("position_" + key, position).apply ();
  }
  //---------------------------------------------------------------------------
  final void switchCache (final String filename, final boolean mergeConfig) {
    AudioCacheMap newCache = findCache (filename);
    if (newCache == null) {
      newCache = new AudioCacheMap (MAX_CACHE_SIZE_MB, deleteListener);
      newCache.statusListener = statusListener;
      registerCache (filename, newCache);
      cache = newCache;
      // The new map starts empty and is filled by the load just started.
      startLoad (filename);
    } else {
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusListener;
      // Only with mergeConfig are the entries of the map in use passed to the found one, and never
      // when both are the same map.
      if (mergeConfig) {
        if (cache != null && newCache != cache) {
          newCache.merge (cache);
        }
      }
      cache = newCache;
    }
    // Set in both branches, so currentName always names the map now in use.
    currentName = filename;
  }
  //---------------------------------------------------------------------------
  @Override
  public final CacheItem getItem (@NonNull final String url) {
    // An empty item stands for "no map".
    if (cache != null) {return cache.getItem (url);}
    return CacheItem.empty ();
  }
  //---------------------------------------------------------------------------
  @Override
  public final boolean isReady (@NonNull final String url) {
    if (cache != null) {return cache.isReady (url);}
    return false;
  }
  //---------------------------------------------------------------------------
  @Override
  public final boolean hasFile (@NonNull final String url) {
    if (cache != null) {return cache.hasFile (url);}
    return false;
  }
  //---------------------------------------------------------------------------
  @Override
  public final String getFilePath (@NonNull final String url) {
    if (cache != null) {return cache.getFilePath (url);}
    return "";
  }
  //---------------------------------------------------------------------------
  @Override
  public final String getFileName (@NonNull final String url) {
    if (cache != null) {return cache.getFileName (url);}
    return "";
  }
  //---------------------------------------------------------------------------
  final void broadcastError () {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.ERROR");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FILE", "");
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  private void broadcastSaved () {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.SAVED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FILENAME", savingName);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  final void broadcastErrorMessage (@NonNull final String url, @NonNull final String error) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.ERROR");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.ERROR_MESSAGE", error);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FILE", url);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  final void broadcastDeleted (@NonNull final String url, @NonNull final String filename) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.DELETED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FROM_URI", url);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  final void broadcastDownloaded (@NonNull final String url, final String filename) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FROM_URI", url);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  private void broadcastAlreadyCached (@NonNull final String url, @NonNull final String filename) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FROM_URI", url);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  private void broadcastDownloading (@NonNull final String url, final String filename) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FROM_URI", url);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  final void broadcastLoaded (@NonNull final String filename) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.LOADED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FILENAME", filename);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  final void broadcastCancelled (@NonNull final String filename) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.CANCELLED");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FILENAME", filename);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  private void broadcastStatus (@NonNull final String url, @NonNull final Status status) {
    final Intent intent = new Intent ();
    intent.setAction ("com.miletia.saxophone.sounds.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra ("com.miletia.saxophone.sounds.extra.STATUS", status.name ());
    intent.putExtra ("com.miletia.saxophone.sounds.extra.FILE", url);
    broadcastManager.sendBroadcast (intent);
  }
  //---------------------------------------------------------------------------
  private NotificationCompat.Builder getNotificationBuilder () {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
          .setContentTitle (getString (R.string.status_downloading))
          .setCategory (Notification.CATEGORY_SERVICE)
          .setSmallIcon (android.R.drawable.stat_sys_download)
          .setTicker ("")
          .setOnlyAlertOnce (true)
          .setOngoing (true)
          .setShowWhen (false);
    }
    return notificationBuilder;
  }
  //---------------------------------------------------------------------------
  private boolean hasUnsavedChanges () {return lastChangeTime > lastSaveTime;}
  //---------------------------------------------------------------------------
  private void startForegroundWith (final Notification notification) {
    ++activeDownloads;
    startForeground (R.id.audio_download_notification, notification);
  }
  //---------------------------------------------------------------------------
  private void addPendingDownload (@NonNull final String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet <> ();
    }
    pendingDownloads.add (url);
  }
  //---------------------------------------------------------------------------
  final boolean isPendingDownload (final String url) {
    return (pendingDownloads != null) && url != null && pendingDownloads.contains (url);
  }
  //---------------------------------------------------------------------------
  static boolean wasNotFound (final Context context, @NonNull final String filename) {
    boolean notFound = false;
    if (filename.length () > 0) {
      final SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean ("notfound_" + filename, false);
      }
    }
    return notFound;
  }
  //---------------------------------------------------------------------------
  private static void markNotFound (final Context context, final String filename) {
    if (filename != null && filename.length () > 0) {
      final SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit ();
        if (editor != null) {
          editor.putBoolean ("notfound_" + filename, true);
          editor.apply ();
        }
      }
    }
  }
  //---------------------------------------------------------------------------
  public static void registerCache (final String filename, final AudioCacheMap cache) {
    if (filename != null && filename.length () > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap <> ();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put (filename, cache);
        } else {
          cacheRegistry.remove (filename);
        }
      }
    }
  }
  //---------------------------------------------------------------------------
  // returns null if not found
  public static AudioCacheMap findCache (final String filename) {
    // Also null for a null or empty name, or before anything has been registered.
    if (filename != null && filename.length () > 0 && cacheRegistry != null) {
      return cacheRegistry.get (filename);
    }
    return null;
  }
  //---------------------------------------------------------------------------
  static int getMaxCacheSize () {return MAX_CACHE_SIZE_MB;}
  //---------------------------------------------------------------------------
  private void startSaving (final String filename, final AudioCacheMap cache) {
    if (filename != null && filename.length () > 0) {
      if (cache != null) {
        if (!filename.equals (savingName)) {
          final Intent intent = new Intent (this, AudioCacheSaver.class);
          registerCache (filename, cache);
          intent.putExtra ("com.miletia.saxophone.sounds.extra.FILENAME", filename);
          savingName = filename;
          ContextCompat.startForegroundService (this, intent);
        }
      }
    }
  }
}
