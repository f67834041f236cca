package com.jalnovia.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.showcaseview.targets.Target;

/**
 * A view over the whole activity that dims it, rings the target's point, and shows a title, a
 * text and an OK button that hides it.
 */
public class ShowcaseView extends RelativeLayout {

	private static final int RING_RADIUS = 94;

	/** How the showcase behaves; showcaseId is the caller's own step counter. */
	public static class ConfigOptions {
		public boolean block = true;
		public boolean hideOnClickOutside = false;
		public int showcaseId = 0;
	}

	private final ConfigOptions mOptions;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Point mPoint;
	private float mScale = 1f;
	private OnShowcaseEventListener mListener;

	private ShowcaseView(Context context, ConfigOptions options) {
		super(context);
		mOptions = options;
		setWillNotDraw(false);
		setBackgroundColor(0xB0000000);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(8);
		mRingPaint.setColor(0xFF33B5E5);
	}

	public static ShowcaseView insertShowcaseView(final Target target, Activity activity, int titleRes,
			int detailRes, ConfigOptions options) {
		final ShowcaseView sv = new ShowcaseView(activity, options);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView title = new TextView(activity);
		title.setText(titleRes);
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		TextView detail = new TextView(activity);
		detail.setText(detailRes);
		detail.setTextColor(Color.WHITE);
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sv.hide();
			}
		});
		box.addView(title);
		box.addView(detail);
		box.addView(ok);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		sv.addView(box, lp);
		((ViewGroup) activity.getWindow().getDecorView()).addView(sv,
				new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The target's views exist only after layout.
		sv.post(new Runnable() {
			public void run() {
				try {
					sv.mPoint = target.getPoint();
				} catch (Exception e) {
					sv.mPoint = null; // nothing to ring, e.g. no overflow button
				}
				sv.invalidate();
			}
		});
		return sv;
	}

	public void setScaleMultiplier(float scale) {
		mScale = scale;
		invalidate();
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		mListener = listener;
	}

	public boolean hasShowcaseView() {
		return getParent() != null && getVisibility() == VISIBLE;
	}

	public void hide() {
		if (mListener != null) {
			mListener.onShowcaseViewHide(this);
		}
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (mListener != null) {
			mListener.onShowcaseViewDidHide(this);
		}
	}

	/** Moves a finger mark from one screen point to another, over and over. */
	public void animateGesture(float startX, float startY, float endX, float endY) {
		View hand = new View(getContext());
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(Color.WHITE);
		hand.setBackgroundDrawable(dot);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(48, 48);
		lp.leftMargin = (int) startX - 24;
		lp.topMargin = (int) startY - 24;
		addView(hand, lp);
		TranslateAnimation move = new TranslateAnimation(0, endX - startX, 0, endY - startY);
		move.setDuration(1000);
		move.setRepeatCount(Animation.INFINITE);
		hand.startAnimation(move);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mOptions.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_UP) {
			hide();
			return true;
		}
		return mOptions.block;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPoint != null) {
			int[] location = new int[2];
			getLocationInWindow(location);
			canvas.drawCircle(mPoint.x - location[0], mPoint.y - location[1], RING_RADIUS * mScale, mRingPaint);
		}
	}
}
