// SKELETON: replaced by the ringtone helper.
package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;

public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
