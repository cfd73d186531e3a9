/*
 * Blocks other apps while a lock session is on. It keeps the lock state and a whitelist in
 * SharedPreferences and reloads them whenever they change. For each window change it checks the
 * session's end time, then the package: this app, the whitelist, a few system packages and input
 * methods pass, and anything else gets a full-screen overlay. Every overlay add and remove is
 * posted to one main-thread handler. The overlay lets the user open a whitelisted app or return to
 * this app's MainActivity.
 */
package com.dalnotor.tomatochirpads;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自习锁机无障碍服务。
 *
 * 自习中一旦检测到非白名单窗口出现，立刻盖一层拦截遮罩，只留自己和用户选中的常用应用入口。
 */
public class LockAccessibilityService extends AccessibilityService {

    /**
     * Preference file and keys read by reloadState and written back when the session expires;
     * whatever writes the lock state must use these exact names.
     */
    public static final String PREFS = "fqj_lock";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_ALLOWED = "allowed";
    public static final String KEY_TITLE = "title";
    public static final String KEY_START_AT = "start_at";
    public static final String KEY_END_AT = "end_at";
    public static final String KEY_APP_VISIBLE = "app_visible";

    /**
     * From API 22 an accessibility service can add a TYPE_ACCESSIBILITY_OVERLAY window; older
     * releases fall back to TYPE_SYSTEM_ALERT.
     */
    private static final int OVERLAY_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
            ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

    /**
     * All overlayView changes run as posts to this main-looper handler, so they execute in order
     * on one thread; a hide posted after a show removes the view that show added.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt from scratch together with labels on every reloadState; labels maps each whitelisted
     * package to its display text.
     */
    private final Set<String> allowed = new HashSet<String>();
    private final Map<String, String> labels = new HashMap<String, String>();

