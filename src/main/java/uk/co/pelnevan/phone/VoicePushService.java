/*
 * Turns Firebase pushes into incoming-call UI or message notifications. A new token goes to
 * NativeBinding.scheduleUpdate. Each arriving push takes a receive revision on the delivery
 * thread, then moves to the main thread. There it must pass NativeBinding.allowsPush and is logged
 * through pushDiagnostic. Then it is either shown as a messaging notification or handed to
 * pushDecoder, whose call callbacks recheck the same revision with canReceive. pushDecoder and
 * pushDiagnostic are static hooks that can be replaced.
 */
package uk.co.pelnevan.phone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.Map;

import org.json.JSONObject;

public class VoicePushService extends FirebaseMessagingService {
    /**
     * Defaults to Voice.handleMessage. volatile makes a replacement assigned on another thread
     * visible to the main-thread callback that reads it.
     */
    static volatile PushDecoder pushDecoder = (context, data, listener) -> Voice.handleMessage(context, data, listener);
    /**
     * Receives an event name and a one-line summary of the push type and data keys.
     */
    static volatile PushDiagnostic pushDiagnostic = NapiDebug::post;

    /**
     * Any failure to schedule the token update is swallowed, so a token refresh never throws out
     * of the service callback.
     */
    @Override public void onNewToken(String token) {
        try {
            NativeBinding.scheduleUpdate(this, token);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rechecks the revision when the decoder reports a call, which may be later than the earlier
     * checks. An exception counts as "may not receive".
     */
    private boolean canReceive(long revision) {
        try {
            return NativeBinding.canReceive(this, revision);
        } catch (Exception e) {
            return false;
        }
    }

    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        final long revision;
        try {
            // A negative revision, or a failure to read one, drops the push before anything is
            // logged or shown.
            revision = NativeBinding.receiveRevision(this);
            if (revision < 0) return;
        } catch (Exception e) {
            return;
        }
        // Pushes older than 30 seconds are only shown as messages, never as calls.
        boolean lateMessageOnly = System.currentTimeMillis() - remoteMessage.getSentTime() > 30_000L;
        // The revision and lateness are captured before the hop, so every later check uses the
        // values taken at arrival.
        new Handler(Looper.getMainLooper()).post(()->{
            try {
                // A refusal or an exception here silently drops the push, with no diagnostic.
                if (!NativeBinding.allowsPush(this, revision, remoteMessage.getData())) return;
            } catch (Exception ignored) {
                return;
            }
            // String.valueOf turns a missing key into the text "null", so the diagnostic line is
            // always built.
            String twilioType = String.valueOf(remoteMessage.getData().get("twi_message_type"));
            String phon8Type = String.valueOf(remoteMessage.getData().get("phon8Type"));
            pushDiagnostic.post(lateMessageOnly ? "android_push_late" : "android_push_arrived", "type=" + twilioType + " phon8Type=" + phon8Type + " keys=" + remoteMessage.getData().keySet());
            // Message pushes are handled before the lateness check, so late messages are still
            // shown.
            if ("message".equals(phon8Type)) {
                showMessage(remoteMessage);
                return;
            }
            if (lateMessageOnly) return;
            // Call invites and cancellations reach NativeCallService only if canReceive still
            // holds for the captured revision.
            pushDecoder.decode(this, remoteMessage.getData(), new MessageListener() {
                @Override public void onCallInvite(CallInvite callInvite) {
                    if (canReceive(revision)) NativeCallService.showIncoming(VoicePushService.this, callInvite);
                }
                @Override public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException) {
                    if (canReceive(revision)) NativeCallService.dismissIncoming(VoicePushService.this, cancelledCallInvite.getCallSid());
                }
            });
        });
    }

    /**
     * optString yields an empty string for missing keys, and the protocol defaults to 0, so every
     * action intent carries all four extras.
     */
    static void attachActionContext(Intent intent, JSONObject config) {
        intent.putExtra(Phon8MessagingReceiver.EXTRA_ACCOUNT, config.optString("accountUUID"))
                .putExtra(Phon8MessagingReceiver.EXTRA_DEVICE, config.optString("deviceId"))
                .putExtra(Phon8MessagingReceiver.EXTRA_STAFF, config.optString("staffUuid"))
                .putExtra(Phon8MessagingReceiver.EXTRA_CONTEXT_PROTOCOL,
                        config.optInt("pushBindingContextProtocol", 0));
    }

    /**
     * Prefers the notification payload and only falls back to the data keys when there is none. A
     * null or empty title becomes "phon8", and a null body becomes "New activity", though an empty
     * body is kept. Returns [title, body].
     */
    static String[] messageText(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification == null ? message.getData().get("phon8Title") : notification.getTitle();
        String body = notification == null ? message.getData().get("phon8Body") : notification.getBody();
        return new String[] {title == null || title.isEmpty() ? "phon8" : title, body == null ? "New activity" : body};
    }

