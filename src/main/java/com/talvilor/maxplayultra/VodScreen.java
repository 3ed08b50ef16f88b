package com.talvilor.maxplayultra;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The movie and series catalog ("movie" or "series"). The genre filters of CatalogGenres sit in the
 * category list below the three fixed entries, as ids PREFIX + slug; they select from the whole
 * list (the anime part for Animes) and keep the items CatalogIndex.genre accepts.
 */
final class VodScreen extends CatalogScreen {
    VodScreen(MainActivity activity, String kind, boolean anime) { super(activity, kind, anime); }

    @Override void show() {
        super.show();
        // The header row from internalHeader holds the brand, then the title.
        String title = anime ? "ANIMES" : kind.equals("movie") ? "FILMES" : "SÉRIES";
        ((TextView) ((LinearLayout) a.body.getChildAt(0)).getChildAt(1)).setText(a.tr(kids ? title + " INFANTIS" : title));
        query.setTag("catalog-search");
    }

    @Override void showCategories() {
        super.showCategories();
        List<Repository.Category> genres = new ArrayList<>();
        for (String[] genre : CatalogGenres.choices(kids)) genres.add(new Repository.Category(CatalogGenres.PREFIX + genre[0], "Gênero: " + genre[1]));
        ((MainActivity.CategoryAdapter) categories.getAdapter()).items.addAll(3, genres);
    }

    /** Animes keeps Todos, Favoritos and Continuar assistindo to the anime categories. */
    @Override boolean animeScope() { return anime; }

    /** Kids mode lists only children's categories, so it does not jump to an anime category. */
    @Override boolean animeShortcut() { return !kids; }

    @Override String selectionSource(String category) { return category.startsWith(CatalogGenres.PREFIX) ? "all" : category; }

    @Override boolean acceptsFilter(Repository.Item item, String category) {
        return !category.startsWith(CatalogGenres.PREFIX) || repo.index(kind).genre(category.substring(CatalogGenres.PREFIX.length()), item);
    }

    @Override String emptyMessage(boolean unavailable) {
        return kids || unavailable ? super.emptyMessage(unavailable)
                : kind.equals("movie") ? "Nenhum filme disponível para este filtro." : "Nenhuma série disponível para este filtro.";
    }
}
