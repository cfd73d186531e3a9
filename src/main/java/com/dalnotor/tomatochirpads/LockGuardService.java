/*
 * Runs as a foreground service for a lock session. Every 200 ms it reads usage events to find the
 * most recently resumed package. If that package is not this app, a stored shortcut, a fixed
 * phone, clock or permission package, or an input method, it adds a full-screen overlay window
 * showing a timer card and shortcut buttons. Session state (active flag, start and end times,
 * title, allowed list) comes from the "fqj_lock" preferences through reloadState, which runs on
 * create, on each start command and on every preference change. All overlay additions, removals
 * and text updates are posted to one main-thread handler, so they run in the order the poll
 * decides them. Tapping a shortcut or the back button opens a 5-second window in which covering is
 * suppressed.
 */
package com.dalnotor.tomatochirpads;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Focus lock guard.
 *
 * Polls UsageEvents and covers any app that is not allowed with a full-screen overlay. Allowed
 * apps are the shortcuts stored in the "allowed" list of the lock prefs.
 */
public class LockGuardService extends Service {
    /**
     * Start action that makes onStartCommand cover at once and sets forceCover, so the overlay
     * stays until a resume event newer than the request is seen.
     */
    public static final String ACTION_COVER_NOW = "com.dalnotor.tomatochirpads.action.LOCK_COVER_NOW";
    /**
     * Broadcast sent only to this package each time the overlay window is added or removed;
     * EXTRA_COVERED is true on add and false on remove.
     */
    public static final String ACTION_GUARD_STATE = "com.dalnotor.tomatochirpads.action.LOCK_GUARD_STATE";
    public static final String EXTRA_COVERED = "covered";

    private static final String CHANNEL = "fqj_lock_guard";
    private static final int NOTIF_ID = 1003;
    /**
     * Each poll queries the whole EVENT_WINDOW_MS span again rather than only new events, so a
     * resume up to 15 s old still decides the foreground package.
     */
    private static final long POLL_MS = 200L;
    private static final long EVENT_WINDOW_MS = 15000L;
    /**
     * Window type for the overlay: TYPE_APPLICATION_OVERLAY from API 26, where TYPE_PHONE is no
     * longer accepted for app overlays; TYPE_PHONE below that.
     */
    private static final int OVERLAY_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

    /**
     * Main-looper handler that serializes the poll loop, the one-second ticker and every overlay
     * add, remove and text change.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * allowed answers membership tests, allowedOrder keeps the JSON order for laying out shortcut
     * buttons, and labels maps a package to its button text; reloadState clears and refills all
     * three together.
     */
    private final Set<String> allowed = new HashSet<>();
    private final List<String> allowedOrder = new ArrayList<>();
    private final Map<String, String> labels = new HashMap<>();
    /**
     * Filled once in onCreate. A package in this set is still covered when in front, but the
     * overlay names it as the desktop instead of by package.
     */
    private final Set<String> homePackages = new HashSet<>();

    private WindowManager windowManager;
    private UsageStatsManager usageStatsManager;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private FrameLayout overlayView;
    private TextView titleView;
    private TextView modeView;
    private TextView timeView;
    private TextView blockedView;
    private Runnable tickRunnable;

    private String ownPackage = "";
    /**
     * Mirrors the "active" preference. When it is false the poll loop hides the overlay and stops
     * the service, and queued show requests do nothing.
     */
    private volatile boolean active = false;
    private long lastQuery = 0L;
    /**
     * Most recently resumed package and its event timestamp. They are replaced only by a strictly
     * newer event, so a poll whose window holds no resume events keeps the previous answer.
     */
    private String lastForeground = "";
    private long lastEventAt = 0L;
    private boolean polling = false;
    private boolean overlayShown = false;
    /**
     * When set, the overlay is kept regardless of the foreground package until lastEventAt passes
     * coverAt.
     */
    private boolean forceCover = false;
    private long coverAt = 0L;
    /**
     * Until this time, pollForeground neither shows nor hides by the usual rules; it only hides
     * once launchingPkg is seen in front.
     */
    private long suppressUntil = 0L;
    private String launchingPkg = "";
    private long launchingUntil = 0L;
    private long endAt = 0L;
    private long startAt = 0L;
    private String title = "专注中";
    private Bitmap petBitmap;

