package com.talvilor.maxplayultra;

// TODO issue 4: skeleton.
final class HomeShortcuts {
    static void favorites(MainActivity activity) { throw new UnsupportedOperationException("TODO issue 4"); }
    static void kids(MainActivity activity) { throw new UnsupportedOperationException("TODO issue 4"); }
}
