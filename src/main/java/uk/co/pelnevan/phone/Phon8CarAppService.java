/*
 * Car App Library entry point that supplies the host validator, creates sessions showing
 * Phon8CarAssistantScreen and reports lifecycle to Phon8CarSession. sessionStarted runs as each
 * session is created and sessionEnded when that session reaches ON_DESTROY. disconnected runs when
 * the whole service is destroyed.
 */
package uk.co.pelnevan.phone;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public class Phon8CarAppService extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        // Only hosts listed in the allowlist array resource pass; the library rejects others.
        return new HostValidator.Builder(this)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        Session session = new Session() {
            @NonNull
            @Override
            public Screen onCreateScreen(@NonNull Intent intent) {
                return new Phon8CarAssistantScreen(getCarContext());
            }
        };

        // The observer is registered before sessionStarted, so every started session reports its
        // end.
        session.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                Phon8CarSession.sessionEnded();
            }
        });

        Phon8CarSession.sessionStarted();
        return session;
    }

    @Override
    public void onDestroy() {
        Phon8CarSession.disconnected();
        super.onDestroy();
    }
}
