package com.talvilor.maxplayultra;

import org.json.JSONObject;

// TODO issue 6: skeleton.
final class SeriesDetailsScreen {
    SeriesDetailsScreen(MainActivity activity, Repository.Item series) { }
    void show(JSONObject data) { throw new UnsupportedOperationException("TODO issue 6"); }
}
