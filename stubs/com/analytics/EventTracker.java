// Stand-in for the analytics SDK's event tracker: records the user id and tracked events.
package com.analytics;

import java.util.ArrayList;
import java.util.List;

public class EventTracker {

    private static final EventTracker INSTANCE = new EventTracker();

    public String userId;
    public final List<String> events = new ArrayList<String>();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void trackEvent(String eventName) {
        events.add(eventName);
    }
}
