/*
 * Robolectric tests of the home screen's briefing on a TV-sized landscape configuration. They
 * cover the weather and news fetch, the cache and the offline display; saving an internet-detected
 * location; the location dialog's detect, manual edit and time-zone check; and the CONFIGURE
 * intent. Tests that need the network start a local Internet stub rooted in a temporary folder,
 * and the stub is stopped after each test.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import local.stubs.Internet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers give the television layout at 960×540 dp, which the on-screen text checks below
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class BriefingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Internet internet;

    /**
     * The null check covers tests that never start the stub.
     */
    @After public void stop() { if (internet != null) internet.stop(); }

    @Test public void startFetchesCachesAndShowsWeatherAndNewsThenKeepsNewsOffline() throws Exception {
        // The stub answers with this city, coordinates and zone, and serves the two headlines as
        // local news.
        internet = Tv.internet(folder.getRoot(), "Thompson", 55.74, -97.86, "America/Winnipeg",
                "Flood watch lifted for the Red River", "New arena opens in Thompson");
        MainActivity home = Tv.startHome();
        // The fetch is asynchronous; both the news and weather caches must exist in preferences
        // before anything is checked.
        Tv.waitFor(() -> Tv.prefs().contains("news_items") && Tv.prefs().contains("weather_payload"));
        Tv.focus(home); // the internet lookup landed while the window had no focus
        JSONObject weather = new JSONObject(Tv.prefs().getString("weather_payload", ""));
        assertEquals(55.74, weather.getDouble("latitude"), 0);
        // Stored headlines carry two-digit numbering, so the first one is prefixed "01  ".
        assertTrue(Tv.prefs().getString("news", "").contains("01  Flood watch lifted for the Red River"));
        String screen = Tv.screen(home);
        assertTrue(screen, screen.contains("⌖   THOMPSON") && screen.contains("THOMPSON / WEATHER") && screen.contains("Updated "));
        // The shown temperature is the cached current reading rounded to a whole degree, e.g. 21.6
        // shows as "22°".
        assertTrue(screen.contains(Math.round(weather.getJSONObject("current").getDouble("temperature_2m")) + "°"));
        assertTrue(screen.contains("Flood watch lifted for the Red River\nNew arena opens in Thompson"));

        Tv.press(home.getWindow().getDecorView(), "Local Headlines");
        String news = Tv.dialogTexts();
        // In the headlines dialog, each headline is followed by its "Read in Chrome" link line.
        assertTrue(news, news.contains("New arena opens in Thompson\nRead in Chrome  ↗"));

        // With the stub stopped, the refresh cannot reach the network, so the screen must switch
        // to the "Offline · " label and keep the cached headlines.
        internet.stop();
        Tv.dialog().dismiss();
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("Refresh Briefing");
        Tv.waitFor(() -> Tv.screen(home).contains("Offline · "));
        assertTrue(Tv.screen(home).contains("Flood watch lifted for the Red River"));
    }

    @Test public void internetLocationIsSavedAndDropsWeatherOfTheOldPlace() throws Exception {
        internet = Tv.internet(folder.getRoot(), "Brandon", 49.8485, -99.9501, "America/Winnipeg");
        // A stale weather payload with an old timestamp is seeded to show that moving to a new
        // place discards it.
        Tv.prefs().edit().putString("weather_payload", "{}").putLong("weather_updated_at", 1).commit();
        // The assertions follow immediately, so this lookup completes before returning.
        LocationSetup.refreshInternet(Tv.app());
        assertEquals("Brandon", Tv.prefs().getString("location_city", ""));
        assertEquals("49.8485", Tv.prefs().getString("location_latitude", ""));
        assertEquals("-99.9501", Tv.prefs().getString("location_longitude", ""));
        assertEquals("America/Winnipeg", Tv.prefs().getString("location_timezone", ""));
        // Weather cached for the previous place must be gone once the location changes.
        assertFalse(Tv.prefs().contains("weather_payload"));
        // The static city in SunTimes is updated along with the preferences.
        assertEquals("Brandon", SunTimes.city);
    }

    @Test public void locationDialogDetectsThenSavesRefusesABadZoneAndKeepsAManualCity() throws Exception {
        internet = Tv.internet(folder.getRoot(), "The Pas", 53.8251, -101.2541, "America/Winnipeg");
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("Location & Weather");
        Tv.pressInDialog("Detect using internet");
        // Detection is asynchronous; the dialog shows the detected city and waits for Save instead
        // of saving it.
        Tv.waitFor(() -> Tv.dialogTexts().contains("Detected · The Pas · press Save"));
        android.app.AlertDialog dialog = (android.app.AlertDialog) Tv.dialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        assertEquals("The Pas", Tv.prefs().getString("location_city", ""));
        assertEquals("53.8251", Tv.prefs().getString("location_latitude", ""));
        assertTrue(Tv.screen(home).contains("THE PAS"));

        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("Location & Weather");
        android.app.AlertDialog second = (android.app.AlertDialog) Tv.dialog();
        Tv.pressInDialog("Edit location manually");
        EditText zone = field(second, "Time zone");
        // "Mars/Olympus" is not an IANA zone, so saving must be refused.
        zone.setText("Mars/Olympus");
        second.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        // A refused save keeps the dialog open with the error text and leaves the stored zone
        // unchanged.
        assertTrue(second.isShowing());
        assertTrue(Tv.texts(second.getWindow().getDecorView()).contains("Check coordinates and IANA time zone"));
        assertEquals("America/Winnipeg", Tv.prefs().getString("location_timezone", ""));

        zone.setText("America/Winnipeg");
        field(second, "City").setText("Gimli");
        second.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        // Clearing the last-check time lets refreshInternet look up the location again; the
        // manually entered city must survive that lookup instead of reverting to "The Pas".
        Tv.prefs().edit().putLong("location_ip_checked", 0).commit(); // a day later
        LocationSetup.refreshInternet(Tv.app());
        assertEquals("Gimli", Tv.prefs().getString("location_city", ""));
    }

    /**
     * Finds the edit field whose content description equals the hint among the dialog's touchable
     * views; returns null when none matches.
     */
    private static EditText field(android.app.AlertDialog dialog, String hint) {
        for (android.view.View view : dialog.getWindow().getDecorView().getTouchables())
            if (view instanceof EditText && hint.contentEquals(view.getContentDescription())) return (EditText) view;
        return null;
    }

    @Test public void configureIntentAppliesAValidSetupAndRejectsABadOne() {
        MainActivity home = Tv.home();
        // A complete, valid configuration takes effect at once: preferences, the SunTimes zone and
        // the on-screen city all change.
        home.onNewIntent(new Intent("local.quiettv.CONFIGURE").putExtra("configuration",
                "{\"timezone\":\"America/Regina\",\"city\":\"Regina\",\"latitude\":50.45,\"longitude\":-104.61,\"language\":\"en\"}"));
        assertEquals("Regina", Tv.prefs().getString("location_city", ""));
        assertEquals("America/Regina", SunTimes.ZONE.getId());
        assertTrue(Tv.screen(home).contains("REGINA"));
        // Truncated JSON is rejected with a toast.
        home.onNewIntent(new Intent("local.quiettv.CONFIGURE").putExtra("configuration", "{\"timezone\":"));
        assertEquals("Setup configuration rejected", Tv.toast());
        // Latitude 95 is outside −90 to 90, so the whole setup is refused and the earlier city and
        // coordinates remain.
        home.onNewIntent(new Intent("local.quiettv.CONFIGURE").putExtra("configuration",
                "{\"timezone\":\"America/Regina\",\"latitude\":95,\"longitude\":0}"));
        assertEquals("Regina", Tv.prefs().getString("location_city", ""));
        assertNotEquals("95.0", Tv.prefs().getString("location_latitude", ""));
    }
}
