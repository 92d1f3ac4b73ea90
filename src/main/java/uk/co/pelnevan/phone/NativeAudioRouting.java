/*
 * Keeps one process-wide AudioSwitch for in-app calls and moves call audio to the device the user
 * last chose, stored as route in the phon8_audio preferences. Every entry point steps aside while
 * CoreCallTelecom owns audio or Phon8CallBridge has a core outgoing call pending. Devices are
 * named by their AudioSwitch class simple name, and Telecom routes and endpoints are mapped onto
 * those same names. start must have created the session before activate, select or snapshot read
 * it, and stop clears the field first so the listener ignores late updates.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;

import com.getcapacitor.JSObject;
import com.twilio.audioswitch.AudioDevice;
import com.twilio.audioswitch.AudioSwitch;

import kotlin.Unit;

import org.json.JSONArray;

/**
 * All state is static and shared by every caller in the process.
 */
final class NativeAudioRouting {
    private static AudioSwitch audio;
    private static Context context;
    /**
     * The user's chosen device id, empty until one is stored; loaded in start and updated only by
     * select.
     */
    private static String preferred = "";

    /**
     * The id is the device subclass name, such as Earpiece or BluetoothHeadset, matching the
     * strings the mapping methods return.
     */
    private static String id(AudioDevice device) { return device.getClass().getSimpleName(); }

