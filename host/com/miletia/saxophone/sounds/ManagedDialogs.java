package com.miletia.saxophone.sounds;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (named in src/test/resources/robolectric.properties): lets Activity manage its
 * dialogs as a device does. Robolectric's own showDialog keeps a map whose removeDialog dismisses
 * nothing and that recreation does not restore.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	Activity activity;

	@Implementation
	protected void showDialog(int id) {
		reflector(Direct.class, activity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Direct.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Direct.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Direct {
		@org.robolectric.util.reflector.Direct
		void showDialog(int id);

		@org.robolectric.util.reflector.Direct
		boolean showDialog(int id, Bundle args);

		@org.robolectric.util.reflector.Direct
		void removeDialog(int id);
	}
}
