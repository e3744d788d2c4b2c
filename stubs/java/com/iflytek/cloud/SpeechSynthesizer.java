// Stand-in for the iFlytek speech synthesizer with its speaker. Speaking is logged (tag
// "SpeechSynthesizer", "speak(<voice_name>, <speed>): <text>") once per text as it begins;
// callbacks are posted on the main looper. stopSpeaking ends speech silently, without callbacks.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    private static final String TAG = "SpeechSynthesizer";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private volatile boolean speaking;
    private int session;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            listener.onInit(ErrorCode.SUCCESS);
        }
        return synthesizer;
    }

    /** Stores a parameter; "params" with a null value clears them all. */
    public synchronized void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
    }

    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        if (!SpeechUtility.isComponentInstalled()) {
            return ErrorCode.ERROR_COMPONENT_NOT_INSTALLED;
        }
        String voice = params.get("voice_name") + ", " + params.get("speed");
        int current = ++session;
        speaking = true;
        handler.post(() -> {
            if (!isCurrent(current)) {
                return;
            }
            Log.i(TAG, "speak(" + voice + "): " + text);
            listener.onSpeakBegin();
            handler.post(() -> {
                if (isCurrent(current)) {
                    speaking = false;
                    listener.onCompleted(null);
                }
            });
        });
        return ErrorCode.SUCCESS;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    /** Ends the speech at once; no further callbacks are reported for it. */
    public synchronized void stopSpeaking() {
        speaking = false;
        session++;
    }

    /** Releases the speaker: speech still going ends silently. */
    public boolean destroy() {
        stopSpeaking();
        return true;
    }

    private synchronized boolean isCurrent(int id) {
        return speaking && session == id;
    }
}
