package com.talvilor.maxplayultra;

import java.util.List;
import java.util.Set;

// TODO issue 3: skeleton with the members the callers use.
final class Store {
    void progress(String session, Repository.Item item, long position, long duration) { throw new UnsupportedOperationException("TODO issue 3"); }
    long position(String session, Repository.Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    List<Repository.Item> history(String session, String kind, boolean unfinishedOnly) { throw new UnsupportedOperationException("TODO issue 3"); }
    boolean favorite(String session, Repository.Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    void toggleFavorite(String session, Repository.Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    Set<String> favoriteIds(String session, String kind) { throw new UnsupportedOperationException("TODO issue 3"); }
    void clearHistory(String session, String kind) { throw new UnsupportedOperationException("TODO issue 3"); }
    void removeHistory(String session, Repository.Item item) { throw new UnsupportedOperationException("TODO issue 3"); }
    void clearCache(String session) { throw new UnsupportedOperationException("TODO issue 3"); }
}
