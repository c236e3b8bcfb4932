package unnamed;

import java.util.Vector;

/**
 * The access history: visited URLs (clear-private-data choice 2).
 */
public final class History {
    public static Vector items = new Vector();

    // GAP(storage): the access-history record store is not reset yet.
    public static void reset() {
    }
}
