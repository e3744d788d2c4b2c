/*
 * Carries a music play mode from the parser: 0 for single-track play, 1 for single-track loop, 2
 * for random play or anything else; the constructor always replaces the default of 2.
 */
package com.dalteza.yling.assistant;

public class MediaOperateEvent implements VoiceEvent {
    private String event = "MEDIA_OPERATE";
    private int mode = 2 ;

    public MediaOperateEvent(int mode) {
        this.mode = mode ;
    }

    @Override
    public String getEvent() {
        return event ;
    }
    public int getMode() {
        return mode ;
    }

    @Override
    public String toString() {
        return "MediaOperateEvent{" +
                "event='" + event + '\'' +
                ", mode=" + mode +
                '}';
    }
}
