/*
 * Posted by NativeInitTask with whether the native library loaded.
 */
package com.meldelix.alravan.events;

public class NativeLibrariesLoadedEvent {
    public final boolean successful;

    public NativeLibrariesLoadedEvent(boolean successful) {
        this.successful = successful;
    }
}
