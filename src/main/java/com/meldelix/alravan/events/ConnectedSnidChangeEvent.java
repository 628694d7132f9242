/*
 * An event holding an int sign-in change type, stored as an ordinal and read through its getter.
 */
package com.meldelix.alravan.events;

public class ConnectedSnidChangeEvent {
    private final int signInChangeType;

    /** The ordinal of the map's HandleIdentitiesChangeType. */
    public ConnectedSnidChangeEvent(int signInChangeType) {
        this.signInChangeType = signInChangeType;
    }

    public int getSignInChangeType() {
        return signInChangeType;
    }
}
