/*
 * Checks the plain rules that the account and catalog code rests on. Rules.accountError chooses
 * the error text for an account reply, and Repository builds play and catch-up URLs.
 * Repository.Item reads its id, name, image and categories from JSON that differs by kind. Store
 * keeps history and favourites apart for each session, and M3uParser splits a playlist into live,
 * movie and series lists. The Repository and Store tests run on Robolectric's application, so
 * preferences and the database are real; every test builds its own input with json and item.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under accounts and the catalog: account errors, URLs, Item fields, history and favourites, M3U lists. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * The inputs in these tests use unquoted keys and single-quoted strings, which this JSONObject
     * parser accepts.
     */
    static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    static Repository.Item item(String kind, String text) throws Exception { return new Repository.Item(kind, json(text)); }

    @Test public void accountErrors() throws Exception {
        // now is fixed so that exp_date can be set to it exactly: an exp_date equal to now counts
        // as expired, and one 60 seconds later counts as valid.
        long now = 1_700_000_000L;
        assertEquals("Assinatura vencida. Entre em contato com o suporte.", Rules.accountError(json("{auth:1,status:'Expired'}"), now));
        assertEquals("Conta desativada pelo servidor.", Rules.accountError(json("{auth:1,status:'Disabled'}"), now));
        // A Banned status gives its own text even with auth 0, so the status is read before the
        // auth flag; auth 0 with no status gives the wrong-credentials text.
        assertEquals("Conta bloqueada pelo servidor.", Rules.accountError(json("{auth:0,status:'Banned'}"), now));
        assertEquals("Usuário ou senha inválidos.", Rules.accountError(json("{auth:0}"), now));
        // Any other status that is not active gives the generic inactive text.
        assertEquals("Conta não está ativa.", Rules.accountError(json("{auth:1,status:'Pending'}"), now));
        assertEquals("Assinatura vencida. Entre em contato com o suporte.", Rules.accountError(json("{auth:1,status:'Active',exp_date:'" + now + "'}"), now));
        assertNull(Rules.accountError(json("{auth:1,status:'Active',exp_date:'" + (now + 60) + "'}"), now));
        // A null exp_date means no expiry, so the result is null.
        assertNull(Rules.accountError(json("{auth:1,status:'Active',exp_date:null}"), now));
        // needsSupport is true for the expired text and false for the credentials text.
        assertTrue(NetworkErrors.needsSupport("Assinatura vencida. Entre em contato com o suporte."));
        assertFalse(NetworkErrors.needsSupport("Usuário ou senha inválidos."));
    }

    /**
     * The catch-up URL puts the start, as local time in repo.timezone formatted
     * year-month-day:hour-minute, after the 60 and before the stream id.
     */
    @Test public void playAndCatchupUrls() throws Exception {
        Repository repo = new Repository(RuntimeEnvironment.getApplication());
        // The space and the slash in the password show the escaping: they become %20 and %2F, so
        // the password stays one path segment.
        repo.server = "http://xtream.example:8080"; repo.username = "ana"; repo.password = "p w/1"; repo.timezone = "America/Sao_Paulo";
        Repository.Item live = item("live", "{stream_id:7}");
        // Live streams end in .ts until the live_format preference is set to m3u8.
        assertEquals("http://xtream.example:8080/live/ana/p%20w%2F1/7.ts", repo.playUrl(live));
        repo.prefs.edit().putString("live_format", "m3u8").apply();
        assertEquals("http://xtream.example:8080/live/ana/p%20w%2F1/7.m3u8", repo.playUrl(live));
        // The container extension is lowercased, so MKV becomes mkv.
        assertEquals("http://xtream.example:8080/movie/ana/p%20w%2F1/12.mkv", repo.playUrl(item("movie", "{stream_id:12,container_extension:'MKV'}")));
        // Episodes use the series path and fall back to mp4 when container_extension is null.
        assertEquals("http://xtream.example:8080/series/ana/p%20w%2F1/55.mp4", repo.playUrl(item("episode", "{id:'55',container_extension:null}")));
        // A direct_url is returned as it is, in place of the URL built from the server.
        assertEquals("http://cdn.example/a.ts", repo.playUrl(item("live", "{stream_id:7,direct_url:'http://cdn.example/a.ts'}")));
        // 1700000000 is 2023-11-14 22:13:20 UTC, 19:13 in São Paulo.
        assertEquals("http://xtream.example:8080/timeshift/ana/p%20w%2F1/60/2023-11-14:19-13/7.ts", repo.catchupUrl(live, 1_700_000_000L, 60));
    }

    @Test public void itemFieldsAndCategories() throws Exception {
        // category_id and category_ids are merged into one set, so 5 appears only once.
        Repository.Item live = item("live", "{stream_id:7,name:'Ação HD',stream_icon:'http://i/7.png',category_id:'5',category_ids:[5,9]}");
        assertEquals("7", live.id);
        // searchText is lowercased with its accents removed: "Ação HD" becomes "acao hd".
        assertEquals("acao hd", live.searchText);
        assertEquals("http://i/7.png", live.image);
        assertEquals(Set.of("5", "9"), live.categoryIds);
        // For series the id comes from series_id and the image from cover; a null category_id
        // leaves the set empty.
        Repository.Item series = item("series", "{series_id:301,name:'Cidade',cover:'http://i/c.png',category_id:null}");
        assertEquals("301", series.id);
        assertEquals("http://i/c.png", series.image);
        assertTrue(series.categoryIds.isEmpty());
        // For episodes the name comes from title, and info.movie_image comes before stream_icon;
        // with no extension given, it is mp4.
        Repository.Item episode = item("episode", "{id:'55',title:'Piloto',category_id:'21',stream_icon:'http://i/s.png',info:{movie_image:'http://i/e.png'}}");
        assertEquals("Piloto", episode.name);
        assertEquals("http://i/e.png", episode.image);
        assertEquals("mp4", episode.extension);
        Repository repo = new Repository(RuntimeEnvironment.getApplication());
        // adult goes by the names of the item's categories: live is in 9 as well, but an item only
        // in 5 is not adult.
        repo.categories.put("live", List.of(new Repository.Category("9", "Filmes Adultos"), new Repository.Category("5", "Esportes")));
        assertTrue(repo.adult(live));
        assertFalse(repo.adult(item("live", "{stream_id:8,category_id:'5'}")));
        // hidden_series holds category ids: the episode in 21 is hidden, and live, in 5 and 9, is
        // not.
        repo.prefs.edit().putStringSet("hidden_series", Set.of("21")).apply();
        assertTrue(repo.hidden(episode));
        assertFalse(repo.hidden(live));
        // decode returns the decoded text for an encoded value and returns plain text unchanged.
        assertEquals("Jornal Nacional", Repository.decode("Sm9ybmFsIE5hY2lvbmFs"));
        assertEquals("News", Repository.decode("News"));
    }

    @Test public void historyAndFavourites() throws Exception {
        Store db = new Store(RuntimeEnvironment.getApplication());
        Repository.Item movie = item("movie", "{stream_id:1}"), done = item("movie", "{stream_id:2}"), channel = item("live", "{stream_id:3}"), fresh = item("movie", "{stream_id:4}");
        // The items cover the cases: movie part way through, done at 95 % of 6,000,000 ms, channel
        // with duration -1, fresh at position 0, and the same movie again in session b.
        db.progress("a", movie, 60_000, 6_000_000);
        db.progress("a", done, 5_700_000, 6_000_000);
        db.progress("a", channel, 90_000, -1);
        db.progress("a", fresh, 0, 6_000_000);
        db.progress("b", movie, 1, 10);
        // With false, history returns every item of the session, the latest first.
        assertEquals(List.of("4", "3", "2", "1"), ids(db.history("a", null, false)));
        // With true, only 1 is left: not the nearly finished 2, not the live 3 with unknown
        // length, and not 4 at position zero.
        assertEquals(List.of("1"), ids(db.history("a", null, true)));
        assertEquals(60_000, db.history("a", "movie", true).get(0).position);
        assertEquals(List.of("3"), ids(db.history("a", "live", false)));
        // A finished item reports position 0, so it plays again from the start.
        assertEquals(0, db.position("a", done));
        db.progress("a", movie, 120_000, 6_000_000);
        // Saving progress again moves 1 back to the front.
        assertEquals(List.of("1", "4", "3", "2"), ids(db.history("a", null, false)));
        db.toggleFavorite("a", channel);
        assertTrue(db.favorite("a", channel));
        assertFalse(db.favorite("b", channel));
        assertEquals(Set.of("3"), db.favoriteIds("a", "live"));
        // clearCache leaves favourites in place.
        db.clearCache("a");
        assertTrue(db.favorite("a", channel));
        db.toggleFavorite("a", channel);
        assertFalse(db.favorite("a", channel));
        db.removeHistory("a", movie);
        // removeHistory drops one item, and clearHistory with a kind drops only that kind; with
        // null it empties the session, and session b keeps its entry.
        db.clearHistory("a", "live");
        assertEquals(List.of("4", "2"), ids(db.history("a", null, false)));
        db.clearHistory("a", null);
        assertTrue(db.history("a", null, false).isEmpty());
        assertEquals(1, db.history("b", null, false).size());
        db.close();
    }

    /**
     * Keeps the history order, so the asserts also check the sorting.
     */
    static List<String> ids(List<Repository.Item> items) {
        List<String> ids = new ArrayList<>();
        for (Repository.Item item : items) ids.add(item.id);
        return ids;
    }

    @Test public void m3uLists() throws Exception {
        M3uParser.Result list = M3uParser.parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://i/1.png\" group-title=\"Notícias, 24h\",Jornal\nhttp://s.example/live/1.ts\n"
                + "#EXTINF:-1 group-title=\"Filmes\",Velocidade\nhttp://s.example/movie/u/p/2.mp4\n"
                + "#EXTINF:-1 group-title=\"Séries\",Cidade S01E01\nhttp://s.example/series/u/p/3.mp4\n"
                + "#EXTINF:-1 group-title=\"Séries\",Cidade S02E01\nhttp://s.example/series/u/p/4.mp4\n"
                + "#EXTINF:-1,Sem grupo\nftp://s.example/5\nhttp://s.example/5.ts\n");
        // The kind comes from the URL path, and the ftp line of the last entry is skipped in
        // favour of the http line that follows it, so live holds 2.
        assertEquals(2, list.items.get("live").size());
        // The comma inside the quoted group-title does not split the entry; the name is taken
        // after the last comma outside quotes.
        assertEquals("Jornal", list.items.get("live").get(0).getString("name"));
        assertEquals("http://i/1.png", list.items.get("live").get(0).getString("stream_icon"));
        // With no tvg-logo, stream_icon is empty rather than missing, and with no group-title the
        // entry goes to "Sem categoria".
        assertEquals("", list.items.get("live").get(1).getString("stream_icon"));
        assertEquals("Sem categoria", list.categories.get("live").get(list.items.get("live").get(1).getString("category_id")));
        assertEquals(1, list.items.get("movie").size());
        // The two "Cidade" episodes become one series: the SxxEyy suffix is stripped, and the
        // episodes are keyed by season number.
        JSONObject series = list.items.get("series").get(0);
        assertEquals("Cidade", series.getString("name"));
        assertEquals(2, series.getJSONObject("episodes").length());
        assertEquals("http://s.example/series/u/p/4.mp4", series.getJSONObject("episodes").getJSONArray("2").getJSONObject(0).getString("direct_url"));
        // Text that is not a playlist, such as an HTML page, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> M3uParser.parse("<html>"));
    }
}
