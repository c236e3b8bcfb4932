package unnamed;

/**
 * Per-page entries kept across sessions (mark, hide, show, remove by index).
 */
public final class ScreenManager {
    private static ScreenManager instance;

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    // GAP(storage): no entries are kept yet, so no page is known.
    public static int indexOf(ImageBundle page) {
        return -1;
    }

    // GAP(storage): nothing to reset yet.
    public final void reset() {
    }

    // GAP(storage): nothing to start yet.
    public final void start() {
    }

    // GAP(storage): nothing to release yet.
    public final void release() {
    }

    // GAP(storage): the service is not available, so settings key "10" is hidden.
    public final boolean isAvailable() {
        return false;
    }

    // GAP(storage): nothing to invalidate yet.
    public final void invalidate(boolean all) {
    }

    // GAP(storage): entry states are not kept yet.
    public final void setState(int index, int state) {
    }

    // GAP(storage): entries are not kept yet.
    public final void remove(int index) {
    }

    // GAP(storage): entries are not kept yet.
    public final void hide(int index) {
    }

    // GAP(storage): entries are not kept yet.
    public final void show(int index) {
    }
}
