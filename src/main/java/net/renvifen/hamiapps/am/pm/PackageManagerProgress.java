/*
 * Compound view that inflates a usage-bar layout with a full-width bar, two fill bars and a
 * caption. The width of mUsage1, read after every layout, is the full scale. setSecondProgress and
 * setPrimaryProgress size mUsage2 and mUsage3 as a percentage of that width, so calls made before
 * the first layout give width 0. The caption starts with three "0K" values until setText replaces
 * it.
 */
package net.renvifen.hamiapps.am.pm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renvifen.hamiapps.am.R;

public class PackageManagerProgress extends RelativeLayout {
	/**
	 * Each bar slides in only the first time it gets a non-zero width.
	 */
	private boolean primaryAnimationed = false;
	private boolean secondAnimationed = false;
	
	private int maxWidth;

	private Context mContext;

    private TextView mUsage1, mUsage2, mUsage3;
    private TextView mUsageText;
   
	public PackageManagerProgress(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PackageManagerProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PackageManagerProgress(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.package_manager_progress, this, true);

        mUsage1 = (TextView) view.findViewById(R.id.internal_usage_1);
        mUsage2 = (TextView) view.findViewById(R.id.internal_usage_2);
        mUsage3 = (TextView) view.findViewById(R.id.internal_usage_3);
        mUsageText = (TextView) view.findViewById(R.id.internal_usage_text);

        setText(context.getString(R.string.package_manager_size_bar, "0K", "0K", "0K"));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
        maxWidth = mUsage1.getWidth();
	}

	/**
	 * The width is the given percent of maxWidth, truncated: with maxWidth 400, a progress of 25
	 * gives 100, and values above 100 are not clamped. Zero sets width 0 without playing the
	 * slide-in or using it up.
	 */
	public void setSecondProgress(int progress) {
		if (progress != 0) {
		    double per = ((float) progress / 100.0);
		    int width = (int) (maxWidth * per);
	        mUsage2.setWidth(width);
	        if (secondAnimationed == false) {
				mUsage2.setAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left)); 
				secondAnimationed = true;
	        }
		} else {
	        mUsage2.setWidth(0);
		}
	}

	/**
	 * Same as setSecondProgress, but for mUsage3 with its own animation flag.
	 */
	public void setPrimaryProgress(int progress) {
		if (progress != 0) {
		    double per = ((float) progress / 100.0);
		    int width = (int) (maxWidth * per);
	        mUsage3.setWidth(width);
	        if (primaryAnimationed == false) {
				mUsage3.setAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left)); 
				primaryAnimationed = true;
	        }
		} else {
	        mUsage3.setWidth(0);
		}		
	}

	public void setText(String text) {
		mUsageText.setText(text);
	}

}
