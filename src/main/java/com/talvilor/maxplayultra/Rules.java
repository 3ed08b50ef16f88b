/*
 * Static helpers that turn raw provider text into decisions: accent- and case-insensitive category
 * tests, a canonical server address, an account error message, a validated file extension and a
 * near-end playback check. The category checks go through fold first, so callers can pass accented
 * or mixed-case names unchanged.
 */
package com.talvilor.maxplayultra;

import java.net.URI;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Rules {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern ADULT = Pattern.compile(".*(adult|xxx|porn|18\\+).*");

    private Rules() {}

    public static String fold(String value) {
        // NFD splits accented letters into a base letter plus combining marks, which MARKS
        // removes; for example, "Animação" becomes "animacao".
        String text = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return MARKS.matcher(text).replaceAll("").toLowerCase(Locale.ROOT);
    }

    public static boolean adult(String category) { return ADULT.matcher(fold(category)).matches(); }

    public static boolean anime(String category) { return animeRank(category) != Integer.MAX_VALUE; }

    /**
     * Lower ranks are stronger matches; Integer.MAX_VALUE means no match, which anime relies on.
     */
    public static int animeRank(String category) {
        String value = fold(category);
        if (value.contains("anime")) return 0;
        if (value.contains("animacao") || value.contains("animation")) return 1;
        // Keeping only letters and digits lets the last two checks match names written with spaces
        // or punctuation inside them.
        value = value.replaceAll("[^a-z0-9]", "");
        if (value.contains("crunchyroll")) return 2;
        if (value.contains("funimation")) return 3;
        return Integer.MAX_VALUE;
    }

    public static String normalizeServer(String value) {
        // Only plain HTTP/HTTPS addresses are accepted; the scheme and host are lowercased
        // and default ports are dropped while other ports are kept.
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // && binds tighter than ||, so the two scheme tests form one condition alongside the
            // host, credentials, query and fragment checks.
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null) throw new IllegalArgumentException();
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            int port = uri.getPort(); if (scheme.equals("http") && port == 80 || scheme.equals("https") && port == 443) port = -1;
            return new URI(scheme, null, uri.getHost().toLowerCase(Locale.ROOT), port, path, null, null).toString();
        } catch (Exception error) { throw new IllegalArgumentException("Endereço do servidor inválido."); }
    }

    /**
     * Returns null when the account is usable, otherwise a message for the user. Status keywords
     * are checked before auth, so an expired or blocked account gets that specific message even
     * when auth is not 1. exp_date is in seconds, and 0 or missing means no expiry.
     */
    public static String accountError(JSONObject info, long nowSeconds) {
        String status = fold(info.optString("status"));
        if (status.contains("expir")) return "Assinatura vencida. Entre em contato com o suporte.";
        if (status.contains("disabl")) return "Conta desativada pelo servidor.";
        if (status.contains("ban") || status.contains("block")) return "Conta bloqueada pelo servidor.";
        if (info.optInt("auth", 0) != 1) return "Usuário ou senha inválidos.";
        if (!status.equals("active")) return "Conta não está ativa.";
        long expiry = info.optLong("exp_date", 0);
        if (expiry > 0 && expiry <= nowSeconds) return "Assinatura vencida. Entre em contato com o suporte.";
        return null;
    }

    public static String mediaExtension(Object value) {
        String extension = value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        // Accepts 1 to 8 lowercase letters or digits; the text "null" from JSONObject.NULL, or a
        // value like ".mkv", falls back to mp4.
        return extension.matches("[a-z0-9]{1,8}") && !extension.equals("null") ? extension : "mp4";
    }

    public static boolean completed(long positionMillis, long durationMillis) {
        // True from 95% of the duration on, e.g. 95000 of 100000 ms; a zero or negative duration
        // is never complete.
        return durationMillis > 0 && positionMillis >= durationMillis * 0.95;
    }
}
