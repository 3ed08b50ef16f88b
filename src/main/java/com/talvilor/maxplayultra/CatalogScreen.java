/*
 * Builds and drives one catalog screen for a content kind: a search field and count, a category
 * list on the left, an item grid (a single-column list plus a preview player pane for live), and a
 * status overlay. filter is the central path. It snapshots the selection, search text and hidden
 * categories on the UI thread, scans the kind's CatalogIndex on repo.io, and posts the result
 * back, where revision tokens drop stale results. Category clicks, text changes, resume and a
 * successful background refresh all re-enter filter, while suspend and resume, hooked into the
 * activity, stop and restart that work when the screen is left and revisited.
 */
package com.talvilor.maxplayultra;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

class CatalogScreen {
    final MainActivity a;
    final Repository repo;
    final String kind;
    final boolean anime;
    final String session;
    EditText query;
    TextView count, status;
    RecyclerView categories, grid;
    MainActivity.ItemAdapter adapter;
    /**
     * Latest worker task; it is cancelled with interruption when a newer filter starts or the
     * screen is suspended.
     */
    Future<?> pending;
    /**
     * Incremented by each filter call and by suspend; each task captures its value as a token, and
     * its posted results apply only while the token still matches.
     */
    int revision;
    /**
     * refreshChecked limits the background refresh check to one per screen; resetPosition asks for
     * a scroll to the top after the next result; animeResolved and animeUnavailable record whether
     * the anime shortcut has been applied and whether it found nothing.
     */
    boolean refreshChecked, resetPosition, animeResolved, animeUnavailable, active = true;
    boolean initialFocus = true, kids;
    final long opened = SystemClock.elapsedRealtime();
    /**
     * selected is the category the user asked for; displayedCategory is the one whose result is on
     * screen, and a difference between them is passed to submitList.
     */
    String selected = "all", displayedCategory = "";

    CatalogScreen(MainActivity activity, String kind, boolean anime) {
        a = activity; repo = a.repo; this.kind = kind; this.anime = anime; session = repo.session;
    }

