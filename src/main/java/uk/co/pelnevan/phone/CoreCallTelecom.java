/*
 * Keeps the calls that go through core Telecom. open builds a CallTelecomSession, registers it and
 * hands it to CoreTelecomFacade once the caller's wait is over; a failed wait fails the session and
 * leaves nothing open on the platform side. A registered session owns the call audio until
 * CallTelecomSession reports it retired, which happens once both its sides are quiet. Sessions are
 * found by their key or, after bind, by the provider's call sid; the newest one is current.
 * quietBeforeLegacy lets a legacy call wait until no core session is left.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Registry of the calls that core Telecom carries. */
final class CoreCallTelecom {
    /**
     * Registered sessions, oldest first. A replaced call with the same key stays here until it
     * retires, so its audio is still counted as owned.
     */
    private static final List<CallTelecomSession> sessions = new ArrayList<>();
    /** Provider call sids recorded by bind, each naming its session. */
    private static final Map<String, CallTelecomSession> sids = new HashMap<>();
    /** Completes when the last registered session retires; replaced when a new one registers. */
    private static CompletableFuture<Void> quiet = CompletableFuture.completedFuture(null);
    private static final CallTelecomSession.Factory FACTORY = CoreTelecomFacade::open;

    private CoreCallTelecom() {}

    /**
     * A call that already has a legacy Phon8Connection stays on that path, and core Telecom is not
     * used below API 26, where CoreTelecomFacade refuses.
     */
    static boolean useCore(boolean legacyConnectionExists) {
        return !legacyConnectionExists && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    static CallTelecomSession open(Context context, String key, String number, String label,
                                   boolean incoming, CallTelecomSession.Remote remote) {
        return open(context, key, number, label, incoming, remote,
                CompletableFuture.completedFuture(null));
    }

    /**
     * Returns the registered session at once. When wait fails, nothing was handed to Telecom, so
     * the platform side is reported quiet along with the failure and the session can retire.
     */
    static CallTelecomSession open(Context context, String key, String number, String label,
                                   boolean incoming, CallTelecomSession.Remote remote,
                                   CompletableFuture<Void> wait) {
        CallTelecomSession session = new CallTelecomSession(key, number, label, incoming, remote);
        synchronized (CoreCallTelecom.class) {
            if (quiet.isDone()) quiet = new CompletableFuture<>();
            sessions.add(session);
        }
        wait.whenComplete((ignored, error) -> {
            if (error == null) { FACTORY.open(context, session); return; }
            session.failed(error);
            session.platformEnded();
        });
        return session;
    }

    /** The newest registered session whose key or bound provider sid is keyOrSid, or null. */
    static synchronized CallTelecomSession get(String keyOrSid) {
        if (keyOrSid == null) return null;
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).key.equals(keyOrSid)) return sessions.get(i);
        }
        return sids.get(keyOrSid);
    }

    /** The newest session not yet retired, or null when core Telecom holds no call. */
    static synchronized CallTelecomSession current() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    /** Lets get find a registered session by the call sid its provider reported. */
    static synchronized void bind(CallTelecomSession session, String providerSid) {
        if (providerSid == null || providerSid.isEmpty() || !sessions.contains(session)) return;
        sids.put(providerSid, session);
    }

    static synchronized boolean ownsAudio() { return !sessions.isEmpty(); }

    /**
     * Called by the session once both sides are quiet; a second call for the same session finds
     * nothing left to remove.
     */
    static void retired(CallTelecomSession session) {
        CompletableFuture<Void> idle = null;
        synchronized (CoreCallTelecom.class) {
            if (!sessions.remove(session)) return;
            sids.values().removeIf(value -> value == session);
            if (sessions.isEmpty()) idle = quiet;
        }
        // Completed outside the lock, because a legacy call starts from its waiters.
        if (idle != null) idle.complete(null);
    }

    /** Completes once no core session is registered. */
    static synchronized CompletableFuture<Void> quietBeforeLegacy() { return quiet; }
}
