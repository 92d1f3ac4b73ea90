/*
 * Robolectric tests of how VoicePushService turns call and cancel pushes into a ringing call and
 * takes it down again. Before each test the device is paired through
 * NativeIncomingCallsPlugin.configure. Its registration request goes to a local HttpServer,
 * because NativeBinding's connection factory is pointed there. Telecom is then switched to manual
 * mode, so the test's push helper approves each new incoming call itself. Afterwards the
 * assertions read the incoming notification and NativeCallService's static call state.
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
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;


import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSelfManagedTelecom.class)
public class VoicePushServiceTest {
    /**
     * Every push uses this call id, and the tests compare NativeCallService.incomingSid with it.
     */
    private static final String SID = "CA0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer service;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile JSONObject registration;
    private ShadowTelecomManager telecom;

    @Before public void pairThroughConfigure() throws Exception {
        LaunchApp.deviceStart();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Port 0 takes a free port, which is read back from getAddress when requests are
        // redirected.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/api/devices/native-registration", exchange -> {
            try {
                // A body that is not JSON leaves registration null, but the request is still
                // answered 200 with no body (-1).
                registration = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception ignored) { }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        // Keeps only the path of each registration URL and sends it to the local server.
        NativeBinding.registrationConnectionFactory = url -> (HttpURLConnection) new URL(
                "http://127.0.0.1:" + service.getAddress().getPort() + url.getPath()).openConnection();
        NativeIncomingCallsPlugin plugin = (NativeIncomingCallsPlugin) LaunchApp.launch(LaunchApp.launcherIntent())
                .getBridge().getPlugin("NativeIncomingCalls").getInstance();
        CompletableFuture<JSObject> out = new CompletableFuture<>();
        // The options carry the same binding fields the pushes refer to. A rejection completes the
        // future with its code so that the failed assertion shows it.
        plugin.configure(new PluginCall(null, "NativeIncomingCalls", "1", "configure", new JSObject()
                .put("accountUUID", "acct-1").put("deviceId", "dev-1").put("secret", "s3cret")
                .put("apiVersion", "phone").put("pushBindingContextProtocol", 1)
                .put("staffUuid", "staff-1").put("voiceIdentity", "staff_ab")) {
            @Override public void resolve(JSObject data) { out.complete(data); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                out.complete(new JSObject().put("code", code));
            }
        });
        long end = System.currentTimeMillis() + 10_000;
        // configure finishes through main-looper work and requests on other threads, so the loop
        // runs the looper every 5 ms for up to ten seconds.
        while (!out.isDone() && System.currentTimeMillis() < end) { idle(); Thread.sleep(5); }
        // After a timeout, getNow returns the empty object, so the assertion fails with the
        // printed result rather than throwing.
        assertEquals(String.valueOf(out.getNow(null)), true, out.getNow(new JSObject()).getBool("ready"));
        // The token that configure registered is the one FirebaseMessaging keeps for the app.
        assertTrue(registration.getString("fcmToken").matches("[0-9a-f]{32}"));
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // In manual mode Telecom holds each incoming call until allowIncomingCall, which push
        // supplies.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
    }

    @After public void stopService() {
        // The factory is set back to opening the given URL itself, so later tests are not sent to
        // a stopped server.
        NativeBinding.registrationConnectionFactory = url -> (HttpURLConnection) url.openConnection();
        service.stop(0);
    }

    @Test public void callPushRingsWithTheCallerAndCancelTakesItDown() {
        push(voice("twilio.voice.call", "client:staff_ab"), System.currentTimeMillis());
        Notification ringing = ringing();
        assertNotNull(ringing);
        // The caller's number from twi_from appears as the notification's text.
        assertEquals("+15550123", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SID, NativeCallService.incomingSid);
        assertEquals("ringing", NativeCallService.callState);

        // A cancel for the same call id removes the notification and clears the call id.
        push(voice("twilio.voice.cancel", "client:staff_ab"), System.currentTimeMillis());
        assertNull(ringing());
        assertEquals("", NativeCallService.incomingSid);
        // Telecom's side of the call has ended too, so the next call can ring.
        assertFalse(CoreCallTelecom.ownsAudio());
        assertFalse(NativeCallAudio.isOwned());
    }

    @Test public void latePushesAndPushesForAnotherIdentityDoNotRing() {
        // Sent 31 seconds ago, this push counts as too late; the next one is addressed to another
        // identity, so neither rings.
        push(voice("twilio.voice.call", "client:staff_ab"), System.currentTimeMillis() - 31_000);
        push(voice("twilio.voice.call", "client:staff_other"), System.currentTimeMillis());
        assertNull(ringing());
        assertEquals("", NativeCallService.incomingSid);
        // The same call, on time and addressed to this device, rings.
        push(voice("twilio.voice.call", "client:staff_ab"), System.currentTimeMillis());
        assertNotNull(ringing());
        push(voice("twilio.voice.cancel", "client:staff_ab"), System.currentTimeMillis());
        assertNull(ringing());
    }

    private static Intent voice(String type, String to) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("twi_message_type", type).putExtra("twi_call_sid", SID)
                .putExtra("twi_from", "+15550123").putExtra("twi_to", to)
                .putExtra("phon8AccountUUID", "acct-1").putExtra("phon8StaffUuid", "staff-1");
    }

    /** Delivers the push as the push host would, then plays Telecom: a new call gets its Connection. */
    private void push(Intent intent, long sentTime) {
        // The message id follows the send time, so pushes sent at different times carry different
        // ids.
        intent.putExtra("google.sent_time", sentTime).putExtra("google.message_id", "m-" + sentTime);
        Robolectric.buildService(VoicePushService.class, intent).create().startCommand(0, 1);
        idle();
        // A session whose ready future is not done is still waiting for Telecom to create its
        // Connection; allowing the held call lets that happen.
        CallTelecomSession session = CoreCallTelecom.current();
        if (session != null && !session.ready.isDone()) {
            telecom.allowIncomingCall(telecom.getLastIncomingCall());
            idle();
        }
    }

    private Notification ringing() {
        // Null once the incoming notification has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NativeCallService.INCOMING);
    }

    /**
     * Runs the tasks posted to the main looper, where the service and Telecom callbacks do their
     * work.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
