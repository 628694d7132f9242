/*
 * Reads the saved player id from the app's private shared-preferences file, whose name comes from
 * the preference_file_key string resource. It goes through the application context, so callers
 * need no Context of their own.
 */
package com.meldelix.alravan.managers;

import android.content.Context;

import biz.obralin.toonrunner.ToonApplication;

import com.gallavex.rabbit.runner.looneytunedash.R;

public class SocialNetworkManager
{
    public static final String PID_KEY = "pid";

    /** The player id stored at the last sign-in, "" when none. */
    public static String getPidFromSharedPreferences()
    {
        Context context = ToonApplication.getAppContext();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(PID_KEY, "");
    }
}
