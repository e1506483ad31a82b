package org.fenvomex.corpus.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/*
 * Stand-in for the WebView's renderer, which Robolectric does not have (robolectric.properties
 * installs it for every WebView). It keeps, in order, every script the app asks the page to run,
 * so that the page stand-in (Page) sees each reply and event the bridge sends.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {
	final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		synchronized (scripts) { scripts.add(script); }
	}
}
