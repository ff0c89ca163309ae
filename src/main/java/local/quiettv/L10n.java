/*
 * Loads an English string table from the english.json asset and uses the saved "language"
 * preference to decide whether t returns the English entry or the key itself, and whether locale
 * is Canadian English or Russian.
 */
package local.quiettv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public final class L10n {
	private static JSONObject words = new JSONObject();
	private static volatile boolean english = true;
	public static synchronized void init(Context context) {
		english = !context.getSharedPreferences("quiet", Context.MODE_PRIVATE).getString("language", "en").equals("ru");
		// The table loads only once; a failed read leaves it empty, so the next init retries.
		if (words.length() != 0) return;
		try (InputStream input = context.getAssets().open("english.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			for (int length; (length = input.read(buffer)) != -1;)
				output.write(buffer, 0, length);

			words = new JSONObject(output.toString("UTF-8"));
		} catch (Exception e) {}
	}
	public static String t(String text) {
		return english ? words.optString(text, text) : text;
	}
	public static Locale locale() {
		return english ? Locale.CANADA : new Locale("ru");
	}
}
