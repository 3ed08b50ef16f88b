/*
 * Checks the pieces under the catalog screens. CatalogIndex merges duplicates, answers category,
 * fav and resume selections, and picks an anime category. CatalogGenres matches by genre words,
 * category names and numeric genre ids. SeriesDetailsData sorts seasons, fills in missing episode
 * fields and formats durations. EpisodeDurations reads a video's length from the mvhd box of an
 * MP4 fetched by byte ranges from a local HttpServer. Every fixture is built inline.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the movie, series and anime catalogs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    static Repository.Item movie(String json) throws Exception { return new Repository.Item("movie", new JSONObject(json)); }
    static Repository.Category category(String id, String name) { return new Repository.Category(id, name); }

    /**
     * Five entries with the ids 1, 2, 1, 2 and 4: the second 1 adds category 3, and the second 2
     * repeats category 2.
     */
    @Test public void indexDedupsSelectsAndPrefersAnime() throws Exception {
        Repository.Item first = movie("{stream_id:1,name:A,category_id:'1'}"), two = movie("{stream_id:2,name:B,category_id:'2'}");
        CatalogIndex index = new CatalogIndex(Arrays.asList(first, two, movie("{stream_id:1,name:A,category_id:'3'}"),
                movie("{stream_id:2,name:B,category_id:'2'}"), movie("{stream_id:4,name:D,category_ids:['3','9']}")),
                Arrays.asList(category("1", "Ação"), category("2", "Animação"), category("3", "Animes"), category("9", "Ocultos")));
        // A duplicate with a new category merges into the first place; one without keeps the original.
        assertEquals(3, index.all.size());
        assertEquals(Set.of("1", "3"), index.all.get(0).categoryIds);
        // The repeated 2 is dropped and the first instance is kept itself, not a copy.
        assertSame(two, index.all.get(1));
        // Category 3 holds the merged 1 and item 4, in index order; an unknown id such as 77 gives
        // an empty list.
        assertEquals(List.of("1", "4"), ids(index.select("3", false)));
        assertEquals(List.of("1", "2", "4"), ids(index.select("fav", true)));
        assertEquals(3, index.select("resume", false).size());
        assertTrue(index.select("77", false).isEmpty());
        // With nothing hidden, "Animes" (3) wins over "Animação" (2); hiding 3 falls back to 2.
        assertEquals("3", index.preferredAnime(Set.of()).id);
        assertEquals("2", index.preferredAnime(Set.of("3")).id);
        CatalogIndex hiddenItems = new CatalogIndex(List.of(movie("{stream_id:4,category_ids:['3','9']}")),
                Arrays.asList(category("2", "Animação"), category("3", "Animes")));
        // No category has a visible item: the best-ranked shown one is the fallback.
        assertEquals("3", hiddenItems.preferredAnime(Set.of("9")).id);
        // With every candidate category hidden, there is no anime category at all.
        assertNull(hiddenItems.preferredAnime(Set.of("2", "3")));
    }

    /**
     * Mapped to ids so that order and content are compared against List.of.
     */
    static List<String> ids(List<Repository.Item> items) { return items.stream().map(item -> item.id).toList(); }

    @Test public void genresMatchWordsIdsAndKids() throws Exception {
        // The PREFIX form matches as well, and accents are folded: "Ação" in the genre matches
        // "acao".
        assertTrue(CatalogGenres.matches(CatalogGenres.PREFIX + "acao", movie("{genre:'Aventura, Ação'}"), ""));
        // Only whole words count: "Transação" does not match "acao".
        assertFalse(CatalogGenres.matches("acao", movie("{genre:'Transação'}"), "Drama"));
        // The parts of a category name split by "|" count as genres.
        assertTrue(CatalogGenres.matches("romance", movie("{}"), "Filmes | Romance"));
        // Numeric ids are found inside info too; here 9648 counts as misterio.
        assertTrue(CatalogGenres.matches("misterio", movie("{info:{genre_ids:[9648]}}"), ""));
        // A non-numeric id is ignored without error, and 28 is not fantasia.
        assertFalse(CatalogGenres.matches("fantasia", movie("{genre_ids:['x',28]}"), ""));
        // "terror" is refused even when the genre and the category both name it.
        assertFalse(CatalogGenres.matches("terror", movie("{genre:'terror'}"), "Terror"));
        // "infantis" matches the category "Infantil".
        assertTrue(CatalogGenres.matches("infantis", movie("{name:'Turma'}"), "Infantil"));
    }

    @Test public void seriesDetailsOrderAndNormalise() throws Exception {
        // Season keys 10, 2 and 1 out of order; a blank cover; a backdrop nested in arrays with an
        // ftp entry first; one episode with no id.
        JSONObject payload = new JSONObject("{info:{cover:' ',backdrop_path:[['ftp://x','https://b.png']]},episodes:{"
                + "'10':[{id:'z'}],'2':[{id:'y',title:'Dois'}],'1':[{id:'a',title:'Um',info:{movie_image:'https://a.png'}},{title:'sem id'},{id:'c'}]}}");
        SeriesDetailsData data = new SeriesDetailsData(payload, "https://poster.png", "7", "Série", "21");
        // Seasons sort by number, so "10" comes after "2", not before it as text would put it.
        assertEquals(List.of("1", "2", "10"), data.seasons);
        // The entry without an id is dropped, so 4 of the 5 entries count.
        assertEquals(4, data.count);
        // The episode at index 1 was third in the payload, so it gets number 3, the title
        // "Episódio 3" and the series, season and category from the constructor.
        JSONObject third = data.episodes.get("1").get(1);
        assertEquals("3|Episódio 3|7|1|21", third.opt("episode_num") + "|" + third.opt("title") + "|"
                + third.opt("series_id") + "|" + third.opt("season") + "|" + third.opt("category_id"));
        // The payload itself is left without series_id, so the filling is done on copies.
        assertFalse(payload.getJSONObject("episodes").getJSONArray("1").getJSONObject(0).has("series_id"));
        // The blank cover falls back to the poster argument, and the backdrop is the first https
        // entry, skipping ftp.
        assertEquals("https://poster.png|https://b.png", data.poster + "|" + data.backdrop);
        assertEquals("https://a.png", data.thumbnail(data.episodes.get("1").get(0)));
        // An episode without movie_image uses the backdrop as its thumbnail.
        assertEquals("https://b.png", data.thumbnail(third));
        // Worked cases: 90 s gives 2 min; a zero duration_secs falls to the "01:05:30" text,
        // giving 65 min; a bare "45" is minutes; 40 s and "0" give empty text.
        String[][] durations = {{"{info:{duration_secs:90}}", "2 min"}, {"{info:{duration_secs:0,duration:'01:05:30'}}", "65 min"},
                {"{duration:'45'}", "45 min"}, {"{info:{duration:'00:00:40'}}", ""}, {"{duration:'0'}", ""}};
        for (String[] pair : durations) assertEquals(pair[0], pair[1], SeriesDetailsData.duration(new JSONObject(pair[0])));
    }

    /** A file with a 150 KB mdat before moov: mvhd sits past the first 64 KiB window. */
    @Test public void durationsReadMvhdOverRanges() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(box("ftyp", new byte[16]));
        // ftyp takes 24 bytes and mdat 150,008, so mvhd's header starts at byte 150,032, well past
        // 65,536.
        file.write(box("mdat", new byte[150_000]));
        // mvhd version 0: flags, creation, modification, timescale 600, duration 57000 (95 s).
        byte[] mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(600).putInt(57_000).array();
        file.write(box("moov", box("mvhd", mvhd)));
        Path media = Files.createTempFile("episode", ".mp4");
        Files.write(media, file.toByteArray());
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        // standin.StandIn.file answers this path; the counter shows how many requests one load
        // makes.
        server.createContext("/range", exchange -> { requests.incrementAndGet(); standin.StandIn.file(exchange, media, "video/mp4"); exchange.close(); });
        // Ignores Range, so later windows come back as 200 with the file's start.
        server.createContext("/whole", exchange -> {
            exchange.sendResponseHeaders(200, Files.size(media));
            try (OutputStream out = exchange.getResponseBody()) { Files.copy(media, out); }
        });
        server.start();
        try {
            Repository repo = ((UltraApp) RuntimeEnvironment.getApplication()).repository;
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Repository.Item episode = new Repository.Item("episode", new JSONObject().put("id", "e1").put("direct_url", base + "/range"));
            assertEquals(95_000, EpisodeDurations.load(repo, episode));
            // Two requests: the first window, then one more for the part holding moov.
            assertEquals(2, requests.get());
            // cached returns the stored length, and a second load makes no new request.
            assertEquals(95_000, EpisodeDurations.cached(repo, episode));
            assertEquals(95_000, EpisodeDurations.load(repo, episode));
            assertEquals(2, requests.get());
            // A server that ignores Range sends the file's start again for the later window, and
            // load then gives 0.
            assertEquals(0, EpisodeDurations.load(repo, new Repository.Item("episode", new JSONObject().put("id", "e2").put("direct_url", base + "/whole"))));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds an MP4 box: a 4-byte big-endian size that counts the 8-byte header, the 4-letter
     * type, then the content.
     */
    static byte[] box(String type, byte[] content) {
        return ByteBuffer.allocate(8 + content.length).putInt(8 + content.length).put(type.getBytes()).put(content).array();
    }
}
