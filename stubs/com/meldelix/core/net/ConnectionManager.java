// Stand-in for the maker's core SDK connection manager: keeps the application context.
package com.meldelix.core.net;

import android.content.Context;

public enum ConnectionManager {
    INSTANCE;

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
