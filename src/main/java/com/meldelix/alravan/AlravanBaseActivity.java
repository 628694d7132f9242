/*
 * Base for the game's screens that ties the audio engine's music to the activity lifecycle. Music
 * resumes on every onResume when shouldPlayBackgroundMusic allows it, and always pauses in
 * onPause.
 */
package com.meldelix.alravan;

import android.support.v4.app.FragmentActivity;

import biz.obralin.ethanolaudio.ESPAndroidAudioManager;

/**
 * Base of the app's screens: the audio engine's background music plays while a screen that wants
 * it is in the foreground.
 */
public abstract class AlravanBaseActivity extends FragmentActivity
{
    protected abstract String getTag();

    /**
     * A subclass returns false to keep its screen silent; pausing still runs for it.
     */
    public boolean shouldPlayBackgroundMusic()
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (shouldPlayBackgroundMusic())
        {
            ESPAndroidAudioManager.resumeMusic();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ESPAndroidAudioManager.pauseMusic();
    }
}
