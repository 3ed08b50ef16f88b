/*
 * Builds TV-styled widgets on top of MainActivity helpers: sizes go through activity.dp, buttons
 * get an optional tv icon and a Surface background, and focus turns any view into a focusable,
 * clickable target that grows slightly when focused. Surface and Icon are drawables. Surface
 * repaints itself from the view's drawable state, so one instance shows the rest, focused and
 * selected looks without listener code.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** TV look of the live browser, dialogs, account and settings: sizes in Viewport px, focus surfaces and tv icons. */
final class TvStyle {
    final MainActivity activity;

    TvStyle(MainActivity activity) { this.activity = activity; }

    int px(float value) { return activity.dp(value); }

    TextView text(String value, float size, int color) { return activity.text(value, size, color); }

    /** A focusable button with an optional RasterAssets.tv icon before the label. */
    Button button(String label, String icon, Runnable action) {
        // The button is a Viewport.Action, and its label is passed through activity.tr before
        // display.
        Button button = new Viewport.Action(activity);
        button.setText(activity.tr(label));
        button.setTextColor(UltraUI.WHITE);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setPadding(px(12), 0, px(12), 0);
        if (icon != null) {
            // setCompoundDrawables uses the drawable's own bounds, which Icon sets to a square of
            // the given size when it is built.
            button.setCompoundDrawables(new Icon(icon, px(20)), null, null, null);
            button.setCompoundDrawablePadding(px(8));
        }
        focus(button, false, px(10));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /** Gives the view a Surface that shows focus (gold) and selection (primary colour); accent keeps the border visible at rest. */
    static void focus(View view, boolean accent, int radius) {
        // Views without an id get a generated one, so every view passed through here has a usable
        // id.
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(new Surface(accent, radius, false));
        // From API 26 the platform can draw its own focus highlight; turning it off leaves Surface
        // as the only focus sign.
        if (Build.VERSION.SDK_INT >= 26) view.setDefaultFocusHighlightEnabled(false);
        // Focused views grow by 2% over 120 ms and return on losing focus; this replaces any focus
        // listener set earlier.
        view.setOnFocusChangeListener((v, focused) -> v.animate().scaleX(focused ? 1.02f : 1f).scaleY(focused ? 1.02f : 1f).setDuration(120).start());
    }

    /** Rounded dark panel; focused or pressed draws a gold border, selected or checked the primary colour. */
    static final class Surface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean accent, check;
        final float radius;

        Surface(boolean accent, float radius, boolean check) { this.accent = accent; this.radius = radius; this.check = check; }

        @Override public boolean isStateful() { return true; }
        /**
         * Being stateful makes the view forward its state, and invalidating here makes draw run
         * again with the new state.
         */
        @Override protected boolean onStateChange(int[] states) { invalidateSelf(); return true; }

        @Override public void draw(Canvas canvas) {
            boolean focused = false, selected = false;
            for (int state : getState()) {
                // Pressed counts as focused, so a press also gets the gold border; checked counts
                // as selected only when check is set.
                if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed) focused = true;
                if (state == android.R.attr.state_selected || check && state == android.R.attr.state_checked) selected = true;
            }
            RectF bounds = new RectF(getBounds());
            // The stroke is centred on the path, so insetting by 1.5 px keeps strokes up to 3 px
            // wide inside the bounds.
            bounds.inset(1.5f, 1.5f);
            paint.setStyle(Paint.Style.FILL);
            // Focused wins over selected and selected over rest; the rest fill is slightly
            // translucent.
            paint.setColor(focused ? 0xff153a6b : selected ? 0xff10304f : 0xe60a1628);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(focused ? 3f : 1.5f);
            paint.setColor(focused ? UltraUI.GOLD : selected ? UltraUI.GREEN : accent ? 0xff3a6fb0 : 0xff1e3a65);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** A RasterAssets.tv icon as a square drawable of the given size. */
    static final class Icon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String name;

        /**
         * Bounds are fixed at construction, so the icon can go straight into setCompoundDrawables.
         */
        Icon(String name, int size) { this.name = name; setBounds(0, 0, size, size); }

        /**
         * The bitmap is looked up by name from RasterAssets on every draw.
         */
        @Override public void draw(Canvas canvas) { RasterAssets.draw(canvas, RasterAssets.tv(name), new RectF(getBounds()), paint); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
