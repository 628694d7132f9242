// Robolectric shadow standing in for the native engine's side of SplashScreenActivity's three natives.
package com.meldelix.alravan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(SplashScreenActivity.class)
public class ShadowSplashScreenActivity extends ShadowActivity {
    @RealObject
    private SplashScreenActivity realActivity;

    @Implementation
    public float getInitializationProgress() {
        return AlravanJNI.initializationProgress;
    }

    @Implementation
    public void registerInitializationProgressCallback() {
        final SplashScreenActivity activity = realActivity;
        AlravanJNI.progressCallback = new Runnable() {
            @Override
            public void run() {
                activity.initializationProgressCallback();
            }
        };
    }

    @Implementation
    public void releaseSplashScreenActivityReference() {
        AlravanJNI.progressCallback = null;
    }
}
