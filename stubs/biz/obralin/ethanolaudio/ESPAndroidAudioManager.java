// Stand-in for the native audio engine's Android manager: keeps whether background music plays.
package biz.obralin.ethanolaudio;

import android.content.Context;

public class ESPAndroidAudioManager {
    public static Context context;
    public static boolean musicPlaying;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void resumeMusic() {
        musicPlaying = true;
    }

    public static void pauseMusic() {
        musicPlaying = false;
    }
}
