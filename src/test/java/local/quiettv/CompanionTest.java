/*
 * Robolectric tests that play the phone companion's part. They decode the pairing QR code from the
 * shown dialog's bitmap and open TLS connections that accept only the certificate whose SHA-256
 * the code carries. Over those connections they send hand-built HTTP/1.1 requests with bearer
 * tokens to HealthLinkService. The tests check the pairing codes' contents, the health upload's
 * validation, storage, display and disconnect, each remote command's effect, and the /status reply
 * for each token. A stub Android key store is installed before each test, and a service started by
 * pair() is destroyed after it.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import local.rezkaag.RezkaActivity;
import local.rezkaag.WatchDatabase;
import local.stubs.AndroidKeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The iPhone companion's side: a TLS client that trusts only the certificate whose SHA-256 the pairing QR code gave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class CompanionTest {
    /**
     * Set only by pair(); it stays null in tests that never pair.
     */
    private ServiceController<HealthLinkService> link;

    /**
     * The stub key store is installed before anything creates keys or certificates.
     */
    @Before public void keyStore() { AndroidKeyStore.install(); }

    @After public void stop() { if (link != null) link.destroy(); }

    /** Scans the QR code the dialog shows. */
    static JSONObject scan() throws Exception {
        Dialog dialog = Tv.dialog();
        // The first bitmap image found in the dialog is taken as the code.
        Bitmap code = qr(dialog.getWindow().getDecorView());
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The PURE_BARCODE hint tells the reader the image is only the code, with no surroundings
        // to search.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))), java.util.Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(text, text.startsWith("quiettv://pair?data="));
        return new JSONObject(Uri.parse(text).getQueryParameter("data"));
    }

    private static Bitmap qr(android.view.View view) {
        // Depth-first search; the first ImageView holding a BitmapDrawable wins, and null means no
        // such view.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            Bitmap found = qr(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** One request over TLS to the paired TV, pinned to the paired certificate: status line and body. */
    static String[] request(JSONObject pair, String method, String path, String token, String body, String length) throws Exception {
        // The pin is the lowercase hex SHA-256 of the server's DER-encoded leaf certificate, as
        // read from the pairing code.
        String pinned = pair.getString("certificateSHA256");
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            // This side only acts as a client, so every client certificate is refused.
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException(); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    StringBuilder hash = new StringBuilder();
                    // The "& 255" keeps bytes unsigned and %02x pads them to two digits, e.g. byte
                    // −1 becomes "ff", giving 64 hex characters.
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
                    // Only chain[0] is compared; no issuer chain is checked, so the hash match
                    // alone decides trust.
                    if (!hash.toString().equals(pinned)) throw new CertificateException("not the paired TV");
                } catch (java.security.NoSuchAlgorithmException e) { throw new CertificateException(e); }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Host and port come from the pairing payload; the try block closes the socket after the
        // reply is read.
        try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(pair.getString("host"), pair.getInt("port"))) {
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // The request is raw HTTP/1.1 with a fixed Host header. Content-Length is sent only
            // when length is given, so tests can omit it or declare a size unrelated to the body.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: tv\r\nAuthorization: Bearer " + token + "\r\n"
                    + (length == null ? "" : "Content-Length: " + length + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads until the server closes the connection, so the reply is complete only once the
            // TV closes the socket.
            in.transferTo(reply);
            // Headers and body split at the first blank line; the status code is the second token
            // of the status line, e.g. "HTTP/1.1 403 Forbidden" gives "403".
            String[] parts = reply.toString("UTF-8").split("\r\n\r\n", 2);
            return new String[] {parts[0].split(" ")[1], parts.length > 1 ? parts[1] : ""};
        }
    }

    static String[] post(JSONObject pair, String path, String token, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters: "é" counts as 2.
        return request(pair, "POST", path, token, body, String.valueOf(body.getBytes(StandardCharsets.UTF_8).length));
    }

    /** Pairs health and remote from the launcher and waits until the TV listens. */
    private JSONObject pair(MainActivity home) throws Exception {
        // The launcher's PAIR_COMPANION intent shows the code that carries both tokens.
        home.onNewIntent(new Intent("PAIR_COMPANION"));
        JSONObject pair = scan();
        // The service is started after scanning, and waitFor keeps retrying /status until a TLS
        // handshake and a reply succeed.
        link = Robolectric.buildService(HealthLinkService.class).create();
        Tv.waitFor(() -> { try { request(pair, "GET", "/status", pair.optString("healthToken"), null, null); return true; } catch (Exception e) { return false; } });
        return pair;
    }

    private static String export(LocalDate day) {
        // Builds an upload for one day with three metrics, dated midnight at offset −06:00: 8421
        // steps, a resting heart rate of 58 and 6.5 hours of sleep.
        return "{\"data\":{\"metrics\":[{\"name\":\"step_count\",\"units\":\"count\",\"data\":[{\"date\":\"" + day
                + " 00:00:00 -0600\",\"qty\":8421}]},{\"name\":\"resting_heart_rate\",\"units\":\"count/min\",\"data\":[{\"date\":\""
                + day + " 00:00:00 -0600\",\"qty\":58}]},{\"name\":\"sleep_analysis\",\"units\":\"hr\",\"data\":[{\"date\":\""
                + day + " 00:00:00 -0600\",\"totalSleep\":6.5}]}]}}";
    }

    @Test public void pairingCodesCarryTheAddressPinnedCertificateAndTokens() throws Exception {
        MainActivity home = Tv.home();
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("iPhone Remote");
        // List item 1 of the iPhone Remote dialog shows a remote-only code, which has no health
        // token.
        shadowOf((android.app.AlertDialog) Tv.dialog()).clickOnItem(1);
        JSONObject remote = scan();
        // In this test environment the TV's address and port are fixed at these values.
        assertEquals("192.168.77.2", remote.getString("host"));
        assertEquals(45640, remote.getInt("port"));
        // The pinned hash must equal the fingerprint the service reports for its own certificate.
        assertEquals(HealthLinkService.fingerprint(), remote.getString("certificateSHA256"));
        assertEquals(HealthLinkService.remoteKey(home), remote.getString("remoteToken"));
        assertFalse(remote.has("healthToken"));

        // The combined code adds the health token and reuses the same remote token.
        home.onNewIntent(new Intent("PAIR_COMPANION"));
        JSONObject both = scan();
        assertEquals(HealthLinkService.key(home), both.getString("healthToken"));
        assertEquals(remote.getString("remoteToken"), both.getString("remoteToken"));

        QuietDialog.dismissAll(home);
        Tv.press(home.getWindow().getDecorView(), "HEALTH & RECOVERY");
        Tv.pressInDialog("Connect Apple Health");
        // Connecting from the health card shows a code with the same health token.
        assertEquals(HealthLinkService.key(home), scan().getString("healthToken"));

        QuietDialog.dismissAll(home);
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("iPhone Remote");
        // Item 2 turns the remote link off and deletes its stored key.
        shadowOf((android.app.AlertDialog) Tv.dialog()).clickOnItem(2);
        assertFalse(Tv.prefs().getBoolean("remote_link_enabled", true));
        assertFalse(Tv.prefs().contains("remote_link_key"));
    }

    @Test public void healthUploadIsStoredShownAndDisconnected() throws Exception {
        MainActivity home = Tv.home();
        JSONObject pair = pair(home);
        String token = pair.getString("healthToken");
        // A wrong token is refused with 403 before the body is checked.
        assertEquals("403", post(pair, "/health", "wrong", export(LocalDate.now(SunTimes.ZONE)))[0]);
        // A POST with no Content-Length header gets 411.
        assertEquals("411", request(pair, "POST", "/health", token, "", null)[0]);
        // A declared length of 3,000,000 bytes is refused with 413, although the body is empty.
        assertEquals("413", request(pair, "POST", "/health", token, "", "3000000")[0]);
        // Data dated 30 days back is refused with 422.
        assertEquals("422", post(pair, "/health", token, export(LocalDate.now(SunTimes.ZONE).minusDays(30)))[0]);
        // None of the refused uploads may leave a stored file behind.
        assertFalse(new File(home.getFilesDir(), "health_auto.json").exists());

        String[] stored = post(pair, "/health", token, export(LocalDate.now(SunTimes.ZONE)));
        assertEquals("200", stored[0]);
        assertEquals("received", new JSONObject(stored[1]).getString("status"));
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(home.getFilesDir(), "health_auto.json").toPath())));
        assertEquals("Apple Health", saved.getString("source"));
        Tv.idle();
        // The home card formats steps with a thousands separator ("8,421"), while the dialog shows
        // the raw quantity and unit ("8421 count").
        assertTrue(Tv.screen(home), Tv.screen(home).contains("STEPS\n8,421\nRESTING HR\n58 bpm"));

        Tv.press(home.getWindow().getDecorView(), "HEALTH & RECOVERY");
        String dialog = Tv.dialogTexts();
        assertTrue(dialog, dialog.contains("Step Count\n8421 count"));
        assertTrue(dialog, dialog.contains("YOUR NEXT STEP\nLatest recorded sleep: 6.5 hours."));
        // The positive button confirms the disconnect.
        Tv.pressInDialog("Disconnect Health");
        ((android.app.AlertDialog) Tv.dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        // Disconnecting deletes the stored upload and turns the health link off.
        assertFalse(new File(home.getFilesDir(), "health_auto.json").exists());
        assertFalse(Tv.prefs().getBoolean("health_link_enabled", true));
    }

    @Test public void remoteCommandsRunOnTheTv() throws Exception {
        MainActivity home = Tv.home();
        JSONObject pair = pair(home);
        String token = pair.getString("remoteToken");
        // An unknown command gets 422.
        assertEquals("422", post(pair, "/remote", token, "{\"command\":\"format\"}")[0]);
        // The health token is not accepted on /remote.
        assertEquals("403", post(pair, "/remote", pair.getString("healthToken"), "{\"command\":\"home\"}")[0]);

        assertEquals("200", post(pair, "/remote", token, "{\"command\":\"brightness\",\"value\":40}")[0]);
        // Commands take effect asynchronously; a brightness command stores the level and also sets
        // mode to 2.
        Tv.waitFor(() -> Tv.prefs().getInt("brightness_level", 0) == 40);
        assertEquals(2, Tv.prefs().getInt("mode", 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30)); // the screen's 30 s refresh
        assertTrue(Tv.screen(home).contains("Brightness · 40%"));

        post(pair, "/remote", token, "{\"command\":\"volume\",\"value\":50}");
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // A value of 50 sets music volume to half the maximum, rounded: with a maximum of 15, 7.5
        // becomes 8.
        Tv.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f));

        String title = "https://rezka.ag/films/drama/12345-quiet-film-2020.html";
        post(pair, "/remote", token, "{\"command\":\"favorite\",\"url\":\"" + title + "\",\"enabled\":true}");
        WatchDatabase db = new WatchDatabase(home);
        // The favorite command reaches WatchDatabase, and exactly one favorite with this url
        // appears.
        Tv.waitFor(() -> db.list("favorites").size() == 1);
        assertEquals(title, db.list("favorites").get(0).getString("url"));
        db.close();

        post(pair, "/remote", token, "{\"command\":\"search\",\"text\":\"Quiet Film\"}");
        // A search command stores its text as remote_query.
        Tv.waitFor(() -> "Quiet Film".equals(Tv.prefs().getString("remote_query", "")));

        post(pair, "/remote", token, "{\"command\":\"openTitle\",\"url\":\"" + title + "\"}");
        // openTitle starts RezkaActivity with the QUIET_OPEN_TITLE action and the page url as an
        // extra.
        Tv.waitFor(() -> shadowOf(Tv.app()).peekNextStartedActivity() != null);
        Intent open = shadowOf(Tv.app()).getNextStartedActivity();
        assertEquals(RezkaActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("QUIET_OPEN_TITLE", open.getAction());
        assertEquals(title, open.getStringExtra("url"));

        post(pair, "/remote", token, "{\"command\":\"home\"}");
        Tv.waitFor(() -> shadowOf(Tv.app()).peekNextStartedActivity() != null);
        // The home command brings the launcher's MainActivity forward.
        assertEquals(MainActivity.class.getName(), shadowOf(Tv.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void statusAnswersTheRemoteStateAndTheHealthLinkIsReady() throws Exception {
        MainActivity home = Tv.home();
        JSONObject pair = pair(home);
        post(pair, "/remote", pair.getString("remoteToken"), "{\"command\":\"search\",\"text\":\"Quiet Film\"}");
        Tv.waitFor(() -> "Quiet Film".equals(Tv.prefs().getString("remote_query", "")));
        // The picture modes, mode and brightness are written straight to preferences instead of
        // being sent as commands.
        Tv.prefs().edit().putString("picture_modes", "[\"Standard\",\"Cinema\"]")
                .putInt("mode", 2).putInt("brightness_level", 70).putInt("dim_percent", 29).commit();
        JSONArray results = new JSONArray().put(new JSONObject().put("title", "Quiet Film").put("url", "https://rezka.ag/films/1-quiet.html"));
        // Results are cached under the query "Quiet Film", the same key the catalog uses after the
        // search above.
        RemoteCatalogState.write(home, "Quiet Film", results);
        PlayerControlState.write(home, new JSONObject().put("page", "https://rezka.ag/films/1-quiet.html").put("playing", true));
        WatchDatabase db = new WatchDatabase(home);
        // A position of 600 s out of 5400 s is unfinished, so the title shows up under "continue".
        db.save(new JSONObject().put("url", "https://rezka.ag/films/1-quiet.html").put("title", "Quiet Film").put("position", 600).put("duration", 5400));
        db.close();

        // With the remote token, /status carries the full remote state alongside "ready".
        String[] status = request(pair, "GET", "/status", pair.getString("remoteToken"), null, null);
        assertEquals("200", status[0]);
        JSONObject state = new JSONObject(status[1]);
        assertEquals("ready", state.getString("status"));
        assertEquals(70, state.getInt("brightness"));
        assertEquals(new JSONArray().put("Standard").put("Cinema").toString(), state.getJSONObject("picture").getJSONArray("modes").toString());
        assertEquals("Quiet Film", state.getJSONObject("library").getJSONArray("continue").getJSONObject(0).getString("title"));
        assertTrue(state.getJSONObject("playerControls").getBoolean("playing"));
        assertEquals("Quiet Film", state.getString("query"));
        assertEquals(results.toString(), state.getJSONArray("results").toString());
        // The catalog url is the earlier search's address, with the space encoded as %20.
        assertEquals("https://rezka.ag/search/?do=search&subaction=search&q=Quiet%20Film", state.getJSONObject("catalog").getString("url"));
        assertEquals(results.toString(), state.getJSONObject("catalog").getJSONArray("items").toString());
        assertTrue(state.has("volume"));

        // With the remote link turned off, the health token still gets "ready", but the reply
        // leaves out remote fields such as brightness.
        Tv.prefs().edit().putBoolean("remote_link_enabled", false).commit();
        JSONObject ready = new JSONObject(request(pair, "GET", "/status", pair.getString("healthToken"), null, null)[1]);
        assertEquals("ready", ready.getString("status"));
        assertFalse(ready.has("brightness"));
    }
}
