/*
 * A background task that loads the native library, stores the result in
 * ToonApplication.sNativeLibrariesLoaded and posts NativeLibrariesLoadedEvent with it.
 */
package com.meldelix.alravan;

import android.os.AsyncTask;

import biz.obralin.toonrunner.ToonApplication;

import com.meldelix.alravan.events.NativeLibrariesLoadedEvent;

import de.greenrobot.event.EventBus;

/**
 * Loads the engine's native libraries off the main thread and reports the result.
 */
public class NativeInitTask extends AsyncTask<Void, Void, Void>
{
    @Override
    protected Void doInBackground(Void... params)
    {
        ToonApplication.sNativeLibrariesLoaded = ToonApplication.loadNativeLibraries();
        // Posted from the worker thread; under the bus's default mode, subscribers are called on
        // that thread.
        EventBus.getDefault().post(new NativeLibrariesLoadedEvent(ToonApplication.sNativeLibrariesLoaded));
        return null;
    }
}
