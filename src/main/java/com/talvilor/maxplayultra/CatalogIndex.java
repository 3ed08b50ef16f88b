/*
 * Builds an in-memory index over one kind's items and categories: it deduplicates items by id,
 * merges the category ids of duplicates, groups items per category, and collects the items that
 * sit in at least one anime category. The exposed lists are unmodifiable and built once in the
 * constructor. Two concurrent maps memoize the per-item kids check and the per-genre check, so
 * repeated filter passes from worker threads reuse earlier answers. select picks the list a
 * catalog filter walks, and preferredAnime picks which anime category a shortcut opens.
 */
package com.talvilor.maxplayultra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogIndex {
    /**
     * source is kept exactly as passed; all holds the deduplicated items in first-seen order, and
     * anime is the subset of all that belongs to an anime category.
     */
    final List<Repository.Item> source;
    final List<Repository.Item> all;
    final List<Repository.Category> categories;
    final Map<String, String> categoryNames = new HashMap<>();
    final Map<String, List<Repository.Item>> byCategory = new HashMap<>();
    final List<Repository.Category> animeCategories;
    final List<Repository.Item> anime;
    /**
     * Both caches live as long as this index and are never cleared here.
     */
    final ConcurrentMap<Repository.Item, Boolean> kidsCache = new ConcurrentHashMap<>();
    final ConcurrentMap<String, Boolean> genreCache = new ConcurrentHashMap<>();

    CatalogIndex(List<Repository.Item> source, List<Repository.Category> categories) {
        this.source = source;
        this.categories = categories;
        // If a category id appears twice, the later name overwrites the earlier one.
        for (Repository.Category category : categories) categoryNames.put(category.id, category.name);
        List<Repository.Category> animeCategoryList = new ArrayList<>();
        Set<String> animeCategoryIds = new HashSet<>();
        for (Repository.Category category : categories) {
            if (Rules.anime(category.name)) {
                animeCategoryList.add(category);
                animeCategoryIds.add(category.id);
            }
        }
        animeCategories = Collections.unmodifiableList(animeCategoryList);

        List<Repository.Item> unique = new ArrayList<>();
        List<Repository.Item> animated = new ArrayList<>();
        // A LinkedHashMap keeps the position of an id's first occurrence even when a merged copy
        // replaces the entry, because put on an existing key does not reorder it; e.g. A, B, A
        // yields A (merged), B.
        Map<String, Repository.Item> seen = new LinkedHashMap<>();
        for (Repository.Item item : source) {
            Repository.Item existing = seen.get(item.id);
            if (existing == null) {
                seen.put(item.id, item);
                continue;
            }
            // The item is rebuilt only when the duplicate brings a category the kept entry lacks;
            // e.g. existing [1,2] plus duplicate [2,3] gives {1,2,3}, written into a copy of the
            // JSON so the kept item's json is left untouched. On JSONException the earlier entry
            // stays as it was.
            if (!existing.categoryIds.containsAll(item.categoryIds)) {
                try {
                    Set<String> merged = new HashSet<>(existing.categoryIds);
                    merged.addAll(item.categoryIds);
                    JSONObject json = new JSONObject(existing.json.toString());
                    json.put("category_ids", new JSONArray(merged));
                    seen.put(item.id, new Repository.Item(item.kind, json));
                } catch (JSONException ignored) { }
            }
        }
        // An item is appended to one byCategory list per category id, so an item in three
        // categories appears in three lists, but it enters anime only once however many anime
        // categories it has.
        for (Repository.Item item : seen.values()) {
            unique.add(item);
            boolean inAnimeCategory = false;
            for (String id : item.categoryIds) {
                byCategory.computeIfAbsent(id, ignored -> new ArrayList<>()).add(item);
                inAnimeCategory |= animeCategoryIds.contains(id);
            }
            if (inAnimeCategory) animated.add(item);
        }
        all = Collections.unmodifiableList(unique);
        anime = Collections.unmodifiableList(animated);
    }

    /**
     * Joins the names of known categories with single spaces, skips unknown ids, and returns ""
     * when none are known.
     */
    String categoryName(Repository.Item item) {
        StringBuilder name = new StringBuilder();
        for (String id : item.categoryIds) {
            String category = categoryNames.get(id);
            if (category != null) name.append(category).append(' ');
        }
        return name.toString().trim();
    }

    boolean kids(Repository.Item item) {
        // The cache key is the item object itself; the category-name text is built only on a cache
        // miss.
        return kidsCache.computeIfAbsent(item, value -> HomeData.kids(value.json, categoryName(value)));
    }

    boolean genre(String slug, Repository.Item item) {
        // Key is slug and id joined by '|', e.g. "action" and "42" give "action|42".
        return genreCache.computeIfAbsent(slug + '|' + item.id,
                ignored -> CatalogGenres.matches(slug, item, categoryName(item)));
    }

    /**
     * Sorts anime categories by Rules.animeRank ascending and skips hidden ones. It returns the
     * first category that holds at least one item in no hidden category. If none qualifies it
     * returns the best-ranked non-hidden category, and null when every anime category is hidden or
     * there are none.
     */
    Repository.Category preferredAnime(Set<String> hidden) {
        List<Repository.Category> visible = new ArrayList<>(animeCategories);
        visible.sort(Comparator.comparingInt(category -> Rules.animeRank(category.name)));
        Repository.Category fallback = null;
        for (Repository.Category category : visible) {
            if (hidden.contains(category.id)) continue;
            if (fallback == null) fallback = category;
            List<Repository.Item> items = byCategory.getOrDefault(category.id, Collections.emptyList());
            for (Repository.Item item : items) {
                if (Collections.disjoint(item.categoryIds, hidden)) return category;
            }
        }
        return fallback;
    }

    List<Repository.Item> select(String category, boolean animeScope) {
        // The four pseudo-categories all scan the full list, or the anime subset in anime scope;
        // callers narrow them further. An unknown id yields an empty list.
        if (category.equals("all") || category.equals("fav") || category.equals("recent") || category.equals("resume")) {
            return animeScope ? anime : all;
        }
        return byCategory.getOrDefault(category, Collections.emptyList());
    }
}
