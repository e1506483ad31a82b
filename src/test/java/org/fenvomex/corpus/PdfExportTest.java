/*
 * Tests for the PdfExport plugin. "writePdf" renders an HTML file from the cache dir into a PDF in
 * the same dir, and "printDocument" opens the print sheet. page() writes a fixed HTML page under a
 * given name in the cache dir, and error() asserts that a reply failed before returning its
 * message. Names are resolved against the cache dir, and any source or target outside it is
 * refused.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenvomex.corpus.stubs.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {
	private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

	private void page(String name) throws Exception {
		Files.write(new File(cache, name).toPath(),
			"<html><body><h1>Week plan</h1><p>Monday: rest</p></body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private static String error(JSONObject reply) throws Exception {
		assertFalse(reply.getBoolean("success"));
		return reply.getJSONObject("error").getString("message");
	}

	@Test
	public void writePdfWritesThePageAsAPdf() throws Exception {
		Page page = Page.launch(Page.launcher());
		assertTrue(page.call("PdfExport", "available", "{}").getJSONObject("data").getBoolean("supported"));
		page("plan.html");
		File target = new File(cache, "plan.pdf");
		// An older file at the target is replaced, and the reported byte count matches the new
		// length.
		Files.write(target.toPath(), "an older export".getBytes(StandardCharsets.UTF_8));
		JSONObject data = page.call("PdfExport", "writePdf",
			"{\"source\":\"plan.html\",\"target\":\"plan.pdf\",\"jobName\":\"Plan\"}").getJSONObject("data");
		assertTrue(data.getBoolean("written"));
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text; PDF
		// text strings appear inside parentheses.
		String pdf = new String(Files.readAllBytes(target.toPath()), StandardCharsets.ISO_8859_1);
		assertEquals(target.length(), data.getLong("bytes"));
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf.contains("(Week plan)") && pdf.contains("(Monday: rest)"));
	}

	@Test
	public void writePdfRejectsMissingNamesAndFallsBackToThePrintSheet() throws Exception {
		Page page = Page.launch(Page.launcher());
		assertEquals("Both a source and a target file are needed.",
			error(page.call("PdfExport", "writePdf", "{\"source\":\"plan.html\"}")));
		assertEquals("The page to print was not written.",
			error(page.call("PdfExport", "writePdf", "{\"source\":\"none.html\",\"target\":\"none.pdf\"}")));

		page("plan.html");
		assertEquals("The PDF must be written inside the cache folder.",
			error(page.call("PdfExport", "writePdf", "{\"source\":\"plan.html\",\"target\":\"../plan.pdf\"}")));
		// The refused target leaves nothing behind in the parent dir.
		assertFalse(new File(cache.getParentFile(), "plan.pdf").exists());
		// A directory named like the target cannot be written, so the plugin falls back to the
		// print sheet and reports written false and dialog true.
		File folder = new File(cache, "taken.pdf");
		new File(folder, "inside").mkdirs();
		JSONObject data = page.call("PdfExport", "writePdf",
			"{\"source\":\"plan.html\",\"target\":\"taken.pdf\"}").getJSONObject("data");
		assertFalse(data.getBoolean("written"));
		assertTrue(data.getBoolean("dialog"));
	}

	@Test
	public void printDocumentOpensThePrintSheet() throws Exception {
		Page page = Page.launch(Page.launcher());
		page("plan.html");
		assertTrue(page.call("PdfExport", "printDocument", "{\"source\":\"plan.html\",\"jobName\":\"Plan\"}")
			.getJSONObject("data").getBoolean("opened"));
		assertEquals("The page to print was not written.",
			error(page.call("PdfExport", "printDocument", "{\"source\":\"gone.html\"}")));
		// The page exists, but outside the cache dir, so it is treated as never written.
		page("../beside.html");
		assertEquals("The page to print was not written.",
			error(page.call("PdfExport", "printDocument", "{\"source\":\"../beside.html\"}")));
	}
}
