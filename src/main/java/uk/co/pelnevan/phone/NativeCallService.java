/*
 * Holds the process-wide state of one voice call and runs the Android foreground service that
 * keeps that call alive. An incoming invite enters through showIncoming. That method checks that
 * nothing else holds a call or audio and that a bound account identity exists, records the invite
 * with rememberInvite (which reserves an audio lease), and asks the replaceable
 * IncomingPresentation to ring. Answering arrives as a start intent carrying the invite:
 * onStartCommand goes foreground, prepares the lease, waits for any Telecom pre-answer step, and
 * acceptAfterAudio then accepts the invite and follows the Call through its listener. The static
 * fields are guarded by the class lock in the synchronized methods and are shared with
 * notification actions, the activity and the bridge; clearCallState, dismissIncoming and ended
 * take that state back down.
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
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.getcapacitor.JSObject;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Native process owner for the Twilio call. */
public class NativeCallService extends Service {
    /**
     * Every user-facing and platform effect of an incoming call goes through this interface, and
     * incomingPresentation is volatile and non-final, so the flow can run with another
     * implementation. ready receives the Telecom session once its ready future completes, together
     * with the error if it failed. postCoreQuiet schedules the action that runs after a session
     * goes quiet.
     */
    interface IncomingPresentation {
        void reject(Context context, CallInvite invite);
        void ring(Context context, CallInvite invite, Runnable timeout);
        void dismiss(Context context);
        void ready(Context context, CallInvite invite, CallTelecomSession session,
                   Throwable error);
        void postCoreQuiet(Runnable action);
    }

    /**
     * Returns the account identity string that is compared throughout an incoming call's lifetime;
     * a null result or a thrown exception both mean there is no identity.
     */
    interface IncomingActorSource { String read(Context context) throws Exception; }