    /**
     * Returns early when a session exists, so repeated calls keep a single listener, and preferred
     * is read from preferences only when a session is created.
     */
    static void start(Context ctx) {
        if (CoreCallTelecom.ownsAudio() || Phon8CallBridge.pendingCoreOutgoing()) return;
        if (audio != null) return;
        context = ctx.getApplicationContext();
        preferred = context.getSharedPreferences("phon8_audio", Context.MODE_PRIVATE).getString("route", "");
        audio = new AudioSwitch(context);
        audio.start((devices, selected) -> {
            // A callback arriving after stop sees audio as null and is ignored.
            if (audio == null) return Unit.INSTANCE;
            // When the preferred device is listed and not already selected it is selected, so a
            // device list change pulls audio back to the user's choice.
            for (AudioDevice device : devices) if (id(device).equals(preferred) && !device.equals(selected)) {
                audio.selectDevice(device); break;
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The guard matches start's, so audio has been created by the time activate is called.
     */
    static void activate(Context ctx) { if (!CoreCallTelecom.ownsAudio() && !Phon8CallBridge.pendingCoreOutgoing()) { start(ctx); audio.activate(); } }

    static void deactivate() { if (audio != null) audio.deactivate(); }

    static void refreshPermissions(Context ctx) {
        if (CoreCallTelecom.ownsAudio() || Phon8CallBridge.pendingCoreOutgoing()) return;
        // Whether a call is active is read before stop, so a running call is reactivated on the
        // rebuilt session.
        boolean active = NativeCallService.activeCall != null;
        stop();
        start(ctx);
        if (active) activate(ctx);
    }
    /**
     * audio is nulled before old.stop so listener callbacks during shutdown hit the null check.
     */
    static void stop() { if (audio != null) { AudioSwitch old = audio; audio = null; old.stop(); } }
    /** Maps a ConnectionService audio route to the matching AudioSwitch device id. */
    static String deviceForTelecomRoute(int route) {
        // Unknown routes give empty text, which selectById treats as nothing to do.
        switch (route) {
            case CallAudioState.ROUTE_EARPIECE: return "Earpiece";
            case CallAudioState.ROUTE_WIRED_HEADSET: return "WiredHeadset";
            case CallAudioState.ROUTE_BLUETOOTH: return "BluetoothHeadset";
            case CallAudioState.ROUTE_SPEAKER: return "Speakerphone";
            default: return "";
        }
    }

    /**
     * Same mapping for CallEndpoint types; other types give empty text, which selectById ignores.
     */
    static String deviceForEndpointType(int type) {
        switch (type) {
            case CallEndpoint.TYPE_EARPIECE: return "Earpiece";
            case CallEndpoint.TYPE_WIRED_HEADSET: return "WiredHeadset";
            case CallEndpoint.TYPE_BLUETOOTH: return "BluetoothHeadset";
            case CallEndpoint.TYPE_SPEAKER: return "Speakerphone";
            default: return "";
        }
    }

    static void applyAudioState(CallAudioState state) {
        if (state == null) return;
        int route = state.getRoute();
        // For the combined wired-or-earpiece route, prefer the wired headset and fall back to the earpiece.
        if (route == CallAudioState.ROUTE_WIRED_OR_EARPIECE) {
            selectById("WiredHeadset", "Earpiece");
        } else {
            // A single route maps to one id with no fallback, for example ROUTE_SPEAKER selects
            // Speakerphone if it is listed.
            selectById(deviceForTelecomRoute(route), "");
        }
    }

    static void applyEndpoint(CallEndpoint endpoint) {
        // CallEndpoint exists only from API 34, so older versions ignore the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && endpoint != null) {
            selectById(deviceForEndpointType(endpoint.getEndpointType()), "");
        }
    }

    /**
     * Selects the first available device whose id equals desired; when none matches it retries
     * once with fallback, whose own fallback is empty so the recursion stops. These selections
     * never change preferred.
     */
    private static void selectById(String desired, String fallback) {
        if (CoreCallTelecom.ownsAudio() || Phon8CallBridge.pendingCoreOutgoing()
                || audio == null || desired.isEmpty()) return;
        for (AudioDevice device : audio.getAvailableAudioDevices()) {
            if (id(device).equals(desired)) { audio.selectDevice(device); return; }
        }
        if (!fallback.isEmpty()) selectById(fallback, "");
    }

    /** Stops audio routing when no call is active or connecting. */
    static void releaseIfIdle() {
        // A connecting callState keeps the session even while activeCall is still null.
        if (NativeCallService.activeCall == null && !"connecting".equals(NativeCallService.callState)) stop();
    }

    /**
     * Reports devices, selection and call state from whichever side owns audio: the core Telecom
     * session, a pending core call with an empty device list, or the local AudioSwitch.
     */
    static JSObject snapshot(Context ctx) {
        CallTelecomSession core = CoreCallTelecom.current();
        if (core != null) {
            JSONArray devices = new JSONArray();
            for (CallTelecomSession.Endpoint endpoint : core.endpoints()) {
                devices.put(new JSObject().put("id", endpoint.id).put("name", endpoint.name));
            }
            return new JSObject().put("devices", devices).put("selectedId", core.selected())
                .put("inCall", !core.ended()).put("owner", "core-telecom")
                .put("operationId", Phon8CallBridge.routeOperationId())
                .put("bluetoothAllowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        }
        if (Phon8CallBridge.pendingCoreOutgoing()) {
            return new JSObject().put("devices", new JSONArray()).put("selectedId", "")
                .put("inCall", true).put("owner", "core-pending")
                .put("operationId", Phon8CallBridge.routeOperationId());
        }
        // The local session is created here if needed, so a snapshot can start routing even when
        // no call is active.
        start(ctx);
        JSONArray devices = new JSONArray();
        for (AudioDevice device : audio.getAvailableAudioDevices())
            devices.put(new JSObject().put("id", id(device)).put("name", device.getName()));
        AudioDevice selected = audio.getSelectedAudioDevice();
        return new JSObject().put("devices", devices)
            .put("selectedId", selected != null ? id(selected) : "")
            .put("operationId", Phon8CallBridge.routeOperationId())
            .put("inCall", NativeCallService.activeCall != null)
            // BLUETOOTH_CONNECT is a runtime permission only from API 31 on.
            .put("bluetoothAllowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only a device that is listed right now is accepted: it becomes preferred, is saved, selected
     * and mirrored to Phon8CallBridge, and a fresh snapshot is returned; any other id throws.
     * Saving it lets start's listener reselect it in later sessions.
     */
    static JSObject select(Context ctx, String desired) {
        if (CoreCallTelecom.ownsAudio() || Phon8CallBridge.pendingCoreOutgoing())
            throw new IllegalStateException("Use the current Telecom call endpoint action.");
        start(ctx);
        for (AudioDevice device : audio.getAvailableAudioDevices()) {
            if (!id(device).equals(desired)) continue;
            preferred = desired;
            ctx.getSharedPreferences("phon8_audio", Context.MODE_PRIVATE).edit().putString("route", preferred).apply();
            audio.selectDevice(device);
            Phon8CallBridge.mirrorAudioRoute(desired);
            return snapshot(ctx);
        }
        throw new IllegalArgumentException("That audio device is no longer connected. Choose another device.");
    }
}
