/*
 * Decides whether an incoming message may be read aloud and hands accepted ones to Phon8Speech.
 * maybeAnnounce builds a Gate snapshot from preferences, call state and the car link, then claims
 * the id in the in-memory pending set. It then formats the spoken text and passes Phon8Speech a
 * re-check supplier and a completion callback. The callback releases the claim and, only when
 * the engine accepted the speech, appends the id to the persisted ledger that later snapshots
 * consult.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Automatic read-aloud of incoming messages while the car is connected.
 *
 * <b>The eligibility gate lives in one place.</b>
 * {@link #snapshot(Context, String)} produces a {@link Gate}; {@link #maybeAnnounce}
 * checks it before requesting speech and again when speech is about to start.
 *
 * <b>The dedup ledger</b> is the {@code auto_read_announced} string
 * ({@code |}-separated message ids), bounded to the most recent entries.
 *
 * <b>Two settings, independent.</b> The enable toggle defaults OFF; the mute
 * deadline ({@code auto_read_muted_until}) is stored as wall-clock millis.
 */
final class Phon8AutoRead {

    /**
     * The toggle, the mute deadline and the ledger share one private preferences file. It is
     * reached through the application context, so every caller context sees the same store.
     */
    private static final String PREFS = "phon8_voice";
    private static final String KEY_ENABLED = "auto_read_aloud";
    private static final String KEY_ANNOUNCED = "auto_read_announced";
    private static final String KEY_MUTED_UNTIL = "auto_read_muted_until";

    /** Bounded dedup ledger so a long-lived toggle cannot grow storage forever. */
    private static final int MAX_ANNOUNCED = 100;

    /**
     * Ids with speech requested but not yet accepted or refused, held in a concurrent set so add
     * and remove need no external lock. It is not persisted, so it starts empty after a process restart.
     */
    private static final Set<String> pending = ConcurrentHashMap.newKeySet();

    private Phon8AutoRead() {
    }

    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isEnabled(@NonNull Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(@NonNull Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (!enabled) {
            // Turning it off stops any read-out already in flight.
            Phon8Speech.stop();
        }
    }

    /** Wall-clock millis mute deadline (0 = not muted). */
    static long mutedUntil(@NonNull Context context) {
        return prefs(context).getLong(KEY_MUTED_UNTIL, 0L);
    }

    /**
     * The deadline is now plus the minutes given: minutes = 15 stores now + 900,000 ms. Zero
     * minutes gives a deadline at or before the next check, which Gate.allow treats as unmuted.
     */
    static void mute(@NonNull Context context, long minutes) {
        prefs(context).edit()
            .putLong(KEY_MUTED_UNTIL, System.currentTimeMillis() + minutes * 60_000L)
            .apply();
        Phon8Speech.stop();
    }

    static boolean carConnected(@NonNull Context context) {
        // The link is ensured on every check before the connected flag is read.
        Phon8CarSession.ensureLink(context);
        return Phon8CarSession.isConnected();
    }

    /**
     * An owned native call counts as a call; otherwise the audio mode decides
     * (in-call or in-communication). Any exception is treated as not in a call.
     */
    static boolean inCall(@NonNull Context context) {
        // An owned native call or an active call record counts as a call without consulting
        // AudioManager.
        if (NativeCallAudio.isOwned() || NativeCallService.activeCall != null) {
            return true;
        }
        try {
            AudioManager mgr =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mgr == null) {
                return false;
            }
            int mode = mgr.getMode();
            return mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION;
        } catch (Exception ignore) {
            return false;
        }
    }

    @NonNull
    private static Gate snapshot(@NonNull Context context, @NonNull String serverMessageId) {
        // Every value is read fresh, and the ledger is parsed from preferences each time. The
        // re-check passed to Phon8Speech calls this again, so a mute, call or disconnect between
        // the request and playback is seen.
        return new Gate(
            isEnabled(context),
            mutedUntil(context),
            System.currentTimeMillis(),
            inCall(context),
            carConnected(context),
            ledger(context).contains(serverMessageId)
        );
    }

    /** The five-condition gate, evaluated as one immutable snapshot. */
    static final class Gate {
        final boolean enabled;
        final long mutedUntil;
        final long now;
        final boolean inCall;
        final boolean carConnected;
        final boolean alreadyAnnounced;

        Gate(boolean enabled, long mutedUntil, long now, boolean inCall,
             boolean carConnected, boolean alreadyAnnounced) {
            this.enabled = enabled;
            this.mutedUntil = mutedUntil;
            this.now = now;
            this.inCall = inCall;
            this.carConnected = carConnected;
            this.alreadyAnnounced = alreadyAnnounced;
        }

