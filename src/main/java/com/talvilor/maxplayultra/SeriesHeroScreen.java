/*
 * Shows one series' page. A loading line stays up while the activity's task fetches the payload
 * and parses it into SeriesDetailsData; render then adds a dimmed full-screen backdrop, poster,
 * facts, plot, cast and a row of actions. The raw payload is kept so TEMPORADAS can open the
 * season screen with it. actions builds the buttons and runs again when the activity resumes this
 * screen, so CONTINUAR follows the latest history. Every playback goes through play, which queues
 * all episodes of the series.
 */
package com.talvilor.maxplayultra;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The page of one series: art, facts, plot and the ASSISTIR, CONTINUAR, TEMPORADAS and FAVORITO actions. */
final class SeriesHeroScreen {
    final MainActivity a;
    final Repository repo;
    final Repository.Item series;
    final TvStyle ui;
    /**
     * Raw detail payload, set inside the load task before render runs; TEMPORADAS exists only
     * after render, so the payload is always set when it is read.
     */
    JSONObject payload;

    SeriesHeroScreen(MainActivity activity, Repository.Item series) {
        a = activity; repo = a.repo; this.series = series; ui = new TvStyle(activity);
    }

    void show() {
        a.page("series", true);
        a.internalHeader(series.name);
        TextView loading = ui.text("Carregando informações...", 18, UltraUI.MUTED);
        a.body.addView(loading);
        // The payload is kept for TEMPORADAS, which reads it again through SeriesDetailsData.
        a.task(() -> {
            payload = repo.detail(series);
            return new SeriesDetailsData(payload, series.image, series.id, series.name, series.category);
        }, data -> {
            a.body.removeView(loading);
            render(data);
        }, loading::setText);
    }

