/*
 * A Runnable that opens the map screen and finishes the given activity, so back from the map
 * doesn't return to it.
 */
package com.meldelix.alravan;

import android.app.Activity;
import android.content.Intent;

import com.zenbenia.ui.MyEpisodeActivity;

/**
 * Starts the map and finishes the splash.
 */
public class MapActivityLauncher implements Runnable
{
    private final Activity mActivity;

    public MapActivityLauncher(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public void run()
    {
        mActivity.startActivity(new Intent(mActivity, MyEpisodeActivity.class));
        mActivity.finish();
    }
}
