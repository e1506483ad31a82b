package org.fenvomex.corpus.stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/*
 * Stand-in for the system's splash screen, whose Robolectric version never ends
 * (robolectric.properties installs it for every activity). Once the activity's window is up, as
 * when its first frame is drawn, it lays a splash view in the launch theme's colour (or that of
 * the splash theme the app chose) with the app icon over the window and hands it to the exit
 * listener that the activity registered.
 */
@Implements(Activity.class)
public class SystemSplash extends ShadowActivity {
	private final Screen screen = new Screen();

	@Implementation(minSdk = 31)
	@Override
	protected synchronized Object getSplashScreen() {
		return screen;
	}

	/** The splash theme the app chose for its later launches, kept as the system keeps it. */
	private static int theme;

	@Resetter
	public static void reset() {
		theme = 0;
	}

	private final class Screen implements SplashScreen {
		@Override
		public void setOnExitAnimationListener(OnExitAnimationListener listener) {
			// The activity is still being created: wait for its window to be attached.
			new Handler(Looper.getMainLooper()).post(() ->
				realActivity.getWindow().getDecorView().post(() -> listener.onSplashScreenExit(show())));
		}

		@Override
		public void clearOnExitAnimationListener() {
		}

		@Override
		public void setSplashScreenTheme(int themeId) {
			theme = themeId;
		}
	}

	private SplashScreenView show() {
		int color = Color.WHITE;
		try {
			int launchTheme = theme != 0 ? theme : realActivity.getPackageManager()
				.getActivityInfo(new ComponentName(realActivity, realActivity.getClass()), 0).getThemeResource();
			Resources.Theme applied = realActivity.getResources().newTheme();
			applied.applyStyle(launchTheme, true);
			TypedArray values = applied.obtainStyledAttributes(
				new int[] {androidx.core.splashscreen.R.attr.windowSplashScreenBackground});
			color = values.getColor(0, color);
			values.recycle();
		} catch (Exception unreadable) {
			// The system falls back to a plain background as well.
		}
		ViewGroup decor = (ViewGroup) realActivity.getWindow().getDecorView();
		int size = (int) (160 * decor.getResources().getDisplayMetrics().density);
		SplashScreenView view = new SplashScreenView.Builder(realActivity)
			.setBackgroundColor(color)
			.setIconSize(size)
			.setCenterViewDrawable(realActivity.getApplicationInfo().loadIcon(realActivity.getPackageManager()))
			.build();
		decor.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, decor.getWidth(), decor.getHeight());
		return view;
	}
}
