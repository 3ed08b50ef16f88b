/*
 * Draws one line of notice text at 43% of the view height. When the text is wider than the view it
 * scrolls as a looping marquee, and it keeps invalidating itself only while it overflows and
 * running is set.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

final class HeaderNotice extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    String message = ""; long started = SystemClock.uptimeMillis(); boolean running = true;
    HeaderNotice(Context context) { super(context); setTag("home-notice"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); }
    /**
     * Whitespace runs become single spaces. Timing restarts only when the text actually changes,
     * so repeated identical calls do not reset the scroll.
     */
    void setMessage(String value) { String next = value == null ? "" : value.trim().replaceAll("[\\r\\n\\t]+", " "); if (!message.equals(next)) { message = next; started = SystemClock.uptimeMillis(); setContentDescription(next); invalidate(); } }
    void setRunning(boolean value) { running = value; if (value) started = SystemClock.uptimeMillis(); invalidate(); }
    // Marquee shift: holds still for 2 s, then scrolls at 0.42 view heights per second.
    float offset(float width, float available, long elapsed) { return width <= available || elapsed < 2_000 ? 0 : ((elapsed - 2_000) / 1000f * (getHeight() * .42f)) % (width + available * .25f); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (message.isEmpty()) return;
        paint.setColor(FusionStyle.WHITE); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(getHeight() * .43f);
        // For example, at height 60 the text scrolls 25.2 px/s; with 1000 px of text in an 800 px
        // view, it loops every 1200 px.
        float width = paint.measureText(message), shift = running ? offset(width, getWidth(), SystemClock.uptimeMillis() - started) : 0;
        // The y value centres the glyphs vertically between ascent and descent.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f; canvas.save(); canvas.clipRect(0, 0, getWidth(), getHeight()); canvas.drawText(message, -shift, y, paint);
        // A second copy trails the first by a quarter of the view width, so the loop wraps without
        // a gap.
        if (width > getWidth()) { canvas.drawText(message, width + getWidth() * .25f - shift, y, paint); if (running) postInvalidateOnAnimation(); }
        canvas.restore();
    }
}
