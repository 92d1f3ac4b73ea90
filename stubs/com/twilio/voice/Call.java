/*
 * Stand-in for com.twilio.voice.Call of the Twilio Voice Android SDK, which carries the call's
 * audio through Twilio's cloud and cannot run here. No audio flows. The call reports its progress
 * to its Listener on the main thread (a Handler on the main Looper), each step posted in order
 * after the call is handed back: an outgoing call (Voice.connect) gets its sid and reports
 * ringing, then connected; an accepted invite reports connected under the invite's sid; a call
 * that cannot be made reports a connect failure. disconnect() ends the call and reports it
 * disconnected once (steps still queued are then dropped); mute/isMuted only hold the state.
 * Reconnect and quality-warning reports are never made.
 */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;

public class Call {
    public interface Listener {
        void onConnectFailure(Call call, CallException callException);
        void onRinging(Call call);
        void onConnected(Call call);
        void onReconnecting(Call call, CallException callException);
        void onReconnected(Call call);
        void onDisconnected(Call call, CallException callException);
        void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings,
                Set<CallQualityWarning> previousWarnings);
    }

    /** The stand-in measures no call quality, so it has no warnings to name. */
    public enum CallQualityWarning {}

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private String sid;
    private boolean muted;
    private boolean ended;

    private Call(String sid, Listener listener) {
        this.sid = sid;
        this.listener = listener;
    }

    /** An outgoing call: its sid is given when the service reports it ringing. */
    static Call outgoing(Listener listener) {
        Call call = new Call(null, listener);
        call.step(() -> {
            synchronized (call) {
                call.sid = "CA" + UUID.randomUUID().toString().replace("-", "");
            }
            listener.onRinging(call);
        });
        call.step(() -> listener.onConnected(call));
        return call;
    }

    /** An accepted incoming call, under the invite's sid. */
    static Call incoming(String sid, Listener listener) {
        Call call = new Call(sid, listener);
        call.step(() -> listener.onConnected(call));
        return call;
    }

    /** A call the service refuses: it is over at once and reports the failure. */
    static Call failed(String sid, Listener listener, CallException error) {
        Call call = new Call(sid, listener);
        call.ended = true;
        call.main.post(() -> listener.onConnectFailure(call, error));
        return call;
    }

    private void step(Runnable report) {
        main.post(() -> {
            synchronized (this) {
                if (ended) return;
            }
            report.run();
        });
    }

    public synchronized String getSid() {
        return sid;
    }

    public void disconnect() {
        synchronized (this) {
            if (ended) return;
            ended = true;
        }
        main.post(() -> listener.onDisconnected(this, null));
    }

    public synchronized void mute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }
}
