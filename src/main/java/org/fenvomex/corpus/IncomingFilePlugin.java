package org.fenvomex.corpus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Receives a file another application opened with or sent to the app
 * ({@code ACTION_VIEW} or {@code ACTION_SEND} with a content URI), reads it as
 * UTF-8 text on a worker thread and holds it until the page takes it.
 */
@CapacitorPlugin(name = "IncomingFile")
public class IncomingFilePlugin extends Plugin {

    /** Upper bound on how much of a received file is read. */
    private static final int LIMIT = 5 * 1024 * 1024;

    /** The last received file, waiting for the page to take it: its name and
     * either its text, {@code tooLarge} or {@code unreadable}. */
    private static JSObject pending;

    /** The loaded plugin instance, notified when a file has been read. */
    private static IncomingFilePlugin current;

    @Override
    public void load() {
        // Each newly loaded instance replaces the last. It is held statically so the static
        // receive can notify the page.
        IncomingFilePlugin.current = this;
    }

    /** Reads a file handed over by another app's provider into
     * {@link #pending}, then gives the activity a plain intent so the same
     * file is not received again. */
    static void receive(final Activity activity, final Intent intent) {
        if (intent == null) return;
        // Intents relaunched from history are ignored.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;

        final String action = intent.getAction();
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // Only content URIs are taken, so file URIs and other schemes are ignored.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return;
        final String authority = uri.getAuthority();
        // URIs from this app's own providers, such as the ApkProvider URI, are skipped.
        if (authority == null || authority.startsWith(activity.getPackageName() + ".")) return;
        // The intent is swapped before reading, so a later pass over the activity's intent does
        // not receive the same file again.
        activity.setIntent(new Intent(Intent.ACTION_MAIN).setComponent(intent.getComponent()));

        final Uri received = uri;
        // Reading through another app's provider runs off the caller's thread.
        new Thread(() -> {
            final JSObject doc = new JSObject();
            doc.put("name", displayName(activity, received));
            try (InputStream in = activity.getContentResolver().openInputStream(received)) {
                if (in == null) throw new IOException("unreadable");
                final java.io.ByteArrayOutputStream out =
                        new java.io.ByteArrayOutputStream();
                final byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Reading stops once more than LIMIT (5,242,880) bytes are held. At most LIMIT
                    // plus 65,535 bytes are buffered. A file of exactly LIMIT bytes is kept, and
                    // one byte more is tooLarge.
                    if (out.size() > LIMIT) break;
                }
                if (out.size() > LIMIT) {
                    doc.put("tooLarge", true);
                } else {
                    // Invalid UTF-8 turns into replacement characters, not an error.
                    doc.put("text", new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (final Exception error) {
                // Any failure, including denied access, is reported as unreadable, and the name is
                // still set.
                doc.put("unreadable", true);
            }
            // A newer file overwrites one the page has not taken yet.
            synchronized (IncomingFilePlugin.class) { pending = doc; }
            final IncomingFilePlugin self = IncomingFilePlugin.current;
            // The event carries no data, so the page must call take. With no loaded instance, the
            // file waits in pending.
            if (self != null) self.notifyListeners("file", new JSObject());
        }).start();
    }

    /** The sender's suggested name (OpenableColumns.DISPLAY_NAME), falling
     * back to the last path segment, then to a fixed name. */
    private static String displayName(final Activity activity, final Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(
                uri,
                new String[]{ android.provider.OpenableColumns.DISPLAY_NAME },
                null,
                null,
                null
        )) {
            // A null display name falls through to the path segment.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (final Exception ignored) {
            // The raw segment is a usable fallback, not an error to surface.
        }
        final String segment = uri.getLastPathSegment();
        return segment != null ? segment : "backup.json";
    }

    /** Hands the pending file to the page once and clears it; resolves with
     * an empty object when nothing is pending. */
    @PluginMethod
    public void take(final PluginCall call) {
        final JSObject doc;
        // Read and clear happen under one lock, so each file reaches only one caller.
        synchronized (IncomingFilePlugin.class) {
            doc = pending;
            pending = null;
        }
        call.resolve(doc != null ? doc : new JSObject());
    }
}
