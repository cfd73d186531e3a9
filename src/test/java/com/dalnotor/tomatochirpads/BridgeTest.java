/*
 * Drives the page's native calls on MainActivity.Bridge, and the WebView clients MainActivity
 * installs, the way the page and the system would: timer bubble, app list and launching,
 * soundscape, speech, pet image, file saving, update download, group notifications, links, file
 * picking, camera permission and system bars. Each test calls start() first so that activity, web
 * and bridge are set, and then answers through Robolectric shadows: started activities, toasts,
 * the last evaluated JavaScript, content resolver inserts, download requests and notifications.
 * The players list and the MediaPlayer hooks from mediaKnown() are shared with the soundscape
 * tests, and tests that check the bubble grant the overlay permission before starting.
 */
package com.dalnotor.tomatochirpads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The page's native jobs besides the lock mode, called as window.AndroidBridge calls them. */
public class BridgeTest extends AppTest {
  /**
   * Filled by the create listener in mediaKnown(), so a test can reach the player the bridge made
   * by its creation order.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  /** The host's part: the shadow MediaPlayer learns the placeholder sound's length. */
  private void mediaKnown() {
    // MediaInfo(3000, 0) gives every source a 3000 ms length and no preparation delay, so prepare
    // and start succeed at once instead of failing on an unknown source.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /**
   * A down and an up at the same point with no move in between, so the bubble gets a real touch
   * sequence and not a performClick call.
   */
  private static void tap(View view) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
  }