    /**
     * Application context recorded in onCreate and refreshed by showIncoming;
     * beginIncomingAcceptance uses it because it has no caller context of its own.
     */
    static volatile Context appContext;
    static final String RING_CHANNEL = "incoming_calls";
    static final String CALL_CHANNEL = "active_calls";
    /**
     * Used as notification ids for the ringing and in-progress notifications, and also as
     * PendingIntent request codes; the +1, +2 and +3 offsets used below keep the request codes of
     * each kind, activity or broadcast, apart.
     */
    static final int INCOMING = 701;
    static final int ONGOING = 702;
    /**
     * Start actions: outgoing puts the service in front for a placed call, and core-foreground
     * does so for the Telecom session named by the "telecomKey" extra; onStartCommand treats any
     * other intent as an answer request that carries an invite.
     */
    static final String ACTION_OUTGOING_FOREGROUND = "outgoing";
    static final String ACTION_CORE_FOREGROUND = "core-foreground";
    /**
     * A non-null value marks the device busy, and that blocks new invites, AI hand-off and
     * rejection on binding change. serviceCall is this instance's own record of the call, so
     * onDestroy only tears down a call this service started.
     */
    static volatile Call activeCall;
    private Call serviceCall;
    /**
     * State of the current call; callSnapshot reports callState, callSid, parentCallSid and
     * callerNumber. callState moves through idle, ringing, connecting, connected and
     * reconnecting. incomingSid is non-empty only while an invite is ringing, and every action
     * checks against it. parentCallSid falls back to callSid. aiActionPendingSid stays empty
     * unless an AI hand-off is in flight.
     */
    static CallInvite pendingInvite;
    static String callState = "idle";
    static String callerNumber = "";
    static String callSid = "";
    static String parentCallSid = "";
    static String incomingSid = "";
    static String aiActionPendingSid = "";
    static long receivedAt = 0;
    /**
     * Set by beginIncomingAcceptance and cleared when the accepted call completes or fails. While
     * it is set, clearCallState keeps the lease and actor, and rememberInvite ignores a repeat
     * delivery of the same SID.
     */
    private static volatile boolean incomingAcceptInProgress;
    /**
     * Audio reservation of the current incoming call; each listener callback compares it with the
     * lease it captured to learn whether it still belongs to the current call.
     */
    private static volatile NativeCallAudio.Lease incomingAudioLease;
    /**
     * Telecom-backed operation for the invite, installed by attachCoreIncoming. When it is null,
     * the call's audio is routed through NativeAudioRouting instead.
     */
    private static volatile IncomingTelecomOperation incomingCore;
    /**
     * serviceTelecom is the session this service is foreground for; watchedCore keeps the quiet
     * callback from being registered twice for the same session.
     */
    private CallTelecomSession serviceTelecom;
    private CallTelecomSession watchedCore;
    private NativeCallAudio.Lease serviceLease;
    private boolean destroyed;
    /**
     * Token for whoever holds the call audio. rememberInvite sets it to the incoming lease, and
     * completion and cleanup code clear it only while it still equals their own lease.
     */
    static volatile Object sharedCallOwner;
    /**
     * Copy-on-write, so a listener may add or remove itself while notifyCallState is iterating
     * without raising a ConcurrentModificationException.
     */
    private static final List<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Native audio routing is started only when the Telecom layer does not already own the audio.
     */
    @Override public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        if (!CoreCallTelecom.ownsAudio()) NativeAudioRouting.start(this);
    }
    /**
     * The service is only ever started, so binding returns no interface.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    // Identity of the bound account, or null when incoming calls must be refused.
    static final IncomingActorSource SECURE_INCOMING_ACTOR =
            context -> {
                // The binding is loaded fresh on every read, so a change shows up at the next
                // comparison; receiveEnabled counts as true when it is absent.
                JSONObject b = NativeBinding.load(context);
                if (b == null || !b.optBoolean("receiveEnabled", true)) return null;
                boolean phoneBinding = "phone".equals(b.optString("apiVersion"));
                // A "phone" binding without a valid push context yields no identity.
                if (phoneBinding && !NativeBinding.validPushContext(b)) return null;
                // Both accountUUID and deviceId are required. The result joins apiVersion (legacy
                // by default), accountUUID, deviceId, staffUuid and voiceIdentity with "|", for
                // example "phone|acc|dev|st|vid". Because comparison is whole-string equality, a
                // change in any one field counts as a different account.
                if (b.optString("accountUUID").isEmpty()
                        || b.optString("deviceId").isEmpty()) return null;
                return b.optString("apiVersion", "legacy") + "|"
                        + b.optString("accountUUID") + "|"
                        + b.optString("deviceId") + "|"
                        + b.optString("staffUuid") + "|" + b.optString("voiceIdentity");
            };
    /**
     * The binding-backed reader is the default source; the field can be reassigned.
     */
    static volatile IncomingActorSource incomingActorSource = SECURE_INCOMING_ACTOR;
    /**
     * incomingActor is the identity captured when the invite began ringing. incomingEstablished
     * becomes true once the call connects, and after that a binding change no longer ends the
     * call.
     */
    private static String incomingActor;
    private static boolean incomingEstablished;

    /**
     * Any exception from the source becomes null, and null makes every later match fail.
     */
    private static String readIncomingActor(Context context) {
        try { return incomingActorSource.read(context); }
        catch (Exception e) { return null; }
    }
    /**
     * Also false when no actor was captured, because a null captured actor never matches.
     */
    private static boolean incomingActorMatches(Context context) {
        return incomingActor != null && incomingActor.equals(readIncomingActor(context));
    }
    // A pending invite may only be answered by the account that received it;
    // a changed binding withdraws the invite.
    static synchronized boolean canAnswerIncoming(Context context, String sid) {
        // A stale SID or a cleared invite fails here without changing any state; only a real
        // identity mismatch goes on to bindingChanged, which withdraws the invite.
        if (sid == null || !sid.equals(incomingSid) || pendingInvite == null) return false;
        String actor = readIncomingActor(context);
        if (incomingActor == null || !incomingActor.equals(actor)) {
            bindingChanged(context);
            return false;
        }
        return true;
    }
    /**
     * The actor carried by a notification action must equal the currently captured actor before
     * the full answer check runs, so an action built for an earlier account is refused. The class
     * lock is re-entrant, so the nested synchronized call does not block.
     */
    static synchronized boolean pendingActionMatches(Context context, String sid,
                                                     String actor) {
        return actor != null && actor.equals(incomingActor) && canAnswerIncoming(context, sid);
    }
    static synchronized Intent bindIncomingAction(Intent intent, String sid) {
        // Binds the action to the receiving account's identity.
        return intent.putExtra("incomingActor", incomingActor)
                .setData(new Uri.Builder().scheme("phon8").authority("incoming-call")
                        .appendPath(sid)
                        .appendQueryParameter("actor", incomingActor)
                        .appendQueryParameter("action", String.valueOf(intent.getAction()))
                        .build());
    }
    // When the account binding changes before the call is established, a
    // pre-answer call is disconnected and a pending invite is rejected and
    // dismissed; a connected call is never reassigned to another account.
    static synchronized void bindingChanged(Context context) {
        // Nothing to withdraw when no invite is tracked, when the call is already established, or
        // when the identity has not changed.
        if (incomingActor == null || incomingEstablished) return;
        if (incomingActor.equals(readIncomingActor(context))) return;
        // A call still being answered is only disconnected here; its listener's complete step then
        // does the cleanup.
        if (activeCall != null) { activeCall.disconnect(); return; }
        // The invite and SID are read into locals first, because reject and dismissIncoming go on
        // to clear the shared fields.
        CallInvite invite = pendingInvite; String sid = incomingSid;
        if (invite != null) incomingPresentation.reject(context, invite);
        // Clearing the accept flag lets dismissIncoming and clearCallState release the lease and
        // the actor.
        incomingAcceptInProgress = false;
        // With a ringing SID, dismissIncoming clears state and tells the bridge the call was
        // rejected; without one, the state is simply cleared.
        if (!sid.isEmpty()) dismissIncoming(context, sid);
        else clearCallState();
    }

    static Intent hangupAction(Context context) {
        // Keyed by the active route operation, or by the call SID when there is none.
        String operation = Phon8CallBridge.routeOperationId();
        String sid = callSid;
        String key = (operation.isEmpty() ? "sid:" + sid : "operation:" + operation);
        return new Intent(context, CallActionReceiver.class)
                .setAction("hangup")
                .putExtra("operationId", operation)
                .putExtra("callSid", sid)
                .setData(new Uri.Builder().scheme("phon8")
                        .authority("hangup").appendPath(key).build());
    }
    static PendingIntent hangupPendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same key;
        // FLAG_IMMUTABLE keeps the holder from changing them.
        return PendingIntent.getBroadcast(context, ONGOING, hangupAction(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Attaches a Telecom session to the pending invite. It does nothing when no invite is pending,
     * and it is idempotent per SID while that SID's session has not ended.
     */
    static void attachCoreIncoming(Context context) {
        CallInvite invite = pendingInvite;
        if (invite == null) return;
        String sid = invite.getCallSid();
        IncomingTelecomOperation existing = incomingCore;
        if (existing != null && existing.sid.equals(sid) && !existing.session.ended()) return;
        // Lets the provider check whether it is still the current operation.
        IncomingTelecomOperation[] identity = new IncomingTelecomOperation[1];
        IncomingTelecomOperation operation = new IncomingTelecomOperation(sid,
                new IncomingTelecomOperation.Provider() {
            @Override public boolean current() {
                // True only while this operation is still incomingCore, the incoming lease still
                // owns the shared audio, and this SID is still the latest call.
                return incomingCore == identity[0] && sharedCallOwner == incomingAudioLease
                        && sid.equals(callSid);
            }
            @Override public void answer() {
                // Answer failures are thrown, so the Telecom operation sees the answer refused
                // instead of a silent no-op.
                if (!sid.equals(incomingSid))
                    throw new IllegalStateException("This incoming call is no longer ringing.");
                if (!canAnswerIncoming(context, sid) || !Phon8CallBridge.answer(sid))
                    throw new IllegalStateException(
                            "Microphone permission is required before answering this call.");
            }
            @Override public void disconnect() {
                // After an answer, this ends the call; before one, it rejects the invite and
                // dismisses the ringing UI.
                if (activeCall != null) activeCall.disconnect();
                else {
                    incomingPresentation.reject(context, invite);
                    dismissIncoming(context, sid);
                }
            }
            @Override public boolean active() {
                return activeCall != null && "connected".equals(callState);
            }
            @Override public void mute(boolean muted) {
                if (activeCall != null) activeCall.mute(muted);
            }
        });
        identity[0] = operation;
        incomingCore = operation;
        // The display caller is passed for both the name and the address argument; the last
        // argument cancels any outgoing attempt and completes once that attempt is quiet.
        operation.session = CoreCallTelecom.open(context, sid, displayCaller(invite),
                displayCaller(invite), true, operation, Phon8CallBridge.quietOutgoingForIncoming());
        // A ready result is dropped if another operation has replaced this one in the meantime.
        operation.session.ready.whenComplete((result, error) -> {
            if (incomingCore != operation) return;
            incomingPresentation.ready(context, invite, operation.session, error);
        });
    }

    interface CallStateListener { void onCallStateChanged(); }

    static void addCallStateListener(CallStateListener listener) { callStateListeners.add(listener); }
    static void removeCallStateListener(CallStateListener listener) { callStateListeners.remove(listener); }
    /**
     * Each listener is isolated, so one that throws neither stops the others nor propagates back
     * into the state change that triggered it.
     */
    private static void notifyCallState() {
        for (CallStateListener listener : callStateListeners) {
            try { listener.onCallStateChanged(); }
            catch (Throwable ignored) {}
        }
    }
    static String displayCaller(CallInvite invite) {
        // The CallerNumber custom parameter wins; when it is null or empty, the invite's From
        // value is shown instead.
        String number = invite.getCustomParameters().get("CallerNumber");
        return number == null || number.isEmpty() ? invite.getFrom() : number;
    }

    static synchronized void rememberInvite(CallInvite invite) {
        // A repeated delivery must not clear the audio hold owning its
        // in-progress answer.
        if (incomingAcceptInProgress && invite.getCallSid().equals(callSid)) return;
        // A replacement offer can never inherit the previous grant, even
        // before its own audio setup begins.
        if (incomingAudioLease != null && !incomingAcceptInProgress)
            incomingAudioLease.release();
        // A fresh Object keys each reservation, so the identity comparisons elsewhere tell one
        // invite's lease from the next.
        incomingAudioLease = NativeCallAudio.reserve(new Object());
        sharedCallOwner = incomingAudioLease;
        incomingAcceptInProgress = false;
        // Audio preparation starts at ring time and failures are only logged here; the answer path
        // in onStartCommand calls prepare again with its own failure handling.
        incomingAudioLease.prepare(new NativeCallAudio.Completion() {
            @Override public void ready() {}
            @Override public void failed(String message) {
                Log.w("Phon8Audio", message);
            }
        });
        pendingInvite = invite;
        callSid = invite.getCallSid();
        parentCallSid = invite.getCustomParameters().get("ParentCallSid");
        // When ParentCallSid is absent, parentCallSid equals the call's own SID, so a snapshot
        // always carries both.
        if (parentCallSid == null) parentCallSid = callSid;
        callerNumber = displayCaller(invite);
        // This timestamp travels to the incoming activity as the receivedAt extra.
        receivedAt = System.currentTimeMillis();
        callState = "ringing";
        notifyCallState();
    }
    static synchronized void clearCallState() {
        // Invite, ringing SID and state are always reset and listeners are notified, even while a
        // call is active.
        pendingInvite = null; incomingSid = ""; callState = "idle";
        notifyCallState();
        // Never erase a successful handoff's attribution or an active
        // call's ownership solely because an earlier prompt has gone away.
        if (activeCall == null && !incomingAcceptInProgress) {
            incomingActor = null;
            incomingEstablished = false;
            NativeCallAudio.Lease lease = incomingAudioLease;
            incomingAudioLease = null;
            IncomingTelecomOperation operation = incomingCore;
            incomingCore = null;
            // The Telecom operation is ended as REJECTED first; releaseAudio then waits for that
            // session to go quiet before releasing the lease.
            if (operation != null) operation.terminal(android.telecom.DisconnectCause.REJECTED);
            releaseAudio(lease, operation == null ? null : operation.session);
            // The owner is cleared only if it was this lease, so a newer owner is left untouched.
            if (sharedCallOwner == lease) sharedCallOwner = null;
        }
    }

    static final IncomingPresentation ANDROID_INCOMING_PRESENTATION = new IncomingPresentation() {
            @Override public void reject(Context context, CallInvite invite) {
                invite.reject(context);
            }
            @Override public void ring(Context context, CallInvite invite, Runnable timeout) {
                // Channels are created before posting, because from Android O onward a
                // notification on a missing channel is not shown.
                channels(context);
                manager(context).notify(INCOMING, incomingNotification(context, invite, ""));
                // The 30 s timeout matches setTimeoutAfter on the notification. It is never
                // cancelled: dismissIncoming ignores it once that SID is no longer ringing.
                new Handler(Looper.getMainLooper()).postDelayed(timeout, 30000);
            }
            @Override public void dismiss(Context context) {
                manager(context).cancel(INCOMING);
                // The activity is finished only when no call is active, so a connected call keeps
                // its screen.
                if (IncomingCallActivity.visible != null && activeCall == null)
                    IncomingCallActivity.visible.finish();
            }
            @Override public void ready(Context context, CallInvite invite,
                                        CallTelecomSession session, Throwable error) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Posted to the main thread; the check discards results for a session that has
                    // since been replaced or cleared.
                    if (incomingCore == null || incomingCore.session != session) return;
                    if (error != null) {
                        showIncomingActionFailure(context, invite,
                                "Telecom could not add this incoming call.");
                        return;
                    }
                    // Once Telecom has added the call, the service is started in the foreground
                    // for that session.
                    ensureCoreForeground(context, session);
                });
            }
            @Override public void postCoreQuiet(Runnable action) {
                new Handler(Looper.getMainLooper()).post(action);
            }
        };
    static volatile IncomingPresentation incomingPresentation = ANDROID_INCOMING_PRESENTATION;
    static synchronized boolean beginAiAction(String sid) {
        // Only a ringing, unanswered call can be handed to AI, one at a time.
        if (activeCall != null || sid == null || sid.isEmpty() || !sid.equals(incomingSid)
                || !aiActionPendingSid.isEmpty()) return false;
        aiActionPendingSid = sid; return true;
    }
    static synchronized void finishAiAction(String sid) {
        // Clears only a matching SID, so a late finish for an old call cannot clear a newer
        // pending hand-off.
        if (sid != null && sid.equals(aiActionPendingSid)) aiActionPendingSid = "";
    }
    static synchronized boolean isAiActionPending(String sid) {
        return sid != null && sid.equals(aiActionPendingSid);
    }


    static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
    static void channels(Context context) {
        // Channels do not exist below Android O. Re-creating an existing channel does not change
        // its sound or importance, so those settings stay as they were when the channel was first
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ring = new NotificationChannel(RING_CHANNEL, "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH);
        ring.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
        ring.enableVibration(true); ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager(context).createNotificationChannel(ring);
        manager(context).createNotificationChannel(new NotificationChannel(CALL_CHANNEL,
                "Active calls", NotificationManager.IMPORTANCE_LOW));
    }

    static synchronized void showIncoming(Context context, CallInvite invite) {
        String sid = invite.getCallSid();
        if (sid == null || sid.isEmpty()) return;
        // Busy covers any call, lease, owner or ringing SID held here, an outgoing call on the
        // bridge, and audio owned by Telecom or the native audio layer.
        boolean busy = activeCall != null || incomingAcceptInProgress || incomingAudioLease != null
                || pendingInvite != null || sharedCallOwner != null || !incomingSid.isEmpty()
                || Phon8CallBridge.hasOutgoingCall() || CoreCallTelecom.ownsAudio()
                || NativeCallAudio.isOwned();
        // A repeated push for the current call is ignored rather than rejected.
        if (busy && (sid.equals(callSid) || sid.equals(incomingSid))) return;
        if (busy) {
            // While busy, a different call is rejected at once.
            incomingPresentation.reject(context, invite); return;
        }
        String actor = readIncomingActor(context);
        // An invite is refused when no bound account identity exists.
        if (actor == null) { incomingPresentation.reject(context, invite); return; }
        // The actor is captured before any ringing, so every later check compares against the
        // identity that received the invite.
        incomingActor = actor; incomingEstablished = false;
        if (context != null) appContext = context.getApplicationContext();
        // incomingSid is set before rememberInvite, and the timeout below dismisses by this same
        // SID.
        incomingSid = sid; rememberInvite(invite);
        Phon8CallBridge.incomingRinging(context);
        incomingPresentation.ring(context, invite, () -> dismissIncoming(context, sid));
    }

    private static Notification incomingNotification(Context context, CallInvite invite,
                                                     String message) {
        // Every action Uri below extends this base with its own query parameter (answer, decline
        // or ai), so each PendingIntent stays distinct from the others.
        Intent open = bindIncomingAction(new Intent(context, IncomingCallActivity.class)
            .putExtra("invite", invite).putExtra("receivedAt", receivedAt)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                invite.getCallSid());
        PendingIntent full = PendingIntent.getActivity(context, INCOMING, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Answer reuses the activity intent with an answerCall extra under request code ONGOING;
        // as an activity intent, it does not clash with the hangup broadcast that uses the same
        // code.
        PendingIntent answer = PendingIntent.getActivity(context, ONGOING,
            new Intent(open).putExtra("answerCall", true)
                .setData(open.getData().buildUpon()
                        .appendQueryParameter("answer", "true").build()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The decline and AI broadcasts carry the invite and the captured actor, so the receiver
        // can check them against the current invite.
        PendingIntent decline = PendingIntent.getBroadcast(context, INCOMING + 2,
            new Intent(context, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_DECLINE)
                .putExtra("invite", invite)
                .putExtra("incomingActor", incomingActor)
                .setData(open.getData().buildUpon()
                        .appendQueryParameter("decline", "true").build()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent aiAction = PendingIntent.getBroadcast(context, INCOMING + 3,
            new Intent(context, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_SEND_TO_AI)
                .putExtra("invite", invite)
                .putExtra("incomingActor", incomingActor)
                .setData(open.getData().buildUpon()
                        .appendQueryParameter("ai", "true").build()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An empty message shows the caller. The notification times out after 30 s, matching the
        // ring timeout.
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, RING_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_call).setContentTitle("Incoming phon8 call")
            .setContentText(message.isEmpty() ? displayCaller(invite) : message)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(full)
            .setFullScreenIntent(full, true)
            .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_call,
                    "Send to AI", aiAction).build())
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(new Person.Builder()
                    .setName(displayCaller(invite)).setImportant(true).build(), decline, answer))
            .setOnlyAlertOnce(true)
            .setOngoing(true).setTimeoutAfter(30000);
        Notification notification = n.build();
        // FLAG_INSISTENT makes the ringing sound repeat until the notification is cancelled or
        // opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    static void showIncomingActionFailure(Context context, CallInvite invite, String message) {
        // Ignored once the invite is no longer the ringing one.
        if (invite == null || !invite.getCallSid().equals(incomingSid)) return;
        String text = message == null ? "Could not send the call to AI. Try again." : message;
        // Example: a 130-character message is cut to its first 117 characters plus "...", exactly
        // 120.
        if (text.length() > 120) text = text.substring(0, 117) + "...";
        // Reposting under the INCOMING id replaces the ringing notification in place, so the error
        // appears on it.
        manager(context).notify(INCOMING, incomingNotification(context, invite, text));
        if (IncomingCallActivity.visible != null)
            IncomingCallActivity.visible.showActionError(invite.getCallSid(), text);
    }

    static synchronized void dismissIncoming(Context context, String sid) {
        // Stale or empty SIDs are ignored, which also makes the ring timeout harmless after an
        // answer or a decline.
        if (sid == null || sid.isEmpty() || !sid.equals(incomingSid)) return;
        incomingSid = ""; finishAiAction(sid); pendingInvite = null;
        // Full cleanup and the bridge's REJECTED notice happen only when no call is connected or
        // being accepted; an answered call keeps its lease and actor. Without Telecom, nothing
        // else ends the foreground that an answer attempt took, so the service is stopped here.
        if (activeCall == null && !incomingAcceptInProgress) {
            clearCallState();
            Phon8CallBridge.callFinished(android.telecom.DisconnectCause.REJECTED);
            if (context != null && !CoreCallTelecom.ownsAudio())
                context.stopService(new Intent(context, NativeCallService.class));
        }
        incomingPresentation.dismiss(context);
    }

    // Claims the pending invite for a single acceptance by the current account.
    static synchronized boolean beginIncomingAcceptance(String sid, NativeCallAudio.Lease lease) {
        // The lease must be the current reservation and the identity must still match. Because the
        // flag is set under the class lock, only one caller can claim the invite.
        if (lease == null || incomingAudioLease != lease || incomingAcceptInProgress
                || activeCall != null || sid == null || !sid.equals(incomingSid)
                || !canAnswerIncoming(appContext, sid)) return false;
        incomingAcceptInProgress = true; return true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means there is nothing to resume, so the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_CORE_FOREGROUND.equals(intent.getAction())) {
            CallTelecomSession session = CoreCallTelecom.get(intent.getStringExtra("telecomKey"));
            // An ended or unknown session stops the service only if no other Telecom call or
            // active call still needs it.
            if (session == null || session.ended()) {
                if (CoreCallTelecom.current() == null && activeCall == null) stopSelf(startId);
                return START_NOT_STICKY;
            }
            ownCoreForeground(session);
            serviceCall = activeCall;
            channels(this);
            // A ringing Telecom call keeps the ringing notification as its foreground
            // notification, with the phone-call type on Android Q and later.
            if (session.incoming && pendingInvite != null) {
                Notification n = incomingNotification(this, pendingInvite, "");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(INCOMING, n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                else startForeground(INCOMING, n);
            } else startOngoingForeground(session.label);
            return START_NOT_STICKY;
        }
        if (ACTION_OUTGOING_FOREGROUND.equals(intent.getAction())) {
            serviceCall = activeCall;
            // The session may be null; ownCoreForeground accepts that, and startOngoingForeground
            // then uses the microphone type.
            ownCoreForeground(CoreCallTelecom.get(callSid));
            channels(this);
            String label = intent.getStringExtra("number");
            // The number extra is preferred; when it is missing or empty, the stored caller is
            // shown.
            startOngoingForeground(label == null || label.isEmpty() ? callerNumber : label);
            return START_NOT_STICKY;
        }
        CallInvite invite = intent.getParcelableExtra("invite");
        // The answer path refuses when the intent has no invite, a call is already live, an AI
        // hand-off is pending, or the invite is not the ringing one.
        if (invite == null || activeCall != null || isAiActionPending(invite.getCallSid())
                || !invite.getCallSid().equals(incomingSid)) {
            // The service stops only when no call is live, so a running call's service is not
            // ended.
            if (activeCall == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A mismatch has already withdrawn the invite inside canAnswerIncoming.
        if (!canAnswerIncoming(this, invite.getCallSid())) {
            if (CoreCallTelecom.current() == null && activeCall == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without microphone permission, the bridge's answer is called instead and the service
            // does not go foreground.
            Phon8CallBridge.answer(invite.getCallSid());
            return START_NOT_STICKY;
        }
        channels(this); setCallState("connecting");
        Notification progress = ongoingCallNotification(displayCaller(invite));
        // On Android R and later, the foreground type is phone-call when a Telecom operation
        // exists and microphone otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(ONGOING, progress,
            incomingCore == null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        else startForeground(ONGOING, progress);
        NativeCallAudio.Lease lease;
        // Under the class lock, a lease is reserved if the earlier one was cleared; serviceLease
        // lets onDestroy recognise a lease this service owns.
        synchronized (NativeCallService.class) {
            if (incomingAudioLease == null) incomingAudioLease = NativeCallAudio.reserve(new Object());
            lease = incomingAudioLease; serviceLease = lease;
        }
        lease.prepare(new NativeCallAudio.Completion() {
            // Once audio is ready, the Telecom session's beforeLocalAnswer must complete before
            // the accept runs on the main thread; without Telecom, a completed future stands in
            // for that step.
            @Override public void ready() {
                IncomingTelecomOperation earlyCore = incomingCore;
                CompletableFuture<Void> beforeAnswer = earlyCore == null
                        ? CompletableFuture.completedFuture(null)
                        : earlyCore.session.beforeLocalAnswer();
                beforeAnswer.whenComplete((result, answerError) ->
                        new Handler(Looper.getMainLooper()).post(() -> {
                    if (answerError == null) acceptAfterAudio(invite, lease);
                    else showIncomingActionFailure(NativeCallService.this, invite,
                            "Telecom could not answer this call.");
                }));
            }
            @Override public void failed(String message) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A failure reported for a lease that has since been replaced is ignored;
                    // otherwise the state goes back to ringing and the error is shown.
                    if (incomingAudioLease != lease) return;
                    setCallState("ringing");
                    showIncomingActionFailure(NativeCallService.this, invite, message);
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void acceptAfterAudio(CallInvite invite, NativeCallAudio.Lease lease) {
        // A destroyed service or a lost claim means some other path has already taken the invite.
        if (destroyed || !beginIncomingAcceptance(invite.getCallSid(), lease)) return;
        IncomingTelecomOperation core = incomingCore;
        if (core != null) ownCoreForeground(core.session);
        // Lets the completion logic run exactly once, even if the listener and the synchronous
        // failure path both report an end.
        AtomicBoolean finished = new AtomicBoolean();
        Call call;
        try {
            call = invite.accept(this, new Call.Listener() {
            @Override public void onConnected(Call connected) {
                // The call is dropped if the service is gone, the lease has been replaced, the
                // call has already finished, or the account identity changed before the call was
                // established.
                if (destroyed || incomingAudioLease != lease || finished.get()
                        || (!incomingEstablished && !incomingActorMatches(NativeCallService.this))) {
                    connected.disconnect(); return;
                }
                incomingEstablished = true;
                activeCall = connected; serviceCall = connected;
                // Apply Telecom's mute state before audio routing starts so a
                // pre-muted call does not briefly transmit.
                if (core != null) connected.mute(core.desiredMute);
                // Without a Telecom operation, route audio natively.
                if (core == null) NativeAudioRouting.activate(NativeCallService.this);
                setCallState("connected");
                Phon8CallBridge.callConnected();
                // Logs the SDK and system mute state and the audio mode at connect time.
                android.util.Log.i("Phon8Audio", "Connected: sdkMuted=" + connected.isMuted()
                        + " systemMuted=" + getSystemService(AudioManager.class)
                                .isMicrophoneMute() + " mode="
                        + getSystemService(AudioManager.class).getMode());
                IncomingCallActivity.dismissAfterConnection();
            }
            @Override public void onReconnecting(Call call, CallException error) {
                // Reconnect events for a call that is no longer current are ignored.
                if (incomingAudioLease != lease || finished.get()) return;
                setCallState("reconnecting"); updateScreen("Reconnecting…");
            }
            @Override public void onReconnected(Call call) {
                if (incomingAudioLease != lease || finished.get()) return;
                setCallState("connected"); IncomingCallActivity.dismissAfterConnection();
            }
            @Override public void onCallQualityWarningsChanged(Call call,
                    Set<Call.CallQualityWarning> current,
                    Set<Call.CallQualityWarning> previous) {
                android.util.Log.i("Phon8Audio", "Call quality: " + current);
            }
            @Override public void onRinging(Call call) {}
            @Override public void onDisconnected(Call call, CallException error) {
                complete(error == null ? "Call ended" : "Call ended: " + error.getMessage());
            }
            @Override public void onConnectFailure(Call call, CallException error) {
                complete("Call failed: " + (error == null
                        ? "connection unavailable" : error.getMessage()));
            }
            private void complete(String text) {
                // Only the first report wins; the Telecom operation is then ended as REMOTE.
                if (!finished.compareAndSet(false, true)) return;
                if (core != null) core.terminal(android.telecom.DisconnectCause.REMOTE);
                // A call that no longer owns the shared audio must not release
                // it underneath a replacement call.
                if (incomingAudioLease != lease || sharedCallOwner != lease) {
                    // If this call still holds incomingAudioLease, its fields are cleared; either
                    // way its own lease is released.
                    if (incomingAudioLease == lease) {
                        incomingAudioLease = null; incomingAcceptInProgress = false;
                        if (incomingCore == core) incomingCore = null;
                    }
                    releaseAudio(lease, core == null ? null : core.session); return;
                }
                incomingAcceptInProgress = false;
                // A destroyed service cannot use ended, which stops the service, so state and
                // audio are cleared directly here.
                if (destroyed) {
                    if (activeCall == serviceCall) activeCall = null;
                    incomingAudioLease = null;
                    if (incomingCore == core) incomingCore = null;
                    if (sharedCallOwner == lease) sharedCallOwner = null;
                    setCallState("idle");
                    releaseAudio(lease, core == null ? null : core.session);
                    return;
                }
                ended(text);
            }});
        } catch (RuntimeException exc) {
            // A synchronous failure gets no listener callback to finish the lease.
            if (core != null) {
                // The Telecom operation is told the provider failed and is ended with ERROR before
                // the shared state is cleared.
                core.providerFailed(exc);
                core.terminal(android.telecom.DisconnectCause.ERROR);
            }
            incomingAcceptInProgress = false;
            ended("Call failed: " + exc.getMessage());
            return;
        }
        // Callbacks may already have finished the call, or a replacement may own the lease, by the
        // time accept returns; either way the new call is dropped.
        if (finished.get() || incomingAudioLease != lease) { call.disconnect(); return; }
        activeCall = call; serviceCall = call;
        // Telecom's desired mute is applied and the operation is told the provider accepted the
        // call.
        if (core != null) { call.mute(core.desiredMute); core.providerAccepted(); }
        // Removes the ringing UI; because incomingAcceptInProgress is still set, dismissIncoming
        // keeps the lease and the actor.
        dismissIncoming(this, invite.getCallSid());
    }

    private Notification ongoingCallNotification(String callerLabel) {
        PendingIntent hangup = hangupPendingIntent(this);
        // The content intent brings MainActivity forward without stacking a duplicate; the hangup
        // action comes from hangupPendingIntent.
        PendingIntent returnToCall = PendingIntent.getActivity(this, ONGOING + 1,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CALL_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_call).setContentTitle("phon8 call in progress")
            .setContentText(callerLabel).setOngoing(true).setContentIntent(returnToCall)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(
                new Person.Builder().setName(callerLabel).build(), hangup)).build();
    }

    private void startOngoingForeground(String callerLabel) {
        // The foreground type is phone-call when a Telecom session is owned and microphone
        // otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startForeground(ONGOING, ongoingCallNotification(callerLabel),
                serviceTelecom == null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        else startForeground(ONGOING, ongoingCallNotification(callerLabel));
    }

    private void ownCoreForeground(CallTelecomSession session) {
        serviceTelecom = session;
        // The quiet callback stops the service only if the service is still for that session and
        // nothing else holds Telecom audio, the shared owner or a call.
        if (session != null && watchedCore != session) {
            watchedCore = session;
            session.quiet.whenComplete((result, error) -> incomingPresentation.postCoreQuiet(() -> {
                if (!destroyed && serviceTelecom == session && !CoreCallTelecom.ownsAudio()
                        && sharedCallOwner == null && activeCall == null) {
                    stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
                }
            }));
        }
    }
    private static void releaseAudio(NativeCallAudio.Lease lease, CallTelecomSession session) {
        // Without a session, the lease is released at once; with one, release waits until the
        // session goes quiet.
        if (lease == null) return;
        if (session == null) { lease.release(); return; }
        session.quiet.thenRun(lease::release);
    }
    static void ensureCoreForeground(Context context, CallTelecomSession session) {
        // A null context or an ended session means there is nothing to keep in the foreground.
        if (context == null || session.ended()) return;
        Intent intent = new Intent(context, NativeCallService.class)
            .setAction(ACTION_CORE_FOREGROUND)
            .putExtra("telecomKey", session.key);
        // From Android O onward, a background start must use startForegroundService, and
        // onStartCommand then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void updateScreen(String text) {
        if (IncomingCallActivity.visible != null) IncomingCallActivity.visible.showStatus(text);
    }

    static synchronized JSObject callSnapshot() {
        // When a Telecom operation exists, its desired mute replaces the SDK's mute value, and its
        // app and system mute flags are added.
        JSObject out = new JSObject()
            .put("state", callState).put("callSid", callSid)
            .put("parentCallSid", parentCallSid).put("caller", callerNumber)
            .put("muted", activeCall != null && activeCall.isMuted());
        IncomingTelecomOperation core = incomingCore;
        if (core != null) out.put("appMuted", core.appMuted)
            .put("systemMuted", core.systemMuted).put("muted", core.desiredMute);
        Phon8CallBridge.addOutgoingSnapshot(out);
        NativeOutgoingCalls.addFailureSnapshot(out);
        return out;
    }

    static synchronized void muteCurrentIncoming(boolean muted) {
        // With Telecom, mute goes through the operation so both stay in step; without either a
        // Telecom operation or a call, an ApiException with code call_ended is thrown.
        if (incomingCore != null) { incomingCore.localMute(muted); return; }
        if (activeCall == null) throw new NativeOutgoingCalls.ApiException(
                "call_ended", "The call has ended.");
        activeCall.mute(muted);
    }

    static synchronized void setCallState(String state) {
        // Every state change notifies the listeners while the class lock is held.
        callState = state;
        notifyCallState();
    }

    void ended(String message) {
        // activeCall is nulled before clearCallState so that the lease, the actor and the Telecom
        // operation are released too.
        NativeAudioRouting.deactivate();
        activeCall = null; clearCallState(); Phon8CallBridge.callFinished(android.telecom.DisconnectCause.REMOTE);
        updateScreen(message);
        IncomingCallActivity visible = IncomingCallActivity.visible;
        if (visible != null) visible.finishAfterCall();
        // Removes the notification and stops the service once the call is over.
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    @Override public void onDestroy() {
        destroyed = true;
        // A live Telecom session is ended through its remote side with LOCAL cause.
        if (serviceTelecom != null && !serviceTelecom.ended())
            serviceTelecom.remote.disconnect(android.telecom.DisconnectCause.LOCAL);
        // Cleanup runs only when this service's call is the active one, or when its lease is still
        // the current, owning and unconnected one.
        if ((serviceCall != null && activeCall == serviceCall)
                || (serviceLease != null && incomingAudioLease == serviceLease
                    && sharedCallOwner == serviceLease && activeCall == null)) {
            // A Telecom-backed call is ended through its Telecom session above.
            if (serviceTelecom != null) { super.onDestroy(); return; }
            Call call = activeCall; activeCall = null;
            // clearCallState runs whether or not there was a call to disconnect.
            if (call != null) call.disconnect(); clearCallState();
            Phon8CallBridge.callFinished(android.telecom.DisconnectCause.LOCAL);
            NativeAudioRouting.stop();
        } else {
            // Otherwise the routing that onCreate started is stopped once no call needs it.
            NativeAudioRouting.releaseIfIdle();
        }
        super.onDestroy();
    }
}
