package com.miletia.saxophone.sounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer.  The activity binds to it (LocalBinder) and
 * starts it with the audio.action.* intents; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State {Stopped, Preparing, Playing, Paused}

	private static final String PREFIX = "com.miletia.saxophone.sounds.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/**
	 * The running service, for the playlist manager's static calls.
	 */
	private static volatile AudioService instance;

	/**
	 * Position in milliseconds at which the next prepared track starts.
	 */
	public int resumePosition;

	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean autoPlay;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1));
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (playlist != null && ACTION_NEXT.equals(action)) {
			playlist.next(Playlist.AdvanceMode.MANUAL);
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	/**
	 * Plays the track at index: resumes it when it is the paused track, starts it otherwise.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (isPrepared() && AudioItem.same(item, currentItem)) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
		} else {
			startTrack(item);
		}
	}

	private void startTrack(AudioItem item) {
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist folder when one is set.
				String path = item.uri;
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		setState(State.Preparing);
		broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
		broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	/**
	 * Goes on by the playlist's repeat and shuffle modes; stops when the list has no next track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			startTrack(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops, then tells the screen that the current track cannot be played.
	 */
	private void fail() {
		String message = getString(R.string.error_playing_track, getNowPlayingText());
		stop();
		broadcaster.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private static Intent broadcast(String name) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * With auto play set, a list handed over while stopped starts its current track at
	 * resumePosition.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && state == State.Stopped && playlist != null) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * Whether the player holds a prepared track (playing or paused).
	 */
	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title (its URI when it has none), or "" with no track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Called by the playlist manager's worker thread with a list loaded from its file.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		adopt(playlist);
	}

	/**
	 * Called by the playlist manager's worker thread with the list it has expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		adopt(playlist);
	}

	/**
	 * A running service takes over the given list, on the main thread, when it matches the one it
	 * holds; the list gets the service's current track and state.
	 */
	private static void adopt(final Playlist list) {
		final AudioService service = instance;
		if (service != null && list != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (list.matches(service.playlist)) {
						list.setCurrentIndex(service.playlist.getCurrentIndex());
						list.state = service.state;
						service.playlist = list;
					}
				}
			});
		}
	}
}
