/*
 * Checks the native outgoing-call path of the NativeIncomingCalls plugin under Robolectric:
 * starting a call, cancelling it, rejecting it, and starting it from the car assistant. A local
 * HTTP server answers the voice-token endpoint, and NativeBinding.voiceConnectionFactory is
 * redirected to its port. The server counts token requests and keeps the last request body, so a
 * test can tell whether a rejection came before or after the fetch. Setup pairs the device through
 * configure before any test runs. Teardown cancels whatever operation is still routed, resets
 * outgoing state and stops the server, so no test inherits a call.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telecom.TelecomManager;


import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSelfManagedTelecom.class)
public class NativeOutgoingCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NativeIncomingCallsPlugin plugin;
    private HttpServer service;
    /**
     * Counts hits on the token endpoint. A value of 0 proves that a request was refused before any
     * token was fetched.
     */
    private final AtomicInteger tokenRequests = new AtomicInteger();
    /**
     * Written on the HttpServer's dispatcher thread and read on the test thread, hence volatile.
     */
    private volatile JSONObject lastTokenRequest;
    /**
     * The caller ID the service says it authorises. Tests change it to differ from the request, or
     * set it to null so that neither side names one.
     */
    private volatile String authorizedCallerId = "+15550100";

    @Before public void pair() throws Exception {
        // What a device has: its keystore, and the declared start-up provider (WorkManager).
        LaunchApp.deviceStart();
        // Microphone permission is already held, so starting a call does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Telecom lets the app's calls through, as a phone with no other call does.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // Port 0 binds a free ephemeral port; the connection factory below reads the real port
        // back from getAddress().
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/api/native/voice-token", exchange -> {
            tokenRequests.incrementAndGet();
            try {
                // A body that does not parse is ignored, so lastTokenRequest keeps its earlier
                // value while the token is still served.
                lastTokenRequest = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception ignored) { }
            byte[] body = new JSObject().put("token", "voice-token").put("ttlSeconds", 3600)
                    .put("callerId", authorizedCallerId).toString().getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client receives a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        service.start();
        // The service's fixed host is reached through NativeBinding's own connection factory.
        NativeBinding.voiceConnectionFactory = url -> (HttpURLConnection) new URL(
                "http://127.0.0.1:" + service.getAddress().getPort() + url.getPath()).openConnection();
        plugin = (NativeIncomingCallsPlugin) LaunchApp.launch(LaunchApp.launcherIntent())
                .getBridge().getPlugin("NativeIncomingCalls").getInstance();
        // Pairing has receiveEnabled set to false, so these tests only exercise the outgoing side.
        // On failure, the assertion message prints the whole response.
        JSObject paired = run("configure", new JSObject().put("accountUUID", "acct-1")
                .put("deviceId", "dev-1").put("secret", "s3cret").put("apiVersion", "phone")
                .put("staffUuid", "staff-1").put("receiveEnabled", false));
        assertEquals(paired.toString(), true, paired.getBool("paired"));
    }

    @After public void hangUp() throws Exception {
        // An empty id means no operation is routed. Otherwise it is cancelled and awaited so the
        // next test starts with no live call.
        String live = Phon8CallBridge.routeOperationId();
        if (!live.isEmpty()) awaitDone(NativeOutgoingCalls.cancel(live));
        Phon8CallBridge.resetOutgoingForTests();
        // Flushes main-looper work queued by the cancel and reset before the server goes away.
        idle();
        service.stop(0);
    }

    /**
     * Builds a request that matches the paired binding (acct-1, dev-1, staff-1). Tests override
     * single fields with put, which replaces the value.
     */
    private static JSObject request(String operationId) {
        return new JSObject().put("operationId", operationId).put("to", "+1 555 0111")
                .put("callerId", "+15550100").put("contactName", "Sam").put("jobUuid", "job-1")
                .put("accountUUID", "acct-1").put("deviceId", "dev-1").put("staffUuid", "staff-1");
    }

    /**
     * The receipt resolves in the dialling phase after exactly one token fetch, which carries the
     * device id and the requested caller ID. Only after the looper is idled does the call state
     * show connected, with a callSid beginning with CA.
     */
    @Test public void startOutgoingFetchesTokenConnectsAndResolvesReceipt() throws Exception {
        JSObject receipt = run("startOutgoing", request("op-1"));
        assertEquals("op-1", receipt.getString("operationId"));
        assertEquals("dialling", receipt.getString("phase"));
        assertEquals(1, tokenRequests.get());
        assertEquals("dev-1", lastTokenRequest.getString("deviceId"));
        assertEquals("+15550100", lastTokenRequest.getString("callerId"));
        idle();
        JSObject state = run("getCallState", new JSObject());
        assertEquals("op-1", state.getString("operationId"));
        assertEquals("connected", state.getString("state"));
        assertTrue(state.getString("callSid"), state.getString("callSid").startsWith("CA"));
        assertEquals("dev-1", state.getJSObject("bindingIdentity").getString("deviceId"));
    }

    /**
     * startOutgoing is invoked directly with its own future and is not awaited, so the cancel
     * arrives while the start is still pending.
     */
    @Test public void cancelOutgoingCancelsACallStillStarting() throws Exception {
        CompletableFuture<JSObject> start = new CompletableFuture<>();
        plugin.startOutgoing(call("startOutgoing", request("op-2"), start));
        JSObject cancelled = run("cancelOutgoing", new JSObject().put("operationId", "op-2"));
        assertEquals(true, cancelled.getBool("cancelled"));
        // The pending start is rejected quietly with call_cancelled. With tokenRequests still at
        // 0, the cancel landed before the fetch.
        JSObject rejected = await(start);
        assertEquals("call_cancelled", rejected.getString("code"));
        assertEquals(true, rejected.getJSObject("data").getBool("quiet"));
        assertEquals(0, tokenRequests.get());
        assertTrue(!NativeOutgoingCalls.hasLiveOperation("op-2"));
    }

    /**
     * A device id other than dev-1, or a caller ID not in + form, is refused before any token
     * fetch.
     */
    @Test public void requestsForAnotherDeviceOrCallerIdAreRejectedWithTheirCode() throws Exception {
        assertEquals("binding_mismatch",
                run("startOutgoing", request("op-3").put("deviceId", "dev-2")).getString("code"));
        assertEquals("invalid_caller_id",
                run("startOutgoing", request("op-4").put("callerId", "0555 0100")).getString("code"));
        assertEquals(0, tokenRequests.get());
        // The service authorises another number than the reviewed one: the call fails after the
        // token fetch, and the failed operation stays visible in the call state.
        authorizedCallerId = "+15550199";
        // This time the local checks pass and the fetch happens, but the service returns +15550199
        // while the request asked for +15550100, so the start fails with invalid_caller_id.
        JSObject refused = run("startOutgoing", request("op-5"));
        assertEquals("invalid_caller_id", refused.getString("code"));
        JSObject state = run("getCallState", new JSObject());
        assertEquals("op-5", state.getString("operationId"));
        assertEquals("failed", state.getString("phase"));
        assertEquals("invalid_caller_id", state.getString("errorCode"));
        // Neither the request nor the service names a caller ID: that failure is recorded too.
        authorizedCallerId = null;
        // With an empty callerId in the request and none from the service, the failure message
        // begins with "No caller ID".
        JSObject missing = run("startOutgoing", request("op-6").put("callerId", ""));
        assertTrue(missing.getString("message"), missing.getString("message").startsWith("No caller ID"));
        assertEquals("invalid_caller_id", run("getCallState", new JSObject()).getString("errorCode"));
    }

    /**
     * Starts a call through the car assistant with a MicPermission that always grants. The started
     * future must complete normally and leave car-1 live; hangUp cancels it afterwards.
     */
    @Test public void carDirectCallStartsTheSameWay() throws Exception {
        Phon8CarAssistant.DirectCallOperation operation = NativeCarCallStarter.start(app,
                new Phon8CarAssistant.DirectCallRequest("car-1", "+15550111", "+15550100", "", "", "Sam",
                        "acct-1", "dev-1", "staff-1"),
                new Phon8CarAssistant.MicPermission() {
                    @Override public boolean granted() { return true; }
                    @Override public void request(GrantCallback callback) { callback.onResult(true); }
                });
        awaitDone(operation.started);
        assertTrue(!operation.started.isCompletedExceptionally());
        assertTrue(NativeOutgoingCalls.hasLiveOperation("car-1"));
    }

    /**
     * Calls the plugin method by name through reflection, so the name must match a public method
     * that takes a PluginCall. Resolve and reject both complete the same future.
     */
    private JSObject run(String method, JSObject options) throws Exception {
        CompletableFuture<JSObject> out = new CompletableFuture<>();
        PluginCall call = call(method, options, out);
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
        return await(out);
    }

    /**
     * Both resolve and reject complete the future. A rejection becomes an object holding code,
     * message and data, and tests tell it from a success by reading code.
     */
    private static PluginCall call(String method, JSObject options, CompletableFuture<JSObject> out) {
        return new PluginCall(null, "NativeIncomingCalls", "1", method, options) {
            @Override public void resolve(JSObject data) { out.complete(data); }
            @Override public void resolve() { out.complete(new JSObject()); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                out.complete(new JSObject().put("code", code).put("message", message).put("data", data));
            }
        };
    }

    private static JSObject await(CompletableFuture<JSObject> future) throws Exception {
        awaitDone(future);
        // awaitDone has already asserted completion, so getNow never falls back to null here.
        return future.getNow(null);
    }

    private static void awaitDone(CompletableFuture<?> future) throws Exception {
        // Polls for up to 10 seconds. Each pass idles the main looper, because plugin work posts
        // results back to it while the network runs on other threads.
        long end = System.currentTimeMillis() + 10_000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", future.isDone());
    }

    /**
     * Runs every task due on the paused main looper; nothing posted there runs unless this is
     * called.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
