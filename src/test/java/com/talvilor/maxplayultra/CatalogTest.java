/*
 * Drives the catalog screens end to end after a real login through AppDriver. home signs in as
 * teste and waits for the home tiles. grid reads the names in the grid adapter's current list, and
 * expect polls until that list is exactly the given names in order. The tests tap categories,
 * genres and items by the ids used as tags, and check routes, screen text and the player's queue.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Movies, movie detail, series, animes and kids, driven from the start as a person would. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    static AppDriver home() throws Exception {
        AppDriver app = new AppDriver();
        app.type("login-user", "teste");
        app.type("login-password", "1234");
        app.tap("login-enter");
        // Waiting for the first tile means every test starts on a loaded home screen.
        app.await("home-category-1");
        return app;
    }

    /** The names the catalog grid holds once it shows the given category. */
    static List<String> grid(AppDriver app) {
        // Reads the adapter's submitted list rather than the drawn rows, so rows off screen count
        // too.
        RecyclerView grid = (RecyclerView) app.await("catalog-grid");
        List<String> names = new ArrayList<>();
        for (MainActivity.PosterRow row : ((MainActivity.ItemAdapter) grid.getAdapter()).getCurrentList()) names.add(row.item.name);
        return names;
    }

    static void expect(AppDriver app, String... names) {
        // Polls for up to 10 seconds, then asserts, so a failure shows the list the grid actually
        // held.
        app.until(() -> grid(app).equals(List.of(names)), 10);
        assertEquals(List.of(names), grid(app));
    }

    @Test public void moviesByCategoryGenreSearchFavoritesAndResume() throws Exception {
        AppDriver app = home();
        app.tap("home-category-1");
        // Category 1 holds 12 movies, and the genre row shows "Mistério".
        app.until(() -> grid(app).size() == 12, 10);
        assertTrue(app.text().contains("Mistério"));
        // "13" is a category tag in the catalog side list.
        app.tap("13");
        expect(app, "O Último Suspeito", "A Casa do Lago");
        app.tap(CatalogGenres.PREFIX + "acao");
        expect(app, "Velocidade Máxima 4K", "Operação Fronteira (2022)", "Reino das Sombras FHD");
        // "all" clears the genre filter before the search; typing empty text clears the search.
        app.tap("all");
        app.type("catalog-search", "paris");
        expect(app, "Amor em Paris");
        app.type("catalog-search", "");
        Repository repo = app.activity.repo;
        Repository.Item lake = repo.catalogs.get("movie").stream().filter(item -> item.id.equals("207")).findFirst().get();
        // Favourite and progress go straight into the database, and then the fav and resume
        // filters must read them back.
        repo.db.toggleFavorite(repo.session, repo.catalogs.get("movie").get(0));
        repo.db.progress(repo.session, lake, 60_000, 5_400_000);
        app.tap("fav");
        expect(app, repo.catalogs.get("movie").get(0).name);
        app.tap("resume");
        expect(app, "A Casa do Lago");
    }

    @Test public void movieOpensItsDetail() throws Exception {
        AppDriver app = home();
        app.tap("home-category-1");
        // Movie tiles are tagged with their stream id.
        app.tap("201");
        app.until(() -> app.text().contains("ASSISTIR"), 10);
        assertEquals("detail", app.activity.route);
        assertTrue(app.text(), app.text().contains("Um piloto aposentado") && app.text().contains("TRAILER"));
    }

    @Test public void seriesPageSeasonsEpisodesAndPlayback() throws Exception {
        AppDriver app = home();
        app.tap("home-category-2");
        app.tap("301");
        TextView facts = (TextView) app.await("series-facts");
        // The facts line counts 2 seasons and 5 episodes across the series.
        assertTrue(facts.getText().toString(), facts.getText().toString().contains("2 temporadas  •  5 episódios"));
        app.tap("series-seasons");
        app.await("episode-2");
        app.tap("season-2");
        // "Retorno" has no duration on the server: it is read from the media file.
        app.until(() -> app.text().contains("\n1 min  •"), 10);
        assertTrue(app.text(), app.text().contains("S02E01 - Retorno\n1 min  •"));
        app.tap("episode-0");
        assertEquals("player", app.activity.route);
        assertTrue(app.activity.playing.name.endsWith("S02E01 - Retorno"));
        // The queue holds every episode of the series, so playback can move on to the next one.
        assertEquals(5, app.activity.queue.size());
        // The sample lasts a few seconds; at its end the next episode starts.
        assertTrue(app.until(() -> app.activity.playing.name.endsWith("S02E02 - A Verdade"), 15));
    }

    @Test public void animesOpenOnTheAnimeCategory() throws Exception {
        AppDriver app = home();
        app.tap("home-category-3");
        expect(app, "Lâmina Celeste", "Guerreiros do Vento");
        // The grid's content description names the catalog and the category it opened on, 23.
        assertEquals("catalog:23", app.await("catalog-grid").getContentDescription());
    }

    @Test public void kidsShowsOnlyChildrensMovies() throws Exception {
        AppDriver app = home();
        app.tap("home-category-4");
        // Kids opens a dialog first, and its option 1 leads to the kids movie list.
        app.tap("dialog-option-1");
        // The family comedy counts by its genre, outside the kids category.
        expect(app, "Férias Trocadas", "Aventuras na Floresta", "O Pequeno Leão", "Princesa das Estrelas");
        assertTrue(app.text().contains("FILMES INFANTIS") && !app.text().contains("Suspense"));
    }
}
