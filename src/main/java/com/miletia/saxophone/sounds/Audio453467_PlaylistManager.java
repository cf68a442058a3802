package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager: A PlaylistManager IntentService that loads, expands and saves Playlists.
 *
 * The extras for the public PlaylistManager Intents that specify optional input parameters are named:
 * "com.miletia.saxophone.sounds.PlaylistManager.extra.{PARAMETER_NAME}".
 *
 * The extras for the public PlaylistManager Intents that return PlaylistManager output parameters to the caller are named
 * "com.miletia.saxophone.sounds.PlaylistManager.extra.{PARAMETER_NAME}".
 */

public class Audio453467_PlaylistManager extends IntentService {

    /*
     *
     * CONSTANTS
     *
     */

    /**
     * ACTION_PREFIX: The Action prefix for the public PlaylistManager Intents.
     */
    private static final String ACTION_PREFIX = "com.miletia.saxophone.sounds.Audio453467.PlaylistManager.";

    /**
     * ACTION_LOAD: Load a (serialized) Playlist from a file and register it as the "current" one.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * ACTION_EXPAND: Expand the "current" Playlist to an Expanded Playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * ACTION_SAVE: Save the "current" Playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * ACTION_CANCEL: Cancel the "current" playlist operation (loading or expanding).
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * BROADCAST_ERROR: PlaylistManager Intent broadcast event - An error happened.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * BROADCAST_PLAYLIST_LOADED: PlaylistManager Intent broadcast event - A Playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * BROADCAST_PLAYLIST_EXPANDED: PlaylistManager Intent broadcast event - A Playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * BROADCAST_PLAYLIST_NOT_LOADED: PlaylistManager Intent broadcast event - The Playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * BROADCAST_PLAYLIST_SAVED: PlaylistManager Intent broadcast event - A Playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_DESCRIPTIONS_RES_ID: An integer resource id with an array of Track descriptions (i.e, a <string-array> resource).
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.saxophone.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * EXTRA_FILENAME: A filename associated with the event (onload, onsave...).
     */
    private static final String EXTRA_FILENAME = "com.miletia.saxophone.sounds.PlaylistManager.extra.FILENAME";

    /**
     * EXTRA_FILES_RES_ID: An integer resource id with an array of Track files (i.e., a <string-array> resource).
     */
    private static final String EXTRA_FILES_RES_ID = "com.miletia.saxophone.sounds.PlaylistManager.extra.FILES_RES_ID";

    /**
     * EXTRA_MAX_AGE_MILLISECS: A long integer with the maximum age in milliseconds of a loaded Playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miletia.saxophone.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * EXTRA_PLAYLIST_ID: A playlist identifier associated with the event (onload, onsave...).
     */
    private static final String EXTRA_PLAYLIST_ID = "com.miletia.saxophone.sounds.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * EXTRA_SAVE_AFTER_EXPANDING: An optional boolean parameter meaning: "Please save the Expanded Playlist after expanding it".
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.saxophone.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * EXTRA_STATUS: Tells about an entity's last known status.
     */
    private static final String EXTRA_STATUS = "com.miletia.saxophone.sounds.PlaylistManager.extra.STATUS";
    
    /**
     * EXTRA_TITLES_RES_ID: An integer resource id with an array of Track titles (i.e, a <string-array> resource).
     */
    private static final String EXTRA_TITLES_RES_ID = "com.miletia.saxophone.sounds.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * EXTRA_TRACK_TYPES_RES_ID: An integer resource id with an array of Track types (i.e., a <string-array> resource).
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miletia.saxophone.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * PREFS_NAME: Shared Preferences file name.
     */
    private static final String PREFS_NAME = "com.miletia.saxophone.sounds.Audio453467.PlaylistManager";

    /**
     * PREFS_STATUS: Shared Preferences Key for the last-known PlaylistManager status.
     */
    private static final String PREFS_STATUS = "STATUS";

    /*
     *
     * STATIC VARIABLES
     *
     */

    /**
     * currentPlaylist: The "current" Playlist (the last one that has been either Loaded or Expanded).
     */
    private static Playlist currentPlaylist;

    /*
     *
     * MEMBERS
     *
     */

    /**
     * broadcaster: LocalBroadcastManager to broadcast the locally-relevant Activity-Service communications.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * cancelled: If the user cancelled a pending request.
     */
    private volatile boolean cancelled;

