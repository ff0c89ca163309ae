/*
 * Checks JSON command payloads and carries them out. run(Context, JSONObject) first passes the
 * payload through validRequest and drops anything rejected. Accepted commands become preference
 * writes, broadcasts to PlayerCommandReceiver, activity starts or calls into other classes, and
 * plain commands fall through to run(Context, String). state builds a status object from the same
 * "quiet" preferences and the music stream.
 */
package local.quiettv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import local.rezkaag.PlayerCommandReceiver;
import local.rezkaag.RezkaActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalCommands {
	/**
	 * These are commands accepted with no extra fields; commands that carry fields are checked
	 * separately in validRequest.
	 */
	private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList("home", "rezka", "ps3", "youtube",
			"back", "up", "down", "left", "right", "ok", "pause", "play", "volumeUp",
			"volumeDown", "mute", "apps", "diagnostics", "catalog", "playerPlay",
			"playerFullscreen", "playerStart", "playerControls", "brightnessAuto",
			"pictureSettings", "pictureModes"));
	public static boolean valid(String command) {
		return ALLOWED.contains(command);
	}
	/**
	 * Returns true only when the command and its fields pass; a bad URL or missing url ends in
	 * false, not an exception. Several commands reuse the title URL check by recursing with a new
	 * payload that holds only command and url.
	 */
	public static boolean validRequest(Context context, JSONObject payload) {
		String command = payload.optString("command");
		if (command.equals("pictureMode"))
			return OemPicture.valid(context, payload.optString("id"));
		// A catalog URL must be https on the saved site's host, on the default port or 443, with
		// no user info, query or fragment, and with a path of /films/ or /films/<lowercase-slug>/.
		// "/films/comedy/" passes and "/films/comedy" fails. A catalog payload without url reaches
		// the allowlist check.
		if (command.equals("catalog") && payload.has("url")) {
			try {
				Uri requested = Uri.parse(payload.getString("url")), approved =
					Uri.parse(context.getSharedPreferences("rezka", Context.MODE_MULTI_PROCESS)
						.getString("site", "https://rezka.ag/"));
				return "https".equals(requested.getScheme()) && approved.getHost().equalsIgnoreCase(requested.getHost()) &&
					requested.getUserInfo() == null && (requested.getPort() == -1 || requested.getPort() == 443) &&
					requested.getQuery() == null && requested.getFragment() == null && requested.getPath() != null &&
					requested.getPath().matches("/films/(?:[a-z-]+/)?");
			} catch (Exception ignored) {
				return false;
			}
		}
		if (command.equals("favorite")) {
			// enabled must be a real JSON boolean, so the string "true" is rejected.
			if (!(payload.opt("enabled") instanceof Boolean))
				return false;
			try {
				return validRequest(context, new JSONObject().put("command", "openTitle").put("url", payload.optString("url")));
			} catch (Exception ignored) {
				return false;
			}
		}
		if (command.equals("openTitle") && (payload.has("season") || payload.has("episode"))) {
			// Both fields must be numbers, with season in 0..10000 and episode in 0..100000;
			// passing here goes on to the URL check below.
			if (!(payload.opt("season") instanceof Number) || !(payload.opt("episode") instanceof Number) ||
					payload.optInt("season", -1) < 0 || payload.optInt("season") > 10000 ||
					payload.optInt("episode", -1) < 0 || payload.optInt("episode") > 100000)
				return false;
		}
		if (command.equals("playerSeek")) {
			// Exactly one of offset or position must be present; both or neither are rejected
			// below.
			Object value = payload.opt(payload.has("offset") ? "offset" : "position");
			if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) ||
					payload.has("offset") == payload.has("position"))
				return false;
			double seconds = ((Number) value).doubleValue();
			// A relative seek allows only a 15-second step back or forward; an absolute position
			// must be 0..604800 seconds, which is seven days.
			if (payload.has("offset") ? seconds != -15 && seconds != 15 : seconds < 0 || seconds > 604800)
				return false;
			String session = payload.optString("session");
			// The session must be non-empty, at most 1500 characters and free of control
			// characters.
			if (session.isEmpty() || session.length() > 1500 || session.matches("(?s).*[\\p{Cntrl}].*"))
				return false;
			try {
				return validRequest(context, new JSONObject().put("command", "openTitle")
					.put("url", payload.optString("page")));
			} catch (Exception ignored) {
				return false;
			}
		}
		if (command.equals("playerSelect")) {
			String group = payload.optString("group"), value = payload.optString("value");
			// value is 1 to 120 digits and colons, e.g. "2" or "1:3".
			if (!Arrays.asList("audio", "season", "episode", "quality", "subtitle").contains(group) ||
					!value.matches("[0-9:]{1,120}"))
				return false;
			try {
				return validRequest(context, new JSONObject().put("command", "openTitle")
					.put("url", payload.optString("page")));
			} catch (Exception ignored) {
				return false;
			}
		}
		if (command.equals("volume") || command.equals("brightness")) {
			Object value = payload.opt("value");
			// Only whole numbers from 0 to 100 pass: 50.0 passes, 50.5 fails because its intValue
			// differs, and -1 or 101 fail the range checks.
			return value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue() &&
				payload.optInt("value", -1) >= 0 && payload.optInt("value", 101) <= 100;
		}
		if (!command.equals("search")) {
			if (!command.equals("openTitle"))
				return valid(command);
			try {
				Uri requested = Uri.parse(payload.getString("url")), approved =
					Uri.parse(context.getSharedPreferences("rezka", Context.MODE_MULTI_PROCESS)
						.getString("site", "https://rezka.ag/"));
				// A title URL follows the catalog rules, except that the path must end in a
				// numeric id and .html, e.g. "/films/drama/12345-name.html".
				return "https".equals(requested.getScheme()) && approved.getHost() != null &&
					approved.getHost().equalsIgnoreCase(requested.getHost()) &&
					requested.getUserInfo() == null &&
					(requested.getPort() == -1 || requested.getPort() == 443) &&
					requested.getPath() != null && requested.getPath().matches(".*/[0-9]+[^/]*\\.html") &&
					requested.getQuery() == null && requested.getFragment() == null;
			} catch (Exception ignored) {
				return false;
			}
		}
		// Search text may be empty and must be at most 120 characters with no control characters,
		// newlines included.
		String text = payload.optString("text");
		return text.length() <= 120 && !text.matches("(?s).*[\\p{Cntrl}].*");
	}
	/**
	 * Validation runs here too, so callers need not check first; a rejected payload is dropped
	 * with no signal.
	 */
	public static void run(Context context, JSONObject payload) {
		String command = payload.optString("command");
		if (!validRequest(context, payload))
			return;
		if (command.equals("pictureMode")) {
			RemoteService.pictureMode(payload.optString("id"));
		} else if (command.equals("search")) {
			PhoneCatalog.search(context, payload.optString("text").trim());
		} else if (command.equals("brightness")) {
			SharedPreferences preferences = context.getSharedPreferences("quiet", Context.MODE_PRIVATE);
			// Switches to manual mode 2 and clears any pending auto-resume. dim_percent maps the
			// level onto 0..98: level 40 gives round(0.98 × 60) = 59, and level 100 gives 0.
			preferences.edit().remove("auto_resume_at")
				.putInt("mode", 2)
				.putInt("brightness_level", payload.optInt("value"))
				.putInt("dim_percent", Math.round(0.98f * (100 - payload.optInt("value")))).apply();
			if (Settings.canDrawOverlays(context))
				DimService.showLevel(context);
		} else if (command.equals("playerSeek")) {
			// relative is true for an offset seek, and value carries the offset or the position in
			// seconds as a double.
			context.sendBroadcast(new Intent(context, PlayerCommandReceiver.class)
				.putExtra("command", command)
				.putExtra("page", payload.optString("page"))
				.putExtra("session", payload.optString("session"))
				.putExtra("relative", payload.has("offset"))
				.putExtra("value", payload.optDouble(payload.has("offset") ? "offset" : "position")));
		} else if (command.equals("playerSelect")) {
			context.sendBroadcast(new Intent(context, PlayerCommandReceiver.class)
				.putExtra("command", command)
				.putExtra("group", payload.optString("group"))
				.putExtra("value", payload.optString("value"))
				.putExtra("page", payload.optString("page")));
		} else if (command.equals("favorite")) {
			PhoneLibrary.favorite(context, payload);
		} else if (command.equals("catalog")) {
			if (payload.has("url"))
				PhoneCatalog.refresh(context, payload.optString("url"));
			else
				PhoneCatalog.refresh(context);
		} else if (command.equals("playerPlay") || command.equals("playerFullscreen") ||
				command.equals("playerStart") || command.equals("playerControls")) {
			context.sendBroadcast(new Intent(context, PlayerCommandReceiver.class)
				.putExtra("command", command));
		} else if (command.equals("volume")) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The integer product is divided by 100f before rounding, so 50% of a maximum of 15
			// gives 750 / 100 = 7.5, which rounds to 8.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC,
				Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *
					payload.optInt("value") / 100f), AudioManager.FLAG_SHOW_UI);
		} else if (command.equals("search") || command.equals("openTitle")) {
			String text = payload.optString("text").trim();
			if (command.equals("search"))
				context.getSharedPreferences("quiet", Context.MODE_PRIVATE).edit().putString("remote_query", text).apply();
			// SINGLE_TOP with CLEAR_TOP brings an existing RezkaActivity to the top rather than
			// stacking a new one.
			Intent intent = new Intent(context, RezkaActivity.class)
				.setAction(command.equals("search") ? "QUIET_SEARCH" : "QUIET_OPEN_TITLE")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("text", text).putExtra("url", payload.optString("url"))
				.putExtra("autoplay", payload.optBoolean("autoplay", false));
			// Season and episode are forwarded only as a pair.
			if (payload.has("season") && payload.has("episode"))
				intent.putExtra("season", payload.optInt("season"))
					.putExtra("episode", payload.optInt("episode"));
			context.startActivity(intent);
		} else {
			run(context, command);
		}
	}
	public static JSONObject state(Context context) throws JSONException {
		// sendBroadcast is asynchronous, so the PlayerControlState read below may still hold
		// earlier values.
		context.sendBroadcast(new Intent(context, PlayerCommandReceiver.class)
			.putExtra("command", "playerControls"));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String query = context.getSharedPreferences("quiet", Context.MODE_PRIVATE).getString("remote_query", "");
		JSONArray results = RemoteCatalogState.read(context, query);
		// brightness inverts the dimming formula and clamps it to 0..100: 59% dimming gives
		// round(100 − 59 / 0.98) = 40. volume is a percentage of the music stream, with the
		// maximum floored at 1 to avoid dividing by zero: 8 of 15 gives 53.
		return new JSONObject().put("status", "ready")
			.put("remoteVersion", 10)
			.put("picture", OemPicture.state(context))
			.put("brightness", Math.max(0, Math.min(100, Math.round(100 - DimService.effectivePercent(
				context.getSharedPreferences("quiet", Context.MODE_PRIVATE), Instant.now()) / 0.98f))))
			.put("brightnessAuto", context.getSharedPreferences("quiet", Context.MODE_PRIVATE).getInt("mode", 0) == 0)
			.put("brightnessAvailable", Settings.canDrawOverlays(context))
			.put("library", PhoneLibrary.state(context))
			.put("playerControls", PlayerControlState.read(context))
			.put("catalog", PhoneCatalog.state(context))
			.put("volume", Math.round(100f * audio.getStreamVolume(AudioManager.STREAM_MUSIC) /
				Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))))
			.put("muted", audio.isStreamMute(AudioManager.STREAM_MUSIC))
			.put("query", query).put("results", results);
	}
	/**
	 * Any exception is swallowed, so a failed start or service call just has no effect.
	 */
	public static void run(Context context, String command) {
		try {
			switch (command) {
			case "home":
				context.startActivity(new Intent(context, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case "rezka":
				context.startActivity(new Intent(context, RezkaActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case "apps":
			case "diagnostics":
				context.startActivity(new Intent(context, MainActivity.class)
					.setAction(command.equals("apps") ? "SWITCH_APPS" : "DIAGNOSTICS")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case "ps3":
				PS3Link.open(context);
				break;
			case "volumeUp":
			case "volumeDown":
			case "mute":
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				audio.adjustVolume(command.equals("mute") ? AudioManager.ADJUST_TOGGLE_MUTE :
					command.equals("volumeUp") ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
				break;
			case "play":
			case "pause":
				audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int key = command.equals("play") ? KeyEvent.KEYCODE_MEDIA_PLAY :
					KeyEvent.KEYCODE_MEDIA_PAUSE;
				// A down event followed by an up event forms one complete key press.
				audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
				break;
			case "youtube":
				RemoteService.openYouTube(context);
				break;
			case "pictureSettings":
			case "pictureModes":
				RemoteService.pictureMode(null);
				break;
			case "brightnessAuto":
				context.getSharedPreferences("quiet", Context.MODE_PRIVATE).edit()
					.remove("auto_resume_at")
					.putInt("mode", 0).apply();
				// Returns to automatic mode 0; the dimming service restarts only with overlay
				// permission.
				if (Settings.canDrawOverlays(context))
					context.startForegroundService(new Intent(context, DimService.class));
				break;
			default:
				// Coming from the payload path, this branch receives back, up, down, left, right
				// and ok.
				RemoteService.remoteNavigation(command);
				break;
			}
		} catch (Exception ignored) {
		}
	}
}
