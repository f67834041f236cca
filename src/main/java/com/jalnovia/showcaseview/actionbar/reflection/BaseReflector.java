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

	/**
	 * The action bar view that holds the home button: its grandparent, or a further ancestor
	 * where the platform puts a layout between them.
	 */
	public ViewParent getActionBarView() throws Exception {
		ViewParent parent = getHomeButton().getParent().getParent();
		for (ViewParent p = parent; p != null; p = p.getParent()) {
			if (p.getClass().getSimpleName().equals("ActionBarView")) {
				return p;
			}
		}
		return parent;
	}

	public static BaseReflector getReflectorForActivity(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new ActionBarReflector(activity);
		}
		return new AppCompatReflector(activity);
	}
}
