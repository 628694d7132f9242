// Stand-in for the maker's core SDK client id holder: stores the client id.
package com.meldelix.core.util;

import android.content.Context;

public class ClientIdUtil {

    public static String clientId;

    public static void setClientId(Context context, String id) {
        clientId = id;
    }
}
