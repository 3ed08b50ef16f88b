/*
 * Holds the login state, the catalogs in memory and all network access. A session is a SHA-256 of
 * the server and user or of the M3U address; use switches it and clears every catalog, and load
 * publishes only while its session is still current. Xtream logins try each panel server through
 * player_api.php. sync then loads categories and streams per kind from the Store cache or the
 * server, and publish swaps in unmodifiable lists and records the adult category ids. Access is
 * kept encrypted in preferences through Vault, and playUrl and catchupUrl build stream addresses
 * from the saved server, user and password.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The account and its catalog: the panel (config, servers, remote activation, trial), the Xtream
 * Codes login on the panel's servers or an M3U list, the catalogs per kind ("live", "movie",
 * "series"; an episode is an Item of kind "episode") and the URLs to play them.
 */
final class Repository {
    interface Status { void update(String text); }
    static final String PANEL = "https://panel.example/";
    static final String[] KINDS = {"live", "movie", "series"};
    /** A cached catalog is reused for a day; with auto refresh on, one older than an hour is renewed when its screen opens. */
    static final long STALE = TimeUnit.DAYS.toMillis(1), REFRESH = TimeUnit.HOURS.toMillis(1);
    final Context context;
    final SharedPreferences prefs;
    /**
     * Four daemon threads for background work; being daemons, they do not keep the process alive.
     */
    final ExecutorService io = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "repo-io"); t.setDaemon(true); return t; });
    /**
     * Connecting gives up after 10 seconds and a read after 30.
     */
    final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    final Store db;
    /**
     * volatile, so values written on a worker thread are seen by other threads.
     */
    volatile JSONObject config = new JSONObject(), account = new JSONObject();
    volatile JSONArray servers = new JSONArray();
    volatile String session = "", username = "", server = "", m3u = "";
    volatile boolean remoteSession;
    volatile int remoteRevision;
    volatile String password = "", timezone = "";
    final Map<String, List<Item>> catalogs = new ConcurrentHashMap<>();
    final Map<String, List<Category>> categories = new ConcurrentHashMap<>();
    /** When each loaded kind was fetched from the server (epoch ms). */
    private final Map<String, Long> fetched = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, touched only inside the synchronized index and use.
     */
    private final Map<String, CatalogIndex> indexes = new HashMap<>();

    Repository(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("maxplay", Context.MODE_PRIVATE);
        db = new Store(context);
    }

    /** Reads the saved login or M3U list; false when none is saved or it can no longer be decrypted. */
    boolean restore() {
        String saved = prefs.getString("credentials", "");
        if (saved.isEmpty()) return false;
        try {
            // Any failure here, such as a saved value that no longer decrypts or is not JSON, goes
            // to the catch and forgets the saved access.
            JSONObject access = new JSONObject(new Vault(context).decrypt(saved));
            server = access.optString("server"); username = access.optString("username"); password = access.optString("password");
            m3u = access.optString("m3u"); remoteSession = access.optBoolean("remote"); remoteRevision = access.optInt("revision");
            // The session id is built as login and loadM3u build it, so the cache stored under it
            // is found again.
            use(m3u.isEmpty() ? hash(server + "|" + username) : hash("m3u|" + m3u));
            return true;
        } catch (Exception error) {
            prefs.edit().remove("credentials").apply();
            return false;
        }
    }

    /** Keeps the panel's config.php "data": colours, logo, background, notice, support and the servers list. */
    void loadPanel() throws Exception {
        // A missing "data" object throws before servers or config change.
        JSONObject data = panel("config.php").getJSONObject("data");
        JSONArray list = data.optJSONArray("servers");
        // Missing servers become an empty array, and login then fails with its "Nenhum servidor"
        // message.
        servers = list == null ? new JSONArray() : list;
        config = data;
    }

    JSONObject panel(String path) throws Exception { return new JSONObject(get(PANEL + path)); }

    /** The panel's answer for this device: {"active":false} or active with revision, username and password. */
    JSONObject remoteActivation() throws Exception { return panel("activation.php?device=" + segment(friendlyDeviceId())); }

    void startRemote(JSONObject data, Status status) throws Exception {
        login(data.optString("username"), data.optString("password"), false, status);
        remoteSession = true;
        remoteRevision = data.optInt("revision");
        // Credentials are stored only after remoteSession and remoteRevision are set, so the
        // stored record carries them; login itself was told not to save.
        saveCredentials(true);
        sync(false, status);
    }

    void startTrial(Status status) throws Exception {
        JSONObject trial = panel("trial.php?device=" + segment(friendlyDeviceId()));
        // The panel's error text becomes the exception message.
        if (trial.has("error")) throw new IOException(trial.optString("error"));
        login(trial.getString("username"), trial.getString("password"), true, status);
        sync(false, status);
    }

    /**
     * Tries the panel's servers in order until one accepts the account. When none does, the
     * account error a server gave is thrown (one for support first), else the last failure.
     */
    void login(String user, String pass, boolean save, Status status) throws Exception {
        status.update("Verificando usuário e senha...");
        String problem = null;
        Exception failure = new IOException("Nenhum servidor disponível no painel.");
        // A snapshot of servers, so a loadPanel running meanwhile cannot change the list during
        // the loop.
        JSONArray list = servers;
        for (int i = 0; i < list.length(); i++) {
            try {
                String base = Rules.normalizeServer(list.getJSONObject(i).optString("url"));
                JSONObject answer = new JSONObject(get(base + "/player_api.php?username=" + segment(user) + "&password=" + segment(pass)));
                JSONObject info = answer.optJSONObject("user_info");
                // Missing user_info counts as a wrong login; otherwise Rules.accountError decides,
                // and null means the account is usable.
                String error = info == null ? "Usuário ou senha inválidos." : Rules.accountError(info, System.currentTimeMillis() / 1000);
                if (error == null) {
                    JSONObject about = answer.optJSONObject("server_info");
                    // Fields change only after a server accepts, so failed attempts leave the
                    // previous login in place.
                    server = base; username = user; password = pass; account = info; m3u = "";
                    remoteSession = false; remoteRevision = 0;
                    timezone = about == null ? "" : about.optString("timezone");
                    use(hash(base + "|" + user));
                    saveCredentials(save);
                    return;
                }
                // The first account error is kept unless a later one needs support: errors A then
                // B, where only B needs support, leave B; if neither needs support, A stays.
                if (problem == null || NetworkErrors.needsSupport(error)) problem = error;
            } catch (Exception error) {
                failure = error;
            }
        }
        // An account error wins over a network failure, even when the failure came later.
        if (problem != null) throw new IOException(problem);
        throw failure;
    }

    void resumeLogin(Status status) throws Exception { login(username, password, true, status); }

    /**
     * Loads the categories and streams of each kind, from the session's cache when it is under a
     * day old and not forced; an M3U list is read again only when forced or not loaded.
     */
    void sync(boolean force, Status status) throws Exception {
        if (!m3u.isEmpty()) {
            // An M3U list has no per-kind cache: it is parsed again in full when forced, or kept
            // when already in memory.
            if (force || catalogs.isEmpty()) loadM3u(m3u, false);
            return;
        }
        for (String kind : KINDS) {
            status.update(kind.equals("live") ? "Carregando canais..." : kind.equals("movie") ? "Carregando filmes..." : "Carregando séries...");
            load(kind, force);
        }
        status.update("Conteúdo atualizado.");
    }

    /** With auto refresh on, reloads an Xtream catalog fetched over an hour ago; true when it did. */
    boolean refreshKind(String kind) throws Exception {
        Long at = fetched.get(kind);
        if (!m3u.isEmpty() || session.isEmpty() || !prefs.getBoolean("auto_refresh", true)
                || at != null && at > System.currentTimeMillis() - REFRESH) return false;
        load(kind, true);
        return true;
    }

    private void load(String kind, boolean force) throws Exception {
        // The session is captured so that a logout or switch during the fetch is noticed before
        // publishing.
        String owner = session;
        long now = System.currentTimeMillis(), saved = db.cachedAt(owner, kind);
        List<JSONObject> names, streams;
        if (!force && saved > now - STALE) {
            // Nothing to do when the catalog in memory came from this same cache write.
            if (catalogs.containsKey(kind) && Long.valueOf(saved).equals(fetched.get(kind))) return;
            names = db.cached(owner, kind + "/categories");
            streams = db.cached(owner, kind);
        } else {
            // Xtream names movies "vod", so movies call get_vod_categories and get_vod_streams,
            // while series streams come from get_series.
            String type = kind.equals("movie") ? "vod" : kind;
            // array turns any answer that is not a JSON array, such as an error object, into an
            // empty list.
            JSONArray c = array(xtream("get_" + type + "_categories")), s = array(xtream(kind.equals("series") ? "get_series" : "get_" + type + "_streams"));
            // saved = now records this fetch time both in the cache and for publish.
            db.cache(owner, kind, c, s, saved = now);
            names = objects(c);
            streams = objects(s);
        }
        List<Category> list = new ArrayList<>();
        for (JSONObject json : names) list.add(new Category(SeriesDetailsData.first(json, "category_id"), SeriesDetailsData.first(json, "category_name")));
        List<Item> items = new ArrayList<>();
        for (JSONObject json : streams) items.add(new Item(kind, json));
        // Results for a session that is no longer current are dropped, although the cache write
        // above was already made under the old owner.
        if (owner.equals(session)) publish(kind, list, items, saved);
    }

    private void publish(String kind, List<Category> list, List<Item> items, long at) {
        categories.put(kind, Collections.unmodifiableList(list));
        catalogs.put(kind, Collections.unmodifiableList(items));
        fetched.put(kind, at);
        // The ids of adult categories, read by the kids filter.
        Set<String> adult = new HashSet<>();
        // Every loaded kind is scanned, not only this one, so the stored set covers all catalogs
        // in memory.
        for (List<Category> group : categories.values()) for (Category category : group) if (Rules.adult(category.name)) adult.add(category.id);
        prefs.edit().putStringSet("adult_categories", adult).apply();
    }

    /** Loads an M3U list; save makes it the access in place of any Xtream login (saveCredentials stores it). */
    void loadM3u(String url, boolean save) throws Exception {
        String address = url.trim();
        // HttpUrl.parse returns null for anything that is not an http or https URL, so such input
        // is rejected before any request.
        if (HttpUrl.parse(address) == null) throw new IllegalArgumentException("Endereço da lista M3U inválido.");
        M3uParser.Result list = M3uParser.parse(get(address));
        if (save) {
            // Without save, the access and account stay as they were; the list is still loaded
            // below under its own session.
            m3u = address; server = ""; username = ""; password = ""; account = new JSONObject();
            remoteSession = false; remoteRevision = 0;
        }
        use(hash("m3u|" + address));
        for (String kind : KINDS) {
            List<Category> names = new ArrayList<>();
            // Each kind's map from M3uParser gives category id to name.
            for (Map.Entry<String, String> entry : list.categories.get(kind).entrySet()) names.add(new Category(entry.getKey(), entry.getValue()));
            List<Item> items = new ArrayList<>();
            for (JSONObject json : list.items.get(kind)) items.add(new Item(kind, json));
            // Each kind is published with the current time; refreshKind never reloads an M3U list.
            publish(kind, names, items, System.currentTimeMillis());
        }
    }

    /** Stores the current login or M3U list encrypted with Vault; false forgets it. */
    void saveCredentials(boolean save) throws Exception {
        if (!save) { prefs.edit().remove("credentials").apply(); return; }
        JSONObject access = new JSONObject().put("server", server).put("username", username).put("password", password)
                .put("m3u", m3u).put("remote", remoteSession).put("revision", remoteRevision);
        prefs.edit().putString("credentials", new Vault(context).encrypt(access.toString())).apply();
    }

    void logout() {
        prefs.edit().remove("credentials").apply();
        server = ""; username = ""; password = ""; m3u = ""; account = new JSONObject();
        remoteSession = false; remoteRevision = 0;
        // An empty session clears the catalogs in memory.
        use("");
    }

    /** Switches the session; the catalogs in memory belong to one session. */
    private synchronized void use(String next) {
        // The same session keeps the loaded catalogs; a new one drops them together with fetch
        // times and indexes, so data from the previous session is not mixed in.
        if (next.equals(session)) return;
        session = next;
        catalogs.clear(); categories.clear(); fetched.clear(); indexes.clear();
    }

    /** Eight letters and digits (no look-alikes) made once per install, e.g. "K7QP-2MXA". */
    synchronized String friendlyDeviceId() {
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            // 32 symbols, with I, O, 0 and 1 left out.
            String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            SecureRandom random = new SecureRandom();
            StringBuilder value = new StringBuilder();
            // The hyphen goes before the fifth symbol (i == 4), making a nine-character id.
            for (int i = 0; i < 8; i++) value.append(i == 4 ? "-" : "").append(letters.charAt(random.nextInt(letters.length())));
            id = value.toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** get_vod_info or get_series_info; an M3U series carries its own episodes, other M3U items have no details. */
    JSONObject detail(Item item) throws Exception {
        // An M3U series item already holds its episodes, so details are built from it without a
        // request.
        if (item.json.has("episodes")) return new JSONObject().put("info", item.json).put("episodes", item.json.getJSONObject("episodes"));
        if (!m3u.isEmpty()) return new JSONObject();
        Object answer = xtream(item.kind.equals("series") ? "get_series_info&series_id=" + segment(item.id) : "get_vod_info&vod_id=" + segment(item.id));
        return answer instanceof JSONObject ? (JSONObject) answer : new JSONObject();
    }

    /** The short EPG (from now on) or the full table of the channel; empty for an M3U list. */
    JSONArray epg(Item item, boolean full) throws Exception {
        if (!m3u.isEmpty()) return new JSONArray();
        // The short EPG asks for 4 entries; the full table has no limit.
        Object answer = xtream((full ? "get_simple_data_table" : "get_short_epg") + "&stream_id=" + segment(item.id) + (full ? "" : "&limit=4"));
        JSONArray listings = answer instanceof JSONObject ? ((JSONObject) answer).optJSONArray("epg_listings") : null;
        // Any answer other than an object holding epg_listings yields an empty array.
        return listings == null ? new JSONArray() : listings;
    }

    /** The archive of a programme: start in epoch seconds, written in the server's time zone. */
    String catchupUrl(Item item, long start, int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        // Without a server zone, the device's zone is used.
        if (!timezone.isEmpty()) format.setTimeZone(TimeZone.getTimeZone(timezone));
        return server + "/timeshift/" + segment(username) + "/" + segment(password) + "/" + minutes + "/"
                + format.format(new Date(start * 1000)) + "/" + segment(item.id) + ".ts";
    }

    /** direct_url (M3U, catch-up) first; else live in the live_format setting, movies and episodes with their extension. */
    String playUrl(Item item) {
        String direct = item.json.optString("direct_url");
        if (!direct.isEmpty()) return direct;
        // Episodes play from the "series" path; live streams take the live_format setting as
        // extension, "ts" by default.
        String path = item.kind.equals("episode") ? "series" : item.kind;
        return server + "/" + path + "/" + segment(username) + "/" + segment(password) + "/" + segment(item.id) + "."
                + (item.kind.equals("live") ? prefs.getString("live_format", "ts") : item.extension);
    }

    /** In a category hidden in the settings ("hidden_" + kind; episodes follow their series). */
    boolean hidden(Item item) {
        // Episodes read the series setting through group, and any one shared id hides the item.
        return !Collections.disjoint(item.categoryIds, prefs.getStringSet("hidden_" + group(item.kind), Collections.emptySet()));
    }

    /** In a category whose name is adult (Rules.adult). */
    boolean adult(Item item) {
        for (Category category : categories.getOrDefault(group(item.kind), Collections.emptyList())) {
            if (item.categoryIds.contains(category.id) && Rules.adult(category.name)) return true;
        }
        return false;
    }

    /** One CatalogIndex per loaded catalog, rebuilt when the catalog is replaced. */
    synchronized CatalogIndex index(String kind) {
        List<Item> items = catalogs.getOrDefault(kind, Collections.emptyList());
        CatalogIndex index = indexes.get(kind);
        // Compared by identity: publish always stores a new list, so a replaced catalog gets a new
        // index.
        if (index == null || index.source != items) {
            index = new CatalogIndex(items, categories.getOrDefault(kind, Collections.emptyList()));
            indexes.put(kind, index);
        }
        return index;
    }

    private static String group(String kind) { return kind.equals("episode") ? "series" : kind; }

    private Object xtream(String action) throws Exception {
        return new JSONTokener(get(server + "/player_api.php?username=" + segment(username) + "&password=" + segment(password) + "&action=" + action)).nextValue();
    }

    /** Reads a URL; a dropped connection is read once more (NetworkErrors.retryRead), HTTP errors are not. */
    String get(String url) throws IOException {
        // The loop runs at most twice: the second pass has retried set, after which any
        // IOException is thrown.
        for (boolean retried = false; ; retried = true) {
            Call call = http.newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                // This IOException also passes through the catch below, where
                // NetworkErrors.retryRead decides whether it is read again.
                if (!response.isSuccessful()) throw new IOException("O servidor respondeu HTTP " + response.code() + ".");
                return response.body().string();
            } catch (IOException error) {
                if (retried || !NetworkErrors.retryRead(error, call.isCanceled(), Thread.currentThread().isInterrupted())) throw error;
            }
        }
    }

    private static JSONArray array(Object value) { return value instanceof JSONArray ? (JSONArray) value : new JSONArray(); }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        // Entries that are not objects are skipped.
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        return list;
    }

    /** SHA-256 in hex (64 characters). */
    static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 32 digest bytes becomes two lower-case hex digits, giving 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Base64 text (as such servers send EPG titles) decoded; text that is not base64 of UTF-8 comes back as it is. */
    static String decode(String text) {
        if (text == null) return "";
        String compact = text.replaceAll("\\s", "");
        // Only text that, without whitespace, is a multiple of 4 long and made of base64 symbols
        // is tried; "Jornal" has 6 characters and comes back unchanged.
        if (compact.isEmpty() || compact.length() % 4 != 0 || !compact.matches("[A-Za-z0-9+/]+={0,2}")) return text;
        try {
            // The strict UTF-8 decoder throws on invalid bytes instead of replacing them, and the
            // catch then returns the text unchanged.
            String value = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(compact, Base64.DEFAULT))).toString();
            // A control character other than newline, carriage return or tab is taken as a sign
            // the bytes were not text, so the original is kept.
            return value.codePoints().anyMatch(c -> Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') ? text : value;
        } catch (Exception error) {
            return text;
        }
    }

    /** The text URL-encoded for a path segment or query value (spaces as %20). */
    static String segment(String text) {
        // URLEncoder writes spaces as "+", so they are turned into %20: "a b" gives "a%20b".
        try { return URLEncoder.encode(text, "UTF-8").replace("+", "%20"); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    static final class Item {
        final String kind, id, name, image, category, searchText, extension;
        final JSONObject json;
        /** category_id plus the category_ids list. */
        final Set<String> categoryIds = new HashSet<>();
        /** Filled from the history (milliseconds). */
        long position, duration;

        Item(String kind, JSONObject json) {
            this.kind = kind;
            this.json = json;
            // Series use series_id, episodes id, and everything else stream_id.
            id = SeriesDetailsData.first(json, kind.equals("series") ? "series_id" : kind.equals("episode") ? "id" : "stream_id");
            name = kind.equals("episode") ? SeriesDetailsData.first(json, "title", "name") : SeriesDetailsData.first(json, "name", "title");
            String picture = SeriesDetailsData.first(json.optJSONObject("info"), "movie_image");
            // info.movie_image takes precedence over stream_icon, cover and the top-level
            // movie_image.
            image = picture.isEmpty() ? SeriesDetailsData.first(json, "stream_icon", "cover", "movie_image") : picture;
            category = SeriesDetailsData.first(json, "category_id");
            if (!category.isEmpty()) categoryIds.add(category);
            JSONArray ids = json.optJSONArray("category_ids");
            // JSON nulls in category_ids are skipped, and the set absorbs duplicates of
            // category_id.
            for (int i = 0; ids != null && i < ids.length(); i++) if (!ids.isNull(i)) categoryIds.add(ids.optString(i));
            searchText = Rules.fold(name);
            extension = Rules.mediaExtension(json.opt("container_extension"));
        }
    }

    static final class Category {
        final String id, name;
        Category(String id, String name) { this.id = id; this.name = name; }
    }
}
