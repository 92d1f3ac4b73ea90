/*
 * Runs a foreground location service for one time-limited tracking session and uploads fresh fixes
 * to a session endpoint. onStartCommand validates the intent extras and schedules a stop at the
 * expiry time. It then posts the ongoing notification and registers for GPS and network fixes
 * about every 30 seconds. onLocationChanged, on the main thread, drops stale or too-frequent fixes
 * and leaves the newest one in a single-slot mailbox. A single-thread executor drains that mailbox
 * in uploadLatest. Session status lives in static volatile fields, which the plugin reads through
 * snapshot. stopNow is the shared teardown used by the plugin, the expiry timer, upload outcomes
 * and fail.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class JobRouteTrackingService extends Service implements LocationListener {
    static final String ACTION_START = "uk.co.pelnevan.phone.ROUTE_TRACK_START";
    static final String ACTION_STOP = "uk.co.pelnevan.phone.ROUTE_TRACK_STOP";
    private static final String CHANNEL = "phon8-route-tracking";
    /**
     * These are static so the plugin can read the session status without binding to the service.
     * They are volatile because the main thread, the upload thread and plugin calls all touch
     * them.
     */
    private static volatile boolean active = false;
    private static volatile String error = "";
    private static volatile String lastSampleAt = "";
    private static volatile String lastUploadedAt = "";
    private static volatile String expiresAt = "";
    private static volatile String planId = "";
    private static volatile String stopId = "";
    /**
     * Holds the newest sample waiting to be uploaded. A newer fix overwrites an unsent older one,
     * so only the latest position is ever sent.
     */
    private static volatile Location latestPending = null;
    /**
     * The wall-clock time of the last fix that was accepted, used for the 20-second throttle in
     * onLocationChanged.
     */
    private static volatile long lastHandledMillis = 0L;

    private LocationManager locationManager;
    private String token;
    private String endpoint;
    private final Object uploadLock = new Object();
    /**
     * True while an uploadLatest loop owns the mailbox. It is only read or written under
     * uploadLock, which keeps at most one upload task queued or running.
     */
    private boolean uploadRunning = false;
    /**
     * A single thread keeps uploads strictly one at a time and in order.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long expiryMillis = 0L;
    /**
     * Posted on the main handler for the remaining session time, so tracking stops at expiry even
     * if no fix arrives.
     */
    private final Runnable expiryAction = () -> stopNow(JobRouteTrackingService.this);

    static void setPluginError(String message) {
        // A null message is stored as an empty string, which snapshot treats as having no error.
        error = message == null ? "" : message;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or the Stop tracking action from the notification, tears the session
        // down.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopNow(this);
            return START_NOT_STICKY;
        }
        // planId, stopId and expiresAt are written to the shared fields before validation. Every
        // failure path below goes through fail and then stopNow, which clears them again.
        endpoint = intent.getStringExtra("endpoint");
        token = intent.getStringExtra("token");
        planId = intent.getStringExtra("planId");
        stopId = intent.getStringExtra("stopId");
        expiresAt = intent.getStringExtra("expiresAt");
        if (!RouteTrackingWire.isValidExpiry(expiresAt, System.currentTimeMillis())) {
            fail("The tracking session is invalid or expired.");
            return START_NOT_STICKY;
        }
        try {
            // isValidExpiry only accepts or rejects the text. The epoch milliseconds used for the
            // timer and the per-fix checks come from Instant.parse, which expects ISO-8601 instant
            // text.
            expiryMillis = Instant.parse(expiresAt).toEpochMilli();
        } catch (Exception ignored) {
            fail("The tracking session expiry is invalid.");
            return START_NOT_STICKY;
        }
        if (!RouteTrackingWire.isTrustedEndpoint(endpoint)
                || !RouteTrackingWire.isValidToken(token)) {
            fail("The tracking session is invalid or expired.");
            return START_NOT_STICKY;
        }
        // Either fine or coarse permission is enough. With coarse only, startLocationUpdates
        // registers just the network provider.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fail("Location permission is unavailable.");
            return START_NOT_STICKY;
        }
        // Resetting lastHandledMillis to 0 lets the first fix of the new session pass the
        // 20-second throttle.
        active = true;
        error = "";
        lastSampleAt = "";
        lastUploadedAt = "";
        lastHandledMillis = 0L;
        // Any timer left from an earlier session is removed first. The delay is at least 1 ms: an
        // expiry 90,000 ms away gives a 90,000 ms delay, while one already passed gives 1 ms,
        // which stops the session almost at once.
        mainHandler.removeCallbacks(expiryAction);
        mainHandler.postDelayed(
                expiryAction,
                Math.max(1L, expiryMillis - System.currentTimeMillis())
        );
        createNotificationChannel();
        // The service must go foreground with the location type soon after startForegroundService.
        // 88021 is the notification id.
        ServiceCompat.startForeground(
                this,
                88021,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        );
        startLocationUpdates();
        return START_NOT_STICKY;
    }

    private void startLocationUpdates() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean started = false;
            // Each enabled provider is registered with a 30,000 ms minimum interval and a 0 m
            // minimum distance, so fixes keep coming even when stationary. GPS is only used when
            // fine permission is held.
            for (String provider: new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED || !LocationManager.GPS_PROVIDER.equals(provider)) {
                        locationManager.requestLocationUpdates(
                                provider,
                                30000L,
                                0f,
                                this,
                                Looper.getMainLooper()
                        );
                        started = true;
                    }
                }
            }
            // If no provider could be registered, fail ends the session with a message asking the
            // user to turn location on.
            if (!started) {
                fail("Turn on location services to share this journey.");
            }
        } catch (SecurityException securityError) {
            fail("Location permission was removed.");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Checking the expiry on every fix backs up the handler timer.
        if (!active || System.currentTimeMillis() >= expiryMillis) {
            stopNow(this);
            return;
        }
        long nowMillis = System.currentTimeMillis();
        // Two providers can each deliver fixes, so anything within 20 s of the last accepted fix
        // is dropped. For example, a GPS fix at 0 s is handled, a network fix at 12 s is dropped,
        // and the next fix at 30 s is handled.
        if (location == null
                || !RouteTrackingWire.isFreshSample(location.getTime(), nowMillis)
                || nowMillis - lastHandledMillis
                < 20000L) {
            return;
        }
        lastHandledMillis = nowMillis;
        // This records the fix's own time, not the time it was received.
        lastSampleAt = Instant.ofEpochMilli(location.getTime()).toString();
        // The fix is copied into the mailbox. If a loop is already running, it will pick the copy
        // up. Otherwise the flag is claimed under the lock and exactly one new task is queued.
        synchronized (uploadLock) {
            latestPending = new Location(location);
            if (uploadRunning) return;
            uploadRunning = true;
        }
        uploads.execute(this::uploadLatest);
    }

    /**
     * Each pass takes and clears the mailbox under the lock. Clearing uploadRunning in the same
     * locked block where the mailbox is found empty means a fix stored at that moment either gets
     * picked up or starts a new task.
     */
    private void uploadLatest() {
        while (active && System.currentTimeMillis() < expiryMillis) {
            Location sample;
            synchronized (uploadLock) {
                sample = latestPending;
                latestPending = null;
                if (sample == null) {
                    uploadRunning = false;
                    return;
                }
            }
            // endpoint and token are copied to locals because stopNow on the main thread may set
            // the fields to null during the upload.
            String targetEndpoint = endpoint;
            String targetToken = token;
            try {
                if (!RouteTrackingWire.isFreshSample(sample.getTime(), System.currentTimeMillis())) {
                    error = "The last location update is stale.";
                } else {
                    int status = RouteTrackingWire.upload(targetEndpoint, targetToken, sample);
                    // A 2xx reply marks the sample as uploaded. A terminal status ends the whole
                    // session. Any other status is treated as a soft failure.
                    if (status >= 200 && status < 300) {
                        lastUploadedAt = Instant.ofEpochMilli(sample.getTime()).toString();
                        error = "";
                    } else if (RouteTrackingWire.isTerminalStatus(status)) {
                        error = "This journey is no longer active.";
                        stopNow(this);
                        return;
                    } else {
                        error = "Waiting for a fresh location update.";
                    }
                }
            } catch (Exception uploadError) {
                error =
                        "Location update could not be sent. It will retry with the next fresh sample.";
            }
            // Any error ends this loop without retrying at once. The failed sample goes back into
            // the mailbox only if no newer fix arrived and it is at most 90 s old, and the next
            // accepted fix restarts the loop. For example, a 60 s old sample is kept but a 95 s
            // old one is dropped.
            if (!error.isEmpty()) {
                synchronized (uploadLock) {
                    // Keep a failed sample for the next attempt unless a newer one arrived or it is too old.
                    if (latestPending == null
                            && System.currentTimeMillis() - sample.getTime()
                            <= 90000L) {
                        latestPending = sample;
                    }
                    uploadRunning = false;
                }
                return;
            }
        }
        // The loop ended because the session went inactive or expired. If it is still marked
        // active past expiry, it is torn down here.
        synchronized (uploadLock) { uploadRunning = false; }
        if (active && System.currentTimeMillis() >= expiryMillis) stopNow(this);
    }

    private Notification notification() {
        // The Stop tracking button sends ACTION_STOP back to this service, and onStartCommand
        // routes that to stopNow. Newer Android versions require an explicit mutability flag on
        // the pending intent.
        PendingIntent stop = PendingIntent.getService(
                this,
                88022,
                new Intent(this, JobRouteTrackingService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The notification is ongoing so it cannot be swiped away while tracking. It only alerts
        // once when updated.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle("phon8 is sharing this journey")
                .setContentText("Location is shared only for the active customer visit.")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, "Stop tracking", stop)
                .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O onward. On older versions the channel id
        // passed to the builder is simply not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "Active route tracking",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(
                    "Visible controls for location sharing during an active customer journey."
            );
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    /**
     * fail sets error after clearing active. stopNow leaves error untouched, so snapshot reports
     * why the session ended.
     */
    private void fail(String message) {
        active = false;
        error = message;
        stopNow(this);
    }

    /**
     * stopNow clears the session identity and the mailbox but keeps error, lastSampleAt and
     * lastUploadedAt, so status still shows how the session ended. Given the service itself, it
     * removes the timer, listener, credentials and notification and then calls stopSelf. Given any
     * other context, it asks the system to stop the service.
     */
    static void stopNow(Context context) {
        active = false;
        latestPending = null;
        expiresAt = "";
        planId = "";
        stopId = "";
        try {
            if (context instanceof JobRouteTrackingService) {
                JobRouteTrackingService service = (JobRouteTrackingService) context;
                service.mainHandler.removeCallbacks(service.expiryAction);
                if (service.locationManager != null) service.locationManager.removeUpdates(service);
                service.token = null;
                service.endpoint = null;
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
            } else {
                context.stopService(new Intent(context, JobRouteTrackingService.class));
            }
        } catch (Exception ignored) {
            // Stopping is best-effort; the active flag is already cleared.
        }
    }

    static JSObject snapshot(Context context) {
        // Either location permission counts as granted.
        boolean permission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
        // Empty strings become JSON null. With no stored error, the error field is null when
        // permission is held and the permission-denied message when it is not.
        return new JSObject()
                .put("active", active)
                .put("permission", permission ? "granted" : "denied")
                .put("error", error.isEmpty() ? (permission ? JSONObject.NULL : "Location permission is denied.") : error)
                .put("lastSampleAt", lastSampleAt.isEmpty() ? JSONObject.NULL : lastSampleAt)
                .put("lastUploadedAt", lastUploadedAt.isEmpty() ? JSONObject.NULL : lastUploadedAt)
                .put("expiresAt", expiresAt.isEmpty() ? JSONObject.NULL : expiresAt)
                .put("planId", planId.isEmpty() ? JSONObject.NULL : planId)
                .put("stopId", stopId.isEmpty() ? JSONObject.NULL : stopId);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // onDestroy repeats the main parts of stopNow for when the system or stopService ends the
        // service. shutdownNow interrupts any upload still running.
        mainHandler.removeCallbacks(expiryAction);
        if (locationManager != null) locationManager.removeUpdates(this);
        active = false;
        latestPending = null;
        token = null;
        endpoint = null;
        planId = "";
        stopId = "";
        uploads.shutdownNow();
        super.onDestroy();
    }
}
