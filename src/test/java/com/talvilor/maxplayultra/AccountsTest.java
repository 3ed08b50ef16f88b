/*
 * Runs whole start and login flows on MainActivity through AppDriver, with the services started by
 * standin.StandIn answering for the accounts "teste" and "vencido". Each test reads the activity's
 * route and the tagged views. restart checks that a session comes back on a new start. The
 * activation test rewrites the activations file those services read, and restores it in finally so
 * that later tests see the original.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, login, free trial, remote activation and the M3U list, run from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * await throws after 20 seconds if the tag never shows, so a missing view fails with the
     * screen dump and never reads as empty text.
     */
    static String text(AppDriver app, String tag) { return ((TextView) app.await(tag)).getText().toString(); }

    /**
     * Polls the route through AppDriver.until for up to 25 seconds.
     */
    static boolean reaches(AppDriver app, String route) { return app.until(() -> app.activity.route.equals(route), 25); }

    static AppDriver login(String user, String password) throws Exception {
        AppDriver app = new AppDriver();
        app.type("login-user", user);
        app.type("login-password", password);
        app.tap("login-enter");
        return app;
    }

    @Test public void startWithNothingSavedShowsLogin() throws Exception {
        AppDriver app = new AppDriver();
        app.await("login-user");
        assertEquals("login", app.activity.route);
        // The device id line ends with friendlyDeviceId, the same key the activation test writes
        // into the file.
        assertTrue(text(app, "login-device-id").endsWith(app.activity.repo.friendlyDeviceId()));
    }

    @Test public void loginReachesHomeAndIsRestoredOnTheNextStart() throws Exception {
        AppDriver app = login("teste", "1234");
        assertTrue(app.text(), reaches(app, "home"));
        assertEquals("teste", text(app, "home-user"));
        assertFalse(app.activity.repo.catalogs.get("movie").isEmpty());
        // restart keeps the preferences and the database but gives the app a new Repository, so
        // reaching home shows that the saved login comes back without typing.
        AppDriver again = app.restart();
        assertTrue(again.text(), reaches(again, "home"));
        assertEquals("teste", again.activity.repo.username);
        assertFalse(again.activity.repo.catalogs.get("live").isEmpty());
    }

    @Test public void emptyFieldsAreRefused() throws Exception {
        AppDriver app = login("teste", "");
        assertEquals("Preencha usuário e senha.", text(app, "login-status"));
    }

    @Test public void wrongPasswordStaysOnLogin() throws Exception {
        AppDriver app = login("teste", "errada");
        // The error only arrives after the server replies, so the status is polled rather than
        // read once.
        assertTrue(app.until(() -> text(app, "login-status").equals("Usuário ou senha inválidos."), 20));
        assertEquals("login", app.activity.route);
    }

    @Test public void expiredAccountOpensTheAccountScreen() throws Exception {
        AppDriver app = login("vencido", "1234");
        assertTrue(app.text(), reaches(app, "account"));
        app.await("account-error");
        // An expired account leaves the session empty.
        assertEquals("", app.activity.repo.session);
    }

    @Test public void freeTrialReachesHome() throws Exception {
        AppDriver app = new AppDriver();
        app.tap("login-free-trial");
        assertTrue(app.text(), reaches(app, "home"));
        // A free trial gets a username starting with "teste" and an account with an exp_date.
        assertTrue(app.activity.repo.username.startsWith("teste"));
        assertFalse(app.activity.repo.account.optString("exp_date").isEmpty());
    }

    @Test public void remoteActivationOpensAndEndsTheSession() throws Exception {
        Path file = Paths.get("stubs", "data", "activations.json");
        // Read before any change so that finally can put it back even when an assert fails.
        String original = Files.readString(file);
        try {
            AppDriver app = new AppDriver();
            String device = app.activity.repo.friendlyDeviceId();
            app.await("login-user");
            // With the login screen shown, an entry for this device with active true and revision
            // 3 opens a session and reaches home without typing.
            Files.writeString(file, "{\"" + device + "\": {\"active\": true, \"revision\": 3, \"username\": \"teste\", \"password\": \"1234\"}}");
            assertTrue(app.text(), reaches(app, "home"));
            assertTrue(app.activity.repo.remoteSession);
            assertEquals(3, app.activity.repo.remoteRevision);
            // Setting active to false ends the remote session and moves to the account screen.
            Files.writeString(file, "{\"" + device + "\": {\"active\": false, \"username\": \"teste\", \"password\": \"1234\"}}");
            assertTrue(app.text(), reaches(app, "account"));
            app.await("account-error");
        } finally {
            Files.writeString(file, original);
        }
    }

    @Test public void m3uListLoadsAndIsRestoredOnTheNextStart() throws Exception {
        String url = "http://xtream.example:8080/get.php?username=teste&password=1234&type=m3u_plus&output=ts";
        AppDriver app = new AppDriver();
        app.tap("login-m3u");
        // "focused" types into the field that has focus in the dialog opened by login-m3u;
        // "Carregar" is found by its text because the button has no tag.
        app.type("focused", url);
        app.tap("Carregar");
        assertTrue(app.text(), reaches(app, "home"));
        AppDriver again = app.restart();
        assertTrue(again.text(), reaches(again, "home"));
        Repository repo = again.activity.repo;
        assertEquals(url, repo.m3u);
        assertFalse(repo.catalogs.get("live").isEmpty());
        assertFalse(repo.catalogs.get("movie").isEmpty());
        // The playlist's series must keep more than one season after the restart.
        assertTrue(repo.catalogs.get("series").get(0).json.getJSONObject("episodes").length() > 1);
    }
}
