/*
 * Unit tests for SportsData's helpers: status text to Phase, day and time text to a kickoff
 * instant, feed parsing with duplicate merging, the featured-game choice, tab and competition
 * filtering, and matching channel names against Repository.Item lists. Fixtures are built by
 * game(), which fills the feed's Portuguese field names with strings, and parsed by games()
 * against one fixed DOWNLOAD instant. Because of that, relative words such as hoje resolve to the
 * same date on any machine and in any default time zone.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportsDataTest {
    /** 09/03/2025 22:00 in São Paulo, already 10/03 in UTC. */
    static final long DOWNLOAD = ZonedDateTime.of(2025, 3, 9, 22, 0, 0, 0, SportsData.ZONE).toInstant().toEpochMilli();

    /**
     * Expected values are built in SportsData.ZONE, the zone the code under test reads dates in,
     * so both sides share one wall clock.
     */
    static long at(int month, int day, int hour, int minute) {
        return ZonedDateTime.of(2025, month, day, hour, minute, 0, 0, SportsData.ZONE).toInstant().toEpochMilli();
    }

    /**
     * A home name starting with Z puts the game in Copa and every other name in Liga; the
     * competition checks in the filter test depend on this split.
     */
    static JSONObject game(String home, String away, String date, String time, String status, String score1, String score2) throws JSONException {
        return new JSONObject().put("competicao", home.startsWith("Z") ? "Copa" : "Liga").put("time1", home).put("time2", away)
                .put("data_jogo", date).put("horario", time).put("status", status).put("placar_time1", score1).put("placar_time2", score2);
    }

    /**
     * Joins the fixtures into one JSON array string, as the feed delivers it; with no arguments it
     * parses an empty array.
     */
    static List<SportsData.Game> games(JSONObject... list) throws JSONException {
        return SportsData.parse(new JSONArray(Arrays.asList(list)).toString(), DOWNLOAD);
    }

    static List<String> homes(List<SportsData.Game> list) {
        List<String> names = new ArrayList<>();
        for (SportsData.Game g : list) names.add(g.home);
        return names;
    }

    /**
     * "Encerrado aos 93'" carries a minute mark yet must read as FINISHED, so finished wording
     * wins over live wording. Blank text counts as UPCOMING, and only unrecognised text such as
     * Adiado falls to OTHER.
     */
    @Test public void phaseTellsFinishedBeforeLiveAndUnknownApart() {
        for (String s : new String[]{"Encerrado aos 93'", "Fim de jogo", "FT", "Final", "Full time"}) assertEquals(s, SportsData.Phase.FINISHED, SportsData.phase(s));
        for (String s : new String[]{"35'", "2º tempo 70'", "45 min", "Intervalo", "HT", "Ao vivo", "2 tempo", "Prorrogação", "Pênaltis"}) assertEquals(s, SportsData.Phase.LIVE, SportsData.phase(s));
        for (String s : new String[]{"", "  ", "Agendado", "Não iniciado", "NS"}) assertEquals(s, SportsData.Phase.UPCOMING, SportsData.phase(s));
        assertEquals(SportsData.Phase.OTHER, SportsData.phase("Adiado"));
    }

    /**
     * Day words are matched in any case and are counted from the São Paulo date of DOWNLOAD, 9
     * March. So amanhã 9:30 gives 10 March 09:30, and a dd/MM date takes its year, 2025, from that
     * date.
     */
    @Test public void kickoffResolvesDatesAgainstTheDownloadDayInSaoPaulo() {
        assertEquals(at(3, 9, 21, 5), SportsData.kickoff("Hoje", "21:05", DOWNLOAD));
        assertEquals(at(3, 10, 9, 30), SportsData.kickoff("amanhã", "9:30", DOWNLOAD));
        assertEquals(at(3, 8, 16, 0), SportsData.kickoff("ontem", "16:00", DOWNLOAD));
        assertEquals(at(3, 11, 16, 0), SportsData.kickoff("11/03", "16:00", DOWNLOAD));
        assertEquals(at(3, 11, 16, 0), SportsData.kickoff("11/03/2025", "16:00", DOWNLOAD));
        assertEquals(at(3, 11, 16, 0), SportsData.kickoff("2025-03-11", "16:00", DOWNLOAD));
        // A time such as 21h05 or an empty time, a yyyy/MM/dd date or a weekday name all give
        // Long.MAX_VALUE. Such games then sort after every dated game, as the filter test shows.
        for (String[] bad : new String[][]{{"hoje", "21h05"}, {"hoje", ""}, {"2025/03/11", "16:00"}, {"sábado", "16:00"}})
            assertEquals(bad[0] + " " + bad[1], Long.MAX_VALUE, SportsData.kickoff(bad[0], bad[1], DOWNLOAD));
    }

    @Test public void parseSkipsBrokenEntriesAndMergesDuplicates() throws JSONException {
        // C has no away team and is dropped. The second A–B entry is the same game named by 09/03
        // instead of hoje, so it stays in A's first place but brings its Intervalo 1–0 data.
        List<SportsData.Game> today = games(game("A", "B", "hoje", "16:00", "", "", ""), game("C", "", "hoje", "17:00", "", "", ""),
                game("D", "E", "hoje", "18:00", "35'", "2", "1"), game("A", "B", "09/03", "16:00", "Intervalo", "1", "0"),
                game("F", "G", "hoje", "19:00", "", "-", "0"));
        assertEquals(Arrays.asList("A", "D", "F"), homes(today));
        assertEquals("the same game by day name and dd/MM keeps the first place with the later data", "1 - 0", today.get(0).versus());
        // F has no status and a "-" score, and shows VS rather than a score.
        assertEquals("VS", today.get(2).versus());
        assertEquals(at(3, 9, 16, 0), today.get(0).kickoff);
        assertTrue(games().isEmpty());
        // A broken entry among valid ones is skipped, but a feed whose only entry is broken throws
        // instead of giving an empty list.
        assertThrows(JSONException.class, () -> games(game("A", "", "hoje", "16:00", "", "", "")));
        List<SportsData.Game> tomorrow = games(game("H", "I", "amanhã", "16:00", "", "", ""), game("D", "E", "09/03/2025", "18:00", "", "", ""));
        // The result takes tomorrow's order, then appends the games from today that tomorrow
        // lacks. So D, present in both lists, keeps tomorrow's second place but today's live 2–1
        // score.
        List<SportsData.Game> merged = SportsData.merge(today, tomorrow);
        assertEquals(Arrays.asList("H", "D", "A", "F"), homes(merged));
        assertEquals("today's data wins", "2 - 1", merged.get(1).versus());
    }

    /**
     * With the clock at 17:00 the order is: live games first, with the earlier kickoff ahead
     * (Early at 16:00 before Live at 16:50); then games still to start, nearest first (Soon at
     * 18:00, then Later at 20:00). Next comes Late, whose 16:30 kickoff has passed with no live
     * status, and finally the finished game. An emptied list gives null.
     */
    @Test public void featuredPrefersLiveThenComingThenLateThenEnded() throws JSONException {
        long now = at(3, 9, 17, 0);
        List<SportsData.Game> list = new ArrayList<>(games(game("Ended", "X", "hoje", "12:00", "Encerrado", "1", "1"),
                game("Late", "X", "hoje", "16:30", "", "", ""), game("Later", "X", "hoje", "20:00", "", "", ""),
                game("Soon", "X", "hoje", "18:00", "Agendado", "", ""), game("Live", "X", "hoje", "16:50", "10'", "0", "0"),
                game("Early", "X", "hoje", "16:00", "35'", "0", "0")));
        String[] order = {"Early", "Live", "Soon", "Later", "Late", "Ended"};
        for (String expected : order) {
            SportsData.Game best = SportsData.featured(list, now);
            assertEquals(expected, best.home);
            list.remove(best);
        }
        assertNull(SportsData.featured(list, now));
    }

    /**
     * filter reads no clock, so Coming stays upcoming although its 11:00 kickoff lies before
     * DOWNLOAD. The two undated games share Long.MAX_VALUE, come last and keep their feed order.
     */
    @Test public void filterKeepsTabAndCompetitionSortedByKickoff() throws JSONException {
        List<SportsData.Game> list = games(game("Undated", "X", "sábado", "16:00", "", "", ""), game("Z-Live", "X", "hoje", "18:00", "20'", "1", "0"),
                game("Ended", "X", "hoje", "12:00", "Encerrado", "2", "0"), game("Scored", "X", "hoje", "13:00", "Adiado", "0", "1"),
                game("Coming", "X", "hoje", "11:00", "", "", ""), game("Undated2", "X", "?", "?", "", "", ""));
        assertEquals(Arrays.asList("Coming", "Ended", "Scored", "Z-Live", "Undated", "Undated2"), homes(SportsData.filter(list, "all", "")));
        assertEquals(Arrays.asList("Z-Live"), homes(SportsData.filter(list, "live", "")));
        assertEquals(Arrays.asList("Coming", "Undated", "Undated2"), homes(SportsData.filter(list, "upcoming", "")));
        // results keeps the live game, the finished one and the postponed Scored game with its 0–1
        // score; finished keeps only the Encerrado game.
        assertEquals(Arrays.asList("Ended", "Scored", "Z-Live"), homes(SportsData.filter(list, "results", "")));
        assertEquals(Arrays.asList("Ended"), homes(SportsData.filter(list, "finished", "")));
        // The competition argument narrows any tab; only Z-Live is in Copa, so finished with Copa
        // is empty.
        assertEquals(Arrays.asList("Z-Live"), homes(SportsData.filter(list, "all", "Copa")));
        assertTrue(SportsData.filter(list, "finished", "Copa").isEmpty());
    }

    static Repository.Item channel(int id, String name) throws JSONException {
        return new Repository.Item("live", new JSONObject().put("stream_id", id).put("name", name).put("stream_type", "live"));
    }

    static List<String> names(List<Repository.Item> items) {
        List<String> names = new ArrayList<>();
        for (Repository.Item item : items) names.add(item.name);
        return names;
    }

    /**
     * The cases show the matching rules. Names compare across case and spacing ("SPORTV 2 H.265",
     * "Canal GE TV" for GETV). Disney+ reaches Disney Plus. A channel number keeps its own
     * channel: ESPN 2 and SPORTV 2 never answer ESPN 1 or Sport TV 1. A name with no counterpart
     * gives an empty list.
     */
    @Test public void channelAliasesMatchWithExactNameFirst() throws JSONException {
        List<Repository.Item> live = Arrays.asList(channel(1, "SporTV FHD"), channel(2, "BR: SporTV HD"), channel(3, "SPORTV 2 H.265"),
                channel(4, "ESPN 2"), channel(5, "ESPN HD"), channel(6, "ESPN"), channel(7, "Premiere FHD"), channel(8, "Disney Plus HD"),
                channel(9, "Canal GE TV"), channel(10, "SporTV"));
        // The exact name comes first, then the other matches in list order.
        assertEquals(Arrays.asList("SporTV", "SporTV FHD", "BR: SporTV HD"), names(SportsData.match("SporTV", live)));
        // With no exact name, plain list order holds, so the bare SporTV comes last.
        assertEquals(Arrays.asList("SporTV FHD", "BR: SporTV HD", "SporTV"), names(SportsData.match("Sport TV 1", live)));
        assertEquals(Arrays.asList("SPORTV 2 H.265"), names(SportsData.match("Sport TV 2", live)));
        assertEquals(Arrays.asList("ESPN HD", "ESPN"), names(SportsData.match("ESPN HD", live)));
        assertEquals(Arrays.asList("ESPN HD", "ESPN"), names(SportsData.match("ESPN 1", live)));
        assertEquals(Arrays.asList("Premiere FHD"), names(SportsData.match("Premiere Clubes", live)));
        assertEquals(Arrays.asList("Disney Plus HD"), names(SportsData.match("Disney+", live)));
        assertEquals(Arrays.asList("Canal GE TV"), names(SportsData.match("GETV", live)));
        assertTrue(SportsData.match("Amazon Prime Video", live).isEmpty());
    }
}
