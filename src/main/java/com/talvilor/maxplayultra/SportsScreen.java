/*
 * Builds the Esportes page from three stacked parts: a featured panel, a bar of filter tabs with a
 * competition picker, and a horizontal rail of game cards with a status line laid over it. load
 * fetches and merges both feeds into games. filter derives shown from games, tab and competition,
 * refreshes the rail and status, and puts the featured game of shown in the panel through bind.
 * Clicking a card calls bind with that game instead. Channel buttons in the panel are matched
 * against the live catalog and open the player through the activity's protect.
 */
package com.talvilor.maxplayultra;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Esportes: today's and tomorrow's games from the games feed. The featured game of the current
 * filter (or the card last chosen) fills the top panel with its channels matched to the live list;
 * below are the filter tabs, the competition filter and the game cards in a rail.
 */
final class SportsScreen {
    /**
     * Parallel arrays: index n gives a tab's filter value, label and icon, so all three must keep
     * the same length and order.
     */
    static final String[] TABS = {"all", "live", "upcoming", "results", "finished"};
    static final String[] LABELS = {"Todos", "Ao vivo", "Próximos", "Resultados", "Encerrados"};
    static final String[] ICONS = {"all", "live", "clock", "cup", "resume"};
    final MainActivity a;
    final Repository repo;
    final TvStyle ui;
    final List<Button> tabs = new ArrayList<>();
    /**
     * games holds everything loaded; shown is the filtered subset the rail displays, and both stay
     * empty until load succeeds.
     */
    List<SportsData.Game> games = Collections.emptyList(), shown = Collections.emptyList();
    /**
     * Current filters; an empty competition means all competitions.
     */
    String tab = "all", competition = "";
    /**
     * Panel views that bind fills or clears.
     */
    TextView status, badge, league, home, away, versus, when;
    ImageView homeImage, awayImage;
    LinearLayout channels;
    Button competitions;
    CategoryRail rail;

    SportsScreen(MainActivity activity) {
        a = activity; repo = a.repo; ui = new TvStyle(a);
    }

    void show() {
        a.page("sports", true);
        a.internalHeader("ESPORTES");
        FrameLayout hero = new FrameLayout(a);
        hero.setTag("sports-featured");
        hero.setBackground(new TvStyle.Surface(false, ui.px(14), false));
        // Children are clipped to the background's outline.
        hero.setClipToOutline(true);
        ImageView stadium = new ImageView(a);
        stadium.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stadium.setImageResource(R.drawable.sports_stadium);
        // The stadium picture sits at half opacity behind the match column.
        stadium.setAlpha(.5f);
        hero.addView(stadium, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout match = a.column();
        match.setGravity(Gravity.CENTER_HORIZONTAL);
        match.setPadding(ui.px(16), ui.px(10), ui.px(16), ui.px(8));
        hero.addView(match, new FrameLayout.LayoutParams(-1, -1));
        badge = line(match, "sports-featured-badge", 15, UltraUI.GOLD, 24);
        badge.setTypeface(null, Typeface.BOLD);
        league = line(match, "sports-featured-competition", 14, UltraUI.MUTED, 20);
        LinearLayout teams = a.row();
        match.addView(teams, new LinearLayout.LayoutParams(-1, ui.px(70)));
        // From left to right: home name, home crest, versus text, away crest, away name; the two
        // names share the spare width.
        home = team(teams, "sports-featured-home", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        homeImage = logo(teams, 60);
        versus = ui.text("", 34, UltraUI.WHITE);
        versus.setTag("sports-featured-versus");
        versus.setTypeface(null, Typeface.BOLD);
        versus.setGravity(Gravity.CENTER);
        teams.addView(versus, new LinearLayout.LayoutParams(ui.px(150), -1));
        awayImage = logo(teams, 60);
        away = team(teams, "sports-featured-away", Gravity.LEFT | Gravity.CENTER_VERTICAL);
        when = line(match, "sports-featured-when", 14, UltraUI.WHITE, 22);
        channels = a.row();
        channels.setGravity(Gravity.CENTER);
        match.addView(channels, new LinearLayout.LayoutParams(-1, ui.px(40)));
        // The panel has a fixed 196px height.
        a.body.addView(hero, new LinearLayout.LayoutParams(-1, ui.px(196)));

        LinearLayout bar = a.row();
        for (int n = 0; n < TABS.length; n++) {
            String value = TABS[n];
            // Each tab stores its own value and reapplies the filter.
            Button button = ui.button(LABELS[n], ICONS[n], () -> { tab = value; filter(); });
            button.setTag("sports-tab-" + value);
            tabs.add(button);
            // Each tab is 120px wide; the competition button then takes whatever width is left.
            bar.addView(button, spaced(ui.px(120)));
        }
        competitions = ui.button("Competições", "cup", this::chooseCompetition);
        competitions.setTag("sports-competition");
        LinearLayout.LayoutParams rest = spaced(0);
        rest.weight = 1;
        bar.addView(competitions, rest);
        // Every child of the bar is a Button, so the cast holds.
        for (int n = 0; n < bar.getChildCount(); n++) {
            bar.getChildAt(n).setPadding(ui.px(8), 0, ui.px(8), 0);
            ((Button) bar.getChildAt(n)).setCompoundDrawablePadding(ui.px(6));
        }
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, ui.px(40));
        barParams.setMargins(0, ui.px(8), 0, ui.px(6));
        a.body.addView(bar, barParams);

        // Rail and status share one frame. Status is added last so it draws over the rail, and
        // filter clears its text whenever there are cards to show.
        FrameLayout pane = new FrameLayout(a);
        rail = new CategoryRail(a);
        rail.setTag("sports-games");
        rail.setClipToPadding(false);
        rail.setPadding(ui.px(4), ui.px(6), ui.px(4), ui.px(6));
        rail.setAdapter(new Cards());
        pane.addView(rail, new FrameLayout.LayoutParams(-1, -1));
        status = ui.text("Carregando jogos...", 17, UltraUI.MUTED);
        status.setTag("sports-status");
        status.setGravity(Gravity.CENTER);
        pane.addView(status, new FrameLayout.LayoutParams(-1, -1));
        a.body.addView(pane, new LinearLayout.LayoutParams(-1, 0, 1));
        // The first tab holds focus while the games load.
        tabs.get(0).requestFocus();
        load();
    }

    /**
     * Centered single-line text of a fixed height; the tag may be null, as the cards pass.
     */
    TextView line(LinearLayout into, String tag, float size, int color, int height) {
        TextView view = ui.text("", size, color);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        into.addView(view, new LinearLayout.LayoutParams(-1, ui.px(height)));
        return view;
    }

    ImageView logo(LinearLayout into, int size) {
        ImageView view = new ImageView(a);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        into.addView(view, new LinearLayout.LayoutParams(ui.px(size), ui.px(size)));
        return view;
    }

    /**
     * Weight 1, so two names in one row split the free width evenly.
     */
    TextView team(LinearLayout into, String tag, int gravity) {
        TextView view = ui.text("", 24, UltraUI.WHITE);
        view.setTag(tag);
        view.setTypeface(null, Typeface.BOLD);
        view.setGravity(gravity);
        view.setMaxLines(2);
        view.setPadding(ui.px(12), 0, ui.px(12), 0);
        into.addView(view, new LinearLayout.LayoutParams(0, -1, 1));
        return view;
    }

    /**
     * Full-height params with 3px side margins, used for tabs and channel buttons.
     */
    LinearLayout.LayoutParams spaced(int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -1);
        params.setMargins(ui.px(3), 0, ui.px(3), 0);
        return params;
    }

