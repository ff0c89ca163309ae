/*
 * Runs a foreground service that keeps a full-screen black overlay whose opacity follows a dim
 * percentage taken from preferences. A 30-second tick, clock and screen broadcasts, preference
 * changes and start commands all end in apply(). apply() works out the percentage, then creates,
 * fades or removes the overlay. In automatic mode (mode 0), apply() also starts a throttled
 * background weather fetch; the result goes back into the shared preferences that effectivePercent
 * reads. Main-thread state is shared with the executor only through the environmentLoading flag
 * and posts back to the handler.
 */
package local.quiettv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A foreground service that overlays a black view above all applications. The notification's
 * "Сделать светлее" action sends DAY to this service to switch to day mode.
 */
public class DimService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private WindowManager wm;
    private FrameLayout layer;
    private TextView readout;
    private View filter;
    private boolean showingLevel;
    private boolean destroyed;
    private boolean environmentLoading;
    private long environmentAttempt;
    private SharedPreferences prefs;
    /**
     * Instance currently between onCreate and onDestroy, so showLevel can reach a running service
     * without an Intent.
     */
    private static DimService active;
    /**
     * Ends the brief level display, then re-applies so a 0% overlay that was kept only for the
     * readout can be removed.
     */
    private final Runnable hideLevel = () -> {
        showingLevel = false;
        if (readout != null) readout.setVisibility(View.GONE);
        apply();
    };
    private final Runnable applyPending = this::apply;
    private final ExecutorService environmentIO = Executors.newSingleThreadExecutor();
    /**
     * The tick is cancelled before being run directly, so only one 30-second chain stays
     * scheduled.
     */
    private final BroadcastReceiver clockChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Re-evaluate immediately after a screen or clock change.
            handler.removeCallbacks(tick);
            tick.run();
        }
    };

    /** Briefly shows the current brightness level on the overlay. */
    public static void showLevel(Context context) {
        // With the service running in this process, the readout is shown at once and the 1100 ms
        // hide timer restarts, so repeated calls extend the display.
        if (active != null) {
            active.showingLevel = true;
            active.handler.removeCallbacks(active.hideLevel);
            active.apply();
            active.handler.postDelayed(active.hideLevel, 1100);
        } else {
            // Otherwise the service is started and handles SHOW_LEVEL in onStartCommand after
            // onCreate.
            context.startForegroundService(new Intent(context, DimService.class).setAction("SHOW_LEVEL"));
        }
    }

    private void refreshEnvironment() {
        long now = System.currentTimeMillis();
        // Fetches only in automatic mode, while the screen is interactive, with no fetch in
        // flight, and at most once per 15 minutes. The attempt time is recorded before the work
        // runs, so a failed fetch also waits out the 15 minutes.
        if (destroyed || environmentLoading || prefs.getInt("mode", 0) != 0
                || !((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()
                || now - environmentAttempt < 15 * 60_000L) return;
        environmentLoading = true;
        environmentAttempt = now;
        environmentIO.execute(() -> {
            try {
                LocationSetup.refreshInternet(this);
                long updated = prefs.getLong("weather_updated_at", 0);
                // The cache is treated as stale when older than 15 minutes or stamped in the
                // future, e.g. after the clock moved back.
                if (System.currentTimeMillis() - updated > 15 * 60_000L || updated > System.currentTimeMillis()) {
                    String response = MainActivity.fetch(WeatherPanel.locationUrl());
                    // Parses cloud_cover before storing, so a response without it throws and is
                    // not saved.
                    new JSONObject(response).getJSONObject("current").getDouble("cloud_cover");
                    prefs.edit().putString("weather_payload", response)
                        .putLong("weather_updated_at", System.currentTimeMillis()).apply();
                }
            } catch (Exception ignored) {
            } finally {
                // Runs whether or not the fetch failed, so the loading flag is always cleared on
                // the main thread; it is skipped after onDestroy.
                handler.post(() -> {
                    if (destroyed) return;
                    environmentLoading = false;
                    apply();
                });
            }
        });
    }

    /**
     * Returns the dim percentage for this instant. Manual modes delegate to SunTimes with defaults
     * of 60 and 88. Automatic mode uses cloud cover only from a payload 0 to 3 hours old;
     * otherwise cloud cover stays 0.
     */
    static int effectivePercent(SharedPreferences preferences, Instant now) {
        int mode = preferences.getInt("mode", 0);
        if (mode != 0)
            return SunTimes.dimPercent(now, mode, preferences.getInt("dim_percent", 60),
                preferences.getInt("night_dim_percent", 88));
        long updated = preferences.getLong("weather_updated_at", 0);
        double cloudCover = 0;
        // A future timestamp gives a negative age and is ignored, just like a payload older than
        // three hours or a missing one.
        if (now.toEpochMilli() - updated >= 0 && now.toEpochMilli() - updated < 3 * 60 * 60_000L) {
            try {
                cloudCover = new JSONObject(preferences.getString("weather_payload", ""))
                    .getJSONObject("current").getDouble("cloud_cover");
            } catch (Exception ignored) {}
        }
        return SunTimes.outdoorDim(now, cloudCover, preferences.getInt("night_dim_percent", 88));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
        L10n.init(this);
        prefs = getSharedPreferences("quiet", MODE_PRIVATE);
        // The listener is removed in onDestroy; writes to these keys trigger apply() through
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("quiet_dimmer", L10n.t("Quiet TV · свет"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent day = PendingIntent.getService(this, 1,
            new Intent(this, DimService.class).setAction("DAY"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "quiet_dimmer")
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(L10n.t("Quiet TV · день и ночь"))
            .setContentText("Outdoor light · sun and weather · " + SunTimes.city)
            .setContentIntent(open).setOngoing(true)
            .addAction(new Notification.Action.Builder(null, L10n.t("Сделать светлее"), day).build())
            .build();
        IntentFilter changes = new IntentFilter();
        changes.addAction(Intent.ACTION_SCREEN_ON);
        changes.addAction(Intent.ACTION_TIME_CHANGED);
        changes.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        changes.addAction(Intent.ACTION_DATE_CHANGED);
        // From API 33 a dynamically registered receiver must declare whether it is exported; these
        // system broadcasts still arrive when it is not exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(clockChanged, changes, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(clockChanged, changes);
        // Promoted to the foreground with the notification built above before any overlay work
        // starts.
        startForeground(31, n);
        wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Starts the self-rescheduling 30-second loop.
        tick.run();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            apply();
            handler.postDelayed(this, 30_000L);
        }
    };

    private void apply() {
        if (destroyed) return;
        SunTimes.configure(this);
        refreshEnvironment();
        Instant now = Instant.now();
        // Return to automatic mode once the scheduled resume time has passed.
        long resumesAt = prefs.getLong("auto_resume_at", 0);
        // A pending resume time that has passed switches back to automatic mode. The preference
        // write also posts another apply through the listener.
        if (resumesAt > 0 && now.toEpochMilli() >= resumesAt) {
            prefs.edit().putInt("mode", 0).remove("auto_resume_at").apply();
        }
        int percent = effectivePercent(prefs, now);
        // Without overlay permission, or at 0% with no readout showing, the window is taken down
        // and nothing else runs.
        if (!Settings.canDrawOverlays(this) || (percent == 0 && !showingLevel)) {
            remove();
            return;
        }
        float alpha = percent / 100f;
        if (alpha <= 0 && !showingLevel) {
            remove();
            return;
        }
        // A null filter means no overlay window exists, so the whole view tree is built. The first
        // alpha is set directly, with no fade.
        if (filter == null) {
            layer = new FrameLayout(this);
            filter = new View(this);
            filter.setBackgroundColor(0xFF000000);
            filter.setAlpha(alpha);
            layer.addView(filter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            readout = new TextView(this);
            readout.setTextColor(Color.WHITE);
            readout.setTextSize(20);
            readout.setGravity(Gravity.CENTER);
            // Padding is 16 dp converted to pixels; the readout sits three paddings above the
            // bottom edge.
            int pad = (int)(16*getResources().getDisplayMetrics().density);
            readout.setPadding(pad, pad/2, pad, pad/2);
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(0xEE17212D);
            bubble.setCornerRadius(pad);
            readout.setBackground(bubble);
            FrameLayout.LayoutParams levelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            levelParams.bottomMargin = pad * 3;
            layer.addView(readout, levelParams);
            // The window is not focusable and not touchable, so the TV's input still reaches
            // whatever runs beneath the overlay.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            // If adding the window fails, the fields are cleared so the next apply tries again
            // from scratch.
            try { wm.addView(layer, p); } catch (RuntimeException e) { filter = null; layer = null; readout = null; }
        } else {
            filter.animate().cancel();
            // Automatic mode fades over 1500 ms; manual modes jump at once. Any running fade is
            // cancelled first, so the new target wins.
            filter.animate().alpha(alpha).setDuration(prefs.getInt("mode", 0) == 0 ? 1500 : 0).start();
        }
        if (readout != null) {
            // The readout reports brightness rather than dimming, e.g. percent 49 gives 100 − 50 =
            // 50%, and percent 98 gives 0%.
            readout.setText(L10n.t("Яркость") + " · " + Math.round(100 - percent / 0.98f) + "%");
            readout.setVisibility(showingLevel ? View.VISIBLE : View.GONE);
        }
    }

    private void remove() {
        // Clearing all three fields marks the overlay as absent, so apply() rebuilds it the next
        // time it is needed.
        if (filter != null) { try { wm.removeView(layer); } catch (RuntimeException ignored) {} filter = null; layer = null; readout = null; }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("mode") || key.equals("dim_percent") || key.equals("night_dim_percent")
                || key.equals("auto_resume_at") || key.startsWith("location_")
                || key.equals("weather_payload") || key.equals("weather_updated_at")) {
            // Removing and then posting collapses several key changes before the next main-loop
            // pass into a single apply.
            handler.removeCallbacks(applyPending); handler.post(applyPending);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // DAY forces manual mode 1 and drops any scheduled return to automatic mode.
        if (intent != null && "DAY".equals(intent.getAction())) prefs.edit().putInt("mode", 1).remove("auto_resume_at").apply();
        if (intent != null && "SHOW_LEVEL".equals(intent.getAction())) {
            showingLevel = true; handler.removeCallbacks(hideLevel); handler.postDelayed(hideLevel, 1100);
        }
        apply();
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service starts its tick again in onCreate.
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // Set first, so weather results and posted runnables that arrive during teardown return
        // without touching the overlay.
        destroyed = true;
        if (active == this) active = null;
        handler.removeCallbacksAndMessages(null);
        environmentIO.shutdownNow();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(clockChanged);
        remove(); super.onDestroy();
    }
}
