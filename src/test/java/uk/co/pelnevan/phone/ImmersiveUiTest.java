package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveUiTest {
    @Test public void hidesTheBarsUntilASwipeAndLiftsTheWebViewAboveTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new WebView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(web);
        activity.setContentView(root);

        ImmersiveUi.apply(activity);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(0, bars.getRequestedVisibleTypes()
                & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        ImmersiveUi.avoidKeyboard(activity, null);
        ImmersiveUi.avoidKeyboard(activity, web);
        ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700)).build());
        assertEquals(700, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
        // The keyboard gone, the web view takes its full height again.
        ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder().build());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
    }
}
