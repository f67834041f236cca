/*
 * Finds where an action-bar menu item sits on screen. Each getPoint call rebuilds a reflector and
 * an ActionBarViewWrapper for the activity, looks up the item's View by mItemId, and hands the
 * centre-point calculation to a ViewTarget.
 */
package com.jalnovia.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewParent;

import com.jalnovia.showcaseview.actionbar.ActionBarViewWrapper;
import com.jalnovia.showcaseview.actionbar.reflection.BaseReflector;

public class ActionItemTarget implements Target {

	private final Activity mActivity;
	private final int mItemId;
	ActionBarViewWrapper mActionBarWrapper;

	public ActionItemTarget(Activity activity, int itemId) {
		this.mActivity = activity;
		this.mItemId = itemId;
	}

	@Override
	public Point getPoint() throws Exception {
		// setUp must run first because mActionBarWrapper stays null until setUp assigns it, and
		// the wrapper is rebuilt on every call.
		setUp();
		final Target viewTarget = new ViewTarget(
				mActionBarWrapper.getActionItem(mItemId));
		return viewTarget.getPoint();
	}

	protected void setUp() throws Exception {
		final BaseReflector reflector = BaseReflector
				.getReflectorForActivity(mActivity);
		final ViewParent actionBarView = reflector.getActionBarView();
		mActionBarWrapper = new ActionBarViewWrapper(actionBarView);
	}

}
