/*
 * Builds the live TV screen: a header, a search bar, and three weighted panels holding the
 * categories, the channel list and a player preview with program info and action buttons. show()
 * stores the preview frame, status label and suspend/resume callbacks in shared activity fields,
 * so the activity can reach back into this screen through playing() and render(). Choosing a
 * category stores its id and re-filters the grid; choosing a channel passes through a.protect and
 * then a.play into the preview frame. Layout listeners fit eleven category rows and six channel
 * rows to their list heights and keep the preview at 16:9. suspend() and resume() drop and restore
 * the activity's link to this screen, and resume() restarts the current channel if no player
 * exists.
 */
package com.talvilor.maxplayultra;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class LiveScreen extends CatalogScreen {
    /**
     * Scaling and widget helper; every size on this screen goes through its px().
     */
    final TvStyle ui;
    FrameLayout video;
    TextView channelCount, name, time, now, next;
    ProgressBar progress;
    Button full, favorite, epg, audio;
    /**
     * Channel chosen or being played; it stays null until choose() or playing() sets it, and
     * render(), favorite() and the EPG action do nothing while it is null.
     */
    Repository.Item current;

    LiveScreen(MainActivity app) {
        super(app, "live", false);
        ui = new TvStyle(app);
    }

    @Override
    void show() {
        // Registers this screen with the activity so it can pause the preview on leave and rebuild
        // it on return through suspend() and resume().
        a.page("live", true);
        a.liveScreen = this;
        a.leaveScreen = this::suspend;
        a.resumeScreen = this::resume;
        a.body.setPadding(ui.px(28), ui.px(17), ui.px(28), ui.px(20));
        LinearLayout top = a.row();
        top.addView(new UltraUI.Brand(a), new LinearLayout.LayoutParams(ui.px(184), ui.px(61)));
        View line = new View(a);
        line.setBackgroundColor(0xFF2E5592);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ui.px(1), ui.px(38));
        lineLp.setMargins(ui.px(20), 0, ui.px(24), 0);
        top.addView(line, lineLp);
        // kids is inherited and also limits which categories showCategories() lists.
        TextView title = ui.text(kids ? "CANAIS INFANTIS" : "CANAIS AO VIVO", 29, UltraUI.WHITE);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Builds two header buttons: "Início" calls a.home(false) and "Voltar" calls the
        // activity's back handling.
        for (String option : new String[]{"Início", "Voltar"}) {
            Button button = ui.button(option, option.equals("Início") ? "home" : "back",
                option.equals("Início") ? () -> a.home(false) : a::onBackPressed);
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(ui.px(126), ui.px(43));
            buttonLp.leftMargin = ui.px(10);
            top.addView(button, buttonLp);
        }
        a.body.addView(top, new LinearLayout.LayoutParams(-1, ui.px(64)));

        LinearLayout search = a.row();
        search.setBackground(new TvStyle.Surface(false, ui.px(12), false));
        query = a.field("Buscar nesta seção...", false);
        query.setTag("catalog-search");
        query.setBackgroundColor(Color.TRANSPARENT);
        query.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(17));
        query.setPadding(ui.px(18), 0, ui.px(12), 0);
        query.setCompoundDrawables(new TvStyle.Icon("search", ui.px(24)), null, null, null);
        query.setCompoundDrawablePadding(ui.px(16));
        search.addView(query, new LinearLayout.LayoutParams(0, -1, 1));
        count = ui.text("", 15, UltraUI.WHITE);
        count.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        count.setPadding(0, 0, ui.px(18), 0);
        search.addView(count, new LinearLayout.LayoutParams(ui.px(154), -1));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, ui.px(47));
        searchLp.setMargins(0, ui.px(6), 0, ui.px(10));
        a.body.addView(search, searchLp);

        LinearLayout content = a.row();
        // Stops LinearLayout from aligning text baselines across the three panels, which have
        // different content and heights.
        content.setBaselineAligned(false);
        // Zero height with weight 1 gives the panels all body height left after the header and
        // search rows.
        a.body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout categoryBox = panel(content, 21, 0);
        TextView categoryTitle = ui.text("Categorias", 17, UltraUI.WHITE);
        categoryTitle.setPadding(ui.px(10), 0, 0, 0);
        categoryBox.addView(categoryTitle, new LinearLayout.LayoutParams(-1, ui.px(32)));
        categories = new RecyclerView(a);
        categories.setTag("catalog-categories");
        categories.setId(View.generateViewId());
        categories.setLayoutManager(new LinearLayoutManager(a));
        // No item animator, so rebinding rows for a new size redraws them in place.
        categories.setItemAnimator(null);
        categoryBox.addView(categories, new LinearLayout.LayoutParams(-1, 0, 1));
        // Eleven category rows share the list height; the remainder goes to bottom padding.
        categories.addOnLayoutChangeListener((view, left, topEdge, right, bottom, leftOld, topOld, rightOld, bottomOld) -> {
            // Each row gets height / 11 minus its vertical margins, so eleven slots use height -
            // height % 11. For example, height 500 gives 45 per slot and 5 px of bottom padding.
            int height = bottom - topEdge;
            // Reacts only when the height really changes, because setPadding below starts another
            // layout and would otherwise keep firing this listener.
            if (height > 0 && height != bottomOld - topOld) {
                categories.setPadding(0, 0, 0, height % 11);
                // Posted because RecyclerView rejects adapter notifications while it is computing
                // a layout.
                categories.post(() -> {
                    if (categories.getAdapter() != null) {
                        // Rebinding all rows makes onBindViewHolder recompute each row height from
                        // the new list height.
                        categories.getAdapter().notifyItemRangeChanged(0, categories.getAdapter().getItemCount(), "geometry");
                    }
                });
            }
        });
        LinearLayout channelBox = panel(content, 30, 8);
        channelCount = ui.text("Canais", 17, UltraUI.WHITE);
        channelCount.setPadding(ui.px(8), 0, 0, 0);
        channelBox.addView(channelCount, new LinearLayout.LayoutParams(-1, ui.px(32)));
        FrameLayout gridFrame = new FrameLayout(a);
        channelBox.addView(gridFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        grid = new RecyclerView(a);
        grid.setTag("catalog-grid");
        grid.setId(View.generateViewId());
        grid.setLayoutManager(new LinearLayoutManager(a));
        grid.setItemAnimator(null);
        gridFrame.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        status = ui.text("Carregando catálogo...", 16, UltraUI.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(3);
        status.setPadding(ui.px(12), 0, ui.px(12), 0);
        gridFrame.addView(status, new FrameLayout.LayoutParams(-1, -1));
        adapter = new Channels();
        grid.setAdapter(adapter);
        // Six channel rows fill the visible list height.
        grid.addOnLayoutChangeListener((view, left, topEdge, right, bottom, leftOld, topOld, rightOld, bottomOld) -> {
            int height = bottom - topEdge;
            if (height > 0 && height != bottomOld - topOld) {
                // The 6 px subtracted matches the 3 px top and bottom row margins, so six rows
                // fill the list exactly. For example, height 600 gives slots of 100 and rows 94
                // tall when px(n) equals n.
                adapter.liveHeight = height / 6 - ui.px(6);
                // Rows already on screen are not rebound by a size change, so their heights are
                // patched directly.
                for (int index = 0; index < grid.getChildCount(); index++) {
                    adapter.bindSize((MainActivity.ItemHolder) grid.getChildViewHolder(grid.getChildAt(index)), false);
                }
                // Posted so the new row heights are measured in a fresh layout pass, not in the
                // pass still running.
                grid.post(grid::requestLayout);
            }
        });
        LinearLayout playerBox = panel(content, 47, 8);
        playerBox.setPadding(ui.px(9), ui.px(9), ui.px(9), ui.px(12));
        video = new FrameLayout(a);
        video.setTag("live-preview");
        video.setBackgroundColor(Color.BLACK);
        video.setClipToOutline(true);
        playerBox.addView(video, new LinearLayout.LayoutParams(-1, ui.px(310)));
        // Shares the preview frame with the activity, which places the player and status overlay
        // in it.
        a.previewHost = video;
        a.playerStatus = ui.text("Selecione um canal para iniciar", 17, UltraUI.MUTED);
        a.playerStatus.setGravity(Gravity.CENTER);
        a.playerStatus.setMaxLines(2);
        video.addView(a.playerStatus, new FrameLayout.LayoutParams(-1, -1));
        // Keeps the preview at 16:9 within the space left for the program info and actions.
        playerBox.addOnLayoutChangeListener((view, left, topEdge, right, bottom, leftOld, topOld, rightOld, bottomOld) -> {
            int width = right - left - playerBox.getPaddingLeft() - playerBox.getPaddingRight();
            // Reserves height for the heading, progress bar, now and next lines and the action row
            // below the preview.
            int available = bottom - topEdge - playerBox.getPaddingTop() - playerBox.getPaddingBottom() - ui.px(202);
            // The height is the 16:9 height for the full width, capped by the free space and never
            // below 0. For example, width 720 gives 405, and with 300 free the height is 300.
            int height = Math.max(0, Math.min(width * 9 / 16, available));
            // Width follows the capped height at 16:9, so height 300 gives round(533.3) = 533, and
            // never exceeds the panel width.
            int playerWidth = Math.min(width, Math.round(height * 16f / 9f));
            // Updates only on a change, because setLayoutParams requests a new layout and would
            // trigger this listener again.
            if (video.getLayoutParams().height != height || video.getLayoutParams().width != playerWidth) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) video.getLayoutParams();
                layout.height = height;
                layout.width = playerWidth;
                layout.gravity = Gravity.CENTER_HORIZONTAL;
                video.setLayoutParams(layout);
            }
        });
        LinearLayout heading = a.row();
        name = ui.text("Nenhum canal selecionado", 20, UltraUI.WHITE);
        name.setTypeface(null, Typeface.BOLD);
        heading.addView(name, new LinearLayout.LayoutParams(0, -1, 1));
        time = ui.text("", 14, UltraUI.WHITE);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        heading.addView(time, new LinearLayout.LayoutParams(ui.px(102), -1));
        playerBox.addView(heading, new LinearLayout.LayoutParams(-1, ui.px(45)));
        progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        progress.setTag("live-program-progress");
        // Progress values passed in render() are read on a 0–1000 scale.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(UltraUI.GREEN));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF263B5C));
        playerBox.addView(progress, new LinearLayout.LayoutParams(-1, ui.px(6)));
        // INVISIBLE rather than GONE keeps the bar's 6 px slot, so the text below does not move
        // when program data arrives.
        progress.setVisibility(View.INVISIBLE);
        now = ui.text("Programação indisponível", 16, UltraUI.WHITE);
        now.setTag("live-now");
        next = ui.text("Próximo: Programação indisponível", 15, UltraUI.MUTED);
        next.setTag("live-next");
        now.setMaxLines(2);
        next.setMaxLines(2);
        playerBox.addView(now, new LinearLayout.LayoutParams(-1, ui.px(49)));
        playerBox.addView(next, new LinearLayout.LayoutParams(-1, ui.px(41)));
        View spacer = new View(a);
        // The weighted spacer pushes the action row to the bottom of the panel.
        playerBox.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = a.row();
        full = action(actions, "Tela cheia", "fullscreen", a::toggleFull);
        favorite = action(actions, "Favorito", "heart", this::favorite);
        epg = action(actions, "EPG", "epg", () -> {
            if (current != null) {
                a.showEpg(current, true);
            }
        });
        audio = action(actions, "Áudio", "audio", () -> a.tracks(C.TRACK_TYPE_AUDIO));
        playerBox.addView(actions, new LinearLayout.LayoutParams(-1, ui.px(51)));
        // The actions stay disabled and out of the focus order until playing() enables them;
        // pressing up from them goes to the channel grid.
        for (Button button : new Button[]{full, favorite, epg, audio}) {
            button.setNextFocusUpId(grid.getId());
            button.setEnabled(false);
            button.setFocusable(false);
        }
        UltraUI.linkRow(full, favorite, epg, audio);
        // Keeps the "Canais (n)" header in step with full reloads, inserts and removals; item
        // changes and moves leave it as is.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { updateCount(); }
            public void onItemRangeInserted(int start, int itemCount) { updateCount(); }
            public void onItemRangeRemoved(int start, int itemCount) { updateCount(); }
        });
        showCategories();
        // Every query edit jumps back to the first result and filters again.
        a.watch(query, () -> {
            resetPosition = true;
            filter();
        });
        // Sets D-pad focus routes: search down to channels, categories to channels, channels left
        // to categories and right to the fullscreen button.
        query.setNextFocusDownId(grid.getId());
        categories.setNextFocusRightId(grid.getId());
        grid.setNextFocusLeftId(categories.getId());
        grid.setNextFocusRightId(full.getId());
        // Fills the grid once with the current category and empty query.
        filter();
    }

    /**
     * Adds a padded, styled column to the content row; its weight sets its share of the width (21,
     * 30 and 47 in show), and leftDp becomes a scaled left margin.
     */
    LinearLayout panel(LinearLayout row, float weight, int leftDp) {
        LinearLayout box = a.column();
        box.setBackground(new TvStyle.Surface(false, ui.px(11), false));
        box.setPadding(ui.px(6), ui.px(6), ui.px(6), ui.px(6));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, weight);
        layout.leftMargin = ui.px(leftDp);
        row.addView(box, layout);
        return box;
    }

    /**
     * Creates an equal-width action button whose tag is "live-" plus id and whose icon is drawn
     * from the same id.
     */
    Button action(LinearLayout row, String label, String id, Runnable run) {
        Button button = ui.button(label, null, run);
        TvStyle.focus(button, false, ui.px(11));
        button.setTag("live-" + id);
        button.setPadding(ui.px(7), 0, ui.px(7), 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(13));
        button.setCompoundDrawablePadding(ui.px(6));
        button.setCompoundDrawables(new UltraIcon(id, ui.px(20), UltraUI.WHITE), null, null, null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, 1);
        layout.setMargins(ui.px(3), 0, ui.px(3), 0);
        row.addView(button, layout);
        return button;
    }

    void updateCount() {
        // Shows the number of rows currently in the adapter, that is, the filtered result.
        channelCount.setText("Canais (" + adapter.getItemCount() + ")");
    }

    @Override
    void showCategories() {
        // Lists three fixed entries first ("all", "fav", "recent"), since the category icons
        // choose by position 0 to 2.
        List<Repository.Category> values = new ArrayList<>();
        values.add(new Repository.Category("all", "Todos"));
        values.add(new Repository.Category("fav", "Favoritos"));
        values.add(new Repository.Category("recent", "Recentes"));
        // Adds live categories in repository order, skipping ids in the "hidden_live" preference
        // set and, in kids mode, any for which kidsCategory() is false.
        for (Repository.Category category : repo.categories.getOrDefault("live", Collections.emptyList())) {
            if (!repo.prefs.getStringSet("hidden_live", Collections.emptySet()).contains(category.id)
                && (!kids || kidsCategory(category))) {
                values.add(category);
            }
        }
        categories.setAdapter(new Categories(values));
    }

    /**
     * Selecting stores the id, resets the scroll position, moves the highlight and re-filters; a
     * category whose name Rules.adult flags runs this only through a.pin.
     */
    void choose(Repository.Category category) {
        Runnable select = () -> {
            selected = category.id;
            resetPosition = true;
            ((Categories) categories.getAdapter()).select(selected);
            filter();
        };
        if (Rules.adult(category.name)) {
            a.pin(select);
        } else {
            select.run();
        }
    }

    /**
     * The whole choice runs through a.protect; picking the channel already playing with a live
     * player toggles fullscreen instead of restarting the stream.
     */
    void choose(Repository.Item item) {
        a.protect(item, () -> {
            if (a.playing != null && a.player != null && a.playing.id.equals(item.id)) {
                a.toggleFull();
                return;
            }
            current = item;
            // The play queue is the whole live catalog, not the filtered grid.
            a.queue = repo.catalogs.getOrDefault("live", Collections.emptyList());
            // Starts playback in the preview frame from position 0 without fullscreen.
            a.play(item, video, false, 0L);
        });
    }

    void playing(Repository.Item item) {
        // A fresh loading label is added over the preview on each call and becomes the activity's
        // playerStatus.
        a.playerStatus = ui.text("Carregando canal...", 16, UltraUI.WHITE);
        a.playerStatus.setGravity(Gravity.CENTER);
        a.playerStatus.setMaxLines(3);
        a.playerStatus.setPadding(ui.px(16), 0, ui.px(16), 0);
        video.addView(a.playerStatus, new FrameLayout.LayoutParams(-1, -1));
        current = item;
        name.setText(item.name);
        for (Button button : new Button[]{full, favorite, epg, audio}) {
            button.setEnabled(true);
            button.setFocusable(true);
        }
        // Reads the favorite state back from the database so the button matches the stored value.
        favorite.setSelected(repo.db.favorite(session, item));
        refreshSelection();
        // Builds the program info from the activity's live EPG at the current time in Unix
        // seconds.
        render(new LiveProgram(a.liveEpg, System.currentTimeMillis() / 1000L));
    }

    void refreshSelection() {
        // Only rows on screen are updated here; rows bound later get their state in
        // onBindViewHolder. A row matches when its tag, set to the item id while binding, equals
        // the current id.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            child.setSelected(current != null && current.id.equals(child.getTag()));
        }
    }

    void favorite() {
        if (current == null) {
            return;
        }
        // After toggling, the button state is read back from the database, and the favorites list
        // is filtered again so a removed channel leaves it.
        repo.db.toggleFavorite(session, current);
        favorite.setSelected(repo.db.favorite(session, current));
        if (selected.equals("fav")) {
            filter();
        }
    }

    void render(LiveProgram program) {
        if (current == null) {
            return;
        }
        time.setText(program.time());
        // "Agora:" is prefixed only when program data is available; otherwise the title text is
        // shown on its own.
        now.setText(program.available() ? "Agora: " + program.title() : program.title());
        next.setText("Próximo: " + program.nextTitle());
        progress.setVisibility(program.available() ? View.VISIBLE : View.INVISIBLE);
        progress.setProgress(program.progress());
    }

    @Override
    void suspend() {
        super.suspend();
        // Clears the link only if it still points here, so a newer live screen's registration
        // survives.
        if (a.liveScreen == this) {
            a.liveScreen = null;
        }
    }

    @Override
    void resume() {
        // Re-registers before super.resume() so the screen is reachable while the base class
        // restores itself.
        a.liveScreen = this;
        super.resume();
        a.previewHost = video;
        // Restarts the last channel in the preview when returning finds no player.
        if (current != null && a.player == null) {
            a.play(current, video, false, 0L);
        }
    }

    /**
     * Category list styled for this screen: it sizes rows to the list height, draws an icon for
     * each row and routes D-pad right to the channels.
     */
    final class Categories extends MainActivity.CategoryAdapter {
        Categories(List<Repository.Category> values) {
            // Clicks call choose(Category); the highlight starts from the screen's current
            // selection.
            LiveScreen.this.a.super(values, LiveScreen.this::choose);
            selected = LiveScreen.this.selected;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView value) {
            // Records the list this adapter is attached to in host.
            host = value;
        }

        @NonNull
        @Override
        public MainActivity.CategoryHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
            // The button's own action is a no-op; onBindViewHolder sets the real click listener
            // for each item.
            Button button = ui.button("", null, () -> { });
            TvStyle.focus(button, false, ui.px(10));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(14));
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setPadding(ui.px(12), 0, ui.px(8), 0);
            button.setCompoundDrawablePadding(ui.px(14));
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, ui.px(43));
            layout.setMargins(ui.px(2), ui.px(3), ui.px(2), ui.px(3));
            button.setLayoutParams(layout);
            return new MainActivity.CategoryHolder(button);
        }

        @Override
        public void onBindViewHolder(@NonNull MainActivity.CategoryHolder holder, int index) {
            Repository.Category item = items.get(index);
            if (categories.getHeight() > 0) {
                // Row height is height / 11 minus margins with a 30 px floor; for example, height
                // 500 gives 45 - 6 = 39 when px(n) equals n.
                holder.b.getLayoutParams().height = Math.max(ui.px(30), categories.getHeight() / 11 - ui.px(6));
            }
            holder.b.setText(item.name);
            holder.b.setTag(item.id);
            holder.b.setContentDescription(item.name);
            holder.b.setSelected(item.id.equals(selected));
            // Positions 0, 1 and 2 get the grid, heart and EPG icons, and other categories a TV
            // icon; the selected row's icon is gold.
            holder.b.setCompoundDrawables(
                new UltraIcon(index == 0 ? "grid" : index == 1 ? "heart" : index == 2 ? "epg" : "tv", ui.px(22),
                    item.id.equals(selected) ? UltraUI.GOLD : UltraUI.WHITE), null, null, null);
            holder.b.setOnClickListener(view -> click.accept(item));
            holder.b.setNextFocusRightId(grid.getId());
            holder.b.setOnKeyListener((view, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                boolean handled = false;
                // Right moves focus to the first visible channel row and consumes the key even
                // when the grid is empty.
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View first = grid.getChildAt(0);
                    if (first != null) {
                        first.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            });
        }
    }

    /**
     * Channel list adapter; every row height comes from liveHeight, which the grid's layout
     * listener sets to a sixth of the list height.
     */
    final class Channels extends MainActivity.ItemAdapter {
        /**
         * Rows start 76 px tall until the grid is first measured, and clicks call choose(Item).
         */
        Channels() { LiveScreen.this.a.super(true, LiveScreen.this::choose); liveHeight = ui.px(76); }

        @Override
        void bindSize(MainActivity.ItemHolder holder, boolean episode) {
            // The episode flag is ignored; live rows use one shared height.
            holder.itemView.getLayoutParams().height = liveHeight;
        }

        @NonNull
        @Override
        public MainActivity.ItemHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
            // Each row holds a logo, a channel number, a name up to two lines and a small quality
            // badge.
            LinearLayout row = a.row();
            row.setPadding(ui.px(8), ui.px(7), ui.px(8), ui.px(7));
            TvStyle.focus(row, false, ui.px(11));
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, liveHeight);
            layout.setMargins(ui.px(2), ui.px(3), ui.px(2), ui.px(3));
            row.setLayoutParams(layout);
            ImageView logo = new ImageView(a);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(logo, new LinearLayout.LayoutParams(ui.px(48), -1));
            TextView number = ui.text("", 12, UltraUI.MUTED);
            number.setGravity(Gravity.CENTER);
            row.addView(number, new LinearLayout.LayoutParams(ui.px(36), -1));
            TextView channelName = ui.text("", 14, UltraUI.WHITE);
            channelName.setMaxLines(2);
            row.addView(channelName, new LinearLayout.LayoutParams(0, -1, 1));
            TextView quality = ui.text("", 12, UltraUI.MUTED);
            quality.setGravity(Gravity.CENTER);
            quality.setBackground(UltraUI.box(0xFF19263B, 0xFF19263B, ui.px(6)));
            LinearLayout.LayoutParams qualityLayout = new LinearLayout.LayoutParams(ui.px(36), ui.px(27));
            qualityLayout.leftMargin = ui.px(5);
            row.addView(quality, qualityLayout);
            return new Channel(row, logo, channelName, quality, number);
        }

        @Override
        public void onBindViewHolder(@NonNull MainActivity.ItemHolder base, int index) {
            Channel holder = (Channel) base;
            final Repository.Item item = getItem(index).item;
            bindSize(holder, false);
            holder.name.setText(item.name);
            // Numbers show list position, not a stored channel number, padded to three digits:
            // index 0 gives "001" and index 999 gives "1000".
            holder.number.setText(String.format(Locale.US, "%03d", index + 1));
            String quality = LiveProgram.declaredQuality(item.name);
            holder.meta.setText(quality);
            // The quality badge is removed from the row when the name yields no quality text.
            holder.meta.setVisibility(quality.isEmpty() ? View.GONE : View.VISIBLE);
            // The item id tag is what refreshSelection() compares with the current channel.
            holder.itemView.setTag(item.id);
            holder.itemView.setContentDescription(item.name);
            holder.itemView.setSelected(LiveScreen.this.current != null && LiveScreen.this.current.id.equals(item.id));
            holder.itemView.setOnClickListener(view -> click.accept(item));
            holder.itemView.setNextFocusRightId(full.getId());
            holder.itemView.setNextFocusLeftId(categories.getId());
            // A long press offers a single add or remove favorite option; toggling also updates
            // the favorite button when this is the current channel and re-filters the favorites
            // list.
            holder.itemView.setOnLongClickListener(view -> {
                UltraDialog.choices(a, item.name,
                    new String[]{repo.db.favorite(session, item) ? "Remover dos favoritos" : "Adicionar aos favoritos"},
                    "heart", 0, ignored -> {
                        repo.db.toggleFavorite(session, item);
                        if (LiveScreen.this.current != null && LiveScreen.this.current.id.equals(item.id)) {
                            favorite.setSelected(repo.db.favorite(session, item));
                        }
                        if (LiveScreen.this.selected.equals("fav")) {
                            LiveScreen.this.filter();
                        }
                    });
                return true;
            });
            // Logos load at 60 px, fitted, with the launcher icon shown while loading and on
            // failure.
            Glide.with(a).load(item.image).override(ui.px(60), ui.px(60)).fitCenter()
                .placeholder(R.drawable.ic_launcher)
                .error(R.drawable.ic_launcher)
                .into(holder.image);
        }
    }

    /**
     * Channel row holder that adds the channel number view to the base holder's image, name and
     * meta fields.
     */
    static final class Channel extends MainActivity.ItemHolder {
        final TextView number;

        Channel(View root, ImageView image, TextView name, TextView meta, TextView number) {
            super(root, image, name, meta);
            this.number = number;
        }
    }
}
