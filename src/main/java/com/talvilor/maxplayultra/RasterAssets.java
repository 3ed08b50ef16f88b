/*
 * Maps UI names, indexes and colors to drawable resource ids, and decodes those resources into
 * bitmaps that are cached for reuse. init must store the Resources before the first uncached
 * bitmap request, because every decode reads that shared field. The lookup methods only choose
 * ids; draw turns an id into pixels by fetching the cached bitmap and stretching it into the given
 * bounds. customPanelImage separately tells whether a panel image URL differs from the default at
 * a fixed asset base.
 */
package com.talvilor.maxplayultra;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

final class RasterAssets {
    /**
     * Null until init runs.
     */
    private static Resources resources;
    /**
     * Decoded bitmaps keyed by resource id. Entries are only added here, never removed, so each
     * resource stays in memory once it has been decoded. The SparseArray is touched only inside
     * the synchronized bitmap method.
     */
    private static final SparseArray<Bitmap> cache = new SparseArray<>();

    /**
     * A later call only changes the Resources used for future decodes and leaves bitmaps that are
     * already cached untouched.
     */
    static void init(Resources value) { resources = value; }

    static boolean customPanelImage(String value, String builtIn) {
        return !value.isEmpty() && !value.equals("https://panel.example/assets/" + builtIn);
    }

    /**
     * Synchronized so two threads asking for the same uncached id cannot both decode it or race on
     * the SparseArray.
     */
    static synchronized Bitmap bitmap(int id) {
        Bitmap value = cache.get(id);
        if (value == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // Decode at native size without density scaling.
            value = BitmapFactory.decodeResource(resources, id, options);
            // A failed decode is not cached, so a later request for the same id tries again.
            if (value == null) throw new IllegalStateException("PNG resource missing: " + id);
            cache.put(id, value);
        }
        return value;
    }

    static void draw(Canvas canvas, int id, RectF bounds, Paint paint) {
        // A null source rect draws the whole bitmap, scaled to fill bounds even if that changes
        // its aspect ratio.
        canvas.drawBitmap(bitmap(id), null, bounds, paint);
    }

    static int ultra(String name, int color) {
        // Picks the column in each row below: GREEN gives 1, GOLD 2, MUTED 3, and any other value
        // gives 0, the white variant. Colors are compared as exact ints, so a near match still
        // gets white.
        int tint = color == UltraUI.GREEN ? 1 : color == UltraUI.GOLD ? 2 : color == UltraUI.MUTED ? 3 : 0;
        // Every row lists its variants in the white, green, gold, muted order that the tint index
        // assumes. For example, ultra("play", UltraUI.GOLD) gives tint 2 and returns ic_play_gold.
        // A null name throws NullPointerException from the string switch.
        int[] file = switch (name) {
            case "servers" -> new int[]{R.drawable.ic_servers_white, R.drawable.ic_servers_green, R.drawable.ic_servers_gold, R.drawable.ic_servers_muted};
            case "quality" -> new int[]{R.drawable.ic_quality_white, R.drawable.ic_quality_green, R.drawable.ic_quality_gold, R.drawable.ic_quality_muted};
            case "subtitles" -> new int[]{R.drawable.ic_subtitles_white, R.drawable.ic_subtitles_green, R.drawable.ic_subtitles_gold, R.drawable.ic_subtitles_muted};
            case "audio" -> new int[]{R.drawable.ic_audio_white, R.drawable.ic_audio_green, R.drawable.ic_audio_gold, R.drawable.ic_audio_muted};
            case "play" -> new int[]{R.drawable.ic_play_white, R.drawable.ic_play_green, R.drawable.ic_play_gold, R.drawable.ic_play_muted};
            case "pause" -> new int[]{R.drawable.ic_pause_white, R.drawable.ic_pause_green, R.drawable.ic_pause_gold, R.drawable.ic_pause_muted};
            case "rewind" -> new int[]{R.drawable.ic_rewind_white, R.drawable.ic_rewind_green, R.drawable.ic_rewind_gold, R.drawable.ic_rewind_muted};
            case "forward" -> new int[]{R.drawable.ic_forward_white, R.drawable.ic_forward_green, R.drawable.ic_forward_gold, R.drawable.ic_forward_muted};
            case "previous" -> new int[]{R.drawable.ic_previous_white, R.drawable.ic_previous_green, R.drawable.ic_previous_gold, R.drawable.ic_previous_muted};
            case "next" -> new int[]{R.drawable.ic_next_white, R.drawable.ic_next_green, R.drawable.ic_next_gold, R.drawable.ic_next_muted};
            case "live" -> new int[]{R.drawable.ic_live_white, R.drawable.ic_live_green, R.drawable.ic_live_gold, R.drawable.ic_live_muted};
            case "signal" -> new int[]{R.drawable.ic_signal_white, R.drawable.ic_signal_green, R.drawable.ic_signal_gold, R.drawable.ic_signal_muted};
            case "epg" -> new int[]{R.drawable.ic_epg_white, R.drawable.ic_epg_green, R.drawable.ic_epg_gold, R.drawable.ic_epg_muted};
            case "grid" -> new int[]{R.drawable.ic_grid_white, R.drawable.ic_grid_green, R.drawable.ic_grid_gold, R.drawable.ic_grid_muted};
            case "tv" -> new int[]{R.drawable.ic_tv_white, R.drawable.ic_tv_green, R.drawable.ic_tv_gold, R.drawable.ic_tv_muted};
            case "fullscreen" -> new int[]{R.drawable.ic_fullscreen_white, R.drawable.ic_fullscreen_green, R.drawable.ic_fullscreen_gold, R.drawable.ic_fullscreen_muted};
            case "back" -> new int[]{R.drawable.ic_back_white, R.drawable.ic_back_green, R.drawable.ic_back_gold, R.drawable.ic_back_muted};
            case "settings" -> new int[]{R.drawable.ic_settings_white, R.drawable.ic_settings_green, R.drawable.ic_settings_gold, R.drawable.ic_settings_muted};
            case "heart" -> new int[]{R.drawable.ic_heart_white, R.drawable.ic_heart_green, R.drawable.ic_heart_gold, R.drawable.ic_heart_muted};
            case "profile" -> new int[]{R.drawable.ic_profile_white, R.drawable.ic_profile_green, R.drawable.ic_profile_gold, R.drawable.ic_profile_muted};
            case "lock" -> new int[]{R.drawable.ic_lock_white, R.drawable.ic_lock_green, R.drawable.ic_lock_gold, R.drawable.ic_lock_muted};
            case "palette" -> new int[]{R.drawable.ic_palette_white, R.drawable.ic_palette_green, R.drawable.ic_palette_gold, R.drawable.ic_palette_muted};
            case "check" -> new int[]{R.drawable.ic_check_white, R.drawable.ic_check_green, R.drawable.ic_check_gold, R.drawable.ic_check_muted};
            case "calendar" -> new int[]{R.drawable.ic_calendar_white, R.drawable.ic_calendar_green, R.drawable.ic_calendar_gold, R.drawable.ic_calendar_muted};
            case "telegram" -> new int[]{R.drawable.ic_telegram_white, R.drawable.ic_telegram_green, R.drawable.ic_telegram_gold, R.drawable.ic_telegram_muted};
            case "whatsapp" -> new int[]{R.drawable.ic_whatsapp_white, R.drawable.ic_whatsapp_green, R.drawable.ic_whatsapp_gold, R.drawable.ic_whatsapp_muted};
            case "layers" -> new int[]{R.drawable.ic_layers_white, R.drawable.ic_layers_green, R.drawable.ic_layers_gold, R.drawable.ic_layers_muted};
            case "info" -> new int[]{R.drawable.ic_info_white, R.drawable.ic_info_green, R.drawable.ic_info_gold, R.drawable.ic_info_muted};
            // Unknown names always fall back to the white info icon.
            default -> new int[]{R.drawable.ic_info_white, R.drawable.ic_info_white, R.drawable.ic_info_white, R.drawable.ic_info_white};
        };
        // tint is always 0 to 3 and every row has four entries, so this index stays in range.
        return file[tint];
    }

