/*
 * Writes the holiday splash flag to the app's shared preferences file, the same file
 * ToonApplication uses.
 */
package com.meldelix.alravan.managers;

import android.content.Context;

import biz.obralin.toonrunner.ToonApplication;

import com.gallavex.rabbit.runner.looneytunedash.R;

public class AlravanSharedPreferences
{
    public static final String HOLIDAY_SPLASH_KEY = "holiday_splash";

    public static void setHolidaySplash(boolean enabled)
    {
        Context context = ToonApplication.getAppContext();
        // commit writes synchronously, so a call on the UI thread waits for the write.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean(HOLIDAY_SPLASH_KEY, enabled).commit();
    }
}
