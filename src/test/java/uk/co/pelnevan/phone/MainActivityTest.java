/*
 * Tests MainActivity under Robolectric, starting each case from a fresh launch through LaunchApp.
 * The cases cover the page the bridge WebView loads at launch and on later intents, immersive
 * system bars, keyboard insets, the runtime permission prompts, how page requests for capture
 * devices are answered, and which navigations the WebView client hands to Chrome. Any permission a
 * case depends on is granted on the shadow application before launch, because the launch itself
 * decides whether to prompt. The loaded helper drains the main looper before it reads the URL, so
 * any load posted to the main thread has already run.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the last URL given to the bridge's WebView. When a case expects an intent to be
     * ignored, it asserts that this still returns the earlier URL.
     */
    private static String loaded(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launchRegistersPluginsLoadsTheAppGoesImmersiveAndAsksForPhoneState() {
        MainActivity activity = LaunchApp.launch(LaunchApp.launcherIntent());
        // Each plugin name doubles as the assertion message, so a failure names the plugin that
        // did not register.
        for (String plugin : new String[] {"NativeIncomingCalls", "JobRouteTracking", "Phon8Voice"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://app-host.example", loaded(activity));
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Masks the status and navigation bar types together; ANDing this with the requested
        // visible types gives 0 only when both kinds of bar are hidden.
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());
        // The bars are shown by hand before a pause and resume, so the check that follows proves
        // that resuming hides them again, not just the launch.
        bars.show(systemBars);
        activity.onPause();
        activity.onResume();
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        WebView webView = activity.getBridge().getWebView();
        // A bottom keyboard inset of 700 pixels must become a bottom margin of 700 on the WebView,
        // and an empty insets set must return the margin to 0, so the margin tracks the keyboard
        // both ways.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700)).build());
        assertEquals(700, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder().build());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
        // With nothing granted, the launch must ask for both phone-state permissions in this exact
        // order.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS}, asked.requestedPermissions);
    }

    @Test
    public void launchAsksForNothingWhenPhoneStateIsHeld() {
        // Both phone-state permissions are held before launch, so no prompt may appear at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        MainActivity activity = LaunchApp.launch(LaunchApp.launcherIntent());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notificationLinksLoadOnlyOnTheAppHost() {
        // A path-only notification link is resolved against the app host, so "/inbox?id=7" is
        // expected to load as the host followed by that path.
        Intent path = LaunchApp.launcherIntent().putExtra("phon8NotificationUrl", "/inbox?id=7");
        MainActivity activity = LaunchApp.launch(path);
        assertEquals("https://app-host.example/inbox?id=7", loaded(activity));
        // The extra is removed once it is used, so the same intent cannot load the page a second
        // time.
        assertFalse(path.hasExtra("phon8NotificationUrl"));

        // A message-type notification may instead carry a full link in the plain "url" extra.
        Intent message = new Intent().putExtra("phon8Type", "message")
                .putExtra("url", "https://app-host.example/messages/3");
        activity.onNewIntent(message);
        assertEquals("https://app-host.example/messages/3", loaded(activity));

        // The refused links differ from the app host by port, by an http scheme, by being
        // scheme-relative, or by host. Each one must leave the previous page loaded and the extra
        // still on the intent, unlike the accepted case above.
        for (String refused : new String[] {"https://app-host.example:8443/inbox",
                "http://app-host.example/inbox", "//evil.example/inbox",
                "https://evil.example/inbox"}) {
            Intent intent = new Intent().putExtra("phon8NotificationUrl", refused);
            activity.onNewIntent(intent);
            assertEquals(refused, "https://app-host.example/messages/3", loaded(activity));
            assertEquals(refused, intent.getStringExtra("phon8NotificationUrl"));
        }
        // A plain url extra counts only for message notifications.
        activity.onNewIntent(new Intent().putExtra("url", "https://app-host.example/other"));
        assertEquals("https://app-host.example/messages/3", loaded(activity));
    }

    @Test
    public void assistantShortcutsOpenTheirRouteAndDropTheExtras() {
        // In the expected route the name is trimmed and both values are percent-encoded, with a
        // space as %20 and a plus as %2B. The parameters come in the order assistant, to, name.
        Intent call = new Intent("uk.co.pelnevan.phone.action.ASSISTANT_CALL")
                .putExtra("name", " Sam Lee ").putExtra("telephone", "+44 20 7946 0000");
        MainActivity activity = LaunchApp.launch(call);
        assertEquals("https://app-host.example/?assistant=call&to=%2B44%2020%207946%200000&name=Sam%20Lee",
                loaded(activity));
        // Both extras must be gone after the route is built.
        assertFalse(call.hasExtra("name") || call.hasExtra("telephone"));

        activity.onNewIntent(new Intent("uk.co.pelnevan.phone.action.ASSISTANT_MESSAGE")
                .putExtra("telephone", "555").putExtra("text", "On my way"));
        assertEquals("https://app-host.example/?assistant=message&to=555&text=On%20my%20way",
                loaded(activity));

        // The free-text feature is matched without regard to case: text that mentions a job opens
        // the job-routes view, and "recent calls" opens the calls view.
        activity.onNewIntent(new Intent("uk.co.pelnevan.phone.action.ASSISTANT_OPEN")
                .putExtra("feature", "Call about the JOB"));
        assertEquals("https://app-host.example/?view=job-routes", loaded(activity));
        activity.onNewIntent(new Intent("uk.co.pelnevan.phone.action.ASSISTANT_OPEN")
                .putExtra("feature", "recent calls"));
        assertEquals("https://app-host.example/?view=calls", loaded(activity));

        // An action the activity does not know leaves the page as it was and keeps its extras.
        Intent other = new Intent("uk.co.pelnevan.phone.action.OTHER").putExtra("name", "Sam");
        activity.onNewIntent(other);
        assertEquals("https://app-host.example/?view=calls", loaded(activity));
        assertEquals("Sam", other.getStringExtra("name"));
    }

    /** A web page's request for capture devices, as the WebView hands it to the chrome client. */
    private static final class WebPermission extends PermissionRequest {
        final String[] resources;
        /**
         * Stays null until grant is called, so a null value after idling means the page was not
         * granted access.
         */
        String[] granted;

        WebPermission(String... resources) { this.resources = resources; }
        /**
         * The origin is fixed to the app host, so only the requested resources vary between cases.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://app-host.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() {}
    }

    @Test
    public void webMicrophoneIsGrantedOnlyForAudioAloneWithRecordAudioHeld() {
        // Held, so that no request of the launch is still open when the page asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        MainActivity activity = LaunchApp.launch(LaunchApp.launcherIntent());
        WebView webView = activity.getBridge().getWebView();

        // Audio alone while RECORD_AUDIO is not held: the request must not be granted, and the
        // activity must prompt for RECORD_AUDIO.
        WebPermission notHeld = new WebPermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(notHeld);
        ShadowLooper.idleMainLooper();
        assertNull(notHeld.granted);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));

        // Once RECORD_AUDIO is held, the same audio-only request is granted exactly the resources
        // it asked for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebPermission audio = new WebPermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(audio);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(audio.resources, audio.granted);

        // Audio together with video: this case only checks that CAMERA appears in the latest
        // permission prompt.
        WebPermission both = new WebPermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(both);
        ShadowLooper.idleMainLooper();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    /**
     * Builds a minimal navigation: a GET made with a gesture, not a redirect, with no headers.
     * Only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest navigation(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void oauthPagesOpenInChrome() {
        MainActivity activity = LaunchApp.launch(LaunchApp.launcherIntent());
        WebView webView = activity.getBridge().getWebView();
        // The cast fails the test if the WebView's client is not ServiceM8WebViewClient.
        ServiceM8WebViewClient client = (ServiceM8WebViewClient) shadowOf(webView).getWebViewClient();
        org.robolectric.shadows.ShadowApplication app = shadowOf(activity.getApplication());
        // Clears the activities started during launch, so the next started activity can only come
        // from the client.
        app.clearNextStartedActivities();

        // A main-frame OAuth authorize page is taken from the WebView (the method returns true)
        // and opened in the Chrome package with the same URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                navigation("https://go.servicem8.com/oauth/authorize?x=1", true)));
        Intent tab = app.getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://go.servicem8.com/oauth/authorize?x=1", tab.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, navigation(
                "intent://go.servicem8.com/oauth/done#Intent;scheme=https;package=com.android.chrome;end",
                true)));
        Intent rebuilt = app.getNextStartedActivity();
        assertEquals("com.android.chrome", rebuilt.getPackage());
        assertTrue(rebuilt.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://go.servicem8.com/oauth/done", rebuilt.getDataString());

        // Neither a sub-frame OAuth request nor a main-frame page outside OAuth may start Chrome.
        client.shouldOverrideUrlLoading(webView,
                navigation("https://go.servicem8.com/oauth/authorize", false));
        client.shouldOverrideUrlLoading(webView, navigation("https://go.servicem8.com/jobs", true));
        Intent next = app.getNextStartedActivity();
        assertTrue(next == null || !"com.android.chrome".equals(next.getPackage()));
    }
}
