package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.stubs.Internet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Internet internet;

    /**
     * Stops the server even after a failure, so the next test can bind port 443 again.
     */
    @After public void stop() { if (internet != null) internet.stop(); }

    /** Packs an APK of the package at the version into the stand-in's release folder, as a release build would. */
    private File release(String name, String pkg, int version) throws Exception {
        // newFolder throws if the folder already exists, so each name can be used once per test.
        File manifest = new File(folder.newFolder(name), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\"><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder.getRoot(), "release/" + name + ".apk");
        // Needs aapt on the PATH and framework resources at that path; any exit code but 0 fails
        // the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private String check() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        Tv.press(update.getWindow().getDecorView(), "Check for Updates");
        // (?s) lets .* span the lines of the screen's text; waitFor gives up after 15 s.
        Tv.waitFor(() -> Tv.screen(update).matches("(?s).*(up to date|Download verified|Couldn’t complete).*"));
        return Tv.screen(update);
    }

    @Test public void upToDateWhenTheManifestHasNothingNewer() throws Exception {
        internet = Tv.internet(folder.getRoot(), "Winnipeg", 49.9, -97.1, "America/Winnipeg");
        release("QuietTV", "local.quiettv", 1);
        assertTrue(check().contains("Your TV is up to date."));
    }

    @Test public void newerApkIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        internet = Tv.internet(folder.getRoot(), "Winnipeg", 49.9, -97.1, "America/Winnipeg");
        // The parsed package is registered under the cache path the download is expected at, so
        // the app's own parse of that file gets it.
        File apk = release("RezkaAG", "local.rezkaag", 7);
        // Robolectric parses an APK but can't read its signers: it hands the parsed package in for the download.
        shadowOf(Tv.app().getPackageManager()).setPackageArchiveInfo(new File(Tv.app().getCacheDir(),
                "local.rezkaag-update.apk").getPath(), Tv.app().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0));
        shadowOf(Tv.app().getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(check().contains("Download verified. Confirm the installation in Android."));
        PackageInstaller installer = Tv.app().getPackageManager().getPackageInstaller();
        // The first session is the one the download opened; once it succeeds and the looper idles,
        // its status target is expected to start UpdateResultActivity.
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals("local.rezkaag", session.getAppPackageName());
        shadowOf(installer).setSessionSucceeds(session.getSessionId());
        Tv.idle();
        Intent result = shadowOf(Tv.app()).getNextStartedActivity();
        assertEquals("local.quiettv.UPDATE_RESULT", result.getAction());
        assertEquals(UpdateResultActivity.class.getName(), result.getComponent().getClassName());
        // Robolectric's installer sends no status; the test plays Android asking the user to confirm.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The status intent is rebuilt with PENDING_USER_ACTION and the confirm intent; the result
        // screen must start that intent and finish.
        UpdateResultActivity shown = Robolectric.buildActivity(UpdateResultActivity.class, new Intent(result)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).setup().get();
        assertEquals(confirm.getAction(), shadowOf(Tv.app()).getNextStartedActivity().getAction());
        assertTrue(shown.isFinishing());
    }

    @Test public void wrongChecksumEndsInTheFailureMessage() throws Exception {
        // Made here because this test builds its own Internet instead of using Tv.internet; with
        // no location or news, only update requests are answered.
        new File(folder.getRoot(), "release").mkdirs();
        File apk = release("RezkaAG", "local.rezkaag", 7);
        // The APK on the server changes after the manifest was made, as a broken mirror would serve it.
        internet = new Internet(folder.getRoot()) {
            // The hash is taken from the file before the byte is appended, so the APK served
            // afterwards no longer matches; each manifest request grows the file by one more byte.
            @Override protected String release() throws Exception {
                String manifest = super.release();
                Files.write(apk.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
                return manifest;
            }
        }.start();
        shadowOf(Tv.app().getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(check().contains("Couldn’t complete the update. Check your connection and try again."));
        assertTrue(Tv.app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
