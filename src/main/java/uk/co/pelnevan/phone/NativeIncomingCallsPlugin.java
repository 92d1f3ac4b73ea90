/*
 * Connects the Capacitor web layer to native calling: it starts and cancels outgoing calls, lists
 * and selects audio routes, mutes and hangs up, opens the ringing incoming call screen, and saves
 * or clears the device pairing along with its push registration. Most methods move onto the main
 * looper first, then resolve or reject the PluginCall with a snapshot or an error code. Pairing
 * runs through configure, an optional notification permission prompt, a push token fetch and a
 * background upload thread. At every hand-off, a static epoch and the binding revision are checked
 * under REGISTRATION_LOCK, so a later configure or unregister turns an in-flight attempt stale,
 * and that attempt is rejected with configuration_changed instead of resolving.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.twilio.voice.CallInvite;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Bridge for stored incoming call state, pairing and notification registration. */
@CapacitorPlugin(
		name = "NativeIncomingCalls",
		permissions = {
				@Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
				@Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
				@Permission(alias = "bluetooth", strings = Manifest.permission.BLUETOOTH_CONNECT)
		}
)
public class NativeIncomingCallsPlugin extends Plugin {
	/**
	 * Guards the configuration epoch, pending permission requests and pairing changes,
	 * so a registration started for an older pairing can detect that it is stale.
	 */
	private static final Object REGISTRATION_LOCK = new Object();
	// Holds attempts waiting on the notification prompt, keyed by the PluginCall object itself
	// (identity, not equals), so afterNotifications can find the attempt for the call it is handed
	// back.
	private static final Map<PluginCall, RegistrationAttempt> awaitingNotifications = new IdentityHashMap<>();
	// Bumped by every configure and unregister under REGISTRATION_LOCK; an attempt created with an
	// older value fails current() from then on.
	private static long configurationEpoch;

	// Runs the work at once when already on the main thread, otherwise posts it, so callers must
	// not assume the work has run when this returns.
	private static void onMain(Runnable work) {
		if (Looper.myLooper() == Looper.getMainLooper()) work.run();
		else new Handler(Looper.getMainLooper()).post(work);
	}

