/*
 * Turns the text of an M3U playlist into live, movie and series entries shaped as JSON objects,
 * each grouped under a category id. An #EXTINF line sets the name, group and logo, and the next
 * URL line that passes the scheme check uses them to build one entry. Titles with season and
 * episode markers are merged into one series object per group and title, with episodes listed by
 * season. Other URLs are sorted into movie or live by the URL and the group name.
 */
package com.talvilor.maxplayultra;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class M3uParser {
  /**
   * Both maps always hold exactly the keys "live", "movie" and "series", so callers can call get
   * on any of them without a null check; the insertion order of entries is kept.
   */
  static class Result {
    final Map<String, List<JSONObject>> items = new LinkedHashMap<>();
    /**
     * For each type, maps category id to the group name shown to the user.
     */
    final Map<String, LinkedHashMap<String, String>> categories = new LinkedHashMap<>();
    Result() {
      for (String type : new String[]{"live", "movie", "series"}) {
        items.put(type, new ArrayList<>());
        categories.put(type, new LinkedHashMap<>());
      }
    }
  }

  /**
   * Returns a fully built Result, or throws IllegalArgumentException with a user-facing message
   * that NetworkErrors.message passes through unchanged.
   */
  static Result parse(String content) throws JSONException {
    // Leading whitespace or blank lines before the #EXTM3U header are accepted because of the
    // trim.
    if (!content.trim().startsWith("#EXTM3U")) throw new IllegalArgumentException("Lista M3U inválida.");
    Result result = new Result();
    // These values carry over from the last #EXTINF line, so a URL with no #EXTINF before it gets
    // an empty name and the default group.
    String name = "";
    String group = "Sem categoria";
    String logo = "";
    Pattern attr = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    // Matches titles with "S01E02" or "T01E02" season/episode markers
    Pattern series = Pattern.compile("(?i)^(.*?)\\s*(?:S(\\d+)\\s*E(\\d+)|T(\\d+)\\s*E(\\d+))(.*)$");
    // Indexes series objects by series id so that later episodes are added to the object already
    // placed in the result.
    Map<String, JSONObject> seriesItems = new LinkedHashMap<>();
    // Splitting on an optional carriage return accepts both LF and CRLF line endings.
    for (String raw : content.split("\\r?\\n")) {
      String line = raw.trim();
      if (line.startsWith("#EXTINF:")) {
        // The title starts after the first comma outside quoted attribute values
        int separator = -1;
        boolean quoted = false;
        // For '#EXTINF:-1 group-title="A, B",News', the comma inside the quotes is skipped, and
        // the title is taken after the comma that comes just before "News".
        for (int i = 0; i < line.length(); i++) {
          char ch = line.charAt(i);
          if (ch == '"') quoted = !quoted;
          if (ch == ',' && !quoted) {
            separator = i;
            break;
          }
        }
        name = separator < 0 ? "Sem título" : line.substring(separator + 1).trim();
        group = "Sem categoria";
        logo = "";
        // Attributes are read only from the text before the title, so key="value" text inside a
        // title is ignored; if a key repeats, the last value wins.
        Matcher match = attr.matcher(separator < 0 ? line : line.substring(0, separator));
        while (match.find()) {
          if (match.group(1).equals("group-title")) group = match.group(2);
          if (match.group(1).equals("tvg-logo")) logo = match.group(2);
        }
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        try {
          URI uri = new URI(line);
          // Relative paths, other schemes and URIs without a host are dropped silently, as are
          // lines that fail to parse as a URI.
          if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null) continue;
        } catch (Exception ignored) {
          continue;
        }
        String categoryId = Repository.hash(group).substring(0, 12);
        String id = Repository.hash(line);
        Matcher episodeMatch = series.matcher(name);
        if (episodeMatch.matches()) {
          String title = episodeMatch.group(1).trim();
          // The group is part of the id, so the same show title under two groups becomes two
          // separate series.
          String seriesId = Repository.hash(group + "|" + title);
          // The S form fills groups 2 and 3 and the T form fills groups 4 and 5; only one pair is
          // set.
          int seasonIndex = episodeMatch.group(2) != null ? 2 : 4;
          int episodeIndex = episodeMatch.group(3) != null ? 3 : 5;
          // "Show S01E02" gives title "Show", season "1" with the leading zero removed by
          // parseInt, and episode "02" kept as written.
          String season = String.valueOf(Integer.parseInt(episodeMatch.group(seasonIndex)));
          String episode = episodeMatch.group(episodeIndex);
          JSONObject seriesObject = seriesItems.get(seriesId);
          // The first episode seen fixes the series name, cover and category.
          if (seriesObject == null) {
            seriesObject = new JSONObject().put("series_id", seriesId).put("name", title).put("cover", logo).put("category_id", categoryId).put("episodes", new JSONObject());
            seriesItems.put(seriesId, seriesObject);
            result.items.get("series").add(seriesObject);
          }
          JSONObject episodes = seriesObject.getJSONObject("episodes");
          // Seasons are string keys in the "episodes" object, and episodes are appended in file
          // order.
          if (!episodes.has(season)) episodes.put(season, new JSONArray());
          episodes.getJSONArray(season).put(new JSONObject().put("id", id).put("title", name).put("episode_num", episode).put("season", season).put("stream_icon", logo).put("category_id", categoryId).put("direct_url", line));
          result.categories.get("series").put(categoryId, group);
        } else {
          // It is a movie if the URL has a "/movie/" segment or a video file extension (optionally
          // followed by a query string), or if the folded group name mentions filme, movie or vod;
          // otherwise it is live.
          String type = line.contains("/movie/") || line.matches("(?i).*\\.(mp4|mkv|avi|mov)(\\?.*)?") || Rules.fold(group).matches(".*(filme|movie|vod).*") ? "movie" : "live";
          result.items.get(type).add(new JSONObject().put("stream_id", id).put("name", name).put("stream_icon", logo).put("category_id", categoryId).put("direct_url", line));
          result.categories.get(type).put(categoryId, group);
        }
      }
    }
    return result;
  }
}
