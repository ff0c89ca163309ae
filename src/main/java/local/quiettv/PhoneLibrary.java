/*
 * Turns the Rezka watch history into JSON for the phone. favorite builds a key from the payload's
 * url plus any title, artwork or kind, and sets or clears the favorite flag for it. state returns
 * the "continue" and "favorites" lists, each cut to 40 rows, and copies only the FIELDS columns.
 * Each call opens its own WatchDatabase and closes it in finally.
 */
package local.quiettv;

import android.content.Context;

import java.util.List;

import local.rezkaag.WatchDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The phone's view of the Rezka watch history, and its favorite switch. */
public final class PhoneLibrary {
	private static final String[] FIELDS = {"url", "title", "artwork", "kind", "season", "episode", "audio",
			"position", "duration", "completed", "favorite", "updated"};

	public static void favorite(Context context, JSONObject payload) {
		WatchDatabase db = new WatchDatabase(context);
		try {
			// A payload without "url" throws here; the exception is swallowed and nothing changes.
			JSONObject key = new JSONObject().put("url", payload.getString("url"));
			for (String field : new String[] {"title", "artwork", "kind"})
				if (payload.has(field)) key.put(field, payload.optString(field));
			// A missing "enabled" reads as false, so such a payload clears the favorite.
			db.setFavorite(key, payload.optBoolean("enabled"));
		} catch (Exception ignored) {
		} finally {
			db.close();
		}
	}

	public static JSONObject state(Context context) throws JSONException {
		WatchDatabase db = new WatchDatabase(context);
		try {
			return new JSONObject().put("continue", items(db.list("continue")))
				.put("favorites", items(db.list("favorites")));
		} finally {
			db.close();
		}
	}

	private static JSONArray items(List<JSONObject> rows) throws JSONException {
		JSONArray items = new JSONArray();
		// At most 40 rows per list reach the phone.
		for (int i = 0; i < rows.size() && i < 40; i++) {
			JSONObject item = new JSONObject();
			for (String field : FIELDS)
				item.put(field, rows.get(i).opt(field));
			items.put(item);
		}
		return items;
	}
}
