/*
 * Stand-in for com.twilio.voice.CancelledCallInvite of the Twilio Voice Android SDK, which cannot
 * run here. Voice.handleMessage builds it from a twilio.voice.cancel push; it carries the call sid
 * of the invite that the caller withdrew.
 */
package com.twilio.voice;

public class CancelledCallInvite {
    private final String callSid;

    CancelledCallInvite(String callSid) {
        this.callSid = callSid;
    }

    public String getCallSid() {
        return callSid;
    }
}
