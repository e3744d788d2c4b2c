/*
 * Broadcast receiver that logs each intent's action and, for media-button intents, also logs the
 * carried key event's action and key code; it has no other effect.
 */
package com.dalteza.yling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {


    private long lastKeyTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Log.i("MediaButtonReceiver", "MediaButtonReceiver intent.getAction(): " + intentAction );

        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // keyAction is KeyEvent.ACTION_DOWN or ACTION_UP, which tells a press apart from a
            // release for the same keyCode.
            int keyAction = keyEvent.getAction();
            int keyCode = keyEvent.getKeyCode();

            Log.i("MediaButtonReceiver", "keyAction: " + keyAction + " keyCode: " + keyCode);
        }
    }
}
