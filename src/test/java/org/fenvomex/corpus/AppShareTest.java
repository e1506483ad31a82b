/*
 * Tests for the AppShare plugin and ApkProvider, which expose the installed APK as one shareable
 * file. The "canShareApk" answer and the provider's query row are checked against the file at
 * sourceDir. "shareApk" is checked through the chooser intent that Robolectric records as the next
 * started activity. The provider is driven through a ContentResolver at its single content URI, to
 * confirm that it is read-only and serves the same bytes.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.fenvomex.corpus.stubs.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShareTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * This is the APK Robolectric installs, and its length is the byte count both the plugin and
	 * the provider must report.
	 */
	private final File apk = new File(context.getApplicationInfo().sourceDir);
	private final Uri uri = Uri.parse("content://org.fenvomex.corpus.apk/app");

	@Test
	public void canShareApkDescribesTheInstalledFile() throws Exception {
		JSONObject data = Page.launch(Page.launcher()).call("AppShare", "canShareApk", "{}").getJSONObject("data");
		assertTrue(data.getBoolean("supported"));
		assertFalse(data.getBoolean("split"));
		// This guards against an empty file, so the equality on the next line compares a real
		// size.
		assertNotEquals(0, apk.length());
		assertEquals(apk.length(), data.getLong("bytes"));
		assertEquals("Corpus-1.0.apk", data.getString("fileName"));
	}

	@Test
	public void shareApkOpensTheShareSheetUnlessSplit() throws Exception {
		Page page = Page.launch(Page.launcher());
		page.call("AppShare", "shareApk", "{\"subject\":\"Try this\",\"dialogTitle\":\"Send with\"}");
		// getNextStartedActivity removes and returns the intent the plugin started, which is the
		// chooser wrapping the real send intent.
		Intent chooser = shadowOf(page.app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The ACTION_SEND intent travels inside the chooser as EXTRA_INTENT, and its type, stream,
		// subject and flags are checked there.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(ApkProvider.MIME_TYPE, send.getType());
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		assertEquals("Try this", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The read grant lets the receiving app open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Setting any split directory makes the install count as split, and this changes the
		// shared ApplicationInfo for the rest of this test.
		context.getApplicationInfo().splitSourceDirs = new String[] {apk.getPath()};
		JSONObject reply = page.call("AppShare", "shareApk", "{}");
		assertEquals("This copy was installed in parts and cannot be shared as one file.",
			reply.getJSONObject("error").getString("message"));
	}

	@Test
	public void providerServesTheFileReadOnly() throws Exception {
		ContentResolver resolver = context.getContentResolver();
		assertEquals(ApkProvider.MIME_TYPE, resolver.getType(uri));
		try (Cursor row = resolver.query(uri, null, null, null, null)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals("Corpus-1.0.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(apk.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
		}
		try (InputStream in = resolver.openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
		}
		// Both write modes fail with FileNotFoundException, so the file can only be opened for
		// reading.
		assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri, "w"));
		assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri, "wa"));
		assertThrows(FileNotFoundException.class,
			() -> resolver.openInputStream(Uri.parse("content://org.fenvomex.corpus.apk/other")));
		// Insert, update and delete all throw, so the provider can never change the file.
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
	}
}
