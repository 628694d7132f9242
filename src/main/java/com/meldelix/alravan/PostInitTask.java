/*
 * A background start-up step that feeds the engine upgrade, connection and session data, runs the
 * engine's initialization and then posts InitializationCompleteEvent.
 */
package com.meldelix.alravan;

import android.os.AsyncTask;

import biz.obralin.toonrunner.ToonApplication;

import com.meldelix.alravan.events.InitializationCompleteEvent;

import de.greenrobot.event.EventBus;

/**
 * Hands the engine what start-up needs, runs the engine's start-up and reports its end.
 */
public class PostInitTask extends AsyncTask<Void, Void, Void>
{
    @Override
    protected Void doInBackground(Void... params)
    {
        SplashScreenActivity.initializeForceUpgradeParams();
        SplashScreenActivity.setGooglePlayConnectionStatus();
        SplashScreenActivity.incrementSessions(ToonApplication.getAppContext());
        // Runs after the three setup calls and before the event, so subscribers only hear of a
        // finished start-up.
        AlravanJNI.initializeGame();
        EventBus.getDefault().post(new InitializationCompleteEvent());
        return null;
    }
}
