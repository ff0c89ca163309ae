/*
 * Builds and refreshes a focusable card that turns an Open-Meteo forecast JSON payload into a
 * weather summary. render parses the payload, rebuilds every child view, and also fills the detail
 * text. The card shows current conditions, three stat columns, a twelve-hour strip with a
 * temperature curve, a three-day row and clothing advice. The static helpers condition, direction
 * and advice turn raw codes and numbers into localized text, and the two nested views draw the
 * icons and the curve. If any required JSON field is missing or malformed, the whole card falls
 * back to a short "unavailable" or "loading" message.
 */
package local.quiettv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Glass card showing the current weather and forecast.
 */
public final class WeatherPanel extends LinearLayout {
    /**
     * The query asks for current, hourly and daily fields over three days; render's three-day loop
     * relies on that day count. The coordinates and time zone here are defaults that locationUrl
     * swaps for the SunTimes values.
     */
    public static final String URL = "https://api.open-meteo.com/v1/forecast?latitude=49.8951&longitude=-97.1384"
            + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,is_day,cloud_cover,wind_speed_10m,wind_direction_10m,wind_gusts_10m"
            + "&hourly=temperature_2m,precipitation_probability,weather_code,is_day"
            + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,precipitation_sum,uv_index_max"
            + "&timezone=America%2FWinnipeg&forecast_days=3";

    /**
     * Extra multiplier applied by dp and label on top of display density and font scaling, so the
     * whole card grows or shrinks together.
     */
    private final float scale;
    private final boolean dark;
    private final int fg;
    private final int muted;
    private final int accent = 0xffe6e9ed;
    /**
     * Longer plain-text version of the card, rebuilt by every render call; it holds a localized
     * placeholder until the first render.
     */
    private String detail = L10n.t("Прогноз ещё загружается.");

    /**
     * Works by literal substring replacement, so it depends on URL still containing these exact
     * default parameters. The zone ID is URI-encoded so a slash in it becomes %2F, matching the
     * form of the default.
     */
    public static String locationUrl() {
        return URL.replace("latitude=49.8951", "latitude=" + SunTimes.latitude)
                .replace("longitude=-97.1384", "longitude=" + SunTimes.longitude)
                .replace("America%2FWinnipeg", Uri.encode(SunTimes.ZONE.getId()));
    }

    /**
     * Sizes and colors are fixed at construction; later calls to render only change the children
     * and detail.
     */
    public WeatherPanel(Context context, float scale, boolean dark, int fg, int muted) {
        super(context);
        this.scale = scale;
        this.dark = dark;
        this.fg = fg;
        this.muted = muted;
        setOrientation(VERTICAL);
        setPadding(dp(24), dp(16), dp(24), dp(14));
        setBackground(GlassStyle.card(dp(22), false));
        setFocusable(true);
        setClickable(true);
        // The card background is rebuilt with the focused flag on each focus change, so a focused
        // card is drawn differently from an unfocused one.
        setOnFocusChangeListener((v, f) -> setBackground(GlassStyle.card(dp(22), f)));
    }

    /**
     * Converts design units to pixels using both the panel scale and screen density; for example,
     * scale 1.0 and density 2.0 turn dp(24) into 48 px.
     */
    private int dp(float value) {
        return Math.round(value * scale * getResources().getDisplayMetrics().density);
    }

