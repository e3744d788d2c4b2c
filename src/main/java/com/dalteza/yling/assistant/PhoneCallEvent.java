/*
 * Carries a call request: a contact name, a digit string, or neither, which means redial. The
 * parser sets at most one of the two, and the resolver checks name first.
 */
package com.dalteza.yling.assistant;

public class PhoneCallEvent implements VoiceEvent {
    private String event = "PHONE_CALL_REG";
    private String name;
    private String number;

    public PhoneCallEvent(String name,String number) {
        this.name = name ;
        this.number = number ;
    }

    @Override
    public String getEvent() {
        return this.event ;
    }

    public String getName() {
        return this.name ;
    }

    public String getNumber() {
        return this.number ;
    }

    @Override
    public String toString() {
        return "PhoneCallEvent{" +
                "Name='" + name + '\'' +
                ", Number='" + number + '\'' +
                '}';
    }
}
