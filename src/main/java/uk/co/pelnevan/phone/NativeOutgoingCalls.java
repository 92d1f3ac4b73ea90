/*
 * Outgoing calls asked for by the web layer and the car assistant. A Request names the number, an
 * optional reviewed caller ID, job details and the paired device it is meant for; preflight checks
 * those fields and that the request names the device paired in NativeBinding, and start hands the
 * request to Phon8CallBridge, which re-runs preflight around the token fetch and the connect. The
 * start future gives a Receipt once the Voice SDK accepted the call, or fails with an ApiException
 * once the operation is quiet. cancel ends a live operation by its id. The last operation that
 * ended with an error is kept for the call snapshot until another one ends. Binding and
 * fingerprint identify the stored credentials for NativeBinding's voice token cache without
 * keeping the secret itself.
 */
package uk.co.pelnevan.phone;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class NativeOutgoingCalls {
  /**
   * The last operation that ended with an error code, or null once a later operation ended
   * without one.
   */
  private static final AtomicReference<Phon8CallBridge.OutgoingOperation> lastFailure =
      new AtomicReference<>();

  private NativeOutgoingCalls() {}

  /**
   * One call as asked for. The number is normalised on the way in (an unusable one becomes "");
   * the other fields are kept as given, and null means not given.
   */
  static final class Request {
    final String operationId;
    final String to;
    final String callerId;
    final String jobUuid;
    final String jobNumber;
    final String contactName;
    final String accountUUID;
    final String deviceId;
    final String staffUuid;

    Request(String operationId, String to, String callerId, String jobUuid, String jobNumber,
        String contactName, String accountUUID, String deviceId, String staffUuid) {
      this.operationId = operationId == null ? "" : operationId;
      this.to = Phon8CallBridge.normalizeOutgoingAddress(to);
      this.callerId = callerId;
      this.jobUuid = jobUuid;
      this.jobNumber = jobNumber;
      this.contactName = contactName;
      this.accountUUID = accountUUID;
      this.deviceId = deviceId;
      this.staffUuid = staffUuid;
    }
  }

  /** What startOutgoing resolves with once the Voice SDK accepted the call. */
  static final class Receipt {
    final String operationId;
    final String callSid;
    final String phase;
    final String caller;

    Receipt(Phon8CallBridge.OutgoingOperation operation) {
      operationId = operation.operationId;
      callSid = operation.publicSid();
      phase = operation.phase;
      caller = operation.number;
    }

    JSObject json() {
      return new JSObject()
          .put("operationId", operationId)
          .put("callSid", callSid)
          .put("direction", "outgoing")
          .put("phase", phase)
          .put("state", "connected".equals(phase) ? "connected" : "connecting")
          .put("caller", caller);
    }
  }

  /**
   * A failure with a machine-readable code for the web layer. quiet marks a cancel: nothing went
   * wrong that the user has to be told about.
   */
  static final class ApiException extends RuntimeException {
    final String code;
    final boolean quiet;

    ApiException(String code, String message) {
      super(message);
      this.code = code;
      this.quiet = "call_cancelled".equals(code);
    }
  }

  /** The paired device's credentials as the voice token service knows them. */
  static final class Binding {
    final String accountUUID;
    final String deviceId;
    final String secret;

    private Binding(String accountUUID, String deviceId, String secret) {
      this.accountUUID = accountUUID;
      this.deviceId = deviceId;
      this.secret = secret;
    }

    /** Missing fields become "", so callers can test isEmpty. */
    static Binding from(JSONObject binding) {
      return new Binding(binding.optString("accountUUID", ""),
          binding.optString("deviceId", ""), binding.optString("secret", ""));
    }
  }

  /**
   * SHA-256 in hex over the three fields, each followed by a newline, so equal credentials give
   * equal keys while the secret itself is not kept in the cache key.
   */
  static String fingerprint(Binding binding) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((binding.accountUUID + "\n" + binding.deviceId + "\n"
          + binding.secret + "\n").getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte one : hash) out.append(String.format("%02x", one & 0xFF));
      return out.toString();
    } catch (Exception error) {
      throw new IllegalStateException("SHA-256 is not available.", error);
    }
  }

  /**
   * Checks run before a call and again by Phon8CallBridge around the token fetch and the connect.
   * The caller ID, when given, must be E.164 (a plus and 2 to 15 digits, the first not 0). The
   * account and device must be the stored ones; a staff ID is compared only when both sides have
   * one.
   */
  static void preflight(Context context, Request request) {
    if (request.operationId.isEmpty())
      throw new ApiException("invalid_operation", "The call request has no operation ID.");
    if (request.to.isEmpty())
      throw new ApiException("invalid_number", "That phone number cannot be called.");
    if (request.callerId != null && !request.callerId.isEmpty()
        && !request.callerId.matches("\\+[1-9][0-9]{1,14}"))
      throw new ApiException("invalid_caller_id", "That caller ID is not a valid phone number.");
    JSONObject binding;
    try {
      binding = NativeBinding.load(context);
    } catch (Exception error) {
      throw new ApiException("binding_unavailable", "Could not read the paired device.");
    }
    if (binding == null)
      throw new ApiException("not_paired", "Pair this device again to place calls.");
    String staffUuid = binding.optString("staffUuid", "");
    if (!binding.optString("accountUUID", "").equals(request.accountUUID)
        || !binding.optString("deviceId", "").equals(request.deviceId)
        || (!staffUuid.isEmpty() && request.staffUuid != null && !request.staffUuid.isEmpty()
            && !staffUuid.equals(request.staffUuid)))
      throw new ApiException("binding_mismatch", "This call was requested for another paired device.");
  }

  /**
   * Fails at once with call_busy when another call or operation holds the slot. The future is
   * wired when the bridge publishes the operation, before anything can complete it; a failure is
   * passed on only once the operation is quiet, so a retry finds the slot free.
   */
  static CompletableFuture<Receipt> start(Context context, Request request) {
    CompletableFuture<Receipt> result = new CompletableFuture<>();
    Phon8CallBridge.OutgoingOperation operation = Phon8CallBridge.startPhoneOutgoing(
        context, request, () -> preflight(context, request),
        published -> published.started.whenComplete((ignored, error) -> {
          if (error == null) result.complete(new Receipt(published));
          else published.quiet.whenComplete((done, unused) ->
              result.completeExceptionally(asError(error)));
        }));
    if (operation == null) result.completeExceptionally(new ApiException(
        "call_busy", "Another call is already in progress on this phone."));
    return result;
  }

  /**
   * Cancels the live operation with this id, or hangs it up when already connected. The future
   * completes once the operation is quiet, at once when no operation has this id.
   */
  static CompletableFuture<Void> cancel(String operationId) {
    Phon8CallBridge.OutgoingOperation operation = Phon8CallBridge.outgoingByOperation(operationId);
    if (operation == null) return CompletableFuture.completedFuture(null);
    Phon8CallBridge.cancelOperation(operation);
    return operation.quiet;
  }

  /**
   * Unwraps future wrappers; an ApiException passes unchanged and anything else becomes
   * call_failed with its message.
   */
  static ApiException asError(Throwable error) {
    Throwable cause = error;
    while ((cause instanceof CompletionException || cause instanceof ExecutionException)
        && cause.getCause() != null) cause = cause.getCause();
    if (cause instanceof ApiException) return (ApiException) cause;
    String message = cause == null ? null : cause.getMessage();
    return new ApiException("call_failed",
        message == null || message.isEmpty() ? "The native call failed." : message);
  }

  /** Called by the bridge once an operation is over, with its final phase and error set. */
  static void noteTerminal(Phon8CallBridge.OutgoingOperation operation) {
    lastFailure.set(operation.errorCode.isEmpty() ? null : operation);
  }

  /**
   * Shows the last failed operation in a snapshot that has no call of its own, the way
   * Phon8CallBridge shows a quiet operation that ended with an error.
   */
  static void addFailureSnapshot(JSObject object) {
    Phon8CallBridge.OutgoingOperation operation = lastFailure.get();
    if (operation == null || !"none".equals(object.optString("direction"))) return;
    object
        .put("direction", "outgoing")
        .put("operationId", operation.operationId)
        .put("phase", operation.phase)
        .put("state", "idle")
        .put("callSid", operation.publicSid())
        .put("parentCallSid", "")
        .put("caller", operation.number)
        .put("errorCode", operation.errorCode)
        .put("errorMessage", operation.errorMessage);
    if (operation.contactName != null) object.put("contactName", operation.contactName);
    if (operation.jobUuid != null) object.put("jobUuid", operation.jobUuid);
    if (operation.jobNumber != null) object.put("jobNumber", operation.jobNumber);
  }

  /** Whether an operation with this id is still running or not yet quiet. */
  static boolean hasLiveOperation(String operationId) {
    return Phon8CallBridge.outgoingByOperation(operationId) != null;
  }

  /**
   * The paired account, device and staff IDs without the secret, or JSON null when nothing is
   * paired or the pairing cannot be read.
   */
  static Object bindingIdentity(Context context) {
    try {
      JSONObject binding = NativeBinding.load(context);
      if (binding == null) return JSONObject.NULL;
      return new JSObject()
          .put("accountUUID", binding.optString("accountUUID", ""))
          .put("deviceId", binding.optString("deviceId", ""))
          .put("staffUuid", binding.optString("staffUuid", ""))
          .put("apiVersion", binding.optString("apiVersion", "legacy"));
    } catch (Exception error) {
      return JSONObject.NULL;
    }
  }
}
