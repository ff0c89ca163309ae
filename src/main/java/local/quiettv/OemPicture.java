/*
 * Drives the TV's own Picture Mode list through the accessibility service. open asks RemoteService
 * to show the list, then schedules read on the main looper. read scans the active window for
 * checkable rows and saves their names as a JSON array under "picture_modes" in the "quiet"
 * preferences. When a mode name was passed, read also clicks the row with that name. kept, valid
 * and state only read that saved list back, so they reflect the last successful scan rather than
 * what is on screen now.
 */
package local.quiettv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The TV's own picture modes, read from (and chosen in) its Picture Mode list through the remote service. */
final class OemPicture {
    private final RemoteService service;
    private final Handler handler = new Handler(Looper.getMainLooper());

    OemPicture(RemoteService service) { this.service = service; }

    /** Opens the picture-mode list, keeps the names it shows and, with a mode, picks the entry of that name. */
    void open(String mode) {
        // Cancels any scan still pending from an earlier call, so only the latest request scans
        // and clicks; the handler carries nothing else.
        handler.removeCallbacksAndMessages(null);
        RemoteService.openPictureProfiles(service);
        // The first scan waits 1200 ms so the list has time to appear after it is opened.
        handler.postDelayed(() -> read(mode, 0), 1200);
    }

    private void read(String mode, int attempt) {
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        JSONArray names = new JSONArray();
        // With no active window root, names stays empty and the retry path below runs.
        AccessibilityNodeInfo chosen = root == null ? null : collect(root, mode, names);
        if (names.length() == 0) {
            // attempt runs 0 to 4, so there are at most five scans, the last at 1200 + 4 × 400 =
            // 2800 ms after open; if all find nothing, the saved list is left as it was.
            if (attempt < 4) handler.postDelayed(() -> read(mode, attempt + 1), 400);
            return;
        }
        // The saved list is replaced only when at least one name was found, so a failed scan never
        // blanks it.
        prefs(service).edit().putString("picture_modes", names.toString()).apply();
        // The matched row may not take clicks itself, so this walks up to the first clickable
        // ancestor; when nothing matched (chosen is null, or mode is null), no click happens.
        for (AccessibilityNodeInfo row = chosen; row != null; row = row.getParent())
            if (row.isClickable()) { row.performAction(AccessibilityNodeInfo.ACTION_CLICK); break; }
    }

    // Each checkable row of the list is one mode; its name is the first text inside it.
    private static AccessibilityNodeInfo collect(AccessibilityNodeInfo node, String mode, JSONArray names) {
        AccessibilityNodeInfo chosen = null;
        // A checkable node ends the descent: its subtree is read for its label only and is not
        // searched for further rows.
        if (node.isCheckable()) {
            String name = text(node);
            if (!name.isEmpty()) {
                names.put(name);
                if (name.equals(mode)) chosen = node;
            }
            return chosen;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            AccessibilityNodeInfo found = collect(child, mode, names);
            // With duplicate names, the last matching row found depth-first is the one returned.
            if (found != null) chosen = found;
        }
        return chosen;
    }

    private static String text(AccessibilityNodeInfo node) {
        // Depth-first: the node's own trimmed text if it has any, else the first non-blank text
        // found among its children in order, else "".
        if (node.getText() != null && node.getText().toString().trim().length() > 0) return node.getText().toString().trim();
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            String text = child == null ? "" : text(child);
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("quiet", Context.MODE_PRIVATE); }

    private static List<String> kept(Context context) {
        List<String> modes = new ArrayList<>();
        try {
            // A missing key reads as "[]"; a parse error discards everything, while a bad element
            // ends the loop with the names read so far.
            JSONArray names = new JSONArray(prefs(context).getString("picture_modes", "[]"));
            for (int i = 0; i < names.length(); i++) modes.add(names.getString(i));
        } catch (JSONException ignored) {}
        return modes;
    }

    /**
     * An empty id is refused before the preferences are read; otherwise it must exactly match a
     * saved name.
     */
    static boolean valid(Context context, String id) { return !id.isEmpty() && kept(context).contains(id); }

    static JSONObject state(Context context) throws JSONException {
        // The saved mode names are sent together with the service's current connection flag.
        return new JSONObject().put("modes", new JSONArray(kept(context))).put("connected", RemoteService.isConnected());
    }
}
