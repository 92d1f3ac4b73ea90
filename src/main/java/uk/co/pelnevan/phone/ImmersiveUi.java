/*
 * Window set-up for MainActivity. apply hides the status and navigation bars, which a swipe from
 * the screen's edge shows again for a moment; MainActivity calls it again on every resume and
 * focus gain, since the system can show the bars after either. avoidKeyboard lets the window draw
 * behind the keyboard and bars and instead lifts the web view's bottom edge by the keyboard's
 * height while the keyboard shows, so the focused field of the web app stays above it. It uses a
 * margin, as Capacitor does for the bars, so the web view itself is made shorter.
 */
package uk.co.pelnevan.phone;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class ImmersiveUi {
    private ImmersiveUi() {}

    static void apply(Activity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    static void avoidKeyboard(Activity activity, WebView webView) {
        if (webView == null) return;
        // The window no longer fits itself to the bars and keyboard, so the keyboard's inset
        // reaches the web view (below Android 11 through the manifest's adjustResize).
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.bottomMargin = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            view.setLayoutParams(params);
            return insets;
        });
    }
}
