/*
 * Checks the rules behind the home screen, using only Robolectric's application context. HomeData
 * turns account and item JSON into labels, LocaleText maps Portuguese labels to other languages,
 * and WeatherData parses and classifies weather readings. The WeatherStore tests give the store a
 * same-thread executor and the fetch method below. That fake records every URL it is asked for and
 * answers canned JSON, so the size of asked shows what went to the network and what came from
 * SharedPreferences. JUnit makes a new instance for each test, so asked and ipFails start empty
 * and false every time.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the home screen: HomeData, WeatherData and WeatherStore, LocaleText. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /**
     * org.json's tokener accepts unquoted keys and single-quoted strings, which lets the tests
     * write compact JSON literals.
     */
    static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    @Test public void subscriptionStatusExpiryAndSupportStatus() throws Exception {
        // One fixed instant in seconds: exp_date 1900000000 lies after it and 1700000000 before
        // it, so one account is active and the other expired.
        long now = 1_800_000_000L;
        // With the second argument true and an empty account object, the label is the M3U-list
        // one, not the missing-status one.
        assertEquals("LISTA M3U", HomeData.status(new JSONObject(), true, now));
        // exp_date arrives as a string here and as a number on the next line, and both are
        // compared with now. The same Active status reads as expired once exp_date has passed.
        assertEquals("ASSINATURA ATIVA", HomeData.status(json("{status:'Active',exp_date:'1900000000'}"), false, now));
        assertEquals("ASSINATURA VENCIDA", HomeData.status(json("{status:'Active',exp_date:1700000000}"), false, now));
        assertEquals("ASSINATURA VENCIDA", HomeData.status(json("{status:'Expired'}"), false, now));
        assertEquals("CONTA DESATIVADA", HomeData.status(json("{status:'Disabled'}"), false, now));
        assertEquals("CONTA BLOQUEADA", HomeData.status(json("{status:'Banned'}"), false, now));
        assertEquals("STATUS NÃO INFORMADO", HomeData.status(new JSONObject(), false, now));
        // expiry formats exp_date seconds as day/month/year; a JSON null and the string "0" both
        // give the not-informed text.
        assertEquals("17/03/2030", HomeData.expiry(json("{exp_date:'1900000000'}")));
        assertEquals("Não informado", HomeData.expiry(json("{exp_date:null}")));
        assertEquals("Não informado", HomeData.expiry(json("{exp_date:'0'}")));
        // With an empty fourth argument the account's own status label comes back. With an empty
        // account, the given message is returned cut to its first sentence.
        assertEquals("ASSINATURA ATIVA", HomeData.supportStatus(json("{status:'Active'}"), false, now, ""));
        assertEquals("Assinatura vencida", HomeData.supportStatus(new JSONObject(), false, now, "Assinatura vencida. Entre em contato com o suporte."));
    }

    @Test public void detailsPlotValueAndBackdrop() throws Exception {
        // A plot holding only a space counts as blank, so description is used instead.
        assertEquals("Sinopse", HomeData.plot(json("{plot:' ',description:'Sinopse'}")));
        // A JSON null yields an empty string rather than the word null; a number yields its text.
        assertEquals("", HomeData.value(json("{rating:null}"), "rating"));
        assertEquals("7.5", HomeData.value(json("{rating:7.5}"), "rating"));
        // backdrop_path may be an array or a string; from an array the first non-empty entry wins,
        // and an empty array gives an empty string.
        assertEquals("http://b/2.jpg", HomeData.backdrop(json("{backdrop_path:['', 'http://b/2.jpg']}")));
        assertEquals("http://b/1.jpg", HomeData.backdrop(json("{backdrop_path:'http://b/1.jpg'}")));
        assertEquals("", HomeData.backdrop(json("{backdrop_path:[]}")));
    }

    @Test public void kidsRule() throws Exception {
        // The category-name form matches words such as Infantil, also inside a " | " path like
        // "Filmes | Desenhos". "Kids XXX" is rejected even though it contains Kids.
        assertTrue(HomeData.kids("Infantil"));
        assertTrue(HomeData.kids("Filmes | Desenhos"));
        assertFalse(HomeData.kids("Ação"));
        assertFalse(HomeData.kids("Kids XXX"));
        // The item form looks at the genre text or at info.genre_ids. Animação mixed with Ação
        // under Animes, and Família under Adultos, both fail.
        assertTrue(HomeData.kids(json("{genre:'Animação, Família'}"), "Filmes"));
        assertTrue(HomeData.kids(json("{info:{genre_ids:[16,10762]}}"), "Séries"));
        assertFalse(HomeData.kids(json("{genre:'Animação, Ação'}"), "Animes"));
        assertFalse(HomeData.kids(json("{genre:'Família'}"), "Adultos"));
    }

    @Test public void localeText() {
        // "pt" returns the label unchanged, an unlisted code such as "fr" gets the English text,
        // and a label with no entry comes back as given.
        assertEquals("CHANNELS", LocaleText.translate("CANAIS", "en"));
        assertEquals("CANALES", LocaleText.translate("CANAIS", "es"));
        assertEquals("CANAIS", LocaleText.translate("CANAIS", "pt"));
        assertEquals("12-hour clock", LocaleText.translate("Relógio de 12 horas", "fr"));
        assertEquals("Sem tradução", LocaleText.translate("Sem tradução", "en"));
    }

    @Test public void weatherDataValidationAndIcons() throws Exception {
        // read returns null instead of throwing for empty text, a blank city, or an out-of-range
        // temperature (71 is rejected, while 20 is kept elsewhere).
        assertNull(WeatherData.read(""));
        assertNull(WeatherData.read("{city:' ',query:'',temperature:20,code:0,day:true,saved:1}"));
        assertNull(WeatherData.read("{city:'Rio',query:'',temperature:71,code:0,day:true,saved:1}"));
        // Round trip: current builds the data from the current block, json() serialises it and
        // read parses it back. is_day 2 is not taken as day, so the icon is the moon, and saved 5
        // survives the trip.
        WeatherData night = WeatherData.read(WeatherData.current("Rio", "", json("{temperature_2m:21.5,weather_code:0,is_day:2}"), 5).json().toString());
        assertEquals("moon", night.icon());
        assertEquals("Céu limpo", night.condition());
        assertEquals(5, night.saved);
        assertEquals("sun", WeatherData.current("Rio", "", json("{temperature_2m:21,weather_code:1,is_day:1}"), 0).icon());
        // Each row holds a weather code, its expected icon and its expected condition; 42 falls
        // outside every group and gets the fallback pair.
        String[][] codes = {{"2", "cloud", "Poucas nuvens"}, {"3", "cloud", "Nublado"}, {"48", "fog", "Neblina"}, {"63", "rain", "Chuva"},
                {"81", "rain", "Chuva"}, {"86", "snow", "Neve"}, {"96", "storm", "Tempestade"}, {"42", "unknown", "Clima atual"}};
        for (String[] c : codes) {
            WeatherData data = new WeatherData("Rio", "", 20, Integer.parseInt(c[0]), true, 0);
            // The code is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], data.icon());
            assertEquals(c[0], c[2], data.condition());
        }
    }

    /** Runs submitted work at once, so refresh has finished when it returns. */
    static final ExecutorService NOW = new AbstractExecutorService() {
        // Runs the task on the caller's thread. AbstractExecutorService builds submit on execute,
        // so submitted work also finishes before the call returns. The lifecycle methods below do
        // nothing; ExecutorService only requires them to exist.
        @Override public void execute(Runnable task) { task.run(); }
        @Override public void shutdown() { }
        @Override public List<Runnable> shutdownNow() { return new ArrayList<>(); }
        @Override public boolean isShutdown() { return false; }
        @Override public boolean isTerminated() { return false; }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    };

    /**
     * Every URL handed to fetch, in order; the tests count it to tell network fetches from cache
     * hits.
     */
    final List<String> asked = new ArrayList<>();
    /**
     * When true, the IP lookup throws IOException as if offline.
     */
    boolean ipFails;

    /**
     * The IP lookup answers São Paulo at -23.5,-46.6, or throws when ipFails is set. A geocoding
     * search whose name starts with Rio returns Rio de Janeiro, and any other search returns no
     * results field. Any other URL must be a forecast and gets 24.4° with code 3.
     */
    String fetch(String url) throws Exception {
        asked.add(url);
        if (url.startsWith("https://ipapi.co/")) {
            if (ipFails) throw new IOException("offline");
            return "{city:'São Paulo',latitude:-23.5,longitude:-46.6}";
        }
        if (url.startsWith("https://geocoding-api.open-meteo.com/v1/search?name=Rio"))
            return "{results:[{name:'Rio de Janeiro',latitude:-22.9,longitude:-43.2}]}";
        if (url.startsWith("https://geocoding-api.open-meteo.com/")) return "{generationtime_ms:0.2}";
        // Asserting the forecast URL here makes a store that builds the wrong query fail inside
        // fetch, before any data is parsed.
        assertTrue(url, url.startsWith("https://api.open-meteo.com/v1/forecast?latitude="));
        assertTrue(url, url.endsWith("&current=temperature_2m,weather_code,is_day&timezone=auto"));
        return "{current:{temperature_2m:24.4,weather_code:3,is_day:1}}";
    }

    @Test public void weatherStoreLocatesByIpAndKeepsDataForTwentyFiveMinutes() throws Exception {
        // Each test uses its own preferences name, so this cache and the empty one in the failure
        // test never share data.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("weather-cache", 0);
        int[] changed = {0};
        WeatherStore store = new WeatherStore(prefs, NOW, this::fetch);
        // Empty query with no cache: one IP lookup and one forecast make two URLs, and the
        // listener runs once.
        store.refresh("", () -> changed[0]++);
        assertEquals(2, asked.size());
        assertEquals("São Paulo", store.visible("").city);
        assertEquals(1, changed[0]);
        // A new store reads the cache, and fresh data is not fetched again.
        WeatherStore restarted = new WeatherStore(prefs, NOW, this::fetch);
        assertEquals(24.4, restarted.visible("").temperature, 0.01);
        restarted.refresh("", () -> changed[0]++);
        // Still two URLs: the restarted store found fresh data in the cache and fetched nothing.
        assertEquals(2, asked.size());
        // 26 minutes old: fetched again, from the stored location when IP location fails.
        prefs.edit().putString("weather_v2", new WeatherData("São Paulo", "", 10, 0, false, System.currentTimeMillis() - 26 * 60_000).json().toString()).commit();
        ipFails = true;
        WeatherStore stale = new WeatherStore(prefs, NOW, this::fetch);
        stale.refresh("", () -> changed[0]++);
        // Two more URLs: the failed IP lookup and then a forecast. The forecast at index 3 uses
        // the coordinates from the first run's lookup.
        assertEquals(4, asked.size());
        assertTrue(asked.get(3), asked.get(3).contains("latitude=-23.5&longitude=-46.6"));
        assertFalse(stale.failed);
        assertEquals(24.4, stale.visible("").temperature, 0.01);
    }

    @Test public void weatherStoreFailureWaitsFiveMinutesAndQueriesMatchTheirCity() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("weather-empty", 0);
        ipFails = true;
        int[] changed = {0};
        WeatherStore store = new WeatherStore(prefs, NOW, this::fetch);
        // IP lookup fails and there is no cache: failed is set, nothing is visible, and the
        // listener is still called once.
        store.refresh("", () -> changed[0]++);
        assertTrue(store.failed);
        assertNull(store.visible(""));
        assertEquals(1, changed[0]);
        // A refresh straight after a failure asks nothing, so asked stays at 1 because of the
        // five-minute wait.
        store.refresh("", () -> changed[0]++);
        assertEquals(1, asked.size());
        // A query naming a city the geocoder does not know gets a reply without results, so failed
        // stays true.
        store.refresh("Cidade Nenhuma", () -> changed[0]++);
        assertTrue(store.failed);
        store.refresh("Rio de Janeiro", () -> changed[0]++);
        assertFalse(store.failed);
        // visible matches the query against the city ignoring case, returns null for any other
        // city, and with an empty query returns the latest data.
        assertEquals("Rio de Janeiro", store.visible("rio de janeiro").city);
        assertNull(store.visible("Curitiba"));
        assertEquals("Rio de Janeiro", store.visible("").city);
    }
}
