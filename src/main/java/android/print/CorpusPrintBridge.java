package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

/**
 * Drives a {@link PrintDocumentAdapter} directly into a caller-supplied file
 * descriptor, laying out the document and writing all of its pages.
 */
public final class CorpusPrintBridge {
	private CorpusPrintBridge() {
	}

	/**
	 * Invoked once the adapter has reported its outcome.
	 */
	public interface Done {
		void finished(String failure);
	}

	/**
	 * Renders {@code adapter} into {@code target}, end to end: it opens the
	 * layout, writes all pages, and finishes the adapter again whatever the
	 * outcome.
	 *
	 * @param target   the destination of the written pages
	 * @param callback receives {@code null} on success, otherwise a description
	 *                 of why no usable document was produced
	 */
	public static void write(final PrintDocumentAdapter adapter, PrintAttributes attributes,
			final ParcelFileDescriptor target, final Done callback) {
		// Every outcome passes through here, so onFinish runs before the reply on each path.
		final Done done = new Done() {
			@Override
			public void finished(String failure) {
				try {
					adapter.onFinish();
				} catch (Throwable throwable) {
					// A failing onFinish must not withhold the reply.
				}
				callback.finished(failure);
			}
		};
		adapter.onStart();
		// Null old attributes mark a first layout; no signal is kept, so any cancellation comes
		// from the adapter itself.
		adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				// Writing starts only after a successful layout and requests all pages, whatever
				// the info reports.
				adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, target, new CancellationSignal(),
						new PrintDocumentAdapter.WriteResultCallback() {
							@Override
							public void onWriteFinished(PageRange[] ranges) {
								done.finished(null);
							}

							@Override
							public void onWriteFailed(CharSequence error) {
								// A null error becomes a fixed message, so a failure never reaches
								// the callback as null, which means success.
								done.finished(error == null ? "The pages could not be written."
										: error.toString());
							}

							@Override
							public void onWriteCancelled() {
								done.finished("Writing the pages was cancelled.");
							}
						});
			}

			@Override
			public void onLayoutFailed(CharSequence error) {
				done.finished(error == null ? "The document could not be laid out." : error.toString());
			}

			@Override
			public void onLayoutCancelled() {
				done.finished("Laying the document out was cancelled.");
			}
		}, null);
	}
}
