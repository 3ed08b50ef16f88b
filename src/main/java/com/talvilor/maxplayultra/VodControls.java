package com.talvilor.maxplayultra;

import android.view.KeyEvent;

// TODO issue 5: skeleton with the members the callers use.
final class VodControls {
    VodControls(MainActivity activity) { }
    void dispose() { }
    boolean back() { return false; }
    boolean key(KeyEvent event) { return false; }
    void update() { }
    void tracks(int type) { throw new UnsupportedOperationException("TODO issue 5"); }
}
