package com.talvilor.maxplayultra;

import org.json.JSONArray;
import org.json.JSONObject;

// TODO issue 5: skeleton with the members the callers use.
final class LiveProgram {
    LiveProgram(JSONArray epg, long nowSeconds) { }
    String time() { throw new UnsupportedOperationException("TODO issue 5"); }
    boolean available() { throw new UnsupportedOperationException("TODO issue 5"); }
    String title() { throw new UnsupportedOperationException("TODO issue 5"); }
    String nextTitle() { throw new UnsupportedOperationException("TODO issue 5"); }
    int progress() { throw new UnsupportedOperationException("TODO issue 5"); }
    static long timestamp(JSONObject json, String key) { throw new UnsupportedOperationException("TODO issue 5"); }
    static String clock(long seconds) { throw new UnsupportedOperationException("TODO issue 5"); }
    static String declaredQuality(String name) { throw new UnsupportedOperationException("TODO issue 5"); }
}
