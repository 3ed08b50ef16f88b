package com.talvilor.maxplayultra;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seasons of one series on a horizontal rail and the chosen season's episodes below, with
 * thumbnail, duration and progress. Durations the server leaves out are read by EpisodeDurations.
 */
final class SeriesDetailsScreen {
    final MainActivity a;
    final Repository repo;
    final Repository.Item series;
    final TvStyle ui;
    final Map<String, List<Repository.Item>> seasons = new LinkedHashMap<>();
    final Map<String, Repository.Item> watched = new HashMap<>();
    /** Episodes whose duration EpisodeDurations was asked for on this visit. */
    final Set<String> requested = new HashSet<>();
    SeriesDetailsData data;
    List<Repository.Item> queue;
    Seasons seasonAdapter;
    Episodes episodeAdapter;
    CategoryRail episodeList;

    SeriesDetailsScreen(MainActivity activity, Repository.Item series) {
        a = activity; repo = a.repo; this.series = series; ui = new TvStyle(activity);
    }

    /** Every episode of the series as items, in season and episode order. */
    static List<Repository.Item> episodes(SeriesDetailsData data) {
        List<Repository.Item> all = new ArrayList<>();
        for (List<JSONObject> season : data.episodes.values()) for (JSONObject json : season) all.add(new Repository.Item("episode", json));
        return all;
    }

