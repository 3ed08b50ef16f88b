/*
 * Picks, from one channel's EPG listings, the programme on air at a given second and the earliest
 * one starting after it, and formats them for the live overlay. Start and stop are read as
 * seconds, with stop falling back to end_timestamp, and titles go through Repository.decode.
 * declaredQuality is a separate static helper that reads a quality word from a channel name.
 */
package com.talvilor.maxplayultra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The programme on air at a moment and the one after it, from a channel's EPG listings (times in seconds). */
final class LiveProgram {
    static final String NONE = "Programação indisponível";
    final JSONObject current, next;
    final long now;

    LiveProgram(JSONArray epg, long nowSeconds) {
        now = nowSeconds;
        JSONObject on = null, after = null;
        for (int i = 0; epg != null && i < epg.length(); i++) {
            JSONObject program = epg.optJSONObject(i);
            if (program == null) continue;
            long from = timestamp(program, "start_timestamp");
            // A programme is on air from its start up to, not including, its stop; the next one is
            // the earliest that starts later. Without a start it can be neither.
            if (from == 0) continue;
            // When listings overlap, the first one in array order is kept as current.
            if (from <= now && stop(program) > now) { if (on == null) on = program; }
            else if (from > now && (after == null || from < timestamp(after, "start_timestamp"))) after = program;
        }
        current = on;
        next = after;
    }

    /** Some servers send end_timestamp instead of stop_timestamp. */
    static long stop(JSONObject program) {
        long to = timestamp(program, "stop_timestamp");
        return to != 0 ? to : timestamp(program, "end_timestamp");
    }

    boolean available() { return current != null; }
    String time() { return current == null ? "" : clock(timestamp(current, "start_timestamp")) + "–" + clock(stop(current)); }
    String title() { return current == null ? NONE : Repository.decode(current.optString("title")); }
    String nextTitle() { return next == null ? NONE : Repository.decode(next.optString("title")); }

    /** The share of the current programme already aired, 0 to 1000. */
    int progress() {
        if (current == null) return 0;
        long from = timestamp(current, "start_timestamp"), length = stop(current) - from;
        // length is always positive here, since current was kept only when start <= now < stop.
        // Example: start 1000, stop 4600 and now 1900 give 900 * 1000 / 3600 = 250.
        return (int) Math.max(0, Math.min(1000, (now - from) * 1000 / length));
    }

    /** Seconds from a number or a numeric string (as Xtream sends them); 0 when missing or not a number. */
    static long timestamp(JSONObject json, String key) { return json == null ? 0 : json.optLong(key, 0); }

    /**
     * The time is formatted in the device's time zone; Locale.ROOT only fixes the digits and
     * symbols.
     */
    static String clock(long seconds) { return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(seconds * 1000)); }

    /** The quality a channel name declares ("Globo FHD", "ESPN 4K"), as its badge; "" when none. */
    static String declaredQuality(String name) {
        // The name is split on anything that is not a letter or digit, and the first recognised
        // word wins: "ESPN 4K HD" gives "4K".
        for (String word : name.toUpperCase(Locale.ROOT).split("[^A-Z0-9]+")) {
            switch (word) {
                case "4K", "UHD", "2160P": return "4K";
                case "FHD", "FULLHD", "1080P": return "FHD";
                case "HD", "720P": return "HD";
                case "SD": return "SD";
                default:
            }
        }
        return "";
    }
}
