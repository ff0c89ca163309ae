/*
 * Keeps the saved location (coordinates, city and time zone) in the "quiet" preferences, filled
 * either by an IP lookup against ipwho.is or through a settings dialog. refreshInternet runs the
 * lookup at most once a day unless the user chose a manual location, validates the response, and
 * writes every value in one editor. show builds the dialog: its Detect button runs the same lookup
 * on a background thread and only fills the fields, while Save validates the fields and writes
 * them. Both write paths drop cached weather (the lookup only when the coordinates moved) and then
 * call SunTimes.configure.
 */
package local.quiettv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZoneId;

import org.json.JSONObject;

public final class LocationSetup {
    /**
     * Synchronized on the class, so overlapping callers run one lookup at a time; since apply
     * updates the in-memory preferences at once, a second caller sees the new timestamp and
     * returns.
     */
    public static synchronized void refreshInternet(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("quiet", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), checked = preferences.getLong("location_ip_checked", 0L);
        // The now >= checked test makes a timestamp in the future count as stale: checked at 10:00
        // with the clock set back to 09:00 gives now < checked, so the lookup runs instead of
        // waiting a day.
        if (preferences.getBoolean("location_manual", false) || now >= checked && now - checked < 86_400_000L) return;
        try {
            JSONObject result = new JSONObject(MainActivity.fetch("https://ipwho.is/?fields=success,city,latitude,longitude,timezone.id"));
            // A response with success false goes to the catch block like any other failure, which
            // shortens the retry delay.
            if (!result.optBoolean("success")) throw new IllegalArgumentException();
            double latitude = result.getDouble("latitude"), longitude = result.getDouble("longitude");
            String zone = result.getJSONObject("timezone").getString("id"), city = result.getString("city");
            ZoneId.of(zone); // Validate before replacing the previous saved values.
            // Out-of-range coordinates and empty, over-80-character or control-character city
            // names are rejected before anything is written, so the saved values stay as they
            // were.
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0
                    || city.trim().isEmpty() || city.length() > 80 || city.matches("(?s).*[\\p{Cntrl}].*")) throw new IllegalArgumentException();
            SharedPreferences.Editor edit = preferences.edit().putLong("location_ip_checked", now)
                    .putBoolean("location_setup_done", true);
            // Compared as the same strings that are stored; on first run the stored default ""
            // never matches, so any cached weather is cleared.
            if (!String.valueOf(latitude).equals(preferences.getString("location_latitude", ""))
                    || !String.valueOf(longitude).equals(preferences.getString("location_longitude", "")))
                edit.remove("weather_payload").remove("weather_updated_at"); // Coordinates changed: drop cached weather.
            edit.putString("location_latitude", String.valueOf(latitude)).putString("location_longitude", String.valueOf(longitude))
                    .putString("location_city", city).putString("location_timezone", zone).apply();
            // Runs after apply, whose in-memory update is already visible, so configure reads the
            // new values.
            SunTimes.configure(context);
        } catch (Exception e) {
            // A failed lookup is retried after one hour instead of a full day.
            preferences.edit().putLong("location_ip_checked", now - 82_800_000L).apply();
        }
    }

    /**
     * Returns the dialog already showing; changed runs only after a successful Save.
     */
    public static AlertDialog show(Activity activity, Runnable changed) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(32, 20, 32, 20);
        TextView status = new TextView(activity); status.setTextColor(Color.WHITE); status.setTextSize(20); box.addView(status);
        status.setText(SunTimes.city + " · " + SunTimes.ZONE.getId());
        TextView privacy = new TextView(activity); privacy.setTextColor(0xffb8bdc3); privacy.setText("Approximate city from your internet IP. ipwho.is receives your public IP; no Health or account data is sent. VPN may change the result.");
        privacy.setPadding(0, 16, 0, 16); box.addView(privacy);
        Button detect = new Button(activity); detect.setText("Detect using internet"); box.addView(detect);
        // Hidden at first; whether it is open when Save is pressed also decides the
        // location_manual flag.
        LinearLayout manual = new LinearLayout(activity); manual.setOrientation(LinearLayout.VERTICAL); manual.setVisibility(View.GONE);
        Button toggle = new Button(activity); toggle.setText("Edit location manually");
        toggle.setOnClickListener(v -> manual.setVisibility(manual.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        box.addView(toggle); box.addView(manual);
        // Prefilled from the current SunTimes values, so pressing Save without edits writes the
        // current location back.
        EditText city = field(activity, manual, "City", SunTimes.city), latitude = field(activity, manual, "Latitude", String.valueOf(SunTimes.latitude)),
                longitude = field(activity, manual, "Longitude", String.valueOf(SunTimes.longitude)), zone = field(activity, manual, "Time zone", SunTimes.ZONE.getId());
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        // The Save listener is null here and is replaced once the dialog is shown.
        AlertDialog dialog = new QuietDialog.Builder(activity).setTitle("Location & Weather").setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        detect.setOnClickListener(v -> {
            detect.setEnabled(false); status.setText("Detecting…");
            // The network call runs off the UI thread, and every view update is posted back with
            // runOnUiThread.
            new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://ipwho.is/?fields=success,city,latitude,longitude,timezone.id").openConnection();
                    // With redirects not followed, a 3xx reply fails the status check like any
                    // other non-200 code.
                    connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000); connection.setInstanceFollowRedirects(false); String body;
                    try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(); try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        // The body is capped at 16,384 bytes: a read that would pass the cap
                        // throws before those bytes are written.
                        byte[] buffer = new byte[1024]; for (int n; (n = in.read(buffer)) != -1;) { if (out.size() + n > 16_384) throw new IOException(); out.write(buffer, 0, n); }
                        body = out.toString("UTF-8"); } } finally { connection.disconnect(); }
                    JSONObject result = new JSONObject(body);
                    if (!result.optBoolean("success")) throw new IOException();
                    // ZoneId.of throws on an unknown zone id, sending the result to the error
                    // message instead of the fields.
                    String detected = result.getJSONObject("timezone").getString("id"); ZoneId.of(detected);
                    activity.runOnUiThread(() -> {
                        // If the dialog was dismissed during the lookup, the result is dropped and
                        // no field is touched.
                        if (!dialog.isShowing()) return;
                        city.setText(result.optString("city", "My location"));
                        // optString renders the numbers as text; they are only parsed and
                        // range-checked when Save is pressed.
                        latitude.setText(result.optString("latitude"));
                        longitude.setText(result.optString("longitude"));
                        zone.setText(detected);
                        status.setText("Detected · " + result.optString("city") + " · press Save");
                        detect.setEnabled(true);
                    });
                } catch (Exception e) { activity.runOnUiThread(() -> { status.setText("Location unavailable. Retry or enter your city coordinates."); detect.setEnabled(true); }); }
            }, "LocationLookup").start();
        });
        dialog.show();
        // Set after show because AlertDialog creates its buttons then; overriding the default
        // listener keeps the dialog open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                double lat = Double.parseDouble(latitude.getText().toString()), lon = Double.parseDouble(longitude.getText().toString());
                String timezone = zone.getText().toString().trim(), name = city.getText().toString().trim(); ZoneId.of(timezone);
                if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180
                        || name.isEmpty() || name.length() > 80) throw new IllegalArgumentException();
                activity.getSharedPreferences("quiet", Context.MODE_PRIVATE).edit().putString("location_latitude", String.valueOf(lat))
                        .putString("location_longitude", String.valueOf(lon)).putString("location_city", name).putString("location_timezone", timezone)
                        .putBoolean("location_setup_done", true).putBoolean("location_manual", manual.getVisibility() == View.VISIBLE)
                        .remove("weather_payload").apply();
                SunTimes.configure(activity); dialog.dismiss(); changed.run();
            } catch (Exception e) { status.setText("Check coordinates and IANA time zone, for example America/Winnipeg."); }
        });
        return dialog;
    }
    /**
     * Adds a single-line white field to parent, using the hint as both placeholder and
     * accessibility description.
     */
    private static EditText field(Activity activity, LinearLayout parent, String hint, String value) {
        EditText edit = new EditText(activity); edit.setTextColor(Color.WHITE); edit.setHintTextColor(0xffb8bdc3); edit.setHint(hint);
        edit.setText(value); edit.setSingleLine(true); edit.setContentDescription(hint); parent.addView(edit); return edit;
    }
}
