/*
 * Specialises CatalogScreen for movies and series. After the base screen is built, it retitles the
 * header and inserts a genre chip row under it. Choosing a chip sets selected to a prefixed genre
 * id. selectionSource then maps that id to the "all" list, and acceptsFilter narrows that list
 * through the kind's index, while plain category ids pass through unchanged. The genre row and the
 * category rail both show the same selected value.
 */
package com.talvilor.maxplayultra;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie and series catalog ("movie" or "series"). The genre filters of CatalogGenres sit on a
 * row above the grid and are selected as ids PREFIX + slug: they take the whole list (the anime
 * part for Animes) and keep the items CatalogIndex.genre accepts.
 */
final class VodScreen extends CatalogScreen {
    VodScreen(MainActivity activity, String kind, boolean anime) { super(activity, kind, anime); }

    Chips genres;

    @Override void show() {
        // The base show builds the body first; the child-index casts below depend on the order it
        // lays out.
        super.show();
        // The header row from internalHeader holds the brand, then the title.
        String title = anime ? "ANIMES" : kind.equals("movie") ? "FILMES" : "SÉRIES";
        ((TextView) ((LinearLayout) a.body.getChildAt(0)).getChildAt(1)).setText(a.tr(kids ? title + " INFANTIS" : title));
        query.setTag("catalog-search");
        List<Repository.Category> values = new ArrayList<>();
        for (String[] genre : CatalogGenres.choices(kids)) values.add(new Repository.Category(CatalogGenres.PREFIX + genre[0], genre[1]));
        // A genre replaces the category selection, as choosing a category by hand does.
        genres = new Chips(a, "", values, genre -> {
            animeResolved = true; animeUnavailable = false;
            selected = genre.id; resetPosition = true;
            ((MainActivity.CategoryAdapter) categories.getAdapter()).select(genre.id);
            filter();
        });
        LinearLayout row = a.row();
        TextView label = a.text("Gêneros", 12, UltraUI.MUTED);
        label.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, new LinearLayout.LayoutParams(a.dp(148), -1));
        CategoryRail rail = new CategoryRail(a);
        rail.setTag("catalog-genres");
        rail.setAdapter(genres);
        row.addView(rail, new LinearLayout.LayoutParams(0, -1, 1));
        // Inserted at index 2, so the genre row sits after the first two body children and before
        // the rest.
        a.body.addView(row, 2, new LinearLayout.LayoutParams(-1, a.dp(38)));
    }

    /** The genre row marks the genre in use, or none when a category is selected. */
    @Override void filter() {
        // genres is null until show has run, so filter may be called before the row exists.
        if (genres != null) genres.select(selected);
        super.filter();
    }

    /** Animes keeps Todos, Favoritos and Continuar assistindo to the anime categories. */
    @Override boolean animeScope() { return anime; }

    /** Kids mode lists only children's categories, so it does not jump to an anime category. */
    @Override boolean animeShortcut() { return !kids; }

    /**
     * A genre id such as PREFIX + "drama" reads from the "all" list; any other category reads its
     * own list.
     */
    @Override String selectionSource(String category) { return category.startsWith(CatalogGenres.PREFIX) ? "all" : category; }

    @Override boolean acceptsFilter(Repository.Item item, String category) {
        // Items in plain categories are always accepted; for a genre, the prefix is stripped and
        // the kind's index decides.
        return !category.startsWith(CatalogGenres.PREFIX) || repo.index(kind).genre(category.substring(CatalogGenres.PREFIX.length()), item);
    }

    @Override String emptyMessage(boolean unavailable) {
        // Kids mode and the unavailable case keep the base message; otherwise the text names films
        // or series by kind.
        return kids || unavailable ? super.emptyMessage(unavailable)
                : kind.equals("movie") ? "Nenhum filme disponível para este filtro." : "Nenhuma série disponível para este filtro.";
    }

    /** Buttons on a CategoryRail; the selected one is marked, and the tag is prefix + id. */
    static final class Chips extends MainActivity.CategoryAdapter {
        final TvStyle ui;
        final String prefix;

        Chips(MainActivity activity, String prefix, List<Repository.Category> values, MainActivity.Done<Repository.Category> click) {
            // CategoryAdapter is an inner class of MainActivity, so its constructor needs the
            // activity as the enclosing instance.
            activity.super(values, click);
            ui = new TvStyle(activity);
            this.prefix = prefix;
        }

        @Override public void onAttachedToRecyclerView(@NonNull RecyclerView view) { host = view; }

        @NonNull @Override
        public MainActivity.CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            Button button = ui.button("", null, () -> { });
            button.setTextSize(13);
            button.setPadding(ui.px(16), 0, ui.px(16), 0);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-2, -1);
            params.setMargins(ui.px(3), ui.px(3), ui.px(6), ui.px(3));
            button.setLayoutParams(params);
            return new MainActivity.CategoryHolder(button);
        }

        @Override public void onBindViewHolder(@NonNull MainActivity.CategoryHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // After the base binding, the height is set back to fill the rail on every bind.
            holder.b.getLayoutParams().height = -1;
            holder.b.setTag(prefix + items.get(position).id);
            // Selection is recomputed on every bind from selected, and Surface draws selected
            // chips with the primary-colour border.
            holder.b.setSelected(items.get(position).id.equals(selected));
        }
    }
}
