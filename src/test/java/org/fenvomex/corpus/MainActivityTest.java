/*
 * Checks that MainActivity registers the seven plugins on its Capacitor bridge, answers a page
 * call, and strips the WebView's text-selection action menu.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import org.fenvomex.corpus.stubs.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithTheSevenPluginsAndAnswersThePage() throws Exception {
		Page page = Page.launch(Page.launcher());
		for (String id : new String[] {"LaunchScreen", "Immersive", "AppShare", "AppIdentity",
				"PdfExport", "IncomingFile", "PlanReminder"}) {
			// The id is the failure message, so a failed assertion names the missing plugin.
			assertNotNull(id, page.bridge().getPlugin(id));
		}
		assertTrue(page.call("Immersive", "isSupported", "{}").getJSONObject("data").getBoolean("supported"));
	}

	@Test
	public void textSelectionShowsNoActionMenu() {
		Page page = Page.launch(Page.launcher());
		ActionMode mode = page.webView().startActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add("Copy");
				menu.add("Select all");
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		}, ActionMode.TYPE_FLOATING);
		assertNotNull(mode);
		assertEquals(0, mode.getMenu().size());
	}
}
