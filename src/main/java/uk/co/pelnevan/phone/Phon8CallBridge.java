/*
 * Bridges native voice calls between Android's Telecom framework and the Twilio Voice SDK, which
 * carries the audio. Incoming rings go either to the core Telecom path or through a self-managed
 * phone account, whose connections sit in a registry keyed by sid. Outgoing calls run as a single
 * OutgoingOperation held in an atomic slot. A start flows from the audio lease, through an
 * optional core Telecom session and a worker-thread token fetch, to a main-thread SDK connect.
 * Every ending funnels through retire, which clears the slot once and then publishes quiet. Static
 * hooks (token provider, connector, host, executors) let the SDK and Android side effects be
 * swapped out.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Adapter between the native call controllers and the android.telecom layer.
 * Twilio Voice carries the call; Telecom is used for UI and lifecycle
 * integration.
 */
final class Phon8CallBridge {

  /** Extra carrying our call sid on Telecom requests. */
  static final String EXTRA_CALL_SID = "phon8_call_sid";

  /**
   * Capability bitmask limited to mute; nothing here advertises hold, and the core session's
   * inactive() refuses holding too.
   */
  static final int CONNECTION_CAPABILITIES = Connection.CAPABILITY_MUTE;

  /**
   * Live Telecom connections. Incoming ones are keyed by call sid. Telecom-created outgoing ones
   * are keyed by their "OC-" key until callConnected re-keys them under the provider sid. A
   * concurrent map because Telecom callbacks, the main thread and SDK listener callbacks all read
   * and write it.
   */
  private static final Map<String, Phon8Connection> connections = new ConcurrentHashMap<>();

  /**
   * State for one outgoing attempt, shared by the start pipeline, SDK listener callbacks, Telecom
   * session callbacks and the JS snapshot. started completes normally once the SDK accepts the
   * call, or exceptionally if the attempt ends first. mediaQuiet completes when retire runs. quiet
   * completes last, after any Telecom session is quiet and the audio lease is released.
   */
  static final class OutgoingOperation {
    final String key;
    final String number;
    final Phon8Connection connection;
    final Context appContext;
    final String operationId;
    final CompletableFuture<Void> mediaQuiet = new CompletableFuture<>();
    final CompletableFuture<Void> started = new CompletableFuture<>();
    final CompletableFuture<Void> quiet = new CompletableFuture<>();
    /**
     * Set only on the core Telecom path; its key stands in as the call sid before the provider
     * reports one.
     */
    CallTelecomSession telecomSession;
    NativeCallAudio.Lease audioLease;
    String jobUuid;
    String jobNumber;
    String contactName;
    /**
     * Written both by the listener's adopt, only while it is still null, and by the main thread
     * after connect returns, which stores the returned handle.
     */
    volatile OutboundCallHandle handle;
    volatile StartGuard startGuard;
    /**
     * Guarded by the operation's monitor. It is true while connector.connect is running, which
     * tells cancelOutgoing that a handle is about to arrive and that it must not retire yet.
     */
    boolean connecting;
    /**
     * Effective mute last computed by applyOutgoingMute, recorded even while no handle exists.
     */
    boolean desiredMute;
    volatile boolean appMuted;
    volatile boolean systemMuted;
    volatile boolean cancelled;
    /**
     * True while this operation owns NativeCallService's shared call fields; callEnded clears
     * those fields only in that case.
     */
    volatile boolean shared;
    /**
     * Moves through preparing, authorizing, dialling, connected or reconnecting, ending, and
     * finally idle or failed, as set by the pipeline and completeQuiet.
     */
    volatile String phase = "preparing";
    /**
     * Empty means no error; setError only ever writes the first code and message.
     */
    volatile String errorCode = "";
    volatile String errorMessage = "";
    OutgoingOperation(String key, String number, Phon8Connection connection, Context appContext) {
      // Each operation gets a fresh random id when the caller supplies none.
      this(key, number, connection, appContext, UUID.randomUUID().toString());
    }
    OutgoingOperation(String key, String number, Phon8Connection connection,
      Context appContext, String operationId) {
      // A null key, as placeDirect passes, becomes "" so the equals and isEmpty checks elsewhere
      // never see null.
      this.key = key == null ? "" : key;
      this.number = number;
      this.connection = connection;
      this.appContext = appContext;
      this.operationId = operationId;
    }

    /**
     * Prefers the provider sid once a handle reports a non-empty one; otherwise it falls back to
     * key. For example, with no handle and key "OC-x", it returns "OC-x".
     */
    String sid() {
      OutboundCallHandle current = handle;
      String actual = current == null ? "" : current.sid();
      return actual == null || actual.isEmpty() ? key : actual;
    }
    /**
     * Adds operationId as a last fallback, so a direct call with key "" and no provider sid still
     * yields a non-empty public id.
     */
    String publicSid() {
      String actual = sid();
      return actual == null || actual.isEmpty() ? operationId : actual;
    }
  }

  /**
   * The one live outgoing attempt. compareAndSet from null admits at most one at a time, and
   * retire's compareAndSet back to null makes the ending path run exactly once.
   */
  private static final AtomicReference<OutgoingOperation> outgoing =
    new AtomicReference<>();

  /**
   * Keeps the operation reachable after retire has emptied the outgoing slot; completeQuiet clears
   * it only if it still points at the same operation.
   */
  private static final AtomicReference<OutgoingOperation> lastOutgoing =
    new AtomicReference<>();

  /** Cached per process instead of rebuilding on every call. */
  private static PhoneAccountHandle cachedHandle;

  /** Last audio state recorded for the current call. */
  private static volatile String lastAudioState = "";

  /** Last Telecom-reported endpoint for the current call; diagnostics only. */
  private static volatile String lastEndpoint = "";

  /**
   * Default provider delegating to NativeBinding. It overrides the callerId variant so the
   * requested caller ID reaches the token request instead of being dropped by the interface
   * default.
   */
  static volatile TokenProvider tokenProvider = new TokenProvider() {
    @Override public NativeBinding.VoiceTokenInfo token(Context context)
    throws Exception {
      return NativeBinding.voiceToken(context);
    }

    @Override public NativeBinding.VoiceTokenInfo token(Context context, String callerId)
    throws Exception {
      return NativeBinding.voiceToken(context, callerId);
    }
  };
  /**
   * Test seams: the connector performs the SDK connect and the host receives lifecycle
   * transitions.
   */
  static volatile OutgoingConnector connector = Phon8CallBridge::twilioConnect;
  static volatile OutgoingHost host = new AndroidOutgoingHost();
  /**
   * Runs each task on a new thread, so blocking token fetches never run on the main looper.
   */
  static volatile Executor workerExecutor = runnable -> new Thread(runnable,
    "phon8-outgoing-call").start();
  /**
   * Posts to the main looper; SDK connect and most retire paths are routed through here.
   */
  static volatile Executor mainExecutor =
    runnable -> new Handler(Looper.getMainLooper()).post(runnable);

  /**
   * Seam for answering an incoming invite: a microphone check, a permission flow when that fails,
   * and the service start when it passes.
   */
  interface IncomingAnswerHost {
    boolean microphoneAllowed(Context context);
    void permission(Context context, CallInvite invite);
    void start(Context context, CallInvite invite);
  }

  static final IncomingAnswerHost ANDROID_INCOMING_ANSWER =
    new IncomingAnswerHost() {
      // Answering requires RECORD_AUDIO to be granted at the moment of the call.
      @Override public boolean microphoneAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED;
      }

