package unnamed;

import java.util.Vector;

/**
 * The user's data lists: browsing history (HistoryEntry, at most 20), the clipboard texts (at
 * most 5000 characters in total), the input history and the search history (newest first).
 */
public final class HistoryStore {
    public static Vector entries = new Vector();
    public static Vector textEntries = new Vector();
    public static Vector inputEntries = new Vector();
    public static Vector historyUrls = new Vector();
    // The five choices of the clear-private-data list.
    public static boolean[] selectedFlags = new boolean[5];
    // Checked states of the clear-data page's checkboxes (0 page cache, 1 input history, 2 access
    // history, 4 cookies, 5 form passwords); all start unchecked.
    public static boolean[] menuIcons = new boolean[6];
    // Time of the last automatic update check.
    public static long lastCheckTime;

    // Clear-private-data choice 1: the input history.
    // GAP(storage): the record store of the input history is not cleared.
    public static void clearHistory() {
        inputEntries.removeAllElements();
    }

    // GAP(storage): record store number id is not deleted yet.
    public static void clearStore(byte id) {
    }

    // GAP(storage): record store number id is not reset yet.
    public static void resetStore(byte id, boolean create) {
    }

    // GAP(storage): pending record-store writes are not flushed yet.
    public static void flush() {
    }

    // GAP(storage): the lists are not written to their record stores yet.
    public static void save() {
    }

    // GAP(storage): no record store is open yet, so there is nothing to close.
    public static void close() {
    }

    // The input-history list shown over a TextBox (command 700 picks an entry).
    public static ChoiceList createImageList() {
        ChoiceList list = new ChoiceList(StringTable.get(436));
        for (int i = 0; i < inputEntries.size(); i++) {
            list.append((String) inputEntries.elementAt(i), null);
        }
        return list;
    }
}
