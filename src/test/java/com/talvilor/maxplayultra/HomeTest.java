/*
 * Drives the whole app through AppDriver, tapping views by tag and reading their text, starting
 * from a fresh login in each test. home() logs in and ends once the banner exists. withText and
 * collect search the shown view tree for views with an exact text, for items that carry no tag.
 * tapText focuses and clicks one of those, then lets posted work run. Tests also read activity
 * fields such as route, homeScreen, liveScreen and repo, to check the state behind the views.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home, the weather card, kids, favourites, account, settings, navigation and language from the start, logged in as teste / 1234. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    AppDriver app;

    /**
     * A new AppDriver for each test means every test starts on the login screen; awaiting the
     * banner last ensures later lookups see the built home screen.
     */
    void home() throws Exception {
        app = new AppDriver();
        app.type("login-user", "teste");
        app.type("login-password", "1234");
        app.tap("login-enter");
        app.await("home-banner");
    }

    String text(Object tag) { return ((TextView) app.await(tag)).getText().toString(); }

    /** The shown views of the activity whose text is exactly the given one. */
    List<View> withText(String value) {
        List<View> found = new ArrayList<>();
        collect(app.activity.getWindow().getDecorView(), value, found);
        return found;
    }

    /**
     * Depth-first. A view that is not shown is skipped with its whole subtree, which is consistent
     * with isShown also being false for children of hidden parents.
     */
    static void collect(View view, String value, List<View> found) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(value)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), value, found);
    }

    /**
     * Fails with the text as the message if it never appears. Focus comes before the click, as a
     * D-pad user would select it, and the 300 idle lets posted work settle before the next check.
     */
    void tapText(String value) {
        assertTrue(value, app.until(() -> !withText(value).isEmpty(), 10));
        View view = withText(value).get(0);
        view.requestFocus();
        view.performClick();
        app.idle(300);
    }

    @Test public void homeShowsHighlightsSubscriptionNoticeMenuAndTiles() throws Exception {
        home();
        HomeScreen screen = app.activity.homeScreen;
        // The banner title and plot come from features and details, so both must have loaded
        // before the banner is read.
        assertTrue(app.until(() -> !screen.features.isEmpty() && !screen.details.isEmpty(), 20));
        assertFalse(text("home-banner-title").isEmpty());
        assertFalse(text("home-banner-plot").startsWith("Carregando"));
        assertTrue(app.find("home-watch").isEnabled());
        // Page dots appear only when there is more than one feature; a single feature gives zero
        // dots.
        assertEquals(screen.features.size() > 1 ? screen.features.size() : 0, screen.dots.getChildCount());
        assertEquals("ASSINATURA ATIVA", text("home-subscription-status"));
        assertTrue(text("home-subscription-expiry").startsWith("Válida até "));
        assertEquals("teste", text("home-user"));
        // The notice is compared through its content description against the home_notice value in
        // the repository config.
        assertEquals(app.activity.repo.config.optString("home_notice"), String.valueOf(app.await("home-notice").getContentDescription()));
        // Tags 0 to 5 for both the six menu entries and the six category tiles.
        for (int n = 0; n < 6; n++) { app.await("home-menu-" + n); app.await("home-category-" + n); }
        app.tap("home-info");
        assertEquals("detail", app.activity.route);
    }

    @Test public void weatherCardShowsCityTemperatureAndTheTwelveHourClock() throws Exception {
        home();
        View card = app.await("home-weather");
        // The description reads as city, temperature, condition, two-digit 24-hour time and one
        // further field.
        assertTrue(app.until(() -> String.valueOf(card.getContentDescription()).matches("São Paulo, -?\\d+°, .+, \\d{2}:\\d{2}, .+"), 15));
        // Menu 5 is settings and section 4 is Aparência (see the titles array below). After the
        // toggle, Back returns home and the same card now shows h:mm AM/PM.
        app.tap("home-menu-5");
        app.tap("settings-menu-4");
        app.tap("setting-clock12");
        app.key("BACK");
        assertTrue(String.valueOf(card.getContentDescription()), String.valueOf(card.getContentDescription()).matches("São Paulo, .+, \\d{1,2}:\\d{2} [AP]M, .+"));
    }

    @Test public void kidsOpensOnlyChildrensChannels() throws Exception {
        home();
        // Tile 4 with option 0 opens the children's channels: every listed row must pass the live
        // index's kids rule, and no Adultos category may be shown.
        app.tap("home-category-4");
        app.tap("dialog-option-0");
        assertFalse(withText("CANAIS INFANTIS").isEmpty());
        LiveScreen live = app.activity.liveScreen;
        assertTrue(app.until(() -> live.adapter.getItemCount() > 0, 10));
        CatalogIndex index = app.activity.repo.index("live");
        for (MainActivity.PosterRow row : live.adapter.getCurrentList()) assertTrue(row.item.name, index.kids(row.item));
        assertTrue(withText("Adultos").isEmpty());
    }

    @Test public void favoritesOpensTheFavouriteChannels() throws Exception {
        home();
        Repository repo = app.activity.repo;
        // Marks the second live channel as a favourite directly in the database; menu 3 with
        // option 0 must then list exactly that channel under the "fav" selection.
        Repository.Item channel = repo.catalogs.get("live").get(1);
        repo.db.toggleFavorite(repo.session, channel);
        app.tap("home-menu-3");
        app.tap("dialog-option-0");
        LiveScreen live = app.activity.liveScreen;
        assertEquals("fav", live.selected);
        assertTrue(app.until(() -> live.adapter.getItemCount() == 1, 10));
        assertEquals(channel.id, live.adapter.getCurrentList().get(0).item.id);
    }

    @Test public void profileShowsTheAccountAndSupport() throws Exception {
        home();
        app.tap("home-menu-4");
        assertEquals("teste", text("account-profile"));
        assertEquals("ASSINATURA ATIVA", text("account-check"));
        assertEquals("Servidor Principal", text("account-servers"));
        assertEquals(app.activity.repo.friendlyDeviceId(), text("account-tv"));
        app.await("account-change");
    }

    @Test public void settingsSectionsWork() throws Exception {
        home();
        app.tap("home-menu-5");
        // Section titles in settings-menu order; each tap must make its title visible.
        String[] titles = {"Sua conta", "Player", "Categorias", "Controle parental", "Aparência", "Sistema"};
        for (int n = 0; n < titles.length; n++) {
            app.tap("settings-menu-" + n);
            assertFalse(titles[n], withText(titles[n]).isEmpty());
        }
        // This entry has no tag, so it is tapped by its text; it opens the ultra dialog, which
        // Back closes.
        tapText("Sobre · MAX FUSION");
        app.await("ultra-dialog");
        app.key("BACK");
        app.tap("settings-menu-1");
        CheckBox external = (CheckBox) app.await("setting-external");
        app.tap("setting-external");
        // Both the checkbox and the stored "external" preference must flip on one tap.
        assertTrue(external.isChecked() && app.activity.repo.prefs.getBoolean("external", false));
        app.tap("settings-menu-2");
        tapText("Ocultar categorias de canais");
        app.await("dialog-options");
    }

    @Test public void backReturnsThroughTheScreensWithFocusRestored() throws Exception {
        home();
        app.tap("home-menu-5");
        // Back from the account screen lands on settings with focus restored to the entry that
        // opened it, then on home with focus on the settings menu item.
        tapText("Suporte e detalhes da conta");
        assertEquals("account", app.activity.route);
        app.key("BACK");
        assertEquals("settings", app.activity.route);
        assertEquals("Suporte e detalhes da conta", ((TextView) app.activity.getCurrentFocus()).getText().toString());
        app.key("BACK");
        assertEquals("home", app.activity.route);
        assertEquals("home-menu-5", app.activity.getCurrentFocus().getTag());
    }

    @Test public void englishTurnsTheTranslatedLabels() throws Exception {
        home();
        app.tap("home-menu-5");
        app.tap("settings-menu-4");
        tapText("Idioma / Language / Idioma");
        // Option 1 of the language dialog picks English and returns home, after which labels are
        // drawn translated.
        app.tap("dialog-option-1");
        assertEquals("home", app.activity.route);
        app.tap("home-menu-5");
        assertFalse(withText("SETTINGS").isEmpty());
        app.tap("settings-menu-4");
        assertEquals("12-hour clock", text("setting-clock12"));
    }
}
