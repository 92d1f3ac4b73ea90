/*
 * Stand-in for com.twilio.voice.CallException of the Twilio Voice Android SDK, which cannot run
 * here. Only its message is read; the stand-in gives one when a call cannot be connected.
 */
package com.twilio.voice;

public class CallException extends Exception {
    CallException(String message) {
        super(message);
    }
}
