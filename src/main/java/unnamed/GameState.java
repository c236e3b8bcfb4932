package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Holds the browser's display state and builds its built-in pages: downloads, saving, SMS,
 * settings, start and message pages.
 */
public class GameState extends AppScreen implements CommandListener {
    public WebClient webClient = null;

    public Display display = null;

    public Vector items = new Vector<>(4);

    public byte mode = -1;

    public int selectedIndex = -1;

    public int hoverIndex = -1;

    public static byte activeMode = -1;

    public byte flags;

    public static byte displayMode2 = 0;

    public static int backgroundColor = 16777215;

    private boolean busy = false;

    public Widget currentPage = null;

    public Vector entries = null;

    public byte[] pageData = null;

    /**
     * Fixed table of 24 icon slots.
     */
    public Image[] icons = new Image[24];

    int cachedWidth = 0;

    int cachedHeight = 0;

    private boolean exiting = false;

    public static boolean cacheEnabled = true;

    public MenuCommand cmdSelect = new MenuCommand(LocaleStrings.get(417), (short) -1);

    public MenuCommand backCommandTarget;

    public MenuCommand cmdReload;

    public MenuCommand renameMenu;

    public MenuCommand cmdNew;

    public MenuCommand cmdExit;

    public MenuCommand moveMenu;

    public byte dragState = 0;

    public static int screenWidth = 0;

    public static int cachedWidth2 = 0;

    public static byte errorCode = 0;

    public static int bottomY = 0;

    public static int lineCount = 0;

    public static int columnCount = 0;

    public static int rowCount = 0;

    private static int scrollThreshold = 0;

    public static int counter = 0;

    public static String currentTitle = "";

    public static String currentTitle2 = "";

    public static short languageCode = 1033;

    /**
     * Builds the download confirmation page as a child of drawer and shows it.
     */
    private void showDownloadResult(ProgressDrawer drawer, String title, String url, boolean flag, Object data) {
        try {
            ProgressDrawer childDrawer = new ProgressDrawer(this);
            LayoutContext page;
            (page = LayoutContext.create()).overlay = true;
            page.setCategory(7);
            childDrawer.attachPage(page);
            try {
                // A drawer that refuses the child is ignored and the page is still built.
                drawer.setChild(childDrawer);
            } catch (Exception e) {
            }
            page.setTitle(title);
            page.setUrl(url);
            // Only a String[][] file list produces the form; any other data leaves a page with
            // just the title and url.
            if (data instanceof String[][]) {
                drawer.data = data;
                page.openBody();
                page.openSection();
                int padding = TapDetector.getLineHeight(activeMode) + 4;
                int formId = page.addForm(TapDetector.toBytes(url), 1, 0, null, null);
                page.addText(LocaleStrings.get(631));
                byte[] actionBytes = TapDetector.toBytes("dwurl");
                String base;
                byte[] baseBytes = TapDetector.toBytes((base = PageLoader.basePath) == "/" ? LocaleStrings.get(632) : base);
                page.addInputField(formId, actionBytes, actionBytes, baseBytes, baseBytes, null, -1, cachedWidth2, padding, 2, 0);
                page.addBreak();
                page.addText(StringUtil.concat(LocaleStrings.get(52), ":"));
                page.addBreak();
                // one hidden field per file of the download
                for (int index = 0; index < ((String[][]) data).length; index++) {
                    // Hidden fields are named file0, file1 and so on, matching the row order of
                    // data.
                    String fileName = StringUtil.concat("file", new StringBuffer().append("").append(index).toString());
                    page.addHiddenField(formId, fileName, fileName, fileName);
                    // Slot 3 of each row is the text shown for that file.
                    page.addText(((String[][]) data)[index][3]);
                    page.addBreak();
                }
                page.addSubmitButton(formId, "down", title, activeMode);
                String style = "color:#f00;";
                page.setStyle(style);
                page.addBreak();
                page.addBreak();
                page.addBreak();
                page.addText(StringUtil.concat("  ", LocaleStrings.get(653)));
                page.addBreak();
                // The extra notice is shown only when the caller sets flag.
                if (flag) {
                    page.setStyle(style);
                    page.addText(StringUtil.concat(LocaleStrings.get(640), LocaleStrings.get(641)));
                    page.addBreak();
                }
                page.setStyle(style);
                page.addText(LocaleStrings.get(657));
                page.addBreak();
                page.closeSection();
                page.complete();
            }
            childDrawer.setCommands(null, renameMenu);
            refreshScreen();
            return;
        } catch (Exception e) {
            // Any failure while building the page is dropped and the screen is not refreshed.
            return;
        }
    }

