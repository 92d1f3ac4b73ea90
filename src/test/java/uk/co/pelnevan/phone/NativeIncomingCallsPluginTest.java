/*
 * Drives NativeIncomingCallsPlugin methods directly on a launched MainActivity, with
 * ShadowSelfManagedTelecom installed and a local HttpServer answering registration and voice
 * requests. start() builds a PluginCall whose resolve and reject complete a future, then invokes
 * the named plugin method by reflection. await() polls that future, calling idle() on each round;
 * idle() drains the main looper and passes each started NativeCallService intent to the one
 * service controller. answerPrompt() answers the permission dialog the activity opened. Setup
 * answers the launch's phone-state prompt first, so the prompt a test waits for is the next one.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;
import com.twilio.voice.CallInvite;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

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
public class NativeIncomingCallsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each JSON body posted to native-registration. Server threads add to it while revoked()
     * polls, hence the copy-on-write list.
     */
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it; it applies only to native-registration
     * responses.
     */
    private volatile int registrationStatus = 200;
    private HttpServer service;
    private MainActivity activity;
    private NativeIncomingCallsPlugin plugin;
    private ServiceController<NativeCallService> callService;
    /**
     * The startId passed to the service controller, raised on each start that idle() delivers.
     */
    private int starts;

    @Before public void launch() throws Exception {
        LaunchApp.deviceStart();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            // Any path other than native-registration is answered 200 with this token JSON.
            byte[] body = "{\"token\":\"t\",\"ttlSeconds\":3600,\"callerId\":\"+15550100\"}".getBytes();
            // A registration body is recorded and answered with registrationStatus and no body. If
            // the body fails to parse, the token JSON is sent with 200 instead.
            if (exchange.getRequestURI().getPath().endsWith("/native-registration")) try {
                registrations.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes())));
                body = new byte[0];
            } catch (Exception ignored) { }
            // -1 means no response body follows the headers.
            exchange.sendResponseHeaders(body.length == 0 ? registrationStatus : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        // The service's fixed hosts are reached through NativeBinding's own connection factories.
        NativeBinding.registrationConnectionFactory = this::local;
        NativeBinding.voiceConnectionFactory = this::local;
        activity = LaunchApp.launch(LaunchApp.launcherIntent());
        plugin = (NativeIncomingCallsPlugin) activity.getBridge().getPlugin("NativeIncomingCalls").getInstance();
        // Created but not started; idle() feeds it each start intent the app issues.
        callService = Robolectric.buildService(NativeCallService.class).create();
        // The user answers the launch's phone-state prompt.
        answerPrompt(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
    }

    @After public void stop() {
        // Stops audio routing and clears the outgoing-call state, then delivers any service starts
        // still pending before the server stops.
        NativeAudioRouting.stop();
        Phon8CallBridge.resetOutgoingForTests();
        idle();
        service.stop(0);
    }

    private HttpURLConnection local(URL url) throws java.io.IOException {
        // Keeps only the path, so requests meant for the fixed hosts reach the local server.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + service.getAddress().getPort() + url.getPath()).openConnection();
    }

    private static JSObject pairing() {
        // A complete phone pairing with push-context protocol 1, a staff id and a voice identity;
        // tests change one field at a time.
        return new JSObject().put("accountUUID", "acct-1").put("deviceId", "dev-1").put("secret", "s3cret")
                .put("name", "Sam's phone").put("apiVersion", "phone").put("pushBindingContextProtocol", 1)
                .put("staffUuid", "staff-1").put("voiceIdentity", "staff_1");
    }

    @Test public void configureSealsThePairingRegistersTheTokenAndGetBindingShowsIt() throws Exception {
        // configure must resolve as ready, having registered the phone's Firebase token together
        // with the pairing secret.
        JSObject result = run("configure", pairing());
        assertEquals(result.toString(), true, result.getBool("ready"));
        JSONObject sent = registrations.get(0);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), sent.getString("fcmToken"));
        assertEquals("s3cret", sent.getString("secret"));
        // On the device the pairing is sealed: neither the secret nor the account can be read.
        String stored = app.getSharedPreferences(NativeBinding.KEY, 0).getString("credentials", "");
        assertFalse(stored, stored.isEmpty() || stored.contains("s3cret") || stored.contains("acct-1"));
        // getBinding reports the device id but never the secret.
        JSObject binding = run("getBinding", new JSObject());
        assertEquals(true, binding.getBool("paired"));
        assertEquals("dev-1", binding.getJSObject("credentials").getString("deviceId"));
        assertFalse(binding.getJSObject("credentials").has("secret"));
    }

    @Test public void replacingOrClearingThePairingRevokesTheOldToken() throws Exception {
        run("configure", pairing());
        // Pairing again with a new device id and then unregistering must revoke both devices, each
        // by a registration body with an empty fcmToken.
        run("configure", pairing().put("deviceId", "dev-2"));
        run("unregister", new JSObject());
        assertTrue(registrations.toString(), revoked("dev-1") && revoked("dev-2"));
        assertEquals(false, run("getBinding", new JSObject()).getBool("paired"));
        // The phone forgets the pairing even when the service cannot be told.
        run("configure", pairing());
        // With the service answering 500, unregister rejects with registration_failed, yet
        // getBinding must still report the phone as not paired.
        registrationStatus = 500;
        assertEquals("registration_failed", code("unregister", new JSObject()));
        assertEquals(false, run("getBinding", new JSObject()).getBool("paired"));
    }

    private boolean revoked(String device) throws Exception {
        // Tries up to 1000 times, 5 ms apart (about five seconds), because revocations may arrive
        // from another thread. It looks for a body with this device id and an empty fcmToken.
        for (int i = 0; i < 1000; i++, Thread.sleep(5))
            for (JSONObject sent : registrations)
                if (device.equals(sent.getString("deviceId")) && sent.getString("fcmToken").isEmpty()) return true;
        return false;
    }

    @Test public void notificationStatusSettingsPagesAndConfigureWhileDisabled() throws Exception {
        assertEquals(true, run("notificationStatus", new JSObject()).getBool("enabled"));
        // With notifications off, notificationStatus reports disabled and configure rejects with
        // notifications_required.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, run("notificationStatus", new JSObject()).getBool("enabled"));
        assertEquals("notifications_required", code("configure", pairing()));
        // The settings pages are asserted through the activities that the plugin starts: the app
        // notification settings with the package as an extra, and the full-screen intent settings
        // with a package: URI as data.
        run("openNotificationSettings", new JSObject());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals(app.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        run("openFullScreenSettings", new JSObject());
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
    }

    @Test public void configureRejectsIncompletePairingsAndQueuesAFailedRegistration() throws Exception {
        // A new pairing with an empty secret is refused with pairing_failed.
        assertEquals("pairing_failed", code("configure", pairing().put("secret", "")));
        run("configure", pairing());
        // A phone pairing that receives calls needs its push context; the stored pairing stays.
        assertEquals("push_context_required", code("configure", pairing().put("deviceId", "d2").put("voiceIdentity", "")));
        assertEquals("dev-1", NativeBinding.load(app).getString("deviceId"));
        // The same device paired again without a secret keeps its stored one; the service fails,
        // so the registration is left to the queued work.
        registrationStatus = 500;
        // With registration failing, configure resolves with ready false. The stored secret is
        // kept, the token is left pending, and unique work is queued to retry.
        assertEquals(false, run("configure", pairing().put("secret", "")).getBool("ready"));
        assertEquals("s3cret", NativeBinding.load(app).getString("secret"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), NativeBinding.pendingToken(app));
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork(NativeBinding.UPDATE_WORK).get().isEmpty());
    }

    @Test public void notificationPromptContinuesOnlyTheCurrentPairing() throws Exception {
        // Denying notifications makes configure wait on a prompt. An unregister in between means
        // that when the prompt is granted, the earlier call ends with configuration_changed, while
        // a fresh configure then resolves as ready.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CompletableFuture<JSObject> stale = start("configure", pairing());
        run("unregister", new JSObject());
        assertFalse(stale.isDone());
        answerPrompt(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        assertEquals("configuration_changed", await(stale).getString("code"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CompletableFuture<JSObject> current = start("configure", pairing());
        answerPrompt(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, await(current).getBool("ready"));
    }

    @Test public void muteAndHangUpReachTheLiveOutgoingCall() throws Exception {
        // ALLOW_ALL lets telecom place the outgoing call without a manual step; receiving is
        // turned off for this pairing.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        run("configure", pairing().put("receiveEnabled", false));
        // The receipt echoes the operation id. Muting reaches NativeCallService.activeCall, and
        // after endCall the operation is no longer live, so muting it rejects with call_ended.
        JSObject receipt = run("startOutgoing", pairing().put("operationId", "op-1").put("to", "+15550111").put("callerId", "+15550100"));
        assertEquals(receipt.toString(), "op-1", receipt.getString("operationId"));
        assertEquals(true, run("setCallMuted", new JSObject().put("operationId", "op-1").put("muted", true)).getBool("muted"));
        assertTrue(NativeCallService.activeCall.isMuted());
        run("endCall", new JSObject());
        assertFalse(NativeOutgoingCalls.hasLiveOperation("op-1"));
        assertEquals("call_ended", code("setCallMuted", new JSObject().put("operationId", "op-1")));
    }

    @Test public void openIncomingCallAndTelecomAudioRoutesWhileRinging() throws Exception {
        run("configure", pairing());
        // Before any invite has arrived, opening a call rejects with call_ended.
        assertEquals("call_ended", code("openIncomingCall", new JSObject().put("callSid", "CA300")));
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // MANUAL holds the incoming call until the test allows it.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        // A voice push for call CA300, with parent CA299, addressed to this pairing's voice
        // identity, account and staff.
        Robolectric.buildService(VoicePushService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("twi_message_type", "twilio.voice.call").putExtra("twi_call_sid", "CA300")
                .putExtra("twi_from", "client:caller").putExtra("twi_to", "client:staff_1").putExtra("ParentCallSid", "CA299")
                .putExtra("phon8AccountUUID", "acct-1").putExtra("phon8StaffUuid", "staff-1")).create().startCommand(0, 1);
        idle();
        // getOnlyIncomingCall expects exactly one pending incoming call; allowing it yields the
        // connection used below.
        Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        idle();
        try {
            // An unknown sid is refused with call_mismatch.
            assertEquals("call_mismatch", code("openIncomingCall", new JSObject().put("callSid", "CA1")));
            // The web knows the call by its parent sid; the screen opens for the ringing invite.
            run("openIncomingCall", new JSObject().put("callSid", "CA299"));
            Intent screen = shadowOf(activity).getNextStartedActivity();
            assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
            // The incoming-call screen carries the CA300 invite and an actor that
            // pendingActionMatches accepts for that call.
            assertEquals("CA300", screen.<CallInvite>getParcelableExtra("invite").getCallSid());
            assertTrue(NativeCallService.pendingActionMatches(app, "CA300", screen.getStringExtra("incomingActor")));
            // Telecom owns the call's audio: its endpoints are listed and selected through it.
            connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
                    CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
            idle();
            JSObject routes = run("getAudioRoutes", new JSObject());
            assertEquals("core-telecom", routes.getString("owner"));
            JSONObject speaker = routes.getJSONArray("devices").getJSONObject(1);
            assertEquals(routes.toString(), "Speaker", speaker.getString("name"));
            assertEquals("core-telecom", run("selectAudioRoute", new JSObject().put("id", speaker.getString("id"))).getString("owner"));
            // The local route id is not a telecom endpoint, so selecting it is answered with this
            // message.
            assertEquals("Telecom could not select that call audio endpoint.",
                    run("selectAudioRoute", new JSObject().put("id", "Speakerphone")).getString("message"));
        } finally {
            // Rejects the ringing call even if an assertion fails, so no call carries over into
            // later tests.
            connection.onReject();
            idle();
        }
    }

    @Test public void localAudioRoutesSelectCloseAndAskForBluetooth() throws Exception {
        // With no call there is no telecom owner. The selected local route is saved in the
        // phon8_audio preferences, and an unconnected route is answered with a message.
        assertFalse(run("getAudioRoutes", new JSObject()).has("owner"));
        assertEquals("Speakerphone", run("selectAudioRoute", new JSObject().put("id", "Speakerphone")).getString("selectedId"));
        assertEquals("Speakerphone", app.getSharedPreferences("phon8_audio", 0).getString("route", ""));
        assertTrue(run("selectAudioRoute", new JSObject().put("id", "Car")).getString("message").contains("no longer connected"));
        // Closing the settings with no call releases the audio devices.
        assertEquals(1L, headsetReceivers());
        run("closeAudioSettings", new JSObject());
        assertEquals(0L, headsetReceivers());
        // Bluetooth needs BLUETOOTH_CONNECT: the plugin asks, then answers with the routes.
        CompletableFuture<JSObject> bluetooth = start("enableBluetoothAudio", new JSObject());
        answerPrompt(Manifest.permission.BLUETOOTH_CONNECT, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, await(bluetooth).getBool("bluetoothAllowed"));
    }

    private long headsetReceivers() {
        // Counts registered receivers whose filter includes the headset-plug action.
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)).count();
    }

    /** The system's part: the permission dialog the activity opened is answered. */
    private void answerPrompt(String permission, int result) {
        // Skips started activities until it reaches the permission request.
        Intent request;
        do request = shadowOf(activity).getNextStartedActivity();
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The first requested name must be the expected permission, and every name gets the same
        // result.
        assertEquals(permission, names[0]);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // On a grant, the permissions are granted in the shadow first, so permission checks agree
        // with the result that is delivered next.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
        // Delivers the dialog's answer to the activity, then idles so the plugin's continuation
        // runs.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    private CompletableFuture<JSObject> start(String method, JSObject options) throws Exception {
        CompletableFuture<JSObject> out = new CompletableFuture<>();
        // A nanoTime callback id gives each call its own id. A reject becomes an object with code
        // and message, so code() reads rejections and resolutions the same way.
        PluginCall call = new PluginCall(null, "NativeIncomingCalls", String.valueOf(System.nanoTime()), method, options) {
            @Override public void resolve(JSObject data) { out.complete(data); }
            @Override public void resolve() { out.complete(new JSObject()); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                out.complete(new JSObject().put("code", code).put("message", message));
            }
        };
        // Looks the method up by name, so it must be public and take a single PluginCall.
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
        idle();
        return out;
    }

    private JSObject run(String method, JSObject options) throws Exception { return await(start(method, options)); }

    private String code(String method, JSObject options) throws Exception { return run(method, options).getString("code"); }

    private JSObject await(CompletableFuture<JSObject> out) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds, idling every 5 ms, since plugin work may finish on other
        // threads and post back to the main thread.
        while (!out.isDone() && System.currentTimeMillis() < end) { idle(); Thread.sleep(5); }
        assertTrue("timed out", out.isDone());
        return out.get();
    }

    /** Plays the system for NativeCallService: each start reaches the one running instance. */
    private void idle() {
        // Runs at most 20 rounds and returns as soon as no service start is waiting. Starts of
        // other services are taken off the queue and dropped.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            if (NativeCallService.class.getName().equals(started.getComponent().getClassName()))
                callService.withIntent(started).startCommand(0, ++starts);
        }
    }
}
