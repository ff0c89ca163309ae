/*
 * Runs a remote-controlled front end for one configurable HTTPS website. Native screens for the
 * catalog, search, history and settings are built in code, and a WebView shows title pages in a
 * trimmed player-only layout. Scripts loaded from assets add page functions such as
 * __quietCapture, __quietRestore and __quietPhoneControls. The activity polls these functions to
 * save progress into WatchDatabase, restore saved progress and publish player state. A static
 * activePlayer reference lets static entry points send remote commands to the visible instance.
 * Generation counters drop delayed callbacks once the screen changes, and every screen switch
 * calls leaveWeb so the old title is saved and its WebView is retired.
 */
package local.rezkaag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import local.quiettv.GlassStyle;
import local.quiettv.PlayerControlState;
import local.quiettv.QuietDialog;
import local.quiettv.RemoteCatalogState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One activity serves as both the native browser and the player host. Every screen rebuilds root
 * through shell, so fields that point at views are valid only for the current screen.
 */
public final class RezkaActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance. The
     * static entry points read it once into a local and do nothing when it is null or not visible.
     */
    private static RezkaActivity activePlayer;
    /**
     * Holds the most recent JSON that inspectLayout's page query returned. Until the first
     * callback arrives it keeps this placeholder.
     */
    private static String layoutReport = "Waiting for page";
    /**
     * Recreated by shell for each screen. bar's child 0 is the title and child 1 is Home, which
     * the Menu key focuses.
     */
    private LinearLayout root, bar, loadingActions;
    private android.widget.ProgressBar loadingSpinner;
    /**
     * screen holds the WebView, the pointer cursor and the loading cover. fullscreenHost is
     * non-null only while a page custom view is in fullscreen.
     */
    private FrameLayout screen, fullscreenHost; private WebView web;
    /**
     * Shared by discover. Every screen change cancels it and bumps catalogGeneration so late
     * results are dropped.
     */
    private final CatalogLoader catalog = new CatalogLoader();
    /**
     * The last catalog URL and heading are kept so onResume can rerun a discover load that onPause
     * interrupted.
     */
    private final PosterLoader posters = new PosterLoader(); private String currentCatalog = "", currentHeading = "Discover";
    /**
     * playerOnly is recomputed on each page start and finish: a .html title page, unless the user
     * chose the original page. browse clears originalPage again.
     */
    private boolean playerOnly, originalPage;
    private LinearLayout loadingCover; private TextView loadingText;
    /**
     * playerDeadline is an uptime in milliseconds, 20 s after beginPlayerLoad. Bumping
     * playerLoadGeneration stops in-flight probe callbacks. catalogRetry records that a catalog
     * load was cut off by onPause.
     */
    private long playerDeadline; private int playerLoadGeneration, catalogGeneration; private boolean catalogRetry;
    /**
     * Both fields are created on the main thread, so the handler posts to the UI thread. The
     * single-thread executor runs database saves, history transfers and the final close in
     * submission order.
     */
    private final Handler handler = new Handler(); private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs; private WatchDatabase db;
    private TextView status; private View cursor, fullscreen; private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Hides the cursor only while a fullscreen view is showing. updateCursor schedules it 1.8 s
     * after each move.
     */
    private final Runnable hidePointer = () -> { if (cursor != null && fullscreen != null) cursor.setVisibility(View.INVISIBLE); };
    /**
     * x and y are the cursor centre in pixels of screen, or of fullscreenHost while fullscreen.
     * held is the DPAD key code being held down, or 0.
     */
    private boolean pointer = true; private float x = 500, y = 300; private int held;
    /**
     * The lambda reads playerLoadGeneration when it runs, not when it is built, so each posted
     * probe checks against the current load.
     */
    private String requestedPage = "", playerStyle = ""; private final Runnable playerProbe = () -> probePlayer(playerLoadGeneration);
    /**
     * Reports a timeout only if the cover still shows its spinner. A cover that is already hidden,
     * or already showing an error, is left alone.
     */
    private final Runnable playerLoadTimeout = () -> { if (loadingCover != null && loadingCover.getVisibility() == View.VISIBLE
            && loadingSpinner.getVisibility() == View.VISIBLE) playerError("Player did not become available. Retry or open the original page."); };
    /**
     * observer is the script text read from assets. current is the record for the open title.
     * resumePending is the record still waiting for restore, and capture does nothing while it is
     * non-null.
     */
    private String observer = "", site = "https://rezka.ag/"; private JSONObject current, resumePending;
    /**
     * Detached WebViews waiting to be destroyed. leaveWeb destroys them after 300 ms, and
     * onDestroy or a render-process crash destroys them sooner.
     */
    private final Set<WebView> retiredWebViews = new HashSet<>();
    /**
     * visible is true between onResume and onPause. restoring is true while the restoreStep loop
     * runs. dead is set in onDestroy so late callbacks stop. lastSave is written by capture.
     */
    private boolean visible, restoring, dead; private long lastSave;

    // Returns the last captured layout report; a fresh one is collected asynchronously.
    public static String inspectLayout() {
        // The page query keeps at most 70 elements. It takes direct children of #player plus any
        // element whose id or class contains player, translat, season or episode, and records tag,
        // box, display, padding and height.
        if (activePlayer == null || activePlayer.web == null) return "No active Rezka player";
        activePlayer.web.evaluateJavascript("JSON.stringify(Array.from(document.querySelectorAll('[id],[class]')).filter(n=>(n.parentElement&&n.parentElement.id==='player')||/player|translat|season|episode/.test((n.id||'')+' '+n.className)).slice(0,70).map(n=>({tag:n.tagName,id:n.id,cls:String(n.className).slice(0,120),rect:[n.getBoundingClientRect().x,n.getBoundingClientRect().y,n.getBoundingClientRect().width,n.getBoundingClientRect().height],display:getComputedStyle(n).display,padding:getComputedStyle(n).padding,height:getComputedStyle(n).height})))",
                report -> { layoutReport = report; Log.i("QuietRezkaLayout", report); });
        // The return value comes from the previous call, because evaluateJavascript reports back
        // later on the UI thread.
        return layoutReport;
    }
    @Override public void onCreate(Bundle s) {
        // activePlayer is assigned before anything else so external commands can reach this
        // instance during startup. GamepadInput attaches to the window once.
        super.onCreate(s); activePlayer = this; local.quiettv.GamepadInput.attach(getWindow());
        // The saved site address is read before migrateLegacy, which may overwrite site with an
        // imported address.
        prefs = getSharedPreferences("rezka", MODE_PRIVATE); site = prefs.getString("site", site); db = new WatchDatabase(this); migrateLegacy();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Each asset read has a size cap. On a missing file or a failure the script stays empty:
        // an empty player style makes probePlayer report an error, and empty phone controls make
        // publishPhoneControls return at once.
        try (InputStream in = getAssets().open("observe.js")) { observer = read(in, 100000); } catch (Exception ignored) {}
        try (InputStream in = getAssets().open("player-only.js")) { playerStyle = read(in, 100000); } catch (Exception ignored) {}
        try (InputStream in = getAssets().open("phone-controls.js")) { phoneControls = read(in, 50000); } catch (Exception ignored) {}
        // The home screen is built only when the launch intent was not handled.
        if (!phoneIntent(getIntent())) home();
    }
    /**
     * setIntent makes getIntent return the newest intent. If the new intent is not recognised, the
     * current screen stays as it is.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); phoneIntent(intent); }
    /**
     * Returns true when the intent chose a screen. On false, onCreate falls back to home.
     */
    private boolean phoneIntent(Intent intent) {
        if (intent == null) return false;
        if ("QUIET_RESUME_LAST".equals(intent.getAction())) {
            // The first entry of the "all" list is taken as the title to resume.
            List<JSONObject> last = db.list("all");
            if (last.isEmpty()) { home(); Toast.makeText(this, "No saved film to resume", Toast.LENGTH_LONG).show(); return true; }
            JSONObject item = last.get(0); Log.i("QuietResume", "Resuming " + item.optString("title") + " at " + clock(item.optDouble("position")));
            browse(item.optString("url"), item); phoneStart(); return true;
        }
        if ("QUIET_SEARCH".equals(intent.getAction())) {
            String query = intent.getStringExtra("text");
            // A missing query or one longer than 120 characters is rejected. A query that is only
            // whitespace opens home instead of a search.
            if (query == null || query.length() > 120) return false; query = query.trim();
            if (query.isEmpty()) home(); else discover(searchUrl(query), "Search · " + query); return true;
        }
        if ("QUIET_OPEN_TITLE".equals(intent.getAction())) {
            String page = intent.getStringExtra("url");
            // The URL must pass allowed and end in .html; otherwise the intent is ignored.
            if (page == null || !allowed(page) || !isTitleUrl(page)) return false;
            // A saved record is looked up only when both season and episode extras are present.
            // Otherwise browse receives null and falls back to db.latest.
            browse(page, intent.hasExtra("season") && intent.hasExtra("episode")
                    ? db.get("default", ResumePolicy.titleId(page), intent.getIntExtra("season", 0), intent.getIntExtra("episode", 0)) : null);
            if (intent.getBooleanExtra("autoplay", false)) phoneStart();
            return true;
        }
        return false;
    }
    /**
     * Commands are ignored unless the instance is visible and has a WebView. Action names that do
     * not match are ignored too.
     */
    public static void remotePlayerCommand(String action) {
        RezkaActivity player = activePlayer;
        if (player == null || !player.visible || player.web == null) return;
        if ("playerControls".equals(action)) player.publishPhoneControls();
        else if ("playerStart".equals(action)) player.phoneStart();
        else if ("playerPlay".equals(action) || "playerFullscreen".equals(action)) player.phonePlayerButton(action);
    }
    private void phoneStart() {
        // Increasing the generation ends any earlier waitForPhoneStart chain, because each step
        // compares its captured generation.
        final WebView target = web; final int generation = ++phoneStartGeneration;
        if (target == null) return;
        handler.post(() -> waitForPhoneStart(target, generation, 0));
    }
    // Waits until the player buttons exist, then presses Play, Fullscreen and Play again if still paused.
    private void waitForPhoneStart(WebView target, int generation, int attempt) {
        // Every step checks the same three guards, so a new WebView, a newer start request or
        // onPause ends the chain.
        if (web != target || generation != phoneStartGeneration || !visible) return;
        // There are 40 attempts 500 ms apart, about 20 s in all. Attempts spent while the loading
        // cover is up count toward this limit.
        if (attempt >= 40) { Toast.makeText(this, "Player not ready. Use Play & Fullscreen to retry.", Toast.LENGTH_SHORT).show(); return; }
        if (loadingCover != null && loadingCover.getVisibility() == View.VISIBLE) { handler.postDelayed(() -> waitForPhoneStart(target, generation, attempt + 1), 500); return; }
        target.evaluateJavascript("!!document.getElementById('quiet-play-button')&&!!document.getElementById('quiet-fullscreen-button')", ready -> {
            if (web != target || generation != phoneStartGeneration || !visible) return;
            if (!"true".equals(ready)) { handler.postDelayed(() -> waitForPhoneStart(target, generation, attempt + 1), 500); return; }
            phonePlayerButton("playerPlay");
            // The delays are cumulative: Play, then Fullscreen 400 ms later, then a second Play
            // 900 ms after that. The second Play is sent only if fullscreen was actually entered.
            handler.postDelayed(() -> {
                if (web != target || generation != phoneStartGeneration || !visible) return;
                phonePlayerButton("playerFullscreen");
                handler.postDelayed(() -> { if (web == target && generation == phoneStartGeneration && visible && fullscreen != null) phonePlayerButton("playerPlay"); }, 900);
            }, 400);
        });
    }
    /**
     * In fullscreen the page buttons are hidden under the custom view, so Play becomes a tap at
     * the centre of that view. A Fullscreen request while already in fullscreen does nothing.
     */
    private void phonePlayerButton(String action) {
        if ("playerFullscreen".equals(action) && fullscreen != null) return;
        if ("playerPlay".equals(action) && fullscreen != null) {
            final View player = fullscreen;
            web.evaluateJavascript("(function(){try{var videos=window.__quietVideos&&window.__quietVideos(),v=videos&&videos[0];if(v)return !v.paused&&!v.ended;if(window.CDNPlayer)return window.CDNPlayer.api('playing')===true;}catch(e){}return false;})()", playing -> {
                // If the video is already playing, no tap is sent, because a centre tap would
                // pause it. The tap is also skipped if fullscreen was left or replaced while the
                // script ran.
                if (fullscreen != player || "true".equals(playing)) return;
                float px = player.getWidth() / 2f, py = player.getHeight() / 2f;
                long t=android.os.SystemClock.uptimeMillis();
                MotionEvent down=MotionEvent.obtain(t,t,MotionEvent.ACTION_DOWN,px,py,0);
                player.dispatchTouchEvent(down); down.recycle();
                // The up event reuses down time t and is sent 80 ms later, so the view sees a
                // short tap rather than a long press.
                handler.postDelayed(() -> { if(fullscreen!=player)return; MotionEvent up=MotionEvent.obtain(t,android.os.SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,px,py,0); player.dispatchTouchEvent(up); up.recycle(); },80);
            }); return;
        }
        // Outside fullscreen the script scrolls the button into view and returns its centre in CSS
        // pixels, together with innerWidth as a JSON string. It returns null when the button is
        // missing.
        final WebView target = web; final String id="playerPlay".equals(action)?"quiet-play-button":"quiet-fullscreen-button";
        web.evaluateJavascript("(function(){var b=document.getElementById("+JSONObject.quote(id)+");if(!b)return null;b.scrollIntoView({block:'nearest',inline:'nearest'});var r=b.getBoundingClientRect();return JSON.stringify({x:r.left+r.width/2,y:r.top+r.height/2,width:innerWidth})})()",json->{
            // evaluateJavascript hands back a JSON literal, so JSONTokener first unwraps it to a
            // String. Scale maps CSS pixels to view pixels: innerWidth 980 in a 1470 px WebView
            // gives 1.5, so a centre at x 200 is tapped at 300. Points outside the view are
            // dropped.
            if(web!=target||!visible)return;try{Object o=new JSONTokener(json).nextValue();if(!(o instanceof String)){Toast.makeText(this,"Player is loading. Try again in a moment.",Toast.LENGTH_SHORT).show();return;}JSONObject p=new JSONObject((String)o);float scale=target.getWidth()/(float)p.getDouble("width"),px=(float)p.getDouble("x")*scale,py=(float)p.getDouble("y")*scale;if(px<0||py<0||px>=target.getWidth()||py>=target.getHeight())return;long t=android.os.SystemClock.uptimeMillis();MotionEvent down=MotionEvent.obtain(t,t,MotionEvent.ACTION_DOWN,px,py,0);target.dispatchTouchEvent(down);down.recycle();handler.postDelayed(()->{if(web!=target)return;MotionEvent up=MotionEvent.obtain(t,android.os.SystemClock.uptimeMillis(),MotionEvent.ACTION_UP,px,py,0);target.dispatchTouchEvent(up);up.recycle();},80);}catch(Exception e){Toast.makeText(this,"Player control unavailable",Toast.LENGTH_SHORT).show();}
        });
    }
    /**
     * Runs every 10 s while visible. It saves progress and republishes controls. onResume posts it
     * and onPause removes it.
     */
    private final Runnable poll = new Runnable() { public void run() { capture(false); publishPhoneControls(); if (visible) handler.postDelayed(this, 10000); } };
    /**
     * While a DPAD key is held, the cursor moves 18 px every 45 ms. The first move of 20 px
     * happens on the key press, and repeats start 250 ms later.
     */
    private final Runnable repeat = new Runnable() { public void run() { if (held != 0) { move(held, 18); handler.postDelayed(this, 45); } } };

    private String phoneControls = "";
    /**
     * An empty lastPlayerError means no error. While it is non-empty, restoreProgress and
     * restoreStep stop. The SSL fields are copied into the published control state.
     */
    private String lastPlayerError = "", sslErrorHost = "", sslCertificateIssuer = "";
    /**
     * Two steps are needed: the phone-controls script is injected first, and then its function is
     * called. The result is merged with the requested and loaded page and the error fields, and
     * written through PlayerControlState. Each callback checks that the WebView is unchanged.
     */
    private void publishPhoneControls() {
        if (web == null || !visible || phoneControls.isEmpty()) return;
        final WebView target = web; target.evaluateJavascript(phoneControls, ignored -> {
            if (web != target) return;
            target.evaluateJavascript("window.__quietPhoneControls&&window.__quietPhoneControls()", json -> {
                if (web == target) try {
                    Object o = new JSONTokener(json).nextValue();
                    if (o instanceof String) PlayerControlState.write(this, new JSONObject((String) o)
                            .put("requestedPage", requestedPage).put("loadedPage", target.getUrl())
                            .put("loadError", lastPlayerError).put("sslErrorHost", sslErrorHost)
                            .put("sslCertificateIssuer", sslCertificateIssuer));
                } catch (Exception ignored2) {}
            });
        });
    }
    public static void seekFromPhone(double seconds, boolean relative, String expectedPage, String expectedSession) {
        RezkaActivity player = activePlayer;
        // NaN and infinite seconds are rejected here, because they would appear as bare tokens in
        // the script text.
        if (player == null || player.web == null || !player.visible || !Double.isFinite(seconds)) return;
        final WebView target = player.web;
        // The expected page and session let the page function refuse the seek if the film or
        // episode changed after the command was sent.
        target.evaluateJavascript("window.__quietSeek&&window.__quietSeek(" + seconds + "," + relative + ","
                + JSONObject.quote(expectedPage) + "," + JSONObject.quote(expectedSession) + ")", result -> {
            if (target != player.web) return;
            if (!"true".equals(result)) Toast.makeText(player, "Seek unavailable or film/episode changed", Toast.LENGTH_SHORT).show();
            // After 350 ms progress is captured and the controls are republished, whether or not
            // the seek succeeded, so the remote sees the real position.
            player.handler.postDelayed(() -> {
                if (target == player.web) { player.capture(false); player.publishPhoneControls(); }
            }, 350);
        });
    }
    public static void selectPhoneControl(String group, String value, String expectedPage) {
        RezkaActivity player = activePlayer;
        if (player == null || player.web == null || !player.visible) return;
        final WebView target = player.web;
        // The fullscreen state is recorded before the script runs so it can be restored after an
        // audio switch, which leaves fullscreen.
        final boolean fullscreen = player.fullscreen != null;
        target.evaluateJavascript("window.__quietSelectControl&&window.__quietSelectControl(" +
                JSONObject.quote(group) + "," + JSONObject.quote(value) + "," + JSONObject.quote(expectedPage) + ")", result -> {
            if (target != player.web) return;
            if (!"true".equals(result)) { Toast.makeText(player, "Control unavailable, busy, or film changed", Toast.LENGTH_SHORT).show(); return; }
            // Picking audio, season or episode cancels any pending restore, so saved values do not
            // override the user's choice.
            if (java.util.Arrays.asList("audio", "season", "episode").contains(group)) {
                player.resumePending = null; player.restoring = false;
            }
            if ("audio".equals(group)) {
                // Only a switch the page reports as still running starts the wait loop. Bumping
                // phoneStartGeneration stops any pending Play/Fullscreen sequence first.
                target.evaluateJavascript("!!window.__quietAudioSwitch&&window.__quietAudioSwitch.phase!=='done'&&window.__quietAudioSwitch.phase!=='error'", busy -> {
                    if (target == player.web && "true".equals(busy)) {
                        player.phoneStartGeneration++;
                        if (fullscreen) player.exitFull();
                        int generation = ++player.phoneAudioGeneration;
                        player.waitAudioSwitch(target, generation, fullscreen, 0);
                    }
                });
            }
            player.handler.postDelayed(player::publishPhoneControls, 500);
        });
    }
    private int phoneStartGeneration, phoneAudioGeneration;
    /**
     * Polls the page's switch status every 500 ms for up to 55 attempts, about 27.5 s. A parse
     * failure falls through to the next poll.
     */
    private void waitAudioSwitch(WebView target, int generation, boolean restoreFullscreen, int attempt) {
        if (target != web || generation != phoneAudioGeneration || !visible) return;
        if (attempt >= 55) { Toast.makeText(this, "Audio change timed out. Use Play to retry.", Toast.LENGTH_LONG).show(); return; }
        target.evaluateJavascript("window.__quietAudioSwitchStatus?JSON.stringify(window.__quietAudioSwitchStatus()):null", json -> {
            if (target != web || generation != phoneAudioGeneration || !visible) return;
            try {
                Object o = new JSONTokener(json).nextValue();
                // A result that is not a JSON string, such as null when the function is missing,
                // counts as phase error.
                String phase = o instanceof String ? new JSONObject((String) o).optString("phase") : "error";
                if ("done".equals(phase)) {
                    capture(false); publishPhoneControls();
                    // Fullscreen is requested again only if it was active when the switch began
                    // and is not already back.
                    if (restoreFullscreen && fullscreen == null) phonePlayerButton("playerFullscreen");
                    return;
                }
                if ("error".equals(phase)) { publishPhoneControls(); Toast.makeText(this, "Audio is not ready. Use Play to retry.", Toast.LENGTH_LONG).show(); return; }
                // In phase play, Play is pressed on attempts 0, 4, 8 and so on, about every 2 s,
                // so taps are spaced out.
                if ("play".equals(phase) && attempt % 4 == 0) phonePlayerButton("playerPlay");
            } catch (Exception ignored) {}
            handler.postDelayed(() -> waitAudioSwitch(target, generation, restoreFullscreen, attempt + 1), 500);
        });
    }

    /**
     * The payload arrives through a console message from the page. Payloads over 60000 characters,
     * groups other than audio or subtitle, and pages outside the site are ignored. Any parse error
     * drops the dialog without a message.
     */
    private void showPlayerChoices(String json) {
        try {
            if (json.length() > 60000) return;
            JSONObject p = new JSONObject(json); String group = p.getString("group"), page = p.getString("page");
            if (!java.util.Arrays.asList("audio", "subtitle").contains(group) || !allowed(page)) return;
            JSONArray choices = p.getJSONArray("choices");
            if (choices.length() == 0) { Toast.makeText(this, "No subtitles available for this audio track", Toast.LENGTH_SHORT).show(); return; }
            LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(20),dp(12),dp(20),dp(12));
            ScrollView scroll=new ScrollView(this);scroll.addView(list);
            AlertDialog dialog=new QuietDialog.Builder(this).setTitle(group.equals("subtitle")?"Subtitles":"Audio").setView(scroll)
                    .setNegativeButton("Cancel",null).create();
            // At most 150 entries are shown. Values must be 1 to 120 digits or colons, and other
            // entries are skipped. Labels are cut to 160 characters, the selected one gets a check
            // mark, and unavailable ones are disabled and not focusable.
            for(int i=0;i<choices.length()&&i<150;i++){JSONObject c=choices.getJSONObject(i);String value=c.optString("value"),label=c.optString("label");
                if(value.matches("[0-9:]{1,120}")){TextView item=button(label.substring(0,Math.min(160,label.length()))+(c.optBoolean("selected")?" ✓":""),()->{dialog.dismiss();
                    selectPhoneControl(group,value,page);});item.setEnabled(c.optBoolean("available"));item.setFocusable(c.optBoolean("available"));
                    list.addView(item,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
            }
            dialog.show();
        } catch (Exception ignored) {}
    }

    private void migrateLegacy() {
        // Runs only in the local.quiettv package and only until legacy_migrated is stored. An
        // exception leaves the flag unset, so the migration is tried again on the next launch.
        if (!getPackageName().equals("local.quiettv") || prefs.getBoolean("legacy_migrated", false)) return;
        try {
            Bundle b = getContentResolver().call(Uri.parse("content://local.rezkaag.migration"), "export", null, null);
            if (b == null) return; db.importData(new JSONObject(b.getString("history")));
            SharedPreferences.Editor e = prefs.edit().putBoolean("legacy_migrated", true);
            // Search history and site address are copied only when this install has no value of
            // its own yet.
            if (!prefs.contains("search_history_v1"))
                e.putString("search_history_v1", new JSONArray(b.getString("searches", "[]")).toString());
            if (!prefs.contains("site")) e.putString("site", ResumePolicy.canonical(b.getString("site", "https://rezka.ag/")));
            // commit writes synchronously, so the flag is stored before the provider is told to
            // complete.
            e.commit(); site = prefs.getString("site", site);
            getContentResolver().call(Uri.parse("content://local.rezkaag.migration"), "complete", null, null);
        } catch (Exception ignored) {}
    }
    private GradientDrawable bg(int color){return GlassStyle.card(dp(16),false);}
    /**
     * Scales by 0.72 of the display density. At density 2.0, dp(25) = round(36.0) = 36 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density*.72f);} 
    private TextView label(String s,int size){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(0xFFEDF3FC);return t;}
    /**
     * Focus changes replace the background, and a focused button gets a light stroke so the
     * remote's focus is visible.
     */
    private TextView button(String s,Runnable r){TextView b=label(s,16);b.setGravity(Gravity.CENTER);b.setPadding(dp(16),dp(12),dp(16),dp(12));b.setMinHeight(dp(54));b.setBackground(bg(0xFF172331));b.setFocusable(true);b.setClickable(true);b.setOnClickListener(v->r.run());b.setOnFocusChangeListener((v,f)->{GradientDrawable d=bg(f?0xFF30445E:0xFF172331);if(f)d.setStroke(dp(2),0xFFC8DDFA);
        v.setBackground(d);});return b;}
    /**
     * Each call replaces the whole content view. Home, Search, History and Settings buttons always
     * follow the title in bar.
     */
    private void shell(String title){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(28),dp(18),dp(28),dp(18));root.setBackground(GlassStyle.background());bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);TextView t=label(title,24);bar.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));bar.addView(button("Home",this::home));bar.addView(button("Search",this::search));bar.addView(button("History",()->library("all")));bar.addView(button("Settings",this::settings));root.addView(bar);setContentView(root);}
    private void home(){discover(site,"Discover");}
    /**
     * leaveWeb runs first so any open title is saved and its WebView retired. The local generation
     * lets a late loader callback from an older screen be ignored.
     */
    private void discover(String url,String heading){leaveWeb();catalog.cancel();final int generation=++catalogGeneration;currentCatalog=url;currentHeading=heading;catalogRetry=false;shell("REZKA AG"); bar.addView(button("My List",()->library("favorites"))); bar.addView(button("Website",()->browse(site,null)));
        ScrollView scroll=new ScrollView(this);LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(0,dp(18),0,dp(18));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout hero=new LinearLayout(this);hero.setGravity(Gravity.CENTER_VERTICAL);LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);TextView eyebrow=label("YOUR CINEMA",11);eyebrow.setTextColor(0xFF9DAEC6);copy.addView(eyebrow);copy.addView(label(heading,34));TextView hint=label("Films, series and your next watch. Made for the remote.",16);hint.setTextColor(0xFFA6B5C9);copy.addView(hint);hero.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView pick=button("Pick a Movie",this::randomGenres);hero.addView(pick);hero.addView(button("Refresh",()->discover(url,heading)));body.addView(hero);
        LinearLayout genres=new LinearLayout(this);genres.setPadding(0,dp(14),0,dp(8));genres.addView(button("Genres",()->catalogSections(false)));genres.addView(button("Collections",()->catalogSections(true)));body.addView(genres);pick.requestFocus();
        // The Continue Watching strip holds at most 8 cards.
        List<JSONObject> recent=db.list("continue");if(!recent.isEmpty()){TextView cont=label("Continue Watching",22);cont.setPadding(0,dp(22),0,dp(12));body.addView(cont);HorizontalScrollView strip=new HorizontalScrollView(this);strip.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(this);for(JSONObject item:recent){row.addView(posterCard(item,()->browse(item.optString("url"),item)),new LinearLayout.LayoutParams(dp(180),dp(300)));if(row.getChildCount()==8)break;}strip.addView(row);body.addView(strip);}
        TextView tip=label("Loading catalog…",18);tip.setPadding(0,dp(24),0,dp(14));body.addView(tip);LinearLayout grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);body.addView(grid);
        // A cached catalog for this exact URL is shown at once while the network load runs. Cache
        // that fails to parse is skipped.
        String cached=prefs.getString("catalog:"+url,"");try{if(!cached.isEmpty()){renderCatalog(grid,new JSONArray(cached));tip.setText("Saved catalog · refreshing…");}}catch(Exception ignored){}
        // For a search URL with no cached grid, locally saved matches fill the grid first.
        Uri browsed=Uri.parse(url);String browsedQuery=browsed.getQueryParameter("q");if(browsedQuery!=null&&grid.getChildCount()==0){JSONArray saved=savedMatches(browsedQuery);if(saved.length()>0){renderCatalog(grid,saved);tip.setText("Saved matches · checking website…");}}
        // A non-empty result replaces both the cache and the grid. An empty result keeps whatever
        // grid is shown and adds the error text to the hint.
        catalog.load(this,url,(entries,error)->{if(dead||generation!=catalogGeneration)return;if(entries.length()>0){prefs.edit().putString("catalog:"+url,entries.toString()).apply();tip.setText(heading.equals("Discover")?"Browse Films & Series":"Search Results");renderCatalog(grid,entries);}else tip.setText(error+(grid.getChildCount()>0?" Showing saved results.":" Search saved titles or retry."));});}
    /**
     * A progress line is added only when the item has a saved position above zero.
     */
    private View posterCard(JSONObject item,Runnable action){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(7),dp(7),dp(7),dp(7));card.setBackground(bg(0xFF131E2B));card.setFocusable(true);card.setClickable(true);card.setOnClickListener(v->action.run());card.setOnFocusChangeListener((v,f)->{GradientDrawable d=bg(f?0xFF2C405B:0xFF131E2B);if(f)d.setStroke(dp(2),0xFFCEE1FF);v.setBackground(d);});ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setBackground(bg(0xFF233247));image.setClipToOutline(true);card.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(224)));posters.load(item.optString("artwork"),image);TextView label=label(item.optString("title"),16);label.setMaxLines(2);label.setEllipsize(android.text.TextUtils.TruncateAt.END);label.setPadding(dp(4),dp(9),dp(4),0);card.addView(label);if(item.optDouble("position")>0){TextView progress=label(clock(item.optDouble("position")),12);progress.setTextColor(0xFFB2C6DF);card.addView(progress);}card.setContentDescription(item.optString("title"));return card;}
    /**
     * Also publishes the query and entries through RemoteCatalogState. A new row starts at every
     * index divisible by 6, and the last row is padded with empty weight-1 views so cards keep one
     * width. For example, 14 entries give rows of 6, 6 and 2, plus 4 spacers.
     */
    private void renderCatalog(LinearLayout grid,JSONArray entries){String query=Uri.parse(currentCatalog).getQueryParameter("q");RemoteCatalogState.write(this,query==null?"":query,entries);grid.removeAllViews();LinearLayout row=null;for(int i=0;i<entries.length();i++){JSONObject item=entries.optJSONObject(i);if(item==null)continue;if(i%6==0){row=new LinearLayout(this);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.topMargin=dp(12);grid.addView(row,params);}LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(0,dp(300),1);cardParams.rightMargin=dp(10);row.addView(posterCard(item,()->titleDetails(item)),cardParams);}if(row!=null)for(int i=row.getChildCount();i<6;i++)row.addView(new View(this),new LinearLayout.LayoutParams(0,dp(300),1));}

    private void catalogSections(boolean collections) {
        JSONArray sections=new JSONArray();
        // Genre and collection lists are read from preferences keyed by the current site. A
        // missing or broken value is treated as empty.
        try{sections=new JSONArray(prefs.getString((collections?"collections:":"genres:")+site,"[]"));}catch(Exception ignored){}
        // With no stored collections, the site's collections page is opened as an ordinary catalog
        // instead.
        if(collections&&sections.length()==0){discover(site+"collections/","Collections");return;}
        if(sections.length()==0){new QuietDialog.Builder(this).setTitle("Genres").setMessage("The catalog has not loaded yet. Refresh to load the website’s categories.").setPositiveButton("Refresh",(d,w)->home()).setNegativeButton("Close",null).show();return;}
        leaveWeb();catalog.cancel();catalogGeneration++;shell(collections?"Collections":"Genres");ScrollView scroll=new ScrollView(this);LinearLayout menu=new LinearLayout(this);menu.setOrientation(LinearLayout.VERTICAL);menu.setPadding(0,dp(20),0,0);scroll.addView(menu);root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Entries whose URL is outside the site are skipped.
        for(int i=0;i<sections.length();i++){JSONObject item=sections.optJSONObject(i);if(item==null||!allowed(item.optString("url")))continue;TextView row=button(item.optString("title")+"  ›",()->discover(item.optString("url"),item.optString("title")));row.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(12);menu.addView(row,params);}
    }
    /**
     * Label 0 is any genre, so dialog index w maps to genre w-1. Any genre loads the site root.
     */
    private void randomGenres(){JSONArray genres;try{genres=new JSONArray(prefs.getString("genres:"+site,"[]"));}catch(Exception e){genres=new JSONArray();}String[] labels=new String[genres.length()+1];labels[0]="Random movie · Any genre";for(int i=0;i<genres.length();i++)labels[i+1]="Random · "+genres.optJSONObject(i).optString("title");final JSONArray chosenGenres=genres;new QuietDialog.Builder(this).setTitle("Pick a Movie").setItems(labels,(d,w)->{String url=w==0?site:chosenGenres.optJSONObject(w-1).optString("url");if(!allowed(url))return;String heading=w==0?"Any genre":chosenGenres.optJSONObject(w-1).optString("title");
        // The picker uses its own loader, so a load already under way in the main catalog is not
        // affected. Dismissing the wait dialog cancels it.
        CatalogLoader loader=new CatalogLoader();TextView wait=label("Choosing from available films…",20);AlertDialog loading=new QuietDialog.Builder(this).setTitle(heading).setView(wait).setNegativeButton("Cancel",null).create();loading.setOnDismissListener(x->loader.cancel());loading.show();
        // Fresh results are cached. When the server returns nothing, the cached list for that URL
        // is used. Only site URLs become movie candidates, and these are shuffled before the first
        // preview.
        loader.load(this,url,(serverEntries,error)->{if(!loading.isShowing()||dead)return;JSONArray entries=serverEntries;if(entries.length()>0)prefs.edit().putString("catalog:"+url,entries.toString()).apply();else try{entries=new JSONArray(prefs.getString("catalog:"+url,"[]"));}catch(Exception ignored){}JSONArray valid=new JSONArray();for(int i=0;i<entries.length();i++){JSONObject item=entries.optJSONObject(i);if(item!=null&&allowed(item.optString("url")))valid.put(item);}JSONArray movies=moviePool(valid);loading.dismiss();if(movies.length()==0){new QuietDialog.Builder(this).setTitle("No films available").setMessage(error.isEmpty()?"This category has no available films. Try another genre.":error).setPositiveButton("Close",null).show();return;}ArrayList<JSONObject> shuffled=new ArrayList<>();for(int i=0;i<movies.length();i++)shuffled.add(movies.optJSONObject(i));java.util.Collections.shuffle(shuffled);randomPreview(shuffled,0,heading);});
    }).setNegativeButton("Close",null).show();}
    /**
     * Keeps entries of kind movie with a non-empty URL. For duplicate URLs, the first entry wins.
     */
    static JSONArray moviePool(JSONArray source){JSONArray movies=new JSONArray();Set<String> seen=new HashSet<>();for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item!=null&&"movie".equals(item.optString("kind"))&&!item.optString("url").isEmpty()&&seen.add(item.optString("url")))movies.put(item);}return movies;}
    /**
     * Another cycles through the shuffled list and wraps around: with 3 films, index 2 goes back
     * to 0.
     */
    private void randomPreview(ArrayList<JSONObject> entries,int index,String heading){JSONObject item=entries.get(index);LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(20),dp(12),dp(20),dp(20));content.addView(searchResult(item,()->titleDetails(item)));TextView note=label(heading+" · "+entries.size()+" films in the available catalog",14);note.setPadding(0,dp(14),0,0);content.addView(note);new QuietDialog.Builder(this).setTitle("Tonight’s Pick").setView(content).setPositiveButton("Watch",(x,y)->titleDetails(item)).setNeutralButton("Another",(x,y)->randomPreview(entries,(index+1)%entries.size(),heading)).setNegativeButton("Close",null).show();}

    private void filmSeries() {
        if (web == null) return;
        // The discovery script returns a JSON string literal. JSONTokener unwraps it, and the cast
        // fails into the catch when the result is not a string.
        web.evaluateJavascript(discoveryScript(), json -> {
            try {
                JSONObject data = new JSONObject((String) new JSONTokener(json).nextValue());
                JSONArray entries = data.optJSONArray("series");
                if (entries == null || entries.length() == 0) {
                    new QuietDialog.Builder(this).setTitle("Film Series")
                            .setMessage("No film series could be read from this page. Try again after the page has loaded.")
                            .setPositiveButton("Close", null).show();
                    return;
                }
                LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
                ScrollView scroll = new ScrollView(this); scroll.addView(content);
                AlertDialog dialog = new QuietDialog.Builder(this).setTitle(data.optString("seriesTitle", "Film Series") + " · website order")
                        .setView(scroll).setNegativeButton("Close", null).create();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject item = entries.optJSONObject(i); if (item == null || !allowed(item.optString("url"))) continue;
                    content.addView(searchResult(item, () -> { dialog.dismiss(); titleDetails(item); }));
                }
                dialog.show();
            } catch (Exception e) { Toast.makeText(this, "Film series information unavailable", Toast.LENGTH_SHORT).show(); }
        });
    }
    /**
     * If the asset is missing, the script becomes an empty object, which yields no series and
     * shows the "No film series" dialog.
     */
    private String discoveryScript(){try(InputStream in=getAssets().open("discovery.js")){return read(in,30000);}catch(Exception e){return "JSON.stringify({})";}}
    private void titleDetails(JSONObject item){
        // Collections open as a catalog screen. Other items open in the WebView with no resume
        // record, so browse falls back to db.latest.
        if("collection".equals(item.optString("kind"))){discover(item.optString("url"),item.optString("title"));return;}
        browse(item.optString("url"),null);
    }

    /**
     * Cancels the catalog and retires any WebView before listing the chosen database view.
     */
    private void library(String which){catalog.cancel();catalogGeneration++;leaveWeb();shell(which.equals("continue")?"Continue Watching":which.equals("favorites")?"Favorites":"Watch History");ScrollView scroll=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);scroll.addView(list);for(JSONObject item:db.list(which))addHistory(list,item);if(list.getChildCount()==0)list.addView(label("Nothing here yet.",22));root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));}
    /**
     * Truncates to whole seconds: 3725.9 gives "1:02:05".
     */
    private String clock(double seconds){long value=(long)seconds;return String.format(Locale.ROOT,"%d:%02d:%02d",value/3600,value/60%60,value%60);}    
    /**
     * A long press opens itemMenu. Rows add a note for watched items and for progress not observed
     * from the player.
     */
    private void addHistory(LinearLayout list,JSONObject item){String episode=item.optInt("season")>0?" · S"+item.optInt("season")+" E"+item.optInt("episode"):"";TextView row=button(item.optString("title")+episode+"\n"+clock(item.optDouble("position"))+" / "+clock(item.optDouble("duration"))+(item.optBoolean("completed")?" · Watched":"")+(!item.optBoolean("observed")?" · Manual progress":""),()->browse(item.optString("url"),item));row.setOnLongClickListener(v->{itemMenu(item);return true;});row.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.topMargin=dp(10);list.addView(row,params);}    
    /**
     * Action indices: 0 resume, 1 start over from a copy with position 0, 2 and 3 open metadata on
     * a copy (2 also advances the episode), 4 toggles watched and saves, 5 toggles favorite, 6
     * removes. The list reloads as "all" afterwards.
     */
    private void itemMenu(JSONObject item){String[] actions={"Resume · "+clock(item.optDouble("position")),"Start Over","Continue Series / Next Episode","Edit season, episode, audio & subtitles","Mark "+(item.optBoolean("completed")?"unwatched":"watched"),item.optBoolean("favorite")?"Remove Favorite":"Add Favorite","Remove from History"};new QuietDialog.Builder(this).setTitle(item.optString("title")).setItems(actions,(d,w)->{try{if(w==0)browse(item.optString("url"),item);if(w==1){JSONObject start=new JSONObject(item.toString());start.put("position",0).put("completed",false);browse(start.optString("url"),start);}if(w==2||w==3){current=new JSONObject(item.toString());metadata(w==2);}if(w==4||w==5){if(w==5)db.setFavorite(item,!item.optBoolean("favorite"));else item.put("completed",!item.optBoolean("completed")).put("updated",System.currentTimeMillis()); if(w==4)db.save(item); library("all");}
            if(w==6){db.remove(item);library("all");}}catch(Exception ignored){}}).setNegativeButton("Close",null).show();}
    private JSONArray searchHistory(){try{return new JSONArray(prefs.getString("search_history_v1","[]"));}catch(Exception ignored){return new JSONArray();}}
    /**
     * Newest first, with case-insensitive duplicates of the new query removed, and at most 20
     * entries. Re-entering an old query moves it to the front.
     */
    private void rememberSearch(String query){query=query.trim();if(query.isEmpty())return;JSONArray in=new JSONArray(),old=searchHistory();in.put(query);for(int i=0;i<old.length()&&in.length()<20;i++)if(!query.equalsIgnoreCase(old.optString(i)))in.put(old.optString(i));prefs.edit().putString("search_history_v1",in.toString()).apply();}
    private View searchResult(JSONObject item, Runnable action) {
        // The background has no highlight until focus arrives, and then it switches to the focused
        // card style.
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(10), dp(16), dp(10)); row.setBackground(bg(0));
        row.setFocusable(true); row.setClickable(true); row.setOnClickListener(v -> action.run());
        row.setOnFocusChangeListener((v, focused) -> v.setBackground(GlassStyle.card(dp(16), focused)));
        ImageView art = new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setBackground(bg(0));
        row.addView(art, new LinearLayout.LayoutParams(dp(64), dp(92))); posters.load(item.optString("artwork"), art);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(18), 0, dp(12), 0);
        TextView title = label(item.optString("title"), 21); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END); text.addView(title);
        // Any kind other than series is labelled Film. The detail text is appended only when
        // present.
        String detail = item.optString("detail"); TextView kind = label((item.optString("kind").equals("series") ? "Series" : "Film") + (detail.isEmpty() ? "" : " · " + detail), 15);
        kind.setTextColor(0xFFB8BDC3); kind.setMaxLines(2); kind.setEllipsize(android.text.TextUtils.TruncateAt.END); kind.setPadding(0, dp(7), 0, 0); text.addView(kind);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(label("›", 28));
        row.setContentDescription(item.optString("title") + " · " + kind.getText());
        return row;
    }
    /**
     * Candidates are the whole watch history plus every cached catalog whose key starts with this
     * site. Cache entries that fail to parse are skipped.
     */
    private JSONArray savedMatches(String query){ArrayList<JSONObject> items=new ArrayList<>(db.list("all"));for(Map.Entry<String,?> entry:prefs.getAll().entrySet())if(entry.getKey().startsWith("catalog:"+site)&&entry.getValue() instanceof String)try{JSONArray saved=new JSONArray((String)entry.getValue());for(int i=0;i<saved.length();i++){JSONObject item=saved.optJSONObject(i);if(item!=null)items.add(item);}}catch(JSONException ignored){}return savedMatches(items,query);}
    /**
     * Matching is a lowercase substring test after folding ё to е. Results are unique by URL,
     * capped at 36, and an empty query matches nothing. For example, query "Ёлки" becomes "елки"
     * and matches the title "Елки 2".
     */
    static JSONArray savedMatches(List<JSONObject> source,String query){JSONArray out=new JSONArray();Set<String> seen=new HashSet<>();String q=query.trim().toLowerCase(Locale.ROOT).replace('ё','е');if(q.isEmpty())return out;for(JSONObject item:source){String url=item.optString("url"),title=item.optString("title").toLowerCase(Locale.ROOT).replace('ё','е');if(!url.isEmpty()&&title.contains(q)&&seen.add(url))out.put(item);if(out.length()==36)break;}return out;}

    private void search() {
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24), dp(12), dp(24), dp(18));
        EditText input = new EditText(this); input.setSingleLine(true); input.setTextColor(0xFFEDF3FC); input.setHintTextColor(0xFF9DAEC6);
        input.setHint("Film or series title…"); input.setTextSize(22); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH); content.addView(input);
        TextView hint = label("Recent Searches", 15); hint.setPadding(0, dp(12), 0, dp(12)); content.addView(hint);
        ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(340)));
        // generation is a one-element array so the listener and loader lambdas can share a counter
        // that each keystroke increments.
        CatalogLoader suggestions = new CatalogLoader(); Handler typing = new Handler(); int[] generation = {0};
        AlertDialog dialog = new QuietDialog.Builder(this).setTitle("Search Films & Series").setView(content)
                .setPositiveButton("All results", (d, w) -> { String q = input.getText().toString().trim();
                    if (!q.isEmpty()) { rememberSearch(q); discover(searchUrl(q), "Search · " + q); } })
                .setNegativeButton("Close", null).create();
        Runnable recent = () -> {
            list.removeAllViews(); JSONArray items = searchHistory(); hint.setText(items.length()==0?"Search by title · results include posters and details":"Recent Searches · hold OK to remove");
            for (int i = 0; i < items.length(); i++) { final String query = items.optString(i);
                TextView b = button("↶  " + query, () -> { input.setText(query); input.setSelection(input.length()); });
                b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); b.setOnLongClickListener(v -> { JSONArray out = new JSONArray();
                    JSONArray old = searchHistory(); for (int j = 0; j < old.length(); j++) if (!query.equals(old.optString(j))) out.put(old.optString(j));
                    prefs.edit().putString("search_history_v1", out.toString()).apply(); input.setText(""); return true; });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(8); list.addView(b, lp); }
            if (items.length() > 0) list.addView(button("Clear Search History", () -> { prefs.edit().remove("search_history_v1").apply(); input.setText(""); }));
        };
        java.util.function.Consumer<JSONArray> show = found -> { list.removeAllViews(); for (int i=0;i<Math.min(12,found.length());i++){ JSONObject item=found.optJSONObject(i); if(item==null)continue; View v=searchResult(item,()->{ rememberSearch(input.getText().toString().trim()); dialog.dismiss(); titleDetails(item); }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=dp(10); list.addView(v,lp);} };
        input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable e){}
            // Each change makes earlier delayed searches and loader callbacks stale, and clears
            // the pending search and the load.
            public void onTextChanged(CharSequence s,int a,int b,int c){ int current=++generation[0]; typing.removeCallbacksAndMessages(null); suggestions.cancel(); String query=s.toString().trim();
                if(query.isEmpty()){recent.run();return;} JSONArray local=savedMatches(query); show.accept(local); hint.setText(local.length()>0?"Saved matches · checking website…":"Searching website…");
                // Local matches appear for any length, but an online search needs at least two
                // characters.
                if(query.length()<2){hint.setText(local.length()>0?"Saved matches · type more to search online":"Type at least two characters to search online");return;}
                // The online search is debounced by 450 ms. If focus has moved into the results
                // list, new results do not replace it, so the user's selection does not jump.
                typing.postDelayed(()->suggestions.load(RezkaActivity.this,searchUrl(query),(found,error)->{if(current!=generation[0]||!dialog.isShowing())return;if(found.length()>0){if(list.findFocus()==null)show.accept(found);hint.setText("Results · Down to choose");}else hint.setText(error+(local.length()>0?" Showing saved matches.":" No saved matches."));}),450);} });
        input.setOnEditorActionListener((v,a,e)->{ if(a==EditorInfo.IME_ACTION_SEARCH){String q=input.getText().toString().trim(); if(!q.isEmpty()){rememberSearch(q);dialog.dismiss();discover(searchUrl(q),"Search · "+q);} return true;} return false; });
        // Dismissing the dialog invalidates every pending callback and stops the loader.
        dialog.setOnDismissListener(d->{generation[0]++;typing.removeCallbacksAndMessages(null);suggestions.cancel();}); dialog.show(); recent.run(); input.requestFocus();
    }
    /**
     * The query is URI-encoded before it is added to the site's search path.
     */
    private String searchUrl(String query){return site+"search/?do=search&subaction=search&q="+Uri.encode(query);}

    /**
     * Links outside the site are never loaded in the WebView. The user is offered the system
     * browser instead.
     */
    private void browse(String url, JSONObject resume){if(!allowed(url)){new QuietDialog.Builder(this).setTitle("External website").setMessage("This link is outside the configured website. Open it in your browser?").setPositiveButton("Open browser",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));}catch(Exception ignored){}}).setNegativeButton("Cancel",null).show();return;}
        // Order matters: leaveWeb saves the previous title before current is replaced.
        // resumePending is set to the same record, so capture does nothing until restore finishes
        // or gives up.
        catalog.cancel();catalogGeneration++;QuietDialog.dismissAll(this);leaveWeb();originalPage=false;lastPlayerError="";sslErrorHost="";sslCertificateIssuer="";requestedPage=url;current=resume==null?db.latest(url):resume;resumePending=current;posters.trim();shell("Rezka AG · Website");
        bar.addView(button("Film Series",this::filmSeries));bar.addView(button("Progress",()->capture(true)));bar.addView(button("Episode / Audio",()->metadata(false)));bar.addView(button("Website controls",this::siteControls));status=label("Loading… · Channel +/− scroll · OK clicks · Menu shows toolbar",12);root.addView(status);screen=new FrameLayout(this);root.addView(screen,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
// The WebView constructor can throw when the system WebView provider is missing or disabled.
try{web=new WebView(this);}catch(Exception e){status.setText("Android System WebView is unavailable. Update it in TV settings.");return;}
        // JavaScript and DOM storage are on. File and content access, mixed content and
        // third-party cookies are off. Media needs a user gesture, which is why Play is sent as a
        // tap.
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setMediaPlaybackRequiresUserGesture(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setSupportMultipleWindows(false);s.setBuiltInZoomControls(false);s.setUseWideViewPort(true);s.setLoadWithOverviewMode(true);s.setSaveFormData(false);CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);web.setBackgroundColor(0xff000000);screen.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));playerOnly=isTitleUrl(url); playerLayout(); web.setVisibility(View.VISIBLE); createLoadingCover(); if(playerOnly)beginPlayerLoad();
        // A crashed retired WebView is simply destroyed. A crash of the current one drops every
        // timer, leaves fullscreen and shows Retry. Returning true keeps the app process alive.
        web.setWebViewClient(new WebViewClient(){@Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){if(view!=web){retiredWebViews.remove(view);if(view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view);view.destroy();return true;}web=null;playerLoadGeneration++;handler.removeCallbacks(playerProbe);handler.removeCallbacks(playerLoadTimeout);handler.removeCallbacks(poll);held=0;handler.removeCallbacks(repeat);exitFull();if(view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view);view.destroy();playerError("The video engine stopped. Your last saved progress is retained. Retry to reopen the player.");return true;}
            // Only main-frame navigations are checked. Links leaving the site open the
            // confirmation dialog, and in-site links first save progress.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(!r.isForMainFrame())return false;String next=r.getUrl().toString();if(!allowed(next)){browseExternal(next);return true;}capture(false);return false;}
            // playerOnly holds when either the requested or the starting URL is a title page,
            // unless the original page was chosen.
            @Override public void onPageStarted(WebView view,String value,Bitmap icon){if(view==web&&!dead){playerOnly=!originalPage&&(isTitleUrl(requestedPage)||isTitleUrl(value));playerLayout();if(playerOnly)beginPlayerLoad();else hideLoadingCover();}}
            // The observer is injected as soon as content is visible, so the player probe can
            // begin before the load finishes.
            @Override public void onPageCommitVisible(WebView view,String value){if(view==web&&playerOnly){web.evaluateJavascript(observer,null);kickPlayerProbe();}}
            // Restore runs 1.2 s after the page finishes, and then a capture. capture returns at
            // once while resumePending is still set.
            @Override public void onPageFinished(WebView view,String value){if(view==web&&!dead){web.evaluateJavascript(observer,null);playerOnly=!originalPage&&(isTitleUrl(requestedPage)||isTitleUrl(value));playerLayout();if(playerOnly)kickPlayerProbe();else hideLoadingCover();handler.postDelayed(() -> { restoreProgress(); capture(false); }, 1200);}}
            // Every SSL error cancels the request. The player error is shown only when the failing
            // URL has the requested page's host and path. Subresource errors are only recorded for
            // the published controls.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){handler.cancel();if(view!=web)return;Uri current=Uri.parse(error.getUrl()),target=Uri.parse(requestedPage);sslErrorHost=current.getHost()==null?"unknown":current.getHost();sslCertificateIssuer=error.getCertificate()==null?"unavailable":error.getCertificate().getIssuedBy().getDName();if(Objects.equals(current.getHost(),target.getHost())&&Objects.equals(current.getPath(),target.getPath()))playerError("Secure connection could not be verified for "+sslErrorHost+". Check TV date and network.");publishPhoneControls();}
            // Only main-frame errors on the current WebView reach the error cover.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(view!=web||!request.isForMainFrame())return;playerError("Page could not load ("+error.getErrorCode()+"). Check the connection and retry.");}
            // Status codes below 400 and subresource responses are ignored.
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){if(view!=web||!request.isForMainFrame()||response.getStatusCode()<400)return;playerError("Website returned HTTP "+response.getStatusCode()+". Retry or open the original page.");}});
        // Console messages are the page's channel back to the app. Known prefixes and markers are
        // consumed by returning true. Audio choices are honoured only in player-only mode.
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onConsoleMessage(android.webkit.ConsoleMessage message){if(message.message().startsWith("QUIET_PLAYER_CHOICES:")){showPlayerChoices(message.message().substring("QUIET_PLAYER_CHOICES:".length()));return true;}if(playerOnly&&message.message().startsWith("QUIET_AUDIO_CHOICES:")){showAudioChoices(message.message().substring("QUIET_AUDIO_CHOICES:".length()));return true;}if("QUIET_PLAY_UNAVAILABLE".equals(message.message())){Toast.makeText(RezkaActivity.this,"Use the player’s own Play control for this provider",Toast.LENGTH_SHORT).show();return true;}if("QUIET_FILM_SERIES".equals(message.message())){handler.post(()->filmSeries());return true;}if ("QUIET_SAVE_PROGRESS".equals(message.message())) { handler.post(() -> capture(false)); return true; }return false;}@Override public void onHideCustomView(){exitFull();}
            // A second fullscreen request while one is showing is declined at once through its
            // callback.
            @Override public void onShowCustomView(View v,CustomViewCallback c){if(fullscreen!=null){c.onCustomViewHidden();return;}enterFullscreen(v,c);}});
        // The cursor draws a circle with a radius of 29% of its smaller side. A software layer is
        // needed for the shadow layer to render. It is centred once screen has been measured.
        cursor=new View(this){private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);@Override protected void onDraw(Canvas canvas){float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.min(getWidth(),getHeight())*.29f;paint.setStyle(Paint.Style.FILL);paint.setColor(0xE6E5E5EA);paint.setShadowLayer(3,0,1.5f,0x99000000);canvas.drawCircle(cx,cy,r,paint);paint.clearShadowLayer();paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.2f);paint.setColor(0x99000000);canvas.drawCircle(cx,cy,r,paint);}}; cursor.setLayerType(View.LAYER_TYPE_SOFTWARE,null);FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(dp(25),dp(25));screen.addView(cursor,cp);screen.post(()->{x=screen.getWidth()/2;y=screen.getHeight()/2;updateCursor();});web.loadUrl(url);web.requestFocus();
        // Polling starts here only when visible. Otherwise onResume starts it.
        if(visible){handler.removeCallbacks(poll);handler.postDelayed(poll,10000);}
    }

    /**
     * Entries may be plain strings, treated as available, or objects with a label and available
     * flag. Lists that are empty or longer than 64 are ignored. The chosen index goes back to
     * __quietChooseAudio.
     */
    private void showAudioChoices(String json) {
        try {
            JSONArray entries = new JSONArray(json);
            if (entries.length() == 0 || entries.length() > 64) return;
            LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(this); scroll.addView(content);
            AlertDialog dialog = new QuietDialog.Builder(this).setTitle("Audio").setView(scroll)
                    .setNegativeButton("Cancel", null).create();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject option = entries.optJSONObject(i);
                String value = option == null ? entries.optString(i) : option.optString("label");
                boolean available = option == null || option.optBoolean("available", false);
                final int choice = i;
                TextView item = button(value.substring(0, Math.min(160, value.length())), () -> {
                    if (web != null) web.evaluateJavascript("window.__quietChooseAudio&&window.__quietChooseAudio(" + choice + ")", null);
                    dialog.dismiss();
                });
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                item.setEnabled(available); item.setFocusable(available); item.setAlpha(available ? 1f : .55f);
                content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * A title page is any URL whose path ends in .html. Unparsable input counts as not a title.
     */
    private boolean isTitleUrl(String url){try{String path=Uri.parse(url).getPath();return path!=null&&path.endsWith(".html");}catch(Exception e){return false;}}

    private void playerLayout(){
        if(root==null||web==null)return;
        // The screen stays on only in player-only mode.
        if(playerOnly)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.setPadding(playerOnly?0:dp(28),playerOnly?0:dp(18),playerOnly?0:dp(28),playerOnly?0:dp(18));
        if(playerOnly)root.setBackgroundColor(0xff000000);else root.setBackground(GlassStyle.background());
        bar.setVisibility(playerOnly?View.GONE:View.VISIBLE); status.setVisibility(playerOnly?View.GONE:View.VISIBLE);
        // In player-only mode the WebView is sized from the display and centred: 76% width by 92%
        // height, so 1920×1080 gives 1459×994.
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(playerOnly?Math.round(getResources().getDisplayMetrics().widthPixels*.76f):ViewGroup.LayoutParams.MATCH_PARENT,playerOnly?Math.round(getResources().getDisplayMetrics().heightPixels*.92f):ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER);web.setLayoutParams(lp);
        if(playerOnly)immersivePlayer();
    }

    private void createLoadingCover(){
        // The cover's actions row starts hidden; playerError shows it and focuses child 0, Retry.
        // Back always returns home.
        loadingCover=new LinearLayout(this);loadingCover.setOrientation(LinearLayout.VERTICAL);loadingCover.setGravity(Gravity.CENTER);loadingCover.setPadding(dp(32),dp(32),dp(32),dp(32));loadingCover.setBackgroundColor(0xff000000);loadingSpinner=new android.widget.ProgressBar(this);loadingCover.addView(loadingSpinner,new LinearLayout.LayoutParams(dp(42),dp(42)));loadingText=label("Loading player…",22);loadingText.setGravity(Gravity.CENTER);loadingText.setPadding(0,dp(20),0,dp(20));loadingCover.addView(loadingText);loadingActions=new LinearLayout(this);loadingActions.setGravity(Gravity.CENTER);loadingActions.addView(button("Retry",()->browse(requestedPage,current)));loadingActions.addView(button("Open original page",this::openOriginalPage));loadingCover.addView(loadingActions);loadingActions.setVisibility(View.GONE);loadingCover.addView(button("Back",this::home));screen.addView(loadingCover,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));loadingCover.setVisibility(View.GONE);
    }
    private void beginPlayerLoad(){
        // Bumping the generation ends probes from an earlier load. Both the 20 s deadline and the
        // timeout runnable are reset, and the cover returns to its spinner state.
        playerLoadGeneration++;playerDeadline=android.os.SystemClock.uptimeMillis()+20000;if(web!=null)web.setVisibility(View.VISIBLE);if(loadingCover!=null){loadingText.setText("Loading player…");loadingSpinner.setVisibility(View.VISIBLE);loadingActions.setVisibility(View.GONE);loadingCover.setVisibility(View.VISIBLE);loadingCover.bringToFront();}handler.removeCallbacks(playerLoadTimeout);handler.postDelayed(playerLoadTimeout,20000);kickPlayerProbe();
    }
    /**
     * A probe is posted only while a player-only page is loading behind a spinning cover.
     */
    private void kickPlayerProbe(){handler.removeCallbacks(playerProbe);if(playerOnly&&web!=null&&!dead&&loadingCover!=null&&loadingCover.getVisibility()==View.VISIBLE&&loadingSpinner.getVisibility()==View.VISIBLE)handler.post(playerProbe);}    
    private void probePlayer(int generation){
        // An empty player-style script means the layout can never apply, so the error is shown at
        // once.
        final WebView expected=web;if(expected==null||!playerOnly||dead||generation!=playerLoadGeneration)return;if(playerStyle.isEmpty()){playerError("Player layout could not load. Retry or open the original page.");return;}
        expected.evaluateJavascript(playerStyle,value->{
            if(web!=expected||dead||!visible||!playerOnly||generation!=playerLoadGeneration)return;
            // The style script returns "true" once the player layout is in place. The cover is
            // hidden only after the next visual state is drawn, so the user never sees the full
            // page. Then progress is restored and controls are published.
            if("true".equals(value)){expected.evaluateJavascript(observer,null);expected.postVisualStateCallback(generation,new WebView.VisualStateCallback(){public void onComplete(long frame){if(web==expected&&generation==playerLoadGeneration&&playerOnly){hideLoadingCover();restoreProgress();publishPhoneControls();}}});Log.i("QuietRezka","Player-only layout ready");}
            else if(android.os.SystemClock.uptimeMillis()<playerDeadline){handler.removeCallbacks(playerProbe);handler.postDelayed(playerProbe,500);}else playerError("Player did not become available. Retry or open the original page.");
        });
    }
    private void hideLoadingCover(){handler.removeCallbacks(playerProbe);handler.removeCallbacks(playerLoadTimeout);if(loadingCover!=null)loadingCover.setVisibility(View.GONE);if(web!=null)web.setVisibility(View.VISIBLE);}
    /**
     * Bumping the generation stops probes and the timeout. Restore is cancelled. The cover shows
     * the message with Retry focused, or the status line does when no cover exists.
     */
    private void playerError(String message){lastPlayerError=message;restoring=false;publishPhoneControls();getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);playerLoadGeneration++;handler.removeCallbacks(playerProbe);handler.removeCallbacks(playerLoadTimeout);if(loadingCover!=null){loadingCover.setVisibility(View.VISIBLE);loadingSpinner.setVisibility(View.GONE);loadingText.setText(message);loadingActions.setVisibility(View.VISIBLE);loadingActions.getChildAt(0).requestFocus();}else if(status!=null){status.setText(message);status.setVisibility(View.VISIBLE);}Log.w("QuietRezka",message);}
    /**
     * originalPage stops onPageStarted and onPageFinished from turning player-only mode back on
     * during the reload.
     */
    private void openOriginalPage(){originalPage=true;playerOnly=false;playerLoadGeneration++;handler.removeCallbacks(playerProbe);hideLoadingCover();playerLayout();if(web!=null)web.reload();}

    private boolean allowed(String value){try{Uri url=Uri.parse(value), home=Uri.parse(site);String host=url.getHost();return "https".equals(url.getScheme())&&host!=null&&(host.equals(home.getHost())||host.equals("www."+home.getHost()));}catch(Exception e){return false;}}
    /**
     * Only https links are offered to the system browser; others are dropped without a dialog.
     */
    private void browseExternal(String value){if(!value.startsWith("https://"))return;new QuietDialog.Builder(this).setTitle("Leave Rezka AG?").setMessage("This link opens another site. Your current playback is retained locally when observable.").setPositiveButton("Open browser",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));}catch(Exception ignored){}}).setNegativeButton("Stay",null).show();}

    /**
     * Restore waits until no other restore is running, no error is shown and any player loading
     * cover is gone.
     */
    private void restoreProgress(){if(resumePending==null||web==null||restoring||!lastPlayerError.isEmpty()||(playerOnly&&loadingCover!=null&&loadingCover.getVisibility()==View.VISIBLE))return;restoring=true;restoreAttempts=0;restoreStep(web,resumePending);}
    private int restoreAttempts;
    /**
     * Each step checks that the WebView, the pending record and the error state are unchanged, and
     * clears restoring when they are not.
     */
    private void restoreStep(WebView expected,JSONObject saved){
        if(expected!=web||dead||resumePending!=saved||!lastPlayerError.isEmpty()){restoring=false;return;}
        // The saved record is inserted as a JavaScript object literal; JSON text is valid
        // JavaScript here.
        String expression="window.__quietRestore&&window.__quietRestore("+saved.toString()+")";
        expected.evaluateJavascript(expression,value->{
            if(expected!=web||dead||resumePending!=saved||!lastPlayerError.isEmpty()){restoring=false;return;}
            // Success clears resumePending and captures at once. Up to 30 attempts 500 ms apart,
            // about 15 s, are made before the dialog. Clearing resumePending after the dialog lets
            // capture save again.
            if("true".equals(value)){resumePending=null;restoring=false;capture(false);}
            else if(++restoreAttempts<30)handler.postDelayed(()->restoreStep(expected,saved),500);
            else{restoring=false;resumePending=null;new QuietDialog.Builder(this).setTitle("Saved progress").setMessage("Season "+saved.optInt("season")+" · Episode "+saved.optInt("episode")+" · "+clock(saved.optDouble("position"))+"\nThe website has not exposed all saved controls. Your saved progress is preserved; select the episode in the player.").setPositiveButton("OK",null).show();}
        });
    }

    /**
     * The target is clamped to one second before the end, so seeking past the duration does not
     * end the video.
     */
    private void seek(double position){if(web!=null)web.evaluateJavascript("(function(){try{var v=window.__quietVideos()[0];if(!v||!isFinite(v.duration))return false;v.currentTime=Math.min("+position+",Math.max(0,v.duration-1));return true}catch(e){return false}})()",value->status.setText("true".equals(value)?"Seek requested; check episode/audio and player position.":"Player does not expose seek. Use its own controls or manual progress."));}    
    private void capture(boolean manual){
        // Skipping while restore is pending stops the player's starting position from overwriting
        // the saved one.
        if(web==null||resumePending!=null||restoring)return;final JSONObject old=current;final WebView target=web;String page=web.getUrl();
        // Only title pages on the site are captured. A manual request elsewhere opens the minutes
        // dialog.
        if(page==null||!allowed(page)||!Uri.parse(page).getPath().endsWith(".html")){if(manual)manualProgress();return;}
        // A record is written only when progress was observed or an episode is known. It builds on
        // a copy of current when the title id matches. A new season or episode resets position,
        // duration and completed. Copied fields skip empty values and "0". Unobserved captures
        // keep the old position. current changes only if the WebView is the same, and the save
        // runs on the io thread.
        web.evaluateJavascript("window.__quietCapture?JSON.stringify(window.__quietCapture()):null",value->{if(dead)return;try{Object o=new JSONTokener(value).nextValue();if(!(o instanceof String)){if(manual)manualProgress();return;}JSONObject v=new JSONObject((String)o);if(!v.optBoolean("observed")&&v.optInt("episode")==0){if(manual)manualProgress();else if(status!=null)status.setText("Player progress unavailable · use Progress for manual save");return;}lastSave=System.currentTimeMillis();JSONObject next=old!=null&&ResumePolicy.titleId(v.getString("url")).equals(ResumePolicy.titleId(old.optString("url",page)))?new JSONObject(old.toString()):new JSONObject();boolean nextEpisode=v.optInt("episode")>0&&(next.optInt("episode")!=v.optInt("episode")||next.optInt("season")!=v.optInt("season"));if(nextEpisode)next.put("position",0).put("duration",0).put("completed",false);String[] editable={"season","episode","audio","audio_id"};for(String name:editable)if(v.has(name)&&!v.optString(name).isEmpty()&&!v.optString(name).equals("0"))next.put(name,v.get(name));if(v.optInt("episode")>0)next.put("kind","series");next.put("url",v.getString("url")).put("title",v.optString("title")).put("artwork",v.optString("artwork")).put("position",v.optBoolean("observed")?v.optDouble("position"):next.optDouble("position"))
                .put("duration",v.optBoolean("observed")?v.optDouble("duration"):next.optDouble("duration"))
                .put("observed",v.optBoolean("observed")).put("updated",System.currentTimeMillis())
                .put("completed",ResumePolicy.complete(v.optDouble("position"),v.optDouble("duration"),v.optBoolean("ended")));if(web==target)current=next;io.execute(()->{try{db.save(next);}catch(Exception ignored){}});if(manual)Toast.makeText(this,"Progress saved",Toast.LENGTH_SHORT).show();}catch(Exception e){if(manual)manualProgress();}});
    }

    /**
     * Does nothing when there is neither a page nor a record.
     */
    private void manualProgress(){
        if(web==null&&current==null)return;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);EditText minutes=new EditText(this);minutes.setHint("Position in minutes (e.g. 32.5)");minutes.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);box.addView(minutes);
        // Minutes become seconds, so 32.5 gives 1950. The record is marked unobserved, which
        // history shows as manual progress. Unparsable input shows a toast and saves nothing.
        new QuietDialog.Builder(this).setTitle("Save progress manually").setView(box).setPositiveButton("Save",(d,w)->{try{JSONObject item=current==null?new JSONObject():new JSONObject(current.toString());if(web!=null)item.put("url",web.getUrl()).put("title",web.getTitle());item.put("position",Double.parseDouble(minutes.getText().toString())*60).put("observed",false).put("updated",System.currentTimeMillis());db.save(item);current=item;}catch(Exception e){Toast.makeText(this,"Open a title and enter valid minutes",Toast.LENGTH_LONG).show();}}).setNegativeButton("Cancel",null).show();
    }

    /**
     * Season and episode default to 1, and next adds 1 to the episode. Remember marks the record
     * as a series, resets position when next is set, saves it, and opens the title if no WebView
     * is showing.
     */
    private void metadata(boolean next){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);EditText season=new EditText(this),episode=new EditText(this),audio=new EditText(this),subtitles=new EditText(this);season.setHint("Season");episode.setHint("Episode");audio.setHint("Audio / dub label");subtitles.setHint("Subtitle label");season.setInputType(InputType.TYPE_CLASS_NUMBER);episode.setInputType(InputType.TYPE_CLASS_NUMBER);season.setText(""+(current==null?1:current.optInt("season",1)));episode.setText(""+(current==null?1:current.optInt("episode",1)+(next?1:0)));audio.setText(current==null?"":current.optString("audio"));subtitles.setText(current==null?"":current.optString("subtitles"));for(EditText field:new EditText[]{season,episode,audio,subtitles})box.addView(field);
        new QuietDialog.Builder(this).setTitle(next?"Next Episode · choose on website":"Remember episode & tracks").setView(box).setMessage("These are local preferences. Select the corresponding episode, audio and subtitles in the website player; hidden player APIs are not used.").setPositiveButton("Remember",(d,w)->{try{JSONObject item=current==null?new JSONObject():new JSONObject(current.toString());if(web!=null)item.put("url",web.getUrl()).put("title",web.getTitle());item.put("kind","series").put("season",Integer.parseInt(season.getText().toString())).put("episode",Integer.parseInt(episode.getText().toString())).put("audio",audio.getText().toString()).put("subtitles",subtitles.getText().toString()).put("updated",System.currentTimeMillis());if(next)item.put("position",0).put("completed",false);db.save(item);current=item;if(web==null)browse(item.getString("url"),item);}catch(Exception e){Toast.makeText(this,"Open a title first",Toast.LENGTH_SHORT).show();}}).setNegativeButton("Cancel",null).show();}

    /**
     * Lists each HTML select on the page by its aria-label, name or ordinal. The chosen option
     * sets selectedIndex and dispatches a bubbling change event so page handlers react.
     */
    private void siteControls(){if(web==null)return;web.evaluateJavascript("JSON.stringify(Array.from(document.querySelectorAll('select')).map((s,i)=>({index:i,label:s.getAttribute('aria-label')||s.name||('Select '+(i+1)),options:Array.from(s.options).map(o=>o.text)})))",json->{
        try{String text=(String)new JSONTokener(json).nextValue();JSONArray selects=new JSONArray(text);if(selects.length()==0){new QuietDialog.Builder(this).setTitle("Website player controls").setMessage("This player has no accessible HTML select controls. Use the on-screen pointer and OK for season, episode, audio and subtitles. Progress → manual save is available when tracking is blocked.").setPositiveButton("OK",null).show();return;}String[] names=new String[selects.length()];for(int i=0;i<names.length;i++)names[i]=selects.getJSONObject(i).getString("label");new QuietDialog.Builder(this).setTitle("Website controls").setItems(names,(d,w)->{try{JSONArray options=selects.getJSONObject(w).getJSONArray("options");String[] labels=new String[options.length()];for(int i=0;i<labels.length;i++)labels[i]=options.getString(i);new QuietDialog.Builder(this).setTitle(names[w]).setItems(labels,(x,y)->web.evaluateJavascript("(function(){var s=document.querySelectorAll('select')["+w+"];if(s){s.selectedIndex="+y+";s.dispatchEvent(new Event('change',{bubbles:true}))}})()",null)).show();}catch(Exception ignored){}}).show();}catch(Exception ignored){}
    });}
    /**
     * Item indices 0–6 match the labels in order. The session toggle's label is built when the
     * dialog opens.
     */
    private void settings(){new QuietDialog.Builder(this).setTitle("Rezka AG · Settings").setItems(new String[]{"Website address","Remember website session: "+prefs.getBoolean("remember",false),"Sign out / clear website session","Export watch history","Import / merge history","Clear local history","Progress and compatibility"},(d,which)->{
        // The address is normalised by ResumePolicy.canonical and given a trailing slash. It
        // applies to later navigation and allowed checks, not to the page already open.
        if(which==0){final EditText input=new EditText(this);input.setText(site);new QuietDialog.Builder(this).setTitle("Website HTTPS address").setView(input).setPositiveButton("Save",(x,y)->{try{site=ResumePolicy.canonical(input.getText().toString());if(!site.endsWith("/"))site+="/";prefs.edit().putString("site",site).apply();}catch(Exception e){Toast.makeText(this,"HTTPS URL required",Toast.LENGTH_SHORT).show();}}).show();}
        if(which==1)prefs.edit().putBoolean("remember",!prefs.getBoolean("remember",false)).apply();
        // Clears all cookies and web storage, then reloads the site root when a WebView is open.
        if(which==2){CookieManager.getInstance().removeAllCookies(null);WebStorage.getInstance().deleteAllData();if(web!=null){web.clearCache(true);web.clearHistory();web.loadUrl(site);}}
        // The request code is the menu index, so 3 means export and 4 means import in
        // onActivityResult.
        if(which==3||which==4)startActivityForResult(new Intent(which==3?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"RezkaAG-history.json"),which);
        if(which==5)new QuietDialog.Builder(this).setTitle("Clear all local history?").setPositiveButton("Clear",(x,y)->{db.clear();home();}).setNegativeButton("Cancel",null).show();
        if(which==6)new QuietDialog.Builder(this).setTitle("Playback compatibility").setMessage("Normal website login and access rules apply. No unofficial stream extraction or access bypass is used. HTML5 video in the page or same-origin frames can report progress. Cross-origin, DRM and custom players may hide position and tracks. Use manual progress and website controls. Exact automatic episode/audio restoration is not guaranteed. Website account history is not merged without a supported API.").setPositiveButton("Close",null).show();
    }).setNegativeButton("Close",null).show();}

    /**
     * Runs on the io thread, queued behind pending saves. Export writes indented JSON. Import
     * reads at most 4194304 bytes (4 MiB) and merges through importData.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(result!=RESULT_OK||data==null)return;io.execute(()->{try{if(code==3){try(OutputStream out=getContentResolver().openOutputStream(data.getData())){out.write(db.export().toString(2).getBytes("UTF-8"));}}else{try(InputStream in=getContentResolver().openInputStream(data.getData())){db.importData(new JSONObject(read(in,4194304)));}}runOnUiThread(()->Toast.makeText(this,"History transfer complete",Toast.LENGTH_SHORT).show());}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"History transfer failed; check format",Toast.LENGTH_LONG).show());}});}

    /**
     * The cursor is clamped 4 px inside the current host, fullscreenHost while fullscreen,
     * otherwise screen.
     */
    private void move(int key,int step){if(screen==null&&fullscreenHost==null)return;if(key==KeyEvent.KEYCODE_DPAD_UP)y-=step;if(key==KeyEvent.KEYCODE_DPAD_DOWN)y+=step;if(key==KeyEvent.KEYCODE_DPAD_LEFT)x-=step;if(key==KeyEvent.KEYCODE_DPAD_RIGHT)x+=step;View bounds=fullscreenHost==null?screen:fullscreenHost;x=Math.max(4,Math.min(bounds.getWidth()-4,x));y=Math.max(4,Math.min(bounds.getHeight()-4,y));updateCursor();}
    /**
     * The cursor stays hidden under the loading cover. In fullscreen it is hidden again 1.8 s
     * after its last move.
     */
    private void updateCursor(){if(cursor==null)return;if(loadingCover!=null&&loadingCover.getVisibility()==View.VISIBLE){cursor.setVisibility(View.INVISIBLE);return;}cursor.setVisibility(View.VISIBLE);handler.removeCallbacks(hidePointer);if(fullscreen!=null)handler.postDelayed(hidePointer,1800);cursor.setX(x-cursor.getLayoutParams().width/2);cursor.setY(y-cursor.getLayoutParams().height/2);cursor.bringToFront();}
    /**
     * Key order: Menu shows the toolbar, Back leaves fullscreen or goes back or home, and media
     * keys drive the first video. The cursor keys below work only when the cover is down and the
     * WebView or fullscreen has focus. Cursor coordinates belong to screen, so the WebView offset
     * is subtracted: with a centred 1459 px WebView in 1920 px, left is about 230, and cursor x
     * 1000 taps at 770. The tap sends down and up immediately, with the up time 70 ms later.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){int code=e.getKeyCode();if(web==null)return super.dispatchKeyEvent(e);if(code==KeyEvent.KEYCODE_MENU){if(e.getAction()==KeyEvent.ACTION_UP){if(fullscreen!=null)exitFull();bar.setVisibility(View.VISIBLE);bar.getChildAt(1).requestFocus();}return true;}if(code==KeyEvent.KEYCODE_BACK&&e.getAction()==KeyEvent.ACTION_UP){if(fullscreen!=null)exitFull();else{if(playerOnly)capture(false);else if(web.canGoBack()){capture(false);web.goBack();return true;}home();}return true;}if(code==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||code==KeyEvent.KEYCODE_MEDIA_PLAY||code==KeyEvent.KEYCODE_MEDIA_PAUSE){if(e.getAction()==KeyEvent.ACTION_UP)web.evaluateJavascript("(function(){var v=window.__quietVideos&&window.__quietVideos()[0];if(v){"+(code==KeyEvent.KEYCODE_MEDIA_PAUSE?"v.pause()":code==KeyEvent.KEYCODE_MEDIA_PLAY?"v.play()":"v.paused?v.play():v.pause()")+"}})()",null);return true;}if(loadingCover!=null&&loadingCover.getVisibility()==View.VISIBLE)return super.dispatchKeyEvent(e);if(web.hasFocus()||fullscreen!=null){if(code==KeyEvent.KEYCODE_CHANNEL_DOWN||code==KeyEvent.KEYCODE_CHANNEL_UP){if(e.getAction()==KeyEvent.ACTION_DOWN)web.scrollBy(0,(code==KeyEvent.KEYCODE_CHANNEL_DOWN?1:-1)*screen.getHeight()*2/3);return true;}if(code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_RIGHT){if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0){held=code;move(code,20);handler.postDelayed(repeat,250);}if(e.getAction()==KeyEvent.ACTION_UP){held=0;handler.removeCallbacks(repeat);}return true;}if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){if(e.getAction()==KeyEvent.ACTION_UP){updateCursor();View target=fullscreen==null?web:fullscreen;float px=fullscreen==null?x-web.getLeft():x,py=fullscreen==null?y-web.getTop():y;if(px<0||py<0||px>=target.getWidth()||py>=target.getHeight())return true;long now=SystemClock.uptimeMillis();MotionEvent down=MotionEvent.obtain(now,now,MotionEvent.ACTION_DOWN,px,py,0),up=MotionEvent.obtain(now,now+70,MotionEvent.ACTION_UP,px,py,0);target.dispatchTouchEvent(down);target.dispatchTouchEvent(up);down.recycle();up.recycle();}return true;}}return super.dispatchKeyEvent(e);}
    private void immersivePlayer(){
        // The legacy flags hide the bars on older releases. IMMERSIVE_STICKY lets a swipe show
        // them briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // From API 28 content may extend into short-edge cutouts. From API 30 the insets
        // controller hides the system bars as well.
        if(Build.VERSION.SDK_INT>=28){WindowManager.LayoutParams params=getWindow().getAttributes();params.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;getWindow().setAttributes(params);}
        if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(false);WindowInsetsController controller=getWindow().getInsetsController();if(controller!=null){controller.hide(WindowInsets.Type.systemBars());controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}}
    }
    private void enterFullscreen(View v,WebChromeClient.CustomViewCallback c){
        if(fullscreen!=null){c.onCustomViewHidden();return;}
        // The custom view moves to a black host on the decor view, and root is hidden. The cursor
        // moves with it and stays invisible until the first key press.
        fullscreen=v;fullCallback=c;immersivePlayer();fullscreenHost=new FrameLayout(this);fullscreenHost.setBackgroundColor(0xff000000);fullscreenHost.setPadding(0,0,0,0);
        fullscreenHost.setFitsSystemWindows(false);fullscreenHost.setClipToPadding(false);
        if(v.getParent() instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);v.setPadding(0,0,0,0);v.setFitsSystemWindows(false);fullscreenHost.addView(v,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));root.setVisibility(View.GONE);((FrameLayout)getWindow().getDecorView()).addView(fullscreenHost,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));if(cursor!=null){if(cursor.getParent() instanceof ViewGroup)((ViewGroup)cursor.getParent()).removeView(cursor);fullscreenHost.addView(cursor,new FrameLayout.LayoutParams(dp(25),dp(25)));cursor.setVisibility(View.INVISIBLE);}fullscreenHost.post(()->{if(fullscreenHost!=null){x=fullscreenHost.getWidth()/2f;y=fullscreenHost.getHeight()/2f;if(fullscreen!=null)fullscreen.requestFocus();}});
    }
    /**
     * Returning focus, for example after a dialog or system overlay, would show the bars again, so
     * immersive mode is reapplied while in fullscreen.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus&&fullscreen!=null)immersivePlayer();}
    /**
     * Fields are cleared before onCustomViewHidden, so a reentrant onHideCustomView returns early.
     * The cursor goes back to screen, clamped to its size, and the toolbar and status follow the
     * player-only state.
     */
    private void exitFull(){if(fullscreen==null)return;handler.removeCallbacks(hidePointer);WebChromeClient.CustomViewCallback callback=fullCallback;fullCallback=null;fullscreen=null;if(cursor!=null&&cursor.getParent() instanceof ViewGroup)((ViewGroup)cursor.getParent()).removeView(cursor);if(fullscreenHost!=null){ViewGroup parent=(ViewGroup)fullscreenHost.getParent();if(parent!=null)parent.removeView(fullscreenHost);fullscreenHost.removeAllViews();fullscreenHost=null;}root.setVisibility(View.VISIBLE);bar.setVisibility(playerOnly?View.GONE:View.VISIBLE);if(status!=null)status.setVisibility(playerOnly?View.GONE:View.VISIBLE);if(cursor!=null&&screen!=null){screen.addView(cursor,new FrameLayout.LayoutParams(dp(25),dp(25)));screen.post(()->{if(screen!=null){x=Math.min(x,screen.getWidth()-4);y=Math.min(y,screen.getHeight()-4);updateCursor();}});}if(callback!=null)callback.onCustomViewHidden();if(web!=null)web.requestFocus();}

    /**
     * Saves progress, queues a save of current, and leaves fullscreen before detaching the
     * WebView. Destruction waits 300 ms, and the WebView is destroyed only if nothing else removed
     * it first. Loading cover fields are cleared so later checks see no cover.
     */
    private void leaveWeb(){getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);playerLoadGeneration++;handler.removeCallbacks(playerProbe);handler.removeCallbacks(playerLoadTimeout);restoring=false;loadingCover=null;loadingActions=null;loadingSpinner=null;loadingText=null;handler.removeCallbacks(poll);held=0;handler.removeCallbacks(repeat);if(web!=null){capture(false);if(current!=null){final JSONObject item=current;io.execute(()->{try{db.save(item);}catch(Exception ignored){}});}exitFull();final WebView dying=web;web=null;dying.stopLoading();dying.onPause();retiredWebViews.add(dying);handler.postDelayed(()->{if(retiredWebViews.remove(dying)){dying.removeAllViews();dying.destroy();}},300);}cursor=null;}
    /**
     * A catalog load interrupted by onPause is started again, but only on a native screen.
     */
    @Override protected void onResume(){super.onResume();visible=true;if(catalogRetry&&web==null&&fullscreen==null){catalogRetry=false;discover(currentCatalog,currentHeading);}

        // If the player was still loading when paused, the load restarts with a fresh deadline.
        // Polling restarts at once.
        if(web!=null){ web.onResume(); playerLayout(); if(playerOnly&&loadingCover!=null&&loadingCover.getVisibility()==View.VISIBLE&&loadingSpinner.getVisibility()==View.VISIBLE)beginPlayerLoad(); handler.removeCallbacks(poll); handler.post(poll);}}
    /**
     * Bumping the generations stops remote start sequences, audio waits and catalog callbacks.
     * Progress is captured before the WebView pauses, and cookies are flushed to storage.
     */
    @Override protected void onPause(){ phoneAudioGeneration++; phoneStartGeneration++; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); catalogRetry=catalog.isLoading(); catalogGeneration++;catalog.cancel();posters.trim();visible=false; capture(false); handler.removeCallbacks(playerProbe); handler.removeCallbacks(playerLoadTimeout); handler.removeCallbacks(poll); held=0; handler.removeCallbacks(repeat); if(web!=null)web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override public void onTrimMemory(int level){super.onTrimMemory(level);if(level>=TRIM_MEMORY_UI_HIDDEN)posters.trim();}
    /**
     * dead is set before leaveWeb so late script callbacks do nothing. The database close is
     * queued on io after any pending saves. Cookies and storage are wiped unless the session is to
     * be remembered.
     */
    @Override protected void onDestroy(){if(activePlayer==this)activePlayer=null;catalog.cancel();posters.close();QuietDialog.dismissAll(this);dead=true;leaveWeb();for(WebView retired:retiredWebViews){retired.removeAllViews();retired.destroy();}retiredWebViews.clear();if(!prefs.getBoolean("remember",false)){CookieManager.getInstance().removeAllCookies(null);WebStorage.getInstance().deleteAllData();}io.execute(()->db.close());io.shutdown();handler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Throws IOException once the total would exceed limit, so callers that catch it treat
     * oversized input like a failed read. Bytes are decoded as UTF-8.
     */
    private static String read(InputStream in,int limit)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[4096];for(int count;(count=in.read(buffer))!=-1;){if(out.size()+count>limit)throw new IOException();out.write(buffer,0,count);}return out.toString("UTF-8");}
}
