/*
 * Tests the launcher's routes from home-screen controls to other activities, dialogs and saved
 * preferences. Each test first seeds preferences, calls Tv.install or registers settings
 * activities, and then opens the home activity. It then presses a control and checks the next
 * activity started on the application, the newest dialog, a toast or stored values. settingsApp
 * adds exported activities with matching intent filters to the shadow package manager, so a
 * settings intent resolves only for the actions a test chooses. This lets the tests cover both the
 * resolved paths and the unavailable ones.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowInstrumentation;

import local.rezkaag.RezkaActivity;
import local.stubs.TvInputs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LauncherTest {
    /**
     * Removes and returns the next activity start recorded on the application. Each call uses up
     * one start, and it returns null when nothing is left.
     */
    private static Intent started() { return shadowOf(Tv.app()).getNextStartedActivity(); }

    /** The TV's own settings app, answering these actions. */
    private static void settingsApp(String... actions) {
        for (String action : actions) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = "com.android.tv.settings";
            // The class name reuses the last dotted part of the action, so
            // android.settings.WIFI_SETTINGS gives com.android.tv.settings.WIFI_SETTINGS and each
            // action gets its own component.
            info.name = "com.android.tv.settings." + action.substring(action.lastIndexOf('.') + 1);
            info.exported = true;
            shadowOf(Tv.app().getPackageManager()).addOrUpdateActivity(info);
            IntentFilter filter = new IntentFilter(action);
            // Implicit activity intents carry CATEGORY_DEFAULT, so a filter without it would not
            // match and the route would look unavailable.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(Tv.app().getPackageManager()).addIntentFilterForActivity(new ComponentName(info.packageName, info.name), filter);
        }
    }

    @Test public void tilesFollowTheChosenServicesAndLaunchTheirApps() {
        // Only three services are chosen, so the HDMI tile must be missing until it is picked in
        // the chooser below.
        Tv.prefs().edit().putStringSet("home_services_v2", new HashSet<>(Arrays.asList("youtube", "kick", "rezka")))
                .putBoolean("ps3_tile_added", true).commit();
        // Only this package is registered. The Kick tile has no app to start, so pressing it must
        // show the unavailable toast.
        Tv.install("org.smarttube.stable", "SmartTube");
        MainActivity home = Tv.home();
        View screen = home.getWindow().getDecorView();
        assertFalse(Tv.screen(home).contains("HDMI"));
        Tv.press(screen, "YouTube");
        assertEquals("org.smarttube.stable", started().getComponent().getPackageName());
        Tv.press(screen, "Rezka AG");
        // This tile opens an activity inside the app, so the test compares the class name rather
        // than the package.
        assertEquals(RezkaActivity.class.getName(), started().getComponent().getClassName());
        Tv.press(screen, "Kick");
        assertEquals("Kick app is unavailable. Install or enable it in Google Play.", Tv.toast());

        Tv.press(screen, "Change services");
        AlertDialog chooser = (AlertDialog) Tv.dialog();
        // The test picks item 5 in the multi-choice list. The checks below require only that,
        // after confirming, hdmi is in the saved set and the tile shows on screen.
        shadowOf(chooser).clickOnItem(5);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        assertTrue(Tv.prefs().getStringSet("home_services_v2", null).contains("hdmi"));
        assertTrue(Tv.screen(home).contains("HDMI"));
    }

    @Test public void recentAppsAreListedOpenedRemovedAndCleared() {
        Tv.install("com.example.news", "News Reader");
        Tv.install("com.example.radio", "Radio");
        // Entries are package names joined by pipes. The middle one is the launcher's own package,
        // and the expected list holds only News Reader then Radio, so that entry must be left out.
        Tv.prefs().edit().putString("recent_apps", "com.example.news|local.quiettv|com.example.radio").commit();
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "⇄");
        String shown = Tv.dialogTexts();
        assertTrue(shown, shown.contains("News Reader\nRadio"));
        View card = Tv.find(Tv.dialog().getWindow().getDecorView(), "Radio");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        // Item 1 of the card's menu removes the entry.
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(1);
        // Only one package remains stored, so the launcher's own entry is dropped along with
        // Radio.
        assertEquals("com.example.news", Tv.prefs().getString("recent_apps", ""));
        Tv.pressInDialog("News Reader");
        assertEquals("com.example.news", started().getComponent().getPackageName());
        Tv.press(home.getWindow().getDecorView(), "⇄");
        Tv.pressInDialog("Clear Recent Apps");
        // The default here is null, so the assertion proves clearing stores an empty string rather
        // than removing the key.
        assertEquals("", Tv.prefs().getString("recent_apps", null));
    }

    @Test public void settingsRowsOpenTheirDialogsAndSystemRoutes() {
        new TvInputs().install();
        settingsApp(Settings.ACTION_SETTINGS, Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, Settings.ACTION_HOME_SETTINGS);
        // A LinkedHashMap keeps insertion order, so rows are pressed as listed. A value starting
        // with dialog: gives text the new dialog must show. Any other value gives the expected
        // intent action or, for screens inside the app, the activity class name.
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put("Bluetooth", "dialog:Pair New Device");
        rows.put("Audio Output", Settings.ACTION_SOUND_SETTINGS);
        rows.put("Network & Internet", Settings.ACTION_WIFI_SETTINGS);
        rows.put("AirPlay & Siri", "dialog:AirPlay & HomeKit");
        rows.put("Display & Brightness", "dialog:Auto · outdoor light & weather");
        rows.put("Picture profiles", Settings.ACTION_SETTINGS);
        rows.put("Remote Control", "dialog:Remote & Cursor Access");
        rows.put("Home Screen", "dialog:YouTube · SmartTube");
        rows.put("Music", "dialog:Other Music App");
        rows.put("Health", "dialog:Connect Apple Health");
        rows.put("PlayStation 3", "dialog:Choose HDMI Input");
        rows.put("HDMI", "dialog:The TV didn't share its HDMI list");
        rows.put("Location & Weather", "dialog:Detect using internet");
        rows.put("Software Update", UpdateActivity.class.getName());
        rows.put("Installed Apps", Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        rows.put("Storage", Settings.ACTION_SETTINGS);
        rows.put("System Information", DiagnosticsActivity.class.getName());
        rows.put("Learn Remote Buttons", RemoteLearningActivity.class.getName());
        rows.put("iPhone Remote", "dialog:Pair Remote Only");
        rows.put("Restore Original Launcher", Settings.ACTION_HOME_SETTINGS);
        rows.put("Language", "dialog:English");
        rows.put("Recent Apps", "dialog:Clear Recent Apps");
        rows.put("TV Settings", Settings.ACTION_SETTINGS);
        MainActivity home = Tv.home();
        for (Map.Entry<String, String> row : rows.entrySet()) {
            Tv.press(home.getWindow().getDecorView(), "⚙");
            Dialog settings = Tv.dialog();
            Tv.press(settings.getWindow().getDecorView(), row.getKey());
            // The latest dialog must differ from the settings dialog, which proves a new one
            // opened. Its text must then contain what follows the seven-character dialog: prefix.
            if (row.getValue().startsWith("dialog:")) {
                assertNotSame(row.getKey(), settings, ShadowDialog.getLatestDialog());
                assertTrue(row.getKey(), Tv.dialogTexts().contains(row.getValue().substring(7)));
            } else {
                Intent intent = started();
                // An explicit intent without an action is identified by its class name. Any intent
                // that has an action is identified by that action.
                assertEquals(row.getKey(), row.getValue(), intent.getComponent() != null && intent.getAction() == null
                        ? intent.getComponent().getClassName() : intent.getAction());
            }
            // Every dialog of home is closed before the next row, so each row starts again from
            // the gear button.
            QuietDialog.dismissAll(home);
        }
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("Refresh Briefing");
        assertEquals("Refreshing briefing…", Tv.toast());
    }

    @Test public void systemRoutesFallBackInOrderAndSayWhenNoneResolves() {
        MainActivity home = Tv.home();
        // No settings app is registered yet, so no route resolves and only the toast appears.
        SystemSettingsRoutes.pair(home);
        assertEquals("System settings are unavailable on this device", Tv.toast());
        // With both Bluetooth and general settings available, the Bluetooth action is started, so
        // it is tried before general settings.
        settingsApp(Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_SETTINGS);
        SystemSettingsRoutes.pair(home);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
        // Once the pairing action is added it wins over Bluetooth settings, which makes the order
        // pairing, then Bluetooth, then general settings.
        settingsApp("android.settings.BLUETOOTH_PAIRING_SETTINGS");
        SystemSettingsRoutes.pair(home);
        assertEquals("android.settings.BLUETOOTH_PAIRING_SETTINGS", started().getAction());
    }

    @Test public void languageSwitchRebuildsTheHomeScreen() {
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("Language");
        // Item 1 switches the screen to Russian and item 0 switches it back, as the text checks on
        // the rebuilt screen show.
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(1);
        String russian = Tv.screen(home);
        assertTrue(russian, russian.contains("БЫСТРЫЙ ДОСТУП") && russian.contains("Изменить сервисы"));
        Tv.press(home.getWindow().getDecorView(), "⚙");
        // After the switch the settings row carries its Russian label, so that label is the one
        // pressed.
        Tv.pressInDialog("Язык");
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(0);
        String english = Tv.screen(home);
        assertTrue(english.contains("QUICK ACCESS"));
        assertFalse(english, english.matches("(?s).*[А-Яа-яЁё].*"));
    }

    @Test public void remoteKeysAndGamepadButtonsReachTheLauncher() {
        Tv.install("com.android.chrome", "Chrome");
        Tv.install("org.smarttube.stable", "SmartTube");
        settingsApp(Settings.ACTION_SETTINGS);
        // Out of touch mode, requestFocus can focus the tile. In touch mode, a view that is not
        // focusable in touch mode would refuse it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV has no touch screen
        MainActivity home = Tv.home();
        // Each raw key code is sent only as ACTION_UP, and each mapping is checked by the
        // component or action it starts.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 606));
        assertEquals("com.android.chrome", started().getComponent().getPackageName());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SETTINGS));
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 293));
        assertEquals("org.smarttube.stable", started().getComponent().getPackageName());

        // The label's parent is the tile that takes focus and clicks.
        View tile = (View) Tv.find(home.getWindow().getDecorView(), "YouTube").getParent();
        assertTrue(tile.requestFocus());
        // A down and an up from a gamepad source form one full press. The start is checked only
        // after idle, so it may be posted rather than immediate.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            home.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
                    InputDevice.SOURCE_GAMEPAD));
        Tv.idle();
        assertEquals("org.smarttube.stable", started().getComponent().getPackageName());
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        // A joystick move with X at 1 must take focus off the tile.
        stick.setAxisValue(MotionEvent.AXIS_X, 1f); // the left stick pushed right
        home.getWindow().getCallback().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {stick}, 0, 0, 1, 1, 1, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
        Tv.idle();
        assertFalse(tile.isFocused());
        // Focus must still be within the tile's parent group, so the move did not leave that
        // group.
        assertTrue(((View) tile.getParent()).hasFocus());
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            home.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 1, 0, 0,
                    InputDevice.SOURCE_GAMEPAD));
        // Button B, pressed on the home screen, must finish the home activity.
        assertTrue(home.isFinishing());
    }
}
