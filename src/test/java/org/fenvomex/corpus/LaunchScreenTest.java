/*
 * Tests the cover that MainActivity lays over its window at start, and the LaunchScreen plugin's
 * "hide" and "remember" calls. cover() finds the clickable top child of the decor view. wait()
 * advances the main looper's simulated clock, so timed removals run without real delays.
 * "remember" stores a surface colour and a dark flag that the next launch applies to the window,
 * the WebView and the cover.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.fenvomex.corpus.stubs.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
	/** MainActivity's cover: the clickable view on top of the window, if any. */
	private static View cover(Page page) {
		ViewGroup decor = (ViewGroup) page.app.get().getWindow().getDecorView();
		// The last child is drawn on top. null means the cover is gone or was never added.
		View top = decor.getChildAt(decor.getChildCount() - 1);
		return top.isClickable() ? top : null;
	}

	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static void wait(int millis) {
		// idleFor moves Robolectric's clock forward and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void coverStaysUntilThePageHidesItOrEightSecondsPass() throws Exception {
		Page page = Page.launch(Page.launcher());
		View cover = cover(page);
		// The cover starts out white.
		assertEquals(0xFFFFFFFF, color(cover));
		wait(1000);
		assertNotNull(cover.getParent());
		page.call("LaunchScreen", "hide", "{}");
		// After "hide", the cover is detached within one simulated second.
		wait(1000);
		assertNull(cover.getParent());

		// The next start arms the hand-off again, and without hide the cover goes after 8 s.
		cover = cover(Page.launch(Page.launcher()));
		// At 7 s the cover is still attached; by 9 s the 8 s limit has passed and it is gone.
		wait(7000);
		assertNotNull(cover.getParent());
		wait(2000);
		assertNull(cover.getParent());
	}

	@Test
	public void hideBeforeTheCoverRemovesItAtOnce() throws Exception {
		// The activity stops after create and start, so the page is not yet visible when the call
		// is posted.
		ActivityController<MainActivity> app =
			Robolectric.buildActivity(MainActivity.class, Page.launcher()).create().start();
		// The Page wraps the controller directly and skips launch's settle, so the call is queued
		// before the cover is ready.
		Page page = new Page(app);
		// The page is not shown yet, so its reply waits too.
		page.send("LaunchScreen", "hide", "{}");
		// Finishing the lifecycle and settling delivers the queued "hide", so the cover never
		// stays.
		app.postCreate(null).resume().visible();
		page.settle();
		wait(1000);
		assertNull(cover(page));
	}

	@Test
	public void rememberedSurfaceAndSplashReachTheNextStart() throws Exception {
		Page.launch(Page.launcher()).call("LaunchScreen", "remember", "{\"color\":\"#102030\",\"dark\":true}");
		Page next = Page.launch(Page.launcher());
		assertEquals(0xFF102030, color(next.app.get().getWindow().getDecorView()));
		assertEquals(0xFF102030, shadowOf(next.webView()).getBackgroundColor());
		assertEquals(0xFF121212, color(cover(next)));

		// An unreadable colour keeps the stored one; the flag still changes.
		next.call("LaunchScreen", "remember", "{\"color\":\"cobalt-ish\",\"dark\":false}");
		Page third = Page.launch(Page.launcher());
		assertEquals(0xFF102030, color(third.app.get().getWindow().getDecorView()));
		assertEquals(0xFFFAFAFA, color(cover(third)));
	}
}