    void load() {
        // Today's and tomorrow's feeds are both fetched and parsed against the current time, then
        // merged into one list.
        a.task(() -> SportsData.merge(SportsData.parse(repo.get(SportsData.URL), System.currentTimeMillis()),
                SportsData.parse(repo.get(SportsData.TOMORROW_URL), System.currentTimeMillis())), list -> {
            games = list;
            filter();
        }, error -> {
            status.setText("Não foi possível carregar os jogos. Tente novamente mais tarde.");
            bind(null);
        });
    }

    void filter() {
        shown = SportsData.filter(games, tab, competition);
        // Selection follows the parallel index, so only the tab matching tab is marked.
        for (int n = 0; n < TABS.length; n++) tabs.get(n).setSelected(TABS[n].equals(tab));
        competitions.setText(competition.isEmpty() ? "Competições" : competition);
        // Status picks one message: nothing loaded at all, nothing in this filter, or empty when
        // there are cards, which uncovers the rail.
        status.setText(games.isEmpty() ? "Nenhum jogo disponível para hoje ou amanhã." : shown.isEmpty() ? "Nenhum jogo neste filtro." : "");
        // The whole list is redrawn and scrolled back to the first card, since old positions no
        // longer match.
        rail.getAdapter().notifyDataSetChanged();
        rail.scrollToPosition(0);
        // Any filter change replaces a card chosen earlier with the featured game of the new list.
        bind(SportsData.featured(shown, System.currentTimeMillis()));
    }

    void chooseCompetition() {
        List<String> names = new ArrayList<>();
        // Distinct non-empty names from all games, not only those shown.
        for (SportsData.Game game : games) if (!game.competition.isEmpty() && !names.contains(game.competition)) names.add(game.competition);
        Collections.sort(names);
        // The all-entry is inserted after sorting so it stays at index 0, and any other index maps
        // straight into names.
        names.add(0, "Todas as competições");
        // Preselects the current competition; for an empty one indexOf returns -1, which the max
        // turns into 0.
        UltraDialog.choices(a, "Competição", names.toArray(new String[0]), "layers", Math.max(0, names.indexOf(competition)), index -> {
            // Index 0 clears the competition; any other index filters on that name.
            competition = index == 0 ? "" : names.get(index);
            filter();
        });
    }

