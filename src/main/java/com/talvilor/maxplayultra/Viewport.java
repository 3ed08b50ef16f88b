/*
 * Scales layout sizes and text from a virtual 853×480 canvas to the real screen. It also supplies
 * TextView, Button and EditText subclasses whose setTextSize takes those virtual units.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** 480p TV baseline: 853×480 (16:9); scale from smallest axis ratio. */
final class Viewport {
    static final int SECONDARY_COLUMNS = 5;
    static final int POSTER_COLUMNS = 7;
    static final int POSTER_ROWS = 2;

    /** TV virtual px (853@480p -> device) using smallest axis scale. */
    static float scale(Context context) {
        // On 1920×1080 both ratios are 2.25. On 1280×800 sx is 1.5 and sy is about 1.67, so 1.5 is
        // used and content fits both axes without distortion.
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        float sx = m.widthPixels / 853.3333f;
        float sy = m.heightPixels / 480.0f;
        return Math.min(sx, sy);
    }

    static int px(Context context, float dp) {
        // Rounds to the nearest pixel and never returns less than 1, so px(10) at scale 2.25 gives
        // 23 and px(0) gives 1.
        return Math.max(1, Math.round(scale(context) * dp));
    }

    /**
     * setTextSize treats its argument as virtual units and converts them to raw pixels by scale
     * instead of sp, so the system font size setting does not apply. Set text passes through
     * PngSymbols.apply.
     */
    static class Text extends TextView {
        Text(Context context) { super(context); }
        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(PngSymbols.apply(text), type);
        }
        @Override
        public void setTextSize(float sp) {
            super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, scale(getContext()) * sp);
        }
    }

    static class Action extends Button {
        Action(Context context) { super(context); }
        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(PngSymbols.apply(text), type);
        }
        @Override
        public void setTextSize(float sp) {
            super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, scale(getContext()) * sp);
        }
    }

    /**
     * Sizes text the same way as Text, but typed text is not passed through PngSymbols.
     */
    static class Field extends EditText {
        Field(Context context) { super(context); }
        @Override
        public void setTextSize(float sp) {
            super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, scale(getContext()) * sp);
        }
    }
}
