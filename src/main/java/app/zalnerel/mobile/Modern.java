/*
 * Configures the activity window through the newer window APIs. edgeToEdge makes the system bars
 * transparent and installs an insets listener that pads the root view. fullscreen hides or shows
 * the bars and then re-runs that listener. backCallback routes back gestures to goBack. The
 * listener reads a.isFull on every pass, and fullscreen's requestApplyInsets is what makes the
 * padding follow a change of that flag.
 */
package app.zalnerel.mobile;

import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Edge-to-edge, immersive fullscreen and predictive-back helpers using the newer
 *  window APIs. */
final class Modern {
    /** Draw under the system bars; keep the content above them. */
    static void edgeToEdge(final MainActivity a, final View root) {
        Window w = a.getWindow();
        // With decor fitting off, the window no longer insets the content, so the listener below
        // must supply the padding itself.
        w.setDecorFitsSystemWindows(false);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        w.setNavigationBarContrastEnforced(false);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);

        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // In fullscreen don't pad, so the content fills the display edge-to-edge.
                if (a.isFull) { v.setPadding(0, 0, 0, 0); return WindowInsets.CONSUMED; }
                Insets sys = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // The bottom takes whichever is taller, bars or keyboard: a 48 px navigation bar
                // with a 900 px keyboard open pads 900.
                v.setPadding(sys.left, sys.top, sys.right, Math.max(sys.bottom, ime.bottom));
                // Consuming the insets stops child views from padding themselves a second time.
                return WindowInsets.CONSUMED;
            }
        });
    }

    /** Dark status/nav icons on light surfaces. */
    static void barIcons(Window w, boolean dark) {
        WindowInsetsController c = w.getInsetsController();
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        if (c != null) c.setSystemBarsAppearance(dark ? light : 0, light);
    }

    /** Immersive fullscreen that survives edge-to-edge. */
    static void fullscreen(Window w, View root, boolean on) {
        WindowInsetsController c = w.getInsetsController();
        if (c != null) {
            // Hidden bars come back briefly on a swipe from the screen edge instead of staying
            // gone.
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            if (on) c.hide(WindowInsets.Type.systemBars()); else c.show(WindowInsets.Type.systemBars());
        }
        root.requestApplyInsets();
    }

    /** Predictive back: run our back handling when a back gesture is invoked. */
    static void backCallback(final MainActivity a) {
        // Registered at default priority and never unregistered here, so every back gesture goes
        // to goBack.
        a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                new OnBackInvokedCallback() {
                    public void onBackInvoked() { a.goBack(); }
                });
    }
}
