/*
 * Keeps the id of the HDMI input bound to the console in the "quiet" preferences and switches the
 * TV to it. inputs lists the HDMI inputs that the TV input framework offers. label names one of
 * them. bind and bound store and read the id. open launches the bound input's passthrough channel,
 * or opens the PS3 settings screen when nothing is bound. state gives the user a one-line status.
 * ui picks the English or Russian text from the "language" preference.
 */
package local.quiettv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** The PS3's HDMI input: which one is bound, and switching the TV to it. */
public final class PS3Link {
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("quiet", Context.MODE_PRIVATE); }

    private static String ui(Context context, String en, String ru) {
        // Any value other than "ru", including a missing preference, gives English.
        return prefs(context).getString("language", "en").equals("ru") ? ru : en;
    }

    public static List<TvInputInfo> inputs(Context context) {
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        List<TvInputInfo> inputs = new ArrayList<>();
        // A missing TvInputManager yields an empty list instead of an exception; only inputs of
        // type HDMI are kept.
        if (manager != null) for (TvInputInfo info : manager.getTvInputList())
            if (info.getType() == TvInputInfo.TYPE_HDMI) inputs.add(info);
        return inputs;
    }

    public static String label(Context context, TvInputInfo info) {
        CharSequence name = info.loadCustomLabel(context);
        // A label the user set on the TV is used first; a null or empty one falls back to the
        // input's system label.
        if (name == null || name.length() == 0) name = info.loadLabel(context);
        return name.toString();
    }

    public static void bind(Context context, String id) { prefs(context).edit().putString("ps3_input", id).apply(); }

    public static String bound(Context context) { return prefs(context).getString("ps3_input", null); }

    public static void open(Context context) {
        String id = bound(context);
        // With no bound id, MainActivity is opened with the PS3_SETTINGS action so an input can be
        // chosen. Otherwise a view intent targets the passthrough channel URI built from the id.
        Intent intent = id == null ? new Intent(context, MainActivity.class).setAction("local.quiettv.PS3_SETTINGS")
                : new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(id));
        // NEW_TASK lets this start from a non-activity context. Any launch failure, such as an
        // input the TV no longer resolves, ends in the toast.
        try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { Toast.makeText(context, ui(context, "The PS3 input can't be opened. Use the TV Input button.",
                "Вход PS3 не открывается. Используй кнопку Input пульта."), Toast.LENGTH_LONG).show(); }
    }

    public static String state(Context context) {
        String id = bound(context);
        if (id == null) return ui(context, "No PS3 input linked yet. Choose the HDMI input the console uses.",
                "Вход PS3 ещё не выбран. Выбери HDMI-вход консоли.");
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        // The saved id must still be among the HDMI inputs offered now. The connection state comes
        // from the manager, giving for example "PS3 → HDMI 2 · connected".
        for (TvInputInfo info : inputs(context)) if (info.getId().equals(id))
            return "PS3 → " + label(context, info) + (manager.getInputState(id) == TvInputManager.INPUT_STATE_CONNECTED
                    ? ui(context, " · connected", " · подключена") : ui(context, " · not detected", " · не обнаружена"));
        // Reached when an id is saved but no current HDMI input has that id.
        return ui(context, "PS3 input saved but not offered by the TV now. Choose it again.",
                "Сохранённый вход PS3 сейчас недоступен. Выбери его снова.");
    }
}
