/*
 * Plays a raw sound resource once and frees the player when playback completes.
 */
package com.dalteza.yling.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 提示音工具类。
 */
public class SoundUtils {

    /**
     * 播放一次raw中的声音，播完释放。
     */
    public static void playSound(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        // MediaPlayer.create returns null when the resource cannot be prepared; the sound is then
        // skipped silently.
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // No reference is kept, so the sound cannot be stopped early; it is released
                    // only here, on completion.
                    mp.release();
                }
            });
            player.start();
        }
    }
}
