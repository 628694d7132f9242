// Stand-in for the native audio engine's sound events: records the last event played.
package biz.obralin.ethanolaudio;

public class AudioWrapperJNI {
    public static String lastSoundEvent;

    public static void PlaySoundGroupEvent(String group, String event, int channel) {
        lastSoundEvent = group + "/" + event;
    }
}
