/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound player service,
 * and lets a track be set as ringtone, notification or alarm sound, shared, downloaded or
 * inspected for metadata. The playlist is either built in onCreate straight from four string-array
 * resources or, when expandable, obtained from a playlist-manager service that loads, expands and
 * saves it and answers with local broadcasts. onStart binds the player and cache services and
 * registers the receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so
 * every service field may be null outside that window. The playlist field is shared state:
 * receivers replace it, and it is handed to the service whenever the service holds a matching or
 * empty list. Repeat and shuffle modes are stored in shared preferences, which take precedence
 * over any playlist value.
 */
package com.miletia.saxophone.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An audio player.  Shows a list of audio files and plays a file when tapped.
 *
 * This activity interacts with several services- PlaylistManager to load, expand,
 * and save the playlist, AudioService to play the audio, and SetRingtoneService
 * to set the ringtone/alarm/etc.
 */
public class Audio453467
	extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
		TrackListAdapter.ContextMenuProvider
{
	/**
	 * Created and registered with the local broadcast manager in onStart, then unregistered and
	 * set back to null in onStop, so a non-null value means the receiver is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * A new task is started each time the cache service connects; onStop cancels it and drops the
	 * reference so a late result does not touch a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;

	private View trackInfoView;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo,
	 * and it is used for the fallback share text when no track text is available.
	 */
	int appNameResId = -1;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo, written to and read back from
	 * the instance state bundle, and applied to the dialog views by onPrepareDialog, so the dialog
	 * can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata lookup is pending; it is set before the progress dialog is shown, read
	 * by onPrepareDialog to start the lookup, and cleared when the result arrives or the progress
	 * dialog is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata lookup; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned no metadata; isDifferentFromLastHtml
	 * compares against it, and it survives recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist-manager service rather than straight from
	 * resources; it decides whether onStop saves the list, whether onRestart reloads it, and
	 * survives recreation in the saved state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;  // If true, start playing the first track when service connects
	private boolean retainingInstance;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is wanted before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it once the menu is built; it is also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
	 * and onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should show its contents; the dialog's OK and cancel
	 * handlers clear it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A ringtone request carried across the permission dialog and the system settings screen: the
	 * type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the item is the
	 * track index; both are -1 when nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRingtoneItem = -1;
	/**
	 * Replaced in every onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so a quick second message replaces the text of the first
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both tint colours are replaced by applyThemeColors, which runs at the end of onCreate and
	 * again when the toolbar swatch is ready.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBound is set only by the connection callback, while bindRequested marks a bindService
	 * call that has not been undone; onStart binds only when both are false, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * Switches for the context-menu entries and the share action; all start true and nothing in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink step so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing, so the
	 * no-track comparisons work and the text can be saved in the instance state.
	 */
	private String statusText;

	private final Handler handler = new Handler();

	/**
	 * Each run flips the current-time label; startPauseBlink schedules it through the Blinker's
	 * handler, and stopPauseBlink stops it and leaves the label visible.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second while it is playing and moves the seek bar and
	 * the current-time label; it stops rescheduling itself as soon as isPlaying turns false, and
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					// Listen for position change:
					int position = audioService.getCurrentPosition();
					// -1 means the service reports no position, and the label then falls back to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Listen again in 1 second if still playing:
					if (audioService.isPlaying()) {
						// Posting on the seek bar runs the next poll on the UI thread, one second
						// later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				}
			}
		}
	};

	/**
	 * Define callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {

			// The binder carries a reference to the service object; the null checks below cover
			// the case where that reference yields no service.
			audioService = (AudioService) ((LocalBinder) iservice).serviceRef.get();
			serviceBound = true;

			// Refreshing the activity.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.State.Paused) {
				startPauseBlink();
			}
			// Reconciles the two playlists: a service with no list, or an empty one, gets this
			// screen's list; a service already holding a matching list keeps it, and this screen
			// and its adapter adopt that same instance so its current index is shared. Any other
			// list in the service is left playing.
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					// Set playlist to current list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(current)) {
					playlist = current;
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter =
							(TrackListAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}
				// A track index passed in the start intent wins over autoPlayFirst, and both are
				// consumed here so the track starts only once; for example, launched with
				// AutoPlayTrack 3, the service connects, track 3 plays and pendingAutoPlayTrack
				// returns to -1.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder iservice) {
			// Once the cache service is bound, it is pointed at the shared cache file, this
			// screen's own cache file is merged into it, and a sync task reconciles track
			// statuses.
			audioCacheService = (AudioCacheService) ((LocalBinder) iservice).serviceRef.get();
			cacheBound = true;

			// Switch the service to the shared cache file, saving the previous one.
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.cache != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentName)) {
						if (audioCacheService.currentName == null || audioCacheService.currentName.length() <= 0) {
							audioCacheService.switchCache("audio_cache.dat", true);
						} else {
							// switchCache replaces the service's map, which closes the saved one.
							audioCacheService.saveCache(audioCacheService.currentName);
							audioCacheService.switchCache("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.switchCache("audio_cache.dat", false);
				}
			}

			// Merge this activity's own cache file into the shared one.
			// This activity's own cache file is merged into the shared one only once, and not when
			// it is itself the active file; AudioCacheLoader is asked to delete it after merging.
			if ("Audio453467_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio453467_cache.dat")
					&& !"Audio453467_cache.dat".equals(audioCacheService.currentName)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.miletia.saxophone.sounds.extra.FILENAME", "Audio453467_cache.dat");
				intent.putExtra("com.miletia.saxophone.sounds.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// A new sync task per connection, since the cache map is now available; the task reads
			// this activity's fields directly from its background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio453467.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Broadcast receiver to receive Intents from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast receiver to receive Intents from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// playback started elsewhere does not move these controls.
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.miletia.saxophone.sounds.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.miletia.saxophone.sounds.extra.STATE");
				int playerType = intent.getIntExtra("com.miletia.saxophone.sounds.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				AudioService.State state = AudioService.State.valueOf(stateName);

				// Playing rebuilds the whole strip (range, labels, polling); Preparing shows the
				// title and resets the time; Paused starts the blink; Stopped resets the seek bar,
				// time and buttons.
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopPauseBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopPauseBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startPauseBlink();
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopPauseBlink();
						// The title is blanked only when it shows something other than the
						// no-track text, such as a track name or an error; an existing no-track
						// text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Show the playing icon in the adapter:
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miletia.saxophone.sounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.miletia.saxophone.sounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.miletia.saxophone.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.miletia.saxophone.sounds.extra.NOW_PLAYING_TEXT");

				// Only show the no-track text if not stopped:
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

					// Stopped with a message already shown, so blank the text.
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.miletia.saxophone.sounds.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.miletia.saxophone.sounds.broadcast.ERROR".equals(action)) {
				// The error text replaces the title, and statusText follows it.
				String error = intent.getStringExtra("com.miletia.saxophone.sounds.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Broadcast receiver to receive Intents from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the new list goes to the service
				// only if the service had no list or held this screen's previous one, so playback
				// of another screen's list continues untouched.
				boolean handOverToService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// Modes are read before the replacement; getRepeatMode and getShuffleMode prefer
				// the stored preferences, so the user's last choice overrides whatever modes the
				// loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio453467_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Keep the repeat/shuffle modes on the loaded playlist:
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current item is carried over to the new list before the view
					// and indicators refresh.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					// Save the list with all the expanded tracks.
					savePlaylist();

					// The service gets this list a second time after syncPlaylistWithService, with
					// its resume position reset to 0.
					if (handOverToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();
					// After a reload, a service paused on this list resumes the blinking time
					// label.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused) {
						startPauseBlink();
					}
				}
			} else if ("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist, so expand it.
				expandPlaylist();
			} else if ("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean handOverToService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio453467_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (handOverToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stopped whether or not a playlist came back, so the refresh action becomes
				// usable again.
				stopRefreshAnimation();
			} else if ("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {

						// Stop the animation if there was an error expanding, so that the
						// user can refresh.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache status of each playlist track with the files on storage
	 * and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The main activity.
		 */
		Audio453467 activity;

		/**
		 * Walks the playlist off the main thread. For each ready cache entry, a cached file that
		 * is gone (or unreadable storage) is marked not downloaded, and a DOWNLOADED entry becomes
		 * downloaded if its file exists or NONE if not. With the player bound, QUEUED items are
		 * requested again when online, stale PLAYING or STREAMING marks become STOPPED, and the
		 * current track takes the service's live state. The return value says whether anything
		 * changed.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final String state = Environment.getExternalStorageState();
				// A read-only mount still counts as available, since only file existence is
				// checked.
				final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				final boolean connected = ConnectionChecker.isConnected();

				// Check the cache file in the background, because this is slow.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used so no row is
					// treated as current; isCurrentTrack also requires a non-null URI on it.
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each step, so the cancel in onStop ends the
					// walk early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// URIs are compared after normalizeUri and without regard to case.
							boolean isCurrentTrack = current != null
									&& item.uri != null && current.uri != null
									&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cached = activity.audioCacheService.getItem(uri);
								if (cached.cached) {
									boolean found = externalStorageAvailable && activity.isCachedFilePresent(cached.fileName);
									if (!found) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										modified = true;
									}
								} else if (cached.status == CacheItem.Status.DOWNLOADED) {
									// Downloaded, so check for an existing file.
									boolean found = externalStorageAvailable && activity.isCachedFilePresent(cached.fileName);
									if (found) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									modified = true;
								}
								CacheItem.Status status = cached.status;

								// Only downloadable, non-live items in QUEUED state are requested
								// again, and only while a connection exists; the status comes from
								// the cache item fetched above.
								if (connected && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if (status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING) {
									// A row still marked as playing or streaming becomes STOPPED
									// unless it is the service's current track in this same list.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										modified = true;
									}
								}
							}
							// The current track takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves its
							// status as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the player service only file presence is reconciled; play states are
					// left alone.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cached = activity.audioCacheService.getItem(uri);
								if (cached.cached) {
									boolean found = externalStorageAvailable && activity.isCachedFilePresent(cached.fileName);
									if (!found) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										modified = true;
									}
								} else if (cached.status == CacheItem.Status.DOWNLOADED) {
									// Downloaded, so check for an existing file.
									boolean found = externalStorageAvailable && activity.isCachedFilePresent(cached.fileName);
									if (found) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; the list is redrawn only when some status changed and the
			// task was not cancelled.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.trackList != null) {
				RecyclerView.Adapter adapter =
						activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miletia.saxophone.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.miletia.saxophone.sounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Making the label visible matters because the blink may have stopped while the label was
	 * invisible.
	 */
	private void stopPauseBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time, if it isn't blinking already.
	 */
	private void startPauseBlink() {
		// The running flag keeps repeated calls, such as one per paused state broadcast, from
		// scheduling the blink task again.
		if (statusBlinker != null) {
			if (!statusBlinker.running) {
				statusBlinker.handler.postDelayed(statusBlinker.task, statusBlinker.delayMillis);
				statusBlinker.running = true;
			}
		}
	}

	/**
	 * Rebuilds the control strip from the service. When the service is missing or plays another
	 * list, it disables the seek bar, resets both times and shows the no-track title; otherwise it
	 * sets the seek range from the duration, fills the labels, starts polling while playing and
	 * attaches a seek listener. The seek bar is looked up each call because onStop drops it.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopPauseBlink();

				RecyclerView.Adapter adapter =
						trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The seek range equals the duration, so progress and position share units; for
				// example, a duration of 180000 puts progress 90000 at the middle of the bar.
				seekBar.setMax(audioService.getDuration());

				// Initialize the track title if it hasn't been initialized yet.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Initialize the time labels:
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Listen for progress while playing:
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags are acted on; the service seeks only when it plays this list, but
			// the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {

						// Seek only if the service is playing this playlist.
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			// The buttons end up matching the service's current playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Menu item ids carry the track position and group ids carry the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share); onContextItemSelected reads both back.
	 */
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {

			// Display the track title in the context menu.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasPhoneRadio()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}

		// Start playing the track:
		playTrackAt(position);
	}

	/**
	 * The view is looked up once and kept; fields that onStop or playTrackAt reset to null are
	 * looked up again on the next call.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view check, so saved state and no-track comparisons stay
	 * correct even without a title view.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The pause button shows only when playing and the service holds this list; otherwise the play
	 * button shows, so exactly one of the two is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL gets the plain icon in the secondary colour and SHUFFLE keeps the icon in the
	 * primary colour; any other value resets the icon with the secondary tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
	 * the primary colour, and ALL_TRACKS the plain icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds an empty playlist with this screen's key, id and current modes, publishes it as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save it to the JSON file afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR,
	 * and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio453467_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio453467/playlist_0";
		expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist expandedList = expander.build();
		Audio453467_PlaylistManager.setCurrentPlaylist(expandedList);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453467_track_files);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453467_track_titles);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453467_track_descriptions);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453467_track_types);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.FILENAME", "Audio453467_playlist.json");
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON file with the given maximum age; the manager answers
	 * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// Load the playlist.
		Intent intent = new Intent("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.action.LOAD", null, this,
				Audio453467_PlaylistManager.class);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.FILENAME", "Audio453467_playlist.json");
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its list, restores the saved scroll
	 * position, then handles a pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new TrackListAdapter(this, this, this, playlist));
		} else {
			TrackListAdapter adapter =
					(TrackListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another list, so
			// playback already running is not interrupted; the request is consumed either way.
			if (pendingAutoPlayTrack >= 0) {
				boolean otherPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean otherPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && otherPlaylist)) {
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the player service, keeping the service's current
	 * track selected when the playlist has changed.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.verifyState();
				// The service's list and this screen's list count as the same when they are one
				// object or when every listed field is equal.
				Playlist other = playlist;
				boolean same = true;
				if (other != current) {
					if (other != null) {
						if (!ObjectUtils.equal(current.name, other.name) || !ObjectUtils.equal(current.id, other.id)
								|| !ObjectUtils.equal(current.refreshMode, other.refreshMode)
								|| !ObjectUtils.equal(current.folder, other.folder)
								|| !ObjectUtils.equal(current.shuffleMode, other.shuffleMode)
								|| !ObjectUtils.equal(current.source, other.source)
								|| !ObjectUtils.equal(current.repeatMode, other.repeatMode)
								|| !ObjectUtils.equal(current.createdAt, other.createdAt)
								|| !ObjectUtils.equal(current.items, other.items)
								|| !ObjectUtils.equal(current.shuffleOrder, other.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// When they differ, only a list matching the service's is synced; otherwise
					// nothing is handed to the service.
					if (!current.matches(newPlaylist)) {
						return;
					}
					// The service list's index is kept if it still points at the playing item;
					// otherwise the playing item is searched in the new list by equals, then by
					// case-insensitive URI. For example, with old index -1 and the playing item
					// found at position 5 of the new list, the new list's index becomes 5; if it
					// is not found, index stays -1 and the new list's own index is untouched.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem playing = audioService.getCurrentItem();
						index = -1;
						if (playing != null) {

							// Look for the playing item, then for its URI.
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (playing.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = playing.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it is handed over.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Sets the index on this list, then, if the adapter has an item there and the service is
	 * present, gives the service the list and sends its play action with the index. The title view
	 * is dropped so it is looked up again; an unbound service is bound with the same intent, and
	 * onServiceConnected then refreshes the UI.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// trackList is assigned in onCreate, so this must not run before it.
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {

			// Refresh the playlist and track:
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miletia.saxophone.sounds.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The list is published as the manager's current playlist before the save request, so the
	 * manager writes this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.action.SAVE", null, this,
				Audio453467_PlaylistManager.class);
		intent.putExtra("com.miletia.saxophone.sounds.PlaylistManager.extra.FILENAME", "Audio453467_playlist.json");
		Audio453467_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns the audio activities' shared preferences.
	 *
	 * @return the shared preferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.miletia.saxophone.sounds.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the current list repeat mode.
	 *
	 * @return the current list repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode falls back to OFF when nothing is stored, so it returns null only
		// when preferences are unavailable; the playlist and service fallbacks apply only then.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gets the current list shuffle mode.
	 *
	 * @return the current list shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat mode, the stored value defaults to SEQUENTIAL, so the fallbacks apply
		// only without preferences.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Loads the list repeat mode from preferences.
	 *
	 * @return the list repeat mode.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Loads the list shuffle mode from preferences.
	 *
	 * @return the list shuffle mode.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Uses the activity's private preferences, separate from the shared mode preferences; with
	 * nothing saved, index 0 scrolls to the top.
	 */
	private void restoreListPosition() {

		// Load the list index.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, as with an empty list, so 0 is stored
			// instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Save the list index:
			SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
			if (activityPreferences != null) {
				SharedPreferences.Editor editor = activityPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Alongside the scroll index, the list's player state and current track
						// index are written to the same preferences.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns whether the player service has this activity's playlist.
	 *
	 * @return whether the player service has this activity's playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns whether the user can write system settings.
	 *
	 * @return whether the user can write system settings.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists from API level 23; earlier versions are treated as able
		// to write.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Returns whether the device has a phone radio.
	 *
	 * @return whether the device has a phone radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen opened by requestWriteSettingsAndSet; if
		// writing is now allowed, the saved request moves on to the storage permission step,
		// otherwise it is dropped.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				// User has granted the permission and is ready to continue.
				if (pendingRequestType != -1 && pendingRingtoneItem != -1) {
					setAsWithPermission(pendingRequestType, pendingRingtoneItem);
				}
			} else {
				pendingRequestType = -1;
				pendingRingtoneItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type passed to requestPermissions (1, 2 or 3), and each
		// case maps it to a RingtoneManager type; the pending state is cleared after every result,
		// other codes included.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingRingtoneItem = -1;
	}

	/**
	 * Records the request, then sets the sound at once when storage write permission is held.
	 * Otherwise it asks for the permission, showing an explanation dialog first when the platform
	 * recommends one; the grant arrives in onRequestPermissionsResult with the type as request
	 * code.
	 */
	private void setAsWithPermission(int type, int item) {
		pendingRequestType = type;
		pendingRingtoneItem = item;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission. The result will be received in onRequestPermissionsResult().
										ActivityCompat.requestPermissions(Audio453467.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRingtoneItem = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							// Don't request the permission.
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRingtoneItem = -1;
							}

						});
			} else {

				// No explanation needed, we can request the permission. The result will be
				// received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setTrackAs(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRingtoneItem = -1;
		}
	}

	/**
	 * Explains the need, then opens the system page for modifying settings for this package; the
	 * outcome returns in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsAndSet(int type, int item) {
		pendingRequestType = type;
		pendingRingtoneItem = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.miletia.saxophone.sounds"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRingtoneItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					// Don't request the permission.
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRingtoneItem = -1;
					}
				});
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
		// BUTTON_NEGATIVE; dismissing by back or an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Expanding the refresh item's action view shows progress; when the menu has not been built,
	 * refreshAnimating records the request and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * A primary of -1 means no colour was supplied: the primary text colour is then derived from
	 * the toolbar theme if one is set, or primaryColor keeps its value. The secondary colour
	 * starts equal to the primary and is replaced when a toolbar theme exists, then every control
	 * icon and label is tinted.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primary = ThemeUtils.getThemeColor(this, theme);
				this.primaryColor = ThemeUtils.getPrimaryTextColor(primary);
			}
		} else {
			this.primaryColor = primary;
		}

		// Set the secondary color:
		this.secondaryColor = this.primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			primary = ThemeUtils.getThemeColor(this, theme);
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(primary, this.primaryColor);
		}

		// Apply the primary color to the play button:
		ImageView playIcon = this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView currentTime = this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		ImageView previousIcon = this.findViewById(R.id.prev);
		if (previousIcon != null) {
			previousIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Checks, in order, a mounted storage, a playlist, a valid index, a non-live item, and a phone
	 * radio for ringtones; each failure shows a long toast and stops. SetRingtoneService then
	 * receives the item, the playlist folder and the type.
	 */
	private void setTrackAs(int which, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(which)
					? playlist.getItem(which)
					: null;
			if (item != null) {

				// Don't try to use a live stream as a ringtone/alarm/etc.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.miletia.saxophone.sounds.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.miletia.saxophone.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.miletia.saxophone.sounds.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A read-only mount does not count here, unlike in the cache sync check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * False without the cache service or with an empty name; otherwise the file is looked for in
	 * the cache directory.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int typeLabelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeLabelId);
	}

	/**
	 * Builds the text shared or shown for a track. Title "Blue" with album "A" and artist "B"
	 * gives "Blue (A, B)"; with only a year "1999" it gives "Blue (1999)"; a remote item gets a
	 * space and its URI appended. Without a title the URI alone is used, and the result is wrapped
	 * in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo = trackTitle + " (";
					if (hasAlbum) {
						trackInfo = trackInfo + album;
						if (hasArtist) {
							trackInfo = trackInfo + ", " + artist;
						}
						if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (hasArtist) {
						trackInfo = trackInfo + artist;
						if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (hasYear) {
						trackInfo = trackInfo + year;
					}
					trackInfo = trackInfo + ")";
				} else {
					trackInfo = trackTitle;
				}
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo = trackInfo + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackInfo = item.uri;
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * A null URL counts as not different, so no lookup starts for it.
	 */
	private boolean isDifferentFromLastHtml(String playlistUrl) {
		return playlistUrl != null && !playlistUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state immediately, then posts the dialog work to the handler: it removes
	 * the progress dialog, builds the title and a server status summary from the metadata, blanks
	 * artist, album and year, and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Dismiss the loading indicator dialog.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Format and show the track info.
					String description;
					// The empty metadata is compared by reference, so only the object returned by
					// StreamMetadata.empty() counts as no data.
					if (info != null && info != StreamMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						// A song title is appended after a blank line, giving two lines separated
						// by an empty one: the track title, then the song title.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero serverStatus selects the online text; the listener counts and
						// bitrate follow on separate lines.
						description = getString((info.serverStatus != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream whose lookup gave nothing is remembered, so the next request
					// for it skips the lookup.
					if (item.type.isLiveStream() && (info == null || info == StreamMetadata.empty())
							&& isDifferentFromLastHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.track_info_dialog_title);
				result = alert.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next request creates it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Contents are applied only while showingTrackInfo is set, which includes a dialog
				// restored after recreation from the saved fields.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Show the text at the saved scroll position.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Live streams use StreamMetadataTask with their URI unless that URI last returned
				// nothing, in which case empty info is shown at once; assets are opened through
				// the asset manager for AssetMetadataTask; other items go to UrlMetadataTask.
				// Every path ends in showTrackInfo.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							gettingTrackInfoItem = item;
							MetadataTask.Listener listener =
									new MetadataTask.Listener() {

										@Override
										public void onComplete(StreamMetadata result) {
											showTrackInfo(item, result);
										}

									};
							StreamMetadataTask task =
									new StreamMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						MetadataTask.Listener listener =
								new MetadataTask.Listener() {

									@Override
									public void onComplete(StreamMetadata result) {
										showTrackInfo(item, result);
									}

								};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String filePath = item.uri;
								// Asset paths are relative to the playlist folder when one is set; a
								// playlist still loading has none yet.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									filePath = playlist.folder + "/" + filePath;
								}
								// openFd throws IOException when the asset cannot be opened, and
								// the catch then shows the dialog without metadata.
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException iex) {

								// Failed to fetch metadata.
								iex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							UrlMetadataTask task = new UrlMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed instead of waiting
					// for a result.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio453467_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio453467_activity_title);

		// Inflate the music controls.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Set up the UI to play and stop the current track, etc:
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setOnClickListener(this);
		}
		ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setOnClickListener(this);
		}
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// restoringTrackInfo starts from the saved dialog flag and becomes true when a lookup
			// was pending too.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			this.gettingTrackInfoItem = item;
			if (item != null) {
				// restoringTrackInfo ends up true when track info was showing or a lookup was
				// pending, which makes the playlist load with a maximum age of 0.
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if an intent was passed to this activity.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the extra is absent, meaning no track should start on its own.
			pendingAutoPlayTrack = startIntent.getIntExtra(AUTOPLAY_TRACK_INDEX, -1);
		}
		this.autoPlayFirst = false;

		// Create the playlist from the resources.
		if (!Audio453467_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);

			// If necessary, request expansion of the playlist.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// Load the playlist in case it was already expanded.
				long maxAgeMillis = this.showingTrackInfo || restoringTrackInfo
						? 0L
						: PLAYLIST_REFRESH_DELAY_MILLISECONDS;
				loadPlaylist(maxAgeMillis);
			} else {
				// Builds the list directly from four resource arrays that must all have the same
				// length; for example, 5 files with 4 titles leaves items null. Each type string
				// becomes an AudioItem.Type through valueOf.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio453467/playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
				Resources resources = getResources();
				String[] trackFiles = resources.getStringArray(R.array.Audio453467_track_files);
				String[] trackTitles = resources.getStringArray(R.array.Audio453467_track_titles);
				String[] trackDescriptions = resources.getStringArray(R.array.Audio453467_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio453467_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
				boolean cancelled = false;
				if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
						&& trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
						&& trackFiles.length == trackTypes.length) {
					expander.items = new ArrayList<AudioItem>(trackFiles.length);
					for (int i = 0, count = trackFiles.length; i < count; ++i) {
						if (expander.state ==
								Playlist.PlaylistExpander.ExpandState.CANCELLED) {
							cancelled = true;
							break;
						}
						String trackFile = trackFiles[i];
						AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
						AudioItem.Builder itemBuilder =
								new AudioItem.Builder();
						itemBuilder.file = trackFile;
						itemBuilder.title = trackTitles[i];
						itemBuilder.description = trackDescriptions[i];
						itemBuilder.type = trackType;
						AudioItem item = itemBuilder.build();
						expander.items.add(item);
					}
				}
				if (!cancelled) {
					// The timestamp and EXPANDED state mark the built list as complete.
					expander.timestamp = System.currentTimeMillis();

					// The playlist is expanded and valid.
					expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
				}
				expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {

				// If this is the first create, evaluate the current expanded status and
				// initialize the refresh action icon state.
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio453467_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the stream type to make the volume buttons consistent in the activity.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad.
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded when the window manager provides a display.
			displayRotation = display.getRotation();
		}
		// -1 tints from the toolbar theme; onToolbarSwatchReady later calls this again with the
		// swatch colour.
		applyThemeColors(-1);
	}

	private static final String AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
	/**
	 * Matches the write-settings screen's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed info and progress dialogs, used with showDialog, removeDialog,
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final int PLAYLIST_REFRESH_DELAY_MILLISECONDS = 86400000;  // 1 day.
	private static AndromoActivity.ThemeHelper themeHelper =
			new AndromoActivity.ThemeHelper();

	/**
	 * -1 means no auto-play track is pending.
	 */
	private int pendingAutoPlayTrack = -1;
	private int displayRotation = -1;

	private static boolean autoStart = true;

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent serviceIntent;
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.miletia.saxophone.sounds.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.miletia.saxophone.sounds.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (v.getId() == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (v.getId() == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter =
							this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (v.getId() == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				String message;
				// Each press moves to the next mode and shows its message: from OFF to ONE_TRACK,
				// from ONE_TRACK to ALL_TRACKS, from ALL_TRACKS to OFF.
				switch (mode) {
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Updates this list, the service's list, the indicator and the stored preference, then shows
	 * the message if there is one. When shuffling, the service's list reuses this list's order if
	 * the sizes agree; an 8-entry order with 8 service items is copied, while 8 against 10 makes
	 * the service list shuffle itself, and a service list with no items also takes the copy.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				// Reuse this playlist's shuffle order when the track counts agree.
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// getShuffleMode reads this preference first, so the stored value is what later reads
		// return.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, this list, the indicator and the stored preference all take the new mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {

			// Set the mode.
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the first completely visible item position.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Remember that this instance is being retained across a configuration change.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.miletia.saxophone.sounds.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.miletia.saxophone.sounds.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miletia.saxophone.sounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.miletia.saxophone.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.miletia.saxophone.sounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.miletia.saxophone.sounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.miletia.saxophone.sounds.broadcast.ERROR");
			// The default category is added to each filter, which broadcasts without categories
			// still match.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miletia.saxophone.sounds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.miletia.saxophone.sounds.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.miletia.saxophone.sounds.Audio453467.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio453467_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the services if the bind has completed or is still pending; the cache
		// service was bound together with the player service.
		if (cacheBound || bindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Clean up the broadcast receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached view references are dropped so the next lookups find the views again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Cancelling the lookup keeps its result from reaching a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;

		// Null the service to help avoid leaks.
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist is expandable, reload or re-expand it after restarting.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio453467_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_REFRESH_DELAY_MILLISECONDS);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Allow this activity to display an optional options menu.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int swatchColor) {

		// Color the music controls like the toolbar:
		if (actionBarColor != -1) {
			this.toolbarColor = actionBarColor;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(swatchColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection.
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				consumed = true;
				break;
			case R.id.share:
				String trackText = "";
				// A prepared service supplies its now-playing text, skipped when it equals the
				// no-track text, plus the URI of a remote item; otherwise this list's current item
				// is formatted. An empty result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, serviceTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackText = formatTrackLabel(playlist.getCurrentItem());
					}
				}
				String shareText;
				if (trackText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				} else {
					shareText = trackText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				// Shuffle items are not marked consumed, so the superclass also receives them,
				// while repeat items are consumed only when a playlist exists.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSystemSettings()) {
							setAsWithPermission(1, position);
						} else {
							requestWriteSettingsAndSet(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSystemSettings()) {
							setAsWithPermission(2, position);
						} else {
							requestWriteSettingsAndSet(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSystemSettings()) {
							setAsWithPermission(3, position);
						} else {
							requestWriteSettingsAndSet(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String trackText = formatTrackLabel(track);
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 11:

					// Download and play the specified file:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// A new request code for each PendingIntent keeps it from matching an
							// earlier one with the same action and component, whose extras would
							// otherwise be reused.
							final int requestCode = RequestCodes.next();
							String title = track.title;
							Intent playIntent = new Intent("com.miletia.saxophone.sounds.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.miletia.saxophone.sounds.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.miletia.saxophone.sounds.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.miletia.saxophone.sounds.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.miletia.saxophone.sounds.extra.PLAYLIST_MANAGER_PREFIX",
									Audio453467_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.miletia.saxophone.sounds.extra.TITLE", title);
							}
							Intent loadIntent = Audio453467_PlaylistManager.createLoadIntent(this, "Audio453467_playlist.json");
							playIntent.putExtra("com.miletia.saxophone.sounds.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound, the download is requested
								// directly; otherwise a DOWNLOAD intent carries the URI, the
								// autoplay flag and the play intent.
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent("com.miletia.saxophone.sounds.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.miletia.saxophone.sounds.extra.FROM_URI", track.uri);
									intent.putExtra("com.miletia.saxophone.sounds.extra.AUTOPLAY", true);
									intent.putExtra("com.miletia.saxophone.sounds.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:

					// Download the specified file:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable()) {
							if (!track.type.isLiveStream()) {
								Intent intent;
								if (audioCacheService == null) {
									intent = new Intent("com.miletia.saxophone.sounds.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.miletia.saxophone.sounds.extra.FROM_URI", track.uri);
									intent.putExtra("com.miletia.saxophone.sounds.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.requestDownload(track.uri);
								}
							}
						}
					}
					break;
				case 13:

					// Stop downloading the specified file:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String uri = track.uri;
							if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
								// Only a QUEUED or DOWNLOADING item is cancelled; the downloader
								// gets the URI, the current time and the cache file name.
								CacheItem.Status status = audioCacheService.cache.getItem(uri).status;
								if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
									Intent intent = new Intent("com.miletia.saxophone.sounds.FileDownloader.action.CANCEL",
											null, audioCacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.miletia.saxophone.sounds.extra.FROM_URI", uri);
									intent.putExtra("com.miletia.saxophone.sounds.extra.TIMESTAMP",
											System.currentTimeMillis());
									intent.putExtra("com.miletia.saxophone.sounds.extra.AUDIO_CACHE_FILENAME",
											audioCacheService.currentName);
									audioCacheService.startService(intent);
								}
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(position);
					break;
				case 16:

					// Pause the playing track:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:

					// Stop the playing track:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:

					// Restart the track from the beginning:
					if (audioService != null && playlist != null) {
						boolean modified = false;
						// The current playing row seeks to 0 and its stored position is reset; any
						// other row only has its stored position reset in the cache, and the list
						// is redrawn in both cases.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
							}
							modified = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter =
									trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:

					// Delete the specified file:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.miletia.saxophone.sounds.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.miletia.saxophone.sounds.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								audioCacheService.deleteItem(track.uri);
							}
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// The item is recorded before showDialog, because onPrepareDialog
							// starts the lookup from it.
							gettingTrackInfoItem = track;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the current states.
		MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenuItem != null) {
			SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubmenu.findItem(menuId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenuItem != null) {
			SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatSubmenu.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
