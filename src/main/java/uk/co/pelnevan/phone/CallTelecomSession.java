/*
 * Tracks one call across a remote provider (Remote) and a Telecom connection (Control). The
 * Control arrives later through opened, or the attempt fails through failed. Until then ready
 * stays pending, and answer, activate and endpoint requests are chained onto it. finish marks the
 * session terminal once, completes providerQuiet and tears down either the control or the pending
 * open. platformEnded completes platformQuiet, and whichever of the two completes second retires
 * the session through CoreCallTelecom. The remoteAnswer and remoteDisconnect flags record that the
 * provider side has claimed an action, so the local side skips it.
 */
package uk.co.pelnevan.phone;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle of one call across the remote provider and Telecom. A call becomes
 * controllable only after its Telecom control is ready.
 */
public final class CallTelecomSession {
    final String key;
    final String number;
    final String label;
    final boolean incoming;
    final Remote remote;
    /**
     * Set in opened and read by stages chained on ready, which run only after opened has stored
     * it.
     */
    private volatile Control control;
    /**
     * Cancels a Telecom open that is still in progress. finish uses it only when no control exists
     * yet.
     */
    private volatile Runnable cancelOpening;
    /**
     * Cached so that repeated local answers share a single control.answer request. It is guarded
     * by the synchronized beforeLocalAnswer.
     */
    private CompletableFuture<Void> localAnswer;
    /**
     * True from the moment a provider answer is requested until it fails. While it is true,
     * beforeLocalAnswer does not answer through Telecom.
     */
    private volatile boolean remoteAnswer;
    /**
     * While this is true, finish leaves the control connected and lets the provider's disconnect
     * end it.
     */
    private volatile boolean remoteDisconnect;

    final CompletableFuture<Void> ready = new CompletableFuture<>();
    final CompletableFuture<Void> providerQuiet = new CompletableFuture<>();
    final CompletableFuture<Void> platformQuiet = new CompletableFuture<>();
    /**
     * Completes only after both the provider side and the Telecom side have reported quiet.
     */
    final CompletableFuture<Void> quiet = CompletableFuture.allOf(providerQuiet, platformQuiet);
    /**
     * Flipped once by finish. After that, requests return failed futures and updates are ignored.
     */
    private final AtomicBoolean terminal = new AtomicBoolean();
    /**
     * Makes only the first failed call take effect.
     */
    private final AtomicBoolean failureRequested = new AtomicBoolean();
    /**
     * routes replaces this with an unmodifiable copy, so readers always get a snapshot that will
     * not change.
     */
    private volatile List<Endpoint> endpoints = Collections.emptyList();
    private volatile String selected = "";

    CallTelecomSession(String key, String number, String label, boolean incoming,
                       Remote remote) {
        this.key = key;
        this.number = number;
        this.label = label;
        this.incoming = incoming;
        this.remote = remote;
    }

    void opened(Control value) {
        // The control is stored even when the session has already ended, so
        // remoteDisconnectRejected can still reach it.
        control = value;
        // A control that opens after the session ended is disconnected so it
        // does not leak.
        if (terminal.get()) value.disconnect(android.telecom.DisconnectCause.LOCAL);
        else ready.complete(null);
    }

    void failed(Throwable error) {
        if (!failureRequested.compareAndSet(false, true)) return;
        // If ready was still pending, the error becomes its outcome and the session finishes with
        // ERROR. If the control was already open and the session is live, only the provider is
        // disconnected.
        if (ready.completeExceptionally(error)) finish(android.telecom.DisconnectCause.ERROR);
        else if (!terminal.get()) remote.disconnect(android.telecom.DisconnectCause.ERROR);
    }

    void opening(Runnable cancel) {
        cancelOpening = cancel;
        // An open that starts after finish is cancelled at once, because finish found no cancel
        // hook to run.
        if (terminal.get()) cancel.run();
    }

    void platformEnded() {
        // Only the first platform end counts. An end that arrives before finish is treated as a
        // failure.
        if (!platformQuiet.complete(null)) return;
        if (terminal.get()) CoreCallTelecom.retired(this);
        else failed(new IllegalStateException(
                "Telecom ended before the provider reported quiet."));
    }

    boolean ended() { return terminal.get(); }

    CompletableFuture<Void> remoteAnswer() {
        // The flag is set before the provider call, and any failure, thrown at once or reported
        // later, clears it again.
        if (terminal.get()) return failure("This call has ended.");
        remoteAnswer = true;
        try {
            return remote.answer().whenComplete((value, error) -> {
                if (error != null) remoteAnswerRejected();
            });
        } catch (RuntimeException error) {
            remoteAnswerRejected();
            return failedFuture(error);
        }
    }

