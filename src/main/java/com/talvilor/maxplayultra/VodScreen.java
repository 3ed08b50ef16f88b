package com.talvilor.maxplayultra;

// TODO issue 6: skeleton.
final class VodScreen {
    VodScreen(MainActivity activity, String kind, boolean anime) { }
    void show() { throw new UnsupportedOperationException("TODO issue 6"); }
}
