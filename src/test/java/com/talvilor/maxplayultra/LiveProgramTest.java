/*
 * Checks LiveProgram, which reads an EPG array and finds the programme on air at a given second,
 * the one after it, a progress figure and a time range. program() builds entries shaped as the
 * server sends them: a Base64 UTF-8 title and optional timestamps of any JSON type, so tests can
 * feed strings, junk or gaps. declaredQuality reads a quality tag from a channel name.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveProgramTest {
    static final long T = 1_700_000_000L; // 2023-11-14 22:13:20 UTC

    static JSONObject program(String title, Object start, Object stop) throws Exception {
        // The title is Base64 of its UTF-8 bytes, so an accented title such as Manhã only comes
        // back intact if LiveProgram decodes both layers.
        JSONObject json = new JSONObject().put("title", Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)));
        if (start != null) json.put("start_timestamp", start);
        if (stop != null) json.put("stop_timestamp", stop);
        return json;
    }

    /** Listings out of order: the on-air one includes its start and excludes its stop; next is the earliest later start. */
    @Test public void currentAndNextAtBoundaries() throws Exception {
        // Entries are out of time order, and Ontem ends exactly at T, so at T it is already off
        // air.
        JSONArray epg = new JSONArray().put(program("Tarde", T + 3600, T + 7200)).put(program("Noite", T + 7200, T + 9000))
                .put(program("Manhã", T, T + 3600)).put(program("Ontem", T - 3600, T));
        LiveProgram start = new LiveProgram(epg, T);
        assertTrue(start.available());
        assertEquals("Manhã", start.title());
        assertEquals("Tarde", start.nextTitle());
        assertEquals(0, start.progress());
        LiveProgram stop = new LiveProgram(epg, T + 3600);
        assertEquals("Tarde", stop.title());
        assertEquals("Noite", stop.nextTitle());
        // One second before Noite's stop it is still on air, and nothing starts after it.
        LiveProgram last = new LiveProgram(epg, T + 8999);
        assertEquals("Noite", last.title());
        assertEquals(LiveProgram.NONE, last.nextTitle());
    }

    /** Xtream sends timestamps as strings; end_timestamp stands in for a missing stop; a missing start makes no programme. */
    @Test public void stringAndMissingTimestamps() throws Exception {
        JSONObject ended = program("Jornal", String.valueOf(T), null).put("end_timestamp", String.valueOf(T + 1000));
        // Sem horário has no start and is dropped, Filme has unreadable times, and the JSON null
        // entry is skipped without error.
        JSONArray epg = new JSONArray().put(program("Sem horário", null, T + 5000)).put(ended).put(program("Filme", "x", "y")).put(JSONObject.NULL);
        LiveProgram program = new LiveProgram(epg, T + 250);
        assertTrue(program.available());
        assertEquals("Jornal", program.title());
        // 250 seconds into a 1000-second programme gives 250, so progress is in thousandths.
        assertEquals(250, program.progress());
        assertEquals(LiveProgram.NONE, program.nextTitle());
        // timestamp returns 0 for text that is not a number.
        assertEquals(0, LiveProgram.timestamp(new JSONObject().put("start_timestamp", "abc"), "start_timestamp"));
    }

    @Test public void nothingOnAir() throws Exception {
        // A null array, an empty one, and one holding only a future listing all mean nothing on
        // air: empty time and zero progress.
        for (JSONArray epg : new JSONArray[]{null, new JSONArray(), new JSONArray().put(program("Depois", T + 60, T + 120))}) {
            LiveProgram program = new LiveProgram(epg, T);
            assertFalse(program.available());
            assertEquals(LiveProgram.NONE, program.title());
            assertEquals("", program.time());
            assertEquals(0, program.progress());
        }
        // Even with nothing on air, nextTitle still finds the future listing.
        assertEquals("Depois", new LiveProgram(new JSONArray().put(program("Depois", T + 60, T + 120)), T).nextTitle());
    }

    @Test public void progressAndTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is forced to UTC so time() formats predictably, and restored in finally
        // so other tests keep the host zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LiveProgram program = new LiveProgram(new JSONArray().put(program("Show", T - 1800, T + 1800)), T + 1799);
            // The show runs T-1800 to T+1800; at T+1799 it is 3599 of 3600 seconds in, 999.7
            // thousandths, truncated to 999.
            assertEquals(999, program.progress());
            assertEquals("21:43–22:43", program.time());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test public void declaredQuality() {
        // Tags count as whole words, bracketed or not and in any case, and 1080p maps to FHD; HDTV
        // is not a tag, so the result is empty.
        assertEquals("FHD", LiveProgram.declaredQuality("Globo FHD"));
        assertEquals("HD", LiveProgram.declaredQuality("ESPN [HD]"));
        assertEquals("4K", LiveProgram.declaredQuality("Canal uhd"));
        assertEquals("FHD", LiveProgram.declaredQuality("Cine 1080p"));
        assertEquals("", LiveProgram.declaredQuality("HDTV Shopping"));
    }
}
