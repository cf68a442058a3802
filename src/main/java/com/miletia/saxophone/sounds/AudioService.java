// SKELETON: replaced by the playback helper.
package com.miletia.saxophone.sounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
	public enum State {Stopped, Preparing, Playing, Paused}

	public int resumePosition;
	private Playlist playlist;
	private State state = State.Stopped;

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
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

	public boolean isPrepared() {
		return false;
	}

	public boolean isStreaming() {
		return false;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return "";
	}

	public int getCurrentPosition() {
		return -1;
	}

	public int getDuration() {
		return -1;
	}

	public void seekTo(int position) {
	}

	public Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return "com.miletia.saxophone.sounds.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.miletia.saxophone.sounds.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.miletia.saxophone.sounds.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.miletia.saxophone.sounds.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.miletia.saxophone.sounds.audio.action.NEXT";
	}
}
