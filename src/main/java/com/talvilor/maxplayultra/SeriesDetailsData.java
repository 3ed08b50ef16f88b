/*
 * Parses a series payload once into series info, poster and backdrop URLs, ordered season keys and
 * normalized episodes held in read-only lists per season. first and image are the shared
 * extractors for non-empty text and http(s) URLs. thumbnail and duration reuse them when an
 * episode is shown.
 */
package com.talvilor.maxplayultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SeriesDetailsData {
    final JSONObject info;
    final String poster, backdrop;
    final List<String> seasons = new ArrayList<>();
    final Map<String, List<JSONObject>> episodes = new LinkedHashMap<>();
    final int count;

    SeriesDetailsData(JSONObject payload, String fallback, String seriesId, String seriesName, String category)
            throws JSONException {
        // Episodes are copied, tagged with their series and season, and kept as immutable lists per season.
        info = payload.optJSONObject("info") == null ? new JSONObject() : payload.getJSONObject("info");
        // fallback is used only when neither cover nor movie_image has usable text, and it is not
        // checked to be a URL.
        poster = first(info, "cover", "movie_image").isEmpty() ? fallback : first(info, "cover", "movie_image");
        backdrop = image(info.opt("backdrop_path"));
        JSONObject source = payload.optJSONObject("episodes");
        if (source != null) {
            source.keys().forEachRemaining(seasons::add);
            // Keys that both parse as ints sort numerically, so "10" follows "2"; otherwise they
            // compare as strings.
            seasons.sort((a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
                catch (NumberFormatException ignored) { return a.compareTo(b); } });
        }
        int total = 0;
        for (String season : seasons) {
            // source is non-null here, because seasons is only filled when it exists.
            List<JSONObject> loaded = new ArrayList<>(); JSONArray array = source.optJSONArray(season);
            if (array != null) for (int i = 0; i < array.length(); i++) {
                JSONObject original = array.optJSONObject(i);
                if (original == null || first(original, "id").isEmpty()) continue;
                // Copying through JSON text keeps the keys added below out of the caller's
                // payload.
                JSONObject normalized = new JSONObject(original.toString());
                normalized.put("series_id", seriesId).put("series_name", seriesName).put("category_id", category)
                        .put("season", season);
                // The fallback number is the raw array position plus one, and that position counts
                // skipped entries. For example, a third entry with no number or title becomes
                // episode 3 titled "Episódio 3".
                if (first(normalized, "episode_num").isEmpty()) normalized.put("episode_num", i + 1);
                if (first(normalized, "title", "name").isEmpty()) normalized.put("title", "Episódio " + normalized.optString("episode_num"));
                loaded.add(normalized);
            }
            episodes.put(season, Collections.unmodifiableList(loaded));
            total += loaded.size();
        }
        count = total;
    }

    /**
     * Returns the first listed key whose trimmed value is non-empty and is neither JSON null nor
     * the text "null". Yields an empty result when none qualifies or object is null.
     */
    static String first(JSONObject object, String... names) {
        if (object == null) return "";
        for (String name : names) {
            Object value = object.opt(name);
            if (value != null && value != JSONObject.NULL) { String text = String.valueOf(value).trim();
                if (!text.isEmpty() && !text.equalsIgnoreCase("null")) return text; }
        } return "";
    }

    static String image(Object value) {
        // Arrays are searched in order, recursively, for the first usable entry.
        if (value instanceof JSONArray array) { for (int i = 0; i < array.length(); i++) { String candidate = image(array.opt(i));
            if (!candidate.isEmpty()) return candidate; } return ""; }
        if (!(value instanceof String text)) return "";
        text = text.trim(); return text.startsWith("https://") || text.startsWith("http://") ? text : "";
    }

    /**
     * The episode's own images are tried first, then the series backdrop and poster, each filtered
     * through image.
     */
    String thumbnail(JSONObject episode) {
        JSONObject info = episode.optJSONObject("info");
        for (Object value : new Object[]{info == null ? null : info.opt("movie_image"),
                info == null ? null : info.opt("cover_big"), episode.opt("cover"),
                episode.opt("stream_icon"), backdrop, poster}) { String image = image(value);
            if (!image.isEmpty()) return image; }
        return "";
    }

    static String duration(JSONObject episode) {
        JSONObject info = episode.optJSONObject("info"); String raw = first(info, "duration_secs");
        // A positive duration_secs wins: 1500 gives "25 min", and 20 rounds to 0 but is raised to
        // "1 min". Missing or non-numeric text falls through.
        try { long seconds = Long.parseLong(raw); if (seconds > 0)
            return Math.max(1, Math.round(seconds / 60f)) + " min"; } catch (NumberFormatException ignored) {}
        raw = first(info, "duration"); if (raw.isEmpty()) raw = first(episode, "duration");
        // hh:mm:ss keeps whole minutes and drops seconds, so "01:30:45" gives "90 min" and
        // "00:00:45" gives nothing. Plain digits count as minutes, and any other text is returned
        // unchanged.
        if (raw.matches("\\d{1,2}:\\d{2}:\\d{2}")) { String[] parts = raw.split(":");
            int minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            return minutes > 0 ? minutes + " min" : ""; }
        if (raw.matches("\\d+")) return Long.parseLong(raw) > 0 ? raw + " min" : "";
        return raw;
    }
}
