/*
 * Answers ipapi.co and open-meteo requests from the small city list in weather.json and the clock
 * rather than from real lookups; the Host header without its port and the path choose the handler,
 * the file is reread on every request, and a malformed file becomes a 500 in open-meteo's error
 * shape.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ipapi.co (/json/: where the caller is) and open-meteo.com (geocoding-api /v1/search
 * and api /v1/forecast with current=temperature_2m,weather_code,is_day), from stubs/data/weather.json:
 * a few cities with a daily low and high, sunrise, sunset and a cycle of WMO weather codes. The
 * current weather follows the city's local time: the temperature peaks at 15:00, is_day is 1
 * between sunrise and sunset, and the code changes every six hours.
 */
final class Weather implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandIn.query(exchange);
        try {
            JSONObject data = new JSONObject(StandIn.read("weather.json"));
            if (host.equals("ipapi.co") && path.matches("/json/?")) located(exchange, data);
            else if (host.equals("geocoding-api.open-meteo.com") && path.equals("/v1/search")) search(exchange, data, query);
            else if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) forecast(exchange, data, query);
            else error(exchange, 404, "Not found");
        } catch (JSONException e) {
            error(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    static void error(HttpExchange exchange, int status, String reason) throws IOException {
        StandIn.send(exchange, status, "application/json", "{\"error\":true,\"reason\":" + JSONObject.quote(reason) + "}");
    }

    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    static JSONObject city(JSONObject data, String name) throws JSONException {
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) if (cities.getJSONObject(i).getString("name").equals(name)) return cities.getJSONObject(i);
        return cities.getJSONObject(0);
    }

    /** ipapi.co/json/: the caller's address and the data file's "located" city. */
    static void located(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
        // Unlike ipapi.co, which locates the caller's address, this always reports the data file's
        // fixed "located" city, and version is always IPv4 even for an IPv6 caller.
        JSONObject city = city(data, data.getString("located"));
        ZoneId zone = ZoneId.of(city.getString("timezone"));
        StandIn.json(exchange, new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).put("version", "IPv4")
                .put("city", city.getString("name")).put("region", city.getString("admin1")).put("country", city.getString("country_code"))
                .put("country_name", city.getString("country_name")).put("country_code", city.getString("country_code"))
                .put("latitude", city.getDouble("latitude")).put("longitude", city.getDouble("longitude")).put("timezone", zone.getId())
                .put("utc_offset", ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("xx"))));
    }

    /** open-meteo geocoding: cities whose name starts with the (accent- and case-folded) name, up to count. */
    static void search(HttpExchange exchange, JSONObject data, Map<String, String> query) throws IOException, JSONException {
        String name = fold(query.getOrDefault("name", "").trim());
        if (!query.containsKey("name")) { error(exchange, 400, "Parameter 'name' is missing"); return; }
        int count = Integer.parseInt(query.getOrDefault("count", "10"));
        JSONArray results = new JSONArray(), cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length() && results.length() < count && name.length() >= 2; i++) {
            JSONObject city = cities.getJSONObject(i);
            if (!fold(city.getString("name")).startsWith(name)) continue;
            results.put(new JSONObject().put("id", city.getLong("id")).put("name", city.getString("name")).put("latitude", city.getDouble("latitude"))
                    .put("longitude", city.getDouble("longitude")).put("elevation", city.getDouble("elevation")).put("feature_code", "PPLA")
                    .put("country_code", city.getString("country_code")).put("timezone", city.getString("timezone"))
                    .put("country", city.getString("country")).put("admin1", city.getString("admin1")));
        }
        // generationtime_ms is a fixed number here, whereas open-meteo reports the time it
        // actually spent.
        JSONObject answer = new JSONObject().put("generationtime_ms", 0.4);
        // Like open-meteo, no match leaves "results" out.
        if (results.length() > 0) answer.put("results", results);
        StandIn.json(exchange, answer);
    }

    /** open-meteo forecast: the current values asked for, at the data file's city nearest the coordinates. */
    static void forecast(HttpExchange exchange, JSONObject data, Map<String, String> query) throws IOException, JSONException {
        double latitude, longitude;
        try { latitude = Double.parseDouble(query.get("latitude")); longitude = Double.parseDouble(query.get("longitude")); }
        catch (RuntimeException e) { error(exchange, 400, "Parameter 'latitude' and 'longitude' must have the same number of elements"); return; }
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) { error(exchange, 400, "Latitude must be in range of -90 to 90°. Given: " + latitude + "."); return; }
        // Open-meteo computes values for the requested coordinates; here the listed city with the
        // smallest squared degree difference is used instead, and its own coordinates are
        // returned.
        JSONArray cities = data.getJSONArray("cities");
        JSONObject city = cities.getJSONObject(0);
        for (int i = 1; i < cities.length(); i++) {
            JSONObject next = cities.getJSONObject(i);
            if (distance(next, latitude, longitude) < distance(city, latitude, longitude)) city = next;
        }
        ZoneId zone = query.getOrDefault("timezone", "GMT").equals("auto") ? ZoneId.of(city.getString("timezone")) : ZoneId.of("GMT");
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(city.getString("timezone")));
        double hour = now.getHour() + now.getMinute() / 60.0, low = city.getDouble("low"), high = city.getDouble("high");
        JSONArray codes = city.getJSONArray("codes");
        LocalTime clock = now.toLocalTime();
        JSONObject units = new JSONObject().put("time", "iso8601").put("interval", "seconds");
        JSONObject current = new JSONObject().put("time", now.withZoneSameInstant(zone).withSecond(0).withNano(0)
                .withMinute(now.getMinute() / 15 * 15).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))).put("interval", 900);
        for (String variable : query.getOrDefault("current", "").split(",")) {
            switch (variable) {
                case "" -> { }
                case "temperature_2m" -> {
                    units.put(variable, "°C");
                    // A synthetic daily cosine, not model output: low at 03:00 and high at 15:00;
                    // for example low 10 and high 20 at 09:00 gives 15.0.
                    current.put(variable, Math.round((low + (high - low) * (1 - Math.cos(2 * Math.PI * (hour - 3) / 24)) / 2) * 10) / 10.0);
                }
                case "weather_code" -> { units.put(variable, "wmo code"); current.put(variable, codes.getInt((now.getDayOfYear() * 4 + now.getHour() / 6) % codes.length())); }
                case "is_day" -> {
                    units.put(variable, "");
                    current.put(variable, !clock.isBefore(LocalTime.parse(city.getString("sunrise"))) && clock.isBefore(LocalTime.parse(city.getString("sunset"))) ? 1 : 0);
                }
                default -> { error(exchange, 400, "Cannot initialize ForecastVariable from invalid String value " + variable + "."); return; }
            }
        }
        StandIn.json(exchange, new JSONObject().put("latitude", city.getDouble("latitude")).put("longitude", city.getDouble("longitude"))
                .put("generationtime_ms", 0.05).put("utc_offset_seconds", now.withZoneSameInstant(zone).getOffset().getTotalSeconds())
                .put("timezone", zone.getId()).put("timezone_abbreviation", now.withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("zzz", Locale.ROOT)))
                .put("elevation", city.getDouble("elevation")).put("current_units", units).put("current", current));
    }

    static double distance(JSONObject city, double latitude, double longitude) throws JSONException {
        double a = city.getDouble("latitude") - latitude, b = city.getDouble("longitude") - longitude;
        return a * a + b * b;
    }
}
