/*
 * Paints the weather banner at fixed coordinates in a 760 by 100 area. It draws a day or night
 * picture at x 180..615, adds overlays chosen by the category string that WeatherData.icon()
 * produces, then lays a horizontal gradient over everything so the picture fades into the dark
 * background at both ends. It reuses the caller's Paint and leaves the shader cleared, but color,
 * style and stroke width stay as last set here.
 */
package com.talvilor.maxplayultra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

final class WeatherScene {
    static void draw(Canvas c, Paint p, boolean day, String condition) {
        Bitmap image = RasterAssets.bitmap(day ? R.drawable.fusion_weather_day : R.drawable.fusion_weather_night);
        p.setShader(null); p.setColor(0xFFFFFFFF); p.setStyle(Paint.Style.FILL);
        c.drawBitmap(image, null, new RectF(180, 0, 615, 100), p);
        // "storm" gets the same cloud and rain overlays as "rain". "sun", "moon", "unknown" or any
        // other string get only the picture and the edge fade.
        boolean rain = condition.equals("rain") || condition.equals("storm");
        if (rain || condition.equals("cloud") || condition.equals("fog") || condition.equals("snow")) {
            p.setColor(day ? 0x605E7592 : 0x99081325); c.drawRect(180, 0, 615, 100, p);
            p.setShader(new LinearGradient(0, 0, 0, 65, new int[] {day ? 0xBB8C9AAC : 0xDD162033, 0x00485870}, null, Shader.TileMode.CLAMP));
            c.drawRect(180, 0, 615, 80, p); p.setShader(null);
            p.setColor(day ? 0x707D8DA1 : 0x70334362);
            // The eight ovals step 49 px apart, and i%3 staggers their tops by 0, 8 or 16 px. The
            // last one (i=7) spans x 533..643, beyond the picture, where the final fade is nearly
            // opaque.
            for (int i = 0; i < 8; i++) c.drawOval(new RectF(190 + i*49, -12 + (i%3)*8, 300 + i*49, 24 + (i%3)*8), p);
        }
        if (rain) {
            p.setColor(0x779BCDED); p.setStrokeWidth(1f);
            for (int i = 0; i < 45; i++) {
                // The modulo spreads streaks over x 190..611 and y 0..99; for example, i=1 gives x
                // 261, y 23. Each streak runs 4 px left and 10 px down.
                float x = 190 + (i*71 % 422), y = i*23 % 100;
                c.drawLine(x, y, x-4, y+10, p);
            }
        }
        if (condition.equals("snow")) {
            p.setColor(0xAAFFFFFF);
            // Same scatter idea as the rain: i=1 puts a 1.4 px dot at x 258, y 29.
            for (int i = 0; i < 40; i++) c.drawCircle(185 + (i*73 % 430), i*29 % 100, 1.4f, p);
        }
        if (condition.equals("fog")) { p.setShader(new LinearGradient(0, 20, 0, 100, new int[] {0x006F8194, 0xAA9AADC0}, null, Shader.TileMode.CLAMP)); c.drawRect(180, 20, 615, 100, p); }
        // The stops leave the band opaque at both ends (from 0.78, about x 593, onward). It is
        // faint between 0.4 and 0.6 (x 304..456), so the picture shows mainly in the middle.
        p.setShader(new LinearGradient(0, 0, 760, 0, new int[] {0xFF040E23, 0xF0040E23, 0x10040E23, 0x30040E23, 0xF5040E23, 0xFF040E23},
                new float[] {0, .2f, .4f, .6f, .78f, 1}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 760, 100, p); p.setShader(null);
    }
}