    void render(SeriesDetailsData data) {
        ImageView background = new ImageView(a);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // At 30% opacity the art stays behind the text.
        background.setAlpha(0.3f);
        // The body's index keeps the art above the base and any remote background, below the body.
        a.root.addView(background, a.root.indexOfChild(a.body), new FrameLayout.LayoutParams(-1, -1));
        // Uses the backdrop, or the poster when the series has no backdrop.
        Glide.with(a).load(data.backdrop.isEmpty() ? data.poster : data.backdrop).into(background);
        LinearLayout content = a.row();
        content.setGravity(Gravity.TOP);
        // Weight 1 lets the poster and details fill the body's remaining height.
        a.body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        ImageView poster = new ImageView(a);
        poster.setScaleType(ImageView.ScaleType.FIT_START);
        content.addView(poster, new LinearLayout.LayoutParams(ui.px(170), -1));
        Glide.with(a).load(data.poster).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(poster);
        LinearLayout details = a.column();
        details.setPadding(ui.px(22), ui.px(8), ui.px(8), 0);
        content.addView(details, new LinearLayout.LayoutParams(0, -1, 1));
        TextView name = ui.text(series.name, 30, UltraUI.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        name.setMaxLines(2);
        details.addView(name);
        JSONObject info = data.info;
        List<String> facts = new ArrayList<>();
        String year = SeriesDetailsData.first(info, "releaseDate", "releasedate", "year");
        // Keeps only the first four characters, so "2019-05-10" shows as 2019.
        if (!year.isEmpty()) facts.add(year.length() > 4 ? year.substring(0, 4) : year);
        String genre = SeriesDetailsData.first(info, "genre"), rating = SeriesDetailsData.first(info, "rating");
        if (!genre.isEmpty()) facts.add(genre);
        // The rating is shown only if it has a digit from 1 to 9, so "0" and "0.0" are left out
        // while "7.5" is kept.
        if (rating.matches(".*[1-9].*")) facts.add("★ " + rating);
        // Season and episode counts are always shown, singular for exactly one: "1 temporada", "3
        // temporadas".
        facts.add(data.seasons.size() + (data.seasons.size() == 1 ? " temporada" : " temporadas"));
        facts.add(data.count + (data.count == 1 ? " episódio" : " episódios"));
        TextView line = ui.text(String.join("  •  ", facts), 15, UltraUI.GOLD);
        line.setTag("series-facts");
        line.setPadding(0, ui.px(6), 0, ui.px(10));
        details.addView(line);
        String plot = SeriesDetailsData.first(info, "plot", "description");
        // A fixed note stands in when neither plot nor description is present.
        TextView synopsis = ui.text(plot.isEmpty() ? "Sinopse não informada pelo servidor." : plot, 15, UltraUI.WHITE);
        synopsis.setMaxLines(6);
        details.addView(synopsis);
        String cast = SeriesDetailsData.first(info, "cast");
        if (!cast.isEmpty()) {
            TextView people = ui.text("Elenco: " + cast, 13, UltraUI.MUTED);
            people.setMaxLines(2);
            people.setPadding(0, ui.px(8), 0, 0);
            details.addView(people);
        }
        LinearLayout actions = a.row();
        actions.setPadding(0, ui.px(16), 0, 0);
        details.addView(actions);
        // Flattened in season order, the same list the season screen builds.
        List<Repository.Item> episodes = SeriesDetailsScreen.episodes(data);
        // Coming back from the player offers CONTINUAR for what was just watched.
        a.resumeScreen = () -> actions(actions, episodes);
        actions(actions, episodes);
    }

    void actions(LinearLayout actions, List<Repository.Item> episodes) {
        // Clears the row first, so a rebuild on resume doesn't add a second set of buttons.
        actions.removeAllViews();
        // ASSISTIR plays the first episode from the start and is left out when the series has no
        // episodes.
        if (!episodes.isEmpty()) action(actions, "▶ ASSISTIR", "watch", () -> play(episodes, episodes.get(0), 0));
        for (Repository.Item recent : repo.db.history(repo.session, "episode", true)) {
            // History comes newest first, so the first unfinished episode of this series is the latest.
            if (recent.json.optString("series_id").equals(series.id)) {
                // Resumes that episode from its saved position.
                action(actions, "CONTINUAR", "continue", () -> play(episodes, recent, repo.db.position(repo.session, recent)));
                break;
            }
        }
        // Hands the stored payload to the activity's season screen.
        action(actions, "TEMPORADAS", "seasons", () -> a.seasons(series, payload));
        // Built with no action and given its listener afterwards, because the listener needs the
        // button to update its own label.
        Button favorite = action(actions, label(), "favorite", null);
        favorite.setOnClickListener(v -> {
            repo.db.toggleFavorite(repo.session, series);
            favorite.setText(label());
            // The message reads the state again after the toggle, so it reports what was stored.
            a.message(repo.db.favorite(repo.session, series) ? "Adicionado aos favoritos" : "Removido dos favoritos");
        });
        // Posted so focus is requested after layout. The first child is ASSISTIR when there are
        // episodes, else CONTINUAR or TEMPORADAS; TEMPORADAS is always added, so a first child
        // exists.
        actions.post(() -> actions.getChildAt(0).requestFocus());
    }

    /**
     * A filled star when the series is a favorite, an outline star otherwise.
     */
    String label() { return repo.db.favorite(repo.session, series) ? "★ FAVORITO" : "☆ FAVORITO"; }

    Button action(LinearLayout row, String label, String tag, Runnable run) {
        // A null run becomes a no-op, so a button can be built before its real listener is set.
        Button button = ui.button(label, null, run == null ? () -> { } : run);
        button.setTag("series-" + tag);
        // Buttons wrap their text, stand 46px high and keep a 10px gap to the next.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, ui.px(46));
        params.rightMargin = ui.px(10);
        row.addView(button, params);
        return button;
    }

    /** The queue is the whole series, so previous, next and autoplay move through its episodes. */
    void play(List<Repository.Item> episodes, Repository.Item episode, long start) {
        a.protect(episode, () -> {
            a.queue = new ArrayList<>(episodes);
            a.openPlayer(episode, start);
        });
    }
}
