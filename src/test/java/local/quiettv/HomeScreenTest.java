/*
 * Checks the home screen's English text and the per-activity dialog tracking in QuietDialog. The
 * first test looks for fixed titles, tile labels and symbols. It also needs a line holding only a
 * two-digit clock, one of four greetings, and no Cyrillic letter at all. The second test shows two
 * dialogs on one home activity and one on another, then requires dismissAll to close only the
 * first activity's pair.
 */
package local.quiettv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class HomeScreenTest {
    @Test public void homeIntentShowsHeaderCardsAndTilesInEnglish() {
        String screen = Tv.screen(Tv.home());
        for (String part : new String[] {"WINNIPEG", "Auto · ", "⚙", "⇄", "WEATHER", "Local Headlines",
                "HEALTH & RECOVERY", "QUICK ACCESS", "YouTube", "Kick", "Chrome", "Rezka AG", "PS3", "HDMI",
                "Music", "Sunrise ", "Sunset "})
            assertTrue(part + " in\n" + screen, screen.contains(part));
        // (?s) lets .* cross newlines, so the clock, as in 21:05, must sit alone on its own line.
        assertTrue(screen.matches("(?s).*\n\\d\\d:\\d\\d\n.*"));
        assertTrue(screen.matches("(?s).*\n(Have a quiet night|Good morning|Have a good day|Have a calm evening)\\.\n.*"));
        // Ё and ё lie outside the А-я range, so they are listed separately to cover the whole
        // Russian alphabet.
        assertFalse("no Russian in\n" + screen, screen.matches("(?s).*[А-Яа-яЁё].*"));
    }

    @Test public void dismissAllClosesOnlyThatActivitysDialogs() {
        MainActivity first = Tv.home(), second = Tv.home();
        AlertDialog a = new QuietDialog.Builder(first).setTitle("a").show(), b = new QuietDialog.Builder(first).setTitle("b").show();
        AlertDialog other = new QuietDialog.Builder(second).setTitle("c").show();
        QuietDialog.dismissAll(first);
        assertFalse(a.isShowing()); assertFalse(b.isShowing()); assertTrue(other.isShowing());
    }
}
