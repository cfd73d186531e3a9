/*
 * Hosts a full-screen WebView that loads the bundled offline page and exposes a JavaScript bridge
 * through which that page drives native features: launching other apps, a lock mode built on
 * screen pinning, a guard service and a cover overlay, a floating countdown capsule, looping
 * ambient sound, speech, group notifications, update downloads and file saving. Lifecycle
 * callbacks tie these together. onPause shows the capsule and asks for a lock cover when the user
 * leaves, and onResume removes them and tells the page it is back. Bridge calls arrive on a
 * WebView background thread and write shared fields such as lockTaskWanted, timerRunning and
 * suppressOverlay that the main-thread callbacks read, so bridge methods that touch views or the
 * window hop to the main thread with runOnUiThread first.
 */
package com.dalnotor.tomatochirpads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single activity whose fields are shared by the lifecycle callbacks, the window-manager
 * overlays and the inner Bridge class; onDestroy releases the overlays, media, speech engine,
 * bitmap and WebView it holds.
 */
public class MainActivity extends Activity {
  /**
   * Request codes keep the activity results and permission results apart; the camera request uses
   * the literal 1003 in onPermissionRequest and onRequestPermissionsResult, so a new code must not
   * reuse that value.
   */
  private static final int REQ_FILE = 1001;
  private static final int REQ_NOTIFY_PERM = 1002;
  private static final int REQ_STORAGE_PERM = 1004;
  /**
   * Channel id that createNotifChannel registers and showGroupNotification posts to on API 26 and
   * later; both places must use the same id or notifications will not appear.
   */
  private static final String NOTIF_CHANNEL = "fqj_messages";
  /**
   * Holds one save while the storage permission dialog is open; onRequestPermissionsResult either
   * consumes all three values or clears all three, so a later save never picks up stale data.
   */
  private String pendingSaveName = null, pendingSaveMime = null, pendingSaveData = null;
  private WebView web;
  /**
   * WebView file-chooser callback that must be answered once: onShowFileChooser answers any
   * earlier one with null, and onActivityResult delivers the picked URIs and then clears it.
   */
  private ValueCallback<Uri[]> filePathCallback;