    /**
     * expander: The active Playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * fileLoader: The active Playlist file loader or saver.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    /**
     * status: Which PlaylistManager operation we are in the middle of.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     *
     * METHODS
     *
     */

    /**
     * PlaylistManager: The one-and only constructor.
     */
    public Audio453467_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio453467_PlaylistManager");
    }

    /**
     * createLoadIntent: Creates a load Playlist Intent.
     * @return the newly created load Playlist Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit Intent bound to this class, so it is delivered only to this service and queued
        // on its single worker thread.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio453467_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns the staleness check off, so a file built with this Intent is accepted
        // however old it is. Without this extra, onHandleIntent would apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * loadPlaylist: Loads a Playlist from a file.
     * @param filename the Playlist file name.
     * @param maxAgeMillisecs the Playlist's latest instance (if any) must be at most this amount of milliseconds "old".
     *                        A value of 0 or less means that any age is ok.
     * @return the loaded Playlist, or null (because it is stale, it could not be loaded, or the user cancelled).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // 1. Instantiate the PlaylistFileLoader
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {

            try {
                long now = System.currentTimeMillis();
                // 2. Deserialize the Playlist and store it, possibly subject to a query on its age.
                fileLoader.load(this, filename);
                // On cancel or failure the playlist stays null and the status is left as the
                // caller set it. onHandleIntent then chooses which event to broadcast.
                if ((fileLoader.isCancelled()) || (fileLoader.state == Playlist.PlaylistFile.LoadState.FAILED)) {
                    // The user has cancelled the loading operation, or the Playlist could not be loaded.
                } else {
                    // now is read before load() starts, so time spent reading the file does not
                    // count toward the Playlist's age.
                    long age = now - fileLoader.timestamp;
                    // A limit of 0 or less accepts any age. A negative age means the file's
                    // timestamp lies ahead of the clock, and it counts as stale only when a limit
                    // is set. Example: with a limit of 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, which is over the limit, so the status becomes STALE
                    // and null is returned.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Successfully created the Playlist. Record its status and store it.
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the Playlist here. currentPlaylist is only
                        // replaced later, by the caller, once it has ruled out cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     *
     * STATIC METHODS
     *
     */

    /**
     * readStatus: Reads the last recorded PlaylistManager status.
     * @return the last recorded PlaylistManager status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string is always written by saveStatus from status.name(), so valueOf can map
        // it back. A missing key gives UNKNOWN.
        if ((prefs != null) && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * getActionPrefix: Returns the PlaylistManager action prefix (which is common for the intent requests and broadcasts).
     * @return the PlaylistManager action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * setCurrentPlaylist: Sets the memorized Playlist.
     * @param playlist the updated Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * savePlaylist: Saves a Playlist to a file.
     * @param playlist the Playlist to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // 1. Check arguments.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // A null playlist or a null or empty filename fails without touching any file. The
            // error broadcast carries whatever filename was given.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // 2. Instantiate the PlaylistFileSaver.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }

        // 3. Serialize the Playlist into the file.
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * setStatus: Sets the PlaylistManager status and records it to file.
     * @param status the new PlaylistManager status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Other components read the status from SharedPreferences through
        // readStatus/isLoading/isSaving, not from this field. It must therefore be persisted on
        // every change.
        saveStatus(PREFS_STATUS, status); // Make the status persistent right away.
    }

    /**
     * broadcastSaved: Broadcasts that a Playlist has been saved.
     * @param filename the Playlist file name.
     */
    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        // Entity-specific parameters
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Generic parameters
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send locally-relevant broadcast to the Activities view.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * saveStatus: Makes a PlaylistManager status persistent.
     * @param key the Shared Preferences key.
     * @param status the new PlaylistManager status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status can be read as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * broadcastError: A receiver for error broadcasts is notified with an Intent describing the error.
     * @param filename the name of the Playlist file, or null (if the error has not been because of a file or if the file name is not known).
     * @param playlistId the identifier of the Playlist, or null if it is not known or does not apply.
     */
    private void broadcastError(String filename, String playlistId) {

        // Send broadcast to the Activities view.
        Intent intent = new Intent();

        // Entity-specific parameters
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets status before calling this, so the broadcast reports the cause of the
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Send locally-relevant broadcast to the view.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * getCurrentPlaylist: Provides access to the memorized Playlist.
     * @return the memorized Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isExpanding: If a Playlist is being expanded.
     * @return true if a Playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * isLoading: If the PlaylistManager is loading a Playlist.
     * @return true if the PlaylistManager is loading a Playlist, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand
        // request may end by saving the expanded Playlist.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * isSaving: If the PlaylistManager is saving a Playlist.
     * @return true if the PlaylistManager is saving a Playlist, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * onCreate: Initializes the PlaylistManager service context.
     */
    public void onCreate() {
        super.onCreate();

        // The broadcaster for the view.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy: Stops the Playlist manager service.
     *            If the PlaylistManager is loading a Playlist, stops loading it.
     *            If the PlaylistManager is saving a Playlist, it is left to finish.
     *            If the PlaylistManager is expanding a Playlist, stops expanding it.
     */
    public void onDestroy() {

        // 1. Stop loading (but not while saving).
        if ((this.status != PlaylistStatus.SAVING) &&
                (fileLoader != null) && ((fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING) || (fileLoader.state == Playlist.PlaylistFile.LoadState.RUNNING))) {
            // The loader is marked CANCELLED directly. A save in progress is excluded so that a
            // file being written is allowed to finish.
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // 2. Stop expanding.
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                                   || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * onHandleIntent: Loads, expands or saves a Playlist and notifies its result.
     * @param intent the service request Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Extract load Playlist parameters (the default maximum age is one day).
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Checks
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the Playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result. A cancel that arrives after the file was
            // read still reports CANCELLED_LOADING and does not replace the current Playlist. The
            // expander check also covers an expansion cancelled earlier in this service instance.
            if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is static, so it outlives this service instance, which is
                // stopped once its queue is empty.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            } else { // broadcast not loaded event...
                // The Playlist is missing, stale or could not be read.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // status is STALE, NOT_FOUND or ERROR_LOADING when the loader set one. Otherwise
                // it is still LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // 1. Fetch the current (Fresh or Stale) Playlist.
            Playlist inputPlaylist = Audio453467_PlaylistManager.getCurrentPlaylist();
            // The input comes only from memory, so a Playlist must first be loaded, or set through
            // setCurrentPlaylist, in this process.
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = inputPlaylist.id;

            // 1. Optional parameter
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A missing (null) filename passes this test, and
            // savePlaylist then ends in ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // 2. If an expander is available, expand the Playlist.
            Resources res = null;
            Playlist expandedPlaylist = null;
            // The cancelled flag is never cleared for this instance. After a cancel, any expand
            // request handled by the same instance stops here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else if ((res = getResources()) != null) {
                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                if (expander != null) {
                    // A missing resource id gives no array, and the expander then builds no items.
                    String[] fileNames = (filesResId != 0) ? res.getStringArray(filesResId) : null;
                    String[] titles = (titlesResId != 0) ? res.getStringArray(titlesResId) : null;
                    String[] descriptions = (descriptionsResId != 0) ? res.getStringArray(descriptionsResId) : null;
                    String[] trackTypes = (trackTypesResId != 0) ? res.getStringArray(trackTypesResId) : null;

                    // Playback state is copied over so that the expanded Playlist resumes at the
                    // same track, position and modes.
                    expander.currentTrack = inputPlaylist.currentTrack;
                    expander.repeatMode = inputPlaylist.repeatMode;
                    expander.currentPosition = inputPlaylist.currentPosition;
                    expander.shuffleMode = inputPlaylist.shuffleMode;

                    expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).getPlaylist();
                }
            }

            // 3. Process the result of the expansion.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded Playlist becomes current before the optional save, so a later
                // ACTION_SAVE also writes the expanded version.
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcast);
                // The save runs after the EXPANDED broadcast. Receivers see the expansion first,
                // then SAVED or ERROR, with the status moving from EXPANDED to SAVING to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist so isSaving reports true at once. savePlaylist
            // sets it again after checking its arguments.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio453467_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * onStartCommand: Cancels (if requested) the Playlist operation being executed and stops the playlist manager service.
     *                 Other requests are queued for onHandleIntent().
     * @param intent the service Intent.
     * @param flags the start request flags.
     * @param startId an integer representing this specific start request.
     * @return the result of IntentService.onStartCommand().
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread. A
        // cancel therefore reaches the job already running through these volatile fields, rather
        // than waiting in the queue behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (fileLoader != null)
                fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service also goes through onDestroy, which cancels any loader or
            // expander still pending or running.
            stopSelf();
        }

        // The cancel Intent is still passed on and queued like any other start request.
        // onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
