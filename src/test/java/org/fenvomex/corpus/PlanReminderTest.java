/*
 * Tests for the PlanReminder plugin: the notification permission request, arming alarms for plan
 * items, posting notifications when alarms fire, and arming them again after boot. item() builds
 * one JSON item timed relative to now, and armed() lists the alarms Robolectric's AlarmManager
 * holds. Alarms are fired by sending their PendingIntents, and the main looper is idled so the
 * receiver runs before the checks.
 */
package org.fenvomex.corpus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;

import org.fenvomex.corpus.stubs.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PlanReminderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	private static String item(long in, String title) {
		// "in" is an offset in ms from now, and a negative value puts the item in the past; each
		// body is "Read " plus its title.
		return "{\"at\":" + (System.currentTimeMillis() + in) + ",\"title\":\"" + title + "\",\"body\":\"Read " + title + "\"}";
	}

	private List<ScheduledAlarm> armed() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	private boolean answer(boolean grant) throws Exception {
		Page page = Page.launch(Page.launcher());
		// send is used instead of call because the reply only comes after the permission result
		// arrives.
		String ask = page.send("PlanReminder", "requestPermission", "{}");
		ShadowActivity.PermissionsRequest asked = shadowOf(page.app.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
		// The permission is granted in the shadow app before the result is delivered, so the
		// plugin's own check agrees with the result.
		if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		page.app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
			new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		page.settle();
		return page.reply(ask).getJSONObject("data").getBoolean("granted");
	}

	@Test
	public void requestPermissionAsksAndAnswersTheUsersChoice() throws Exception {
		assertFalse(answer(false));
		assertTrue(answer(true));
		// Once granted, the plugin replies true straight away within the same call.
		assertTrue(Page.launch(Page.launcher()).call("PlanReminder", "requestPermission", "{}")
			.getJSONObject("data").getBoolean("granted"));
	}

	@Test
	public void scheduleKeepsThirtyFutureItemsAndCancelClearsThem() throws Exception {
		// One past item plus 31 future ones; the past one is dropped and only 30 are armed.
		StringBuilder items = new StringBuilder("[" + item(-60000, "Past"));
		for (int i = 1; i <= 31; i++) items.append(',').append(item(i * 60000L, "Step " + i));
		Page page = Page.launch(Page.launcher());
		page.call("PlanReminder", "schedule", "{\"items\":" + items + "],\"channelName\":\"Plans\"}");
		assertEquals(30, armed().size());
		for (ScheduledAlarm alarm : armed()) {
			// Each alarm is an RTC_WAKEUP alarm that may fire while the device is idle.
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertTrue(alarm.isAllowWhileIdle());
		}
		String only = item(60000, "Only");
		// A new schedule replaces the whole earlier set, and the single alarm fires at the item's
		// own "at".
		page.call("PlanReminder", "schedule", "{\"items\":[" + only + "]}");
		assertEquals(1, armed().size());
		assertEquals(new JSONObject(only).getLong("at"), armed().get(0).getTriggerAtMs());

		page.call("PlanReminder", "cancel", "{}");
		assertEquals(0, armed().size());
		// Boot after "cancel" arms nothing, so "cancel" also clears the stored items.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, armed().size());
	}

	@Test
	public void firedAlarmPostsTheReminderThatOpensTheApp() throws Exception {
		Page page = Page.launch(Page.launcher());
		page.call("AppIdentity", "select", "{\"id\":\"weather\"}");
		page.call("PlanReminder", "schedule",
			"{\"items\":[" + item(60000, "Stretch") + "," + item(120000, "") + "],\"channelName\":\"Plans\"}");
		List<ScheduledAlarm> fired = armed();

		// Without notification permission a fired alarm posts nothing.
		fired.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Every alarm is fired again once permission is granted, including the first.
		for (ScheduledAlarm alarm : fired) alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Plans", notifications.getNotificationChannel(PlanReminderPlugin.CHANNEL).getName());
		// The test looks up the notifications for the first and second items by ids 7300 and 7301.
		Notification first = shadowOf(notifications).getNotification(7300);
		Notification second = shadowOf(notifications).getNotification(7301);
		assertEquals("Stretch", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Read Stretch", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Weather", second.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("org.fenvomex.corpus.LauncherWeather",
			shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootArmsTheStoredRemindersAgain() throws Exception {
		Page.launch(Page.launcher()).call("PlanReminder", "schedule",
			"{\"items\":[" + item(60000, "A") + "," + item(120000, "B") + "]}");
		// A reboot drops every alarm.
		for (ScheduledAlarm alarm : armed()) alarms.cancel(alarm.operation);
		// The boot receiver ignores any action other than boot completed.
		app.sendBroadcast(new Intent("org.fenvomex.corpus.OTHER")
			.setClassName(app, "org.fenvomex.corpus.PlanReminderPlugin$BootReceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, armed().size());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, armed().size());
		// Re-arming at boot posts no notification.
		assertNull(shadowOf(notifications).getNotification(7300));
	}
}
