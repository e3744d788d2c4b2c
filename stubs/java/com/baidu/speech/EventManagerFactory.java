// Stand-in for the Baidu speech engine factory. It also keeps the armed wake-up engines, so a
// run can say a wake word to them with hearWakeWord(word).
package com.baidu.speech;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
    private static final List<EventManager> armed = new ArrayList<EventManager>();

    private EventManagerFactory() {
    }

    public static EventManager create(Context context, String name) {
        return new EventManager();
    }

    /** Hand-off: the microphone hears a wake word; every armed engine reports it directly. */
    public static void hearWakeWord(String word) {
        JsonObject params = new JsonObject();
        params.addProperty("word", word);
        List<EventManager> copy;
        synchronized (armed) {
            copy = new ArrayList<EventManager>(armed);
        }
        for (EventManager manager : copy) {
            manager.report("wp.data", params.toString());
        }
    }

    static void arm(EventManager manager, boolean on) {
        synchronized (armed) {
            armed.remove(manager);
            if (on) {
                armed.add(manager);
            }
        }
    }
}
