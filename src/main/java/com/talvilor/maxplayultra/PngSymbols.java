/*
 * Replaces the ▶, ◀, ⌂, ★ and ☆ characters in text with icon images drawn at the current text
 * size. apply wraps each matching character in a Symbol span, and when the text is laid out, the
 * span reports a square width and paints its image through RasterAssets.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

final class PngSymbols {
  /**
   * Leaves the font metrics untouched, so the icon never changes the line height.
   */
  static final class Symbol extends ReplacementSpan {
    final int drawable;
    Symbol(int drawable) {
      this.drawable = drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
      // The width equals the text size, rounded, for example 24.6 px becomes 25.
      return Math.round(paint.getTextSize());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
      float size = paint.getTextSize();
      // The ascent is negative, so this is the middle of the glyph band: with y=100, ascent -28
      // and descent 7, the center is 89.5, and a 24 px icon spans 77.5 to 101.5.
      float center = y + (paint.ascent() + paint.descent()) / 2f;
      RasterAssets.draw(canvas, drawable, new RectF(x, center - size / 2f, x + size, center + size / 2f), null);
    }
  }

  /**
   * Returns the input object itself when no symbol occurs, and makes a spannable copy only at the
   * first match.
   */
  static CharSequence apply(CharSequence text) {
    if (text == null) return null;
    SpannableString output = null;
    for (int index = 0; index < text.length(); index++) {
      int drawable = 0;
      switch (text.charAt(index)) {
        case '▶': drawable = R.drawable.ic_play_white; break;
        case '◀': drawable = R.drawable.ic_previous_white; break;
        case '⌂': drawable = R.drawable.ic_tv_home; break;
        case '★':
        // Filled and outline stars draw the same image.
        case '☆': drawable = R.drawable.ic_tv_fav; break;
      }
      if (drawable != 0) {
        if (output == null) output = new SpannableString(text);
        output.setSpan(new Symbol(drawable), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return output == null ? text : output;
  }
}
