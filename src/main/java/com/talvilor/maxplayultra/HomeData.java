package com.talvilor.maxplayultra;

import org.json.JSONObject;

// TODO issue 4: skeleton with the members the callers use.
final class HomeData {
    static String plot(JSONObject json) { throw new UnsupportedOperationException("TODO issue 4"); }
    static String value(JSONObject json, String key) { throw new UnsupportedOperationException("TODO issue 4"); }
    static String backdrop(JSONObject json) { throw new UnsupportedOperationException("TODO issue 4"); }
    static String status(JSONObject account, boolean m3u, long nowSeconds) { throw new UnsupportedOperationException("TODO issue 4"); }
    static String expiry(JSONObject account) { throw new UnsupportedOperationException("TODO issue 4"); }
    static String supportStatus(JSONObject account, boolean m3u, long nowSeconds, String error) { throw new UnsupportedOperationException("TODO issue 4"); }
    static boolean kids(String name) { throw new UnsupportedOperationException("TODO issue 4"); }
    static boolean kids(JSONObject json, String categoryName) { throw new UnsupportedOperationException("TODO issue 4"); }
}
