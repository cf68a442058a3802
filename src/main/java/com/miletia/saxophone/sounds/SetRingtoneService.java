package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * SetRingtoneService: copies a track's sound to shared storage (the folder for the ringtone type),
 * registers the copy with the media store as that kind of sound and makes it the system default of
 * that type. Broadcasts RINGTONE_SET when done, or ERROR when any step fails.
 *
 * Extras: "com.miletia.saxophone.sounds.SetRingtoneService.{AUDIO_ITEM, AUDIO_FOLDER, RINGTONE_TYPE}".
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = "com.miletia.saxophone.sounds.SetRingtoneService.ERROR";
		try {
			AudioItem item = intent.getParcelableExtra("com.miletia.saxophone.sounds.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.miletia.saxophone.sounds.SetRingtoneService.AUDIO_FOLDER");
			int type = intent.getIntExtra("com.miletia.saxophone.sounds.SetRingtoneService.RINGTONE_TYPE", -1);
			if (item != null && setTrackAs(item, folder, type)) {
				action = "com.miletia.saxophone.sounds.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Could not set the sound", e);
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setTrackAs(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String kindColumn;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				return false;
		}

		// Copy the sound into the shared folder for its type, under the track's file name.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name);
		try (InputStream in = openSound(item, folder); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}

		// Register the copy as that kind of sound. A copy the media store already holds (set before,
		// or added by the system when the file was written) is updated rather than added twice.
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
		values.put(kindColumn, true);
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri = null;
		Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		if (uri != null) {
			if (resolver.update(uri, values, null, null) < 1) {
				return false;
			}
		} else {
			values.put(MediaStore.MediaColumns.DATA, path);
			uri = resolver.insert(collection, values);
			if (uri == null) {
				return false;
			}
		}

		// Make it the system default of that type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * Opens the track's sound: an asset (under the playlist folder when one is set), a remote file
	 * by its URL, else the local file or content named by its uri.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = item.uri;
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		return getContentResolver().openInputStream(Uri.parse(item.uri));
	}
}