	// Builds the request from the call options, then runs preflight and the microphone check
	// before anything starts, so a missing RECORD_AUDIO grant is reported as
	// microphone_permission_required without placing a call.
	@PluginMethod
	public void startOutgoing(PluginCall call) {
		onMain(() -> {
			// Defaults to an empty string so every rejection below can still echo an operationId
			// back.
			String operationId = call.getString("operationId", "");
			try {
				NativeOutgoingCalls.Request request = new NativeOutgoingCalls.Request(
						operationId,
						call.getString("to"),
						call.getString("callerId"),
						call.getString("jobUuid"),
						call.getString("jobNumber"),
						call.getString("contactName"),
						call.getString("accountUUID"),
						call.getString("deviceId"),
						call.getString("staffUuid")
				);
				// Any exception from preflight, the permission check or start is caught below and
				// reported through rejectOutgoing with the same operationId as a failure of the
				// start future.
				NativeOutgoingCalls.preflight(getContext(), request);
				if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED)
					throw new NativeOutgoingCalls.ApiException("microphone_permission_required",
							"Enable microphone permission for this Phone app before calling.");
				NativeOutgoingCalls.start(getContext(), request).whenComplete((receipt, error) -> {
					if (error == null) call.resolve(receipt.json());
					else rejectOutgoing(call, operationId, error);
				});
			} catch (Exception error) {
				rejectOutgoing(call, operationId, error);
			}
		});
	}

	// Resolves with cancelled and quiet both set, so the web side can treat a finished cancel as a
	// non-error.
	@PluginMethod
	public void cancelOutgoing(PluginCall call) {
		onMain(() -> {
			String operationId = call.getString("operationId", "");
			try {
				NativeOutgoingCalls.cancel(operationId).whenComplete((ignored, error) -> {
					if (error == null) call.resolve(new JSObject().put("operationId", operationId).put("cancelled", true).put("quiet", true));
					else rejectOutgoing(call, operationId, error);
				});
			} catch (Exception error) {
				rejectOutgoing(call, operationId, error);
			}
		});
	}

	// Turns any throwable into an ApiException through asError and rejects with its message and
	// code. quiet passes through only when no live operation with this id remains: a quiet error
	// on a call still in progress is sent with quiet false.
	private static void rejectOutgoing(PluginCall call, String operationId, Throwable error) {
		NativeOutgoingCalls.ApiException cause = NativeOutgoingCalls.asError(error);
		call.reject(cause.getMessage(), cause.code, new JSObject()
				.put("operationId", operationId)
				.put("quiet", cause.quiet && !NativeOutgoingCalls.hasLiveOperation(operationId)));
	}

	@PluginMethod
	public void getAudioRoutes(PluginCall call) {
		onMain(() -> {
			try {
				// bluetoothAllowed is true below API 31 (S), where BLUETOOTH_CONNECT is not a
				// runtime permission, and otherwise only when that permission is granted.
				JSObject snapshot = NativeAudioRouting.snapshot(getContext());
				snapshot.put("bluetoothAllowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
						|| getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
						== android.content.pm.PackageManager.PERMISSION_GRANTED);
				call.resolve(snapshot);
			} catch (Exception error) { call.reject("Could not read this phone's audio devices."); }
		});
	}

	// When an operationId is given, that outgoing operation must still exist both before the
	// selection and after it completes. If it ends in between, the call is rejected even though
	// Telecom succeeded.
	@PluginMethod
	public void selectAudioRoute(PluginCall call) {
		onMain(() -> {
			String operationId = call.getString("operationId");
			if (operationId != null && !operationId.isEmpty() && Phon8CallBridge.outgoingByOperation(operationId) == null) {
				call.reject("That call operation has ended.", "call_ended");
				return;
			}
			// An active Telecom session takes priority. Direct routing through NativeAudioRouting
			// is used only when no session exists and no core outgoing call is pending.
			CallTelecomSession session = CoreCallTelecom.current();
			if (session != null) {
				// Completion returns to the main thread before the operation is rechecked and the
				// snapshot is read.
				session.select(call.getString("id", "")).whenComplete((ignored, error) -> onMain(() -> {
					if (error == null && (operationId == null || operationId.isEmpty()
							|| Phon8CallBridge.outgoingByOperation(operationId) != null)) {
						call.resolve(NativeAudioRouting.snapshot(getContext()));
					} else call.reject("Telecom could not select that call audio endpoint.");
				}));
				return;
			}
			// Rejects with audio_not_ready rather than routing audio directly while a core
			// outgoing call has not yet produced a Telecom session.
			if (Phon8CallBridge.pendingCoreOutgoing()) {
				call.reject("Call audio endpoints are not ready yet.", "audio_not_ready");
				return;
			}
			try {
				call.resolve(NativeAudioRouting.select(getContext(), call.getString("id", "")));
			} catch (Exception error) { call.reject(error.getMessage()); }
		});
	}

	@PluginMethod
	public void closeAudioSettings(PluginCall call) {
		// Calls releaseIfIdle on the UI thread, then resolves with no data.
		getActivity().runOnUiThread(() -> {
			NativeAudioRouting.releaseIfIdle();
			call.resolve();
		});
	}

	// Below API 31, or with the permission already granted, answers directly through
	// getAudioRoutes. Otherwise it prompts for the bluetooth alias and continues in afterBluetooth
	// with the same call.
	@PluginMethod
	public void enableBluetoothAudio(PluginCall call) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
				|| getPermissionState("bluetooth") == PermissionState.GRANTED) getAudioRoutes(call);
		else requestPermissionForAlias("bluetooth", call, "afterBluetooth");
	}

	@PermissionCallback
	private void afterBluetooth(PluginCall call) {
		// Refreshes the routing module's permission state before re-reading routes, so the
		// snapshot reflects the answer just given, whether granted or denied.
		getActivity().runOnUiThread(() -> { NativeAudioRouting.refreshPermissions(getContext()); getAudioRoutes(call); });
	}

	@PluginMethod
	public void getCallState(PluginCall call) {
		// Adds a protocol marker of 1 and the current binding identity to the call snapshot;
		// unlike most methods it does not move to the main thread.
		call.resolve(NativeCallService.callSnapshot()
				.put("registrationModesProtocol", 1)
				.put("bindingIdentity", NativeOutgoingCalls.bindingIdentity(getContext())));
	}

	@PluginMethod
	public void openIncomingCall(PluginCall call) {
		onMain(() -> {
			// With nothing ringing, or a call already active, an empty callSid resolves quietly,
			// but a specific callSid is rejected as call_ended.
			CallInvite pending = NativeCallService.pendingInvite;
			String callSid = call.getString("callSid", "");
			if (pending == null || NativeCallService.activeCall != null) {
				if (!callSid.isEmpty()) {
					call.reject("That call is no longer ringing on this phone.", "call_ended");
					return;
				}
				call.resolve();
				return;
			}
			String parent = pending.getCustomParameters().get("ParentCallSid");
			// The requested sid may match either the invite's own sid or its ParentCallSid
			// parameter. For example, invite B with parent A accepts "A" or "B"; without the
			// parameter only "B" is accepted, and an empty request skips the match.
			String expected = parent == null || parent.isEmpty() ? pending.getCallSid() : parent;
			if (!callSid.isEmpty() && !callSid.equals(pending.getCallSid()) && !callSid.equals(expected)) {
				call.reject("That call is not the one ringing on this phone.", "call_mismatch");
				return;
			}
			// Even a matching invite must pass canAnswerIncoming for this context before its
			// screen opens.
			if (!NativeCallService.canAnswerIncoming(getContext(), pending.getCallSid())) {
				call.reject("That call belongs to an earlier device session.", "call_ended");
				return;
			}
			openIncomingActivity(pending);
			call.resolve();
		});
	}

	// Sends the invite and its receive time to IncomingCallActivity. SINGLE_TOP lets an instance
	// already on top take the intent instead of stacking a second one. bindIncomingAction's return
	// value replaces the intent that is started.
	void openIncomingActivity(CallInvite invite) {
		Intent intent = new Intent(getContext(), IncomingCallActivity.class)
				.putExtra("invite", invite)
				.putExtra("receivedAt", NativeCallService.receivedAt)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent = NativeCallService.bindIncomingAction(intent, invite.getCallSid());
		getActivity().startActivity(intent);
	}

	@PluginMethod
	public void setCallMuted(PluginCall call) {
		onMain(() -> {
			String operationId = call.getString("operationId");
			try {
				// muteOperation is tried first. If it finds nothing and an operationId was given,
				// the ended operation is reported as call_ended; with no operationId, the mute
				// falls through to the current incoming call.
				if (!Phon8CallBridge.muteOperation(operationId, call.getBoolean("muted", false))) {
					if (operationId != null && !operationId.isEmpty())
						throw new NativeOutgoingCalls.ApiException("call_ended", "That call operation has ended.");
					NativeCallService.muteCurrentIncoming(call.getBoolean("muted", false));
				}
				// Resolves with a fresh snapshot so the web side sees the resulting mute state.
				call.resolve(NativeCallService.callSnapshot());
			} catch (Exception error) {
				NativeOutgoingCalls.ApiException cause = NativeOutgoingCalls.asError(error);
				call.reject(cause.getMessage(), cause.code);
			}
		});
	}

	@PluginMethod
	public void endCall(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			// Disconnects whatever NativeCallService.callSid holds and resolves without checking
			// the outcome.
			Phon8CallBridge.disconnect(NativeCallService.callSid);
			call.resolve();
		});
	}

	@PluginMethod
	public void notificationStatus(PluginCall call) {
		call.resolve(new JSObject().put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled()));
	}

	@PluginMethod
	public void getBinding(PluginCall call) {
		try {
			JSONObject binding = NativeBinding.load(getContext());
			if (binding == null) call.resolve(new JSObject().put("paired", false));
			else {
				// Strips the secret before replying so it never reaches the web layer; paired is
				// false when nothing is stored.
				binding.remove("secret");
				call.resolve(new JSObject().put("paired", true).put("credentials", JSObject.fromJSONObject(binding)));
			}
		} catch (Exception error) { call.reject("Could not read the secure device binding."); }
	}

	// POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count as
	// granted. This is separate from notificationsEnabled, which register checks afterwards.
	boolean notificationGranted() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| getPermissionState("notifications") == PermissionState.GRANTED;
	}

	boolean notificationsEnabled() {
		return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
	}

	// The result arrives in afterNotifications with this same PluginCall, which is why configure
	// stores the attempt under it first.
	void requestNotifications(PluginCall call) {
		requestPermissionForAlias("notifications", call, "afterNotifications");
	}

	// Two bindings count as the same device when accountUUID, deviceId and apiVersion match, with
	// a missing apiVersion read as "legacy". Name and secret are ignored, and a null on either
	// side never matches.
	private static boolean sameIdentity(JSONObject expected, JSONObject replacement) {
		return expected != null && replacement != null
				&& expected.optString("accountUUID").equals(replacement.optString("accountUUID"))
				&& expected.optString("deviceId").equals(replacement.optString("deviceId"))
				&& expected.optString("apiVersion", "legacy").equals(replacement.optString("apiVersion", "legacy"));
	}

	// An attempt is live only if no configure or unregister (epoch) and no binding write
	// (revision) happened since it was made; callers hold REGISTRATION_LOCK.
	private static boolean current(RegistrationAttempt attempt) {
		return attempt.epoch == configurationEpoch && attempt.revision == NativeBinding.revision();
	}

	// Whichever of resolve or reject wins the compareAndSet answers the call; later outcomes for
	// the same attempt are dropped.
	private static void rejectRegistration(RegistrationAttempt attempt, String message, String code) {
		if (attempt.settled.compareAndSet(false, true)) attempt.call.reject(message, code);
	}

	// Returns false after rejecting a stale attempt; the rejection itself happens outside the
	// lock.
	private boolean checkRegistration(RegistrationAttempt attempt) {
		synchronized (REGISTRATION_LOCK) {
			if (current(attempt)) return true;
		}
		rejectRegistration(attempt, "The device pairing changed before registration finished.", "configuration_changed");
		return false;
	}

	// Rechecks and settles while holding the lock, so an epoch bump cannot slip in between the
	// check and the resolve. ready is false when the token upload was only scheduled.
	private void resolveRegistration(RegistrationAttempt attempt, boolean ready) {
		synchronized (REGISTRATION_LOCK) {
			if (!current(attempt)) {
				rejectRegistration(attempt, "The device pairing changed before registration finished.", "configuration_changed");
				return;
			}
			boolean receiveEnabled = attempt.credentials.optBoolean("receiveEnabled", true);
			// fullScreenAllowed is false whenever receiving is disabled; below API 34 it is true
			// because canUseFullScreenIntent only exists from that level.
			boolean fullScreenAllowed = receiveEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
					|| getContext().getSystemService(NotificationManager.class).canUseFullScreenIntent());
			if (attempt.settled.compareAndSet(false, true)) {
				attempt.call.resolve(new JSObject()
						.put("ready", ready).put("paired", true)
						.put("receiveEnabled", receiveEnabled)
						.put("fullScreenAllowed", fullScreenAllowed));
			}
		}
	}

	@PluginMethod
	public void configure(PluginCall call) {
		onMain(() -> {
			RegistrationAttempt attempt;
			JSONObject previous;
			try {
				synchronized (REGISTRATION_LOCK) {
					// Locks are taken in the same order as unregister, REGISTRATION_LOCK then
					// NativeBinding.class, so reading the old binding, saving and bumping the
					// epoch happen as one step.
					synchronized (NativeBinding.class) {
						previous = NativeBinding.load(getContext());
						JSONObject credentials = new JSONObject();
						// All three fields are required. An empty one, after the secret
						// carry-over, throws and is reported as pairing_failed.
						for (String field : new String[] {"accountUUID", "deviceId", "secret"}) {
							String value = call.getString(field, "");
							// Keep the stored secret when the same device is configured again without one.
							if (value.isEmpty() && field.equals("secret") && previous != null
									&& call.getString("deviceId", "").equals(previous.optString("deviceId"))
									&& call.getString("accountUUID", "").equals(previous.optString("accountUUID")))
								value = previous.optString("secret", "");
							if (value.isEmpty()) throw new Exception("Pair Phone before using native calls.");
							credentials.put(field, value);
						}
						credentials.put("name", call.getString("name", ""))
								.put("apiVersion", call.getString("apiVersion", "legacy"))
								.put("receiveEnabled", call.getBoolean("receiveEnabled", true));
						credentials.put("pushBindingContextProtocol", call.getInt("pushBindingContextProtocol", 0))
								.put("staffUuid", call.getString("staffUuid", ""))
								.put("voiceIdentity", call.getString("voiceIdentity", ""));
						boolean receiveEnabled = credentials.optBoolean("receiveEnabled", true);
						boolean phone = "phone".equals(credentials.optString("apiVersion"));
						// Only receiving bindings with apiVersion exactly "phone" need a valid
						// push context. Rejecting here returns before the save, so the old binding
						// and epoch stay unchanged.
						if (receiveEnabled && phone && !NativeBinding.validPushContext(credentials)) {
							call.reject("Update the Phone server and pair this device again before enabling incoming calls.", "push_context_required");
							return;
						}
						NativeBinding.save(getContext(), credentials);
						NativeBinding.clearPendingUpdate(getContext());
						// The pre-increment makes every earlier in-flight attempt stale. The
						// revision is read after the save, so this attempt matches the binding
						// just written.
						attempt = new RegistrationAttempt(++configurationEpoch, NativeBinding.revision(), credentials, call);
					}
				}
			} catch (Exception error) {
				// Every failure in the locked block, including a missing field, is reported the
				// same way.
				call.reject("Could not save the secure device pairing.", "pairing_failed");
				return;
			}
			// The call service is told about the change only after the locks are released.
			NativeCallService.bindingChanged(getContext());
			// When the identity changed, updateCaptured runs for the previous pairing on its own
			// thread with failures ignored, so configure neither waits on nor fails because of the
			// old pairing.
			if (previous != null && !sameIdentity(previous, attempt.credentials))
				new Thread(() -> { try { NativeBinding.updateCaptured(previous, ""); } catch (Exception ignored) { } }, "phon8-old-pair-cleanup").start();
			// Receiving disabled resolves as ready with no token. A missing notification grant
			// parks the attempt and prompts. Otherwise the attempt registers straight away.
			if (!attempt.credentials.optBoolean("receiveEnabled", true)) {
				resolveRegistration(attempt, true);
			} else if (!notificationGranted()) {
				// Stored before the prompt so the permission callback can find it.
				synchronized (REGISTRATION_LOCK) { awaitingNotifications.put(call, attempt); }
				requestNotifications(call);
			} else register(attempt);
		});
	}

	@PermissionCallback
	private void afterNotifications(PluginCall call) {
		RegistrationAttempt attempt;
		// Removing under the lock hands each attempt out at most once. The prompt's outcome is not
		// read here; register relies on notificationsEnabled instead.
		synchronized (REGISTRATION_LOCK) { attempt = awaitingNotifications.remove(call); }
		if (attempt != null && checkRegistration(attempt)) register(attempt);
	}

	private void register(RegistrationAttempt attempt) {
		// Staleness is rechecked at each hand-off: before the token request, in its callback, on
		// the save thread before and after the upload, and in the fallback.
		if (!checkRegistration(attempt)) return;
		if (!notificationsEnabled()) {
			rejectRegistration(attempt, "Enable Phone notifications in Android settings to receive incoming calls.", "notifications_required");
			return;
		}
		try {
			// registrationTokens is read each time, so a replaced source takes effect for the next
			// registration.
			registrationTokens.get((token, error) -> {
				if (!checkRegistration(attempt)) return;
				if (error != null || token == null || token.isEmpty()) {
					rejectRegistration(attempt, "Could not register Firebase call notifications.", "registration_failed");
					return;
				}
				// The upload runs on its own thread, off the token callback's thread.
				Thread save = new Thread(() -> {
					try {
						if (!checkRegistration(attempt)) return;
						NativeBinding.updateCaptured(attempt.credentials, token);
						if (!checkRegistration(attempt)) return;
						// Clears the pending update only if it still belongs to this attempt's
						// revision, so a newer pending update is kept.
						NativeBinding.clearPendingIfRevision(getContext(), attempt.revision);
						resolveRegistration(attempt, true);
					} catch (Exception ignored) {
						// Fall back to a scheduled background registration.
						synchronized (REGISTRATION_LOCK) {
							// The lock is reentrant, so checkRegistration can take it again here.
							// Holding it makes the check, the scheduling and the ready=false
							// resolve a single step against configure and unregister.
							if (!checkRegistration(attempt)) return;
							try {
								NativeBinding.scheduleUpdate(getContext(), token);
								resolveRegistration(attempt, false);
							} catch (Exception scheduleError) {
								rejectRegistration(attempt, "Could not schedule background call registration.", "registration_failed");
							}
						}
					}
				}, "phon8-pair-registration");
				save.start();
			});
		} catch (Exception error) {
			// Only a still-current attempt reports the setup failure; a stale one was already
			// rejected inside checkRegistration.
			if (checkRegistration(attempt))
				rejectRegistration(attempt, "Could not initialize Firebase call notifications.", "registration_failed");
		}
	}

	@PluginMethod
	public void unregister(PluginCall call) {
		onMain(() -> {
			JSONObject previous;
			try {
				synchronized (REGISTRATION_LOCK) {
					synchronized (NativeBinding.class) {
						// Bumping the epoch before clearing makes any in-flight registration
						// reject with configuration_changed rather than resolve for a pairing that
						// no longer exists.
						configurationEpoch++;
						previous = NativeBinding.load(getContext());
						NativeBinding.clear(getContext());
					}
				}
			} catch (Exception error) {
				call.reject("Could not clear the secure device pairing.", "pairing_failed");
				return;
			}
			NativeCallService.bindingChanged(getContext());
			// Resolves only after the old pairing's updateCaptured finishes, or at once when
			// nothing was stored; a failure there is reported as registration_failed.
			new Thread(() -> {
				try {
					if (previous != null) NativeBinding.updateCaptured(previous, "");
					call.resolve();
				} catch (Exception error) {
					call.reject("Could not unregister background calls.", "registration_failed");
				}
			}, "phon8-pair-unregister").start();
		});
	}

	@PluginMethod
	public void openFullScreenSettings(PluginCall call) {
		// Opens the per-app full-screen intent settings only on API 34 and up; earlier it resolves
		// without opening anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			getActivity().startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getContext().getPackageName())));
		call.resolve();
	}

	@PluginMethod
	public void openNotificationSettings(PluginCall call) {
		// API 26 and up opens the app's notification settings directly; older versions fall back
		// to the app details page.
		Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
				: new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
		getActivity().startActivity(intent);
		call.resolve();
	}

	// Callback-style token source, so the default can be replaced by another implementation. The
	// callback expects either a token or an error.
	interface RegistrationTokenSource { void get(TokenResult result); }
	interface TokenResult { void complete(String token, Exception error); }

	// The default asks FirebaseMessaging for the current token and maps a failed task to an error.
	// volatile makes a replacement visible to every thread.
	static volatile RegistrationTokenSource registrationTokens = result -> FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(task -> {
				if (task.isSuccessful()) result.complete(task.getResult(), null);
				else result.complete(null, new Exception("Could not register Firebase call notifications."));
			});

	// Snapshot of one configure: the epoch and binding revision at creation, the saved credentials
	// including the secret, and the PluginCall to settle.
	static final class RegistrationAttempt {
		final long epoch;
		final long revision;
		final JSONObject credentials;
		final PluginCall call;
		/**
		 * Set by the first resolve or reject, so the PluginCall is answered at most once.
		 */
		final AtomicBoolean settled = new AtomicBoolean();
		RegistrationAttempt(long epoch, long revision, JSONObject credentials, PluginCall call) {
			this.epoch = epoch;
			this.revision = revision;
			this.credentials = credentials;
			this.call = call;
		}
	}
}
