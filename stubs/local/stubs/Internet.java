/*
 * Answers every request from one handler that dispatches on the Host header and path. It invents
 * the forecast and builds the feed, the location and the release manifest from its folder, where
 * the live services return real data.
 */
package local.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the internet services that Quiet TV calls by fixed https addresses: the Open-Meteo forecast
 * (api.open-meteo.com), the CBC Manitoba RSS feed (www.cbc.ca), ipwho.is and the update origin
 * (updates.example). One small HTTPS server on 127.0.0.1:443; the run maps those host names to it
 * (-Djdk.net.hosts.file=stubs/hosts) and trusts its certificate (-Djavax.net.ssl.trustStore), so the app's
 * addresses stay as they are. Its folder holds what it serves: news/*.txt (title, https link and image URL,
 * a line each), location.properties (city, latitude, longitude, timezone) and release/*.apk.
 */
public class Internet implements HttpHandler {
    private final File folder;
    private HttpsServer server;
    private ExecutorService threads;

    public Internet(File folder) { this.folder = folder; }

    public File folder() { return folder; }

    /** Starts serving; the TLS provider is the one that runs the app (Conscrypt under Robolectric). */
    public Internet start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("standin.keystorePassword", "standin").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = java.security.Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.bind(new InetSocketAddress("127.0.0.1", 443), 16);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (threads != null) threads.shutdownNow();
        server = null;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast"))
                send(exchange, 200, "application/json", forecast(query).getBytes(StandardCharsets.UTF_8));
            else if (host.equals("www.cbc.ca") && path.equals("/webfeed/rss/rss-canada-manitoba"))
                send(exchange, 200, "application/rss+xml", news().getBytes(StandardCharsets.UTF_8));
            else if (host.equals("ipwho.is") && path.equals("/"))
                send(exchange, 200, "application/json", location(query).getBytes(StandardCharsets.UTF_8));
            else if (host.equals("updates.example") && path.equals("/tv-release.json"))
                send(exchange, 200, "application/json", release().getBytes(StandardCharsets.UTF_8));
            else if (host.equals("updates.example") && path.matches("/APKs/[A-Za-z0-9-]+\\.apk")
                    && new File(folder, "release/" + path.substring(6)).isFile())
                send(exchange, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(new File(folder, "release/" + path.substring(6)).toPath()));
            else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Errors come back as status 400 with the exception's message as plain text, where
            // Open-Meteo answers a bad request with a JSON body carrying error and reason.
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /**
     * Open-Meteo's answer shape for the fields asked, from the present hour in the asked zone. The weather is this
     * stand-in's own rule: latitude sets the climate, the place sets cloud cover, wind and its direction, and the
     * hour of day moves temperature, so that different places give different weather.
     */
    private static String forecast(Map<String, String> query) {
        double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new IllegalArgumentException("Invalid coordinates");
        // A zone name Java doesn't know, such as "auto", fails here with 400; Open-Meteo accepts
        // auto and picks the zone from the coordinates.
        ZoneId zone = ZoneId.of(query.getOrDefault("timezone", "GMT"));
        // Any day count is accepted here; Open-Meteo caps forecast_days at 16.
        int days = Integer.parseInt(query.getOrDefault("forecast_days", "7"));
        LocalDateTime now = LocalDateTime.now(zone);
        int cloud = (int) Math.floorMod(Math.round(Math.abs(latitude) * 7 + Math.abs(longitude) * 3), 101);
        double wind = 4 + Math.floorMod(Math.round(Math.abs(longitude) * 10), 30);
        double direction = Math.floorMod(Math.round(latitude * 13 + longitude * 7), 360);
        // The answer lacks the current_units, hourly_units and daily_units blocks and fields such
        // as elevation and utc_offset_seconds that Open-Meteo sends.
        StringBuilder json = new StringBuilder("{\"latitude\":").append(latitude).append(",\"longitude\":").append(longitude)
                .append(",\"timezone\":\"").append(zone.getId()).append('"');
        Map<String, Object> current = new HashMap<>();
        current.put("time", '"' + now.truncatedTo(ChronoUnit.MINUTES).withMinute(now.getMinute() / 15 * 15).toString() + '"');
        current.put("temperature_2m", temperature(latitude, now));
        current.put("apparent_temperature", Math.round((temperature(latitude, now) - wind / 8) * 10) / 10.0);
        current.put("relative_humidity_2m", 40 + cloud / 2);
        current.put("weather_code", code(cloud));
        current.put("is_day", day(now) ? 1 : 0);
        current.put("cloud_cover", cloud);
        current.put("wind_speed_10m", wind);
        current.put("wind_direction_10m", direction);
        current.put("wind_gusts_10m", Math.round(wind * 1.6 * 10) / 10.0);
        json.append(",\"current\":").append(section(query.get("current"), current));
        if (query.containsKey("hourly")) {
            Map<String, Object> hourly = new HashMap<>();
            StringBuilder time = new StringBuilder(), temperature = new StringBuilder(), rain = new StringBuilder(),
                    codes = new StringBuilder(), isDay = new StringBuilder();
            LocalDateTime hour = now.toLocalDate().atStartOfDay();
            for (int i = 0; i < days * 24; i++, hour = hour.plusHours(1)) {
                String comma = i == 0 ? "" : ",";
                int hourCloud = Math.floorMod(cloud + 9 * (i / 6) - 20, 101);
                time.append(comma).append('"').append(hour).append('"');
                temperature.append(comma).append(temperature(latitude, hour));
                rain.append(comma).append(Math.max(0, hourCloud - 40));
                codes.append(comma).append(code(hourCloud));
                isDay.append(comma).append(day(hour) ? 1 : 0);
            }
            hourly.put("time", "[" + time + "]");
            hourly.put("temperature_2m", "[" + temperature + "]");
            hourly.put("precipitation_probability", "[" + rain + "]");
            hourly.put("weather_code", "[" + codes + "]");
            hourly.put("is_day", "[" + isDay + "]");
            json.append(",\"hourly\":").append(section(query.get("hourly"), hourly));
        }
        if (query.containsKey("daily")) {
            Map<String, Object> daily = new HashMap<>();
            StringBuilder time = new StringBuilder(), codes = new StringBuilder(), high = new StringBuilder(),
                    low = new StringBuilder(), rain = new StringBuilder(), sum = new StringBuilder(), uv = new StringBuilder();
            for (int i = 0; i < days; i++) {
                String comma = i == 0 ? "" : ",";
                LocalDate date = now.toLocalDate().plusDays(i);
                int dayCloud = Math.floorMod(cloud + 18 * i, 101);
                time.append(comma).append('"').append(date).append('"');
                codes.append(comma).append(code(dayCloud));
                high.append(comma).append(temperature(latitude, date.atTime(15, 0)));
                low.append(comma).append(temperature(latitude, date.atTime(3, 0)));
                rain.append(comma).append(Math.max(0, dayCloud - 30));
                sum.append(comma).append(dayCloud > 70 ? (dayCloud - 70) / 5.0 : 0);
                uv.append(comma).append(Math.round(Math.max(0, 9 - Math.abs(latitude) / 10) * (100 - dayCloud)) / 100.0);
            }
            daily.put("time", "[" + time + "]");
            daily.put("weather_code", "[" + codes + "]");
            daily.put("temperature_2m_max", "[" + high + "]");
            daily.put("temperature_2m_min", "[" + low + "]");
            daily.put("precipitation_probability_max", "[" + rain + "]");
            daily.put("precipitation_sum", "[" + sum + "]");
            daily.put("uv_index_max", "[" + uv + "]");
            json.append(",\"daily\":").append(section(query.get("daily"), daily));
        }
        return json.append('}').toString();
    }

