/*
 * Answers Xtream Codes player_api.php, get.php and media URLs from the JSON files in stubs/data
 * and the clock, rereading the files on every request; trial accounts exist only in this process's
 * memory, so they are gone after a restart.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an Xtream Codes server (xtream.example:8080): player_api.php (accounts, categories,
 * streams, vod and series info, short and full EPG), get.php (M3U list), media with HTTP Range for
 * live (TS and HLS), movie, series and timeshift URLs, and poster images. Answers are computed from
 * stubs/data (accounts, categories, channels, epg, movies, series) and the current time; the media
 * are the files in stubs/media. Trial accounts made by the panel live in memory.
 */
final class Xtream implements HttpHandler {
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Path MEDIA = Paths.get("stubs", "media");
    static final Map<String, JSONObject> TRIALS = new ConcurrentHashMap<>();
    static final Random RANDOM = new Random();

    @Override public void handle(HttpExchange exchange) throws IOException {
        try { route(exchange); } catch (IOException error) { throw error; } catch (Exception error) { throw new IOException(error); }
    }

    /** Creates a trial account valid for the given hours and returns its username, password and exp_date. */
    static JSONObject trial(int hours) throws Exception {
        long now = now();
        String user = "teste" + (10000 + RANDOM.nextInt(90000)), pass = String.valueOf(1000 + RANDOM.nextInt(9000));
        TRIALS.put(user, new JSONObject().put("username", user).put("password", pass).put("status", "Active")
                .put("exp_date", now + hours * 3600L).put("created_at", now).put("trial", true));
        return new JSONObject().put("username", user).put("password", pass).put("exp_date", now + hours * 3600L);
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static long today() { return dayStart(now()); }

    static long dayStart(long seconds) { return Instant.ofEpochSecond(seconds).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond(); }

    static String stamp(long seconds) { return STAMP.format(Instant.ofEpochSecond(seconds).atZone(ZONE)); }

    static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    /** The account's user_info as of now, or null when the user is unknown or the password wrong. */
    static JSONObject user(String name, String pass) throws Exception {
        JSONObject account = TRIALS.get(String.valueOf(name));
        JSONArray accounts = new JSONArray(StandIn.read("accounts.json"));
        for (int i = 0; account == null && i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(name)) account = accounts.getJSONObject(i);
        }
        if (account == null || !account.getString("password").equals(pass)) return null;
        long now = now(), day = today();
        // exp_days and created_days count from the start of today, so the data stays valid on any date.
        long expiry = account.has("exp_days") ? day + account.getLong("exp_days") * 86400 : account.optLong("exp_date", 0);
        long created = account.has("created_days") ? day + account.getLong("created_days") * 86400 : account.optLong("created_at", now);
        String status = account.getString("status");
        if (status.equals("Active") && expiry > 0 && expiry <= now) status = "Expired";
        // active_cons is always "0" and max_connections is only reported, so unlike an Xtream
        // server no connections are counted or limited.
        return new JSONObject().put("username", name).put("password", pass).put("message", "").put("auth", 1)
                .put("status", status).put("exp_date", expiry > 0 ? (Object) String.valueOf(expiry) : JSONObject.NULL)
                .put("is_trial", account.optBoolean("trial") ? "1" : "0").put("active_cons", "0")
                .put("created_at", String.valueOf(created)).put("max_connections", String.valueOf(account.optInt("max_connections", 1)))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
    }

    /** True when the credentials are right and the account is active now. */
    static boolean allowed(String name, String pass) throws Exception {
        JSONObject info = user(name, pass);
        return info != null && info.getString("status").equals("Active");
    }

    static JSONArray data(String name) throws Exception { return new JSONArray(StandIn.read(name)); }

    static JSONObject find(String file, String id) throws Exception {
        JSONArray items = data(file);
        for (int i = 0; i < items.length(); i++) if (String.valueOf(items.getJSONObject(i).get("id")).equals(id)) return items.getJSONObject(i);
        return null;
    }

