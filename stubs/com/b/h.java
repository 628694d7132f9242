// Stand-in for the attribution SDK's conversion tracker (its real name is unknown): records events.
package com.b;

import java.util.ArrayList;
import java.util.List;

public class h {

    private static final h INSTANCE = new h();

    /** Recorded events as "eventName:userId:levelId". */
    public static final List<String> recorded = new ArrayList<String>();

    private String userId;
    private int levelId;

    /** The shared tracker. */
    public static h a() {
        return INSTANCE;
    }

    /** Sets the user id. */
    public h e(String pid) {
        userId = pid;
        return this;
    }

    /** Sets the level. */
    public h a(int levelId) {
        this.levelId = levelId;
        return this;
    }

    /** Records the event with the current user id and level. */
    public void a(String eventName) {
        recorded.add(eventName + ":" + userId + ":" + levelId);
    }
}
