package com.miletia.saxophone.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content view, installs the layout's toolbar as the action
 * bar and reports the toolbar colour to the subclass once its own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * Sets the activity's layout.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Reported after the subclass's onCreate, so the views it inflates can take the colour; -1 as
		// the swatch colour means none was picked, so the subclass falls back to the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/**
	 * Called with the toolbar colour (-1 when unknown) and a picked swatch colour (-1 for none).
	 */
	protected void onToolbarSwatchReady(int actionBarColor, int swatchColor) {
	}

	/**
	 * Called when a delayed ad may be loaded.
	 */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Theme helpers shared by the activities.
	 */
	public static class ThemeHelper {

		/**
		 * Returns whether the activity has a parent activity, other than itself, to navigate up to.
		 */
		public boolean isParentReachable(Activity activity, String theme) {
			if (activity instanceof AndromoActivity) {
				String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
				if (parents != null) {
					for (String parent : parents) {
						if (parent != null && parent.length() > 0 && !parent.equals(activity.getClass().getName())) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
