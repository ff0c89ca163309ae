package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        assertTrue(screen.matches("(?s).*\n\\d\\d:\\d\\d\n.*"));
        assertTrue(screen.matches("(?s).*\n(Have a quiet night|Good morning|Have a good day|Have a calm evening)\\.\n.*"));
        assertFalse("no Russian in\n" + screen, screen.matches("(?s).*[А-Яа-яЁё].*"));
    }

    @Test public void ps3TileOpensTheBoundInputOrElseThePs3Settings() {
        android.app.Application context = RuntimeEnvironment.getApplication();
        PS3Link.open(context);
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals("local.quiettv.PS3_SETTINGS", settings.getAction());
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        PS3Link.bind(context, "hdmi2");
        PS3Link.open(context);
        Intent input = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, input.getAction());
        assertEquals(android.media.tv.TvContract.buildChannelUriForPassthroughInput("hdmi2"), input.getData());
    }

    @Test public void dismissAllClosesOnlyThatActivitysDialogs() {
        MainActivity first = Tv.home(), second = Tv.home();
        AlertDialog a = new QuietDialog.Builder(first).setTitle("a").show(), b = new QuietDialog.Builder(first).setTitle("b").show();
        AlertDialog other = new QuietDialog.Builder(second).setTitle("c").show();
        QuietDialog.dismissAll(first);
        assertFalse(a.isShowing()); assertFalse(b.isShowing()); assertTrue(other.isShowing());
    }
}
