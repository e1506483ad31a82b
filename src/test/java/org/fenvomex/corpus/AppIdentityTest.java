/*
 * Robolectric tests that drive the AppIdentity plugin through the Page stub, which launches
 * MainActivity with the launcher intent and reads the bridge replies. Each test compares those
 * replies with what the platform then holds: launcher alias states in the package manager, the
 * label in the activity's task description, and the shortcut manager's pinned shortcuts. Because
 * Page.launcher asks the package manager for the launch intent, it follows whichever alias
 * "select" leaves enabled.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.fenvomex.corpus.stubs.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final PackageManager pm = context.getPackageManager();

	/**
	 * The name is appended straight onto the package, so it must start with a dot: ".Launcher"
	 * gives "org.fenvomex.corpus.Launcher".
	 */
	private ComponentName alias(String name) {
		return new ComponentName(context, "org.fenvomex.corpus" + name);
	}

	@Test
	public void currentAnswersTheFaceAndSwitchesTheDefaultBackOn() throws Exception {
		Page page = Page.launch(Page.launcher());
		JSONObject data = page.call("AppIdentity", "current", "{}").getJSONObject("data");
		assertEquals("corpus", data.getString("id"));
		// The face list has 12 ids, with "battery" at index 1, and the test relies on that order.
		assertEquals(12, data.getJSONArray("ids").length());
		assertEquals("battery", data.getJSONArray("ids").getString(1));

		pm.setComponentEnabledSetting(alias(".Launcher"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		assertEquals("corpus", page.call("AppIdentity", "current", "{}").getJSONObject("data").getString("id"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias(".Launcher")));
	}

	@Test
	public void selectSwitchesTheLauncherAliasAndRecentsFollow() throws Exception {
		Page page = Page.launch(Page.launcher());
		assertEquals("battery",
			page.call("AppIdentity", "select", "{\"id\":\"battery\"}").getJSONObject("data").getString("id"));
		// The launch intent now resolves to the battery alias, which shows that every other
		// launcher alias is disabled.
		assertEquals(alias(".LauncherBattery"), Page.launcher().getComponent());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias(".Launcher")));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias(".LauncherSetup")));
		// The task description is read reflectively from the activity's mTaskDescription field.
		ActivityManager.TaskDescription task = ReflectionHelpers.getField(page.app.get(), "mTaskDescription");
		assertEquals("Battery", task.getLabel());

		JSONObject reply = page.call("AppIdentity", "select", "{\"id\":\"teapot\"}");
		assertEquals("No such app appearance.", reply.getJSONObject("error").getString("message"));
		assertEquals("battery", page.call("AppIdentity", "current", "{}").getJSONObject("data").getString("id"));
	}

	@Test
	public void pinShortcutUsesTheFaceIconAndNeedsAName() throws Exception {
		Page page = Page.launch(Page.launcher());
		ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
		page.call("AppIdentity", "pinShortcut", "{\"name\":\"Notes\",\"id\":\"zip\"}");
		page.call("AppIdentity", "pinShortcut", "{\"name\":\"Plans\",\"id\":\"teapot\"}");
		assertEquals(2, shortcuts.getPinnedShortcuts().size());
		for (ShortcutInfo pinned : shortcuts.getPinnedShortcuts()) {
			// getShortLabel returns a CharSequence, so the comparison uses contentEquals.
			boolean notes = "Notes".contentEquals(pinned.getShortLabel());
			assertEquals(notes ? R.mipmap.ic_disguise_zip : R.mipmap.ic_launcher, pinned.getIcon().getResId());
			// Both shortcuts open MainActivity directly rather than a launcher alias.
			assertEquals(new ComponentName(context, MainActivity.class), pinned.getIntent().getComponent());
		}

		// A name made only of spaces counts as no name.
		JSONObject reply = page.call("AppIdentity", "pinShortcut", "{\"name\":\"  \",\"id\":\"zip\"}");
		assertFalse(reply.getBoolean("success"));
		assertEquals("A shortcut needs a name.", reply.getJSONObject("error").getString("message"));
	}
}
