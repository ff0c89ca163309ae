/*
 * Wraps a window's Window.Callback in a dynamic proxy. Gamepad A, B and Start key events are
 * passed on as D-pad center, Back and Menu. Joystick hat or stick motion becomes repeated
 * directional key taps sent through the window. Every other callback method, and any event left
 * unmapped, goes unchanged to the original callback. The repeat state is cleared when the stick
 * returns to centre, the window loses focus or the controller disappears.
 */
package local.quiettv;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Wraps a window's callback and translates common gamepad buttons and sticks into the
 * D-pad/OK key events the Quiet TV interface already understands. */
public final class GamepadInput implements InvocationHandler {
    private final Window window;
    private final Window.Callback original;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Device of the last stick motion; the repeat loop stops once InputDevice no longer reports
     * it.
     */
    private int controllerId = -1;
    /**
     * Keycode currently being repeated, or 0 when the stick is neutral.
     */
    private int direction;
    private final Runnable repeat = new Runnable() {
        @Override public void run() {
            if (direction == 0 || !window.getDecorView().hasWindowFocus() || InputDevice.getDevice(controllerId) == null) { stop(); return; }
            tap(direction); handler.postDelayed(this, 140);
        }
    };

    private GamepadInput(Window window) { this.window = window; this.original = window.getCallback(); }

    public static void attach(Window window) {
        // A callback that is already a proxy class is left alone, so attaching twice does not
        // stack wrappers.
        if (window == null || Proxy.isProxyClass(window.getCallback().getClass())) return;
        GamepadInput input = new GamepadInput(window);
        window.setCallback((Window.Callback)Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
            new Class[] { Window.Callback.class }, input));
    }

    public static int mappedKey(int keycode) {
        if (keycode == KeyEvent.KEYCODE_BUTTON_A) return KeyEvent.KEYCODE_DPAD_CENTER;
        if (keycode == KeyEvent.KEYCODE_BUTTON_B) return KeyEvent.KEYCODE_BACK;
        if (keycode == KeyEvent.KEYCODE_BUTTON_START) return KeyEvent.KEYCODE_MENU;
        return keycode;
    }

    /**
     * The larger axis must reach 0.55, and the dominant axis picks the direction. For example,
     * (0.8, −0.3) gives RIGHT and (0.3, 0.4) gives 0; on a tie the vertical direction wins, so
     * (−0.6, 0.6) gives DOWN.
     */
    public static int axisDirection(float x, float y) {
        float strength = Math.max(Math.abs(x), Math.abs(y));
        if (strength < 0.55f) return 0;
        if (Math.abs(x) > Math.abs(y)) return x < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        return y < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
    }

    // Through the window's input pipeline, which moves focus for arrow keys as it does for the D-pad.
    private void tap(int keyCode) {
        long down = SystemClock.uptimeMillis();
        window.injectInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        // The up event reuses the down time, so the pair reads as one press.
        window.injectInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
    }
    private void stop() { direction = 0; handler.removeCallbacks(repeat); }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("onWindowFocusChanged") && Boolean.FALSE.equals(args[0])) stop();
        if (name.equals("dispatchKeyEvent")) {
            KeyEvent event = (KeyEvent)args[0];
            if (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
                int mapped = mappedKey(event.getKeyCode());
                // The mapped copy keeps timing, repeat count and device but carries a keyboard
                // source. It goes straight to the original callback, so it does not pass through
                // this proxy again.
                if (mapped != event.getKeyCode()) return original.dispatchKeyEvent(new KeyEvent(
                    event.getDownTime(), event.getEventTime(), event.getAction(), mapped, event.getRepeatCount(),
                    event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), InputDevice.SOURCE_KEYBOARD));
            }
        }
        if (name.equals("dispatchGenericMotionEvent")) {
            MotionEvent event = (MotionEvent)args[0];
            if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float x = event.getAxisValue(MotionEvent.AXIS_HAT_X), y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                // The hat axes take priority; the analog stick is read only when the hat is below
                // the threshold.
                if (Math.max(Math.abs(x), Math.abs(y)) < 0.55f) { x = event.getAxisValue(MotionEvent.AXIS_X); y = event.getAxisValue(MotionEvent.AXIS_Y); }
                int next = axisDirection(x, y); controllerId = event.getDeviceId();
                // Taps occur only when the direction changes: the first tap is immediate, repeats
                // start after 360 ms and then come every 140 ms.
                if (next != direction) { stop(); direction = next; if (next != 0) { tap(next); handler.postDelayed(repeat, 360); } }
                // Joystick move events are consumed even when neutral, so the original callback
                // never sees them.
                return true;
            }
        }
        // Unwraps the reflective exception, so callers see what the original callback threw.
        try { return method.invoke(original, args); } catch (InvocationTargetException e) { throw e.getCause(); }
    }
}
