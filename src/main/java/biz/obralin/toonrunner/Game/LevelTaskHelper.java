/*
 * Builds task names from string keys that start with "task_", and turns counts into "count/goal"
 * text.
 */
package biz.obralin.toonrunner.Game;

/**
 * Texts of a level's tasks: the readable name of a task type and its count against the goal.
 */
public class LevelTaskHelper {

    /** The name of a task type, from the string "task_" + type (e.g. task_CollectCoins). */
    public static String getTaskName(String taskType, boolean flag) {
        // An unknown type comes back as the key itself.
        return AlravanLocalization.Translate("task_" + taskType);
    }

    /** The text shown for a task that has no count to roll up. */
    public static String getTaskDoneText(String taskType) {
        return AlravanLocalization.Translate("task_done");
    }

    /** "count/goal", e.g. "12/50". */
    public static String formatCount(int count, int goal) {
        return count + "/" + goal;
    }

    /**
     * The count scaled by progress against the goal: 30 at 0.5 of 40 gives "15/40". Progress past 1
     * shows the whole count.
     */
    public static String formatCountProgress(int count, int goal, float progress) {
        // The product is truncated toward zero: 25 at 0.5 of 50 gives "12/50", not "13/50".
        // Progress of 1 or more multiplies by exactly 1.
        return formatCount((int) ((float) count * Math.min(progress, 1.0f)), goal);
    }
}
