package com.dalteza.yling.constants;

/**
 * Actions of the broadcasts that the service, the fragments and MainActivity send one another.
 */
public class BroadcastActions {
    public static final String ACTION_MUSIC_PLAYER = "com.dalteza.yling.action.MUSIC_PLAYER";
    public static final String ACTION_SPEECH = "com.dalteza.yling.action.SPEECH";
    public static final String ACTION_WAVE_ANIMATION = "com.dalteza.yling.action.WAVE_ANIMATION";
    public static final String ACTION_TTS_APK_INSTALLER = "com.dalteza.yling.action.TTS_APK_INSTALLER";
    public static final String ACTION_SWITCH_FRAGMENT = "com.dalteza.yling.action.SWITCH_FRAGMENT";
    public static final String ACTION_VOICE_COMMAND = "com.dalteza.yling.action.VOICE_COMMAND";
}