    private void showMessage(RemoteMessage remoteMessage) {
        final JSONObject config;
        try {
            // Without a loaded config, or if loading fails, no notification is posted.
            config = NativeBinding.load(this);
            if (config == null) return;
        } catch (Exception ignored) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message. Creating a channel with an existing id does not reset
            // importance the user has changed.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("phon8_messages", "Messages and activity", NotificationManager.IMPORTANCE_HIGH));
        }
        String[] text = messageText(remoteMessage);
        String title = text[0];
        String body = text[1];
        String tag = remoteMessage.getData().get("tag");
        // Tag order: the data "tag", then the message id, then a constant. The tag keys the
        // notification, the URI path and the request codes, so a repeat tag replaces the earlier
        // notification.
        if (tag == null || tag.isEmpty()) tag = remoteMessage.getMessageId();
        if (tag == null) tag = "phon8-message";
        String channel = remoteMessage.getData().get("channel");
        String replyTo = remoteMessage.getData().get("replyTo");
        String threadKey = remoteMessage.getData().get("threadKey");
        String messageAt = remoteMessage.getData().get("messageAt");
        String messageId = remoteMessage.getData().get("messageId");
        // The data URI differs per tag, so open intents for different tags are not merged by the
        // system.
        Intent open = new Intent(this, MainActivity.class)
                .putExtra("phon8NotificationUrl", remoteMessage.getData().get("url"))
                .setData(new Uri.Builder().scheme("phon8").authority("notification").appendPath(tag)
                        .appendQueryParameter("account", config.optString("accountUUID"))
                        .appendQueryParameter("device", config.optString("deviceId"))
                        .appendQueryParameter("staff", config.optString("staffUuid")).build())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a repeat tag refresh the URL extra of the existing
        // PendingIntent.
        PendingIntent openPi = PendingIntent.getActivity(this, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Strips a trailing channel suffix (e.g. " · SMS") from the sender name.
        String name = title == null ? "phon8" : title.replaceAll("\\s*[·•|]\\s*(SMS|WhatsApp|Email|sms|whatsapp|email)\\s*$", "").trim();
        // A title made only of a suffix, such as " · SMS", strips to empty and falls back here.
        if (name.isEmpty()) name = "phon8";
        Person sender = new Person.Builder().setName(name).setImportant(true).build();
        // A sent time of zero or less falls back to the current time.
        long messageTime = remoteMessage.getSentTime() > 0 ? remoteMessage.getSentTime() : System.currentTimeMillis();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(sender)
                .addMessage(body == null ? "New message" : body, messageTime, sender);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "phon8_messages")
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(messagingStyle)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(openPi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        // Reply is offered only when both a reply target and a channel are present. The typed text
        // comes back under the "phon8_reply" key.
        if (replyTo != null && !replyTo.isEmpty() && channel != null && !channel.isEmpty()) {
            RemoteInput input = new RemoteInput.Builder(Phon8MessagingService.REPLY_INPUT_KEY)
                    .setLabel("Reply")
                    .build();
            Intent reply = new Intent(this, Phon8MessagingReceiver.class)
                    .setAction(Phon8MessagingReceiver.ACTION_REPLY)
                    .putExtra(Phon8MessagingReceiver.EXTRA_MESSAGE_ID, messageId)
                    .putExtra(Phon8MessagingReceiver.EXTRA_THREAD_KEY, threadKey)
                    .putExtra(Phon8MessagingReceiver.EXTRA_CHANNEL, channel)
                    .putExtra(Phon8MessagingReceiver.EXTRA_REPLY_TO, replyTo)
                    .putExtra(Phon8MessagingReceiver.EXTRA_MESSAGE_AT, messageAt);
            attachActionContext(reply, config);
            // The "reply-" and "read-" prefixes give the two actions of one tag distinct request
            // codes, so their PendingIntents do not overwrite each other.
            PendingIntent replyPi = Phon8MessagingReceiver.pendingIntent(this, reply, ("reply-" + tag).hashCode());
            builder.addAction(new NotificationCompat.Action.Builder(null, "Reply", replyPi).addRemoteInput(input).build());
        }
        // Mark as read needs only a thread key. Channel and replyTo may be null in its extras.
        if (threadKey != null && !threadKey.isEmpty()) {
            Intent mark = new Intent(this, Phon8MessagingReceiver.class)
                    .setAction(Phon8MessagingReceiver.ACTION_MARK_READ)
                    .putExtra(Phon8MessagingReceiver.EXTRA_MESSAGE_ID, messageId)
                    .putExtra(Phon8MessagingReceiver.EXTRA_THREAD_KEY, threadKey)
                    .putExtra(Phon8MessagingReceiver.EXTRA_CHANNEL, channel)
                    .putExtra(Phon8MessagingReceiver.EXTRA_REPLY_TO, replyTo)
                    .putExtra(Phon8MessagingReceiver.EXTRA_MESSAGE_AT, messageAt);
            attachActionContext(mark, config);
            PendingIntent markPi = Phon8MessagingReceiver.pendingIntent(this, mark, ("read-" + tag).hashCode());
            builder.addAction(new NotificationCompat.Action.Builder(null, "Mark as read", markPi).build());
        }
        // The fixed id combined with the tag lets notifications with different tags coexist.
        manager.notify(tag, 703, builder.build());
        // Called after posting, with the unstripped title.
        Phon8AutoRead.maybeAnnounce(this, tag, title, body);
    }
    /**
     * Replaceable seams for decoding the data map and for reporting diagnostics.
     */
    interface PushDecoder { void decode(Context context, Map<String, String> data, MessageListener listener); }
    interface PushDiagnostic { void post(String event, String message); }
}
