// Stand-in for the iFlytek speech service's synthesis (speaker) callbacks.
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * In these stubs only onSpeakBegin and onCompleted are ever called; iFlytek's synthesizer also
 * reports progress.
 */
public interface SynthesizerListener {
    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onSpeakResumed();
}
