/*
 * Stand-in server for the outside services the app calls (weather forecast, geocoding,
 * location by IP, radar map page); not a real service.
 *
 * Every answer is computed from the request (coordinates, time, place name) using a small
 * built-in table of places and simple deterministic weather formulas.
 *
 * URL scheme (GET only, unknown paths give 404):
 *   /ip                                              location of the calling IP
 *   /geocode?address=<text>                          places whose name contains <text>
 *   /geocode?latlng=<lat>,<lng>                      nearest place
 *   /forecast?lat=<lat>&lng=<lng>[&time=<unix s>]    forecast (degF, mph, in/h, hPa)
 *   /radar?lat=..&lng=..&type=..&width=..&height=..  small HTML page
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    /** One row of the built-in place table. */
    public record Place(String name, String region, String country, String countryCode,
                        double lat, double lng) { }

    /**
     * Geocoding, the nearest-place search and /ip answer only from these twenty rows, so unlike a
     * real geocoder no street, village or other town is ever returned.
     */
    private static final List<Place> PLACES = List.of(
        new Place("New York", "New York", "United States", "US", 40.7128, -74.0060),
        new Place("Los Angeles", "California", "United States", "US", 34.0522, -118.2437),
        new Place("Chicago", "Illinois", "United States", "US", 41.8781, -87.6298),
        new Place("London", "England", "United Kingdom", "GB", 51.5074, -0.1278),
        new Place("Paris", "Île-de-France", "France", "FR", 48.8566, 2.3522),
        new Place("Parma", "Emilia-Romagna", "Italy", "IT", 44.8015, 10.3279),
        new Place("Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964),
        new Place("Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050),
        new Place("Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038),
        new Place("Cairo", "Cairo Governorate", "Egypt", "EG", 30.0444, 31.2357),
        new Place("Alexandria", "Alexandria Governorate", "Egypt", "EG", 31.2001, 29.9187),
        new Place("Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503),
        new Place("Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093),
        new Place("Mumbai", "Maharashtra", "India", "IN", 19.0760, 72.8777),
        new Place("Moscow", "Moscow", "Russia", "RU", 55.7558, 37.6173),
        new Place("Toronto", "Ontario", "Canada", "CA", 43.6532, -79.3832),
        new Place("Rio de Janeiro", "Rio de Janeiro", "Brazil", "BR", -22.9068, -43.1729),
        new Place("Yangon", "Yangon Region", "Myanmar", "MM", 16.8409, 96.1735),
        new Place("Monrovia", "Montserrado", "Liberia", "LR", 6.3156, -10.8074),
        new Place("Nassau", "New Providence", "Bahamas", "BS", 25.0443, -77.3504));

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StandInServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final Map<String, String> ipPlaces = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        // Bound to the loopback address only, so it can be reached from this machine alone; a port
        // of 0 lets the system choose one, which port() then reports.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        for (String k : new String[] {"forecast", "ip", "geocode", "radar"}) {
            counts.put(k, new AtomicInteger());
        }
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized StandInServer start(int port) {
        if (running == null) {
            try {
                running = new StandInServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start stand-in server on port " + port, e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            http.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Number of requests seen for "forecast", "ip", "geocode" or "radar". */
    public int requestCount(String kind) {
        AtomicInteger c = counts.get(kind);
        return c == null ? 0 : c.get();
    }

    public void resetCounts() {
        counts.values().forEach(c -> c.set(0));
    }

    /** Makes requests coming from {@code ip} resolve to the named place of the table. */
    public void locateIp(String ip, String placeName) {
        Place p = findPlace(placeName);
        if (p == null) {
            throw new IllegalArgumentException("Unknown place: " + placeName);
        }
        ipPlaces.put(ip, p.name());
    }

    public void forgetIp(String ip) {
        ipPlaces.remove(ip);
    }

    public static List<Place> places() {
        return PLACES;
    }

    public static Place findPlace(String name) {
        if (name == null) {
            return null;
        }
        for (Place p : PLACES) {
            if (p.name().equalsIgnoreCase(name.trim())) {
                return p;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String where = args.length > 1 ? args[1] : "New York";
        if (findPlace(where) == null) {
            System.err.println("Unknown place '" + where + "'; known: "
                + PLACES.stream().map(Place::name).toList());
            System.exit(2);
        }
        StandInServer s = start(port);
        s.locateIp("127.0.0.1", where);
        System.out.println("Stand-in server listening on " + s.baseUrl()
            + "/ (127.0.0.1 is located in " + findPlace(where).name() + ")");
        // Executor threads are daemons: keep the JVM alive until killed.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
            s.stop();
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String kind = switch (path) {
                case "/ip", "/ip/" -> "ip";
                case "/geocode", "/geocode/" -> "geocode";
                case "/forecast", "/forecast/" -> "forecast";
                case "/radar", "/radar/" -> "radar";
                default -> null;
            };
            if (kind == null) {
                sendJson(ex, 404, error("Not found: " + path));
                return;
            }
            counts.get(kind).incrementAndGet();
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                sendJson(ex, 405, error("Only GET is supported"));
                return;
            }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            try {
                switch (kind) {
                    case "ip" -> handleIp(ex);
                    case "geocode" -> sendJson(ex, 200, geocode(q));
                    case "forecast" -> sendJson(ex, 200, forecast(q));
                    default -> send(ex, 200, "text/html; charset=utf-8", radar(q));
                }
            } catch (BadRequest e) {
                if (kind.equals("radar")) {
                    send(ex, 400, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><body><p>" + html(e.getMessage()) + "</p></body></html>");
                } else {
                    sendJson(ex, 400, error(e.getMessage()));
                }
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, error("Internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
                URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- /ip

    private void handleIp(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String name = ipPlaces.get(ip);
        Place p = findPlace(name);
        if (p == null) {
            sendJson(ex, 404, error("No location known for " + ip));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ip", ip);
        o.addProperty("city", p.name());
        o.addProperty("region", p.region());
        o.addProperty("country", p.country());
        o.addProperty("country_code", p.countryCode());
        o.addProperty("latitude", p.lat());
        o.addProperty("longitude", p.lng());
        sendJson(ex, 200, o);
    }

    // ---------------------------------------------------------------- /geocode

    private static JsonObject geocode(Map<String, String> q) throws BadRequest {
        List<Place> found = new ArrayList<>();
        // The nearest table place is returned for any coordinates however far away, so latlng=0,0
        // still yields a city and this branch never gives ZERO_RESULTS.
        if (q.containsKey("latlng")) {
            String[] parts = q.get("latlng").split(",");
            if (parts.length != 2) {
                throw new BadRequest("latlng must be '<lat>,<lng>'");
            }
            double lat = number(parts[0], "latitude", -90, 90);
            double lng = number(parts[1], "longitude", -180, 180);
            Place best = null;
            double bestKm = Double.MAX_VALUE;
            for (Place p : PLACES) {
                double km = distanceKm(lat, lng, p.lat(), p.lng());
                if (km < bestKm) {
                    bestKm = km;
                    best = p;
                }
            }
            found.add(best);
        } else if (q.containsKey("address")) {
            // Only place names are matched, as a case-insensitive substring: address=par finds
            // Paris and Parma, while a region or country such as Italy matches no name and gives
            // ZERO_RESULTS.
            String text = q.get("address").trim().toLowerCase(Locale.ROOT);
            if (!text.isEmpty()) {
                for (Place p : PLACES) {
                    if (p.name().toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(p);
                    }
                }
            }
        } else {
            throw new BadRequest("Missing 'address' or 'latlng' parameter");
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        JsonArray results = new JsonArray();
        for (Place p : found) {
            results.add(geocodeResult(p));
        }
        o.add("results", results);
        return o;
    }

    private static JsonObject geocodeResult(Place p) {
        JsonObject r = new JsonObject();
        r.addProperty("formatted_address", p.name() + ", " + p.region() + ", " + p.country());
        JsonArray comps = new JsonArray();
        comps.add(component(p.name(), p.name(), "locality"));
        comps.add(component(p.region(), p.region(), "administrative_area_level_1"));
        comps.add(component(p.country(), p.countryCode(), "country"));
        r.add("address_components", comps);
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", p.lat());
        loc.addProperty("lng", p.lng());
        JsonObject geometry = new JsonObject();
        geometry.add("location", loc);
        r.add("geometry", geometry);
        return r;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        return c;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
            + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double number(String text, String what, double min, double max) throws BadRequest {
        if (text == null || text.isBlank()) {
            throw new BadRequest("Missing " + what);
        }
        double v;
        try {
            v = Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("Not a number for " + what + ": " + text);
        }
        if (!Double.isFinite(v) || v < min || v > max) {
            throw new BadRequest(what + " out of range: " + text);
        }
        return v;
    }

    // ---------------------------------------------------------------- /forecast

    private static final int DAY = 86400;
    private static final int HOUR = 3600;

    private static JsonObject forecast(Map<String, String> q) throws BadRequest {
        double lat = number(q.get("lat"), "lat", -90, 90);
        double lng = number(q.get("lng"), "lng", -180, 180);
        String timeText = q.get("time");
        boolean timeMachine = timeText != null && !timeText.isBlank();
        long now;
        if (timeMachine) {
            try {
                now = Long.parseLong(timeText.trim());
            } catch (NumberFormatException e) {
                throw new BadRequest("Not a unix time in seconds: " + timeText);
            }
        } else {
            now = System.currentTimeMillis() / 1000;
        }
        // The time zone comes from longitude alone, in whole hours and without daylight saving:
        // lng -74.006 gives round(-4.93) = -5, sent as Etc/GMT+5 because Etc zone names carry the
        // opposite sign, and as the offset text -5.0.
        int offset = (int) Math.round(lng / 15.0);
        long midnight = localMidnight(now, offset);

        JsonObject o = new JsonObject();
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lng);
        o.addProperty("timezone", "Etc/GMT" + (offset == 0 ? "" : (offset > 0 ? "-" + offset : "+" + (-offset))));
        o.addProperty("offset", String.valueOf((double) offset));
        o.add("currently", weatherAt(lat, lng, offset, now).toJson());

        long hourStart = timeMachine ? midnight : Math.floorDiv(now, HOUR) * HOUR;
        int hours = timeMachine ? 24 : 48;
        List<Point> hourly = new ArrayList<>();
        for (int i = 0; i < hours; i++) {
            hourly.add(weatherAt(lat, lng, offset, hourStart + (long) i * HOUR));
        }
        List<Day> daily = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            daily.add(dayAt(lat, lng, offset, midnight + (long) i * DAY));
        }

        JsonObject hourlyBlock = new JsonObject();
        String hourSummary = mostCommon(hourly.stream().map(p -> p.summary).toList());
        hourlyBlock.addProperty("summary", hourSummary
            + (timeMachine ? " throughout the day." : " for the next 48 hours."));
        hourlyBlock.addProperty("icon", mostCommon(hourly.stream().map(p -> p.icon).toList()));
        JsonArray hourData = new JsonArray();
        hourly.forEach(p -> hourData.add(p.toJson()));
        hourlyBlock.add("data", hourData);
        o.add("hourly", hourlyBlock);

        JsonObject dailyBlock = new JsonObject();
        double lo = daily.stream().mapToDouble(d -> d.temperatureMin).min().orElse(0);
        double hi = daily.stream().mapToDouble(d -> d.temperatureMax).max().orElse(0);
        dailyBlock.addProperty("summary", mostCommon(daily.stream().map(d -> d.summary).toList())
            + " this week, with temperatures from " + Math.round(lo) + "°F to " + Math.round(hi) + "°F.");
        dailyBlock.addProperty("icon", mostCommon(daily.stream().map(d -> d.icon).toList()));
        JsonArray dayData = new JsonArray();
        daily.forEach(d -> dayData.add(d.toJson()));
        dailyBlock.add("data", dayData);
        o.add("daily", dailyBlock);
        return o;
    }

    private static long localMidnight(long t, int offsetHours) {
        long local = t + offsetHours * (long) HOUR;
        return Math.floorDiv(local, DAY) * DAY - offsetHours * (long) HOUR;
    }

    private static String mostCommon(List<String> values) {
        Map<String, Integer> n = new LinkedHashMap<>();
        values.forEach(v -> n.merge(v, 1, Integer::sum));
        return n.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
    }

    /** One hourly (or current) data point; values are already rounded. */
    private static final class Point {
        long time;
        String summary;
        String icon;
        double precipIntensity;
        double precipProbability;
        double temperature;
        double apparentTemperature;
        double dewPoint;
        double humidity;
        double pressure;
        double windSpeed;
        int windBearing;
        double cloudCover;
        int uvIndex;

        JsonObject toJson() {
            return GSON.toJsonTree(this).getAsJsonObject();
        }
    }

    /** One daily data point. */
    private static final class Day {
        long time;
        String summary;
        String icon;
        long sunriseTime;
        long sunsetTime;
        double precipIntensity;
        double precipProbability;
        double temperatureMin;
        double temperatureMax;
        double apparentTemperatureMin;
        double apparentTemperatureMax;
        double dewPoint;
        double humidity;
        double pressure;
        double windSpeed;
        int windBearing;
        double cloudCover;
        int uvIndex;

        JsonObject toJson() {
            return GSON.toJsonTree(this).getAsJsonObject();
        }
    }

    /** Solar declination in degrees for a (fractional) number of days since 1970-01-01. */
    private static double declination(double days) {
        // Days since 1970-01-01 modulo the tropical year; 1 Jan is day 0 of the cycle.
        return 23.44 * Math.sin(2 * Math.PI * (days - 80.5) / 365.2422);
    }

    /** Hours of daylight for a latitude on a given day. */
    private static double dayLengthHours(double lat, double days) {
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(declination(days));
        double cosH = -Math.tan(phi) * Math.tan(delta);
        cosH = Math.max(-1, Math.min(1, cosH));
        return 2 * Math.toDegrees(Math.acos(cosH)) / 15.0;
    }

    /** The weather model: smooth, deterministic functions of latitude, longitude and time. */
    private static Point weatherAt(double lat, double lng, int offset, long t) {
        double localDays = (t + offset * (double) HOUR) / DAY;   // days since epoch, local clock
        double localHour = (localDays - Math.floor(localDays)) * 24;
        double absLat = Math.abs(lat);
        double hemi = lat >= 0 ? 1 : -1;

        // Sun: noon at local 12:00 in this simple model.
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(declination(localDays));
        double hourAngle = Math.toRadians(15 * (localHour - 12));
        double sinElev = Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle);
        boolean daytime = sinElev > 0;

        // Clouds and humidity.
        double cloud = 0.5
            + 0.35 * Math.sin(2 * Math.PI * localDays / 4.1 + lng * 0.07 - lat * 0.05)
            + 0.15 * Math.sin(2 * Math.PI * localDays / 0.93 + lat * 0.2 + lng * 0.01);
        cloud = clamp(cloud, 0, 1);
        double diurnal = Math.sin(2 * Math.PI * (localHour - 9) / 24);   // +1 at 15:00, -1 at 03:00
        double humidity = 0.5 + 0.2 * Math.cos(phi)
            + 0.13 * Math.sin(2 * Math.PI * localDays / 6.2 + lat * 0.09 + lng * 0.04)
            + 0.12 * (cloud - 0.5) - 0.1 * diurnal;
        humidity = clamp(humidity, 0.15, 1.0);

        // Temperature in Celsius: latitude mean, seasonal swing by hemisphere, weather, day cycle.
        double meanC = 28 - 0.0045 * lat * lat - 0.12 * absLat;
        double season = Math.min(15, 0.25 * absLat) * hemi
            * Math.cos(2 * Math.PI * (localDays - 196.5) / 365.2422);
        double weather = 3 * Math.sin(2 * Math.PI * localDays / 5.3 + lat * 0.11 + lng * 0.05)
            + 1.5 * Math.sin(2 * Math.PI * localDays / 11.7 + lng * 0.13);
        double range = 4.5 * (1 - 0.5 * cloud) * (1.2 - 0.6 * humidity);
        double tempC = meanC + season + weather + range * diurnal;

        // Wind and pressure.
        double windMph = 7 + 0.12 * absLat
            + 6 * Math.sin(2 * Math.PI * localDays / 3.7 + lat * 0.05 + lng * 0.02)
            + 3 * Math.sin(2 * Math.PI * localDays / 0.61 + lng * 0.03)
            + 1.5 * diurnal;
        windMph = Math.max(0, windMph);
        int bearing = (int) Math.floorMod(Math.round(180 + 179 * Math.sin(2 * Math.PI * localDays / 8.3 + lng * 0.03)), 360L);
        double pressure = 1013 + 12 * Math.sin(2 * Math.PI * localDays / 7.1 + lng * 0.02 + lat * 0.01)
            - 10 * (cloud - 0.5);

        // Precipitation follows thick cloud and high humidity.
        double precipProb = clamp(2.2 * (cloud - 0.6) + 1.5 * (humidity - 0.65), 0, 1);
        double precipIntensity = precipProb < 0.15 ? 0 : 0.25 * precipProb * precipProb * (0.5 + humidity);

        // Derived values.
        double rh = humidity * 100;
        double gamma = Math.log(humidity) + 17.62 * tempC / (243.12 + tempC);
        double dewC = 243.12 * gamma / (17.62 - gamma);
        double vapourHpa = rh / 100 * 6.105 * Math.exp(17.27 * tempC / (237.7 + tempC));
        double windMs = windMph * 0.44704;
        double apparentC = tempC + 0.33 * vapourHpa - 0.70 * windMs - 4.0;
        double uv = daytime ? 12 * Math.pow(sinElev, 1.5) * (1 - 0.6 * cloud) : 0;

        Point p = new Point();
        p.time = t;
        p.temperature = round(cToF(tempC), 2);
        p.apparentTemperature = round(cToF(apparentC), 2);
        p.dewPoint = round(cToF(dewC), 2);
        p.humidity = round(humidity, 2);
        p.pressure = round(pressure, 1);
        p.windSpeed = round(windMph, 2);
        p.windBearing = bearing;
        p.cloudCover = round(cloud, 2);
        p.precipProbability = round(precipProb, 2);
        p.precipIntensity = round(precipIntensity, 4);
        p.uvIndex = (int) Math.round(uv);
        String[] si = summaryAndIcon(p.cloudCover, p.precipProbability, p.precipIntensity,
            tempC, p.humidity, p.windSpeed, daytime);
        p.summary = si[0];
        p.icon = si[1];
        return p;
    }

    private static Day dayAt(double lat, double lng, int offset, long midnight) {
        Day d = new Day();
        d.time = midnight;
        double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE, aMin = Double.MAX_VALUE, aMax = -Double.MAX_VALUE;
        double sumI = 0, maxP = 0, sumDew = 0, sumHum = 0, sumPres = 0, sumWind = 0, sumCloud = 0;
        int maxUv = 0;
        for (int h = 0; h < 24; h++) {
            Point p = weatherAt(lat, lng, offset, midnight + (long) h * HOUR);
            tMin = Math.min(tMin, p.temperature);
            tMax = Math.max(tMax, p.temperature);
            aMin = Math.min(aMin, p.apparentTemperature);
            aMax = Math.max(aMax, p.apparentTemperature);
            sumI += p.precipIntensity;
            maxP = Math.max(maxP, p.precipProbability);
            sumDew += p.dewPoint;
            sumHum += p.humidity;
            sumPres += p.pressure;
            sumWind += p.windSpeed;
            sumCloud += p.cloudCover;
            maxUv = Math.max(maxUv, p.uvIndex);
            if (h == 12) {
                d.windBearing = p.windBearing;
            }
        }
        d.temperatureMin = tMin;
        d.temperatureMax = tMax;
        d.apparentTemperatureMin = aMin;
        d.apparentTemperatureMax = aMax;
        d.precipIntensity = round(sumI / 24, 4);
        d.precipProbability = round(maxP, 2);
        d.dewPoint = round(sumDew / 24, 2);
        d.humidity = round(sumHum / 24, 2);
        d.pressure = round(sumPres / 24, 1);
        d.windSpeed = round(sumWind / 24, 2);
        d.cloudCover = round(sumCloud / 24, 2);
        d.uvIndex = maxUv;

        // Sunrise and sunset sit symmetrically around 12:00 on the rounded zone clock, ignoring
        // where the place lies inside its zone; where the sun never sets cosH clamps to -1, giving
        // 24 hours, and in polar night it clamps to 1, so sunrise equals sunset at noon.
        double days = (midnight + offset * (double) HOUR) / DAY + 0.5;
        double halfDay = dayLengthHours(lat, days) / 2 * HOUR;
        long noon = midnight + 12L * HOUR;
        d.sunriseTime = Math.round(noon - halfDay);
        d.sunsetTime = Math.round(noon + halfDay);

        double meanC = fToC((tMin + tMax) / 2);
        String[] si = summaryAndIcon(d.cloudCover, d.precipProbability, d.precipIntensity * 3,
            meanC, d.humidity, d.windSpeed, true);
        d.summary = si[0];
        d.icon = si[1];
        return d;
    }

    private static String[] summaryAndIcon(double cloud, double precipProb, double intensity,
                                           double tempC, double humidity, double windMph, boolean day) {
        if (precipProb >= 0.5 && intensity >= 0.01) {
            if (tempC <= 0) {
                return new String[] {"Snow", "snow"};
            }
            if (tempC <= 2) {
                return new String[] {"Sleet", "sleet"};
            }
            return new String[] {"Rain", "rain"};
        }
        if (windMph >= 25) {
            return new String[] {"Windy", "wind"};
        }
        if (humidity >= 0.88 && windMph < 8) {
            return new String[] {"Foggy", "fog"};
        }
        if (cloud >= 0.9) {
            return new String[] {"Overcast", "cloudy"};
        }
        if (cloud >= 0.75) {
            return new String[] {"Mostly Cloudy", "cloudy"};
        }
        if (cloud >= 0.4) {
            return new String[] {"Partly Cloudy", day ? "partly-cloudy-day" : "partly-cloudy-night"};
        }
        return new String[] {"Clear", day ? "clear-day" : "clear-night"};
    }

    private static double cToF(double c) {
        return c * 9 / 5 + 32;
    }

    private static double fToC(double f) {
        return (f - 32) * 5 / 9;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    // ---------------------------------------------------------------- /radar

    private static String radar(Map<String, String> q) throws BadRequest {
        double lat = number(q.get("lat"), "lat", -90, 90);
        double lng = number(q.get("lng"), "lng", -180, 180);
        String type = q.getOrDefault("type", "rain").trim();
        if (type.isEmpty()) {
            type = "rain";
        }
        int width = size(q.get("width"), 400);
        int height = size(q.get("height"), 300);
        String label = Character.toUpperCase(type.charAt(0)) + type.substring(1) + " radar";
        String coords = q.get("lat").trim() + ", " + q.get("lng").trim();
        return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>"
            + html(label + " — " + coords) + "</title></head>\n<body>\n"
            + "<h1>" + html(label) + "</h1>\n"
            + "<p>" + html(coords) + "</p>\n"
            + "<div id=\"radar\" data-type=\"" + html(type) + "\" data-lat=\"" + lat + "\" data-lng=\"" + lng
            + "\" style=\"width:" + width + "px;height:" + height + "px;background:#9cc3e6\">"
            + html(label) + " at " + html(coords) + " (" + width + "x" + height + ")</div>\n"
            + "</body>\n</html>\n";
    }

    private static int size(String text, int fallback) throws BadRequest {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            int v = Integer.parseInt(text.trim());
            if (v <= 0 || v > 10000) {
                throw new BadRequest("Size out of range: " + text);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new BadRequest("Not a size in px: " + text);
        }
    }

    private static String html(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }
}
