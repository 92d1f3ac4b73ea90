/*
 * Exposes route tracking to the web layer through three plugin methods. startTracking checks the
 * session options and shows a location disclosure dialog on the UI thread. On Continue, it asks
 * for location permission, then notification permission on API 33 and above, and finally starts
 * the foreground tracking service with the session fields as intent extras. The permission
 * callbacks only receive the call, so they read the fields again from its options. All three
 * methods reply with the service's shared static status snapshot, and the plugin never binds to
 * the service.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "JobRouteTracking",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }
                ),
                @Permission(
                        alias = "notifications",
                        strings = Manifest.permission.POST_NOTIFICATIONS
                )
        }
)
public class JobRouteTrackingPlugin extends Plugin {

    @PluginMethod
    public void startTracking(PluginCall call) {
        // A missing option defaults to an empty string, which the checks below reject, so all five
        // fields are required. planId and stopId must be 1 to 120 characters long.
        final String endpoint = call.getString("endpoint", "");
        final String token = call.getString("token", "");
        final String expiresAt = call.getString("expiresAt", "");
        final String planId = call.getString("planId", "");
        final String stopId = call.getString("stopId", "");
        // The expiry is checked against the current wall-clock time, so a session that is
        // otherwise well formed is still refused once its time has passed.
        if (!RouteTrackingWire.isTrustedEndpoint(endpoint)
                || !RouteTrackingWire.isValidToken(token)
                || !RouteTrackingWire.isValidExpiry(expiresAt, System.currentTimeMillis())
                || planId.isEmpty() || planId.length() > 120
                || stopId.isEmpty() || stopId.length() > 120) {
            call.reject("This route tracking session is invalid or has expired.", "invalid_tracking_session");
            return;
        }
        // Passing validation only leads to the disclosure dialog. Nothing is tracked until the
        // user taps Continue.
        showLocationDisclosure(call, endpoint, token, expiresAt, planId, stopId);
    }

    private void showLocationDisclosure(
            PluginCall call,
            String endpoint,
            String token,
            String expiresAt,
            String planId,
            String stopId
    ) {
        Activity activity = getActivity();
        // Without a live activity there is nowhere to show the dialog, so the call is rejected
        // instead of tracking without the notice.
        if (activity == null || activity.isFinishing()) {
            call.reject(
                    "Open phon8 to review the location-sharing notice.",
                    "location_disclosure_unavailable"
            );
            return;
        }
        // Keep-alive holds the call open while the dialog waits for the user. Every exit path
        // below turns it off again before the call is resolved, rejected or handed on.
        call.setKeepAlive(true);
        activity.runOnUiThread(() -> {
            // The activity can start finishing between posting this block and running it, so it is
            // checked again on the UI thread.
            if (activity.isFinishing()) {
                call.setKeepAlive(false);
                call.reject(
                        "Open phon8 to review the location-sharing notice.",
                        "location_disclosure_unavailable"
                );
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Share location during this trip?")
                    .setMessage(
                            "phon8 collects this phone’s precise location about every "
                                    + "30 seconds while you travel to the assigned customer visit, including "
                                    + "when phon8 is in the background. It sends the latest point securely "
                                    + "to phon8 and keeps it on the visit record. If the business shares "
                                    + "the customer visit link, anyone with that link can see a recent "
                                    + "point; the map stops showing it once it is over "
                                    + "two minutes old.\n\n"
                                    + "Tapping Stop live location in phon8 or Stop tracking in the "
                                    + "notification stops new updates. The last point stays on the visit "
                                    + "record until the visit is marked Arrived or Finished, or the route "
                                    + "is replaced. Each tracking session expires within two hours. "
                                    + "phon8 does not use this location for advertising."
                    )
                    .setNegativeButton("Not now", (d, which) -> declineLocationSharing(call))
                    .setPositiveButton("Continue", (d, which) -> {
                        // Keep-alive is cleared before the permission flow takes over, because
                        // that flow resolves or rejects this same call itself.
                        call.setKeepAlive(false);
                        requestRequiredPermissions(call, endpoint, token, expiresAt, planId, stopId);
                    })
                    .setOnCancelListener(d -> declineLocationSharing(call))
                    .create();
            // Outside touches are ignored, but Back still cancels the dialog, and that goes
            // through declineLocationSharing just like Not now.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

    // A decline resolves rather than rejects: the caller gets the current status snapshot, whose
    // error field carries the message set below until something overwrites it.
    private void declineLocationSharing(PluginCall call) {
        call.setKeepAlive(false);
        JobRouteTrackingService.setPluginError("Location sharing was not started. No location was sent.");
        call.resolve(JobRouteTrackingService.snapshot(getContext()));
    }

    private void requestRequiredPermissions(
            PluginCall call,
            String endpoint,
            String token,
            String expiresAt,
            String planId,
            String stopId
    ) {
        // Location is requested before notifications. The error is stored first, so a status query
        // made while the prompt is open explains what is being waited for.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            JobRouteTrackingService.setPluginError("Allow location while using phon8 to share the active journey.");
            // The callback name must match a method annotated with @PermissionCallback. That
            // method receives this same call once the user answers.
            requestPermissionForAlias("location", call, "afterLocationPermission");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            JobRouteTrackingService.setPluginError("Allow notifications so the active journey and Stop tracking action stay visible.");
            requestPermissionForAlias("notifications", call, "afterNotificationPermission");
            return;
        }
        startService(call, endpoint, token, expiresAt, planId, stopId);
    }

    @PermissionCallback
    private void afterLocationPermission(PluginCall call) {
        // A denial here ends the flow and stores the same text as the error, so later snapshots
        // explain why tracking is off.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            JobRouteTrackingService.setPluginError("Allow location while using phon8 to share the active journey.");
            call.reject(
                    "Allow location while using phon8 to share the active journey.",
                    "location_permission_denied"
            );
            return;
        }
        // Location is now granted, but API 33 and above still need the runtime notification
        // permission, so the same call is chained into the second prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterNotificationPermission");
            return;
        }
        // Only endpoint, token and expiry are checked again in startService. That matters because
        // the prompts may have taken long enough for the expiry to pass.
        startService(
                call,
                call.getString("endpoint", ""),
                call.getString("token", ""),
                call.getString("expiresAt", ""),
                call.getString("planId", ""),
                call.getString("stopId", "")
        );
    }

    @PermissionCallback
    private void afterNotificationPermission(PluginCall call) {
        // Below API 33 this condition is always false, so the call goes straight on to starting
        // the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            JobRouteTrackingService.setPluginError("Allow notifications so the active journey and Stop tracking action stay visible.");
            call.reject(
                    "Allow notifications so the active journey and Stop tracking action stay visible.",
                    "notification_permission_denied"
            );
            return;
        }
        startService(
                call,
                call.getString("endpoint", ""),
                call.getString("token", ""),
                call.getString("expiresAt", ""),
                call.getString("planId", ""),
                call.getString("stopId", "")
        );
    }

    private void startService(
            PluginCall call,
            String endpoint,
            String token,
            String expiresAt,
            String planId,
            String stopId
    ) {
        try {
            // The dialog and prompts can take time, so an expiry that was valid in startTracking
            // may have lapsed. The thrown exception lands in the catch and gives the same
            // rejection as a failed service start.
            if (!RouteTrackingWire.isTrustedEndpoint(endpoint)
                    || !RouteTrackingWire.isValidToken(token)
                    || !RouteTrackingWire.isValidExpiry(expiresAt, System.currentTimeMillis())) {
                throw new Exception();
            }
            Intent service = new Intent(getContext(), JobRouteTrackingService.class)
                    .setAction(JobRouteTrackingService.ACTION_START)
                    .putExtra("endpoint", endpoint)
                    .putExtra("token", token)
                    .putExtra("expiresAt", expiresAt)
                    .putExtra("planId", planId)
                    .putExtra("stopId", stopId);
            // The service must promote itself with startForeground soon after this. It does so in
            // onStartCommand once its own checks pass.
            ContextCompat.startForegroundService(getContext(), service);
            // Starting the service is asynchronous, so this snapshot may not yet show the new
            // session as active.
            call.resolve(JobRouteTrackingService.snapshot(getContext()));
        } catch (Exception error) {
            call.reject("Could not start route location sharing.", "tracking_start_failed", error);
        }
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        // stopNow is run with the plugin's context, so it takes its non-service branch. Its main
        // effect here is clearing the shared session state right away, so the snapshot below
        // reports inactive even before onDestroy runs.
        getContext().stopService(new Intent(getContext(), JobRouteTrackingService.class));
        JobRouteTrackingService.stopNow(getContext());
        call.resolve(JobRouteTrackingService.snapshot(getContext()));
    }

    @PluginMethod
    public void getTrackingStatus(PluginCall call) {
        // This only reads the shared static state and starts or stops nothing.
        call.resolve(JobRouteTrackingService.snapshot(getContext()));
    }
}
