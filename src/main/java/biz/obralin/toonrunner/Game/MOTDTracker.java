/*
 * Handles message-of-the-day timing in three ways: it posts a refresh event on the EventBus, turns
 * the native seconds-until-expiry into a localized duration string, and keeps a cooldown end time
 * in shared preferences. storeMotdCooldownTime writes an absolute deadline in epoch seconds under
 * one preference key. isMotdInCooldown reads the same key back and compares it with the current
 * clock, so both must use the same file and key.
 */
package biz.obralin.toonrunner.Game;

import android.content.Context;
import android.content.SharedPreferences;

import biz.obralin.toonrunner.ToonApplication;
import biz.obralin.toonrunner.ToonInGameJNI;

import com.gallavex.rabbit.runner.looneytunedash.R;
import com.meldelix.alravan.events.MOTDRefreshed;

import de.greenrobot.event.EventBus;

public class MOTDTracker {

  public static void MOTDRefreshed() {
    EventBus.getDefault().post(new MOTDRefreshed());
  }

  /**
   * Whole seconds since the epoch, truncated; the stored cooldown deadline uses the same unit.
   */
  public static long getCurrentMotdSystemTimeInSeconds() {
    return System.currentTimeMillis() / 1000;
  }

  public static String getMotdExpiresDateStr() {
    long secondsLeft = ToonInGameJNI.getMotdExpiresDateDelta();
    if (secondsLeft <= 0) return "";

    // Splits the remaining seconds into units; for example, 90061 gives 1 day, 1 hour, 1 minute
    // and 1 second.
    long days = secondsLeft / (24 * 60 * 60);
    long hours = (secondsLeft % (24 * 60 * 60)) / (60 * 60);
    long minutes = (secondsLeft % (24 * 60 * 60) % (60 * 60)) / 60;
    long seconds = (secondsLeft % (24 * 60 * 60) % (60 * 60)) % 60;

    String daysStr = AlravanLocalization.Translate("num_days", "count", (int) days);
    String hoursStr = AlravanLocalization.Translate("num_hours", "count", (int) hours);
    String minutesStr = AlravanLocalization.Translate("num_minutes", "count", (int) minutes);
    String secondsStr = AlravanLocalization.Translate("num_seconds", "count", (int) seconds);

    // At most three units are joined, largest first, and a zero unit is skipped. Seconds appear
    // only when less than a minute is left, so 90061 yields the day, hour and minute strings.
    String expiresStr = "";
    if (days > 0) {
      expiresStr = daysStr;
      if (hours > 0) {
        if (minutes > 0) {
          expiresStr += " " + hoursStr + " " + minutesStr;
        } else {
          expiresStr += " " + hoursStr;
        }
      } else if (minutes > 0) {
        expiresStr += " " + minutesStr;
      }
    } else if (hours > 0) {
      expiresStr = hoursStr;
      if (minutes > 0) {
        expiresStr += " " + minutesStr;
      }
    } else if (minutes > 0) {
      expiresStr = minutesStr;
    } else if (seconds > 0) {
      expiresStr = secondsStr;
    }

    return expiresStr;
  }

  public static long getStoredMotdCooldownTime() {
    Context context = ToonApplication.getAppContext();
    SharedPreferences sharedPref = context.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    // Defaults to 0 when nothing was stored, which is never after the current time, so
    // isMotdInCooldown then returns false.
    return sharedPref.getLong(context.getString(R.string.motd_cooldown_time_key), 0);
  }

  public static boolean isMotdInCooldown() {
    long cooldownTime = getStoredMotdCooldownTime();
    long currentTime = getCurrentMotdSystemTimeInSeconds();

    return currentTime < cooldownTime; // in cooldown if current time is before the cooldown time
  }

  public static void storeMotdCooldownTime() {
    // Cooldown ends the configured number of seconds from now.
    long cooldownTime = getCurrentMotdSystemTimeInSeconds() + ToonInGameJNI.getMotdCooldownSeconds();

    Context context = ToonApplication.getAppContext();
    SharedPreferences sharedPref = context.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong(context.getString(R.string.motd_cooldown_time_key), cooldownTime);
    editor.commit();
  }

}
