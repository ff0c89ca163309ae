/*
 * Builds a TV home screen entirely in code: a header with clock and brightness badge, a weather
 * panel, news, music and recovery cards, a row of service tiles, and many settings dialogs.
 * build() replaces the whole view tree and is called again whenever darkness, city, language or
 * the music service changes, so every view field is reassigned on each rebuild. A 30-second tick
 * refreshes the clock and starts loadBriefing, which fetches weather and news on the single io
 * thread, caches them in the "quiet" preferences and posts results back through the main-thread
 * handler. Broadcast receivers, a one-second music tick and a preference listener push music,
 * health and light changes into the views. onDestroy undoes these registrations.
 */
package local.quiettv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Home-screen activity. Callbacks posted earlier may run after a rebuild, so they read the view
 * fields at run time and not views captured at the time they were posted.
 */
public class MainActivity extends Activity {
    /**
     * Main-looper handler. Every result produced on the io thread reaches the views through it,
     * and onDestroy clears all of its pending callbacks and messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs briefing fetches and artwork downloads in submission order, so a slow
     * network fetch delays later artwork loads; onDestroy calls shutdownNow on it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept as one fixed instance so that removeCallbacks can find and drop an already-queued
     * refresh before a new one is posted.
     */
    private final Runnable lightRefresh = this::refreshEnvironmentViews;
    /**
     * Registered in onCreate. A single apply() such as applyManualBrightness changes three watched
     * keys and triggers three callbacks; removing the pending refresh before posting merges them
     * into one refreshEnvironmentViews run.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener lightChanged = (preferences, key) -> {
        if (key.equals("mode") || key.equals("dim_percent") || key.equals("brightness_level")
                || key.equals("weather_payload") || key.startsWith("location_")) {
            handler.removeCallbacks(lightRefresh);
            handler.post(lightRefresh);
        }
    };
    /**
     * The "quiet" preference file holds settings, the cached briefing, recent apps, service
     * selection and link flags. It is also passed to DimService.effectivePercent.
     */
    private SharedPreferences prefs;
    private LinearLayout page, cards;
    /**
     * These views are created by build() and replaced on every rebuild; they stay null until the
     * first build, which is why methods such as updateMusicPlayer check for null first.
     */
    private TextView date, clock, badge, news, weather, sunLabel, musicTitle, musicArtist, musicState,
            musicToggle, musicPrevious, musicNext, musicTime, health, subtitle, greeting;
    private WeatherPanel weatherPanel;
    private RecoveryPanel recoveryPanel;
    private ImageView musicArt;
    private ImageView newsArt;
    /**
     * volatile because the io thread writes these and the main thread reads them. loading blocks
     * overlapping briefing fetches, and weatherOffline tells the weather panel that the last fetch
     * failed.
     */
    private volatile boolean loading, weatherOffline;
    /**
     * Wall-clock milliseconds at which the last briefing load started. It is set at the start, not
     * on success, so a failed fetch still waits the full interval before the next try.
     */
    private long lastFetch;
    /**
     * mode 0 follows the sun (auto), mode 2 is manual brightness and counts as dark, and any other
     * value is treated as light by isDark. muted and cardColor are the secondary text and card
     * colours that build() assigns.
     */
    private int mode, muted, cardColor;
    private int fg;
    /**
     * The darkness that the current view tree was built with. refreshTime compares it with
     * isDark() and rebuilds when they differ.
     */
    private boolean dark;
    private LinearLayout serviceRow;
    /**
     * shownMusicArt is the bitmap currently shown in musicArt, compared by identity to skip
     * redundant updates; uriMusicArt is the bitmap downloaded from the session's artwork URI.
     */
    private Bitmap shownMusicArt, uriMusicArt;
    /**
     * newsArtUrl and requestedMusicArt record the latest requested image so that older downloads
     * finishing late are discarded. shownCity is the city that the current build shows.
     */
    private String newsArtUrl = "", requestedMusicArt = "", shownCity = "";
    /**
     * Ids of the built-in tiles. This is also the default home selection when none is saved. Its
     * length sets the tile width in service(), and chooseServices pairs it by index with its own
     * label list, so the order matters.
     */
    private static final String[] DOCK_IDS = {
            "youtube", "kick", "chrome", "rezka", "ps3", "hdmi", "music"};
    /**
     * Sent when health data changes; it only re-renders the recovery panel from the health export
     * file.
     */
    private final BroadcastReceiver healthChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { updateRecovery(); }
    };
    /**
     * Sent by the music session service when track or playback state changes, so the card updates
     * without waiting for the next one-second tick.
     */
    private final BroadcastReceiver musicChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { updateMusicPlayer(); }
    };
    /**
     * Re-posts itself every second while the activity is resumed so the playback time stays
     * current. onResume removes any queued copy before starting it so only one chain runs.
     */
    private final Runnable musicTick = new Runnable() {
        @Override public void run() { updateMusicPlayer(); handler.postDelayed(this, 1000); }
    };
    /**
     * Raw weather JSON for WeatherPanel.render. It is cleared to empty when the location changes
     * so the old city's forecast is not drawn.
     */
    private volatile String weatherPayload = "";

    /**
     * Combines screen density with scale(), so layouts shrink on short screens. Example: a
     * 540dp-tall screen with density 2 gives scale 540/740 ≈ 0.73, so dp(34) = round(34 × 0.73 ×
     * 2) = 50 px.
     */
    private int dp(float v) { return Math.round(v * scale() * getResources().getDisplayMetrics().density); }
    /**
     * Capped at 1, so screens taller than 740dp keep the nominal sizes and only shorter ones
     * shrink.
     */
    private float scale() { return Math.min(1f, getResources().getConfiguration().screenHeightDp / 740f); }
    /**
     * Placeholder texts until onCreate loads the cached briefing from preferences.
     */
    private String weatherText = L10n.t("Загрузка погоды…");
    private String newsText = L10n.t("Загрузка новостей…");

    /**
     * Order matters here. prefs must exist before applySetup writes a configuration, L10n must be
     * ready before any text is built, and mode, dark and the cached briefing are loaded before
     * build(). Launch actions are posted to the handler so their dialogs open after the content
     * view exists.
     */
    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        GamepadInput.attach(getWindow());
        L10n.init(this);
        prefs = getSharedPreferences("quiet", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(lightChanged);
        // Applied before mode and the cached weather are read, so a configuration intent takes
        // effect in the first build.
        applySetup(getIntent());
        // One-time migration guarded by the appearance_v4 flag: mode is reset to auto once, and
        // later launches keep the user's choice.
        if (!prefs.getBoolean("appearance_v4", false)) {
            prefs.edit().putInt("mode", 0).putBoolean("appearance_v4", true).apply();
        }
        // On API 33 and later a runtime receiver must state whether it is exported. NOT_EXPORTED
        // accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(musicChanged, new android.content.IntentFilter(MusicSessionService.CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(musicChanged, new android.content.IntentFilter(MusicSessionService.CHANGED));
        }
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(healthChanged, new android.content.IntentFilter(
                HealthLinkService.CHANGED), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(healthChanged, new android.content.IntentFilter(HealthLinkService.CHANGED));
        HealthLinkService.ensureStarted(this);
        // One-time migration that adds the ps3 tile to an existing selection. homeServices returns
        // a new HashSet, so adding to it does not change the set that SharedPreferences returned.
        if (!prefs.getBoolean("ps3_tile_added", false)) {
            Set<String> services = homeServices();
            services.add("ps3");
            prefs.edit().putStringSet("home_services_v2", services)
                    .putBoolean("ps3_tile_added", true).apply();
        }
        mode = prefs.getInt("mode", 0);
        // Fullscreen with sticky immersive mode hides the status and navigation bars; they
        // reappear only briefly after an edge swipe.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Shows the last session's cached weather and news at once, before any network fetch
        // finishes.
        weatherText = prefs.getString("weather", weatherText);
        newsText = prefs.getString("news", newsText); weatherPayload = prefs.getString("weather_payload", "");
        // dark must be set before build(), which chooses the background colour from it.
        dark = isDark(); build();
        // Each recognised action opens its screen once the first layout is in place; an unknown
        // action just shows the home screen.
        if ("local.quiettv.PS3_SETTINGS".equals(getIntent().getAction())) handler.post(this::ps3Dialog);
        if ("SWITCH_APPS".equals(getIntent().getAction())) handler.post(this::recentApps);
        if ("PAIR_COMPANION".equals(getIntent().getAction())) handler.post(this::pairCompanion);
        if ("DIAGNOSTICS".equals(getIntent().getAction())) {
            handler.post(() -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        }
    }

    /**
     * Handles a new intent for the running launcher. RESUME_LAST is forwarded to RezkaActivity and
     * returns early, so it neither replaces getIntent() nor dismisses open dialogs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HealthLinkService.ensureStarted(this);
        if ("RESUME_LAST".equals(intent.getAction())) {
            startActivity(new Intent(this, local.rezkaag.RezkaActivity.class)
                    .setAction("QUIET_RESUME_LAST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // Stores the new intent so that later getIntent() calls see it and not the launch intent.
        setIntent(intent);
        // A successful configuration changes location or language, so the old payload is dropped,
        // the screen is rebuilt and a new briefing is fetched at once.
        if (applySetup(intent)) {
            weatherPayload = "";
            build();
            loadBriefing();
        }
        // Closes every open dialog first so the requested screen does not stack on top of an older
        // one.
        QuietDialog.dismissAll(this);
        if ("local.quiettv.PS3_SETTINGS".equals(intent.getAction())) ps3Dialog();
        if ("SWITCH_APPS".equals(intent.getAction())) recentApps();
        if ("PAIR_COMPANION".equals(intent.getAction())) pairCompanion();
        if ("DIAGNOSTICS".equals(intent.getAction())) {
            startActivity(new Intent(this, DiagnosticsActivity.class));
        }
    }

    /**
     * Each tick re-posts itself, so the callbacks are removed before run() to avoid two parallel
     * chains. The dimming service starts only when overlay permission is granted. A briefing older
     * than 30 minutes is fetched at once, while the tick itself checks a 15-minute interval.
     */
    @Override
    protected void onResume() {
        super.onResume();
        HealthLinkService.ensureStarted(this); handler.removeCallbacks(musicTick); musicTick.run(); mode = prefs.getInt("mode", 0);
        handler.removeCallbacks(tick); tick.run();
        if (android.provider.Settings.canDrawOverlays(this)) {
            startForegroundService(new Intent(this, DimService.class));
        }
        if (System.currentTimeMillis() - lastFetch > 30 * 60 * 1000) loadBriefing();
    }

    /**
     * refreshEnvironmentViews does nothing without window focus, so this catches up on changes
     * made while a dialog or another app had focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) refreshEnvironmentViews();
    }

    /**
     * Stops both repeating chains so no view work runs while the activity is in the background;
     * onResume restarts them.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacks(musicTick); handler.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Undoes everything onCreate registered. shutdownNow interrupts a running fetch, and results
     * already posted check isDestroyed before touching views.
     */
    @Override
    protected void onDestroy() {
        QuietDialog.dismissAll(this);
        handler.removeCallbacksAndMessages(null);
        prefs.unregisterOnSharedPreferenceChangeListener(lightChanged);
        unregisterReceiver(musicChanged); unregisterReceiver(healthChanged); io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Accepts only the CONFIGURE action with a JSON "configuration" extra. The timezone is
     * required and must be a valid ZoneId, the city is optional (up to 80 characters, no control
     * characters), the language becomes "ru" or "en", and coordinates are range-checked. Any
     * failure shows a toast and returns false; nothing is saved because the commit comes last.
     * Returns true when settings were saved.
     */
    private boolean applySetup(Intent intent) {
        if (!"local.quiettv.CONFIGURE".equals(intent.getAction())) return false;
        try {
            org.json.JSONObject config = new org.json.JSONObject(intent.getStringExtra("configuration"));
            String zone = config.getString("timezone");
            String name = config.optString("city", "My location");
            // Used only as a check: ZoneId.of throws for an unknown or malformed zone id, which
            // lands in the catch.
            ZoneId.of(zone);
            // (?s) lets the dot match line breaks, so a control character anywhere in the name is
            // found, including after a newline.
            if (name.length() > 80 || name.matches("(?s).*[\\p{Cntrl}].*")) throw new IllegalArgumentException();
            SharedPreferences.Editor editor = prefs.edit()
                    .putString("language", config.optString("language", "en").equals("ru") ? "ru" : "en");
            // Location keys are written only when both coordinates are present; otherwise the
            // stored location stays and only the language changes.
            if (config.has("latitude") && config.has("longitude")) {
                double latitude = config.getDouble("latitude"), longitude = config.getDouble("longitude");
                // Rejects NaN, infinities and values outside the globe. For example, latitude 91
                // or longitude -181 throws and the whole configuration is discarded.
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                        || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                    throw new IllegalArgumentException();
                }
                // Removing weather_payload keeps the previous location's forecast from being
                // shown, and the change also triggers the lightChanged listener.
                editor.putString("location_latitude", String.valueOf(latitude))
                        .putString("location_longitude", String.valueOf(longitude))
                        .putString("location_city", name)
                        .putString("location_timezone", zone)
                        .putBoolean("location_manual", true)
                        .remove("weather_payload");
            }
            // commit() writes synchronously, so SunTimes.configure and L10n.init below read the
            // new values; apply() could leave them reading the old ones.
            editor.commit();
            SunTimes.configure(this);
            L10n.init(this);
            // Clearing the action stops the same configuration from being applied again when this
            // intent is read later.
            intent.setAction(null);
            return true;
        } catch (Exception ignored) {
            Toast.makeText(this, "Setup configuration rejected", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Manual modes decide directly (only 2 is dark). In auto mode (0) it is dark while SunTimes
     * reports night at the current instant.
     */
    private boolean isDark() {
        if (mode != 0) return mode == 2;
        return SunTimes.isNight(Instant.now());
    }

    /**
     * Rounded glass card background with a corner radius given in dp.
     */
    private GradientDrawable shape(int color, int radius) {
        return GlassStyle.card(dp(radius), false);
    }

    /**
     * Text size is multiplied by scale() like every other dimension. Tabular digits ("tnum") give
     * every digit the same width, so the clock does not shift as minutes change.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(value); v.setTextSize(size * scale()); v.setTextColor(color);
        v.setFontFeatureSettings("tnum");
        v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return v;
    }

    private LinearLayout vertical() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /**
     * Focusable so it works with a D-pad. Focus swaps the background to the highlighted glass
     * card, which is the only focus indicator.
     */
    private TextView button(String value, Runnable action) {
        TextView b = text(value, 16, fg, true);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(18), dp(14), dp(18), dp(14));
        b.setBackground(GlassStyle.card(dp(17), false));
        b.setFocusable(true); b.setClickable(true);
        b.setOnClickListener(v -> action.run());
        b.setOnFocusChangeListener((v, focused) ->
                v.setBackground(GlassStyle.card(dp(17), focused)));
        return b;
    }

    /**
     * Rebuilds the whole screen and calls setContentView, replacing every view field; any old view
     * an in-flight callback still holds is detached. The sections are added top to bottom: header,
     * greeting, weather with side cards, service header, tile row, sun line. It ends by filling in
     * time text and focusing the first tile.
     */
    private void build() {
        fg = 0xFFF1F2F4;
        muted = 0xFFB8BDC3;
        cardColor = 0xD9181B1E;
        WindowManager.LayoutParams window = getWindow().getAttributes();
        // Clears any per-window brightness override so the window follows the system brightness.
        window.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(window);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false); scroll.setBackgroundColor(dark ? 0xFF000000 : 0xFF080F18);
        page = vertical(); page.setPadding(dp(34), dp(18), dp(34), dp(14));
        page.setBackground(GlassStyle.background());
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout title = vertical();
        // shownCity is assigned while the label is built, so refreshEnvironmentViews can later
        // tell whether the configured city changed.
        title.addView(text("⌖   " + (shownCity = SunTimes.city).toUpperCase(L10n.locale()), 12, fg, false));
        date = text("", 14, muted, false); date.setPadding(0, dp(5), 0, 0); title.addView(date);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clock = text("", 38, fg, false); header.addView(clock);
        badge = button("", this::appearanceDialog);
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); modeParams.leftMargin = dp(20);
        header.addView(badge, modeParams);
        TextView settings = button("⚙", this::settingsDialog); settings.setContentDescription(L10n.t("Настроить"));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); buttonParams.leftMargin = dp(10);
        header.addView(settings, buttonParams);
        header.addView(button("⇄", this::recentApps), buttonParams);
        page.addView(header);

        LinearLayout hero = vertical(); hero.setGravity(Gravity.START);
        hero.setPadding(0, dp(15), 0, dp(15));
        greeting = text("", 32, fg, true);
        hero.addView(greeting);
        subtitle = text("", 14, muted, false);
        subtitle.setPadding(0, dp(3), 0, 0);
        hero.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(hero);

        LinearLayout middle = new LinearLayout(this); middle.setBaselineAligned(false);

        // Rendered right away from the cached payload and offline flag, so the panel is filled
        // before any fetch returns.
        weatherPanel = new WeatherPanel(this, scale(), dark, fg, muted); weatherPanel.render(weatherPayload, weatherOffline);
        weatherPanel.setOnClickListener(v -> showWeatherDialog());
        // Weights 1.62 for weather and 1 for the side column give weather 1.62 / 2.62 ≈ 62% of the
        // row width.
        LinearLayout.LayoutParams weatherParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.62f);
        middle.addView(weatherPanel, weatherParams);

        LinearLayout side = vertical();
        LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); sideParams.leftMargin = dp(16);
        middle.addView(side, sideParams);

        LinearLayout newsCard = vertical(); newsCard.setPadding(dp(18), dp(14), dp(18), dp(14));
        newsCard.setBackground(shape(cardColor, 25));
        newsCard.addView(text(L10n.t("Главное рядом") + "  ›", 18, fg, true));
        TextView newsSub = text(L10n.t("Свежие заголовки · CBC Manitoba"), 10, muted, false);
        newsSub.setPadding(0, dp(4), 0, dp(8)); newsCard.addView(newsSub);
        LinearLayout newsBody = new LinearLayout(this); newsBody.setGravity(Gravity.CENTER_VERTICAL);
        newsArt = new ImageView(this); newsArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        newsArt.setBackground(shape(cardColor, 12)); newsArt.setClipToOutline(true); newsArt.setVisibility(View.GONE);
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(dp(125), ViewGroup.LayoutParams.MATCH_PARENT); artParams.rightMargin = dp(14);
        newsBody.addView(newsArt, artParams);
        // Starts with the two-headline preview; the layout listener below then adjusts how many
        // lines fit.
        news = text(newsPreview(), 13, fg, false);
        news.setLineSpacing(dp(3), 1.0f);
        news.setMaxLines(13); news.setEllipsize(TextUtils.TruncateAt.END);
        newsBody.addView(news, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        newsCard.addView(newsBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        updateNewsArt();
        // Fit the headline count to the height the card actually gets.
        news.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Line count = (view height − top and bottom padding) ÷ line height, at least 1.
            // Example: 300 px tall, no padding, 24 px lines gives 12. The divisor is guarded
            // against 0, and setMaxLines runs only on change, because it requests a new layout
            // that fires this listener again.
            int lines = Math.max(1, (b - t - news.getCompoundPaddingTop()
                    - news.getCompoundPaddingBottom()) / Math.max(1, news.getLineHeight()));
            if (news.getMaxLines() != lines) news.setMaxLines(lines);
        });
        TextView articlesHint = text(L10n.t("Читать всю сводку  →"), 13, muted, true);
        articlesHint.setPadding(0, dp(12), 0, 0); articlesHint.setVisibility(View.GONE);
        newsCard.addView(articlesHint);
        // The whole news card is one focusable target that opens the full news list.
        focusCard(newsCard, this::showNews); side.addView(newsCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout musicCard = vertical();
        musicCard.setPadding(dp(18), dp(10), dp(18), dp(10));
        musicCard.setBackground(shape(cardColor, 23));
        LinearLayout music = new LinearLayout(this);
        music.setGravity(Gravity.CENTER_VERTICAL);
        // musicArt is a new view, so the art cache is reset; updateMusicPlayer then sees a
        // mismatch and an empty drawable and sets the art again.
        shownMusicArt = null;
        musicArt = new ImageView(this);
        musicArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        musicArt.setBackground(shape(0xFF253345, 10));
        musicArt.setClipToOutline(true);
        music.addView(musicArt, new LinearLayout.LayoutParams(dp(50), dp(50)));
        LinearLayout musicText = vertical(); musicText.setPadding(dp(12), 0, 0, 0);
        // Placeholder texts; updateMusicPlayer at the end of this section replaces them with the
        // selected service and session state.
        musicState = text("APPLE MUSIC", 9, muted, true);
        musicText.addView(musicState);
        musicTitle = text("Apple Music", 16, fg, true);
        musicTitle.setSingleLine(true); musicTitle.setEllipsize(TextUtils.TruncateAt.END);
        musicText.addView(musicTitle);
        musicArtist = text("", 11, muted, false);
        musicArtist.setSingleLine(true); musicArtist.setEllipsize(TextUtils.TruncateAt.END);
        musicText.addView(musicArtist);
        music.addView(musicText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        music.setPadding(dp(8), dp(6), dp(8), dp(6)); music.setBackgroundColor(Color.TRANSPARENT);
        music.setFocusable(true); music.setClickable(true);
        music.setOnClickListener(v -> openMusic());
        // Long press is how the music service is changed; a short press opens the selected app.
        music.setOnLongClickListener(v -> { musicSettings(); return true; });
        music.setOnFocusChangeListener((v, focused) ->
                v.setBackground(focused ? GlassStyle.card(dp(14), true) : null));
        musicCard.addView(music);
        LinearLayout musicControls = new LinearLayout(this);
        musicControls.setGravity(Gravity.CENTER_VERTICAL);
        musicControls.setPadding(0, dp(4), 0, 0);
        musicPrevious = button("", MusicSessionService::previous);
        musicPrevious.setContentDescription(L10n.t("Предыдущий трек"));
        musicControls.addView(musicPrevious, new LinearLayout.LayoutParams(dp(58), dp(40)));
        // With an active session this toggles playback; without one it opens the music app, or the
        // service picker if none is chosen.
        musicToggle = button("", () -> {
            if (MusicSessionService.available()) MusicSessionService.toggle(); else openMusic();
        });
        musicToggle.setContentDescription(L10n.t("Воспроизвести или приостановить"));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(58), dp(40));
        playParams.leftMargin = dp(8); playParams.rightMargin = dp(8);
        musicControls.addView(musicToggle, playParams);
        musicNext = button("", MusicSessionService::next);
        musicNext.setContentDescription(L10n.t("Следующий трек"));
        musicControls.addView(musicNext, new LinearLayout.LayoutParams(dp(58), dp(40)));
        // Icon shape codes used here: 0 previous, 3 next, and for the toggle 1 play or 2 pause,
        // set in updateMusicPlayer.
        musicIcon(musicPrevious, 0); musicIcon(musicNext, 3);
        musicTime = text("", 11, muted, false); musicTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        musicControls.addView(musicTime, new LinearLayout.LayoutParams(0, dp(40), 1));
        musicCard.addView(musicControls);
        LinearLayout.LayoutParams musicParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        musicParams.topMargin = dp(12); side.addView(musicCard, musicParams);
        updateMusicPlayer();

        // The panel gets the language once at build time; a language change reaches it through the
        // rebuild in languageDialog.
        recoveryPanel = new RecoveryPanel(this, scale(), prefs.getString("language", "en").equals("ru"));
        recoveryPanel.render(appleHealth());
        recoveryPanel.setOnClickListener(v -> healthDialog());
        // The recovery panel sits under the music card with the same 12dp gap.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.topMargin = dp(12);
        side.addView(recoveryPanel, rp);

        page.addView(middle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout serviceHeader = new LinearLayout(this); serviceHeader.setGravity(Gravity.CENTER_VERTICAL);
        serviceHeader.setPadding(0, dp(12), 0, dp(7));
        serviceHeader.addView(text(L10n.t("БЫСТРЫЙ ДОСТУП"), 11, muted, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chooseServices = text(L10n.t("Изменить сервисы"), 12, muted, true);
        chooseServices.setPadding(dp(10), dp(5), dp(10), dp(5));
        chooseServices.setFocusable(true); chooseServices.setClickable(true);
        chooseServices.setOnClickListener(v -> chooseServices());
        chooseServices.setOnFocusChangeListener((v, f) ->
                v.setBackground(f ? shape(cardColor, 9) : null));
        serviceHeader.addView(chooseServices); page.addView(serviceHeader);

        HorizontalScrollView serviceScroll = new HorizontalScrollView(this);
        serviceScroll.setHorizontalScrollBarEnabled(false);
        serviceScroll.setClipToPadding(false);
        serviceRow = new LinearLayout(this); serviceRow.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Tiles scroll horizontally inside this container when the selected services do not fit
        // the screen width.
        serviceScroll.addView(serviceRow); page.addView(serviceScroll);
        populateServices();

        sunLabel = text("", 11, muted, false); sunLabel.setPadding(0, dp(10), 0, 0);
        // refreshTime needs the clock and labels created above. If darkness changed it rebuilds
        // once more; dark is updated before that, so the nested build does not rebuild again.
        page.addView(sunLabel); setContentView(page); refreshTime();
        // Initial D-pad focus goes to the first tile; with no tiles selected, focus is left to the
        // system.
        if (serviceRow.getChildCount() > 0) serviceRow.getChildAt(0).requestFocus();
    }

    /**
     * Makes a container act as one focusable, clickable card with a highlighted background while
     * focused; settingsRow and the recent-app cards use it too.
     */
    private void focusCard(LinearLayout card, Runnable action) {
        card.setBackground(shape(cardColor, 25)); card.setFocusable(true); card.setClickable(true);
        card.setOnClickListener(v -> action.run());
        card.setOnFocusChangeListener((v, focused) ->
                v.setBackground(GlassStyle.card(dp(22), focused)));
    }

    /**
     * Skipped without window focus; onWindowFocusChanged catches up later. It reloads the sun
     * configuration and the stored payload. A city change needs a full rebuild because the header
     * city label is fixed at build time; otherwise only the weather panel and time text are
     * refreshed.
     */
    private void refreshEnvironmentViews() {
        if (!hasWindowFocus() || isDestroyed()) return;
        SunTimes.configure(this);
        weatherPayload = prefs.getString("weather_payload", weatherPayload);
        if (!shownCity.equals(SunTimes.city)) {
            build();
        } else {
            if (weatherPanel != null) weatherPanel.render(weatherPayload, weatherOffline);
            refreshTime();
        }
    }

    /**
     * Every 30 seconds: refresh the time text, and start a briefing when none is running and the
     * last start was more than 15 minutes ago.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refreshTime();
            if (!loading && System.currentTimeMillis() - lastFetch > 15 * 60 * 1000) loadBriefing();
            handler.postDelayed(this, 30 * 1000);
        }
    };

    /**
     * Re-reads mode on every call, so changes made by other components take effect. When darkness
     * differs from the built tree it rebuilds and returns, because build() calls refreshTime
     * itself at its end.
     */
    private void refreshTime() {
        mode = prefs.getInt("mode", 0);
        boolean night = isDark(); if (night != dark) { dark = night; build(); return; }
        ZonedDateTime t = ZonedDateTime.now(SunTimes.ZONE);
        clock.setText(t.format(DateTimeFormatter.ofPattern("HH:mm")));
        date.setText(t.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", L10n.locale())));
        // Greeting by local hour in the configured zone: before 5 night, 5–11 morning, 12–17 day,
        // 18 onward evening. At 17:59 the hour is 17, so the day greeting is shown.
        int h = t.getHour(); greeting.setText(L10n.t(h < 5 ? "Тихой ночи." : h < 12 ? "Доброе утро." : h < 18 ? "Хорошего дня." : "Спокойного вечера."));
        subtitle.setText(L10n.t(h >= 5 && h < 12
                ? "Прогноз дня и свежая сводка — всё перед глазами."
                : "Прогноз, главное за день и твои сервисы."));
        // Mode 0 shows "Auto" with the brightness derived from the current dim level, mode 2 shows
        // the stored manual level (default 40), and any other mode shows the light or dark label.
        badge.setText(mode == 0
                ? ui("Auto · ", "Авто · ") + brightnessLevel() + "%"
                : mode == 2
                ? L10n.t("Яркость") + " · " + prefs.getInt("brightness_level", 40) + "%"
                : (mode == 0 ? L10n.t("Авто · ") : "")
                + L10n.t(dark ? "Супер тёмный" : "Дневной"));
        LocalDate d = t.toLocalDate();
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm").withZone(SunTimes.ZONE);
        // The dim percentage appears in the sun line only when it is above 0 and overlay
        // permission is granted; otherwise the filter is reported as off.
        int dimPercent = DimService.effectivePercent(prefs, Instant.now());
        sunLabel.setText(L10n.t("Восход ") + hm.format(SunTimes.event(d, true)) + L10n.t("    ·    Закат ") +
                hm.format(SunTimes.event(d, false)) + "    ·    "
                + (dimPercent > 0 && android.provider.Settings.canDrawOverlays(this)
                ? L10n.t("Ночной фильтр ") + dimPercent + "%"
                : L10n.t("Фильтр выключен")));
        // Re-renders the recovery panel on every tick, so new health data appears within 30
        // seconds even without a broadcast.
        updateRecovery();
    }

    /**
     * The view's tag caches the current shape, so the one-second music tick does not rebuild the
     * drawable when nothing changed. The 26dp icon is centred in a 58dp button with (58 − 26) / 2
     * = 16dp of padding on each side, computed in pixels after scaling.
     */
    private void musicIcon(TextView target, int shape) {
        if (Integer.valueOf(shape).equals(target.getTag())) return;
        target.setTag(Integer.valueOf(shape)); target.setText("");
        target.setPadding(0, 0, 0, 0); target.setGravity(Gravity.CENTER);
        target.setCompoundDrawables(null, null, null, null);
        PlaybackIcon drawable = new PlaybackIcon(shape);
        int drawableSize = dp(26);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        target.setCompoundDrawables(drawable, null, null, null);
        int side = Math.max(0, (dp(58) - drawableSize) / 2);
        target.setPadding(side, 0, side, 0);
    }

    /**
     * Full-screen dialog with a second WeatherPanel drawn from the same payload. The panel is made
     * non-focusable and non-clickable so pressing OK on it does not reopen this dialog.
     */
    private void showWeatherDialog() {
        android.app.Dialog dialog = new android.app.Dialog(this);
        LinearLayout v = vertical();
        v.setPadding(dp(36), dp(28), dp(36), dp(28));
        v.setBackground(GlassStyle.background());
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(SunTimes.city + " · " + ui("Weather", "Погода"), 26, 0xFFEDF3FC, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button(ui("Close", "Закрыть"), dialog::dismiss)); v.addView(top);
        WeatherPanel wide = new WeatherPanel(this, scale(), dark, fg, muted);
        wide.render(weatherPayload, weatherOffline); wide.setFocusable(false);
        wide.setClickable(false); wide.setOnClickListener(null);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        panelParams.topMargin = dp(24); v.addView(wide, panelParams);
        dialog.setContentView(v); dialog.show();
        // Transparent window background and full-screen size let the glass background set on the
        // content show edge to edge.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GamepadInput.attach(dialog.getWindow());
    }

    /**
     * Shows the first cached news item's image. Only https URLs are used, and a URL that is
     * already displayed is reused. Otherwise the image is downloaded on io with a 2 MiB limit,
     * decoded at reduced size, and shown only if it is still the latest requested URL when the
     * result arrives.
     */
    private void updateNewsArt() {
        if (newsArt == null) return;
        try {
            org.json.JSONArray items = new org.json.JSONArray(prefs.getString("news_items", "[]"));
            String url = items.length() == 0 ? "" : items.getJSONObject(0).optString("image");
            // No items, no image, or a non-https URL hides the image area so the headlines take
            // the full width.
            if (!url.startsWith("https://")) { newsArt.setVisibility(View.GONE); return; }
            if (url.equals(newsArtUrl) && newsArt.getDrawable() != null) { newsArt.setVisibility(View.VISIBLE); return; }
            // Recorded before the download starts, so a later call with a different URL makes this
            // download's result stale.
            newsArtUrl = url;
            io.execute(() -> {
                Bitmap bitmap = null;
                try {
                    java.net.URLConnection c = new URL(url).openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(5000);
                    try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Aborts past 2 × 1024 × 1024 = 2,097,152 bytes. The exception is
                            // swallowed, the bitmap stays null and the image area is hidden.
                            if (out.size() + read > 2 * 1024 * 1024) throw new IOException();
                            out.write(buffer, 0, read);
                        }
                        byte[] data = out.toByteArray();
                        // Read the bounds first, then decode downsampled to at most 600 px.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = 1;
                        // Doubles the sample size until both sides fit in 600 px. Example:
                        // 1920×1080 → 2 gives 960×540, still too wide → 4 gives 480×270, so the
                        // image is decoded at 4.
                        while (options.outWidth / options.inSampleSize > 600
                                || options.outHeight / options.inSampleSize > 600) {
                            options.inSampleSize *= 2;
                        }
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    }
                } catch (Exception ignored) {}
                Bitmap finalBitmap = bitmap;
                handler.post(() -> {
                    // Drops the result if the activity is gone or a newer URL was requested in the
                    // meantime; a null bitmap hides the view.
                    if (isDestroyed() || !url.equals(newsArtUrl) || newsArt == null) return;
                    newsArt.setImageBitmap(finalBitmap); newsArt.setVisibility(finalBitmap == null ? View.GONE : View.VISIBLE);
                });
            });
        } catch (Exception ignored) {}
    }

    /**
     * Returns the first two cached headlines joined by a newline. With no items or unreadable JSON
     * it falls back to the full newsText.
     */
    private String newsPreview() {
        try {
            org.json.JSONArray items = new org.json.JSONArray(prefs.getString("news_items", "[]"));
            java.util.ArrayList<String> lines = new java.util.ArrayList<>();
            for (int i = 0; i < Math.min(2, items.length()); i++) {
                lines.add(items.getJSONObject(i).optString("title"));
            }
            if (!lines.isEmpty()) return String.join("\n", lines);
        } catch (Exception ignored) {}
        return newsText;
    }

    /**
     * One row per cached item with an https link, each opening in the preferred browser. If no row
     * was added, the plain newsText is shown instead.
     */
    private void showNews() {
        LinearLayout layout = vertical(); layout.setPadding(dp(24), dp(12), dp(24), dp(20));
        ScrollView scroll = new ScrollView(this); scroll.addView(layout);
        try {
            org.json.JSONArray items = new org.json.JSONArray(prefs.getString("news_items", "[]"));
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                String url = item.optString("url");
                if (url.startsWith("https://")) settingsRow(layout, item.optString("title"),
                        ui("Read in ", "Читать в ") + RemoteService.browserName(this) + "  ↗",
                        () -> openWeb(url));
            }
        } catch (Exception ignored) {}
        if (layout.getChildCount() == 0) layout.addView(text(newsText, 18, fg, false));
        new QuietDialog.Builder(this)
                .setTitle(ui("Local News · CBC Manitoba", "Местные новости · CBC Manitoba"))
                .setView(scroll).setPositiveButton(L10n.t("Закрыть"), null).show();
    }

    /**
     * Null check covers calls from the receiver or tick before the first build.
     */
    private void updateRecovery() { if (recoveryPanel != null) recoveryPanel.render(appleHealth()); }

    /**
     * Sets text only when it changed, since the one-second tick would otherwise trigger layout
     * passes for identical text.
     */
    private void setMusicText(TextView view, String next) {
        if (!TextUtils.equals(view.getText(), next)) view.setText(next);
    }

    /**
     * Reads the static session state and updates the card. Embedded artwork wins; otherwise a URI
     * artwork is downloaded once per URI change and the method is called again when it arrives.
     * Without a session the card shows the selected service with dimmed, disabled skip buttons.
     */
    private void updateMusicPlayer() {
        if (musicTitle == null) return;
        boolean connected = MusicSessionService.available();
        boolean playing = MusicSessionService.playing();
        setMusicText(musicTitle, connected ? MusicSessionService.title()
                : MusicApps.label(this, MusicApps.selected(this)));
        setMusicText(musicArtist, connected ? MusicSessionService.artist()
                : ui("Open music · hold to change service", "Открыть музыку · удерживай для выбора сервиса"));
        setMusicText(musicState, MusicApps.label(this, MusicApps.selected(this)).toUpperCase(
                java.util.Locale.ROOT) + (connected ? " · " + L10n.t(playing ? "ИГРАЕТ" : "ПАУЗА") : ""));
        Bitmap embedded = MusicSessionService.art(); String uri = MusicSessionService.artUri();
        // A new URI drops the previous track's downloaded art at once, so a mismatched cover is
        // never shown while the new one loads.
        if (!uri.equals(requestedMusicArt)) {
            requestedMusicArt = uri; uriMusicArt = null;
            // Downloads only when there is no embedded bitmap. content: URIs go through the
            // ContentResolver and https through URLConnection; any other scheme gets no artwork.
            if (embedded == null && !uri.isEmpty()) io.execute(() -> {
                Bitmap bitmap = null;
                try {
                    InputStream stream;
                    android.net.Uri artwork = android.net.Uri.parse(uri);
                    if ("content".equals(artwork.getScheme())) stream = getContentResolver().openInputStream(artwork);
                    else if ("https".equals(artwork.getScheme())) {
                        java.net.URLConnection connection = new URL(uri).openConnection();
                        connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                        stream = connection.getInputStream();
                    } else stream = null;
                    if (stream != null) {
                        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[8192]; int count;
                            while ((count = stream.read(chunk)) != -1) {
                                // Cap of 3 MiB; exceeding it throws and the card keeps the
                                // placeholder note icon.
                                if (output.size() + count > 3 * 1024 * 1024) throw new IOException("Artwork too large");
                                output.write(chunk, 0, count);
                            }
                            byte[] data = output.toByteArray();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inSampleSize = 1;
                            // Halves until both sides fit 512 px. Example: a 1000×1000 cover →
                            // sample 2 gives 500×500.
                            while (options.outWidth / options.inSampleSize > 512
                                    || options.outHeight / options.inSampleSize > 512) options.inSampleSize *= 2;
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        }
                    }
                } catch (Exception ignored) {}
                Bitmap loaded = bitmap;
                handler.post(() -> {
                    // Ignored if the track's artwork URI changed while this download ran.
                    if (isDestroyed() || !uri.equals(requestedMusicArt)) return;
                    // Calls updateMusicPlayer again; the URI now equals requestedMusicArt, so no
                    // new download starts and only the new bitmap is applied.
                    uriMusicArt = loaded; updateMusicPlayer();
                });
            });
        }
        Bitmap artwork = embedded != null ? embedded : uriMusicArt;
        // Identity comparison avoids resetting the same bitmap every second. The empty-drawable
        // check covers a fresh ImageView after a rebuild.
        if (artwork != shownMusicArt || musicArt.getDrawable() == null) {
            shownMusicArt = artwork;
            if (artwork != null) musicArt.setImageBitmap(artwork);
            else musicArt.setImageDrawable(GlassStyle.note());
        }
        musicIcon(musicToggle, playing ? 2 : 1);
        musicToggle.setContentDescription(L10n.t(playing ? "Пауза" : "Воспроизвести"));
        setMusicText(musicTime, MusicSessionService.time());
        // Skip controls need an active session; alpha 0.35 shows they are disabled.
        musicPrevious.setEnabled(connected); musicNext.setEnabled(connected);
        musicPrevious.setAlpha(connected ? 1 : .35f); musicNext.setAlpha(connected ? 1 : .35f);
    }

    /**
     * Prefers the health export file: it lists sleep, steps and resting heart rate when present,
     * otherwise a measurement count, followed by the latest sample. Without that file it reads the
     * older health.json snapshot, which is used only if it is no more than 24 hours old and at
     * most 5 minutes in the future.
     */
    private String healthText() {
        JSONObject apple = appleHealth();
        if (apple != null) {
            JSONArray metrics = apple.optJSONArray("metrics");
            StringBuilder summary = new StringBuilder();
            if (metrics != null) for (int i = 0; i < metrics.length(); i++) {
                JSONObject item = metrics.optJSONObject(i); if (item == null) continue;
                String name = item.optString("name");
                if (name.equals("sleep_analysis") || name.equals("step_count")
                        || name.equals("resting_heart_rate")) {
                    if (summary.length() > 0) summary.append(" · ");
                    summary.append(metricName(name)).append(" ").append(metricValue(item));
                }
            }
            // When none of the three named metrics exist, the first line becomes a count of all
            // metrics (0 when the array is missing).
            return (summary.length() > 0 ? summary.toString()
                    : ui("Apple Health · ", "Apple Health · ") + (metrics == null ? 0 : metrics.length())
                    + ui(" measurements", " показателей"))
                    + "\n" + ui("Latest: ", "Данные: ") + apple.optString("latest_sample");
        }
        java.io.File file = new java.io.File(getFilesDir(), "health.json");
        if (!file.exists()) return ui("Connect Apple Health  →\nSleep, activity and your latest measurements",
                "Подключить Apple Health  →\nСон, активность и последние показатели");
        try {
            JSONObject snapshot = new JSONObject(read(new java.io.FileInputStream(file)));
            Instant updated = Instant.parse(snapshot.getString("updated_at"));
            // Age in whole hours, truncated; 24 h 59 min still counts as 24 and passes the check
            // below.
            long age = Duration.between(updated, Instant.now()).toHours();
            if (updated.isAfter(Instant.now().plusSeconds(300)) || age > 24) {
                return L10n.t("Данные Garmin устарели\nНужна синхронизация");
            }
            StringBuilder value = new StringBuilder();
            if (snapshot.has("sleep_minutes")) {
                int minutes = snapshot.getInt("sleep_minutes");
                // Only 0 to 1440 minutes (one day) is shown. Example: 455 minutes becomes 7 h 35
                // min.
                if (minutes >= 0 && minutes <= 1440) {
                    value.append(L10n.t("Сон ")).append(minutes / 60)
                            .append(L10n.t(" ч ")).append(minutes % 60).append(L10n.t(" мин"));
                }
            }
            if (snapshot.has("body_battery")) {
                int battery = snapshot.getInt("body_battery");
                // Values outside 0–100 are skipped without failing the whole snapshot.
                if (battery >= 0 && battery <= 100) value.append("\nBody Battery  ").append(battery).append(" / 100");
            }
            if (snapshot.has("wake_time")) {
                Instant wake = Instant.parse(snapshot.getString("wake_time"));
                value.append(L10n.t("\nПодъём ")).append(wake.atZone(SunTimes.ZONE)
                        .format(DateTimeFormatter.ofPattern("HH:mm")));
            }
            // Each field is optional; an empty result gets its own message instead of a blank
            // card.
            return value.length() == 0 ? L10n.t("Нет показателей в снимке Garmin") : value.toString();
        } catch (Exception err) {
            return L10n.t("Не удалось прочитать данные Garmin");
        }
    }

    /**
     * Collects TV (leanback) launcher activities first, then adds phone launcher activities only
     * for packages not already listed; HashSet.add returns false for duplicates. This app is
     * removed and the list is sorted case-insensitively by label.
     */
    private List<ResolveInfo> installed() {
        Intent query = new Intent(Intent.ACTION_MAIN);
        query.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> result = getPackageManager().queryIntentActivities(query, 0);
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        java.util.Set<String> known = new HashSet<>();
        for (ResolveInfo item : result) known.add(item.activityInfo.packageName);
        for (ResolveInfo item : getPackageManager().queryIntentActivities(launcher, 0)) {
            if (known.add(item.activityInfo.packageName)) result.add(item);
        }
        result.removeIf(item -> item.activityInfo.packageName.equals(getPackageName()));
        result.sort((a, b) -> a.loadLabel(getPackageManager()).toString()
                .compareToIgnoreCase(b.loadLabel(getPackageManager()).toString()));
        return result;
    }

    /**
     * Returns a new mutable copy, so callers may add or remove ids without touching the set
     * returned by SharedPreferences. Built-in ids are plain words; installed apps use "pkg:" plus
     * the package name.
     */
    private java.util.Set<String> homeServices() {
        return new HashSet<>(prefs.getStringSet("home_services_v2",
                new HashSet<>(Arrays.asList(DOCK_IDS))));
    }

    /**
     * Tiles appear in a fixed order regardless of selection order: built-in services, then
     * selected installed apps alphabetically, then music last.
     */
    private void populateServices() {
        serviceRow.removeAllViews(); java.util.Set<String> ids = homeServices();
        if (ids.contains("youtube")) service("▶", "YouTube",
                L10n.t("SmartTube · без рекламы"), () -> RemoteService.openYouTube(this),
                0xFFC48181);
        if (ids.contains("kick")) service("K", "Kick", L10n.t("Открыть приложение"),
                () -> {
                    // Prefers the TV launch intent and falls back to the phone one; if neither
                    // exists a toast explains that the app is missing.
                    Intent app = getPackageManager().getLeanbackLaunchIntentForPackage("com.kick.mobile");
                    if (app == null) app = getPackageManager().getLaunchIntentForPackage("com.kick.mobile");
                    if (app != null) launch(app);
                    else Toast.makeText(this, "Kick app is unavailable. Install or enable it in Google Play.",
                            Toast.LENGTH_LONG).show();
                }, 0xFF66A353);
        if (ids.contains("chrome")) service("↗", RemoteService.browserName(this),
                L10n.t("Открыть приложение"),
                () -> RemoteService.openBrowser(this), 0xFF8DA7C3);
        if (ids.contains("rezka")) service("R", "Rezka AG", "TV video app",
                () -> launch(new Intent(this, local.rezkaag.RezkaActivity.class)), 0xFFD38B83);
        if (ids.contains("ps3")) service("PS", "PS3", "Open console; hold OK for settings",
                () -> PS3Link.open(this), 0xFF86A9D2);
        if (ids.contains("hdmi")) service("⌁", "HDMI", L10n.t("Подключённые устройства"),
                this::hdmiDialog, 0xFF8C89C6);
        for (ResolveInfo item : installed()) {
            if (ids.contains("pkg:" + item.activityInfo.packageName)) addApp(item);
        }
        if (ids.contains("music")) service("♫", ui("Music", "Музыка"), ui("Your music", "Твоя музыка"),
                this::openMusic, 0xFFDC8295);
    }

    /**
     * Adds a tile for an installed app, launched through its exact component with the leanback
     * category. One package gets a fixed tile label and subtitle instead of its own label.
     */
    private void addApp(ResolveInfo item) {
        String label = item.loadLabel(getPackageManager()).toString();
        String tileLabel = item.activityInfo.packageName.equals("org.smarttube.stable") ? "YouTube" : label;
        service(item.activityInfo.packageName, tileLabel,
                L10n.t(item.activityInfo.packageName.equals("org.smarttube.stable")
                        ? "SmartTube · без рекламы" : "Открыть приложение"), () -> {
                    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                    intent.setComponent(new android.content.ComponentName(item.activityInfo.packageName,
                            item.activityInfo.name));
                    launch(intent);
                }, 0xFF8DA7C3);
    }

    /**
     * Builds one horizontal tile and appends it to serviceRow. Width is the larger of 130dp and
     * (screen width − 74dp − 13dp × 7) ÷ 7. Example: 1920 px wide with dp factor 2 gives (1920 −
     * 148 − 182) ÷ 7 = 227 px, less than 260 px, so 260 px is used. The count is DOCK_IDS.length,
     * not the number of tiles shown.
     */
    private void service(String code, String label, String sub, Runnable action, int color) {
        LinearLayout button = vertical(); button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL); button.setPadding(dp(13), dp(12), dp(13), dp(12));
        button.setBackground(GlassStyle.card(dp(17), false)); button.setFocusable(true); button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        // Matched by label, so only the tile labelled "PS3" gets the long-press settings shortcut.
        if (label.equals("PS3")) {
            button.setLongClickable(true);
            button.setOnLongClickListener(v -> { ps3Dialog(); return true; });
        }
        button.setOnFocusChangeListener((v, focused) -> v.setBackground(GlassStyle.card(dp(17), focused)));
        ImageView logo = new ImageView(this);
        Drawable icon = GlassStyle.app(this, label);
        // Codes containing a dot are package names: prefer the installed app's own icon.
        if (code.contains(".")) {
            // If the package lookup fails, the generic icon chosen from the label is kept.
            try { icon = getPackageManager().getApplicationIcon(code); } catch (Exception ignored) {}
        }
        logo.setImageDrawable(icon);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = text(label, 13, fg, false); title.setGravity(Gravity.CENTER_VERTICAL);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(9), 0, 0, 0);
        button.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button.setContentDescription(label + ", " + sub);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.max(dp(130),
                (getResources().getDisplayMetrics().widthPixels - dp(74) - dp(13) * DOCK_IDS.length)
                        / DOCK_IDS.length), dp(53));
        params.rightMargin = dp(13); serviceRow.addView(button, params);
    }

    /**
     * Offers the built-in services followed by installed apps, with ids and labels as parallel
     * lists matched by index. Packages in the hidden set are left out of the installed list. Ticks
     * change a local copy that is saved only on the positive button, followed by a tile refresh.
     */
    private void chooseServices() {
        List<String> ids = new ArrayList<>(Arrays.asList(DOCK_IDS));
        List<String> labels = new ArrayList<>(Arrays.asList("YouTube · SmartTube", "Kick",
                RemoteService.browserName(this), "Rezka AG", "PS3", "HDMI", ui("Music", "Музыка")));
        // These packages are left out of the installed-app list because a built-in entry above is
        // listed instead.
        java.util.Set<String> hidden = new HashSet<>(Arrays.asList("org.smarttube.stable",
                "org.smarttube.beta", "com.kick.mobile", "com.brave.browser", "com.android.chrome",
                "local.rezkaag", "com.apple.android.music"));
        for (ResolveInfo item : installed()) {
            if (hidden.contains(item.activityInfo.packageName)) continue;
            ids.add("pkg:" + item.activityInfo.packageName);
            labels.add(item.loadLabel(getPackageManager()).toString());
        }
        java.util.Set<String> selected = homeServices();
        boolean[] checked = new boolean[ids.size()];
        for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(ids.get(i));
        new QuietDialog.Builder(this)
                .setTitle(ui("Home Screen · Apps", "Главный экран · Приложения"))
                .setMultiChoiceItems(labels.toArray(new String[0]), checked, (dialog, index, value) -> {
                    String id = ids.get(index);
                    if (value) selected.add(id); else selected.remove(id);
                })
                .setPositiveButton(L10n.t("Сохранить"), (dialog, which) -> {
                    // Saves a fresh copy so the stored set is not the same object that later ticks
                    // would change.
                    prefs.edit().putStringSet("home_services_v2", new HashSet<>(selected)).apply();
                    populateServices();
                })
                .setNegativeButton(L10n.t("Отмена"), null)
                .show();
    }

    /**
     * Remote-control settings. The cursor row captures the current flag when the dialog is built,
     * so after toggling it closes all dialogs and reopens this one to show the new state.
     */
    private void remoteHelp() {
        LinearLayout layout = vertical(); layout.setPadding(dp(22), dp(12), dp(22), dp(20));
        ScrollView scroll = new ScrollView(this); scroll.addView(layout);
        settingsRow(layout, ui("Remote & Cursor Access", "Доступ пульта и курсора"),
                RemoteService.isConnected() ? ui("Connected", "Подключено")
                        : ui("Reconnect remote controls", "Подключить управление"), () -> {
                    try {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                                .putExtra(Intent.EXTRA_COMPONENT_NAME,
                                        new android.content.ComponentName(this,
                                                RemoteService.connectedType()));
                        // Opens the accessibility details screen for the connected service when
                        // the system can resolve it, else the general accessibility list. Any
                        // exception falls back to the TV's own settings.
                        startActivity(intent.resolveActivity(getPackageManager()) != null ? intent
                                : new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    } catch (Exception ignored) { nativeSettings(); }
                });
        boolean pointer = prefs.getBoolean("browser_pointer_enabled", true);
        settingsRow(layout, ui("Browser Cursor", "Курсор браузера"),
                pointer ? ui("On · press to turn off", "Включён · нажми, чтобы выключить")
                        : ui("Off · press to turn on", "Выключен · нажми, чтобы включить"),
                () -> {
                    prefs.edit().putBoolean("browser_pointer_enabled", !pointer).apply();
                    QuietDialog.dismissAll(this); remoteHelp();
                });
        settingsRow(layout, ui("Button Mapping", "Назначение кнопок"),
                ui("Learn and test your remote", "Обучить и проверить пульт"), () ->
                        startActivity(new Intent(this, RemoteLearningActivity.class)));
        settingsRow(layout, ui("Open Browser", "Открыть браузер"),
                RemoteService.browserName(this), () -> RemoteService.openBrowser(this));
        settingsRow(layout, ui("Previous App", "Предыдущее приложение"),
                ui("Return to the last app", "Вернуться в последнее приложение"),
                () -> RemoteService.previousApp(this));
        settingsRow(layout, ui("iPhone Remote", "Пульт iPhone"), ui("Pair phone", "Подключить телефон"),
                this::remotePairDialog);
        new QuietDialog.Builder(this)
                .setTitle(ui("Remote Control", "Пульт"))
                .setView(scroll).setPositiveButton(L10n.t("Готово"), null).show();
    }

    /**
     * Builds the recent-apps grid from the pipe-separated "recent_apps" preference, three cards
     * per row. Long press offers open or remove, and a clear button empties the list and closes
     * other tasks of this app. The dialog is created first so card actions can dismiss it.
     */
    private void recentApps() {
        LinearLayout layout = vertical(); layout.setPadding(dp(24), dp(14), dp(24), dp(20));
        ScrollView scroll = new ScrollView(this); scroll.addView(layout);
        AlertDialog.Builder builder = new QuietDialog.Builder(this)
                .setTitle(ui("Recent Apps", "Последние приложения"))
                .setView(scroll);
        AlertDialog recentDialog = builder.setPositiveButton(L10n.t("Готово"), null).create();
        java.util.ArrayList<String> packages = new java.util.ArrayList<>();
        // Empty entries, this app and repeats are skipped. Example: "a|b||a" gives [a, b].
        for (String item : prefs.getString("recent_apps", "").split("\\|")) {
            if (!item.isEmpty() && !item.equals(getPackageName()) && !packages.contains(item)) {
                packages.add(item);
            }
        }
        int shown = 0;
        LinearLayout row = null;
        for (String pkg : packages) {
            try {
                // An uninstalled package throws here and is caught, so it gets no card and is not
                // counted.
                ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
                Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
                // Here the phone launch intent is tried before the TV one; packages with neither
                // are skipped.
                if (launch == null) launch = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) continue;
                // Three cards per row.
                if (shown % 3 == 0) {
                    row = new LinearLayout(this);
                    LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    wrap.bottomMargin = dp(14); layout.addView(row, wrap);
                }
                LinearLayout card = vertical(); card.setGravity(Gravity.CENTER);
                card.setPadding(dp(16), dp(20), dp(16), dp(20));
                ImageView icon = new ImageView(this);
                icon.setImageDrawable(getPackageManager().getApplicationIcon(info));
                card.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
                TextView title = text(getPackageManager().getApplicationLabel(info).toString(), 17, fg, true);
                title.setGravity(Gravity.CENTER); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
                title.setPadding(0, dp(14), 0, 0);
                card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Intent launchIntent = launch;
                focusCard(card, () -> { recentDialog.dismiss(); launch(launchIntent); });
                card.setContentDescription(getPackageManager().getApplicationLabel(info));
                card.setOnLongClickListener(v -> {
                    new QuietDialog.Builder(this)
                            .setTitle(getPackageManager().getApplicationLabel(info))
                            .setItems(new String[]{ui("Open", "Открыть"),
                                    ui("Remove from Recents", "Убрать из последних")}, (dialog, index) -> {
                                if (index == 0) { recentDialog.dismiss(); launch(launchIntent); }
                                else {
                                    // Removes the app from the local list, saves the rest and
                                    // reopens the dialog to redraw the grid.
                                    packages.remove(pkg);
                                    prefs.edit().putString("recent_apps", TextUtils.join("|", packages)).apply();
                                    recentDialog.dismiss(); recentApps();
                                }
                            }).show();
                    return true;
                });
                LinearLayout.LayoutParams cardParams =
                        new LinearLayout.LayoutParams(0, dp(170), 1);
                cardParams.rightMargin = dp(12); row.addView(card, cardParams);
                shown++;
            } catch (Exception ignored) { }
        }
        // Pad the last row so its cards keep the same width.
        if (row != null) while (row.getChildCount() < 3) {
            // Example: four apps give a second row with one card, so two empty views are added and
            // that card keeps a third of the width.
            row.addView(new android.view.View(this), new LinearLayout.LayoutParams(0, dp(170), 1));
        }
        if (shown == 0) {
            TextView empty = text(ui("Your recent apps appear here", "Здесь появятся последние приложения"),
                    20, muted, false);
            empty.setPadding(dp(16), dp(30), dp(16), dp(30)); layout.addView(empty);
        }
        TextView clear = button(ui("Clear Recent Apps", "Очистить последние приложения"), () -> {
            prefs.edit().putString("recent_apps", "").apply();
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getAppTasks covers only this app's own tasks; every one except the current task is
            // finished and removed from the system recents.
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                if (task.getTaskInfo().id != getTaskId()) task.finishAndRemoveTask();
            }
            recentDialog.dismiss();
        });
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        clearParams.topMargin = dp(10); layout.addView(clear, clearParams);
        recentDialog.show();
    }

    private void nativeSettings() {
        RemoteService.systemSettings(this);
    }

    /**
     * Brightness dialog with an auto switch and a 0–100 slider. Any manual change turns auto off
     * and writes mode 2. A preference listener keeps the controls in sync with changes made
     * elsewhere, and the updating flag stops those syncs from being written back.
     */
    private void appearanceDialog() {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(28), dp(12), dp(28), dp(16));
        Switch auto = new Switch(this); auto.setText(ui("Auto · outdoor light & weather",
                "Авто · уличный свет и погода"));
        auto.setTextSize(21);
        auto.setPadding(0, dp(12), 0, dp(12));
        auto.setChecked(prefs.getInt("mode", 0) == 0); form.addView(auto);
        form.addView(text(ui("Location from internet · sun and cloud cover. Manual brightness turns Auto off.",
                "Локация по интернету · солнце и облачность. Ручная яркость выключает Авто."), 16, muted, false));
        // Starts from the brightness implied by the current effective dim level, so auto mode
        // opens with the level it is using now.
        int level = brightnessLevel();
        TextView value = text(L10n.t("Яркость") + " · " + level + "%", 26, fg, true);
        value.setPadding(0, dp(24), 0, dp(8)); form.addView(value);
        SeekBar slider = new SeekBar(this); slider.setMax(100);
        slider.setProgress(Math.max(0, Math.min(100, level)));
        slider.setKeyProgressIncrement(1);
        slider.setMinimumHeight(dp(66)); form.addView(slider,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        form.addView(text(L10n.t("0% · минимум света       100% · обычная яркость ТВ"),
                15, muted, false));
        // Set while the controls are synced from preferences, so their listeners don't write back.
        boolean[] updating = new boolean[1];
        auto.setOnCheckedChangeListener((button, isChecked) -> {
            if (updating[0]) return;
            // Switching writes mode 0 or 2 and removes auto_resume_at either way.
            mode = isChecked ? 0 : 2;
            prefs.edit().putInt("mode", mode).remove("auto_resume_at").apply();
            if (isChecked) {
                // Auto dimming runs in an overlay service, so without overlay permission the
                // system permission screen opens instead.
                if (android.provider.Settings.canDrawOverlays(this)) startForegroundService(
                        new Intent(this, DimService.class));
                else startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + getPackageName())));
            }
            refreshTime();
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText(L10n.t("Яркость") + " · " + progress + "%");
                // The label follows every progress change, but only user changes made outside a
                // sync are saved.
                if (!fromUser || updating[0]) return;
                auto.setChecked(false);
                mode = 2;
                prefs.edit().remove("auto_resume_at").putInt("mode", 2)
                        .putInt("brightness_level", progress)
                        .putInt("dim_percent", Math.round((100 - progress) * 0.98f)).apply();
                refreshTime();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Holding left/right keeps stepping the slider until the key is released.
        int[] direction = new int[1];
        // Repeats every 90 ms after the first 280 ms delay. It stops as soon as direction is 0,
        // set on key release or dismissal.
        Runnable repeat = new Runnable() {
            @Override public void run() {
                if (direction[0] == 0) return;
                slider.setProgress(Math.max(0, Math.min(100, slider.getProgress() + direction[0])));
                applyManualBrightness(slider.getProgress()); auto.setChecked(false);
                handler.postDelayed(this, 90);
            }
        };
        // Only left and right are handled, and both are consumed so the SeekBar's own key stepping
        // does not add to this. System key repeats (repeat count above 0) are ignored because the
        // runnable does the repeating.
        slider.setOnKeyListener((view, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                direction[0] = 0; handler.removeCallbacks(repeat);
            } else if (event.getRepeatCount() == 0) {
                direction[0] = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                slider.setProgress(Math.max(0, Math.min(100, slider.getProgress() + direction[0])));
                applyManualBrightness(slider.getProgress()); auto.setChecked(false);
                handler.removeCallbacks(repeat); handler.postDelayed(repeat, 280);
            }
            return true;
        });
        AlertDialog dialog = new QuietDialog.Builder(this)
                .setTitle(L10n.t("Внешний вид"))
                .setView(form).setPositiveButton(L10n.t("Готово"), (d, w) -> { dark = isDark(); build(); }).create();
        SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
                (sharedPreferences, key) -> {
                    // Syncing calls setChecked and setProgress, whose listeners return early while
                    // updating is true, so no write loop starts.
                    if (key.equals("brightness_level") || key.equals("mode")) {
                        updating[0] = true;
                        auto.setChecked(sharedPreferences.getInt("mode", 0) == 0);
                        int changed = brightnessLevel();
                        slider.setProgress(changed);
                        value.setText(L10n.t("Яркость") + " · " + changed + "%");
                        updating[0] = false;
                    }
                };
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Dismissal stops any held-key repeat and unregisters the listener, which otherwise would
        // keep referring to this dialog's views.
        dialog.setOnDismissListener(d -> {
            direction[0] = 0; handler.removeCallbacks(repeat);
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        });
        dialog.show();
    }

    /**
     * Inverse of the dim formula, clamped to 0–100. Example: dim 59 gives 100 − 59 / 0.98 = 39.8 →
     * 40, matching the level that produced it.
     */
    private int brightnessLevel() {
        int percent = DimService.effectivePercent(prefs, Instant.now());
        return Math.max(0, Math.min(100, Math.round(100 - percent / 0.98f)));
    }

    /**
     * Same writes as a slider drag: manual mode, the level, and the dim percentage from the same
     * 0.98 factor.
     */
    private void applyManualBrightness(int level) {
        mode = 2;
        prefs.edit().remove("auto_resume_at").putInt("mode", 2)
                .putInt("brightness_level", level)
                .putInt("dim_percent", Math.round((100 - level) * 0.98f)).apply();
        refreshTime();
    }

    /**
     * Until a music package has been saved the picker opens; it also opens when the chosen app
     * cannot be launched.
     */
    private void openMusic() {
        if (!prefs.contains("music_package")) { musicSettings(); return; }
        Intent intent = MusicApps.launch(this, MusicApps.selected(this));
        if (intent != null) launch(intent); else musicSettings();
    }

    /**
     * Saves the choice, updates and rebuilds the card, then launches the app if a launch intent
     * exists.
     */
    private void selectMusic(String pkg) {
        prefs.edit().putString("music_package", pkg).apply(); updateMusicPlayer(); build();
        Intent intent = MusicApps.launch(this, pkg);
        if (intent != null) launch(intent);
    }

    /**
     * Lists installed music services with a check mark on the selected one, an option to pick any
     * other app, and store links for listed services whose name matches no installed service
     * (compared case-insensitively by label).
     */
    private void musicSettings() {
        LinearLayout layout = vertical(); layout.setPadding(dp(22), dp(8), dp(22), dp(20));
        for (String pkg : MusicApps.installed(this)) {
            settingsRow(layout, MusicApps.label(this, pkg)
                    + (pkg.equals(MusicApps.selected(this)) ? " ✓" : ""),
                    ui("Use this service · sign in inside its app", "Выбрать сервис · вход в аккаунт внутри приложения"),
                    () -> selectMusic(pkg));
        }
        settingsRow(layout, ui("Other Music App", "Другое музыкальное приложение"),
                ui("Choose an installed app", "Выбрать установленное приложение"), () -> {
                    List<String> packages = MusicApps.otherApps(this);
                    String[] labels = new String[packages.size()];
                    for (int i = 0; i < labels.length; i++) labels[i] = MusicApps.label(this, packages.get(i));
                    new QuietDialog.Builder(this)
                            .setTitle(ui("Choose Music App", "Выбрать приложение музыки"))
                            .setItems(labels, (dialog, index) -> selectMusic(packages.get(index)))
                            .setNegativeButton(ui("Cancel", "Отмена"), null).show();
                });
        String[][] mainstream = {{"Spotify", "com.spotify.tv.android"},
                {"YouTube Music", "com.google.android.youtube.tvmusic"},
                {"Apple Music", "com.apple.android.music"}};
        for (String[] item : mainstream) if (MusicApps.installed(this).stream()
                .noneMatch(pkg -> MusicApps.label(this, pkg).equalsIgnoreCase(item[0]))) {
            settingsRow(layout, item[0], ui("Find in Google Play · device availability varies",
                            "Найти в Google Play · доступность зависит от ТВ"), () -> {
                        // Opens the store's details page for the package; with no store handler
                        // the exception shows a toast.
                        try { startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + item[1]))); }
                        catch (Exception ignored) { Toast.makeText(this,
                                ui("Google Play is unavailable", "Google Play недоступен"),
                                Toast.LENGTH_LONG).show(); }
                    });
        }
        new QuietDialog.Builder(this).setTitle(ui("Music Services", "Музыкальные сервисы"))
                .setView(layout).setPositiveButton(ui("Done", "Готово"), null).show();
    }

    /**
     * Handles special remote keys before any view sees them. Each action runs on key-up, while
     * both down and up return true so the focused view does not also react. Other keys go to
     * normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // 606 and 607 are remote-specific keys: browser and brightness.
        if (code == 606) {
            if (event.getAction() == KeyEvent.ACTION_UP) RemoteService.openBrowser(this);
            return true;
        }
        if (code == 607) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                RemoteService.cycleBrightness(this);
            }
            return true;
        }
        // Menu, settings and notification keys, and two extra scan codes, open the TV's own
        // settings.
        if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS
                || code == KeyEvent.KEYCODE_NOTIFICATION || event.getScanCode() == 0xCC
                || event.getScanCode() == 0x256) {
            if (event.getAction() == KeyEvent.ACTION_UP) nativeSettings();
            return true;
        }
        if (code == KeyEvent.KEYCODE_VIDEO_APP_5 || event.getScanCode() == 469) {
            if (event.getAction() == KeyEvent.ACTION_UP) RemoteService.openYouTube(this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Single-choice list whose index is stored directly as mode: 0 auto, 1 light, 2 dark.
     */
    private void modeDialog() {
        new QuietDialog.Builder(this)
                .setTitle(L10n.t("Свет экрана Quiet TV"))
                .setSingleChoiceItems(new String[]{
                        L10n.t("Авто · по солнцу Виннипега"),
                        L10n.t("Дневной"),
                        L10n.t("Супер тёмный")}, mode, (d, w) -> {
                    mode = w; prefs.edit().putInt("mode", mode).apply();
                    dark = isDark(); build(); d.dismiss();
                }).setNegativeButton(L10n.t("Закрыть"), null).show();
    }

    /**
     * Picks between inline English and Russian strings by the stored language; other texts go
     * through L10n.t.
     */
    private String ui(String en, String ru) {
        return prefs.getString("language", "en").equals("ru") ? ru : en;
    }

    /**
     * Section heading in settings pages, upper-cased with the current locale.
     */
    private void settingsGroup(LinearLayout page, String name) {
        TextView label = text(name.toUpperCase(L10n.locale()), 12, muted, true);
        label.setPadding(dp(12), dp(22), dp(12), dp(8)); page.addView(label);
    }

    /**
     * One settings row with title, subtitle and chevron, made focusable through focusCard; rows
     * are stacked with a 6dp gap.
     */
    private void settingsRow(LinearLayout page, String title, String subtitle, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(12), dp(18), dp(12));
        LinearLayout text = vertical();
        text.addView(text(title, 19, fg, true));
        TextView sub = text(subtitle, 13, muted, false); sub.setPadding(0, dp(4), 0, 0);
        text.addView(sub);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text("›", 26, muted, false));
        focusCard(row, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(6); page.addView(row, params);
    }

    /**
     * Grouped settings page. The window is resized only after show(), to 820dp wide and the screen
     * height minus 48dp.
     */
    private void settingsDialog() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout layout = vertical(); layout.setPadding(dp(22), 0, dp(22), dp(20));
        scroll.addView(layout);
        settingsGroup(layout, ui("Connections", "Подключения"));
        settingsRow(layout, "Bluetooth", ui("Headphones, speakers and accessories", "Наушники, колонки и аксессуары"),
                this::bluetoothDialog);
        settingsRow(layout, ui("Audio Output", "Вывод звука"),
                ui("TV speakers, Bluetooth and external audio", "Динамики ТВ, Bluetooth и внешний звук"),
                () -> SystemSettingsRoutes.audio(this));
        settingsRow(layout, ui("Network & Internet", "Сеть и интернет"),
                ui("Wi-Fi and Ethernet settings", "Настройки Wi-Fi и Ethernet"),
                () -> SystemSettingsRoutes.network(this));
        settingsRow(layout, "AirPlay & Siri", ui("iPhone, Mac and HomeKit", "iPhone, Mac и HomeKit"),
                this::siriDialog);
        settingsGroup(layout, ui("Display and controls", "Экран и управление"));
        settingsRow(layout, ui("Display & Brightness", "Экран и яркость"),
                ui("Automatic sunset schedule or manual brightness", "Авто по закату или ручная яркость"),
                this::appearanceDialog);
        settingsRow(layout, ui("Picture profiles", "Профили изображения"),
                ui("Original Hisense picture settings", "Оригинальные настройки изображения Hisense"),
                this::nativeSettings);
        settingsRow(layout, ui("Remote Control", "Пульт"),
                ui("Buttons, browser cursor and scrolling", "Кнопки, курсор и прокрутка браузера"),
                this::remoteHelp);
        settingsGroup(layout, ui("Apps and personal data", "Приложения и личные данные"));
        settingsRow(layout, ui("Home Screen", "Главный экран"),
                ui("Choose your apps and services", "Выбор приложений и сервисов"),
                this::chooseServices);
        settingsRow(layout, ui("Music", "Музыка"), MusicApps.label(this, MusicApps.selected(this))
                        + " · Apple Music / Spotify / YouTube Music",
                this::musicSettings);
        settingsRow(layout, ui("Health", "Здоровье"),
                ui("Sleep, recovery and data connection", "Сон, восстановление и подключение данных"),
                this::healthDialog);
        settingsRow(layout, "PlayStation 3", ui("Console input and TV remote setup", "Вход консоли и настройка пульта ТВ"),
                this::ps3Dialog);
        settingsRow(layout, "HDMI", ui("Switch connected devices", "Переключить подключённые устройства"),
                this::hdmiDialog);
        settingsGroup(layout, ui("General", "Основные"));
        settingsRow(layout, ui("Location & Weather", "Местоположение и погода"),
                SunTimes.city + " · " + SunTimes.ZONE.getId(), () -> LocationSetup.show(this, () -> {
                    weatherPayload = "";
                    build();
                    loadBriefing();
                }));
        settingsRow(layout, ui("Software Update", "Обновление ПО"),
                ui("Check and install from this TV", "Проверить и установить прямо на ТВ"),
                () -> startActivity(new Intent(this, UpdateActivity.class)));
        settingsRow(layout, ui("Installed Apps", "Установленные приложения"),
                ui("Permissions, storage and app settings", "Разрешения, память и настройки приложений"),
                () -> SystemSettingsRoutes.apps(this));
        settingsRow(layout, ui("Storage", "Хранилище"), ui("TV storage and connected drives", "Память ТВ и подключённые накопители"),
                () -> SystemSettingsRoutes.storage(this));
        settingsRow(layout, ui("System Information", "Информация о системе"),
                ui("Detected hardware, memory, display and decoders", "Оборудование, память, экран и декодеры"),
                () -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        settingsRow(layout, ui("Learn Remote Buttons", "Обучение кнопок пульта"),
                ui("Live test, profiles and extra-button mapping", "Проверка, профили и назначение дополнительных кнопок"),
                () -> startActivity(new Intent(this, RemoteLearningActivity.class)));
        settingsRow(layout, ui("iPhone Remote", "Пульт iPhone"),
                ui("Pair encrypted local companion", "Подключить локальный компаньон с шифрованием"),
                this::remotePairDialog);
        settingsRow(layout, ui("Restore Original Launcher", "Вернуть оригинальный лаунчер"),
                ui("Choose your Home app", "Выбрать домашнее приложение"), this::restoreDialog);
        settingsRow(layout, ui("Language", "Язык"), "English / Русский", this::languageDialog);
        settingsRow(layout, ui("Refresh Briefing", "Обновить сводку"),
                ui("Weather and local news", "Погода и местные новости"),
                () -> { loadBriefing(); Toast.makeText(this, ui("Refreshing briefing…",
                        "Обновляю сводку…"), Toast.LENGTH_SHORT).show(); });
        settingsRow(layout, ui("Recent Apps", "Последние приложения"),
                ui("Return to an open app", "Вернуться в приложение"), this::recentApps);
        settingsRow(layout, ui("TV Settings", "Настройки телевизора"),
                ui("All original TV settings and accessories", "Все оригинальные настройки ТВ и аксессуаров"),
                () -> SystemSettingsRoutes.all(this));
        AlertDialog dialog = new QuietDialog.Builder(this)
                .setTitle(ui("Settings", "Настройки")).setView(scroll)
                .setPositiveButton(L10n.t("Готово"), null).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(shape(0xFF080F18, 24));
        dialog.getWindow().setLayout(dp(820), getResources().getDisplayMetrics().heightPixels - dp(48));
    }

    /**
     * Bluetooth shortcuts, each routed to a system settings screen.
     */
    private void bluetoothDialog() {
        LinearLayout layout = vertical(); layout.setPadding(dp(22), dp(8), dp(22), dp(20));
        settingsRow(layout, ui("Pair New Device", "Подключить новое устройство"),
                ui("Find Bluetooth headphones, speakers or a controller", "Найти Bluetooth-наушники, колонку или контроллер"),
                () -> SystemSettingsRoutes.pair(this));
        settingsRow(layout, ui("Devices & Accessories", "Устройства и аксессуары"),
                ui("Manage paired devices in original TV settings", "Управление сопряжёнными устройствами в настройках ТВ"),
                () -> SystemSettingsRoutes.bluetooth(this));
        settingsRow(layout, ui("Audio Output", "Вывод звука"),
                ui("Select where TV sound plays", "Выбрать устройство для звука телевизора"),
                () -> SystemSettingsRoutes.audio(this));
        new QuietDialog.Builder(this).setTitle("Bluetooth").setView(layout)
                .setPositiveButton(L10n.t("Готово"), null).show();
    }

    /**
     * Parses health_auto.json; a missing or unreadable file returns null, which callers treat as
     * not connected.
     */
    private org.json.JSONObject appleHealth() {
        try { return new org.json.JSONObject(read(new java.io.FileInputStream(
                new java.io.File(getFilesDir(), "health_auto.json")))); } catch (Exception err) { return null; }
    }

    /**
     * Picks the point with the greatest "date" string. Strings compare character by character, so
     * this finds the latest only when all dates share one fixed-width format. Equal dates keep the
     * earlier point; no data array gives null.
     */
    private org.json.JSONObject latestPoint(org.json.JSONObject metric) {
        org.json.JSONArray data = metric.optJSONArray("data"); org.json.JSONObject best = null;
        if (data == null) return null;
        for (int i = 0; i < data.length(); i++) {
            org.json.JSONObject point = data.optJSONObject(i);
            if (point != null && (best == null || point.optString("date")
                    .compareTo(best.optString("date")) > 0)) best = point;
        }
        return best;
    }

    /**
     * Turns snake_case into title words. Example: "resting_heart_rate" → "Resting Heart Rate".
     * Empty parts from doubled underscores are skipped.
     */
    private String metricName(String name) {
        StringBuilder out = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) continue; if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Formats the latest point in this order: qty with unit, then Avg with Min–Max range, then
     * totalSleep in hours. Otherwise it lists every numeric field with the unit, or a recorded
     * label when there are none; no point gives a dash.
     */
    private String metricValue(org.json.JSONObject metric) {
        org.json.JSONObject point = latestPoint(metric); if (point == null) return "—";
        String unit = metric.optString("units");
        if (point.has("qty")) return nice(point.optDouble("qty")) + " " + unit;
        if (point.has("Avg")) return nice(point.optDouble("Avg")) + " " + unit + " · "
                + nice(point.optDouble("Min")) + "–" + nice(point.optDouble("Max"));
        if (point.has("totalSleep")) return nice(point.optDouble("totalSleep")) + ui(" h asleep", " ч сна");
        StringBuilder parts = new StringBuilder();
        Iterator<String> keys = point.keys();
        while (keys.hasNext()) { String key = keys.next(); Object value = point.opt(key);
            if (value instanceof Number) { if (parts.length() > 0) parts.append(" · ");
                parts.append(metricName(key)).append(": ").append(nice(((Number) value).doubleValue()))
                        .append(' ').append(unit); } }
        return parts.length() == 0 ? ui("Recorded", "Записано") : parts.toString();
    }

    /**
     * One decimal with a trailing ".0" removed. Example: 72.0 → "72", 6.84 → "6.8".
     */
    private String nice(double value) { return String.format(java.util.Locale.ROOT, "%.1f", value).replaceAll("\\.0$", ""); }

    /**
     * Without the export file it offers only the connect row. With data it shows the latest
     * sample, advice cards from HealthAdvice, and one card per metric with its date and source.
     * The disconnect row appears only while health_link_enabled is set.
     */
    private void healthDialog() {
        LinearLayout layout = vertical(); layout.setPadding(dp(24), dp(8), dp(24), dp(20));
        ScrollView scroll = new ScrollView(this); scroll.addView(layout);
        org.json.JSONObject apple = appleHealth();
        settingsGroup(layout, ui("Apple Health", "Apple Health"));
        if (apple == null) {
            settingsRow(layout, ui("Connect Apple Health", "Подключить Apple Health"),
                    ui("Scan a QR code with your iPhone to set up sharing", "Отсканируй QR-код на iPhone и настрой передачу"),
                    this::healthConnectDialog);
        } else {
            layout.addView(text(ui("Latest sample: ", "Последние данные: ")
                    + apple.optString("latest_sample"), 14, muted, false));
            settingsRow(layout, ui("Connection & Sync", "Подключение и синхронизация"),
                    ui("iPhone → your TV · home Wi-Fi", "iPhone → телевизор · домашний Wi-Fi"),
                    this::healthConnectDialog);
            List<String> advice = HealthAdvice.build(apple, prefs.getString("language", "en").equals("ru"),
                    java.time.LocalDate.now(SunTimes.ZONE));
            if (!advice.isEmpty()) {
                settingsGroup(layout, ui("Your Next Step", "Твой следующий шаг"));
                for (String item : advice) {
                    TextView tip = text(item, 18, fg, false); tip.setPadding(dp(18), dp(16), dp(18), dp(16));
                    tip.setBackground(shape(cardColor, 20));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = dp(8); layout.addView(tip, params);
                }
                layout.addView(text(ui("General wellbeing guidance · CDC · based on received Health data",
                        "Общие рекомендации · CDC · по полученным данным Health"), 12, muted, false));
            }
            org.json.JSONArray metrics = apple.optJSONArray("metrics");
            settingsGroup(layout, ui("Your measurements", "Твои показатели"));
            if (metrics != null) for (int i = 0; i < metrics.length(); i++) {
                org.json.JSONObject metric = metrics.optJSONObject(i); if (metric == null) continue;
                LinearLayout card = vertical(); card.setPadding(dp(18), dp(14), dp(18), dp(14));
                card.setBackground(shape(cardColor, 20));
                card.addView(text(metricName(metric.optString("name")), 16, muted, true));
                TextView value = text(metricValue(metric), 23, fg, true);
                value.setPadding(0, dp(6), 0, 0); card.addView(value);
                org.json.JSONObject point = latestPoint(metric);
                if (point != null) card.addView(text(point.optString("date")
                        + (point.optString("source").isEmpty() ? "" : " · " + point.optString("source")), 12, muted, false));
                LinearLayout.LayoutParams metricParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                metricParams.bottomMargin = dp(8); layout.addView(card, metricParams);
            }
        }
        if (prefs.getBoolean("health_link_enabled", false))
            settingsRow(layout, ui("Disconnect Health", "Отключить Здоровье"),
                    ui("Remove the connection and Health copy from this TV",
                            "Удалить подключение и копию данных с этого ТВ"), () ->
                            new QuietDialog.Builder(this)
                            .setTitle(ui("Disconnect Health?", "Отключить Здоровье?"))
                            .setMessage(ui("The Health copy on this TV will be deleted. Your iPhone data stays on iPhone.",
                                    "Копия данных здоровья на ТВ будет удалена. Данные на iPhone сохранятся."))
                            .setPositiveButton(ui("Disconnect", "Отключить"), (d, w) -> {
                                // Disconnecting clears the flag and key, deletes both health files
                                // and refreshes the recovery panel.
                                prefs.edit().putBoolean("health_link_enabled", false)
                                        .remove("health_link_key").apply();
                                // The service also carries the remote link; keep it while that is on.
                                if (!prefs.getBoolean("remote_link_enabled", false))
                                    stopService(new Intent(this, HealthLinkService.class));
                                new java.io.File(getFilesDir(), "health_auto.json").delete();
                                new java.io.File(getFilesDir(), "health.json").delete();
                                QuietDialog.dismissAll(this); updateRecovery();
                            }).setNegativeButton(L10n.t("Отмена"), null).show());
        new QuietDialog.Builder(this)
                .setTitle(ui("Health & Recovery", "Здоровье и восстановление"))
                .setView(scroll)
                .setPositiveButton(L10n.t("Закрыть"), null).show();
    }

    private void pairCompanion() {
        try {
            JSONObject pair = new JSONObject(Uri.parse(HealthLinkService.remotePair(this))
                    .getQueryParameter("data"));
            pair.put("healthToken", HealthLinkService.key(this));
            prefs.edit().putBoolean("remote_link_enabled", true)
                    .putBoolean("health_link_enabled", true).apply();
            startForegroundService(new Intent(this, HealthLinkService.class));
            showPairCode("quiettv://pair?data=" + Uri.encode(pair.toString()),
                    ui("Connect Health & Remote", "Подключить Здоровье и пульт"));
        } catch (Exception ignored) { Toast.makeText(this, "Pairing unavailable", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Index 0 pairs health and remote, 2 revokes remote access, and anything else (index 1) pairs
     * the remote only.
     */
    private void remotePairDialog() {
        String[] actions = {ui("Pair Health & Remote", "Подключить Здоровье и пульт"),
                ui("Pair Remote Only", "Подключить только пульт"),
                ui("Revoke Remote Access", "Отозвать доступ пульта")};
        new QuietDialog.Builder(this).setTitle("iPhone Companion").setItems(actions, (d, i) -> {
            if (i == 0) pairCompanion();
            else if (i == 2) {
                prefs.edit().putBoolean("remote_link_enabled", false)
                        .remove("remote_link_key").apply();
                // The link service is stopped only when health sharing is also off.
                if (!prefs.getBoolean("health_link_enabled", false))
                    stopService(new Intent(this, HealthLinkService.class));
            } else {
                prefs.edit().putBoolean("remote_link_enabled", true).apply();
                startForegroundService(new Intent(this, HealthLinkService.class));
                showPairCode(HealthLinkService.remotePair(this), "iPhone Remote");
            }
        }).show();
    }

    /**
     * Encodes the value with the ZXing QR encoder into a 600×600 black-and-white bitmap, shown at
     * 340dp. Encoding errors show a toast instead of the dialog.
     */
    private void showPairCode(String value, String title) {
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(value, com.google.zxing.BarcodeFormat.QR_CODE, 600, 600);
            Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 600; y++) for (int x = 0; x < 600; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
            LinearLayout layout = vertical(); layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(image, new LinearLayout.LayoutParams(dp(340), dp(340)));
            layout.addView(text(ui("Scan in the included iPhone companion",
                    "Сканируй в компаньоне iPhone из архива"), 17, fg, true));
            new QuietDialog.Builder(this).setTitle(title).setView(layout)
                    .setPositiveButton(L10n.t("Закрыть"), null).show();
        } catch (Exception ignored) { Toast.makeText(this, "Pairing unavailable", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Opens the system home-app chooser so another launcher can be set as default; otherwise the
     * TV's own settings.
     */
    private void restoreDialog() {
        try { startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS)); }
        catch (Exception e) { nativeSettings(); }
    }

    private void healthConnectDialog() {
        healthPairDialog();
    }

    private void healthPairPrerequisite() {
        healthPairDialog();
    }

    /**
     * Stops early without a local network address or without a pairing URL. Otherwise it enables
     * the health link and shows a QR of the URL. The dialog polls the export file every two
     * seconds, changing its status text once data arrives.
     */
    private void healthPairDialog() {
        if (HealthLinkService.address().isEmpty()) {
            new QuietDialog.Builder(this).setTitle("Apple Health")
                    .setMessage(ui("Connect TV to your home Wi-Fi first.",
                            "Сначала подключи ТВ к домашнему Wi-Fi."))
                    .setPositiveButton("OK", null).show();
            return;
        }
        String url = HealthLinkService.pairUrl(this);
        if (url.isEmpty()) {
            Toast.makeText(this, "TLS key unavailable; try again", Toast.LENGTH_LONG).show();
            return;
        }
        HealthLinkService.enable(this);
        LinearLayout layout = vertical(); layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(24), dp(12), dp(24), dp(20));
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(url, com.google.zxing.BarcodeFormat.QR_CODE, 600, 600);
            Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            // Fills an int array and writes it with a single setPixels call rather than 360,000
            // separate setPixel calls.
            int[] pixels = new int[600 * 600];
            for (int y = 0; y < 600; y++) for (int x = 0; x < 600; x++)
                pixels[y * 600 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            bitmap.setPixels(pixels, 0, 600, 0, 0, 600, 600);
            ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
            layout.addView(image, new LinearLayout.LayoutParams(dp(320), dp(320)));
        } catch (Exception e) { Toast.makeText(this, "QR unavailable", Toast.LENGTH_SHORT).show(); return; }
        TextView instruction = text(ui("Scan with Quiet TV on your iPhone",
                "Сканируй в Quiet TV на iPhone"), 17, fg, true);
        instruction.setPadding(0, dp(12), 0, dp(12)); layout.addView(instruction);
        TextView state = text("", 15, muted, false); state.setGravity(Gravity.CENTER); layout.addView(state);
        AlertDialog dialog = new QuietDialog.Builder(this).setTitle(ui("Connect Apple Health", "Подключить Apple Health"))
                .setView(layout).setPositiveButton(L10n.t("Готово"), null).create();
        // Poll every two seconds until the first export arrives; stops when the dialog closes.
        Runnable poll = new Runnable() { @Override public void run() {
            org.json.JSONObject apple = appleHealth();
            state.setText(apple == null ? ui("Waiting for the first iPhone export…", "Ожидание первой передачи с iPhone…")
                    : ui("Connected · Health data received. Close and reopen Health.", "Подключено · данные получены. Закрой и открой Здоровье."));
            // Keeps polling after data arrives, until the dismiss listener removes the callback.
            handler.postDelayed(this, 2000); } };
        dialog.setOnDismissListener(d -> handler.removeCallbacks(poll));
        dialog.show(); poll.run();
    }

    /**
     * Saves the choice, re-initialises L10n and rebuilds so every label switches at once.
     */
    private void languageDialog() {
        int current = prefs.getString("language", "en").equals("ru") ? 1 : 0;
        new QuietDialog.Builder(this).setTitle(L10n.t("Language / Язык"))
                .setSingleChoiceItems(new String[]{"English", L10n.t("Русский")},
                        current, (d, which) -> { prefs.edit().putString("language",
                        which == 0 ? "en" : "ru").apply(); L10n.init(this); d.dismiss(); build(); })
                .setNegativeButton(L10n.t("Закрыть"), null).show();
    }

    /**
     * Tries a vendor AirPlay app by its phone then TV launch intent, falling back to the TV's own
     * settings; a second row opens iPhone pairing.
     */
    private void siriDialog() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(22), dp(12), dp(22), dp(20));
        settingsRow(layout, "AirPlay & HomeKit", ui("Open TV controls", "Открыть настройки ТВ"), () -> {
            Intent airplay = getPackageManager().getLaunchIntentForPackage("com.mediatek.partner.airplay");
            if (airplay == null) airplay = getPackageManager()
                    .getLeanbackLaunchIntentForPackage("com.mediatek.partner.airplay");
            if (airplay != null) launch(airplay); else nativeSettings();
        });
        settingsRow(layout, ui("Pair iPhone Remote", "Подключить пульт iPhone"),
                ui("Encrypted local connection", "Зашифрованное локальное подключение"), this::remotePairDialog);
        new QuietDialog.Builder(this).setTitle("AirPlay & Siri").setView(layout)
                .setPositiveButton(L10n.t("Готово"), null).show();
    }

    /**
     * Shows the PS3 link state. "Open PS3" first asks for an input when none is bound; the control
     * rows lead to the TV's own settings.
     */
    private void ps3Dialog() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(22), dp(8), dp(22), dp(20));
        TextView status = text(PS3Link.state(this), 18, muted, false);
        status.setPadding(dp(12), dp(10), dp(12), dp(16)); layout.addView(status);
        settingsRow(layout, ui("Open PS3", "Открыть PS3"),
                ui("Switch to the console's saved HDMI input", "Перейти на сохранённый HDMI-вход консоли"), () -> {
                    if (PS3Link.bound(this) == null) ps3ChooseInput(); else PS3Link.open(this);
                });
        settingsRow(layout, ui("Choose HDMI Input", "Выбрать HDMI-вход"),
                ui("Link or change the PS3 input", "Привязать или изменить вход PS3"),
                this::ps3ChooseInput);
        settingsRow(layout, ui("TV Remote & HDMI-CEC", "Пульт ТВ и HDMI-CEC"),
                ui("Set up supported PS3 menu and media controls",
                        "Настроить доступное управление меню и медиа PS3"), this::nativeSettings);
        settingsRow(layout, ui("Original TV Settings", "Настройки телевизора"),
                ui("Native HDMI-CEC / device control", "Штатное HDMI-CEC / управление устройствами"),
                this::nativeSettings);
        new QuietDialog.Builder(this)
                .setTitle("PlayStation 3")
                .setView(layout).setPositiveButton(L10n.t("Закрыть"), null).show();
    }

    /**
     * Lists the inputs PS3Link exposes; choosing one binds its id so the tile switches to it. With
     * no inputs, a message points to the remote's input button.
     */
    private void ps3ChooseInput() {
        List<TvInputInfo> inputs = PS3Link.inputs(this);
        AlertDialog.Builder choice;
        if (inputs.isEmpty()) {
            choice = new QuietDialog.Builder(this).setTitle("PS3")
                    .setMessage(ui("No HDMI inputs are exposed to this app. Use the TV Input button.",
                    "Телевизор не предоставил HDMI-входы. Используй кнопку Input пульта."))
                    .setPositiveButton("OK", null);
        } else {
            String[] labels = new String[inputs.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = PS3Link.label(this, inputs.get(i));
            choice = new QuietDialog.Builder(this)
                    .setTitle(ui("Select the PS3 input", "Выбери вход PS3")).setItems(labels, (d, index) -> {
                PS3Link.bind(this, inputs.get(index).getId());
                Toast.makeText(this, "PS3 → " + labels[index], Toast.LENGTH_SHORT).show();
            }).setNegativeButton(L10n.t("Отмена"), null);
        }
        choice.show();
    }

    /**
     * Static PS3 setup instructions in the selected language.
     */
    private void ps3Help() {
        new QuietDialog.Builder(this)
                .setTitle("PS3 · HDMI-CEC")
                .setMessage(ui(
                        "1. Connect PS3 directly by HDMI and turn it on with its controller.\n"
                                + "2. On PS3: Settings → System Settings → Control for HDMI → On. This feature starts with the CECH-2000 series; older PS3 models do not support it.\n"
                                + "3. Keep HDMI-CEC / device control enabled in the TV's original settings.\n"
                                + "4. Open the PS3 tile and try arrows, OK, Back and media keys. Available commands depend on the PS3 model and Hisense firmware. Use DualShock for games.\n\n"
                                + "The launcher opens the saved HDMI input; native TV firmware forwards supported CEC commands. This is not a network DualShock replacement. Console power, PS button and arbitrary game buttons are not guaranteed. Home returns to Quiet TV.",
                        "1. Подключи PS3 по HDMI и включи её геймпадом.\n"
                                + "2. На PS3: Settings → System Settings → Control for HDMI → On. Функция есть начиная с CECH-2000; более старые PS3 её не поддерживают.\n"
                                + "3. В штатных настройках ТВ оставь включённым HDMI-CEC / управление устройствами.\n"
                                + "4. Открой плитку PS3 и попробуй стрелки, OK, Back и медиа-кнопки. Доступные команды зависят от модели PS3 и прошивки Hisense. Для игр используй DualShock.\n\n"
                                + "Лаунчер открывает сохранённый HDMI-вход, а штатная прошивка ТВ передаёт поддерживаемые команды CEC. Это не сетевой DualShock. Питание консоли, кнопка PS и игровые кнопки не гарантируются. Home возвращает Quiet TV."))
                .setPositiveButton("OK", null).show();
    }

    /**
     * Lists HDMI inputs, preferring the user's custom label and marking connected ones. Choosing
     * one opens the input's passthrough channel URI with ACTION_VIEW. No TV input service or no
     * HDMI inputs shows an explanation instead.
     */
    private void hdmiDialog() {
        TvInputManager manager = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        List<TvInputInfo> inputs = new ArrayList<>(); List<String> labels = new ArrayList<>();
        if (manager != null) for (TvInputInfo info : manager.getTvInputList()) {
            if (info.getType() == TvInputInfo.TYPE_HDMI) {
                inputs.add(info); CharSequence name = info.loadCustomLabel(this);
                if (name == null) name = info.loadLabel(this);
                labels.add(name.toString() + (manager.getInputState(info.getId())
                        == TvInputManager.INPUT_STATE_CONNECTED ? L10n.t(" · подключён") : ""));
            }
        }
        if (inputs.isEmpty()) {
            new QuietDialog.Builder(this).setTitle("HDMI")
                    .setMessage(L10n.t("Hisense не предоставил список HDMI приложению. Используй кнопку Input на пульте."))
                    .setPositiveButton(L10n.t("Понятно"), null).show();
            return;
        }
        new QuietDialog.Builder(this).setTitle(L10n.t("Быстрый HDMI"))
                .setItems(labels.toArray(new String[0]), (d, i) -> launch(new Intent(
                Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(inputs.get(i).getId()))))
                .show();
    }

    private void browserDialog() {
        EditText input = new EditText(this); input.setSingleLine(true);
        input.setText("https://");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        new QuietDialog.Builder(this).setTitle(L10n.t("Открыть сайт"))
                .setView(input).setPositiveButton(L10n.t("Открыть"),
                        (d, w) -> openWeb(input.getText().toString().trim()))
                .setNegativeButton(L10n.t("Отмена"), null).show();
    }

    private void openWeb(String value) {
        String uri = value.startsWith("https://") || value.startsWith("http://")
                ? value : "https://" + value;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try { getPackageManager().getPackageInfo(RemoteService.browserPackage(this), 0);
            intent.setPackage(RemoteService.browserPackage(this)); }
        catch (PackageManager.NameNotFoundException ignored) { }
        launch(intent);
    }

    /**
     * Catches any launch failure, such as no matching activity, and shows a toast instead of
     * crashing.
     */
    private void launch(Intent intent) {
        try { startActivity(intent); }
        catch (Exception error) {
            Toast.makeText(this, L10n.t("Нет приложения для открытия. Установи совместимый TV браузер или сервис."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * GET with 7-second connect and read timeouts. Any status other than 200 throws with the code,
     * and the connection is disconnected in every case.
     */
    static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
        connection.setRequestProperty("User-Agent", "QuietTV/1.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            return read(connection.getInputStream());
        } finally { connection.disconnect(); }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Responses over 1 MiB throw rather than
     * growing without bound.
     */
    private static String read(InputStream stream) throws IOException {
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = stream.read(buffer)) != -1) {
                if (output.size() + read > 1024 * 1024) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * At most one load runs at a time. Weather and news are fetched one after the other on io,
     * each failing independently: weather failure only sets the offline flag, and news failure
     * keeps the cached text. Each part posts its own view update, guarded against a finished
     * activity.
     */
    private void loadBriefing() {
        if (loading) return;
        // Timestamp taken at start, so tick and onResume wait the full interval even when this
        // load fails.
        loading = true; lastFetch = System.currentTimeMillis();
        io.execute(() -> {
            try {
                // Refreshes the location from the internet first so the weather URL below uses the
                // current position.
                LocationSetup.refreshInternet(this);
                String weatherResponse = fetch(WeatherPanel.locationUrl());
                org.json.JSONObject weatherData = new org.json.JSONObject(weatherResponse);
                // Reject payloads missing the sections the weather panel reads.
                weatherData.getJSONObject("current").getDouble("temperature_2m");
                weatherData.getJSONObject("hourly").getJSONArray("time");
                weatherData.getJSONObject("daily").getJSONArray("time");
                // Only a payload that passed the checks replaces the shown and cached weather.
                weatherPayload = weatherResponse;
                weatherOffline = false;
                prefs.edit().putString("weather_payload", weatherResponse)
                        .putLong("weather_updated_at", System.currentTimeMillis()).apply();
            } catch (Exception weatherError) { weatherOffline = true; }
            // Reads the weatherPanel field when the post runs, so a rebuild in the meantime gets
            // the new panel.
            handler.post(() -> { if (!isFinishing() && !isDestroyed()) weatherPanel.render(weatherPayload, weatherOffline); });

            try {
                String newsResponse = fetch("https://www.cbc.ca/webfeed/rss/rss-canada-manitoba");
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(newsResponse));
                List<String> articles = new ArrayList<>(); org.json.JSONArray newsItems = new org.json.JSONArray();
                boolean inside = false; String current = "", currentUrl = "", currentImage = "";
                // Stops reading once six headlines are collected.
                while (parser.next() != XmlPullParser.END_DOCUMENT && articles.size() < 6) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("item")) {
                            inside = true; current = ""; currentUrl = ""; currentImage = "";
                        } else if (inside && parser.getName().equals("title")) current = parser.nextText();
                        else if (inside && parser.getName().equals("link")) currentUrl = parser.nextText();
                        else if (inside && (parser.getName().endsWith(":content")
                                || parser.getName().endsWith(":thumbnail") || parser.getName().equals("enclosure"))) {
                            String image = parser.getAttributeValue(null, "url");
                            if (image != null && image.startsWith("https://")) currentImage = image;
                        }
                    }
                    else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                        // A titled item always counts as a headline, but enters news_items only
                        // with an https link, so the item list can be shorter than the numbered
                        // text.
                        if (!current.isEmpty()) { articles.add(current);
                            if (currentUrl.startsWith("https://")) newsItems.put(new org.json.JSONObject()
                                    .put("title", current).put("url", currentUrl).put("image", currentImage)); }
                        inside = false;
                    }
                }
                if (articles.isEmpty()) throw new IOException("No headlines");
                String updated = ZonedDateTime.now(SunTimes.ZONE)
                        .format(DateTimeFormatter.ofPattern("d MMM · HH:mm", L10n.locale()));
                java.util.List<String> numbered = new java.util.ArrayList<>();
                for (int index = 0; index < articles.size(); index++) {
                    // Two-digit numbering. Example: the first headline becomes "01  " followed by
                    // its title.
                    numbered.add(String.format(java.util.Locale.ROOT, "%02d  %s",
                            index + 1, articles.get(index)));
                }
                newsText = L10n.t("Обновлено ") + updated + "\n\n"
                        + String.join("\n\n", numbered);
                prefs.edit().putString("news", newsText).putString("news_items", newsItems.toString()).apply();
            } catch (Exception newsError) {
                // With cached news already stored, the in-memory text is left as it was. Only a
                // first run with no cache gets the unavailable message.
                if (!prefs.contains("news")) newsText = L10n.t("Новости пока недоступны\nПроверь подключение к сети");
            }
            // Cleared before the final post, so the next tick can start another load even if the
            // view update is pending.
            loading = false;
            handler.post(() -> {
                // Refreshes the two-line preview and the lead image from the newly saved items.
                if (!isFinishing() && !isDestroyed()) { news.setText(newsPreview()); updateNewsArt(); }
            });
        });
    }
}
