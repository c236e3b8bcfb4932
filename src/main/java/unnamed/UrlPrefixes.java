package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The options panel of the browser screen: start page parts, local pages, search engines and the
 * saved session. The panel data (home page, download service, search engine, local page records)
 * is kept in record store 5; the session in store 4 (SessionStore).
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

    // Addresses of the saved session's windows (restoreSession), reopened by resume.
    public Vector sessionUrls = new Vector();
    // Session data by key ("index": the window that was active).
    public Hashtable data = new Hashtable();
    // Search engines: {String name, String template with "%s", Image icon}.
    public Vector entries = new Vector();
    // Name of the selected search engine.
    public String selectedEngine;
    // Local page records, searched by PageParser.findRecords.
    public Vector store = new Vector();

    private BrowserScreen browser;

    public UrlPrefixes(BrowserScreen browser) {
        this.browser = browser;
        // The built-in search engine goes through the gateway's search ("t:asb:").
        entries.addElement(new Object[]{StringTable.get(426), "t:asb:%s", null});
        selectedEngine = StringTable.get(426);
        read(this);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    // Reads the user's lists (store 1) and the panel's addresses (store 5) once, at start-up.
    public static void initialize() {
        HistoryStore.load();
        read(null);
        initialized = true;
    }

    // Reads store 5: the home page, the download service and, for a panel, its search engine
    // and local page records.
    private static void read(UrlPrefixes panel) {
        byte[] data = HistoryStore.read(HistoryStore.PANEL);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            defaultUrl = in.readUTF();
            serviceMode = in.readByte();
            serviceUrls[0] = in.readUTF();
            serviceUrls[1] = in.readUTF();
            String engine = in.readUTF();
            if (panel != null) {
                panel.selectedEngine = engine;
                panel.store.removeAllElements();
                for (int n = in.readShort(); n > 0; n--) {
                    PageRecord record = new PageRecord();
                    record.name = in.readUTF();
                    record.data = new byte[in.readInt()];
                    in.readFully(record.data);
                    panel.store.addElement(record);
                }
            }
        } catch (Exception e) {
        }
    }

    // No home page and no download service (restore default settings).
    public static void restoreDefaults() {
        defaultUrl = "";
        serviceMode = 0;
        serviceUrls[0] = "";
        serviceUrls[1] = "";
    }

    // Writes the panel data to store 5.
    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(defaultUrl == null ? "" : defaultUrl);
            out.writeByte(serviceMode);
            out.writeUTF(serviceUrls[0] == null ? "" : serviceUrls[0]);
            out.writeUTF(serviceUrls[1] == null ? "" : serviceUrls[1]);
            out.writeUTF(selectedEngine == null ? "" : selectedEngine);
            out.writeShort(store.size());
            for (int i = 0; i < store.size(); i++) {
                PageRecord record = (PageRecord) store.elementAt(i);
                out.writeUTF(record.name);
                out.writeInt(record.data.length);
                out.write(record.data);
            }
            HistoryStore.write(HistoryStore.PANEL, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // Shows the start page of a fresh start: its tabs (navigation, downloads, bookmarks) are
    // built into the first window's start page.
    public final void show(boolean refresh) {
        browser.buildTabBar();
        if (refresh) {
            browser.refresh();
        }
    }

    // Reads the saved session: its window addresses into sessionUrls, the window that was active
    // under "index". The saved session is used once, so it is dropped from its store.
    public final void restoreSession() {
        sessionUrls.removeAllElements();
        int index = SessionStore.read(sessionUrls);
        data.put("index", new Integer(index));
        SessionStore.clear();
    }

    // Reopens the restored session's windows after the start page (the one that was active is
    // selected) and, with load, reloads each address (action 121).
    public final void resume(boolean load, boolean refresh) {
        show(false);
        Integer index = (Integer) data.get("index");
        for (int i = 0; i < sessionUrls.size(); i++) {
            BrowserWindow window = browser.addPage((byte) 0, BrowserScreen.waitingPage, (byte) (index != null && index.intValue() == i ? 0 : 1));
            if (window != null && load) {
                String url = (String) sessionUrls.elementAt(i);
                browser.handleAction((byte) 121, (byte) -1, new Object[]{StringResources.createRequest(url, 0, 0),
                    StringResources.buildTarget(window, 11, StringResources.createPage(0))});
            }
        }
        sessionUrls.removeAllElements();
        data.remove("index");
        if (refresh) {
            browser.refresh();
        }
    }

    // Another window was selected: a restored session still waiting to be resumed is dropped.
    public final void reset() {
        sessionUrls.removeAllElements();
        data.remove("index");
    }

    // The target of a type-60 link: {page, address resolved against the page's base}, or
    // {null, null} when the link has no address.
    public final Object[] resolveLink(boolean submit, ImageBundle page, byte[] link, Object extra) {
        String href = LayoutBox.readString(link, ImageBundle.LINK_FIELDS, 0);
        if (StringUtil.isEmpty(href)) {
            return new Object[]{null, null};
        }
        String base = page.baseUrl != null ? page.baseUrl : page.url;
        return new Object[]{page, base == null ? href : Url.convert(base, href)};
    }

    // Copies a stored local page (a saved page's records) into page.
    public final void fillPage(ImageBundle page, PageRecord record) {
        try {
            page.read(new DataInputStream(new ByteArrayInputStream(record.data)));
        } catch (Exception e) {
        }
    }

    public final void selectEngine(int index) {
        if (index >= 0 && index < entries.size()) {
            selectedEngine = (String) ((Object[]) entries.elementAt(index))[0];
        }
    }

    // The selected engine's template, or null when no engine is selected.
    public final String getSearchTemplate() {
        for (int i = 0; i < entries.size(); i++) {
            Object[] engine = (Object[]) entries.elementAt(i);
            if (engine[0].equals(selectedEngine)) {
                return (String) engine[1];
            }
        }
        return null;
    }

    // A new, empty local page record (filled by the search of the stored records).
    public static PageRecord createRecord() {
        return new PageRecord();
    }

    // Lists the browsing history, newest first, one link a line. The short list (settings key
    // "10" = 1) leaves hidden pages out; pages marked new start with "* " (ScreenManager).
    public static void buildHistoryPage(ImageBundle page) {
        Vector list = HistoryStore.entries;
        ScreenManager marks = ScreenManager.getInstance();
        for (int i = list.size() - 1; i >= 0; i--) {
            HistoryEntry entry = (HistoryEntry) list.elementAt(i);
            int mark = marks.getMarks(i);
            if (DeviceInfo.historyMode != 2 && (mark & ScreenManager.HIDDEN) != 0) {
                continue;
            }
            page.openLink(entry.url, null);
            page.addText((mark & ScreenManager.NEW) != 0 ? "* " + entry.title : entry.title);
            page.closeLink();
            page.addBreak();
        }
    }

    // The download page footer: with a download-manager link on the page (flags 8 or 32) a link
    // to the download manager, then the link back to the start page.
    public static void appendFooter(ImageBundle page, short flags) {
        page.addBreak();
        if ((flags & (8 | 32)) != 0) {
            page.openLink("ext:lp:lp_dw_manager", null);
            page.setStyle(ImageBundle.linkStyle);
            page.addText(StringTable.get(379));
            page.closeLink();
            page.addBreak();
        }
        page.openLink("ext:startpage", null);
        page.setStyle(ImageBundle.linkStyle);
        page.addText(StringTable.get(343));
        page.closeLink();
        page.addBreak();
    }

    // Start page navigation: the home page (when one is set, action 9) and the service's start
    // page with its search.
    public static void addNavigation(ImageBundle page) {
        if (StringUtil.isNotEmpty(defaultUrl)) {
            page.openLink(defaultUrl, null);
            page.setStyle(ImageBundle.linkStyle);
            page.addText(StringTable.get(419));
            page.closeLink();
            page.addBreak();
        }
        page.openLink("http://command/command=startpage", null);
        page.setStyle(ImageBundle.linkStyle);
        page.addText(StringTable.get(343));
        page.closeLink();
        page.addBreak();
    }

    // Start page bookmarks: the first nine, then the link to all of them ("ext:bmk").
    public static void addBookmarks(ImageBundle page) {
        for (int i = 0; i < Favorites.size() && i < 9; i++) {
            page.openLink(Favorites.getUrl(i), null);
            page.setStyle(ImageBundle.linkStyle);
            page.addText(Favorites.getTitle(i));
            page.closeLink();
            page.addBreak();
        }
        page.openLink("ext:bmk", null);
        page.setStyle(ImageBundle.linkStyle);
        page.addText(StringTable.get(6));
        page.closeLink();
        page.addBreak();
    }

    // A bold heading line of a settings section.
    public static void addSectionHeader(ImageBundle page, String title, int level) {
        page.setStyle("font-weight:bold;");
        page.addText(title);
        page.addBreak();
    }

    // Action 9: the current page becomes the home page (opened by action 95) and is saved.
    public static void setHomePage(ImageBundle page) {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (page == null || StringUtil.isEmpty(page.url) || ArgumentBuilder.isInternalUrl(page.url) || screen == null) {
            return;
        }
        defaultUrl = page.url;
        screen.getOptionsPanel().save();
    }
}
