package org.fenvomex.corpus;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor activity that keeps its own launch screen over the WebView
 * until the web app releases it, registers the app's own plugins, and
 * clears the WebView text action menu whenever text is selected.
 */
public class MainActivity extends BridgeActivity {

  /**
   * How long the launch screen may linger before we drop it ourselves,
   * in case the web app never releases it.
   */
  private static final long LAUNCH_SCREEN_LIMIT_MS = 8000;

  /** How long the launch screen takes to fade out. */
  private static final long LAUNCH_SCREEN_FADE_MS = 280;

  /** The cover we put over the window once the splash exits. */
  private View launchScreen;

  /**
   * Every delayed post on this handler is dropped when the launch screen is dismissed, so only the
   * launch-screen fallback timer should be posted here.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // installSplashScreen must run before super.onCreate().
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

    // Arm the handoff for this launch before anything can dismiss the screen.
    LaunchScreenPlugin.reset();

    splashScreen.setOnExitAnimationListener(provider -> {
      // Put our cover in place, then take the splash window away at once
      // rather than letting it run its own animation on top of ours.
      launchScreen = coverWithLaunchScreen(provider);
      provider.remove();
      // The web app may already have released us before this listener ran.
      if (LaunchScreenPlugin.isReleased()) dismissLaunchScreen();
      // Otherwise never hold the screen indefinitely; dismissLaunchScreen
      // does nothing once the screen is already gone.
      else ui.postDelayed(this::dismissLaunchScreen, LAUNCH_SCREEN_LIMIT_MS);
    });

    // Register the app's own plugins before the Bridge comes up.
    registerPlugin(LaunchScreenPlugin.class);
    registerPlugin(ImmersivePlugin.class);
    registerPlugin(AppSharePlugin.class);
    registerPlugin(AppIdentityPlugin.class);
    registerPlugin(PdfExportPlugin.class);
    registerPlugin(IncomingFilePlugin.class);
    registerPlugin(PlanReminderPlugin.class);

    super.onCreate(savedInstanceState);

    /**
     * A cold launch may begin from a file intent. A recreate has
     * savedInstanceState and must not replay the original intent.
     */
    if (savedInstanceState == null)
      IncomingFilePlugin.receive(this, getIntent());
    // Paint the remembered surface colour behind the WebView, if any.
    Integer remembered = LaunchScreenPlugin.rememberedSurface(this);
    if (remembered != null) {
      // The window background is set as well, so the remembered colour also shows wherever the
      // WebView has not yet painted.
      getWindow().setBackgroundDrawable(new ColorDrawable(remembered));
      if (getBridge() != null && getBridge().getWebView() != null)
        getBridge().getWebView().setBackgroundColor(remembered);
    }
  }

  /**
   * Names the recents entry after the enabled launcher alias, with its
   * label and icon.
   */
  void describeTask() {
    // Any failure here leaves the task description as it was; describing the task is never allowed
    // to crash a resume.
    try {
      Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
      ComponentName me = main == null ? null : main.getComponent();
      if (me == null) return;

      // Allow a recents snapshot only when the ".Launcher" alias is enabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(me.getClassName().endsWith(".Launcher"));

      ActivityInfo info = getPackageManager().getActivityInfo(me, 0);
      String label = info.loadLabel(getPackageManager()).toString();
      int icon = info.getIconResource();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        setTaskDescription(
          new ActivityManager.TaskDescription.Builder().setLabel(label).setIcon(icon).build()
        );
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setTaskDescription(new ActivityManager.TaskDescription(label, icon));
      } else {
        setTaskDescription(new ActivityManager.TaskDescription(label));
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The alias is looked up again on every resume, so a change of enabled alias reaches recents
    // the next time the activity comes forward.
    describeTask();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A running instance gets later file intents here. Capacitor's bridge also passes the
    // activity's own intent through here once it loads, which a recreate must not replay.
    if (intent != getIntent()) IncomingFilePlugin.receive(this, intent);
  }

  /**
   * Covers the window with a clickable view of our own in the splash
   * colour, showing the launched alias's icon where the splash icon sat.
   */
  private View coverWithLaunchScreen(SplashScreenViewProvider provider) {
    View splash = provider.getView();

    FrameLayout cover = new FrameLayout(this);
    // Keep the splash colour; fall back to the launch surface colour.
    int surface = splash.getBackground() instanceof ColorDrawable
      ? ((ColorDrawable) splash.getBackground()).getColor()
      : ContextCompat.getColor(this, R.color.launch_surface);
    cover.setBackgroundColor(surface);
    // A clickable cover takes the touches, so taps never reach the WebView underneath while it is
    // hidden.
    cover.setClickable(true);

    View glyph = provider.getIconView();

    // The alias the user launched through, or the enabled launcher alias.
    Intent launch = getIntent();
    ComponentName alias = launch == null ? null : launch.getComponent();
    // When the activity was started directly rather than through an alias, its own class name
    // comes back here. In that case the package's launch intent is used, which names the enabled
    // launcher alias.
    if (alias == null || MainActivity.class.getName().equals(alias.getClassName())) {
      Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
      alias = main == null ? null : main.getComponent();
    }
    // The cover copies the splash icon's size and position, so this needs Android 12+ and an icon
    // view that has been laid out (width above 0). Otherwise only the plain colour shows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && glyph != null && glyph.getWidth() > 0 && alias != null) {
      try {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getPackageManager().getActivityIcon(alias));
        int[] window = new int[2];
        // These are window coordinates. The cover fills the decor view from the window origin, so
        // using them as margins puts our icon exactly over the splash icon.
        glyph.getLocationInWindow(window);
        FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(glyph.getWidth(), glyph.getHeight());
        size.leftMargin = window[0];
        size.topMargin = window[1];
        cover.addView(icon, size);
      } catch (PackageManager.NameNotFoundException | RuntimeException unavailable) {
        // Without the icon the plain cover still shows.
      }
    }

    ((ViewGroup) getWindow().getDecorView()).addView(cover, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ));
    return cover;
  }

  /**
   * Fades out and removes the launch screen. Only the first call does
   * anything; later calls find no screen.
   */
  void dismissLaunchScreen() {
    final View screen = launchScreen;
    if (screen == null) return;
    // Cleared before the fade starts, so a later call from the fallback timer or a second release
    // returns early at the null check.
    launchScreen = null;
    // Clears every pending post on ui, including the 8000 ms fallback timer, so that timer cannot
    // run a second dismissal later.
    ui.removeCallbacksAndMessages(null);
    screen.animate()
      .alpha(0f)
      .setDuration(LAUNCH_SCREEN_FADE_MS)
      .setInterpolator(new DecelerateInterpolator())
      .withEndAction(() -> {
        // The cover may already be detached by the time the fade ends; it is removed only while it
        // still has a parent.
        if (screen.getParent() instanceof ViewGroup) {
          ((ViewGroup) screen.getParent()).removeView(screen);
        }
      })
      .start();
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    // Empty the menu before the system UI has a chance to draw it.
    if (mode != null && mode.getMenu() != null) {
      mode.getMenu().clear();
    }
    super.onActionModeStarted(mode);
  }

  /** Re-apply immersive mode once the window has focus again. */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only on regaining focus, and only while immersive mode is switched on.
    if (hasFocus && ImmersivePlugin.isEnabled()) {
      ImmersivePlugin.apply(getWindow(), true);
    }
  }
}