    /**
     * kind 0 builds the save page for a download; kind 1 opens args[0] as an external link.
     */
    public final void handleDownloadAction(ProgressDrawer drawer, String[] args, byte kind) {
        switch (kind) {
            case 0:
                String[] requestArgs = args;
                ProgressDrawer requestDrawer = drawer;
                GameState handler = this;
                try {
                    // Both slots empty means only the link and referrer were given, so the full
                    // argument set is rebuilt from them; if that throws, the original array is
                    // kept.
                    if (requestArgs[2] == null && requestArgs[3] == null) {
                        requestArgs = ArgumentBuilder.resolve(requestArgs[0], requestArgs[1]);
                    }
                } catch (Exception e) {
                }
                String[] finalArgs = requestArgs;
                ProgressDrawer target = requestDrawer;
                GameState owner = handler;
                // With null or short args the lookup above throws and is swallowed, so data ends
                // up null or too short and the default name below is used.
                target.data = finalArgs;
                byte[] actionBytes = TapDetector.toBytes(LocaleStrings.get(628));
                boolean changed = false;
                String ext;
                if (target.data != null && target.data instanceof String[]) {
                    String[] info;
                    // A name needs a fourth slot with text; otherwise the default name string is
                    // offered.
                    if ((info = (String[]) target.data).length > 3 && info[3] != null && info[3].length() > 0) {
                        // changed records that fixFileName altered the suggested name, so the save
                        // page can tell the user.
                        if (!(ext = fixFileName(info[3])).equals(info[3])) {
                            changed = true;
                        }
                    } else {
                        ext = LocaleStrings.get(630);
                    }
                } else {
                    ext = LocaleStrings.get(630);
                }
                owner.buildDownloadPage(target, actionBytes, TapDetector.toBytes(ext), "ext:dwsave", changed);
                break;
            case 1:
                openExternalLink(args[0]);
            default:
                break;
        }
    }

    /**
     * Asks the server to save the focused image or link of the active page.
     */
    private final void saveLinkOrImage() {
        ProgressDrawer drawer;
        if ((drawer = getActivePage()) == null) {
            return;
        }
        LayoutContext page;
        if ((page = drawer.getPage()) == null) {
            return;
        }
        int index;
        // Nothing is saved with no focused element, no page url, or on an internal page.
        if ((index = page.focusIndex) == -1 || page.url == null || ArgumentBuilder.isInternalUrl(page.url)) {
            return;
        }
        byte[] recordBytes;
        // Only image elements and header type 14 can be saved; anything else returns.
        if (!LayoutContext.isImageType((recordBytes = LayoutContext.getElementHeader(page.elements, index))[0]) && recordBytes[0] != 14) {
            return;
        }
        Vector keys = new Vector();
        Vector values = new Vector();
        keys.addElement("command");
        values.addElement("saveto");
        keys.addElement("page_url");
        values.addElement(page.url);
        String url = page.getLinkUrl();
        byte[] firstField;
        if (LayoutContext.isImageType((firstField = (byte[]) ((Object[]) page.getElementParts(page.elements, page.focusIndex).elementAt(0))[0])[0])) {
            // An image url of four characters or fewer counts as missing and the link url is used
            // instead.
            if ((url = page.getImageUrl()) == null || url.length() <= 4) {
                url = page.getLinkUrl();
            }
            if (url != null) {
                keys.addElement("img_url");
                values.addElement(url);
            }
        } else if (url != null) {
            // An internal link target cancels the whole save, not just the link entry.
            if (ArgumentBuilder.isInternalUrl(url)) {
                keys.removeAllElements();
                values.removeAllElements();
                return;
            }
            keys.addElement("link_url");
            values.addElement(url);
        }
        // Direct pages also pass cookies; the cookie key names the image or the link to match the
        // url chosen above.
        if (page.isWapDirect()) {
            keys.addElement("wap_direct");
            values.addElement("");
            CacheManager.getInstance();
            String cookie = CacheManager.getCookie(url);
            if (LayoutContext.isImageType(firstField[0])) {
                keys.addElement("img_cookie");
                values.addElement(cookie);
            } else {
                keys.addElement("link_cookie");
                values.addElement(cookie);
            }
            CacheManager.getInstance();
            String pageCookie = CacheManager.getCookie(page.url);
            keys.addElement("page_cookie");
            values.addElement(pageCookie);
        }
        // keys and values are filled in step, so the same index pairs each name with its value.
        String[] keyArr = new String[keys.size()];
        String[] valArr = new String[values.size()];
        keys.copyInto(keyArr);
        values.copyInto(valArr);
        startLoad(StringResources.buildParams(keyArr, valArr), StringResources.buildTarget(drawer, 0, StringResources.createPage(0)));
    }