    void show(JSONObject payload) {
        try {
            data = new SeriesDetailsData(payload, series.image, series.id, series.name, series.category);
        } catch (JSONException error) {
            a.message("Não foi possível abrir as temporadas.");
            return;
        }
        queue = episodes(data);
        int next = 0;
        for (String season : data.seasons) {
            int size = data.episodes.get(season).size();
            seasons.put(season, queue.subList(next, next + size));
            next += size;
        }
        a.page("seasons", true);
        // Coming back from the player shows the progress just saved.
        a.resumeScreen = this::refresh;
        a.internalHeader(series.name + " · Temporadas");
        List<Repository.Category> values = new ArrayList<>();
        for (String season : data.seasons) values.add(new Repository.Category(season, "Temporada " + season));
        CategoryRail rail = new CategoryRail(a);
        rail.setTag("series-seasons");
        seasonAdapter = new Seasons(values);
        rail.setAdapter(seasonAdapter);
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(-1, ui.px(54));
        railParams.setMargins(0, ui.px(6), 0, ui.px(6));
        a.body.addView(rail, railParams);
        episodeList = new CategoryRail(a);
        episodeList.setTag("series-episodes");
        episodeList.setLayoutManager(new LinearLayoutManager(a));
        episodeAdapter = new Episodes();
        episodeList.setAdapter(episodeAdapter);
        a.body.addView(episodeList, new LinearLayout.LayoutParams(-1, 0, 1));
        if (data.seasons.isEmpty()) {
            TextView empty = ui.text("Nenhum episódio disponível.", 17, UltraUI.MUTED);
            empty.setGravity(Gravity.CENTER);
            a.body.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1));
            return;
        }
        refresh();
        choose(data.seasons.get(0), true);
    }

    void choose(String season, boolean focus) {
        seasonAdapter.select(season);
        List<MainActivity.PosterRow> rows = new ArrayList<>();
        for (Repository.Item item : seasons.get(season)) rows.add(new MainActivity.PosterRow(item, 0));
        episodeAdapter.submitList(rows, () -> { if (focus) episodeList.focusPosition(0); }, true);
    }

    /** Reads this series' positions from history, newest entry per episode. */
    void refresh() {
        watched.clear();
        for (Repository.Item item : repo.db.history(repo.session, "episode", false)) {
            if (item.json.optString("series_id").equals(series.id)) watched.putIfAbsent(item.id, item);
        }
        episodeAdapter.notifyItemRangeChanged(0, episodeAdapter.getItemCount());
    }

    void play(Repository.Item episode) {
        a.protect(episode, () -> {
            // The queue is the whole series, so previous, next and autoplay stay in it.
            a.queue = new ArrayList<>(queue);
            a.openPlayer(episode, repo.db.position(repo.session, episode));
        });
    }

    String duration(Repository.Item episode) {
        String known = SeriesDetailsData.duration(episode.json);
        if (!known.isEmpty()) return known;
        long cached = EpisodeDurations.cached(repo, episode);
        if (cached > 0) return minutes(cached);
        // One read per episode and visit; load caches what it finds, and the row is bound again.
        if (requested.add(episode.id)) EpisodeDurations.WORK.execute(() -> {
            try {
                if (EpisodeDurations.load(repo, episode) > 0) a.main.post(() -> {
                    List<MainActivity.PosterRow> rows = episodeAdapter.getCurrentList();
                    for (int i = 0; i < rows.size(); i++) if (rows.get(i).item.id.equals(episode.id)) episodeAdapter.notifyItemChanged(i);
                });
            } catch (IOException ignored) {
                // Without a readable header the duration stays out.
            }
        });
        return "";
    }

    static String minutes(long millis) { return Math.max(1, Math.round(millis / 60000f)) + " min"; }

    final class Seasons extends MainActivity.CategoryAdapter {
        Seasons(List<Repository.Category> values) {
            SeriesDetailsScreen.this.a.super(values, season -> choose(season.id, false));
        }

        @Override public void onAttachedToRecyclerView(@NonNull RecyclerView view) { host = view; }

        @NonNull @Override
        public MainActivity.CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            Button button = ui.button("", null, () -> { });
            TvStyle.focus(button, false, ui.px(10));
            button.setPadding(ui.px(18), 0, ui.px(18), 0);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-2, -1);
            params.setMargins(ui.px(3), ui.px(3), ui.px(6), ui.px(3));
            button.setLayoutParams(params);
            return new MainActivity.CategoryHolder(button);
        }

        @Override public void onBindViewHolder(@NonNull MainActivity.CategoryHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.b.getLayoutParams().height = -1;
            holder.b.setTag("season-" + items.get(position).id);
            holder.b.setSelected(items.get(position).id.equals(selected));
        }
    }

    final class Episodes extends MainActivity.ItemAdapter {
        Episodes() { SeriesDetailsScreen.this.a.super(true, SeriesDetailsScreen.this::play); }

        @Override void bindSize(MainActivity.ItemHolder holder, boolean episode) { }

        @NonNull @Override
        public MainActivity.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LinearLayout row = a.row();
            row.setPadding(ui.px(8), ui.px(8), ui.px(12), ui.px(8));
            TvStyle.focus(row, false, ui.px(12));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, ui.px(104));
            params.setMargins(ui.px(2), ui.px(3), ui.px(2), ui.px(3));
            row.setLayoutParams(params);
            ImageView image = new ImageView(a);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(image, new LinearLayout.LayoutParams(ui.px(157), -1));
            LinearLayout text = a.column();
            text.setPadding(ui.px(16), 0, 0, 0);
            row.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            TextView name = ui.text("", 17, UltraUI.WHITE);
            name.setTypeface(null, Typeface.BOLD);
            name.setSingleLine(true);
            text.addView(name, new LinearLayout.LayoutParams(-1, ui.px(28)));
            TextView meta = ui.text("", 13, UltraUI.MUTED);
            meta.setMaxLines(2);
            text.addView(meta, new LinearLayout.LayoutParams(-1, 0, 1));
            ProgressBar progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(1000);
            text.addView(progress, new LinearLayout.LayoutParams(-1, ui.px(5)));
            return new Episode(row, image, name, meta, progress);
        }

        @Override public void onBindViewHolder(@NonNull MainActivity.ItemHolder base, int index) {
            Episode holder = (Episode) base;
            Repository.Item item = getItem(index).item;
            holder.itemView.setTag("episode-" + index);
            holder.itemView.setContentDescription(item.name);
            holder.name.setText("Episódio " + item.json.optString("episode_num") + " · " + SeriesDetailsData.first(item.json, "title", "name"));
            String time = duration(item), plot = SeriesDetailsData.first(item.json.optJSONObject("info"), "plot");
            holder.meta.setText(time.isEmpty() ? plot : plot.isEmpty() ? time : time + "  •  " + plot);
            Repository.Item seen = watched.get(item.id);
            boolean started = seen != null && seen.position > 0 && seen.duration > 0;
            holder.progress.setVisibility(started ? View.VISIBLE : View.INVISIBLE);
            holder.progress.setProgress(!started ? 0 : Rules.completed(seen.position, seen.duration) ? 1000 : (int) (seen.position * 1000 / seen.duration));
            holder.itemView.setOnClickListener(view -> click.accept(item));
            Glide.with(a).load(data.thumbnail(item.json)).override(ui.px(160), ui.px(90)).centerCrop()
                    .placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(holder.image);
        }
    }

    static final class Episode extends MainActivity.ItemHolder {
        final ProgressBar progress;

        Episode(View root, ImageView image, TextView name, TextView meta, ProgressBar progress) {
            super(root, image, name, meta);
            this.progress = progress;
        }
    }
}
