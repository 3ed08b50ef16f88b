/*
 * Draws the home card's weather, clock and date as one custom view. update runs on each home tick:
 * it asks WeatherStore to refresh and posts render when that is done, and it also renders at once
 * from whatever the store already holds. render caches the formatted strings and the accessibility
 * text; onDraw reads those strings plus the store's data for the sky and icon. Every text call
 * shares the single paint, setting its shader, size, typeface, colour and alignment each time.
 */
package com.talvilor.maxplayultra;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The home weather and time card: the weather where the device is (located by IP), over a
 * WeatherScene sky, and the clock with the date. Drawn on a 760x100 design grid scaled to the view.
 */
final class HomeWeather extends View {
    static final Locale PT = new Locale("pt", "BR");
    final MainActivity activity;
    final WeatherStore store;
    final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    String temperature = "", condition = "", city = "", time = "", date = "";

    HomeWeather(MainActivity activity) {
        super(activity);
        this.activity = activity;
        store = new WeatherStore(activity.repo.prefs, activity.repo.io);
    }

    /** Runs on the home tick: refreshes the weather when the store's data is due, and the clock. */
    void update() {
        // The callback goes through post, so render runs on the view's thread whichever thread the
        // store calls back on.
        store.refresh("", () -> post(this::render));
        render();
    }

    void render() {
        WeatherData data = store.visible("");
        Date now = new Date();
        temperature = data == null ? "" : Math.round(data.temperature) + "°";
        // Without data the words tell whether a fetch is under way, so a first start reads
        // "Carregando clima…" until the store has an answer.
        condition = data != null ? data.condition() : store.loading ? "Carregando clima…" : "Clima indisponível";
        city = data == null ? "" : data.city;
        // The clock12 setting switches between 12-hour "h:mm a" and 24-hour "HH:mm", both in
        // Brazilian Portuguese.
        time = new SimpleDateFormat(activity.repo.prefs.getBoolean("clock12", false) ? "h:mm a" : "HH:mm", PT).format(now);
        date = new SimpleDateFormat("EEE, d 'de' MMM", PT).format(now);
        setContentDescription((data == null ? "" : city + ", " + temperature + ", ") + condition + ", " + time + ", " + date);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        int saved = canvas.save();
        // After this one unit is one design-grid step: a 1520x200 view doubles everything, so x
        // 734 lands 1468 pixels in.
        canvas.scale(getWidth() / 760f, getHeight() / 100f);
        // Inside the focus surface's border, so the border stays visible around the sky.
        Path clip = new Path();
        clip.addRoundRect(new RectF(3, 3, 757, 97), 20, 20, Path.Direction.CW);
        canvas.clipPath(clip);
        WeatherData data = store.visible("");
        String icon = data == null ? "unknown" : data.icon();
        // With no data the scene is drawn as day.
        WeatherScene.draw(canvas, paint, data == null || data.day, icon);
        paint.setColor(FusionStyle.WHITE);
        RasterAssets.draw(canvas, RasterAssets.weather(icon), new RectF(26, 22, 82, 78), paint);
        float x = 98;
        if (!temperature.isEmpty()) {
            text(canvas, temperature, 38, true, FusionStyle.WHITE, x, 54, Paint.Align.LEFT);
            // The condition starts 12 units after the temperature; measureText uses the size just
            // set for it, 38 bold.
            x += paint.measureText(temperature) + 12;
        }
        // The condition may run only up to x 300, clear of the clock; with a 60-unit temperature x
        // is 170, so 130 units remain before the ellipsis.
        text(canvas, TextUtils.ellipsize(condition, textPaint(17, false), 300 - x, TextUtils.TruncateAt.END).toString(), 17, false, FusionStyle.WHITE, x, 54, Paint.Align.LEFT);
        text(canvas, TextUtils.ellipsize(city, textPaint(16, false), 220, TextUtils.TruncateAt.END).toString(), 16, false, FusionStyle.MUTED, 98, 80, Paint.Align.LEFT);
        text(canvas, time, 36, true, FusionStyle.WHITE, 734, 54, Paint.Align.RIGHT);
        text(canvas, date, 16, false, FusionStyle.MUTED, 734, 80, Paint.Align.RIGHT);
        canvas.restoreToCount(saved);
    }

    TextPaint textPaint(float size, boolean bold) {
        // The shader is cleared first, as the same paint also draws the scene and the icon.
        paint.setShader(null);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    void text(Canvas canvas, String value, float size, boolean bold, int color, float x, float y, Paint.Align align) {
        textPaint(size, bold).setColor(color);
        paint.setTextAlign(align);
        canvas.drawText(value, x, y, paint);
        // Alignment goes back to LEFT so the next use of the shared paint, including measureText,
        // starts from the default.
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
