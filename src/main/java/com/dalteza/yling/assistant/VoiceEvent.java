/*
 * The common type for parsed voice commands; getEvent returns each event's fixed kind tag.
 */
package com.dalteza.yling.assistant;

public interface VoiceEvent {
    public String getEvent();
}
