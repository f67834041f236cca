package com.jalnovia.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * Showcases the centre of a view, in window coordinates.
 */
public class ViewTarget implements Target {

	private final View mView;

	public ViewTarget(View view) {
		mView = view;
	}

	public ViewTarget(int viewId, Activity activity) {
		mView = activity.findViewById(viewId);
	}

	@Override
	public Point getPoint() throws Exception {
		if (mView == null) {
			throw new Exception("No view to showcase");
		}
		int[] location = new int[2];
		mView.getLocationInWindow(location);
		return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
	}
}
