/*
 * Holds the theme colours and small helpers that build dark, focusable text, buttons and
 * custom-drawn views. GREEN and GOLD start as FusionStyle.CYAN and are replaced by configure from
 * the settings JSON. Colours are read when a view draws or changes focus, so views pick up the
 * configured values from then on. focus gives a view an id, a boxed background and a focus
 * animation, and linkRow then uses those ids to wire left and right focus. The View subclasses
 * draw raster assets from RasterAssets in onDraw.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class UltraUI {
    static final int BLACK = FusionStyle.NAVY;
    static int GREEN = FusionStyle.CYAN;
    static final int WHITE = FusionStyle.WHITE;
    static final int MUTED = FusionStyle.MUTED;
    static int GOLD = FusionStyle.CYAN;

    /**
     * GREEN falls back to CYAN and GOLD to FusionStyle.GOLD when the setting is missing, listed in
     * themeColor or unparseable.
     */
    static void configure(org.json.JSONObject settings) {
        FusionStyle.configure(settings);
        GREEN = themeColor(settings, "primary_color", FusionStyle.CYAN);
        GOLD = themeColor(settings, "focus_color", FusionStyle.GOLD);
    }

    /**
     * Returns fallback for an empty value or one of six listed hex strings, compared
     * case-insensitively so "#FFCA69" matches. Otherwise it returns the parsed colour, so
     * "#ff0000" gives opaque red. A string such as "red-ish" throws inside parseColor and also
     * falls back.
     */
    static int themeColor(org.json.JSONObject settings, String key, int fallback) {
        String value = settings.optString(key, "");
        if (value.isEmpty() || java.util.Arrays.asList("#54e5ac", "#55e6ac", "#17c98d",
                "#ffca69", "#d9ac52", "#e9bf70").contains(value.toLowerCase(java.util.Locale.ROOT)))
            return fallback;
        try {
            return android.graphics.Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    static int dp(Context context, float value) {
        return Viewport.px(context, value);
    }

    /**
     * The stroke is one pixel whatever the density, and the radius is in pixels.
     */
    static GradientDrawable box(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, stroke);
        return drawable;
    }

    /**
     * Assigns a fresh view id, which linkRow needs for its nextFocus links. While the view is
     * focused it swaps to a lighter fill with a GOLD border, 8-unit elevation and a 2.5% scale-up.
     */
    static void focus(View view) {
        view.setId(View.generateViewId());
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(box(0xdd091222, 0xff1e3a65, dp(view.getContext(), 8)));
        view.setOnFocusChangeListener((target, hasFocus) -> {
            target.setBackground(box(hasFocus ? 0xff1c2d48 : 0xdd091222,
                    hasFocus ? UltraUI.GOLD : 0xff1e3a65, dp(target.getContext(), 8)));
            target.setElevation(dp(target.getContext(), hasFocus ? 8 : 0));
            target.animate().scaleX(hasFocus ? 1.025f : 1).scaleY(hasFocus ? 1.025f : 1)
                    .setDuration(130).start();
        });
    }

    static TextView text(Context context, String value, float sp, int color) {
        TextView text = new Viewport.Text(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        return text;
    }

    /**
     * Viewport.Action scales the text size and passes the text through PngSymbols, and focus()
     * gives the button an id.
     */
    static Button button(Context context, String label, Runnable click) {
        Button button = new Viewport.Action(context);
        button.setText(label);
        button.setTextColor(WHITE);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        focus(button);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Left from the first view and right from the last point back to themselves, so focus stays in
     * the row. For [a, b, c], a goes left to a and c goes right to c. Each view needs an id
     * beforehand, which focus provides.
     */
    static void linkRow(View... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setNextFocusLeftId(views[Math.max(0, i - 1)].getId());
            views[i].setNextFocusRightId(views[Math.min(views.length - 1, i + 1)].getId());
        }
    }

    static class Background extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap bitmap;

        Background(Context context) {
            super(context);
            bitmap = RasterAssets.bitmap(R.drawable.fusion_background);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // BLACK fills first, so only the colour shows if the bitmap did not load. Otherwise
            // the bitmap is stretched over the whole view, ignoring its aspect ratio.
            canvas.drawColor(BLACK);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, new android.graphics.Rect(
                        0, 0, getWidth(), getHeight()), paint);
            }
        }
    }

    static class Brand extends FusionStyle.Brand {
        Brand(Context context) {
            super(context);
        }

    }

    static class Crown extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Crown(Context context) {
            super(context);
            // Purely decorative, so accessibility services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RasterAssets.draw(canvas, R.drawable.ic_crown, new RectF(0, 0,
                    getWidth(), getHeight()), paint);
        }
    }

    static class NavIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int icon;

        NavIcon(Context context, int icon, String label) {
            super(context);
            this.icon = icon;
            setId(View.generateViewId());
            setFocusable(true);
            setClickable(true);
            setContentDescription(label);
            // Redraws on focus change because onDraw picks the focused variant of the icon.
            setOnFocusChangeListener((view, hasFocus) -> invalidate());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws a centred square with a side of min(width, height), so in a 100×60 view the
            // icon is 60 wide at left 20, top 0.
            float size = Math.min(getWidth(), getHeight());
            float left = (getWidth() - size) / 2f;
            float top = (getHeight() - size) / 2f;
            RasterAssets.draw(canvas, RasterAssets.nav(icon, isFocused()), new RectF(
                    left, top, left + size, top + size), paint);
        }
    }

    static class HomeCard extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap art;
        final int icon;
        final String label;

        HomeCard(Context context, int art, String label) {
            super(context);
            this.art = RasterAssets.bitmap(RasterAssets.home(art));
            icon = art;
            this.label = label;
            setContentDescription(label);
            setId(View.generateViewId());
            setFocusable(true);
            setClickable(true);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The focus highlight setting exists only from API 26; turning it off leaves the
            // card's own border and scale as the focus cue.
            if (android.os.Build.VERSION.SDK_INT >= 26) setDefaultFocusHighlightEnabled(false);
            setOnFocusChangeListener((view, hasFocus) -> {
                animate().scaleX(hasFocus ? 1.035f : 1)
                        .scaleY(hasFocus ? 1.035f : 1).setDuration(150).start();
                invalidate();
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws in layers with one shared Paint, so style, shader and colour are reset between
            // steps. The order is a dark rounded base, artwork clipped to the frame, a black
            // gradient over the lower 55%, then border, icon, label and accent bar.
            float width = getWidth();
            float height = getHeight();
            float inset = dp(getContext(), 5);
            float corner = dp(getContext(), 12);
            RectF frame = new RectF(inset, inset, width - inset, height - inset);
            boolean focused = isFocused();
            paint.setShader(null);
            paint.setColor(UltraUI.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(frame, corner, corner, paint);
            paint.clearShadowLayer();
            int save = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(frame, corner, corner, Path.Direction.CW);
            // The clip keeps art and gradient inside the rounded corners. restoreToCount removes
            // it before the border, so the stroke is not cut.
            canvas.clipPath(clip);
            if (art != null) canvas.drawBitmap(art, null, frame, paint);
            paint.setShader(new LinearGradient(0, height * 0.45f, 0, height,
                    new int[]{0x00000000, 0xdd000000, 0xff000000}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(frame, paint);
            paint.setShader(null);
            canvas.restoreToCount(save);
            paint.setStyle(Paint.Style.STROKE);
            // Focused cards get a thicker GOLD border, and other cards a thin fixed blue one.
            paint.setStrokeWidth(dp(getContext(), focused ? 2.5f : 0.6f));
            paint.setColor(focused ? UltraUI.GOLD : 0xff2555a1);
            canvas.drawRoundRect(frame, corner, corner, paint);
            paint.setStyle(Paint.Style.FILL);
            // Icon, label and bar are placed by fractions of the card. For a 200×300 card the icon
            // is 52 square at (20, 186), and the label baseline is at y 267 with text size 22.4.
            // The bar spans x 20–50 and y 279–282.9.
            float left = width * 0.10f;
            float size = width * 0.26f;
            float top = height * 0.62f;
            RasterAssets.draw(canvas, RasterAssets.homeIcon(icon, focused), new RectF(
                    left, top, left + size, top + size), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(UltraUI.WHITE);
            paint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
            paint.setTextSize(width * 0.112f);
            canvas.drawText(label, left, height * 0.89f, paint);
            paint.setColor(focused ? UltraUI.GOLD : UltraUI.GREEN);
            canvas.drawRoundRect(new RectF(left, height * 0.93f,
                            left + width * 0.15f, height * 0.943f),
                    4, 4, paint);
        }
    }
}
