/*
 * Keeps the latest WeatherData in memory and in SharedPreferences, and refreshes it on a
 * background executor. The refresh first resolves a place, by city search or by IP lookup when the
 * query is empty, then fetches that place's current conditions. refresh() throttles itself,
 * submits the work and runs the callback on the executor thread after success or failure. The
 * resolved location is saved under its own key, so repeating a named query skips geocoding. All
 * network access goes through Fetch, so a caller can supply its own fetcher.
 */
package com.talvilor.maxplayultra;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WeatherStore {
    interface Fetch { String get(String url) throws Exception; }
    /**
     * REFRESH: a visible reading younger than 25 minutes is not refetched. RETRY: the same query
     * is not attempted again within 5 minutes of its last attempt, whether that attempt failed or
     * not.
     */
    static final long REFRESH = TimeUnit.MINUTES.toMillis(25), RETRY = TimeUnit.MINUTES.toMillis(5);
    final SharedPreferences prefs; final ExecutorService io; final Fetch fetch;
    /**
     * data, loading and failed are written by the worker thread and read elsewhere, hence
     * volatile. attempted and lastAttempt are only touched inside the synchronized refresh().
     */
    volatile WeatherData data; String attempted = ""; long lastAttempt; volatile boolean loading, failed;
    /**
     * Restores the last saved reading; a missing or corrupt entry yields null.
     */
    WeatherStore(SharedPreferences p, ExecutorService i, Fetch f) { prefs = p; io = i; fetch = f; data = WeatherData.read(p.getString("weather_v2", "")); }
    WeatherStore(SharedPreferences p, ExecutorService i) { this(p, i, httpFetcher()); }
    static Fetch httpFetcher() {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build();
        // Each call blocks its thread. A non-success status throws IOException carrying the code,
        // and try-with-resources closes the response either way.
        return url -> { try (Response response = client.newCall(new Request.Builder().url(url).header("User-Agent", "MaxPlayUltra/1.0").build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("Weather HTTP " + response.code());
            return response.body().string(); } };
    }
    synchronized void refresh(String query, Runnable changed) {
        long now = System.currentTimeMillis(); WeatherData old = visible(query);
        // Examples: a reading saved 10 minutes ago returns early; so does a failed attempt for the
        // same query 3 minutes ago. A different query skips the retry wait, but never an ongoing
        // load.
        if (loading || (old != null && now - old.saved < REFRESH) || (attempted.equals(query) && now - lastAttempt < RETRY)) return;
        // loading is set before submitting, so further calls return early until the worker's
        // finally clears it.
        loading = true; failed = false; attempted = query; lastAttempt = now;
        io.submit(() -> { try {
            JSONObject location = locate(query);
            JSONObject current = new JSONObject(fetch.get("https://api.open-meteo.com/v1/forecast?latitude=" + location.getDouble("latitude") +
                    "&longitude=" + location.getDouble("longitude") + "&current=temperature_2m,weather_code,is_day&timezone=auto"))
                    .getJSONObject("current");
            WeatherData next = WeatherData.current(location.getString("name"), query, current, System.currentTimeMillis());
            // Both keys are saved together so locate() can reuse this location for the same query.
            // apply() writes asynchronously.
            prefs.edit().putString("weather_v2", next.json().toString()).putString("weather_location_v2", location.toString()).apply();
            // data is replaced only after everything succeeded; on failure the previous reading
            // stays in place.
            data = next; failed = false; Log.i("MaxPlayWeather", "Current weather updated; code=" + next.code + " day=" + next.day);
        } catch (Exception e) {
            failed = true; Log.w("MaxPlayWeather", "Weather unavailable; cached=" + (visible(query) != null) + " reason=" + e.getClass().getSimpleName());
        } finally { loading = false; changed.run(); } });
    }
    /**
     * An empty query accepts any stored reading; otherwise the match ignores case, so a reading
     * for "Lisboa" is visible for "lisboa".
     */
    WeatherData visible(String query) { WeatherData value = data; return value != null && (query.isEmpty() || value.query.equalsIgnoreCase(query)) ? value : null; }
    JSONObject locate(String query) throws Exception {
        JSONObject cached = null;
        // A missing or corrupt entry throws inside the try and leaves cached null. So does a
        // location saved for a different query.
        try { cached = new JSONObject(prefs.getString("weather_location_v2", "")); if (!cached.optString("query").equalsIgnoreCase(query)) cached = null; }
        catch (Exception ignored) {}
        if (!query.isEmpty()) {
            // A named query with a matching cached location makes no network call.
            if (cached != null) return cached;
            // Only the first search result is requested and used.
            JSONArray results = new JSONObject(fetch.get("https://geocoding-api.open-meteo.com/v1/search?name=" +
                    Repository.segment(query) + "&count=1&language=pt")).optJSONArray("results");
            if (results == null || results.length() == 0) throw new IOException("City not found");
            JSONObject place = results.getJSONObject(0);
            return location(place.getString("name"), query, place.getDouble("latitude"), place.getDouble("longitude"));
        }
        // An empty query uses an IP-based lookup. If that fails, the location last saved for an
        // empty query is used instead, and only when none exists does the error propagate.
        try { JSONObject g = new JSONObject(fetch.get("https://ipapi.co/json/"));
            if (g.optBoolean("error", false)) throw new IOException("Location unavailable");
            return location(g.getString("city"), "", g.getDouble("latitude"), g.getDouble("longitude")); }
        catch (Exception e) { if (cached != null) return cached; throw e; }
    }
    /**
     * Rejects a blank name and out-of-range or non-finite coordinates, so a bad lookup result
     * fails the refresh instead of being cached.
     */
    static JSONObject location(String name, String query, double lat, double lon) throws JSONException {
        if (name.trim().isEmpty() || !Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("Invalid location");
        return new JSONObject().put("name", name).put("query", query).put("latitude", lat).put("longitude", lon);
    }
}