    private WindowManager windowManager;
    /**
     * Non-null only while an overlay has been handed to the window manager; showOverlay uses it as
     * the "already showing" guard.
     */
    private FrameLayout overlayView;
    private String ownPackage = "";
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Wall-clock milliseconds as stored in preferences; 0 means not set.
     */
    private long endAt = 0L;
    private long startAt = 0L;
    /**
     * Volatile because the preference listener and the event path write it, and posted runnables
     * read it.
     */
    private volatile boolean active = false;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        ownPackage = getPackageName();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // 主 App 通过 SharedPreferences 告诉服务锁机状态变化。
                reloadState();
            }
        };
        // The listener is kept in a field so onDestroy can unregister the same instance.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        // The listener only reports later changes, so the current state is loaded once here.
        reloadState();
    }

    /**
     * Copies active, start and end times from preferences and parses the whitelist, a JSON array
     * of objects with "pkg" and "label". Example: [{"pkg":" a.b ","label":""}] gives allowed {a.b}
     * and label a.b. If the JSON is malformed, the constructor throws before the loop, and the
     * whitelist stays empty because it was cleared first.
     */
    public void reloadState() {
        // prefs is null until onServiceConnected has run.
        if (prefs == null) return;
        active = prefs.getBoolean(KEY_ACTIVE, false);
        endAt = prefs.getLong(KEY_END_AT, 0L);
        startAt = prefs.getLong(KEY_START_AT, 0L);
        String allowedJson = prefs.getString(KEY_ALLOWED, "[]");
        allowed.clear();
        labels.clear();
        try {
            JSONArray arr = new JSONArray(allowedJson == null ? "[]" : allowedJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                // Package names are trimmed and blank entries skipped; a duplicate collapses in
                // the set, and the last label seen for it wins.
                String pkg = item.optString("pkg", "").trim();
                if (pkg.length() == 0) continue;
                allowed.add(pkg);
                String label = item.optString("label", pkg);
                // An empty label falls back to the package name, so the overlay row never shows
                // blank text.
                labels.put(pkg, label == null || label.length() == 0 ? pkg : label);
            }
        } catch (Throwable ignored) {}
        // Only deactivation acts at once; turning the lock on shows nothing until the next blocked
        // window event.
        if (!active) hideOverlay();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // 自动到期：事件到来时检查是否已过结束时间，过了就放行。
        if (active) {
            long now = System.currentTimeMillis();
            // 没有 endAt 时按 startAt 加 6 小时兜底。
            long effectiveEnd = endAt > 0 ? endAt : (startAt > 0 ? startAt + 6L * 60L * 60L * 1000L : 0L);
            if (effectiveEnd > 0L && now >= effectiveEnd) {
                active = false;
                try {
                    // Persisting false fires the preference listener, so reloadState also sees the
                    // session as ended.
                    if (prefs != null) prefs.edit().putBoolean(KEY_ACTIVE, false).apply();
                } catch (Throwable ignored) {}
                hideOverlay();
                // The event that triggered expiry is not evaluated further.
                return;
            }
        }
        int type = event.getEventType();
        // Only window appearance and window-list changes can show or hide the overlay; content and
        // focus events are ignored here.
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOWS_CHANGED) return;
        CharSequence pkgCs = event.getPackageName();
        if (pkgCs == null) return;
        String pkg = pkgCs.toString();
        if (pkg.length() == 0) return;

        // This app's own windows are never blocked. Only a class name ending in MainActivity
        // removes the overlay; other windows of this package leave it as it is.
        if (pkg.equals(ownPackage)) {
            CharSequence clsCs = event.getClassName();
            String cls = clsCs == null ? "" : clsCs.toString();
            if (cls.endsWith("MainActivity")) {
                hideOverlay();
            }
            return;
        }
        if (!active) {
            hideOverlay();
            return;
        }
        // Whitelist matching is exact on the trimmed package name.
        if (allowed.contains(pkg)) {
            hideOverlay();
            return;
        }
        // Even if the user whitelisted nothing, calls, clocks, permission dialogs and keyboards
        // stay usable.
        if (isSystemAllowed(pkg) || isInputMethod(pkg)) {
            hideOverlay();
            return;
        }

        // Reached only while active and for a package that no earlier check let through.
        showOverlay(pkg);
        // SystemUI（通知栏/快捷设置）出现时再执行一次返回来收起。
        if (pkg.equals("com.android.systemui")) {
            // The 120 ms delay gives the shade time to open before the back action closes it; the
            // overlay stays up either way.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try { performGlobalAction(GLOBAL_ACTION_BACK); } catch (Throwable ignored) {}
                }
            }, 120L);
        }
    }

    /**
     * Exact string matches on a fixed list of dialer, call, clock and permission-controller
     * packages; anything else is blocked unless whitelisted.
     */
    private boolean isSystemAllowed(String pkg) {
        // 这些只是兜底不误杀的系统入口：紧急电话、闹钟、权限弹窗。
        // 普通桌面、日历、浏览器、聊天工具、游戏不默认放行。
        return pkg.equals("com.android.incallui")
                || pkg.equals("com.android.phone")
                || pkg.equals("com.android.dialer")
                || pkg.equals("com.google.android.dialer")
                || pkg.equals("com.samsung.android.dialer")
                || pkg.equals("com.android.server.telecom")
                || pkg.equals("com.android.deskclock")
                || pkg.equals("com.google.android.deskclock")
                || pkg.equals("com.android.alarmclock")
                || pkg.equals("com.samsung.android.app.clockpackage")
                || pkg.equals("com.android.permissioncontroller")
                || pkg.equals("com.google.android.permissioncontroller");
    }

    /**
     * Name-based guess at input-method packages, compared in lower case. Example:
     * "com.foo.IME.pinyin" matches ".ime." and "org.bar.ime" matches the ".ime" suffix; a keyboard
     * whose name has neither is blocked.
     */
    private boolean isInputMethod(String pkg) {
        String lower = pkg.toLowerCase();
        return lower.contains("inputmethod") || lower.endsWith(".ime") || lower.contains(".ime.");
    }

    private void showOverlay(final String blockedPkg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs rather than when it is queued, because active may
                // have turned off or a view may have been added in between. At most one overlay
                // exists, so its "blocked" line names the first package that triggered it.
                if (overlayView != null || !active || windowManager == null) return;
                try {
                    overlayView = buildOverlay(blockedPkg);
                    // Without FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE the window takes focus and
                    // touches, and MATCH_PARENT with LAYOUT_NO_LIMITS covers the whole screen,
                    // status bar area included.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            OVERLAY_TYPE,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            android.graphics.PixelFormat.TRANSLUCENT
                    );
                    lp.gravity = Gravity.TOP | Gravity.START;
                    lp.x = 0;
                    lp.y = 0;
                    windowManager.addView(overlayView, lp);
                } catch (Throwable ignored) {
                    // Cleared on failure so the next blocked event can try again instead of being
                    // stopped by the guard.
                    overlayView = null;
                }
            }
        });
    }

    /**
     * Builds a dim, clickable full-screen root with a centered 320 dp panel: a title, a
     * description, one tappable row per whitelisted package or a hint when none are set, a button
     * back to this app, and the blocked app's name.
     */
    public FrameLayout buildOverlay(final String blockedPkg) {
        FrameLayout root = new FrameLayout(this);
        // Alpha 246 of 255 leaves the app underneath barely visible.
        root.setBackgroundColor(Color.argb(246, 18, 12, 8));
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 什么都不做，故意吃掉点击事件，避免用户继续操作被拦截的应用。
            }
        });

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(22), dp(22), dp(22), dp(20));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.rgb(255, 249, 241));
        panelBg.setCornerRadius(dp(24));
        panel.setBackground(panelBg);
        panel.setElevation(dp(12));

        TextView title = new TextView(this);
        title.setText("锁机模式已开启");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.rgb(138, 58, 34));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, matchWrap());

        TextView desc = new TextView(this);
        desc.setText("专注进行中。只允许打开下面选中的应用，其他应用已被蒙版拦截。");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        desc.setTextColor(Color.rgb(122, 90, 72));
        desc.setGravity(Gravity.CENTER);
        desc.setPadding(0, dp(8), 0, dp(14));
        panel.addView(desc, matchWrap());

        if (allowed.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText("还没有设置常用应用。回到番茄啾，在「设置 → 自习中，去别的应用」里添加最多 4 个。");
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            hint.setTextColor(Color.rgb(150, 110, 92));
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(dp(4), dp(4), dp(4), dp(12));
            panel.addView(hint, matchWrap());
        } else {
            // Rows come in HashSet iteration order, not in the order the JSON listed them.
            for (final String pkg : allowed) {
                TextView rowText = new TextView(this);
                String label = labels.get(pkg);
                rowText.setText(label == null || label.length() == 0 ? pkg : label);
                rowText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rowText.setTextColor(Color.rgb(138, 58, 34));
                rowText.setTypeface(Typeface.DEFAULT_BOLD);
                rowText.setGravity(Gravity.CENTER);
                rowText.setSingleLine(true);
                rowText.setEllipsize(TextUtils.TruncateAt.END);
                rowText.setPadding(dp(12), dp(11), dp(12), dp(11));
                GradientDrawable rowBg = new GradientDrawable();
                rowBg.setColor(Color.rgb(255, 241, 228));
                rowBg.setCornerRadius(dp(12));
                rowBg.setStroke(dp(1), Color.rgb(242, 196, 170));
                rowText.setBackground(rowBg);
                rowText.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The row captures pkg at build time; a later reloadState does not change
                        // rows already on screen.
                        launchPackage(pkg);
                    }
                });
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.setMargins(0, 0, 0, dp(8));
                panel.addView(rowText, rowLp);
            }
        }

        TextView home = new TextView(this);
        home.setText("回到番茄啾");
        home.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        home.setTextColor(Color.WHITE);
        home.setTypeface(Typeface.DEFAULT_BOLD);
        home.setGravity(Gravity.CENTER);
        home.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable homeBg = new GradientDrawable();
        homeBg.setColor(Color.rgb(242, 107, 58));
        homeBg.setCornerRadius(dp(12));
        home.setBackground(homeBg);
        home.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 先隐藏蒙版再回到首页。
                hideOverlay();
                launchMain();
            }
        });
        LinearLayout.LayoutParams homeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        homeLp.setMargins(0, dp(6), 0, 0);
        panel.addView(home, homeLp);

        TextView blocked = new TextView(this);
        // The blocked line uses the whitelist label when one exists, otherwise the last part of
        // the package name.
        blocked.setText("已拦截：" + shortPackage(blockedPkg));
        blocked.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        blocked.setTextColor(Color.rgb(170, 135, 118));
        blocked.setGravity(Gravity.CENTER);
        blocked.setPadding(0, dp(10), 0, 0);
        panel.addView(blocked, matchWrap());

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                dp(320),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        root.addView(panel, panelLp);
        return root;
    }

    private String shortPackage(String pkg) {
        // Example: with no label, "com.demo.reader" gives "reader"; "abc." keeps the whole string
        // because nothing follows the dot.
        if (pkg == null || pkg.length() == 0) return "其他应用";
        String label = labels.get(pkg);
        if (label != null && label.length() > 0) return label;
        int dot = pkg.lastIndexOf('.');
        return dot >= 0 && dot + 1 < pkg.length() ? pkg.substring(dot + 1) : pkg;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides first so the launched app is visible; its own window event then finds it in the
     * whitelist and keeps the overlay hidden. If there is no launch intent or startActivity
     * throws, the overlay is shown again with that package named as the one blocked.
     */
    public void launchPackage(String pkg) {
        hideOverlay();
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                Toast.makeText(this, "这个应用没有可启动的入口", Toast.LENGTH_SHORT).show();
                showOverlay(pkg);
                return;
            }
            // FLAG_ACTIVITY_NEW_TASK is required when a Service context starts an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Throwable ignored) {
            Toast.makeText(this, "打不开这个应用", Toast.LENGTH_SHORT).show();
            showOverlay(pkg);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one; its
     * window event then takes the own-package branch.
     */
    public void launchMain() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Throwable ignored) {
            Toast.makeText(this, "请从最近任务回到番茄啾", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called from any thread because it only posts; the removal runs on the main thread
     * after any show already queued.
     */
    public void hideOverlay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (overlayView == null) return;
                try {
                    if (windowManager != null) windowManager.removeView(overlayView);
                } catch (Throwable ignored) {}
                // Reset even if removeView threw, so a later showOverlay is not stopped by a stale
                // reference.
                overlayView = null;
            }
        });
    }

    /**
     * Rounds to the nearest pixel: 22 dp at density 2.75 gives 60.5 + 0.5 = 61.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        try {
            // The guard covers a destroy that comes before onServiceConnected ever ran.
            if (prefs != null && prefListener != null) prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        } catch (Throwable ignored) {}
        hideOverlay();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The overlay is also removed when the system unbinds the service, so no full-screen
        // window is left behind once the service is turned off.
        hideOverlay();
        return super.onUnbind(intent);
    }

    /**
     * Reports whether the system lists this service as enabled. It matches the entry id against
     * the full or short flattened component name, or a "LockAccessibilityService" suffix. A null
     * manager, a null list or any exception returns false.
     */
    public static boolean isEnabled(Context ctx) {
        try {
            AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null || !am.isEnabled()) return false;
            ComponentName me = new ComponentName(ctx, LockAccessibilityService.class);
            List<AccessibilityServiceInfo> list =
                    am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (list == null) return false;
            for (AccessibilityServiceInfo info : list) {
                String id = info == null ? null : info.getId();
                if (id != null && (id.equals(me.flattenToString())
                        || id.equals(me.flattenToShortString())
                        || id.endsWith("LockAccessibilityService"))) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
