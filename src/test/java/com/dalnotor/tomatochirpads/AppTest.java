package com.dalnotor.tomatochirpads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts MainActivity as the launcher does and reaches its WebView and bridge, as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  MainActivity.Bridge bridge;

  void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
  }

  String lastJs() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper on for this long, as the polls and tickers see it. */
  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The windows added over other apps: every window but the activities' own. */
  static List<View> overlays() {
    WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    List<View> out = new ArrayList<>();
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      if (!view.getClass().getSimpleName().equals("DecorView")) out.add(view);
    }
    return out;
  }

  /** A guard's cover (a FrameLayout), or null. */
  static ViewGroup cover() {
    return overlay(FrameLayout.class);
  }

  /** MainActivity's timer bubble (a LinearLayout), or null. */
  static ViewGroup bubble() {
    return overlay(LinearLayout.class);
  }

  private static ViewGroup overlay(Class<? extends ViewGroup> kind) {
    for (View shown : overlays()) if (kind.isInstance(shown)) return (ViewGroup) shown;
    return null;
  }

  /** Every TextView text below a view, in layout order. */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
    }
    return out;
  }

  /** The view below root that shows exactly this text. */
  static TextView find(View root, String text) {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Asserts that a clock text (mm:ss or hh:mm:ss) shows, in whole seconds rounded up, a span
   * from least to most ms: the span it had at some moment between the caller's two clock reads.
   */
  static void assertClock(String clock, long least, long most) {
    long seconds = 0;
    for (String part : clock.split(":")) seconds = seconds * 60 + Long.parseLong(part);
    assertTrue(clock, (least + 999) / 1000 <= seconds && seconds <= (most + 999) / 1000);
  }

  SharedPreferences lockPrefs() {
    return app.getSharedPreferences("fqj_lock", Context.MODE_PRIVATE);
  }

  /** Usage access as the system settings have it; a new install has the default mode. */
  void usageAccess(boolean granted) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
  }

  /** The system lists this service among the enabled accessibility services. */
  void enableAccessibilityGuard(Class<?> service) {
    AccessibilityManager am = app.getSystemService(AccessibilityManager.class);
    shadowOf(am).setEnabled(true);
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    info.setComponentName(new ComponentName(app, service));
    shadowOf(am).setEnabledAccessibilityServiceList(java.util.Collections.singletonList(info));
  }

  /** Installs an app with one launcher activity, as the device's package manager would list it. */
  void install(String pkg, String label, boolean system) {
    ApplicationInfo ai = new ApplicationInfo();
    ai.packageName = pkg;
    ai.nonLocalizedLabel = label;
    ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
    PackageInfo pi = new PackageInfo();
    pi.packageName = pkg;
    pi.applicationInfo = ai;
    ActivityInfo activity = new ActivityInfo();
    activity.name = pkg + ".Main";
    activity.packageName = pkg;
    activity.applicationInfo = ai;
    shadowOf(app.getPackageManager()).installPackage(pi);
    shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), filter);
  }
}
