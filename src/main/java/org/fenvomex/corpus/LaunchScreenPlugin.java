package org.fenvomex.corpus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the page dismiss the native launch screen ({@link #hide}) and remember
 * its surface colour and light/dark choice for the next cold start
 * ({@link #remember}).
 */
@CapacitorPlugin(name = "LaunchScreen")
public class LaunchScreenPlugin extends Plugin {

    private static final String PREFS = "launch-screen";

    /**
     * Stored as an ARGB int.
     */
    private static final String KEY_COLOR = "surface";
    private static final String KEY_DARK = "dark";

    /** True once the page has hidden the launch screen. */
    private static volatile boolean released;

    static boolean isReleased() {
        return LaunchScreenPlugin.released;
    }

    /** Clears the released flag. */
    static void reset() {
        // Any caller can clear the flag, and the next hide sets it again.
        LaunchScreenPlugin.released = false;
    }

    /**
     * The surface colour the page last remembered, or {@code null} if it has
     * never remembered one.
     */
    static Integer rememberedSurface(final Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // contains() is checked because -1 is opaque white (0xFFFFFFFF), a real colour, so it
        // cannot mean "never remembered".
        return prefs.contains(KEY_COLOR) ? prefs.getInt(KEY_COLOR, -1) : null;
    }

    @PluginMethod
    public void hide(final PluginCall call) {
        // The flag is set even when the activity is not MainActivity and nothing gets dismissed.
        LaunchScreenPlugin.released = true;
        final Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(((MainActivity) activity)::dismissLaunchScreen);
        }
        call.resolve();
    }

    @PluginMethod
    public void remember(final PluginCall call) {
        final String color = call.getString("color");
        // A null from getBoolean counts as false.
        final boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        final SharedPreferences.Editor editor = getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();
        if (color != null) {
            try {
                // An unparseable colour keeps the previously stored one, while the dark flag is
                // still written.
                editor.putInt(KEY_COLOR, Color.parseColor(color.trim()));
            } catch (final IllegalArgumentException ignored) {
                // An unreadable colour is skipped.
            }
        }
        editor.putBoolean(KEY_DARK, dark);
        // apply writes asynchronously, and the values are read on a later cold start.
        editor.apply();

        // getSplashScreen exists from API 33 on. The theme chosen here affects later launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.getSplashScreen().setSplashScreenTheme(dark
                        ? R.style.AppTheme_NoActionBarLaunch_Dark
                        : R.style.AppTheme_NoActionBarLaunch_Light);
            }
        }
        call.resolve();
    }
}
