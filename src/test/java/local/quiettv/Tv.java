/*
 * Helpers the tests share for driving the app under Robolectric's paused main looper. They start
 * the launcher, walk view trees depth-first to read, find or press text, and fake an installed app
 * or an Internet folder. Each action ends in idle() so that its queued effects show, and waitFor
 * adds real sleeps so the app's own threads can post their results.
 */
package local.quiettv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import local.stubs.Internet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** What the tests use to look at and press the TV's screen. */
final class Tv {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences("quiet", 0); }

    static MainActivity home() {
        MainActivity home = startHome();
        focus(home);
        return home;
    }

    /** The launcher as the HOME intent starts it, before its window has the screen's focus. */
    static MainActivity startHome() {
        // Configured on the application before setup() creates and resumes the activity.
        SunTimes.configure(app());
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
    }

    static void focus(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true); // the TV's screen is in front
        idle();
    }

    /** The texts a person sees: those of the views shown. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden view hides its whole subtree: INVISIBLE and GONE both end the walk, so a
        // TextView inside a GONE layout adds nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Any TextView subclass, Button included, adds one line, in depth-first child order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static String screen(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    /**
     * Runs idle() first so that a dialog shown by queued work exists before the lookup; fails the
     * test if no dialog was ever shown, but may return one that has since been dismissed.
     */
    static Dialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return dialog;
    }

    static String dialogTexts() { return texts(dialog().getWindow().getDecorView()); }

    static TextView find(View view, String text) {
        // Matches by prefix and takes the first hit depth-first, visible or not: find(root,
        // "HDMI") stops at "HDMI 1" when it comes before "HDMI 2".
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T first(View view, Class<T> type) {
        // The view itself counts, so first(root, ViewGroup.class) returns root.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses the nearest clickable view around the text that starts with the given words. */
    static void press(View root, String text) {
        // Climbing from the text to its nearest clickable ancestor lets a label inside a clickable
        // row press the row. When nothing up to the decor view is clickable, the climb reaches its
        // ViewRootImpl parent and the cast throws ClassCastException.
        View view = find(root, text);
        assertNotNull(text + " on screen", view);
        while (!view.isClickable()) view = (View) view.getParent();
        // performClick runs the listener at once; idle() then runs what it posted.
        view.performClick();
        idle();
    }

    static void pressInDialog(String text) { press(dialog().getWindow().getDecorView(), text); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main loop until the condition holds, while the app's background threads work. */
    static void waitFor(BooleanSupplier condition) {
        // Fifteen seconds of wall-clock time, polled every 50 ms; idle runs once more after the
        // condition holds, so posts made along with the result are run too.
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
    }

    /** Installs another app with a launcher activity, as the TV's package manager would list it. */
    static void install(String pkg, String label) {
        // Registers the package, then a Main activity in it filtered for MAIN with both LAUNCHER
        // and LEANBACK_LAUNCHER; install("com.x", "X") gives com.x/com.x.Main labelled X.
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Lets time pass on the main thread, running what was scheduled for it. */
    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The internet stand-in with a folder of the test's own: a location and these articles. */
    static Internet internet(File folder, String city, double latitude, double longitude, String zone, String... articles) throws Exception {
        // The folder layout Internet serves from; release/ is made even when empty so that APKs
        // can be written into it later.
        new File(folder, "news").mkdirs();
        new File(folder, "release").mkdirs();
        Files.write(new File(folder, "location.properties").toPath(), ("city=" + city + "\nlatitude=" + latitude
                + "\nlongitude=" + longitude + "\ntimezone=" + zone + "\n").getBytes(StandardCharsets.UTF_8));
        // Article i becomes news/i.txt with a title line and a link ending in i, but no image
        // line, so its feed item gets no enclosure. The feed sorts by file name, so with ten or
        // more articles 10.txt comes before 2.txt.
        for (int i = 0; i < articles.length; i++)
            Files.write(new File(folder, "news/" + i + ".txt").toPath(), (articles[i] + "\nhttps://www.cbc.ca/news/" + i
                    + "\n").getBytes(StandardCharsets.UTF_8));
        // Returned already bound and started; the caller stops it, as UpdateTest's @After does.
        return new Internet(folder).start();
    }
}
