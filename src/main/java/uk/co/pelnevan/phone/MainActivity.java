/*
 * Hosts the bridged web app and wires its native entry points into it. Plugins are registered
 * before the bridge is built. After super.onCreate, both the launch intent and any later intent
 * from onNewIntent go through the notification and assistant handlers, which turn intent extras
 * into URLs loaded on the app's origin. Missing phone-state permissions are requested at startup.
 * Each onStart installs a chrome client that grants microphone-only web permission requests
 * directly.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final int REQ_PHONE_STATE = 42;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins before the bridge is created.
        registerPlugin(NativeIncomingCallsPlugin.class);
        // Without registration here, calls to this plugin from the web layer would not reach
        // JobRouteTrackingPlugin.
        registerPlugin(JobRouteTrackingPlugin.class);
        registerPlugin(Phon8VoicePlugin.class);
        super.onCreate(savedInstanceState);
        Phon8CarSession.ensureLink(this);
        Phon8CallBridge.ensureRegistered(this);
        // BridgeActivity's load has already passed the launch intent through onNewIntent, which
        // handled it once the bridge existed; later intents arrive there too.
        if (getBridge() != null) {
            getBridge().setWebViewClient(new ServiceM8WebViewClient(getBridge()));
        }
        ImmersiveUi.apply(this);
        ImmersiveUi.avoidKeyboard(
                this,
                getBridge() == null ? null : getBridge().getWebView()
        );
        // Only permissions not yet granted are collected, so nothing is requested when both are
        // already held. The request uses the REQ_PHONE_STATE code.
        List<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_NUMBERS)
                        != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (!perms.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    perms.toArray(new String[0]),
                    REQ_PHONE_STATE
            );
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent instead of the launch one.
        setIntent(intent);
        openNotification(intent);
        handleAssistantIntent(intent);
    }

    private void handleAssistantIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Any other action returns without touching the intent's extras.
        if (!"uk.co.pelnevan.phone.action.ASSISTANT_CALL".equals(action)
                && !"uk.co.pelnevan.phone.action.ASSISTANT_MESSAGE".equals(action)
                && !"uk.co.pelnevan.phone.action.ASSISTANT_OPEN".equals(action)) {
            return;
        }
        String plan = Phon8CallBridge.assistantPlan(
                action,
                intent.getStringExtra("name"),
                intent.getStringExtra("telephone"),
                intent.getStringExtra("text"),
                intent.getStringExtra("feature")
        );
        // A null plan means nothing is loaded, but the extras are still removed.
        if (plan != null) {
            loadAppPath(plan);
        }
        // The extras are removed after use, so a later pass over the same intent finds no data to
        // act on again.
        intent.removeExtra("telephone");
        intent.removeExtra("name");
        intent.removeExtra("text");
        intent.removeExtra("feature");
    }

    private void loadAppPath(String path) {
        // The bridge, its WebView and a host in the app URL are all required. Otherwise nothing
        // loads.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        String appUrl = getBridge().getAppUrl();
        Uri appUri = appUrl == null
                ? null
                : Uri.parse(appUrl);
        if (appUri == null || appUri.getHost() == null) return;
        // Only the scheme and authority of the app URL are kept, so the path always stays on the
        // app's own origin. A missing leading slash is added: "jobs/1" becomes base plus
        // "/jobs/1".
        String base = appUri.getScheme() + "://" + appUri.getEncodedAuthority();
        String target = base + (path.startsWith("/") ? path : "/" + path);
        Uri safe = Uri.parse(target);
        String safeUrl = safe.toString();
        // Loading is posted to the WebView's own thread.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(safeUrl));
    }

    private void openNotification(Intent intent) {
        // The explicit notification URL is preferred. The plain url extra is only used for the
        // message type.
        String url = intent.getStringExtra("phon8NotificationUrl");
        if (url == null && "message".equals(intent.getStringExtra("phon8Type"))) {
            url = intent.getStringExtra("url");
        }
        if (url == null || getBridge() == null) return;
        Uri target = Uri.parse(url);
        // A single leading slash marks a path on the fixed host. "//" is excluded because it would
        // be read as a protocol-relative URL naming some other host.
        if (url.startsWith("/") && !url.startsWith("//")) {
            target = Uri.parse("https://app-host.example" + url);
        }
        // Only https on exactly the fixed host, with no explicit port, is loaded. For example,
        // "/inbox" passes, while the same host with ":8443" is rejected.
        if (!"https".equals(target.getScheme()) ||
                !"app-host.example".equals(target.getHost()) ||
                target.getPort() != -1) {
            return;
        }
        String safeUrl = target.toString();
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(safeUrl));
        // The extras are removed only after a URL is accepted, so a rejected intent keeps its
        // extras.
        intent.removeExtra("phon8NotificationUrl");
        intent.removeExtra("phon8Type");
        intent.removeExtra("url");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The immersive UI is applied again on every resume and whenever the window regains focus.
        ImmersiveUi.apply(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImmersiveUi.apply(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // A fresh chrome client is installed on every start and replaces the previous one.
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Microphone-only requests are granted directly once RECORD_AUDIO is held.
                for (String res : request.getResources()) {
                    // Any resource other than audio capture sends the whole request to the default
                    // handling.
                    if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                        super.onPermissionRequest(request);
                        return;
                    }
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    // The grant is made on the UI thread. If RECORD_AUDIO is not held, the request
                    // goes to the default handling instead.
                    runOnUiThread(() -> request.grant(request.getResources()));
                } else {
                    super.onPermissionRequest(request);
                }
            }
        });
    }
}
