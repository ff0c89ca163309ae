/*
 * Tests the dimmer through the brightness dialog, a raw key, the service notification's action,
 * and auto mode driven by a fetched forecast. After each step the tests read the preferences mode,
 * brightness_level, dim_percent and auto_resume_at. DimService.effectivePercent is the reference
 * value for the overlay's alpha. overlay() searches the views held by Robolectric's window manager
 * and returns the first child of a group that has exactly two children, or null if there is none.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import local.stubs.Internet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LightTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Internet internet;

    /**
     * Overlay permission is granted before each test so the service may add overlay windows.
     */
    @Before public void overlayAllowed() { ShadowSettings.setCanDrawOverlays(true); }

    /**
     * internet is set only by the forecast test, hence the null check.
     */
    @After public void stop() { if (internet != null) internet.stop(); }

    private static View overlay() {
        WindowManager wm = (WindowManager) Tv.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        // A child count of exactly two is what tells the overlay apart from the other windows
        // held.
        for (View view : views) if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 2) return ((ViewGroup) view).getChildAt(0);
        return null;
    }

    @Test public void brightnessDialogSetsLevelAndModeAndTheOverlayFollows() {
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "Auto · ");
        View form = Tv.dialog().getWindow().getDecorView();
        SeekBar slider = Tv.first(form, SeekBar.class);
        // From 30, one DPAD_RIGHT press sets the level to 31 and mode 2. dim_percent becomes
        // Math.round(69 * 0.98f), which is Math.round(67.62), giving 68.
        slider.setProgress(30);
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, Tv.prefs().getInt("mode", 0));
        assertEquals(31, Tv.prefs().getInt("brightness_level", 0));
        assertEquals(Math.round(69 * 0.98f), Tv.prefs().getInt("dim_percent", 0));
        assertTrue(Tv.screen(home).contains("Brightness · 31%"));

        Robolectric.buildService(DimService.class).create();
        // The service created here must attach the overlay with alpha equal to effectivePercent
        // divided by 100.
        assertEquals(DimService.effectivePercent(Tv.prefs(), Instant.now()) / 100f, overlay().getAlpha(), 0.001);

        // Checking the switch stores mode 0, and the brightness line returns to its Auto label.
        Tv.first(form, Switch.class).setChecked(true);
        assertEquals(0, Tv.prefs().getInt("mode", 2));
        assertTrue(Tv.screen(home).contains("Auto · "));
    }

    @Test public void key607StepsTheLevelAndResumesAutoLater() {
        MainActivity home = Tv.home();
        // Each press of key 607 sets mode 2 and steps the level: first 0, then 10, and from 100
        // back to 0. auto_resume_at must be the next sun transition, within one minute.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 607));
        assertEquals(2, Tv.prefs().getInt("mode", 0));
        assertEquals(0, Tv.prefs().getInt("brightness_level", -1));
        assertEquals(SunTimes.nextTransition(Instant.now()).toEpochMilli(), Tv.prefs().getLong("auto_resume_at", 0), 60000);
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 607));
        assertEquals(10, Tv.prefs().getInt("brightness_level", -1));
        Tv.prefs().edit().putInt("brightness_level", 100).commit();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 607));
        assertEquals(0, Tv.prefs().getInt("brightness_level", -1));
    }

    @Test public void notificationDayActionTurnsTheDimmerToDay() throws Exception {
        // Creating the service posts a foreground notification. Sending its first action starts
        // the service with action DAY, and the test passes that intent to onStartCommand itself.
        DimService service = Robolectric.buildService(DimService.class).create().get();
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Make brighter", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        Intent day = shadowOf(Tv.app()).getNextStartedService();
        assertEquals("DAY", day.getAction());
        service.onStartCommand(day, 0, 2);
        assertEquals(1, Tv.prefs().getInt("mode", 0));
        // After DAY, mode 1 is stored and no overlay is left attached.
        assertTrue(overlay() == null);
    }

    @Test public void autoModeFetchesTheForecastAndDimsByItsCloudCover() throws Exception {
        // A place where it is now midday, so daylight and cloud cover set the level.
        int offset = Math.floorMod(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // Etc/GMT zone names reverse the sign, so an offset of +9 becomes Etc/GMT-9.
        String zone = offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
        // Longitude is the offset times 15 degrees, one hour of solar time per 15 degrees.
        internet = Tv.internet(folder.getRoot(), "Noon", 5.0, offset * 15.0, zone);
        Tv.prefs().edit().putString("location_city", "Noon").putString("location_latitude", "5.0")
                .putString("location_longitude", String.valueOf(offset * 15.0)).putString("location_timezone", zone)
                .putLong("location_ip_checked", System.currentTimeMillis()).commit();
        Robolectric.buildService(DimService.class).create();
        Tv.waitFor(() -> Tv.prefs().contains("weather_payload"));
        double cloud = new JSONObject(Tv.prefs().getString("weather_payload", "")).getJSONObject("current").getDouble("cloud_cover");
        assertTrue(cloud > 0);
        int percent = DimService.effectivePercent(Tv.prefs(), Instant.now());
        // The level must depend on cloud cover. It equals outdoorDim with the fetched cloud value
        // and differs from the result with zero cloud.
        assertEquals(SunTimes.outdoorDim(Instant.now(), cloud, 88), percent);
        assertFalse(percent == SunTimes.outdoorDim(Instant.now(), 0, 88));
        Tv.waitFor(() -> overlay() != null);
        assertEquals(percent / 100f, overlay().getAlpha(), 0.02);
    }
}