    // Only the fields the request names, in its order; an unknown one is refused as Open-Meteo does.
    private static String section(String fields, Map<String, Object> values) {
        StringBuilder out = new StringBuilder("{");
        for (String field : ("time," + (fields == null ? "" : fields)).split(",")) {
            if (field.isEmpty()) continue;
            if (!values.containsKey(field)) throw new IllegalArgumentException("Unknown field " + field);
            if (out.length() > 1) out.append(',');
            out.append('"').append(field).append("\":").append(values.get(field));
        }
        return out.append('}').toString();
    }

    private static double temperature(double latitude, LocalDateTime at) {
        double season = Math.cos(2 * Math.PI * (at.getDayOfYear() - 200) / 365.0) * (latitude >= 0 ? 1 : -1);
        double base = 28 - Math.abs(latitude) * 0.45 + season * Math.abs(latitude) * 0.35;
        return Math.round((base + 5 * Math.sin(2 * Math.PI * (at.getHour() - 9) / 24.0)) * 10) / 10.0;
    }

    private static int code(int cloud) { return cloud < 20 ? 0 : cloud < 50 ? 2 : cloud < 80 ? 3 : 61; }

    private static boolean day(LocalDateTime at) { return at.getHour() >= 7 && at.getHour() < 19; }

    /** RSS 2.0 of the articles in news/, in file-name order. */
    private String news() throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>CBC | Manitoba News</title><link>https://www.cbc.ca/news/canada/manitoba</link>");
        File[] articles = new File(folder, "news").listFiles((dir, name) -> name.endsWith(".txt"));
        if (articles != null) {
            Arrays.sort(articles);
            for (File article : articles) {
                List<String> lines = Files.readAllLines(article.toPath(), StandardCharsets.UTF_8);
                // Items carry only a title, a link and an optional image enclosure, without the
                // description and pubDate of the real feed.
                rss.append("<item><title>").append(xml(lines.get(0))).append("</title><link>").append(xml(lines.get(1)))
                        .append("</link>");
                if (lines.size() > 2 && !lines.get(2).isEmpty())
                    rss.append("<enclosure url=\"").append(xml(lines.get(2))).append("\" type=\"image/jpeg\" length=\"0\"/>");
                rss.append("</item>");
            }
        }
        return rss.append("</channel></rss>").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** ipwho.is: the location in location.properties, with only the fields asked for. */
    private String location(Map<String, String> query) throws IOException {
        Properties place = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "location.properties"))) {
            place.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Map<String, String> all = new HashMap<>();
        all.put("success", "true");
        all.put("city", '"' + place.getProperty("city").replace("\"", "\\\"") + '"');
        all.put("latitude", place.getProperty("latitude"));
        all.put("longitude", place.getProperty("longitude"));
        all.put("timezone.id", '"' + place.getProperty("timezone") + '"');
        StringBuilder json = new StringBuilder("{"), zone = new StringBuilder();
        // Without a fields parameter only these five fields come back, while ipwho.is then returns
        // its full record; the location is the file's, whatever address asks.
        for (String field : query.getOrDefault("fields", String.join(",", all.keySet())).split(",")) {
            if (!all.containsKey(field)) continue;
            // The timezone object holds only id, while ipwho.is also gives abbr, offset and utc.
            if (field.startsWith("timezone.")) { zone.append(zone.length() == 0 ? "" : ",").append("\"id\":").append(all.get(field)); continue; }
            json.append(json.length() > 1 ? "," : "").append('"').append(field).append("\":").append(all.get(field));
        }
        if (zone.length() > 0) json.append(json.length() > 1 ? "," : "").append("\"timezone\":{").append(zone).append('}');
        return json.append('}').toString();
    }

    /** The release manifest: each APK in release/, its package and versionCode read by aapt, its SHA-256 from the bytes. */
    protected String release() throws Exception {
        StringBuilder json = new StringBuilder("{\"apps\":[");
        File[] apks = new File(folder, "release").listFiles((dir, name) -> name.matches("[A-Za-z0-9-]+\\.apk"));
        if (apks != null) {
            Arrays.sort(apks);
            for (File apk : apks) {
                Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
                String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                aapt.waitFor();
                Matcher matcher = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(badging);
                if (!matcher.find()) continue;
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))
                    hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"package\":\"").append(matcher.group(1))
                        .append("\",\"versionCode\":").append(matcher.group(2)).append(",\"path\":\"/APKs/").append(apk.getName())
                        .append("\",\"sha256\":\"").append(hash).append("\"}");
            }
        }
        return json.append("]}").toString();
    }
}
