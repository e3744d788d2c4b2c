// Stand-in for the iFlytek speech recognizer with its microphone. The microphone hears what a
// run hands over with hear(text); each listening session takes the next utterance, and an empty
// queue means the user said nothing. Callbacks are posted on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechRecognizer {
    /** Code reported when nothing was said. */
    private static final int NO_SPEECH = 10118;
    /** One word slot: a run of digits, a run of Latin letters, or any other single character. */
    private static final Pattern WORD = Pattern.compile("[0-9]+|[A-Za-z]+|.", Pattern.DOTALL);

    private static final ArrayDeque<String> utterances = new ArrayDeque<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean listening;
    private int session;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(ErrorCode.SUCCESS);
        }
        return recognizer;
    }

    /** Hand-off: queues what the user says at the next listening session. */
    public static void hear(String text) {
        synchronized (utterances) {
            utterances.add(text);
        }
    }

    /** The microphone stand-in has no settings: parameters are accepted and have no effect. */
    public void setParameter(String key, String value) {
    }

    public synchronized int startListening(RecognizerListener listener) {
        String text;
        synchronized (utterances) {
            text = utterances.poll();
        }
        listening = true;
        int current = ++session;
        handler.post(() -> {
            if (!isCurrent(current)) {
                return;
            }
            listener.onBeginOfSpeech();
            if (!isCurrent(current)) {
                return;
            }
            listening = false;
            listener.onEndOfSpeech();
            if (text == null || text.isEmpty()) {
                listener.onError(new SpeechError(NO_SPEECH, "您好像没有说话哦"));
            } else {
                listener.onResult(new RecognizerResult(toResultJson(text)), true);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return listening;
    }

    /** Ends the session; no result is reported. */
    public synchronized void stopListening() {
        listening = false;
        session++;
    }

    /** Releases the microphone: a session still open ends without a result. */
    public boolean destroy() {
        stopListening();
        return true;
    }

    private synchronized boolean isCurrent(int id) {
        return listening && session == id;
    }

    /** {"sn":1,"ws":[{"cw":[{"w":"给"}]},...]} with one word slot per piece of the text. */
    static String toResultJson(String text) {
        JsonArray ws = new JsonArray();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            JsonObject word = new JsonObject();
            word.addProperty("w", m.group());
            JsonArray cw = new JsonArray();
            cw.add(word);
            JsonObject slot = new JsonObject();
            slot.add("cw", cw);
            ws.add(slot);
        }
        JsonObject result = new JsonObject();
        result.addProperty("sn", 1);
        result.add("ws", ws);
        return result.toString();
    }
}
