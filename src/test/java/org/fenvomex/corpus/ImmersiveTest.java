/*
 * Tests for the Immersive plugin's two effects: system bar visibility through the window's
 * WindowInsetsController, and the background colour of both the window decor and the WebView. Each
 * check masks the requested visible types with systemBars() so that other inset types don't affect
 * the result.
 */
package org.fenvomex.corpus;

import static android.view.WindowInsets.Type.systemBars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowInsetsController;

import org.fenvomex.corpus.stubs.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveTest {
	@Test
	public void immersiveModeHidesTheBarsAgainWhenFocusReturns() throws Exception {
		Page page = Page.launch(Page.launcher());
		WindowInsetsController bars = page.app.get().getWindow().getInsetsController();
		page.call("Immersive", "setEnabled", "{\"enabled\":true}");
		// A zero result means every system bar has been asked to hide.
		assertEquals(0, bars.getRequestedVisibleTypes() & systemBars());
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

		// This simulates the user bringing the bars back; losing and then regaining focus must
		// make the plugin hide them again.
		bars.show(systemBars());
		page.app.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(0, bars.getRequestedVisibleTypes() & systemBars());

		page.call("Immersive", "setEnabled", "{\"enabled\":false}");
		// Turning the mode off requests all system bars as visible again.
		assertEquals(systemBars(), bars.getRequestedVisibleTypes() & systemBars());
	}

	@Test
	public void backgroundPaintsWindowAndWebViewAndRejectsAnUnreadableColour() throws Exception {
		Page page = Page.launch(Page.launcher());
		Window window = page.app.get().getWindow();
		// Spaces around the colour are trimmed; settle lets the painting that is posted to the
		// main thread run before the checks.
		page.call("Immersive", "setBackground", "{\"color\":\" #336699 \"}");
		page.settle();
		// #336699 comes back fully opaque, as 0xFF336699.
		assertEquals(0xFF336699, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
		assertEquals(0xFF336699, shadowOf(page.webView()).getBackgroundColor());

		JSONObject reply = page.call("Immersive", "setBackground", "{\"color\":\"sea\"}");
		assertFalse(reply.getBoolean("success"));
		// The message repeats the raw text it could not parse.
		assertEquals("Unrecognized colour: sea", reply.getJSONObject("error").getString("message"));

		page.call("Immersive", "setBackground", "{}");
		page.settle();
		assertEquals(0xFF336699, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
	}
}
