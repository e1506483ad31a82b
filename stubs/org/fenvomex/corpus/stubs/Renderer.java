package org.fenvomex.corpus.stubs;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/*
 * Stand-in for the WebView's renderer, which Robolectric does not have (robolectric.properties
 * installs it for every WebView). It keeps, in order, every script the app asks the page to run,
 * so that the page stand-in (Page) sees each reply and event the bridge sends; it finishes loading
 * a file URL as the renderer does once the page is in; and its print adapter lays the loaded
 * page's text out on one page of a plain PDF. It also stands for the system's WebView package,
 * whose version Capacitor's bridge checks before it loads the page.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {
	final List<String> scripts = new ArrayList<>();
	private String loaded;

	/** The installed WebView package, at a version above Capacitor's minimum. */
	@Implementation
	protected static PackageInfo getCurrentWebViewPackage() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.webview";
		info.versionName = "124.0.6367.82";
		return info;
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		synchronized (scripts) { scripts.add(script); }
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (!url.startsWith("file:")) return;
		loaded = Uri.parse(url).getPath();
		new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished((WebView) realView, url));
	}

	@Implementation
	protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
		String page = loaded;
		return new PrintDocumentAdapter() {
			private PrintAttributes attributes;

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
				attributes = newAttributes;
				callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancel, WriteResultCallback callback) {
				try {
					String html = new String(Files.readAllBytes(Paths.get(page)), StandardCharsets.UTF_8);
					// The descriptor stays the caller's to close.
					FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
					out.write(pdf(html.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", "\n"), attributes.getMediaSize()));
					out.flush();
					callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
				} catch (IOException | RuntimeException e) {
					callback.onWriteFailed(e.toString());
				}
			}
		};
	}

	/** One page in the given size with each non-empty line of the text, in Helvetica. */
	static byte[] pdf(String text, PrintAttributes.MediaSize size) {
		int width = size.getWidthMils() * 72 / 1000;
		int height = size.getHeightMils() * 72 / 1000;
		StringBuilder content = new StringBuilder("BT /F1 12 Tf 16 TL 50 " + (height - 60) + " Td\n");
		for (String line : text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").split("\n")) {
			if (line.isBlank()) continue;
			content.append('(').append(line.trim().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
				.append(") Tj T*\n");
		}
		content.append("ET");
		byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
				+ " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
			"<< /Length " + stream.length + " >>\nstream\n",
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objects[i]);
			if (i == 4) {
				out.write(stream, 0, stream.length);
				write(out, "\nendstream");
			}
			write(out, "\nendobj\n");
		}
		int start = out.size();
		write(out, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}
}
