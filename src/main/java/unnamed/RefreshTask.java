package unnamed;

/**
 * The bookmarks panel: the handler of the start page's bookmarks tab (new RefreshTask(browser,
 * null, 4)) and the add-bookmark panel shown in its own window (new RefreshTask(browser, window)).
 */
public final class RefreshTask extends Screen {
    // The add-bookmark panel's one-time set-up has run.
    public static boolean initialized;

    public RefreshTask(BrowserScreen browser, BrowserWindow window, int mode) {
        super(browser, window);
    }

    public RefreshTask(BrowserScreen browser, BrowserWindow window) {
        super(browser, window);
    }

    // GAP(storage): the bookmarks tab page is not kept and filled yet.
    public final void attach(ImageBundle page) {
    }

    // GAP(storage): the stored bookmarks are not reloaded yet.
    public static void reloadAll() {
    }

    // GAP(storage): the bookmarks list is not drawn into the attached page yet.
    public final void refresh() {
    }

    // GAP(storage): the add-bookmark panel's one-time set-up (folders) is not done yet.
    public final void init() {
        initialized = true;
    }

    // GAP(storage): the add-bookmark form for url1/url2 (fetch flags cacheFlag) is not shown yet.
    public final void start(int cacheFlag, String url1, String url2) {
    }
}
