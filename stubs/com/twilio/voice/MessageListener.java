/*
 * Stand-in for com.twilio.voice.MessageListener of the Twilio Voice Android SDK, which cannot run
 * here (native code and Twilio's cloud). Voice.handleMessage reports a decoded call push to
 * onCallInvite and a decoded cancel push to onCancelledCallInvite (with no error in this
 * stand-in).
 */
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);
    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
