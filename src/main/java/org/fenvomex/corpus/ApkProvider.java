/*
 * Serves the app's own installed package file to other apps through a content URI whose authority
 * is the package name plus .apk and whose last segment is app. uriFor builds that URI, and
 * openFile checks the segment and mode, then opens the file named by the application's source
 * directory. query reports a display name from fileName and the file's size to the receiving side.
 * Every value is looked up from the Context on each call, so the provider keeps no state of its
 * own, and insert, update and delete all throw.
 */
package org.fenvomex.corpus;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Hands the app's own installed package file to a share intent through a
 * content URI, read-only.
 */
public class ApkProvider extends ContentProvider {

    /** The {@code path} segment every URI minted by {@link #uriFor} ends in. */
    private static final String PATH = "app";

    /** The content URI under which the installed package file is served. */
    public static Uri uriFor(final Context context) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".apk")
                .appendPath(PATH)
                .build();
    }

    /** The receiving app's suggested filename, for its “save as” sheet. */
    public static String fileName(final Context context) {
        String versionName = "";
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0
            );
            // A null versionName adds nothing; otherwise a version 1.2 becomes -1.2, so an app
            // named My App yields My-App-1.2.apk, or My-App.apk without a version.
            versionName = info.versionName != null ? "-" + info.versionName : "";
        } catch (final PackageManager.NameNotFoundException ignored) {
            // Fall back to the bare name.
        }
        final String appName =
                context.getString(R.string.app_name).replace(' ', '-');
        return appName + versionName + ".apk";
    }

    /**
     * sourceDir is the path of the base package file only; split parts of an install are not part
     * of it.
     */
    static File apkFile(final Context context) {
        return new File(context.getApplicationInfo().sourceDir);
    }

    // --------------------------------------------------------------------
    // ContentProvider
    // --------------------------------------------------------------------

    @Override
    public boolean onCreate() {
        // Nothing needs setting up here, since every value is read from the Context when asked
        // for.
        return true;
    }

    @Override
    public String getType(@NonNull final Uri uri) {
        return ApkProvider.MIME_TYPE;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(
            @NonNull final Uri uri,
            @NonNull final String mode
    ) throws java.io.FileNotFoundException {
        // Only the last segment is compared, so any URI whose path ends in app reaches the file;
        // anything else gets FileNotFoundException, which is how openFile signals a file it will
        // not open.
        if (!PATH.equals(uri.getLastPathSegment())) {
            throw new java.io.FileNotFoundException("Unknown path: " + uri);
        }
        // Modes are strings such as r, w, rw, wa or rwt; any that contains w or a is refused, so
        // in practice only r gets through.
        if (mode.contains("w") || mode.contains("a")) {
            throw new java.io.FileNotFoundException("This provider is read-only");
        }
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** No database-backed data; {@code query} answers only so the share sheet
     *  can read the display name and size for its own preview row. */
    @Nullable
    @Override
    public android.database.Cursor query(
            @NonNull final Uri uri,
            @Nullable final String[] projection,
            @Nullable final String selection,
            @Nullable final String[] selectionArgs,
            @Nullable final String sortOrder
    ) {
        // A null projection falls back to display name and size; any other requested column stays
        // null in the row, so {_data, _display_name} gives {null, My-App.apk}.
        final String[] columns = projection != null
                ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        final android.database.MatrixCursor cursor =
                new android.database.MatrixCursor(columns, 1);
        final Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = fileName(getContext());
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                // File.length returns 0 when the file is missing or cannot be read.
                row[i] = apkFile(getContext()).length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull final Uri uri, @Nullable final ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(
            @NonNull final Uri uri,
            @Nullable final ContentValues values,
            @Nullable final String selection,
            @Nullable final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(
            @NonNull final Uri uri,
            @Nullable final String selection,
            @Nullable final String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("Read-only");
    }

    /**
     * getType and the share intent both use this value, so the provider and the sender declare the
     * same package MIME type.
     */
    public static final String MIME_TYPE = "application/vnd.android.package-archive";
}
