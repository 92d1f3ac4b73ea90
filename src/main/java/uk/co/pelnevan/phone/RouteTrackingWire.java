/*
 * Sends one location sample as JSON to a fixed endpoint and offers the checks that callers use
 * before and after sending. upload checks the endpoint argument and the token and returns 410
 * without any network traffic if either fails, and it returns 408 for a stale sample. Otherwise it
 * returns the server's status code. isTerminalStatus treats 410 as final, so a rejected endpoint
 * or token stops further uploads, while 408 is left retryable.
 */
package uk.co.pelnevan.phone;

import android.location.Location;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

final class RouteTrackingWire {
    static final String ENDPOINT = "https://phone-app.example/api/routes/tracking/location";
    private RouteTrackingWire() {}

    static boolean isTrustedEndpoint(String endpoint) {
        return ENDPOINT.equals(endpoint);
    }

    static boolean isValidToken(String token) {
        return token != null && token.length() >= 24 && token.length() <= 4096;
    }

    /**
     * Text that does not parse yields 0, which can never pass isValidExpiry because it is not
     * later than the current time.
     */
    static long parseExpiry(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ex) {
            return 0L;
        }
    }

    static boolean isValidExpiry(String value, long now) {
        long expiry = parseExpiry(value);
        // The expiry must be in the future and at most two hours away: with now = 0, only 1 to
        // 7,200,000 ms passes.
        return expiry > now && expiry <= now + 2L * 60 * 60 * 1000L;
    }

    static int upload(String endpoint, String token, Location location) throws Exception {
        if (!isTrustedEndpoint(endpoint) || !isValidToken(token)) return HttpURLConnection.HTTP_GONE;
        long sampleTime = location.getTime();
        if (!isFreshSample(sampleTime, System.currentTimeMillis())) return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("latitude", location.getLatitude());
        body.put("longitude", location.getLongitude());
        body.put("accuracyMeters", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
        body.put("recordedAt", Instant.ofEpochMilli(sampleTime).toString());

        // Always connects to the constant; the endpoint argument is only compared against it.
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx comes back as the status.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The exact body length is declared, so the body is sent without chunking.
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            connection.getOutputStream().write(payload);
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    static boolean isFreshSample(long sampleTime, long now) {
        // The sample must be at most 90 s old and at most 30 s ahead: with now = 100,000, times
        // 10,000 to 130,000 pass.
        return sampleTime > 0 && sampleTime <= now + 30_000 && now - sampleTime <= 90_000;
    }

    static boolean isTerminalStatus(int status) {
        return status == HttpURLConnection.HTTP_UNAUTHORIZED
            || status == HttpURLConnection.HTTP_FORBIDDEN
            || status == HttpURLConnection.HTTP_NOT_FOUND
            || status == HttpURLConnection.HTTP_CONFLICT
            || status == HttpURLConnection.HTTP_GONE;
    }
}
