/*
 * Exercises the remote accessibility service under Robolectric with the AccessibilityHost shadow,
 * which holds the windows, the gesture permission and the gestures dispatched. connect builds one
 * focused application window whose root holds a single clickable button in the bottom-right corner
 * and then calls onServiceConnected, so it must come before any key or accessibility event. Key
 * events go straight to onKeyEvent with chosen event and down times; the tests then read started
 * activities, broadcasts, the cursor overlay's layout params or recorded gestures. run advances
 * the main looper while also sleeping for real, so work that waits on real time can finish.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.time.Duration;
import java.util.List;

import local.stubs.AccessibilityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = AccessibilityHost.class)
public class RemoteServiceTest {
    /**
     * Set by connect so a test can read which actions the service performed on the button node.
     */
    private AccessibilityNodeInfo button;

    /** Connects the remote service with the given app in front: one window whose page holds one small button. */
    private RemoteService connect(String foreground) {
        RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(foreground);
        // The root covers the whole 960 by 540 screen and the button its last 60 by 40 pixels;
        // both are marked visible to the user.
        root.setBoundsInScreen(new Rect(0, 0, 960, 540));
        root.setVisibleToUser(true);
        button = AccessibilityNodeInfo.obtain();
        button.setPackageName(foreground);
        button.setBoundsInScreen(new Rect(900, 500, 960, 540));
        button.setVisibleToUser(true);
        button.setClickable(true);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(button);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setRoot(root);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setFocused(true);
        // The single window and the gesture permission are set on the host before
        // onServiceConnected runs, so both are in place when it does.
        host(service).setWindows(List.of(window));
        host(service).setCanDispatchGestures(true);
        service.onServiceConnected();
        return service;
    }

    /**
     * The shadow attached to the service, through which windows and gestures are set and read.
     */
    private static AccessibilityHost host(RemoteService service) { return (AccessibilityHost) Shadow.extract(service); }

    /**
     * KeyEvent takes the down time first and the event time second, with a repeat count of 0.
     */
    private static KeyEvent key(int action, int code, long at, long down) { return new KeyEvent(down, at, action, code, 0); }

    /**
     * Pops the next activity the application was asked to start, or null when none is queued.
     */
    private static Intent started() { return shadowOf(Tv.app()).getNextStartedActivity(); }

    /**
     * Advances the main looper in 50 ms steps with a real 20 ms sleep after each, so run(400)
     * takes eight steps and about 160 ms of wall time.
     */
    private static void run(long millis) { for (long i = 0; i < millis; i += 50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); sleep(); } }

    private static void sleep() { try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); } }

    /**
     * Takes the layout params of the most recently added window view as the cursor overlay, or
     * null when no view is attached.
     */
    private static WindowManager.LayoutParams cursor() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(Tv.app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.isEmpty() ? null : (WindowManager.LayoutParams) views.get(views.size() - 1).getLayoutParams();
    }

    @Test public void connectedServiceTracksAppsAndHandlesHomeMappingsAndLearning() {
        Tv.install("com.example.news", "News Reader");
        RemoteService service = connect("com.example.news");
        // Without FLAG_REQUEST_FILTER_KEY_EVENTS the system would never call onKeyEvent.
        assertTrue((service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
        assertTrue(RemoteService.isConnected());
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.news");
        service.onAccessibilityEvent(event);
        // A window-state change from the front app is recorded in recent_apps.
        assertEquals("com.example.news", Tv.prefs().getString("recent_apps", ""));

        // A HOME press released 200 ms after going down opens MainActivity with ACTION_MAIN.
        service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 1000, 1000));
        service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 1200, 1000));
        Intent home = started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Held for 800 ms, HOME sends SWITCH_APPS instead, so the service tells presses apart by
        // how long they last.
        service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 2000, 2000));
        service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 2800, 2000));
        assertEquals("SWITCH_APPS", started().getAction());

        KeyEvent red = key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, 3000, 3000);
        // The mapping key takes the event's device descriptor, or unknown when the event has no
        // device, and scan code 0 because this event sets none.
        String device = red.getDevice() != null ? red.getDevice().getDescriptor() : "unknown";
        Tv.prefs().edit().putString("remote_mappings", "{\"" + device + ":183:0\":\"diagnostics\"}").commit();
        // A mapped key is consumed, returning true, and starts its action.
        assertTrue(service.onKeyEvent(red));
        assertEquals("DIAGNOSTICS", started().getAction());

        // With learn_until a minute ahead, the same key is broadcast as EVENT with its code and
        // device and not consumed, even though a mapping exists.
        Tv.prefs().edit().putLong("learn_until", System.currentTimeMillis() + 60000).commit();
        assertFalse(service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, 4000, 4000)));
        List<Intent> broadcasts = shadowOf(Tv.app()).getBroadcastIntents();
        Intent learned = broadcasts.get(broadcasts.size() - 1);
        assertEquals(RemoteLearningActivity.EVENT, learned.getAction());
        assertEquals(183, learned.getIntExtra("code", 0));
        assertEquals(device, learned.getStringExtra("device"));
    }

    @Test public void browserCursorMovesWithTheDpadAndOkClicksWhereItStands() {
        RemoteService service = connect("com.android.chrome");
        // With the browser in front, the cursor overlay must be attached after the looper has run.
        run(400);
        WindowManager.LayoutParams start = cursor();
        assertNotNull("cursor shown", start);
        int x = start.x;
        service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 5000, 5000));
        service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 5100, 5000));
        // One left press moves the cursor exactly 24 pixels.
        assertEquals(x - 24, cursor().x);
        for (int i = 0; i < 2; i++) {
            service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 6000, 6000));
            service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 6100, 6000));
        }
        // OK clicks wherever the cursor now stands, which the test expects to be over the button.
        service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 7000, 7000));
        service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 7100, 7000));
        // No privileged tap helper listens on 127.0.0.1:45639 here: the service clicks through accessibility.
        long until = System.currentTimeMillis() + 5000;
        // The click lands later, so the loop keeps running the looper for up to five real seconds
        // until a gesture or a node action is recorded.
        while (host(service).getGesturesDispatched().isEmpty() && Shadow.<ShadowAccessibilityNodeInfo>extract(button).getPerformedActions().isEmpty()
                && System.currentTimeMillis() < until) run(50);
        // Here the click arrives as exactly one ACTION_CLICK on the button node.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), Shadow.<ShadowAccessibilityNodeInfo>extract(button).getPerformedActions());
    }

    @Test public void quickSecondPressInAppleMusicPans() {
        RemoteService service = connect("com.apple.android.music");
        run(400);
        // A first right press is not turned into a gesture.
        service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 5000, 5000));
        service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 5100, 5000));
        assertTrue(host(service).getGesturesDispatched().isEmpty());
        // This press comes 100 ms after the first release, and the test expects that second press
        // to pan.
        service.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 5200, 5200));
        service.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 5250, 5200));
        long until = System.currentTimeMillis() + 5000;
        while (host(service).getGesturesDispatched().isEmpty() && System.currentTimeMillis() < until) run(50);
        // The pan is a dispatched swipe whose first stroke path is longer than 60 pixels.
        Path swipe = host(service).getGesturesDispatched().get(0).description().getStroke(0).getPath();
        assertTrue(new PathMeasure(swipe, false).getLength() > 60);
    }
}
