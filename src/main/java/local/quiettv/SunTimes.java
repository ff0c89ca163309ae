/*
 * Computes approximate sunrise and sunset instants for a configured location and time zone, and
 * uses them for day/night checks, the next transition time and screen-dimming percentages. The
 * location fields are mutable statics shared across the process: they hold built-in defaults until
 * configure() loads them from the "quiet" preferences. Every other method reads them at call time,
 * so configure() should run before them.
 */
package local.quiettv;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class SunTimes{
    public static ZoneId ZONE = ZoneId.of("America/Winnipeg");
    public static double latitude = 49.8951;
    public static double longitude = -97.1384;
    public static String city = "Winnipeg";
    /**
     * Fields are assigned one at a time, so a bad stored value keeps the new values read before it
     * and the old values for every field after it.
     */
    public static void configure(android.content.Context context){android.content.SharedPreferences p=context.getSharedPreferences("quiet",android.content.Context.MODE_PRIVATE);try{ZONE=ZoneId.of(p.getString("location_timezone","America/Winnipeg"));latitude=Double.parseDouble(p.getString("location_latitude","49.8951"));longitude=Double.parseDouble(p.getString("location_longitude","-97.1384"));city=p.getString("location_city","Winnipeg");}catch(Exception ignored){}}
    private SunTimes(){}
    // Approximate sunrise/sunset; falls back to 06:00/18:00 local when the sun does not cross the horizon.
    public static Instant event(LocalDate day, boolean sunrise) {
        // t is the day of year plus a fraction of a day: a rough event time of 6 h or 18 h local
        // solar time, shifted by the longitude in hours (degrees / 15). At the default longitude,
        // longHour is about -6.48, so sunrise gives t ≈ day + 0.52.
        double longHour = longitude / 15.0, t = day.getDayOfYear() + ((sunrise ? 6 : 18) - longHour) / 24.0;
        double m = .9856 * t - 3.289;
        double l = norm(m + 1.916*sin(m) + .020*sin(2*m) + 282.634, 360);
        double ra = Math.toDegrees(Math.atan(.91764 * Math.tan(Math.toRadians(l))));
        // After normalising, ra is moved into the same 90° quadrant as l, because atan only
        // returns angles in (-90°, 90°), and is then turned from degrees into hours.
        ra = norm(ra,360); ra += 90*Math.floor(l/90)-90*Math.floor(ra/90); ra /= 15;
        double sinDec = .39782*sin(l), cosDec=Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec*sin(latitude)) / (cosDec*Math.cos(Math.toRadians(latitude)));
        if (cosH > 1 || cosH < -1) return day.atTime(sunrise ? 6 : 18, 0).atZone(ZONE).toInstant();
        double h = Math.toDegrees(Math.acos(cosH)) / 15;
        // A sunrise uses the hour angle on the other side of the meridian, 24 - h hours.
        if (sunrise) h = 24 - h;
        double ut = norm(h + ra - .06571*t - 6.622 - longHour, 24);
        // The result is UTC midnight of the given date plus ut hours. When that instant falls on a
        // neighbouring local date in ZONE, it is shifted by one day, so the event always belongs
        // to the requested local day.
        Instant instant = day.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds(Math.round(ut*3600));
        LocalDate localDate = instant.atZone(ZONE).toLocalDate();
        if (localDate.isBefore(day)) instant = instant.plusSeconds(86400);
        if (localDate.isAfter(day)) instant = instant.minusSeconds(86400);
        return instant;
    }
    public static boolean isNight(Instant now) {
        LocalDate day = now.atZone(ZONE).toLocalDate();
        // Night means before that local day's sunrise, or at or after its sunset.
        return now.isBefore(event(day,true)) || !now.isBefore(event(day,false));
    }
    /**
     * Returns the first of today's sunrise, today's sunset and tomorrow's sunrise that is strictly
     * later than now.
     */
    public static Instant nextTransition(Instant now) {
        LocalDate day = now.atZone(ZONE).toLocalDate();
        Instant sunrise = event(day,true), sunset = event(day,false);
        if (now.isBefore(sunrise)) return sunrise;
        if (now.isBefore(sunset)) return sunset;
        return event(day.plusDays(1),true);
    }

    public static int dimPercent(Instant now, int mode, int day, int night) {
        // Mode 1 gives 0, mode 0 gives the night value only at night, and any other mode gives the
        // day value; the result is clamped to 0..98, so mode 0 at night with night = 120 gives 98.
        return Math.max(0, Math.min(98, mode == 1 ? 0 : mode == 0 ? (isNight(now) ? night : 0) : day));
    }

    public static int outdoorDim(Instant now, double cloudPercent, int maximum) {
        double clouds = Math.max(0, Math.min(100, Double.isFinite(cloudPercent) ? cloudPercent : 0));
        LocalDate date = now.atZone(ZONE).toLocalDate();
        double rise = event(date, true).getEpochSecond();
        double set = event(date, false).getEpochSecond();
        // Phase runs from 0 to 1 over a window that starts 30 minutes before sunrise and ends 30
        // minutes after sunset.
        double phase = Math.max(0, Math.min(1,
                (now.getEpochSecond() - rise + 1800) / (set - rise + 3600)));
        // sin peaks at mid-window, and the 1.35 factor capped at 1 flattens the middle of the day;
        // full cloud removes up to 60% of daylight, and non-finite cloud values count as 0.
        double daylight = Math.min(1, Math.max(0, Math.sin(Math.PI * phase)) * 1.35)
                * (1 - clouds * 0.6 / 100);
        // Dimming is the clamped maximum times (1 - daylight): at mid-window with 50% cloud,
        // daylight is 1 × 0.7 = 0.7, so a maximum of 80 gives 24.
        return Math.max(0, Math.min(98, (int)Math.round(Math.max(0, Math.min(98, maximum)) * (1 - daylight))));
    }
    private static double sin(double degrees) { return Math.sin(Math.toRadians(degrees)); }
    /**
     * Adding range after % keeps the result in [0, range) for negative input: -30 with range 360
     * gives 330.
     */
    private static double norm(double value, double range) { return ((value % range) + range) % range; }
}
