/*
 * Stand-in for com.twilio.voice.Voice of the Twilio Voice Android SDK, which cannot run here
 * (native code and Twilio's cloud).
 * handleMessage decodes a Twilio voice push from its data map:
 *  - twi_message_type "twilio.voice.call" with twi_call_sid, twi_from and twi_to all non-empty
 *    becomes a CallInvite (sid, caller, and as custom parameters every key that does not start
 *    with "twi_") given to onCallInvite;
 *  - twi_message_type "twilio.voice.cancel" with a non-empty twi_call_sid marks that sid ended
 *    (see CallInvite) and becomes a CancelledCallInvite given to onCancelledCallInvite;
 *  - anything else is not a voice push: false, and the listener hears nothing.
 * The listener is called on the calling thread, before handleMessage returns true.
 * connect starts an outgoing Call (ringing, then connected; see Call); without an access token
 * the call reports a connect failure instead.
 */
package com.twilio.voice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Voice {
    private Voice() {}

    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        String callSid = data.get("twi_call_sid");
        if (callSid == null || callSid.isEmpty()) return false;
        if ("twilio.voice.call".equals(type)) {
            String from = data.get("twi_from");
            String to = data.get("twi_to");
            if (from == null || from.isEmpty() || to == null || to.isEmpty()) return false;
            Map<String, String> parameters = new HashMap<>();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (!entry.getKey().startsWith("twi_")) parameters.put(entry.getKey(), entry.getValue());
            }
            listener.onCallInvite(new CallInvite(callSid, from, parameters));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            CallInvite.ended.add(callSid);
            listener.onCancelledCallInvite(new CancelledCallInvite(callSid), null);
            return true;
        }
        return false;
    }

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        if (options.accessToken == null || options.accessToken.isEmpty()) {
            return Call.failed(null, listener, new CallException("An access token is required to connect."));
        }
        return Call.outgoing(listener);
    }
}
