/*
 * Backs the car assistant by sending questions and plan approvals to a remote assistant service
 * over HTTP. chat and apply each run on a new worker thread, start their JSON body from the stored
 * pairing credentials that creds returns, send it through post, and hand the parsed result back on
 * the main thread through a Handler. chat yields an answer, an optional plan id and action
 * descriptions; apply takes that plan id back and turns the service's per-action results into
 * messages and direct call requests. Every connection is opened through the replaceable static
 * connections factory.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantPlanner implements Phon8CarAssistant.Planner {
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
    /**
     * Volatile, so a factory swapped in from another thread is seen by the worker threads that
     * call post.
     */
    static volatile ConnectionFactory connections = url -> (HttpURLConnection) url.openConnection();

    private static final String BASE = "https://assistant.example";
    private final Context context;
    /**
     * Only the application context is kept, taken once here.
     */
    NativeAssistantPlanner(Context context) { this.context = context.getApplicationContext(); }

    @Override
    public void chat(String question, List<Phon8CarAssistant.Turn> history,
        Phon8CarAssistant.Planner.PlanCallback callback) {
        worker(() -> {
            try {
                JSONObject body = creds();
                body.put("question", question);
                JSONArray turns = new JSONArray();
                // Only the last 12 turns are sent: with 20 turns i starts at 8, and with fewer
                // than 12 it starts at 0.
                for (int i = Math.max(0, history.size() - 12); i < history.size(); i++) {
                    turns.put(new JSONObject().put("role", history.get(i).role)
                        .put("content", history.get(i).content));
                }
                body.put("history", turns).put("currentView", "car")
                    .put("timezone", TimeZone.getDefault().getID());
                // A non-2xx status or an unparseable body throws here and reaches fail, so the
                // callback gets onError instead of onReply.
                JSONObject response = post("/api/native/app-assistant/chat", body);
                List<String> descriptions = new ArrayList<>();
                JSONArray actions = response.optJSONArray("actions");
                if (actions != null) {
                    for (int i = 0; i < actions.length(); i++) {
                        JSONObject action = actions.optJSONObject(i);
                        // Entries that are not objects are skipped; an object without a
                        // description still counts, labelled Proposed change.
                        if (action != null) descriptions.add(action.optString("description", "Proposed change"));
                    }
                }
                // A missing or empty planId is passed on as null.
                String planId = response.optString("planId", "");
                deliver(callback, new Phon8CarAssistant.PlanReply(
                    response.optString("answer", ""), planId.isEmpty() ? null : planId, descriptions));
            } catch (Exception error) { fail(callback, error.getMessage()); }
        });
    }

    @Override
    public void apply(String planId, Phon8CarAssistant.Planner.ApplyCallback callback) {
        worker(() -> {
            try {
                // The apply body carries only the credentials; the plan is named by the path.
                JSONObject response = post("/api/native/app-assistant/plans/" + planId + "/apply", creds());
                JSONArray results = response.optJSONArray("results");
                List<String> messages = new ArrayList<>();
                List<Phon8CarAssistant.DirectCallRequest> calls = new ArrayList<>();
                if (results != null) {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.optJSONObject(i);
                        if (result == null) continue;
                        // A result without message falls back to its description, then to empty
                        // text, so messages holds one entry per object result.
                        messages.add(result.optString("message", result.optString("description", "")));
                        JSONObject data = result.optJSONObject("data");
                        JSONObject direct = data == null ? null : data.optJSONObject("directCall");
                        // A direct call is produced only for a result marked ok whose
                        // data.directCall has mode device.
                        if (result.optBoolean("ok", false) && direct != null && "device".equals(direct.optString("mode"))) {
                            // Stable request id derived from the account, device and staff ids, plan and result index.
                            String key = "phon8-car-direct:" + direct.optString("accountUUID") + ":" + direct.optString("deviceId")
                                + ":" + direct.optString("staffUuid") + ":" + planId + ":" + i;
                            // nameUUIDFromBytes gives a name-based UUID, so applying the same plan
                            // again gives the same request id for the same result index; missing
                            // fields are empty text in both the key and the request.
                            calls.add(new Phon8CarAssistant.DirectCallRequest(
                                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString(),
                                direct.optString("to", ""), direct.optString("callerId", ""),
                                direct.optString("jobUuid", ""), direct.optString("jobNumber", ""),
                                direct.optString("contactName", ""), direct.optString("accountUUID", ""),
                                direct.optString("deviceId", ""), direct.optString("staffUuid", "")));
                        }
                    }
                }
                boolean complete = response.optBoolean("complete", false);
                // All direct call requests are delivered before onDone, in result order, within
                // one main-thread task.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (Phon8CarAssistant.DirectCallRequest call : calls) callback.onDirectCall(call);
                    callback.onDone(messages, complete);
                });
            } catch (Exception error) {
                String message = error.getMessage();
                // The message is captured before posting and passed as is, so it can be null here,
                // whereas chat passes through fail.
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(message));
            }
        });
    }

    /**
     * Throws with a user-facing message when no pairing is stored or its apiVersion is not phone;
     * callers then add their own fields to the returned object and send it as the body.
     */
    private JSONObject creds() throws Exception {
        JSONObject creds = NativeBinding.load(context);
        if (creds == null) throw new Exception("Pair this device in the phon8 app first.");
        if (!"phone".equals(creds.optString("apiVersion")))
            throw new Exception("Update and pair this Phone app again to use the car assistant.");
        return creds;
    }

    /**
     * Sends body to BASE plus path with redirects off, an 8 s connect timeout and a 60 s read
     * timeout. A non-2xx reply throws with its JSON error field, or a fixed message when that is
     * missing or unparseable; a 302, for example, is not followed, its body comes from the input
     * stream and it throws. A 2xx body that is not a JSON object also throws.
     */
    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = connections.open(new URL(BASE + path));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code < 200 || code >= 300) {
                String message;
                try { message = new JSONObject(text).optString("error", "The assistant is unavailable right now."); }
                catch (Exception ignored) { message = "The assistant is unavailable right now."; }
                throw new Exception(message);
            }
            return new JSONObject(text);
        } finally { connection.disconnect(); }
    }

    /**
     * A null stream reads as empty text, which makes the error path in post fall back to its fixed
     * message.
     */
    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The size check runs before each write, so the last chunk is kept whole and the text
            // can reach 65536 plus 1023 bytes; both streams are closed on return.
            byte[] buffer = new byte[1024];
            int read;
            // Stops buffering once 64 KiB have been collected.
            while ((read = input.read(buffer)) != -1 && output.size() < 65536) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Each request gets its own new thread named phon8-car-assistant.
     */
    private static void worker(Runnable task) { new Thread(task, "phon8-car-assistant").start(); }
    private static void deliver(Phon8CarAssistant.Planner.PlanCallback callback,
        Phon8CarAssistant.PlanReply reply) {
        // Callbacks always run on the main looper, whichever thread finished the request.
        new Handler(Looper.getMainLooper()).post(() -> callback.onReply(reply));
    }
    private static void fail(Phon8CarAssistant.Planner.PlanCallback callback, String message) {
        // A null message is replaced by a generic text.
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(
            message == null ? "The assistant is unavailable." : message));
    }
}
