/*
 * Checks the app's Telecom connection service under Robolectric: a call dialled from the phone app
 * through the app's phone account, pushed rings that become Telecom connections below API 26, and
 * requests that must be refused. A local HTTP server answers every path with a voice token and an
 * HTTP status the test can change, and both NativeBinding connection factories are pointed at it
 * through local(). Telecom runs in MANUAL mode, so each placed or incoming call waits until dial()
 * or allow() lets it through and returns its Connection. idle(BooleanSupplier) pumps the main
 * looper and forwards each NativeCallService start to the one controller built in setup.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.telecom.*;


import com.getcapacitor.*;
import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSelfManagedTelecom.class)
public class Phon8ConnectionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer service;
    /**
     * Read on the server's dispatcher thread. Setting it to 403 makes the token fetch fail while
     * the body stays the same.
     */
    private volatile int tokenStatus = 200;
    private NativeIncomingCallsPlugin plugin;
    private ShadowTelecomManager telecom;
    /**
     * Created once per test. Every later start intent is replayed on this instance, so the
     * service's state carries across starts.
     */
    private ServiceController<NativeCallService> callService;
    /**
     * Start id passed to startCommand, increased by one for each forwarded start.
     */
    private int starts;

    @Before public void start() throws Exception {
        // Each test runs in a new Application: audio routing kept from an earlier one is dropped.
        try { NativeAudioRouting.stop(); } catch (IllegalArgumentException registeredOnAnEarlierApp) { }
        LaunchApp.deviceStart();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            // Every path, including the registration endpoint, gets this same body, whatever
            // status is sent.
            byte[] body = "{\"token\":\"voice-token\",\"ttlSeconds\":3600,\"callerId\":\"+15550100\"}".getBytes();
            exchange.sendResponseHeaders(tokenStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        NativeBinding.registrationConnectionFactory = this::local;
        NativeBinding.voiceConnectionFactory = this::local;
        // The launcher starts the app, which registers its phone account with Telecom.
        plugin = (NativeIncomingCallsPlugin) LaunchApp.launch(LaunchApp.launcherIntent())
                .getBridge().getPlugin("NativeIncomingCalls").getInstance();
        // voiceIdentity staff_1 matches the client:staff_1 recipient that ring() puts in the push.
        assertEquals(true, run("configure", new JSObject().put("accountUUID", "acct-1").put("deviceId", "dev-1")
                .put("secret", "s3cret").put("apiVersion", "phone").put("pushBindingContextProtocol", 1)
                .put("staffUuid", "staff-1").put("voiceIdentity", "staff_1")).getBool("ready"));
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // In MANUAL mode, placed and incoming calls stay pending until the test allows them, which
        // lets each test reach the Connection it creates.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        // Only onCreate runs here; start commands reach the service later through idle().
        callService = Robolectric.buildService(NativeCallService.class).create();
    }

    @After public void stop() {
        Phon8CallBridge.resetOutgoingForTests();
        service.stop(0);
    }

    /**
     * The account is a call provider, and once it is enabled, a dial carrying a job in its extras
     * becomes a Connection. The encoded spaces in tel:+1%20555%200111 are gone from the
     * connection's address, leaving +15550111. The call is reported as connected, legacy-managed
     * and tied to job-1. Telecom's mute and speaker route reach the active call, and a disconnect
     * returns the state to idle.
     */
    @Test public void dialerCallThroughThePhoneAccountConnectsMutesRoutesAndHangsUp() throws Exception {
        PhoneAccount account = app.getSystemService(TelecomManager.class).getPhoneAccount(Phon8CallBridge.handle(app));
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER));
        // The user turns the account on in the calling accounts settings, then dials with it.
        telecom.enablePhoneAccount(Phon8CallBridge.handle(app), true);
        Connection connection = dial("tel:+1%20555%200111");
        assertEquals(Connection.STATE_DIALING, connection.getState());
        assertEquals("+15550111", connection.getAddress().getSchemeSpecificPart());
        idle(() -> connection.getState() == Connection.STATE_ACTIVE);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        JSObject state = run("getCallState", new JSObject());
        assertEquals("connected", state.getString("state"));
        assertEquals("legacy-managed", state.getString("telecomOwner"));
        assertEquals("job-1", state.getString("jobUuid"));
        // Telecom's mute and audio route reach the call.
        connection.onMuteStateChanged(true);
        assertTrue(NativeCallService.activeCall.isMuted());
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        assertEquals("Speakerphone", run("getAudioRoutes", new JSObject()).getString("selectedId"));
        connection.onDisconnect();
        idle();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals("idle", callState());
    }

    /**
     * Two pushed rings, each with its own sid. The first is rejected, giving a REJECTED cause, an
     * idle state and no INCOMING notification left behind. The second is answered, turns active
     * and connected, then returns to idle on disconnect.
     */
    @Test public void ringBelowApi26BecomesAConnectionThatTelecomRejectsOrAnswers() throws Exception {
        telecom.enablePhoneAccount(Phon8CallBridge.handle(app), true);
        Connection declined = ringBelowApi26("CA300");
        declined.onReject();
        idle();
        assertEquals(DisconnectCause.REJECTED, declined.getDisconnectCause().getCode());
        assertEquals("idle", callState());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NativeCallService.INCOMING));

        Connection answered = ringBelowApi26("CA301");
        answered.onAnswer();
        idle(() -> answered.getState() == Connection.STATE_ACTIVE);
        assertEquals(Connection.STATE_ACTIVE, answered.getState());
        assertEquals("connected", callState());
        answered.onDisconnect();
        idle();
        assertEquals(Connection.STATE_DISCONNECTED, answered.getState());
        assertEquals("idle", callState());
    }

    @Test public void requestsThatCannotBecomeACallGetNoConnectionOrEnd() throws Exception {
        // Not yet enabled by the user, then a number Telecom may not dial through the account.
        assertNull(dial("tel:+15550111"));
        telecom.enablePhoneAccount(Phon8CallBridge.handle(app), true);
        // A voicemail: address is refused even on the enabled account.
        assertNull(dial("voicemail:1"));
        // A call rings on core Telecom: an outgoing request is busy, and Telecom's incoming requests
        // for that call, or for a call that is not ringing, are refused.
        ring("CA400");
        Connection core = allow(telecom.getOnlyIncomingCall());
        assertNull(dial("tel:+15550111"));
        // While that call rings, Telecom's incoming requests get no connection, both for its own
        // sid and for a sid that is not ringing.
        assertNull(Phon8CallBridge.createConnection(incomingRequest("CA400")));
        assertNull(Phon8CallBridge.createConnection(incomingRequest("CA999")));
        assertFalse(Phon8CallBridge.hasOutgoingCall());
        core.onReject();
        idle();
        // Once it is over, a dial whose voice token the service refuses ends with an error.
        tokenStatus = 403;
        Connection failed = dial("tel:+15550111");
        idle(() -> failed.getState() == Connection.STATE_DISCONNECTED);
        assertEquals(DisconnectCause.ERROR, failed.getDisconnectCause().getCode());
        assertFalse(Phon8CallBridge.hasOutgoingCall());
    }

    /**
     * Builds an incoming request on the app's account with a fixed number and the given sid, for
     * calling createConnection directly.
     */
    private ConnectionRequest incomingRequest(String sid) {
        Bundle extras = new Bundle();
        extras.putString(Phon8CallBridge.EXTRA_CALL_SID, sid);
        return new ConnectionRequest(Phon8CallBridge.handle(app), Uri.parse("tel:+15550123"), extras);
    }

    /** Below API 26 the app asks Telecom for the ring; Telecom then asks the connection service. */
    private Connection ringBelowApi26(String sid) throws Exception {
        // SDK_INT is restored in finally, so later code sees the real level even if ring throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try { ring(sid); } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
        // No CoreCallTelecom entry exists for the sid, which confirms that the ring did not take
        // the core path.
        assertNull(CoreCallTelecom.get(sid));
        Connection connection = allow(telecom.getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("+15550123", connection.getAddress().getSchemeSpecificPart());
        return connection;
    }

    /**
     * Delivers a Firebase messaging intent carrying a Twilio voice call push, with the caller
     * number and the paired account and staff ids, to a fresh VoicePushService.
     */
    private void ring(String sid) throws Exception {
        Robolectric.buildService(VoicePushService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("twi_message_type", "twilio.voice.call").putExtra("twi_call_sid", sid)
                .putExtra("twi_from", "client:caller").putExtra("twi_to", "client:staff_1")
                .putExtra("CallerNumber", "+15550123").putExtra("phon8AccountUUID", "acct-1")
                .putExtra("phon8StaffUuid", "staff-1")).create().startCommand(0, 1);
        idle();
    }

    /** The phone app places a call through the phon8 account, with a job in its extras. */
    private Connection dial(String number) {
        Bundle extras = new Bundle();
        // The handle in the extras picks the app's phone account, and the job uuid travels in the
        // outgoing-call extras.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, Phon8CallBridge.handle(app));
        Bundle job = new Bundle();
        job.putString("uk.co.pelnevan.phone.extra.JOB_UUID", "job-1");
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, job);
        app.getSystemService(TelecomManager.class).placeCall(Uri.parse(number), extras);
        // Clearing the service lets Telecom bind the one named by the call's phone account. A null
        // result means that service refused the request.
        telecom.setConnectionService(null);
        return telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
    }

    /** Telecom binds the connection service that the call's phone account names. */
    private Connection allow(ShadowTelecomManager.IncomingCallRecord ring) {
        telecom.setConnectionService(null);
        return telecom.allowIncomingCall(ring);
    }

    private void idle() throws Exception {
        // The one-element array lets the lambda count passes; the wait stops after 40.
        int[] rounds = {0};
        idle(() -> ++rounds[0] > 40);
    }

    /** Plays the system for NativeCallService (each start reaches the one running instance) until done. */
    private void idle(BooleanSupplier done) throws Exception {
        // Gives up after 2000 passes. A pass with no started service sleeps 5 ms. A start for any
        // other service is taken off the queue and dropped.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) Thread.sleep(5);
            else if (NativeCallService.class.getName().equals(started.getComponent().getClassName()))
                callService.withIntent(started).startCommand(0, ++starts);
        }
    }

    private HttpURLConnection local(URL url) throws java.io.IOException {
        // Only the path is kept, so the real host, and any query string, never reach the network.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + service.getAddress().getPort() + url.getPath()).openConnection();
    }

    private String callState() throws Exception { return run("getCallState", new JSObject()).getString("state"); }

    /**
     * A rejection comes back as an object holding only its code, so callers read code to spot one.
     */
    private JSObject run(String method, JSObject options) throws Exception {
        CompletableFuture<JSObject> out = new CompletableFuture<>();
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin,
                new PluginCall(null, "NativeIncomingCalls", "1", method, options) {
            @Override public void resolve(JSObject data) { out.complete(data); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                out.complete(new JSObject().put("code", code));
            }
        });
        // Waits up to about 10 seconds of 5 ms passes. get with a zero timeout then throws
        // TimeoutException if the call never finished.
        for (int i = 0; i < 2000 && !out.isDone(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        return out.get(0, java.util.concurrent.TimeUnit.SECONDS);
    }
}
