/*
 * Pushes a pending native token update from a WorkManager job and ends as soon as a flush
 * succeeds. On failure it compares the revision captured before the attempt: a changed revision
 * ends the run, otherwise it retries up to the cap.
 */
package uk.co.pelnevan.phone;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class NativeTokenRegistrationWorker extends Worker {

    private static final int MAX_ATTEMPTS = 8;

    public NativeTokenRegistrationWorker(
        @NonNull Context context,
        @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Captured before flushing, so a revision change during the attempt can be detected.
        long revision = NativeBinding.revision();

        try {
            NativeBinding.flushPendingUpdate(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            if (NativeBinding.revision() != revision) {
                return Result.success();
            }

            // getRunAttemptCount starts at 0, so this gives up on the ninth run and clears only
            // the revision it captured.
            if (getRunAttemptCount() >= MAX_ATTEMPTS) {
                NativeBinding.clearPendingIfRevision(getApplicationContext(), revision);
                return Result.failure();
            }

            return Result.retry();
        }
    }
}
