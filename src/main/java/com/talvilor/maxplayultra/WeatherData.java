/*
 * Holds one current-weather reading and converts it between the forecast service's "current" JSON
 * object, a compact JSON form used for saving, and display strings. The constructor rejects a
 * blank city or a temperature that is non-finite or outside -100..70, so both current() and read()
 * only ever yield checked readings. read() turns any parse or validation failure into null instead
 * of throwing. icon() sorts the numeric code into a category, and condition() derives its
 * Portuguese label from that category, so the label and the icon always agree.
 */
package com.talvilor.maxplayultra;

import org.json.JSONException;
import org.json.JSONObject;

final class WeatherData {
    final String city, query;
    final double temperature;
    final int code;
    final boolean day;
    final long saved;

    WeatherData(String city, String query, double temperature, int code, boolean day, long saved) {
        // A null city fails here with NullPointerException from trim(), not
        // IllegalArgumentException; read() catches both.
        if (city.trim().isEmpty() || !Double.isFinite(temperature) || temperature < -100 || temperature > 70)
            throw new IllegalArgumentException("Invalid weather");
        this.city = city;
        this.query = query;
        this.temperature = temperature;
        this.code = code;
        this.day = day;
        this.saved = saved;
    }

    static WeatherData current(String city, String query, JSONObject current, long now) throws JSONException {
        return new WeatherData(city, query, current.getDouble("temperature_2m"), current.getInt("weather_code"),
                current.getInt("is_day") == 1, now);
    }

    String icon() {
        // The code sets do not overlap, so their order does not matter. Anything unlisted falls
        // through to "unknown": for example 3 gives "cloud", 1 at night gives "moon", and 70 gives
        // "unknown".
        if (code == 95 || code == 96 || code == 99) return "storm";
        if (code == 45 || code == 48) return "fog";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "snow";
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return "rain";
        if (code == 2 || code == 3) return "cloud";
        if (code == 0 || code == 1) return day ? "sun" : "moon";
        return "unknown";
    }

    String condition() {
        switch (icon()) {
            case "rain": return "Chuva";
            // "cloud" covers codes 2 and 3 only, so 2 gives "Poucas nuvens" and 3 gives "Nublado".
            // Sun and moon share one label, so the day flag changes only the icon.
            case "cloud": return code == 2 ? "Poucas nuvens" : "Nublado";
            case "fog": return "Neblina";
            case "snow": return "Neve";
            case "storm": return "Tempestade";
            case "sun":
            case "moon": return "Céu limpo";
            default: return "Clima atual";
        }
    }

    /**
     * These keys are exactly the ones read() expects, so json().toString() round-trips through
     * read().
     */
    JSONObject json() throws JSONException {
        return new JSONObject().put("city", city).put("query", query).put("temperature", temperature)
                .put("code", code).put("day", day).put("saved", saved);
    }

    /**
     * Returns null for empty text (the store's default when nothing is saved), malformed JSON,
     * missing keys or values the constructor rejects.
     */
    static WeatherData read(String text) {
        try {
            JSONObject j = new JSONObject(text);
            return new WeatherData(j.getString("city"), j.getString("query"), j.getDouble("temperature"),
                    j.getInt("code"), j.getBoolean("day"), j.getLong("saved"));
        } catch (Exception e) { return null; }
    }
}
