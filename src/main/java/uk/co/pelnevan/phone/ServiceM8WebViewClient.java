/*
 * Intercepts top-frame navigations in the Capacitor WebView and sends OAuth pages on a fixed host
 * out to a browser. Plain https links under /oauth/ on that host open in a custom tab pinned to
 * the browser package named in the code. intent: links that name that package are rebuilt as
 * browsable intents. Everything else falls through to Capacitor's default handling.
 */
package uk.co.pelnevan.phone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class ServiceM8WebViewClient extends BridgeWebViewClient {
  public ServiceM8WebViewClient(Bridge bridge) {
    super(bridge);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Only main-frame navigations are considered; subframes always take the default path.
    if (request.isForMainFrame() && openInBrowser(view, request.getUrl())) return true;
    return super.shouldOverrideUrlLoading(view, request);
  }

  private boolean openInBrowser(WebView view, Uri uri) {
    if (uri == null || uri.getScheme() == null) return false;
    if ("intent".equals(uri.getScheme())) return openChromeIntent(view, uri.toString());
    if (!"https".equals(uri.getScheme()) || !"go.servicem8.com".equals(uri.getHost())) {
      return false;
    }
    String path = uri.getPath();
    // Only paths starting with /oauth/ are diverted; other pages on the host load in the WebView.
    if (path == null || !path.startsWith("/oauth/")) return false;
    openChromeCustomTab(view, uri);
    return true;
  }

  private boolean openChromeIntent(WebView view, String intentUri) {
    try {
      Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
      // Intents naming any other package return false and get the default handling.
      if (!"com.android.chrome".equals(intent.getPackage())) return false;
      Uri data = intent.getData();
      if (data != null
          && "https".equals(data.getScheme())
          && "go.servicem8.com".equals(data.getHost())) {
        // Clearing the explicit component and selector from the parsed URI leaves the package and
        // data, with the browsable category, to decide which activity opens.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
      }
      // Returns true whenever the package matches, even if the data did not qualify and nothing
      // was started, so the WebView never loads the intent URI itself.
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void openChromeCustomTab(WebView view, Uri uri) {
    CustomTabsIntent customTab = new CustomTabsIntent.Builder().build();
    customTab.intent.setPackage("com.android.chrome");
    customTab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      customTab.launchUrl(view.getContext(), uri);
    } catch (ActivityNotFoundException ignored) {
      Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
      viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        view.getContext().startActivity(viewIntent);
      } catch (ActivityNotFoundException ignoredAgain) {}
    }
  }
}