    /** Fills the top panel with the game, or with the status when there is none. */
    void bind(SportsData.Game game) {
        // Old channel buttons are removed first, whatever game comes next.
        channels.removeAllViews();
        badge.setText(game == null ? "ESPORTES" : game.badge());
        // Live games color the badge differently from all other phases.
        badge.setTextColor(game != null && game.phase == SportsData.Phase.LIVE ? 0xFFFF5A5F : UltraUI.GOLD);
        league.setText(game == null ? "" : game.competition);
        home.setText(game == null ? "" : game.home);
        away.setText(game == null ? "" : game.away);
        versus.setText(game == null ? "" : game.versus());
        // The badge of a game not yet played already names its day and time.
        when.setText(game != null && (game.phase == SportsData.Phase.LIVE || game.phase == SportsData.Phase.FINISHED) ? game.when() : "");
        crest(homeImage, game == null ? null : game.homeImage);
        crest(awayImage, game == null ? null : game.awayImage);
        // With no game, the panel stays cleared and no channels are built.
        if (game == null) return;
        // With no channels only this note is added and the loop below adds nothing.
        if (game.channels.isEmpty()) channels.addView(ui.text("Transmissão não informada", 15, UltraUI.MUTED));
        // Falls back to an empty list when no live catalog is loaded, so every channel then shows
        // as unavailable.
        List<Repository.Item> live = repo.catalogs.getOrDefault("live", Collections.emptyList());
        for (int n = 0; n < game.channels.size(); n++) {
            SportsData.Channel channel = game.channels.get(n);
            List<Repository.Item> found = SportsData.match(channel.name, live);
            // The best match plays: the exact name first, then the same name without quality tags.
            Button button = ui.button(found.isEmpty() ? channel.name + " (indisponível)" : channel.name, found.isEmpty() ? "tv" : "live", () -> {
                if (found.isEmpty()) a.message("O canal " + channel.name + " não está na sua lista.");
                else a.protect(found.get(0), () -> a.openPlayer(found.get(0), 0));
            });
            button.setTag("sports-channel-" + n);
            // Unmatched channels are dimmed to 60% yet stay clickable to explain why.
            button.setAlpha(found.isEmpty() ? .6f : 1f);
            channels.addView(button, spaced(-2));
        }
    }

    void crest(ImageView view, String url) {
        // A null url clears the view, so a recycled card doesn't keep an old crest; a failed load
        // shows the cup icon.
        if (url == null) view.setImageDrawable(null);
        else Glide.with(a).load(url).error(RasterAssets.tv("cup")).into(view);
    }

    final class Cards extends RecyclerView.Adapter<Card> {
        @NonNull @Override public Card onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LinearLayout card = a.column();
            card.setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(8));
            TvStyle.focus(card, false, ui.px(12));
            // Cards are 252px wide and fill the rail's height.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ui.px(252), -1);
            params.setMargins(ui.px(5), 0, ui.px(5), 0);
            card.setLayoutParams(params);
            return new Card(card);
        }

        @Override public void onBindViewHolder(@NonNull Card holder, int position) {
            SportsData.Game game = shown.get(position);
            holder.itemView.setTag("sports-game-" + position);
            holder.itemView.setContentDescription(game.home + " x " + game.away);
            holder.competition.setText(game.competition);
            holder.versus.setText(game.versus());
            holder.teams.setText(game.home + " x " + game.away);
            holder.badge.setText(game.badge());
            // Three colors: one for live, muted for finished, gold for upcoming and the rest.
            holder.badge.setTextColor(game.phase == SportsData.Phase.LIVE ? 0xFFFF5A5F : game.phase == SportsData.Phase.FINISHED ? UltraUI.MUTED : UltraUI.GOLD);
            crest(holder.home, game.homeImage);
            crest(holder.away, game.awayImage);
            holder.itemView.setOnClickListener(view -> {
                // Shows this game in the panel and moves focus to its first channel button; when
                // the panel holds only the no-broadcast note, focus stays on the card.
                bind(game);
                if (channels.getChildAt(0) instanceof Button) channels.getChildAt(0).requestFocus();
            });
        }

        @Override public int getItemCount() { return shown.size(); }
    }

    final class Card extends RecyclerView.ViewHolder {
        final TextView competition, versus, teams, badge;
        final ImageView home, away;

        /**
         * Top to bottom: competition line, a row of crests around the versus text, the team names,
         * then the badge.
         */
        Card(LinearLayout card) {
            super(card);
            competition = line(card, null, 12, UltraUI.MUTED, 20);
            LinearLayout row = a.row();
            card.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
            home = logo(row, 40);
            // versus reuses team, so it fills the width between the two 40px crests.
            versus = team(row, null, Gravity.CENTER);
            away = logo(row, 40);
            teams = line(card, null, 14, UltraUI.WHITE, 22);
            badge = line(card, null, 12, UltraUI.GOLD, 20);
        }
    }
}