    void show() {
        a.page(kind, true);
        // The activity calls these hooks when the screen is left and revisited, mapping to suspend
        // and resume.
        a.leaveScreen = this::suspend;
        a.resumeScreen = this::resume;
        a.internalHeader(kind.equals("live") ? "CANAIS AO VIVO" : kind.equals("movie") ? "FILMES" : "SÉRIES");
        LinearLayout toolbar = a.row();
        query = a.field("Buscar nesta seção", false);
        query.setTextSize(13);
        query.setPadding(a.dp(10), a.dp(3), a.dp(10), a.dp(3));
        toolbar.addView(query, new LinearLayout.LayoutParams(0, a.dp(34), 1));
        count = a.text("", 11, UltraUI.MUTED);
        count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        toolbar.addView(count, new LinearLayout.LayoutParams(a.dp(126), a.dp(34)));
        a.body.addView(toolbar, new LinearLayout.LayoutParams(-1, a.dp(40)));
        LinearLayout workspace = a.row();
        workspace.setGravity(Gravity.TOP);
        a.body.addView(workspace, new LinearLayout.LayoutParams(-1, 0, 1));
        categories = new RecyclerView(a);
        categories.setTag("catalog-categories");
        categories.setId(View.generateViewId());
        categories.setLayoutManager(new LinearLayoutManager(a));
        categories.setItemAnimator(null);
        workspace.addView(categories, new LinearLayout.LayoutParams(a.dp(142), -1));
        FrameLayout gridPane = new FrameLayout(a);
        // Live gives the list weight 1.12 and shares the row with the preview pane of weight 1.6
        // added by livePreview.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, -1, kind.equals("live") ? 1.12f : 1f);
        gp.leftMargin = a.dp(6);
        workspace.addView(gridPane, gp);
        grid = new RecyclerView(a);
        grid.setTag("catalog-grid");
        grid.setId(View.generateViewId());
        grid.setItemAnimator(null);
        grid.setPadding(a.dp(2), a.dp(2), a.dp(2), a.dp(2));
        grid.setClipToPadding(true);
        // Non-live grids start at 6 columns; the layout listener below replaces that count once
        // the real width is known.
        RecyclerView.LayoutManager gm = kind.equals("live") ? new LinearLayoutManager(a) : new GridLayoutManager(a, 6);
        grid.setLayoutManager(gm);
        gridPane.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        status = a.text("Carregando catálogo...", 14, UltraUI.MUTED);
        status.setGravity(Gravity.CENTER);
        status.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(12));
        gridPane.addView(status, new FrameLayout.LayoutParams(-1, -1));
        // For live, clicking the channel that is already playing with a player present toggles
        // fullscreen. Otherwise the queue becomes the whole live catalog, the channel plays in the
        // preview from its stored position, and its EPG is shown. Other kinds open the detail
        // view. Every click goes through a.protect.
        adapter = a.new ItemAdapter(kind.equals("live"), item -> a.protect(item, () -> {
            if (kind.equals("live")) {
                if (a.playing != null && a.playing.id.equals(item.id) && a.player != null) a.toggleFull();
                else {
                    a.queue = repo.catalogs.getOrDefault(kind, Collections.emptyList());
                    a.play(item, a.previewHost, false, repo.db.position(repo.session, item));
                    a.showEpg(item, false);
                }
            } else a.detail(item);
        }));
        grid.setAdapter(adapter);
        if (kind.equals("live")) {
            livePreview(workspace);
            // Sizes rows so a whole number fits the height: with dp(58)=116 px and 610 px
            // available, 5 rows of 122 px minus margins, and the 10 px remainder goes to bottom
            // padding. Runs only when the height changes, so the padding change does not loop.
            grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                int available = b - t - grid.getPaddingTop() - grid.getPaddingBottom();
                if (available <= 0 || b - t == ob - ot) return;
                int spanRows = Math.max(1, available / a.dp(58));
                adapter.liveHeight = available / spanRows - a.dp(3) * 2;
                grid.setPadding(a.dp(2), a.dp(2), a.dp(2), a.dp(2) + available % spanRows);
                // Already attached holders are not rebound by the adapter, so their size is
                // reapplied here, and the layout request is posted to run after the current layout
                // pass.
                for (int i = 0; i < grid.getChildCount(); i++) adapter.bindSize(
                        (MainActivity.ItemHolder) grid.getChildViewHolder(grid.getChildAt(i)), false);
                grid.post(grid::requestLayout);
            });
        } else {
            grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Acts only on a real size change. Columns are clamped to 5..9: with dp(105)=210
                // px and 1000 px width, 4 is raised to 5 and each cell is 200 px wide. At least 2
                // rows are kept visible.
                if (r - l == or - ol && b - t == ob - ot) return;
                int available = r - l - grid.getPaddingLeft() - grid.getPaddingRight();
                int height = b - t - grid.getPaddingTop() - grid.getPaddingBottom();
                if (available <= 0 || height <= 0) return;
                int columns = Math.max(5, Math.min(9, available / a.dp(105)));
                ((GridLayoutManager) grid.getLayoutManager()).setSpanCount(columns);
                int itemWidth = available / columns;
                int visibleRows = Math.max(2, height / a.dp(205));
                adapter.size(itemWidth - a.dp(3) * 2, height / visibleRows - a.dp(3) * 2);
            });
        }
        grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                // Focus is posted, and both flags are rechecked inside, because filter's result
                // handler may already have taken initial focus or the screen may have been
                // suspended.
                if (initialFocus) grid.post(() -> {
                    if (active && initialFocus) {
                        initialFocus = false;
                        child.requestFocus();
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) { }
        });
        // The category adapter must exist before any filter result arrives, since the result
        // handler casts categories.getAdapter().
        showCategories();
        a.watch(query, this::filter);
        categories.setNextFocusRightId(grid.getId());
        grid.setNextFocusLeftId(categories.getId());
        query.setNextFocusDownId(grid.getId());
        filter();
    }

    void livePreview(LinearLayout workspace) {
        LinearLayout right = a.column();
        right.setPadding(a.dp(12), a.dp(2), 0, 0);
        workspace.addView(right, new LinearLayout.LayoutParams(0, -1, 1.6f));
        a.previewHost = new FrameLayout(a);
        a.previewHost.setTag("live-preview");
        a.previewHost.setBackground(UltraUI.box(0xE0040A13, 0xFF1E3A65, a.dp(8)));
        right.addView(a.previewHost, new LinearLayout.LayoutParams(-1, 0, 1));
        a.playerStatus = a.text("Selecione um canal para iniciar\nOK novamente para tela cheia", 12, UltraUI.MUTED);
        a.playerStatus.setPadding(0, a.dp(8), 0, a.dp(4));
        a.playerStatus.setMaxLines(4);
        a.playerStatus.setEllipsize(TextUtils.TruncateAt.END);
        right.addView(a.playerStatus, new LinearLayout.LayoutParams(-1, a.dp(77)));
        a.epgProgress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        a.epgProgress.setMax(1000);
        a.epgProgress.setVisibility(View.GONE);
        right.addView(a.epgProgress, new LinearLayout.LayoutParams(-1, a.dp(3)));
        LinearLayout controls = a.row();
        right.addView(controls, new LinearLayout.LayoutParams(-1, a.dp(36)));
        String[] labels = {"Tela cheia", "★", "EPG", "Áudio"};
        Runnable[] actions = {a::toggleFull, () -> {
            if (a.playing != null) {
                repo.db.toggleFavorite(repo.session, a.playing);
                a.message(repo.db.favorite(repo.session, a.playing) ? "Adicionado aos favoritos" : "Removido dos favoritos");
            }
        }, () -> { if (a.playing != null) a.showEpg(a.playing, true); }, () -> a.tracks(C.TRACK_TYPE_AUDIO)};
        for (int i = 0; i < labels.length; i++) {
            Button button = a.compactButton(labels[i], actions[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, a.dp(32), i == 0 ? 1.5f : 1);
            params.setMargins(a.dp(2), 0, a.dp(2), 0);
            controls.addView(button, params);
        }
    }

    /**
     * Three fixed entries come first: all, fav, and recent for live or resume for other kinds.
     * Real categories follow, limited to kidsCategory matches in kids mode.
     */
    void showCategories() {
        List<Repository.Category> values = new ArrayList<>();
        values.add(new Repository.Category("all", "Todos"));
        values.add(new Repository.Category("fav", "★ Favoritos"));
        values.add(new Repository.Category(kind.equals("live") ? "recent" : "resume",
                kind.equals("live") ? "Recentes" : "Continuar assistindo"));
        for (Repository.Category category : repo.categories.getOrDefault(kind, Collections.emptyList())) {
            if (kids && !kidsCategory(category)) continue;
            values.add(category);
        }
        MainActivity.CategoryAdapter adapter = a.new CategoryAdapter(values, category -> {
            Runnable select = () -> {
                // A manual choice marks the anime shortcut as resolved, so later filters keep the
                // user's category instead of recomputing one.
                animeResolved = true; animeUnavailable = false;
                selected = category.id; resetPosition = true;
                count.setText("Carregando...");
                ((MainActivity.CategoryAdapter) categories.getAdapter()).select(category.id);
                filter();
            };
            // Adult-named categories hand the selection to a.pin instead of running it directly.
            if (Rules.adult(category.name)) a.pin(select); else select.run();
        });
        // Keeps the current highlight when the list is rebuilt after a refresh.
        adapter.selected = selected;
        categories.setAdapter(adapter);
    }

    /**
     * A hidden category is rejected; a kids-named category is accepted; otherwise it is accepted
     * if any item of that category in the whole catalog passes HomeData.kids with the category's
     * name.
     */
    boolean kidsCategory(Repository.Category category) {
        Set<String> hidden = repo.prefs.getStringSet("hidden_" + kind, Collections.emptySet());
        if (hidden.contains(category.id)) return false;
        if (HomeData.kids(category.name)) return true;
        for (Repository.Item item : repo.catalogs.getOrDefault(kind, Collections.emptyList())) {
            if (item.categoryIds.contains(category.id) && HomeData.kids(item.json, category.name)) return true;
        }
        return false;
    }

    boolean kidsItem(Repository.Item item) {
        Set<String> adult = repo.prefs.getStringSet("adult_categories", Collections.emptySet());
        // Items in any adult category are rejected before the cached kids check runs.
        if (!Collections.disjoint(item.categoryIds, adult)) return false;
        return repo.index(kind).kids(item);
    }

    /**
     * Hooks used by filter on the worker thread: here the anime scope is off, the shortcut is on,
     * selectionSource returns the id unchanged and acceptsFilter accepts everything.
     */
    boolean animeScope() { return false; }
    boolean animeShortcut() { return true; }

    String emptyMessage(boolean unavailable) {
        // The kids message takes precedence over the missing-anime message.
        return kids ? "Nenhum conteúdo infantil disponível para este filtro."
                : unavailable ? "Nenhuma categoria de animes encontrada."
                : "Nenhum conteúdo disponível para este filtro.";
    }

    String selectionSource(String category) { return category; }

    boolean acceptsFilter(Repository.Item item, String category) { return true; }

    void filter() {
        if (!active) return;
        // The token is taken before the previous task is cancelled, so anything that task still
        // posts fails the revision check.
        int token = ++revision;
        if (pending != null) pending.cancel(true);
        long started = SystemClock.elapsedRealtime();
        // Selection, search text and hidden set are read on the UI thread so the worker uses a
        // fixed snapshot.
        String wanted = selected;
        String search = Rules.fold(query.getText().toString());
        Set<String> hidden = new HashSet<>(repo.prefs.getStringSet("hidden_" + kind, Collections.emptySet()));
        pending = repo.io.submit(() -> {
            try {
                long workStarted = SystemClock.elapsedRealtime();
                CatalogIndex catalog = repo.index(kind);
                // The shortcut runs only on anime screens until resolved; its match replaces the
                // requested category for this pass.
                boolean resolveAnime = anime && animeShortcut() && !animeResolved;
                Repository.Category match = resolveAnime ? catalog.preferredAnime(hidden) : null;
                String categoryId = match == null ? wanted : match.id;
                // True when the shortcut found nothing; otherwise the value stored by an earlier
                // pass is carried over.
                boolean unavailable = resolveAnime ? match == null : animeUnavailable;
                if (resolveAnime) Log.i("MaxPlayCatalog", "Anime shortcut category="
                        + (match == null ? "none" : match.id + " name=" + match.name));
                Map<String, Repository.Item> latest = new HashMap<>();
                List<Repository.Item> recent = repo.db.history(session,
                        kind.equals("series") ? "episode" : kind, false);
                Set<String> visibleRecent = new HashSet<>();
                for (Repository.Item item : recent) {
                    // Series history is read as episodes grouped by series_id; putIfAbsent keeps
                    // the first entry history returns for each group, and its position drives the
                    // progress shown.
                    String group = kind.equals("series") ? item.json.optString("series_id") : item.id;
                    latest.putIfAbsent(group, item);
                    // For resume, only groups with a nonzero position that Rules.completed does
                    // not mark finished qualify, so position 0 is excluded; for any other category
                    // every history group counts.
                    if (!categoryId.equals("resume") || item.position > 0
                            && !Rules.completed(item.position, item.duration)) visibleRecent.add(group);
                }
                Set<String> favoriteIds = categoryId.equals("fav")
                        ? repo.db.favoriteIds(session, kind) : Collections.emptySet();
                List<MainActivity.PosterRow> visible = new ArrayList<>();
                int checked = 0;
                for (Repository.Item item : unavailable ? Collections.<Repository.Item>emptyList()
                        : catalog.select(selectionSource(categoryId), animeScope())) {
                    // Check for cancellation every 256 items.
                    if ((checked++ & 255) == 0 && Thread.currentThread().isInterrupted()) return;
                    // Rejections run in this order: hidden category, search text, kids mode,
                    // subclass filter, favourites, then recent or resume membership.
                    if (!Collections.disjoint(item.categoryIds, hidden) || !item.searchText.contains(search)) continue;
                    if (kids && !kidsItem(item)) continue;
                    if (!acceptsFilter(item, categoryId)) continue;
                    if (categoryId.equals("fav") && !favoriteIds.contains(item.id)) continue;
                    if ((categoryId.equals("recent") || categoryId.equals("resume"))
                            && !visibleRecent.contains(item.id)) continue;
                    Repository.Item progress = latest.get(item.id);
                    // Items without history show progress 0.
                    visible.add(new MainActivity.PosterRow(item, progress == null ? 0 : progress.position));
                }
                String empty = emptyMessage(unavailable);
                Log.i("MaxPlayCatalog", "Filter kind=" + kind + " anime=" + anime
                        + " workerMs=" + (SystemClock.elapsedRealtime() - workStarted) + " items=" + visible.size()
                        + " animeCategories=" + catalog.animeCategories.size());
                a.main.post(() -> {
                    // Results are dropped if the screen was suspended, a newer filter started, or
                    // the session changed while the worker ran.
                    if (!active || revision != token || !session.equals(repo.session)) return;
                    if (resolveAnime) {
                        // Applies the shortcut's choice on the UI thread: it is stored as the
                        // selection, highlighted, and scrolled to the top of the category list.
                        animeResolved = true; animeUnavailable = unavailable; selected = categoryId;
                        MainActivity.CategoryAdapter categoryAdapter =
                                (MainActivity.CategoryAdapter) categories.getAdapter();
                        categoryAdapter.select(categoryId);
                        for (int i = 0; i < categoryAdapter.items.size(); i++) {
                            if (categoryAdapter.items.get(i).id.equals(categoryId)) {
                                ((LinearLayoutManager) categories.getLayoutManager())
                                        .scrollToPositionWithOffset(i, 0);
                                break;
                            }
                        }
                    }
                    // The callback runs once the list is committed, so the count, scroll reset and
                    // status reflect the displayed list.
                    adapter.submitList(visible, () -> {
                        if (!active || revision != token) return;
                        displayedCategory = categoryId;
                        grid.setContentDescription("catalog:" + categoryId);
                        count.setText(visible.size() + " conteúdos");
                        if (resetPosition) {
                            grid.stopScroll();
                            ((LinearLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                            resetPosition = false;
                        }
                        status.setText(empty);
                        status.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
                        grid.post(() -> {
                            if (initialFocus) {
                                // With no results, initial focus goes to the first category row
                                // instead of the grid.
                                View child = (visible.isEmpty() ? categories : grid).getChildAt(0);
                                if (child != null) {
                                    initialFocus = false;
                                    child.requestFocus();
                                }
                            }
                            Log.i("MaxPlayPerf", "catalogReady kind=" + kind + " anime=" + anime
                                    + " category=" + categoryId + " filterMs="
                                    + (SystemClock.elapsedRealtime() - started)
                                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - opened));
                        });
                    }, !categoryId.equals(displayedCategory));
                });
                // The refresh check happens once per screen. A successful refresh rebuilds the
                // categories and filters again, even after a newer filter, and retries the anime
                // shortcut if it found nothing before. It runs as a task of its own, so a newer
                // filter's cancel interrupts only this wait, and a failure still reaches the catch.
                if (!refreshChecked) {
                    // The flag is set on the worker thread before the refresh task is queued.
                    refreshChecked = true;
                    repo.io.submit(() -> {
                        if (repo.refreshKind(kind)) a.main.post(() -> {
                            if (active) {
                                // Clearing animeResolved after an empty shortcut lets the next
                                // filter try the shortcut again on the refreshed data.
                                if (animeUnavailable) animeResolved = false;
                                showCategories(); filter();
                            }
                        });
                        return null;
                    }).get();
                }
            } catch (Exception error) {
                // Interruptions caused by cancel end quietly; other failures show the error text
                // only if this pass is still current.
                if (Thread.currentThread().isInterrupted() || error instanceof InterruptedException) return;
                Log.w("MaxPlayCatalog", "Load failed: " + error.getClass().getSimpleName());
                a.main.post(() -> {
                    if (active && revision == token) {
                        status.setText("Não foi possível carregar. Volte e tente novamente.");
                        status.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    void suspend() {
        // Bumping revision drops results already posted by running tasks, and the worker is
        // cancelled with interruption.
        adapter.suspendImages(); active = false; revision++;
        if (pending != null) pending.cancel(true);
    }

    /**
     * Re-filters on return so favourites and history changed elsewhere appear.
     */
    void resume() { active = true; adapter.resumeImages(); filter(); }
}
