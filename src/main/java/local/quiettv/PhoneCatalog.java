/*
 * Loads the website's catalog or search pages for the phone. search stores the typed query and
 * turns it into an address. refresh posts the load to the main looper, where one static
 * CatalogLoader is reused and the url, error and loading fields are set. The loader's callback
 * clears loading, records the failure and stores non-empty results in RemoteCatalogState, keyed by
 * the address's query. state reads those fields and the cached items back for the phone.
 */
package local.quiettv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import local.rezkaag.CatalogLoader;

import org.json.JSONException;
import org.json.JSONObject;

/** Loads the website's catalog and search results for the phone, in the background, into RemoteCatalogState. */
public final class PhoneCatalog {
	private static CatalogLoader loader;
	/**
	 * url stays empty until the first refresh; until then state reports the site root.
	 */
	private static String url = "", error = "";
	private static boolean loading;

	private static String site(Context context) {
		// The address comes from the "rezka" preferences, defaulting to the site root; paths are
		// appended to it, so it is expected to end in "/".
		return context.getSharedPreferences("rezka", Context.MODE_MULTI_PROCESS).getString("site", "https://rezka.ag/");
	}

	private static String query(String address) {
		// Example: the search address for "Quiet Film" gives "Quiet Film"; the site root, which
		// has no q parameter, gives "".
		String query = Uri.parse(address).getQueryParameter("q");
		return query == null ? "" : query;
	}

	public static void search(Context context, String text) {
		context.getSharedPreferences("quiet", Context.MODE_PRIVATE).edit().putString("remote_query", text).apply();
		// An empty query goes back to the site's home page instead of searching for nothing.
		if (text.isEmpty())
			refresh(context);
		else
			refresh(context, site(context) + "search/?do=search&subaction=search&q=" + Uri.encode(text));
	}

	public static void refresh(Context context) {
		refresh(context, site(context));
	}

	public static void refresh(Context context, String address) {
		// The application context is captured so the pending load does not hold the caller's
		// activity.
		Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (loader == null)
				loader = new CatalogLoader();
			url = address;
			error = "";
			loading = true;
			loader.load(app, address, (items, failure) -> {
				loading = false;
				error = failure;
				// An empty result keeps the items stored earlier under that query, and only error
				// changes.
				if (items.length() > 0)
					RemoteCatalogState.write(app, query(address), items);
			});
		});
	}

	public static JSONObject state(Context context) throws JSONException {
		// query(shown) is the cache key, so home-page items are stored and read under "".
		String shown = url.isEmpty() ? site(context) : url;
		return new JSONObject().put("url", shown).put("loading", loading).put("error", error)
			.put("items", RemoteCatalogState.read(context, query(shown)));
	}
}