        /**
         * Mute is tested as now >= mutedUntil, so the default 0 never mutes and a deadline equal
         * to now already counts as expired.
         */
        boolean allow() {
            return enabled && now >= mutedUntil && !inCall && carConnected
                && !alreadyAnnounced;
        }
    }

    @NonNull
    private static LinkedHashSet<String> ledger(@NonNull Context context) {
        // A missing key yields the empty string, and empty tokens are skipped, so "" gives an
        // empty set and "a||b|" gives {a, b}.
        String raw = prefs(context).getString(KEY_ANNOUNCED, "");
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (raw == null) {
            return ids;
        }
        for (String token : raw.split("\\|")) {
            if (!token.isEmpty()) {
                ids.add(token);
            }
        }
        return ids;
    }

    private static void saveLedger(@NonNull Context context,
                                   @NonNull LinkedHashSet<String> ids) {
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append(id);
        }
        prefs(context).edit().putString(KEY_ANNOUNCED, out.toString()).apply();
    }

    /** Record an announced message id as the newest ledger entry. */
    private static void markAnnounced(@NonNull Context context,
                                      @NonNull String serverMessageId) {
        // Removing then re-adding moves an existing id to the newest position, so a repeat
        // refreshes it rather than adding a duplicate.
        LinkedHashSet<String> ids = ledger(context);
        ids.remove(serverMessageId);
        ids.add(serverMessageId);
        // Bounded: drop the oldest entries (LinkedHashSet keeps insertion order).
        while (ids.size() > MAX_ANNOUNCED) {
            // Each pass drops one oldest entry, so a ledger of 101 ids loses exactly its first
            // one.
            Iterator<String> it = ids.iterator();
            if (!it.hasNext()) {
                break;
            }
            it.next();
            it.remove();
        }
        // The whole string is rewritten on each call; apply() persists it asynchronously.
        saveLedger(context, ids);
    }

    /**
     * Attempt to announce one incoming message. A refusal is not recorded, so
     * the message stays eligible for a later attempt.
     *
     * @param source sender label; a trailing channel suffix is removed
     * @param line   message text; over 220 characters it is cut to 217 and given an ellipsis
     * @return whether speech was requested
     */
    static boolean maybeAnnounce(@NonNull Context context,
                                 @NonNull String serverMessageId,
                                 String source,
                                 String line) {
        // An empty id cannot be deduplicated, so it is refused before any state is read.
        if (serverMessageId == null || serverMessageId.isEmpty()) {
            return false;
        }
        // The gate runs before the pending claim, so a muted, blocked or already-ledgered message
        // never occupies the pending set.
        if (!snapshot(context, serverMessageId).allow()) {
            return false;
        }
        // Mark the id in flight so a concurrent caller with the same id is a no-op.
        if (!pending.add(serverMessageId)) {
            return false;
        }
        // Strips a trailing channel tag after a middle dot, bullet or pipe, so "Support · SMS"
        // becomes "Support". A null label, or one that strips to nothing, falls back to phon8.
        String from = source == null ? "phon8" : source.replaceAll(
                "\\s*[\u00b7\u2022|]\\s*(SMS|WhatsApp|Email|sms|whatsapp|email)\\s*$", "").trim();
        if (from.isEmpty()) {
            from = "phon8";
        }
        String body = line == null ? "" : line.trim();
        // Over 220 characters, the first 217 are kept, trimmed and given an ellipsis, so a
        // 300-character body becomes at most 218 characters.
        if (body.length() > 220) {
            body = body.substring(0, 217).trim() + "\u2026";
        }
        // An empty body still announces the sender alone.
        String words = body.isEmpty() ? ("New message from " + from + ".")
            : ("New message from " + from + ". " + body);
        Context appContext = context.getApplicationContext();
        // Re-check the gate when speech starts; record the id only if the engine accepted it.
        Phon8Speech.speak(
            appContext,
            words,
            () -> snapshot(appContext, serverMessageId).allow(),
            accepted -> {
                // Runs whether or not the engine accepted the speech, so a refused read-out frees
                // the id for a later attempt.
                pending.remove(serverMessageId);
                if (accepted) {
                    markAnnounced(appContext, serverMessageId);
                }
            }
        );
        // True means only that speech was requested; whether the engine accepted it shows only in
        // the ledger.
        return true;
    }
}
