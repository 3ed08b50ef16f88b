/*
 * Both home shortcuts ask for a catalog type in one choice dialog and build the matching screen.
 * They let the caller's mode adjust that screen before it is shown.
 */
package com.talvilor.maxplayultra;

import java.util.function.Consumer;

/** The home's Favoritos and Kids entries: the user picks channels, movies or series, and that catalog opens. */
final class HomeShortcuts {
    /** Opens the picked catalog with its "fav" category selected. */
    static void favorites(MainActivity activity) { open(activity, "Favoritos", "heart", screen -> screen.selected = "fav"); }

    /** Opens the picked catalog in kids mode (children's categories and items only). */
    static void kids(MainActivity activity) { open(activity, "Kids", "tv", screen -> screen.kids = true); }

    static void open(MainActivity activity, String title, String icon, Consumer<CatalogScreen> mode) {
        UltraDialog.choices(activity, title, new String[]{"Canais", "Filmes", "Séries"}, icon, 0, index -> {
            // Index 0 is the live screen; 1 and 2 take "movie" and "series" from Repository.KINDS,
            // whose order matches the labels.
            CatalogScreen screen = index == 0 ? new LiveScreen(activity) : new VodScreen(activity, Repository.KINDS[index], false);
            mode.accept(screen);
            screen.show();
        });
    }
}
