// Stand-in for the Baidu wake-up engine on the microphone: "wp.start" arms it, "wp.stop"
// disarms it and reports "wp.exit"; while armed, a wake word heard is reported as "wp.data".
package com.baidu.speech;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    EventManager() {
    }

    public synchronized void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("wp.start".equals(name)) {
            EventManagerFactory.arm(this, true);
        } else if ("wp.stop".equals(name)) {
            EventManagerFactory.arm(this, false);
            report("wp.exit", "{}");
        }
    }

    void report(String name, String params) {
        List<EventListener> copy;
        synchronized (this) {
            copy = new ArrayList<EventListener>(listeners);
        }
        for (EventListener listener : copy) {
            listener.onEvent(name, params, null, 0, 0);
        }
    }
}
