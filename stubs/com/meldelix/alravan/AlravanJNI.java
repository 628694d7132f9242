// Stand-in for the native game engine's platform interface: plain Java over a small in-memory state.
package com.meldelix.alravan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlravanJNI {
    public static boolean initializationComplete, forceUpgrade;
    /** Start-up progress from 0 to 100, and what the splash registered to hear of it. */
    public static float initializationProgress;
    public static Runnable progressCallback;

    public static boolean coppaPassed, facebookConnected, facebookIncentiveAvailable, boostSpinActive;
    public static boolean unlockEpisodesOnInstallExperiment, googlePlayWasConnected;
    public static int zoneTicketsReceived, selectedBoosts;
    public static String pid = "", clientId, osVersion, appVersion, country;
    public static int lastNotificationClicked;
    public static long appLoadStartTime;
    public static Float bgmVolume, sfxVolume;
    public static String lastUISound;
    /** Level id to friend name to score. */
    public static final Map<Integer, LinkedHashMap<String, Integer>> friendScores = new HashMap<Integer, LinkedHashMap<String, Integer>>();

    /** The engine's start-up: reports progress in four steps, then marks initialization complete. */
    public static void initializeGame() {
        for (int step = 1; step <= 4; step++) {
            initializationProgress = step * 25.0f;
            Runnable callback = progressCallback;
            if (callback != null) {
                callback.run();
            }
        }
        initializationComplete = true;
    }

    public static boolean isInitializationComplete() {
        return initializationComplete;
    }

    public static boolean shouldForceUpgrade() {
        return forceUpgrade;
    }

    public static void handleLocalNotificationClick(int notificationId) {
        lastNotificationClicked = notificationId;
    }

    public static void setClientOSVersion(String version) {
        osVersion = version;
    }

    public static void setUserAppVersion(String version) {
        appVersion = version;
    }

    public static void setUserCountry(String userCountry) {
        country = userCountry;
    }

    public static void setGooglePlayWasConnected(boolean connected) {
        googlePlayWasConnected = connected;
    }

    public static void setClientIdByBool(boolean tablet) {
        clientId = tablet ? "android_tablet" : "android_phone";
    }

    public static String getClientId() {
        return clientId;
    }

    public static void setAppLoadStartTime() {
        appLoadStartTime = System.currentTimeMillis();
    }

    public static void setBGMVol(float volume) {
        bgmVolume = volume;
    }

    public static void setSFXVol(float volume) {
        sfxVolume = volume;
    }

    /** The answer of the age question. */
    public static void setCoppaState(boolean passed) {
        coppaPassed = passed;
    }

    public static boolean getCoppaState() {
        return coppaPassed;
    }

    public static boolean isFacebookConnected() {
        return facebookConnected;
    }

    public static boolean isFacebookIncentiveAvailable() {
        return facebookIncentiveAvailable;
    }

    public static int getNumZoneTicketsReceived() {
        return zoneTicketsReceived;
    }

    public static boolean isUserInUnlockEpisodesOnInstallExperiment() {
        return unlockEpisodesOnInstallExperiment;
    }

    public static String getPid() {
        return pid;
    }

    public static boolean isBoostSpinActive() {
        return boostSpinActive;
    }

    public static void ClearSelectedBoostsVec() {
        selectedBoosts = 0;
    }

    public static void playUISoundGroupEvent(String group, String event) {
        lastUISound = group + "/" + event;
    }
}
