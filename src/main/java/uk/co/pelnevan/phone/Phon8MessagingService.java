/*
 * Runs notification replies and mark-read updates on a background job queue. Each intent is
 * dispatched by action, validated, checked against the stored device pairing, turned into a JSON
 * payload and sent to the messaging proxy with up to three attempts. Every outcome short of
 * success, except an empty reply or a missing thread key, ends in a failure notification rather
 * than an exception. The pairing is reloaded before every attempt, so a device unpaired mid-retry
 * stops sending. The static hooks let tests observe finished work and supply connections without
 * the platform-created service instance.
 */
package uk.co.pelnevan.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Background worker for notification replies and mark-read actions, sent
 * through the messaging proxy with retries.
 */
public class Phon8MessagingService extends JobIntentService {

    /**
     * One fixed job id for every enqueue, so all replies and mark-reads share the same
     * JobIntentService queue, which runs them one at a time.
     */
    private static final int JOB_ID = 28763;
    private static final String PROXY_URL =
            "https://relay.example/api/native/messaging";
    // Longest reply accepted; longer text is refused, not truncated.
    private static final int MAX_REPLY_CHARS = 1600;
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Backoff grows linearly with the attempt number: 800 ms after the first failure, 1600 ms
     * after the second, and none after the last.
     */
    private static final long BASE_BACKOFF_MS = 800L;

    // RemoteInput result key for the inline reply text.
    static final String REPLY_INPUT_KEY = "phon8_reply";

