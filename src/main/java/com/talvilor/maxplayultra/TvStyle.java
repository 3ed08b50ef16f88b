package com.talvilor.maxplayultra;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

// TODO issue 4: skeleton with the members the callers use.
final class TvStyle {
    TvStyle(Activity activity) { }
    int px(float value) { throw new UnsupportedOperationException("TODO issue 4"); }
    TextView text(String value, float size, int color) { throw new UnsupportedOperationException("TODO issue 4"); }
    Button button(String label, String icon, Runnable action) { throw new UnsupportedOperationException("TODO issue 4"); }
    static void focus(View view, boolean compact, int radius) { throw new UnsupportedOperationException("TODO issue 4"); }
    static final class Surface extends Drawable {
        Surface(boolean input, int radius, boolean check) { }
        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return -3; }
    }
    static final class Icon extends Drawable {
        Icon(String name, int size) { }
        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return -3; }
    }
}
