/*
 * Tests LockGuardService, which polls UsageStatsManager for the newest ACTIVITY_RESUMED event and
 * covers apps that are not allowed with a card showing the session's title, clock, mode and
 * allowed-app rows. session() writes a session to fqj_lock as MainActivity does and starts the
 * service, and resumed() adds one event and idles long enough for a poll. The eventAt field keeps
 * event times strictly rising, and it is set after each forced cover so that later events come
 * after the request. Tests check the cover's texts through coverText, header and clock, which
 * index into the card's layout.
 */
package com.dalnotor.tomatochirpads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.view.ViewGroup;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The usage-stats guard: it polls the apps that come to the front and covers those not chosen. */
public class LockGuardServiceTest extends AppTest {
  /**
   * Three allowed apps, so the card needs a second row holding one app.
   */
  static final String ALLOWED = "[{\"pkg\":\"com.example.notes\",\"label\":\"笔记\"},"
      + "{\"pkg\":\"com.example.words\",\"label\":\"单词\"},{\"pkg\":\"com.example.maps\",\"label\":\"地图\"}]";
  /** When the last usage event was added; the next one comes later, whatever the machine's speed. */
  private long eventAt;

  /**
   * The system reports pkg resumed, and the guard polls once. The event is timed a millisecond
   * before the clock, after the one before it, so that the poll's window (which ends at its own
   * clock, exclusive) holds it and it is the newest there.
   */
  private void resumed(String pkg) {
    while (System.currentTimeMillis() - 1 <= eventAt) Thread.onSpinWait();
    // One millisecond before now, so the event is inside the poll's window and newer than every
    // earlier one.
    eventAt = System.currentTimeMillis() - 1;
    shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, eventAt, UsageEvents.Event.ACTIVITY_RESUMED);
    // 250 ms of looper time lets the guard's poll run at least once.
    idle(250);
  }

  private static String coverText(int fromEnd) {
    List<String> texts = texts(cover());
    // fromEnd 1 is the last text on the cover, 2 the one before.
    return texts.get(texts.size() - fromEnd);
  }

  /** The card's title, clock and mode lines. */
  private static String header() {
    // The first child of the card holds the title, clock and mode line, in that order.
    return texts(((ViewGroup) cover().getChildAt(0)).getChildAt(0)).toString();
  }

  private static String clock() {
    return texts(((ViewGroup) cover().getChildAt(0)).getChildAt(0)).get(1);
  }

  /** A session as MainActivity writes it, the user away from the app, and the guard started. */
  private ServiceController<LockGuardService> session(String allowed) {
    ShadowSettings.setCanDrawOverlays(true);
    lockPrefs().edit().putBoolean("active", true).putString("allowed", allowed)
        .putString("title", "期末复习").putBoolean("app_visible", false).apply();
    // A start command with start id 1, as the system would give the first one.
    return Robolectric.buildService(LockGuardService.class).create().startCommand(0, 1);
  }

  @Test
  public void guardCoversAppsNotChosenWithTheTimerCardAndStopsWithTheSession() {
    ShadowSettings.setCanDrawOverlays(true);
    usageAccess(true);
    install("com.example.notes", "笔记", false);
    start();
    long now = System.currentTimeMillis();
    bridge.setTimerRunning(true);
    bridge.setLockGuardEx(true, ALLOWED, now + 600000L, now, "期末复习");
    // Built from the intent that setLockGuardEx started, so the service gets the same extras
    // MainActivity sent.
    ServiceController<LockGuardService> guard =
        Robolectric.buildService(LockGuardService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    Notification ongoing = shadowOf(guard.get()).getLastForegroundNotification();
    assertEquals("番茄咩锁机守护", ongoing.extras.getString(Notification.EXTRA_TITLE));
    controller.pause();
    // With the timer running and the app paused, exactly one overlay window is shown.
    assertEquals(1, overlays().size());
    // Pausing sent a second start to the guard, which covers at once; eventAt is then set to now
    // so that later resumed() events count as newer than that request.
    guard.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    eventAt = System.currentTimeMillis();
    idle();
    assertEquals(1, overlays().size());
    ViewGroup card = (ViewGroup) cover().getChildAt(0);
    assertTrue(header(), header().matches("\\[锁机模式 · 期末复习, \\d\\d:\\d\\d, 期末复习 · 其他应用已被蒙版挡住]"));
    assertClock(clock(), now + 600000L - System.currentTimeMillis(), 600000L);
    // Allowed apps sit two to a row: child 2 holds the first two and child 3 holds 地图 plus one
    // more child, which shows no text.
    assertEquals("[笔记, 单词]", texts(card.getChildAt(2)).toString());
    assertEquals("[地图]", texts(card.getChildAt(3)).toString());
    assertEquals(2, ((ViewGroup) card.getChildAt(3)).getChildCount());
    assertEquals("回到番茄咩", coverText(2));
    // With no resumed event polled yet, the blocked line names the desktop.
    assertEquals("已拦截：桌面", coverText(1));
    resumed("com.example.game");
    assertEquals("已拦截：game", coverText(1));
    find(cover(), "笔记").performClick();
    idle();
    assertNull(cover());
    // The cover goes when a chosen app is opened, and the overlay count is still one.
    assertEquals(1, overlays().size());
    assertEquals("com.example.notes", shadowOf(guard.get()).getNextStartedActivity().getComponent().getPackageName());
    resumed("com.example.notes");
    assertNull(cover());
    bridge.setLockGuardEx(false, ALLOWED, 0, 0, "");
    // Ending the session from the page stops the service.
    assertTrue(shadowOf(guard.get()).isStoppedBySelf());
  }

  @Test
  public void ownChosenPhoneClockPermissionAndKeyboardAppsPassAndTheDesktopIsCovered() {
    session(ALLOWED);
    // The app's own package, an allowed app, phone, clock, permission controller and keyboard
    // packages each clear the cover after a blocked app set it.
    for (String pkg : new String[] {"com.dalnotor.tomatochirpads", "com.example.words", "com.android.dialer",
        "com.android.deskclock", "com.google.android.permissioncontroller", "com.sohu.inputmethod.sogou",
        "com.baidu.IME", "com.example.ime.pinyin"}) {
      resumed("com.example.game");
      assertNotNull(pkg, cover());
      resumed(pkg);
      assertNull(pkg, cover());
    }
    // A launcher package is covered and named as the desktop.
    resumed("com.android.launcher3");
    assertEquals("已拦截：桌面", coverText(1));
  }

  @Test
  public void allowedListSkipsBlankAndRepeatedPackagesAndSurvivesBadJson() {
    // The second "com.example.notes" is a repeat and is skipped, the blank package is skipped, a
    // missing label shows the package, and the bare string "x" is ignored.
    session("[{\"pkg\":\" com.example.notes \",\"label\":\"笔记\"},{\"pkg\":\" \",\"label\":\"空\"},"
        + "{\"pkg\":\"com.example.notes\",\"label\":\"重复\"},{\"pkg\":\"com.example.maps\"},\"x\"]");
    resumed("com.example.game");
    List<String> shown = texts(cover());
    assertTrue(shown.contains("笔记"));
    assertTrue(shown.contains("com.example.maps"));
    assertFalse(shown.contains("空") || shown.contains("重复"));
    resumed("com.example.notes");
    assertNull(cover());
    // Bad JSON empties the allowed list, so notes is covered too and the cover shows the hint.
    lockPrefs().edit().putString("allowed", "{oops").apply();
    resumed("com.example.game");
    assertTrue(texts(cover()).contains("还没有设置常用应用。回到番茄咩，在「设置 → 自习中，去别的应用」里添加最多 4 个。"));
    resumed("com.example.notes");
    assertNotNull(cover());
  }

  @Test
  public void clockCountsDownWithHoursSaysTimeUpCountsUpAndCutsLongTitles() {
    session(ALLOWED);
    resumed("com.example.game");
    long since = System.currentTimeMillis();
    // 3725000 ms is 1 h 2 min 5 s, so the clock switches to hh:mm:ss.
    lockPrefs().edit().putLong("end_at", since + 3725000L).apply();
    idle();
    assertTrue(header(), header().matches("\\[锁机模式 · 期末复习, \\d\\d:\\d\\d:\\d\\d, 期末复习 · 其他应用已被蒙版挡住]"));
    assertClock(clock(), since + 3725000L - System.currentTimeMillis(), 3725000L);
    // Once the end has passed the clock reads 00:00 and the mode line says time is up.
    lockPrefs().edit().putLong("end_at", System.currentTimeMillis() - 1).apply();
    idle();
    assertEquals("[锁机模式 · 期末复习, 00:00, 时间到了，回番茄咩结算]", header());
    since = System.currentTimeMillis();
    // With no end but a start 60 s ago, the clock counts up, between 60 s and the time since then
    // plus 60 s.
    lockPrefs().edit().remove("end_at").putLong("start_at", since - 60000L).apply();
    idle();
    assertTrue(header(), header().matches("\\[锁机模式 · 期末复习, \\d\\d:\\d\\d, 正计时 · 其他应用已被蒙版挡住]"));
    assertClock(clock(), 60000L, System.currentTimeMillis() - since + 60000L);
    // With neither time the clock line is a fixed text; the 20-character title is trimmed and cut
    // to its first 16 characters.
    lockPrefs().edit().remove("start_at").putString("title", "  一二三四五六七八九十一二三四五六七八九十 ").apply();
    idle();
    assertEquals("[锁机模式 · 一二三四五六七八九十一二三四五六, 专注中, 一二三四五六七八九十一二三四五六]", header());
  }

  @Test
  public void forcedCoverHoldsUntilAResumeNewerThanTheRequest() {
    ServiceController<LockGuardService> guard = session(ALLOWED);
    resumed("com.example.notes");
    assertNull(cover());
    // ACTION_COVER_NOW covers even though notes, an allowed app, was the last one resumed.
    guard.withIntent(new Intent(app, LockGuardService.class).setAction(LockGuardService.ACTION_COVER_NOW)).startCommand(0, 2);
    // The next resumed() event must come after the request, so eventAt moves to now.
    eventAt = System.currentTimeMillis();
    idle(250);
    assertNotNull(cover());
    // A resume of notes newer than the request lifts the forced cover.
    resumed("com.example.notes");
    assertNull(cover());
  }

  @Test
  public void aShortcutLaunchHoldsCoveringOffAndAMissingAppCoversAgain() {
    install("com.example.notes", "笔记", false);
    ServiceController<LockGuardService> guard = session(ALLOWED);
    resumed("com.example.game");
    // 地图 has no launcher activity here, so a toast is shown and the cover stays, now naming 地图.
    find(cover(), "地图").performClick();
    idle();
    assertEquals("这个应用没有可启动的入口", ShadowToast.getTextOfLatestToast());
    assertEquals("已拦截：地图", coverText(1));
    find(cover(), "笔记").performClick();
    // Right after launching notes from the cover, a resume of another app is not covered, so the
    // launch is not blocked on its way up.
    resumed("com.example.video");
    assertNull(cover());
    assertEquals("com.example.notes", shadowOf(guard.get()).getNextStartedActivity().getComponent().getPackageName());
  }
}
