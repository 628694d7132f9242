/*
 * Turns the seconds left in the shindig, read from ToonInGameJNI, into localized num_days,
 * num_hours, num_minutes or num_seconds texts joined by spaces.
 */
package biz.obralin.toonrunner.Game;

import biz.obralin.toonrunner.ToonInGameJNI;

public class ShindigTracker {

    /**
     * Time left in the active shindig, e.g. "2 days 5 hours": the non-zero days, hours and
     * minutes, or the seconds in the last minute; "" once it has expired.
     */
    public static String getShindigExpiresDateStr() {
        long secondsLeft = ToonInGameJNI.getShindigExpiresDateDelta();
        if (secondsLeft <= 0) {
            return "";
        }

        StringBuilder expires = new StringBuilder();
        // Example: 190000 s gives 2 days, 4 hours and 46 minutes. 3600 s gives only the hours
        // text, because parts that are zero are skipped.
        appendCount(expires, "num_days", secondsLeft / (24 * 60 * 60));
        appendCount(expires, "num_hours", secondsLeft % (24 * 60 * 60) / (60 * 60));
        appendCount(expires, "num_minutes", secondsLeft % (60 * 60) / 60);
        if (expires.length() == 0) {
            // Seconds appear only when less than a minute is left, e.g. 45 s.
            appendCount(expires, "num_seconds", secondsLeft % 60);
        }
        return expires.toString();
    }

    private static void appendCount(StringBuilder text, String key, long count) {
        if (count > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(AlravanLocalization.Translate(key, "count", (int) count));
        }
    }
}
