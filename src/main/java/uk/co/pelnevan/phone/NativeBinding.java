/*
 * Keeps a paired device's credentials as a JSON object sealed with an AES-GCM key from the Android
 * keystore, and uses them for push registration, incoming-call handoff and outgoing voice tokens.
 * Every save and clear bumps a store revision. Code that captured a binding under the class lock
 * compares that revision after slow network calls made outside the lock, to see whether the
 * binding was replaced meanwhile. Push token changes are stored as a sealed pending token, sent by
 * queued background work, and dropped only if nothing changed. Voice tokens are cached in memory
 * per credential fingerprint and caller ID until shortly before they expire.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class NativeBinding {
  /**
   * Names both the preference file and the keystore alias, so clear wipes both under one name.
   */
  static final String KEY = "phon8-native-binding";
  /**
   * Unique work name: scheduleUpdate chains onto it, and clearPendingUpdate and clear cancel it.
   */
  static final String UPDATE_WORK = "phon8-native-fcm-registration";
  private static final String PENDING_TOKEN = "pendingFcmToken";
  /**
   * Opens connections for updateCaptured; it can be replaced at runtime and is volatile so a
   * replacement set on one thread is seen by the others.
   */
  static volatile RegistrationConnectionFactory registrationConnectionFactory =
      url -> (HttpURLConnection) url.openConnection();
  /**
   * Used only by voiceToken; sendIncomingCallToAi opens its own connection.
   */
  static volatile VoiceConnectionFactory voiceConnectionFactory =
      url -> (HttpURLConnection) url.openConnection();
  /**
   * The three cache fields are read and written only under the class lock, and save and clear
   * reset them together.
   */
  private static VoiceTokenInfo cachedVoiceToken;
  private static long cachedVoiceTokenExpiresAt;
  private static String cachedVoiceTokenKey = "";
  /**
   * Rises on every save and clear and starts at 0, so it is never negative; receiveRevision uses
   * -1 to signal that nothing can receive.
   */
  private static long storeRevision;

  static final class VoiceTokenInfo {
    final String token;
    final String callerId;
    VoiceTokenInfo(String token, String callerId) { this.token = token; this.callerId = callerId; }
  }

  interface RegistrationConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
  interface VoiceConnectionFactory { HttpURLConnection open(URL url) throws IOException; }

  /**
   * Creates the AES key on first use with GCM and no padding, the mode seal and unseal request;
   * later calls return the same entry until clear deletes it.
   */
  static SecretKey key() throws Exception {
    var keystore = KeyStore.getInstance("AndroidKeyStore");
    keystore.load(null);
    if (!keystore.containsAlias(KEY)) {
      var generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          KEY,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keystore.getKey(KEY, null);
  }

  /**
   * commit writes synchronously, so a load right after sees the new credentials. The voice token
   * cache is dropped because it belongs to the old credentials, and the revision bump makes
   * in-flight work that captured the old binding back off.
   */
  static synchronized void save(Context context, JSONObject binding) throws Exception {
    var preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    preferences.edit()
      .putString("credentials", seal(binding.toString()))
      .commit();
    cachedVoiceToken = null;
    cachedVoiceTokenExpiresAt = 0;
    cachedVoiceTokenKey = "";
    storeRevision++;
  }

  static synchronized JSONObject load(Context context) throws Exception {
    var preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    var sealed = preferences.getString("credentials", "");
    // A missing entry defaults to empty and yields null, meaning not paired; a tampered or
    // unreadable entry throws from unseal instead.
    return sealed.isEmpty() ? null : new JSONObject(unseal(sealed));
  }

  /**
   * Produces Base64 "IV:ciphertext". The cipher picks a fresh IV on each init, so sealing the same
   * value twice gives different output and the IV must be stored beside the data.
   */
  private static String seal(String value) throws Exception {
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  private static String unseal(String value) throws Exception {
    // The limit of 2 splits on the first colon only; Base64 never contains a colon, so a
    // well-formed value always yields exactly two parts.
    var parts = value.split(":", 2);
    if (parts.length != 2) throw new Exception("Stored native binding is invalid.");
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128 is the GCM tag length in bits; doFinal throws if the ciphertext or tag was altered or
    // the key was replaced.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  /**
   * A pending token is kept only for bindings that can receive pushes. If nothing is stored,
   * receiving is off, or a phone binding lacks a valid push context, any older pending token is
   * discarded instead.
   */
  static synchronized void scheduleUpdate(Context context, String fcmToken) throws Exception {
    var binding = load(context);
    if (binding == null || !binding.optBoolean("receiveEnabled", true) ||
        ("phone".equals(binding.optString("apiVersion")) &&
        !validPushContext(binding))) {
      clearPendingToken(context);
      return;
    }
    // The token is stored before enqueueing, and each call overwrites it, so only the newest token
    // is kept.
    context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
        .edit().putString(PENDING_TOKEN, seal(fcmToken)).commit();
    var constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    var work = new OneTimeWorkRequest.Builder(NativeTokenRegistrationWorker.class)
        .setConstraints(constraints)
        .build();
    // APPEND_OR_REPLACE queues this run after any unfinished run of the same name, or replaces the
    // chain if that run failed or was cancelled, so token updates never run in parallel.
    WorkManager.getInstance(context).enqueueUniqueWork(
        UPDATE_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, work);
  }

  static synchronized String pendingToken(Context context) throws Exception {
    var sealed = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
      .getString(PENDING_TOKEN, "");
    return sealed.isEmpty() ? "" : unseal(sealed);
  }
  static synchronized void clearPendingToken(Context context) {
    context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
      .remove(PENDING_TOKEN).commit();
  }
  /**
   * finally removes the stored token even if cancelling the work throws.
   */
  static synchronized void clearPendingUpdate(Context context) {
    try {
      WorkManager.getInstance(context).cancelUniqueWork(UPDATE_WORK);
    } finally {
      clearPendingToken(context);
    }
  }

  /**
   * An empty token is still sent when receiving is off, because that request revokes the
   * registration; a non-empty token is skipped then.
   */
  static void update(Context context, String fcmToken) throws Exception {
    var binding = load(context);
    if (binding == null) return;
    if (!fcmToken.isEmpty() && !binding.optBoolean("receiveEnabled", true)) return;
    updateCaptured(binding, fcmToken);
  }

  static void updateCaptured(JSONObject capturedBinding, String fcmToken) throws Exception {
    // Copies through text so adding action and token never changes the caller's object.
    var binding = new JSONObject(capturedBinding.toString());
    binding.put("action", "native_register");
    binding.put("fcmToken", fcmToken);
    // An apiVersion of "phone" selects the phone service endpoint; any other value selects the
    // older calls endpoint.
    var endpoint = "phone".equals(binding.optString("apiVersion"))
        ? "https://phone-service.example/api/devices/native-registration"
        : "https://calls-functions.example/callsDeviceApi";
    var connection = registrationConnectionFactory.open(new URL(endpoint));
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestProperty("Content-Type", "application/json");
      try (var output = connection.getOutputStream()) {
        output.write(binding.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // Only exactly 200 counts as success; any other code, including other 2xx codes, throws with
      // the status in the message.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new Exception("Background call registration failed (" + status + ")");
      }
    } finally {
      connection.disconnect();
    }
  }

  static synchronized long revision() { return storeRevision; }

  static synchronized long receiveRevision(Context context) throws Exception {
    var binding = load(context);
    return binding == null || !binding.optBoolean("receiveEnabled", true) ? -1 : storeRevision;
  }

  /**
   * True only if no save or clear happened since expectedRevision was taken and the binding still
   * allows receiving. For example, a revision of 3 taken before a save raised it to 4 fails.
   */
  static synchronized boolean canReceive(Context context, long expectedRevision) throws Exception {
    return expectedRevision >= 0 && expectedRevision == storeRevision &&
        receiveRevision(context) == expectedRevision;
  }

  /**
   * All four must hold: protocol 1, non-empty account and staff IDs, and a voice identity that, as
   * a whole string, is "staff_" followed by 1 to 117 letters, digits, underscores or hyphens.
   */
  static boolean validPushContext(JSONObject binding) {
    return binding.optInt("pushBindingContextProtocol", 0) == 1 &&
        !binding.optString("accountUUID").isEmpty() &&
        !binding.optString("staffUuid").isEmpty() &&
        binding.optString("voiceIdentity").matches("staff_[A-Za-z0-9_-]{1,117}");
  }

  static synchronized boolean allowsPush(
      Context context, long expectedRevision, Map<String, String> data) throws Exception {
    // When canReceive returns true the binding is non-null, and the lock is held throughout, so
    // the load below cannot return null.
    if (!canReceive(context, expectedRevision)) return false;
    var binding = load(context);
    // Non-phone bindings accept any push once the revision check passes.
    if (!"phone".equals(binding.optString("apiVersion"))) return true;
    if (!validPushContext(binding) ||
        !binding.optString("accountUUID").equals(data.get("phon8AccountUUID")) ||
        !binding.optString("staffUuid").equals(data.get("phon8StaffUuid"))) return false;
    // Once account and staff match, a message push passes. Any other push must be addressed to
    // this device's voice identity: identity "staff_ab" requires twi_to "client:staff_ab".
    return "message".equals(data.get("phon8Type")) ||
        ("client:" + binding.optString("voiceIdentity")).equals(data.get("twi_to"));
  }

  /**
   * The binding and token are read under the lock, but the request runs outside it so slow I/O
   * never blocks other callers.
   */
  static void flushPendingUpdate(Context context) throws Exception {
    JSONObject binding;
    String token;
    long revision;
    synchronized (NativeBinding.class) {
      binding = load(context);
      revision = storeRevision;
      if (binding == null || !binding.optBoolean("receiveEnabled", true) ||
          ("phone".equals(binding.optString("apiVersion")) &&
          !validPushContext(binding))) {
        clearPendingToken(context);
        return;
      }
      token = pendingToken(context);
      if (token.isEmpty()) return;
    }
    // A failure here propagates and leaves the pending token in place for a later run.
    updateCaptured(binding, token);
    synchronized (NativeBinding.class) {
      // Only drop the pending token if the binding and token were not replaced meanwhile.
      if (storeRevision == revision && token.equals(pendingToken(context))) {
        clearPendingToken(context);
      }
    }
  }

  /**
   * Lets a caller that captured a revision drop the pending token only if no save or clear
   * happened since.
   */
  static synchronized void clearPendingIfRevision(Context context, long expectedRevision) {
    if (storeRevision == expectedRevision) clearPendingToken(context);
  }

  /**
   * A read or decrypt failure becomes status 0 with binding_unavailable; a missing binding is
   * passed on as null and becomes a 401 below.
   */
  static void sendIncomingCallToAi(Context context, String callSid)
      throws IncomingCallActionException {
    JSONObject binding;
    try {
      binding = load(context);
    } catch (Exception error) {
      throw new IncomingCallActionException(
          0,
          "binding_unavailable",
          "Could not read the paired device.",
          error);
    }
    sendIncomingCallToAi(binding, callSid);
  }

  static void sendIncomingCallToAi(JSONObject capturedBinding, String callSid)
      throws IncomingCallActionException {
    // Checked before any network use: the ID must be "CA" followed by exactly 32 lowercase hex
    // digits, otherwise status 400.
    if (callSid == null || !callSid.matches("CA[0-9a-f]{32}")) {
      throw new IncomingCallActionException(
          HttpURLConnection.HTTP_BAD_REQUEST,
          "invalid_call",
          "This incoming call is no longer available.");
    }
    HttpURLConnection connection = null;
    try {
      JSONObject binding =
          capturedBinding == null ? null : new JSONObject(capturedBinding.toString());
      if (binding == null) {
        throw new IncomingCallActionException(
            HttpURLConnection.HTTP_UNAUTHORIZED,
            "device_unknown",
            "Pair this device again to send calls to AI.");
      }
      // Only phone bindings have this endpoint, hence a 409 asking for an update and new pairing.
      if (!"phone".equals(binding.optString("apiVersion"))) {
        throw new IncomingCallActionException(HttpURLConnection.HTTP_CONFLICT, "app_update_required",
            "Update and pair this Phone app again to send calls to AI from notifications.");
      }
      binding.put("action", "ai");
      connection = (HttpURLConnection) new URL(
          "https://phone-service.example/api/native/calls/" + callSid + "/incoming-action")
          .openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // Redirects are not followed, so a 3xx response ends up in the error branch below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(5000);
      connection.setRequestProperty("Content-Type", "application/json");
      try (var output = connection.getOutputStream()) {
        output.write(binding.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // Bodies for 400 and above come from the error stream. The body is needed either way, for
      // the error text or for the ok flag.
      String body = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        String message = "Could not send the call to AI. If it is still ringing, try again.";
        String code = "request_failed";
        // A JSON error body replaces the default message and code; a body that is not JSON keeps
        // the defaults.
        try {
          var payload = new JSONObject(body);
          message = payload.optString("error", message);
          code = payload.optString("code", code);
        } catch (Exception ignored) {
        }
        throw new IncomingCallActionException(status, code, message);
      }
      // A 2xx alone is not enough: the body must be JSON with ok set to true, otherwise the
      // handoff counts as unconfirmed.
      try {
        if (!new JSONObject(body).optBoolean("ok", false)) {
          throw new IncomingCallActionException(
              status,
              "response_invalid",
              "The call service could not confirm the AI handoff. The call is still ringing;"
                  + " try again.");
        }
      } catch (IncomingCallActionException error) {
        // Rethrown unchanged so the generic catch below does not relabel it as an unreadable
        // response.
        throw error;
      } catch (Exception error) {
        throw new IncomingCallActionException(
            status,
            "response_invalid",
            "The call service returned an unreadable response. The call is still ringing;"
                + " try again.",
            error);
      }
    } catch (IncomingCallActionException error) {
      // Rethrown unchanged so only other failures, such as I/O errors, become network_error with
      // status 0.
      throw error;
    } catch (Exception error) {
      throw new IncomingCallActionException(
          0,
          "network_error",
          "Could not reach the call service. The call is still ringing; try again.",
          error);
    } finally {
      // The connection is still null when validation fails before opening, so disconnect runs only
      // once a connection exists.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * A status of 0 marks failures with no HTTP response; code is a short machine-readable reason,
   * taken from the server when it sent one.
   */
  static final class IncomingCallActionException extends Exception {
    final int status;
    final String code;

    IncomingCallActionException(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }

    IncomingCallActionException(int status, String code, String message, Throwable cause) {
      super(message, cause);
      this.status = status;
      this.code = code;
    }

    /**
     * Matches substrings of the lower-cased message, which may be the server's own error text.
     * Only 404 and 409 with this wording count, so a 404 with other text stays an ordinary
     * failure.
     */
    boolean callNoLongerActive() {
      String message = getMessage() == null
          ? ""
          : getMessage().toLowerCase(java.util.Locale.ROOT);
      return (status == HttpURLConnection.HTTP_NOT_FOUND
              && message.contains("incoming call was not found"))
          || (status == HttpURLConnection.HTTP_CONFLICT
              && (message.contains("no longer ringing")
                  || message.contains("another device has already handled this call")
                  || message.contains("this call has ended")));
    }
  }

  static VoiceTokenInfo voiceToken(Context context) throws Exception {
    return voiceToken(context, null);
  }

  /**
   * A null or empty caller ID both mean no specific caller ID, and both share one cache key.
   */
  static VoiceTokenInfo voiceToken(Context context, String selectedCallerId) throws Exception {
    long now = System.currentTimeMillis();
    var binding = load(context);
    if (binding == null) throw new Exception("Pair this device again to place calls.");
    if (!"phone".equals(binding.optString("apiVersion"))) {
      throw new Exception("Update and pair this Phone app again to place calls.");
    }
    var credentials = NativeOutgoingCalls.Binding.from(binding);
    if (credentials.accountUUID.isEmpty() || credentials.deviceId.isEmpty() ||
        credentials.secret.isEmpty()) {
      throw new Exception("Pair this device again to place calls.");
    }
    var requestedCallerId = selectedCallerId == null ? "" : selectedCallerId;
    // The key ties a token to both the credentials and the requested caller ID, so changing either
    // forces a new request.
    var requestKey = NativeOutgoingCalls.fingerprint(credentials) + ":" + requestedCallerId;
    synchronized (NativeBinding.class) {
      // The cache is checked under the lock but the token is fetched outside it, so two concurrent
      // misses can each fetch one; the later one overwrites the cache.
      if (cachedVoiceToken != null && now < cachedVoiceTokenExpiresAt &&
          requestKey.equals(cachedVoiceTokenKey)) return cachedVoiceToken;
    }
    // binding is a fresh object from load, so adding callerId leaves the stored credentials
    // unchanged.
    if (selectedCallerId != null && !selectedCallerId.isEmpty()) {
      binding.put("callerId", selectedCallerId);
    }
    var connection = voiceConnectionFactory.open(
        new URL("https://phone-service.example/api/native/voice-token"));
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Content-Type", "application/json");
      try (var output = connection.getOutputStream()) {
        output.write(binding.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      String body = readResponse(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        String message = "Calls are not available on this device.";
        try {
          message = new JSONObject(body).optString("error", message);
        } catch (Exception ignored) { }
        throw new Exception(message);
      }
      var payload = new JSONObject(body);
      var token = payload.optString("token", "");
      if (token.isEmpty()) throw new Exception("The call service did not return a voice token.");
      var ttl = payload.optInt("ttlSeconds", 0);
      var callerId = payload.optString("callerId", "").trim();
      // When a caller ID was requested, the trimmed caller ID in the response must equal it
      // exactly, otherwise the token is rejected.
      if (selectedCallerId != null && !selectedCallerId.isEmpty() &&
          !selectedCallerId.equals(callerId)) {
        throw new NativeOutgoingCalls.ApiException(
            "invalid_caller_id", "The call service did not authorize the reviewed caller ID.");
      }
      var result = new VoiceTokenInfo(token, callerId.isEmpty() ? null : callerId);
      synchronized (NativeBinding.class) {
        // Reloads after the request; if pairing was cleared or the credentials changed meanwhile,
        // the token is neither cached nor returned.
        var latest = load(context);
        if (latest == null || !NativeOutgoingCalls.fingerprint(credentials).equals(
            NativeOutgoingCalls.fingerprint(NativeOutgoingCalls.Binding.from(latest)))) {
          throw new NativeOutgoingCalls.ApiException(
              "binding_mismatch", "The paired device changed while the call was being authorized.");
        }
        cachedVoiceToken = result;
        cachedVoiceTokenKey = requestKey;
        // Treat the cached token as expired two minutes before the service's TTL.
        cachedVoiceTokenExpiresAt = now + Math.max(0, ttl - 120) * 1000L;
        return result;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * A null stream gives an empty string. Reading stops after the chunk that brings the total to
   * 8192 bytes or more, so with full 1024-byte reads a long body is cut at 8192 bytes.
   */
  private static String readResponse(java.io.InputStream input) throws IOException {
    if (input == null) return "";
    try (input;
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      int read;
      while ((read = input.read(buffer)) != -1 && output.size() < 8192) {
        output.write(buffer, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * The revision is bumped first so in-flight work sees the change. Clearing the preference file
   * removes both credentials and pending token, and deleting the key makes the next save create a
   * new one. Failures cancelling work or deleting the key are ignored.
   */
  static synchronized void clear(Context context) {
    storeRevision++;
    cachedVoiceToken = null;
    cachedVoiceTokenExpiresAt = 0;
    cachedVoiceTokenKey = "";
    try {
      WorkManager.getInstance(context).cancelUniqueWork(UPDATE_WORK);
    } catch (Exception ignored) {
    }
    context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
    try {
      var keystore = KeyStore.getInstance("AndroidKeyStore");
      keystore.load(null);
      if (keystore.containsAlias(KEY)) keystore.deleteEntry(KEY);
    } catch (Exception ignored) {
    }
  }

  /**
   * Sends an empty token outside the lock to revoke the server registration.
   */
  static void unregister(Context context) throws Exception {
    JSONObject binding;
    long revision;
    synchronized (NativeBinding.class) {
      binding = load(context);
      revision = storeRevision;
    }
    Exception revokeError = null;
    try {
      if (binding != null) updateCaptured(binding, "");
    } catch (Exception error) {
      revokeError = error;
    } finally {
      // Local data is cleared even when revocation fails, but only if no save or clear happened
      // during the request, so a pairing made meanwhile survives; the revocation error is rethrown
      // afterwards.
      synchronized (NativeBinding.class) {
        if (storeRevision == revision) clear(context);
      }
    }
    if (revokeError != null) throw revokeError;
  }
}
