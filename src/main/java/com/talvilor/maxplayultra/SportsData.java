/*
 * Turns the JSON game feeds into immutable Game records: it classifies each status into a Phase,
 * resolves the date and time into epoch milliseconds in the São Paulo zone, and removes duplicates
 * by a composite id. merge combines the today and tomorrow lists, featured picks one game to
 * highlight, and filter selects games for a tab and competition. The second half normalises
 * channel names into alias keys, and ChannelIndex uses those keys to find the live items that
 * match a channel named by a game.
 */
package com.talvilor.maxplayultra;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SportsData {
    static final String URL = "https://games.example/today.json";
    static final String TOMORROW_URL = "https://games.example/tomorrow.json";
    /**
     * Every date and time in the feed is interpreted in this zone, and the relative labels in
     * when() are computed in it too.
     */
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");

    enum Phase { LIVE, UPCOMING, FINISHED, OTHER }

    static final class Channel {
        final String name;
        final String image;

        Channel(JSONObject o) {
            name = o.optString("nome");
            image = o.optString("img_url");
        }
    }

    static final class Game {
        final String competition;
        final String date;
        final String time;
        final String status;
        final String home;
        final String away;
        final String homeImage;
        final String awayImage;
        final String competitionImage;
        final String score1;
        final String score2;
        final boolean hasScore;
        final Phase phase;
        /**
         * Epoch milliseconds, or Long.MAX_VALUE when the date or time cannot be parsed, which puts
         * such games last in kickoff sorts.
         */
        final long kickoff;
        final String id;
        /**
         * Holds the source object's complete JSON text, so it changes whenever any field changes.
         */
        final String fingerprint;
        final List<Channel> channels;

        Game(JSONObject o, long downloadedAt) {
            competition = o.optString("competicao");
            date = o.optString("data_jogo");
            time = o.optString("horario");
            status = o.optString("status");
            home = o.optString("time1");
            away = o.optString("time2");
            homeImage = o.optString("img_time1_url");
            awayImage = o.optString("img_time2_url");
            competitionImage = o.optString("img_competicao_url");
            score1 = o.optString("placar_time1");
            score2 = o.optString("placar_time2");
            // Both scores must be digit strings: "2" and "1" give "2 - 1" in versus(), while an
            // empty score or "-" leaves "VS".
            hasScore = score1.matches("\\d+") && score2.matches("\\d+");
            phase = phase(status);
            kickoff = kickoff(date, time, downloadedAt);
            // When kickoff is parsed, the resolved calendar date is used, so "Hoje" and an
            // explicit dd/MM for the same day produce the same id; otherwise the raw date text is
            // used.
            id = competition + "|" + home + "|" + away + "|" + (kickoff == Long.MAX_VALUE ? date : Instant.ofEpochMilli(kickoff).atZone(ZONE).toLocalDate()) + "|" + time;
            fingerprint = o.toString();
            List<Channel> list = new ArrayList<>();
            JSONArray a = o.optJSONArray("canais");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c != null) list.add(new Channel(c));
            }
            channels = Collections.unmodifiableList(list);
        }

        String versus() { return hasScore ? score1 + " - " + score2 : "VS"; }

        /**
         * Labels the kickoff day as "Hoje", "Amanhã" or dd/MM relative to the current date in
         * ZONE, e.g. "Amanhã • 16:00"; unparsed kickoffs keep the raw date text.
         */
        String when() {
            String label = date;
            if (kickoff != Long.MAX_VALUE) {
                LocalDate d = Instant.ofEpochMilli(kickoff).atZone(ZONE).toLocalDate();
                LocalDate today = LocalDate.now(ZONE);
                label = d.equals(today) ? "Hoje" : d.equals(today.plusDays(1)) ? "Amanhã" : d.format(DateTimeFormatter.ofPattern("dd/MM"));
            }
            return label + " • " + time;
        }

        String badge() {
            if (phase == Phase.LIVE) return "AO VIVO · " + status;
            if (phase == Phase.FINISHED) return "ENCERRADO";
            return status.isEmpty() ? when() : status + " · " + when();
        }
    }

    /**
     * Checks run in order FINISHED, LIVE, UPCOMING, so "finalizado 90 min" counts as finished even
     * though it also matches the minute pattern. The patterns are lowercase and unaccented and are
     * matched against the folded text. For example, "45'" and "2 tempo" are LIVE, "ft" is
     * FINISHED, an empty status is UPCOMING and anything unrecognised is OTHER.
     */
    static Phase phase(String raw) {
        String s = Rules.fold(raw).trim();
        if (s.matches(".*(fim de jogo|encerrad|finalizad|terminad|full.?time|finished).*") || s.equals("ft") || s.equals("final")) return Phase.FINISHED;
        if (s.equals("int") || s.equals("ht") || s.contains("intervalo") || s.contains("ao vivo") || s.equals("live")
                || s.contains("andamento") || s.matches(".*\\d+\\s*(?:['’′]|min).*") || s.matches("[12]\\s*tempo")
                || s.contains("prorrogacao") || s.equals("penaltis")) return Phase.LIVE;
        if (s.isEmpty() || s.equals("ns") || s.equals("agendado") || s.contains("nao iniciad") || s.equals("scheduled")) return Phase.UPCOMING;
        return Phase.OTHER;
    }

    /**
     * Relative words are resolved against the download date rather than the current date, and a
     * bare dd/MM takes the download year, e.g. "25/12" becomes 25/12 of that year. Any parse
     * failure on either field returns Long.MAX_VALUE.
     */
    static long kickoff(String rawDate, String rawTime, long downloadedAt) {
        try {
            String date = Rules.fold(rawDate);
            LocalDate today = Instant.ofEpochMilli(downloadedAt).atZone(ZONE).toLocalDate();
            LocalDate day;
            if (date.equals("hoje")) day = today;
            else if (date.equals("amanha")) day = today.plusDays(1);
            else if (date.equals("ontem")) day = today.minusDays(1);
            else if (rawDate.matches("\\d{2}/\\d{2}")) day = LocalDate.parse(rawDate + "/" + today.getYear(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            else if (rawDate.contains("/")) day = LocalDate.parse(rawDate, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            else day = LocalDate.parse(rawDate);
            // The "H:mm" pattern accepts both "9:30" and "21:05".
            LocalTime time = LocalTime.parse(rawTime, DateTimeFormatter.ofPattern("H:mm"));
            return LocalDateTime.of(day, time).atZone(ZONE).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Skips entries that are not objects or lack either team name. A later game with the same id
     * replaces the earlier one but keeps the earlier position, because LinkedHashMap keeps
     * insertion order. An empty array returns an empty list, but a non-empty array with no valid
     * game throws.
     */
    static List<Game> parse(String json, long downloadedAt) throws JSONException {
        JSONArray array = new JSONArray(json);
        LinkedHashMap<String, Game> unique = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null || o.optString("time1").isEmpty() || o.optString("time2").isEmpty()) continue;
            Game g = new Game(o, downloadedAt);
            unique.put(g.id, g);
        }
        if (array.length() > 0 && unique.isEmpty()) throw new JSONException("No valid games");
        return Collections.unmodifiableList(new ArrayList<>(unique.values()));
    }

    /**
     * Tomorrow's games are inserted first, so the result keeps tomorrow's order, and games found
     * only in today's list are appended after them.
     */
    static List<Game> merge(List<Game> today, List<Game> tomorrow) {
        LinkedHashMap<String, Game> unique = new LinkedHashMap<>();
        for (Game g : tomorrow) unique.put(g.id, g);
        // Se a mesma partida aparecer nas duas fontes, vale a lista de hoje.
        for (Game g : today) unique.put(g.id, g);
        return Collections.unmodifiableList(new ArrayList<>(unique.values()));
    }

    /**
     * Ranks live games 0, upcoming games not yet started 1, upcoming games whose kickoff has
     * passed 2, and everything else 3, breaking ties by earliest kickoff; an empty list gives
     * null.
     */
    static Game featured(List<Game> games, long now) {
        return games.stream().min(Comparator
                .comparingInt((Game g) -> g.phase == Phase.LIVE ? 0 : g.phase == Phase.UPCOMING && g.kickoff >= now ? 1 : g.phase == Phase.UPCOMING ? 2 : 3)
                .thenComparingLong(g -> g.kickoff)).orElse(null);
    }

    /**
     * An empty competition keeps every competition. The "results" tab keeps scored or finished
     * games, "finished" keeps only finished ones, and any unrecognised tab keeps all. The final
     * sort by kickoff is stable, so unparsed games stay in input order at the end.
     */
    static List<Game> filter(List<Game> all, String tab, String competition) {
        List<Game> result = new ArrayList<>();
        for (Game g : all) {
            if (!competition.isEmpty() && !competition.equals(g.competition)) continue;
            boolean keep = tab.equals("live") ? g.phase == Phase.LIVE
                    : tab.equals("upcoming") ? g.phase == Phase.UPCOMING
                    : tab.equals("results") ? (g.hasScore || g.phase == Phase.FINISHED)
                    : !tab.equals("finished") || g.phase == Phase.FINISHED;
            if (keep) result.add(g);
        }
        result.sort(Comparator.comparingLong(g -> g.kickoff));
        return result;
    }

    static String normalizeChannelName(String s) {
        // For example, "espn+ hd" becomes "espn plus hd": "+" is spelled out, other symbols become
        // spaces and runs of spaces collapse to one.
        return Rules.fold(s).replace("+", " plus ").replaceAll("[^a-z0-9]+", " ").trim().replaceAll("\\s+", " ");
    }

    static String base(String name) {
        // Drops whole-word quality tags, so "espn plus hd" becomes "espn plus"; "h 265" covers
        // "h.265" once punctuation has been normalised to a space.
        return normalizeChannelName(name).replaceAll("\\b(?:fhd|uhd|hd|sd|4k|8k|h265|h264|hevc|h 265|h 264|60fps|30fps)\\b", " ")
                .trim().replaceAll("\\s+", " ");
    }

    /**
     * Steps apply in sequence, so "Sport TV 1" becomes "sportv 1" and then "sportv", while "Sport
     * TV 2" ends as "sportv 2".
     */
    static String alias(String raw) {
        String s = base(raw);
        if (s.equals("sport tv") || s.matches("sport tv [1-9]")) s = s.replace("sport tv", "sportv");
        if (s.equals("sportv 1")) s = "sportv";
        if (s.equals("espn 1")) s = "espn";
        if (s.equals("ge tv") || s.equals("getv")) s = "ge tv";
        if (s.equals("premiere clubes")) s = "premiere";
        return s;
    }

    /**
     * Builds a fresh index from the whole live list on every call.
     */
    static List<Repository.Item> match(String requested, List<Repository.Item> live) {
        return new ChannelIndex(live).match(requested);
    }

    static final class ChannelIndex {
        final List<Repository.Item> source;
        final Map<String, List<Repository.Item>> names = new HashMap<>();

        /**
         * Indexes each item under two alias keys: one from its full name and one with a leading
         * br, brasil, brazil or canal word removed. For example, "BR: SporTV 2 FHD" gives "br
         * sportv 2" and "sportv 2". The set keeps an item from being added twice when both keys
         * are equal.
         */
        ChannelIndex(List<Repository.Item> live) {
            source = live;
            for (Repository.Item item : live) {
                Set<String> keys = new HashSet<>();
                String base = base(item.name);
                keys.add(alias(item.name));
                keys.add(alias(base.replaceFirst("^(?:br|brasil|brazil|canal) ", "")));
                for (String key : keys) {
                    names.computeIfAbsent(key, ix -> new ArrayList<>()).add(item);
                }
            }
        }

        /**
         * Candidates come only from the requested name's alias key and are deduplicated by item
         * id. They are then ranked: exact normalised name 0, same name without quality tags 1,
         * other 2. The sort is stable, so items of equal rank keep index order.
         */
        List<Repository.Item> match(String requested) {
            String exact = normalizeChannelName(requested);
            String requestedBase = base(requested);
            String requestedAlias = alias(requested);
            List<Repository.Item> result = new ArrayList<>();
            Set<String> seen = new HashSet<>();

            for (Repository.Item item : names.getOrDefault(requestedAlias, Collections.emptyList())) {
                if (seen.add(item.id)) result.add(item);
            }

            // Nome exato primeiro, depois o mesmo nome sem marcas de qualidade.
            result.sort(Comparator.comparingInt(item -> {
                String normalized = normalizeChannelName(item.name);
                String itemBase = base(item.name);
                return normalized.equals(exact) ? 0 : itemBase.equals(requestedBase) ? 1 : 2;
            }));
            return result;
        }
    }
}