    // Replaceable hooks for tests; static+volatile because JobIntentService
    // instances are platform-created.
    interface WorkObserver { void handled(Intent intent); }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws Exception;
    }

    /**
     * No-op by default.
     */
    static volatile WorkObserver workObserver = intent -> { };
    /**
     * Default opens a real connection for the URL; tests can swap in another factory.
     */
    static volatile ConnectionFactory connections =
            url -> (HttpURLConnection) url.openConnection();

    public static void enqueueWork(final Context context, final Intent work) {
        JobIntentService.enqueueWork(
                context,
                Phon8MessagingService.class,
                JOB_ID,
                work
        );
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        try {
            final String action = intent.getAction();
            if (Phon8MessagingReceiver.ACTION_REPLY.equals(action)) {
                handleReply(intent);
            } else if (Phon8MessagingReceiver.ACTION_MARK_READ.equals(action)) {
                handleMarkRead(intent);
            }
        } finally {
            // In finally, so the observer sees every intent, even when handling throws or the
            // action is unknown.
            workObserver.handled(intent);
        }
    }

    private void handleReply(final Intent intent) {
        final String rawText = intent.getStringExtra(Phon8MessagingReceiver.EXTRA_TEXT);
        final String channel = intent.getStringExtra(Phon8MessagingReceiver.EXTRA_CHANNEL);
        final String to = intent.getStringExtra(Phon8MessagingReceiver.EXTRA_REPLY_TO);
        final String messageId = intent.getStringExtra(Phon8MessagingReceiver.EXTRA_MESSAGE_ID);
        // An empty or whitespace-only reply is dropped silently, with no failure notice.
        if (rawText == null || rawText.trim().isEmpty()) return;

        final String text = rawText.trim();
        // Length is checked after trimming, so "  hi  " counts as 2 characters.
        if (text.length() > MAX_REPLY_CHARS) {
            // Refuse plainly rather than send a truncated message.
            showFailure(
                    "Reply not sent",
                    "Message is over " + MAX_REPLY_CHARS
                            + " characters. Shorten it and try again."
            );
            return;
        }
        if (to == null || to.isEmpty()) {
            showFailure("Reply not sent", "This notification has no reply target.");
            return;
        }
        // A missing or empty channel defaults to sms; only sms and whatsapp can be answered from a
        // notification, so "email" would be refused here.
        final String replyChannel = channel == null || channel.isEmpty() ? "sms" : channel;
        if (!replyChannel.equals("sms") && !replyChannel.equals("whatsapp")) {
            showFailure("Reply not sent", replyChannel + " replies need the app.");
            return;
        }
        // Checked once up front to report an unpaired device plainly; postWithRetry checks again
        // before each attempt.
        if (loadCredentials(intent) == null) {
            showFailure("Reply not sent", "This device is not paired.");
            return;
        }
        final JSONObject payload = new JSONObject();
        try {
            payload.put("channel", replyChannel);
            payload.put("to", to);
            payload.put("body", text);
            // Stable per message + text, so retries of the same reply dedupe.
            payload.put("clientRequestId", replyRequestId(messageId, text));
        } catch (final Exception ignored) {
            showFailure("Reply not sent", "Could not prepare reply.");
            return;
        }

        // Returns early on success; every failure path of postWithRetry, including a binding that
        // stops matching, ends in the same delivery notice.
        if (postWithRetry(intent, "POST", "/api/messages", payload)) return;
        showFailure(
                "Reply not sent",
                "phon8 could not deliver the reply. Check connection and try again."
        );
    }

    /**
     * Returns the stored binding only when it matches the notification's pairing context, else
     * null. A binding whose apiVersion is not phone is accepted only for intents whose protocol
     * extra is 0 or absent. A phone binding needs a valid push context, protocol 1, and
     * accountUUID, deviceId and staffUuid equal to the intent's account, device and staff extras.
     * Any exception also yields null.
     */
    private JSONObject loadCredentials(final Intent intent) {
        try {
            final JSONObject binding = NativeBinding.load(this);
            if (binding == null) return null;
            if (!"phone".equals(binding.optString("apiVersion"))) {
                return intent != null
                        && intent.getIntExtra(Phon8MessagingReceiver.EXTRA_CONTEXT_PROTOCOL, 0) == 0
                        ? binding : null;
            }
            // Phone bindings require a matching account, device and staff context.
            if (!NativeBinding.validPushContext(binding)
                    || intent.getIntExtra(Phon8MessagingReceiver.EXTRA_CONTEXT_PROTOCOL, 0) != 1
                    || !binding.optString("accountUUID").equals(
                            intent.getStringExtra(Phon8MessagingReceiver.EXTRA_ACCOUNT))
                    || !binding.optString("deviceId").equals(
                            intent.getStringExtra(Phon8MessagingReceiver.EXTRA_DEVICE))
                    || !binding.optString("staffUuid").equals(
                            intent.getStringExtra(Phon8MessagingReceiver.EXTRA_STAFF))) {
                return null;
            }
            return binding;
        } catch (final Exception ignored) {
            return null;
        }
    }

    // Stable request id for a reply, derived from the tapped message and the
    // text: the same reply retried yields the same id, while a different
    // reply on that message gets a distinct id.
    static String replyRequestId(final String messageId, final String text) {
        // Example: message m1 with text "ok" hashes the basis "m1|ok" into a name-based UUID,
        // giving carreply- followed by that UUID, the same for every retry. A null message id uses
        // an empty prefix, so the basis becomes "|ok".
        final String basis =
                (messageId == null ? "" : messageId) + "|" + text;
        return "carreply-"
                + UUID.nameUUIDFromBytes(
                basis.getBytes(StandardCharsets.UTF_8)
        );
    }

    private void handleMarkRead(final Intent intent) {
        final String threadKey = intent.getStringExtra(Phon8MessagingReceiver.EXTRA_THREAD_KEY);
        // The observed message's own timestamp, not a fresh clock read.
        final String messageAt =
                intent.getStringExtra(Phon8MessagingReceiver.EXTRA_MESSAGE_AT);
        // A missing thread key returns silently, with no failure notice.
        if (threadKey == null || threadKey.isEmpty()) return;
        if (loadCredentials(intent) == null) {
            showFailure("Not marked read", "This device is not paired.");
            return;
        }
        // Normalised so the server always receives millisecond UTC form; an unparseable or absent
        // timestamp stops here instead of falling back to the current time.
        final String readThroughAt = readThroughAt(messageAt);
        if (readThroughAt == null) {
            showFailure(
                    "Not marked read",
                    "Missing message timestamp — mark it read in the app."
            );
            return;
        }
        final JSONObject payload = new JSONObject();
        try {
            payload.put("key", threadKey);
            payload.put("readThroughAt", readThroughAt);
        } catch (final Exception ignored) {
            showFailure("Not marked read", "Could not prepare update.");
            return;
        }
        if (postWithRetry(intent, "PATCH", "/api/messages/thread-state", payload)) return;
        showFailure("Not marked read", "phon8 could not update the thread.");
    }

    // The timestamp normalised to UTC millisecond ISO-8601, or null when it
    // cannot be parsed.
    static String readThroughAt(final String at) {
        final Long millis = parseIso(at);
        // Example: a value ending in seconds and Z without milliseconds comes back with .000
        // inserted; one already in millisecond form comes back unchanged.
        return millis == null ? null : formatIso(millis);
    }

    /**
     * Strictly parses a UTC ISO-8601 timestamp with or without milliseconds.
     * The whole string must be consumed; anything else yields null.
     */
    private static Long parseIso(final String at) {
        if (at == null || at.isEmpty()) return null;
        final String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (final String pattern : patterns) {
            try {
                // A fresh formatter per pattern, since SimpleDateFormat is not thread-safe;
                // lenient off rejects out-of-range fields such as month 13.
                final SimpleDateFormat parser = new SimpleDateFormat(
                        pattern,
                        Locale.US
                );
                parser.setLenient(false);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                final ParsePosition position =
                        new ParsePosition(0);
                final Date parsed = parser.parse(at, position);
                // The index check rejects trailing text, such as anything after the final Z, which
                // parse would otherwise ignore.
                if (parsed != null && position.getIndex() == at.length()) {
                    return parsed.getTime();
                }
            } catch (final Exception ignored) {
                // The next shape may match
            }
        }
        return null;
    }

    private static String formatIso(final long millis) {
        final SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    private boolean postWithRetry(
            final Intent intent,
            final String method,
            final String route,
            final JSONObject payload
    ) {
        // Example: 503, then 503, then 200 succeeds on the third try after sleeping 800 and 1600
        // ms; 404 stops at once; 408, 429, other statuses and -1 from a network error are retried.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            final JSONObject binding = loadCredentials(intent);
            if (binding == null) {
                return false;
            }
            final int status = proxy(binding, method, route, payload);
            if (status >= 200 && status < 300) return true;

            // Client errors are final, except timeout and rate limiting.
            if (status >= 400 && status < 500
                    && status != HttpURLConnection.HTTP_CLIENT_TIMEOUT && status != 429) {
                return false;
            }

            if (i < MAX_ATTEMPTS) {
                SystemClock.sleep(i * BASE_BACKOFF_MS);
            }
        }
        return false;
    }

    private int proxy(
            final JSONObject binding,
            final String method,
            final String route,
            final JSONObject payload
    ) {
        HttpURLConnection connection = null;
        try {
            // The envelope is a copy of the binding's fields plus path, method and payload; the
            // HTTP request itself is always POST, and the intended method travels inside the
            // envelope.
            final JSONObject envelope = new JSONObject(binding.toString())
                    .put("path", route)
                    .put("method", method)
                    .put("payload", payload);

            connection = connections.open(
                    new URL(PROXY_URL)
            );
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Try-with-resources closes the body stream before the response code is read.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(
                        envelope.toString().getBytes(StandardCharsets.UTF_8)
                );
            }
            // Only the status code is used; the body is not read.
            return connection.getResponseCode();
        } catch (final Exception ignored) {
            // Any failure, from building the envelope to reading the status, becomes -1, which
            // postWithRetry treats as retryable.
            return -1;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including after an exception.
                connection.disconnect();
            }
        }
    }

    /**
     * Posts an auto-cancelling alert on the phon8_messages channel; the id is the hash of a string
     * containing the uptime, so successive failures usually appear separately rather than
     * replacing one another.
     */
    void showFailure(final String title, final String text) {
        try {
            final Notification failure =
                    new NotificationCompat.Builder(this, "phon8_messages")
                            .setSmallIcon(android.R.drawable.ic_dialog_alert)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setStyle(
                                    new NotificationCompat.BigTextStyle()
                                            .bigText(text)
                            )
                            .setAutoCancel(true)
                            .build();
            final NotificationManager manager =
                    (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE
                    );
            if (manager != null) {
                manager.notify(
                        (
                                "phon8-car-fail-"
                                        + SystemClock.uptimeMillis()
                        ).hashCode(),
                        failure
                );
            }
        } catch (final Exception ignored) {
            // A failed notification must not strand the worker.
        }
    }
}
