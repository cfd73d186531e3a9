/*
 * Drives a lock session through the bridge of a started MainActivity and checks what follows from
 * it. It covers the lock prefs being written and cleared, which guard service starts or stops,
 * whether the screen is pinned, how back is refused, and the cover requested when the app is left.
 * Each test first sets overlay, usage-access and accessibility state through shadows or helpers,
 * because the asserts expect that state to decide which guard the activity uses.
 */
package com.dalnotor.tomatochirpads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The lock session as the page starts it through MainActivity: prefs, guards, pinning, leaving. */
public class LockSessionTest extends AppTest {
  /**
   * Allow-list JSON with one entry. The prefs assert compares it verbatim, so its exact text
   * matters.
   */
  static final String ALLOWED = "[{\"pkg\":\"com.example.notes\",\"label\":\"笔记\"}]";

  @Test
  public void lockSessionWritesThePrefsStartsTheUsageGuardAndRefusesBack() {
    ShadowSettings.setCanDrawOverlays(true);
    usageAccess(true);
    start();
    // The arguments are the active flag, the allow-list, end and start times in milliseconds, and
    // a title padded with spaces so that the stored value shows trimming.
    bridge.setLockGuardEx(true, ALLOWED, 5000L, 2000L, " 期末复习 ");
    SharedPreferences prefs = lockPrefs();
    assertTrue(prefs.getBoolean("active", false));
    assertEquals(ALLOWED, prefs.getString("allowed", null));
    assertEquals(5000L, prefs.getLong("end_at", 0));
    assertEquals(2000L, prefs.getLong("start_at", 0));
    assertEquals("期末复习", prefs.getString("title", null));
    // With overlay and usage access granted and no accessibility guard, the usage guard service is
    // expected to start and the screen is not pinned.
    assertEquals(LockGuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertFalse(shadowOf(activity).isLockTask());
    // Back is refused twice: onKeyDown returns true, meaning the key was consumed, and
    // onBackPressed shows a toast instead of finishing.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    activity.onBackPressed();
    assertEquals("锁机模式中，专注结束前不能退出", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    // Ending the session is expected to stop the service, write active as false rather than remove
    // it, and remove the end_at and title keys.
    bridge.setLockGuardEx(false, ALLOWED, 0, 0, "");
    assertEquals(LockGuardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse(prefs.getBoolean("active", true));
    assertFalse(prefs.contains("end_at"));
    assertFalse(prefs.contains("title"));
  }

  @Test
  public void withNoGuardTheScreenIsPinnedAndWithTheAccessibilityGuardTheUsageGuardStaysOff() {
    // Without usage access, setLockTask is expected to pin the activity and start no guard
    // service.
    usageAccess(false);
    start();
    bridge.setLockTask(true);
    assertTrue(shadowOf(activity).isLockTask());
    assertNull(shadowOf(app).getNextStartedService());
    bridge.setLockTask(false);
    assertFalse(shadowOf(activity).isLockTask());

    // Once the accessibility guard is enabled, a lock neither pins nor starts the usage guard,
    // even with overlay and usage access, and leaving the app starts nothing either.
    ShadowSettings.setCanDrawOverlays(true);
    usageAccess(true);
    enableAccessibilityGuard(LockAccessibilityService.class);
    bridge.setLockGuard(true, ALLOWED);
    assertFalse(shadowOf(activity).isLockTask());
    assertNull(shadowOf(app).getNextStartedService());
    controller.pause();
    controller.userLeaving();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void leavingWhileLockedCoversAtOnceUntilTheAppIsBack() {
    ShadowSettings.setCanDrawOverlays(true);
    usageAccess(false);
    start();
    // The end time is 600000 ms, ten minutes, from now, so the session is still running when the
    // activity pauses.
    bridge.setLockGuardEx(true, ALLOWED, System.currentTimeMillis() + 600000L, System.currentTimeMillis(), "数学");
    // Pausing while locked is expected to send ACTION_COVER_NOW at once, even without usage
    // access.
    controller.pause();
    Intent cover = shadowOf(app).getNextStartedService();
    assertEquals(LockGuardService.ACTION_COVER_NOW, cover.getAction());
    // The captured intent is fed to a real service instance so that its overlay windows can be
    // counted.
    LockGuardService guard = Robolectric.buildService(LockGuardService.class, cover).create().startCommand(0, 1).get();
    idle();
    assertEquals(1, overlays().size());
    // After a further 1000 ms the cover is still present, so within that span it does not go away
    // on its own.
    idle(1000);
    assertEquals(1, overlays().size());
    // Coming back to the app is expected to remove the cover within 400 ms.
    controller.resume();
    idle(400);
    assertTrue(overlays().isEmpty());
    // userLeaving alone also requests an immediate cover.
    controller.userLeaving();
    assertEquals(LockGuardService.ACTION_COVER_NOW, shadowOf(app).getNextStartedService().getAction());
  }

  /**
   * Each permission query reflects the system state set through shadows, and each request method
   * opens the matching settings screen or runtime prompt.
   */
  @Test
  public void guardPermissionsAnswerFromTheSystemAndOpenItsSettings() {
    usageAccess(false);
    start();
    assertFalse(bridge.hasOverlayPermission());
    assertFalse(bridge.hasUsageAccess());
    assertFalse(bridge.isLockGuardEnabled());
    ShadowSettings.setCanDrawOverlays(true);
    usageAccess(true);
    enableAccessibilityGuard(LockAccessibilityService.class);
    assertTrue(bridge.hasOverlayPermission());
    assertTrue(bridge.hasUsageAccess());
    assertTrue(bridge.isLockGuardEnabled());
    bridge.requestOverlayPermission();
    Intent overlay = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
    // The overlay settings screen is opened for this app's own package through a package: URI.
    assertEquals(Uri.parse("package:" + app.getPackageName()), overlay.getData());
    bridge.requestUsageAccess();
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    bridge.openAccessibilitySettings();
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    bridge.requestNotifyPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }
}
