/*
 * Holds the shared theme colours and custom-drawn widgets for a focus-driven UI. configure
 * overwrites the mutable palette from a settings JSON; Surface copies its colour when built, so
 * configure must run first for that colour to follow the settings. focus turns any view into a
 * focusable card whose Surface background redraws on focus or press. Category draws a glowing ring
 * and clips its square content to a circle, Crown draws a fixed gold icon, and Brand shows a logo
 * loaded from a URL with a bundled drawable as fallback.
 */
package com.talvilor.maxplayultra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

final class FusionStyle {
    /**
     * This fixed constant is unaffected by configure, unlike GOLD.
     */
    static final int SUBSCRIPTION_GOLD = 0xffffd765;
    static int CYAN = 0xff00d8ff, BLUE = 0xff168bff, NAVY = 0xff030d20, WHITE = 0xfff4f7ff, MUTED = 0xffb7c5df, GOLD = 0xffffd765;
    static void configure(JSONObject settings) {
        CYAN = color(settings, "primary_color", 0xff00d8ff);
        BLUE = color(settings, "secondary_color", 0xff168bff);
        // The fallback is CYAN after it was just reassigned, so a missing focus_color follows
        // primary_color.
        GOLD = color(settings, "focus_color", CYAN);
    }
    private static int color(JSONObject settings, String key, int fallback) {
        // A null settings object, a blank value or an unparsable value all return the fallback.
        String value = settings == null ? "" : settings.optString(key, "").trim();
        if (value.isEmpty()) return fallback;
        try {
            // Color.parseColor takes #RRGGBB, #AARRGGBB or a named colour, and throws
            // IllegalArgumentException otherwise.
            return Color.parseColor(value);
        } catch (IllegalArgumentException error) {
            return fallback;
        }
    }
    static void focus(View view, int color, float radius) {
        // A newly generated id replaces any id the view already had.
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setBackground(new Surface(color, radius, false));
        // The platform focus highlight is turned off on API 26+ so only the Surface shows focus.
        if (Build.VERSION.SDK_INT >= 26) view.setDefaultFocusHighlightEnabled(false);
        view.setOnFocusChangeListener((v, focused) -> {
            // A focused view grows by 1.8% over 120 ms and returns to normal size when it loses
            // focus.
            v.animate().scaleX(focused ? 1.018f : 1f).scaleY(focused ? 1.018f : 1f).setDuration(120).start();
            v.invalidate();
        });
    }
    static final class Surface extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int color; final float radius; final boolean borderOnly; final boolean primary;
        /**
         * borderOnly skips the gradient fill; primary draws with the focused fill and a
         * three-layer glow even when not focused.
         */
        Surface(int color, float radius, boolean borderOnly, boolean primary) { this.color = color; this.radius = radius; this.borderOnly = borderOnly; this.primary = primary; }
        Surface(int color, float radius, boolean borderOnly) { this(color, radius, borderOnly, false); }
        /**
         * Being stateful makes the view pass focus and press changes in, and onStateChange redraws
         * on each one.
         */
        @Override public boolean isStateful() { return true; }
        @Override protected boolean onStateChange(int[] states) { invalidateSelf(); return true; }
        @Override public void draw(Canvas canvas) {
            boolean focused = false;
            // Pressed is drawn the same as focused.
            for (int state : getState()) if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed) focused = true;
            RectF bounds = new RectF(getBounds());
            // Stroke widths scale with the corner radius, with a floor of 0.7. A radius of 22
            // gives 1; a radius of 11 gives 0.7, not 0.5.
            float pixel = Math.max(.7f, radius / 22f);
            bounds.inset(pixel, pixel);
            p.setStyle(Paint.Style.FILL);
            if (!borderOnly) {
                p.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                        focused || primary ? new int[]{0xff104782, 0xff051a42} : new int[]{0xeb09192e, 0xef020919},
                        null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(bounds, radius, radius, p);
                p.setShader(null);
            }
            p.setStyle(Paint.Style.STROKE);
            // Outer glow layers first, the solid 1-layer border last.
            for (int layer = focused ? 4 : borderOnly || primary ? 3 : 1; layer >= 1; layer--) {
                p.setStrokeWidth((layer == 1 ? 1.7f : 2.4f * layer) * pixel);
                p.setColor(color);
                p.setAlpha(layer == 1 ? (focused || primary ? 255 : 200) : focused ? 24 : 16);
                canvas.drawRoundRect(bounds, radius, radius, p);
            }
            // The paint is reused on each draw, so alpha and style are reset.
            p.setAlpha(255);
            p.setStyle(Paint.Style.FILL);
        }
        /**
         * Alpha and colour filters set on the drawable are ignored.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    static final class Category extends FrameLayout {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int color; final FrameLayout content;
        /**
         * content starts at 0×0 and is sized in onSizeChanged.
         */
        Category(Context context, int color) { super(context); this.color = color; setWillNotDraw(false); setClipChildren(false); setClipToPadding(false); content = new FrameLayout(context); addView(content, new LayoutParams(0, 0, Gravity.CENTER)); }
        /**
         * content becomes a centred square of the shorter side; a 200×160 frame gets a 160×160
         * child.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); LayoutParams lp = (LayoutParams) content.getLayoutParams(); lp.width = lp.height = Math.min(w, h); content.setLayoutParams(lp); }
        @Override protected void dispatchDraw(Canvas canvas) {
            // The ring radius is 44.5% of the shorter side, so 160 gives 71.2.
            float r = Math.min(getWidth(), getHeight()) * .445f, cx = getWidth() / 2f, cy = getHeight() / 2f;
            p.setStyle(Paint.Style.STROKE);
            for (int layer = 5; layer >= 1; layer--) {
                p.setColor(color); p.setAlpha(layer == 1 ? 255 : (isFocused() ? 35 : 22));
                // Stroke widths are fractions of r, so the ring looks the same at any size; focus
                // thickens the solid ring and brightens the glow.
                p.setStrokeWidth((layer == 1 ? (isFocused() ? .028f : .021f) : .025f * layer) * r);
                canvas.drawCircle(cx, cy, r, p);
            }
            p.setAlpha(255); p.setStyle(Paint.Style.FILL);
            // Children are drawn after the ring and clipped to a circle 2 px inside it; save and
            // restoreToCount undo the clip.
            int saved = canvas.save(); Path clip = new Path(); clip.addCircle(cx, cy, r - 2f, Path.Direction.CW); canvas.clipPath(clip); super.dispatchDraw(canvas); canvas.restoreToCount(saved);
        }
    }
    static final class Crown extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Crown(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            // Drawing uses a 60×60 design grid stretched to the view, so a non-square view
            // distorts the crown.
            canvas.save(); canvas.scale(getWidth() / 60f, getHeight() / 60f); p.setColor(SUBSCRIPTION_GOLD);
            Path path = new Path(); path.moveTo(8,20); path.lineTo(19,30); path.lineTo(30,10); path.lineTo(41,30); path.lineTo(52,20); path.lineTo(46,44); path.lineTo(14,44); path.close();
            canvas.drawPath(path, p);
            canvas.drawRoundRect(new RectF(14,48,46,52), 2, 2, p);
            for (float[] t : new float[][]{{8,18},{30,8},{52,18}}) canvas.drawCircle(t[0], t[1], 3, p); canvas.restore();
        }
    }
    static class Brand extends ImageView {
        Paint p;
        Brand(Context context) {
            super(context);
            setScaleType(ScaleType.FIT_CENTER);
            setImageResource(R.drawable.maxplay_logo);
            // The timestamp makes each new Brand request a different URL, so Glide does not reuse
            // an earlier cached result.
            String logoUrl = "https://panel.example/assets/app-logo.png?v=" + System.currentTimeMillis();
            // The context must be an Activity, or the cast throws. The bundled logo shows while
            // loading and if the load fails.
            Glide.with((Activity) context).load(logoUrl).placeholder(R.drawable.maxplay_logo).error(R.drawable.maxplay_logo).into(this);
        }
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); }
    }
}
