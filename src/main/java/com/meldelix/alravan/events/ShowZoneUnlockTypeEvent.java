/*
 * An event requesting a zone unlock popup with a zone id and an unlock type; zoneId can be
 * changed, unlockType cannot.
 */
package com.meldelix.alravan.events;

import biz.obralin.toonrunner.ZoneUnlockPopup.ZoneUnlockType;

public class ShowZoneUnlockTypeEvent {
    public int zoneId;
    public final ZoneUnlockType unlockType;

    public ShowZoneUnlockTypeEvent(int zoneId, ZoneUnlockType unlockType) {
        this.zoneId = zoneId;
        this.unlockType = unlockType;
    }
}
