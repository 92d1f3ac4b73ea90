/*
 * Starts an outgoing call on a single executor, which by default is the Android main thread. It
 * builds and preflights the native request, obtains microphone permission if needed, then starts
 * the call. The outcome is reported through one result future. The returned operation pairs that
 * future with a cancel action. A shared cancelled flag and start reference let cancel and the start
 * path see each other's progress.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class NativeCarCallStarter {
    static Phon8CarAssistant.DirectCallOperation start(Context context,
                                                       Phon8CarAssistant.DirectCallRequest request,
                                                       Phon8CarAssistant.MicPermission permission) {
        // Work runs inline when already on the main looper; otherwise it is posted there, so every
        // step stays on one thread.
        return start(context, request, permission, runnable -> {
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
            else new Handler(Looper.getMainLooper()).post(runnable);
        });
    }

    static Phon8CarAssistant.DirectCallOperation start(Context context,
                                                       Phon8CarAssistant.DirectCallRequest request,
                                                       Phon8CarAssistant.MicPermission permission,
                                                       Executor executor) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Set once by cancel; later permission callbacks and begin check it and stop.
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicReference<CompletableFuture<NativeOutgoingCalls.Receipt>> startRef = new AtomicReference<>();
        // Cancelling is a no-op once the call has started successfully.
        Runnable cancel = () -> executor.execute(() -> {
            CompletableFuture<NativeOutgoingCalls.Receipt> existing = startRef.get();
            // A start future that completed normally means the call is under way, so cancelling
            // does nothing.
            if (existing != null && existing.isDone() && !existing.isCompletedExceptionally() && !existing.isCancelled()) return;
            if (!cancelled.compareAndSet(false, true)) return;
            try {
                // The result fails only after the native cancel completes, with call_cancelled
                // when that cancel succeeded, or with its own error.
                NativeOutgoingCalls.cancel(request.operationId).whenComplete((ignored, error) -> executor.execute(() ->
                        result.completeExceptionally(error == null
                                ? new NativeOutgoingCalls.ApiException("call_cancelled", "Call cancelled.")
                                : error)));
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        executor.execute(() -> {
            final NativeOutgoingCalls.Request nativeRequest;
            try {
                nativeRequest = new NativeOutgoingCalls.Request(request.operationId, request.to,
                        request.callerId, request.jobUuid, request.jobNumber, request.contactName,
                        request.accountUUID, request.deviceId, request.staffUuid);
                // An invalid request fails here, before any permission prompt is shown.
                NativeOutgoingCalls.preflight(context, nativeRequest);
            } catch (Exception exception) {
                result.completeExceptionally(exception);
                return;
            }
            Runnable begin = () -> {
                if (cancelled.get()) return;
                try {
                    // Preflight and the permission check are repeated because conditions may have
                    // changed while the permission prompt was open.
                    NativeOutgoingCalls.preflight(context, nativeRequest);
                    if (!permission.granted()) throw new NativeOutgoingCalls.ApiException(
                            "microphone_permission_required",
                            "Microphone permission is required before this device can call.");
                    CompletableFuture<NativeOutgoingCalls.Receipt> start = NativeOutgoingCalls.start(
                            context, nativeRequest);
                    // The future is stored before its completion handler is attached, so a cancel
                    // can see that a start exists.
                    startRef.set(start);
                    // A cancel that already failed the result wins, because a CompletableFuture
                    // keeps only its first completion.
                    start.whenComplete((receipt, error) -> executor.execute(() -> {
                        if (error != null) result.completeExceptionally(error);
                        else result.complete(null);
                    }));
                } catch (Exception exception) {
                    result.completeExceptionally(exception);
                }
            };
            try {
                if (permission.granted()) begin.run();
                else permission.request(granted -> executor.execute(() -> {
                    if (cancelled.get()) return;
                    if (granted) begin.run();
                    else result.completeExceptionally(new NativeOutgoingCalls.ApiException(
                            "microphone_permission_required",
                            "Allow microphone access on this phone before calling."));
                }));
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        // This can return before the posted work runs, so cancel may be called before preflight
        // has happened.
        return new Phon8CarAssistant.DirectCallOperation(result, cancel);
    }
}
