package org.fenvomex.corpus;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports and changes which launcher face Android shows for the app, and pins
 * shortcuts that use the selected face.
 *
 * <p>Each face is a launcher alias; {@link #IDS}, {@link #ALIASES} and
 * {@link #ICONS} are parallel lists of twelve entries.
 */
@CapacitorPlugin(name = "AppIdentity")
public class AppIdentityPlugin extends Plugin {

    /** The face names exposed to the page, in alias order. */
    private static final String[] IDS = {
            "corpus", "battery", "ai", "chai",
            "weather", "utilities", "archive", "storage",
            "nfc", "zip", "network", "setup",
    };

    /**
     * Appended to the package name to form each component. The order must match IDS and ICONS,
     * because one index picks all three.
     */
    private static final String[] ALIASES = {
            ".Launcher",
            ".LauncherBattery",
            ".LauncherAi",
            ".LauncherChai",
            ".LauncherWeather",
            ".LauncherUtilities",
            ".LauncherArchive",
            ".LauncherStorage",
            ".LauncherNfc",
            ".LauncherZip",
            ".LauncherNetwork",
            ".LauncherSetup",
    };

    /** One mipmap icon per face, alongside {@link #IDS}. */
    private static final String[] ICONS = {
            "ic_launcher", "ic_disguise_battery", "ic_disguise_ai", "ic_disguise_chai",
            "ic_disguise_weather", "ic_disguise_utilities", "ic_disguise_archive",
            "ic_disguise_storage", "ic_disguise_nfc", "ic_disguise_zip",
            "ic_disguise_network", "ic_disguise_setup",
    };

    /** The error's class name, followed by its message when it has one. */
    private static String describe(final Throwable e) {
        // For example "SecurityException — message". A null or empty message leaves off the dash.
        final String message = e.getMessage();
        return e.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : " — " + message);
    }

    private ComponentName aliasAt(final int index) {
        final String packageName = getContext().getPackageName();
        return new ComponentName(packageName, packageName + ALIASES[index]);
    }

    /**
     * Returns -1 for an unknown id, and callers must check it before indexing.
     */
    private static int indexOf(final String id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return i;
        }
        return -1;
    }

    /** The alias the package manager currently has switched on. */
    private String enabledId() {
        // The first alias in list order that is explicitly enabled wins. Aliases left in their
        // default state are not counted, so an untouched install reports IDS[0].
        final PackageManager pm = getContext().getPackageManager();
        boolean sawDisabled = false;
        for (int i = 0; i < IDS.length; i++) {
            final int state = pm.getComponentEnabledSetting(aliasAt(i));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return IDS[i];
            // Only the first alias's disabled state matters, because that is the one switched back
            // on below.
            if (i == 0 && state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                sawDisabled = true;
            }
        }
        // No alias is explicitly enabled. If the default one was disabled,
        // switch it back on so the app keeps a launcher entry.
        if (sawDisabled) {
            // This writes to the package manager, so even current() can change component state.
            pm.setComponentEnabledSetting(
                    aliasAt(0),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        }
        // Reached when no alias is explicitly enabled.
        return IDS[0];
    }

    // --------------------------------------------------------------------
    // JS API
    // --------------------------------------------------------------------

    @PluginMethod
    public void current(final PluginCall call) {
        final JSObject out = new JSObject();
        out.put("id", enabledId());
        out.put("ids", JSArray.from(IDS));
        out.put("canPinShortcut", ShortcutManagerCompat.isRequestPinShortcutSupported(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void select(final PluginCall call) {
        final int index = indexOf(call.getString("id", ""));
        if (index < 0) {
            call.reject("No such app appearance.");
            return;
        }
        try {
        final PackageManager pm = getContext().getPackageManager();
        // The chosen alias is enabled before the others are disabled, so the app is never left
        // with no enabled launcher entry.
        pm.setComponentEnabledSetting(
                aliasAt(index),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );

        // Disable every other alias.
        for (int i = 0; i < IDS.length; i++) {
            if (i != index) {
                pm.setComponentEnabledSetting(
                        aliasAt(i),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                );
            }
        }
        } catch (Throwable t) {
            // There is no rollback. Aliases changed before the failure keep their new state, and
            // enabledId then reports the first enabled one in list order.
            call.reject("Android would not change the app icon. " + describe(t));
            return;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).describeTask();
        }
        // Echo back what Android now reports rather than what was asked for.
        final JSObject ret = new JSObject();
        ret.put("id", enabledId());
        call.resolve(ret);
    }

    /**
     * Asks the default launcher to pin a shortcut with the given name and the
     * icon of the given face.
     */
    @PluginMethod
    public void pinShortcut(final PluginCall call) {
        final String name = call.getString("name", "").trim();
        // An unknown id falls back to the first face here, whereas select rejects it.
        final int index = Math.max(0, indexOf(call.getString("id", IDS[0])));
        if (name.isEmpty()) {
            call.reject("A shortcut needs a name.");
            return;
        }

        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
            call.reject("This launcher does not accept pinned shortcuts.");
            return;
        }

        try {
        // getIdentifier returns 0 when no mipmap has that name, so ICONS must match real resource
        // names.
        final int drawable = getContext().getResources().getIdentifier(
                ICONS[index], "mipmap", getContext().getPackageName()
        );
        final Intent intent = new Intent(getContext(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // A timestamp id makes each pin a new shortcut. Reusing an id would update the earlier one
        // instead.
        final ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(
                getContext(),
                "corpus-" + System.currentTimeMillis()
        )
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(IconCompat.createWithResource(getContext(), drawable))
                .setIntent(intent)
                .build();

        // With no callback, resolving only means the request was made, not that the user accepted
        // the pin.
        ShortcutManagerCompat.requestPinShortcut(getContext(), shortcut, null);
        } catch (Throwable t) {
            call.reject("Android would not add the shortcut. " + describe(t));
            return;
        }
        call.resolve();
    }
}
