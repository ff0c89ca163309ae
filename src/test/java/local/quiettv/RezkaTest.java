/*
 * Drives RezkaActivity, a browser and player for one website, under Robolectric with the Page
 * shadow, which keeps the scripts the activity runs in its web pages. A test finds the page loaded
 * at a URL with Page.at, then answers a pending script, runs one or shows HTML in it. The tests
 * cover catalog discovery, search with saved history, a random film pick, playback whose progress
 * is saved to WatchDatabase and restored, history menus, settings with history export and import,
 * phone commands through PlayerCommandReceiver, the player's choice dialogs and resuming the last
 * title. Each test starts with no pages and a new database handle, closed afterwards.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import local.rezkaag.PlayerCommandReceiver;
import local.rezkaag.RezkaActivity;
import local.rezkaag.WatchDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Rezka AG: the tests play the website by answering the page's scripts (Page keeps them). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = Page.class)
public class RezkaTest {
    /**
     * TITLE is one film page under SITE; tests look up its player page by this exact URL.
     */
    static final String SITE = "https://rezka.ag/", TITLE = "https://rezka.ag/films/drama/12345-quiet-film-2020.html";
    /**
     * Fragments of two scripts the activity runs on catalog pages, one reading the site's menus
     * and one collecting items by their list class; tests run or answer a script by such text.
     */
    static final String DISCOVERY = "Reads the website's own menus", CATALOG = "b-content__inline_item";
    /**
     * A second handle on the store the activity writes, used to seed rows and to check saved
     * progress.
     */
    private WatchDatabase db;

    /**
     * Page.pages is static, so it is cleared before each test to keep earlier pages out of Page.at
     * lookups.
     */
    @Before public void open() { Page.pages.clear(); db = new WatchDatabase(Tv.app()); }

    @After public void close() { db.close(); }

    /**
     * The activity's own preferences file; the tests read the site address, saved catalogs and
     * search history from it.
     */
    private static SharedPreferences rezka() { return Tv.app().getSharedPreferences("rezka", 0); }

    /**
     * Builds one catalog entry in the shape the page script returns: title, an absolute url under
     * SITE, kind movie or series, empty artwork and a year as detail.
     */
    private static JSONObject item(String title, String path, String kind) throws Exception {
        return new JSONObject().put("title", title).put("url", SITE + path).put("kind", kind).put("artwork", "").put("detail", "2020");
    }

    /**
     * Four titles, two of kind movie and two of kind series; the film pick test depends on this
     * split.
     */
    private static JSONArray catalog() throws Exception {
        return new JSONArray().put(item("Quiet Film", "films/drama/12345-quiet-film-2020.html", "movie"))
                .put(item("Long Winter", "series/drama/222-long-winter-2019.html", "series"))
                .put(item("Night Train", "films/thriller/333-night-train-2021.html", "movie"))
                .put(item("Harbour Lights", "series/drama/444-harbour-lights-2022.html", "series"));
    }

    /** The website answers a catalog page: its menus, then its list of titles. */
    private static void serve(Page page, JSONArray items) throws Exception {
        // The page finishes loading, the menu script runs against the shown nav, and the catalog
        // script gets the items as a quoted JSON string, because evaluateJavascript returns
        // results JSON-encoded.
        page.finish();
        Tv.later(600);
        page.show("<nav><a href='/films/drama/'>Drama</a></nav>");
        page.run(DISCOVERY);
        page.answer(CATALOG, JSONObject.quote(items.toString()));
    }

    /**
     * Kept so that deliver can hand later intents to the same activity.
     */
    private static ActivityController<RezkaActivity> shown;

    /**
     * Builds the activity and runs it through setup, remembering its controller in shown.
     */
    private static RezkaActivity start(Intent intent) { return (shown = Robolectric.buildActivity(RezkaActivity.class, intent).setup()).get(); }

    /** Another intent reaches the open Rezka AG screen. */
    private static void deliver(Intent intent) { shown.newIntent(intent); Tv.idle(); }

    private static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Opens a title; the website's player lays out at the second probe. */
    private static Page watch(RezkaActivity rezka) {
        deliver(new Intent("QUIET_OPEN_TITLE").putExtra("url", TITLE));
        Page player = Page.at(TITLE);
        assertTrue(Tv.screen(rezka).contains("Loading player…"));
        // The first probe answers false, so the loading text stays; only the second, true answer
        // removes it.
        player.answer("quiet-player-style", "false");
        Tv.later(500);
        assertTrue(Tv.screen(rezka).contains("Loading player…"));
        player.answer("quiet-player-style", "true");
        Tv.later(10);
        assertFalse(Tv.screen(rezka).contains("Loading player…"));
        return player;
    }

    @Test public void discoverShowsAndSavesTheCatalogAndListsGenresAndCollections() throws Exception {
        RezkaActivity rezka = start(new Intent());
        serve(Page.at(SITE), catalog());
        String shown = Tv.screen(rezka);
        // The catalog answer is shown on the home screen under the browse heading.
        assertTrue(shown, shown.contains("Browse Films & Series") && shown.contains("Quiet Film") && shown.contains("Harbour Lights"));
        // The items are cached under catalog: followed by the site address, as the same JSON text
        // the page returned.
        assertEquals(catalog().toString(), rezka().getString("catalog:" + SITE, ""));
        Tv.press(screen(rezka), "Genres");
        // Choosing Drama from the site's menus opens that section, and looking up the page at its
        // URL is how the test checks it was loaded.
        Tv.press(screen(rezka), "Drama");
        Page.at(SITE + "films/drama/");
        Tv.press(screen(rezka), "Home");
        Tv.press(screen(rezka), "Collections");
        Page collections = Page.at(SITE + "collections/"); // it lists collections, and no titles
        collections.finish();
        Tv.later(600);
        collections.show("<a href='/collections/7-winter/'>Best of Winter</a>");
        collections.run(DISCOVERY);
        collections.run(CATALOG);
        Tv.press(screen(rezka), "Best of Winter");
        // A chosen collection becomes the section heading under YOUR CINEMA, and its page is
        // opened.
        assertTrue(Tv.screen(rezka).contains("YOUR CINEMA\nBest of Winter\n"));
        Page.at(SITE + "collections/7-winter/");
    }

    @Test public void searchShowsRecentAndSavedMatchesThenAllResults() throws Exception {
        // Seeds one past search and a cached catalog, so the dialog has history and saved matches
        // before the website replies.
        rezka().edit().putString("search_history_v1", "[\"Long Winter\"]").putString("catalog:" + SITE, catalog().toString()).commit();
        RezkaActivity rezka = start(new Intent());
        Tv.press(screen(rezka), "Search");
        assertTrue(Tv.dialogTexts().contains("↶  Long Winter"));
        Tv.first(Tv.dialog().getWindow().getDecorView(), EditText.class).setText("night");
        String typed = Tv.dialogTexts();
        // Typing night finds Night Train in the cached catalog while the website search is still
        // pending.
        assertTrue(typed, typed.contains("Saved matches · checking website…") && typed.contains("Night Train"));
        ((AlertDialog) Tv.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        // Submitting opens the site's search URL with the query in q.
        Page.at(SITE + "search/?do=search&subaction=search&q=night");
        // The new query goes to the front of the history, ahead of older entries.
        assertEquals("[\"night\",\"Long Winter\"]", rezka().getString("search_history_v1", ""));
        // A QUIET_SEARCH intent searches directly; the space in Harbour Lights becomes %20 in the
        // URL.
        deliver(new Intent("QUIET_SEARCH").putExtra("text", "Harbour Lights"));
        Page.at(SITE + "search/?do=search&subaction=search&q=Harbour%20Lights");
        assertTrue(Tv.screen(rezka).contains("Search · Harbour Lights"));
    }

    @Test public void pickAMovieChoosesOnlyFilms() throws Exception {
        RezkaActivity rezka = start(new Intent());
        Tv.press(screen(rezka), "Pick a Movie");
        // Item 0 starts a pick with any genre, after which the catalog is fetched from the home
        // page.
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(0);
        serve(Page.at(SITE), catalog());
        String first = Tv.dialogTexts();
        // Of the four entries only the two of kind movie count, so the dialog reports 2 films and
        // names no series.
        assertTrue(first, first.startsWith("Tonight’s Pick") && first.contains("Any genre · 2 films in the available catalog"));
        assertFalse(first.contains("Long Winter") || first.contains("Harbour Lights"));
        ((AlertDialog) Tv.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Tv.idle();
        String second = Tv.dialogTexts();
        assertTrue((first.contains("Quiet Film") && second.contains("Night Train")) || (first.contains("Night Train") && second.contains("Quiet Film")));
    }

    @Test public void titlePlaysInThePlayerLayoutSavesProgressAndRestoresIt() throws Exception {
        RezkaActivity rezka = start(new Intent());
        Page player = watch(rezka);
        player.finish();
        Tv.later(1300);
        // The capture answer is a JSON string for the playing title: 600 of 5400 seconds, season
        // 1, episode 2, audio 56.
        player.answer("window.__quietCapture", JSONObject.quote(new JSONObject().put("url", TITLE).put("title", "Quiet Film")
                .put("artwork", "").put("position", 600).put("duration", 5400).put("observed", true).put("ended", false)
                .put("season", 1).put("episode", 2).put("audio", "Original").put("audio_id", "56").toString()));
        // The row may be saved only after some delay, so the test waits for it before reading.
        Tv.waitFor(() -> db.latest(TITLE) != null);
        assertEquals(600, db.latest(TITLE).getDouble("position"), 0);
        assertEquals("56", db.latest(TITLE).getString("audio_id"));

        // Back leaves the player, and opening TITLE again repeats the same two-probe sequence.
        Tv.press(screen(rezka), "Back");
        Page again = watch(rezka);
        // The page now marks the saved audio unavailable, and opens at episode 1 and 0 s.
        again.show("<div class='b-post__partcontent'><div class='b-post__partcontent_item'><a href='/films/drama/"
                + "555-quiet-film-2-2023.html'>Quiet Film 2</a></div></div><h1>Quiet Film</h1>"
                + "<ul><li data-translator_id='56' class='disabled'>Original</li><li data-translator_id='57' class='active'>Studio</li>"
                + "<li data-tab_id='1' class='active'>Season 1</li></ul><ul id='episodes'><li data-season_id='1' data-episode_id='1' "
                + "class='active'>Episode 1</li><li data-season_id='1' data-episode_id='2'>Episode 2</li></ul><video></video><script>"
                + "document.querySelectorAll('#episodes li').forEach(function (episode) { episode.onclick = function () {"
                + "document.querySelector('#episodes .active').className = ''; episode.className = 'active'; }; });"
                + "var video = document.querySelector('video'); video.duration = 5400; video.currentTime = 0;</script>");
        again.run("Reads the title shown");
        // Restore runs three times with pauses; the capture after it must save audio 57, the
        // active track since 56 is disabled, with episode 2 and 600 s from the earlier row, so
        // restore has moved the page off episode 1 and 0 s.
        for (int step = 0; step < 3; step++) { again.run("window.__quietRestore({"); Tv.later(500); }
        again.run("window.__quietCapture");
        Tv.waitFor(() -> "57".equals(db.latest(TITLE).optString("audio_id")));
        assertEquals(2, db.latest(TITLE).getInt("episode"));
        assertEquals(600, db.latest(TITLE).getDouble("position"), 0);
        // Film Series lists the related titles read from the page's part list, in the order the
        // website gives.
        Tv.press(screen(rezka), "Film Series");
        again.run(DISCOVERY);
        String series = Tv.dialogTexts();
        assertTrue(series, series.contains("Film Series · website order") && series.contains("Quiet Film 2"));
        Tv.dialog().dismiss();

        // A third open of TITLE is failed through the web client with code -2 to check the error
        // text and its Retry and Open original page buttons.
        deliver(new Intent("QUIET_OPEN_TITLE").putExtra("url", TITLE));
        WebView failing = Page.at(TITLE).view;
        Page.at(TITLE).getWebViewClient().onReceivedError(failing, request(TITLE), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        String error = Tv.screen(rezka);
        assertTrue(error, error.contains("Page could not load (-2). Check the connection and retry.\nRetry\nOpen original page"));
    }

    /**
     * A main-frame GET with no gesture, redirect or headers, handed to the error callback.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void historyListsItemsAndTheItemMenuActsOnThem() throws Exception {
        // A row at 600 of 5400 seconds shows as 0:10:00 in Continue Watching and as 0:10:00 /
        // 1:30:00 in History.
        db.save(new JSONObject().put("url", TITLE).put("title", "Quiet Film").put("position", 600).put("duration", 5400).put("observed", true));
        RezkaActivity rezka = start(new Intent());
        assertTrue(Tv.screen(rezka).contains("Continue Watching\nQuiet Film\n0:10:00"));
        Tv.press(screen(rezka), "History");
        View row = Tv.find(screen(rezka), "Quiet Film\n0:10:00 / 1:30:00");
        row.performLongClick();
        // The item menu's item 4 marks the row completed, item 5 adds it to favorites and item 6
        // deletes it, after which the list shows its empty text.
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(4);
        assertTrue(db.latest(TITLE).getBoolean("completed"));
        Tv.find(screen(rezka), "Quiet Film").performLongClick();
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(5);
        assertEquals(1, db.list("favorites").size());
        Tv.find(screen(rezka), "Quiet Film").performLongClick();
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(6);
        assertTrue(db.list("all").isEmpty());
        assertTrue(Tv.screen(rezka).contains("Nothing here yet."));

        watch(rezka);
        Tv.press(screen(rezka), "Progress");
        Page.at(TITLE).answer("window.__quietCapture", "null");
        Tv.first(Tv.dialog().getWindow().getDecorView(), EditText.class).setText("32.5");
        ((AlertDialog) Tv.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        // The typed 32.5 is read as minutes: 32.5 × 60 = 1950 seconds.
        assertEquals(1950, db.latest(TITLE).getDouble("position"), 0);
    }

    @Test public void settingsTakeAnHttpsAddressAndExportImportAndClearHistory() throws Exception {
        db.save(new JSONObject().put("url", TITLE).put("title", "Quiet Film").put("position", 600));
        // Two rows for the same URL, the second under another profile.
        db.save(new JSONObject().put("url", TITLE).put("title", "Quiet Film").put("position", 60).put("profile", "kids"));
        RezkaActivity rezka = start(new Intent());
        // The http address is refused with a toast and the https one is saved with a trailing
        // slash added.
        for (String address : new String[] {"http://mirror.example/", "https://mirror.example"}) {
            Tv.press(screen(rezka), "Settings");
            shadowOf((AlertDialog) Tv.dialog()).clickOnItem(0);
            Tv.first(Tv.dialog().getWindow().getDecorView(), EditText.class).setText(address);
            ((AlertDialog) Tv.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Tv.idle();
        }
        assertEquals("HTTPS URL required", Tv.toast());
        assertEquals("https://mirror.example/", rezka().getString("site", ""));

        Uri document = Uri.parse("content://documents/RezkaAG-history.json");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(rezka.getContentResolver()).registerOutputStream(document, exported);
        // Row 3 exports; the file's items array holds one object per saved row.
        transfer(rezka, 3, document);
        JSONArray items = new JSONObject(exported.toString("UTF-8")).getJSONArray("items");
        assertEquals(TITLE, items.getJSONObject(0).getString("url"));
        assertEquals(2, items.length()); // every profile's rows

        Tv.press(screen(rezka), "Settings");
        // Row 5 clears history, but only once the positive button confirms it.
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(5);
        ((AlertDialog) Tv.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.idle();
        assertTrue(db.list("all").isEmpty());

        // The exported bytes are served back for row 4, and the import makes the 600 s row the
        // latest for TITLE again.
        shadowOf(rezka.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(exported.toByteArray()));
        transfer(rezka, 4, document);
        assertEquals(600, db.latest(TITLE).getDouble("position"), 0);
    }

    /** Settings › Export (3) or Import (4) with the document the user picks. */
    private static void transfer(RezkaActivity rezka, int row, Uri document) {
        Tv.press(screen(rezka), "Settings");
        shadowOf((AlertDialog) Tv.dialog()).clickOnItem(row);
        // Answers the picker with RESULT_OK and the document, waits for the completion toast, then
        // clears toasts so the next transfer waits for its own.
        ShadowActivity.IntentForResult request = shadowOf(rezka).getNextStartedActivityForResult();
        shadowOf(rezka).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        Tv.waitFor(() -> "History transfer complete".equals(Tv.toast()));
        org.robolectric.shadows.ShadowToast.reset();
    }

    @Test public void phoneCommandsReachThePlayerAndItsControlsAreKept() throws Exception {
        RezkaActivity rezka = start(new Intent());
        Page player = watch(rezka);
        // Commands go straight to the receiver with the activity as context, and each one here
        // becomes a script in the player page for the test to answer.
        PlayerCommandReceiver receiver = new PlayerCommandReceiver();
        receiver.onReceive(rezka, new Intent().putExtra("command", "playerSeek").putExtra("value", 120.0)
                .putExtra("relative", false).putExtra("page", TITLE).putExtra("session", "episode-1"));
        // Seek passes the value, the relative flag, the quoted page and the session, in that
        // order.
        player.answer("window.__quietSeek(120.0,false," + JSONObject.quote(TITLE) + ",\"episode-1\")", "true");
        receiver.onReceive(rezka, new Intent().putExtra("command", "playerSelect").putExtra("group", "audio")
                .putExtra("value", "56").putExtra("page", TITLE));
        player.answer("window.__quietSelectControl(\"audio\",\"56\"," + JSONObject.quote(TITLE) + ")", "true");
        // An audio selection also makes the activity ask the page for the audio switch phase.
        assertTrue(player.asked("window.__quietAudioSwitch.phase"));

        receiver.onReceive(rezka, new Intent().putExtra("command", "playerControls"));
        player.answer("What the phone remote shows", "null");
        // The second controls script returns the state; it is kept with the page that was asked
        // for as requestedPage and is also published under playerControls in LocalCommands state.
        player.answer("window.__quietPhoneControls()", JSONObject.quote(new JSONObject().put("page", TITLE).put("title", "Quiet Film")
                .put("session", "episode-1").put("position", 120).put("duration", 5400).put("playing", true).toString()));
        JSONObject kept = PlayerControlState.read(rezka);
        assertEquals("Quiet Film", kept.getString("title"));
        assertEquals(TITLE, kept.getString("requestedPage"));
        assertEquals("Quiet Film", LocalCommands.state(rezka).getJSONObject("playerControls").getString("title"));

        receiver.onReceive(rezka, new Intent().putExtra("command", "playerPlay"));
        // Play is sent to the page's quiet-play-button element.
        assertTrue(player.asked("document.getElementById(\"quiet-play-button\")"));
    }

    @Test public void playerBarChoicesOfferAudioAndSubtitles() throws Exception {
        RezkaActivity rezka = start(new Intent());
        Page player = watch(rezka);
        android.webkit.WebChromeClient page = player.getWebChromeClient();
        // The page reports choices as console messages, a prefix followed by JSON, and each
        // message opens a dialog of labels.
        page.onConsoleMessage(new android.webkit.ConsoleMessage("QUIET_AUDIO_CHOICES:[{\"label\":\"Original\",\"selected\":true,"
                + "\"available\":true},{\"label\":\"Studio dub\",\"available\":true}]", "", 1, android.webkit.ConsoleMessage.MessageLevel.LOG));
        Tv.pressInDialog("Studio dub");
        // Choosing the second audio label calls __quietChooseAudio with its zero-based index 1.
        assertTrue(player.asked("window.__quietChooseAudio(1)"));
        page.onConsoleMessage(new android.webkit.ConsoleMessage("QUIET_PLAYER_CHOICES:" + new JSONObject().put("group", "subtitle")
                .put("page", TITLE).put("choices", new JSONArray().put(new JSONObject().put("value", "0").put("label", "Off").put("available", true))
                .put(new JSONObject().put("value", "1").put("label", "English").put("available", true))), "", 1,
                android.webkit.ConsoleMessage.MessageLevel.LOG));
        // Subtitle choices carry values, so English is selected by its value 1 together with the
        // quoted page.
        Tv.pressInDialog("English");
        player.answer("window.__quietSelectControl(\"subtitle\",\"1\"," + JSONObject.quote(TITLE) + ")", "true");
    }

    @Test public void resumeLastOpensTheLastSavedTitle() throws Exception {
        MainActivity home = Tv.home();
        // The home activity turns RESUME_LAST into a QUIET_RESUME_LAST intent for this screen.
        home.onNewIntent(new Intent("RESUME_LAST"));
        Intent resume = shadowOf(home).getNextStartedActivity();
        assertEquals("QUIET_RESUME_LAST", resume.getAction());
        start(resume);
        // With nothing saved the screen only shows a toast; once a row exists, the same intent
        // opens its URL.
        assertEquals("No saved film to resume", Tv.toast());
        db.save(new JSONObject().put("url", TITLE).put("title", "Quiet Film").put("position", 600));
        start(resume);
        Page.at(TITLE);
    }
}
