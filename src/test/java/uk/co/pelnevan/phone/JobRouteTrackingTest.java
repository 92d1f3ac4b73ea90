/*
 * Tests the JobRouteTracking Capacitor plugin and JobRouteTrackingService. The plugin checks a
 * tracking session, shows a dialog, asks for location and then notification permission, and starts
 * the service. The service listens for location fixes and posts fresh ones through
 * RouteTrackingWire. Plugin results are captured in web as "method id OK json" or "method id ERR
 * code". Uploads land in posted from a local HttpServer that the https handler substitutes for the
 * fixed tracking host, and reply sets the status that server answers with. Service state is read
 * through JobRouteTrackingService.snapshot.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JobRouteTrackingTest {
    /**
     * Long enough to pass the session check; the five-character "short" below is refused.
     */
    private static final String TOKEN = "route-session-token-0123456789";
    /**
     * Extra key that names the requested permissions on both the request intent and its result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> web = new ArrayList<>();
    /**
     * Thread-safe because the server thread adds to it while the test polls it.
     */
    private final LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * Read on the server thread for each request; 204 means accepted with no body.
     */
    private volatile int reply = 204;
    private HttpServer server;
    private MainActivity activity;
    private JobRouteTrackingPlugin plugin;
    private LocationManager locations;

    /**
     * Stopping the service clears any session left running by an earlier test, whose static state
     * would otherwise leak in.
     */
    @Before public void open() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(reply, -1);
            exchange.close();
        });
        server.start();
        routeHostTo(server.getAddress().getPort());
        JobRouteTrackingService.setPluginError(""); // the static status of an earlier test
        JobRouteTrackingService.stopNow(app);
        activity = LaunchApp.launch(LaunchApp.launcherIntent());
        plugin = (JobRouteTrackingPlugin) activity.getBridge().getPlugin("JobRouteTracking").getInstance();
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        answer(false); // the phone-state prompt of the launch
    }

    @After public void close() { server.stop(0); }

    @Test public void startTrackingAsksLocationThenNotificationsAndStartsTheService() {
        // The session expires 600 s ahead. After Continue, the first prompt asks for both location
        // permissions and nothing starts yet. Granting notifications in the second prompt starts
        // the service with ACTION_START, the token and the stopId. The resolved result still
        // reports active false with permission granted.
        plugin.startTracking(call("startTracking", "1", session(in(600))));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", answer(true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("[android.permission.POST_NOTIFICATIONS]", answer(true));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JobRouteTrackingService.ACTION_START, started.getAction());
        assertEquals(TOKEN + " stop-3", started.getStringExtra("token") + " " + started.getStringExtra("stopId"));
        assertTrue(web.toString(), web.get(0).startsWith("startTracking 1 OK {\"active\":false,\"permission\":\"granted\""));
    }

    @Test public void trackingUploadsAFreshFixWithTheTokenUntilStopTracking() throws Exception {
        // Permissions are granted up front, so no prompts appear and the service runs the start
        // intent at once.
        var service = startSession(in(600));
        long at = System.currentTimeMillis();
        simulateFix(at);
        // The upload happens off the test thread, so the poll waits up to 10 s.
        String body = posted.poll(10, TimeUnit.SECONDS);
        // The body opens with the token, then latitude 51.5 from fix().
        assertTrue(body, body.startsWith("/api/routes/tracking/location {\"token\":\"" + TOKEN + "\",\"latitude\":51.5,"));
        await(() -> !status().isNull("lastUploadedAt"));
        // lastSampleAt is the ISO-8601 form of the fix's own time, not of the upload time.
        assertEquals(Instant.ofEpochMilli(at).toString(), status().getString("lastSampleAt"));

        // Sending the notification's Stop tracking intent queues another service start, which the
        // test runs as start id 2.
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Stop tracking", stop.title.toString());
        stop.actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // A stop by the user leaves the service stopped, inactive, with no error and no location
        // listeners.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(status().getBool("active"));
        assertTrue(status().isNull("error")); // a stop, not a failed start
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test public void statusAndStopTrackingReturnTheSnapshot() {
        startSession(in(600));
        // web.get(0) is the startTracking result, so 1 and 2 are the status and stop replies
        // checked below.
        plugin.getTrackingStatus(call("getTrackingStatus", "2", new JSObject()));
        plugin.stopTracking(call("stopTracking", "3", new JSObject()));
        assertTrue(web.get(1), web.get(1).matches("getTrackingStatus 2 OK \\{\"active\":true,.*"
                + "\"expiresAt\":\"20[^\"]+\",\"planId\":\"plan-7\",\"stopId\":\"stop-3\"}"));
        assertTrue(web.get(2), web.get(2).matches("stopTracking 3 OK \\{\"active\":false,.*\"planId\":null,\"stopId\":null}"));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test public void invalidOrExpiredSessionsAreRefusedBeforeTheNotice() {
        // Seven sessions, each valid except one field: expiry 5 s past, expiry 3 h ahead, an
        // unparseable expiry, a foreign endpoint, a short token, an empty planId and a
        // 121-character stopId. The call id is the field name, so a failing reply shows which
        // field it was.
        String[][] bad = {{"expiresAt", in(-5)}, {"expiresAt", in(3 * 3600)}, {"expiresAt", "tomorrow"},
                {"endpoint", "https://elsewhere.example/api/routes/tracking/location"},
                {"token", "short"}, {"planId", ""}, {"stopId", "s".repeat(121)}};
        for (String[] field : bad) {
            plugin.startTracking(call("startTracking", field[0], session(in(600)).put(field[0], field[1])));
        }
        assertEquals(7, web.size());
        for (String reply : web) assertTrue(reply, reply.endsWith("ERR invalid_tracking_session"));
        // No dialog shows that each session was refused before the notice appeared.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void notNowAndADeniedLocationStartNothing() {
        // Not now resolves with permission denied and a message. Continue followed by a refused
        // location prompt rejects with location_permission_denied. Neither starts the service.
        plugin.startTracking(call("startTracking", "1", session(in(600))));
        tap(AlertDialog.BUTTON_NEGATIVE);
        plugin.startTracking(call("startTracking", "2", session(in(600))));
        tap(AlertDialog.BUTTON_POSITIVE);
        answer(false);
        assertTrue(web.get(0), web.get(0).startsWith("startTracking 1 OK {\"active\":false,\"permission\":\"denied\","
                + "\"error\":\"Location sharing was not started. No location was sent.\""));
        assertEquals("startTracking 2 ERR location_permission_denied", web.get(1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void aTerminalReplyStopsTrackingAndOthersKeepIt() throws Exception {
        // A 503 keeps the session active and shows a waiting message.
        reply = 503;
        var service = startSession(in(600));
        simulateFix(System.currentTimeMillis());
        await(() -> !status().isNull("error"));
        assertEquals("Waiting for a fresh location update.", status().getString("error"));
        assertTrue(status().getBool("active"));

        reply = 410;
        // Reuses the same controller, so the new session reaches the running service, and the 410
        // that follows ends it.
        startSession(in(600), service); // a new session reaches the running service
        simulateFix(System.currentTimeMillis());
        await(() -> !status().getBool("active"));
        assertEquals("This journey is no longer active.", status().getString("error"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void staleFixesAreSkippedAndTheSessionEndsAtExpiryOrWithoutProviders() {
        // A fix 95 s old is skipped, so no sample is recorded. Advancing the main looper 301 s
        // takes the 300 s session past expiry, which stops the service without any upload.
        var service = startSession(in(300));
        simulateFix(System.currentTimeMillis() - 95_000);
        assertTrue(status().isNull("lastSampleAt"));
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        assertFalse(status().getBool("active"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf() && posted.isEmpty());

        // With both location providers off, starting a session reports an error and leaves
        // tracking inactive.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startSession(in(600));
        assertEquals("Turn on location services to share this journey.", status().getString("error"));
        assertFalse(status().getBool("active"));
    }

    @Test public void uploadSendsOnlyFreshSamplesToItsOwnEndpoint() throws Exception {
        // With now at 100_000, samples from 10_000 (90 s before) through 130_000 (30 s after)
        // count as fresh, and one millisecond beyond either end does not.
        long now = 100_000;
        assertTrue(RouteTrackingWire.isFreshSample(10_000, now) && RouteTrackingWire.isFreshSample(130_000, now));
        assertFalse(RouteTrackingWire.isFreshSample(9_999, now) || RouteTrackingWire.isFreshSample(130_001, now));
        long fresh = System.currentTimeMillis();
        // A foreign endpoint returns 410 and a fix 91 s old returns 408. posted staying empty
        // shows that neither request reached the server.
        assertEquals(410, RouteTrackingWire.upload("https://elsewhere.example/x", TOKEN, fix(fresh)));
        assertEquals(408, RouteTrackingWire.upload(RouteTrackingWire.ENDPOINT, TOKEN, fix(fresh - 91_000)));
        assertTrue(posted.isEmpty());
    }

    /**
     * A new service controller for a first session.
     */
    private ServiceController<JobRouteTrackingService> startSession(String expiresAt) {
        return startSession(expiresAt, Robolectric.buildService(JobRouteTrackingService.class).create());
    }

    /** startTracking with the permissions held, Continue, and the started intent run by the service. */
    private ServiceController<JobRouteTrackingService> startSession(
            String expiresAt, ServiceController<JobRouteTrackingService> service) {
        // Holding all three permissions lets startTracking go straight from Continue to the
        // service start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        plugin.startTracking(call("startTracking", "start", session(expiresAt)));
        tap(AlertDialog.BUTTON_POSITIVE);
        // Runs the start intent the plugin queued, with start id 1.
        return service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    /**
     * Idling first lets the dialog appear; idling after the click lets its handler's work run.
     */
    private void tap(int button) {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user answers the last system permission prompt; gives the permissions it named. */
    private String answer(boolean grant) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        if (grant) shadowOf(app).grantPermissions(names);
        else Arrays.fill(results, -1);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
        return Arrays.toString(names);
    }

    private void simulateFix(long time) {
        // Delivers the fix to the registered listeners, then idles so their callbacks run.
        shadowOf(locations).simulateLocation(fix(time));
        ShadowLooper.idleMainLooper();
    }

    private JSObject status() { return JobRouteTrackingService.snapshot(app); }

    /**
     * Polls up to 100 times at 50 ms intervals (5 s) without idling the main looper, so it only
     * waits for work finishing on other threads.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * An ISO-8601 instant the given seconds from now; a negative value gives a past instant.
     */
    private static String in(long seconds) { return Instant.now().plusSeconds(seconds).toString(); }

    private static Location fix(long time) {
        // Only latitude and time are set; the time decides whether a fix is fresh.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setTime(time);
        return fix;
    }

    /**
     * A valid session that the tests alter one field at a time.
     */
    private static JSObject session(String expiresAt) {
        return new JSObject().put("endpoint", RouteTrackingWire.ENDPOINT).put("token", TOKEN)
                .put("expiresAt", expiresAt).put("planId", "plan-7").put("stopId", "stop-3");
    }

    private PluginCall call(String method, String id, JSObject options) {
        // The message handle is null; resolve and reject are overridden to record into web rather
        // than answer a web view.
        return new PluginCall(null, "JobRouteTracking", id, method, options) {
            @Override public void resolve(JSObject data) { web.add(method + " " + id + " OK " + data); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                web.add(method + " " + id + " ERR " + code);
            }
        };
    }

    /** The code connects to its fixed https host: the local server takes its place (JVM-wide, set once). */
    private static void routeHostTo(int port) throws IOException {
        // Updated on every test because the handler reads this property on each connection.
        System.setProperty("test.routeTracking.port", Integer.toString(port));
        // The factory can be set only once per JVM, so a property marks that it is already
        // installed.
        if (System.getProperty("test.routeTracking.handler") != null) return;
        System.setProperty("test.routeTracking.handler", "set");
        // Created before the factory is installed, so it keeps the JDK's default https handler.
        // Other hosts reuse that handler through new URL(jdkHttps, spec).
        URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"phone-app.example".equals(u.getHost())) return new URL(jdkHttps, u.toExternalForm()).openConnection();
                return new URL("http", "127.0.0.1", Integer.getInteger("test.routeTracking.port"), u.getFile())
                        .openConnection();
            }
        });
    }
}
