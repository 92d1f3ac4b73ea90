/*
 * Keeps a process-wide count of live car sessions and a flag for whether the car connection
 * reports projection, and calls Phon8Speech.stop once both are gone. The counter and flag are
 * independent: every method that clears one checks the other before stopping, so speech survives
 * while either remains. The flag follows the real connection only after ensureLink; until then
 * only the other setters and the test seam change it.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.connection.CarConnection;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide tracker of car sessions and projection state. Speech is
 * stopped once neither a session nor projection remains.
 */
final class Phon8CarSession {

    /**
     * Sessions started and not yet ended; sessionEnded never leaves it negative.
     */
    private static final AtomicInteger sessions = new AtomicInteger(0);
    /** Whether the CarConnection type reports a connected car. */
    private static final AtomicBoolean projection = new AtomicBoolean(false);

    /** Set once the CarConnection type observer has been registered. */
    private static volatile boolean linkStarted = false;

    private Phon8CarSession() { }

    /**
     * Registers the CarConnection type observer once per process, on the
     * main looper.
     */
    static synchronized void ensureLink(final Context ctx) {
        // linkStarted is set before the observer is posted and the method is synchronized, so
        // repeated or concurrent calls register at most one observer per process; a null context
        // leaves it unset so a later call can still register.
        if (linkStarted || ctx == null) return;
        linkStarted = true;
        final Context app = ctx.getApplicationContext();
        // Posted to the main looper because LiveData.observeForever must be called there; the
        // application context keeps the observer from holding the caller's context.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                new CarConnection(app).getType().observeForever(type -> {
                    // A null type counts as not projected.
                    final boolean projected = type != null
                            && type != CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
                    projection.set(projected);
                    if (!projected && sessions.get() == 0) {
                        stopAll();
                    }
                });
            } catch (Throwable t) {
                // no CarConnection available in this context
            }
        });
    }

    static void sessionStarted() {
        sessions.incrementAndGet();
    }

    static void sessionEnded() {
        final int now = sessions.decrementAndGet();
        // Clamps after an unmatched end: one start and two ends gives -1, which is reset to 0, and
        // speech stops unless projected.
        if (now <= 0) {
            sessions.set(0);
            if (!projection.get()) stopAll();
        }
    }

    /** Forgets all sessions; speech stops unless projection remains. */
    static void disconnected() {
        sessions.set(0);
        if (!projection.get()) stopAll();
    }

    /** Test seam driving the link observer with a known value. */
    static void projectionForTest(final boolean connected) {
        projection.set(connected);
        if (!connected && sessions.get() == 0) stopAll();
    }

    /** Projection has ended; speech stops when no session remains. */
    static void projectionEnded() {
        projection.set(false);
        if (sessions.get() == 0) stopAll();
    }

    private static void stopAll() {
        Phon8Speech.stop();
    }

    static boolean isConnected() {
        return sessions.get() > 0 || projection.get();
    }
}
