package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The options panel of the browser screen: start page parts, local pages, search engines and the
 * saved session.
 */
public final class UrlPrefixes {
    // Prefix of internal (browser-made) addresses.
    public static final String INTERNAL = "ext:";
    // Opened by action 95 when not empty.
    public static String defaultUrl = "";
    // 1 = installable downloads go through the download service serviceUrls[1].
    public static int serviceMode;
    public static String[] serviceUrls = {"", ""};

    private static boolean initialized;

    // Addresses of the saved session's windows.
    public Vector history = new Vector();
    // Session data by key.
    public Hashtable data = new Hashtable();
    // Search engines: {String name, String template with "%s", Image icon}.
    public Vector entries = new Vector();
    // Name of the selected search engine.
    public String currentUrl;
    // Local page records, searched by PageParser.findRecords.
    public Vector store = new Vector();

    public UrlPrefixes(BrowserScreen browser) {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    // GAP(storage): the service addresses and search engines are not loaded yet.
    public static void initialize() {
        initialized = true;
    }

    // GAP(storage): the start-up panel is not shown; the first window already holds the start page.
    public final void show(boolean refresh) {
    }

    // GAP(storage): the saved session is not read back yet.
    public final void restoreSession() {
    }

    // GAP(storage): the restored session's windows are not reopened yet.
    public final void resume(boolean load, boolean refresh) {
    }

    // GAP(storage): no per-tab panel state is kept yet.
    public final void reset() {
    }

    // GAP(storage): the target of a type-60 link is not resolved yet; {null, null} means no address.
    public final Object[] resolveLink(boolean submit, ImageBundle page, byte[] link, Object extra) {
        return new Object[]{null, null};
    }

    // GAP(storage): a stored local page record is not copied into the page yet.
    public final void fillPage(ImageBundle page, PageRecord record) {
    }

    public final void selectEngine(int index) {
        if (index >= 0 && index < entries.size()) {
            currentUrl = (String) ((Object[]) entries.elementAt(index))[0];
        }
    }

    // The selected engine's template, or null when no engine is selected.
    public final String getSearchTemplate() {
        for (int i = 0; i < entries.size(); i++) {
            Object[] engine = (Object[]) entries.elementAt(i);
            if (engine[0].equals(currentUrl)) {
                return (String) engine[1];
            }
        }
        return null;
    }

    // GAP(storage): local page records are not stored yet; the record is empty.
    public static PageRecord createRecord() {
        return new PageRecord();
    }

    // Lists the browsing history, newest first, one link a line.
    public static void buildHistoryPage(ImageBundle page) {
        Vector list = HistoryStore.entries;
        for (int i = list.size() - 1; i >= 0; i--) {
            HistoryEntry entry = (HistoryEntry) list.elementAt(i);
            page.openLink(entry.url, null);
            page.addText(entry.title);
            page.closeLink();
            page.addBreak();
        }
    }

    // GAP(storage): the download page footer links are not added yet.
    public static void appendFooter(ImageBundle page, short flags) {
    }

    // GAP(storage): the start page navigation links are not added yet.
    public static void addNavigation(ImageBundle page) {
    }

    // GAP(storage): the start page bookmarks are not added yet.
    public static void addBookmarks(ImageBundle page) {
    }

    // A bold heading line of a settings section.
    public static void addSectionHeader(ImageBundle page, String title, int level) {
        page.setStyle("font-weight:bold;");
        page.addText(title);
        page.addBreak();
    }

    // GAP(storage): action 9 on the current page is not known yet.
    public static void apply(ImageBundle page) {
    }
}
