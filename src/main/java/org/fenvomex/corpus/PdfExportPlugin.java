package org.fenvomex.corpus;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.CorpusPrintBridge;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Writes an HTML document from the cache directory to a PDF file through
 * Android's print pipeline, or opens the system print sheet for it.
 */
@CapacitorPlugin(name = "PdfExport")
public class PdfExportPlugin extends Plugin {
	/**
	 * 500 mils is half an inch (12.7 mm) of minimum margin on every side.
	 */
	private static final int MARGIN_MILS = 500;

	// Kept alive until the framework has finished asking it for pages.
	private WebView printer;

	/** Every supported Android WebView can hand HTML to PrintManager. */
	@PluginMethod
	public void available(PluginCall call) {
		JSObject result = new JSObject();
		result.put("supported", true);
		call.resolve(result);
	}

	@PluginMethod
	public void writePdf(PluginCall call) {
		String source = call.getString("source", "");
		String target = call.getString("target", "");
		String jobName = call.getString("jobName", "Document");
		if (source.isEmpty() || target.isEmpty()) {
			call.reject("Both a source and a target file are needed.");
			return;
		}

		// The names are resolved against the app's cache directory, not used as absolute paths, and
		// a name that leads out of it ("../") is refused.
		File sourceFile = inCache(source);
		if (sourceFile == null || !sourceFile.isFile()) {
			call.reject("The page to print was not written.");
			return;
		}
		if (getActivity() == null) {
			call.reject("The app has no window to print from.");
			return;
		}

		File targetFile = inCache(target);
		if (targetFile == null) {
			call.reject("The PDF must be written inside the cache folder.");
			return;
		}
		// The WebView must be created and driven on the UI thread.
		getActivity().runOnUiThread(() -> load(sourceFile, targetFile, jobName, call));
	}

	/** Open the platform print sheet for a document, and resolve as soon
	 * as the sheet is open. */
	@PluginMethod
	public void printDocument(PluginCall call) {
		String source = call.getString("source", "");
		String jobName = call.getString("jobName", "Document");
		File sourceFile = inCache(source);
		if (source.isEmpty() || sourceFile == null || !sourceFile.isFile()) {
			call.reject("The page to print was not written.");
			return;
		}
		if (getActivity() == null) {
			call.reject("The app has no window to print from.");
			return;
		}
		getActivity().runOnUiThread(() -> {
			printer = new WebView(getContext());
			WebSettings settings = printer.getSettings();
			settings.setJavaScriptEnabled(false);
			settings.setAllowFileAccess(true);
			settings.setBlockNetworkLoads(true);
			printer.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					try {
						PrintManager manager = (PrintManager)
							getContext().getSystemService(Context.PRINT_SERVICE);
						if (manager == null)
							throw new IllegalStateException("This device has no print service.");
						// Resolves as soon as the sheet opens, not when printing finishes. printer
						// is left set so the WebView lives on while the framework asks it for
						// pages.
						manager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes());
						JSObject result = new JSObject();
						result.put("opened", true);
						call.resolve(result);
					} catch (Throwable dialogError) {
						printer = null;
						call.reject("Android would not print. " + describe(dialogError));
					}
				}
			});
			printer.loadUrl(Uri.fromFile(sourceFile).toString());
		});
	}

	private void load(File source, File target, String jobName, PluginCall call) {
		printer = new WebView(getContext());
		WebSettings settings = printer.getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setAllowFileAccess(true);
		settings.setBlockNetworkLoads(true);
		printer.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				print(view, target, jobName, call);
			}
		});
		printer.loadUrl(Uri.fromFile(source).toString());
	}

	/** The named file in the cache directory, or null when the name leads out of it. */
	private File inCache(String name) {
		try {
			File cache = getContext().getCacheDir().getCanonicalFile();
			File file = new File(cache, name).getCanonicalFile();
			return file.getPath().startsWith(cache.getPath() + File.separator) ? file : null;
		} catch (IOException unresolvable) {
			return null;
		}
	}

	private static PrintAttributes attributes() {
		return new PrintAttributes.Builder()
			.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
			.setResolution(new PrintAttributes.Resolution("corpus-pdf", "PDF", 300, 300))
			.setMinMargins(new PrintAttributes.Margins(
				MARGIN_MILS, MARGIN_MILS, MARGIN_MILS, MARGIN_MILS))
			.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
			.build();
	}

	private void print(WebView view, File target, String jobName, PluginCall call) {
		PrintAttributes attributes = attributes();
		ParcelFileDescriptor output = null;
		try {
			// A file that cannot be deleted sends the request to the print-sheet fallback rather
			// than overwriting the file in place.
			if (target.exists() && !target.delete())
				throw new IllegalStateException("The last PDF could not be replaced.");
			output = ParcelFileDescriptor.open(target,
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
					| ParcelFileDescriptor.MODE_READ_WRITE);
			final ParcelFileDescriptor opened = output;
			PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);
			// On error the partly written file is deleted and the same page is offered in the
			// print sheet instead; the call is resolved or rejected exactly once either way.
			CorpusPrintBridge.write(adapter, attributes, output, error -> {
				close(opened);
				if (error == null) {
					printer = null;
					JSObject result = new JSObject();
					result.put("written", true);
					// Read after the descriptor is closed, so this is the length of the finished
					// file.
					result.put("bytes", target.length());
					call.resolve(result);
				} else {
					target.delete();
					offerPrintScreen(view, jobName, attributes, call, new IllegalStateException(error));
				}
			});
			// The call is answered later, in the write callback. This return keeps a successful
			// start from falling into the fallback path.
			return;
		} catch (Throwable error) {
			// output is still null if the open failed; close() ignores null.
			close(output);
			offerPrintScreen(view, jobName, attributes, call, error);
		}
	}

	/** Fallback when the PDF could not be written directly: open the
	 * system print sheet for the same page instead. */
	private void offerPrintScreen(
		WebView view,
		String jobName,
		PrintAttributes attributes,
		PluginCall call,
		Throwable cause
	) {
		try {
			PrintManager manager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
			if (manager == null)
				throw new IllegalStateException("This device has no print service.");
			// The WebView is kept alive while Android renders the page.
			manager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
			JSObject result = new JSObject();
			result.put("written", false);
			result.put("dialog", true);
			call.resolve(result);
		} catch (Throwable dialogError) {
			// Dropping the reference lets the unused WebView be collected.
			printer = null;
			// Carry both causes: why the PDF failed and why the fallback did.
			call.reject("Android would not make a PDF. " + describe(cause)
				+ "; " + describe(dialogError));
		}
	}

	private static void close(ParcelFileDescriptor descriptor) {
		if (descriptor == null) return;
		try {
			descriptor.close();
		} catch (Throwable ignored) {}
	}

	/** Reduce a Throwable to its class name plus its message, if any. */
	private static String describe(Throwable error) {
		String message = error.getMessage();
		// For example "IOException — No space left", or just "IOException" when the message is
		// null or empty.
		return error.getClass().getSimpleName()
			+ (message == null || message.isEmpty() ? "" : " — " + message);
	}
}
