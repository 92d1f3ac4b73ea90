/*
 * Receives the reply and mark-read broadcasts fired from message notifications and hands each one
 * to Phon8MessagingService's background queue. onReceive copies a fixed set of string extras, plus
 * the integer context-protocol flag, into an explicit service intent, then lets any inline
 * RemoteInput text replace the text extra. pendingIntent builds the notification-side
 * PendingIntents for these actions. Each gets a data URI made from its action and identifying
 * extras, so separate messages and actions do not share one PendingIntent.
 */
package uk.co.pelnevan.phone;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/** Forwards notification reply and mark-read actions to Phon8MessagingService. */
public class Phon8MessagingReceiver extends BroadcastReceiver {

    /**
     * Both action strings are checked here in onReceive and again in the service; any other action
     * is dropped.
     */
    static final String ACTION_REPLY = "uk.co.pelnevan.phone.ACTION_REPLY";
    static final String ACTION_MARK_READ = "uk.co.pelnevan.phone.ACTION_MARK_READ";

    // Pairing context captured when the notification was built.
    static final String EXTRA_ACCOUNT = "phon8_action_account";
    static final String EXTRA_DEVICE = "phon8_action_device";
    static final String EXTRA_STAFF = "phon8_action_staff";
    static final String EXTRA_MESSAGE_ID = "phon8_message_id";
    static final String EXTRA_THREAD_KEY = "phon8_thread_key";
    static final String EXTRA_CHANNEL = "phon8_channel";
    static final String EXTRA_REPLY_TO = "phon8_reply_to";
    // Timestamp of this message as an ISO-8601 string.
    static final String EXTRA_MESSAGE_AT = "phon8_message_at";
    static final String EXTRA_TEXT = "phon8_reply_text";
    /**
     * Read as an int defaulting to 0 when absent; the service's pairing check treats 0 and 1
     * differently.
     */
    static final String EXTRA_CONTEXT_PROTOCOL =
            "phon8_action_context_protocol";

    @Override
    public void onReceive(final Context context, final Intent source) {
        if (source == null) return;
        final String action = source.getAction();
        if (!ACTION_REPLY.equals(action) && !ACTION_MARK_READ.equals(action)) {
            return;
        }

        // Only the listed extras are carried over and nothing else on the broadcast is forwarded;
        // a missing string extra is copied as null.
        final Intent intent = new Intent(context, Phon8MessagingService.class)
                .setAction(action)
                .putExtra(EXTRA_MESSAGE_ID, source.getStringExtra(EXTRA_MESSAGE_ID))
                .putExtra(EXTRA_THREAD_KEY, source.getStringExtra(EXTRA_THREAD_KEY))
                .putExtra(EXTRA_CHANNEL, source.getStringExtra(EXTRA_CHANNEL))
                .putExtra(EXTRA_REPLY_TO, source.getStringExtra(EXTRA_REPLY_TO))
                .putExtra(EXTRA_TEXT, source.getStringExtra(EXTRA_TEXT))
                .putExtra(EXTRA_MESSAGE_AT, source.getStringExtra(EXTRA_MESSAGE_AT))
                .putExtra(EXTRA_ACCOUNT, source.getStringExtra(EXTRA_ACCOUNT))
                .putExtra(EXTRA_DEVICE, source.getStringExtra(EXTRA_DEVICE))
                .putExtra(EXTRA_STAFF, source.getStringExtra(EXTRA_STAFF))
                .putExtra(
                        EXTRA_CONTEXT_PROTOCOL,
                        source.getIntExtra(EXTRA_CONTEXT_PROTOCOL, 0)
                );

        // Results exist only when the broadcast carries inline reply input; otherwise this is null
        // and the text extra stays as sent.
        final Bundle results = RemoteInput.getResultsFromIntent(source);
        if (results != null) {
            // Typed inline reply text overrides any text extra.
            final CharSequence text = results.getCharSequence(Phon8MessagingService.REPLY_INPUT_KEY);
            if (text != null) intent.putExtra(EXTRA_TEXT, text.toString());
        }
        dispatch(context, intent);
    }

    /**
     * All forwarded work goes through this single call onto the service's job queue.
     */
    void dispatch(final Context context, final Intent work) {
        Phon8MessagingService.enqueueWork(context, work);
    }

    /**
     * Reply intents need a mutable PendingIntent so the system can add the typed text; every other
     * action is immutable. The system matches PendingIntents on action, data and request code but
     * not on extras, so without the per-message data URI two messages with the same action would
     * overwrite each other's extras under FLAG_UPDATE_CURRENT.
     */
    static PendingIntent pendingIntent(
            final Context context,
            final Intent route,
            final int requestCode
    ) {
        // RemoteInput needs a mutable PendingIntent on Android 12+
        // (FLAG_UPDATE_CURRENT|FLAG_MUTABLE). Other actions
        // stay FLAG_UPDATE_CURRENT|FLAG_IMMUTABLE.
        final int flags = ACTION_REPLY.equals(route.getAction())
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Distinct data keeps each action's PendingIntent separate.
        final Intent target = new Intent(route)
                .setData(new Uri.Builder()
                        .scheme("phon8")
                        .authority("message-action")
                        .appendPath(String.valueOf(route.getAction()))
                        .appendQueryParameter("account", route.getStringExtra(EXTRA_ACCOUNT))
                        .appendQueryParameter("device", route.getStringExtra(EXTRA_DEVICE))
                        .appendQueryParameter("staff", route.getStringExtra(EXTRA_STAFF))
                        .appendQueryParameter("message", route.getStringExtra(EXTRA_MESSAGE_ID))
                        .appendQueryParameter("thread", route.getStringExtra(EXTRA_THREAD_KEY))
                        .appendQueryParameter("channel", route.getStringExtra(EXTRA_CHANNEL))
                        .appendQueryParameter("to", route.getStringExtra(EXTRA_REPLY_TO))
                        .appendQueryParameter("at", route.getStringExtra(EXTRA_MESSAGE_AT))
                        .build());
        // A broadcast PendingIntent, so firing it delivers to whatever component the copied route
        // intent names.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                target,
                flags
        );
    }
}
