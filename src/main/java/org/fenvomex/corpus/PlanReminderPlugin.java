package org.fenvomex.corpus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * System notifications for planner reminders.
 *
 * schedule() replaces the stored set wholesale and cancel() clears it.
 * Native code only carries the title/body it was handed.
 */
@CapacitorPlugin(
	name = "PlanReminder",
	permissions = {
		@Permission(
			alias = "notifications",
			strings = { Manifest.permission.POST_NOTIFICATIONS }
		),
	}
)
public class PlanReminderPlugin extends Plugin {
	static final String CHANNEL = "plan-reminder";
	private static final String STORE = "plan-reminder";
	private static final String ITEMS = "items";
	// This caps both the stored list and the alarm request codes 0..29. cancelAll clears exactly
	// these slots, so the stored list must never hold more than MAX entries.
	private static final int MAX = 30;

	@PluginMethod
	public void requestPermission(PluginCall call) {
		// Below Android 13 there is no runtime permission to ask for, so the answer is always
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| getPermissionState("notifications") == PermissionState.GRANTED) {
			resolveGranted(call, true);
			return;
		}
		requestPermissionForAlias("notifications", call, "permissionAnswered");
	}

	@PermissionCallback
	private void permissionAnswered(PluginCall call) {
		resolveGranted(
			call,
			getPermissionState("notifications") == PermissionState.GRANTED
		);
	}

	private static void resolveGranted(PluginCall call, boolean granted) {
		JSObject result = new JSObject();
		result.put("granted", granted);
		call.resolve(result);
	}

	@PluginMethod
	public void schedule(PluginCall call) {
		Context context = getContext();
		JSArray items = call.getArray("items", new JSArray());
		String channelName = call.getString("channelName", "Reminder");
		// Replace, never merge: no stale alarm may survive a reschedule.
		cancelAll(context);
		try {
			JSONArray kept = new JSONArray();
			long now = System.currentTimeMillis();
			// Keep only future reminders, at most MAX of them.
			for (int i = 0; i < items.length() && kept.length() < MAX; i++) {
				JSONObject entry = items.getJSONObject(i);
				// optLong returns 0 when "at" is missing or not a number, so such an entry is
				// always dropped.
				if (entry.optLong("at") > now) kept.put(entry);
			}
			prefs(context).edit()
				.putString(ITEMS, kept.toString())
				.putString("channel", channelName)
				.apply();
			arm(context);
			call.resolve();
		} catch (Exception unreadable) {
			call.reject("The reminders could not be set.");
		}
	}

	@PluginMethod
	public void cancel(PluginCall call) {
		cancelAll(getContext());
		// Only the items are removed; the stored channel name stays for the next schedule.
		prefs(getContext()).edit().remove(ITEMS).apply();
		call.resolve();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}

	private static PendingIntent pending(
		Context context,
		int i,
		JSONObject entry
	) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		if (entry != null) {
			intent.putExtra("title", entry.optString("title"));
			intent.putExtra("body", entry.optString("body"));
			intent.putExtra("index", i);
		}
		// The request code is the slot. PendingIntent matching ignores extras, so the extra-less
		// intent built by cancelAll still matches the armed one for the same slot.
		// FLAG_UPDATE_CURRENT swaps in the new title and body.
		return PendingIntent.getBroadcast(
			context,
			i,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
	}

	// Arm every still-future stored entry as a while-idle alarm. Called on
	// schedule and again at boot (alarms do not survive a reboot).
	static void arm(Context context) {
		AlarmManager alarms =
			(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarms == null) return;
		try {
			JSONArray items = new JSONArray(
				prefs(context).getString(ITEMS, "[]")
			);
			long now = System.currentTimeMillis();
			// The stored array index is the slot, so the alarm, its cancel and the notification id
			// all share the same i.
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				long at = entry.optLong("at");
				// Reminders whose time passed while the device was off are skipped, not posted
				// late.
				if (at <= now) continue;
				// A while-idle alarm can fire during Doze, but its firing time is not exact.
				alarms.setAndAllowWhileIdle(
					AlarmManager.RTC_WAKEUP,
					at,
					pending(context, i, entry)
				);
			}
		} catch (Exception ignored) {
			// A corrupt stash arms nothing; the next schedule replaces it.
		}
	}

	// Cancel EVERY slot we could have armed (0 .. MAX) — a cancel must clear
	// slots beyond the current count so a shrink never strands an old alarm.
	private static void cancelAll(Context context) {
		AlarmManager alarms =
			(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarms == null) return;
		for (int i = 0; i < MAX; i++) {
			alarms.cancel(pending(context, i, null));
		}
	}

	// Fired by the armed alarm: post the reminder. Tapping it opens the app.
	public static class ReminderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without notification permission on Android 13+, post nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					&& ContextCompat.checkSelfPermission(
							context,
							Manifest.permission.POST_NOTIFICATIONS
						)
						!= PackageManager.PERMISSION_GRANTED) {
				return;
			}
			NotificationManager manager =
				(NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel name was handed down by the plugin at schedule time.
				String channelName =
					prefs(context).getString("channel", "Reminder");
				// Re-creating an existing channel only updates its name; the importance the user
				// set is kept.
				manager.createNotificationChannel(
					new NotificationChannel(
						CHANNEL,
						channelName,
						NotificationManager.IMPORTANCE_DEFAULT
					)
				);
			}
			// The enabled launcher alias's own intent, so the tap opens
			// whichever alias the user has.
			Intent launch =
				context
					.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			PendingIntent open =
				launch == null
					? null
					: PendingIntent.getActivity(
							context,
							0,
							launch,
							PendingIntent.FLAG_UPDATE_CURRENT |
								PendingIntent.FLAG_IMMUTABLE
						);
			// Without a title, fall back to the enabled alias's label.
			String title = intent.getStringExtra("title");
			if (title == null || title.isEmpty()) {
				title = launch != null && launch.getComponent() != null
					? launcherLabel(context, launch)
					: "";
			}
			NotificationCompat.Builder note =
				new NotificationCompat.Builder(context, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_popup_reminder)
					.setContentTitle(title)
					.setContentText(intent.getStringExtra("body"))
					.setStyle(
						new NotificationCompat.BigTextStyle().bigText(
							intent.getStringExtra("body")
						)
					)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			if (open != null) {
				note.setContentIntent(open);
			}
			// A stable id per reminder slot: a re-arm of the same slot
			// replaces rather than stacks.
			int id = 7300 + intent.getIntExtra("index", 0);
			manager.notify(id, note.build());
		}

		// The label of the launch intent's activity, or "" if it cannot be read.
		private static String launcherLabel(Context context, Intent launch) {
			try {
				return context
					.getPackageManager()
					.getActivityInfo(launch.getComponent(), 0)
					.loadLabel(context.getPackageManager())
					.toString();
			} catch (Exception e) {
				return "";
			}
		}
	}

	// Arm again after the device reboots: AlarmManager alarms do not persist
	// across a reboot.
	public static class BootReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other action delivered to this receiver is ignored.
			if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
			arm(context);
		}
	}
}
