package local.quiettv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import local.stubs.AndroidKeyStore;
import local.stubs.Internet;
import local.stubs.TvInputs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: Robolectric plays the TV with the stand-ins running, starts the launcher (or -Dscreen=…), presses
 * what -Dpress names (texts separated by |), prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        String screen = System.getProperty("screen", "HOME");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Class<? extends Activity> type = MainActivity.class;
        // Any other name is taken as an intent action for MainActivity, so
        // -Dscreen=local.quiettv.PS3_SETTINGS starts the launcher with that action in place of
        // HOME.
        if (screen.equals("UPDATE")) type = UpdateActivity.class;
        else if (screen.equals("LEARNING")) type = RemoteLearningActivity.class;
        else if (screen.equals("REZKA")) type = local.rezkaag.RezkaActivity.class;
        else if (!screen.equals("HOME")) intent = new Intent(screen);
        AndroidKeyStore.install();
        Internet internet = new Internet(new File("stubs/internet")).start();
        new TvInputs().hdmi(1, "HDMI 1", true).hdmi(2, "HDMI 2", false).hdmi(3, "HDMI 3", true).install();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true); // the TV's screen is in front
        settle(activity);
        // Only one hop is followed, and only into this package; a launch of another app leaves the
        // first screen in place.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("local.quiettv")) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(activity);
        }
        // split takes a regex, hence the escaped bar; -Dpress=A|B presses A then B, and an unset
        // property gives one empty string, which is skipped below.
        for (String words : System.getProperty("press", "").split("\\|")) {
            if (words.isEmpty()) continue;
            // The latest dialog may already be dismissed, so it takes the press only while it is
            // showing.
            Dialog shown = ShadowDialog.getLatestDialog();
            Tv.press(shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView(), words);
            settle(activity);
        }
        View view = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a dialog up, the activity's texts come first, then the marker, then the dialog's,
        // and only the dialog's window is drawn.
        if (dialog != null && dialog.isShowing()) {
            System.out.println(Tv.texts(view) + "\n--- dialog ---");
            view = dialog.getWindow().getDecorView();
        }
        System.out.println(Tv.texts(view));
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 540);
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        // PNG is lossless, so the quality of 100 is ignored; target/ must already exist or the
        // stream fails to open.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen written to " + png.getAbsolutePath());
        internet.stop();
    }

    // Lets the screen's background work (briefing, diagnostics) finish, as the TV's main loop would.
    static void settle(Activity activity) throws InterruptedException {
        // Runs for a fixed four seconds rather than until the queue is empty: idle() runs only
        // what is queued now, so repeating it every 100 ms picks up what background threads post
        // later.
        long until = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }
}