    /**
     * Unknown ids get the generic category icon instead of throwing.
     */
    static int tv(String id) {
        return switch (id) {
            case "search" -> R.drawable.ic_tv_search;
            case "all" -> R.drawable.ic_tv_all;
            case "live" -> R.drawable.ic_tv_live;
            case "fav" -> R.drawable.ic_tv_fav;
            case "cup" -> R.drawable.ic_tv_cup;
            case "clock" -> R.drawable.ic_tv_clock;
            case "refresh" -> R.drawable.ic_tv_refresh;
            case "home" -> R.drawable.ic_tv_home;
            case "back" -> R.drawable.ic_tv_back;
            case "resume" -> R.drawable.ic_tv_resume;
            default -> R.drawable.ic_tv_category;
        };
    }

    /**
     * Index order is home, sports, search, settings, account, and active picks the focused
     * variant. Only 0 to 4 are valid; any other index throws ArrayIndexOutOfBoundsException.
     */
    static int nav(int index, boolean active) {
        return new int[]{active ? R.drawable.nav_home_focused : R.drawable.nav_home, active ? R.drawable.nav_sports_focused : R.drawable.nav_sports, active ? R.drawable.nav_search_focused : R.drawable.nav_search, active ? R.drawable.nav_settings_focused : R.drawable.nav_settings, active ? R.drawable.nav_account_focused : R.drawable.nav_account}[index];
    }

    /**
     * Same 0 to 4 range as nav. homeIcon uses the same order, so one index names the same entry in
     * both.
     */
    static int home(int index) {
        return new int[]{R.drawable.home_canais, R.drawable.home_filmes, R.drawable.home_series, R.drawable.home_animes, R.drawable.home_historico}[index];
    }

    static int homeIcon(int index, boolean active) {
        return new int[]{active ? R.drawable.ic_home_canais_focused : R.drawable.ic_home_canais, active ? R.drawable.ic_home_filmes_focused : R.drawable.ic_home_filmes, active ? R.drawable.ic_home_series_focused : R.drawable.ic_home_series, active ? R.drawable.ic_home_animes_focused : R.drawable.ic_home_animes, active ? R.drawable.ic_home_historico_focused : R.drawable.ic_home_historico}[index];
    }

    /**
     * Unrecognized states map to weather_unknown, and a null state throws NullPointerException.
     */
    static int weather(String state) {
        return switch (state) {
            case "sun" -> R.drawable.weather_sun;
            case "cloud" -> R.drawable.weather_cloud;
            case "rain" -> R.drawable.weather_rain;
            case "storm" -> R.drawable.weather_storm;
            case "snow" -> R.drawable.weather_snow;
            case "fog" -> R.drawable.weather_fog;
            case "moon" -> R.drawable.weather_moon;
            default -> R.drawable.weather_unknown;
        };
    }
}
