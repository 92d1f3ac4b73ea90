/*
 * Robolectric tests of incoming calls carried through CoreCallTelecom and Telecom. Setup pairs
 * through the launched app's NativeIncomingCalls plugin, with registration requests answered by a
 * local server, and puts the Telecom shadow in MANUAL mode so the test decides when an incoming
 * call gets its Connection. ring delivers a voice push to VoicePushService and checks the ringing
 * state, the incoming notification and the session that owns the audio, then lets Telecom create
 * the Connection. Tests drive that Connection's answer, audio state and reject callbacks and the
 * plugin's methods through run. They check that a finished session is retired, gives up the audio
 * and completes quietBeforeLegacy. idle pumps the main looper and passes each started
 * NativeCallService intent to the one service controller.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;


import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSelfManagedTelecom.class)
public class CoreCallTelecomTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer service;
    private NativeIncomingCallsPlugin plugin;
    private ShadowTelecomManager telecom;
    private ServiceController<NativeCallService> callService;
    /**
     * Increasing start ids handed to startCommand, one for each forwarded intent.
     */
    private int starts;

    @Before public void pair() throws Exception {
        LaunchApp.deviceStart();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            // Every request gets 200 with no body, since -1 means no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        NativeBinding.registrationConnectionFactory = url -> (HttpURLConnection) new URL(
                "http://127.0.0.1:" + service.getAddress().getPort() + url.getPath()).openConnection();
        plugin = (NativeIncomingCallsPlugin) LaunchApp.launch(LaunchApp.launcherIntent())
                .getBridge().getPlugin("NativeIncomingCalls").getInstance();
        // The pairing adds a push binding protocol and a voice identity; ring's push addresses
        // client:staff_1 and the same account and staff.
        JSObject paired = run("configure", new JSObject().put("accountUUID", "acct-1")
                .put("deviceId", "dev-1").put("secret", "s3cret").put("apiVersion", "phone")
                .put("pushBindingContextProtocol", 1).put("staffUuid", "staff-1")
                .put("voiceIdentity", "staff_1"));
        // The whole reply is the failure message, so a refused pairing shows its code.
        assertEquals(paired.toString(), true, paired.getBool("ready"));
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // In MANUAL mode an incoming call waits until allowIncomingCall creates its Connection.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        // Created once; idle forwards later start intents to this instance instead of building new
        // services.
        callService = Robolectric.buildService(NativeCallService.class).create();
    }

    @After public void stop() { service.stop(0); }

    /** Delivers a call push, then plays Telecom: it creates the call's Connection. */
    private Connection ring(String sid) throws Exception {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("twi_message_type", "twilio.voice.call").putExtra("twi_call_sid", sid)
                .putExtra("twi_from", "client:caller").putExtra("twi_to", "client:staff_1")
                .putExtra("CallerNumber", "+15550123").putExtra("phon8AccountUUID", "acct-1")
                .putExtra("phon8StaffUuid", "staff-1");
        // Starting the push service directly plays the messaging library delivering the push.
        Robolectric.buildService(VoicePushService.class, push).create().startCommand(0, 1);
        idle();
        assertEquals("ringing", run("getCallState", new JSObject()).getString("state"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NativeCallService.INCOMING));
        CallTelecomSession session = CoreCallTelecom.get(sid);
        // While ringing, the session is current, owns the audio and keeps quietBeforeLegacy
        // pending.
        assertTrue(CoreCallTelecom.ownsAudio());
        assertTrue(session == CoreCallTelecom.current());
        assertFalse(CoreCallTelecom.quietBeforeLegacy().isDone());
        Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        idle();
        // The session's ready future completes normally only once Telecom has created the
        // Connection.
        assertTrue(session.ready.isDone() && !session.ready.isCompletedExceptionally());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        return connection;
    }

    @Test public void pushRingsOnCoreTelecomAnswerConnectsAndHangUpRetires() throws Exception {
        Connection connection = ring("CA100");
        CallTelecomSession session = CoreCallTelecom.current();
        // Video state 0 is an audio-only answer.
        connection.onAnswer(0);
        idle();
        assertEquals("connected", run("getCallState", new JSObject()).getString("state"));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        // Telecom's mute and the app's mute are kept apart; either one mutes the call.
        connection.onCallAudioStateChanged(new CallAudioState(true,
                CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        idle();
        // Clearing the app's mute leaves the call muted, because Telecom's mute still holds.
        run("setCallMuted", new JSObject().put("muted", false));
        JSObject state = run("getCallState", new JSObject());
        assertEquals(true, state.getBool("systemMuted"));
        assertEquals(false, state.getBool("appMuted"));
        assertEquals(true, state.getBool("muted"));
        assertTrue(NativeCallService.activeCall.isMuted());
        run("endCall", new JSObject());
        idle();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(session.ended() && session.quiet.isDone());
        assertFalse(CoreCallTelecom.ownsAudio());
        assertNull(CoreCallTelecom.get("CA100"));
        // Once the session is retired nothing holds back the legacy path, so this future is done.
        assertTrue(CoreCallTelecom.quietBeforeLegacy().isDone());
        assertEquals("idle", run("getCallState", new JSObject()).getString("state"));
    }

    @Test public void refusedTelecomAnswerKeepsRingingAndTelecomDeclineRejects() throws Exception {
        Connection connection = ring("CA200");
        CallTelecomSession session = CoreCallTelecom.current();
        // Without the microphone the provider refuses Telecom's answer: the call keeps ringing.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        connection.onAnswer(0);
        idle();
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("ringing", run("getCallState", new JSObject()).getString("state"));
        connection.onReject();
        idle();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals("idle", run("getCallState", new JSObject()).getString("state"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NativeCallService.INCOMING));
        assertTrue(session.quiet.isDone());
        assertFalse(CoreCallTelecom.ownsAudio());
    }

    @Test public void failedWaitFailsTheSessionAndRetiresIt() {
        CompletableFuture<Void> wait = new CompletableFuture<>();
        // Opened directly with a wait future that the test fails, so no push or Connection is
        // involved.
        CallTelecomSession session = CoreCallTelecom.open(app, "core-x", "+15550123", "Sam",
                true, new IncomingTelecomOperation("core-x", null), wait);
        assertTrue(session == CoreCallTelecom.get("core-x") && CoreCallTelecom.ownsAudio());
        // Failing the wait fails ready, ends the session and releases the audio at once.
        wait.completeExceptionally(new IllegalStateException("previous call still up"));
        assertTrue(session.ready.isCompletedExceptionally() && session.ended());
        assertFalse(CoreCallTelecom.ownsAudio());
        assertTrue(CoreCallTelecom.quietBeforeLegacy().isDone());
    }

    /** Plays the system for NativeCallService: each start reaches the one running instance. */
    private void idle() {
        // At most 20 rounds; it stops at the first round with no started service.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Reading the next started service consumes it, so intents for other services are
            // dropped here.
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            if (NativeCallService.class.getName().equals(started.getComponent().getClassName()))
                callService.withIntent(started).startCommand(0, ++starts);
        }
    }

    /**
     * Invokes the plugin method by name; a rejection resolves to its code and message instead of
     * failing, so tests check the returned fields.
     */
    private JSObject run(String method, JSObject options) throws Exception {
        CompletableFuture<JSObject> out = new CompletableFuture<>();
        PluginCall call = new PluginCall(null, "NativeIncomingCalls", "1", method, options) {
            @Override public void resolve(JSObject data) { out.complete(data); }
            @Override public void resolve() { out.complete(new JSObject()); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                out.complete(new JSObject().put("code", code).put("message", message));
            }
        };
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
        long end = System.currentTimeMillis() + 10_000;
        // Pumps the looper for up to ten seconds while the plugin's work completes.
        while (!out.isDone() && System.currentTimeMillis() < end) { idle(); Thread.sleep(5); }
        assertTrue(method + " timed out", out.isDone());
        return out.get();
    }
}
