/*
 * The README's start command: opens MainActivity from its launcher intent under Robolectric, with
 * what a device has (a WebView package, its keystore, WorkManager started), and prints the URL that its bridge loaded.
 * Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package uk.co.pelnevan.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /** A device always has a WebView package; Robolectric has none until one is named. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * What a device has at the app's process start: its keystore for the sealed pairing, and the
     * manifest's start-up provider, which starts WorkManager.
     */
    static void deviceStart() {
        installWebView();
        DeviceKeyStore.install();
        Robolectric.setupContentProvider(InitializationProvider.class,
                "uk.co.pelnevan.phone.androidx-startup");
    }

    /** Starts MainActivity from the given intent, as the launcher or a notification would. */
    static MainActivity launch(Intent intent) {
        installWebView();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static Intent launcherIntent() {
        return Intent.makeMainActivity(new ComponentName("uk.co.pelnevan.phone",
                MainActivity.class.getName()));
    }

    @Test
    public void start() {
        deviceStart();
        MainActivity activity = launch(launcherIntent());
        System.out.println("MainActivity loaded "
                + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
