/*
 * The provider side of one incoming call on core Telecom, built by NativeCallService for the
 * ringing invite. Telecom's answer, disconnect, activate, hold and mute requests arrive here as the
 * session's Remote and go to the Provider while it is still the current call. An answer is
 * accepted by the Provider at once and settles later through providerAccepted or providerFailed; a
 * disconnect settles when the session's provider side is quiet. Mute keeps the app's and the
 * system's wishes apart, and the call is muted when either asks. terminal finishes the session.
 */
package uk.co.pelnevan.phone;

import java.util.concurrent.CompletableFuture;

/** Core Telecom remote for the ringing or answered incoming call. */
final class IncomingTelecomOperation implements CallTelecomSession.Remote {
    /** What NativeCallService does for this invite. */
    interface Provider {
        /** Whether this operation still belongs to the current incoming call. */
        boolean current();
        /** Starts accepting the invite; a refusal is thrown. */
        void answer();
        /** Ends the answered call, or rejects the invite while it rings. */
        void disconnect();
        boolean active();
        void mute(boolean muted);
    }

    final String sid;
    private final Provider provider;
    /** Set by NativeCallService right after CoreCallTelecom.open returns. */
    volatile CallTelecomSession session;
    /** Effective mute, appMuted OR systemMuted; applied to the call once it exists. */
    volatile boolean desiredMute;
    volatile boolean appMuted;
    volatile boolean systemMuted;
    /** Telecom's answer request awaiting the provider's accept. */
    private volatile CompletableFuture<Void> answering;

    IncomingTelecomOperation(String sid, Provider provider) {
        this.sid = sid;
        this.provider = provider;
    }

    @Override public CompletableFuture<Void> answer() {
        if (!provider.current())
            return CallTelecomSession.failure("This incoming call is no longer current.");
        CompletableFuture<Void> pending = new CompletableFuture<>();
        answering = pending;
        // A refusal is thrown, and the session then drops its claim on the answer.
        provider.answer();
        return pending;
    }

    @Override public CompletableFuture<Void> disconnect(int cause) {
        // A call that is no longer current has nothing left on the provider side to end.
        if (provider.current()) provider.disconnect();
        else terminal(cause);
        return session.providerQuiet;
    }

    @Override public CompletableFuture<Void> active() {
        if (!provider.current() || !provider.active())
            return CallTelecomSession.failure("The provider call is not active.");
        return CompletableFuture.completedFuture(null);
    }

    @Override public CompletableFuture<Void> inactive() {
        return CallTelecomSession.failure("This provider does not support holding calls.");
    }

    /** Mute reported by Telecom. */
    @Override public void mute(boolean muted) {
        if (!provider.current()) return;
        systemMuted = muted;
        applyMute();
    }

    /** Mute asked for by the app. */
    void localMute(boolean muted) {
        appMuted = muted;
        applyMute();
    }

    private void applyMute() {
        desiredMute = appMuted || systemMuted;
        provider.mute(desiredMute);
    }

    /** The provider accepted the invite, so Telecom's answer succeeds. */
    void providerAccepted() {
        CompletableFuture<Void> pending = answering;
        if (pending != null) pending.complete(null);
    }

    /** The provider could not accept the invite, so Telecom's answer fails. */
    void providerFailed(Throwable error) {
        CompletableFuture<Void> pending = answering;
        if (pending != null) pending.completeExceptionally(error);
    }

    /** The call is over on the provider side; an answer still waiting fails. */
    void terminal(int cause) {
        CompletableFuture<Void> pending = answering;
        if (pending != null) pending.completeExceptionally(
                new IllegalStateException("This call has ended."));
        session.finish(cause);
    }
}