  /**
   * Reads the activity window's flags and tests only the FLAG_KEEP_SCREEN_ON bit.
   */
  private boolean screenKeptOn() {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void bubbleCountsDownOutsideTheAppAndTapReturns() {
    // Without this the bubble is never added, as noBubbleWithoutTheOverlayPermission shows.
    ShadowSettings.setCanDrawOverlays(true);
    start();
    bridge.setTimerRunning(true);
    long since = System.currentTimeMillis();
    // The third argument is the absolute end time, 90 s after since, so the bubble counts down
    // from it on its own after the activity pauses.
    bridge.updateBubble("25:00", "数学", since + 90000L);
    assertTrue(screenKeptOn());
    controller.pause();
    idle();
    ViewGroup bubble = bubble();
    // The bubble's text views in order: clock, title, a play button and a stop button.
    assertTrue(texts(bubble).toString().matches("\\[\\d\\d:\\d\\d, 数学, ▶, ■]"));
    // The least span is what remained at the second clock read, and the most is the full 90000 ms
    // at since.
    assertClock(texts(bubble).get(0), since + 90000L - System.currentTimeMillis(), 90000L);
    // An end time already a millisecond past, so the next tick has to clamp to 00:00 rather than
    // show a negative span.
    bridge.updateBubble("00:30", "数学", System.currentTimeMillis() - 1);
    idle(1000);
    assertEquals("00:00", texts(bubble).get(0));
    // Tapping the bubble brings MainActivity back and takes the bubble away.
    tap(bubble);
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertNull(bubble());
    // Stopping the timer clears the keep-screen-on flag, and keepScreenOn(true) can set it again
    // without a running timer.
    bridge.setTimerRunning(false);
    assertFalse(screenKeptOn());
    bridge.keepScreenOn(true);
    assertTrue(screenKeptOn());
  }

  @Test
  public void bubbleButtonsPlayAndStopTheSoundscapeAndTheBubbleFollowsTheApp() {
    ShadowSettings.setCanDrawOverlays(true);
    mediaKnown();
    start();
    bridge.setTimerRunning(true);
    controller.pause();
    // Child 1 plays and child 2 stops; each press is reported to the page through
    // window.CuotiSound, and the bridge's playing state follows.
    bubble().getChildAt(1).performClick();
    assertEquals("window.CuotiSound && window.CuotiSound.onNativePlay(\"rain1\")", lastJs());
    assertTrue(bridge.isSoundscapePlaying());
    bubble().getChildAt(2).performClick();
    assertEquals("window.CuotiSound && window.CuotiSound.onNativeStop()", lastJs());
    assertFalse(bridge.isSoundscapePlaying());
    // The bubble exists only while the activity is paused and the timer runs, so resume and
    // setTimerRunning(false) both remove it.
    controller.resume();
    assertNull(bubble());
    controller.pause();
    assertNotNull(bubble());
    bridge.setTimerRunning(false);
    assertNull(bubble());
    controller.resume();
    bridge.setTimerRunning(true);
    // With the timer running, Back sends the app to the background with a toast and does not
    // finish the activity.
    activity.onBackPressed();
    assertEquals("已切到后台，专注计时继续", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void noBubbleWithoutTheOverlayPermission() {
    // No setCanDrawOverlays here, so a running timer and a paused activity still add no bubble.
    start();
    bridge.setTimerRunning(true);
    controller.pause();
    assertNull(bubble());
  }

  @Test
  public void listAppsGivesOtherLauncherAppsThirdPartyFirstThenByLabel() throws Exception {
    // Labels differ in case ("Zeta", "alpha") so that the order checks a sort that puts "alpha"
    // before "Zeta", after third-party apps come before system ones.
    install("com.example.zeta", "Zeta", false);
    install("com.android.clock", "Clock", true);
    install("com.example.alpha", "alpha", false);
    start();
    // This app's own launcher activity is left out, so only the three installed apps are listed.
    JSONArray apps = new JSONArray(bridge.listApps());
    assertEquals(3, apps.length());
    String[] order = {"com.example.alpha", "com.example.zeta", "com.android.clock"};
    for (int i = 0; i < 3; i++) assertEquals(order[i], apps.getJSONObject(i).getString("pkg"));
    JSONObject clock = apps.getJSONObject(2);
    assertEquals("Clock", clock.getString("label"));
    assertTrue(clock.getBoolean("system"));
    assertFalse(apps.getJSONObject(0).getBoolean("system"));
    String icon = clock.getString("icon");
    assertTrue(icon.startsWith("data:image/png;base64,"));
    // The prefix "data:image/png;base64," is 22 characters long, so the Base64 payload starts at
    // index 22.
    byte[] png = Base64.decode(icon.substring(22), Base64.DEFAULT);
    // Bytes 1 to 3 of a PNG signature read "PNG", and bytes 16 to 19 are the IHDR width as a
    // big-endian int, so the icon is a 96-pixel-wide PNG.
    assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    assertEquals(96, ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff));
  }

  @Test
  public void openAppStartsTheChosenAppAndShowsTheBubble() {
    ShadowSettings.setCanDrawOverlays(true);
    install("com.example.notes", "笔记", false);
    start();
    bridge.setTimerRunning(true);
    // With a running timer, opening another app leaves this one, and the bubble appears at once.
    assertTrue(bridge.openApp("com.example.notes"));
    assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    assertNotNull(bubble());
    // A value with an https scheme is opened as a VIEW intent on that URL instead of a package.
    assertTrue(bridge.openApp("https://example.com/read"));
    assertEquals(Uri.parse("https://example.com/read"), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void openAppRefusesBadNamesAndToastsWhenNothingStarts() {
    install("com.example.notes", "笔记", false);
    start();
    // Each of these is refused before anything starts: a name without a dot, an intent: URL, and a
    // package with no launcher activity.
    assertFalse(bridge.openApp("notes"));
    assertFalse(bridge.openApp("intent://com.example.notes"));
    assertFalse(bridge.openApp("com.example.missing"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // checkActivities(true) makes startActivity fail when no activity resolves, so the https open
    // still returns true but ends in the not-found toast.
    shadowOf(app).checkActivities(true);
    assertTrue(bridge.openApp("https://example.com/read"));
    assertEquals("没有找到这个应用", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void soundscapeLoopsTheAssetAtTheVolumeAndKeepsItsState() {
    mediaKnown();
    start();
    assertTrue(bridge.playSoundscape("rain1", 40));
    ShadowMediaPlayer player = shadowOf(players.get(0));
    assertTrue(player.isReallyPlaying());
    assertTrue(players.get(0).isLooping());
    // The asserted volumes scale linearly with the page's 0 to 100 value: 40 gives 0.34 and 80
    // gives 0.68, that is 0.85 times the percentage.
    assertEquals(0.34f, player.getLeftVolume(), 0.001f);
    bridge.setSoundscapeVolume(80);
    assertEquals(0.68f, player.getLeftVolume(), 0.001f);
    // The bridge keeps the sound's id, volume and playing flag in these preferences, and
    // stopSoundscape turns the playing flag off.
    SharedPreferences prefs = activity.getSharedPreferences("fanqiejiu", 0);
    assertEquals("rain1", prefs.getString("sound_id", null));
    assertEquals(80, prefs.getInt("sound_vol", 0));
    assertTrue(prefs.getBoolean("sound_playing", false));
    bridge.stopSoundscape();
    assertFalse(bridge.isSoundscapePlaying());
    assertFalse(prefs.getBoolean("sound_playing", true));
  }

  @Test
  public void soundscapeFallsBackToRainForABadIdAndFailsForAMissingFile() {
    mediaKnown();
    start();
    // An id that is not one of the known sounds, such as a path, falls back to rain1 and still
    // plays.
    assertTrue(bridge.playSoundscape("../Rain", 50));
    assertEquals("rain1", bridge.soundscapeId());
    assertTrue(bridge.isSoundscapePlaying());
    // A well-formed id whose asset cannot be played returns false and stops playback, while the
    // remembered id stays rain1.
    assertFalse(bridge.playSoundscape("thunder", 50));
    assertFalse(bridge.isSoundscapePlaying());
    assertEquals("rain1", bridge.soundscapeId());
  }

  @Test
  public void speakTextWaitsForTheChineseEngineAndTellsThePageWhenDone() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    start();
    // Speaking before the engine is ready returns true but only queues the trimmed text; it is
    // spoken when onInit reports SUCCESS.
    assertTrue(bridge.speakText("  背单词  "));
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertNull(shadowOf(tts).getLastSpokenText());
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("背单词", shadowOf(tts).getLastSpokenText());
    assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(tts).getCurrentLanguage());
    // The engine calls back on its own thread; the page hears of it on the main thread.
    Thread engine = new Thread(() -> shadowOf(tts).getUtteranceProgressListener().onDone("fqj_1"));
    // Joining the engine thread makes sure the callback ran before the check; the page call is
    // posted to the main looper and shows only after idle().
    engine.start();
    engine.join();
    assertNotEquals("window.CuotiVoiceDone && window.CuotiVoiceDone()", lastJs());
    idle();
    assertEquals("window.CuotiVoiceDone && window.CuotiVoiceDone()", lastJs());
    // stopSpeak stops the same engine instance made above.
    bridge.stopSpeak();
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test
  public void petImageIsSavedInTheFilesDir() {
    start();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 8 by 8 PNG, so decoding the Base64 and writing the file succeed.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    bridge.setPetEnabled(true);
    bridge.setPetImage(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "啾啾");
    // Any non-empty file at this name means the image was decoded and written.
    assertTrue(new File(activity.getFilesDir(), "lock_pet.png").length() > 0);
  }

  @Test
  public void saveBase64PutsImagesInPicturesAndOtherFilesInDownloads() {
    start();
    ByteArrayOutputStream image = new ByteArrayOutputStream(), pdf = new ByteArrayOutputStream();
    // The shadow resolver hands back these streams for the URIs the inserts are expected to get,
    // so the written bytes can be read back.
    shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), image);
    shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/2"), pdf);
    bridge.saveBase64("猫.png", "image/png", Base64.encodeToString("png!".getBytes(), Base64.NO_WRAP));
    assertEquals("已保存到相册：猫.png", ShadowToast.getTextOfLatestToast());
    bridge.saveBase64("讲义.pdf", "application/pdf", Base64.encodeToString("pdf!".getBytes(), Base64.NO_WRAP));
    assertEquals("已保存到下载目录：讲义.pdf", ShadowToast.getTextOfLatestToast());
    assertEquals("png!", image.toString());
    assertEquals("pdf!", pdf.toString());
    // The first insert is the image and the second the PDF, in call order.
    ContentValues imageValues = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("Pictures/番茄啾", imageValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("image/png", imageValues.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    ContentValues pdfValues = shadowOf(activity.getContentResolver()).getInsertStatements().get(1).getContentValues();
    assertEquals("Download", pdfValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("讲义.pdf", pdfValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Test
  public void saveBase64CleansTheNameTrustsOnlyKnownTypesAndRefusesAnEmptyName() {
    start();
    // Only the part after the last slash is kept and ':' and '?' are dropped, so "../相册/a:b?.exe"
    // becomes "ab.exe"; an unknown MIME type is saved as application/octet-stream.
    bridge.saveBase64("../相册/a:b?.exe", "application/x-msdownload", "AAAA");
    ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("ab.exe", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("application/octet-stream", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    // After the slash only a blank remains, so the save is refused with a toast and no second
    // insert is made.
    bridge.saveBase64("相册/ ", "image/png", "AAAA");
    assertEquals("保存失败：文件名或图片大小不符合要求", ShadowToast.getTextOfLatestToast());
    assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
  }

  @Test
  public void installUpdateDownloadsTheApkAndOpensTheInstallerWhenDone() {
    start();
    bridge.installUpdate("https://example.com/app.apk", "2.1");
    DownloadManager dm = activity.getSystemService(DownloadManager.class);
    // The shadow DownloadManager gives its first request id 0, which the completion broadcast
    // below names.
    assertEquals(1, shadowOf(dm).getRequestCount());
    DownloadManager.Request request = shadowOf(dm).getRequest(0);
    assertEquals("番茄啾 2.1 更新包", shadowOf(request).getTitle());
    assertEquals(Uri.parse("https://example.com/app.apk"), shadowOf(request).getUri());
    assertTrue(shadowOf(request).getDestination().toString().endsWith("/fanqiejiu-update-2.1.apk"));
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    // The completion receiver runs on the main looper, so idle() is needed before the installer
    // intent is started.
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
    idle();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void installUpdateRefusesAPlainHttpAddress() {
    start();
    // Only https update addresses are accepted; plain http gets a toast and no download.
    bridge.installUpdate("http://example.com/app.apk", "2.1");
    assertEquals("更新地址无效", ShadowToast.getTextOfLatestToast());
    assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
  }

  @Test
  public void groupNotificationTapOpensTheGroupInThePage() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start();
    // The group id "g_1<b>" is stored in the tap intent as "g_1b", with the angle brackets
    // removed.
    bridge.showGroupNotification("学习群", "有新消息", "g_1<b>");
    Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("学习群", n.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("g_1b", open.getStringExtra("gid"));
    // Delivering the tap intent to the running activity makes the page open that group through
    // window.__openGroup.
    controller.newIntent(open);
    assertEquals("window.__openGroup && window.__openGroup('g_1b')", lastJs());
  }

  @Test
  public void linksLeaveThePageAndLoadErrorsShowTheMessage() {
    start();
    bridge.openUrl("https://example.com/help");
    assertEquals(Uri.parse("https://example.com/help"), shadowOf(activity).getNextStartedActivity().getData());
    // A javascript: URL starts nothing.
    bridge.openUrl("javascript:alert(1)");
    assertNull(shadowOf(activity).getNextStartedActivity());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Asset pages stay in the WebView (false), while http pages are handed to an outside activity
    // (true).
    assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/www/help.html"));
    assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/news"));
    assertEquals(Uri.parse("http://example.com/news"), shadowOf(activity).getNextStartedActivity().getData());
    // A load error replaces the page with a message built from the description and the error code.
    client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "file:///android_asset/www/index.html");
    assertTrue(shadowOf(web).getLastLoadData().data.contains("加载失败：net::ERR_NAME_NOT_RESOLVED（-2）"));
  }

  /** What the WebView hands its chrome client when the page's file input is tapped. */
  private static WebChromeClient.FileChooserParams chooser() {
    // Stands in for the WebView's own params: multiple files of any type, with no capture.
    return new WebChromeClient.FileChooserParams() {
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
    };
  }

  @Test
  public void fileChooserHandsTheChosenFilesBackAndNoneOnCancel() {
    start();
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    // The chooser is accepted, and the picker is started for a result with CATEGORY_OPENABLE
    // added.
    assertTrue(client.onShowFileChooser(web, answers::add, chooser()));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    Intent chosen = new Intent();
    // Two URIs in ClipData are how a multiple pick comes back; both reach the callback in order.
    chosen.setClipData(ClipData.newRawUri("", Uri.parse("content://a/1")));
    chosen.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
    assertArrayEquals(new Uri[] {Uri.parse("content://a/1"), Uri.parse("content://a/2")}, answers.get(0));
    client.onShowFileChooser(web, answers::add, chooser());
    // A cancelled pick still answers the callback, with null, so the page's file input is not left
    // waiting.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(1));
  }

  /** A page's getUserMedia request as the WebView passes it on; records the answer. */
  private static class CameraRequest extends PermissionRequest {
    /**
     * Set by grant or deny, so the test can see which way the chrome client answered.
     */
    String answer;
    @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/www/index.html"); }
    @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] resources) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }

  @Test
  public void cameraRequestAsksForThePermissionAndFollowsTheAnswer() {
    start();
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    CameraRequest yes = new CameraRequest(), no = new CameraRequest();
    // A camera request from the page first asks for the Android CAMERA permission and holds the
    // WebView request until the result.
    client.onPermissionRequest(yes);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The result delivered to the activity settles the held request: granted grants it, denied
    // denies it.
    activity.onRequestPermissionsResult(1003, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", yes.answer);
    client.onPermissionRequest(no);
    activity.onRequestPermissionsResult(1003, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", no.answer);
  }

  @Test
  public void bumpAwayVibratesAndTheSystemBarsHideAgain() {
    start();
    bridge.bumpAway();
    // bumpAway gives a long-press haptic on the WebView.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(web).lastHapticFeedbackPerformed());
    View decor = activity.getWindow().getDecorView();
    // Flags are cleared first so each check shows the app setting them again.
    decor.setSystemUiVisibility(0);
    bridge.setImmersive(false);
    assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    decor.setSystemUiVisibility(0);
    // Regaining window focus hides the navigation bar again after the system showed it.
    activity.onWindowFocusChanged(true);
    assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }
}
