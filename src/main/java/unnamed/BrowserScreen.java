package unnamed;

import cn.uc.application.app.WebClient;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class BrowserScreen extends AppScreen implements CommandListener {
    private Vector pendingArrays;
    public WebClient webClient;
    public Display display;
    public Vector items;
    public byte mode;
    public int selectedIndex;
    public int hoverIndex;
    public static byte activeMode;
    private int textFont;
    public byte flags;
    public static byte displayMode;
    public static int[] rgbCache;
    public static int[] rgbCacheAlt;
    public static byte appState;
    public static byte loadPhase;
    public static int defaultColor;
    private boolean started;
    public String homeUrl;
    public PageBuffer currentPage;
    public PageBuffer tabMenu;
    private PageBuffer contextMenu;
    public Vector entries;
    public byte[] pageData;
    private static boolean pendingExit;
    public static ImageBundle sharedContext;
    public static String sharedText;
    public Stack screenStack;
    private static long startTime;
    private static boolean inputLocked;
    public Hashtable properties;
    public Image[] icons;
    int cachedWidth;
    int cachedHeight;
    int[] pageSizes;
    public short lastError;
    public static long lastActivityTime;
    private boolean busyFlag;
    public static boolean showImages;
    public static boolean cacheEnabled;
    public static boolean debugMode;
    public static long lastTime;
    private static long paintStartTime;
    private MenuEntry backButtonItem;
    public MenuCommand cmdSelect;
    public MenuCommand primaryMenu;
    public MenuCommand cmdCancel;
    public MenuCommand homeButton;
    public MenuCommand menuButton;
    public MenuCommand addressBar;
    public MenuCommand cmdHome;
    public MenuCommand statusButton;
    public MenuCommand cmdFavorites;
    public MenuCommand addMenu;
    public MenuCommand editMenu;
    public MenuCommand backCommandTarget;
    public MenuCommand cmdReload;
    public MenuCommand cmdSave;
    private Command backCommand2;
    public MenuCommand renameMenu;
    public MenuCommand cmdMenu;
    public MenuCommand cmdNew;
    public MenuCommand cmdHelp;
    public MenuCommand cmdExit;
    public MenuCommand moveMenu;
    public MenuCommand cmdZoom;
    public MenuCommand cmdHistory;
    public MenuCommand cmdBack;
    private Command sendTextCommand;
    public Command backCommand;
    private Command backCommand3;
    private Command checkCommand;
    private Command cmdDone;
    private Command deleteItemCommand;
    private Command markCommand;
    public Command homeCommand;
    public Command cmdQuit;
    public Command bookmarkCommand;
    public Command cmdRetry;
    public Command cmdOpen;
    public Command cmdBackToMenu;
    public Command closeCommand;
    private Command cancelCommand;
    public Command clearAllCommand;
    public Command returnCommand;
    public Command homeCommand2;
    private static int[] shadeLevels;
    private boolean needsInit;
    private int lastKeyCode;
    public byte keyState;
    public int keyEventCount;
    private byte pendingRepeat;
    public byte dragState;
    private int scrollOffset;
    private static byte flagOne;
    private static byte flagTwo;
    private static byte flagFour;
    private static byte flagNone;
    private static Timer toastTimer;
    private static int[] toastBounds;
    private static char[][] lineChars;
    private int retryCount;
    public PageLoader2 optionsPanel;
    public static byte connectionState;
    public static short currentTab;
    public static short previousTab;
    public static int screenWidth;
    public static int pageCount;
    public static int cachedWidth2;
    public static int contentHeight;
    public static int contentTop;
    public static byte errorCode;
    public static int[] cursorPosition;
    public static int[] barEdges;
    private static int paintCounter;
    public static int[] bodyBounds;
    public static int bottomY;
    public static int lineCount;
    public static int columnCount;
    public static int rowCount;
    private static int scrollStep;
    public static int counter;
    public static String currentTitle;
    public static String currentTitle2;
    public static String currentAddress;
    public static String titleText;
    public static String pendingUrl;
    public static String platformType;
    public static String profileString;
    public static int profileVersion;
    public static String userAgentPrefix;
    public static String dataVersionQuery;
    public static String deviceInfo;
    public static String deviceModel;
    public static String deviceVendor;
    public static String deviceBuild;
    public static boolean verboseLog;
    public static byte logLevel;
    public static String versionMajor;
    public static String versionMinor;
    public static String appName;
    public static String appVersion;
    public static String appLocale;
    public static String releaseStage;
    public static String channel;
    private static String defaultBType;
    public static String btype;
    public static String bmode;
    public static String buildVersion;
    public static short localeCode;
    private static byte maxRetries;
    public static boolean enableFeature;
    private static String startPageUrl;
    private static String startSearchUrl;
    private static String nullUrl;
    private LayerRenderer keyHandler;

    /**
     * True only when appState is 2.
     */
    public static boolean isSpecialMode() {
        if (BrowserScreen.appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * webClient must be non-null, because its display is read here. The options panel is created
     * last, after the client and display are set, since it receives this screen.
     */
    public BrowserScreen(final WebClient webClient) {
        this.pendingArrays = new Vector(3);
        this.webClient = null;
        this.display = null;
        this.items = new Vector(4);
        this.mode = -1;
        this.selectedIndex = -1;
        this.hoverIndex = -1;
        this.textFont = 0;
        this.started = false;
        this.homeUrl = StringTable.get(196);
        this.currentPage = null;
        this.tabMenu = null;
        this.contextMenu = null;
        this.entries = null;
        this.pageData = null;
        this.screenStack = new Stack();
        this.properties = null;
        this.icons = new Image[24];
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        this.pageSizes = new int[2];
        this.lastError = 0;
        this.busyFlag = false;
        this.backButtonItem = null;
        this.cmdSelect = new MenuCommand(StringTable.get(417), (short)(-1));
        this.primaryMenu = new MenuCommand(StringTable.get(418), (short)(-1));
        this.cmdCancel = new MenuCommand(StringTable.get(424), (short)(-1));
        this.homeButton = new MenuCommand(StringTable.get(58), (short)(-1));
        this.menuButton = new MenuCommand(StringTable.get(425), (short)(-1));
        this.needsInit = true;
        this.lastKeyCode = 0;
        this.keyState = 0;
        this.keyEventCount = 0;
        this.pendingRepeat = 0;
        this.dragState = 0;
        // The scroll offset starts at -2, not 0.
        this.scrollOffset = -2;
        this.retryCount = 0;
        this.optionsPanel = null;
        this.webClient = webClient;
        this.display = webClient.display;
        this.optionsPanel = new PageLoader2(this);
    }

    public final void initScreen() {
        final BrowserScreen screen = this;
        if (Platform.useFullScreen()) {
            screen.setFullScreenMode(true);
        }
        screen.setCommandListener(screen);
        screen.refreshScreen();
        final BrowserScreen browserScreen = this;
        final Platform platform = Platform.getInstance();
        if (browserScreen.hasPointerEvents()) {
            platform.setFeature(1);
        }
        // In the MIDP Display API, 2 alpha levels means only fully opaque or fully transparent
        // pixels. Feature 15 can be set by both the low-end branch and the missing-alpha check.
        if (browserScreen.display.numAlphaLevels() <= 2) {
            platform.setFeature(3);
        }
        else if (Platform.isLowEnd() && !Platform.hasFastGraphics()) {
            platform.setFeature(15);
        }
        if (!Platform.supportsAlpha()) {
            platform.setFeature(15);
        }
        // Compat mode on a small screen switches to image mode 1 and turns off animation.
        if (browserScreen.webClient.compatMode && Platform.isSmallScreen()) {
            ResourceLoader.imageMode = 1;
            ResourceLoader.animate = false;
        }
        // Display mode and layout are computed after the platform features are set.
        this.updateDisplayMode();
        this.updateLayout();
    }

    public final void loadStartPage(final boolean b, final boolean b2) {
        try {
            ScreenManager.getInstance().reset();
            ScreenManager.getInstance().start();
            // Channel and build properties are read only while PageLoader2 is uninitialized;
            // initialize() below closes this path for later calls.
            if (!PageLoader2.isInitialized()) {
                final BrowserScreen browserScreen2 = this;
                BrowserScreen.channel = this.webClient.getAppProperty("m_ch");
                BrowserScreen.btype = browserScreen2.webClient.getAppProperty("btype");
                BrowserScreen.bmode = browserScreen2.webClient.getAppProperty("bmode");
                // The application descriptor takes precedence. The bundled "/data" resource is
                // parsed only for values still missing. Any read error is ignored, and the stream
                // is closed in every case.
                if (BrowserScreen.channel == null || BrowserScreen.btype == null || BrowserScreen.bmode == null) {
                    InputStream dataStream = null;
                    try {
                        final byte[] array = ByteReader.readAll((dataStream = ((Object)browserScreen2).getClass().getResourceAsStream("/data")), -1, 1024);
                        if (BrowserScreen.channel == null) {
                            BrowserScreen.channel = findPropertyValue("m_ch", array);
                        }
                        if (BrowserScreen.btype == null) {
                            BrowserScreen.btype = findPropertyValue("btype", array);
                        }
                        if (BrowserScreen.bmode == null) {
                            BrowserScreen.bmode = findPropertyValue("bmode", array);
                        }
                    }
                    catch (Exception ex) {}
                    finally {
                        ByteReader.close(dataStream);
                    }
                }
                // btype and bmode fall back to built-in defaults, but channel has none and may
                // remain null.
                if (BrowserScreen.btype == null) {
                    BrowserScreen.btype = defaultBType;
                }
                if (BrowserScreen.bmode == null) {
                    BrowserScreen.bmode = "WWW";
                }
                PageLoader2.initialize();
            }
            this.entries = new Vector();
            final BrowserScreen browserScreen = this;
            browserScreen.currentPage = new PageBuffer(browserScreen);
            browserScreen.currentPage.addItem(StringTable.get(550), (byte)102, null);
            browserScreen.currentPage.addSeparator();
            browserScreen.currentPage.addItem(StringTable.get(379), (byte)45, null);
            browserScreen.currentPage.addItem(StringTable.get(6), (byte)4, null);
            browserScreen.currentPage.addItem("Clear Heap", (byte)112, null);
            browserScreen.currentPage.addItem(StringTable.get(344), (byte)104, null);
            browserScreen.currentPage.addItem("Handler", (byte)111, null);
            browserScreen.currentPage.addItem(StringTable.get(357), (byte)(-100), null);
            browserScreen.currentPage.addItem(StringTable.get(7), (byte)97, null);
            browserScreen.currentPage.addItem(StringTable.get(347), (byte)(-127), null);
            this.setStatus(3);
            if (BrowserScreen.sharedContext == null) {
                (BrowserScreen.sharedContext = ImageBundle.create()).setStyle(9);
                BrowserScreen.sharedContext.setMode(1);
                BrowserScreen.sharedContext.setName("ext:waiting");
                BrowserScreen.sharedContext.hideTitle();
                BrowserScreen.sharedContext.hideScrollBar();
                BrowserScreen.sharedContext.disableInput();
                BrowserScreen.sharedContext.finishSetup();
            }
            // The first page is added only after the shared waiting bundle exists.
            this.addPage((byte)1, null, (byte)0);
            // Back entry with anchor 16 that sends command 122.
            this.backButtonItem = new MenuEntry();
            // "Back"
            this.backButtonItem.label = "\u8fd4\u56de";
            this.backButtonItem.anchor = 16;
            this.backButtonItem.commandId = 122;
            this.refreshScreen();
            AlertDialog.setup(this, b2);
            this.addressBar = new MenuCommand(StringTable.get(418), (short)(-1));
            this.cmdHome = new MenuCommand(StringTable.get(419), (short)(-1));
            this.statusButton = new MenuCommand(StringTable.get(418), (short)(-1));
            this.cmdFavorites = new MenuCommand(StringTable.get(421), (short)12);
            this.addMenu = new MenuCommand(StringTable.get(432), (short)(-1));
            this.editMenu = new MenuCommand(StringTable.get(422), (short)(-1));
            this.backCommandTarget = new MenuCommand(StringTable.get(422), (short)(-1));
            this.cmdReload = new MenuCommand(StringTable.get(418), (short)(-1));
            this.cmdSave = new MenuCommand(StringTable.get(427), (short)(-1));
            this.backCommand2 = new Command(StringTable.get(422), 4, 1);
            this.renameMenu = new MenuCommand(StringTable.get(418), (short)(-1));
            this.cmdMenu = new MenuCommand(StringTable.get(422), (short)(-1));
            this.cmdNew = new MenuCommand(StringTable.get(422), (short)(-1));
            this.cmdHelp = new MenuCommand(StringTable.get(422), (short)(-1));
            new MenuCommand(StringTable.get(422), (short)(-1));
            this.cmdZoom = new MenuCommand(StringTable.get(422), (short)(-1));
            this.cmdHistory = new MenuCommand(StringTable.get(418), (short)(-1));
            this.cmdBack = new MenuCommand(StringTable.get(552), (short)(-1));
            this.cmdExit = new MenuCommand(StringTable.get(367), (short)(-1));
            this.moveMenu = new MenuCommand(StringTable.get(423), (short)(-1));
            this.sendTextCommand = new Command(StringTable.get(422), 4, 1);
            this.backCommand = new Command(StringTable.get(422), 4, 1);
            this.backCommand3 = new Command(StringTable.get(426), 4, 1);
            this.checkCommand = new Command(StringTable.get(422), 4, 1);
            this.cmdDone = new Command(StringTable.get(422), 4, 1);
            this.deleteItemCommand = new Command(StringTable.get(422), 4, 1);
            this.markCommand = new Command(StringTable.get(422), 4, 1);
            this.homeCommand = new Command(StringTable.get(436), 4, 3);
            this.cmdQuit = new Command(StringTable.get(375), 4, 3);
            this.bookmarkCommand = new Command(StringTable.get(434), 4, 3);
            this.cmdRetry = new Command(StringTable.get(435), 4, 3);
            this.cmdOpen = new Command(StringTable.get(435), 3, 1);
            this.cmdBackToMenu = new Command(StringTable.get(418), 3, 99);
            this.closeCommand = new Command(StringTable.get(418), 4, 99);
            this.cancelCommand = new Command(StringTable.get(421), 2, 1);
            this.clearAllCommand = new Command(StringTable.get(422), 4, 1);
            this.returnCommand = new Command(StringTable.get(418), 3, 2);
            this.homeCommand2 = new Command(StringTable.get(422), 4, 2);
            AppFlags.load();
            // Precedence is ((!b && history >= 2) || no client || resumeIndex == -1). Any of these
            // starts fresh, with an optional auto-load and the options panel. Otherwise the saved
            // session is restored and resumed.
            if (!b && this.getOptionsPanel().history.size() >= 2 || this.webClient == null || this.webClient.controller.resumeIndex == -1) {
                if (Platform.autoStart()) {
                    startDefaultLoad();
                }
                this.optionsPanel.show(false);
                this.setStatus(99);
            }
            else {
                this.optionsPanel.restoreSession();
                this.optionsPanel.resume(true, true);
            }
        }
        catch (Throwable t) {}
        finally {
            // Runs even when the start-up above threw and was swallowed, so locale changes are
            // still saved. A stored language of 6 or higher is saved as 0.
            if (!BrowserScreen.appLocale.equals(ResourceLoader.locale) || ResourceLoader.savedLanguage != ResourceLoader.language) {
                ResourceLoader.locale = BrowserScreen.appLocale;
                ResourceLoader.savedLanguage = ((ResourceLoader.language >= 6) ? 0 : ResourceLoader.language);
                ResourceLoader.save();
            }
        }
    }

    // Reads the value of a "key: value" line from CR/LF separated property data.
    public static String findPropertyValue(final String s, final byte[] array) {
        String value = null;
        if (array != null) {
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            scan:
            while (n < array.length) {
                switch (array[n++]) {
                    case 10: {
                        break;
                    }
                    case 13: {
                        if (n3 != 0) {
                            // The value runs from one byte after the colon up to, but not
                            // including, the CR at n - 1.
                            value = Utf8Decoder.decode(array, n2 + 1, n - n2 - 2);
                            n3 = 0;
                            break scan;
                        }
                        break;
                    }
                    case 58: {
                        // The key must match the bytes from the line start up to this colon
                        // exactly, with no trimming. Only the first matching line counts, because
                        // n3 stays 1 afterwards.
                        if (n3 == 0 && s.equals(Utf8Decoder.decode(array, n2, n - n2 - 1))) {
                            // After a match n2 points just past the colon, and the continue skips
                            // the n2 reset below, so the value's start is kept.
                            n2 = n;
                            n3 = 1;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // Reached only after LF, or after CR with no match pending, so n2 marks the start
                // of the next line.
                n2 = n;
            }
            // The key's line was the last one and had no CR, so the value runs to the end of the
            // data.
            if (n3 != 0 && value == null) {
                value = Utf8Decoder.decode(array, n2 + 1, n - n2 - 1);
            }
            return value;
        }
        return value;
    }

    /**
     * Clears key and repeat state whenever the screen is shown again, so input from before it was
     * hidden is not carried over. Errors are swallowed.
     */
    protected void showNotify() {
        try {
            this.keyState = 0;
            final BrowserScreen browserScreen = this;
            browserScreen.resetState();
            browserScreen.pendingRepeat = 0;
            browserScreen.refreshScreen();
        }
        catch (Throwable t) {}
    }

    /**
     * Ignored when the size matches the stored screenWidth and pageCount, or when either dimension
     * is not positive. The layout cache height is cleared before updateLayout, and page images are
     * dropped before event 318 is sent.
     */
    public void sizeChanged(final int n, final int n2) {
        if (n != BrowserScreen.screenWidth || n2 != BrowserScreen.pageCount) {
            final int n3 = n;
            final int n4 = n2;
            if (n3 > 0 && n4 > 0) {
                LayoutCache.cachedHeight = 0;
                this.updateLayout();
                this.clearPageImages();
                this.handleEvent(318);
            }
        }
    }

    /**
     * Does nothing when there is no client or controller, so it is safe to call before start-up
     * completes.
     */
    public final void setStatus(final int f) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.setStatus(f);
        }
    }

    /**
     * Same guard as setStatus: the mode is dropped when there is no client or controller.
     */
    public final void setCursorMode(final byte d) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.cursorMode = d;
        }
    }

    public final BrowserWindow createWindow(final ImageBundle imageBundle, final byte b) {
        return this.addPage((byte)2, imageBundle, b);
    }

    /**
     * Builds at most once per set: with 3 or more entries it returns at once, and with fewer it
     * clears the list and rebuilds all three. Each entry is {name, icon, ImageBundle}. Its index
     * in entries is the id of its tab menu item, so the add order must match the addItem calls.
     * Exceptions are swallowed, which can leave a partial list.
     */
    public final void buildTabBar() {
        try {
            if (this.entries == null) {
                this.entries = new Vector();
            }
            else {
                if (this.entries.size() >= 3) {
                    return;
                }
                this.entries.removeAllElements();
            }
            this.tabMenu = null;
            this.tabMenu = new PageBuffer(2, -124, this);
            final Image e;
            // The icon width plus 8 is kept in the static errorCode. It is the indent of the first
            // page and the top of each page's area, so the area height is contentHeight minus this
            // value.
            final byte iconWidth = BrowserScreen.errorCode = (byte)((e = ResourceLoader.getImage(9)).getWidth() + 8);
            final String s = "ext:lp:lp_navi";
            ImageBundle naviPage;
            (naviPage = ImageBundle.create()).setIndent(iconWidth);
            naviPage.flags |= 0x4;
            this.addPagesLayout(naviPage);
            final Object[] naviEntry = { s, e, naviPage };
            naviPage.setArea(BrowserScreen.errorCode, BrowserScreen.screenWidth, BrowserScreen.contentHeight - BrowserScreen.errorCode);
            // Pages are anchored to the bottom: the y position is contentHeight minus the height
            // just set by setArea, so setArea must come first.
            naviPage.moveTo(BrowserScreen.cachedWidth2, BrowserScreen.contentHeight - naviPage.height);
            this.entries.addElement(naviEntry);
            this.tabMenu.addItem(StringTable.get(343), (byte)(this.entries.size() - 1), null);
            final Image e2 = ResourceLoader.getImage(77);
            ImageBundle c;
            (c = ImageBundle.create()).setName("ext:lp:lp_dw_manager");
            c.flags |= 0x4;
            c.setStyle(9);
            c.setArea(BrowserScreen.errorCode, BrowserScreen.screenWidth, BrowserScreen.contentHeight - BrowserScreen.errorCode);
            c.moveTo(BrowserScreen.cachedWidth2, BrowserScreen.contentHeight - c.height);
            this.getActivePage();
            final PageHandler pageLoader = new PageLoader(this, (byte)0);
            this.mode = 0;
            pageLoader.attach(c);
            c.setHandler(pageLoader);
            final Object[] downloadEntry = { "ext:lp:lp_dw_manager", e2, c };
            this.entries.addElement(downloadEntry);
            this.tabMenu.addItem(StringTable.get(379), (byte)(this.entries.size() - 1), null);
            final Image e3 = ResourceLoader.getImage(10);
            final String s3 = "ext:lp:lp_favor";
            ImageBundle c2;
            (c2 = ImageBundle.create()).setArea(BrowserScreen.errorCode, BrowserScreen.screenWidth, BrowserScreen.contentHeight - BrowserScreen.errorCode);
            c2.moveTo(BrowserScreen.cachedWidth2, BrowserScreen.contentHeight - c2.height);
            c2.flags |= 0x4;
            final RefreshTask refreshTask;
            (refreshTask = new RefreshTask(this, null, 4)).attach(c2);
            c2.setHandler(refreshTask);
            final Object[] favoritesEntry = { s3, e3, c2 };
            this.entries.addElement(favoritesEntry);
            this.tabMenu.addItem(StringTable.get(6), (byte)(this.entries.size() - 1), null);
            this.ensureTabOrder();
        }
        catch (Exception ex) {}
    }

    public final void ensureTabOrder() {
        // The array has at least 5 slots. When there are fewer than 5 entries, its length never
        // equals the entry count, so it is rebuilt on every call.
        if (this.pageData == null || this.pageData.length != this.entries.size()) {
            final int max = Math.max(this.entries.size(), 5);
            this.pageData = new byte[max];
            final int n = max >> 1;
            // places tab indices alternately right and left of the middle slot
            for (int i = 0; i < this.pageData.length; ++i) {
                // Slot index is middle + ceil(i / 2), negated for odd i. Example for 5 slots
                // (middle 2): i = 0..4 land in slots 2, 1, 3, 0, 4, so pageData is {3, 1, 0, 2,
                // 4}. Every slot is filled for both odd and even lengths.
                this.pageData[n + (i + 1 >> 1) * (((i & 0x1) == 0x1) ? -1 : 1)] = (byte)i;
            }
        }
    }

    /**
     * The container shares the entries Vector itself as its children, so later changes to entries
     * show up in it. The selected entry's showCount is bumped. needsLoad is set unless that entry
     * already has content with a non-negative contentIndex, and it is always set when there are no
     * entries.
     */
    public final ImageBundle createStartPageItem() {
        final ImageBundle startPage;
        (startPage = ImageBundle.createContainer(2, 4)).setStyle(9);
        startPage.setName("ext:startpage");
        startPage.children = this.entries;
        startPage.flags = 1;
        if (this.entries.size() != 0) {
            final ImageBundle current = (ImageBundle)((Object[])startPage.children.elementAt(startPage.selectedIndex))[2];
            ++current.showCount;
            if (current.content != null && current.contentIndex >= 0) {
                return startPage;
            }
        }
        startPage.needsLoad = 1;
        return startPage;
    }

    /**
     * Acts only on the first favorites entry. When b is true, the static reloadAll runs before
     * that page's own refresh. If that entry has no handler, nothing happens.
     */
    public final void closeFavorites(final boolean b) {
        for (int size = this.entries.size(), i = 0; i < size; ++i) {
            final Object[] array;
            if ("ext:lp:lp_favor".equals((String)(array = (Object[])this.entries.elementAt(i))[0]) && array[2] != null) {
                final ImageBundle imageBundle;
                if ((imageBundle = (ImageBundle)array[2]).handler != null) {
                    final RefreshTask refreshTask = (RefreshTask)imageBundle.handler;
                    if (b) {
                        RefreshTask.reloadAll();
                    }
                    refreshTask.refresh();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Returns the index of the entry named s, or -1 when there is none or page is null. The old
     * page is disposed and replaced only when it is non-null and is a different object. An entry
     * whose page slot is null keeps null and still returns its index.
     */
    public final int setTabItem(final String s, final ImageBundle page) {
        if (page == null) {
            return -1;
        }
        final int size = this.entries.size();
        int index = -1;
        Object[] array = null;
        for (int i = 0; i < size; ++i) {
            final Object[] candidate;
            if (s.equals((String)(candidate = (Object[])this.entries.elementAt(i))[0])) {
                array = candidate;
                index = i;
                break;
            }
        }
        if (array != null && array[2] != null && page != array[2]) {
            ((ImageBundle)array[2]).dispose();
            array[2] = null;
            array[2] = page;
            page.setStyle(9);
        }
        return index;
    }

    private void showPageMenu() {
        final PageBuffer menu;
        addMenuItems(menu = new PageBuffer(4, 1, this), new int[] { 54, 7, 95 });
        this.getActivePage().showMenu(null, -1, -1, menu);
    }

    private void showToolsMenu() {
        final PageBuffer menu;
        addMenuItems(menu = new PageBuffer(4, 1, this), new int[] { 35, 64, 38 });
        this.getActivePage().showMenu(null, -1, -1, menu);
    }

    private void showWindowMenu() {
        final PageBuffer windowMenu = new PageBuffer(5, 1, this);
        final int size;
        // Window entries are listed only when more than one window is open. Each uses id 98 with
        // the window index, and untitled windows get a fallback label.
        if ((size = this.items.size()) > 1) {
            for (int i = 0; i < size; ++i) {
                String title;
                if (StringUtil.isEmpty(title = ((BrowserWindow)this.items.elementAt(i)).getDocument().getTitle())) {
                    title = StringTable.get(179);
                }
                windowMenu.addEntry(title, i, 98, null);
            }
            windowMenu.addSeparator();
        }
        addMenuItems(windowMenu, new int[] { 23, 24, 25 });
        // The menu opens at one third of the screen width, at the stored cursor y.
        this.getActivePage().showMenu(null, BrowserScreen.screenWidth / 3, BrowserScreen.cursorPosition[1], windowMenu);
    }

    /**
     * Ids with no case here are skipped silently, and a null buffer adds nothing. Cases 32 and 63
     * add the same submenu, and case 61 adds its submenu only when the platform supports a file
     * system.
     */
    public static final void addMenuItems(final PageBuffer pageBuffer, final int[] array) {
        if (pageBuffer == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            switch (array[i]) {
                case 5: {
                    pageBuffer.addItem(StringTable.get(349), (byte)5, null);
                    break;
                }
                case 7: {
                    pageBuffer.addItem(StringTable.get(407), (byte)7, null);
                    break;
                }
                case 13: {
                    pageBuffer.addItem(StringTable.get(372), (byte)13, null);
                    break;
                }
                case 23: {
                    pageBuffer.addItem(StringTable.get(367), (byte)23, null);
                    break;
                }
                case 24: {
                    pageBuffer.addItem(StringTable.get(395), (byte)24, null);
                    break;
                }
                case 25: {
                    pageBuffer.addItem(StringTable.get(393), (byte)25, null);
                    break;
                }
                case 28: {
                    pageBuffer.addItem(StringTable.get(369), (byte)28, null);
                    break;
                }
                case 32:
                case 63: {
                    final MenuEntry a = pageBuffer.addItem(StringTable.get(509), (byte)(-11), null);
                    pageBuffer.addItem(StringTable.get(510), (byte)(-12), a);
                    pageBuffer.addItem(StringTable.get(408), (byte)63, a);
                    break;
                }
                case 33: {
                    pageBuffer.addItem(StringTable.get(88), (byte)33, null);
                    break;
                }
                case 61: {
                    if (Platform.supportsFileSystem()) {
                        final MenuEntry a2 = pageBuffer.addItem(StringTable.get(394), (byte)(-1), null);
                        pageBuffer.addItem(StringTable.get(386), (byte)65, a2);
                        pageBuffer.addItem(StringTable.get(387), (byte)48, a2);
                    }
                    break;
                }
                case 30: {
                    final PageBuffer pageBuffer2 = pageBuffer;
                    final MenuEntry a3 = pageBuffer.addItem(StringTable.get(375), (byte)0, null);
                    pageBuffer2.addItem(StringTable.get(415), (byte)89, a3);
                    pageBuffer2.addItem(StringTable.get(376), (byte)91, a3);
                    break;
                }
                case 47: {
                    final MenuEntry a4 = pageBuffer.addItem(StringTable.get(356), (byte)(-1), null);
                    pageBuffer.addItem(StringTable.get(386), (byte)47, a4);
                    pageBuffer.addItem(StringTable.get(387), (byte)48, a4);
                    break;
                }
                case 35: {
                    pageBuffer.addItem(StringTable.get(383), (byte)35, null);
                    break;
                }
                case 36: {
                    pageBuffer.addItem(StringTable.get(384), (byte)36, null);
                    break;
                }
                case 38: {
                    pageBuffer.addItem(StringTable.get(81), (byte)38, null);
                    break;
                }
                case 54: {
                    pageBuffer.addItem(StringTable.get(581), (byte)54, null);
                    break;
                }
                case 64: {
                    pageBuffer.addItem(StringTable.get(652), (byte)64, null);
                    break;
                }
                case 82: {
                    pageBuffer.addItem(StringTable.get(369), (byte)82, null);
                    break;
                }
                case 83: {
                    pageBuffer.addItem(StringTable.get(410), (byte)83, null);
                    break;
                }
                case 84: {
                    pageBuffer.addItem(StringTable.get(411), (byte)84, null);
                    break;
                }
                case 85: {
                    pageBuffer.addItem(StringTable.get(412), (byte)85, null);
                    break;
                }
                case 86: {
                    pageBuffer.addItem(StringTable.get(414), (byte)86, null);
                    break;
                }
                case 87: {
                    pageBuffer.addItem(StringTable.get(413), (byte)87, null);
                    break;
                }
                case 95: {
                    pageBuffer.addItem(StringTable.get(416), (byte)95, null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The first theme seen only records activeMode, because it starts at -1. Each later theme
     * change sets flags to 1.
     */
    private final void updateDisplayMode() {
        if (BrowserScreen.activeMode != AlertDialog.theme) {
            if (BrowserScreen.activeMode != -1) {
                this.flags = (byte)1;
            }
            BrowserScreen.activeMode = AlertDialog.theme;
        }
        this.textFont = AlertDialog.font;
        // displayMode: small or compact screen gives 1 with compact layout and 4 without. Other
        // screens give 2 with compact layout and 0 without.
        if (Platform.isCompactScreen() || Platform.isSmallScreen()) {
            if (ResourceLoader.compactLayout) {
                BrowserScreen.displayMode = 1;
            }
            else {
                BrowserScreen.displayMode = 4;
            }
        }
        else if (ResourceLoader.compactLayout) {
            BrowserScreen.displayMode = 2;
        }
        else {
            BrowserScreen.displayMode = 0;
        }
    }

    /**
     * Errors from switching windows are swallowed; the active page stays as it was.
     */
    public final void setCurrentWindow(final BrowserWindow currentPage) {
        try {
            this.getActivePage().switchTo(currentPage);
        }
        catch (Exception ex) {}
    }

    static {
        BrowserScreen.sharedText = "";
        BrowserScreen.startTime = 0L;
        BrowserScreen.inputLocked = false;
        BrowserScreen.showImages = true;
        BrowserScreen.cacheEnabled = true;
        BrowserScreen.debugMode = false;
        BrowserScreen.activeMode = -1;
        BrowserScreen.rgbCache = null;
        BrowserScreen.rgbCacheAlt = null;
        BrowserScreen.appState = 0;
        BrowserScreen.loadPhase = 0;
        // 0xFFFFFF in RGB.
        BrowserScreen.defaultColor = 16777215;
        BrowserScreen.pendingExit = false;
        BrowserScreen.sharedContext = null;
        BrowserScreen.lastActivityTime = 0L;
        // Five evenly spaced levels, 0 to 204 in steps of 51.
        BrowserScreen.shadeLevels = new int[] { 0, 51, 102, 153, 204 };
        BrowserScreen.flagOne = 2;
        BrowserScreen.flagTwo = 4;
        BrowserScreen.flagFour = 8;
        BrowserScreen.flagNone = 0;
        BrowserScreen.toastTimer = null;
        BrowserScreen.toastBounds = new int[4];
        BrowserScreen.lineChars = null;
        BrowserScreen.connectionState = 0;
        BrowserScreen.currentTab = -1;
        BrowserScreen.previousTab = -1;
        BrowserScreen.cursorPosition = new int[] { 0, 0 };
        BrowserScreen.barEdges = new int[] { 0, 0 };
        BrowserScreen.bodyBounds = new int[] { 0, 0 };
        BrowserScreen.currentTitle = "";
        BrowserScreen.currentTitle2 = "";
        BrowserScreen.currentAddress = "";
        BrowserScreen.titleText = "";
        BrowserScreen.pendingUrl = "";
        BrowserScreen.platformType = "java";
        BrowserScreen.profileString = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
        BrowserScreen.profileVersion = 0;
        BrowserScreen.userAgentPrefix = "";
        BrowserScreen.dataVersionQuery = "?dataver=pb";
        BrowserScreen.deviceInfo = "";
        BrowserScreen.deviceModel = "";
        BrowserScreen.deviceVendor = "";
        BrowserScreen.deviceBuild = "";
        BrowserScreen.verboseLog = false;
        BrowserScreen.logLevel = 0;
        BrowserScreen.versionMajor = "352";
        BrowserScreen.versionMinor = "70";
        BrowserScreen.appName = "NetViewer";
        BrowserScreen.appVersion = "3.1";
        BrowserScreen.appLocale = "en-us";
        BrowserScreen.releaseStage = "alpha";
        BrowserScreen.channel = null;
        BrowserScreen.defaultBType = "GJ";
        BrowserScreen.btype = "GJ";
        BrowserScreen.bmode = "WWW";
        BrowserScreen.buildVersion = "8.3.0.154";
        BrowserScreen.localeCode = 1033;
        BrowserScreen.maxRetries = 20;
        BrowserScreen.enableFeature = true;
        BrowserScreen.startPageUrl = "startpage";
        BrowserScreen.startSearchUrl = "startpage_search";
        BrowserScreen.nullUrl = "null";
        BrowserScreen.startPageUrl = "http://command/command=" + BrowserScreen.startPageUrl;
        BrowserScreen.startSearchUrl = "http://command/command=" + BrowserScreen.startSearchUrl;
        BrowserScreen.nullUrl = "http://command/command=" + BrowserScreen.nullUrl;
    }
}