  private TextToSpeech tts;
  /**
   * Set from the speech engine's init callback on another thread, hence volatile; speakNow refuses
   * to speak until it is true.
   */
  private volatile boolean ttsReady = false;
  /**
   * One-slot queue for text requested before the engine is ready; a newer request overwrites an
   * older one, and onInit speaks whatever is left.
   */
  private volatile String pendingSpeech = null;
  private MediaPlayer ambientPlayer;
  private SharedPreferences ambientPrefs;
  private volatile String ambientId = "rain1";
  /**
   * Volume as a percent from 0 to 100; ambientVolumeFraction turns it into the player's 0 to 0.85
   * gain.
   */
  private int ambientVolume = 70;
  /**
   * Mirrors whether playAmbientNative last succeeded; the bridge reads it directly from its own
   * thread, so it is volatile.
   */
  private volatile boolean ambientPlaying = false;
  /**
   * Lock mode requested by the page; it gates screen pinning, the back key, the cover overlay, the
   * guard service and the cover request.
   */
  private boolean lockTaskWanted = false;
  private boolean screenPinned = false;
  /**
   * Set by prepareQuickJump and cleared by cancelQuickJump and onResume; while set, onPause,
   * onUserLeaveHint and requestLockCover skip the lock cover.
   */
  private boolean quickJumping = false;   // 仅为跳去目标 App 取中转 Activity，不算回到番茄啾
  /**
   * Written by handleOpenGroup and set back to null by the next onResume after it is passed to the
   * page.
   */
  private String pendingGid = null;       // 待处理的“点通知进群”目标群 id
  /**
   * Written by the page through setTimerRunning; onPause shows the capsule and onBackPressed moves
   * the task back instead of finishing while it is true.
   */
  private volatile boolean timerRunning = false;
  private WindowManager windowManager;
  private View bubbleView;
  private WindowManager.LayoutParams bubbleParams;
  private int bubbleStartX, bubbleStartY;
  private float bubbleDownX, bubbleDownY;
  private TextView bubbleTimeView, bubbleModeView, bubblePlayView, bubbleStopView;
  /**
   * Cached capsule texts outlive the capsule views, so a capsule rebuilt by showBubble starts with
   * the last values the page sent or the ticker computed.
   */
  private String bubbleTimeText = "25:00";
  private String bubbleModeText = "专注";
  /**
   * Wall-clock end of the countdown in milliseconds; zero or less means no countdown, and the
   * ticker neither starts nor reschedules.
   */
  private long bubbleEndAt = 0L;
  private Handler bubbleHandler;
  private boolean bubbleDragging = false;
  private boolean petEnabled = false;
  private String petName = "啾啾";
  private Bitmap petBitmap;
  private View petView;
  private WindowManager.LayoutParams petParams;
  private int petStartX, petStartY;
  private float petDownX, petDownY;
  private boolean petDragging = false;
  /**
   * True between onResume and onPause; the lock guard receiver and setPetImage use it to tell
   * whether the app is in the background.
   */
  private volatile boolean activityResumed = true;
  /**
   * Set just before the app opens a system screen such as the file picker or a settings page, so
   * the resulting onPause does not raise the capsule or the lock cover; onResume clears it.
   */
  private volatile boolean suppressOverlay = false;
  private View lockOverlayView;
  private WindowManager.LayoutParams lockOverlayParams;
  private BroadcastReceiver lockGuardReceiver;
  private BroadcastReceiver downloadReceiver;
  /**
   * WebView permission request parked while the runtime camera permission dialog is shown;
   * onRequestPermissionsResult grants or denies it and clears the field.
   */
  private PermissionRequest pendingPerm;
  /**
   * Recomputes the time left from bubbleEndAt on each run rather than counting down, so late or
   * skipped ticks do not drift; it stops rescheduling once nothing is left, leaving "00:00" shown.
   */
  private final Runnable bubbleTicker = new Runnable() {
    @Override public void run() {
      if (bubbleView == null || bubbleEndAt <= 0) return;
      long remain = bubbleEndAt - System.currentTimeMillis();
      if (remain < 0) remain = 0;
      // Rounds up so the last partial second still shows: 61 500 ms left gives ceil(61.5) = 62
      // seconds, which is 1 minute 2 seconds and is shown as "01:02"; 600 ms gives "00:01".
      int sec = (int)Math.ceil(remain / 1000.0);
      int mm = sec / 60, ss = sec % 60;
      String t = (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
      bubbleTimeText = t;
      if (bubbleTimeView != null) bubbleTimeView.setText(t);
      if (remain > 0 && bubbleHandler != null) bubbleHandler.postDelayed(this, 1000);
    }
  };

  /**
   * Stops any running ticker first so only one chain of posts exists, then starts a fresh one on a
   * main-looper handler; nothing starts unless the capsule is shown and an end time is set.
   */
  public void startBubbleTicker() {
    stopBubbleTicker();
    if (bubbleView == null || bubbleEndAt <= 0) return;
    bubbleHandler = new Handler(Looper.getMainLooper());
    bubbleHandler.post(bubbleTicker);
  }

  /**
   * Dropping the handler reference also lets startBubbleTicker and hideBubble call this repeatedly
   * without effect.
   */
  private void stopBubbleTicker() {
    if (bubbleHandler != null) {
      bubbleHandler.removeCallbacks(bubbleTicker);
      bubbleHandler = null;
    }
  }

  // 进入与回到沉浸全屏：隐藏状态栏与底部导航条
  public void applyImmersiveFullscreen() {
    // Called from initUi, onResume, each gain of window focus and the page's setImmersive call;
    // any failure is swallowed so a window that rejects one of these settings still starts.
    try {
      Window win = getWindow();
      View decor = win.getDecorView();
      decor.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      decor.setFitsSystemWindows(false);
      // Matches the window and WebView background colour, so the transparent bars and the cutout
      // area show the same colour as the page.
      decor.setBackgroundColor(0xFFFFF7F0);
      win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
          | WindowManager.LayoutParams.FLAG_FULLSCREEN
          | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      win.setStatusBarColor(0x00000000);
      win.setNavigationBarColor(0x00000000);
      // Each block only runs on the API level that introduced the call: cutout mode from 28,
      // navigation contrast from 29, setDecorFitsSystemWindows from 30.
      if (Build.VERSION.SDK_INT >= 28) {
        win.setNavigationBarDividerColor(0x00000000);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        win.setAttributes(lp);
      }
      if (Build.VERSION.SDK_INT >= 29) {
        win.setNavigationBarContrastEnforced(false);
      }
      if (Build.VERSION.SDK_INT >= 30) {
        win.setDecorFitsSystemWindows(false);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Regaining focus, for example after a dialog or the system bars have been pulled in, reapplies
   * full screen.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) applyImmersiveFullscreen();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any Throwable thrown during setup, including Errors, falls back to a plain text screen
    // instead of ending the process.
    try {
      initUi();
    } catch (Throwable startupError) {
      showStartupError(startupError);
    }
  }

  /**
   * Builds the error screen from the throwable's class name and message, with an empty line when
   * the message is null; its own failures are swallowed so the fallback can never crash.
   */
  private void showStartupError(Throwable error) {
    try {
      String message =
          "番茄啾启动失败\n\n"
          + error.getClass().getSimpleName()
          + "\n"
          + (error.getMessage() == null ? "" : error.getMessage())
          + "\n\n请截图发给星桥工作室，并注明手机型号和系统版本。";
      TextView view = new TextView(this);
      view.setText(message);
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      view.setTextColor(0xFF241A12);
      view.setBackgroundColor(0xFFFFF7F0);
      // The window is full screen, so the large top padding keeps the text below the status bar
      // and cutout area.
      view.setPadding(
          dp(24), dp(90), dp(24), dp(24)
      );
      setContentView(view);
    } catch (Throwable ignored) {}
  }

  /**
   * Order matters: window flags come before content, the bridge is added before loadUrl so the
   * page sees AndroidBridge from its first script, speech and sound preferences are set up before
   * the page can call them, and handleOpenGroup runs last because it needs the WebView.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void initUi() {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // Keeps this window out of screenshots and recent-task thumbnails.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFF7F0));
    applyImmersiveFullscreen();
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // 离线入口 file:///android_asset/www/index.html 需要读取 www/ 目录的静态资源
    s.setAllowFileAccess(true);
    // Pages loaded from file URLs may not read other file URLs or other origins, although the
    // asset page itself can still load its own assets.
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    // Lets the page start audio without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // 关闭 WebView 调试（chrome://inspect）：不开放 JS 远程调试入口
    WebView.setWebContentsDebuggingEnabled(false);
    // 回落 100% 并停用缩放，按正常尺寸铺满
    web.setInitialScale(100);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setTextZoom(100);
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    // The page reaches each @JavascriptInterface method of Bridge through the global object
    // AndroidBridge.
    web.addJavascriptInterface(new Bridge(), "AndroidBridge");
    initTts();
    initAmbientPrefs();
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Bundled asset pages load inside the WebView; http and https links open in an outside
        // app; any other scheme, or a null URL, is cancelled by returning true.
        if (url == null) return true;
        if (url.startsWith("file:///android_asset/")) return false;
        if (url.startsWith("https://") || url.startsWith("http://")) {
          try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
          } catch (Exception ignored) {}
          return true;
        }
        return true;
      }
      // A failed load replaces the page with an inline message that shows the WebView's error
      // description and code.
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
          // loadData 的内容按 URL 解析，# 要写成 %23，否则后面的内容被当成片段丢掉
          view.loadData(
              "<meta charset='utf-8'><div style='padding:24px;font-family:sans-serif;color:%23333'>加载失败：" +
              description + "（" + errorCode + "），请重新打开应用。</div>",
              "text/html",
              "utf-8"
          );
        } catch (Exception ignored) {}
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Requests arriving before the app holds the camera permission wait for the system dialog;
        // once it is held, every resource the page asked for is granted straight away.
        try {
          if (Build.VERSION.SDK_INT >= 23
              && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPerm = request;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1003);
          } else {
            request.grant(request.getResources());
          }
        } catch (Exception e) {
          try { request.deny(); } catch (Exception ignored) {}
        }
      }
      // Launching the picker sets suppressOverlay so leaving for it raises no capsule or cover; if
      // launching fails the callback is cleared and false tells the WebView no chooser is shown.
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                       FileChooserParams params) {
        // The WebView expects each callback to be answered, so an unfinished earlier request is
        // cancelled with null before the new one replaces it.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = callback;
        try {
          Intent intent = params.createIntent();
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          suppressOverlay = true;
          startActivityForResult(intent, REQ_FILE);
          return true;
        } catch (Exception e) {
          filePathCallback = null;
          return false;
        }
      }
    });
    web.setHapticFeedbackEnabled(false);
    web.setLongClickable(true);
    web.setBackgroundColor(0xFFFFF7F0);
    web.setFitsSystemWindows(false);
    // 关闭回弹/过度滚动，页面不会被拖离原位。
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // 铺满可见区（隐藏状态栏/导航条后即整块屏幕）
    setContentView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Focus on the WebView lets key and keyboard input reach the page from the start.
    web.requestFocus(View.FOCUS_DOWN);
    web.loadUrl("file:///android_asset/www/index.html");
    // Notification channel and guard receiver are set up once per create; handleOpenGroup then
    // reads a group id from a cold-start notification intent.
    createNotifChannel();
    registerLockGuardReceiver();
    handleOpenGroup(getIntent()); // 冷启动也可能带着“点通知进群”的群 id
  }

  /**
   * Listens for guard-state broadcasts from LockGuardService: when the guard reports the screen
   * covered, the capsule and pet are hidden; when uncovered while the app is in the background in
   * lock mode, the capsule returns if the timer runs. The null check keeps it to one registration.
   */
  private void registerLockGuardReceiver() {
    try {
      if (lockGuardReceiver != null) return;
      lockGuardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent == null || !LockGuardService.ACTION_GUARD_STATE.equals(intent.getAction()))
            return;
          final boolean covered = intent.getBooleanExtra(LockGuardService.EXTRA_COVERED, false);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (covered) {
                hideBubble();
                hidePet();
              } else if (!activityResumed && lockTaskWanted) {
                if (timerRunning) showBubble();
                if (petEnabled) showPet();
              }
            }
          });
        }
      };
      IntentFilter filter = new IntentFilter(LockGuardService.ACTION_GUARD_STATE);
      // On API 33 and later the receiver is registered as not exported, so only broadcasts from
      // inside the app reach it.
      if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(lockGuardReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(lockGuardReceiver, filter);
      }
    } catch (Throwable ignored) {
      lockGuardReceiver = null;
    }
  }

  /**
   * Clears the field even if unregistering throws, so a later register call is not skipped.
   */
  private void unregisterLockGuardReceiver() {
    if (lockGuardReceiver == null) return;
    try {
      unregisterReceiver(lockGuardReceiver);
    } catch (Throwable ignored) {}
    lockGuardReceiver = null;
  }

  // 清理文件名里操作系统不允许的字符
  public static String stripBad(String s) {
    // Drops path separators, characters that Windows and other file systems reject, and line
    // breaks, keeping everything else in order; for example "a/b:c?.png" becomes "abc.png", and
    // null becomes an empty string.
    if (s == null) return "";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<'
          || c == '>' || c == '|' || c == '\r' || c == '\n') continue;
      out.append(c);
    }
    return out.toString();
  }

  /**
   * Runs on each create; creating a channel whose id already exists does not reset the importance
   * the user has chosen.
   */
  private void createNotifChannel() {
    // Android 8.0+ 通知必须先建 Channel
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(NOTIF_CHANNEL, "群消息提醒",
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("群里有新消息时提醒，点通知可回到对应群");
        if (nm != null) nm.createNotificationChannel(ch);
      } catch (Exception ignored) {}
    }
  }

  // 解析通知携带的群 id：点通知进群时系统拉起本 Activity，把目标群记下
  // （onCreate 冷启动 / onNewIntent 热启动，两处都接住）
  private void handleOpenGroup(Intent intent) {
    // Takes the gid extra from a notification intent, strips it to letters, digits, hyphen and
    // underscore, rejects results that are empty or longer than 40, then calls the page at once
    // and also keeps it for onResume, so the page's __openGroup may see the same id twice.
    if (intent == null) return;
    String gid = intent.getStringExtra("gid");
    if (gid == null || gid.length() == 0) return;
    // For example "g-12!<x>" becomes "g-12x"; only those characters are left, so the id cannot
    // close the quoted string in the script below.
    gid = gid.replaceAll("[^a-zA-Z0-9_-]", ""); // 群 id 只含字母数字-_，别让脏值进 JS
    if (gid.length() == 0 || gid.length() > 40) return;
    pendingGid = gid;
    if (web != null) {
      web.evaluateJavascript(
          "window.__openGroup && window.__openGroup('" + gid + "')", null);
    }
  }

  /**
   * Called when a notification relaunches the existing instance; setIntent makes later getIntent
   * calls see this notification's intent rather than the one that first started the activity.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleOpenGroup(intent);
  }

  /**
   * Converts density-independent pixels to whole pixels; on a screen with density 3.0, dp(12) is
   * 36.
   */
  public int dp(int v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Three branches: the storage answer finishes or drops a parked save, the camera answer
    // settles a parked WebView request, and anything else, including the notification permission,
    // goes to the superclass.
    if (requestCode == REQ_STORAGE_PERM) {
      boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (ok && pendingSaveName != null && pendingSaveMime != null && pendingSaveData != null) {
        String name = pendingSaveName, mime = pendingSaveMime, data = pendingSaveData;
        // Fields are cleared before writing, so nothing is left parked even if the write fails.
        pendingSaveName = pendingSaveMime = pendingSaveData = null;
        writeBase64Now(name, mime, data);
      } else {
        pendingSaveName = pendingSaveMime = pendingSaveData = null;
        Toast.makeText(this, "需要存储权限才能保存图片，请在系统设置中允许番茄啾访问存储。", Toast.LENGTH_LONG).show();
      }
      return;
    }
    if (requestCode == 1003 && pendingPerm != null) {
      try {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          pendingPerm.grant(pendingPerm.getResources());
        } else {
          pendingPerm.deny();
        }
      } catch (Exception ignored) {}
      pendingPerm = null;
      return;
    }
    // Notification permission answers end here; the page learns nothing from them directly.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  // ── 把 base64 内容写入相册或下载目录（存储权限授予后重试） ──
  private void writeBase64Now(String name, String mime, String base64) {
    // Bridge is an inner class, so a new instance writes through this same activity; this lets a
    // save resume after the storage permission is granted.
    new Bridge().writeBase64Now(name, mime, base64);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for other request codes go to the superclass; a file-chooser result arriving after
    // the callback was cleared is ignored.
    if (requestCode != REQ_FILE) { super.onActivityResult(requestCode, resultCode, data); return; }
    if (filePathCallback == null) return;
    Uri[] results = null;
    if (resultCode == Activity.RESULT_OK && data != null) {
      // Multi-select pickers return ClipData and single pickers return getData; a cancel or an
      // empty result passes null, which the WebView treats as no file chosen.
      if (data.getClipData() != null) {
        int n = data.getClipData().getItemCount();
        results = new Uri[n];
        for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
      } else if (data.getData() != null) {
        results = new Uri[]{ data.getData() };
      }
    }
    // The callback is used once and then dropped, so onShowFileChooser starts with nothing
    // pending.
    filePathCallback.onReceiveValue(results);
    filePathCallback = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // 回到番茄啾时，立即重新隐藏状态栏/导航条
    applyImmersiveFullscreen();
    activityResumed = true;
    // Returning clears the flags that held back overlays while the app itself had opened another
    // screen or app.
    suppressOverlay = false;
    quickJumping = false;
    try {
      // The app_visible flag in the fqj_lock preferences is true only while the activity is
      // resumed; onPause, onDestroy and requestLockCover set it false.
      getSharedPreferences("fqj_lock", MODE_PRIVATE).edit().putBoolean("app_visible", true).apply();
    } catch (Throwable ignored) {}
    // The lock cover, capsule and pet exist only while the app is in the background, so all three
    // are removed on return.
    hideLockOverlay();
    hideBubble();
    hidePet();
    // Re-pins the screen, which can be dropped by a quick jump, and starts or stops the guard
    // service to match the current permissions.
    if (lockTaskWanted) {
      startScreenPin();
      updateLockGuardService(true);
    }
    if (web != null) {
      web.onResume();
      // 请求输入焦点，保证键盘输入事件不丢
      web.requestFocus();
      // Tells the page it is in front again; the existence check avoids a script error before the
      // page has defined the hook.
      web.evaluateJavascript("window.onAndroidReturn && window.onAndroidReturn()", null);
      // 点通知进群：onNewIntent 设了 pendingGid（或冷启动 onCreate 已设），交给前端切群
      String gid = pendingGid;
      // The id is taken and cleared before it is passed on, so it is handed to the page from here
      // only once.
      if (gid != null) {
        pendingGid = null;
        web.evaluateJavascript("window.__openGroup && window.__openGroup('" + gid + "')", null);
      }
    }
  }

  /**
   * Accessibility-based guard; when it is on, the activity relies on it and neither pins the
   * screen nor runs the fallback service.
   */
  private boolean isGuardOn() {
    return LockAccessibilityService.isEnabled(this);
  }

  /**
   * The fallback guard needs usage access plus permission to draw over other apps, which is
   * treated as granted below API 23.
   */
  private boolean isFallbackGuardOn() {
    return LockGuardService.hasUsageAccess(this)
        && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this));
  }

  private boolean isGuardActive() {
    return isGuardOn() || isFallbackGuardOn();
  }

  /**
   * Runs the guard service only when lock mode is wanted, the accessibility guard is off and the
   * fallback guard has its permissions; every other case stops it. Example: lock wanted,
   * accessibility off, usage and overlay allowed gives a foreground start on API 26 and later.
   */
  private void updateLockGuardService(boolean wanted) {
    try {
      Intent intent = new Intent(this, LockGuardService.class);
      if (!wanted || isGuardOn() || !isFallbackGuardOn()) {
        stopService(intent);
        return;
      }
      if (Build.VERSION.SDK_INT >= 26) {
        startForegroundService(intent);
      } else {
        startService(intent);
      }
    } catch (Throwable ignored) {}
  }

  // ── Screen pinning（基础锁机；守护未开时才启动） ──
  private void startScreenPin() {
    // Pins only when lock mode is wanted, nothing is pinned yet and no guard is active;
    // screenPinned turns true only if startLockTask did not throw.
    if (!lockTaskWanted || screenPinned || isGuardActive())
      return; // 守护已开启时只靠守护拦
    try { startLockTask(); screenPinned = true; } catch (Throwable ignored) {}
  }
  /**
   * Does nothing unless this activity pinned the screen; the flag is cleared even if unpinning
   * throws.
   */
  private void stopScreenPin() {
    if (!screenPinned) return;
    try { stopLockTask(); } catch (Throwable ignored) {}
    screenPinned = false;
  }

  // 跳转中转：暂解钉 + 收起覆盖页，落到目标 App 的启动入口。
  // 跳转是番茄啾主动发起，不能按“用户返回番茄啾”处理；必须等真正回到前台时才恢复。
  private void prepareQuickJump() {
    // Called just before launching another app from the page, so the pause that follows is not
    // treated as the user leaving; onResume or cancelQuickJump ends it.
    quickJumping = true;
    hideLockOverlay();
    stopScreenPin();
  }

  /**
   * Undoes prepareQuickJump when the launch fails, so the screen is pinned again straight away.
   */
  private void cancelQuickJump() {
    quickJumping = false;
    startScreenPin();
  }

  /**
   * Short form for calls without focus details; zero times and a null title remove end_at,
   * start_at and title from the saved lock state.
   */
  private void applyLockState(boolean enabled, String packagesCsv) {
    applyLockState(enabled, packagesCsv, 0L, 0L, null);
  }

  /**
   * lockTaskWanted is set on the calling thread at once, the lock state is saved to the fqj_lock
   * preferences, and pinning, the guard service and the cover are then updated on the main thread.
   */
  private void applyLockState(boolean enabled, String packagesCsv,
                              long focusEndAt, long focusStartAt, String focusTitle) {
    lockTaskWanted = enabled;
    try {
      SharedPreferences.Editor editor = getSharedPreferences("fqj_lock", MODE_PRIVATE)
          .edit()
          .putBoolean("active", enabled);
      // A null list keeps the saved allowed packages, so setLockTask can toggle lock mode without
      // losing the user's choices.
      if (packagesCsv != null) editor.putString("allowed", packagesCsv);
      // Only positive times are stored; zero or a negative value removes the key. The title is
      // stored trimmed and removed when blank.
      if (focusEndAt > 0) editor.putLong("end_at", focusEndAt); else editor.remove("end_at");
      if (focusStartAt > 0) editor.putLong("start_at", focusStartAt); else editor.remove("start_at");
      if (focusTitle != null && focusTitle.trim().length() > 0) {
        editor.putString("title", focusTitle.trim());
      } else {
        editor.remove("title");
      }
      editor.apply();
    } catch (Throwable ignored) {}
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!enabled) {
          hideLockOverlay();
          stopScreenPin();
          updateLockGuardService(false);
        }
        else {
          startScreenPin();
          updateLockGuardService(true);
        }
      }
    });
  }

  // ── 锁机覆盖页：锁机中且守护未开时，盖一张全屏阻拦层，不让用户停留在别处 ──
  private void showLockOverlay() {
    // Covers the whole screen with a dim layer and a card whose button returns to the app. It is
    // added only when none exists, lock mode is wanted and no guard is active, and on API 23 and
    // later only with overlay permission.
    if (lockOverlayView != null || !lockTaskWanted || isGuardActive()) return;
    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) return; // 还没开"显示在其他应用上层"
    if (windowManager == null) windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    try {
      FrameLayout.LayoutParams fp;
      FrameLayout root = new FrameLayout(this);
      // The alpha byte 0xE6 is 230 of 255, so the layer is about 90 percent opaque.
      root.setBackgroundColor(0xE61A120E);
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setGravity(Gravity.CENTER_HORIZONTAL);
      card.setPadding(dp(28), dp(30), dp(28), dp(26));
      GradientDrawable cbg = new GradientDrawable();
      cbg.setShape(GradientDrawable.RECTANGLE); cbg.setCornerRadius(dp(20)); cbg.setColor(0xFFFFFBF3);
      card.setBackground(cbg);
      TextView t1 = new TextView(this);
      t1.setText("锁机模式已开启"); t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      t1.setTextColor(0xFF201B16); t1.setTypeface(Typeface.DEFAULT_BOLD); t1.setGravity(Gravity.CENTER);
      TextView t2 = new TextView(this);
      t2.setText("专注进行中，先完成这一段。\n离开番茄啾的操作已被拦截。");
      t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); t2.setTextColor(0xFF7C7062); t2.setGravity(Gravity.CENTER);
      t2.setPadding(0, dp(10), 0, dp(18));
      TextView back = new TextView(this);
      back.setText("回到番茄啾"); back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      back.setTextColor(0xFFFFFFFF); back.setGravity(Gravity.CENTER); back.setPadding(dp(18), dp(12), dp(18), dp(12));
      GradientDrawable bbg = new GradientDrawable();
      bbg.setShape(GradientDrawable.RECTANGLE); bbg.setCornerRadius(dp(12)); bbg.setColor(0xFFD94A32);
      back.setBackground(bbg);
      back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { bringAppToFront(); } });
      card.addView(t1); card.addView(t2); card.addView(back);
      // The card is 300 dp wide and only as tall as its texts and button.
      fp = new FrameLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
      fp.gravity = Gravity.CENTER;
      root.addView(card, fp);

      // On API 26 and later other apps' overlays must use TYPE_APPLICATION_OVERLAY; older versions
      // use TYPE_PHONE.
      WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
          Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              : WindowManager.LayoutParams.TYPE_PHONE,
          // 全屏吞掉触摸；不抢键盘焦点
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      // Anchored at the top-left corner with match-parent size, so it spans the whole screen.
      wlp.gravity = Gravity.TOP | Gravity.LEFT;
      windowManager.addView(root, wlp);
      lockOverlayView = root; lockOverlayParams = wlp;
    } catch (Throwable ignored) { /* 来不了 UI 也不能影响锁机启用 */ }
  }

  /**
   * Safe to call repeatedly: nothing happens once the view reference is gone, and it is cleared
   * even if removal throws.
   */
  public void hideLockOverlay() {
    if (lockOverlayView == null) return;
    try { if (windowManager != null) windowManager.removeView(lockOverlayView); } catch (Throwable ignored) {}
    lockOverlayView = null; lockOverlayParams = null;
  }

  /**
   * REORDER_TO_FRONT and SINGLE_TOP bring the existing instance forward instead of creating a new
   * one; the onResume that follows clears the overlays.
   */
  public void bringAppToFront() {
    hideLockOverlay();
    try {
      Intent i = new Intent(this, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(i);
    } catch (Throwable ignored) {}
  }

  @Override
  protected void onPause() {
    // A pause caused by the screen turning off shows nothing; a missing PowerManager is treated as
    // screen on.
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    boolean screenOn = pm == null || pm.isInteractive();
    activityResumed = false;
    try {
      getSharedPreferences("fqj_lock", MODE_PRIVATE).edit().putBoolean("app_visible", false).apply();
    } catch (Throwable ignored) {}
    // Overlays appear only when the user really leaves, not for screens the app opened itself. The
    // capsule appears for a running timer or playing sound.
    if (screenOn && !suppressOverlay) {
      if (timerRunning || isAmbientPlaying()) showBubble();
      if (petEnabled) showPet();
      // Without the accessibility guard, the guard service is asked to cover; otherwise
      // showLockOverlay is tried. A quick jump to an allowed app skips both.
      if (lockTaskWanted && !quickJumping) {
        if (!isGuardOn()) requestLockCover();
        else showLockOverlay();
      }
    }
    // Pausing the WebView stops its timers and media while hidden; onResume starts them again.
    if (web != null) {
      web.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Called when the user starts leaving, for example with the Home key, before onPause; it asks
    // for the cover early unless there is no lock, a quick jump or system screen is under way, or
    // the accessibility guard handles it.
    if (!lockTaskWanted || quickJumping || suppressOverlay || isGuardOn()) return;
    requestLockCover();
  }

  /**
   * Marks the app as not visible before telling the guard service to cover now; if starting it
   * with that action throws, a plain start without the action is tried.
   */
  private void requestLockCover() {
    if (!lockTaskWanted || quickJumping) return;
    try {
      getSharedPreferences("fqj_lock", MODE_PRIVATE).edit().putBoolean("app_visible", false).apply();
      Intent intent = new Intent(this, LockGuardService.class);
      intent.setAction(LockGuardService.ACTION_COVER_NOW);
      if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
      else startService(intent);
    } catch (Throwable ignored) {
      try {
        startService(new Intent(this, LockGuardService.class));
      } catch (Throwable ignoredToo) {}
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // In lock mode the back key is swallowed with a toast; otherwise it walks back through the
    // page history before the default handling runs.
    if (keyCode == KeyEvent.KEYCODE_BACK && lockTaskWanted) {
      Toast.makeText(this, "锁机模式中，专注结束前不能退出", Toast.LENGTH_SHORT).show();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (web != null && web.canGoBack()) {
        web.goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // Second check for the back action in lock mode, in case it arrives without going through
    // onKeyDown.
    if (lockTaskWanted) {
      Toast.makeText(this, "锁机模式中，专注结束前不能退出", Toast.LENGTH_SHORT).show();
      return;
    }
    // 专注中返回桌面：切到后台、计时不停
    if (timerRunning) {
      // With the timer running, back sends the whole task to the background instead of finishing,
      // so the page and its timer stay alive.
      moveTaskToBack(true);
      Toast.makeText(this, "已切到后台，专注计时继续", Toast.LENGTH_SHORT).show();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Teardown order: mark the app hidden, drop receivers, end lock mode in the preferences and
    // stop the guard service, remove overlays while the window manager still holds them, then
    // release sound, speech, the bitmap and finally the WebView.
    try {
      getSharedPreferences("fqj_lock", MODE_PRIVATE).edit().putBoolean("app_visible", false).apply();
    } catch (Throwable ignored) {}
    unregisterLockGuardReceiver();
    if (downloadReceiver != null) {
      try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
      downloadReceiver = null;
    }
    // Lock mode is turned off here so the saved state and the guard service do not outlive the
    // activity.
    try {
      if (lockTaskWanted) {
        getSharedPreferences("fqj_lock", MODE_PRIVATE).edit().putBoolean("active", false).apply();
        updateLockGuardService(false);
      }
    } catch (Throwable ignored) {}
    hideLockOverlay();
    hideBubble();
    hidePet();
    stopAmbientNative(false);
    if (tts != null) {
      try { tts.stop(); tts.shutdown(); } catch (Throwable ignored) {}
      tts = null;
    }
    // Same lock that setPetImage uses when swapping the bitmap, so a swap cannot race with
    // recycling.
    synchronized (this) {
      if (petBitmap != null && !petBitmap.isRecycled()) {
        try { petBitmap.recycle(); } catch (Exception ignored) {}
      }
      petBitmap = null;
    }
    // 释放 WebView 资源，防 video/audio 持续播放
    if (web != null) {
      try { web.destroy(); } catch (Exception ignored) {}
      web = null;
    }
    super.onDestroy();
  }

  /**
   * The engine starts asynchronously; onInit sets Simplified Chinese, marks the engine unusable
   * when language data is missing or unsupported, routes finish and error events to the page, and
   * speaks any text queued before it was ready.
   */
  private void initTts() {
    try {
      tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
        @Override public void onInit(int status) {
          // tts is null here when construction failed or onDestroy has already run.
          if (status != TextToSpeech.SUCCESS || tts == null) { ttsReady = false; return; }
          try {
            int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            ttsReady = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
            tts.setSpeechRate(0.95f);
            tts.setPitch(1.0f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
              @Override public void onStart(String id) {}
              // Errors send the same signal as a normal finish, so the page is not left waiting
              // for an utterance that failed.
              @Override public void onDone(String id) { notifyVoiceDone(); }
              @Override public void onError(String id) { notifyVoiceDone(); }
            });
            if (ttsReady && pendingSpeech != null) {
              String p = pendingSpeech; pendingSpeech = null; speakNow(p);
            }
          } catch (Throwable t) { ttsReady = false; }
        }
      });
    } catch (Throwable e) { tts = null; ttsReady = false; }
  }

  private void notifyVoiceDone() {
    // 朗读回调在 TTS 的后台线程上，WebView 只能在主线程调用
    runOnUiThread(new Runnable(){ @Override public void run(){
      if (web != null) {
        web.evaluateJavascript("window.CuotiVoiceDone && window.CuotiVoiceDone()", null);
      }
    }});
  }

  /**
   * QUEUE_FLUSH cuts off anything still being spoken; the timestamp gives each utterance an id,
   * which the progress listener needs in order to be called. Returns true only when the engine
   * accepted the text.
   */
  private boolean speakNow(String text) {
    if (!ttsReady || tts == null || text == null || text.trim().length() == 0) return false;
    try {
      return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fqj_" + System.currentTimeMillis()) == TextToSpeech.SUCCESS;
    } catch (Throwable e) { return false; }
  }

  /**
   * Loads the saved sound id and volume from the fanqiejiu preferences; an empty id falls back to
   * rain1, and a volume outside 0 to 100 is clamped, for example 150 becomes 100.
   */
  private void initAmbientPrefs() {
    ambientPrefs = getSharedPreferences("fanqiejiu", MODE_PRIVATE);
    ambientId = ambientPrefs.getString("sound_id", "rain1");
    ambientVolume = ambientPrefs.getInt("sound_vol", 70);
    if (ambientId == null || ambientId.length() == 0) ambientId = "rain1";
    ambientVolume = Math.max(0, Math.min(100, ambientVolume));
  }

  /**
   * isPlaying can throw when the player is in an error or released state; that counts as not
   * playing.
   */
  private boolean isAmbientPlaying() {
    try {
      return ambientPlayer != null && ambientPlayer.isPlaying();
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Maps percent to gain with a ceiling of 0.85: 70 gives 0.70 × 0.85 = 0.595, 100 gives 0.85, and
   * anything below 0 gives 0.
   */
  private float ambientVolumeFraction(int volume) {
    return Math.max(0, Math.min(100, volume)) / 100f * 0.85f;
  }

  /**
   * Dims whichever capsule button does not apply right now: play while sound is playing, stop
   * while it is not.
   */
  private void updateBubbleSoundState() {
    boolean playing = isAmbientPlaying();
    if (bubblePlayView != null) bubblePlayView.setAlpha(playing ? 0.55f : 1.0f);
    if (bubbleStopView != null) bubbleStopView.setAlpha(playing ? 1.0f : 0.55f);
  }

  /**
   * The clamped volume is saved even when nothing is playing, so the next start uses it.
   */
  private void setAmbientVolume(int volume) {
    ambientVolume = Math.max(0, Math.min(100, volume));
    try {
      if (ambientPlayer != null) {
        float v = ambientVolumeFraction(ambientVolume);
        ambientPlayer.setVolume(v, v);
      }
    } catch (Throwable ignored) {}
    if (ambientPrefs != null) ambientPrefs.edit().putInt("sound_vol", ambientVolume).apply();
  }

  /**
   * The field is cleared before stopping, so other code sees no player even if stop or release
   * throws. clearSavedState is true for a user stop and false for a restart or teardown, which
   * keep the saved sound_playing flag.
   */
  private void stopAmbientNative(boolean clearSavedState) {
    MediaPlayer old = ambientPlayer;
    ambientPlayer = null;
    ambientPlaying = false;
    if (old != null) {
      try { old.stop(); } catch (Throwable ignored) {}
      try { old.release(); } catch (Throwable ignored) {}
    }
    if (clearSavedState && ambientPrefs != null) {
      ambientPrefs.edit().putBoolean("sound_playing", false).apply();
    }
    updateBubbleSoundState();
  }

  /**
   * Blank ids and ids that are not lowercase letters and digits fall back to rain1, so "Rain1" or
   * "../x" both play rain1. If that id already plays, only the volume changes; otherwise the old
   * player is stopped and a new looping one is started.
   */
  private boolean playAmbientNative(String clean, int volume) {
    if (clean == null || clean.trim().length() == 0) clean = "rain1";
    clean = clean.trim();
    if (!clean.matches("[a-z0-9]+")) clean = "rain1";
    if (ambientPlayer != null && isAmbientPlaying() && clean.equals(ambientId)) {
      setAmbientVolume(volume);
      updateBubbleSoundState();
      return true;
    }
    stopAmbientNative(false);
    AssetFileDescriptor afd = null;
    MediaPlayer p = null;
    try {
      // Assets are packed inside the APK, so the player gets the file descriptor plus the offset
      // and length of this entry.
      afd = getAssets().openFd("www/audio/" + clean + ".mp3");
      p = new MediaPlayer();
      p.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build());
      p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      p.setLooping(true);
      float v = ambientVolumeFraction(volume);
      p.setVolume(v, v);
      // Prepared synchronously on the calling thread, which is why the bridge waits on the main
      // thread for the result.
      p.prepare();
      p.start();
      // Fields and saved state change only after start succeeds, so a failed attempt leaves
      // ambientId as it was; sound_timer is reset to 0 on each start.
      ambientPlayer = p;
      ambientId = clean;
      ambientVolume = Math.max(0, Math.min(100, volume));
      ambientPlaying = true;
      if (ambientPrefs != null) {
        ambientPrefs.edit()
          .putString("sound_id", ambientId)
          .putInt("sound_vol", ambientVolume)
          .putBoolean("sound_playing", true)
          .putInt("sound_timer", 0)
          .apply();
      }
      updateBubbleSoundState();
      return true;
    } catch (Throwable ignored) {
      // A player that failed part-way is released and false is returned; the descriptor is closed
      // in the finally block on every path.
      if (p != null) { try { p.release(); } catch (Throwable e2) {} }
      return false;
    } finally {
      if (afd != null) { try { afd.close(); } catch (Throwable ignored) {} }
    }
  }

  /**
   * Plays the last saved sound, using rain1 when the id is empty or "none", and tries rain1 once
   * more if another id fails; the page then hears the id actually playing.
   */
  private void startAmbientFromBubble() {
    String id = ambientId;
    if (id == null || id.length() == 0 || "none".equals(id)) id = "rain1";
    boolean ok = playAmbientNative(id, ambientVolume);
    if (!ok && !"rain1".equals(id)) ok = playAmbientNative("rain1", ambientVolume);
    if (!ok) {
      Toast.makeText(this, "音景文件缺失，请重新安装完整版", Toast.LENGTH_SHORT).show();
      return;
    }
    if (ambientPrefs != null) ambientPrefs.edit().putInt("sound_timer", 0).apply();
    // JSONObject.quote turns the id into a quoted, escaped string literal for the script.
    String js = "window.CuotiSound && window.CuotiSound.onNativePlay(" + JSONObject.quote(ambientId) + ")";
    if (web != null) web.evaluateJavascript(js, null);
    Toast.makeText(this, "已播放上次音景，循环不停", Toast.LENGTH_SHORT).show();
  }

  private void stopAmbientFromBubble() {
    stopAmbientNative(true);
    // The capsule only exists for a running timer or playing sound, so stopping the sound removes
    // it when no timer runs.
    if (!timerRunning) runOnUiThread(new Runnable() { @Override public void run() { hideBubble(); } });
    if (web != null) web.evaluateJavascript("window.CuotiSound && window.CuotiSound.onNativeStop()", null);
    Toast.makeText(this, "音景已停止", Toast.LENGTH_SHORT).show();
  }

  /**
   * Builds a 30 dp square button; a corner radius of 15 dp, half its side, makes it a circle.
   */
  private TextView makeBubbleButton(String text, String desc, int bg, int fg) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    tv.setTextColor(fg);
    tv.setGravity(Gravity.CENTER);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setIncludeFontPadding(false);
    tv.setSingleLine(true);
    tv.setClickable(true);
    tv.setFocusable(true);
    // 朗读具体动作，避免无障碍用户只听到“按钮”。
    tv.setContentDescription(desc);
    GradientDrawable bb = new GradientDrawable();
    bb.setShape(GradientDrawable.RECTANGLE);
    bb.setCornerRadius(dp(15));
    bb.setColor(bg);
    tv.setBackground(bb);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(30), dp(30));
    lp.leftMargin = dp(5);
    tv.setLayoutParams(lp);
    return tv;
  }

  // 悬浮时间胶囊：点一下回到番茄啾，计时继续
  public void showBubble() {
    // Only one capsule exists at a time; without overlay permission, or before initUi has set the
    // window manager, nothing is shown.
    if (bubbleView != null) return;
    // 没有「显示在其他应用上层」权限时，直接不出现，绝不弹系统设置页打断练习
    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)){
      return;
    }
    if (windowManager == null) return;
    LinearLayout bubble = new LinearLayout(this);
    bubble.setOrientation(LinearLayout.HORIZONTAL);
    bubble.setGravity(Gravity.CENTER_VERTICAL);
    bubble.setPadding(dp(10), dp(5), dp(6), dp(5));
    bubble.setClipToPadding(false);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setCornerRadius(dp(26));
    bg.setColor(Color.parseColor("#FFD400"));
    bg.setStroke(dp(2), Color.parseColor("#241A12"));
    bubble.setBackground(bg);
    bubble.setElevation(dp(6));
    bubble.setAlpha(0.97f);

    LinearLayout textBox = new LinearLayout(this);
    textBox.setOrientation(LinearLayout.VERTICAL);
    textBox.setGravity(Gravity.CENTER_VERTICAL);
    // A width of 0 with weight 1 makes the text column take whatever width the two buttons leave.
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    tlp.leftMargin = 0;
    bubbleTimeView = new TextView(this);
    bubbleTimeView.setText(bubbleTimeText);
    bubbleTimeView.setTextColor(Color.parseColor("#241A12"));
    bubbleTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    bubbleTimeView.setTypeface(Typeface.DEFAULT_BOLD);
    bubbleTimeView.setIncludeFontPadding(false);
    bubbleTimeView.setSingleLine(true);
    bubbleModeView = new TextView(this);
    bubbleModeView.setText(bubbleModeText);
    bubbleModeView.setTextColor(Color.parseColor("#6B4A2A"));
    bubbleModeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
    bubbleModeView.setIncludeFontPadding(false);
    bubbleModeView.setSingleLine(true);
    textBox.addView(bubbleTimeView);
    textBox.addView(bubbleModeView);
    bubble.addView(textBox, tlp);

    bubblePlayView = makeBubbleButton("▶", "播放上次音景", Color.parseColor("#241A12"), Color.parseColor("#FFD400"));
    bubbleStopView = makeBubbleButton("■", "停止音景", Color.parseColor("#C94F3D"), Color.parseColor("#FFFFFF"));
    bubblePlayView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { startAmbientFromBubble(); }
    });
    bubbleStopView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { stopAmbientFromBubble(); }
    });
    bubble.addView(bubblePlayView);
    bubble.addView(bubbleStopView);

    // Fixed size in pixels, also used below to keep the capsule on screen while dragging.
    int bubbleWidth = dp(166);
    int bubbleHeight = dp(52);
    // Not focusable, so keyboard focus stays with the app underneath while touches on the capsule
    // still arrive.
    bubbleParams = new WindowManager.LayoutParams(
        bubbleWidth, bubbleHeight,
        Build.VERSION.SDK_INT >= 26
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    // Starts 12 dp from the left and 160 dp from the top of the screen.
    bubbleParams.gravity = Gravity.TOP | Gravity.START;
    bubbleParams.x = dp(12);
    bubbleParams.y = dp(160);

    // The buttons are clickable and take their own touches, so this listener sees touches on the
    // text area and padding: a small move counts as a tap and returns to the app, a larger one
    // drags.
    bubble.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
            bubbleStartX = bubbleParams.x;
            bubbleStartY = bubbleParams.y;
            bubbleDownX = e.getRawX();
            bubbleDownY = e.getRawY();
            bubbleDragging = false;
            return true;
          case MotionEvent.ACTION_MOVE:
            // Movement is measured in raw screen pixels from the down point and added to where the
            // capsule started; dragging 100 px right from x = 36 puts it at 136, limited to 0
            // through the screen width minus the capsule width.
            int dx = (int)(e.getRawX() - bubbleDownX);
            int dy = (int)(e.getRawY() - bubbleDownY);
            // The slop is 6 dp (18 px at density 3.0); once passed, the release no longer counts
            // as a tap.
            if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) bubbleDragging = true;
            int maxX = getResources().getDisplayMetrics().widthPixels - bubbleWidth;
            int maxY = getResources().getDisplayMetrics().heightPixels - bubbleHeight;
            bubbleParams.x = Math.max(0, Math.min(maxX, bubbleStartX + dx));
            bubbleParams.y = Math.max(0, Math.min(maxY, bubbleStartY + dy));
            try { windowManager.updateViewLayout(bubbleView, bubbleParams); } catch (Exception ignored) {}
            return true;
          case MotionEvent.ACTION_UP:
            if (!bubbleDragging) returnToApp();
            return true;
        }
        return false;
      }
    });

    try {
      // The views are stored only after addView succeeds, so a failed add leaves the fields empty
      // and the next call can try again.
      windowManager.addView(bubble, bubbleParams);
      bubbleView = bubble;
      updateBubbleSoundState();
      startBubbleTicker();
      // The how-to-return tip is shown once, the first time a capsule appears, and remembered in
      // the bubble_tip flag.
      if (!getSharedPreferences("fanqiejiu", MODE_PRIVATE).getBoolean("bubble_tip", false)) {
        Toast.makeText(this, "计时继续。点屏幕上的时间胶囊就能回来。", Toast.LENGTH_LONG).show();
        getSharedPreferences("fanqiejiu", MODE_PRIVATE).edit().putBoolean("bubble_tip", true).apply();
      }
    } catch (Exception ignored) {
      bubbleView = null;
      bubbleTimeView = null;
      bubbleModeView = null;
      bubblePlayView = null;
      bubbleStopView = null;
    }
  }

  /**
   * Clears every capsule view reference and stops the ticker; the cached time and mode texts are
   * kept for the next capsule.
   */
  public void hideBubble() {
    if (bubbleView == null || windowManager == null) return;
    try {
      windowManager.removeView(bubbleView);
    } catch (Exception ignored) {}
    bubbleView = null;
    bubbleTimeView = null;
    bubbleModeView = null;
    bubblePlayView = null;
    bubbleStopView = null;
    stopBubbleTicker();
  }

  public void showPet() { /* 只收起旧的宠物悬浮层，不再新建 */ hidePet(); }

  /**
   * Removes the pet view if there is one; nothing happens when none is attached.
   */
  public void hidePet() {
    if (petView == null || windowManager == null) return;
    try { windowManager.removeView(petView); } catch (Exception ignored) {}
    petView = null;
  }

  /**
   * Brings the existing instance forward; the capsule and pet are removed whether or not the
   * launch worked.
   */
  public void returnToApp() {
    try {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(this, "回到番茄啾失败，请从最近任务里打开", Toast.LENGTH_SHORT).show();
    }
    hideBubble();
    hidePet();
  }

  public class Bridge {
    @JavascriptInterface
    public String listApps() {
      // 枚举所有有启动图标的 App，供锁机模式「选择可用应用」。返回 JSON 数组字符串
      // [{pkg,label,icon(data URL 可空),system}]。为控制体积图标缩成 96px PNG。
      JSONArray out = new JSONArray();
      // Lists launcher activities, one entry per package with the first one kept, and leaves out
      // this app; each entry has a label (the package name when none), an optional 96 px PNG icon
      // and a system flag. Any failure outside the icon step returns "[]", since the array is
      // filled only after sorting.
      try {
        PackageManager pm = getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN);
        q.addCategory(Intent.CATEGORY_LAUNCHER);
        java.util.List<android.content.pm.ResolveInfo> rs = pm.queryIntentActivities(q, 0);
        java.util.ArrayList<JSONObject> list = new java.util.ArrayList<JSONObject>();
        java.util.HashSet<String> seen = new java.util.HashSet<String>();
        for (android.content.pm.ResolveInfo ri : rs) {
          if (ri.activityInfo == null) continue;
          String pkg = ri.activityInfo.packageName;
          if (getPackageName().equals(pkg)) continue;   // 去掉自己
          // A package with several launcher activities shows up once.
          if (!seen.add(pkg)) continue;
          CharSequence lb = ri.loadLabel(pm);
          JSONObject o = new JSONObject();
          o.put("pkg", pkg);
          o.put("label", lb == null ? pkg : lb.toString());
          try {
            android.graphics.drawable.Drawable icd = ri.loadIcon(pm);
            Bitmap bm = null;
            // Bitmap icons are scaled; other drawables, such as adaptive icons, are drawn onto a
            // blank 96 × 96 canvas. An icon failure leaves that entry without an icon.
            if (icd instanceof android.graphics.drawable.BitmapDrawable) {
              bm = ((android.graphics.drawable.BitmapDrawable) icd).getBitmap();
              if (bm != null) bm = Bitmap.createScaledBitmap(bm, 96, 96, true);
            } else if (icd != null) {
              bm = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
              android.graphics.Canvas cv = new android.graphics.Canvas(bm);
              icd.setBounds(0, 0, 96, 96); icd.draw(cv);
            }
            if (bm != null) {
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              bm.compress(Bitmap.CompressFormat.PNG, 90, bos);
              o.put("icon", "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
            }
          } catch (Exception ignored) {}
          boolean isSystem = (ri.activityInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
          o.put("system", isSystem);
          list.add(o);
        }
        // Third-party apps come before system apps, and labels are ordered ignoring case within
        // each group; for example user "Zed", system "clock" and user "alpha" sort as alpha, Zed,
        // clock.
        java.util.Collections.sort(list, new java.util.Comparator<JSONObject>() {
          @Override public int compare(JSONObject a, JSONObject b) {
            boolean sa = a.optBoolean("system"), sb = b.optBoolean("system");
            if (sa != sb) return sa ? 1 : -1;   // 第三方在前，系统应用沉底
            return a.optString("label").compareToIgnoreCase(b.optString("label"));
          }
        });
        for (JSONObject o : list) out.put(o);
      } catch (Exception ignored) {}
      return out.toString();
    }

    @JavascriptInterface
    public boolean openApp(String pkg) {
      // Accepts either an https URL, opened in whatever handles it, or a package name that has a
      // launch intent. True means a launch was scheduled on the main thread; a failed start is
      // reported by a toast, not by the return value.
      if (pkg == null || pkg.length() == 0) return false;
      pkg = pkg.trim();
      if (pkg.indexOf("://") >= 0) {
        if (!pkg.startsWith("https://")) return false;
        try {
          final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(pkg));
          web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          runOnUiThread(new Runnable() { @Override public void run() {
            // The quick-jump mark and capsule are set before leaving, so the onPause triggered by
            // startActivity neither covers the screen nor loses the timer display.
            prepareQuickJump();
            showBubble();
            try {
              startActivity(web);
            } catch (Exception e) {
              cancelQuickJump();
              hideBubble();
              Toast.makeText(MainActivity.this, "没有找到这个应用", Toast.LENGTH_SHORT).show();
            }
          }});
          return true;
        } catch (Exception e) { return false; }
      }
      // Android 包名形如 com.example.app；不放开任意 URI 或 component Intent。
      if (!pkg.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+")) return false;
      // The name pattern above needs a letter first and at least one dot followed by a segment:
      // "com.example.app" passes, while "example", "com..x" and "1com.x" do not.
      try {
        PackageManager pm = getPackageManager();
        final Intent li = pm.getLaunchIntentForPackage(pkg);
        if (li == null) return false;
        li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        runOnUiThread(new Runnable() { @Override public void run() {
          prepareQuickJump();
          showBubble();
          try {
            startActivity(li);
          } catch (Exception e) {
            cancelQuickJump();
            hideBubble();
            Toast.makeText(MainActivity.this, "打不开这个应用", Toast.LENGTH_SHORT).show();
          }
        }});
        return true;
      } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public boolean hasOverlayPermission(){
      // Below API 23 the overlay permission is granted at install, so this reports true.
      return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(MainActivity.this);
    }

    @JavascriptInterface
    public void requestOverlayPermission(){
      // suppressOverlay is set before opening the settings page, so leaving for it raises no
      // capsule or lock cover.
      runOnUiThread(new Runnable(){ @Override public void run(){
        try {
          Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
          suppressOverlay = true;
          startActivity(i);
        } catch(Exception e){
          Toast.makeText(MainActivity.this, "请在系统设置中允许显示在其他应用上层", Toast.LENGTH_LONG).show();
        }
      }});
    }

    @JavascriptInterface
    public void updateBubble(String timeText, String modeText, long endAt) {
      // Texts and end time are stored on the bridge thread and the views are updated on the main
      // thread; a positive end time restarts the ticker, which then overwrites the time text each
      // second, while zero stops it and leaves the given text in place.
      bubbleTimeText = timeText == null ? "--:--" : timeText;
      bubbleModeText = modeText == null ? "专注" : modeText;
      bubbleEndAt = endAt;
      runOnUiThread(new Runnable(){ @Override public void run(){
        if (bubbleTimeView != null) bubbleTimeView.setText(bubbleTimeText);
        if (bubbleModeView != null) bubbleModeView.setText(bubbleModeText);
        startBubbleTicker();
      }});
    }

    @JavascriptInterface
    public void keepScreenOn(final boolean on) {
      // 专注计时 / 倒数时保持亮屏：加减 FLAG_KEEP_SCREEN_ON，必须切主线程。
      runOnUiThread(new Runnable(){ @Override public void run(){
        // Window flags must be changed on the main thread.
        if (!on) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }});
    }

    /**
     * Keeps the saved allowed-app list and clears any saved focus times and title.
     */
    @JavascriptInterface
    public void setLockTask(boolean enable) { applyLockState(enable, null); }

    @JavascriptInterface
    public void setLockGuard(boolean enable, String packagesCsv) {
      applyLockState(enable, packagesCsv);
    }

    @JavascriptInterface
    public void setLockGuardEx(boolean enable, String packagesCsv,
                               long focusEndAt, long focusStartAt, String focusTitle) {
      // Full form that also stores the focus window and title in the lock preferences for the
      // guard to use.
      applyLockState(enable, packagesCsv, focusEndAt, focusStartAt, focusTitle);
    }

    /**
     * Reports only the accessibility guard; the usage-access fallback is checked separately
     * through hasUsageAccess.
     */
    @JavascriptInterface
    public boolean isLockGuardEnabled() { return isGuardOn(); }

    @JavascriptInterface
    public void openAccessibilitySettings() {
      // suppressOverlay is set first, so opening system settings is not treated as the user
      // leaving.
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          suppressOverlay = true;
          Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Throwable e) {
          Toast.makeText(MainActivity.this, "请到系统设置 → 无障碍 中开启番茄啾锁机守护", Toast.LENGTH_LONG).show();
        }
      }});
    }

    @JavascriptInterface
    public boolean hasUsageAccess() { return LockGuardService.hasUsageAccess(MainActivity.this); }

    @JavascriptInterface
    public void requestUsageAccess() {
      // Same pattern as the accessibility settings call: hold back overlays, open the system page,
      // and explain by toast if it cannot be opened.
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          suppressOverlay = true;
          Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Throwable e) {
          Toast.makeText(MainActivity.this, "请到系统设置 → 特殊权限 → 使用情况访问 中允许番茄啾", Toast.LENGTH_LONG).show();
        }
      }});
    }

    @JavascriptInterface
    public void setImmersive(boolean on) {
      // 始终全屏，收到 true/false 都重新铺满屏幕
      runOnUiThread(new Runnable(){ @Override public void run(){
        // The argument is ignored; full screen is applied either way.
        applyImmersiveFullscreen();
      }});
    }

    @JavascriptInterface
    public void installUpdate(final String url, final String version) {
      // 用系统 DownloadManager 后台下载 APK，完成后唤起系统安装器覆盖安装。只接受 https 地址。
      if (url == null || !url.startsWith("https://")) {
        // Anything that is not an https URL is refused with a toast before a download is queued.
        runOnUiThread(new Runnable(){ @Override public void run(){
          Toast.makeText(MainActivity.this, "更新地址无效", Toast.LENGTH_SHORT).show();
        }});
        return;
      }
      // On the main thread: any previous download receiver is dropped, the APK is queued into the
      // public Downloads folder, and a receiver waits for that one download to finish before
      // opening the installer.
      runOnUiThread(new Runnable(){ @Override public void run(){
        try {
          // 防重复注册：先反注册旧的，确保每次只挂一个 receiver。
          if (downloadReceiver != null) {
            try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
            downloadReceiver = null;
          }
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          if (dm == null) throw new IllegalStateException("no download manager");
          // The version is reduced to letters, digits, dot, underscore and hyphen for the file
          // name; "1.2 beta" gives fanqiejiu-update-1.2_beta.apk.
          final String fname = "fanqiejiu-update-" + String.valueOf(version).replaceAll("[^0-9A-Za-z._-]", "_") + ".apk";
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
          req.setTitle("番茄啾 " + version + " 更新包");
          req.setDescription("下载完成后会打开系统安装器，覆盖安装保留本机数据。");
          req.setMimeType("application/vnd.android.package-archive");
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
          // The receiver compares incoming completions against this id, so other apps' downloads
          // are ignored.
          final long enqueueId = dm.enqueue(req);
          downloadReceiver = new BroadcastReceiver(){ @Override public void onReceive(Context ctx, Intent it){
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(it.getAction())) return;
            if (it.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != enqueueId) return;
            Uri apk = null;
            // getUriForDownloadedFile returns null when the download did not succeed; a thrown
            // error is reported and unregistered in the catch.
            try { apk = dm.getUriForDownloadedFile(enqueueId); } catch (Throwable e) {
              try {
                Toast.makeText(MainActivity.this, "更新包下载失败，请稍后重试", Toast.LENGTH_LONG).show();
              } finally {
                try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
                downloadReceiver = null;
              }
            }
            // If the catch above already reported and unregistered, downloadReceiver is null, so
            // no second toast appears.
            if (apk == null) {
              // 下载失败时提示并反注册，不在广播回调里抛异常
              if (downloadReceiver != null) {
                Toast.makeText(MainActivity.this, "更新包下载失败，请稍后重试", Toast.LENGTH_LONG).show();
                try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
                downloadReceiver = null;
              }
              return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apk, "application/vnd.android.package-archive");
            // NEW_TASK + FLAG_GRANT_READ_URI_PERMISSION 给安装器读权限
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant lets the installer open the downloaded file through its content URI.
            startActivity(install);
            try { unregisterReceiver(downloadReceiver); } catch (Throwable ignored) {}
          }};
          // DownloadManager sends the completion from outside the app, so on API 33 and later the
          // receiver is registered as exported.
          IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
          // API33+ 必须声明 RECEIVER_EXPORTED（系统 DownloadManager 跨进程发广播）；否则沿用旧行为
          if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
          } else {
            registerReceiver(downloadReceiver, filter);
          }
          Toast.makeText(MainActivity.this, "正在后台下载更新包…", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
          Toast.makeText(MainActivity.this, "无法启动更新下载，请用浏览器打开更新地址", Toast.LENGTH_LONG).show();
        }
      }});
    }

    @JavascriptInterface
    public void bumpAway() {
      // 碰撞时给个系统触感反馈：在主线程调 WebView 自身的触觉，不用额外权限。
      runOnUiThread(new Runnable(){ @Override public void run(){
        try {
          web.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        } catch (Exception ignored) {}
      }});
    }

    @JavascriptInterface
    public boolean startLockTaskMode() {
      // 锁机模式：在主线程走 screen-pinning
      runOnUiThread(new Runnable(){ @Override public void run(){
        // The return value below only means the request was posted; startScreenPin may still skip
        // pinning when a guard is active or lock mode is off.
        startScreenPin();
      }});
      return true;
    }

    @JavascriptInterface
    public void stopLockTaskMode() {
      runOnUiThread(new Runnable(){ @Override public void run(){
        stopScreenPin();
      }});
    }

    @JavascriptInterface
    public boolean speakText(String rawText) {
      // Blank text is rejected. Before the engine is ready, the text waits in the one-slot queue.
      // The result only says whether an engine object exists, not whether anything was spoken.
      final String text = rawText == null ? "" : rawText.trim();
      if (text.length() == 0) return false;
      if (!ttsReady) { pendingSpeech = text; return tts != null; }
      if (!speakNow(text)) pendingSpeech = text;
      return tts != null;
    }

    @JavascriptInterface
    public void stopSpeak() {
      // Flushes whatever the engine is speaking or has queued.
      if (tts != null) { try { tts.stop(); } catch (Throwable ignored) {} }
    }

    // 音景：用 App 内置 MediaPlayer 播放 assets/www/audio/*.mp3，无限循环。
    @JavascriptInterface
    public boolean playSoundscape(final String requestedId, final int volume) {
      // 切主线程操作 MediaPlayer，同步等待主线程执行完再返回真实播放结果。
      final boolean[] result = new boolean[]{ false };
      // The player must be set up on the main thread, but the page wants a real result, so the
      // bridge thread blocks on a latch; the one-element array lets the inner Runnable hand back
      // its result.
      final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
      runOnUiThread(new Runnable(){ @Override public void run(){
        try {
          result[0] = playAmbientNative(requestedId, volume);
        } finally {
          latch.countDown();
        }
      }});
      try {
        // 最多等 5s；超时当失败返回，绝不无限卡
        if (!latch.await(5, java.util.concurrent.TimeUnit.SECONDS)) return false;
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the caller's thread can still see it.
        Thread.currentThread().interrupt();
        return false;
      }
      // A timeout returns false even though playback may still start later on the main thread.
      return result[0];
    }

    @JavascriptInterface
    public void stopSoundscape() {
      // A stop from the page also clears the saved sound_playing flag.
      runOnUiThread(new Runnable(){ @Override public void run(){ stopAmbientNative(true); }});
    }

    @JavascriptInterface
    public void setSoundscapeVolume(final int volume) {
      runOnUiThread(new Runnable(){ @Override public void run(){ setAmbientVolume(volume); }});
    }

    @JavascriptInterface
    public boolean isSoundscapePlaying() {
      // Reads the fields without switching threads, so it reflects the last start or stop done on
      // the main thread rather than asking the player.
      return ambientPlaying && ambientPlayer != null;
    }

    @JavascriptInterface
    public String soundscapeId() {
      // The id last played, or the one restored from preferences at startup.
      return ambientId;
    }

    @JavascriptInterface
    public void setTimerRunning(final boolean running) {
      // A stop also clears the end time so the ticker stops at its next tick; the capsule stays
      // while ambient sound is playing.
      timerRunning = running;
      if (!running) {
        bubbleEndAt = 0L;
        runOnUiThread(new Runnable(){ @Override public void run(){
          if (!isAmbientPlaying()) hideBubble();
        }});
      }
      // 专注计时时保持亮屏：加窗口 KEEP_SCREEN_ON
      runOnUiThread(new Runnable(){ @Override public void run(){
        // While the timer runs the screen stays on; stopping clears the flag on the main thread.
        if (!running) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }});
    }

    @JavascriptInterface
    public void setPetEnabled(final boolean on) {
      // Disabling hides the pet at once; enabling waits until the next time the app goes to the
      // background.
      petEnabled = on;
      if (!on) runOnUiThread(new Runnable(){ @Override public void run(){ hidePet(); }});
    }

    @JavascriptInterface
    public void setPetImage(String dataUrl, String name) {
      // Text longer than 3 × 1024 × 1024 = 3 145 728 characters is ignored before decoding.
      if (dataUrl == null || dataUrl.length() == 0 || dataUrl.length() > 3 * 1024 * 1024) return;
      // The name loses file-name characters and is cut to 20 characters; a null name becomes the
      // default.
      final String petLabel = (name == null ? "啾啾" : stripBad(name));
      final String finalName = petLabel.length() > 20 ? petLabel.substring(0, 20) : petLabel;
      try {
        // Decoded as plain base64; bad input or undecodable bytes end the call without changing
        // the current image.
        byte[] bytes = Base64.decode(dataUrl, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) return;
        try {
          // Saved as a full-quality PNG in private storage; a failed save does not stop the
          // in-memory swap.
          File save = new File(getFilesDir(), "lock_pet.png");
          FileOutputStream fo = new FileOutputStream(save);
          bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
          fo.close();
        } catch (Throwable ignored) {}
        Bitmap old;
        // The swap uses the same lock as onDestroy, so the bitmap is not recycled during the
        // exchange.
        synchronized (MainActivity.this) {
          old = petBitmap; petBitmap = bmp;
        }
        petName = finalName;
        runOnUiThread(new Runnable(){ @Override public void run(){
          if (petView != null) ((ImageView) petView).setImageBitmap(petBitmap);
          else if (!activityResumed && petEnabled && !suppressOverlay) showPet();
          // The old bitmap is recycled on the main thread only after the view has been given the
          // new one.
          if (old != null && old != petBitmap && !old.isRecycled()) {
            try { old.recycle(); } catch (Exception ignored) {}
          }
        }});
      } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void showBubbleFromWeb() { runOnUiThread(new Runnable(){ @Override public void run(){ showBubble(); }}); }

    /**
     * Shares its name with the activity's method, so the call below qualifies it with
     * MainActivity.this to avoid calling itself.
     */
    @JavascriptInterface
    public void hideBubble() {
      // 切主线程收起悬浮胶囊
      runOnUiThread(new Runnable(){ @Override public void run(){ MainActivity.this.hideBubble(); }});
    }

    @JavascriptInterface
    public void openUrl(String url) {
      // https:// 用默认浏览器打开；其它协议拒绝
      if (url == null || url.length() < 8) return;
      url = url.trim();
      if (url.startsWith("https://")) {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Exception ignored) {}
      }
    }

    @JavascriptInterface
    public void requestNotifyPermission() {
      // Android 13+ 才需要申请通知权限
      runOnUiThread(new Runnable(){ @Override public void run(){
        try {
          // Below API 33 notifications need no runtime permission; the answer ends up in the
          // default branch of onRequestPermissionsResult.
          if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
              requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFY_PERM);
            }
          }
        } catch (Exception ignored) {}
      }});
    }

    @JavascriptInterface
    public void showGroupNotification(String title, String body, String gid) {
      // 点通知进群：通知携带目标群 gid，点通知时系统带着 intent 拉起本 Activity，
      // 由 onCreate/onNewIntent 记到 pendingGid，onResume 派发前端切到对应群。
      try {
        // Without the notification permission on API 33 and later, the notification is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33) {
          if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) return;
        }
        if (title == null || title.length() == 0) title = "群消息";
        if (body == null) body = "";
        // Title is cut to 80 characters and body to 200; an empty title becomes the default title.
        final String t = title.length() > 80 ? title.substring(0, 80) : title;
        final String b = body.length() > 200 ? body.substring(0, 200) : body;
        final String cleanGid = gid == null ? "" : gid.replaceAll("[^a-zA-Z0-9_-]", "");
        // The cleaned id's hash is both the notification id and the PendingIntent request code, so
        // a new message replaces the previous notification for the same group; for example "ab"
        // hashes to 97 × 31 + 98 = 3105. Messages without a group share id 0.
        final int nid = cleanGid.length() == 0 ? 0 : cleanGid.hashCode();
        runOnUiThread(new Runnable(){ @Override public void run(){
          try {
            Intent open = new Intent(MainActivity.this, MainActivity.class);
            // SINGLE_TOP sends the tap to onNewIntent when the activity is already on top.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (cleanGid.length() > 0) open.putExtra("gid", cleanGid); // 群 id，供 onCreate/onNewIntent 定位
            // 每个群单独的 PendingIntent，避免新通知覆盖旧通知携带的群 id
            PendingIntent pi = PendingIntent.getActivity(MainActivity.this, nid, open,
                (Build.VERSION.SDK_INT >= 23 ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                                             : PendingIntent.FLAG_UPDATE_CURRENT));
            // API 26 and later require the channel id in the builder.
            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(MainActivity.this, NOTIF_CHANNEL);
            else nb = new Notification.Builder(MainActivity.this);
            // Auto-cancel removes the notification once tapped; the app's own launcher icon is
            // used as the small icon.
            nb.setContentTitle(t).setContentText(b).setAutoCancel(true)
              .setSmallIcon(getApplicationInfo().icon).setContentIntent(pi);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(nid, nb.build());
          } catch (Exception ignored) {}
        }});
      } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void saveBase64(final String rawName, final String mime, final String base64) {
      // 保存附件：图片进相册，其他类型进下载目录；写完后 Toast 告知，避免静默失败
      // 文件名：过滤操作系统不允许的字符 + 限长，防止路径穿越
      // 大小：base64 上界 5MB
      runOnUiThread(new Runnable(){ @Override public void run(){
        // Runs on the main thread because it may show toasts and request permissions. Null inputs
        // are ignored without a message.
        if (rawName == null || base64 == null) return;
        String clean = rawName;
        // 先去掉路径片段，再过滤不允许的字符
        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        // Keeps only the part after the last slash or backslash: "../../x/photo.png" becomes
        // "photo.png", then stripBad turns "a:b?.png" into "ab.png".
        if (slash >= 0) clean = clean.substring(slash + 1);
        clean = stripBad(clean).trim();
        // Rejects empty names, names over 80 characters and base64 text over 5 × 1024 × 1024 = 5
        // 242 880 characters.
        if (clean.length() == 0 || clean.length() > 80 || base64.length() > 5 * 1024 * 1024){
          Toast.makeText(MainActivity.this, "保存失败：文件名或图片大小不符合要求", Toast.LENGTH_SHORT).show();
          return;
        }
        // MIME 白名单：只信任已知图片/音频/文档类型；其他一律按 octet-stream
        String safeMime = (mime != null && mime.matches("(image/(png|jpeg|webp|gif))|(audio/mpeg)|(application/pdf)|(text/plain)")) ? mime : "application/octet-stream";
        // Android 9 及以下保存图片需要存储权限
        if (safeMime.startsWith("image/") && Build.VERSION.SDK_INT <= 28
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
          // The save is parked in the pending fields and resumed by onRequestPermissionsResult
          // once storage access is answered.
          pendingSaveName = clean; pendingSaveMime = safeMime; pendingSaveData = base64;
          requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_STORAGE_PERM);
          Toast.makeText(MainActivity.this, "请允许存储权限，图片才能保存到相册", Toast.LENGTH_LONG).show();
          return;
        }
        // Non-image types skip the permission check and go straight to the writer.
        writeBase64Now(clean, safeMime, base64);
      }});
    }

    /**
     * Writes the decoded bytes either through MediaStore on API 29 and later or as a plain file in
     * a public folder on older versions, reporting success or the failure reason by toast.
     */
    private void writeBase64Now(String fileName, String mime, String base64) {
      // Android 10+（API29）用 MediaStore 把图片写进相册（Pictures/番茄啾）——
      // 老版本直接写公共图片/下载目录。任何一步失败都 Toast 告知，绝不静默。
      OutputStream out = null; Uri itemUri = null;
      boolean isImage = mime.startsWith("image/");
      try {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // The decoded size is checked again, since the text limit alone allows a slightly larger
        // payload before decoding.
        if (data.length > 5 * 1024 * 1024) throw new RuntimeException("图片超过 5 MB");
        // On API 29 and later images go to the Pictures subfolder and other types to Downloads
        // through MediaStore rows instead of direct file paths.
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
          cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
          if (isImage) {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/番茄啾");
            // While IS_PENDING is 1 the image stays hidden from other apps; it is set to 0 only
            // after all bytes are written.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            itemUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
          } else {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            itemUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          }
          // A null row or stream is turned into an exception so the shared catch reports it and
          // removes the pending image row.
          if (itemUri != null) {
            out = getContentResolver().openOutputStream(itemUri);
            if (out != null) {
              out.write(data); out.flush(); out.close(); out = null;
              if (isImage) { ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0); getContentResolver().update(itemUri, done, null, null); }
              Toast.makeText(MainActivity.this, isImage ? "已保存到相册：" + fileName : "已保存到下载目录：" + fileName, Toast.LENGTH_LONG).show();
              return;
            }
            throw new RuntimeException("无法打开相册写入通道");
          }
          throw new RuntimeException("无法写入系统相册");
        }
        // Older versions write straight into the public Pictures subfolder or the Downloads
        // folder, creating the subfolder if needed.
        File dir = isImage
            ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "番茄啾")
            : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) throw new RuntimeException("无法创建保存目录");
        // An existing file with the same name is overwritten.
        File file = new File(dir, fileName); out = new FileOutputStream(file); out.write(data); out.flush();
        out.close(); out = null;
        // 写旧式外部存储路径需给系统扫描，相册/文件管理器才索引到
        if (isImage) MediaScannerConnection.scanFile(MainActivity.this, new String[]{ file.getAbsolutePath() }, new String[]{ mime }, null);
        Toast.makeText(MainActivity.this, isImage ? "已保存到相册：" + fileName : "已保存到下载目录：" + fileName, Toast.LENGTH_LONG).show();
      } catch (Exception e) {
        // On API 29 and later a half-written image row is deleted, so no broken entry is left in
        // the gallery.
        if (itemUri != null && isImage && Build.VERSION.SDK_INT >= 29) { try { getContentResolver().delete(itemUri, null, null); } catch (Exception ignored) {} }
        String msg = e.getMessage();
        // Exceptions without a message are reported by their class name so the toast is never
        // blank.
        if (msg == null || msg.length() == 0) msg = e.getClass().getSimpleName();
        Toast.makeText(MainActivity.this, "保存失败：" + msg, Toast.LENGTH_LONG).show();
      } finally { if (out != null) { try { out.close(); } catch (Exception ignored) {} } }
    }
  }
}