    /**
     * The text size passed to setTextSize(float) is in sp, so it is multiplied by scale here. The
     * "tnum" font feature asks for tabular digits, so changing numbers keep the same width.
     */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView out = new TextView(getContext());
        out.setText(text);
        out.setTextSize(sp * scale);
        out.setTextColor(color);
        out.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        out.setFontFeatureSettings("tnum");
        return out;
    }

    private LinearLayout col() {
        LinearLayout out = new LinearLayout(getContext());
        out.setOrientation(VERTICAL);
        return out;
    }

    /**
     * Adds a 1-px-wide empty view as a fixed vertical gap of y design units.
     */
    private void space(int y) {
        addView(new View(getContext()), new LayoutParams(1, dp(y)));
    }

    /**
     * Draws a one-unit divider that spans the full width, with 8 units of margin above and below.
     */
    private void rule() {
        View line = new View(getContext());
        line.setBackgroundColor(0x394f555b);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(8);
        params.bottomMargin = dp(8);
        addView(line, params);
    }

    /**
     * Rounds to the nearest whole degree, for example 21.6 becomes "22°".
     */
    private static String degree(double value) {
        return Math.round(value) + "°";
    }

    /**
     * Keeps one decimal but drops a trailing ".0", so 3.0 gives "3" and 2.5 gives "2.5".
     * Locale.ROOT keeps the decimal point from becoming a comma in other locales.
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value).replace(".0", "");
    }

    /**
     * Each call replaces every child view. A missing key, a bad date string or an invalid or null
     * payload throws; the catch then falls through to the fallback layout below. offline only
     * changes the status label.
     */
    public void render(String payload, boolean offline) {
        removeAllViews();
        try {
            JSONObject root = new JSONObject(payload);
            JSONObject current = root.getJSONObject("current");
            JSONObject hourly = root.getJSONObject("hourly");
            JSONObject daily = root.getJSONObject("daily");
            // The observation time is parsed without a zone and compared with the current time in
            // SunTimes.ZONE. This assumes the payload's times are in that same zone, which the
            // timezone query parameter requests.
            LocalDateTime observed = LocalDateTime.parse(current.getString("time"));
            LocalDateTime local = LocalDateTime.now(SunTimes.ZONE);
            // If the observation is more than two hours old, the data is treated as saved rather
            // than live. The status then shows the date, and the advice becomes a reminder to
            // refresh.
            boolean stale = observed.isBefore(local.minusHours(2));

            LinearLayout top = new LinearLayout(getContext());
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView eyebrow = label(SunTimes.city.toUpperCase(L10n.locale()) + " / "
                    + L10n.t("ПОГОДА"), 11, accent, true);
            eyebrow.setLetterSpacing(0.1f);
            // The weight of 1 lets the city label take up the spare width, which pushes the update
            // status to the right edge.
            top.addView(eyebrow, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            String updated = L10n.t(offline ? "Нет связи · " : stale ? "Сохранено · " : "Обновлено ")
                    + observed.format(DateTimeFormatter.ofPattern(stale || offline ? "d MMM HH:mm" : "HH:mm",
                    L10n.locale()));
            top.addView(label(updated, 11, muted, false));
            addView(top);

            LinearLayout main = new LinearLayout(getContext());
            main.setGravity(Gravity.CENTER_VERTICAL);
            main.addView(label(degree(current.getDouble("temperature_2m")), 60, fg, false),
                    new LayoutParams(dp(132), dp(76)));
            LinearLayout summary = col();
            summary.addView(label(condition(current.getInt("weather_code")), 19, fg, true));
            TextView feels = label(L10n.t("Ощущается как ")
                    + degree(current.getDouble("apparent_temperature")), 14, accent, false);
            feels.setPadding(0, dp(3), 0, 0);
            summary.addView(feels);
            // ISO dates from the daily array are compared with LocalDate.toString, which is also
            // ISO (yyyy-MM-dd). The first day's range is labelled "today" only when it really is
            // today; otherwise it is marked as coming from a saved forecast.
            String range = (daily.getJSONArray("time").getString(0).equals(local.toLocalDate().toString())
                    ? L10n.t("Сегодня")
                    : L10n.t("В сохранённом прогнозе"))
                    + "  ↑ " + degree(daily.getJSONArray("temperature_2m_max").getDouble(0))
                    + "   ↓ " + degree(daily.getJSONArray("temperature_2m_min").getDouble(0));
            TextView rangeLabel = label(range, 13, muted, false);
            rangeLabel.setPadding(0, dp(6), 0, 0);
            summary.addView(rangeLabel);
            main.addView(summary, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // A missing is_day defaults to daytime, so the sun is drawn rather than the moon.
            main.addView(new WeatherIcon(getContext(), current.getInt("weather_code"),
                    current.optInt("is_day", 1) == 1, accent), new LayoutParams(dp(79), dp(65)));
            addView(main);

            LinearLayout stats = new LinearLayout(getContext());
            String wind = direction(current.getDouble("wind_direction_10m"))
                    + " " + Math.round(current.getDouble("wind_speed_10m")) + L10n.t(" км/ч");
            // These stat values come from daily index 0, which is the first forecast day and may
            // not be today when the data is stale.
            int rain = daily.getJSONArray("precipitation_probability_max").getInt(0);
            stat(stats, L10n.t("ВЕТЕР / ПОРЫВЫ"),
                    wind + " / " + Math.round(current.getDouble("wind_gusts_10m")), 0);
            stat(stats, L10n.t("ОСАДКИ СЕГОДНЯ"), rain + "% · "
                    + number(daily.getJSONArray("precipitation_sum").getDouble(0)) + L10n.t(" мм"), 1);
            stat(stats, L10n.t("ВЛАЖНОСТЬ / УФ МАКС."),
                    current.getInt("relative_humidity_2m") + "% / "
                            + number(daily.getJSONArray("uv_index_max").getDouble(0)), 2);
            addView(stats);

            rule();
            TextView hourTitle = label(L10n.t("БЛИЖАЙШИЕ 12 ЧАСОВ"), 10, muted, true);
            hourTitle.setLetterSpacing(0.08f);
            addView(hourTitle);
            space(7);
            LinearLayout hours = new LinearLayout(getContext());
            JSONArray hourTimes = hourly.getJSONArray("time");
            // Skips hourly entries that are already in the past. start ends at the first entry at
            // or after now, or at the array length if none remain.
            int start = 0;
            while (start < hourTimes.length()
                    && LocalDateTime.parse(hourTimes.getString(start)).isBefore(local)) {
                start++;
            }
            ArrayList<Float> temps = new ArrayList<>();
            // Takes up to seven entries two hours apart, at offsets 0, 2, …, 12, to cover the next
            // twelve hours. For example, start 10 reads indices 10 through 22, and the loop stops
            // early when the array runs out.
            for (int offsetIndex = 0; offsetIndex < 7; offsetIndex++) {
                int index = start + offsetIndex * 2;
                if (index >= hourTimes.length()) {
                    break;
                }
                temps.add((float) hourly.getJSONArray("temperature_2m").getDouble(index));
            }
            // A line needs at least two points, so the curve is left out when only one future hour
            // remains.
            if (temps.size() > 1) {
                addView(new ForecastCurve(getContext(), temps, accent),
                        new LayoutParams(LayoutParams.MATCH_PARENT, dp(36)));
            }
            // Uses the same index sequence and stopping rule as the temperature loop, so the cells
            // match the curve points one to one. Equal weights give each cell the same width,
            // matching the curve's equal slots.
            for (int selected = 0; selected < 7; selected++) {
                int index = start + selected * 2;
                if (index >= hourTimes.length()) {
                    break;
                }
                LinearLayout cell = col();
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView time = label(LocalDateTime.parse(hourTimes.getString(index))
                        .format(DateTimeFormatter.ofPattern("HH:mm")), 11, muted, false);
                time.setGravity(Gravity.CENTER);
                cell.addView(time);
                cell.addView(new WeatherIcon(getContext(), hourly.getJSONArray("weather_code").getInt(index),
                        hourly.getJSONArray("is_day").getInt(index) == 1, accent),
                        new LayoutParams(dp(27), dp(22)));
                TextView temp = label(degree(hourly.getJSONArray("temperature_2m").getDouble(index)),
                        19, fg, true);
                temp.setGravity(Gravity.CENTER);
                cell.addView(temp);
                TextView prob = label(hourly.getJSONArray("precipitation_probability").getInt(index)
                        + L10n.t("% осадки"), 9, muted, false);
                prob.setGravity(Gravity.CENTER);
                cell.addView(prob);
                hours.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(hours);

            rule();
            LinearLayout daysRow = new LinearLayout(getContext());
            StringBuilder dayDescription = new StringBuilder();
            // Reads exactly three days. Each day is labelled "today", "tomorrow", or otherwise by
            // its short weekday name in the app locale.
            for (int day = 0; day < 3; day++) {
                LocalDate date = LocalDate.parse(daily.getJSONArray("time").getString(day));
                String name = date.equals(local.toLocalDate()) ? L10n.t("Сегодня")
                        : date.equals(local.toLocalDate().plusDays(1)) ? L10n.t("Завтра")
                        : date.format(DateTimeFormatter.ofPattern("EEE", L10n.locale()));
                LinearLayout cell = col();
                cell.addView(label(name, 12, muted, false));
                TextView temp = label(degree(daily.getJSONArray("temperature_2m_max").getDouble(day))
                        + " / " + degree(daily.getJSONArray("temperature_2m_min").getDouble(day)), 16, fg, true);
                temp.setPadding(0, dp(4), 0, 0);
                cell.addView(temp);
                String dayCondition = condition(daily.getJSONArray("weather_code").getInt(day));
                daysRow.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                // The same day data is also collected as sentences for the detail text, each
                // followed by a blank line.
                dayDescription.append(name).append(": ").append(dayCondition)
                        .append(L10n.t(", от ")).append(degree(daily.getJSONArray("temperature_2m_min").getDouble(day)))
                        .append(L10n.t(" до ")).append(degree(daily.getJSONArray("temperature_2m_max").getDouble(day)))
                        .append(L10n.t("; осадки ")).append(daily.getJSONArray("precipitation_probability_max").getInt(day))
                        .append("%\n\n");
            }
            addView(daysRow);
            space(6);
            // When the data is stale, live advice would rest on old conditions, so a fixed
            // reminder is shown in its place.
            String advice = stale ? L10n.t("Сохранённый прогноз. Обнови сводку перед выходом из дома.")
                    : advice(current, hourly, start);
            TextView adviceView = label(advice, 12, accent, false);
            // The advice is limited to two lines with an ellipsis, so long text cannot make the
            // card taller.
            adviceView.setMaxLines(2);
            adviceView.setEllipsize(TextUtils.TruncateAt.END);
            addView(adviceView);
            LocalDate date = local.toLocalDate();
            java.time.format.DateTimeFormatter timeFormatter = java.time.format.DateTimeFormatter
                    .ofPattern("HH:mm").withZone(SunTimes.ZONE);
            // Formats the two SunTimes.event results for today's date as HH:mm in SunTimes.ZONE.
            String sun = L10n.t("Восход ") + timeFormatter.format(SunTimes.event(date, true))
                    + L10n.t("   ·   Закат ") + timeFormatter.format(SunTimes.event(date, false));
            // The detail text joins the status line, current conditions, advice, the per-day
            // sentences and a source note. It reuses the already-formatted wind and updated
            // strings so the card and the detail text agree.
            detail = updated + L10n.t("\n\nСейчас ") + condition(current.getInt("weather_code")) + ", "
                    + degree(current.getDouble("temperature_2m")) + L10n.t(". Ощущается как ")
                    + degree(current.getDouble("apparent_temperature")) + L10n.t(".\nВетер ")
                    + wind + L10n.t(", порывы до ") + Math.round(current.getDouble("wind_gusts_10m"))
                    + L10n.t(" км/ч. Влажность ") + current.getInt("relative_humidity_2m") + "%.\n\n"
                    + advice + "\n\n" + dayDescription + L10n.t("Источник: Open-Meteo. Это прогноз, а не предупреждения об опасной погоде.");
            return;
        } catch (Exception ignored) {
            // The fallback below explains the problem without exposing technical details.
            removeAllViews();
        }
        // Fallback layout, reached only when parsing or building fails.
        addView(label(SunTimes.city.toUpperCase(L10n.locale()) + " / " + L10n.t("ПОГОДА"),
                12, accent, true));
        space(25);
        // A null or empty payload means nothing has arrived yet, so the card shows "loading". Any
        // other payload that failed to parse shows "unavailable".
        addView(label(L10n.t(payload == null || payload.isEmpty()
                ? "Прогноз загружается…" : "Прогноз недоступен"), 28, fg, true));
        space(12);
        addView(label(L10n.t("Температура, осадки, ветер\nи прогноз на ближайшие часы появятся после обновления."),
                16, muted, false));
        detail = L10n.t("Нет актуальных данных. Проверь сеть и нажми «Обновить сводку».");
    }

    /**
     * Adds one titled value column to row. A weight of 1 gives the three stat columns equal
     * widths.
     */
    private void stat(LinearLayout row, String title, String value, int index) {
        LinearLayout cell = col();
        cell.addView(label(title, 9, muted, true));
        TextView number = label(value, 14, fg, true);
        number.setPadding(0, dp(5), 0, 0);
        cell.addView(number);
        row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Divides the compass into eight 45° sectors, clockwise from index 0 centred on 0°. Modulo 8
     * wraps values near 360° back to index 0; for example, 350/45 rounds to 8, and 8 % 8 gives 0,
     * while 100/45 rounds to 2.
     */
    private static String direction(double degrees) {
        String[] names = {L10n.t("С"), L10n.t("СВ"), L10n.t("В"),
                L10n.t("ЮВ"), L10n.t("Ю"), L10n.t("ЮЗ"),
                L10n.t("З"), L10n.t("СЗ")};
        return names[(int) Math.round(degrees / 45.0) % 8];
    }

    /**
     * Picks a clothing line from the feels-like temperature (at most 0, under 10, under 18, or
     * warmer). It then adds a precipitation line based on the highest hourly probability in up to
     * six entries starting at start: 50% or more, 20% or more, or lower. A wind note is added when
     * gusts reach 40.
     */
    private static String advice(JSONObject current, JSONObject hourly, int start) throws JSONException {
        double feels = current.getDouble("apparent_temperature");
        String wear = L10n.t(feels <= 0 ? "Тёплая куртка и перчатки."
                : feels < 10 ? "Куртка и дополнительный слой."
                : feels < 18 ? "Лёгкая куртка или свитер." : "Лёгкая одежда по температуре.");
        int rain = 0;
        // For example, feels-like 12 with probabilities 10, 35 and 20 gives the light-jacket line
        // plus the "possible precipitation" line.
        for (int index = start; index < Math.min(start + 6, hourly.getJSONArray("time").length()); index++) {
            rain = Math.max(rain, hourly.getJSONArray("precipitation_probability").getInt(index));
        }
        return wear + L10n.t(rain >= 50 ? " В ближайшие 6 часов вероятны осадки — захвати зонт."
                : rain >= 20 ? " В ближайшие 6 часов возможны осадки."
                : " В ближайшие 6 часов вероятность осадков низкая.")
                + (current.getDouble("wind_gusts_10m") >= 40 ? L10n.t(" Порывистый ветер — добавь ветрозащитный слой.") : "");
    }

    /**
     * Maps the numeric weather_code to a localized condition by checking ranges in order. Codes
     * not matched by any check, such as 4 to 44, get the generic text, and every code of 95 or
     * more counts as a thunderstorm.
     */
    public static String condition(int code) {
        if (code == 0) {
            return L10n.t("Ясно");
        }
        if (code <= 2) {
            return L10n.t("Переменная облачность");
        }
        if (code == 3) {
            return L10n.t("Пасмурно");
        }
        if (code == 45 || code == 48) {
            return L10n.t("Туман");
        }
        if (code == 56 || code == 57 || code == 66 || code == 67) {
            return L10n.t("Ледяные осадки");
        }
        if (code >= 51 && code <= 55) {
            return L10n.t("Морось");
        }
        if (code >= 61 && code <= 65) {
            return L10n.t("Дождь");
        }
        if (code >= 71 && code <= 77) {
            return L10n.t("Снег");
        }
        if (code >= 80 && code <= 82) {
            return L10n.t("Ливни");
        }
        if (code == 85 || code == 86) {
            return L10n.t("Снегопад");
        }
        return code >= 95 ? L10n.t("Гроза") : L10n.t("Погодные условия");
    }

    /**
     * Draws a stroked weather pictogram in the single given color, chosen by weather code and
     * whether it is day.
     */
    private static final class WeatherIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int code;
        private final boolean day;
        private final int color;

        WeatherIcon(Context context, int code, boolean day, int color) {
            super(context);
            this.code = code;
            this.day = day;
            this.color = color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // All drawing uses a fixed 100×78 design grid that is stretched to the view's actual
            // size. The save/restore pair keeps this scaling from leaking into later drawing on
            // the canvas.
            canvas.scale(getWidth() / 100f, getHeight() / 78f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Codes below 3 draw the sun (with eight rays 45° apart) or a crescent moon. Codes
            // above 0 add a cloud, so code 0 is clear sky, codes 1 and 2 show sun or moon with a
            // cloud, and code 3 and above show only a cloud.
            if (code < 3) {
                if (day) {
                    canvas.drawCircle(42, 32, 13, paint);
                    for (int line = 0; line < 8; line++) {
                        double angle = line * Math.PI / 4;
                        canvas.drawLine(42 + (float) Math.cos(angle) * 20, 32 + (float) Math.sin(angle) * 20,
                                42 + (float) Math.cos(angle) * 25, 32 + (float) Math.sin(angle) * 25, paint);
                    }
                } else {
                    Path moon = new Path();
                    moon.moveTo(53, 10);
                    moon.cubicTo(15, 7, 15, 56, 52, 53);
                    moon.cubicTo(30, 41, 34, 18, 53, 10);
                    canvas.drawPath(moon, paint);
                }
            }
            if (code > 0) {
                Path cloud = new Path();
                cloud.moveTo(23, 53);
                cloud.cubicTo(5, 45, 17, 24, 32, 32);
                cloud.cubicTo(38, 8, 73, 18, 72, 36);
                cloud.cubicTo(92, 29, 99, 54, 81, 56);
                cloud.lineTo(24, 56);
                canvas.drawPath(cloud, paint);
            }
            // Codes of 51 and above add three marks 17 units apart. Snow codes (71 to 77, 85, 86)
            // draw small crosses, and every other code draws slanted rain strokes.
            if (code >= 51) {
                for (int drop = 0; drop < 3; drop++) {
                    float x = 34 + drop * 17;
                    if ((code >= 71 && code <= 77) || code == 85 || code == 86) {
                        canvas.drawLine(x - 3, 66, x + 3, 66, paint);
                        canvas.drawLine(x, 63, x, 69, paint);
                    } else {
                        canvas.drawLine(x + 2, 63, x - 2, 71, paint);
                    }
                }
            }
            canvas.restore();
        }
    }

    /**
     * Draws the hourly temperatures as a line with dots over a faded filled area. Each value is
     * centred in an equal-width slot.
     */
    private static final class ForecastCurve extends View {
        private final List<Float> values;
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ForecastCurve(Context context, List<Float> values, int color) {
            super(context);
            this.values = values;
            this.color = color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Padding the range by one degree on each side keeps the divisor at least 2, so a flat
            // series still draws, with its points in the middle band.
            float minimum = Collections.min(values) - 1.0f;
            float maximum = Collections.max(values) + 1.0f;
            float width = getWidth();
            float height = getHeight();
            float slot = width / values.size();
            Path line = new Path();
            for (int index = 0; index < values.size(); index++) {
                float x = slot * (index + 0.5f);
                float normalized = (maximum - values.get(index)) / (maximum - minimum);
                // Maps the padded maximum to 12% of the height and the padded minimum to 82%, with
                // warmer values higher. For example, values 10 and 14 give a range of 9 to 15, so
                // 14 lands at 0.12 + (1/6)·0.70 ≈ 0.237 of the height.
                float y = height * 0.12f + normalized * height * 0.70f;
                if (index == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            // The fill copies the line, then closes it down to the bottom edge under the last and
            // first points.
            Path area = new Path(line);
            area.lineTo(slot * (values.size() - 0.5f), height);
            area.lineTo(slot * 0.5f, height);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            // A vertical gradient fades from the color at a low alpha at the top to fully
            // transparent at the bottom.
            paint.setShader(new LinearGradient(0, 0, 0, height,
                    (color & 0x00ffffff) | 0x35000000, color & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawPath(area, paint);
            // The shader must be cleared here; otherwise the stroke and dots would also be painted
            // with the fading gradient instead of the solid color.
            paint.setShader(null);
            paint.setColor(color);
            // The stroke width and dot radius scale only with screen density, not with the panel's
            // scale factor.
            paint.setStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int index = 0; index < values.size(); index++) {
                float x = slot * (index + 0.5f);
                float y = height * 0.12f + ((maximum - values.get(index)) / (maximum - minimum)) * height * 0.70f;
                canvas.drawCircle(x, y, 2.0f * getResources().getDisplayMetrics().density, paint);
            }
        }
    }
}
