/*
 * Shows the episode_map layout as this screen's content and gives the base activity its tag
 * through getTag.
 */
package com.meldelix.alravan.map;

import android.os.Bundle;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.AlravanBaseActivity;

/**
 * The map screen around the engine's map view.
 */
public class AlravanEpisodeActivity extends AlravanBaseActivity
{
    /**
     * Taken from the class itself, so the tag follows the class name instead of a string kept by
     * hand.
     */
    static final String TAG = AlravanEpisodeActivity.class.getSimpleName();

    /** How a sign-in change affected the connected identities. */
    public enum HandleIdentitiesChangeType
    {
        NO_CHANGE,
        NOT_FB_SIGN_IN,
        FB_SIGN_IN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.episode_map);
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }
}
