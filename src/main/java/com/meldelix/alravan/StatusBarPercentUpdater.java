/*
 * A Runnable for the UI thread that resizes the splash's loading bar by setting its layout width.
 */
package com.meldelix.alravan;

import android.view.ViewGroup;

/**
 * Sizes the splash's loading bar to the given percent of the screen width; the layout keeps the
 * icon at its end.
 */
public class StatusBarPercentUpdater implements Runnable
{
    private final SplashScreenActivity mActivity;
    private final float mPercent;

    public StatusBarPercentUpdater(SplashScreenActivity activity, float percent)
    {
        mActivity = activity;
        mPercent = percent;
    }

    @Override
    public void run()
    {
        // The percent runs from 0 to 100: 45 on a 1080-pixel screen gives 486 pixels, truncated
        // toward zero.
        int width = (int) (mActivity.mScreenWidth * mPercent / 100.0f);
        ViewGroup.LayoutParams lp = mActivity.mStatusBarLayout.getLayoutParams();
        lp.width = width;
        // Setting the params again triggers a new layout pass.
        mActivity.mStatusBarLayout.setLayoutParams(lp);
    }
}
