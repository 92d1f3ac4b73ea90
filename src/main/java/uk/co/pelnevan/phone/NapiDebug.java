/*
 * Logs a diagnostic stage and detail locally, then sends the same pair as a hand-built JSON object
 * by HTTP POST on a fresh background thread, so callers never wait on the network. Every variable
 * string in the payload goes through quote, and any failure or non-2xx status is only logged,
 * never reported back to the caller.
 */
package uk.co.pelnevan.phone;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts diagnostic events as JSON to a webhook. */
public final class NapiDebug {
    private static final String TAG = "Phon8Debug";
    private static final String URL = "https://hooks.example/webhook/WEBHOOK_ID?secret=WEBHOOK_SECRET";
    private static final String SECRET = "WEBHOOK_SECRET";

    private NapiDebug() {}

    /**
     * Each call starts its own thread, and the caller gets no result or error from it.
     */
    public static void post(String stage, String detail) {
        Log.i(TAG, stage + " " + detail);
        String title = "phon8 " + stage;
        String body = title + "\n" + detail;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The JSON is built by concatenation, so every variable value must pass through
                // quote; the deeplink and source fields are fixed literals.
                String payload = "{\"secret\":" + quote(SECRET)
                    + ",\"title\":" + quote(title)
                    + ",\"body\":" + quote(body)
                    + ",\"deeplink\":\"/executions\""
                    + ",\"data\":{\"source\":\"phon8_debug\",\"addon\":\"phon8\",\"stage\":" + quote(stage)
                    + ",\"message\":" + quote(title)
                    + ",\"detail\":" + quote(detail) + "}}";
                connection = (HttpURLConnection) new URL(URL).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the request; only statuses outside 200 to
                // 299 are logged, and the response body is never read.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) Log.w(TAG, "napi debug HTTP " + status);
            } catch (Exception error) {
                Log.w(TAG, "napi debug failed", error);
            } finally {
                // Disconnect runs even after an exception, as long as openConnection had returned.
                if (connection != null) connection.disconnect();
            }
        }, "phon8-napi-debug").start();
    }

    /**
     * Turns a possibly null string into a JSON string literal: null becomes empty, the text is cut
     * to its first 700 chars before escaping, backslashes are doubled before quotes so the added
     * escapes are not escaped again, newlines become \n and carriage returns are dropped; for
     * example say "hi" becomes "say \"hi\"".
     */
    private static String quote(String value) {
        String text = value == null ? "" : value;
        if (text.length() > 700) text = text.substring(0, 700);
        text = text.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "");
        return "\"" + text + "\"";
    }
}
