/*
 * An event holding the costume id of a collected reward, or null.
 */
package com.meldelix.alravan.events;

public class ShindigCollectedEvent {
    /** The reward's item code when that item is a costume, else null. */
    public final String costumeId;

    public ShindigCollectedEvent(String costumeId) {
        this.costumeId = costumeId;
    }
}
