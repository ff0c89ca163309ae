package local.quiettv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no page: this shadow keeps every WebView that loads a page and every script it is
 * given with its callback, so that a test can play the website by answering them as the page would, or by running
 * them on a web page that HtmlUnit shows.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<Page> pages = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();
    private final List<Boolean> answered = new ArrayList<>();
    @RealObject WebView view;
    private HtmlPage shown;

    @Implementation protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!pages.contains(this)) pages.add(this);
    }

    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
        answered.add(false);
    }

    /** The web engine reports the next frame drawn at once. */
    @Implementation protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        view.post(() -> callback.onComplete(requestId));
    }

    /** The newest page that loaded this address. */
    static Page at(String url) {
        for (int i = pages.size() - 1; i >= 0; i--) if (url.equals(pages.get(i).getLastLoadedUrl())) return pages.get(i);
        throw new AssertionError("no page loaded " + url + " in " + pages.size());
    }

    /** Whether a script holding these words was given and not yet answered. */
    boolean asked(String words) {
        for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains(words) && !answered.get(i)) return true;
        return false;
    }

    /** Answers the newest unanswered script that holds these words with the page's JSON-encoded value. */
    void answer(String words, String value) {
        int i = newest(words);
        answered.set(i, true);
        if (callbacks.get(i) != null) callbacks.get(i).onReceiveValue(value);
        Tv.idle();
    }

    private int newest(String words) {
        for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains(words) && !answered.get(i)) return i;
        throw new AssertionError("no script asked for " + words + " among " + scripts.size());
    }

    /** The website shows this HTML at the page's address, in HtmlUnit's browser, whose JavaScript engine runs the scripts. */
    void show(String html) throws IOException {
        WebClient browser = new WebClient();
        MockWebConnection website = new MockWebConnection();
        website.setDefaultResponse(html);
        browser.setWebConnection(website);
        shown = browser.getPage(getLastLoadedUrl());
    }

    /** Runs the newest unanswered script that holds these words on the page shown, and answers it as WebView would. */
    void run(String words) {
        Object result = shown.executeJavaScript(scripts.get(newest(words))).getJavaScriptResult();
        answer(words, result instanceof CharSequence ? JSONObject.quote(result.toString())
                : result instanceof Boolean ? result.toString() : "null");
    }

    /** Plays the page finishing its load. */
    void finish() {
        getWebViewClient().onPageFinished(view, getLastLoadedUrl());
        Tv.idle();
    }
}
