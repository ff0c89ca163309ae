package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.tv.TvContract;

import local.stubs.TvInputs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvInputsTest {
    private static final String HDMI2 = "com.android.tv.hdmi/.HdmiInputService/HW2";

    /**
     * Each call takes the next queued launch, so the calls must follow the order of the launches.
     */
    private static Intent started() { return shadowOf(Tv.app()).getNextStartedActivity(); }

    @Test public void hdmiDialogListsInputsAndSwitchesToTheChosenOne() throws Exception {
        new TvInputs().hdmi(1, "HDMI 1", false).hdmi(2, "HDMI 2", true).install();
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "HDMI");
        AlertDialog dialog = (AlertDialog) Tv.dialog();
        // Items keep the order they were installed in, HDMI 1 at 0, and only the connected input
        // carries the suffix.
        assertEquals("HDMI 2 · connected", dialog.getListView().getAdapter().getItem(1).toString());
        assertEquals("HDMI 1", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(1);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI2), view.getData());
    }

    @Test public void ps3InputIsChosenThenOpenedByTheTileAndTheRemote() throws Exception {
        new TvInputs().hdmi(1, "HDMI 1", false).hdmi(2, "HDMI 2", true).install();
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "PS3");
        assertEquals("local.quiettv.PS3_SETTINGS", started().getAction());
        // The tile's intent is only recorded, so the test hands it to the launcher itself.
        home.onNewIntent(new Intent("local.quiettv.PS3_SETTINGS"));
        assertTrue(Tv.dialogTexts().contains("No PS3 input linked yet."));
        Tv.pressInDialog("Choose HDMI Input");
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(1);
        // Item 1 is HDMI 2; choosing it links it and shows the toast.
        assertEquals("PS3 → HDMI 2", Tv.toast());
        assertEquals(HDMI2, PS3Link.bound(home));
        assertEquals("PS3 → HDMI 2 · connected", PS3Link.state(home));
        Tv.press(home.getWindow().getDecorView(), "PS3");
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI2), started().getData());
        // The remote's "ps3" command opens the same linked input as the tile.
        LocalCommands.run(home, "ps3");
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI2), started().getData());
    }

    @Test public void withoutInputsBothDialogsSaySo() {
        // With no inputs at all, both the HDMI dialog and the PS3 picker fall back to their
        // explanatory text.
        new TvInputs().install();
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "HDMI");
        assertTrue(Tv.dialogTexts().contains("The TV didn't share its HDMI list with this app."));
        home.onNewIntent(new Intent("local.quiettv.PS3_SETTINGS"));
        Tv.pressInDialog("Choose HDMI Input");
        assertTrue(Tv.dialogTexts().contains("No HDMI inputs are exposed to this app."));
    }
}