    private final void openNetdiskLink(String text, ProgressDrawer drawer) {
        // The text after the prefix is split on "|"; field 0 is the link and field 3 the page url,
        // so at least four fields are needed.
        String[] parts = StringUtil.split(text.substring(text.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|", true);
        CacheManager.getInstance();
        String cookie = CacheManager.getCookie(parts[0]);
        startLoad(StringResources.buildParams(new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"}, new String[]{"", "uclx", parts[0], parts[3], cookie}), StringResources.buildTarget(drawer, 0, StringResources.createPage(0)));
    }

    /**
     * Starts a download of the focused image or link on the active page.
     */
    private final void downloadSelectedLink() {
        ProgressDrawer drawer;
        if ((drawer = getActivePage()) == null) {
            return;
        }
        LayoutContext page;
        if ((page = drawer.getPage()) == null) {
            return;
        }
        byte[] record;
        if (!LayoutContext.isImageType((record = LayoutContext.getElementHeader(page.elements, page.focusIndex))[0]) && record[0] != 14) {
            return;
        }
        String link;
        if (LayoutContext.isImageType(((byte[]) ((Object[]) page.getElementParts(page.elements, page.focusIndex).elementAt(0))[0])[0])) {
            // As in saveLinkOrImage, an image url of four characters or fewer falls back to the
            // link url.
            if ((link = page.getImageUrl()) == null || link.length() <= 4) {
                link = page.getLinkUrl();
            }
        } else {
            link = page.getLinkUrl();
        }
        if (ArgumentBuilder.isInternalUrl(link)) {
            return;
        }
        // Direct pages skip the server and go through dispatchDownload with kind 1 and a six-slot
        // argument array.
        if (page.isWapDirect()) {
            dispatchDownload(drawer, new String[]{link, page.url, null, null, null, null}, (byte) 1);
            return;
        }
        String referrer = page.url;
        String target = link;
        GameState self = this;
        if (target != null) {
            // A missing referrer is sent as an empty string so the parameter is always present.
            Object[] params = StringResources.buildParams(new String[]{"command", "url", "ref"}, new String[]{"download", target, referrer == null ? "" : referrer});
            LayoutContext dlPage = StringResources.createPage(0);
            self.startLoad(params, StringResources.buildTarget(self.getActivePage(), 0, dlPage));
        }
    }

    private void onLoadStatus(int status) {
        if (status == 2) {
            showScreen(LocaleStrings.get(642), this);
        } else {
            // mode is taken from status only while it is not already 0.
            if (mode != 0) {
                mode = (byte) status;
                PageLoader.state = 1;
                PageLoader.activeLoader.update();
            }
            // Status 0 also opens the download manager page.
            if (status == 0) {
                loadUrl("ext:lp:lp_dw_manager", 0);
            }
            refreshScreen();
        }
    }

    private final void reloadCurrent() {
        showPageOptions(0, 0);
    }

    private void showPageOptions(int x, int y) {
        ProgressDrawer drawer = new ProgressDrawer(this, (byte) 7);
        setCurrentWindow(drawer);
        LayoutContext page = LayoutContext.create();
        FileBrowser browser;
        (browser = new FileBrowser(this, drawer, x, y)).refresh(page);
        drawer.setPanel(browser);
    }

    private void toggleColorMode() {
        // Switches between 0 and the last non-zero mode, so two calls return to the starting mode.
        DeviceInfo.colorMode = DeviceInfo.colorMode == 0 ? DeviceInfo.lastColorMode : (byte) 0;
        DeviceInfo.save();
        // The label table has five entries, so lastColorMode must stay between 0 and 4.
        showScreen(LocaleStrings.get((new int[]{174, 175, 176, 177, 178})[DeviceInfo.colorMode == 0 ? (byte) 0 : DeviceInfo.lastColorMode]), (Displayable) null);
    }

    private void resetAndUpdate() {
        TapDetector.reset();
        updateDisplayMode();
        updateLayout();
    }

    private void exitApp() {
        // Set first so finish(), if it runs during shutdown, does not save and shut down a second
        // time.
        exiting = true;
        try {
            shutdownAll(true);
        } catch (Exception e) {
        } finally {
            // In finally so the application is destroyed even when shutdown throws.
            webClient.notifyDestroyed();
        }
    }

    public final void finish() {
        // Skipped while exitApp is running, since that path already shuts everything down.
        if (!exiting) {
            SessionStore.save();
            shutdownAll(false);
        }
    }

    /**
     * flag is passed on as the running state when the loader session is released.
     */
    private static void shutdownAll(boolean flag) {
        setCoreRunning(flag);
        // History is saved before it is closed; reversing the two would save into a closed store.
        HistoryStore.save();
        HistoryStore.close();
        ScreenManager.getInstance().release();
        CacheManager.getInstance().flush();
        TaskQueue.shutdown();
    }

    public static void setCoreRunning(boolean running) {
        // Without an active loader there is no session to release, so this does nothing.
        if (PageLoader.activeLoader != null) {
            PageLoader.release(PageLoader.session, running);
        }
    }

    /**
     * Fills page with the start page: navigation, bookmarks, then the history and help links.
     */
    public final void buildStartPage(LayoutContext page) {
        try {
            page.setUrl("ext:lp:lp_navi");
            page.setMode(14);
            page.layoutType = 2;
            page.setStartPage(true);
            getOptionsPanel();
            UrlPrefixes.addNavigation(page);
            getOptionsPanel();
            UrlPrefixes.addBookmarks(page);
            page.closeElement();
            // The shared link style is read once and applied to each link text below.
            String navUrl = LayoutContext.linkStyle;
            page.openLink("ext:lp:lp_history", null);
            page.setStyle(navUrl);
            page.addText(LocaleStrings.get(396));
            page.closeLink();
            page.addBreak();
            page.openLink("ext:lp:lp_help", null);
            page.setStyle(navUrl);
            page.addText(LocaleStrings.get(7));
            page.closeLink();
            page.complete();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Opens a full-width message page; finishPage closes the table it starts.
    private static LayoutContext createMsgPage() {
        LayoutContext page = LayoutContext.create();
        // pageA and pageB are the same object, so every flag, size and style set below lands on
        // the one page returned.
        LayoutContext pageA = page;
        LayoutContext pageB = page;
        page.styleFlags |= 1;
        pageB.styleFlags |= 2;
        pageB.styleFlags |= 4;
        pageB.setMode(7);
        // Width and viewport come from the static screenWidth, so it must be set before any
        // message page is built.
        pageB.setWidth(screenWidth);
        pageB.setViewport(screenWidth, 0);
        pageA.setUrl("ext:msg");
        pageA.setBackgroundColor(DeviceInfo.colors[149]);
        pageA.openBody();
        pageA.openTable();
        pageA.openRow();
        pageA.setStyle("width:100%;padding:5px 8px");
        pageA.openCell();
        return pageA;
    }

    private static void finishPage(LayoutContext page) {
        page.closeElement();
        // The filler cell makes the message page reach scrollThreshold, measured from bottomY;
        // both statics must be current before this runs.
        int height = scrollThreshold - bottomY;
        // scale the filler height by the page zoom (256 = 100%)
        if (page.zoom > 256) {
            // Worked example: a gap of 300 at zoom 512 gives (300 << 8) / 512 - 5 = 145 pixels; at
            // zoom 256 or below the gap is only reduced by 5.
            height = (height << 8) / page.zoom - 5;
        } else {
            height -= 5;
        }
        page.setStyle(new StringBuffer().append("height: ").append(height).append("px").toString());
        page.openCell();
        // These three closes balance the filler cell, the row and the table that createMsgPage
        // opened.
        page.closeElement();
        page.closeElement();
        page.closeElement();
        page.complete();
    }

    /**
     * Builds a message page showing one colored line per entry.
     */
    public static LayoutContext buildListPage(String[] lines, String title) {
        LayoutContext page;
        (page = createMsgPage()).setTitle(title == null ? LocaleStrings.get(77) : title);
        String style = new StringBuffer().append("color:#").append(Integer.toHexString(DeviceInfo.colors[150])).toString();
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                page.setStyle(style);
                page.addText(lines[i]);
                page.addBreak();
            }
        }
        finishPage(page);
        return page;
    }

    private static void appendLinkRow(LayoutContext page, String text, String target, int color) {
        String space = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        // A null text becomes a single space so the row still takes up a line.
        page.addText(text == null ? space : text);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(target);
        // The link target is the given target prefixed with "ext:cp:".
        page.openLink(new StringBuffer().append("ext:cp:").append(target).toString(), null);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(LocaleStrings.get(375));
        page.closeLink();
        page.addBreak();
    }

    private static void appendTextRow(LayoutContext page, String text, String target, int color) {
        String space = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(text == null ? space : text);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        // Unlike appendLinkRow, a null target here is also shown as a space.
        page.addText(target == null ? space : target);
        page.addBreak();
    }

    private final void showSmsPage(String number, String text, String url) {
        try {
            ProgressDrawer drawer = getActivePage();
            LayoutContext page;
            (page = LayoutContext.create()).setUrl("ext:sms");
            page.openBody();
            page.openSection();
            page.setTitle(LocaleStrings.get(76));
            int formId = page.addForm(TapDetector.toBytes("ext:sms"), 0, 0, null, null);
            page.addText(LocaleStrings.get(71));
            page.addBreak();
            page.addEditField(formId, "ext:num", null, number, null, activeMode, 1, 25, -1, 1, 4, false);
            page.addText(LocaleStrings.get(72));
            page.addBreak();
            page.addEditField(formId, "txt", null, text, null, activeMode, 4, 1024, -1, 2, 1, false);
            // The url is sent as a hidden value only when it is not empty.
            if (StringUtil.isNotEmpty(url)) {
                page.addHiddenValue(TapDetector.toBytes("url"), null, TapDetector.toBytes(url), formId);
            }
            page.addSubmitButton(formId, "send", LocaleStrings.get(73), activeMode);
            page.addBreak();
            page.addText(LocaleStrings.get(77));
            page.addBreak();
            page.addText(LocaleStrings.get(145));
            page.closeSection();
            page.complete();
            // The page is fully built before it is attached; any exception leaves the current
            // screen unchanged.
            drawer.attachPage(page);
            drawer.setCommands(cmdSelect, null);
            refreshScreen();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears page and rebuilds the settings form from the current DeviceInfo values; each select
     * or checkbox is keyed by a numeric string.
     */
    private final void buildSettingsPage(LayoutContext page) {
        try {
            page.clear();
            // Each select row is one text line tall plus 4 pixels, and width keeps 6 pixels of
            // margin inside the page.
            int rowH = TapDetector.getLineHeight(page.fontSize);
            rowH += 4;
            int width = page.width - 6;
            page.openBody();
            page.openSection();
            page.setTitle(LocaleStrings.get(283));
            int bgColor = DeviceInfo.colors[3];
            new StringBuffer().append("background-color:#").append(Integer.toHexString(bgColor)).append(";");
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, LocaleStrings.get(361), 1);
            page.openLink("ext:manager_theme", null);
            page.addText(LocaleStrings.get(553));
            page.closeLink();
            page.addBreak();
            page.addText(LocaleStrings.get(404));
            page.addBreak();
            byte[] key33 = TapDetector.toBytes("33");
            page.openSelect(0, key33, key33, width, rowH, false, false, false);
            String[] colorLabels = {LocaleStrings.get(405), LocaleStrings.get(406)};
            for (int j = 0; j < 2; j++) {
                // Each option's value is its index as text, and the current setting is marked
                // selected by index.
                page.addOption(0, TapDetector.toBytes(colorLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.colorScheme == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.addText(LocaleStrings.get(260));
            page.addBreak();
            byte[] key1 = TapDetector.toBytes("1");
            page.openSelect(0, key1, key1, width, rowH, false, false, false);
            String[] modeLabels = {LocaleStrings.get(261), LocaleStrings.get(262), LocaleStrings.get(263)};
            for (int j = 0; j < 3; j++) {
                page.addOption(0, TapDetector.toBytes(modeLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.loadMode == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.addText(LocaleStrings.get(274));
            page.addBreak();
            byte[] key2 = TapDetector.toBytes("2");
            page.openSelect(0, key2, key2, width, rowH, false, false, false);
            String[] sizeLabels = {LocaleStrings.get(293), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
            for (int j = 0; j < 8; j++) {
                page.addOption(0, TapDetector.toBytes(sizeLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.segmentSize == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.addText(LocaleStrings.get(264));
            page.addBreak();
            byte[] key3 = TapDetector.toBytes("3");
            page.openSelect(0, key3, key3, width, rowH, false, false, false);
            String[] segLabels = {LocaleStrings.get(265), LocaleStrings.get(266), LocaleStrings.get(267), LocaleStrings.get(268), LocaleStrings.get(269)};
            for (int j = 0; j < 5; j++) {
                page.addOption(0, TapDetector.toBytes(segLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.colorMode == j);
            }
            page.closeSelect(0);
            page.addBreak();
            byte[] key6 = TapDetector.toBytes("6");
            page.addCheckbox(0, key6, key6, key6, 18, 18, DeviceInfo.fullScreen, false, false, false);
            page.addText(LocaleStrings.get(282));
            page.addBreak();
            byte[] key7 = TapDetector.toBytes("7");
            page.addCheckbox(0, key7, key7, key7, 18, 18, DeviceInfo.rotation == 1, false, false, false);
            page.addText(LocaleStrings.get(300));
            page.addBreak();
            if (ScreenManager.getInstance().isAvailable()) {
                page.addText(LocaleStrings.get(313));
                page.addBreak();
                byte[] key10 = TapDetector.toBytes("10");
                page.openSelect(0, key10, key10, width, rowH, false, false, false);
                String[] extraLabels = {LocaleStrings.get(314), LocaleStrings.get(315)};
                // The values here are 1 and 2, not 0 and 1, matching networkType.
                for (int j = 0; j <= 1; j++) {
                    page.addOption(0, TapDetector.toBytes(extraLabels[j]), String.valueOf(j + 1).getBytes(), null, DeviceInfo.networkType == j + 1);
                }
                page.closeSelect(0);
                page.addBreak();
            }
            page.addText(LocaleStrings.get(556));
            page.addBreak();
            byte[] key34 = TapDetector.toBytes("34");
            page.openSelect(0, key34, key34, width, rowH, false, false, false);
            String[] netLabels = {LocaleStrings.get(558), LocaleStrings.get(557)};
            for (int j = 0; j < 2; j++) {
                page.addOption(0, TapDetector.toBytes(netLabels[j]), String.valueOf(j).getBytes(), null, AppFlags.getNetworkMode() == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.closeSection();
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, LocaleStrings.get(362), 1);
            page.addText(LocaleStrings.get(289));
            page.addBreak();
            byte[] key14 = TapDetector.toBytes("14");
            page.openSelect(0, key14, key14, width, rowH, false, false, false);
            String[] uaLabels = {"", "Mobile", "Desktop", "Handler UA"};
            // Index 0 is an empty label and is skipped, so the values offered are 1 to 3.
            for (int j = 1; j < uaLabels.length; j++) {
                page.addOption(0, TapDetector.toBytes(uaLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.userAgentMode == j);
            }
            page.closeSelect(0);
            page.addBreak();
            byte[] key15 = TapDetector.toBytes("15");
            page.addCheckbox(0, key15, key15, key15, 18, 18, DeviceInfo.sendUaHeader != 0, false, false, false);
            page.addText(LocaleStrings.get(297));
            page.addBreak();
            byte[] key16 = TapDetector.toBytes("16");
            page.addTextField(0, key16, key16, TapDetector.toBytes(StringUtil.isEmpty(DeviceInfo.customUserAgent) ? LocaleStrings.get(318) : DeviceInfo.customUserAgent), null, width, rowH, 64, 1, 1, 0);
            page.addText(LocaleStrings.get(319));
            page.addBreak();
            page.setStyle("color:#F00;");
            page.addText(LocaleStrings.get(320));
            page.addBreak();
            page.addText(LocaleStrings.get(321));
            page.addBreak();
            byte[] key17 = TapDetector.toBytes("17");
            // The headers field is three rows tall.
            page.addTextField(0, key17, key17, TapDetector.toBytes(StringUtil.isEmpty(DeviceInfo.customHeaders) ? LocaleStrings.get(322) : DeviceInfo.customHeaders), null, width, rowH * 3, 1024, 2, 1, 0);
            page.addText(LocaleStrings.get(323));
            page.addBreak();
            page.setStyle("color:#F00;");
            page.addText(LocaleStrings.get(324));
            page.addBreak();
            if (Platform.supportsLargeBlocks()) {
                page.addText(LocaleStrings.get(275));
                page.addBreak();
                byte[] key18 = TapDetector.toBytes("18");
                page.openSelect(0, key18, key18, width, rowH, false, false, false);
                String[] blockLabels = {"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};
                // out-of-range stored values fall back to the second entry
                byte selected = DeviceInfo.blockSize % blockLabels.length == DeviceInfo.blockSize ? DeviceInfo.blockSize : (byte) 1;
                for (int j = 0; j < blockLabels.length; j++) {
                    page.addOption(0, TapDetector.toBytes(blockLabels[j]), String.valueOf(j).getBytes(), null, selected == j);
                }
                page.closeSelect(0);
                page.addBreak();
            }
            byte[] key20 = TapDetector.toBytes("20");
            page.addCheckbox(0, key20, key20, key20, 18, 18, DeviceInfo.preload == 1, false, false, false);
            page.addText(LocaleStrings.get(296));
            page.addBreak();
            page.closeSection();
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, LocaleStrings.get(363), 1);
            byte[] key21 = TapDetector.toBytes("21");
            page.addCheckbox(0, key21, key21, key21, 18, 18, DeviceInfo.isKeySoundOn(), false, false, false);
            page.addText(LocaleStrings.get(278));
            page.addBreak();
            byte[] key22 = TapDetector.toBytes("22");
            page.addCheckbox(0, key22, key22, key22, 18, 18, DeviceInfo.isScrollbarShown(), false, false, false);
            page.addText(LocaleStrings.get(279));
            page.addBreak();
            byte[] key24 = TapDetector.toBytes("24");
            page.addCheckbox(0, key24, key24, key24, 18, 18, DeviceInfo.showStatusBar, false, false, false);
            page.addText(LocaleStrings.get(281));
            page.addBreak();
            byte[] key25 = TapDetector.toBytes("25");
            page.addCheckbox(0, key25, key25, key25, 18, 18, !DeviceInfo.titleHidden, false, false, false);
            page.addText(LocaleStrings.get(290));
            page.addBreak();
            if (Platform.isTouchDevice()) {
                byte[] key26 = TapDetector.toBytes("26");
                page.addCheckbox(0, key26, key26, key26, 18, 18, DeviceInfo.touchMode, false, false, false);
                page.addText(LocaleStrings.get(299));
                page.addBreak();
            }
            page.closeSection();
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, LocaleStrings.get(301), 1);
            page.openLink("ext:clear_history", null);
            page.addText(LocaleStrings.get(551));
            page.closeLink();
            page.addBreak();
            page.addText(LocaleStrings.get(302));
            page.addBreak();
            byte[] key28 = TapDetector.toBytes("28");
            page.openSelect(0, key28, key28, width, rowH, false, false, false);
            String[] cookieLabels = {LocaleStrings.get(303), LocaleStrings.get(304), LocaleStrings.get(305)};
            for (int j = 0; j < 3; j++) {
                page.addOption(0, TapDetector.toBytes(cookieLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.cookiePolicy == j);
            }
            page.closeSelect(0);
            page.addBreak();
            byte[] key31 = TapDetector.toBytes("31");
            page.addCheckbox(0, key31, key31, key31, 18, 18, DeviceInfo.clearOnExit, false, false, false);
            page.addText(LocaleStrings.get(312));
            page.addBreak();
            page.closeElement();
            page.closeSection();
            page.complete();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Moves the value to the front of the list, keeping at most ten entries.
    protected static void pushRecent(String value, Vector list) {
        if (StringUtil.isEmpty(value)) {
            return;
        }
        int size = list.size();
        int index = 0;
        while (index < size) {
            // Only the first match is removed, so an earlier duplicate further down the list
            // stays.
            if (!value.equals(list.elementAt(index))) {
                index++;
                continue;
            }
            // A value already at the front leaves the list untouched.
            if (index == 0) {
                return;
            }
            list.removeElementAt(index);
            break;
        }
        list.insertElementAt(value, 0);
        // Only one element is dropped per call; ten entries plus a new value gives eleven, then
        // the last goes back to ten.
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }
}
