package com.jalnovia.showcaseview.targets;

import android.graphics.Point;

/**
 * Indicates the area on the screen to showcase. This may be an inset area in a
 * View or an area that is not related to a View.
 */
public interface Target {
	
	/**
	 * A point in view coordinates which the ShowcaseView should centre over
	 */
	public Point getPoint() throws Exception;

}
