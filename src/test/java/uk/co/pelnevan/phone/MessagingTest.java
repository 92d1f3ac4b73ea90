/*
 * Tests the push-message and token paths under Robolectric: VoicePushService receives new tokens
 * and message pushes, NativeTokenRegistrationWorker sends queued tokens through WorkManager, and
 * Phon8MessagingService carries out notification actions as JobIntentService work. A local
 * HttpServer receives every request, because both connection factories are pointed at it. It
 * records each request as "path body" and answers with queued status codes in order, or 200 once
 * the queue is empty. Each test starts the same way: leftover registration work is cancelled,
 * captured jobs are cleared, the server is started, the factories are swapped and a pairing is
 * saved. Teardown restores factories that connect straight to the given URL.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Installs the Jobs shadow for every test here, so each work item enqueued through JobScheduler is
 * recorded and can be run by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagingTest.Jobs.class)
public class MessagingTest {
    /** The system's JobScheduler, which keeps the work JobIntentService queues for its service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so the list is shared by all tests; pair() clears it, and tap() clears it after
         * running the work.
         */
        static final List<Intent> work = new ArrayList<>();
        /**
         * Records the work's intent, then delegates so the shadow scheduler still holds the job.
         */
        @Implementation @Override public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the server's handler threads and read by the test thread, hence the copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Response codes used up one per request, in order; an empty list means 200.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before public void pair() throws Exception {
        LaunchApp.deviceStart();
        // Waits for the cancellation to finish, so queued() cannot find registration work left
        // from an earlier test.
        WorkManager.getInstance(app).cancelUniqueWork(NativeBinding.UPDATE_WORK).getResult().get();
        Jobs.work.clear();
        // Port 0 lets the system pick a free port; local() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(statuses.isEmpty() ? 200 : statuses.remove(0), -1);
            exchange.close();
        });
        server.start();
        NativeBinding.registrationConnectionFactory = this::local;
        Phon8MessagingService.connections = this::local;
        // The saved pairing uses the same account and staff values that message() puts on pushes,
        // so those pushes count as meant for this phone.
        NativeBinding.save(app, new JSONObject().put("apiVersion", "phone").put("accountUUID", "acct-1")
                .put("deviceId", "dev-1").put("secret", "s3cret").put("staffUuid", "staff-1")
                .put("voiceIdentity", "staff_ab").put("pushBindingContextProtocol", 1));
    }

    @After public void stop() {
        // Restores factories that open the requested URL itself, so later test classes are not
        // sent to a stopped server.
        NativeBinding.registrationConnectionFactory = url -> (HttpURLConnection) url.openConnection();
        Phon8MessagingService.connections = url -> (HttpURLConnection) url.openConnection();
        server.stop(0);
    }

    @Test public void newTokenIsStoredAndSentByTheRegistrationWorker() throws Exception {
        // The token must be held as pending until the worker, run at attempt 0, sends it. The
        // request carries the action, token and account, and the pending token is cleared on
        // success.
        newToken("tok-2");
        assertEquals("tok-2", NativeBinding.pendingToken(app));
        assertEquals(ListenableWorker.Result.success(), runQueuedWorker(0));
        JSONObject sent = sent(0, "/api/devices/native-registration");
        assertEquals("native_register tok-2 acct-1", sent.getString("action") + " "
                + sent.getString("fcmToken") + " " + sent.getString("accountUUID"));
        assertEquals("", NativeBinding.pendingToken(app));
    }

    @Test public void refusedRegistrationIsRetriedUntilTheLastAttemptAndOffBindingsQueueNothing() throws Exception {
        // Two 503 answers: at attempt 0 the worker asks for a retry and keeps the token. At
        // attempt 8 it is expected to give up, clear the token and have sent exactly two requests
        // in all.
        statuses.addAll(Arrays.asList(503, 503));
        newToken("tok-3");
        assertEquals(ListenableWorker.Result.retry(), runQueuedWorker(0));
        assertEquals("tok-3", NativeBinding.pendingToken(app));
        assertEquals(ListenableWorker.Result.failure(), runQueuedWorker(8));
        assertEquals("", NativeBinding.pendingToken(app));
        assertEquals(2, requests.size());

        // With receiving turned off, a new token is neither kept as pending nor queued. The cancel
        // first removes the earlier work, so queued() can only find new work.
        NativeBinding.save(app, NativeBinding.load(app).put("receiveEnabled", false));
        WorkManager.getInstance(app).cancelUniqueWork(NativeBinding.UPDATE_WORK).getResult().get();
        newToken("tok-4");
        assertEquals("", NativeBinding.pendingToken(app));
        assertNull(queued());
    }

    @Test public void messagePushOffersReplyAndMarkAsReadThatReachTheMessagingProxy() throws Exception {
        // A push with a reply target and channel must show a notification whose title drops the
        // channel part after the separator, with Reply and Mark as read as its two actions.
        push(message("t-1").putExtra("replyTo", "+15550123").putExtra("channel", "sms"));
        Notification shown = shown("t-1");
        assertEquals("Sam", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reply Mark as read", shown.actions[0].title + " " + shown.actions[1].title);

        // The reply text is trimmed before sending. Its clientRequestId comes from replyRequestId
        // on the message id and the trimmed text, so the same reply always yields the same id.
        tap(shown.actions[0], "  On my way ");
        JSONObject reply = sent(0, "/api/native/messaging");
        assertEquals("/api/messages POST acct-1", reply.getString("path") + " "
                + reply.getString("method") + " " + reply.getString("accountUUID"));
        JSONObject payload = reply.getJSONObject("payload");
        assertEquals("sms +15550123 On my way " + Phon8MessagingService.replyRequestId("m-1", "On my way"),
                payload.getString("channel") + " " + payload.getString("to") + " "
                + payload.getString("body") + " " + payload.getString("clientRequestId"));

        // Mark as read sends a PATCH to thread-state with the thread key and the push's messageAt
        // written with milliseconds.
        tap(shown.actions[1], null);
        JSONObject read = sent(1, "/api/native/messaging");
        assertEquals("/api/messages/thread-state PATCH", read.getString("path") + " " + read.getString("method"));
        assertEquals("{\"key\":\"th-1\",\"readThroughAt\":\"2024-05-06T07:08:09.000Z\"}",
                read.getJSONObject("payload").toString());
        // Any notification outside the message category counts as a failure notice, and there must
        // be none.
        assertEquals(0, failures().size());
    }

    @Test public void emptyReplyIsDroppedAndFailedSendsPostTheFailureNotification() throws Exception {
        push(message("t-2").putExtra("replyTo", "+15550123").putExtra("channel", "whatsapp"));
        Notification shown = shown("t-2");
        // A reply of only spaces sends nothing and posts no failure notice.
        tap(shown.actions[0], "   ");
        assertEquals(0, requests.size());
        assertEquals(0, failures().size());

        // A client error is final; a server error is tried three times.
        statuses.addAll(Arrays.asList(404, 503, 503, 503));
        tap(shown.actions[0], "ok");
        tap(shown.actions[1], null);
        assertEquals(4, requests.size());
        assertEquals(Arrays.asList("Not marked read", "Reply not sent"), failures());
    }

    @Test public void pushesForAnotherAccountAndActionsWithoutTargetsOrTimesAreRefused() throws Exception {
        // A push for another account shows no notification.
        push(message("t-3").putExtra("phon8AccountUUID", "acct-2"));
        assertNull(shown("t-3"));

        // No reply target: only Mark as read, which is not sent with a time it cannot read.
        push(message("t-4").putExtra("messageAt", "06/05/2024"));
        Notification shown = shown("t-4");
        assertEquals(1, shown.actions.length);
        tap(shown.actions[0], null);
        assertEquals(0, requests.size());
        assertEquals(Arrays.asList("Not marked read"), failures());
    }

    private Intent message(String tag) {
        // Builds a message push for the saved pairing's account and staff, with the given tag as
        // the notification's tag, and with the send time set to now.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("phon8Type", "message")
                .putExtra("phon8AccountUUID", "acct-1").putExtra("phon8StaffUuid", "staff-1")
                .putExtra("tag", tag).putExtra("threadKey", "th-1").putExtra("messageId", "m-1")
                .putExtra("messageAt", "2024-05-06T07:08:09Z").putExtra("gcm.notification.title", "Sam · SMS")
                .putExtra("gcm.notification.body", "Are you close?")
                .putExtra("google.sent_time", System.currentTimeMillis());
    }

    private void push(Intent intent) {
        // Delivers the push as a service start, then idles the main looper so any posted
        // notification work runs before the test looks.
        Robolectric.buildService(VoicePushService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newToken(String token) {
        // No idling here: the callers read the pending token at once, so it is expected to be
        // stored while the start command runs.
        Robolectric.buildService(VoicePushService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)).create().startCommand(0, 1);
    }

    /** Taps a notification action (typing text into its reply field), then runs the queued jobs. */
    private void tap(Notification.Action action, String typed) throws Exception {
        // The reply text goes into the fill-in intent under "phon8_reply" only when text is given;
        // null means the action is tapped without typing.
        Intent fillIn = new Intent();
        if (typed != null) {
            Bundle input = new Bundle();
            input.putCharSequence("phon8_reply", typed);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, input);
        }
        // Sends the action's PendingIntent, then runs the work it enqueued by calling onHandleWork
        // on a new service for each captured intent, in enqueue order.
        action.actionIntent.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        Phon8MessagingService service = Robolectric.buildService(Phon8MessagingService.class).create().get();
        for (Intent work : Jobs.work) service.onHandleWork(work);
        Jobs.work.clear();
    }

    /** The registration work WorkManager holds, run as its scheduler would with the given attempt. */
    private ListenableWorker.Result runQueuedWorker(int attempt) throws Exception {
        // Expects the registration work under the unique name, tagged with the worker's class
        // name.
        WorkInfo info = queued();
        assertTrue(info.getTags().contains(NativeTokenRegistrationWorker.class.getName()));
        // Builds the worker with the given run attempt count and an executor that runs tasks in
        // place, so doWork completes on the test thread.
        return new NativeTokenRegistrationWorker(app, new WorkerParameters(info.getId(), Data.EMPTY,
                info.getTags(), new WorkerParameters.RuntimeExtras(), attempt, 0, Runnable::run,
                EmptyCoroutineContext.INSTANCE, null, null, null, null)).doWork();
    }

    private WorkInfo queued() throws Exception {
        // Returns the first ENQUEUED entry under the unique name, or null when there is none,
        // which is what the receive-off case checks for.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(NativeBinding.UPDATE_WORK).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return info;
        }
        return null;
    }

    private JSONObject sent(int index, String path) throws Exception {
        // Each request is recorded as "path body": the path is checked as a prefix, and the rest
        // is parsed as JSON.
        String request = requests.get(index);
        assertTrue(request, request.startsWith(path + " "));
        return new JSONObject(request.substring(path.length() + 1));
    }

    private List<String> failures() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Only notifications outside the message category are gathered, so the message
            // notification itself is never counted as a failure.
            if (!Notification.CATEGORY_MESSAGE.equals(n.category))
                titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        // Natural order makes the result independent of the order the failures were posted in.
        titles.sort(null);
        return titles;
    }


    private Notification shown(String tag) {
        // Message notifications are looked up by their tag under the fixed id 703.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 703);
    }

    private HttpURLConnection local(URL url) throws java.io.IOException {
        // Keeps only the requested URL's path, dropping its scheme, host, port and query, and
        // sends it to the local server.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort()
                + url.getPath()).openConnection();
    }
}
