package com.jalnovia.showcaseview;

/**
 * Told when a ShowcaseView shows, starts to hide (before it leaves the screen) and has hidden.
 */
public interface OnShowcaseEventListener {

	public void onShowcaseViewHide(ShowcaseView showcaseView);

	public void onShowcaseViewDidHide(ShowcaseView showcaseView);

	public void onShowcaseViewShow(ShowcaseView showcaseView);
}
