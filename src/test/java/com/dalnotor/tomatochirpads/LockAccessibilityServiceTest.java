/*
 * Tests LockAccessibilityService, which reads a lock session from the fqj_lock preferences and, on
 * window-state events, adds a cover over apps that are not allowed. A session comes either from
 * MainActivity through setLockGuardEx or is written straight to the preferences by session(), and
 * the service is bound by hand with connect(). Each reported window is followed by idle() so that
 * posted cover changes are applied before the checks, and cover() finds the cover among the
 * overlay windows.
 */
package com.dalnotor.tomatochirpads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The accessibility guard: it covers the windows of apps not chosen while a session runs. */
public class LockAccessibilityServiceTest extends AppTest {
  /**
   * Two allowed apps in the JSON form the page sends: a package and a label for each.
   */
  static final String ALLOWED = "[{\"pkg\":\"com.example.notes\",\"label\":\"笔记\"},{\"pkg\":\"com.example.words\",\"label\":\"单词\"}]";
  private LockAccessibilityService guard;

  /** The system binds the service. */
  private void connect() {
    // Robolectric does not call onServiceConnected, so connect() calls it after create().
    guard = Robolectric.buildService(LockAccessibilityService.class).create().get();
    guard.onServiceConnected();
  }

  /** The system reports a window of pkg coming up. */
  private void window(int type, String pkg, String cls) {
    AccessibilityEvent event = AccessibilityEvent.obtain(type);
    event.setPackageName(pkg);
    event.setClassName(cls);
    guard.onAccessibilityEvent(event);
    // The guard posts its cover changes to the main looper, so they show only after this idle.
    idle();
  }

  private void window(String pkg) {
    window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, pkg + ".Main");
  }

  private void session(String allowed, long startAt, long endAt) {
    // An end_at of 0 counts as no end; the session then runs on its start time alone, as
    // sessionEndsAtItsEndOrSixHoursAfterItsStart shows.
    lockPrefs().edit().putBoolean("active", true).putString("allowed", allowed)
        .putLong("start_at", startAt).putLong("end_at", endAt).apply();
  }

  @Test
  public void guardCoversAppsNotChosenAndItsRowsOpenChosenAppsOrTheApp() {
    install("com.example.notes", "笔记", false);
    enableAccessibilityGuard(LockAccessibilityService.class);
    start();
    long now = System.currentTimeMillis();
    bridge.setLockGuardEx(true, ALLOWED, now + 600000L, now, "数学");
    // With the accessibility guard enabled, starting a session starts no other guard service.
    assertNull(shadowOf(app).getNextStartedService());
    connect();
    window("com.example.game");
    List<String> shown = texts(cover());
    assertEquals("锁机模式已开启", shown.get(0));
    assertTrue(shown.containsAll(java.util.Arrays.asList("笔记", "单词", "回到番茄啾")));
    // The last line names the blocked app by the last segment of its package.
    assertEquals("已拦截：game", shown.get(shown.size() - 1));
    find(cover(), "笔记").performClick();
    idle();
    assertNull(cover());
    assertEquals("com.example.notes", shadowOf(guard).getNextStartedActivity().getComponent().getPackageName());
    window("com.example.notes");
    assertNull(cover());
    window("com.example.game");
    // The app's own package with a class other than MainActivity is still covered; only
    // MainActivity itself clears the cover.
    window(app.getPackageName());
    assertNotNull(cover());
    window(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, app.getPackageName(), MainActivity.class.getName());
    assertNull(cover());
    window("com.example.game");
    find(cover(), "回到番茄啾").performClick();
    idle();
    assertNull(cover());
    assertEquals(MainActivity.class.getName(), shadowOf(guard).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void systemAppsAndKeyboardsPassAndTheNotificationShadeIsClosed() {
    session(ALLOWED, 0, 0);
    connect();
    for (String pkg : new String[] {"com.android.incallui", "com.samsung.android.app.clockpackage",
        "com.android.permissioncontroller", "com.google.android.inputmethod.latin", "com.example.ime"}) {
      window("com.example.game");
      assertNotNull(pkg, cover());
      window(pkg);
      assertNull(pkg, cover());
    }
    // Only window-state events change the cover; a view-focus event from a blocked app leaves it
    // off.
    window(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.game", "x");
    assertNull(cover());
    window("com.android.systemui");
    // The notification shade is closed with a Back global action after a delay, and the cover then
    // comes back.
    idle(200);
    assertNotNull(cover());
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(guard).getGlobalActionsPerformed());
  }

  @Test
  public void sessionEndsAtItsEndOrSixHoursAfterItsStart() {
    long now = System.currentTimeMillis();
    // An end time already past ends the session on the next event: no cover, and active is written
    // false.
    session(ALLOWED, now - 60000, now - 1);
    connect();
    window("com.example.game");
    assertNull(cover());
    assertFalse(lockPrefs().getBoolean("active", true));
    // With no end time, a start just under six hours ago still covers, while one a millisecond
    // over six hours ends the session.
    session(ALLOWED, System.currentTimeMillis() - 6 * 3600000L + 60000, 0);
    window("com.example.game");
    assertNotNull(cover());
    session(ALLOWED, now - 6 * 3600000L - 1, 0);
    window("com.example.game");
    assertNull(cover());
    assertFalse(lockPrefs().getBoolean("active", true));
  }

  @Test
  public void allowedListTrimsPackagesFallsBackToThemAsLabelsAndSurvivesBadJson() {
    // Packages are trimmed, a blank label shows the package instead, and an entry with a blank
    // package is dropped.
    session("[{\"pkg\":\" com.example.notes \",\"label\":\"\"},{\"pkg\":\"\",\"label\":\"空\"}]", 0, 0);
    connect();
    window("com.example.game");
    List<String> shown = texts(cover());
    assertTrue(shown.contains("com.example.notes"));
    assertFalse(shown.contains("空"));
    window("com.example.notes");
    assertNull(cover());
    // Unparsable JSON leaves no allowed apps, so even notes is covered and the cover shows a hint
    // to set apps.
    lockPrefs().edit().putString("allowed", "{bad").apply();
    window("com.example.notes");
    assertTrue(texts(cover()).contains("还没有设置常用应用。回到番茄啾，在「设置 → 自习中，去别的应用」里添加最多 4 个。"));
  }

  @Test
  public void isEnabledOnlyWhenTheSystemListsThisService() {
    assertFalse(LockAccessibilityService.isEnabled(app));
    // Another service of this app in the enabled list does not count.
    enableAccessibilityGuard(LockGuardService.class);
    assertFalse(LockAccessibilityService.isEnabled(app));
    enableAccessibilityGuard(LockAccessibilityService.class);
    assertTrue(LockAccessibilityService.isEnabled(app));
    // Turning accessibility off makes it false even with this service listed.
    shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabled(false);
    assertFalse(LockAccessibilityService.isEnabled(app));
  }
}
