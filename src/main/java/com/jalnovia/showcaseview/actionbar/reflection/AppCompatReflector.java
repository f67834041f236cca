package com.jalnovia.showcaseview.actionbar.reflection;

import android.app.Activity;
import android.view.View;

/**
 * A Reflector class that looks up the home button by android.R.id.home and
 * falls back to the app's own "home" id.
 */
public class AppCompatReflector extends BaseReflector {

	private Activity mActivity;

	public AppCompatReflector(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public View getHomeButton() throws Exception {
		View home = mActivity.findViewById(android.R.id.home);
		// The app's own "home" id is tried only after the platform id finds nothing.
		if (home == null) {
			// Fall back to a View with the app package's own "home" id
			final int home_id = mActivity.getResources().getIdentifier("home", "id", mActivity.getPackageName());
			home = mActivity.findViewById(home_id);
			if (home == null) {
				// An exception is thrown only when both lookups return null, so either id is
				// enough for a showcase.
				throw new Exception(
						"insertShowcaseViewWithType cannot be used when the theme has no ActionBar");
			}
		}
		return home;
	}

	@Override
	public void showcaseActionItem(int itemId) {
		// no-op, no info about menu items to showcase
	}
}
