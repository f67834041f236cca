package com.jalnovia.showcaseview.actionbar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;

/**
 * Reaches into an action bar view (an AbsActionBarView) for its action item views and its
 * overflow button.
 */
public class ActionBarViewWrapper {

	private final ViewParent mActionBarView;

	public ActionBarViewWrapper(ViewParent actionBarView) {
		mActionBarView = actionBarView;
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private Object presenter() throws Exception {
		return field(mActionBarView, mActionBarView.getClass(), "mActionMenuPresenter");
	}

	/** The view of the action item with this menu item id; items carry no view id of their own. */
	public View getActionItem(int itemId) throws Exception {
		ViewGroup menuView = (ViewGroup) field(mActionBarView, mActionBarView.getClass(), "mMenuView");
		for (int i = 0; i < menuView.getChildCount(); i++) {
			View child = menuView.getChildAt(i);
			try {
				Object item = child.getClass().getMethod("getItemData").invoke(child);
				if (item != null && (Integer) item.getClass().getMethod("getItemId").invoke(item) == itemId) {
					return child;
				}
			} catch (NoSuchMethodException e) {
				// the overflow button and other children hold no item
			}
		}
		throw new Exception("No action item " + itemId);
	}

	public View getOverflowView() throws Exception {
		Object presenter = presenter();
		return (View) field(presenter, presenter.getClass(), "mOverflowButton");
	}
}
