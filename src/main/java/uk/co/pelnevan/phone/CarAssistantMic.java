/*
 * Checks and requests RECORD_AUDIO for the car assistant through the CarContext. request reports
 * true only when no permission was rejected and at least one was granted, and it reports false if
 * the request throws.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.car.app.CarContext;
import androidx.core.content.ContextCompat;

import java.util.Collections;

/** Microphone permission flow on the car screen for the assistant. */
final class CarAssistantMic implements Phon8CarAssistant.MicPermission {
    private final CarContext carContext;

    CarAssistantMic(CarContext carContext) { this.carContext = carContext; }

    /**
     * Checks the permission directly, without showing anything on the car screen.
     */
    @Override public boolean granted() {
        return ContextCompat.checkSelfPermission(carContext, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void request(GrantCallback callback) {
        try {
            carContext.requestPermissions(
                    Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                    (granted, rejected) -> callback.onResult(
                            rejected.isEmpty() && !granted.isEmpty()));
        } catch (Exception e) { callback.onResult(false); }
    }
}
