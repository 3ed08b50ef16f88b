package com.talvilor.maxplayultra;

// TODO issue 6: skeleton.
final class SeriesHeroScreen {
    SeriesHeroScreen(MainActivity activity, Repository.Item series) { }
    void show() { throw new UnsupportedOperationException("TODO issue 6"); }
}
