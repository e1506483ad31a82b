package org.fenvomex.corpus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenvomex.corpus.MainActivity;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/*
 * Stand-in for the app's web page, which is not part of this project. It launches MainActivity
 * as Android does, posts Capacitor bridge messages to the WebView's androidBridge interface as
 * the page's script does, and hands back each script the bridge then runs in the page: replies
 * (window.Capacitor.fromNative) and events (window.Capacitor.triggerEvent).
 */
public final class Page {
	private static final String REPLY = "window.Capacitor.fromNative(";

	public final ActivityController<MainActivity> app;
	private int callbacks;
	private int read;
	private WebView seen;

	public Page(ActivityController<MainActivity> app) {
		this.app = app;
	}

	/** The intent Android starts the app with: the enabled launcher alias's. */
	public static Intent launcher() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	public static Page launch(Intent intent) {
		Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
		page.settle();
		return page;
	}

	public Bridge bridge() {
		return app.get().getBridge();
	}

	public WebView webView() {
		return bridge().getWebView();
	}

	/** Posts one bridge message and returns the scripts the page received since the last look. */
	public List<String> post(String message) {
		((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
		settle();
		return received();
	}

	/** Posts a plugin call as the page's script does and returns its callback id. */
	public String send(String plugin, String method, String options) {
		String id = "page-" + ++callbacks;
		post("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
			+ "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
		return id;
	}

	/** The page's first reply to the given callback id (success, data or error), or null. */
	public JSONObject reply(String id) throws Exception {
		for (String script : scripts()) {
			if (!script.startsWith(REPLY)) continue;
			JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
			if (id.equals(reply.getString("callbackId"))) return reply;
		}
		return null;
	}

	/** Calls a plugin method and returns the reply. */
	public JSONObject call(String plugin, String method, String options) throws Exception {
		JSONObject reply = reply(send(plugin, method, options));
		if (reply == null) throw new AssertionError("No reply to " + plugin + "." + method);
		return reply;
	}

	/** Every script the page has received. */
	public List<String> scripts() {
		Renderer renderer = Shadow.extract(webView());
		synchronized (renderer.scripts) { return new ArrayList<>(renderer.scripts); }
	}

	/** The scripts received since the last call. */
	public List<String> received() {
		List<String> all = scripts();
		// A recreated activity has a new WebView and page.
		if (webView() != seen) {
			seen = webView();
			read = 0;
		}
		List<String> fresh = all.subList(read, all.size());
		read = all.size();
		return fresh;
	}

	/** Lets the plugin thread and the main thread run until both have been quiet a while. */
	public void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0; quiet < 5; ) {
			CountDownLatch done = new CountDownLatch(1);
			bridge().execute(done::countDown);
			try {
				done.await(10, TimeUnit.SECONDS);
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			if (main.isIdle()) {
				quiet++;
			} else {
				main.idle();
				quiet = 0;
			}
		}
	}
}
