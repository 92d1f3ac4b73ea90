/*
 * Coordinates silencing of other audio before a phone call, one lease per owner object. A caller
 * reserves a lease and calls prepare. The first prepare asks every registered quieter, plus the
 * speech quieter, to go quiet. The lease becomes ready when all of them acknowledge, and fails on
 * the first refusal. Later prepare calls wait on that same attempt or get its stored outcome.
 * Release cancels anyone still waiting. All shared state is guarded by the class monitor, which
 * the static synchronized methods also hold, and callbacks always run after that monitor is
 * released.
 */
package uk.co.pelnevan.phone;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class NativeCallAudio {
    interface Completion {
        void ready();
        void failed(String message);
    }

    interface Quieter { void quiet(Completion completion); }

    static final class Lease {
        private final Object owner;
        private final List<Completion> waiting = new ArrayList<>();
        private boolean released;
        private boolean ready;
        private boolean failed;
        private boolean preparing;
        private String failure;

        Lease(Object owner) { this.owner = owner; }

        void prepare(Completion completion) {
            String failedWith = null;
            boolean alreadyReady = false;
            List<Quieter> active = null;
            // This monitor is the same one the static synchronized methods take, so claims,
            // quieters and speech are read consistently with add, remove and reserve.
            synchronized (NativeCallAudio.class) {
                if (released) failedWith = "Call audio request was cancelled.";
                else if (ready) alreadyReady = true;
                else if (failed) failedWith = failure;
                else {
                    waiting.add(completion);
                    // Only the first caller starts quieting; later callers are queued in waiting
                    // and are answered by finish.
                    if (!preparing) {
                        preparing = true;
                        // The snapshot is taken under the lock so that quieters added or removed
                        // during the loop below do not change who is asked.
                        active = new ArrayList<>(quieters);
                        active.add(speech);
                    }
                }
            }
            if (failedWith != null) {
                completion.failed(failedWith);
                return;
            }
            if (alreadyReady) {
                completion.ready();
                return;
            }
            // A null snapshot means another prepare call already started quieting, so this
            // completion just waits in the queue.
            if (active == null) return;
            // The lease becomes ready once every quieter has acknowledged; the first failure fails it.
            AtomicInteger pending = new AtomicInteger(active.size());
            for (Quieter quieter : active) {
                // Each quieter counts at most once, so a repeated ready, or ready after failed,
                // cannot drive pending to zero early.
                AtomicBoolean finished = new AtomicBoolean();
                Completion one = new Completion() {
                    public void ready() {
                        // With two registered quieters plus speech, pending starts at 3, and the
                        // third distinct ready reaches 0 and marks the lease ready.
                        if (finished.compareAndSet(false, true) && pending.decrementAndGet() == 0) finish(null);
                    }
                    public void failed(String message) {
                        if (finished.compareAndSet(false, true))
                            finish(message == null ? "Audio could not be safely stopped." : message);
                    }
                };
                try {
                    quieter.quiet(one);
                } catch (RuntimeException exception) {
                    // A quieter that throws is treated as refusing, and a null exception message
                    // falls back to the default text.
                    one.failed(exception.getMessage());
                }
            }
        }

        private void finish(String message) {
            List<Completion> completions;
            synchronized (NativeCallAudio.class) {
                // The first outcome wins; results that arrive after success, failure or release
                // are dropped.
                if (released || ready || failed) return;
                ready = message == null;
                failed = message != null;
                failure = message;
                completions = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Completion completion : completions) {
                if (message == null) completion.ready(); else completion.failed(message);
            }
        }

        void release() {
            List<Completion> completions;
            synchronized (NativeCallAudio.class) {
                if (released) return;
                released = true;
                // The claim is removed only while it still maps to this lease, so another owner's
                // entry is never touched.
                if (claims.get(owner) == this) claims.remove(owner);
                completions = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Completion completion : completions) completion.failed("Call audio request was cancelled.");
        }
    }

    /**
     * Owners are matched by reference, not by equals.
     */
    private static final Map<Object, Lease> claims = new IdentityHashMap<>();
    /**
     * Insertion order fixes the order quieters are asked; adding the same quieter twice has no
     * effect.
     */
    private static final Set<Quieter> quieters = new LinkedHashSet<>();
    private static Quieter speech = completion -> {
        if (Phon8Speech.quietForCall()) completion.ready();
        else completion.failed("Speech output could not be safely stopped.");
    };

    static synchronized Lease reserve(Object owner) {
        Lease existing = claims.get(owner);
        // Repeated reservations by one owner share a single lease until it is released, after
        // which a fresh one is created.
        if (existing != null && !existing.released) return existing;
        Lease created = new Lease(owner);
        claims.put(owner, created);
        return created;
    }

    /**
     * Released leases drop out of claims, so this reports whether any unreleased lease exists.
     */
    static synchronized boolean isOwned() { return !claims.isEmpty(); }

    static synchronized void add(Quieter quieter) { quieters.add(quieter); }

    static synchronized void remove(Quieter quieter) { quieters.remove(quieter); }

    static synchronized void resetForTests() { claims.clear(); quieters.clear(); }

    static synchronized void speechForTests(Quieter value) { speech = value; }

    static synchronized void restoreSpeechForTests() {
        speech = completion -> {
            if (Phon8Speech.quietForCall()) completion.ready();
            else completion.failed("Speech output could not be safely stopped.");
        };
    }
}
