/*
 * Sets shipped sounds as ringtone, notification or alarm through the list's context menu and
 * checks what ends up in the media store and the shared folders. A choice is made by calling
 * onContextItemSelected with a group and a row position. The activity then starts
 * SetRingtoneService, which runService runs by hand, and the service's SET or ERROR broadcasts are
 * collected. Further tests cover the write-settings permission asked through the settings screen,
 * the storage permission asked at runtime, and the cases the activity refuses with a toast.
 */
package com.miletia.saxophone.sounds;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Broadcast actions the service sends on success and on failure, named after its class.
	 */
	private static final String SET = SetRingtoneService.class.getName() + ".RINGTONE_SET";
	private static final String ERROR = SetRingtoneService.class.getName() + ".ERROR";
	/** By type (1 ringtone, 2 notification, 4 alarm): media store flag, shared folder. */
	private static final String[] KIND = {null, "is_ringtone", "is_notification", null, "is_alarm"};
	/**
	 * Indexed by RingtoneManager type, so slots 0 and 3 stay unused; TYPE_ALARM (4) reads is_alarm
	 * and Alarms.
	 */
	private static final String[] FOLDER = {null, "Ringtones", "Notifications", null, "Alarms"};
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private Audio453467 activity;
	private RecyclerView list;

	@Before
	public void setUp() {
		// Both permissions start granted so the plain tests go straight to the service.
		shadowOf(app).grantPermissions(STORAGE);
		canWrite(true);
		activity = Host.launch().get();
		list = activity.findViewById(R.id.recycler);
		// Drops services started while the screen launched, so getNextStartedService returns only
		// what a menu choice starts.
		shadowOf(app).clearStartedServices();
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** The "modify system settings" switch: the app op that Settings.System.canWrite reads. */
	private void canWrite(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Context menu choice: group 1 ringtone, 2 notification, 3 alarm; item id = track. */
	private void choose(int group, int position) {
		// Group numbers are not RingtoneManager types: group 3, alarm, is checked against
		// TYPE_ALARM, 4.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(activity.onContextItemSelected(item));
	}

	/** Runs the service that the activity started, as the system would. */
	private void runService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Handles the request synchronously on the test thread, and Host.idle follows so the
		// broadcasts reach the receiver.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		Host.idle();
	}

	private void set(int group, int position) {
		choose(group, position);
		runService();
	}

	/** The type's default: the copy in its shared folder, of that kind, with the track's bytes. */
	private void assertSet(int type, int position) throws Exception {
		Uri uri = getActualDefaultRingtoneUri(app, type);
		// Finds the default's media store row by the _id at the end of its URI, reading the file
		// path and the flag for that kind.
		Cursor c = app.getContentResolver().query(uri, new String[]{"_data", KIND[type]}, "_id=?",
				new String[]{uri.getLastPathSegment()}, null);
		assertTrue(c.moveToFirst());
		String name = activity.getResources().getStringArray(R.array.Audio453467_track_files)[position];
		File file = new File(c.getString(0));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(FOLDER[type]), name), file);
		assertEquals(1, c.getInt(1));
		// The copy must hold exactly the asset's bytes.
		assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open(name)), Files.readAllBytes(file.toPath()));
		c.close();
	}

	@Test
	public void setsEachKindOfSoundOrReportsTheFailure() throws Exception {
		set(2, 0);
		assertSet(TYPE_NOTIFICATION, 0);
		set(3, 1);
		assertSet(TYPE_ALARM, 1);
		set(1, 2);
		assertSet(TYPE_RINGTONE, 2);
		// Set again: the media store already holds that copy, which is reused.
		set(3, 1);
		assertSet(TYPE_ALARM, 1);
		// A sound that cannot be copied: ERROR, and the default stays.
		((TrackListAdapter) list.getAdapter()).getItem(3).uri = "missing.wav";
		set(2, 3);
		// Track 3 fails to copy, so the notification default is still track 0 from the first step.
		assertSet(TYPE_NOTIFICATION, 0);
		// Four successes in order, then one ERROR for the missing file.
		assertEquals(Arrays.asList(SET, SET, SET, SET, ERROR), broadcasts);
	}

	/** "Notification sound" without write-settings: OK in the dialog, back from the settings screen. */
	private int returnFromSettings(boolean granted) {
		canWrite(false);
		choose(2, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// OK in the dialog opens the system's write-settings screen for a result.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		canWrite(granted);
		// The screen always answers RESULT_CANCELED here, so the outcome depends on whether
		// writing is allowed on return, not on the result code.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		return settings.requestCode;
	}

	@Test
	public void writeSettingsAskedThroughTheSettingsScreen() throws Exception {
		int requestCode = returnFromSettings(false);
		// Writing is still not allowed on return, so no service starts.
		assertNull(shadowOf(app).getNextStartedService());
		// Dropped: a later return, now allowed, sets nothing.
		canWrite(true);
		activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(app).getNextStartedService());
		// Writing is allowed on return, so the pending notification choice for track 1 goes on to
		// the service.
		returnFromSettings(true);
		runService();
		assertSet(TYPE_NOTIFICATION, 1);
	}

	/** "Alarm" without storage permission: the request, answered as the system does. */
	private void answerStorageRequest(int result) {
		choose(3, 0);
		// The permission request appears as a started activity, and its result carries the
		// permission names and grants back into the screen.
		assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	@Test
	public void storagePermissionRequested() throws Exception {
		shadowOf(app).denyPermissions(STORAGE);
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		// Denied: nothing starts.
		assertNull(shadowOf(app).getNextStartedService());
		// Granted on a second try: the alarm choice for track 0 goes through.
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		runService();
		assertSet(TYPE_ALARM, 0);
	}

	private void assertToast(int id, int... label) {
		// With a label, the expected text is the format string filled with the label's text;
		// without one, it is the plain string.
		assertEquals(label.length > 0 ? activity.getString(id, activity.getString(label[0])) : activity.getString(id),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedWhereItCannotWork() {
		AudioItem item = ((TrackListAdapter) list.getAdapter()).getItem(0);
		// Gives row 0 a live-stream type, the last such type in declaration order; types that are
		// not live streams leave it unchanged.
		for (AudioItem.Type type : AudioItem.Type.values()) {
			item.type = type.isLiveStream() ? type : item.type;
		}
		choose(3, 0);
		assertToast(R.string.unable_to_set_live_stream, R.string.alarm_sound);

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone, row 1's context menu has no ringtone group while the notification group
		// is still there after at least one earlier item; a direct ringtone choice is refused with
		// a toast.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(1).createContextMenu(menu);
		assertEquals(-1, menu.findGroupIndex(1));
		assertTrue(menu.findGroupIndex(2) > 0);
		choose(1, 1);
		assertToast(R.string.unable_to_set_ringtone_on_wifi);

		// Without external storage the notification choice is refused as well, and none of these
		// refusals started a service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(2, 1);
		assertToast(R.string.unable_to_set_no_external_storage, R.string.notification_sound);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
