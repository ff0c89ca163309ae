/*
 * Loads a catalog page in an off-screen WebView and scrapes title cards from it with injected
 * JavaScript, then reports a JSON array or an error message through a callback. load starts the
 * page and a 25-second timeout. Page events schedule the probe runnable, which runs extract, and
 * extract either finishes or reschedules itself every second. finish and cancel share the done
 * flag, page and callback, so whichever of result, error, timeout or cancel comes first wins and
 * later events are ignored.
 */
package local.rezkaag;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CatalogLoader {
  public interface Callback { void result(JSONArray items, String error); }

  /**
   * Bound to the constructing thread's Looper, so the loader must be built on a thread that has
   * one; every probe and the timeout run there.
   */
  private final Handler handler = new Handler();
  /**
   * Fires only if no result or error arrives within 25 seconds of load; once finish has run, the
   * done flag makes it a no-op.
   */
  private final Runnable timeout = () ->
      finish(new JSONArray(), "Catalog unavailable. Retry or use the website.");
  private final Runnable probe = this::extract;
  private Context context;
  private WebView page;
  private Callback callback;
  private String address;
  private boolean done;

  public void load(Context context, String address, Callback callback) {
    // Tears down any earlier page and drops its callback, so a reload never reports results for
    // the previous address.
    cancel();
    this.context = context;
    this.address = address;
    done = false;
    this.callback = callback;
    page = new WebView(context);
    page.getSettings().setJavaScriptEnabled(true);
    page.getSettings().setDomStorageEnabled(true);
    page.getSettings().setMediaPlaybackRequiresUserGesture(true);
    page.getSettings().setAllowFileAccess(false);
    page.getSettings().setAllowContentAccess(false);
    page.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    page.setWebViewClient(new WebViewClient() {
      // Probes as soon as content is first drawn, removing any pending probe so that only one is
      // queued.
      @Override public void onPageCommitVisible(WebView view, String url) {
        if (view == page) {
          handler.removeCallbacks(probe);
          handler.post(probe);
        }
      }
      @Override public void onPageFinished(WebView view, String url) {
        if (view != page) return;
        handler.removeCallbacks(probe);
        // Probes again half a second after the load completes, giving scripts on the page time to
        // render the cards.
        handler.postDelayed(probe, 500);
      }
      @Override public void onReceivedHttpError(
          WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Failures of subresources are ignored; only the main document's status ends the load.
        if (view != page || !request.isForMainFrame()) return;
        finish(new JSONArray(), "Catalog site returned HTTP " + response.getStatusCode() + ".");
      }
      @Override public boolean onRenderProcessGone(
          WebView view, RenderProcessGoneDetail detail) {
        if (view == page) {
          // Clearing page first keeps cancel, reached through finish, from destroying the dead
          // view a second time.
          page = null;
          view.destroy();
          finish(new JSONArray(), "Catalog engine stopped. Retry.");
        } else {
          view.destroy();
        }
        // Returning true tells WebView the crash was handled, so the app process is not killed.
        return true;
      }
      @Override public void onReceivedError(
          WebView view, WebResourceRequest request, WebResourceError error) {
        if (view == page && request.isForMainFrame())
          finish(new JSONArray(), "Network error. Check connection and retry.");
      }
    });
    handler.postDelayed(timeout, 25000);
    page.loadUrl(address);
  }

  private void extract() {
    // Probes can still be queued after finish or cancel; this guard makes them harmless.
    if (done || page == null) return;
    // Runs the bundled discovery.js first, only to cache its collections under this address and
    // its genres under the stored site; any failure there is swallowed and scraping continues.
    try (InputStream input = context.getAssets().open("discovery.js")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      for (int read; (read = input.read(buffer)) > 0;) output.write(buffer, 0, read);
      // Captured so that a result from a page that has since been replaced or destroyed is
      // discarded.
      WebView view = page;
      page.evaluateJavascript(output.toString("UTF-8"), value -> {
        if (done || page != view) return;
        try {
          JSONObject data = new JSONObject((String) new JSONTokener(value).nextValue());
          JSONArray list = data.optJSONArray("collections");
          if (list != null && list.length() > 0)
            context.getSharedPreferences("rezka", Context.MODE_PRIVATE).edit()
                .putString("collections:" + address, list.toString()).apply();
          JSONArray genres = data.optJSONArray("genres");
          if (genres != null && genres.length() > 0) {
            String site = context.getSharedPreferences("rezka", Context.MODE_PRIVATE)
                .getString("site", "https://rezka.ag/");
            context.getSharedPreferences("rezka", Context.MODE_PRIVATE).edit()
                .putString("genres:" + site, genres.toString()).apply();
          }
        } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
    // The scraper keeps same-host HTTPS links whose path ends in a number-led .html name,
    // deduplicated by path. A card needs a poster unless the page is a search, and the scraper
    // stops at 36 cards; kind is series when the path contains /series/.
    WebView view = page;
    page.evaluateJavascript("(function(){var found=[],seen=new Set();"
        + "for(var a of document.querySelectorAll('a[href]')){try{var u=new URL(a.href);"
        + "if(u.protocol!=='https:'||u.hostname!==location.hostname||"
        + "!/\\/\\d+[^/]*\\.html$/.test(u.pathname)||seen.has(u.pathname))continue;"
        + "var img=a.querySelector('img');if(!img&& !location.search.includes('do=search'))continue;"
        + "var box=a.closest('.b-content__inline_item')||a.closest('article')"
        + "||a.parentElement.parentElement;"
        + "img=img||(box?box.querySelector('img'):null);var title='';if(box){var link="
        + "box.querySelector('.b-content__inline_item-link a')"
        + "||Array.from(box.querySelectorAll('a')).find(x=>x.href===a.href&&x.innerText.trim());"
        + "title=link?link.innerText.trim():''}"
        + "title=title||a.title||(img?img.alt:'')||a.innerText.trim()||'';"
        + "if(!title)continue;seen.add(u.pathname);"
        + "found.push({url:u.origin+u.pathname,title:title,detail:box?"
        + "(box.querySelector('.misc')||{innerText:''}).innerText.trim():'',"
        + "artwork:img?(img.currentSrc||img.src||img.getAttribute('data-src')||''):'',"
        + "kind:u.pathname.includes('/series/')?'series':'movie'});"
        + "if(found.length>=36)break}catch(e){}}"
        + "return JSON.stringify(found)})()", value -> {
      if (done || view != page) return;
      try {
        Object decoded = new JSONTokener(value).nextValue();
        // evaluateJavascript returns the script's value JSON-encoded. Example: the script returns
        // the string [], the callback gets "\"[]\"", decoding gives the String "[]", and items is
        // empty. A non-string value also yields an empty array.
        JSONArray items = decoded instanceof String
            ? new JSONArray((String) decoded) : new JSONArray();
        if (items.length() > 0) finish(items, "");
        else {
          JSONArray cached = new JSONArray(context.getSharedPreferences("rezka",
              Context.MODE_PRIVATE).getString("collections:" + address, "[]"));
          // With no cards on a collections path, the list that discovery.js cached earlier is
          // used; otherwise the probe repeats every second until cards appear or the timeout
          // fires.
          if (Uri.parse(address).getPath().startsWith("/collections") && cached.length() > 0) finish(cached, "");
          else { handler.removeCallbacks(probe); handler.postDelayed(probe, 1000); }
        }
      } catch (Exception e) {
        // Malformed output ends the load at once rather than retrying.
        finish(new JSONArray(), "Catalog not available; open Website.");
      }
    });
    }

  private void finish(JSONArray result, String error) {
    if (done) return;
    done = true;
    // Saved before cancel, which nulls callback, so the caller of this load is still notified.
    Callback current = callback;
    cancel();
    if (current != null) current.result(result, error);
  }

  /**
   * True only between load and the first finish or cancel.
   */
  boolean isLoading() { return page != null && !done; }

  public void cancel() {
    done = true;
    handler.removeCallbacksAndMessages(null);
    if (page != null) {
      page.stopLoading();
      page.destroy();
      page = null;
    }
    callback = null;
  }
}