    /**
     * Re-posts itself every POLL_MS for as long as polling stays true; clearing the flag or
     * removing its callbacks ends the loop.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            if (!active) {
                hideOverlay();
                stopSelf();
                return;
            }
            pollForeground();
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // prefs must be assigned before reloadState and the listener, because reloadState returns
        // early while prefs is null.
        super.onCreate();
        ownPackage = getPackageName();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        prefs = getSharedPreferences("fqj_lock", MODE_PRIVATE);
        loadHomePackages();
        // Any key change reloads everything, so edits to the session or the allowed list made by
        // the app reach the running guard without a restart.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                reloadState();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        createChannel();
        reloadState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Placed before the inactive check, so the service is in the foreground even when it stops
        // right away; a service started with startForegroundService must call this promptly
        // whatever it does next.
        startForeground(NOTIF_ID, buildNotification());
        reloadState();
        if (!active) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_COVER_NOW.equals(intent.getAction())) {
            forceCover = true;
            coverAt = System.currentTimeMillis();
            showOverlay("桌面");
        }
        lastQuery = System.currentTimeMillis() - EVENT_WINDOW_MS;
        // The polling flag keeps repeated start commands from posting pollRunnable twice, which
        // would double the poll rate.
        if (!polling) {
            polling = true;
            handler.post(pollRunnable);
        }
        return START_STICKY;
    }

    /**
     * Trims the title, falls back to the default when it is blank, and keeps at most 16
     * characters, so a 20-character title shows its first 16. The allowed list is a JSON array of
     * objects with "pkg" and "label". Blank and repeated packages are skipped, and the first
     * occurrence wins. A missing or empty label falls back to the package name.
     */
    private void reloadState() {
        if (prefs == null) return;
        active = prefs.getBoolean("active", false);
        endAt = prefs.getLong("end_at", 0L);
        startAt = prefs.getLong("start_at", 0L);
        title = prefs.getString("title", "专注中");
        if (title == null || title.trim().length() == 0) title = "专注中";
        title = title.trim();
        if (title.length() > 16) title = title.substring(0, 16);

        String json = prefs.getString("allowed", "[]");
        allowed.clear();
        allowedOrder.clear();
        labels.clear();
        // A parse failure is swallowed and leaves whatever was added before it; if the string is
        // not an array at all, the lists stay empty.
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                String pkg = obj.optString("pkg", "").trim();
                if (pkg.length() == 0 || allowed.contains(pkg)) continue;
                allowed.add(pkg);
                allowedOrder.add(pkg);
                String label = obj.optString("label", pkg);
                labels.put(pkg, (label == null || label.length() == 0) ? pkg : label);
            }
        } catch (Throwable ignored) {
        }

        // Turning inactive stops the poll loop, removes the overlay and stops a polling service.
        // Turning active refreshes the texts and restarts the ticker, which does nothing while no
        // overlay exists.
        if (!active) {
            if (polling) stopSelf();
            polling = false;
            handler.removeCallbacks(pollRunnable);
            hideOverlay();
        } else {
            updateOverlayTexts();
            startTicker();
        }
    }

    /**
     * Collects every package that resolves MAIN/HOME, ignoring query failures. It then adds a
     * fixed list of common launcher package names, so those count as home even when the query
     * finds nothing.
     */
    private void loadHomePackages() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homes = getPackageManager().queryIntentActivities(home, 0);
            if (homes != null) {
                for (ResolveInfo info : homes) {
                    if (info != null && info.activityInfo != null && info.activityInfo.packageName != null) {
                        homePackages.add(info.activityInfo.packageName);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        homePackages.add("com.android.launcher");
        homePackages.add("com.android.launcher3");
        homePackages.add("com.google.android.apps.nexuslauncher");
        homePackages.add("com.miui.home");
        homePackages.add("com.huawei.android.launcher");
        homePackages.add("com.oppo.launcher");
        homePackages.add("com.vivo.launcher");
        homePackages.add("com.sec.android.app.launcher");
    }

    private boolean isHomePackage(String pkg) {
        return pkg != null && homePackages.contains(pkg);
    }

    /**
     * Picks the latest ACTIVITY_RESUMED package in the last 15 s, then applies rules in order: the
     * app-visible flag, launch suppression, a forced cover, no known package, own package, then
     * the allowed lists. For example, events A at t=100 and B at t=250 make B the foreground. The
     * >= comparison means that, on equal timestamps, the event read later wins. Query failures
     * leave latest null, so the previous foreground is kept.
     */
    private void pollForeground() {
        if (usageStatsManager == null) return;

        long now = System.currentTimeMillis();
        String latest = null;
        long latestAt = 0L;
        try {
            UsageEvents events = usageStatsManager.queryEvents(now - EVENT_WINDOW_MS, now);
            if (events != null) {
                UsageEvents.Event event = new UsageEvents.Event();
                while (events.hasNextEvent()) {
                    events.getNextEvent(event);
                    int type = event.getEventType();
                    if (type != UsageEvents.Event.ACTIVITY_RESUMED) continue;
                    String pkg = event.getPackageName();
                    if (pkg == null || pkg.length() == 0) continue;
                    long at = event.getTimeStamp();
                    if (at >= latestAt) {
                        latestAt = at;
                        latest = pkg;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (latest != null && latestAt > lastEventAt) {
            lastForeground = latest;
            lastEventAt = latestAt;
        }
        lastQuery = now;

        // The app itself reports being visible: never cover it.
        if (prefs.getBoolean("app_visible", false)) {
            forceCover = false;
            hideOverlay();
            return;
        }

        // Suppress covering while we are launching an allowed app, until it actually comes to front.
        if (now < suppressUntil) {
            // The overlay was already removed when the launch began; this only confirms it once
            // the launched package is in front. Otherwise the poll returns without covering.
            if (lastForeground.equals(launchingPkg)) {
                hideOverlay();
            }
            return;
        }

        // A forced cover stays until a foreground event newer than the cover request arrives.
        if (forceCover) {
            // Example: a cover requested at coverAt=1000 stays while the newest resume is at 900,
            // and a resume at 1200 clears it so normal rules apply.
            if (lastEventAt > coverAt) {
                forceCover = false;
            } else {
                showOverlay("桌面");
                return;
            }
        }

        if (lastForeground.length() == 0) {
            // No foreground package known yet: cover.
            showOverlay("桌面");
            return;
        }

        // Our own app is always allowed. Otherwise the package must be whitelisted.
        if (lastForeground.equals(ownPackage)) {
            hideOverlay();
        } else if (allowed.contains(lastForeground)
                || isSystemAllowed(lastForeground)
                || isInputMethod(lastForeground)) {
            hideOverlay();
        } else {
            // A launcher in front is covered too, and the overlay labels it as the desktop.
            showOverlay(isHomePackage(lastForeground) ? "桌面" : lastForeground);
        }
    }

    /**
     * Exact package-name matches only; a phone or clock app under another name is covered unless
     * the user adds it as a shortcut.
     */
    private boolean isSystemAllowed(String pkg) {
        // Keep phone, clock and permission utilities usable without adding them to the user shortcuts.
        // Launchers are not allowed; our own package is handled before this method.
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
     * Name-based check, case-insensitive: "com.example.InputMethod", "x.ime" and "a.ime.b" all
     * match, which keeps the keyboard usable over allowed apps.
     */
    private boolean isInputMethod(String pkg) {
        String p = pkg.toLowerCase();
        return p.contains("inputmethod") || p.endsWith(".ime") || p.contains(".ime.");
    }

    private boolean canOverlay() {
        // Below API 23 the overlay permission is granted at install, so no runtime check exists
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /**
     * Checks the permission before posting, then rechecks active inside the runnable because the
     * session may end in between. If an overlay already exists, only its blocked label is
     * refreshed, so repeated polls never stack windows. If addView throws, the fields are reset so
     * the next poll tries again.
     */
    private void showOverlay(final String blockedPkg) {
        if (!canOverlay()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!active || windowManager == null) return;
                if (overlayView != null) {
                    updateOverlayTexts(blockedPkg);
                    return;
                }
                try {
                    overlayView = buildOverlay(blockedPkg);
                    // Full-screen and translucent so the app underneath shows faintly through the
                    // backdrop; no-limits lets the window extend over the system bars.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            OVERLAY_TYPE,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT
                    );
                    params.gravity = Gravity.TOP | Gravity.START;
                    params.x = 0;
                    params.y = 0;
                    // The broadcast and the ticker follow addView, so they happen only when the
                    // window was actually attached.
                    windowManager.addView(overlayView, params);
                    overlayShown = true;
                    sendCovered(true);
                    startTicker();
                } catch (Throwable ignored) {
                    overlayView = null;
                    overlayShown = false;
                }
            }
        });
    }

    /**
     * Builds the backdrop and a bottom-anchored card. It also stores titleView, timeView, modeView
     * and blockedView in fields, which is how later clock and label updates reach the live
     * overlay.
     */
    private FrameLayout buildOverlay(String blockedPkg) {
        FrameLayout root = new FrameLayout(this);
        // Nearly opaque backdrop over the blocked app.
        root.setBackgroundColor(Color.argb(246, 18, 12, 8));
        // A clickable root consumes touches on the backdrop so they never reach the covered app.
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Absorb background taps. Shortcut clicks are handled by their own buttons.
            }
        });

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(14));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.rgb(255, 249, 241));
        cardBg.setCornerRadius(dp(24));
        card.setBackground(cardBg);
        card.setElevation(dp(14));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header, matchWrap());

        LinearLayout heroText = new LinearLayout(this);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.setPadding(dp(4), 0, 0, 0);
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        header.addView(heroText, heroParams);

        titleView = new TextView(this);
        titleView.setText("锁机模式 · " + title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setTextColor(Color.rgb(138, 58, 34));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        heroText.addView(titleView, matchWrap());

        timeView = new TextView(this);
        timeView.setText("专注中");
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
        timeView.setTextColor(Color.rgb(36, 26, 18));
        timeView.setTypeface(Typeface.DEFAULT_BOLD);
        timeView.setIncludeFontPadding(false);
        timeView.setSingleLine(true);
        heroText.addView(timeView, matchWrap());

        modeView = new TextView(this);
        modeView.setText("其他应用已被蒙版挡住");
        modeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        modeView.setTextColor(Color.rgb(122, 90, 72));
        modeView.setSingleLine(true);
        modeView.setPadding(0, dp(3), 0, 0);
        heroText.addView(modeView, matchWrap());

        TextView shortcutsTitle = new TextView(this);
        shortcutsTitle.setText("快捷应用");
        shortcutsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        shortcutsTitle.setTextColor(Color.rgb(138, 58, 34));
        shortcutsTitle.setTypeface(Typeface.DEFAULT_BOLD);
        shortcutsTitle.setPadding(0, dp(14), 0, dp(7));
        card.addView(shortcutsTitle, matchWrap());

        // With no stored shortcuts, a hint to add some replaces the button grid.
        if (allowedOrder.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有设置常用应用。回到番茄咩，在「设置 → 自习中，去别的应用」里添加最多 4 个。");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            empty.setTextColor(Color.rgb(150, 110, 92));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(4), dp(4), dp(4), dp(10));
            card.addView(empty, matchWrap());
        } else {
            addShortcutRows(card);
        }

        TextView back = new TextView(this);
        back.setText("回到番茄咩");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        back.setTextColor(Color.WHITE);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setGravity(Gravity.CENTER);
        back.setPadding(dp(16), dp(12), dp(16), dp(12));
        back.setBackground(round(Color.rgb(242, 107, 58), dp(13)));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMain();
            }
        });
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.setMargins(0, dp(10), 0, 0);
        card.addView(back, backParams);

        blockedView = new TextView(this);
        blockedView.setText("已拦截：" + shortPackage(blockedPkg));
        blockedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        blockedView.setTextColor(Color.rgb(170, 135, 118));
        blockedView.setGravity(Gravity.CENTER);
        blockedView.setPadding(0, dp(8), 0, 0);
        card.addView(blockedView, matchWrap());

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.BOTTOM;
        cardParams.setMargins(dp(10), 0, dp(10), dp(10));
        root.addView(card, cardParams);

        return root;
    }

    /**
     * Lays shortcuts out two per row in stored order. An odd count pads the last row with an empty
     * weighted view so the final button keeps half the width. For example, 3 shortcuts give rows
     * [0, 1] and [2, spacer].
     */
    private void addShortcutRows(LinearLayout card) {
        int count = allowedOrder.size();
        for (int i = 0; i < count; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            card.addView(row, matchWrap());
            for (int j = i; j < i + 2; j++) {
                if (j < count) {
                    final String pkg = allowedOrder.get(j);
                    TextView item = shortcutButton(pkg);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    // Only the right-hand button gets a left margin, which makes the gap between
                    // the two columns.
                    params.setMargins(j == i ? 0 : dp(5), 0, 0, dp(7));
                    row.addView(item, params);
                } else {
                    View empty = new View(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1f);
                    params.setMargins(dp(5), 0, 0, 0);
                    row.addView(empty, params);
                }
            }
        }
    }

    /**
     * The label falls back to the package name. Tapping the button calls launchPackage, which
     * suppresses covering before starting the app.
     */
    private TextView shortcutButton(final String pkg) {
        TextView item = new TextView(this);
        String label = labels.get(pkg);
        item.setText(label == null || label.length() == 0 ? pkg : label);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        item.setTextColor(Color.rgb(138, 58, 34));
        item.setTypeface(Typeface.DEFAULT_BOLD);
        item.setGravity(Gravity.CENTER);
        item.setSingleLine(true);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setPadding(dp(10), dp(11), dp(10), dp(11));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(255, 241, 228));
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), Color.rgb(242, 196, 170));
        item.setBackground(bg);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPackage(pkg);
            }
        });
        return item;
    }

    /**
     * Reuses the cached bitmap unless it has been recycled, and otherwise falls back to a text
     * glyph on a circle.
     */
    private View buildPetView() {
        if (petBitmap == null || petBitmap.isRecycled()) {
            petBitmap = loadPetBitmap();
        }
        if (petBitmap != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(petBitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setContentDescription("番茄咩桌面宠物，点一下回到番茄咩");
            return image;
        }
        TextView fallback = new TextView(this);
        fallback.setText("咩");
        fallback.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        fallback.setTextColor(Color.rgb(255, 249, 241));
        fallback.setTypeface(Typeface.DEFAULT_BOLD);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackground(circle(Color.rgb(242, 107, 58), dp(38)));
        return fallback;
    }

    /**
     * Tries a custom image in the files directory first, then the launcher mipmap looked up by
     * name, and returns null when neither decodes.
     */
    private Bitmap loadPetBitmap() {
        try {
            File custom = new File(getFilesDir(), "lock_pet.png");
            if (custom.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(custom.getAbsolutePath());
                if (bmp != null) return bmp;
            }
        } catch (Throwable ignored) {
        }
        try {
            int resId = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
            if (resId != 0) return BitmapFactory.decodeResource(getResources(), resId);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Order: empty input, then home packages or the literal desktop marker, then a stored label,
     * then the text after the last dot. For example, "com.example.reader" with no label gives
     * "reader", and a name ending in a dot is returned whole.
     */
    private String shortPackage(String pkg) {
        if (pkg == null || pkg.length() == 0) return "其他应用";
        if (isHomePackage(pkg) || "桌面".equals(pkg)) return "桌面";
        String label = labels.get(pkg);
        if (label != null && label.length() > 0) return label;
        int dot = pkg.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < pkg.length()) return pkg.substring(dot + 1);
        return pkg;
    }

    private void updateOverlayTexts() {
        updateOverlayTexts(null);
    }

    /**
     * Posted so the update runs after any queued overlay creation. A null blockedPkg keeps the
     * current blocked label and only refreshes the title and clock.
     */
    private void updateOverlayTexts(final String blockedPkg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (titleView != null) titleView.setText("锁机模式 · " + title);
                if (blockedPkg != null && blockedView != null) {
                    blockedView.setText("已拦截：" + shortPackage(blockedPkg));
                }
                updateClock();
            }
        });
    }

    /**
     * Stops any previous ticker first, so only one runs. The ticker re-posts itself each second
     * while an overlay exists and stops itself once the overlay is gone.
     */
    private void startTicker() {
        stopTicker();
        if (overlayView == null) return;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateClock();
                if (overlayView != null) handler.postDelayed(this, 1000L);
            }
        };
        handler.post(tickRunnable);
    }

    private void stopTicker() {
        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    /**
     * Counts down when endAt is set, counts up from startAt otherwise, and shows static text when
     * neither is set. The countdown clamps at zero and then switches the mode line to the time-up
     * message.
     */
    private void updateClock() {
        if (timeView == null) return;
        long now = System.currentTimeMillis();
        if (endAt > 0L) {
            long remaining = Math.max(0L, endAt - now);
            timeView.setText(formatDuration(remaining));
            if (modeView != null) {
                modeView.setText(remaining <= 0L ? "时间到了，回番茄咩结算" : ((title.length() == 0 ? "专注中" : title) + " · 其他应用已被蒙版挡住"));
            }
        } else if (startAt > 0L) {
            long elapsed = Math.max(0L, now - startAt);
            timeView.setText(formatDuration(elapsed));
            if (modeView != null) modeView.setText("正计时 · 其他应用已被蒙版挡住");
        } else {
            timeView.setText("专注中");
            if (modeView != null) modeView.setText(title.length() == 0 ? "其他应用已被蒙版挡住" : title);
        }
    }

    /**
     * Rounds up to whole seconds, so 1 ms left shows 00:01 and 0 shows 00:00. For example,
     * 3,725,000 ms gives 3725 s, shown as 01:02:05, and 59,001 ms gives 60 s, shown as 01:00.
     * Hours appear only when at least one is counted.
     */
    private String formatDuration(long ms) {
        long total = (ms + 999L) / 1000L;
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long s = total % 60L;
        if (h > 0) return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
        return (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
    }

    /**
     * Sets the suppression window before hiding and launching, so the next poll does not cover the
     * app while it is still coming to the front. If there is no launch intent or starting fails,
     * it shows a toast and covers again directly, because polls under suppression would not.
     */
    private void launchPackage(String pkg) {
        long now = System.currentTimeMillis();
        launchingPkg = pkg;
        suppressUntil = now + 5000L;
        launchingUntil = now + 5000L;
        forceCover = false;
        hideOverlay();
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                Toast.makeText(this, "这个应用没有可启动的入口", Toast.LENGTH_SHORT).show();
                showOverlay(pkg);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(this, "打不开这个应用", Toast.LENGTH_SHORT).show();
            showOverlay(pkg);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of stacking a
     * new one. The five-second suppression covers the switch the same way as for shortcuts.
     */
    private void launchMain() {
        long now = System.currentTimeMillis();
        launchingPkg = ownPackage;
        suppressUntil = now + 5000L;
        launchingUntil = now + 5000L;
        forceCover = false;
        hideOverlay();
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(this, "请从最近任务回到番茄咩", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the handler after any queued show. The false broadcast is sent only when a window
     * had been shown, so hiding on every poll of an allowed app sends nothing extra.
     */
    private void hideOverlay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopTicker();
                if (overlayView != null) {
                    try {
                        if (windowManager != null) windowManager.removeView(overlayView);
                    } catch (Throwable ignored) {
                    }
                    overlayView = null;
                }
                if (overlayShown) {
                    overlayShown = false;
                    sendCovered(false);
                }
            }
        });
    }

    private void sendCovered(boolean covered) {
        try {
            Intent intent = new Intent(ACTION_GUARD_STATE);
            // Setting the package limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_COVERED, covered);
            sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rounds to the nearest pixel; at density 2.625, 14 dp gives 36.75 + 0.5, which becomes 37.
     */
    private int dp(int value) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (value * dm.density + 0.5f);
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(radius);
        return bg;
    }

    private GradientDrawable circle(int color, int size) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color);
        bg.setCornerRadius(size);
        return bg;
    }

    /**
     * Needed from API 26, where a foreground notification must name an existing channel. Low
     * importance keeps it quiet, and failures are ignored.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(CHANNEL, "番茄咩锁机守护", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("锁机模式运行时保持前台监测");
            manager.createNotificationChannel(channel);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The ongoing notification required for startForeground; before API 26 the builder has no
     * channel, and PRIORITY_LOW plays the role of channel importance.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("番茄咩锁机守护")
                .setContentText("锁机进行中，只放行你选的 4 个快捷应用")
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setOngoing(true);
        builder.setPriority(Notification.PRIORITY_LOW);
        return builder.build();
    }

    /**
     * Static, so callers can check before starting the service. The app-op mode is checked first.
     * If it is not MODE_ALLOWED, access is inferred from whether any daily stats for the past 24
     * hours come back. Any exception counts as no access.
     */
    public static boolean hasUsageAccess(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
            if (appOps != null) {
                int mode = appOps.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(),
                        context.getPackageName()
                );
                if (mode == AppOpsManager.MODE_ALLOWED) return true;
            }
            // Fallback: if usage stats of the last day are readable, access is granted.
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
            if (usm != null) {
                long now = System.currentTimeMillis();
                List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now);
                return stats != null && !stats.isEmpty();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Ends the poll loop and ticker first so no queued poll re-shows the overlay while the
        // service is torn down.
        polling = false;
        handler.removeCallbacks(pollRunnable);
        stopTicker();
        try {
            if (prefs != null && prefListener != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
            }
        } catch (Throwable ignored) {
        }
        // Removes the window directly rather than through the handler, so it is not left attached
        // after the service is gone; the covered=false broadcast follows only if it had been
        // shown.
        if (overlayView != null) {
            try {
                if (windowManager != null) windowManager.removeView(overlayView);
            } catch (Throwable ignored) {
            }
            overlayView = null;
        }
        if (overlayShown) {
            overlayShown = false;
            sendCovered(false);
        }
        // Frees the pet image held for the overlay, since the service no longer draws it.
        if (petBitmap != null && !petBitmap.isRecycled()) {
            try {
                petBitmap.recycle();
            } catch (Throwable ignored) {
            }
            petBitmap = null;
        }
        super.onDestroy();
    }
}
