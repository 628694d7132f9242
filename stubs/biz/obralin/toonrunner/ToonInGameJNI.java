// Stand-in for the native game engine's in-game interface: plain Java over a small in-memory state.
package biz.obralin.toonrunner;

import android.content.res.AssetManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ToonInGameJNI {
    // Active level
    public static int activeLevelId, activeLevelOrdinal, activeLevelZoneId = 1;
    public static String[] taskTypes = new String[0];
    public static int[] taskRequired = new int[0];
    public static final Map<String, Integer> stats = new HashMap<String, Integer>();
    public static int earnedScore, bonusPoints, starsPreviouslyEarned;
    public static int[] starThresholds = new int[3];
    public static boolean levelJustCompleted, levelFirstTimeCompleted, levelFtue;
    public static int mulligansUsed, levelRestarts;
    public static boolean paused, levelStatusesSaved, binButtonPressed;

    // Hearts, goods and unlocks
    public static int hearts, giftedLives;
    public static final Set<String> goods = new HashSet<String>();
    public static int[] unlockLevelIds = new int[0];
    public static String[] upgradeGoodCodes = new String[0];
    public static boolean[] upgradeInFirstThreeZones = new boolean[0];
    public static String unlockedCostumeId;

    // Cards: deck index -> card types collected; the card found in this run (-1 for none)
    public static int cardTypeCollectedThisTurn = -1, cardsPerDeck = 12, masteryStarsPerDeck = 3;
    public static final Map<Integer, Set<Integer>> decks = new HashMap<Integer, Set<Integer>>();

    // Zones
    public static int activeZoneId = 1, totalZoneCount = 5, lastAccessibleLevel;
    public static boolean zoneMasteryAvailable;
    public static final Map<Integer, Integer> zoneStarsEarned = new HashMap<Integer, Integer>();
    public static final Map<Integer, Integer> zoneStarsRequired = new HashMap<Integer, Integer>();
    public static final Map<Integer, Integer> lastLevelIdInZone = new HashMap<Integer, Integer>();

    // Shindig event
    public static String shindigId, shindigTitle = "", shindigIcon = "", shindigObjective = "";
    public static int shindigCollected;
    public static int[] shindigGoals = new int[3];
    public static String[] shindigRewards = new String[3];
    public static boolean[] shindigGranted = new boolean[3];
    public static boolean grantPending, shindigAllRewardsShown;
    public static long shindigSecondsLeft;

    // Message of the day
    public static long motdSecondsLeft, motdCooldownSeconds;

    // Start-up data
    public static AssetManager assetManager;
    public static String appDataPath, dynamicContentPath;
    public static boolean assetVersionManagerReady;
    public static final Map<String, Integer> experiments = new HashMap<String, Integer>();

    public static void pauseGame() {
        paused = true;
    }

    public static void resumeGame() {
        paused = false;
    }

    /** Starts the active level again from nothing. */
    public static void restartActiveLevel() {
        levelRestarts++;
        stats.clear();
        earnedScore = 0;
        cardTypeCollectedThisTurn = -1;
        levelJustCompleted = false;
        paused = false;
    }

    public static void setAssetManager(AssetManager manager) {
        assetManager = manager;
    }

    public static void setAppDataPath(String path) {
        appDataPath = path;
    }

    public static void setDynamicContentPath(String path) {
        dynamicContentPath = path;
    }

    public static void AssetVersionManagerInit() {
        assetVersionManagerReady = true;
    }

    /** Parses the experiment data (a JSON object of name to variant). */
    public static void setExperimentLocalData(String data) {
        experiments.clear();
        JsonObject object = JsonParser.parseString(data).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            experiments.put(entry.getKey(), entry.getValue().getAsInt());
        }
    }

    public static int getExperimentVariant(String name) {
        Integer variant = experiments.get(name);
        return variant == null ? 0 : variant;
    }

    // Level

    public static int getActiveLevelId() {
        return activeLevelId;
    }

    public static int getActiveLevelOrdinal() {
        return activeLevelOrdinal;
    }

    public static int getActiveLevelZoneId() {
        return activeLevelZoneId;
    }

    public static int getActiveLevelTaskCount() {
        return taskTypes.length;
    }

    public static String getActiveLevelTaskType(int task) {
        return taskTypes[task];
    }

    public static int getActiveLevelTaskCountRequired(int task) {
        return taskRequired[task];
    }

    public static int getActiveLevelTaskCountCompleted(int task) {
        return getStatCount(taskTypes[task]);
    }

    public static boolean isActiveLevelTaskCompleted(int task) {
        return getActiveLevelTaskCountCompleted(task) >= taskRequired[task];
    }

    public static String getStatTypeForTaskType(String taskType) {
        return taskType;
    }

    public static int getStatCount(String statType) {
        Integer count = stats.get(statType);
        return count == null ? 0 : count;
    }

    public static int getActiveLevelEarnedScore() {
        return earnedScore;
    }

    public static int getActiveLevelBonusPoints() {
        return bonusPoints;
    }

    public static int getActiveLevelStarThreshold(int star) {
        return starThresholds[star];
    }

    public static float getActiveLevelProgressTowardsStar(int star, int score) {
        return starThresholds[star] <= 0 ? 1.0f : Math.min(1.0f, score / (float) starThresholds[star]);
    }

    /** Stars whose threshold this run's score reached on a completed level. */
    public static int getActiveLevelStarsJustEarned() {
        int stars = 0;
        for (int i = 0; i < 3 && levelJustCompleted; i++) {
            if (earnedScore >= starThresholds[i]) {
                stars++;
            }
        }
        return stars;
    }

    public static int getActiveLevelStarsPreviouslyEarned() {
        return starsPreviouslyEarned;
    }

    public static boolean isActiveLevelJustCompleted() {
        return levelJustCompleted;
    }

    public static boolean isActiveLevelFirstTimeCompleted() {
        return levelFirstTimeCompleted;
    }

    public static boolean isActiveLevelFTUE() {
        return levelFtue;
    }

    /** Keeps the best star count of the active level. */
    public static void saveLevelStatuses(boolean save) {
        levelStatusesSaved = save;
        starsPreviouslyEarned = Math.max(starsPreviouslyEarned, getActiveLevelStarsJustEarned());
    }

    public static void upgradeManagerPostGameUpdate() {
    }

    public static void setMulligansUsed(int count) {
        mulligansUsed = count;
    }

    public static void alravanBinGCButtonPressed(boolean levelCompleted) {
        binButtonPressed = true;
    }

    // Hearts, goods and unlocks

    public static int getNumHeartsAvailable() {
        return hearts;
    }

    public static void grantHeartOnLevelComplete() {
        hearts++;
    }

    public static void grantGood(String goodCode) {
        goods.add(goodCode);
    }

    public static int getNumUnlocks() {
        return unlockLevelIds.length;
    }

    public static int getUnlockLevelId(int unlock) {
        return unlockLevelIds[unlock];
    }

    public static String getUpgradeGoodCode(int unlock) {
        return upgradeGoodCodes[unlock];
    }

    public static boolean getUpgradeInfirstThreeZones(int unlock) {
        return upgradeInFirstThreeZones[unlock];
    }

    public static void setUnlockedCostumeId(String costumeId) {
        unlockedCostumeId = costumeId;
    }

    // Cards

    public static int getCardTypeCollectedThisTurn() {
        return cardTypeCollectedThisTurn;
    }

    public static String getCardHiResImageFileName(int cardType) {
        return "card_" + cardType + ".png";
    }

    public static String getDeckIconImageFileName(int deck) {
        return "deck_icon_" + deck + ".png";
    }

    public static String getDeckTitle(int deck) {
        return "deck_title_" + deck;
    }

    public static int getNumCardsPerDeck() {
        return cardsPerDeck;
    }

    public static int getMasteryStarsAvailableForDeck(int deck) {
        return masteryStarsPerDeck;
    }

    private static Set<Integer> deck(int deck) {
        Set<Integer> cards = decks.get(deck);
        if (cards == null) {
            cards = new HashSet<Integer>();
            decks.put(deck, cards);
        }
        return cards;
    }

    public static int getNumCardsCollectedInDeck(int deck) {
        return deck(deck).size();
    }

    public static boolean isDeckComplete(int deck) {
        return deck(deck).size() >= cardsPerDeck;
    }

    /** Adds this run's card to the deck of the active level's zone. */
    public static void finalizeCardCollection() {
        if (cardTypeCollectedThisTurn >= 0) {
            deck(activeLevelZoneId - 1).add(cardTypeCollectedThisTurn);
        }
    }

    /** Drops this run's card. */
    public static void resetCardCollection() {
        cardTypeCollectedThisTurn = -1;
    }

    // Zones

    public static int getActiveZoneId() {
        return activeZoneId;
    }

    public static int getTotalZoneCount() {
        return totalZoneCount;
    }

    public static int getLastAccessibleLevel() {
        return lastAccessibleLevel;
    }

    public static int getLastLevelIdInZone(int zone) {
        Integer level = lastLevelIdInZone.get(zone);
        return level == null ? 0 : level;
    }

    public static boolean isZoneMasteryAvailable() {
        return zoneMasteryAvailable;
    }

    public static int getStarsEarnedTowardsZoneUnlock(int zone) {
        Integer stars = zoneStarsEarned.get(zone);
        return stars == null ? 0 : stars;
    }

    public static int getStarsRequiredToUnlockNextZone(int zone) {
        Integer stars = zoneStarsRequired.get(zone);
        return stars == null ? 0 : stars;
    }

    // Shindig event

    public static boolean isThereAnActiveShindig() {
        return shindigId != null;
    }

    public static String getShindigId() {
        return shindigId;
    }

    public static String getShindigTitle() {
        return shindigTitle;
    }

    public static String getShindigIcon() {
        return shindigIcon;
    }

    public static int getShindigCollectedCount() {
        return shindigCollected;
    }

    public static int getShindigGoalAtIndex(int tier) {
        return shindigGoals[tier];
    }

    public static String getShindigRewardForTier(int tier) {
        return shindigRewards[tier];
    }

    /** Collected over the last goal, capped at 1. */
    public static float getShindigPercentComplete() {
        int last = shindigGoals[2];
        return last <= 0 ? 0.0f : Math.min(1.0f, shindigCollected / (float) last);
    }

    public static int getActiveShindigUncollectedCount() {
        return Math.max(0, shindigGoals[2] - shindigCollected);
    }

    public static boolean isShindigRewardAvailableForTier(int tier) {
        return isThereAnActiveShindig() && shindigCollected >= shindigGoals[tier] && !shindigGranted[tier];
    }

    public static boolean isShindigRewardAvailable() {
        for (int i = 0; i < 3; i++) {
            if (isShindigRewardAvailableForTier(i)) {
                return true;
            }
        }
        return false;
    }

    /** Marks the tier granted when its reward is available. */
    public static boolean grantShindigRewardForTier(int tier) {
        if (!isShindigRewardAvailableForTier(tier)) {
            return false;
        }
        shindigGranted[tier] = true;
        return true;
    }

    /** True while the last grant waits for the server's answer. */
    public static boolean isGrantRewardPending() {
        return grantPending;
    }

    public static boolean isActiveShindigComplete() {
        return isThereAnActiveShindig() && shindigCollected >= shindigGoals[2];
    }

    public static boolean isActiveShindigExpired() {
        return isThereAnActiveShindig() && shindigSecondsLeft <= 0;
    }

    public static boolean isActiveShindigOver() {
        return isActiveShindigComplete() || isActiveShindigExpired();
    }

    public static long getShindigExpiresDateDelta() {
        return shindigSecondsLeft;
    }

    public static void setShindigAllRewardsGrantedAndShown() {
        shindigAllRewardsShown = true;
    }

    public static void clearActiveEvent() {
        shindigId = null;
        shindigObjective = "";
    }

    // Message of the day

    public static long getMotdExpiresDateDelta() {
        return motdSecondsLeft;
    }

    public static long getMotdCooldownSeconds() {
        return motdCooldownSeconds;
    }
}
