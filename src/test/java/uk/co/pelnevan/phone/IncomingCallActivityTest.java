/*
 * Tests the ringing path end to end under Robolectric. A push intent goes to VoicePushService,
 * Telecom allows the call, and the services the app started are run by hand on NativeCallService.
 * The ringing notification and IncomingCallActivity are then used to answer, decline or send the
 * call to AI. State shared across steps lives in NativeCallService's static fields (activeCall,
 * incomingSid, callState), in a local HttpServer that records the AI hand-off request, and in an
 * https URL handler installed once per JVM that routes the call service's host to that server.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
public class IncomingCallActivityTest {
    /**
     * System property carrying the current test's server port to the static handler, which is
     * installed once and outlives each test's server.
     */
    private static final String PORT = "phon8.test.callServicePort";
    static {
        // The AI hand-off opens its fixed https URL itself: the call service's host is put on a
        // local server here, and any other https host is refused.
        try {
            // Returning null for any protocol other than https leaves the JDK's default handler in
            // place. url.getFile() keeps the path and query, so the request reaches the server's
            // /api/native/calls/ context unchanged.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    if (!"phone-service.example".equals(url.getHost())) throw new IOException("no external host");
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) { }
    }
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer service;
    /**
     * Volatile because the server thread writes it and the test thread reads it inside waitFor.
     */
    private volatile String aiRequest;
    /**
     * Status and body the local service answers with; a test changes them before ringing to make
     * the service refuse.
     */
    private volatile int aiStatus = 200;
    private volatile String aiReply = "{\"ok\":true}";
    private ServiceController<NativeCallService> callService;
    /**
     * Start ids keep counting across runStartedServices calls, so every startCommand gets a new
     * one.
     */
    private int starts;

    /**
     * Pairs the device before each test: key store, notification permission, and a binding whose
     * account, staff and voice identity match the push extras sent in ring().
     */
    @Before public void pair() throws Exception {
        DeviceKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeBinding.save(app, new JSONObject().put("accountUUID", "acct-1").put("deviceId", "dev-1")
                .put("secret", "s3cret").put("apiVersion", "phone").put("pushBindingContextProtocol", 1)
                .put("staffUuid", "staff-1").put("voiceIdentity", "staff_ab"));
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the path and body as one string, for example
        // "/api/native/calls/<sid>/incoming-action {...}", then replies with the current aiStatus
        // and aiReply.
        service.createContext("/api/native/calls/", exchange -> {
            aiRequest = exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = aiReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(aiStatus, body.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        service.start();
        // In MANUAL mode incoming calls wait in the shadow until the test allows or denies them.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        // Port 0 let the OS pick a free port; publishing it here points the handler at this
        // server.
        System.setProperty(PORT, String.valueOf(service.getAddress().getPort()));
    }

    /**
     * Disconnects any live call and dismisses any ringing invite, then idles so the posted
     * teardown runs before the audio-ownership check.
     */
    @After public void hangUp() {
        Call call = NativeCallService.activeCall;
        if (call != null) call.disconnect();
        NativeCallService.dismissIncoming(app, NativeCallService.incomingSid);
        idle();
        service.stop(0);
        // Nothing of the call is left holding Telecom or the audio for the next one.
        assertFalse(CoreCallTelecom.ownsAudio() || NativeCallAudio.isOwned());
    }

    @Test public void ringingScreenShowsCallerAndAnswerAsksForMicrophoneThenAnswers() {
        String sid = ring("1");
        IncomingCallActivity screen = openScreen(ringing().fullScreenIntent);
        assertEquals("+15550123", screen.caller.getText().toString());

        // With RECORD_AUDIO not yet granted, the answer is held back and the call stays ringing.
        click(screen, "Answer");
        // Without the microphone the screen asks for it before answering.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("ringing", NativeCallService.callState);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is made on the shadow first, then the result is fed back as the system would
        // deliver it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The answer starts NativeCallService with the invite, whose sid matches the one that
        // rang.
        Intent answer = runStartedServices();
        assertEquals(sid, answer.<CallInvite>getParcelableExtra("invite").getCallSid());
        // Connecting completes on other threads, so the state is polled instead of read once.
        waitFor(() -> "connected".equals(NativeCallService.callState));
        assertTrue(screen.isFinishing());
        assertNull(ringing());
    }

    @Test public void declineOnTheNotificationAndOnTheScreenRejectsAndStopsRinging() throws Exception {
        String sid = ring("2");
        IncomingCallActivity screen = openScreen(ringing().fullScreenIntent);
        // Fires the notification's decline PendingIntent. Idling lets the work it causes run
        // before the checks.
        notificationAction("decline").send();
        idle();
        assertStoppedAndRejected(sid, screen);

        // A second call with a new sid checks the on-screen Decline path from a fresh ringing
        // state.
        sid = ring("3");
        screen = openScreen(ringing().fullScreenIntent);
        click(screen, "Decline");
        idle();
        assertStoppedAndRejected(sid, screen);
    }

    @Test public void sendToAiPostsTheCallAndShowsTheServiceRefusal() throws Exception {
        String sid = ring("4");
        IncomingCallActivity screen = openScreen(ringing().fullScreenIntent);
        // With the default 200 reply the hand-off is treated like a decline, so ringing stops.
        notificationAction("ai").send();
        waitFor(() -> ringing() == null);
        assertTrue(aiRequest, aiRequest.startsWith("/api/native/calls/" + sid + "/incoming-action {"));
        // The JSON body starts at the first '{' of the recorded string and names the action "ai".
        assertEquals("ai", new JSONObject(aiRequest.substring(aiRequest.indexOf('{'))).getString("action"));
        assertStoppedAndRejected(sid, screen);

        // Set before the next ring so the service's next reply is a 503 carrying an error message.
        aiStatus = 503;
        aiReply = "{\"error\":\"The AI line is busy.\",\"code\":\"ai_busy\"}";
        sid = ring("5");
        IncomingCallActivity refused = openScreen(ringing().fullScreenIntent);
        click(refused, "Send to AI");
        waitFor(() -> "The AI line is busy.".equals(refused.status.getText().toString()));
        // The call keeps ringing, the error on its notification, and can still be handled.
        assertEquals(sid, NativeCallService.incomingSid);
        assertEquals("The AI line is busy.", ringing().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(refused.isFinishing());
    }

    /**
     * Besides the cleared notification and incomingSid, it checks that the invite itself was
     * rejected: a fresh accept must end in onConnectFailure. onConnected disconnects, so a wrongly
     * accepted call does not stay up.
     */
    private void assertStoppedAndRejected(String sid, IncomingCallActivity screen) {
        assertNull(ringing());
        assertEquals("", NativeCallService.incomingSid);
        assertTrue(screen.isFinishing());
        // A rejected invite can no longer be accepted.
        AtomicBoolean failed = new AtomicBoolean();
        screen.getIntent().<CallInvite>getParcelableExtra("invite").accept(app, new Call.Listener() {
            public void onConnectFailure(Call c, CallException e) { failed.set(true); }
            public void onRinging(Call c) { }
            public void onConnected(Call c) { c.disconnect(); }
            public void onReconnecting(Call c, CallException e) { }
            public void onReconnected(Call c) { }
            public void onDisconnected(Call c, CallException e) { }
            public void onCallQualityWarningsChanged(Call c, Set<Call.CallQualityWarning> a, Set<Call.CallQualityWarning> b) { }
        });
        idle();
        assertTrue(sid, failed.get());
    }

    private String ring(String n) {
        // Each test passes a different suffix, so every rung call has its own sid.
        String sid = "CA0123456789abcdef0123456789abcde" + n;
        // Mimics a Firebase messaging event carrying the Twilio voice keys and the app's account
        // and staff keys. The message id is derived from the sid so that each push is distinct.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("twi_message_type", "twilio.voice.call").putExtra("twi_call_sid", sid)
                .putExtra("twi_from", "+15550123").putExtra("twi_to", "client:staff_ab")
                .putExtra("phon8AccountUUID", "acct-1").putExtra("phon8StaffUuid", "staff-1")
                .putExtra("google.sent_time", System.currentTimeMillis()).putExtra("google.message_id", "m-" + sid);
        // create() then startCommand() hands the push straight to the service.
        Robolectric.buildService(VoicePushService.class, push).create().startCommand(0, 1);
        idle();
        // Telecom's part: it adds the call and creates its Connection.
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // The last record is taken because a test that rings twice leaves the earlier records in
        // the shadow.
        List<ShadowTelecomManager.IncomingCallRecord> calls = telecom.getAllIncomingCalls();
        telecom.allowIncomingCall(calls.get(calls.size() - 1));
        idle();
        // Runs the NativeCallService start that the push caused, which posts the ringing
        // notification asserted next.
        runStartedServices();
        assertNotNull(ringing());
        return sid;
    }

    /** Android's part: runs the services the app started; gives the last intent. */
    private Intent runStartedServices() {
        Intent intent, last = null;
        // Drains the started-service queue. A single controller is reused, so NativeCallService
        // keeps its instance state across starts as one running service would. Returns null if
        // nothing was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (callService == null) callService = Robolectric.buildService(NativeCallService.class).create();
            callService.withIntent(last = intent).startCommand(0, ++starts);
            idle();
        }
        return last;
    }

    private IncomingCallActivity openScreen(PendingIntent intent) {
        // getSavedIntent() unwraps the full-screen PendingIntent's intent. setup() takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(intent).getSavedIntent()).setup().get();
    }

    /**
     * Looks only at direct children of the caller label's parent and clicks every TextView whose
     * text equals the label. It does nothing if none matches.
     */
    private static void click(IncomingCallActivity screen, String label) {
        ViewGroup root = (ViewGroup) screen.caller.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) child.performClick();
        }
    }

    /** The ringing notification's button whose intent is marked with this query parameter. */
    private PendingIntent notificationAction(String marker) {
        for (Notification.Action action : ringing().actions) {
            if (shadowOf(action.actionIntent).getSavedIntent().getData().getQueryParameter(marker) != null)
                return action.actionIntent;
        }
        throw new AssertionError(marker);
    }

    private Notification ringing() {
        // Null once NativeCallService has cancelled its INCOMING notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NativeCallService.INCOMING);
    }

    /**
     * Polls for up to 10 s, idling the main looper between 5 ms sleeps, because HTTP and call work
     * finish on other threads. The final assert reports a timeout.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs every main-looper task that is due now.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
