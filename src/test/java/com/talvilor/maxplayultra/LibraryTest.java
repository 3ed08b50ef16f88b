/*
 * Reaches home through AccountsTest's login helpers, then checks search, history and the parental
 * PIN through AppDriver taps. Catalog items are found by id in repo.catalogs, and history is
 * seeded straight into repo.db, so each test begins from a known state.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Global search, history and parental control from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static AppDriver home() throws Exception {
        AppDriver app = AccountsTest.login("teste", "1234");
        assertTrue(app.text(), AccountsTest.reaches(app, "home"));
        return app;
    }

    static Repository.Item item(AppDriver app, String kind, String id) {
        // get() throws when the id is absent from that kind's catalog, so a wrong id fails the
        // test at setup.
        return app.activity.repo.catalogs.get(kind).stream().filter(i -> i.id.equals(id)).findFirst().get();
    }

    /** The search screen's query field: the body's child after the header. */
    static EditText query(AppDriver app) { return (EditText) app.activity.body.getChildAt(1); }

    /**
     * Opens the search screen, sets the query text directly on the field, and idles 800 so the
     * results can appear.
     */
    static void search(AppDriver app, String text) {
        app.tap("home-menu-1");
        query(app).setText(text);
        app.idle(800);
    }

    @Test public void globalSearchCountsEveryKindAndFillsTheChosenTab() throws Exception {
        AppDriver app = home();
        search(app, "GLÔBO");
        assertEquals("search", app.activity.route);
        // The counts cover every kind whatever the tab, and the upper-case, accented query still
        // finds the two channels 101 and 109.
        assertTrue(app.text(), app.text().contains("Canais: 2     Filmes: 0     Séries: 0"));
        app.await("101");
        app.await("109");
        query(app).setText("paris");
        // A new query plus the FILMES tab: the counts are recomputed and the movie list holds 204.
        app.tap("FILMES");
        assertTrue(app.text().contains("Canais: 0     Filmes: 1     Séries: 0"));
        app.await("204");
    }

    @Test public void historyListsRemovesAndClears() throws Exception {
        AppDriver app = home();
        Repository repo = app.activity.repo;
        // Seeds history with movie 201 and channel 101 before the history screen opens.
        repo.db.progress(repo.session, item(app, "movie", "201"), 60_000, 6_120_000);
        repo.db.progress(repo.session, item(app, "live", "101"), 5_000, 0);
        app.tap("home-menu-2");
        assertEquals("history", app.activity.route);
        app.await("201");
        app.tap("CANAIS RECENTES");
        // A long press opens the item's menu; option 1 removes it, leaving live history empty.
        app.hold("101");
        app.tap("dialog-option-1");
        assertTrue(repo.db.history(repo.session, "live", false).isEmpty());
        // Clearing asks for confirmation and then empties history of every kind, checked with a
        // null kind.
        app.tap("Limpar histórico");
        app.tap("Confirmar");
        assertTrue(repo.db.history(repo.session, null, false).isEmpty());
    }

    @Test public void adultItemsAskThePinThenStayUnlocked() throws Exception {
        AppDriver app = home();
        search(app, "noite proibida");
        app.tap("FILMES");
        app.tap("212");
        // A wrong PIN shows the error and leaves the prompt open for a retry; the right PIN opens
        // the detail. The second open of the same item asks nothing.
        app.type("dialog-input", "1111");
        app.tap("Confirmar");
        app.await("PIN incorreto");
        app.type("dialog-input", "0000");
        app.tap("Confirmar");
        assertTrue(AccountsTest.reaches(app, "detail"));
        app.key("BACK");
        app.tap("212");
        assertTrue(AccountsTest.reaches(app, "detail"));
        assertNull(app.find("dialog-input"));
    }

    @Test public void fiveWrongPinsLockThePromptForAMinute() throws Exception {
        AppDriver app = home();
        boolean[] opened = {false};
        // protect is called directly with a flag-setting action. Five wrong PINs close the prompt,
        // and the next call shows the wait toast instead, so the action never runs.
        app.activity.protect(item(app, "movie", "212"), () -> opened[0] = true);
        for (int i = 0; i < 5; i++) {
            app.type("dialog-input", "9999");
            app.tap("Confirmar");
        }
        assertNull(app.find("dialog-input"));
        app.activity.protect(item(app, "movie", "212"), () -> opened[0] = true);
        app.idle(300);
        assertEquals("Aguarde um minuto antes de tentar o PIN novamente.", ShadowToast.getTextOfLatestToast());
        assertNull(app.find("dialog-input"));
        assertFalse(opened[0]);
    }
}
