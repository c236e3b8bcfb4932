package unnamed;

import java.util.Vector;

/**
 * The access history (clear-private-data choice 2): the visited pages, which are the browsing
 * history entries HistoryStore keeps.
 */
public final class History {
    public static Vector items = HistoryStore.entries;

    // Drops the access history and writes the emptied list to its record store.
    public static void reset() {
        items.removeAllElements();
        HistoryStore.save();
    }
}
