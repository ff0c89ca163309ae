/*
 * Gathers hardware, software, display, memory, network, audio, decoder and app-version details
 * into one JSON object and shows them as grouped rows. On create and on Refresh, load() runs the
 * static collect() on a single background thread, stores the result in data, and then render()
 * rebuilds the rows on the UI thread. value(), bytes() and freq() turn raw JSON fields into
 * display strings, using "Not available" for missing ones. Export Report asks for a document with
 * ACTION_CREATE_DOCUMENT, and onActivityResult writes the same data object to it as indented JSON.
 */
package local.quiettv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen, TV-style list of device details with three header buttons; the UI text is chosen
 * between two languages by tr().
 */
public final class DiagnosticsActivity extends Activity {
    /**
     * A single thread, so repeated Refresh presses run collect() one after another in order;
     * onDestroy() shuts it down.
     */
    private final ExecutorService io =
            Executors.newSingleThreadExecutor();
    /**
     * The last collected report, set only on the UI thread in load(); it is null until the first
     * collection finishes, which makes Export do nothing until then.
     */
    private JSONObject data;
    private LinearLayout rows;
    /**
     * Read once in onCreate, so every tr() call, including the button-label comparisons in the
     * click listener, sees the same language for the life of the activity.
     */
    private boolean russian;

    /**
     * Converts a size to pixels using screen density times a further 0.72 factor; for example,
     * dp(18) at density 2.0 gives 18 × 2.0 × 0.72 = 25.92, which rounds to 26.
     */
    private int dp(float value) {
        return Math.round(
                value
                        * getResources().getDisplayMetrics().density
                        * .72f
        );
    }

    private String tr(String en, String ru) {
        return russian ? ru : en;
    }

    private GradientDrawable background(int base) {
        return GlassStyle.card(dp(18), false);
    }

