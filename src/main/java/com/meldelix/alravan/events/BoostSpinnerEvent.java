/*
 * An event carrying one type value; PopupRunButton is the only type.
 */
package com.meldelix.alravan.events;

public class BoostSpinnerEvent {
    public enum BoostSpinnerEventType {
        PopupRunButton
    }

    public final BoostSpinnerEventType EventType;

    public BoostSpinnerEvent(BoostSpinnerEventType eventType) {
        EventType = eventType;
    }
}
