package com.talvilor.maxplayultra;

// TODO issue 7: skeleton.
final class SportsScreen {
    SportsScreen(MainActivity activity) { }
    void show() { throw new UnsupportedOperationException("TODO issue 7"); }
}