    /** The series episode with this id, with "series" and "season" (1-based) and "episode" added, or null. */
    static JSONObject episode(String id) throws Exception {
        JSONArray series = data("series.json");
        for (int s = 0; s < series.length(); s++) {
            JSONArray seasons = series.getJSONObject(s).getJSONArray("seasons");
            for (int n = 0; n < seasons.length(); n++) {
                JSONArray episodes = seasons.getJSONObject(n).getJSONArray("episodes");
                for (int e = 0; e < episodes.length(); e++) {
                    if (episodeId(series.getJSONObject(s), n + 1, e + 1).equals(id)) return new JSONObject(episodes.getJSONObject(e).toString())
                            .put("series", series.getJSONObject(s)).put("season", n + 1).put("episode", e + 1);
                }
            }
        }
        return null;
    }

    static String episodeId(JSONObject series, int season, int episode) throws Exception { return String.valueOf(series.getInt("id") * 100 + season * 10 + episode); }

    static String image(String base, String name) { return name.isEmpty() ? "" : base + "/images/" + name + ".png"; }

    static String categoryName(JSONObject categories, String kind, int id) throws Exception {
        JSONArray list = categories.getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(String.valueOf(id))) return list.getJSONObject(i).getString("name");
        return "";
    }

    void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = StandIn.query(exchange);
        String[] parts = path.split("/");
        if (path.equals("/player_api.php")) api(exchange, query, base);
        else if (path.equals("/get.php")) m3u(exchange, query, base);
        else if (path.matches("/images/[\\w-]+\\.png")) StandIn.file(exchange, MEDIA.resolve("images").resolve(parts[2]), "image/png");
        else if (parts.length >= 5 && parts[1].matches("live|movie|series|timeshift")) media(exchange, parts, base);
        else StandIn.send(exchange, 404, "text/plain", "not found");
    }

    void api(HttpExchange exchange, Map<String, String> query, String base) throws Exception {
        String name = query.getOrDefault("username", ""), pass = query.getOrDefault("password", ""), action = query.getOrDefault("action", "");
        JSONObject info = user(name, pass);
        if (action.isEmpty()) {
            if (info == null) { StandIn.json(exchange, new JSONObject().put("user_info", new JSONObject().put("auth", 0))); return; }
            String host = base.substring(7);
            JSONObject server = new JSONObject().put("url", host.replaceAll(":\\d+$", "")).put("port", host.matches(".*:\\d+") ? host.replaceAll(".*:", "") : "80")
                    .put("https_port", "443").put("server_protocol", "http").put("rtmp_port", "8880").put("timezone", ZONE.getId())
                    .put("timestamp_now", now()).put("time_now", stamp(now()));
            StandIn.json(exchange, new JSONObject().put("user_info", info).put("server_info", server));
            return;
        }
        if (info == null || !info.getString("status").equals("Active")) { StandIn.send(exchange, 403, "text/plain", "Forbidden"); return; }
        JSONObject categories = new JSONObject(StandIn.read("categories.json"));
        String category = query.getOrDefault("category_id", "");
        switch (action) {
            case "get_live_categories" -> StandIn.json(exchange, categories(categories.getJSONArray("live")));
            case "get_vod_categories" -> StandIn.json(exchange, categories(categories.getJSONArray("movie")));
            case "get_series_categories" -> StandIn.json(exchange, categories(categories.getJSONArray("series")));
            case "get_live_streams" -> StandIn.json(exchange, streams("channels.json", category, base));
            case "get_vod_streams" -> StandIn.json(exchange, streams("movies.json", category, base));
            case "get_series" -> StandIn.json(exchange, streams("series.json", category, base));
            case "get_vod_info" -> StandIn.json(exchange, vodInfo(query.getOrDefault("vod_id", ""), base));
            case "get_series_info" -> StandIn.json(exchange, seriesInfo(query.getOrDefault("series_id", ""), base));
            case "get_short_epg" -> StandIn.json(exchange, epg(query.getOrDefault("stream_id", ""), false, Integer.parseInt(query.getOrDefault("limit", "4"))));
            case "get_simple_data_table" -> StandIn.json(exchange, epg(query.getOrDefault("stream_id", ""), true, Integer.MAX_VALUE));
            default -> StandIn.json(exchange, new JSONArray());
        }
    }

    static JSONArray categories(JSONArray list) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            out.put(new JSONObject().put("category_id", list.getJSONObject(i).getString("id"))
                    .put("category_name", list.getJSONObject(i).getString("name")).put("parent_id", 0));
        }
        return out;
    }

    /** One list entry per item of the data file, in the fields the real server sends for its kind. */
    static JSONArray streams(String file, String category, String base) throws Exception {
        JSONArray items = data(file), out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray ids = item.getJSONArray("categories");
            if (!category.isEmpty() && !in(ids, category)) continue;
            JSONObject entry = new JSONObject().put("num", i + 1).put("name", item.getString("name"));
            if (file.equals("channels.json")) {
                entry.put("stream_type", "live").put("stream_id", item.getInt("id")).put("stream_icon", image(base, item.getString("logo")))
                        .put("epg_channel_id", item.has("epg") ? item.getString("epg") : JSONObject.NULL).put("added", String.valueOf(item.getLong("added")))
                        .put("custom_sid", "").put("tv_archive", item.optInt("archive_days") > 0 ? 1 : 0)
                        .put("tv_archive_duration", item.optInt("archive_days")).put("direct_source", "");
            } else if (file.equals("movies.json")) {
                entry.put("stream_type", "movie").put("stream_id", item.getInt("id")).put("stream_icon", image(base, item.getString("poster")))
                        .put("rating", item.getString("rating")).put("rating_5based", item.optDouble("rating", 0) / 2)
                        .put("genre", item.getString("genre")).put("added", String.valueOf(item.getLong("added")))
                        .put("container_extension", "mp4").put("custom_sid", "").put("direct_source", "");
            } else {
                entry.put("series_id", item.getInt("id")).put("cover", image(base, item.getString("cover"))).put("plot", item.getString("plot"))
                        .put("cast", item.getString("cast")).put("director", item.getString("director")).put("genre", item.getString("genre"))
                        .put("releaseDate", item.getString("year")).put("last_modified", String.valueOf(item.getLong("modified")))
                        .put("rating", item.getString("rating")).put("rating_5based", item.optDouble("rating", 0) / 2)
                        .put("backdrop_path", new JSONArray().put(image(base, item.getString("backdrop"))))
                        .put("youtube_trailer", item.getString("trailer")).put("episode_run_time", "");
            }
            out.put(entry.put("category_id", String.valueOf(ids.getInt(0))).put("category_ids", ids));
        }
        return out;
    }

    static boolean in(JSONArray ids, String id) {
        for (int i = 0; i < ids.length(); i++) if (String.valueOf(ids.opt(i)).equals(id)) return true;
        return false;
    }

    static JSONObject vodInfo(String id, String base) throws Exception {
        JSONObject movie = find("movies.json", id);
        if (movie == null) return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
        int seconds = movie.getInt("duration");
        JSONArray backdrop = new JSONArray();
        if (!movie.getString("backdrop").isEmpty()) backdrop.put(image(base, movie.getString("backdrop")));
        JSONObject info = new JSONObject().put("name", movie.getString("name")).put("movie_image", image(base, movie.getString("poster")))
                .put("cover_big", image(base, movie.getString("poster"))).put("backdrop_path", backdrop).put("plot", movie.getString("plot"))
                .put("description", movie.getString("plot")).put("cast", movie.getString("cast")).put("actors", movie.getString("cast"))
                .put("director", movie.getString("director")).put("genre", movie.getString("genre")).put("releaseDate", movie.getString("year"))
                .put("duration_secs", seconds).put("duration", seconds > 0 ? String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : "")
                .put("rating", movie.getString("rating")).put("youtube_trailer", movie.getString("trailer"));
        JSONObject data = new JSONObject().put("stream_id", movie.getInt("id")).put("name", movie.getString("name"))
                .put("added", String.valueOf(movie.getLong("added"))).put("category_id", String.valueOf(movie.getJSONArray("categories").getInt(0)))
                .put("category_ids", movie.getJSONArray("categories")).put("container_extension", "mp4").put("custom_sid", "").put("direct_source", "");
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    static JSONObject seriesInfo(String id, String base) throws Exception {
        JSONObject series = find("series.json", id);
        if (series == null) return new JSONObject();
        String name = series.getString("name"), cover = image(base, series.getString("cover"));
        JSONArray seasons = new JSONArray(), list = series.getJSONArray("seasons");
        JSONObject episodes = new JSONObject();
        for (int n = 1; n <= list.length(); n++) {
            JSONObject season = list.getJSONObject(n - 1);
            JSONArray source = season.getJSONArray("episodes"), out = new JSONArray();
            seasons.put(new JSONObject().put("season_number", n).put("name", "Temporada " + n).put("episode_count", source.length())
                    .put("cover", cover).put("air_date", series.getString("year")));
            for (int e = 1; e <= source.length(); e++) {
                JSONObject episode = source.getJSONObject(e - 1);
                String title = episode.getString("title");
                // Episodes without a duration in the data carry none, as many servers send them.
                JSONObject info = new JSONObject().put("plot", episode.optString("plot", "Temporada " + n + ", episódio " + e + " de " + name + ": " + title + "."));
                if (season.has("image")) info.put("movie_image", image(base, season.getString("image")));
                if (episode.has("duration")) {
                    int seconds = episode.getInt("duration");
                    info.put("duration_secs", seconds).put("duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
                }
                out.put(new JSONObject().put("id", episodeId(series, n, e)).put("episode_num", e)
                        .put("title", String.format("%s - S%02dE%02d - %s", name, n, e, title)).put("container_extension", "mp4")
                        .put("info", info).put("custom_sid", "").put("added", String.valueOf(series.getLong("modified"))).put("season", n).put("direct_source", ""));
            }
            episodes.put(String.valueOf(n), out);
        }
        JSONObject info = new JSONObject().put("name", name).put("cover", cover).put("plot", series.getString("plot"))
                .put("cast", series.getString("cast")).put("director", series.getString("director")).put("genre", series.getString("genre"))
                .put("releaseDate", series.getString("year")).put("rating", series.getString("rating"))
                .put("backdrop_path", new JSONArray().put(image(base, series.getString("backdrop"))))
                .put("youtube_trailer", series.getString("trailer")).put("category_id", String.valueOf(series.getJSONArray("categories").getInt(0)));
        return new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes);
    }

    /**
     * The channel's programmes: each epg.json entry fills every day with back-to-back slots of its
     * length from local midnight, cycling its titles. Short: from the current programme on, up to
     * limit; full: from the programme airing 24 h ago to the end of today (has_archive on the past
     * ones a tv_archive channel can replay).
     */
    static JSONObject epg(String streamId, boolean full, int limit) throws Exception {
        // Programmes are generated from each channel's slot length and title cycle rather than
        // stored from an imported guide as on a real server, so the same schedule repeats every
        // day.
        JSONArray listings = new JSONArray();
        JSONObject channel = find("channels.json", streamId), guide = new JSONObject(StandIn.read("epg.json"));
        JSONObject plan = channel == null || !channel.has("epg") ? null : guide.optJSONObject(channel.getString("epg"));
        if (plan != null) {
            long now = now(), day = today(), slot = plan.getLong("slot") * 60, archive = channel.optInt("archive_days") * 86400L;
            JSONArray titles = plan.getJSONArray("titles");
            long from = full ? now - 86400 : now, fromDay = dayStart(from), start = fromDay + (from - fromDay) / slot * slot;
            for (long end = full ? day + 86400 : Long.MAX_VALUE; start < end && listings.length() < limit; start += slot) {
                long dayStart = dayStart(start);
                String title = titles.getString((int) ((start - dayStart) / slot % titles.length()));
                listings.put(new JSONObject().put("id", String.valueOf(start / 60)).put("epg_id", String.valueOf(channel.getInt("id")))
                        .put("title", base64(title)).put("lang", "pt").put("start", stamp(start)).put("end", stamp(start + slot))
                        .put("description", base64(title + " no " + channel.getString("name") + ".")).put("channel_id", channel.getString("epg"))
                        .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(start + slot))
                        .put("now_playing", start <= now && now < start + slot ? 1 : 0)
                        .put("has_archive", archive > 0 && start + slot <= now && start >= now - archive ? 1 : 0));
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    /** /live/U/P/ID.ts|m3u8, /movie/U/P/ID.EXT, /series/U/P/EPISODE.EXT, /timeshift/U/P/MINUTES/YYYY-MM-DD:HH-MM/ID.ts */
    void media(HttpExchange exchange, String[] parts, String base) throws Exception {
        // Any valid live or timeshift URL serves the same sample.ts, and any valid movie or series
        // URL the same sample.mp4, unlike a real server, which streams each item's own media.
        String kind = parts[1], file = parts[parts.length - 1], id = file.replaceAll("\\..*", ""), extension = file.replaceAll("^[^.]*\\.?", "");
        if (!allowed(parts[2], parts[3])) { StandIn.send(exchange, 403, "text/plain", "Forbidden"); return; }
        boolean found = switch (kind) {
            case "live" -> parts.length == 5 && find("channels.json", id) != null && extension.matches("ts|m3u8");
            case "movie" -> parts.length == 5 && find("movies.json", id) != null;
            case "series" -> parts.length == 5 && episode(id) != null;
            // For timeshift the minutes value is only checked to be positive, and the file served
            // depends neither on it nor on the start time.
            default -> parts.length == 7 && extension.equals("ts") && replayable(find("channels.json", id), parts[5], parts[4]);
        };
        if (!found) StandIn.send(exchange, 404, "text/plain", "not found");
        else if (extension.equals("m3u8")) {
            // A live window of three 4-second segments, all the same TS file, moving with the clock.
            long sequence = now() / 4;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + sequence
                    + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + sequence + "\n");
            for (int i = 0; i < 3; i++) list.append(i > 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:4.0,\n").append(id).append(".ts?segment=").append(sequence + i).append('\n');
            StandIn.send(exchange, 200, "application/vnd.apple.mpegurl", list.toString());
        } else if (kind.equals("live") || kind.equals("timeshift")) StandIn.file(exchange, MEDIA.resolve("sample.ts"), "video/mp2t");
        else StandIn.file(exchange, MEDIA.resolve("sample.mp4"), "video/mp4");
    }

    /** A catch-up start in the past and within the channel's archive days, for a positive length. */
    static boolean replayable(JSONObject channel, String start, String minutes) throws Exception {
        if (channel == null || channel.optInt("archive_days") <= 0 || !minutes.matches("\\d+") || Integer.parseInt(minutes) <= 0) return false;
        long from;
        try { from = LocalDateTime.parse(start, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).atZone(ZONE).toEpochSecond(); }
        catch (RuntimeException error) { return false; }
        return from < now() && from >= now() - channel.getInt("archive_days") * 86400L;
    }

    /** The catalog as an #EXTM3U list: live channels, movies and every series episode ("Name S01E02"). */
    void m3u(HttpExchange exchange, Map<String, String> query, String base) throws Exception {
        String name = query.getOrDefault("username", ""), pass = query.getOrDefault("password", "");
        if (!allowed(name, pass)) { StandIn.send(exchange, 403, "text/plain", "Forbidden"); return; }
        String live = query.getOrDefault("output", "ts").matches("m3u8|hls") ? "m3u8" : "ts", prefix = "/" + name + "/" + pass + "/";
        JSONObject categories = new JSONObject(StandIn.read("categories.json"));
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        JSONArray channels = data("channels.json"), movies = data("movies.json"), series = data("series.json");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            entry(out, c.optString("epg"), c.getString("name"), image(base, c.getString("logo")), categoryName(categories, "live", c.getJSONArray("categories").getInt(0)),
                    base + "/live" + prefix + c.getInt("id") + "." + live);
        }
        for (int i = 0; i < movies.length(); i++) {
            JSONObject m = movies.getJSONObject(i);
            entry(out, "", m.getString("name"), image(base, m.getString("poster")), categoryName(categories, "movie", m.getJSONArray("categories").getInt(0)),
                    base + "/movie" + prefix + m.getInt("id") + ".mp4");
        }
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            JSONArray seasons = s.getJSONArray("seasons");
            for (int n = 1; n <= seasons.length(); n++) {
                for (int e = 1; e <= seasons.getJSONObject(n - 1).getJSONArray("episodes").length(); e++) {
                    entry(out, "", String.format("%s S%02dE%02d", s.getString("name"), n, e), image(base, s.getString("cover")),
                            categoryName(categories, "series", s.getJSONArray("categories").getInt(0)), base + "/series" + prefix + episodeId(s, n, e) + ".mp4");
                }
            }
        }
        StandIn.send(exchange, 200, "audio/x-mpegurl", out.toString());
    }

    static void entry(StringBuilder out, String tvgId, String name, String logo, String group, String url) {
        out.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(group).append("\",").append(name).append('\n').append(url).append('\n');
    }
}