      // Opens IncomingCallActivity with the invite, the receipt time and the answerCall flag,
      // wrapped by bindIncomingAction for this sid. NEW_TASK is needed because the context is not
      // necessarily an activity, and SINGLE_TOP reuses an instance already at the top.
      @Override public void permission(Context context, CallInvite invite) {
        context.startActivity(NativeCallService.bindIncomingAction(new Intent(
          context,
          IncomingCallActivity.class
        ).putExtra("invite", invite).putExtra(
          "receivedAt",
          NativeCallService.receivedAt
        ).putExtra("answerCall", true).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        ), invite.getCallSid()));
      }

      // Hands the invite to NativeCallService. On API 26+ it must be started as a foreground
      // service.
      @Override public void start(Context context, CallInvite invite) {
        Intent service = new Intent(context, NativeCallService.class).putExtra(
          "invite",
          invite
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
        else context.startService(service);
      }
    };

  /**
   * Replaceable answer host; answer() always goes through this field.
   */
  static volatile IncomingAnswerHost incomingAnswerHost = ANDROID_INCOMING_ANSWER;

  private Phon8CallBridge() {}

  /**
   * Built once per process from the application context with the fixed id "phon8", so every
   * registration and lookup uses an equal handle.
   */
  static PhoneAccountHandle handle(Context context) {
    if (cachedHandle == null) {
      cachedHandle = new PhoneAccountHandle(
        new ComponentName(context.getApplicationContext(), Phon8ConnectionService.class),
        "phon8"
      );
    }
    return cachedHandle;
  }

  private static TelecomManager telecom(Context context) {
    return (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
  }

  /** Whether our phone account is registered and enabled by the user. */
  static AccountState accountState(Context context) {
    // Maps the Telecom lookup to a state. Any exception, including SecurityException, becomes
    // ERROR rather than reaching the caller.
    if (!supported()) return AccountState.UNSUPPORTED;
    try {
      PhoneAccount account = telecom(context).getPhoneAccount(handle(context));
      if (account == null) return AccountState.NOT_REGISTERED;
      return account.isEnabled() ? AccountState.ENABLED : AccountState.DISABLED;
    } catch (Exception err) {
      Log.w("Phon8CallBridge", "accountState failed", err);
      return AccountState.ERROR;
    }
  }

  /** Register the stable account identity if it is not already present. */
  static void ensureRegistered(Context context) {
    // Returns early only when the account lookup succeeds and finds it. A refused lookup falls
    // through to registration.
    if (!supported()) return;
    try {
      TelecomManager manager = telecom(context);
      try {
        if (manager.getPhoneAccount(handle(context)) != null) return;
      } catch (SecurityException ignored) {
        // Lookup refused; registration is attempted anyway.
      }
      // Registers as a call provider labelled with the app name. Registration alone does not
      // enable the account.
      manager.registerPhoneAccount(
        PhoneAccount.builder(handle(context), context.getString(R.string.app_name) + " calls")
          .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
          .setShortDescription(context.getString(R.string.app_name))
          .build()
      );
      // Until the user enables it, accountState reports DISABLED and incoming rings are not
      // surfaced.
      Log.i(
        "Phon8CallBridge",
        "phone account registered; user must enable it in calling accounts settings"
      );
    } catch (Exception err) {
      // Registration failures are logged only; callers then see the account state as it stands.
      Log.w("Phon8CallBridge", "registerPhoneAccount failed", err);
    }
  }

  /**
   * Core owns normal calls when enabled; otherwise the legacy
   * self-managed path is used.
   */
  static void incomingRinging(Context context) {
    // When core Telecom owns normal calls, the self-managed account path below is skipped
    // entirely.
    if (CoreCallTelecom.useCore(false)) {
      NativeCallService.attachCoreIncoming(context);
      return;
    }
    // Make sure the account exists before reading its state.
    ensureRegistered(context);
    CallInvite invite = NativeCallService.pendingInvite;
    // Decision order is SDK level, then account state, then invite presence. For example, an
    // ENABLED account with no pending invite gives SKIP_NO_INVITE.
    RingDecision decision = ringDecision(
      Build.VERSION.SDK_INT,
      accountState(context),
      invite != null
    );
    if (decision != RingDecision.RING) {
      // Only the not-ready case is logged; the other skips return silently.
      if (decision == RingDecision.SKIP_NOT_READY) {
        // accountState is queried a second time just to build the log text.
        Log.i(
          "Phon8CallBridge",
          "call not surfaced to telecom: account state=" + accountState(context)
        );
      }
      return;
    }
    try {
      Bundle extras = new Bundle();
      // The sid travels in the extras and comes back in the ConnectionRequest, where
      // createConnection matches it against the live invite.
      extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context));
      extras.putString(EXTRA_CALL_SID, invite.getCallSid());
      // The caller is taken from NativeCallService first and falls back to the invite's From; no
      // address extra is added when both are empty.
      String caller = NativeCallService.callerNumber;
      if (caller == null || caller.isEmpty()) caller = invite.getFrom();
      if (caller != null && !caller.isEmpty()) {
        extras.putParcelable(
          TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
          Uri.parse("tel:" + Uri.encode(caller))
        );
      }
      // If this call is accepted, Telecom later asks the connection service, which is expected to
      // reach createConnection.
      telecom(context).addNewIncomingCall(handle(context), extras);
    } catch (SecurityException err) {
      // Account not enabled by the user (or not registered).
      Log.w("Phon8CallBridge", "addNewIncomingCall denied (account not enabled?)", err);
    } catch (Exception err) {
      Log.w("Phon8CallBridge", "addNewIncomingCall failed", err);
    }
  }

  /**
   * Adopt a connection Telecom created for our incoming call. Rejected when
   * the sid does not match the live invite.
   */
  static Phon8Connection createConnection(ConnectionRequest request) {
    // The sid can only be read when both the request and its extras exist.
    String requested = null;
    if (request != null && request.getExtras() != null) {
      requested = request.getExtras().getString(EXTRA_CALL_SID);
    }
    // A missing or empty sid is refused.
    if (requested == null || requested.isEmpty()) {
      Log.w("Phon8CallBridge", "createConnection rejected: sid mismatch");
      return null;
    }
    // A sid that is not the current NativeCallService call is refused, so a stale request cannot
    // adopt a newer call.
    if (!requested.equals(NativeCallService.callSid)) {
      Log.w("Phon8CallBridge", "createConnection rejected: sid mismatch");
      return null;
    }
    // An existing core session already owns this sid, so no legacy connection is created.
    if (CoreCallTelecom.get(requested) != null) return null;
    Phon8Connection connection = new Phon8Connection(requested);
    String number = NativeCallService.callerNumber;
    // request is non-null here, because a non-empty sid could only have come from its extras.
    if ((number == null || number.isEmpty()) && request.getAddress() != null) {
      // Fall back to the address Telecom was given.
      number = request.getAddress().getSchemeSpecificPart();
    }
    // Shows the caller number and the display name resolved from the pending invite.
    connection.present(number, NativeCallService.displayCaller(NativeCallService.pendingInvite));
    // Registered under the call sid so callConnected, callFinished and mirrorAudioRoute can find
    // it through NativeCallService.callSid.
    connections.put(requested, connection);
    return connection;
  }

  /** Telecom created one of our own outgoing calls. */
  static Phon8Connection createOutgoingConnection(Context context,
    ConnectionRequest request) {
    // The address is normalised from its full URI text. For example, "tel:%2B15550100" is decoded
    // to "+15550100" before the decision.
    Uri address = request == null ? null : request.getAddress();
    String number =
      normalizeOutgoingAddress(address == null ? null : address.toString());
    // Busy means either the host reports a call in flight or an outgoing operation already holds
    // the slot.
    OutgoingDecision decision = outgoingDecision(
      Build.VERSION.SDK_INT,
      accountState(context),
      host.callInFlight() || outgoing.get() != null,
      number
    );
    if (decision != OutgoingDecision.PLACE) {
      Log.w("Phon8CallBridge", "outgoing connection rejected: " + decision);
      return null;
    }
    // A random "OC-" key identifies the connection until the provider sid is known.
    String key = "OC-" + UUID.randomUUID().toString();
    Phon8Connection connection = new Phon8Connection(key);
    connection.presentOutgoing(number, null);
    // Registered before the start, so callbacks that fire during startOutgoing can find it.
    connections.put(key, connection);
    Bundle extras = request.getExtras();
    // Job extras are optional; a null bundle leaves both values null.
    String jobUuid =
      extras == null
      ? null
      : extras.getString("uk.co.pelnevan.phone.extra.JOB_UUID");
    String jobNumber =
      extras == null
      ? null
      : extras.getString("uk.co.pelnevan.phone.extra.JOB_NUMBER");
    // If the slot was taken between the decision and the start, the connection is unregistered and
    // Telecom receives null.
    if (!startOutgoing(context.getApplicationContext(), key, number, connection, jobUuid, jobNumber)) {
      connections.remove(key);
      return null;
    }
    return connection;
  }

  /** Start an outgoing call without a Telecom connection. */
  static void placeDirect(Context context, String number) {
    // Delegates with no job data; the next overload adds no caller ID.
    placeDirect(context, number, null, null);
  }

  static void placeDirect(Context context, String number,
                          String jobUuid, String jobNumber) {
    placeDirect(context, number, jobUuid, jobNumber, null);
  }

  static void placeDirect(Context context, String number,
                          String jobUuid, String jobNumber,
                          String callerId) {
    // Invalid numbers, or any call already in flight, make this return without feedback. An empty
    // normalised value covers every rejected format.
    String normalized = normalizeOutgoingAddress(number);
    if (normalized.isEmpty() || host.callInFlight()) return;
    // Direct calls have a null key and no Telecom connection, so the key becomes "" in
    // OutgoingOperation.
    startOutgoing(context == null ? null : context.getApplicationContext(), null, normalized, null,
      jobUuid, jobNumber, callerId);
  }

  static boolean startOutgoing(Context context, String key, String number,
                               Phon8Connection connection) {
    return startOutgoing(context, key, number, connection, null, null);
  }

  static boolean startOutgoing(Context context, String key, String number,
                               Phon8Connection connection,
                               String jobUuid, String jobNumber) {
    return startOutgoing(context, key, number, connection, jobUuid, jobNumber, null);
  }

  static boolean startOutgoing(Context context, String key, String number,
                               Phon8Connection connection,
                               String jobUuid, String jobNumber,
                               String callerId) {
    // Only the application context is kept on the operation; the context as passed is still
    // forwarded for Telecom and SDK use.
    Context appContext =
      context == null ? null : context.getApplicationContext();
    return beginOutgoing(
      new OutgoingOperation(key, number, connection, appContext),
      context,
      number,
      jobUuid,
      jobNumber,
      callerId,
      null
    );
  }

  /**
   * Starts a call from a request. The operationId doubles as the key, so disconnect and setMuted
   * can match it by key. Returns null when another call or operation already holds the slot.
   * Otherwise the start continues asynchronously and its outcome arrives through the started
   * future.
   */
  static OutgoingOperation startPhoneOutgoing(
    Context context,
    NativeOutgoingCalls.Request request,
    StartGuard startGuard,
    Consumer<OutgoingOperation> published
  ) {
    OutgoingOperation operation = new OutgoingOperation(
      request.operationId,
      request.to,
      null,
      context == null ? null : context.getApplicationContext(),
      request.operationId
    );
    operation.contactName = request.contactName;
    operation.startGuard = startGuard;
    // published runs synchronously, inside beginOutgoing, once the slot is claimed.
    return beginOutgoing(
      operation,
      context,
      request.to,
      request.jobUuid,
      request.jobNumber,
      request.callerId,
      published
    ) ? operation : null;
  }

  /**
   * Claims the slot, then chains the asynchronous start. It returns true once claimed; every later
   * failure is reported through host callbacks and the operation's futures, not this return value.
   */
  private static boolean beginOutgoing(OutgoingOperation operation, Context context,
                                       String number, String jobUuid,
                                       String jobNumber,
                                       String callerId,
                                       Consumer<OutgoingOperation> published) {
    operation.jobUuid = jobUuid;
    operation.jobNumber = jobNumber;
    // Both checks must pass. A busy host returns false before the compare-and-set, so the slot
    // stays untouched.
    if (host.callInFlight() || !outgoing.compareAndSet(null, operation)) return false;
    // Recorded so lookups and snapshots can still reach the operation after retire empties the
    // slot.
    lastOutgoing.set(operation);
    // Called before the audio lease is reserved, so the caller holds the operation before any
    // prepare completion can run.
    if (published != null) published.accept(operation);
    // The lease belongs to this operation; completeQuiet releases it, or ready() does when the
    // operation has gone stale.
    operation.audioLease = NativeCallAudio.reserve(operation);
    operation.audioLease.prepare(new NativeCallAudio.Completion() {
      @Override public void ready() {
        // Completion may arrive after cancellation or replacement. Only the lease is released
        // here, because the cancel path has already retired the operation.
        if (outgoing.get() != operation || operation.cancelled) {
          operation.audioLease.release();
          return;
        }
        // Whether core Telecom is used depends on whether a legacy Telecom connection exists;
        // pendingCoreOutgoing repeats the same test.
        if (CoreCallTelecom.useCore(operation.connection != null)) {
          // A distinct provider key per session; it becomes the interim call sid in callStarting.
          String providerKey = "core-out-" + UUID.randomUUID();
          operation.telecomSession = CoreCallTelecom.open(
            context,
            providerKey,
            number,
            operation.contactName == null ? number : operation.contactName,
            false,
            new CallTelecomSession.Remote() {
              @Override public CompletableFuture<Void> answer() {
                // An outgoing call can never be answered through Telecom.
                return CallTelecomSession.failure("An outgoing call cannot be answered.");
              }
              @Override public CompletableFuture<Void> disconnect(int reason) {
                // A system hang-up cancels the attempt. The returned future resolves once retire
                // has run.
                cancelOutgoing(operation);
                return operation.mediaQuiet;
              }
              @Override public CompletableFuture<Void> active() {
                // Activation succeeds only while this operation is live, uncancelled, owns the
                // shared call state and NativeCallService reports connected.
                if (outgoing.get() != operation || !operation.shared
                    || operation.cancelled
                    || NativeCallService.sharedCallOwner != operation
                    || !"connected".equals(NativeCallService.callState)) {
                  return CallTelecomSession.failure("The provider call is not active.");
                }
                return CompletableFuture.completedFuture(null);
              }
              @Override public CompletableFuture<Void> inactive() {
                // Holding is always refused.
                return CallTelecomSession.failure("This provider does not support holding calls.");
              }
              @Override public void mute(boolean muted) {
                // Mute changes from the system are kept separate from app mute; the effective mute
                // is their OR.
                if (outgoing.get() != operation) return;
                operation.systemMuted = muted;
                applyOutgoingMute(operation);
              }
            }
          );
          // The session can become ready on any thread, so the work is moved to the main executor.
          // Staleness is checked again there because a cancel may have raced the readiness.
          operation.telecomSession.ready.whenComplete((ignored, error) -> mainExecutor.execute(() -> {
            if (outgoing.get() != operation || operation.cancelled) return;
            if (error != null) {
              failBeforeProvider(operation, error);
              return;
            }
            // An incoming call that arrived meanwhile wins. This attempt is retired as ended with
            // cause LOCAL, the same cause used for cancellation.
            if (host.callInFlight()) {
              retire(operation, () -> host.callEnded(operation, DisconnectCause.LOCAL));
              return;
            }
            try {
              // callStarting may throw. Those exceptions, like session errors, fail the attempt
              // before the provider is contacted.
              host.callStarting(operation);
              operation.phase = "authorizing";
              startAfterAudio(operation, context, number, jobUuid, jobNumber, callerId);
            } catch (RuntimeException ex) {
              failBeforeProvider(operation, ex);
            }
          }));
        } else {
          // The legacy path first waits for any previous core Telecom audio to stop. This
          // continuation runs on whichever thread completes that future, and startAfterAudio then
          // moves to the worker.
          CoreCallTelecom.quietBeforeLegacy().whenComplete((ignored, error) -> {
            if (outgoing.get() != operation || operation.cancelled) return;
            if (error != null) {
              retire(operation, () -> host.callFailed(operation, "Previous Telecom audio has not stopped."));
              return;
            }
            operation.phase = "authorizing";
            startAfterAudio(operation, context, number, jobUuid, jobNumber, callerId);
          });
        }
      }
      @Override public void failed(String message) {
        // Lease preparation failed, so the start ends before any token is requested.
        failBeforeProvider(operation, new IllegalStateException(message));
      }
    });
    return true;
  }

  private static void startAfterAudio(OutgoingOperation operation, Context context,
                                      String number, String jobUuid, String jobNumber,
                                      String callerId) {
    // The blocking token fetch runs on the worker; the SDK connect is then posted back to the main
    // executor.
    workerExecutor.execute(() -> {
      // A completed mediaQuiet means retire has already run for this operation.
      if (operation.cancelled || outgoing.get() != operation
          || operation.mediaQuiet.isDone()) return;
      NativeBinding.VoiceTokenInfo token;
      try {
        // The guard is verified before and after the fetch, so a condition that changes during the
        // network wait still aborts the start.
        if (operation.startGuard != null) operation.startGuard.verify();
        token = tokenProvider.token(context, callerId);
        if (operation.startGuard != null) operation.startGuard.verify();
        // A requested caller ID must be echoed back by the token. For example, requesting
        // "+15550100" when the token authorises "+15550199" fails with invalid_caller_id.
        if (callerId != null && !callerId.isEmpty()
            && !callerId.equals(token.callerId)) {
          throw new NativeOutgoingCalls.ApiException(
            "invalid_caller_id",
            "The call service did not authorize the reviewed caller ID."
          );
        }
      } catch (Exception err) {
        Log.w("Phon8CallBridge", "voice token request failed", err);
        failBeforeProvider(operation, err);
        return;
      }
      // Parameters forwarded to the call: To, CallerId and the optional job fields.
      Map<String, String> params = new HashMap<>();
      params.put("To", number);
      // An explicit caller ID wins; otherwise the token's authorised caller ID is used.
      String callerNumber =
        callerId != null && !callerId.isEmpty() ? callerId : token.callerId;
      if (callerNumber == null || callerNumber.isEmpty()) {
        // Posted to the main executor so retire and the host callback run there, as on the other
        // start failures; the error is recorded so started and the snapshot carry it.
        mainExecutor.execute(() -> failBeforeProvider(operation, new NativeOutgoingCalls.ApiException(
          "invalid_caller_id",
          "No caller ID is available for this account. Set an outbound number or verified caller ID in phon8 settings."
        )));
        return;
      }
      params.put("CallerId", callerNumber);
      if (jobUuid != null) params.put("JobUuid", jobUuid);
      if (jobNumber != null) params.put("JobNumber", jobNumber);
      mainExecutor.execute(() -> {
        // This checks for a cancel that landed during the token fetch. If cancelOutgoing already
        // retired the operation, this retire finds the slot changed and does nothing.
        if (operation.cancelled) {
          retire(operation, () -> host.callEnded(operation, DisconnectCause.LOCAL));
          return;
        }
        if (host.callInFlight()) {
          retire(operation, () -> host.callEnded(operation, DisconnectCause.LOCAL));
          return;
        }
        try {
          if (operation.startGuard != null) operation.startGuard.verify();
          // Sets connecting under the same monitor that cancelOutgoing uses. A cancel either lands
          // first, and this returns, or sees connecting as true and leaves teardown to the code
          // after connect.
          synchronized (operation) {
            if (operation.cancelled || outgoing.get() != operation) return;
            operation.connecting = true;
          }
          OutboundCallHandle handle = connector.connect(
            context,
            token.token,
            params,
            new OutgoingListener() {
            // The first non-null handle wins. Listener events may fire before connect returns, so
            // the handle can be set here first.
            private void adopt(OutboundCallHandle actual) {
              if (actual != null && operation.handle == null) operation.handle = actual;
            }
            @Override public void onRinging(OutboundCallHandle actual) {
              // Ringing after retire is ignored.
              if (outgoing.get() != operation || operation.mediaQuiet.isDone()) return;
              adopt(actual);
              // A cancelled call keeps its ending phase.
              if (!operation.cancelled) operation.phase = "dialling";
            }
            @Override public void onConnected(OutboundCallHandle actual) {
              if (outgoing.get() != operation) return;
              adopt(actual);
              // A connect that arrives after cancellation is torn down. One that arrives while an
              // incoming call is in flight is marked cancelled and torn down too, so its later
              // retire reports cause LOCAL.
              if (operation.cancelled) safeDisconnect(operation, actual);
              else if (host.callInFlight()) {
                operation.cancelled = true;
                safeDisconnect(operation, actual);
              } else {
                try {
                  operation.phase = "connected";
                  host.callConnected(operation);
                } catch (RuntimeException ex) {
                  // If the host cannot publish the connection, the call is failed and torn down
                  // rather than left connected without an owner.
                  controlFailure(operation, ex);
                }
              }
            }
            @Override public void onConnectFailure(OutboundCallHandle actual, String message) {
              adopt(actual);
              // A user cancel records no error. The host then receives a null message, which ends
              // the legacy connection with cause LOCAL instead of ERROR.
              if (!operation.cancelled) {
                setError(operation, "call_failed", message == null
                  ? "The call could not be connected." : message);
              }
              retire(operation, () -> host.callFailed(
                operation,
                operation.cancelled ? null : message == null ? "The call could not be connected." : message
              ));
            }
            @Override public void onDisconnected(OutboundCallHandle actual) {
              adopt(actual);
              // Cause LOCAL is used for a cancelled call and REMOTE for a remote or normal end;
              // retire passes the same causes to the Telecom session.
              retire(operation, () -> host.callEnded(
                  operation, operation.cancelled ? DisconnectCause.LOCAL : DisconnectCause.REMOTE));
            }
            @Override public void onReconnecting(OutboundCallHandle actual) {
              // Reconnect events are ignored after cancellation, so the ending phase is not
              // overwritten.
              if (outgoing.get() != operation || operation.cancelled) return;
              operation.phase = "reconnecting";
              host.callState(operation, "reconnecting");
            }
            @Override public void onReconnected(OutboundCallHandle actual) {
              if (outgoing.get() != operation || operation.cancelled) return;
              operation.phase = "connected";
              host.callState(operation, "connected");
            }
          });
          // A null handle is treated as a refusal. The catch below fails the start unless a
          // listener callback has already adopted a handle.
          if (handle == null) {
            throw new IllegalStateException("The Voice SDK did not accept this call.");
          }
          // connecting is cleared under the monitor. If a listener callback already retired the
          // operation, the handle is not stored.
          synchronized (operation) {
            operation.connecting = false;
            if (outgoing.get() != operation || operation.mediaQuiet.isDone()) return;
            operation.handle = handle;
          }
          // Applies a mute that was requested while no handle existed yet.
          if (operation.appMuted || operation.systemMuted) applyOutgoingMute(operation);
          // If a cancel arrived during connect, teardown happens now, and the listener's
          // onDisconnected performs the retire.
          if (operation.cancelled) safeDisconnect(operation, handle);
          else if (outgoing.get() == operation && !operation.mediaQuiet.isDone()) {
            // The Voice SDK accepted the call; later transitions come from
            // the listener.
            if (!"connected".equals(operation.phase)) operation.phase = "dialling";
            // Tells anyone awaiting started that the SDK accepted the call; connection itself is
            // reported later by the listener.
            operation.started.complete(null);
          }
        } catch (Exception ex) {
          // With a handle, the call reached the provider, so controlFailure tears it down. Without
          // one, the start fails directly. If mediaQuiet is already done, the exception is
          // dropped.
          synchronized (operation) { operation.connecting = false; }
          if (operation.handle != null && !operation.mediaQuiet.isDone()) controlFailure(operation, ex);
          else if (!operation.mediaQuiet.isDone()) failBeforeProvider(operation, ex);
        }
      });
    });
  }

  private static void retire(OutgoingOperation operation, Runnable callback) {
    // Only the caller that empties the slot continues, which makes every ending path idempotent.
    if (!outgoing.compareAndSet(operation, null)) return;
    operation.phase = "ending";
    // Fails any unfinished start with the recorded error, or a default. For example, a cancel with
    // no error becomes call_cancelled, "Call cancelled.".
    if (!operation.started.isDone()) operation.started.completeExceptionally(
      new NativeOutgoingCalls.ApiException(
        operation.errorCode.isEmpty()
          ? (operation.cancelled ? "call_cancelled" : "call_failed")
          : operation.errorCode,
        operation.errorMessage.isEmpty()
          ? (operation.cancelled
            ? "Call cancelled."
            : "The native call ended before it could start.")
          : operation.errorMessage
      )
    );
    // The callback runs inside try, so mediaQuiet, the session finish and quiet still happen if
    // the host throws.
    try { callback.run(); }
    finally {
      operation.mediaQuiet.complete(null);
      // Cleared so no further verify can run against an ended attempt.
      operation.startGuard = null;
      // With a Telecom session, idle is published only after the session
      // has gone quiet.
      if (operation.telecomSession != null) {
        // Idle is published only once the session reports quiet, so a following call does not
        // start while its audio is still winding down.
        operation.telecomSession.finish(
            operation.cancelled ? DisconnectCause.LOCAL : DisconnectCause.REMOTE);
        operation.telecomSession.quiet.thenRun(() -> completeQuiet(operation));
      } else {
        completeQuiet(operation);
      }
    }
  }

  private static void completeQuiet(OutgoingOperation operation) {
    // Releases the lease, derives the final phase from whether an error was recorded, and notes
    // the terminal state. quiet completes last, so waiters see the final phase.
    if (operation.audioLease != null) operation.audioLease.release();
    operation.phase = operation.errorCode.isEmpty() ? "idle" : "failed";
    NativeOutgoingCalls.noteTerminal(operation);
    // Clears the last operation only if a newer one has not already replaced it.
    lastOutgoing.compareAndSet(operation, null);
    operation.quiet.complete(null);
  }

  private static void setError(OutgoingOperation operation, String code,
                               String message) {
    // The first error wins. For example, a teardown error after call_failed keeps call_failed.
    if (!operation.errorCode.isEmpty()) return;
    operation.errorCode = code;
    operation.errorMessage = message == null ? "The native call failed." : message;
  }

  private static void failBeforeProvider(OutgoingOperation operation, Throwable error) {
    // A cancel suppresses error recording. Otherwise any throwable is converted to an
    // ApiException, and started fails with it before retire, so retire's own completion finds
    // started already done.
    if (!operation.cancelled) {
      NativeOutgoingCalls.ApiException api = NativeOutgoingCalls.asError(error);
      setError(operation, api.code, api.getMessage());
      operation.started.completeExceptionally(api);
    }
    // A cancelled attempt passes a null message, so callFailed skips its log and ends the
    // connection with cause LOCAL.
    retire(operation, () -> host.callFailed(
      operation,
      operation.cancelled ? null : operation.errorMessage
    ));
  }

  private static void controlFailure(OutgoingOperation operation, Throwable error) {
    // Ignored once retired. Otherwise call_failed is recorded and started fails before teardown
    // begins.
    if (outgoing.get() != operation || operation.mediaQuiet.isDone()) return;
    setError(operation, "call_failed", error.getMessage());
    operation.started.completeExceptionally(new NativeOutgoingCalls.ApiException(
      operation.errorCode, operation.errorMessage
    ));
    // Tear the call down rather than leave it half started.
    cancelOutgoing(operation);
  }

  private static void safeDisconnect(OutgoingOperation operation, OutboundCallHandle handle) {
    // An SDK exception becomes a recorded error instead of propagating. Retire still waits for a
    // later listener callback.
    try { handle.disconnect(); }
    catch (RuntimeException cleanup) {
      setError(operation, "call_failed", "The Voice SDK could not confirm call teardown. Try ending the call again.");
    }
  }

  private static void applyOutgoingMute(OutgoingOperation operation) {
    // The effective mute is app mute OR system mute. For example, app false and system true gives
    // muted. Without a handle the value is only recorded, and it is applied once connect returns.
    operation.desiredMute = operation.appMuted || operation.systemMuted;
    if (operation.handle != null) operation.handle.mute(operation.desiredMute);
  }

  static void resetOutgoingForTests() {
    // Empties the slot directly, with no host callbacks. It finishes any session with cause LOCAL,
    // releases the lease, fails started and completes quiet so waiters do not hang.
    OutgoingOperation operation = outgoing.getAndSet(null);
    if (operation != null && operation.telecomSession != null) {
      operation.telecomSession.finish(DisconnectCause.LOCAL);
    }
    if (operation != null && operation.audioLease != null) {
      operation.audioLease.release();
    }
    if (operation != null) {
      operation.started.completeExceptionally(new NativeOutgoingCalls.ApiException(
        "call_cancelled",
        "Call cancelled."
      ));
      operation.quiet.complete(null);
    }
    lastOutgoing.set(null);
  }

  /** Cancel the outgoing call whose key matches. */
  private static boolean cancelOutgoing(String key) {
    // Matches the key only, not the provider sid or operationId.
    OutgoingOperation operation = outgoing.get();
    return operation != null && operation.key.equals(key) && cancelOutgoing(operation);
  }

  private static boolean cancelOutgoing(OutgoingOperation operation) {
    // cancelled, handle and connecting are read under the operation monitor so this pairs
    // consistently with the connect steps.
    if (outgoing.get() != operation) return false;
    OutboundCallHandle handle;
    boolean connecting;
    synchronized (operation) {
      operation.cancelled = true;
      handle = operation.handle;
      connecting = operation.connecting;
    }
    // The phase turns to ending immediately, even before teardown is confirmed.
    operation.phase = "ending";
    // With a handle, teardown waits for the listener to retire. While connecting, the code after
    // connect disconnects. With neither, the operation is retired now with cause LOCAL. This returns
    // true whenever the operation was live, even if disconnect failed.
    if (handle != null) safeDisconnect(operation, handle);
    else if (!connecting) retire(operation, () -> host.callEnded(operation, DisconnectCause.LOCAL));
    return true;
  }

  static boolean hasOutgoingCall() {
    return outgoing.get() != null;
  }

  /** Whether the live outgoing operation uses core Telecom. */
  static boolean pendingCoreOutgoing() {
    // Re-evaluates the core choice with the same argument used when the session was opened.
    OutgoingOperation operation = outgoing.get();
    return operation != null && CoreCallTelecom.useCore(operation.connection != null);
  }

  /** Operation id of the current or not yet quiet last outgoing call, or empty. */
  static String routeOperationId() {
    // Falls back to the last operation until it is quiet. For example, right after retire and
    // before session quiet, the old id is still returned; after quiet it returns "".
    OutgoingOperation operation = outgoing.get();
    if (operation == null) operation = lastOutgoing.get();
    return operation == null || operation.quiet.isDone()
      ? ""
      : operation.operationId;
  }

  /** Look up the current or not yet quiet last outgoing call by operation id. */
  static OutgoingOperation outgoingByOperation(String operationId) {
    // A live operation matches whether or not it is quiet; the last operation matches only while
    // it is not yet quiet.
    OutgoingOperation operation = outgoing.get();
    if (operation != null && operation.operationId.equals(operationId)) return operation;
    operation = lastOutgoing.get();
    if (operation != null && operation.operationId.equals(operationId) && !operation.quiet.isDone()) {
      return operation;
    }
    return null;
  }

  static void cancelOperation(OutgoingOperation operation) {
    cancelOutgoing(operation);
  }

  static boolean muteOperation(String operationId, boolean muted) {
    OutgoingOperation operation = outgoing.get();
    // Only operationId is compared. A null or empty operationId targets whatever operation is
    // live, and returns false when none is.
    if (operation == null
        || operationId != null && !operationId.isEmpty()
        && !operation.operationId.equals(operationId)) return false;
    boolean previous = operation.appMuted;
    operation.appMuted = muted;
    try { applyOutgoingMute(operation); return true; }
    catch (RuntimeException applyFailure) {
      // App mute is rolled back when the SDK refuses, so the snapshot keeps the previous value
      // before the error is raised.
      operation.appMuted = previous;
      throw new NativeOutgoingCalls.ApiException(
        "mute_failed",
        "The Voice SDK could not change this call's mute state."
      );
    }
  }

  /** Add the outgoing call fields to a call state snapshot. */
  static void addOutgoingSnapshot(JSObject object) {
    // Writes incoming or idle defaults first. For example, state "ringing" gives direction
    // "incoming" and phase "ringing"; the outgoing fields overwrite these only when the checks
    // below pass.
    object.put("outgoingProtocol", 1)
      .put("outgoingActorProtocol", 1)
      .put("direction", "idle".equals(object.optString("state")) ? "none" : "incoming")
      .put("operationId", "")
      .put("phase", "idle".equals(object.optString("state")) ? "idle" : object.optString("state"))
      .put("errorCode", "").put("errorMessage", "");
    OutgoingOperation operation = outgoing.get();
    if (operation == null) operation = lastOutgoing.get();
    // Returns early when there is no operation, when it is quiet with no error, when an incoming
    // invite is pending, or when another owner holds the shared call state.
    if (operation == null || operation.quiet.isDone() && operation.errorCode.isEmpty()
        || NativeCallService.pendingInvite != null
        || NativeCallService.sharedCallOwner != null
        && NativeCallService.sharedCallOwner != operation) return;

    object
      .put("direction", "outgoing")
      .put("operationId", operation.operationId)
      .put("phase", operation.phase)
      .put("telecomOwner", operation.connection != null
        ? "legacy-managed"
        : CoreCallTelecom.useCore(false) ? "core" : "legacy-native");
    // While not quiet, connected and reconnecting pass through and every other phase reports
    // connecting. For example, "authorizing" reports "connecting".
    if (!operation.quiet.isDone()) object.put("state",
        "connected".equals(operation.phase) ? "connected"
        : "reconnecting".equals(operation.phase) ? "reconnecting" : "connecting");
    else object.put("state", "idle");
    object
      .put("callSid", operation.publicSid())
      .put("parentCallSid", "")
      .put("caller", operation.number)
      .put("muted", operation.appMuted || operation.systemMuted)
      .put("appMuted", operation.appMuted)
      .put("systemMuted", operation.systemMuted)
      .put("errorCode", operation.errorCode)
      .put("errorMessage", operation.errorMessage);
    if (operation.contactName != null) object.put("contactName", operation.contactName);
    if (operation.jobUuid != null) object.put("jobUuid", operation.jobUuid);
    if (operation.jobNumber != null) object.put("jobNumber", operation.jobNumber);
  }

  /**
   * Cancel any outgoing attempt so an incoming call can take over; the
   * returned future completes once it is quiet.
   */
  static CompletableFuture<Void> quietOutgoingForIncoming() {
    OutgoingOperation operation = outgoing.get();
    // With nothing outgoing, an incoming call can take over at once.
    if (operation == null) return CompletableFuture.completedFuture(null);
    cancelOutgoing(operation);
    // The session's quiet follows the media ending, so it is returned when present; otherwise
    // mediaQuiet marks the end of retire.
    return operation.telecomSession == null
      ? operation.mediaQuiet
      : operation.telecomSession.quiet;
  }

  /** Adapt Twilio's listener without exposing the SDK to command state. */
  private static OutboundCallHandle twilioConnect(
    Context context,
    String accessToken,
    Map<String, String> options,
    OutgoingListener listener
  ) {
    // SDK callbacks can fire before Voice.connect returns. Until then, wrap builds a fresh handle
    // around the callback's Call; afterwards every callback receives the same handle object.
    AtomicReference<OutboundCallHandle> current = new AtomicReference<>();
    Function<Call, OutboundCallHandle> wrap =
      call -> {
        OutboundCallHandle known = current.get();
        return known != null ? known : new TwilioOutboundHandle(call);
      };
    Call call = Voice.connect(
      context,
      new ConnectOptions.Builder(accessToken).params(options).build(),
      new Call.Listener() {
      @Override public void onConnected(Call connected) {
        listener.onConnected(wrap.apply(connected));
      }
      @Override public void onRinging(Call ringing) {
        listener.onRinging(wrap.apply(ringing));
      }
      @Override public void onConnectFailure(Call failed, CallException error) {
        // Only the failure message is passed on; disconnect and reconnecting errors are not
        // forwarded.
        listener.onConnectFailure(
          wrap.apply(failed),
          error == null ? null : error.getMessage()
        );
      }
      @Override public void onDisconnected(Call disconnected, CallException error) {
        listener.onDisconnected(wrap.apply(disconnected));
      }
      @Override public void onReconnecting(Call reconnecting, CallException error) {
        listener.onReconnecting(wrap.apply(reconnecting));
      }
      @Override public void onReconnected(Call reconnected) {
        listener.onReconnected(wrap.apply(reconnected));
      }
      // Quality warnings are received but not acted on.
      @Override public void onCallQualityWarningsChanged(
        Call quality,
        Set<Call.CallQualityWarning> warnings,
        Set<Call.CallQualityWarning> resolved
      ) {
      }
    });
    TwilioOutboundHandle handle = new TwilioOutboundHandle(call);
    // Stored so later callbacks reuse this handle rather than wrapping again.
    current.set(handle);
    return handle;
  }

  private static final class TwilioOutboundHandle implements OutboundCallHandle {
    private final Call call;
    TwilioOutboundHandle(Call call) { this.call = call; }
    @Override public String sid() {
      // A null SDK sid becomes "", so OutgoingOperation.sid falls back to its key.
      String value = call.getSid();
      return value == null ? "" : value;
    }
    @Override public void disconnect() { call.disconnect(); }
    @Override public void mute(boolean muted) { call.mute(muted); }
    @Override public Call raw() { return call; }
  }

  /** JS answer for the pending incoming call. */
  static boolean answer(String callSid) {
    // The context comes from the call service and falls back to the connection service. Answering
    // needs a pending invite with the same sid and NativeCallService's consent.
    if (callSid == null) return false;
    Context context = NativeCallService.appContext;
    if (context == null) context = Phon8ConnectionService.instance;
    CallInvite invite = NativeCallService.pendingInvite;
    if (context == null || invite == null || !invite.getCallSid().equals(callSid)
        || !NativeCallService.canAnswerIncoming(context, callSid)) return false;
    try {
      // A missing microphone permission starts the permission flow and returns false, because the
      // answer has not started yet. Runtime failures also return false.
      if (!incomingAnswerHost.microphoneAllowed(context)) {
        incomingAnswerHost.permission(context, invite);
        return false;
      }
      incomingAnswerHost.start(context, invite);
      return true;
    } catch (RuntimeException err) {
      return false;
    }
  }

  static void reject(String callSid) {
    // Uses the same context fallback and acts only on the pending invite with the matching sid,
    // rejecting it and then dismissing its notification.
    if (callSid == null || NativeCallService.pendingInvite == null) return;
    Context context = NativeCallService.appContext;
    if (context == null) context = Phon8ConnectionService.instance;
    if (context == null) return;
    if (!NativeCallService.pendingInvite.getCallSid().equals(callSid)) return;
    NativeCallService.pendingInvite.reject(context);
    NativeCallService.dismissIncoming(context, callSid);
  }

  /** Hang up: outgoing attempt, live call, or ringing invite. */
  static void disconnect(String callSid) {
    if (callSid == null) return;
    // Checked in order: a live outgoing match on key, session key or provider sid; then the active
    // call by NativeCallService.callSid; then an outgoing key match again; and finally a pending
    // invite.
    OutgoingOperation operation = outgoing.get();
    if (operation != null && (callSid.equals(operation.key)
      || operation.telecomSession != null && callSid.equals(operation.telecomSession.key)
      || callSid.equals(operation.sid()))) {
      cancelOutgoing(operation);
      return;
    }
    if (NativeCallService.activeCall != null && callSid.equals(NativeCallService.callSid)) {
      NativeCallService.activeCall.disconnect();
      return;
    }
    // Only when nothing outgoing matches does this fall through to rejecting a pending invite with
    // this sid.
    if (cancelOutgoing(callSid)) return;
    reject(callSid);
  }

  /**
   * Mute the call with the given sid; a mute for a call we do not own is
   * ignored.
   */
  static void setMuted(String callSid, boolean muted) {
    if (callSid == null) return;
    // An outgoing match on key, provider sid or operationId is recorded as a system mute and
    // combined with app mute.
    OutgoingOperation operation = outgoing.get();
    if (operation != null && (callSid.equals(operation.key)
        || callSid.equals(operation.sid()) || callSid.equals(operation.operationId))) {
      operation.systemMuted = muted;
      applyOutgoingMute(operation);
      return;
    }
    if (NativeCallService.activeCall != null && callSid.equals(NativeCallService.callSid)) {
      // SDK mute failures on the active call are swallowed.
      try {
        NativeCallService.activeCall.mute(muted);
      } catch (Exception ignored) {
        // Mute failures are ignored.
      }
      return;
    }
    // Re-reads the slot. An operation with this key has its handle muted directly, without
    // recording the mute state.
    OutgoingOperation pending = outgoing.get();
    if (pending != null && callSid.equals(pending.key)) {
      OutboundCallHandle handle = pending.handle;
      if (handle != null) {
        try { handle.mute(muted); }
        catch (Exception ignored) {
          // Mute failures are ignored.
        }
      }
    }
  }

  /**
   * Mark the live call connected in Telecom; if the core session refuses,
   * the call is disconnected.
   */
  static void callConnected() {
    // A core session is told the call is connected, and the call is disconnected if the session
    // refuses. Without one, the legacy connection is marked active.
    CallTelecomSession session = CoreCallTelecom.get(NativeCallService.callSid);
    if (session != null) {
      session.connected().whenComplete((ignored, failure) -> {
        if (failure != null) disconnect(NativeCallService.callSid);
      });
    } else mark(NativeCallService.callSid, true);
  }

  /** Drop the registry entry for a finished connection. */
  static void callFinished(int disconnectCauseCode) {
    // Finishes the core session and any legacy connection with the same cause code. Removing the
    // entry stops later route and mark lookups for this sid.
    CallTelecomSession session = CoreCallTelecom.get(NativeCallService.callSid);
    if (session != null) session.finish(disconnectCauseCode);
    Phon8Connection conn = connections.remove(NativeCallService.callSid);
    if (conn != null) conn.end(disconnectCauseCode);
  }

  static void recordAudioState(String sid, String state) {
    // Reports for a sid other than the current call are ignored.
    if (sid == null || !sid.equals(NativeCallService.callSid)) return;
    lastAudioState = state;
  }

  /** Route transitions reported by Telecom; kept for diagnostics. */
  static void recordEndpoint(String sid, String endpoint) {
    // Same sid filter as recordAudioState.
    if (sid == null || !sid.equals(NativeCallService.callSid)) return;
    lastEndpoint = endpoint;
  }

  /**
   * Mirror the chosen audio route onto the current call's Telecom
   * connection (API 29+). Unknown routes and calls without a connection
   * are ignored.
   */
  static void mirrorAudioRoute(String kind) {
    // Only the four named routes map. For example, "Speakerphone" becomes ROUTE_SPEAKER, while
    // null or any other name returns without change.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    int route;
    switch (kind == null ? "" : kind) {
      case "BluetoothHeadset":
        route = CallAudioState.ROUTE_BLUETOOTH;
        break;
      case "Speakerphone":
        route = CallAudioState.ROUTE_SPEAKER;
        break;
      case "WiredHeadset":
        route = CallAudioState.ROUTE_WIRED_HEADSET;
        break;
      case "Earpiece":
        route = CallAudioState.ROUTE_EARPIECE;
        break;
      default:
        return;
    }
    // Only a legacy connection registered under the current sid is updated; core sessions are not
    // touched here.
    Phon8Connection connection = connections.get(NativeCallService.callSid);
    if (connection != null) {
      try { connection.setAudioRoute(route); } catch (Exception ignored) {
        // Connection may already be destroyed; the route is only mirrored.
      }
    }
  }

  private static void mark(String callSid, boolean active) {
    Phon8Connection conn = callSid == null ? null : connections.get(callSid);
    // Marking inactive is a no-op; only activation is forwarded.
    if (conn == null || !active) return;
    conn.markActive();
  }

  /** Remove the live binding without public-state authority. */
  static void forget(String callSid) {
    // Only drops the registry entry; the connection itself is not ended.
    if (callSid != null) connections.remove(callSid);
  }

  /**
   * Map an assistant action to the router route to open, or null for an
   * unknown action.
   */
  static String assistantPlan(String action, String name, String number,
                              String message, String query) {
    // For example, a call action with name "Sam" and number "555" gives
    // "/?assistant=call&to=555&name=Sam". An unknown action returns null.
    if ("uk.co.pelnevan.phone.action.ASSISTANT_CALL".equals(action)) {
      return assistantPath("call", name, number, null);
    }
    if ("uk.co.pelnevan.phone.action.ASSISTANT_MESSAGE".equals(action)) {
      return assistantPath("message", name, number, message);
    }
    if ("uk.co.pelnevan.phone.action.ASSISTANT_OPEN".equals(action)) {
      String phrase = query == null ? "" : query.toLowerCase(Locale.ROOT);
      // Keywords are checked in order. For example, "call about the job" opens job routes because
      // the job check comes first. Matching is case-insensitive, and a query with no match opens
      // "/".
      if (phrase.contains("schedul") || phrase.contains("job") || phrase.contains("book")) {
        return "/?view=job-routes";
      }
      if (phrase.contains("call")) return "/?view=calls";
      if (phrase.contains("message") || phrase.contains("text")) return "/?view=messages";
      return "/";
    }
    return null;
  }

  /** phon8 router path with safe query encoding for the assistant launcher. */
  static String assistantPath(String intent, String name,
                              String number, String message) {
    // Blank values are omitted, the rest are trimmed and encoded, and the fixed order is to, name,
    // text.
    StringBuilder out = new StringBuilder("/?assistant=").append(intent);
    if (number != null && !number.trim().isEmpty()) {
      out.append("&to=").append(urlEncode(number.trim()));
    }
    if (name != null && !name.trim().isEmpty()) {
      out.append("&name=").append(urlEncode(name.trim()));
    }
    if (message != null && !message.trim().isEmpty()) {
      out.append("&text=").append(urlEncode(message.trim()));
    }
    return out.toString();
  }

  /** Query-safe UTF-8 percent encoding for the assistant launcher URI. */
  static String urlEncode(String value) {
    // Keeps only the RFC 3986 unreserved characters and percent-encodes every other UTF-8 byte in
    // uppercase hex. For example, "+1 5" becomes "%2B1%205", and "é" (bytes C3 A9) becomes
    // "%C3%A9".
    StringBuilder out = new StringBuilder();
    for (byte one : value.getBytes(StandardCharsets.UTF_8)) {
      // Java bytes are signed, so masking maps them into 0–255. For example, -61 becomes 195
      // (0xC3).
      int code = one & 0xFF;
      boolean safe = (code >= 'A' && code <= 'Z')
        || (code >= 'a' && code <= 'z')
        || (code >= '0' && code <= '9')
        || code == '-' || code == '_' || code == '.' || code == '~';
      if (safe) out.append((char) code);
      else out.append('%')
        .append(Character.toUpperCase(Character.forDigit((code >> 4) & 0xF, 16)))
        .append(Character.toUpperCase(Character.forDigit(code & 0xF, 16)));
    }
    return out.toString();
  }

  /** Flat status object for call diagnostics. */
  static JSObject diagnostics(Context context) {
    // Any exception stops filling, and the partly filled object is still returned.
    JSObject out = new JSObject();
    try {
      AccountState state = accountState(context);
      out.put("supported", supported());
      out.put("accountState", state.name().toLowerCase(Locale.ROOT));
      out.put("activeConnections", connections.size());
      out.put("lastAudioState", lastAudioState);
      out.put("lastEndpoint", lastEndpoint);
      out.put("outgoingSupported", supported());
      // Outgoing is reported ready only when the account is ENABLED.
      out.put("outgoingReady", supported() && state == AccountState.ENABLED);
      out.put("normalCallOwner", CoreCallTelecom.useCore(false) ? "jetpack-core" : "legacy-managed");
      out.put("legacyExternalAccountPreserved", true);
      out.put("coreActive", CoreCallTelecom.current() != null);
    } catch (Exception err) {
      // The partially filled object is still returned to the caller.
    }
    return out;
  }

  static boolean supported() {
    // Always true, so accountState never returns UNSUPPORTED and the supported() guards never
    // short-circuit.
    return true;
  }

  enum AccountState { UNSUPPORTED, NOT_REGISTERED, DISABLED, ENABLED, ERROR }

  /** Routing verdict for one incoming ring. */
  enum RingDecision { RING, SKIP_UNSUPPORTED, SKIP_NOT_READY, SKIP_NO_INVITE }

  static RingDecision ringDecision(int sdk, AccountState state, boolean hasInvite) {
    // Pure decision, checked in order. For example, SDK 22 gives SKIP_UNSUPPORTED whatever the
    // account state.
    if (sdk < Build.VERSION_CODES.M) return RingDecision.SKIP_UNSUPPORTED;
    if (state != AccountState.ENABLED) return RingDecision.SKIP_NOT_READY;
    if (!hasInvite) return RingDecision.SKIP_NO_INVITE;
    return RingDecision.RING;
  }

  /**
   * Seam over the SDK call. raw exposes the underlying Call so callConnected can publish it as
   * NativeCallService.activeCall.
   */
  interface OutboundCallHandle {
    String sid();
    void disconnect();
    void mute(boolean muted);
    Call raw();
  }

  /**
   * Must return the handle for the accepted call, or null to refuse it; listener events may arrive
   * before it returns.
   */
  interface OutgoingConnector {
    OutboundCallHandle connect(
      Context context,
      String token,
      Map<String, String> params,
      OutgoingListener listener
    );
  }

  /**
   * Each event carries the handle the connector produced, or one wrapping the same SDK call.
   */
  interface OutgoingListener {
    void onRinging(OutboundCallHandle call);
    void onConnected(OutboundCallHandle call);
    void onConnectFailure(OutboundCallHandle call, String message);
    void onDisconnected(OutboundCallHandle call);
    void onReconnecting(OutboundCallHandle call);
    void onReconnected(OutboundCallHandle call);
  }

  /** Checks run around the provider start; throws to abort it. */
  interface StartGuard {
    /**
     * Throwing fails the start; it is called before and after the token fetch and again before
     * connect.
     */
    void verify() throws Exception;
  }

  /**
   * callInFlight gates every start and is rechecked before connect; the remaining methods receive
   * lifecycle transitions for the operation.
   */
  interface OutgoingHost {
    boolean callInFlight();
    default void callStarting(OutgoingOperation operation) {}
    void callConnected(OutgoingOperation operation);
    void callEnded(OutgoingOperation operation, int disconnectCauseCode);
    void callFailed(OutgoingOperation operation, String message);
    void callState(OutgoingOperation operation, String state);
  }

  interface TokenProvider {
    NativeBinding.VoiceTokenInfo token(Context context) throws Exception;
    /**
     * By default the caller ID is ignored and a plain token is requested.
     */
    default NativeBinding.VoiceTokenInfo token(Context context, String callerId)
    throws Exception {
      return token(context);
    }
  }

  /** Production owner adapter. */
  static final class AndroidOutgoingHost implements OutgoingHost {
    @Override public boolean callInFlight() {
      // Either a connected call or a ringing invite counts as busy.
      return NativeCallService.activeCall != null
        || NativeCallService.pendingInvite != null;
    }
    @Override public void callStarting(OutgoingOperation operation) {
      // Only core-session calls take over the shared state early. They use the session key as the
      // call sid until the provider reports one, and enter the foreground as connecting.
      if (operation.telecomSession == null) return;
      operation.shared = true;
      NativeCallService.sharedCallOwner = operation;
      NativeCallService.callSid = operation.telecomSession.key;
      NativeCallService.callerNumber = operation.number;
      NativeCallService.setCallState("connecting");
      NativeCallService.ensureCoreForeground(
        operation.appContext,
        operation.telecomSession
      );
    }
    @Override public void callConnected(OutgoingOperation operation) {
      String actualSid = operation.sid();
      OutboundCallHandle handle = operation.handle;
      // Publishes the raw SDK call and the provider sid, then claims the shared state.
      if (handle != null && handle.raw() != null) {
        NativeCallService.activeCall = handle.raw();
      }
      NativeCallService.callSid = actualSid;
      NativeCallService.setCallState("connected");
      operation.shared = true;
      NativeCallService.sharedCallOwner = operation;
      Context context = operation.appContext != null
        ? operation.appContext
        : NativeCallService.appContext;
      // A core session is bound to the provider sid and cancels the call if it refuses. Without a
      // session, audio routing is activated directly.
      if (operation.telecomSession != null) {
        CoreCallTelecom.bind(operation.telecomSession, actualSid);
        operation.telecomSession.connected().whenComplete((ignored, failure) -> {
          if (failure != null) cancelOutgoing(operation);
        });
      } else if (context != null) {
        NativeAudioRouting.activate(context);
      }
      // Re-keys the legacy connection from its "OC-" key to the provider sid, so lookups through
      // NativeCallService.callSid find it.
      if (operation.connection != null) {
        Phon8Connection connection = connections.remove(operation.key);
        if (connection != null) {
          connections.put(actualSid, connection);
          connection.markActive();
        }
      }
      // Starts NativeCallService in outgoing mode, as a foreground service on API 26+.
      if (context != null) {
        Intent service = new Intent(context, NativeCallService.class)
          .setAction(NativeCallService.ACTION_OUTGOING_FOREGROUND)
          .putExtra("number", operation.number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
        else context.startService(service);
      }
    }
    @Override public void callEnded(OutgoingOperation operation, int disconnectCauseCode) {
      OutboundCallHandle handle = operation.handle;
      // Only the operation that owns the shared native call state may clear it.
      if (operation.shared && NativeCallService.sharedCallOwner == operation
          && (NativeCallService.activeCall == null
          || (handle != null && NativeCallService.activeCall == handle.raw()))) {
        operation.shared = false;
        NativeCallService.sharedCallOwner = null;
        NativeCallService.activeCall = null;
        NativeCallService.clearCallState();
        NativeAudioRouting.deactivate();
        NativeAudioRouting.releaseIfIdle();
        Context context = operation.appContext != null
          ? operation.appContext
          : NativeCallService.appContext;
        if (context != null)
          context.stopService(new Intent(context, NativeCallService.class));
      }
      // The connection is found under its original key, or under the provider sid it was re-keyed
      // to in callConnected.
      Phon8Connection connection = operation.key.isEmpty()
        ? null
        : connections.remove(operation.key);
      String actual = operation.sid();
      if (connection == null && !actual.isEmpty() && !actual.equals(operation.key)) {
        connection = connections.remove(actual);
      }
      if (connection != null) connection.end(disconnectCauseCode);
    }
    @Override public void callFailed(OutgoingOperation operation, String message) {
      if (message != null) Log.w("Phon8CallBridge", "outgoing call failed: " + message);
      // A call that had claimed shared state is ended with cause ERROR first. That can already remove
      // its connection, leaving nothing for the lookup below.
      if (operation.shared) callEnded(operation, DisconnectCause.ERROR);
      Phon8Connection connection = operation.key.isEmpty()
        ? null
        : connections.remove(operation.key);
      // Cause LOCAL when the message is null, meaning cancelled; ERROR for a real failure.
      if (connection != null) connection.end(
        message == null ? DisconnectCause.LOCAL : DisconnectCause.ERROR
      );
    }
    @Override public void callState(OutgoingOperation operation, String state) {
      NativeCallService.setCallState(state);
    }
  }

  /** Launch decision for a Telecom-created outgoing call. */
  enum OutgoingDecision {
    PLACE,
    SKIP_UNSUPPORTED,
    SKIP_NOT_READY,
    SKIP_BUSY,
    SKIP_BAD_NUMBER
  }

  static OutgoingDecision outgoingDecision(
    int sdk, AccountState state, boolean callInFlight, String normalizedNumber
  ) {
    // Checked in order. For example, ENABLED, not busy and an empty number gives SKIP_BAD_NUMBER.
    if (sdk < Build.VERSION_CODES.M) return OutgoingDecision.SKIP_UNSUPPORTED;
    if (state != AccountState.ENABLED) return OutgoingDecision.SKIP_NOT_READY;
    if (callInFlight) return OutgoingDecision.SKIP_BUSY;
    if (normalizedNumber == null || normalizedNumber.isEmpty()) return OutgoingDecision.SKIP_BAD_NUMBER;
    return OutgoingDecision.PLACE;
  }

  /** Canonicalise tel:/dialer values without calling the phone application. */
  static String normalizeOutgoingAddress(String raw) {
    // Accepts only tel: values or values with no scheme; voicemail: and every other scheme give
    // "". The part after the scheme is percent-decoded before cleaning.
    if (raw == null) return "";
    String value = raw.trim();
    int colon = value.indexOf(':');
    if (colon >= 0) {
      String kind = value.substring(0, colon).toLowerCase(Locale.ROOT);
      if ("voicemail".equals(kind)) return "";
      if (!"tel".equals(kind)) return "";
      value = percentDecode(value.substring(colon + 1));
    }
    StringBuilder clean = new StringBuilder();
    // Example: "tel:%2B1%20555-0100p12" decodes to "+1 555-0100p12", which cleans to
    // "+15550100,12".
    for (int index = 0; index < value.length(); index++) {
      char one = value.charAt(index);
      if (one >= '0' && one <= '9') clean.append(one);
      else if (one == '+') {
        // '+' is allowed only as the first kept character. For example, "12+3" gives "".
        if (clean.length() != 0) return "";
        clean.append(one);
      } else if (one == '*' || one == '#' || one == ',' || one == ';') clean.append(one);
      else if (one == 'p' || one == 'P') clean.append(',');
      else if (one == 'w' || one == 'W') clean.append(';');
      else if (one == ' ' || one == '-' || one == '(' || one == ')'
          || one == '.' || one == '/') {
        // Visual separators are dropped.
      }
      else return "";
    }
    String normalized = clean.toString();
    // After cleaning, the result must be 2 to 40 characters. For example, "5" gives "".
    return normalized.length() >= 2 && normalized.length() <= 40 ? normalized : "";
  }

  private static String percentDecode(String value) {
    // Decodes each valid %XX into one char holding that byte value, with no multi-byte UTF-8
    // decoding; a malformed sequence such as "%G1" is kept as written.
    if (value.indexOf('%') < 0) return value;
    StringBuilder decoded = new StringBuilder(value.length());
    for (int index = 0; index < value.length(); index++) {
      char one = value.charAt(index);
      if (one == '%' && index + 2 < value.length()) {
        int high = Character.digit(value.charAt(index + 1), 16);
        int low = Character.digit(value.charAt(index + 2), 16);
        if (high >= 0 && low >= 0) {
          // For example, "%2B" gives high 2 and low 11, so (2 << 4) + 11 = 43, which is '+'.
          decoded.append((char) ((high << 4) + low));
          index += 2;
          continue;
        }
      }
      decoded.append(one);
    }
    return decoded.toString();
  }
}
