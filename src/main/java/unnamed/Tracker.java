package unnamed;

/**
 * Debug handler behind the main menu's "Handler" item (action 111): it writes what the browser
 * holds (windows, pages, loads, memory) to the log and shows the memory figures.
 */
public final class Tracker {
    public static Tracker instance = new Tracker();

    public void flush() {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        int windows = browser.items == null ? 0 : browser.items.size();
        sb.append("windows ").append(windows);
        for (int i = 0; i < windows; i++) {
            BrowserWindow w = (BrowserWindow) browser.items.elementAt(i);
            sb.append(i == browser.selectedIndex ? " [" : " (").append(w.history.size()).append(w.isLoading() ? " loading" : "").append(i == browser.selectedIndex ? "]" : ")");
        }
        sb.append("; loads ").append(LoadTask.pendingCount);
        sb.append("; free ").append(TapDetector.formatSize(Platform.getFreeMemory()));
        sb.append(" of ").append(TapDetector.formatSize(Platform.getTotalMemory()));
        AppScreen.log(sb.toString());
        browser.showToast(sb.toString());
    }
}
