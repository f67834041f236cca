package com.jalnovia.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;

import com.jalnovia.showcaseview.actionbar.ActionBarViewWrapper;
import com.jalnovia.showcaseview.actionbar.reflection.BaseReflector;

/**
 * Showcases a part of the action bar: its overflow button.
 */
public class ActionViewTarget implements Target {

	public enum Type {
		OVERFLOW
	}

	private final Activity mActivity;

	public ActionViewTarget(Activity activity, Type type) {
		mActivity = activity;
	}

	@Override
	public Point getPoint() throws Exception {
		BaseReflector reflector = BaseReflector.getReflectorForActivity(mActivity);
		ActionBarViewWrapper wrapper = new ActionBarViewWrapper(reflector.getActionBarView());
		return new ViewTarget(wrapper.getOverflowView()).getPoint();
	}
}
