// Stand-in for the maker's core SDK logger: hands on to android.util.Log.
package com.meldelix.core.util;

public class Log {

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
