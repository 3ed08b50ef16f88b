/*
 * Turns raw server JSON into the short strings and flags that the home, account and catalog
 * screens show. Text fields go through SeriesDetailsData.first, so a missing key reads as empty.
 * status and supportStatus map the Xtream user_info status text and exp_date onto fixed Portuguese
 * labels, checking expiry before disabled, banned and active. The kids checks join a keyword
 * pattern over category and genre text with TMDB genre ids, and an adult category name always wins
 * over any kids match.
 */
package com.talvilor.maxplayultra;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the home, account and catalog screens read from details JSON and the Xtream user_info. */
final class HomeData {
    /**
     * The alternatives are lower case and unaccented, so names reach it through Rules.fold first;
     * the \b anchors make "kids" match while "kidnap" does not.
     */
    private static final Pattern KIDS = Pattern.compile("\\b(infantil|infantis|kids?|criancas?|desenhos?|cartoons?|familia|family)\\b");
    /** TMDB genre ids for kids and family titles. */
    private static final int[] KIDS_GENRES = {10762, 10751};

    /** A text field, trimmed; a missing key or JSON null reads as "". */
    static String value(JSONObject json, String key) { return SeriesDetailsData.first(json, key); }

    static String plot(JSONObject json) { return SeriesDetailsData.first(json, "plot", "description"); }

    /** The first backdrop_path entry (Xtream sends an array, some panels a plain string), or "". */
    static String backdrop(JSONObject json) {
        JSONArray list = json.optJSONArray("backdrop_path");
        // Not an array: the key may hold a plain string, which value reads trimmed, or be absent,
        // which gives "".
        if (list == null) return value(json, "backdrop_path");
        for (int i = 0; i < list.length(); i++) {
            String url = list.optString(i, "").trim();
            // Blank entries and the text "null" are skipped, so ["", "null", "b.jpg"] gives
            // "b.jpg".
            if (!url.isEmpty() && !url.equals("null")) return url;
        }
        return "";
    }

    /**
     * The home card's words. Gold: "ASSINATURA ATIVA" and "LISTA M3U"; every other word is shown in
     * red. An exp_date in the past counts as expired even while the server still says Active.
     */
    static String status(JSONObject account, boolean m3u, long nowSeconds) {
        if (m3u) return "LISTA M3U";
        String status = Rules.fold(account.optString("status"));
        long expiry = account.optLong("exp_date", 0);
        // Expiry is tested before anything else, so status Active with exp_date 100 at nowSeconds
        // 200 gives "ASSINATURA VENCIDA"; an exp_date of 0 or missing never counts as expired.
        if (status.contains("expir") || expiry > 0 && expiry <= nowSeconds) return "ASSINATURA VENCIDA";
        if (status.contains("disabl")) return "CONTA DESATIVADA";
        if (status.contains("ban") || status.contains("block")) return "CONTA BLOQUEADA";
        if (status.equals("active")) return "ASSINATURA ATIVA";
        // Any other non-empty status, e.g. "pending", becomes "CONTA INATIVA".
        return status.isEmpty() ? "STATUS NÃO INFORMADO" : "CONTA INATIVA";
    }

    /** exp_date (Unix seconds, number or text) as a date; 0, null or missing is "Não informado". */
    static String expiry(JSONObject account) {
        long seconds = account.optLong("exp_date", 0);
        // Seconds are multiplied by 1000 for Date, and the day is formatted in the device's time
        // zone.
        return seconds > 0 ? new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(seconds * 1000)) : "Não informado";
    }

    /**
     * The account screen's status: opened with an error, the account may be missing or stale, so
     * the error's first sentence (e.g. "Assinatura vencida") is the status.
     */
    static String supportStatus(JSONObject account, boolean m3u, long nowSeconds, String error) {
        // The regex cuts from the first dot that is followed by whitespace or ends the text:
        // "Assinatura vencida. Renove." gives "Assinatura vencida", and "Falha de rede." gives
        // "Falha de rede".
        return error.isEmpty() ? status(account, m3u, nowSeconds) : error.replaceFirst("\\.(\\s.*)?$", "").trim();
    }

    /** A children's category name, e.g. "Infantil", "Kids", "Desenhos"; never an adult one. */
    static boolean kids(String name) { return !Rules.adult(name) && KIDS.matcher(Rules.fold(name)).find(); }

    /** Children's content: its category name or its genres (text or TMDB ids, top level or under info). */
    static boolean kids(JSONObject json, String categoryName) {
        if (Rules.adult(categoryName)) return false;
        JSONObject info = json.optJSONObject("info");
        String genres = json.optString("genre") + " " + json.optString("genres") + " "
                + (info == null ? "" : info.optString("genre") + " " + info.optString("genres"));
        // Category and genre text are joined so one pattern pass covers them all; then genre_ids
        // at the top level and under info are checked for either id.
        return kids(categoryName + " " + genres) || CatalogGenres.hasId(json.optJSONArray("genre_ids"), KIDS_GENRES)
                || info != null && CatalogGenres.hasId(info.optJSONArray("genre_ids"), KIDS_GENRES);
    }
}
