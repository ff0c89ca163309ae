package local.quiettv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no page: this shadow keeps every WebView that loads a page and every script it is
 * given with its callback, so that a test can play the website by answering them as the page would.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<Page> pages = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();
    private final List<Boolean> answered = new ArrayList<>();
    @RealObject WebView view;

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
        for (int i = scripts.size() - 1; i >= 0; i--) if (scripts.get(i).contains(words) && !answered.get(i)) {
            answered.set(i, true);
            if (callbacks.get(i) != null) callbacks.get(i).onReceiveValue(value);
            Tv.idle();
            return;
        }
        throw new AssertionError("no script asked for " + words + " among " + scripts.size());
    }

    /** Plays the page finishing its load. */
    void finish() {
        getWebViewClient().onPageFinished(view, getLastLoadedUrl());
        Tv.idle();
    }
}
