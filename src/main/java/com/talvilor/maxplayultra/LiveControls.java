package com.talvilor.maxplayultra;

import android.view.KeyEvent;

// TODO issue 5: skeleton with the members the callers use.
final class LiveControls {
    LiveControls(MainActivity activity) { }
    void dispose() { }
    boolean back() { return false; }
    boolean key(KeyEvent event) { return false; }
    void render(LiveProgram program) { }
    void manage(UltraDialog dialog) { }
    static void tracks(MainActivity activity, int type, MainActivity.Done<UltraDialog> opened) { throw new UnsupportedOperationException("TODO issue 5"); }
}
