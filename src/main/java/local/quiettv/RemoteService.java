/*
 * Runs a TV accessibility service that remaps remote-control keys, records recently launched apps,
 * and drives an on-screen pointer inside a small set of pointer apps. Key events go through
 * onKeyEvent: first learning mode, then user mappings from preferences, then fixed system
 * shortcuts, and only then cursor movement, clicks, paging and swipes. The static methods reach
 * the connected instance through a single static reference, so most of them do nothing or return
 * false until onServiceConnected has run. Taps and swipes are first sent as text lines to a local
 * socket on a background executor. If that fails, they fall back on the main thread to
 * accessibility actions and then to dispatched gestures. The cursor is an overlay view whose
 * position, the x and y fields, is shared by drawing, hit-testing and gesture code.
 */
package local.quiettv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RemoteService extends AccessibilityService {

    /**
     * The instance set in onServiceConnected, which every static entry point goes through. It is
     * cleared in onDestroy only when it still points at the instance being destroyed.
     */
    private static RemoteService active;

    /**
     * Creates the picture helper on first use, keeps it on the service, and hands it the mode. It
     * returns false only when no service is connected.
     */
    public static boolean pictureMode(String mode) {
        if (active == null) return false;
        if (active.picture == null) active.picture = new OemPicture(active);
        active.picture.open(mode);
        return true;
    }

    /**
     * Handles a named remote command such as up, down, left, right, ok, back or scroll_<dir>. In
     * the music package the command drives the overlay pointer. Everywhere else it moves input
     * focus, and the result reports whether an action was actually performed.
     */
    public static boolean remoteNavigation(String command) {
        if (active == null) return false;
        active.refreshApp();
        // Scroll commands are honoured only in the music package. The other pointer apps and
        // ordinary apps get false.
        if (command.startsWith("scroll_")) {
            if (!active.current.equals("com.apple.android.music")) return false;
            // Index 7 skips the seven characters of "scroll_", so "scroll_left" yields "left". An
            // unrecognised direction maps to 0, which makes the call return false at the next
            // check.
            String dir = command.substring(7);
            int key = dir.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                    : dir.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                    : dir.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                    : dir.equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT : 0;
            if (key == 0) return false;
            active.pan(key);
            return true;
        }
        // Any command other than back moves the cursor 32 pixels or clicks under it. An unknown
        // word falls through to KEYCODE_DPAD_RIGHT rather than being rejected.
        if (active.current.equals("com.apple.android.music") && !command.equals("back")) {
            if (command.equals("ok")) {
                active.clickAtCursor();
                return true;
            }
            int key = command.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                    : command.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                    : command.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                    : KeyEvent.KEYCODE_DPAD_RIGHT;
            active.move(key, 32);
            return true;
        }
        // Back is handled before the window root is fetched, so it works even when there is no
        // active window root.
        if (command.equals("back")) return active.performGlobalAction(GLOBAL_ACTION_BACK);
        AccessibilityNodeInfo root = active.getRootInActiveWindow();
        if (root == null) return false;
        boolean handled = false;
        // Without an input-focused node nothing happens and the method returns false. The root and
        // any found nodes are recycled before returning.
        AccessibilityNodeInfo focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (focus != null) {
            if (command.equals("ok")) handled = focus.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            else {
                // Here too, any command other than up, down or left is treated as right.
                int direction = command.equals("up") ? View.FOCUS_UP :
                        command.equals("down") ? View.FOCUS_DOWN : command.equals("left") ? View.FOCUS_LEFT :
                                View.FOCUS_RIGHT;
                AccessibilityNodeInfo next = focus.focusSearch(direction);
                if (next != null) {
                    handled = next.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                    next.recycle();
                }
            }
            focus.recycle();
        }
        root.recycle();
        return handled;
    }

    /**
     * Steps a stored brightness level by tens and switches the mode preference to 2. The first
     * press from mode 0 restarts the level at 0. Otherwise stored 35 gives (3+1)*10 = 40, and
     * stored 100 gives 110, which wraps to 0.
     */
    public static void cycleBrightness(Context context) {
        SharedPreferences p = context.getSharedPreferences("quiet", MODE_PRIVATE);
        // Integer division drops the units, so 40 and 45 both advance to 50.
        int level = p.getInt("mode", 0) == 0 ? 0 : (p.getInt("brightness_level", 0) / 10 + 1) * 10;
        if (level > 100) level = 0;
        // dim_percent is the inverse of the level scaled by 0.98. Level 40 gives round(60 * 0.98)
        // = 59, and level 0 gives 98.
        SharedPreferences.Editor editor = p.edit().putInt("mode", 2).putInt("brightness_level", level)
                .putInt("dim_percent", Math.round((100 - level) * 0.98f));
        // This reads the mode as it was before the edit, because the editor has not been applied
        // yet. So auto_resume_at is only written when leaving mode 0.
        if (p.getInt("mode", 0) == 0) {
            SunTimes.configure(context);
            editor.putLong("auto_resume_at", SunTimes.nextTransition(Instant.now()).toEpochMilli());
        }
        editor.apply();
        DimService.showLevel(context);
    }

    /**
     * Prefers the first browser package whenever the package manager can find it. Any lookup
     * exception, not only a missing package, selects the second one.
     */
    public static String browserPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.brave.browser", 0);
            return "com.brave.browser";
        } catch (Exception ignored) {
            return "com.android.chrome";
        }
    }

    /**
     * The display name follows browserPackage, so both methods always agree.
     */
    public static String browserName(Context context) {
        return browserPackage(context).equals("com.brave.browser") ? "Brave" : "Chrome";
    }

    /**
     * Does nothing if the chosen package has no launch intent. The new-task flag is needed because
     * the context may not be an activity.
     */
    public static void openBrowser(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(browserPackage(context));
        if (intent != null) context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Tracks directional presses so that repeated presses in the music package can be turned into
     * swipes. It is reset whenever another app gains focus.
     */
    private final PointerPressPolicy presses = new PointerPressPolicy();
    /**
     * The volume key being repeated, with 0 meaning none. The repeat runnable stops once this is
     * 0.
     */
    private int volumeHeld;
    private long volumeStarted;
    /**
     * Steps the volume every 110 ms while a key is held, and gives up after 8 seconds of holding.
     */
    private final Runnable volumeRepeat = new Runnable() {
        public void run() {
            if (volumeHeld == 0) return;
            if (SystemClock.uptimeMillis() - volumeStarted > 8000) {
                volumeHeld = 0;
                return;
            }
            stepVolume(volumeHeld);
            handler.postDelayed(this, 110);
        }
    };

    /**
     * Adjusts the music stream one step up or down, showing the system volume UI. Any key other
     * than volume up lowers the volume.
     */
    private void stepVolume(int key) {
        ((android.media.AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(
                android.media.AudioManager.STREAM_MUSIC,
                key == KeyEvent.KEYCODE_VOLUME_UP ? android.media.AudioManager.ADJUST_RAISE : android.media.AudioManager.ADJUST_LOWER,
                android.media.AudioManager.FLAG_SHOW_UI);
    }

    private boolean volumeKey(KeyEvent event) {
        // Volume keys are left to the system.
        return false;
    }

    /**
     * Opens display settings, then 450 ms later tries to click the picture-mode row, giving the
     * settings screen time to appear. The retry runs only if a service is connected.
     */
    public static void openPictureProfiles(Context context) {
        context.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (active != null) active.handler.postDelayed(() -> active.openPictureMode(0), 450);
    }

    /**
     * Looks for a "Picture Mode" entry in the settings window and clicks the nearest clickable row
     * around it. Attempts 0 to 3 give at most four tries, 300 ms apart after the first.
     */
    private void openPictureMode(int attempt) {
        boolean opened = false;
        AccessibilityNodeInfo root = appRoot();
        if (root != null) {
            // A missing package name becomes an empty string, so the settings check simply fails
            // instead of throwing.
            String rootPackage = root.getPackageName() == null ? "" : root.getPackageName().toString();
            if ("com.android.tv.settings".contentEquals(rootPackage)) {
                for (AccessibilityNodeInfo picture : root.findAccessibilityNodeInfosByText("Picture Mode")) {
                    AccessibilityNodeInfo row = AccessibilityNodeInfo.obtain(picture);
                    // The text node itself is often not clickable, so this climbs at most four
                    // parents to find a clickable row. Every node that is left behind is recycled.
                    for (int depth = 0; depth < 4 && row != null && !row.isClickable(); depth++) {
                        AccessibilityNodeInfo parent = row.getParent();
                        row.recycle();
                        row = parent;
                    }
                    if (row != null) {
                        opened = row.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        row.recycle();
                    }
                    picture.recycle();
                    if (opened) break;
                }
            }
            root.recycle();
        }
        // Retries stop as soon as one click succeeds or the fourth attempt fails.
        if (!opened && attempt < 3) {
            handler.postDelayed(() -> openPictureMode(attempt + 1), 300);
        }
    }

    /**
     * Tries one package's normal launch intent first, then a leanback launch intent from a second
     * package. Nothing starts if both are missing.
     */
    public static void openYouTube(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("org.smarttube.stable");
        if (intent == null) intent = context.getPackageManager().getLeanbackLaunchIntentForPackage("com.google.android.youtube.tv");
        if (intent != null) context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Cached in onServiceConnected. show and remove rely on it being set before the cursor is
     * shown.
     */
    private WindowManager wm;
    /**
     * The overlay view while it is attached. Null means hidden, which lets remove run any number
     * of times.
     */
    private View cursor;
    /**
     * Cursor position in screen pixels, starting at the centre of a 1920x1080 screen. show clamps
     * it into the current display.
     */
    private float x = 960, y = 540;
    /**
     * Display size, refreshed from display metrics on every show. It is used for edge scrolling,
     * swipe lengths and the large-node limit in clickTarget.
     */
    private int width = 1920, height = 1080;
    /**
     * The key currently auto-repeating through the repeat runnable, with 0 meaning none.
     */
    private int held;
    /**
     * Uptime at which the current directional press began, used to speed the cursor up after 1.4
     * s.
     */
    private long heldAt;
    /**
     * Set while an edge-triggered page scroll is settling, so a held key does not trigger another
     * scroll for 360 ms.
     */
    private boolean scrolling;
    /**
     * True when the held directional key repeats as a swipe instead of as cursor movement.
     */
    private boolean repeatedSwipe;
    private OemPicture picture;
    /**
     * Uptime of the first Home key-down, compared with key-up to tell a short press from a long
     * one.
     */
    private long homeDown;
    private long settingsDown;
    /**
     * A single thread keeps socket requests in order and off the main thread. It is shut down in
     * onDestroy.
     */
    private final ExecutorService pointerIO = Executors.newSingleThreadExecutor();
    /**
     * Until this uptime the cursor stays hidden, so the overlay does not sit under a tap or swipe
     * that is being delivered.
     */
    private long gestureUntil;
    /**
     * The package of the focused window, kept current by refreshApp. It starts empty, which
     * matches none of the pointer packages.
     */
    private String current = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs while a key is held. Channel keys page and the music package's rewind and fast-forward
     * pan sideways, both every 550 ms. Plain directional keys move the cursor every 40 ms.
     */
    private final Runnable repeat = new Runnable() {
        public void run() {
            if (held == 0) return;
            if (held == KeyEvent.KEYCODE_CHANNEL_UP || held == KeyEvent.KEYCODE_CHANNEL_DOWN)
                scrollPage(held == KeyEvent.KEYCODE_CHANNEL_DOWN);
            else if (held == KeyEvent.KEYCODE_MEDIA_REWIND || held == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                pan(held == KeyEvent.KEYCODE_MEDIA_REWIND ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            else if (repeatedSwipe) pan(held);
            else {
                // The step rises from 16 to 30 pixels once the key has been held longer than 1.4
                // s.
                move(held, SystemClock.uptimeMillis() - heldAt > 1400 ? 30 : 16);
                handler.postDelayed(this, 40);
                return;
            }
            // Paging and swipe repeats are slower than cursor motion, because each one dispatches
            // a whole gesture or scroll.
            handler.postDelayed(this, 550);
        }
    };

    /**
     * Every 300 ms, refreshes the focused app and shows or hides the cursor. The cursor is hidden
     * while a keyboard is open or a gesture is in progress.
     */
    private final Runnable monitor = new Runnable() {
        public void run() {
            refreshApp();
            if (pointerApp() && !keyboard() && SystemClock.uptimeMillis() > gestureUntil) show();
            else remove();
            // The loop stops rescheduling itself once a non-pointer app is focused.
            // onAccessibilityEvent restarts it when a pointer app comes back.
            if (pointerApp()) handler.postDelayed(this, 300);
        }
    };

    /**
     * True only when the pointer preference, enabled by default, is on and the focused package is
     * one of the two browser packages or the music package.
     */
    private boolean pointerApp() {
        SharedPreferences p = getSharedPreferences("quiet", MODE_PRIVATE);
        return p.getBoolean("browser_pointer_enabled", true) && (current.equals("com.brave.browser") ||
                current.equals("com.android.chrome") || current.equals("com.apple.android.music"));
    }

    /**
     * Publishes this instance for the static methods, asks for key filtering, view ids and
     * interactive window data, and starts the monitor loop.
     */
    @Override protected void onServiceConnected() {
        active = this;
        HealthLinkService.ensureStarted(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        AccessibilityServiceInfo info = getServiceInfo();
        // Key filtering is what lets onKeyEvent consume keys. Interactive-window retrieval is what
        // lets getWindows report focus and keyboard windows.
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS |
                AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS |
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS |
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        setServiceInfo(info);
        handler.post(monitor);
    }

    /**
     * Only window-state changes with a package name are handled. Each one refreshes pointer state
     * and may record the package as a recent app.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                event.getPackageName() == null) return;
        String packageName = event.getPackageName().toString();
        refreshApp();
        // The pending monitor run is removed first, so reposting it cannot leave two loops
        // running.
        handler.removeCallbacks(monitor);
        if (pointerApp()) handler.post(monitor);
        else remove();
        // Packages excluded here, including this app, settings and the keyboard, are never added
        // to the recent list.
        if (packageName.equals("local.quiettv") || packageName.equals("com.android.tv.settings") ||
                packageName.equals("com.google.android.inputmethod.latin") ||
                packageName.startsWith("com.android.system")) return;
        // Only packages with a normal or leanback launch intent are recorded, so previousApp can
        // launch them later.
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) launch = getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (launch == null) return;
        SharedPreferences preferences = getSharedPreferences("quiet", MODE_PRIVATE);
        // The new package goes first, and the set drops duplicates. With stored "a|b|c" and new
        // package b, the list becomes "b|a|c".
        LinkedHashSet<String> recent = new LinkedHashSet<>();
        recent.add(packageName);
        // Entries are added until the set holds six, so at most six packages are kept, counting
        // the new one.
        for (String item : preferences.getString("recent_apps", "").split("\\|"))
            if (!item.isEmpty() && recent.size() < 6) recent.add(item);
        preferences.edit().putString("recent_apps", TextUtils.join("|", recent)).apply();
    }

    /**
     * True while any input-method window is on screen. The pointer then hides and directional keys
     * go to the keyboard.
     */
    private boolean keyboard() {
        for (AccessibilityWindowInfo window : getWindows())
            if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) return true;
        return false;
    }

    /**
     * Returns true to consume a key and false to pass it on to the system. The order of checks
     * matters: learning mode and volume keys go first, then user mappings, then fixed shortcuts,
     * and pointer handling comes last.
     */
    @Override protected boolean onKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        int scan = event.getScanCode();
        // While learn_until lies in the future, every key passes through unchanged. Each key-up is
        // broadcast with its code, scan code and device descriptor, for the learning screen.
        boolean learning = getSharedPreferences("quiet", MODE_PRIVATE).getLong("learn_until", 0) >
                System.currentTimeMillis();
        if (learning) {
            if (event.getAction() == KeyEvent.ACTION_UP) sendBroadcast(new Intent(RemoteLearningActivity.EVENT)
                    .setPackage(getPackageName()).putExtra("code", key).putExtra("scan", scan)
                    .putExtra("device", event.getDevice() != null ? event.getDevice().getDescriptor() : "unknown"));
            return false;
        }
        // Volume keys always go to the system before any mapping is looked up.
        if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
        try {
            String device = event.getDevice() != null ? event.getDevice().getDescriptor() : "unknown";
            // Mappings are keyed "device:keycode:scancode". An unreadable JSON string is caught
            // below, and handling then continues with the built-in keys.
            JSONObject mappings = new JSONObject(getSharedPreferences("quiet", MODE_PRIVATE).getString("remote_mappings", "{}"));
            String action = mappings.optString(device + ":" + key + ":" + scan);
            // A mapping is ignored for Home, Back, Enter and the directional keys from DPAD_UP
            // through DPAD_CENTER, so it can never take over navigation. Both key-down and key-up
            // are consumed, and the action runs on key-up.
            if (!action.isEmpty() && key != KeyEvent.KEYCODE_HOME && key != KeyEvent.KEYCODE_BACK &&
                    key != KeyEvent.KEYCODE_ENTER && (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (action.equals("previous")) previousApp(this);
                    else LocalCommands.run(this, action);
                }
                return true;
            }
        } catch (Exception ignored) { }

        // The focused app is refreshed before the shortcuts below, because later branches test
        // current and pointerApp.
        refreshApp();
        if (key >= 256) Log.e("QuietKeys", "key=" + key + " scan=" + scan + " action=" + event.getAction());
        // Fixed key codes 606 and 607 open the browser and cycle brightness. They are always
        // consumed and act on key-up.
        if (key == 606) {
            if (event.getAction() == KeyEvent.ACTION_UP) openBrowser(this);
            return true;
        }
        if (key == 607) {
            if (event.getAction() == KeyEvent.ACTION_UP) cycleBrightness(this);
            return true;
        }
        // Home is always consumed. A press shorter than 650 ms opens the main screen, and a longer
        // one opens the app switcher. The cursor is removed first in both cases.
        if (key == KeyEvent.KEYCODE_HOME) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                homeDown = event.getEventTime();
            if (event.getAction() == KeyEvent.ACTION_UP) {
                remove();
                startActivity(new Intent(this, MainActivity.class)
                        .setAction(event.getEventTime() - homeDown < 650 ? Intent.ACTION_MAIN : "SWITCH_APPS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            return true;
        }
        // Settings, menu and notification keys, plus scan codes 204 and 598, share one long-press
        // rule: held 650 ms or more opens the app switcher, and a shorter press opens system
        // settings.
        if (key == KeyEvent.KEYCODE_SETTINGS || key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_NOTIFICATION || scan == 204 || scan == 598) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                settingsDown = event.getEventTime();
            if (event.getAction() == KeyEvent.ACTION_UP) {
                remove();
                if (event.getEventTime() - settingsDown >= 650) startActivity(new Intent(this, MainActivity.class)
                        .setAction("SWITCH_APPS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                else systemSettings(this);
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_APP_SWITCH) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                startActivity(new Intent(this, MainActivity.class).setAction("SWITCH_APPS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
        }
        if (key == KeyEvent.KEYCODE_VIDEO_APP_5 || scan == 469) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                remove();
                openYouTube(this);
            }
            return true;
        }
        // The rest of the keys are handled only inside pointer apps, and other apps receive them
        // unchanged.
        if (!pointerApp()) return false;
        // In the music package, rewind and fast-forward pan left and right. Repeats begin after
        // 600 ms and stop on key-up.
        if (current.equals("com.apple.android.music") &&
                (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                held = 0;
                handler.removeCallbacks(repeat);
            } else if (event.getRepeatCount() == 0) {
                held = key;
                pan(key == KeyEvent.KEYCODE_MEDIA_REWIND ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                handler.removeCallbacks(repeat);
                handler.postDelayed(repeat, 600);
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                held = 0;
                handler.removeCallbacks(repeat);
            } else if (event.getRepeatCount() == 0) {
                held = key;
                scrollPage(key == KeyEvent.KEYCODE_CHANNEL_DOWN);
                handler.removeCallbacks(repeat);
                handler.postDelayed(repeat, 600);
            }
            return true;
        }
        // With a keyboard showing, directional keys are passed through so the keyboard can be
        // navigated.
        if (keyboard()) return false;
        // Relies on the key codes DPAD_UP through DPAD_RIGHT being contiguous.
        boolean move = key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean click = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        boolean page = key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN;
        if (!move && !click && !page) return false;
        // Clicks fire on key-up, so a held centre key clicks only once. Key-up also ends any
        // directional repeat.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (move) {
                presses.release(key, SystemClock.uptimeMillis());
                repeatedSwipe = false;
                held = 0;
                handler.removeCallbacks(repeat);
            }
            if (click) clickAtCursor();
            return true;
        }
        // System auto-repeat events are ignored, because holding a key is driven by the service's
        // own repeat runnable.
        if (move && event.getRepeatCount() == 0) {
            held = key;
            heldAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(repeat);
            // In the music package, the press policy decides whether this press should become a
            // swipe. Swipes repeat after 550 ms, while cursor moves start at 24 px and repeat
            // after 280 ms.
            repeatedSwipe = current.equals("com.apple.android.music") && presses.press(key, heldAt);
            if (repeatedSwipe) {
                pan(key);
                handler.postDelayed(repeat, 550);
            } else {
                move(key, 24);
                handler.postDelayed(repeat, 280);
            }
        }
        // Channel keys normally return earlier. This only runs if that branch was skipped.
        if (page && event.getRepeatCount() == 0) scrollPage(key == KeyEvent.KEYCODE_CHANNEL_DOWN);
        return true;
    }

    /**
     * Starts a vendor application-menu action when it resolves, and otherwise the generic settings
     * screen. Launch failures are ignored.
     */
    public static void systemSettings(Context context) {
        Intent settings = new Intent("com.hisense.android.tv.APPLICATION_MENU")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (settings.resolveActivity(context.getPackageManager()) == null)
            settings = new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { context.startActivity(settings); } catch (Exception ignored) { }
    }

    /**
     * Launches the most recent recorded package other than the focused one that still has a normal
     * launch intent. With an empty list, nothing happens.
     */
    public static void previousApp(Context context) {
        for (String item : context.getSharedPreferences("quiet", MODE_PRIVATE)
                .getString("recent_apps", "").split("\\|")) {
            if (active != null && item.equals(active.current)) continue;
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(item);
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
    }

    /**
     * Feeds a synthetic key through the same path as real keys. It accepts only
     * DPAD_UP..DPAD_CENTER with ACTION_DOWN or ACTION_UP, so ACTION_MULTIPLE is rejected.
     */
    public static boolean testPointerKey(int key, int action) {
        if (active == null || key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_CENTER || action < KeyEvent.ACTION_DOWN || action > KeyEvent.ACTION_UP)
            return false;
        long now = SystemClock.uptimeMillis();
        return active.onKeyEvent(new KeyEvent(now, now, action, key, 0));
    }

    public static Class<? extends RemoteService> connectedType() {
        return active == null ? RemoteService.class : active.getClass();
    }

    public static boolean isConnected() {
        return active != null;
    }

    /**
     * Takes the package from the first focused window that is neither an accessibility overlay nor
     * a keyboard. If that window has no root, current keeps its previous value.
     */
    private void refreshApp() {
        for (AccessibilityWindowInfo window : getWindows()) {
            if (!window.isFocused()) continue;
            if (window.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) continue;
            if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null) {
                if (root.getPackageName() != null) current = root.getPackageName().toString();
                root.recycle();
            }
            // Stops at the first qualifying focused window, even when its root was null.
            break;
        }
        // Leaving the music package clears press history, so a later return does not start in
        // swipe mode.
        if (!current.equals("com.apple.android.music")) {
            presses.reset();
            repeatedSwipe = false;
        }
        // Leaving the pointer apps hides the cursor and stops any held-key repeat.
        if (!pointerApp()) {
            remove();
            held = 0;
            handler.removeCallbacks(repeat);
        }
    }

    /**
     * Moves the cursor by step pixels and redraws it. Pushing past the top or bottom edge scrolls
     * the page instead, and places the cursor back inside.
     */
    private void move(int key, int step) {
        if (!pointerApp()) return;
        if (key == KeyEvent.KEYCODE_DPAD_UP) y -= step;
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) y += step;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) x -= step;
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) x += step;
        // With height 1080, moving down past y = 1045 scrolls forward and puts the cursor at 1020.
        // The scrolling flag blocks another edge scroll for 360 ms.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && y > height - 35 && !scrolling) {
            scrolling = true;
            scrollPage(true);
            handler.postDelayed(() -> scrolling = false, 360);
            y = height - 60;
        }
        if (key == KeyEvent.KEYCODE_DPAD_UP && y < 16 && !scrolling) {
            scrolling = true;
            scrollPage(false);
            handler.postDelayed(() -> scrolling = false, 360);
            y = 36;
        }
        show();
    }

    /**
     * Checks the node's full action list, which catches clickable or scrollable nodes that do not
     * set the simple flag.
     */
    private boolean supports(AccessibilityNodeInfo node, int action) {
        for (AccessibilityNodeInfo.AccessibilityAction item : node.getActionList()) if (item.getId() == action) return true;
        return false;
    }

    /**
     * Finds the deepest visible node under the cursor that can be clicked, trying children from
     * last to first. The caller must recycle the returned copy. A null node or a miss returns
     * null.
     */
    private AccessibilityNodeInfo clickTarget(AccessibilityNodeInfo node) {
        if (node == null) return null;
        node.refresh();
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        // A node that does not contain the cursor prunes its whole subtree.
        if (!node.isVisibleToUser() || !bounds.contains((int) x, (int) y)) return null;
        for (int child = node.getChildCount() - 1; child >= 0; child--) {
            AccessibilityNodeInfo descendant = node.getChild(child);
            AccessibilityNodeInfo target = clickTarget(descendant);
            if (descendant != null) descendant.recycle();
            if (target != null) return target;
        }
        boolean clicks = node.isClickable() || supports(node, AccessibilityNodeInfo.ACTION_CLICK);
        // Nodes covering a third or more of the screen are rejected, 691200 px² at 1920x1080, so a
        // full-page container is never clicked.
        if (!clicks || bounds.width() * bounds.height() >= width * height / 3) return null;
        return AccessibilityNodeInfo.obtain(node);
    }

    /**
     * Prefers the focused application window's root over the active window. The caller owns the
     * returned node and must recycle it.
     */
    private AccessibilityNodeInfo appRoot() {
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION || !window.isFocused()) continue;
            AccessibilityNodeInfo root = window.getRoot();
            if (root != null) return root;
        }
        return getRootInActiveWindow();
    }

    /**
     * Taps at the cursor. It first sends a "<key> TAP x y" line to a local socket and waits up to
     * 1.5 s for "OK". If that is not received, it falls back to an accessibility click on the main
     * thread.
     */
    private void clickAtCursor() {
        int tapX = (int) x;
        int tapY = (int) y;
        // The coordinates are copied before the background job runs, so later cursor moves cannot
        // change the tap. The cursor stays hidden for 500 ms.
        gestureUntil = SystemClock.uptimeMillis() + 500;
        remove();
        pointerIO.execute(() -> {
            boolean delivered = false;
            try (Socket bridge = new Socket()) {
                bridge.connect(new InetSocketAddress("127.0.0.1", 45639), 600);
                bridge.setSoTimeout(1500);
                String key = getSharedPreferences("quiet", MODE_PRIVATE).getString("pointer_key", "");
                bridge.getOutputStream().write((key + " TAP " + tapX + " " + tapY + "\n").getBytes(StandardCharsets.UTF_8));
                bridge.getOutputStream().flush();
                BufferedReader reply = new BufferedReader(new InputStreamReader(bridge.getInputStream()));
                String result = reply.readLine();
                Log.e("QuietPointer", "Tap reply: " + result);
                // Any reply other than exactly "OK", including null when the socket closes, counts
                // as not delivered.
                delivered = "OK".equals(result);
            } catch (Exception error) {
                Log.e("QuietPointer", "Tap bridge: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            }
            boolean posted = delivered;
            handler.post(() -> {
                // The fallback runs on the main thread because it reads node trees and cursor
                // state there.
                if (!posted) accessibleClick();
                else Log.i("QuietPointer", "Tap delivered");
            });
        });
    }

    /**
     * Clicks the node under the cursor. If no node accepts the click, a 100 ms tap gesture is
     * dispatched at the cursor instead.
     */
    private void accessibleClick() {
        AccessibilityNodeInfo root = appRoot();
        AccessibilityNodeInfo target = clickTarget(root);
        if (root != null) root.recycle();
        boolean clicked = false;
        if (target != null) {
            clicked = target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            target.recycle();
        }
        if (!clicked) gesture(x, y, x, y, 100);
    }

    /**
     * Finds the deepest visible node under the cursor that supports forward or backward scrolling.
     * Children are searched in order, and the result is a copy the caller must recycle.
     */
    private AccessibilityNodeInfo scrollTarget(AccessibilityNodeInfo node, boolean down) {
        if (node == null) return null;
        int action = down ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (!node.isVisibleToUser() || !bounds.contains((int) x, (int) y)) return null;
        for (int child = 0; child < node.getChildCount(); child++) {
            AccessibilityNodeInfo descendant = node.getChild(child);
            AccessibilityNodeInfo target = scrollTarget(descendant, down);
            if (descendant != null) descendant.recycle();
            if (target != null) return target;
        }
        return supports(node, action) ? AccessibilityNodeInfo.obtain(node) : null;
    }

    /**
     * Swipes opposite to the key: LEFT drags rightward by 38% of the width, and UP drags downward
     * by 42% of the height. The socket is tried first, with a 300 ms dispatched gesture as the
     * fallback.
     */
    private void pan(int key) {
        float dx = key == KeyEvent.KEYCODE_DPAD_LEFT ? width * 0.38f : key == KeyEvent.KEYCODE_DPAD_RIGHT ? -width * 0.38f : 0;
        float dy = key == KeyEvent.KEYCODE_DPAD_UP ? height * 0.42f : key == KeyEvent.KEYCODE_DPAD_DOWN ? -height * 0.42f : 0;
        // The start point is kept clear of the screen edges and the end point within tighter
        // margins. With width 1920 and x = 1500, LEFT runs from 1500 to min(1896, 2229.6) = 1896.
        float sourceX = Math.max(48, Math.min(width - 48, x));
        float sourceY = Math.max(80, Math.min(height - 110, y));
        float targetX = Math.max(24, Math.min(width - 24, sourceX + dx));
        float targetY = Math.max(50, Math.min(height - 90, sourceY + dy));
        // A drag shorter than 60 px is not sent, and the user is told to move the cursor in. At
        // width 1920, a cursor at x = 1900 with LEFT clamps to 1872 and ends at 1896, only 24 px.
        if (Math.abs(targetX - sourceX) + Math.abs(targetY - sourceY) < 60) {
            Toast.makeText(this, "Move cursor inside the area first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the cursor for 550 ms so it is not drawn over the swipe.
        gestureUntil = SystemClock.uptimeMillis() + 550;
        remove();
        int startX = (int) sourceX;
        int startY = (int) sourceY;
        int endX = (int) targetX;
        int endY = (int) targetY;
        pointerIO.execute(() -> {
            boolean delivered = false;
            try (Socket bridge = new Socket()) {
                bridge.connect(new InetSocketAddress("127.0.0.1", 45639), 600);
                bridge.setSoTimeout(1800);
                String pointerKey = getSharedPreferences("quiet", MODE_PRIVATE).getString("pointer_key", "");
                bridge.getOutputStream().write((pointerKey + " SWIPE " + startX + " " + startY + " " + endX + " " + endY + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                bridge.getOutputStream().flush();
                BufferedReader reply = new BufferedReader(new InputStreamReader(bridge.getInputStream()));
                // The reply is checked like a tap, so only an exact "OK" line skips the gesture
                // fallback.
                delivered = "OK".equals(reply.readLine());
            } catch (Exception ignored) { }
            boolean posted = delivered;
            handler.post(() -> {
                if (!posted) gesture(startX, startY, endX, endY, 300);
            });
        });
    }

    /**
     * In the music package, paging is always a vertical swipe. Elsewhere it uses the scroll action
     * of the scrollable node under the cursor, and swipes only when that fails.
     */
    private void scrollPage(boolean down) {
        if (current.equals("com.apple.android.music")) {
            pan(down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
            return;
        }
        AccessibilityNodeInfo root = appRoot();
        AccessibilityNodeInfo target = scrollTarget(root, down);
        if (root != null) root.recycle();
        boolean scrolled = false;
        if (target != null) {
            scrolled = target.performAction(down ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            target.recycle();
        }
        if (!scrolled) pan(down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
    }

    /**
     * Dispatches a single-stroke gesture lasting time ms, 50 ms after the cursor has been removed.
     * A rejected or cancelled gesture is only logged.
     */
    private void gesture(float fromX, float fromY, float toX, float toY, long time) {
        // The hide window covers the stroke plus 200 ms, so the monitor does not redraw the cursor
        // halfway through.
        gestureUntil = SystemClock.uptimeMillis() + time + 200;
        remove();
        handler.postDelayed(() -> {
            Path path = new Path();
            path.moveTo(fromX, fromY);
            // When start and end are equal, the path has no segment and the stroke acts as a tap.
            if (fromX != toX || fromY != toY) path.lineTo(toX, toY);
            boolean accepted = dispatchGesture(new GestureDescription.Builder()
                    .addStroke(new GestureDescription.StrokeDescription(path, 0, time)).build(),
                    new GestureResultCallback() {
                        @Override public void onCancelled(GestureDescription gestureDescription) {
                            Log.e("QuietRemote", "Pointer gesture cancelled");
                        }
                    }, handler);
            if (!accepted) Log.e("QuietRemote", "Pointer gesture rejected");
        }, 50);
    }

    /**
     * Creates or moves the 48x48 cursor overlay centred on x and y, unless a gesture hide window
     * is active.
     */
    private void show() {
        if (SystemClock.uptimeMillis() < gestureUntil) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The display size is reread on each call, so edge limits follow resolution changes.
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Clamping keeps the centre at least 8 px inside the display. This is the only place x and
        // y are bounded.
        x = Math.max(8, Math.min(width - 8, x));
        y = Math.max(8, Math.min(height - 8, y));
        if (cursor == null) {
            cursor = new View(this) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas canvas) {
                    float cx = getWidth() / 2f, cy = getHeight() / 2f;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xE6E5E5EA);
                    paint.setShadowLayer(3, 0, 1.5f, 0x99000000);
                    canvas.drawCircle(cx, cy, 10.5f, paint);
                    paint.clearShadowLayer();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.2f);
                    paint.setColor(0x99000000);
                    canvas.drawCircle(cx, cy, 10.5f, paint);
                }
            };
            // Software rendering is needed for the shadow layer drawn in onDraw.
            cursor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The overlay can neither be touched nor focused, so taps and key focus reach the app
            // underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(48, 48,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Subtracting half the 48 px size puts the circle's centre at the cursor point.
            params.x = (int) x - 24;
            params.y = (int) y - 24;
            wm.addView(cursor, params);
        } else {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) cursor.getLayoutParams();
            params.x = (int) x - 24;
            params.y = (int) y - 24;
            wm.updateViewLayout(cursor, params);
            cursor.invalidate();
        }
    }

    /**
     * Detaches the overlay if it is attached. It is safe to call repeatedly because the field is
     * cleared.
     */
    private void remove() {
        if (cursor != null) {
            wm.removeView(cursor);
            cursor = null;
        }
    }

    /**
     * Stops any volume repeat and hides the cursor when the system interrupts feedback.
     */
    @Override public void onInterrupt() {
        volumeHeld = 0;
        handler.removeCallbacks(volumeRepeat);
        remove();
    }

    /**
     * Stops queued socket jobs and every pending handler task before detaching the overlay, so no
     * later task can reach the destroyed service.
     */
    @Override public void onDestroy() {
        pointerIO.shutdownNow();
        // Clears the shared reference only if it still points here, leaving a newer connected
        // instance untouched.
        if (active == this) active = null;
        handler.removeCallbacksAndMessages(null);
        remove();
        super.onDestroy();
    }
}
