/*
 * Drives the remote-learning screen under Robolectric in a television-sized landscape
 * configuration. Learned keys arrive as EVENT broadcasts, and the tests check that each one is
 * shown, kept in remote_profile, mappable to an action in remote_mappings, exported to and
 * imported from a JSON document, and wiped by reset. chooseDocument plays the system picker, so
 * each export or import press must be followed by it before any result is read. Imports that map a
 * protected key or name an unknown action are refused without writing mappings.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class RemoteLearningTest {
    /**
     * Only a URI: before each export or import the content resolver shadow is told which stream
     * stands behind it.
     */
    private static final Uri DOCUMENT = Uri.parse("content://documents/remote-profile.json");

    /** Plays the document picker: the user chooses DOCUMENT for the request the screen just made. */
    private static void chooseDocument(RemoteLearningActivity screen, String action) {
        // Takes the for-result request the last press queued and checks its action, so an export
        // is never answered as an open request or the reverse.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Returns RESULT_OK with DOCUMENT as data; the tests read the written or imported values
        // right after this call.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
    }

    @Test public void keysAreShownKeptMappedExportedImportedAndReset() throws Exception {
        RemoteLearningActivity screen = Robolectric.buildActivity(RemoteLearningActivity.class).setup().get();
        // Opening the screen arms learning: learn_until holds a wall-clock time in milliseconds
        // that is still in the future.
        assertTrue(Tv.prefs().getLong("learn_until", 0) > System.currentTimeMillis());
        // The remote service broadcasts what it learns; a key pressed here is recorded the same way.
        screen.sendBroadcast(new Intent(RemoteLearningActivity.EVENT).setPackage("local.quiettv")
                .putExtra("code", KeyEvent.KEYCODE_DPAD_UP).putExtra("scan", 103).putExtra("device", "remote-1"));
        Tv.idle();
        // The broadcast's keycode 19 (DPAD_UP), its scan code and its device are shown together
        // with the key the profile expects next, here Up.
        assertTrue(Tv.screen(screen).contains("keycode=19   scancode=103\nremote=remote-1\nExpected: Up"));
        // The profile is a JSON object keyed by expected key name, each entry holding the keycode
        // that was received for it.
        assertEquals(19, new JSONObject(Tv.prefs().getString("remote_profile", "")).getJSONObject("Up").getInt("code"));

        // DPAD_UP was the last key received, so mapping is refused: navigation and volume keys
        // stay with Android.
        Tv.press(screen.getWindow().getDecorView(), "Map last extra button");
        assertEquals("Navigation and volume keys use Android controls", Tv.toast());
        screen.sendBroadcast(new Intent(RemoteLearningActivity.EVENT).setPackage("local.quiettv")
                .putExtra("code", KeyEvent.KEYCODE_PROG_RED).putExtra("scan", 398).putExtra("device", "remote-1"));
        Tv.idle();
        Tv.press(screen.getWindow().getDecorView(), "Map last extra button");
        // Now PROG_RED is the last key, and item 10 of the action list is the one stored as
        // diagnostics.
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(10);
        // Mapping keys read device:keycode:scancode, so remote-1 with PROG_RED (183) and scan 398
        // gives remote-1:183:398.
        assertEquals("diagnostics", new JSONObject(Tv.prefs().getString("remote_mappings", "")).getString("remote-1:183:398"));

        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // Whatever the screen writes to DOCUMENT lands in this buffer, so the bundle can be parsed
        // once the picker has answered.
        shadowOf(screen.getContentResolver()).registerOutputStream(DOCUMENT, exported);
        Tv.press(screen.getWindow().getDecorView(), "Export profile");
        chooseDocument(screen, Intent.ACTION_CREATE_DOCUMENT);
        // The bundle nests the mappings under mappings, and it is kept to feed the import below.
        JSONObject bundle = new JSONObject(exported.toString("UTF-8"));
        assertEquals("diagnostics", bundle.getJSONObject("mappings").getString("remote-1:183:398"));

        // Reset removes both keys outright instead of leaving empty values.
        Tv.press(screen.getWindow().getDecorView(), "Reset mappings");
        assertFalse(Tv.prefs().contains("remote_mappings"));
        assertFalse(Tv.prefs().contains("remote_profile"));

        // The exported bundle is served back as the document, so import has to rebuild both keys
        // from it alone.
        shadowOf(screen.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(bundle.toString().getBytes(StandardCharsets.UTF_8)));
        Tv.press(screen.getWindow().getDecorView(), "Import profile");
        chooseDocument(screen, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("diagnostics", new JSONObject(Tv.prefs().getString("remote_mappings", "")).getString("remote-1:183:398"));
        assertTrue(Tv.prefs().getString("remote_profile", "").contains("remote-1"));
    }

    @Test public void importRefusesProtectedKeysAndUnknownActions() throws Exception {
        RemoteLearningActivity screen = Robolectric.buildActivity(RemoteLearningActivity.class).setup().get();
        // Each bundle holds one bad mapping: the first binds keycode 3 (HOME), a protected key,
        // and the second names format, which is not a known action.
        for (String mappings : new String[] {"{\"remote-1:3:102\":\"rezka\"}", "{\"remote-1:183:398\":\"format\"}"}) {
            shadowOf(screen.getContentResolver()).registerInputStream(DOCUMENT, new ByteArrayInputStream(
                    ("{\"version\":1,\"profile\":{},\"mappings\":" + mappings + "}").getBytes(StandardCharsets.UTF_8)));
            Tv.press(screen.getWindow().getDecorView(), "Import profile");
            chooseDocument(screen, Intent.ACTION_OPEN_DOCUMENT);
            // Both refusals give the same toast and leave remote_mappings absent, so a rejected
            // bundle writes nothing at all.
            assertEquals("Invalid profile or unavailable document provider", Tv.toast());
            assertFalse(Tv.prefs().contains("remote_mappings"));
        }
    }
}
