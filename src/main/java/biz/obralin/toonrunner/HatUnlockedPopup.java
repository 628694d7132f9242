/*
 * A single static int shared by whatever code writes and reads it.
 */
package biz.obralin.toonrunner;

// The level ordinal of a level won for the first time, for the hat-unlock prompt; 0 otherwise.
public class HatUnlockedPopup {
    public static int levelOrdinal;
}
