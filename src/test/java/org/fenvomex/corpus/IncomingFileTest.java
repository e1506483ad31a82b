/*
 * Tests that files opened or shared into the app reach the page through the IncomingFile plugin.
 * Sender plays the part of another app's content provider, send() writes a file into its folder
 * and returns its URI, and view() wraps that URI in an ACTION_VIEW intent for MainActivity. The
 * plugin reads on another thread, so results are collected by polling "take" or by waiting for the
 * listener's event reply. The cases cover a launch intent, intents delivered to a running
 * activity, files that are too large or cannot be read, and intents the plugin must ignore.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.fenvomex.corpus.stubs.Page;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingFileTest {
	/** Another app's provider: serves the files in a folder as "Sent <name>", or with no name for "unnamed…". */
	public static class Sender extends ContentProvider {
		/**
		 * This folder in the app's cache dir is shared by send() and openFile.
		 */
		static final File FOLDER = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent");
		/**
		 * openFile waits on this latch. With a count of 0 reads never block; a test swaps in a
		 * latch of 1 to hold the read back. Being static, it persists across tests.
		 */
		static CountDownLatch gate = new CountDownLatch(0);

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor is built from the caller's projection but the row carries one value, so a
			// single column is assumed.
			MatrixCursor cursor = new MatrixCursor(projection);
			String segment = uri.getLastPathSegment();
			cursor.addRow(new Object[] {segment.startsWith("unnamed") ? null : "Sent " + segment});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// openFile may only throw FileNotFoundException, so an interrupted wait is
				// reported that way.
				throw new FileNotFoundException("interrupted");
			}
			// A missing file makes open throw. This is how "gone.json" ends up unreadable while
			// query still names it.
			return ParcelFileDescriptor.open(new File(FOLDER, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "application/json";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void registerSender() {
		// The provider is registered for each test under the authority that send's URIs use.
		Robolectric.setupContentProvider(Sender.class, "com.example.files");
		// The folder must exist before Files.write in send().
		Sender.FOLDER.mkdirs();
	}

	private static Uri send(String name, byte[] content) throws Exception {
		Files.write(new File(Sender.FOLDER, name).toPath(), content);
		return Uri.parse("content://com.example.files/docs/" + name);
	}

	private static Intent view(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	/** Takes the received file once the reading thread has put it down. */
	private static JSONObject take(Page page) throws Exception {
		// The loop polls up to 200 times with a 20 ms sleep, about 4 s in all. If nothing arrives
		// it returns an empty object, so the caller's getString or getBoolean fails.
		for (int tries = 0; tries < 200; tries++) {
			JSONObject data = page.call("IncomingFile", "take", "{}").getJSONObject("data");
			// An empty data object means the reader thread has not finished yet.
			if (data.length() > 0) return data;
			Thread.sleep(20);
		}
		return new JSONObject();
	}

	@Test
	public void openedFileReachesThePageAfterItsListener() throws Exception {
		// Holding the read until the listener is registered checks that the file is announced
		// after the page starts listening.
		Sender.gate = new CountDownLatch(1);
		Page page = Page.launch(view(send("plan.json", "{\"days\":[]}".getBytes())));
		String listener = page.send("IncomingFile", "addListener", "{\"eventName\":\"file\"}");
		Sender.gate.countDown();
		// The listener callback gets its first reply only when the "file" event fires, so the loop
		// settles until that reply appears.
		for (int tries = 0; tries < 200 && page.reply(listener) == null; tries++) page.settle();
		assertNotNull(page.reply(listener));
		JSONObject file = page.call("IncomingFile", "take", "{}").getJSONObject("data");
		assertEquals("Sent plan.json", file.getString("name"));
		assertEquals("{\"days\":[]}", file.getString("text"));
		// A take empties the slot, so a second take finds nothing.
		assertEquals(0, page.call("IncomingFile", "take", "{}").getJSONObject("data").length());

		// A recreated activity does not receive its original file again.
		page.app.recreate();
		page.settle();
		assertEquals(0, page.call("IncomingFile", "take", "{}").getJSONObject("data").length());
	}

	@Test
	public void sentFilesReachTheRunningActivityWithTheirOutcome() throws Exception {
		Page page = Page.launch(Page.launcher());
		page.app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_STREAM, send("unnamed-note.txt", "héllo".getBytes("UTF-8"))));
		JSONObject file = take(page);
		assertEquals("unnamed-note.txt", file.getString("name"));
		assertEquals("héllo", file.getString("text"));

		// 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte past the size the test expects to be
		// refused as tooLarge.
		page.app.newIntent(view(send("big.json", new byte[5 * 1024 * 1024 + 1])));
		assertTrue(take(page).getBoolean("tooLarge"));

		// No file is written, so opening fails, but the name still comes from query.
		page.app.newIntent(view(Uri.parse("content://com.example.files/docs/gone.json")));
		file = take(page);
		assertTrue(file.getBoolean("unreadable"));
		assertEquals("Sent gone.json", file.getString("name"));
	}

	@Test
	public void ownFileAndHistoryIntentsAreIgnored() throws Exception {
		Page page = Page.launch(Page.launcher());
		// The app's own APK URI is ignored.
		page.app.newIntent(view(Uri.parse("content://org.fenvomex.corpus.apk/app")));
		page.app.newIntent(view(Uri.fromFile(new File(Sender.FOLDER, "plan.json"))));
		// An intent replayed from recents, marked as launched from history, is ignored.
		page.app.newIntent(view(send("again.json", "{}".getBytes())).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		// The sleep gives the reader thread time to deliver anything before the test checks that
		// nothing arrived.
		Thread.sleep(200);
		page.settle();
		assertEquals(0, page.call("IncomingFile", "take", "{}").getJSONObject("data").length());
	}
}