    CompletableFuture<Void> remoteDisconnect(int cause) {
        // A rejected disconnect clears the remote claim; remoteDisconnectRejected tells the rest.
        remoteDisconnect = true;
        try {
            return remote.disconnect(cause).whenComplete((value, error) -> {
                if (error != null) remoteDisconnectRejected();
            });
        } catch (RuntimeException error) {
            remoteDisconnectRejected();
            return failedFuture(error);
        }
    }

    void remoteAnswerRejected() { remoteAnswer = false; }
    void remoteDisconnectRejected() {
        remoteDisconnect = false;
        Control value = control;
        // Once the provider's disconnect is refused after the session ended, the Telecom side is
        // still up, so it is disconnected locally instead.
        if (terminal.get() && !platformQuiet.isDone() && value != null) {
            value.disconnect(android.telecom.DisconnectCause.LOCAL);
        }
    }

    synchronized CompletableFuture<Void> beforeLocalAnswer() {
        if (terminal.get()) return failure("This call has ended.");
        // When the provider already handles the answer, the local answer resolves at once and the
        // control is not touched.
        if (remoteAnswer) return CompletableFuture.completedFuture(null);
        if (localAnswer == null) {
            // The local answer is requested only once.
            localAnswer = ready.thenCompose(value -> control.answer());
        }
        return localAnswer;
    }

    CompletableFuture<Void> connected() {
        if (terminal.get()) return failure("This call has ended.");
        // Only an outgoing call is activated here.
        if (incoming) return CompletableFuture.completedFuture(null);
        // If ready failed, the returned future fails too, without calling the control.
        return ready.thenCompose(value -> control.active());
    }

    void finish(int cause) {
        if (!terminal.compareAndSet(false, true)) return;
        providerQuiet.complete(null);
        // Completing ready here makes its waiters fail rather than wait forever.
        if (!ready.isDone()) ready.completeExceptionally(
                new IllegalStateException("Call cancelled before Telecom was ready."));
        Control value = control;
        if (value != null) {
            // When the remote side already claimed the disconnect, the control
            // is not disconnected a second time.
            if (!remoteDisconnect) value.disconnect(cause);
        }
        else if (cancelOpening != null) cancelOpening.run();
        // Retires the session only if Telecom has already ended. Otherwise platformEnded retires
        // it later.
        if (platformQuiet.isDone()) CoreCallTelecom.retired(this);
    }

    void routes(List<Endpoint> values, String selectedId) {
        if (terminal.get()) return;
        // A null list keeps the previous endpoints, and a null selectedId keeps the previous
        // selection.
        if (values != null) endpoints = Collections.unmodifiableList(new ArrayList<>(values));
        if (selectedId != null) selected = selectedId;
    }

    List<Endpoint> endpoints() { return endpoints; }
    String selected() { return selected; }

    CompletableFuture<Void> select(String endpointId) {
        if (terminal.get()) return failure("The call has ended.");
        // The request waits until the Telecom control is ready.
        return ready.thenCompose(value -> control.endpoint(endpointId));
    }

    static <T> CompletableFuture<T> failure(String message) {
        return failedFuture(new IllegalStateException(message));
    }

    /**
     * Returns a future that has already failed, so callers handle these errors through the same
     * chain as asynchronous failures.
     */
    private static <T> CompletableFuture<T> failedFuture(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    /**
     * Telecom-side operations on an instance that opened supplies.
     */
    interface Control {
        CompletableFuture<Void> answer();
        CompletableFuture<Void> active();
        CompletableFuture<Void> disconnect(int cause);
        CompletableFuture<Void> endpoint(String endpointId);
    }

    interface Factory {
        void open(Context context, CallTelecomSession session);
    }

    /**
     * Provider-side call operations. The session itself calls only answer and disconnect.
     */
    interface Remote {
        CompletableFuture<Void> inactive();
        void mute(boolean muted);

        CompletableFuture<Void> active();

        CompletableFuture<Void> answer();

        CompletableFuture<Void> disconnect(int cause);
    }

    /**
     * One audio route; its id is the value select passes to the control.
     */
    static final class Endpoint {
        final String id;
        final String name;
        final int type;

        Endpoint(String id, String name, int type) {
            this.id = id; this.name = name; this.type = type;
        }
    }
}
