/*
 * Resolves keys to the app's string resources through the application context, falling back to the
 * key itself. The three-argument form also fills a "{token}" placeholder with a number.
 */
package biz.obralin.toonrunner.Game;

import android.content.Context;

import biz.obralin.toonrunner.ToonApplication;

/** Looks up the game's texts among the app's string resources by key. */
public class AlravanLocalization {

    /** The string resource named key, or the key itself when there is none. */
    public static String Translate(String key) {
        Context context = ToonApplication.getAppContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 for a missing name, so an unknown key comes back unchanged.
        return id != 0 ? context.getString(id) : key;
    }

    /** Translate(key) with "{token}" replaced by value. */
    public static String Translate(String key, String token, int value) {
        return Translate(key).replace("{" + token + "}", String.valueOf(value));
    }
}
