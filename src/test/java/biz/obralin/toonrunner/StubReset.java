/*
 * Called at the start of each test, reset returns every static field that screens and tests read
 * to a known value. It covers the default EventBus, the level, task, star, heart, card, zone,
 * shindig and MOTD fields of ToonInGameJNI, the start-up and settings fields of AlravanJNI, the
 * economy catalog and balances, the ad classes' flags and counters, and the recorded lists of
 * EventTracker and h.
 */
package biz.obralin.toonrunner;

import com.analytics.EventTracker;
import com.b.h;
import com.meldelix.alravan.AlravanJNI;
import com.meldelix.sdk.economy.Economy;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.unity3d.ads.UnityAds;

import de.greenrobot.event.EventBus;

/** Puts the stand-ins' static state back to a fresh start; Robolectric keeps statics between tests. */
public final class StubReset {
    public static void reset() {
        // A fresh default bus, so screens of earlier tests hear no events.
        try {
            // Nulling the private static defaultInstance by reflection makes the next getDefault
            // build a new bus, so subscribers left by screens that were never destroyed go with
            // the old one.
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found or set, the test fails at once instead of running on
            // the old bus.
            throw new AssertionError(e);
        }
        ToonInGameJNI.activeLevelId = ToonInGameJNI.activeLevelOrdinal = 0;
        ToonInGameJNI.activeLevelZoneId = ToonInGameJNI.activeZoneId = 1;
        ToonInGameJNI.taskTypes = new String[0];
        ToonInGameJNI.taskRequired = new int[0];
        ToonInGameJNI.stats.clear();
        ToonInGameJNI.earnedScore = ToonInGameJNI.bonusPoints = ToonInGameJNI.starsPreviouslyEarned = 0;
        // A new array each time rather than a cleared one, because tests replace these arrays or
        // write into them.
        ToonInGameJNI.starThresholds = new int[3];
        ToonInGameJNI.levelJustCompleted = ToonInGameJNI.levelFirstTimeCompleted = ToonInGameJNI.levelFtue = false;
        ToonInGameJNI.paused = false;
        ToonInGameJNI.levelRestarts = ToonInGameJNI.hearts = ToonInGameJNI.giftedLives = 0;
        ToonInGameJNI.goods.clear();
        ToonInGameJNI.unlockLevelIds = new int[0];
        ToonInGameJNI.upgradeGoodCodes = new String[0];
        ToonInGameJNI.upgradeInFirstThreeZones = new boolean[0];
        ToonInGameJNI.unlockedCostumeId = null;
        // The results tests treat -1 as no card this turn, and 12 per deck makes a full deck read
        // 12/12.
        ToonInGameJNI.cardTypeCollectedThisTurn = -1;
        ToonInGameJNI.cardsPerDeck = 12;
        ToonInGameJNI.decks.clear();
        ToonInGameJNI.totalZoneCount = 5;
        ToonInGameJNI.lastAccessibleLevel = 0;
        ToonInGameJNI.zoneMasteryAvailable = false;
        ToonInGameJNI.zoneStarsEarned.clear();
        ToonInGameJNI.zoneStarsRequired.clear();
        ToonInGameJNI.lastLevelIdInZone.clear();
        // A null id means no event; the popup tests expect null again once an event is finished.
        ToonInGameJNI.shindigId = null;
        ToonInGameJNI.shindigObjective = ToonInGameJNI.shindigTitle = ToonInGameJNI.shindigIcon = "";
        ToonInGameJNI.shindigCollected = 0;
        ToonInGameJNI.shindigGoals = new int[3];
        ToonInGameJNI.shindigRewards = new String[3];
        // Replaced rather than cleared, so a static import of shindigGranted reads the new array
        // at each use.
        ToonInGameJNI.shindigGranted = new boolean[3];
        ToonInGameJNI.grantPending = ToonInGameJNI.shindigAllRewardsShown = false;
        ToonInGameJNI.shindigSecondsLeft = ToonInGameJNI.motdSecondsLeft = ToonInGameJNI.motdCooldownSeconds = 0;
        ToonInGameJNI.experiments.clear();

        AlravanJNI.initializationComplete = AlravanJNI.forceUpgrade = false;
        AlravanJNI.initializationProgress = 0;
        AlravanJNI.progressCallback = null;
        AlravanJNI.coppaPassed = AlravanJNI.facebookConnected = AlravanJNI.facebookIncentiveAvailable = false;
        AlravanJNI.boostSpinActive = AlravanJNI.unlockEpisodesOnInstallExperiment = false;
        AlravanJNI.zoneTicketsReceived = AlravanJNI.lastNotificationClicked = 0;
        AlravanJNI.bgmVolume = AlravanJNI.sfxVolume = null;
        AlravanJNI.friendScores.clear();
        ToonApplication.sNativeLibrariesLoaded = false;

        Economy.catalog.clear();
        // Coins start at 0 here, and tests set their own balance before playing.
        Economy.coins = Economy.bucks = 0;
        UnityAds.initialized = StartAppAd.initialized = false;
        UnityAds.shown = StartAppAd.shown = 0;
        EventTracker.getInstance().events.clear();
        h.recorded.clear();
    }
}
