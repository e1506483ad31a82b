/*
 * Turns immersive mode on or off and recolours the window and WebView background for the page.
 * setEnabled stores the requested state in a static flag that isEnabled exposes, then applies it
 * on the UI thread. apply works on any window and uses the system UI flags below Android 11, or
 * the WindowInsetsController from Android 11 on. Both methods that change the window resolve
 * before the UI thread has made the change.
 */
package org.fenvomex.corpus;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Immersive mode: hides the status and navigation bars, letting them come
 * back briefly on swipe, and sets the window background colour.
 *
 * <p>The enabled state is kept in a static field so it survives activity
 * recreation within the process.
 */
@CapacitorPlugin(name = "Immersive")
public class ImmersivePlugin extends Plugin {

    private static boolean enabled;

    public static boolean isEnabled() {
        return ImmersivePlugin.enabled;
    }

    @PluginMethod
    public void setEnabled(final PluginCall call) {
        // A call without enabled turns immersive mode off.
        ImmersivePlugin.enabled = call.getBoolean("enabled", false);
        // The lambda reads the static flag when it runs, not when it is queued, so two quick calls
        // both apply the later value.
        getActivity().runOnUiThread(() -> ImmersivePlugin.apply(
                getActivity().getWindow(), ImmersivePlugin.enabled
        ));
        final JSObject ret = new JSObject();
        ret.put("enabled", ImmersivePlugin.enabled);
        call.resolve(ret);
    }

    /** Always supported on Android. */
    @PluginMethod
    public void isSupported(final PluginCall call) {
        final JSObject ret = new JSObject();
        ret.put("supported", true);
        call.resolve(ret);
    }

    /**
     * Paints the window background and the WebView background in the given
     * colour.
     */
    @PluginMethod
    public void setBackground(final PluginCall call) {
        final String value = call.getString("color");
        if (value == null) {
            call.resolve();
            return;
        }

        final int color;
        try {
            // parseColor accepts #RRGGBB, #AARRGGBB and some colour names; trimming lets padded
            // input such as " #102030 " parse, and anything else is rejected.
            color = Color.parseColor(value.trim());
        } catch (final IllegalArgumentException e) {
            call.reject("Unrecognized colour: " + value);
            return;
        }

        getActivity().runOnUiThread(() -> {
            final Window window = getActivity().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(color));
            }
            // The bridge or its WebView may be absent; the window colour is still set in that
            // case.
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setBackgroundColor(color);
            }
        });
        call.resolve();
    }

    /**
     * Applies or withdraws immersive mode for a concrete window.
     */
    @SuppressWarnings("deprecation")
    static void apply(final Window window, final boolean enabled) {
        if (window == null) {
            return;
        }
        // Below API 30 there is no insets controller, so the deprecated decor-view flags are used
        // and the method returns before the newer path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            final View view = window.getDecorView();
            if (enabled) {
                // IMMERSIVE_STICKY lets bars that were swiped in hide again on their own, and the
                // LAYOUT flags keep content laid out as if the bars were gone, so it does not
                // shift when they appear.
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                );
            } else {
                // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set above, the layout
                // ones included.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            return;
        }
        final WindowInsetsController controller = window.getInsetsController();
        if (controller == null) {
            return;
        }
        if (enabled) {
            // The behaviour is set before hiding, so a swipe brings the bars back only briefly.
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            controller.show(WindowInsets.Type.systemBars());
        }
    }
}
