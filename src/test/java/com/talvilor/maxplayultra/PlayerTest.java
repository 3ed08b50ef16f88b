/*
 * Runs live TV and the VOD player through the real activity and its media3 player, starting from a
 * login. login waits for the home route, and played waits for READY or ENDED. onAir finds the EPG
 * row marked as on air, and openMovie reaches movie 201 from the search screen's Filmes tab. The
 * tests check the route, the playing item, toasts, and the player's state, position and media URI.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Live TV, the VOD player and play/continue, from the login as the program runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    AppDriver app;
    MainActivity a;

    void login() throws Exception {
        app = new AppDriver();
        a = app.activity;
        app.type("login-user", "teste");
        app.type("login-password", "1234");
        app.tap("login-enter");
        assertTrue(app.until(() -> a.route.equals("home"), 20));
    }

    /** READY or ENDED: the host has no decoders, so the served file reaching these is what playback shows. */
    boolean played() {
        // In media3 READY and ENDED are the two highest playback states, so >= READY accepts
        // either.
        return app.until(() -> a.player != null && a.player.getPlaybackState() >= Player.STATE_READY, 20);
    }

    String text(Object tag) { return ((TextView) app.await(tag)).getText().toString(); }

    /** The EPG dialog's row of the programme on air (shown as selected). */
    int onAir() {
        app.await("dialog-options");
        // Scans up to 100 rows; the selected row is the programme on air.
        for (int i = 0; i < 100; i++) if (app.find("dialog-option-" + i) != null && app.find("dialog-option-" + i).isSelected()) return i;
        throw new AssertionError("no programme on air");
    }

    void openMovie() {
        app.tap("home-menu-1");
        app.tap("FILMES");
        app.tap("201");
    }

    @Test public void liveTv() throws Exception {
        login();
        app.tap("home-category-0");
        // Category 1 and then channel 101 start playback in the player panel.
        app.tap("1");
        app.tap("101");
        assertTrue(played());
        assertTrue(app.until(() -> text("live-now").startsWith("Agora: "), 10));
        assertTrue(text("live-next").startsWith("Próximo: ") && !text("live-next").contains(LiveProgram.NONE));
        app.await("live-program-progress");
        // The action row shows whole inside the player panel, below the 16:9 preview.
        View heart = app.await("live-heart"), preview = app.await("live-preview");
        Rect shown = new Rect();
        // A global visible rect as tall as the view means the row is not clipped.
        assertTrue(heart.getGlobalVisibleRect(shown) && shown.height() == heart.getHeight());
        assertEquals(16 / 9f, preview.getWidth() / (float) preview.getHeight(), 0.02f);
        // The first channel of the queue has none before it; channel up zaps to the next.
        app.key("CHANNEL_DOWN");
        // 101 opens the queue, so channel down has nothing before it; channel up then moves to
        // 102.
        assertEquals("Não há outro item nesta lista.", ShadowToast.getTextOfLatestToast());
        app.key("CHANNEL_UP");
        assertEquals("102", a.playing.id);
        // OK on the playing channel: fullscreen with the live controls, back closes them first.
        app.tap("102");
        assertTrue(a.fullscreen);
        assertTrue(text("live-controls-now").startsWith("Agora: "));
        app.key("BACK");
        assertNull(app.find("live-controls"));
        assertTrue(a.fullscreen);
        // While fullscreen, DPAD_CENTER brings the controls back.
        app.key("DPAD_CENTER");
        app.await("live-controls");
        // The EPG opens on the programme on air: catch-up only on a tv_archive channel.
        app.tap("live-controls-epg");
        // Choosing the on-air row on a channel without an archive only shows the toast.
        app.tap("dialog-option-" + onAir());
        assertEquals("Catch-up não disponível para este programa.", ShadowToast.getTextOfLatestToast());
        // Up to three Backs, stopping as soon as fullscreen ends.
        for (int i = 0; i < 3 && a.fullscreen; i++) app.key("BACK");
        app.tap("3");
        app.tap("109");
        app.tap("live-epg");
        // The row before the on-air one is a past programme on channel 109, which has an archive,
        // so it plays through a timeshift URL in the player route.
        app.tap("dialog-option-" + (onAir() - 1));
        assertEquals("player", a.route);
        assertTrue(a.playing.json.optString("direct_url").contains("/timeshift/"));
        assertTrue(played());
        app.await("vod-controls");
    }

    @Test public void liveTvOverHls() throws Exception {
        login();
        // With live_format set to m3u8, the stream URI ends in .m3u8.
        a.repo.prefs.edit().putString("live_format", "m3u8").apply();
        app.tap("home-category-0");
        app.tap("1");
        app.tap("101");
        assertTrue(a.player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/101.m3u8"));
        assertTrue(played());
    }

    @Test public void vodPlayer() throws Exception {
        login();
        openMovie();
        app.tap("▶ ASSISTIR");
        assertEquals("player", a.route);
        assertTrue(played());
        app.await("vod-controls");
        app.tap("vod-play");
        // vod-play toggles, so this first tap pauses.
        assertFalse(a.player.getPlayWhenReady());
        // Forward stops at the end of this 4 s file; played on, it completes and leaves no resume point.
        app.tap("vod-forward");
        assertTrue(a.player.getCurrentPosition() > 3000);
        app.tap("vod-play");
        assertTrue(app.until(() -> a.player.getPlaybackState() == Player.STATE_ENDED, 10));
        // Played to the end, the movie keeps position 0 yet heads the movie history.
        assertEquals(0, a.repo.db.position(a.repo.session, a.playing));
        assertEquals("201", a.repo.db.history(a.repo.session, "movie", false).get(0).id);
        // vod-next moves on to 202.
        app.tap("vod-next");
        assertEquals("202", a.playing.id);
        assertTrue(played());
        app.key("BACK");
        // The first Back only hides the controls, and the second leaves the player for the detail
        // screen.
        assertNull(app.find("vod-controls"));
        app.key("BACK");
        assertEquals("detail", a.route);
    }

    @Test public void playAndContinue() throws Exception {
        login();
        openMovie();
        app.tap("▶ ASSISTIR");
        assertTrue(played());
        assertTrue(app.until(() -> a.player.getCurrentPosition() >= 1000, 10));
        app.tap("vod-play");
        // Pauses and records the position, then three Backs leave the player and return to the
        // list holding 201; CONTINUAR must resume at or after that point.
        long saved = a.player.getCurrentPosition();
        app.key("BACK");
        app.key("BACK");
        app.key("BACK");
        app.tap("201");
        app.tap("CONTINUAR");
        assertTrue(played());
        assertTrue(a.player.getCurrentPosition() >= saved);
    }
}
