package unnamed;

/**
 * System actions of the main menu.
 */
public final class SystemHelper {
    // Exit (action -12): the session is saved, the stores are closed and the MIDlet ends.
    public static void shutdown() {
        BrowserScreen screen = BrowserScreen.getInstance();
        try {
            screen.finish();
        } finally {
            screen.webClient.notifyDestroyed();
        }
    }

    // GAP(storage): the system information page (action 65) is not shown yet.
    public static void showInfo() {
    }
}
