/*
 * Draws a named raster icon from RasterAssets as a square Drawable of the given size. The icon is
 * tinted to one colour by an SRC_IN colour filter on its paint. Because bounds are set in the
 * constructor, the icon can be passed straight to setCompoundDrawables.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class UltraIcon extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String name;
    final int color;

    UltraIcon(String name, int size, int color) {
        this.name = name;
        this.color = color;
        // SRC_IN keeps the asset's alpha and replaces its colour; a later setColorFilter call
        // swaps this tint out.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        setBounds(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        RasterAssets.draw(canvas, RasterAssets.ultra(name, color), new RectF(getBounds()), paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }
}
