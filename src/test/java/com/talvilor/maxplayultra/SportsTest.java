/*
 * One run through the whole app via AppDriver, which finds views by tag. The run logs in and opens
 * the sports screen from home. It then narrows the game cards by tab and by competition, picks
 * games to feature, and checks where a channel button leads: for one game it stays on the sports
 * screen, for another it opens the player.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {
    /** Esportes from home: the featured live game, tabs and a competition narrow the cards, and a game's channel plays its live match. */
    @Test public void sportsFiltersGamesAndPlaysTheMatchedChannel() throws Exception {
        AppDriver app = new AppDriver();
        app.type("login-user", "teste");
        app.type("login-password", "1234");
        app.tap("login-enter");
        app.tap("home-category-5");
        app.await("sports-game-0");
        assertTrue(((TextView) app.await("sports-featured-badge")).getText().toString().startsWith("AO VIVO"));
        RecyclerView.Adapter<?> cards = ((RecyclerView) app.await("sports-games")).getAdapter();
        // The all tab shows 14 cards; the live tab keeps 3, and the competition picked in the
        // dialog leaves 1, which also becomes the featured game.
        assertEquals(14, cards.getItemCount());
        app.tap("sports-tab-live");
        assertEquals(3, cards.getItemCount());
        app.tap("sports-competition");
        app.tap("dialog-option-4");
        assertEquals(1, cards.getItemCount());
        assertEquals("River Plate", ((TextView) app.await("sports-featured-home")).getText().toString());
        app.tap("sports-tab-all");
        // Tapping a card makes that game the featured one, so the featured home changes to Santos.
        app.tap("sports-game-1");
        assertEquals("Santos", ((TextView) app.await("sports-featured-home")).getText().toString());
        app.tap("sports-channel-0");
        // This game's first channel leaves the route on sports, while game 0's first channel
        // reaches the player within the wait and plays ESPN HD.
        assertEquals("sports", app.activity.route);
        app.tap("sports-game-0");
        app.tap("sports-channel-0");
        assertTrue(app.until(() -> app.activity.route.equals("player"), 10));
        assertEquals("ESPN HD", app.activity.playing.name);
    }
}
