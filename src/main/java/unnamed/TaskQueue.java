package unnamed;

/**
 * Background work still queued at exit.
 */
public final class TaskQueue {
    // Stops the screen's timers (key repeat and the toast's pending hide), so nothing runs after
    // the stores are closed.
    public static void shutdown() {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen != null) {
            screen.stopKeyRepeat();
            screen.hideToast();
        }
    }
}
