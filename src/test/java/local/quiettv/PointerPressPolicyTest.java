/*
 * Checks the double-press rule of PointerPressPolicy by feeding press and release times by hand:
 * press returns true for a second press of the same key soon after its release, and false for a
 * first press, a slow repeat, another key, a press after reset, or a repeat with no release
 * between.
 */
package local.quiettv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class PointerPressPolicyTest {
    @Test public void onlyAQuickSecondPressOfTheSameKeyPans() {
        PointerPressPolicy presses = new PointerPressPolicy();
        assertFalse(presses.press(KeyEvent.KEYCODE_DPAD_LEFT, 1000));
        presses.release(KeyEvent.KEYCODE_DPAD_LEFT, 1100);
        assertTrue(presses.press(KeyEvent.KEYCODE_DPAD_LEFT, 1300));
        presses.release(KeyEvent.KEYCODE_DPAD_LEFT, 1400);
        // The wait counts from the release at 1400, so one millisecond past DOUBLE_PRESS_MS is
        // already too slow.
        assertFalse("too slow", presses.press(KeyEvent.KEYCODE_DPAD_LEFT, 1400 + PointerPressPolicy.DOUBLE_PRESS_MS + 1));
        presses.release(KeyEvent.KEYCODE_DPAD_LEFT, 2000);
        assertFalse("other key", presses.press(KeyEvent.KEYCODE_DPAD_RIGHT, 2050));
        presses.release(KeyEvent.KEYCODE_DPAD_RIGHT, 2100);
        presses.reset();
        assertFalse("forgotten", presses.press(KeyEvent.KEYCODE_DPAD_RIGHT, 2150));
        // The press at 2150 was never released, so this one 50 ms later still does not count as a
        // second press.
        assertFalse("held, not released", presses.press(KeyEvent.KEYCODE_DPAD_RIGHT, 2200));
    }
}
