/*
 * Feeds RecognitionListener partial results and checks the text it stores as the user's chat
 * entry.
 */
package com.dalteza.yling.service;

import static org.junit.Assert.*;

import android.Manifest;

import com.dalteza.yling.util.PreferenceUtils;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RecognitionListenerTest {

    private static RecognizerResult result(int sn, String words) {
        // A result with sequence number sn and a single word, in the recognizer's JSON shape.
        return new RecognizerResult("{\"sn\":" + sn + ",\"ws\":[{\"cw\":[{\"w\":\"" + words + "\"}]}]}");
    }

    @Test
    public void partialResultsJoinInSnOrderAndARepeatedSnReplacesInPlace() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        RecognitionListener listener = new RecognitionListener(service,
                SpeechRecognizer.createRecognizer(service, null), SpeechSynthesizer.createSynthesizer(service, null));
        listener.onResult(result(10, "今天"), false);
        listener.onResult(result(11, "天气"), false);
        // sn 10 arrives again, so 明天 replaces 今天 in place; the last result ends the phrase, and
        // the stored text drops its final '！' but keeps the '？'.
        listener.onResult(result(10, "明天"), false);
        listener.onResult(result(12, "好吗？！"), true);
        assertEquals("[{\"text\":\"明天天气好吗？\",\"type\":\"people\"}]",
                PreferenceUtils.getPreference(service, "chatData", "", PreferenceUtils.VOICE_CHAT));
    }
}
