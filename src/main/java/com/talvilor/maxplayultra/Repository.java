package com.talvilor.maxplayultra;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

// TODO issue 3: skeleton with the members the callers use.
final class Repository {
    interface Status { void update(String text); }
    JSONObject config = new JSONObject(), account = new JSONObject();
    JSONArray servers = new JSONArray();
    SharedPreferences prefs;
    ExecutorService io;
    OkHttpClient http;
    Store db;
    String session = "", username = "", server = "", m3u = "";
    boolean remoteSession;
    int remoteRevision;
    final Map<String, List<Item>> catalogs = new HashMap<>();
    final Map<String, List<Category>> categories = new HashMap<>();

    boolean restore() { throw new UnsupportedOperationException("TODO issue 3"); }
    void loadPanel() throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    JSONObject panel(String path) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    JSONObject remoteActivation() throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void startRemote(JSONObject data, Status status) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void startTrial(Status status) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void login(String user, String pass, boolean save, Status status) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void resumeLogin(Status status) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void sync(boolean force, Status status) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void loadM3u(String url, boolean save) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void saveCredentials(boolean save) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    void logout() { throw new UnsupportedOperationException("TODO issue 3"); }
    String friendlyDeviceId() { throw new UnsupportedOperationException("TODO issue 3"); }
    JSONObject detail(Item item) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    JSONArray epg(Item item, boolean full) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    String catchupUrl(Item item, long start, int minutes) { throw new UnsupportedOperationException("TODO issue 3"); }
    String playUrl(Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    boolean hidden(Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    boolean adult(Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    CatalogIndex index(String kind) { throw new UnsupportedOperationException("TODO issue 3"); }
    boolean refreshKind(String kind) throws Exception { throw new UnsupportedOperationException("TODO issue 3"); }
    static String hash(String text) { throw new UnsupportedOperationException("TODO issue 3"); }
    static String decode(String text) { throw new UnsupportedOperationException("TODO issue 3"); }
    static String segment(String text) { throw new UnsupportedOperationException("TODO issue 3"); }

    static final class Item {
        final String kind, id, name, image, category, searchText, extension;
        final JSONObject json;
        final Set<String> categoryIds = new java.util.HashSet<>();
        long position, duration;
        Item(String kind, JSONObject json) { this.kind = kind; this.json = json; id = name = image = category = searchText = extension = ""; }
    }

    static final class Category {
        final String id, name;
        Category(String id, String name) { this.id = id; this.name = name; }
    }
}
