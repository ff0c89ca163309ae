/*
 * Turns a health export JSON into short advice cards in English or Russian, handling each entry of
 * the metrics array by its name and data rows. A sleep metric yields at most one card, taken from
 * its latest row. A step metric yields at most one card, comparing the most recent complete day
 * with the earlier ones. Cards come out in the order their metrics appear, and bad rows or values
 * are skipped rather than raised.
 */
package local.quiettv;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HealthAdvice {

    /**
     * The step window is measured from the caller-supplied today. A missing metrics array gives an
     * empty list.
     */
    public static List<String> build(JSONObject health, boolean russian, LocalDate today) {
        List<String> cards = new ArrayList<>();
        JSONArray metrics = health.optJSONArray("metrics");
        if (metrics == null) return cards;
        for (int i = 0; i < metrics.length(); i++) {
            JSONObject metric = metrics.optJSONObject(i);
            if (metric == null) continue;
            JSONArray rows = metric.optJSONArray("data");
            if (rows == null) continue;
            String name = metric.optString("name");

            if (name.equals("sleep_analysis")) {
                JSONObject latest = null;
                for (int j = 0; j < rows.length(); j++) {
                    JSONObject row = rows.optJSONObject(j);
                    // Dates are compared as strings, so this picks the latest row only when all
                    // rows share one zero-padded year-first format. On ties, the first row wins.
                    if (row != null && (latest == null || row.optString("date")
                            .compareTo(latest.optString("date")) > 0)) latest = row;
                }
                if (latest != null) {
                    double sleep = latest.optDouble("totalSleep", Double.NaN);
                    // Rejects missing, non-numeric, zero, negative and over-24 values. Locale.ROOT
                    // keeps the decimal point as a dot in both languages.
                    if (Double.isFinite(sleep) && sleep > 0 && sleep <= 24) {
                        cards.add(String.format(Locale.ROOT,
                                russian
                                        ? "Последний записанный сон: %.1f ч. Сегодня выдели время на спокойный вечер и привычное время отхода ко сну."
                                        : "Latest recorded sleep: %.1f hours. Make room for a calm evening and a consistent bedtime tonight.",
                                sleep));
                    }
                }
            }

            if (name.equals("step_count")) {
                TreeMap<LocalDate, Double> days = new TreeMap<>();
                for (int j = 0; j < rows.length(); j++) {
                    JSONObject row = rows.optJSONObject(j);
                    if (row == null) continue;
                    try {
                        // Only the first ten characters are parsed as an ISO date, so timestamps
                        // with a time part still work. Shorter or malformed strings throw, and the
                        // row is skipped.
                        LocalDate date = LocalDate.parse(row.optString("date").substring(0, 10));
                        double steps = row.optDouble("qty", Double.NaN);
                        // Keeps the seven days from today minus 7 through yesterday; today is
                        // excluded as still incomplete. Several rows for one day keep the largest
                        // value.
                        if (date.isBefore(today) && !date.isBefore(today.minusDays(7)) &&
                                Double.isFinite(steps) && steps >= 0) {
                            days.put(date, Math.max(days.getOrDefault(date, 0.0), steps));
                        }
                    } catch (Exception ignored) {}
                }
                // Needs three days so that at least two remain for the average after the latest is
                // removed. For example, 4000, 6000 and then 3000 on the latest day give an average
                // of 5000; 3000 is below 80 percent of it (4000), so the walk suggestion is shown.
                if (days.size() >= 3) {
                    LocalDate date = days.lastKey();
                    double steps = days.remove(date);
                    double total = 0;
                    for (double value : days.values()) total += value;
                    double average = total / days.size();
                    // An all-zero history produces no card.
                    if (average > 0) {
                        cards.add(String.format(Locale.ROOT,
                                russian
                                        ? "%s: %.0f шагов; среднее за предыдущие полные дни — %.0f. %s"
                                        : "%s: %.0f steps; your earlier complete-day average is %.0f. %s",
                                date, steps, average, steps < average * 0.8 ? (russian
                                ? "Короткая комфортная прогулка поможет вернуться к привычной активности."
                                : "A short comfortable walk can help you return to your usual routine.")
                                : (russian
                                ? "Поддерживай привычный комфортный ритм активности."
                                : "Keep your usual comfortable activity routine.")));
                    }
                }
            }
        }
        return cards;
    }
}
