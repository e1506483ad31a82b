package org.fenvomex.corpus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * “Share this app”: hands the share sheet the app's own installed package
 * file through the {@link ApkProvider} URI with a read grant, or says why it
 * will not.
 *
 * <p>Single-APK installs only: an install split into a base APK plus split
 * APKs has no single file that works on its own.
 */
@CapacitorPlugin(name = "AppShare")
public class AppSharePlugin extends Plugin {

    /** True when this install is one file, not a split-APK set. */
    private static boolean isSingleApk(final Context context) {
        final ApplicationInfo info = context.getApplicationInfo();
        // Both a null and an empty split list mean a single-file install.
        return info.splitSourceDirs == null || info.splitSourceDirs.length == 0;
    }

    /**
     * Whether the app can be shared as one file, plus whether the install is
     * split, the file size and the suggested file name.
     */
    @PluginMethod
    public void canShareApk(final PluginCall call) {
        final Context context = getContext();
        final JSObject out = new JSObject();
        final boolean single = isSingleApk(context);
        // Supported needs both a single install and a readable file. Bytes is still reported for
        // split installs, where it covers only the base APK.
        out.put("supported", single && ApkProvider.apkFile(context).canRead());
        out.put("split", !single);
        out.put("bytes", ApkProvider.apkFile(context).length());
        out.put("fileName", ApkProvider.fileName(context));
        call.resolve(out);
    }

    /** Opens the system share sheet with this app's installed package file. */
    @PluginMethod
    public void shareApk(final PluginCall call) {
        final Context context = getContext();

        if (!isSingleApk(context)) {
            call.reject("This copy was installed in parts and cannot be shared as one file.");
            return;
        }
        if (!ApkProvider.apkFile(context).canRead()) {
            call.reject("The app file could not be read.");
            return;
        }

        final Uri uri = ApkProvider.uriFor(context);
        // EXTRA_TITLE offers the file name. The subject defaults to that same name when the page
        // gives none.
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType(ApkProvider.MIME_TYPE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TITLE, ApkProvider.fileName(context))
                .putExtra(Intent.EXTRA_SUBJECT,
                        call.getString("subject", ApkProvider.fileName(context)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser carries the read grant too, so it can pass it on to the chosen target.
        final Intent chooser = Intent.createChooser(
                send,
                call.getString("dialogTitle", "Share the app")
        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Also grant read access to every app that can receive the send intent.
        for (final ResolveInfo info:
                context.getPackageManager().queryIntentActivities(send, 0)) {
            // Grants are made per package for every matching receiver, and nothing here revokes
            // them.
            context.grantUriPermission(
                    info.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        }

        getActivity().startActivity(chooser);
        call.resolve();
    }
}
