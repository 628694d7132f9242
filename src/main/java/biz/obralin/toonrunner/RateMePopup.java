/*
 * A single static int that other code sets and reads.
 */
package biz.obralin.toonrunner;

// The level ordinal of the last won level, for the rate-me prompt; 0 after a loss.
public class RateMePopup {
    public static int levelOrdinal;
}
