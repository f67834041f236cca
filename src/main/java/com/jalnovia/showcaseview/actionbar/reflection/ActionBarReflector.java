package com.jalnovia.showcaseview.actionbar.reflection;

import android.app.Activity;
import android.view.View;

/**
 * A Reflector class that looks up the home button by the platform's
 * android.R.id.home only.
 */
public class ActionBarReflector extends BaseReflector {

	private Activity mActivity;

	public ActionBarReflector(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public View getHomeButton() throws Exception {
		// Only the platform id is tried; a null result is taken to mean the theme has no ActionBar
		// and is reported by throwing.
		View home = mActivity.findViewById(android.R.id.home);
		if (home == null) {
			throw new Exception(
					"insertShowcaseViewWithType cannot be used when the theme has no ActionBar");
		}
		return home;
	}

	@Override
	public void showcaseActionItem(int itemId) {
		// no-op, no info about menu items to showcase
	}

}
