/*
 * Represents one Telecom-managed call, keyed by the call sid given at construction, and forwards
 * every action and audio change from the system call UI to Phon8CallBridge under that sid. Callers
 * set the shown address and name and move the call to ringing or dialing with present or
 * presentOutgoing, then to active with markActive. Answering only notifies the bridge, so the call
 * turns active only when markActive is called. Reject and disconnect both tell the bridge first
 * and then tear down through end.
 */
package uk.co.pelnevan.phone;

import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

/**
 * Telecom connection for one phon8 call. One instance per Telecom-managed call.
 */
public class Phon8Connection extends Connection {

    private final String callSid;

    Phon8Connection(final String callSid) {
        this.callSid = callSid;
        // Only muting is offered to the system call UI.
        setConnectionCapabilities(CAPABILITY_MUTE);
    }

    void present(final String number, final String displayName) {
        if (number != null && !number.isEmpty()) {
            try {
                // Accepts the number with or without the tel: scheme: "12345" becomes tel:12345,
                // while "tel:12345" is parsed as is; a null or empty number leaves the address
                // unset.
                final Uri uri = number.startsWith("tel:")
                        ? Uri.parse(number)
                        : Uri.parse("tel:" + number);
                setAddress(uri, TelecomManager.PRESENTATION_ALLOWED);
            } catch (Exception ignored) {
                // malformed address — still ring, just anonymous in the UI
            }
        }
        if (displayName != null && !displayName.isEmpty()) {
            setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED);
        }
        // Ringing is set even when the address or name could not be applied.
        setRinging();
    }

    void presentOutgoing(final String number, final String displayName) {
        if (number != null && !number.isEmpty()) {
            try {
                final Uri uri = number.startsWith("tel:")
                        ? Uri.parse(number)
                        : Uri.parse("tel:" + number);
                setAddress(uri, TelecomManager.PRESENTATION_ALLOWED);
            } catch (Exception ignored) {
                // malformed address — still dial, just anonymous in the UI
            }
        }
        if (displayName != null && !displayName.isEmpty()) {
            setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED);
        }
        setDialing();
    }

    void markActive() {
        setActive();
    }

    @Override
    public void onAnswer() {
        Phon8CallBridge.answer(callSid);
    }

    @Override
    public void onReject() {
        Phon8CallBridge.reject(callSid);
        end(DisconnectCause.REJECTED);
    }

    @Override
    public void onDisconnect() {
        Phon8CallBridge.disconnect(callSid);
        end(DisconnectCause.LOCAL);
    }

    @Override
    public void onMuteStateChanged(final boolean isMuted) {
        Phon8CallBridge.setMuted(callSid, isMuted);
    }

    @Override
    public void onCallAudioStateChanged(final CallAudioState state) {
        // The bridge gets the literal string "null" for a missing state, while routing receives
        // the raw, possibly null, state.
        final String summary = state == null ? "null" : state.toString();
        Phon8CallBridge.recordAudioState(callSid, summary);
        NativeAudioRouting.applyAudioState(state);
    }

    @Override
    public void onCallEndpointChanged(final CallEndpoint endpoint) {
        // Same split as the audio state: the bridge records a string ("null" when absent) and
        // routing gets the raw endpoint.
        final String summary = endpoint == null ? "null" : endpoint.toString();
        Phon8CallBridge.recordEndpoint(callSid, summary);
        NativeAudioRouting.applyEndpoint(endpoint);
    }

    void end(final int reason) {
        // The disconnect cause is reported before destroy releases the connection, and the bridge
        // forgets the sid only after Telecom has been told.
        setDisconnected(new DisconnectCause(reason));
        destroy();
        Phon8CallBridge.forget(callSid);
    }
}
