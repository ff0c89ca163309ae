/*
 * Drives the diagnostics screen from start to export. A DIAGNOSTICS intent sent to the home
 * activity makes it start DiagnosticsActivity, and the test builds that activity from the exact
 * intent it started. Once the VIDEO PLAYBACK heading appears, the test checks the other section
 * titles and the device model. It then links a document URI to an in-memory stream and answers the
 * create-document request with that URI. Finally it compares the exported JSON with Build.MODEL
 * and with what DiagnosticsActivity.collect returns.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class DiagnosticsTest {
    @Test public void screenFillsFromCollectAndExportsTheReport() throws Exception {
        MainActivity home = Tv.home();
        home.onNewIntent(new Intent("DIAGNOSTICS"));
        Intent open = shadowOf(home).getNextStartedActivity();
        DiagnosticsActivity screen = Robolectric.buildActivity(DiagnosticsActivity.class, open).setup().get();
        // The screen is read only after this heading appears, so the checks below do not run
        // against a screen that is still being filled.
        Tv.waitFor(() -> Tv.screen(screen).contains("VIDEO PLAYBACK"));
        String shown = Tv.screen(screen);
        for (String part : new String[] {"DEVICE", "SOFTWARE", "MEMORY & STORAGE", "DISPLAY", "H.264 / AVC", Build.MODEL})
            assertTrue(part + " in\n" + shown, shown.contains(part));

        Uri document = Uri.parse("content://documents/QuietTV-diagnostics.json");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The stream is registered before the button is pressed, so anything the activity writes
        // to this URI lands in exported.
        shadowOf(screen.getContentResolver()).registerOutputStream(document, exported);
        Tv.press(screen.getWindow().getDecorView(), "Export Report");
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // The result is sent back with RESULT_OK and the document URI, and the JSON is parsed
        // right after this call returns, so the write must be done by then.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        JSONObject report = new JSONObject(exported.toString("UTF-8"));
        assertEquals(Build.MODEL, report.getString("model"));
        // api is compared with a fresh collect call rather than a constant, so the check holds on
        // any SDK level the runner uses.
        assertEquals(DiagnosticsActivity.collect(screen).getInt("api"), report.getInt("api"));
    }
}
