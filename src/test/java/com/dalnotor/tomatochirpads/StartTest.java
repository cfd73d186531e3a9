/*
 * Checks app startup and the contract between the bundled page and the JavaScript bridge. Launch
 * should open MainActivity with the asset page in a secure, full-screen WebView. A WebView failure
 * should appear as text rather than a crash. Every bridge call in the page source should resolve
 * to a method exposed to JavaScript.
 */
package com.dalnotor.tomatochirpads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

public class StartTest extends AppTest {
  @Test
  public void launcherStartsThePageFullScreen() {
    // Starting from the launcher intent shows that launching the package routes to MainActivity.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // The WebView is expected as the first child of the content view, with the bridge registered
    // under the name AndroidBridge.
    WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("AndroidBridge") instanceof MainActivity.Bridge);
    // Masking with & is non-zero only when the flag is set, so these asserts require FLAG_SECURE
    // and hidden navigation. The notification channel must also exist after setup.
    assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("fqj_messages"));
  }

  /** Leaves WebView to the real code, which looks for a system WebView provider that is missing here. */
  @Implements(WebView.class)
  public static class ShadowMissingWebView {}

  /**
   * With this shadow, WebView creation throws UnsupportedOperationException, and the activity is
   * expected to put a TextView with the error where the page would be.
   */
  @Test
  @Config(shadows = ShadowMissingWebView.class)
  public void startupFailureShowsTheError() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView shown = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(shown.getText().toString().startsWith("番茄啾启动失败"));
    assertTrue(shown.getText().toString().contains("UnsupportedOperationException"));
  }

  @Test
  public void pageCallsOnlyWhatTheBridgeOffersAndDefinesItsCallbacks() throws Exception {
    start();
    String page;
    try (InputStream in = activity.getAssets().open("www/index.html")) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // Matches calls of the form B.name( with a word boundary before B, so AB.x( is skipped. Group
    // 1 is the method name.
    Matcher call = Pattern.compile("\\bB\\.(\\w+)\\(").matcher(page);
    int calls = 0;
    while (call.find()) {
      calls++;
      boolean offered = false;
      // getMethods includes inherited public methods, so a name counts only if a method with that
      // name carries @JavascriptInterface, which WebView requires to expose it.
      for (Method m : MainActivity.Bridge.class.getMethods()) {
        offered |= m.getName().equals(call.group(1))
            && m.isAnnotationPresent(android.webkit.JavascriptInterface.class);
      }
      assertTrue(call.group(1), offered);
    }
    // Fails if the regex matches almost nothing, which would otherwise let the loop pass
    // vacuously.
    assertTrue(calls > 15);
    // Callbacks that native code calls into are checked as plain substrings of the page source.
    for (String callback : new String[] {"window.onAndroidReturn =", "window.CuotiSound =",
        "onNativePlay:", "onNativeStop:", "window.CuotiVoiceDone ="}) {
      assertTrue(callback, page.contains(callback));
    }
  }
}