    /**
     * Builds a plain TextView; sp goes to setTextSize, which treats a bare number as scaled
     * pixels.
     */
    private TextView text(
            String s,
            int sp,
            int color
    ) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextColor(color);
        view.setTextSize(sp);
        return view;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        GamepadInput.attach(getWindow());
        // Russian is used only when the "language" preference in the private "quiet" store is
        // exactly "ru"; any other value, or none, falls back to English.
        russian = getSharedPreferences("quiet", MODE_PRIVATE)
                .getString("language", "en")
                .equals("ru");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(32), dp(24), dp(32), dp(24));
        root.setBackground(GlassStyle.background());

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The title has width 0 and weight 1, so it takes all the header width that the
        // wrap-content buttons leave over.
        header.addView(text(
                tr("About This TV", "Об этом телевизоре"),
                28,
                0xFFEDF3FC
        ), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        // The three buttons share one listener body that tells them apart by comparing their label
        // with the current translation of each name.
        for (String action : new String[] {
                tr("Refresh", "Обновить"),
                tr("Export Report", "Экспорт отчёта"),
                tr("Back", "Назад")
        }) {
            Button b = new Button(this);
            TvUi.button(b);
            b.setText(action);
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            dp(54)
                    );
            p.leftMargin = dp(12);
            header.addView(b, p);
            b.setOnClickListener(v -> {
                if (action.equals(tr("Refresh", "Обновить"))) {
                    load();
                } else if (action.equals(tr("Back", "Назад"))) {
                    finish();
                } else if (data != null) {
                    startActivityForResult(
                            new Intent(
                                    Intent.ACTION_CREATE_DOCUMENT
                            )
                                    .setType("application/json")
                                    .putExtra(
                                            Intent.EXTRA_TITLE,
                                            "QuietTV-diagnostics.json"
                                    )
                                    .addCategory(
                                            Intent.CATEGORY_OPENABLE
                                    ),
                            7
                    );
                }
            });
        }
        root.addView(header);
        // Padding without clipping lets the first and last rows scroll into the padded area
        // instead of being cut off at its edge.
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(
                dp(4),
                dp(16),
                dp(4),
                dp(16)
        );
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // A height of 0 with weight 1 makes the scroll area fill whatever vertical space the
        // header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        setContentView(root);
        // The first collection starts immediately, and rows shows a loading line until it
        // finishes.
        load();
    }

    /**
     * Adds an upper-cased group heading to rows; Locale.ROOT keeps case mapping the same whatever
     * the device language.
     */
    private void section(String name) {
        TextView t = text(
                name.toUpperCase(Locale.ROOT),
                13,
                0xFF9DAEC6
        );
        t.setPadding(
                dp(16),
                dp(24),
                dp(16),
                dp(10)
        );
        rows.addView(t);
    }

    /**
     * Adds one focusable label/value line to rows, with the label taking the spare width and the
     * value right-aligned and capped in width so long text wraps instead of pushing the label
     * away.
     */
    private void row(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(
                dp(18),
                dp(14),
                dp(18),
                dp(14)
        );
        row.setBackground(background(0xFF141D29));
        row.addView(text(
                label,
                18,
                0xFFE3EAF5
        ), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));
        TextView v = text(
                value,
                17,
                0xFFAFBED1
        );
        v.setGravity(Gravity.RIGHT);
        v.setMaxWidth(dp(670));
        row.addView(
                v,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        // Rows are made focusable so a remote or gamepad can move through them; the focus listener
        // swaps in a fresh card with a 2-unit outline while the row is focused.
        row.setFocusable(true);
        row.setOnFocusChangeListener(
                (view, focused) -> {
                    GradientDrawable d =
                            background(
                                    focused
                                            ? 0xFF26364B
                                            : 0xFF141D29
                            );
                    if (focused) {
                        d.setStroke(
                                dp(2),
                                0xFFC5DDFA
                        );
                    }
                    view.setBackground(d);
                }
        );
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        p.bottomMargin = dp(5);
        rows.addView(row, p);
    }

    /**
     * Maps an empty value, the literal "null", and anything starting with "unavailable" (the
     * marker collect() and file() write on failure) to the translated "Not available".
     */
    private String value(String key) {
        String s = data.optString(key, "");
        return s.isEmpty()
                || s.equals("null")
                || s.startsWith("unavailable")
                ? tr("Not available", "Недоступно")
                : s;
    }

    /**
     * Formats a byte count in binary gigabytes; for example, 2147483648 / 1073741824 gives "2.00
     * GB". Zero or negative, which is also what optLong gives for a missing key, shows "Not
     * available".
     */
    private String bytes(long b) {
        return b <= 0
                ? tr("Not available", "Недоступно")
                : String.format(
                Locale.ROOT,
                "%.2f GB",
                b / 1_073_741_824d
        );
    }

    /**
     * The sysfs files hold kilohertz, so dividing by one million gives gigahertz; for example,
     * "1800000" becomes "1.80 GHz". A missing key or the "unavailable" marker fails to parse and
     * lands in the catch.
     */
    private String freq(String k) {
        try {
            return String.format(
                    Locale.ROOT,
                    "%.2f GHz",
                    Double.parseDouble(
                            data.optString(k)
                    ) / 1_000_000d
            );
        } catch (Exception e) {
            return tr(
                    "Not available",
                    "Недоступно"
            );
        }
    }

    /**
     * Clears rows and rebuilds every section from data in a fixed order; only abis.join can throw
     * here, and load() turns that into a single fallback row.
     */
    private void render() throws JSONException {
        rows.removeAllViews();
        section(tr("Device", "Устройство"));
        row(tr("Manufacturer", "Производитель"), value("manufacturer"));
        row(tr("Model", "Модель"), value("model"));
        row(tr("Device name", "Имя устройства"), value("device"));
        row(tr("Board", "Плата"), value("board"));

        section(tr("Software", "Программное обеспечение"));
        row("Android", value("android") + " · API " + value("api"));
        row(tr("Security update", "Обновление безопасности"), value("securityPatch"));
        row(tr("Build", "Сборка"), value("build"));
        row(tr("Kernel", "Ядро"), value("kernel"));
        // Splits the uptime in seconds into hours and leftover minutes; for example, 3725 s gives
        // 3725/3600 = 1 and (3725/60) % 60 = 2, shown as "1h 02m".
        row(tr("Uptime", "Время работы"), String.format(Locale.ROOT, "%dh %02dm", data.optLong("uptimeSeconds") / 3600, (data.optLong("uptimeSeconds") / 60) % 60));
        // This flag is true in collect() when the process uid is below FIRST_APPLICATION_UID.
        row(tr("System access", "Системные права"), data.optBoolean("systemPrivileges") ? tr("System application", "Системное приложение") : tr("Standard application", "Обычное приложение"));

        section(tr("Processor & Graphics", "Процессор и графика"));
        // Starts from the build hardware name, then replaces it with the text after the colon on
        // the first cpuinfo line beginning "hardware" or "model name" in any case; for example,
        // "model name : Foo" becomes "Foo".
        String processor = value("hardware");
        String cpu = data.optString("cpuInfo");
        for (String line : cpu.split("\n")) {
            if (line.matches("(?i)^(hardware|model name)\\s*:.*")) {
                processor = line.substring(line.indexOf(':') + 1).trim();
                break;
            }
        }
        row(tr("Processor", "Процессор"), processor);
        row(tr("CPU cores", "Ядра CPU"), value("cpuCores"));
        JSONArray abis = data.optJSONArray("abis");
        // join() quotes each string element, so the quotes are stripped to leave names separated
        // by " · ".
        row(tr("Architecture", "Архитектура"), abis == null ? tr("Not available", "Недоступно") : abis.join(" · ").replace("\"", ""));
        row(tr("Maximum frequency", "Максимальная частота"), freq("cpuMaxKHz"));
        row(tr("Current frequency", "Текущая частота"), freq("cpuCurrentKHz"));
        row(tr("Graphics processor", "Графический процессор"), value("gpuRenderer"));
        row(tr("GPU vendor", "Производитель GPU"), value("gpuVendor"));
        row("OpenGL ES", value("gpuGLVersion"));

        section(tr("Memory & Storage", "Память и хранилище"));
        // All three memory figures come from one ActivityManager snapshot, so used equals total
        // minus available.
        row(tr("Memory capacity", "Оперативная память"), bytes(data.optLong("ramTotalBytes")));
        row(tr("Memory used", "Используется RAM"), bytes(data.optLong("ramUsedBytes")));
        row(tr("Memory available", "Доступно RAM"), bytes(data.optLong("ramAvailableBytes")));
        // The total PSS comes from Debug.getMemoryInfo in kilobytes and covers this process only;
        // dividing by 1024 shows megabytes, for example 51200 KB gives "50.0 MB".
        row(tr("Launcher memory", "Память лаунчера"), String.format(Locale.ROOT, "%.1f MB", data.optLong("launcherPssKB") / 1024d));
        row(tr("Storage capacity", "Ёмкость хранилища"), bytes(data.optLong("storageTotalBytes")));
        row(tr("Storage available", "Свободное место"), bytes(data.optLong("storageFreeBytes")));

        section(tr("Display", "Экран"));
        row(tr("Resolution", "Разрешение"), value("displayWidth") + " × " + value("displayHeight"));
        row(tr("Refresh rate", "Частота обновления"), String.format(Locale.ROOT, "%.2f Hz", data.optDouble("refreshHz")));
        JSONArray hdr = data.optJSONArray("hdrTypes");
        ArrayList<String> h = new ArrayList<>();
        // Only the four known HdrCapabilities constants get a label; any other reported type is
        // skipped, and an empty result shows "Not reported".
        if (hdr != null) for (int i = 0; i < hdr.length(); i++) switch (hdr.optInt(i)) {
            case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> h.add("Dolby Vision");
            case Display.HdrCapabilities.HDR_TYPE_HDR10 -> h.add("HDR10");
            case Display.HdrCapabilities.HDR_TYPE_HLG -> h.add("HLG");
            case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> h.add("HDR10+");
        }
        row("HDR", h.isEmpty() ? tr("Not reported", "Не сообщается") : String.join(" · ", h));

        section(tr("Connectivity & Audio", "Подключения и звук"));
        row(tr("Network", "Сеть"), value("network"));
        JSONArray outputs = data.optJSONArray("audioOutputs");
        // Each reported output device gets its own row, pairing its product name with a label from
        // audioType().
        if (outputs != null) for (int i = 0; i < outputs.length(); i++) {
            JSONObject o = outputs.optJSONObject(i);
            if (o != null) row(tr("Audio output", "Аудиовыход"), o.optString("name") + " · " + audioType(o.optInt("type")));
        }
        JSONArray features = data.optJSONArray("features");
        // Searches the whole serialized feature list, whose entries are "name:version" strings,
        // for the substring "bluetooth"; a missing list becomes an empty string and shows "Not
        // reported".
        row("Bluetooth", (features != null ? features.toString() : "").contains("bluetooth") ? tr("Supported", "Поддерживается") : tr("Not reported", "Не сообщается"));
        row("HDMI-CEC", tr("Managed by TV settings", "В настройках телевизора"));

        section(tr("Video Playback", "Воспроизведение видео"));
        // Each row pairs a display name with the MIME type that collect() stored for the decoder.
        JSONArray decoders = data.optJSONArray("videoDecoders");
        String[][] codecs = {{"H.264 / AVC", "video/avc"}, {"H.265 / HEVC", "video/hevc"}, {"VP9", "video/x-vnd.on2.vp9"}, {"AV1", "video/av01"}};
        for (String[] c : codecs) {
            // Across all decoders matching the type, any hardware-accelerated one wins. Software
            // only counts for an entry that is not hardware. Matches without either flag, as
            // recorded below API 29, give "Decoder available".
            boolean seen = false, hardware = false, software = false;
            if (decoders != null) for (int i = 0; i < decoders.length(); i++) {
                JSONObject d = decoders.optJSONObject(i);
                if (d != null && c[1].equals(d.optString("type"))) {
                    seen = true;
                    if (d.optBoolean("hardwareAccelerated")) hardware = true;
                    else if (d.optBoolean("softwareOnly")) software = true;
                }
            }
            row(c[0], !seen ? tr("Not reported", "Не сообщается") : hardware ? tr("Hardware decoding", "Аппаратное декодирование") : software ? tr("Software decoding", "Программное декодирование") : tr("Decoder available", "Декодер доступен"));
        }
        section(tr("App Versions", "Версии приложений"));
        JSONArray apps = data.optJSONArray("apps");
        // Only packages that collect() found installed are listed, so this section can be empty.
        if (apps != null) for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.optJSONObject(i);
            if (a != null) row(a.optString("name"), a.optString("version"));
        }
    }

    /**
     * Turns an AudioDeviceInfo type constant into a short label; headset and headphone types share
     * one label, the three USB types share another, and unlisted types get a generic one.
     */
    private String audioType(int t) {
        return switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> tr("TV speakers", "Динамики ТВ");
            case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> tr("Wired headphones", "Проводные наушники");
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth";
            case AudioDeviceInfo.TYPE_HDMI -> "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC";
            case AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL -> "S/PDIF";
            default -> tr("Audio device", "Аудиоустройство");
        };
    }

    /**
     * Shows a single loading row, then collects on the io thread and hands the result back to the
     * UI thread.
     */
    private void load() {
        rows.removeAllViews();
        row(tr("Device information", "Информация об устройстве"), tr("Loading…", "Загрузка…"));
        io.execute(() -> {
            JSONObject result = collect(this);
            runOnUiThread(() -> {
                // The activity may be destroyed while collecting, so the result is dropped then
                // instead of touching its views.
                if (!isDestroyed()) {
                    data = result;
                    try {
                        render();
                    } catch (Exception e) {
                        rows.removeAllViews();
                        row(tr("Device information", "Информация об устройстве"), tr("Some details are unavailable", "Часть данных недоступна"));
                    }
                }
            });
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent d) {
        super.onActivityResult(request, result, d);
        // Writes only for the export request code, a confirmed pick with an Intent, and an
        // existing report; a cancelled picker writes nothing.
        if (request == 7 && result == RESULT_OK && d != null && data != null) {
            try (OutputStream o = getContentResolver().openOutputStream(d.getData())) {
                // Writes the report as JSON indented by two spaces and encoded as UTF-8; an
                // unavailable stream or write error shows a short toast instead.
                o.write(data.toString(2).getBytes("UTF-8"));
            } catch (Exception e) {
                Toast.makeText(this, tr("Export unavailable", "Экспорт недоступен"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Interrupts any collection still running, so the executor thread does not outlive the
     * activity.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    /**
     * Reads a text file line by line into one trimmed string. Once 24000 characters are buffered,
     * the next line read is discarded and reading stops, which bounds large proc files. Any read
     * error returns the "unavailable" marker that value() and freq() recognise.
     */
    private static String file(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            StringBuilder b = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null && b.length() < 24000) b.append(line).append('\n');
            return b.toString().trim();
        } catch (Exception e) {
            return "unavailable";
        }
    }

    /**
     * Builds the full report from a Context in a fixed sequence of groups inside one try block, so
     * an exception in a later group keeps every key written before it and records the exception's
     * simple class name under "partialReport".
     */
    public static JSONObject collect(Context c) {
        JSONObject r = new JSONObject();
        try {
            r.put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("board", Build.BOARD)
                    .put("hardware", Build.HARDWARE).put("device", Build.DEVICE).put("build", Build.DISPLAY)
                    .put("android", Build.VERSION.RELEASE).put("api", Build.VERSION.SDK_INT)
                    .put("securityPatch", Build.VERSION.SECURITY_PATCH)
                    .put("kernel", System.getProperty("os.version","unavailable"))
                    .put("uptimeSeconds", SystemClock.elapsedRealtime()/1000)
                    .put("uid", android.os.Process.myUid())
                    .put("systemPrivileges", android.os.Process.myUid() < android.os.Process.FIRST_APPLICATION_UID)
                    .put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));

            // The file-based fields read the first CPU's frequency files and raw kernel files;
            // each falls back to "unavailable" on its own without ending the report.
            r.put("cpuCores", Runtime.getRuntime().availableProcessors())
             .put("cpuInfo", file("/proc/cpuinfo"))
             .put("cpuMaxKHz", file("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))
             .put("cpuCurrentKHz", file("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"))
             .put("thermalZone0Raw", file("/sys/class/thermal/thermal_zone0/temp"))
             .put("zram", file("/sys/block/zram0/mm_stat"));

            ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi);
            Debug.MemoryInfo d = new Debug.MemoryInfo(); Debug.getMemoryInfo(d);
            r.put("ramTotalBytes", mi.totalMem).put("ramAvailableBytes", mi.availMem)
             .put("ramUsedBytes", mi.totalMem - mi.availMem)
             .put("launcherPssKB", d.getTotalPss());

            // Storage figures describe the volume holding the app's private files directory; each
            // non-null external files directory adds its own total/free pair.
            StatFs internal = new StatFs(c.getFilesDir().getAbsolutePath());
            r.put("storageTotalBytes", internal.getTotalBytes())
             .put("storageFreeBytes", internal.getAvailableBytes());
            JSONArray volumes = new JSONArray();
            for (File f : c.getExternalFilesDirs(null)) if (f != null) {
                StatFs s = new StatFs(f.getAbsolutePath());
                volumes.put(new JSONObject().put("totalBytes", s.getTotalBytes()).put("freeBytes", s.getAvailableBytes()));
            }
            r.put("externalVolumes", volumes);

            WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Display.Mode mode = display.getMode();
            // Physical mode size and refresh rate come from the current display mode, not from the
            // app window size.
            r.put("displayWidth", mode.getPhysicalWidth()).put("displayHeight", mode.getPhysicalHeight())
             .put("refreshHz", mode.getRefreshRate())
             .put("hdrTypes", new JSONArray(display.getHdrCapabilities().getSupportedHdrTypes()))
             .put("panelDetails", "unavailable to ordinary app");

            r.put("openGLESRequiredVersion", am.getDeviceConfigurationInfo().getGlEsVersion());
            // Keeps only system features whose names contain one of four substrings, stored as
            // "name:version".
            JSONArray interesting = new JSONArray();
            for (FeatureInfo f : c.getPackageManager().getSystemAvailableFeatures()) {
                if (f.name != null && (f.name.contains("vulkan") || f.name.contains("hdmi") || f.name.contains("leanback") || f.name.contains("bluetooth"))) interesting.put(f.name + ":" + f.version);
            }
            r.put("features", interesting);

            // A throwaway 1x1 pbuffer GLES2 context is made current only to read the GPU strings.
            try {
                EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // eglInitialize writes the EGL major and minor versions into the two slots of the
                // same array.
                if (EGL14.eglInitialize(dpy, version, 0, version, 1)) {
                    EGLConfig[] configs = new EGLConfig[1]; int[] count = new int[1];
                    int[] cfg = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                    EGL14.eglChooseConfig(dpy, cfg, 0, configs, 0, 1, count, 0);
                    // The context and pbuffer are created only when a config with ES2 rendering
                    // and pbuffer support exists; otherwise the GPU keys stay absent and render()
                    // shows "Not available".
                    if (count[0] > 0) {
                        EGLContext ctx = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                        EGLSurface pb = EGL14.eglCreatePbufferSurface(dpy, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                        if (EGL14.eglMakeCurrent(dpy, pb, pb, ctx)) r.put("gpuRenderer", GLES20.glGetString(GLES20.GL_RENDERER)).put("gpuVendor", GLES20.glGetString(GLES20.GL_VENDOR)).put("gpuGLVersion", GLES20.glGetString(GLES20.GL_VERSION));
                        // Unbinds before destroying the surface and context, and terminates the
                        // display even when no config was found.
                        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                        EGL14.eglDestroySurface(dpy,pb); EGL14.eglDestroyContext(dpy,ctx);
                    }
                    EGL14.eglTerminate(dpy);
                }
            } catch (Exception e) { r.put("gpuRenderer", "unavailable"); }

            ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // No capabilities means offline; Wi-Fi is checked before Ethernet, and any other
            // transport becomes "other". No addresses or network names are stored.
            r.put("network", caps == null ? "offline" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : "other")
             .put("privateNetworkFields", "IP, SSID, MAC and account data excluded");

            JSONArray outputs = new JSONArray();
            // Each output device adds its type, product name, encodings and sample rates; render()
            // shows only the name and type.
            for (AudioDeviceInfo a : ((AudioManager)c.getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                outputs.put(new JSONObject().put("type", a.getType()).put("name", a.getProductName()).put("encodings", new JSONArray(a.getEncodings())).put("sampleRates", new JSONArray(a.getSampleRates())));
            }
            r.put("audioOutputs", outputs).put("passthrough", "device/output dependent; encoded output enumeration is not a playback guarantee");

            JSONArray decoders = new JSONArray();
            // Lists each decoder (not encoder) once for every video MIME type it supports, so one
            // codec can add several entries.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) if (type.startsWith("video/")) {
                    JSONObject x = new JSONObject().put("name", info.getName()).put("type", type);
                    // The acceleration flags are added only on API 29 and above; below that they
                    // are absent, and render() reads them as false.
                    if (Build.VERSION.SDK_INT >= 29) x.put("hardwareAccelerated", info.isHardwareAccelerated()).put("softwareOnly", info.isSoftwareOnly());
                    // Capability lookups can fail per type; the error is ignored so the entry is
                    // still added without its ranges.
                    try { MediaCodecInfo.VideoCapabilities v = info.getCapabilitiesForType(type).getVideoCapabilities(); x.put("widthRange", v.getSupportedWidths().toString()).put("heightRange", v.getSupportedHeights().toString()).put("frameRateRange", v.getSupportedFrameRates().toString()); } catch (Exception ignored) {}
                    decoders.put(x);
                }
            }
            r.put("videoDecoders", decoders).put("decoderNote", "reported ranges do not guarantee every width/rate/HDR combination");

            JSONArray apps = new JSONArray();
            for (String[] candidate : new String[][]{{"Quiet TV", "local.quiettv"}, {"Rezka AG", "local.rezkaag"}, {"Brave", "com.brave.browser"}, {"Chrome", "com.android.chrome"}, {"Apple Music", "com.apple.android.music"}, {"SmartTube", "org.smarttube.stable"}}) {
                // getPackageInfo throws when a package is not installed, so each absent candidate
                // is skipped and only installed ones get a name and version.
                try { PackageInfo p = c.getPackageManager().getPackageInfo(candidate[1],0); apps.put(new JSONObject().put("name", candidate[0]).put("version", p.versionName)); } catch (Exception ignored) {}
            }
            // The current WebView provider is added under a fixed name when it can be resolved.
            try { PackageInfo web = WebView.getCurrentWebViewPackage(); if (web != null) apps.put(new JSONObject().put("name", "Android System WebView").put("version", web.versionName)); } catch (Exception ignored) {}
            r.put("apps", apps);
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // Resolves which activity answers the home intent and stores it as "package/class", or
            // "unavailable" if nothing resolves.
            ResolveInfo homeApp = c.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            r.put("defaultHome", homeApp == null ? "unavailable" : homeApp.activityInfo.packageName + "/" + homeApp.activityInfo.name).put("hdmiCEC", "OEM-restricted; use native TV settings");
        } catch (Exception e) {
            // Even the failure note is guarded, so collect() always returns the object it has
            // built so far.
            try { r.put("partialReport", e.getClass().getSimpleName()); } catch (Exception ignored) {}
        }
        return r;
    }
}
