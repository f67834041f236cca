package com.jalnovia.showcaseview.actionbar.reflection;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;

/**
 * Finds the action bar of an activity through its home button.
 */
public abstract class BaseReflector {

	public abstract View getHomeButton() throws Exception;

	public abstract void showcaseActionItem(int itemId);

	/** The home button sits in a home view inside the action bar view. */
	public ViewParent getActionBarView() throws Exception {
		return getHomeButton().getParent().getParent();
	}

	public static BaseReflector getReflectorForActivity(Activity activity) {
		if (Build.VERSION.SDK_INT >= 14) {
			return new ActionBarReflector(activity);
		}
		return new AppCompatReflector(activity);
	}
}
