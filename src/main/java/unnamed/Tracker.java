package unnamed;

/**
 * Debug handler behind the main menu's "Handler" item (action 111).
 */
public final class Tracker {
    public static Tracker instance = new Tracker();

    public void flush() {
        // GAP(windows): what the debug handler flushes
    }
}
