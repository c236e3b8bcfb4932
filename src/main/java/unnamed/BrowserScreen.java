/*
 * Runs the browser's main canvas. It keeps the open windows in items, with selectedIndex naming
 * the one shown, computes shared screen geometry in static fields, and paints each frame from the
 * repaint flags it consumes. Keys pass through Audio, DialogManager and AppState before they reach
 * the active window, and the paint loop replays held keys. Menu choices arrive as action ids in
 * handleAction. startLoad lets handleUrl serve tel:, sms:, rtsp:, u:, ext:, cached and same-page
 * links, and a LoadTask fetches everything else. loadStartPage must follow the constructor,
 * because it creates most commands and the first window.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BrowserScreen extends AppScreen implements CommandListener {
    /**
     * Int arrays queued by addPending. getPending returns the live Vector, not a copy, and only
     * clearPending empties it.
     */
    private Vector pendingArrays;
    /**
     * Assigned from the constructor argument. Its display, controller and app properties are used
     * throughout, so a null client makes the constructor fail as soon as it reads the display.
     */
    public WebClient webClient;
    public Display display;
    /** 已打开的窗口 */
    public Vector items;
    /**
     * Starts at -1, and buildTabBar sets it to 0. onLoadStatus copies a status into it, and
     * updates the download loader, only while it is nonzero.
     */
    public byte mode;
    /** 当前窗口在 items 中的下标 */
    public int selectedIndex;
    /**
     * Action 45 copies selectedIndex into it just before it shows the tab bar.
     */
    public int hoverIndex;
    public int zoomRatio = 256; // set by BrowserWindow.applyZoom, the zoom keys 7 and 9 (256 = 100%)
    /**
     * Font id of the bars, menus and tab labels. The static block starts it at -1, so
     * updateDisplayMode can tell its first assignment from a later change of font.
     */
    public static byte uiFont;
    /**
     * Font id of toast text, copied from TapDetector by updateDisplayMode and used by showToast
     * and paintToast for measuring and drawing.
     */
    private int textFont;
    /**
     * Set to 1 when the UI font changes after startup. goStartPage then rebuilds the navigation
     * page and sets it back to 0.
     */
    public byte themeChanged;
    /**
     * Bar layout: 0 or 4 keeps both bars, 1 drops the top bar, 2 drops both. updateDisplayMode
     * chooses it from the screen class, and menu actions 56 to 58 set it through setDisplayMode.
     * updateLayout reads it on every layout.
     */
    public static byte displayMode;
    public static int[] rgbCache;
    public static int[] rgbCacheAlt;
    /**
     * Only the value 2 is tested here, by isLongPressShowing. In that state paintFrame draws just
     * the spinner.
     */
    public static byte gestureState;
    public static byte touchScrolling;
    public static int defaultColor;
    /**
     * Whether more than one window existed at the last updateLayout. paintFrame lays out again as
     * soon as this no longer matches the size of items, because the height of the top bar depends
     * on it.
     */
    private boolean multipleWindows;
    /**
     * Localized default name that savePage uses when the page has no address.
     */
    public String startPageName;
    public PageBuffer mainMenu;
    public PageBuffer tabMenu;
    /**
     * Numbered quick popup of bookmarks. showBookmarkPopup builds it on first use,
     * refreshFavorites drops it, and toggleNightMode rebuilds it.
     */
    private PageBuffer bookmarkPopup;
    /**
     * Start page tabs. Each entry is an Object[] of url String, icon Image and ImageBundle page,
     * in the order buildTabBar adds them. setTabItem, findLinkPage, refreshFavorites and
     * handleNaviLink look entries up by the url in slot 0. Every start page container uses this
     * very Vector as its children.
     */
    public Vector entries;
    /**
     * Slot order of the start page tabs, filled by ensureTabOrder. It always has at least five
     * slots.
     */
    public byte[] tabOrder;
    /**
     * Set when the automatic update check fires, so checkForUpdate makes at most one automatic
     * request in a run of the process.
     */
    private static boolean updateChecked;
    /**
     * Placeholder page that loadStartPage creates once. Every window opened with page type 0 or 3
     * shows this same object.
     */
    public static ImageBundle waitingPage;
    /**
     * Text preloaded into the address dialog by action 2. clearVisitedLinks empties it along with
     * the history.
     */
    public static String lastPageUrl;
    // Previous screens to return to
    public Stack screenStack;
    /**
     * After a run in which every stage failed, memoryBackoff stays set and freeMemory declines any
     * work for 8000 ms counted from memoryBackoffStart.
     */
    private static long memoryBackoffStart;
    private static boolean memoryBackoff;
    public Hashtable properties;
    /**
     * Image slots built on first use and emptied by clearPageImages. Slot 19 holds the icon shade
     * from getIconShade and slot 20 the shade tile of paintBackground. setShadeLevel also drops
     * slot 20 and slot 16.
     */
    public Image[] icons;
    /**
     * Cached sizes that clearPageImages zeroes together with the icon slots.
     */
    int cachedWidth;
    int cachedHeight;
    int[] pageSizes;
    /**
     * Milliseconds the last repaint of the page band took in paintFrame, stored as a short.
     */
    public short paintDuration;
    /**
     * Time of the last frame whose flags included bit 2. Every frame without flag 64 qualifies,
     * because 318 contains bit 2.
     */
    public static long lastActivityTime;
    /**
     * Set by exitApp, so that a later finish does not save and shut down a second time.
     */
    private boolean exiting;
    public static boolean showImages;
    public static boolean cacheEnabled;
    public static boolean longPressed;
    public static long flingStartTime;
    /**
     * Start time of the current frame. paintDuration is measured from it, and so is the 30 ms
     * frame pacing in the finally block of paintFrame.
     */
    private static long paintStartTime;
    /**
     * Back entry built in loadStartPage with command id 122, which handleAction answers by
     * rebuilding the active page and repainting.
     */
    private MenuEntry backButtonItem;
    // Menu commands
    public MenuCommand cmdOptions;
    public MenuCommand primaryMenu;
    public MenuCommand cmdCancel;
    public MenuCommand homeButton;
    public MenuCommand menuButton;
    public MenuCommand addressBar;
    public MenuCommand cmdHome;
    public MenuCommand statusButton;
    public MenuCommand cmdFavorites;
    public MenuCommand addMenu;
    public MenuCommand cmdMenuOk;
    public MenuCommand backCommandTarget;
    public MenuCommand cmdReload;
    public MenuCommand cmdSave;
    /**
     * Compared by reference in commandAction. A URL typed into the box from showInputBox becomes a
     * download page in a new window.
     */
    private Command downloadUrlCommand;
    public MenuCommand cmdSaveBack;
    public MenuCommand cmdMenu;
    public MenuCommand cmdNew;
    public MenuCommand cmdHelp;
    public MenuCommand cmdNewWindow;
    public MenuCommand moveMenu;
    public MenuCommand cmdClearDataOk;
    public MenuCommand cmdClearDataBack;
    public MenuCommand cmdBack;
    /**
     * The plain Commands from here on are matched by reference in the second half of
     * commandAction, so every handler needs the exact instance that loadStartPage created.
     * Attaching a new Command with the same label is not enough.
     */
    public Command sendTextCommand;
    public Command inputOkCommand;
    private Command searchCommand;
    private Command findCommand;
    private Command cmdDone;
    private Command copyChoiceCommand;
    private Command clearDataCommand;
    public Command historyCommand;
    public Command copyCommand;
    public Command clearCommand;
    public Command pasteCommand;
    public Command cmdOpen;
    public Command cmdBackToMenu;
    public Command closeCommand;
    private Command cancelCommand;
    public Command clearAllCommand;
    public Command returnCommand;
    public Command returnOkCommand;
    /**
     * Alpha for each shade level. Each step adds 51, a fifth of 255, so level 3 draws with alpha
     * 153 and level 0 draws nothing.
     */
    private static int[] shadeLevels;
    /**
     * True until the first typed key for which onKeyTyped may ask which keyboard the device has.
     * It is cleared when the question is asked, so the question appears at most once per run.
     */
    private boolean keyboardQuestionPending;
    /**
     * Key that setKeyState remembers for the frame loop and for the single replay that
     * pendingRepeat asks for.
     */
    private int lastKeyCode;
    /**
     * 0 when no key is tracked. 1 after a typed key arrives while another key is held (always
     * while audio plays). 2 while a key repeats. While it is nonzero, the finally block of
     * paintFrame acts on lastKeyCode in every frame.
     */
    public byte keyState;
    /**
     * Incremented by every setKeyState call, releases included.
     */
    public int keyEventCount;
    /**
     * Set to 1 when onKeyRepeated accepts a repeat. paintFrame uses it once as an action-2
     * dispatch, and onKeyTyped and showNotify clear it.
     */
    private byte pendingRepeat;
    /**
     * 0 is the resting state. 8 and 16 are the opening and closing slides that paintTabs steps
     * toward 2 and 0. In state 2 processKey moves between windows. State 4 is set after a window
     * change and falls back to 0 on most keys.
     */
    public byte tabBarState;
    /**
     * Vertical offset of the tabs inside the tab strip. In modes 1 and 2 it stays 0, and otherwise
     * each frame of a slide moves it by a third of the strip height.
     */
    private int tabBarOffset;
    /**
     * Constant values for toastState, which is 0 while there is no toast. A pending toast (4) is
     * drawn once and becomes shown (2). A hidden one (8) is drawn once more and then cleared.
     */
    private static byte toastShown;
    private static byte toastPending;
    private static byte toastHidden;
    private static byte toastState;
    /**
     * Created by showToast and cancelled by hideToast or cancelToastTimer. While it exists, every
     * paint of a shown toast schedules another TaskThread 4000 ms later.
     */
    private static Timer toastTimer;
    /**
     * Toast rectangle as x, y, width and height, computed by showToast from the text width and the
     * number of wrapped lines.
     */
    private static int[] toastBounds;
    private static char[][] toastLines;
    /**
     * Top edge of the toast while it is pending or hidden, set to minus half its height. A shown
     * toast is drawn at 0.
     */
    private int toastY;
    /**
     * getOptionsPanel recreates it if it is ever null. The session check in loadStartPage goes
     * through that getter.
     */
    public UrlPrefixes optionsPanel;
    public static byte connectionState;
    public static short currentTab;
    public static short previousTab;
    /**
     * Screen geometry shared by all windows and recomputed by updateLayout. Each bounds array
     * holds a top and a bottom coordinate.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static int contentTop;
    public static byte tabHeaderHeight;
    public static int[] topBarBounds;
    public static int[] tabBarBounds;
    /**
     * Bar height plus 5. paintTabs uses it as the height of every tab and to place the line under
     * the tabs.
     */
    private static int tabHeight;
    public static int[] bottomBarBounds;
    /**
     * Bottom bar height plus 2. finishPage subtracts it from messagePageHeight to size the filler
     * cell of message pages.
     */
    public static int bottomY;
    public static int lineCount;
    public static int columnCount;
    public static int rowCount;
    /**
     * Height that message pages from createMsgPage are padded toward: two fifths of a screen
     * taller than 220 pixels, otherwise half the screen.
     */
    private static int messagePageHeight;
    public static int bodyHeight;
    public static String currentTitle;
    public static String currentTitle2;
    public static String currentAddress;
    public static String titleText;
    public static String pendingUrl;
    /**
     * Values sent with the download service request in showDownloadDialog, together with
     * versionMinor, buildVersion and localeCode.
     */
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
    /**
     * Fallback for btype when neither the app properties nor the bundled /data resource provide
     * one.
     */
    private static String defaultBType;
    public static String btype;
    public static String bmode;
    public static String buildVersion;
    public static short localeCode;
    /**
     * Limit on the number of HistoryStore.entries kept by recordHistory. When it is reached, the
     * oldest entry is removed before a new one is added.
     */
    private static byte maxHistory;
    /**
     * Starts true and is cleared at the start of every paintFrame, so it is false for the rest of
     * every frame.
     */
    public static boolean beforeFirstPaint;
    /**
     * Completed in the static block by putting the command URL prefix in front of the name.
     * recordHistory never records URLs with that prefix.
     */
    private static String startPageUrl;
    private static String startSearchUrl;
    private static String nullUrl;
    /**
     * Created by action 35 for the find dialog. getLayerRenderer hands it out and
     * clearLayerRenderer drops it.
     */
    private LayerRenderer findHighlighter;

    /**
     * True only when gestureState is 2.
     */
    public static boolean isLongPressShowing() {
        if (BrowserScreen.gestureState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Sets defaults and builds only what needs no startup data: five menu commands, the screen
     * stack, the icon slots and the page size pair. The client and its Display are taken after
     * that, and the UrlPrefixes panel is made last, when the client is already in place. Most
     * commands stay null until loadStartPage.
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
        this.multipleWindows = false;
        this.startPageName = StringTable.get(196);
        this.mainMenu = null;
        this.tabMenu = null;
        this.bookmarkPopup = null;
        this.entries = null;
        this.tabOrder = null;
        this.screenStack = new Stack();
        this.properties = null;
        // Twenty-four slots, of which slots 16, 19 and 20 are used by the shade images.
        this.icons = new Image[24];
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        this.pageSizes = new int[2];
        this.paintDuration = 0;
        this.exiting = false;
        this.backButtonItem = null;
        this.cmdOptions = new MenuCommand(StringTable.get(417), (short)-1);
        this.primaryMenu = new MenuCommand(StringTable.get(418), (short)-1);
        this.cmdCancel = new MenuCommand(StringTable.get(424), (short)-1);
        this.homeButton = new MenuCommand(StringTable.get(58), (short)-1);
        this.menuButton = new MenuCommand(StringTable.get(425), (short)-1);
        this.keyboardQuestionPending = true;
        this.lastKeyCode = 0;
        this.keyState = 0;
        this.keyEventCount = 0;
        this.pendingRepeat = 0;
        this.tabBarState = 0;
        // The tab bar offset starts at -2, not 0.
        this.tabBarOffset = -2;
        this.toastY = 0;
        this.optionsPanel = null;
        // The Display is read from the client on the next line, so a null client throws here.
        this.webClient = webClient;
        this.display = webClient.display;
        this.optionsPanel = new UrlPrefixes(this);
    }

    /**
     * Must run before the first paint. It switches to full screen where the platform asks for it,
     * makes this screen its own command listener and reports platform features. Then it calls
     * updateDisplayMode and updateLayout in that order, because updateLayout reads the displayMode
     * and the font ids that updateDisplayMode sets.
     */
    public final void initScreen() {
        if (Platform.useFullScreen()) {
            this.setFullScreenMode(true);
        }
        this.setCommandListener(this);
        this.refresh();
        final Platform platform = Platform.getInstance();
        if (this.hasPointerEvents()) {
            platform.setFeature(1);
        }
        // Display.numAlphaLevels returns 2 when pixels can only be fully opaque or fully
        // transparent. Such displays get feature 3 and skip the low-end test.
        if (this.display.numAlphaLevels() <= 2) {
            platform.setFeature(3);
        }
        else if (Platform.isLowEnd() && !Platform.hasFastGraphics()) {
            platform.setFeature(15);
        }
        // Feature 15 is also set when alpha is unsupported, so a device can reach it through
        // either test. Setting it twice does no harm.
        if (!Platform.supportsAlpha()) {
            platform.setFeature(15);
        }
        // Compat mode on a small screen switches to page size limit 1 and turns off animation.
        if (this.webClient.compatMode && Platform.isSmallScreen()) {
            DeviceInfo.pageSizeLimit = 1;
            DeviceInfo.animate = false;
        }
        this.updateDisplayMode();
        this.updateLayout();
    }

    /**
     * Startup sequence, run once the canvas exists. It reads fixed app properties, builds the main
     * menu, the shared waiting page and the first window with the start page, creates the
     * remaining commands, and then starts fresh or restores the saved session. Any Throwable ends
     * the sequence silently, but the locale sync in finally still runs.
     */
    public final void loadStartPage(final boolean resume, final boolean touch) {
        try {
            // ScreenManager state is reset and loaded before anything below reads it.
            ScreenManager.getInstance().reset();
            ScreenManager.getInstance().load();
            // Channel and build properties are read only while UrlPrefixes is uninitialized;
            // initialize() below closes this path for later calls.
            if (!UrlPrefixes.isInitialized()) {
                BrowserScreen.channel = this.webClient.getAppProperty("m_ch");
                BrowserScreen.btype = this.webClient.getAppProperty("btype");
                BrowserScreen.bmode = this.webClient.getAppProperty("bmode");
                // Keys missing from the app descriptor are looked up in the bundled /data
                // resource. The resource is read whole into memory and scanned by
                // findPropertyValue once for each missing key.
                if (BrowserScreen.channel == null || BrowserScreen.btype == null || BrowserScreen.bmode == null) {
                    InputStream dataStream = null;
                    try {
                        final byte[] data = ByteReader.readAll((dataStream = this.getClass().getResourceAsStream("/data")), -1, 1024);
                        if (BrowserScreen.channel == null) {
                            BrowserScreen.channel = findPropertyValue("m_ch", data);
                        }
                        if (BrowserScreen.btype == null) {
                            BrowserScreen.btype = findPropertyValue("btype", data);
                        }
                        if (BrowserScreen.bmode == null) {
                            BrowserScreen.bmode = findPropertyValue("bmode", data);
                        }
                    }
                    catch (Exception ex) {}
                    finally {
                        ByteReader.close(dataStream);
                    }
                }
                // A read error leaves the missing values null, and the defaults here still apply.
                // channel has no default and may stay null.
                if (BrowserScreen.btype == null) {
                    BrowserScreen.btype = defaultBType;
                }
                if (BrowserScreen.bmode == null) {
                    BrowserScreen.bmode = "WWW";
                }
                UrlPrefixes.initialize();
            }
            // Every call starts with an empty entries Vector, so buildTabBar builds the three tabs
            // again when the first start page is created.
            this.entries = new Vector();
            this.mainMenu = new PageBuffer(this);
            // The action bytes match cases of handleAction. 102 opens the context menu, 11
            // navigates and 14 reloads, 4 opens favorites, 112 and 111 reclaim the heap and flush
            // the tracker before the switch, -100 opens settings, 97 opens the help menu, and -127
            // exits unless the active window takes it.
            this.mainMenu.addItem(StringTable.get(550), (byte)102, null);
            this.mainMenu.addSeparator();
            this.mainMenu.addItem(StringTable.get(398), (byte)11, null);
            this.mainMenu.addItem(StringTable.get(399), (byte)14, null);
            this.mainMenu.addItem(StringTable.get(400), (byte)122, null);
            this.mainMenu.addItem(StringTable.get(379), (byte)45, null);
            this.mainMenu.addItem(StringTable.get(6), (byte)4, null);
            this.mainMenu.addItem("Clear Heap", (byte)112, null);
            this.mainMenu.addItem(StringTable.get(344), (byte)104, null);
            this.mainMenu.addItem("Handler", (byte)111, null);
            // Night/day mode (action 53); toggleNightMode relabels it through MenuLabels.swap.
            this.mainMenu.addItem(StringTable.get(DeviceInfo.nightMode ? 507 : 457), (byte)53, null);
            this.mainMenu.addItem(StringTable.get(357), (byte)-100, null);
            this.mainMenu.addItem(StringTable.get(7), (byte)97, null);
            this.mainMenu.addItem(StringTable.get(347), (byte)-127, null);
            this.setStatus(3);
            // The waiting page is static and built only once. Later calls reuse the same object
            // and keep its settings.
            if (BrowserScreen.waitingPage == null) {
                (BrowserScreen.waitingPage = ImageBundle.create()).setFlag(9);
                BrowserScreen.waitingPage.setMode(1);
                BrowserScreen.waitingPage.setUrl("ext:waiting");
                BrowserScreen.waitingPage.hideTitle();
                BrowserScreen.waitingPage.hideScrollBar();
                BrowserScreen.waitingPage.disableInput();
                BrowserScreen.waitingPage.finishSetup();
            }
            // The first window shows a new start page (page type 1) with no flags. Unless audio
            // forces it into the background, it becomes the selected window.
            this.addPage((byte)1, null, (byte)0);
            // Menu entry whose command id 122 makes handleAction rebuild the active page and
            // repaint.
            this.backButtonItem = new MenuEntry();
            // "Back"
            this.backButtonItem.label = "\u8fd4\u56de";
            this.backButtonItem.anchor = 16;
            this.backButtonItem.commandId = 122;
            this.refresh();
            TapDetector.setup(this, touch);
            this.addressBar = new MenuCommand(StringTable.get(418), (short)-1);
            this.cmdHome = new MenuCommand(StringTable.get(419), (short)-1);
            this.statusButton = new MenuCommand(StringTable.get(418), (short)-1);
            this.cmdFavorites = new MenuCommand(StringTable.get(421), (short)12);
            this.addMenu = new MenuCommand(StringTable.get(432), (short)-1);
            this.cmdMenuOk = new MenuCommand(StringTable.get(422), (short)-1);
            this.backCommandTarget = new MenuCommand(StringTable.get(422), (short)-1);
            this.cmdReload = new MenuCommand(StringTable.get(418), (short)-1);
            this.cmdSave = new MenuCommand(StringTable.get(427), (short)-1);
            this.downloadUrlCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.cmdSaveBack = new MenuCommand(StringTable.get(418), (short)-1);
            this.cmdMenu = new MenuCommand(StringTable.get(422), (short)-1);
            this.cmdNew = new MenuCommand(StringTable.get(422), (short)-1);
            this.cmdHelp = new MenuCommand(StringTable.get(422), (short)-1);
            new MenuCommand(StringTable.get(422), (short)-1);
            this.cmdClearDataOk = new MenuCommand(StringTable.get(422), (short)-1);
            this.cmdClearDataBack = new MenuCommand(StringTable.get(418), (short)-1);
            this.cmdBack = new MenuCommand(StringTable.get(552), (short)-1);
            this.cmdNewWindow = new MenuCommand(StringTable.get(367), (short)-1);
            this.moveMenu = new MenuCommand(StringTable.get(423), (short)-1);
            this.sendTextCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.inputOkCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.searchCommand = new Command(StringTable.get(426), Command.OK, 1);
            this.findCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.cmdDone = new Command(StringTable.get(422), Command.OK, 1);
            this.copyChoiceCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.clearDataCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.historyCommand = new Command(StringTable.get(436), Command.OK, 3);
            this.copyCommand = new Command(StringTable.get(375), Command.OK, 3);
            this.clearCommand = new Command(StringTable.get(434), Command.OK, 3);
            this.pasteCommand = new Command(StringTable.get(435), Command.OK, 3);
            this.cmdOpen = new Command(StringTable.get(435), Command.CANCEL, 1);
            this.cmdBackToMenu = new Command(StringTable.get(418), Command.CANCEL, 99);
            this.closeCommand = new Command(StringTable.get(418), Command.OK, 99);
            this.cancelCommand = new Command(StringTable.get(421), Command.BACK, 1);
            this.clearAllCommand = new Command(StringTable.get(422), Command.OK, 1);
            this.returnCommand = new Command(StringTable.get(418), Command.CANCEL, 2);
            this.returnOkCommand = new Command(StringTable.get(422), Command.OK, 2);
            AppFlags.load();
            // Precedence is ((!resume && sessionUrls >= 2) || no client || resumeIndex == -1). Any of these
            // starts fresh, with an optional auto-load and the options panel. Otherwise the saved
            // session is restored and resumed.
            if (!resume && this.getOptionsPanel().sessionUrls.size() >= 2 || this.webClient == null || this.webClient.controller.resumeIndex == -1) {
                // Where the platform auto-starts, a background load of type 7 starts before the
                // options panel is shown.
                if (Platform.autoStart()) {
                    startDefaultLoad();
                }
                this.optionsPanel.show(false);
                this.setStatus(99);
            }
            else {
                // Restores the windows of the saved session and resumes them, in place of the
                // fresh start page path.
                this.optionsPanel.restoreSession();
                this.optionsPanel.resume(true, true);
            }
        }
        catch (Throwable t) {}
        finally {
            // DeviceInfo is saved only when the locale or the saved language differs. A language
            // of 6 or more is stored as 0: language 7 is written back as savedLanguage 0.
            if (!BrowserScreen.appLocale.equals(DeviceInfo.locale) || DeviceInfo.savedLanguage != DeviceInfo.language) {
                DeviceInfo.locale = BrowserScreen.appLocale;
                DeviceInfo.savedLanguage = ((DeviceInfo.language >= 6) ? 0 : DeviceInfo.language);
                DeviceInfo.save();
            }
        }
    }

    // Reads the value of a "key: value" line from CR/LF or LF separated property data.
    public static String findPropertyValue(final String key, final byte[] data) {
        // Returns null for null data, or when no line's key matches before the end.
        String value = null;
        if (data != null) {
            int pos = 0;
            int lineStart = 0;
            int matched = 0;
            // For the data a:1 LF m_ch: XY LF and the key m_ch: the first colon compares "a" and
            // fails, and the LF sets lineStart to 4. The colon at index 8 then matches and sets
            // lineStart to 9. The final LF, read with pos at 13, decodes 2 bytes from index 10,
            // which gives XY.
            scan:
            while (pos < data.length) {
                switch (data[pos++]) {
                    case '\n':
                    case '\r': {
                        if (matched != 0) {
                            // The value runs from one byte after the colon up to, but not
                            // including, the CR or LF at pos - 1.
                            value = Utf8Decoder.decode(data, lineStart + 1, pos - lineStart - 2);
                            matched = 0;
                            break scan;
                        }
                        break;
                    }
                    case ':': {
                        // The key must match the bytes from the line start up to this colon
                        // exactly, with no trimming. Only the first matching line counts, because
                        // matched stays 1 afterwards.
                        if (matched == 0 && key.equals(Utf8Decoder.decode(data, lineStart, pos - lineStart - 1))) {
                            // After a match lineStart points just past the colon, and the continue skips
                            // the lineStart reset below, so the value's start is kept.
                            lineStart = pos;
                            matched = 1;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // Reached only after LF, or after CR with no match pending, so lineStart marks the start
                // of the next line.
                lineStart = pos;
            }
            // Data that ends without a line break still yields the value, counted up to the end of
            // the array. If "m_ch: XY" are the last bytes, the result is the same XY.
            if (matched != 0 && value == null) {
                value = Utf8Decoder.decode(data, lineStart + 1, pos - lineStart - 1);
            }
            return value;
        }
        return value;
    }

    /**
     * Clears key tracking and any queued replay each time the canvas becomes visible again, so a
     * press left over from another screen is not repeated by the frame loop. The repaint follows,
     * and errors are ignored.
     */
    protected void showNotify() {
        try {
            this.keyState = 0;
            this.stopKeyRepeat();
            this.pendingRepeat = 0;
            this.refresh();
        }
        catch (Throwable t) {}
    }

    /**
     * Ignored when the size matches the stored screenWidth and screenHeight, or when either dimension
     * is not positive. The layout cache height is cleared before updateLayout, and page images are
     * dropped before event 318 is sent.
     */
    public void sizeChanged(final int w, final int h) {
        if (w != BrowserScreen.screenWidth || h != BrowserScreen.screenHeight) {
            if (w > 0 && h > 0) {
                LayoutCache.cachedHeight = 0;
                this.updateLayout();
                this.clearPageImages();
                // 318 is the mask that paintFrame applies for a full repaint, so the next frame
                // redraws the page band, the bars and every overlay at the new size.
                this.invalidateAsync(318);
            }
        }
    }

    /**
     * Forwards a status or repaint code, such as 4 or 318, to the client's controller. The call is
     * ignored while the client or its controller does not exist yet.
     */
    public final void setStatus(final int status) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.setStatus(status);
        }
    }

    /**
     * Sets the controller's cursor mode. The call is ignored while the client or controller is
     * missing.
     */
    public final void setCursorMode(final byte mode) {
        if (this.webClient != null && this.webClient.controller != null) {
            this.webClient.controller.cursorMode = mode;
        }
    }

    /**
     * Opens a window on the given page through addPage with type 2. At the 14-window limit it
     * returns null without any dialog, unless flag 4 makes it reuse the last window.
     */
    public final BrowserWindow createWindow(final ImageBundle page, final byte flags) {
        return this.addPage((byte)2, page, flags);
    }

    /**
     * Builds the three start page tabs, navigation, download manager and favorites, into entries,
     * with a matching item in tabMenu for each. Three or more entries mean the tabs already exist,
     * and the call returns. Fewer entries, for example after an exception that stopped a build
     * halfway, are cleared and built again.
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
            // -124 matches the handleAction case that calls showStartTab with the sub-action. Each
            // item added below carries the index of its entry.
            this.tabMenu = new PageBuffer(2, -124, this);
            final Image naviIcon;
            // The icon width plus 8 is kept in the static tabHeaderHeight. It is the indent of the first
            // page and the top of each page's area, so the area height is contentHeight minus this
            // value.
            final byte iconWidth = BrowserScreen.tabHeaderHeight = (byte)((naviIcon = DeviceInfo.getIcon(9)).getWidth() + 8);
            final String naviUrl = "ext:lp:lp_navi";
            ImageBundle naviPage;
            (naviPage = ImageBundle.create()).setIndent(iconWidth);
            naviPage.flags |= 0x4;
            // buildStartPage fills the navigation page with navigation links, bookmarks and links
            // to the history and help pages.
            this.buildStartPage(naviPage);
            final Object[] naviEntry = { naviUrl, naviIcon, naviPage };
            // Each tab page fills the content band below the tab header. Its area starts at
            // tabHeaderHeight and is that much shorter than contentHeight.
            naviPage.setArea(BrowserScreen.tabHeaderHeight, BrowserScreen.screenWidth, BrowserScreen.contentHeight - BrowserScreen.tabHeaderHeight);
            naviPage.setViewSize(BrowserScreen.contentWidth, BrowserScreen.contentHeight - naviPage.height);
            this.entries.addElement(naviEntry);
            this.tabMenu.addItem(StringTable.get(343), (byte)(this.entries.size() - 1), null);
            final Image downloadIcon = DeviceInfo.getIcon(77);
            ImageBundle downloadPage;
            (downloadPage = ImageBundle.create()).setUrl("ext:lp:lp_dw_manager");
            downloadPage.flags |= 0x4;
            downloadPage.setFlag(9);
            downloadPage.setArea(BrowserScreen.tabHeaderHeight, BrowserScreen.screenWidth, BrowserScreen.contentHeight - BrowserScreen.tabHeaderHeight);
            downloadPage.setViewSize(BrowserScreen.contentWidth, BrowserScreen.contentHeight - downloadPage.height);
            this.getActiveWindow();
            final Screen pageLoader = new PageLoader(this, (byte)0);
            // mode becomes 0 here, and onLoadStatus updates this loader only while mode is
            // nonzero.
            this.mode = 0;
            // The loader and the download page point at each other: the loader attaches the page,
            // and the page takes the loader as its handler.
            pageLoader.attach(downloadPage);
            downloadPage.setHandler(pageLoader);
            final Object[] downloadEntry = { "ext:lp:lp_dw_manager", downloadIcon, downloadPage };
            this.entries.addElement(downloadEntry);
            this.tabMenu.addItem(StringTable.get(379), (byte)(this.entries.size() - 1), null);
            final Image favoritesIcon = DeviceInfo.getIcon(10);
            final String favoritesUrl = "ext:lp:lp_favor";
            ImageBundle favoritesPage;
            (favoritesPage = ImageBundle.create()).setArea(BrowserScreen.tabHeaderHeight, BrowserScreen.screenWidth, BrowserScreen.contentHeight - BrowserScreen.tabHeaderHeight);
            favoritesPage.setViewSize(BrowserScreen.contentWidth, BrowserScreen.contentHeight - favoritesPage.height);
            favoritesPage.flags |= 0x4;
            final RefreshTask refreshTask;
            (refreshTask = new RefreshTask(this, null, 4)).attach(favoritesPage);
            favoritesPage.setHandler(refreshTask);
            final Object[] favoritesEntry = { favoritesUrl, favoritesIcon, favoritesPage };
            this.entries.addElement(favoritesEntry);
            this.tabMenu.addItem(StringTable.get(6), (byte)(this.entries.size() - 1), null);
            this.ensureTabOrder();
        }
        catch (Exception ex) {}
    }

    public final void ensureTabOrder() {
        if (this.tabOrder == null || this.tabOrder.length != this.entries.size()) {
            // At least five slots are made, even when there are fewer entries, so the middle slot
            // is always index 2 or higher.
            final int max = Math.max(this.entries.size(), 5);
            this.tabOrder = new byte[max];
            final int middle = max >> 1;
            // places tab indices alternately right and left of the middle slot
            for (int i = 0; i < this.tabOrder.length; ++i) {
                // Slot index is middle + ceil(i / 2), negated for odd i. Example for 5 slots
                // (middle 2): i = 0..4 land in slots 2, 1, 3, 0, 4, so tabOrder is {3, 1, 0, 2,
                // 4}. Every slot is filled for both odd and even lengths.
                this.tabOrder[middle + (i + 1 >> 1) * (((i & 0x1) == 0x1) ? -1 : 1)] = (byte)i;
            }
        }
    }

    /**
     * Builds a new container page whose children are the entries Vector itself, so tabs replaced
     * later through setTabItem show up in it. The showCount of the selected child is increased.
     * needsLoad is set when there are no entries, or when the selected child has no content with a
     * valid contentIndex.
     */
    public final ImageBundle createStartPageItem() {
        this.buildTabBar();
        final ImageBundle startPage;
        (startPage = ImageBundle.createContainer(2, 4)).setFlag(9);
        startPage.setUrl("ext:startpage");
        startPage.children = this.entries;
        // flags is assigned, not combined, so after this it holds exactly 1.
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
     * Acts only on the first favorites entry. When reload is true, the static reloadAll runs before
     * that page's own refresh. If that entry has no handler, nothing happens.
     */
    public final void refreshFavorites(final boolean reload) {
        // The numbered quick popup lists the bookmarks too: it is built again when next shown.
        this.bookmarkPopup = null;
        for (int size = this.entries.size(), i = 0; i < size; ++i) {
            final Object[] entry;
            // Entries whose page slot is null are passed over, and the search continues with the
            // next entry.
            if ("ext:lp:lp_favor".equals((String)(entry = (Object[])this.entries.elementAt(i))[0]) && entry[2] != null) {
                final ImageBundle page;
                if ((page = (ImageBundle)entry[2]).controller != null) {
                    final RefreshTask refreshTask = (RefreshTask)page.controller;
                    if (reload) {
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
     * Returns the index of the entry named name, or -1 when there is none or page is null. The old
     * page is disposed and replaced only when it is non-null and is a different object. An entry
     * whose page slot is null keeps null and still returns its index.
     */
    public final int setTabItem(final String name, final ImageBundle page) {
        if (page == null) {
            return -1;
        }
        final int size = this.entries.size();
        int index = -1;
        Object[] entry = null;
        for (int i = 0; i < size; ++i) {
            final Object[] candidate;
            // Names are compared exactly, including any ext:lp: prefix, and the first match wins.
            if (name.equals((String)(candidate = (Object[])this.entries.elementAt(i))[0])) {
                entry = candidate;
                index = i;
                break;
            }
        }
        if (entry != null && entry[2] != null && page != entry[2]) {
            ((ImageBundle)entry[2]).dispose();
            entry[2] = null;
            entry[2] = page;
            page.setFlag(9);
        }
        return index;
    }

    /**
     * Help menu. 54 runs a manual update check, 7 opens the help page, 9 makes the current page
     * the home page, and 95 opens the default URL when one is set.
     */
    private void showHelpMenu() {
        final PageBuffer menu;
        addMenuItems(menu = new PageBuffer(4, 1, this), new int[] { 54, 7, 9, 95 });
        this.getActiveWindow().showMenu(null, -1, -1, menu);
    }

    /**
     * Tools menu. 5 opens the URL and search form, 35 the find dialog, 64 saves the page, 38 shows
     * the clipboard, 81 opens the dial box, 56 and 75 add the layout and shade submenus, and 37
     * toggles images.
     */
    private void showToolsMenu() {
        final PageBuffer menu;
        addMenuItems(menu = new PageBuffer(4, 1, this), new int[] { 5, 35, 64, 38, 81, 56, 75, 37 });
        this.getActiveWindow().showMenu(null, -1, -1, menu);
    }

    /**
     * Lists the windows only when there are several. Each entry has action 98 and the window's
     * index, which handleAction passes to selectPage, and untitled windows get a fixed label. New,
     * close, close-others and 55 follow. 55 sets a null Displayable, which under MIDP asks for the
     * application to go to the background.
     */
    private void showWindowMenu() {
        final PageBuffer windowMenu = new PageBuffer(5, 1, this);
        final int size;
        if ((size = this.items.size()) > 1) {
            for (int i = 0; i < size; ++i) {
                String title;
                if (StringUtil.isEmpty(title = ((BrowserWindow)this.items.elementAt(i)).getCurrentPage().getTitle())) {
                    title = StringTable.get(179);
                }
                windowMenu.addEntry(title, i, 98, null);
            }
            windowMenu.addSeparator();
        }
        addMenuItems(windowMenu, new int[] { 23, 24, 25, 55 });
        // The menu opens at one third of the screen width, at the bottom of the top bar.
        this.getActiveWindow().showMenu(null, BrowserScreen.screenWidth / 3, BrowserScreen.topBarBounds[1], windowMenu);
    }

    /**
     * Ids with no case here are skipped silently, and a null buffer adds nothing. Cases 32 and 63
     * add the same submenu, and case 61 adds its submenu only when the platform supports a file
     * system. Cases 56 and 75 add the submenus of the layout modes (56-58) and shade levels (75-79).
     */
    public static final void addMenuItems(final PageBuffer menu, final int[] ids) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < ids.length; ++i) {
            switch (ids[i]) {
                case 5: {
                    menu.addItem(StringTable.get(349), (byte)5, null);
                    break;
                }
                case 7: {
                    menu.addItem(StringTable.get(407), (byte)7, null);
                    break;
                }
                case 9: {
                    menu.addItem(StringTable.get(397), (byte)9, null);
                    break;
                }
                case 13: {
                    menu.addItem(StringTable.get(372), (byte)13, null);
                    break;
                }
                case 23: {
                    menu.addItem(StringTable.get(367), (byte)23, null);
                    break;
                }
                case 24: {
                    menu.addItem(StringTable.get(395), (byte)24, null);
                    break;
                }
                case 25: {
                    menu.addItem(StringTable.get(393), (byte)25, null);
                    break;
                }
                case 28: {
                    menu.addItem(StringTable.get(369), (byte)28, null);
                    break;
                }
                // Both ids add a submenu whose children are actions -12 and 63. In handleAction,
                // -12 calls SystemHelper.shutdown and 63 shares the page by SMS.
                case 32:
                case 63: {
                    final MenuEntry submenu = menu.addItem(StringTable.get(509), (byte)-11, null);
                    menu.addItem(StringTable.get(510), (byte)-12, submenu);
                    menu.addItem(StringTable.get(408), (byte)63, submenu);
                    break;
                }
                case 33: {
                    menu.addItem(StringTable.get(88), (byte)33, null);
                    break;
                }
                // The children are 65, which shows system information, and 48, which opens the
                // list of saved pages.
                case 61: {
                    if (Platform.hasFileAccess()) {
                        final MenuEntry submenu = menu.addItem(StringTable.get(394), (byte)-1, null);
                        menu.addItem(StringTable.get(386), (byte)65, submenu);
                        menu.addItem(StringTable.get(387), (byte)48, submenu);
                    }
                    break;
                }
                case 30: {
                    // This submenu holds 89, which toggles text selection, and 91, which copies
                    // the address of the active page to the clipboard.
                    final MenuEntry submenu = menu.addItem(StringTable.get(375), (byte)0, null);
                    menu.addItem(StringTable.get(415), (byte)89, submenu);
                    menu.addItem(StringTable.get(376), (byte)91, submenu);
                    break;
                }
                // Children 47 and 48 open the file manager and the list of saved pages.
                case 47: {
                    final MenuEntry submenu = menu.addItem(StringTable.get(356), (byte)-1, null);
                    menu.addItem(StringTable.get(386), (byte)47, submenu);
                    menu.addItem(StringTable.get(387), (byte)48, submenu);
                    break;
                }
                case 35: {
                    menu.addItem(StringTable.get(383), (byte)35, null);
                    break;
                }
                case 36: {
                    menu.addItem(StringTable.get(384), (byte)36, null);
                    break;
                }
                case 37: {
                    menu.addItem(StringTable.get(264), (byte)37, null);
                    break;
                }
                case 38: {
                    menu.addItem(StringTable.get(81), (byte)38, null);
                    break;
                }
                case 54: {
                    menu.addItem(StringTable.get(581), (byte)54, null);
                    break;
                }
                case 55: {
                    menu.addItem(StringTable.get(401), (byte)55, null);
                    break;
                }
                // The order is the reverse of the modes: action 56 sets display mode 2, 57 sets
                // mode 1 and 58 sets mode 0.
                case 56: {
                    final MenuEntry submenu = menu.addItem(StringTable.get(402), (byte)-1, null);
                    menu.addItem(StringTable.get(282), (byte)56, submenu);
                    menu.addItem(StringTable.get(403), (byte)57, submenu);
                    menu.addItem(StringTable.get(262), (byte)58, submenu);
                    break;
                }
                case 75: {
                    // The shade levels darken the screen by 0, 20, 40, 60 and 80 per cent.
                    final MenuEntry submenu = menu.addItem(StringTable.get(389), (byte)-1, null);
                    // Level 0 gets a localized label, and levels 1 to 4 read 20% to 80%. Their
                    // actions 75 to 79 reach setShadeLevel as levels 0 to 4.
                    for (int level = 0; level < 5; ++level) {
                        menu.addItem(level == 0 ? StringTable.get(265) : level * 20 + "%", (byte)(75 + level), submenu);
                    }
                    break;
                }
                case 81: {
                    menu.addItem(StringTable.get(388), (byte)81, null);
                    break;
                }
                case 64: {
                    menu.addItem(StringTable.get(652), (byte)64, null);
                    break;
                }
                case 82: {
                    menu.addItem(StringTable.get(369), (byte)82, null);
                    break;
                }
                case 83: {
                    menu.addItem(StringTable.get(410), (byte)83, null);
                    break;
                }
                case 84: {
                    menu.addItem(StringTable.get(411), (byte)84, null);
                    break;
                }
                case 85: {
                    menu.addItem(StringTable.get(412), (byte)85, null);
                    break;
                }
                case 86: {
                    menu.addItem(StringTable.get(414), (byte)86, null);
                    break;
                }
                case 87: {
                    menu.addItem(StringTable.get(413), (byte)87, null);
                    break;
                }
                case 95: {
                    menu.addItem(StringTable.get(416), (byte)95, null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The first UI font seen only records uiFont, because it starts at -1. Each later UI font
     * change sets themeChanged to 1.
     */
    private final void updateDisplayMode() {
        if (BrowserScreen.uiFont != TapDetector.uiFontId) {
            if (BrowserScreen.uiFont != -1) {
                this.themeChanged = 1;
            }
            BrowserScreen.uiFont = TapDetector.uiFontId;
        }
        this.textFont = TapDetector.textFontId;
        // Small or compact screens use mode 1 when the compact layout setting is on and mode 4
        // when it is off. Other screens use 2 and 0.
        if (Platform.isCompactScreen() || Platform.isSmallScreen()) {
            if (DeviceInfo.compactLayout) {
                BrowserScreen.displayMode = 1;
            }
            else {
                BrowserScreen.displayMode = 4;
            }
        }
        else if (DeviceInfo.compactLayout) {
            BrowserScreen.displayMode = 2;
        }
        else {
            BrowserScreen.displayMode = 0;
        }
    }

    /**
     * Places window above the active window as its child. If there is no window, or setChild
     * throws, the screen is left as it was.
     */
    public final void setCurrentWindow(final BrowserWindow window) {
        try {
            this.getActiveWindow().setChild(window);
        }
        catch (Exception ex) {}
    }

    static {
        // Initial static values. The three command URLs are completed at the end by putting the
        // command URL prefix in front of their names, the same prefix that recordHistory filters
        // out.
        BrowserScreen.lastPageUrl = "";
        BrowserScreen.memoryBackoffStart = 0L;
        BrowserScreen.memoryBackoff = false;
        BrowserScreen.showImages = true;
        BrowserScreen.cacheEnabled = true;
        BrowserScreen.longPressed = false;
        BrowserScreen.uiFont = -1;
        BrowserScreen.rgbCache = null;
        BrowserScreen.rgbCacheAlt = null;
        BrowserScreen.gestureState = 0;
        BrowserScreen.touchScrolling = 0;
        BrowserScreen.defaultColor = 16777215;
        BrowserScreen.updateChecked = false;
        BrowserScreen.waitingPage = null;
        BrowserScreen.lastActivityTime = 0L;
        BrowserScreen.shadeLevels = new int[] { 0, 51, 102, 153, 204 };
        BrowserScreen.toastShown = 2;
        BrowserScreen.toastPending = 4;
        BrowserScreen.toastHidden = 8;
        BrowserScreen.toastState = 0;
        BrowserScreen.toastTimer = null;
        BrowserScreen.toastBounds = new int[4];
        BrowserScreen.toastLines = null;
        BrowserScreen.connectionState = 0;
        BrowserScreen.currentTab = -1;
        BrowserScreen.previousTab = -1;
        BrowserScreen.topBarBounds = new int[] { 0, 0 };
        BrowserScreen.tabBarBounds = new int[] { 0, 0 };
        BrowserScreen.bottomBarBounds = new int[] { 0, 0 };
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
        BrowserScreen.maxHistory = 20;
        BrowserScreen.beforeFirstPaint = true;
        BrowserScreen.startPageUrl = "startpage";
        BrowserScreen.startSearchUrl = "startpage_search";
        BrowserScreen.nullUrl = "null";
        BrowserScreen.startPageUrl = "http://command/command=" + BrowserScreen.startPageUrl;
        BrowserScreen.startSearchUrl = "http://command/command=" + BrowserScreen.startSearchUrl;
        BrowserScreen.nullUrl = "http://command/command=" + BrowserScreen.nullUrl;
    }

    /**
     * Recomputes the shared screen geometry.
     * Example: row height 12, height 140, one page gives barH 15 (14+1 because the height is under
     * 150), bottomBarBounds[0] = 140-15-4 = 121, contentTop 17 and contentHeight 104.
     */
    public final void updateLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Only the UI font height sizes the bars. The text font height is queried but not used
        // here.
        int rowH = TapDetector.fontHeight(uiFont);
        TapDetector.fontHeight(textFont);

        int barH = rowH + 2;
        // Screens under 150 pixels tall get one extra pixel in every bar.
        if (screenHeight < 150) {
            barH++;
        }
        int barBotH = barH;

        // Recorded so that paintFrame notices when the window count crosses between one and
        // several.
        multipleWindows = items.size() > 1;

        // With several windows on a screen at least 320 pixels tall or wide, the top bar grows by
        // 4 to make room for tabs. The bottom bar keeps barBotH.
        if (multipleWindows && (screenHeight >= 320 || screenWidth >= 320)) {
            barH += 4;
        }

        // Used by paintTabs as the tab height and for the line under the tabs.
        tabHeight = barH + 5;
        switch (displayMode) {
            case 0:
            case 4:
                // Modes 0 and 4 keep both bars. The bottom bar starts its own height plus 4 pixels
                // above the screen bottom, and the top bar gains one pixel when tabs show. With
                // several windows the tab strip shares the top bar's band.
                bottomBarBounds[0] = screenHeight - barBotH - 4;
                bottomBarBounds[1] = screenHeight;
                topBarBounds[0] = 0;
                topBarBounds[1] = multipleWindows ? barH + 3 : barH + 2;
                tabBarBounds[0] = 0;
                tabBarBounds[1] = multipleWindows ? topBarBounds[1] : 0;
                contentTop = topBarBounds[1];
                contentHeight = bottomBarBounds[0] - contentTop;
                break;

            // Mode 1 has no top bar. A 5-pixel tab strip appears only with several windows, and
            // content starts below it.
            case 1:
                topBarBounds[0] = topBarBounds[1] = 0;
                tabBarBounds[0] = 0;
                tabBarBounds[1] = multipleWindows ? 5 : 0;
                bottomBarBounds[0] = screenHeight - barBotH - 4;
                bottomBarBounds[1] = screenHeight;
                contentTop = tabBarBounds[1];
                contentHeight = bottomBarBounds[0] - contentTop;
                break;

            // Mode 2 has neither bar. Both bottom bounds equal the screen height, so content
            // reaches the bottom edge.
            case 2:
                topBarBounds[0] = topBarBounds[1] = 0;
                tabBarBounds[0] = 0;
                tabBarBounds[1] = multipleWindows ? 5 : 0;
                bottomBarBounds[0] = bottomBarBounds[1] = screenHeight;
                contentTop = tabBarBounds[1];
                contentHeight = bottomBarBounds[0] - contentTop;
                break;

            // Any other value keeps the bounds of the previous layout.
            default:
                break;
        }

        contentWidth = screenWidth;

        // setTabBarState returns at once with a single window, so in practice this only recomputes
        // the resting offset of state 0 for the new strip height.
        if (items.size() == 1 || tabBarState == 0) {
            setTabBarState((byte) 0, false);
        }

        columnCount = screenWidth;
        // A 320-pixel screen gives 128 and a 200-pixel screen gives 100.
        messagePageHeight = screenHeight > 220 ? (screenHeight << 1) / 5 : screenHeight >> 1;
        // In the example above this is 121, since every mode here starts the tab strip at 0.
        bodyHeight = bottomBarBounds[0] - tabBarBounds[0];
        bottomY = barBotH + 2;
    }

    /**
     * Opens a window. Type 0 or 3 shows the shared waiting page, 1 a new start page, 2 the given
     * page, and any other type leaves the window empty. Flag 1 opens it without selecting it, and
     * flag 4 reuses the last window once 14 are open. Returns the window, or null at the limit
     * without flag 4.
     */
    public final BrowserWindow addPage(byte pageType, ImageBundle initialPage, byte flags) {
        BrowserWindow activeWindow;

        // A running transition or active audio forces flag 1 by replacing all the flags. The new
        // window then stays in the background and flag 4 no longer applies.
        if (((activeWindow = getActiveWindow()) != null && activeWindow.transitionState == 1) || Audio.getInstance().isActive()) {
            flags = 1;
        }

        int pageCount = items.size();

        // at most 14 pages; flag 4 reuses the last one instead
        if (pageCount >= 14 && !FlagUtil.hasFlag(flags, 4)) {
            // Only callers of types other than 2 see the limit dialog, built from message 118
            // followed by 14. createWindow gets a silent null.
            if (pageType != 2) {
                String msg = new StringBuffer().append(StringTable.get(118)).append(14).toString();
                getCurrentWindow().showDialog(new String[] {
                    msg
                });
            }
            return null;
        }

        int insertPos = pageCount;

        BrowserWindow newWindow;
        // The reused last window keeps its current page, and pageType and initialPage are ignored.
        // It becomes selected even with flag 1, because selectedIndex is set here.
        if (pageCount >= 14 && FlagUtil.hasFlag(flags, 4)) {
            newWindow = (BrowserWindow) items.elementAt(pageCount - 1);
            insertPos = pageCount - 1;
            selectedIndex = pageCount - 1;
        } else {
            newWindow = new BrowserWindow(this);

            switch (pageType) {
                case 0:
                case 3:
                    newWindow.attachPage(waitingPage);
                    break;

                case 1:
                    newWindow.attachPage(createStartPageItem());
                    break;

                case 2:
                    newWindow.attachPage(initialPage);
                    break;

                default:
                    break;
            }
            items.insertElementAt(newWindow, insertPos);
        }

        if (!FlagUtil.hasFlag(flags, 1)) {
            selectedIndex = insertPos;
        }

        // The new window's soft keys come from its own left and right command resolution.
        newWindow.setCommands(newWindow.resolveLeftCmd(), newWindow.resolveRightCmd());
        // With at least two windows the tab bar enters state 4. It is not repainted here.
        setTabBarState((byte) 4, false);
        return newWindow;
    }

    /**
     * Opens url in a new foreground window that shows the waiting page until the load arrives.
     * Secure URLs get load flag 1, and the target mode is 11.
     */
    private BrowserWindow openWindow(String url) {
        BrowserWindow window = addPage((byte) 0, waitingPage, (byte) 0);
        int mode = 0;
        if (url != null && ArgumentBuilder.isSecureUrl(url)) {
            mode = 1;
        }
        loadUrlInWindow(url, mode, 11, window);
        return window;
    }

    /**
     * Adds a background window on the waiting page. Type 0 ignores the null page, and flag 1 keeps
     * the current selection unless addPage reuses a window.
     */
    public final BrowserWindow addBlankPage() {
        return addPage((byte) 0, null, (byte) 1);
    }

    /**
     * Opens the focused link of the active page in a new window, in the foreground for flags 0 and
     * in the background for flags 1. It returns quietly when there is no window, no page, no
     * focused link or the limit is reached.
     */
    private void openLinkTab(byte flags) {
        BrowserWindow activeWindow;
        if ((activeWindow = getActiveWindow()) == null) {
            return;
        }

        ImageBundle page;
        if ((page = activeWindow.getActivePage()) == null) {
            return;
        }

        byte[] link;
        if ((link = page.getFocusedLink()) == null) {
            return;
        }

        if (ImageBundle.isLinkType(link[0])) {
            // Links of type 14 also need a valid target, read as the first string field of the
            // link record.
            if (link[0] == 14 && !ArgumentBuilder.isValidTarget(LayoutBox.readString(link, ImageBundle.LINK_FIELDS, 0))) {
                return;
            }

            BrowserWindow newWindow;
            if ((newWindow = addPage((byte) 0, null, flags)) == null) {
                return;
            }

            // The page's document opens the link in the new window first. Only when it declines
            // and the link type is 60 is the href resolved through the options panel and loaded
            // with target mode 10.
            if (!page.document.openLink(newWindow, link) && link[0] == 60) {
                String href = (String) optionsPanel.resolveLink(false, page, link, null)[1];
                int mode = 0;
                if (href != null && ArgumentBuilder.isSecureUrl(href)) {
                    mode = 1;
                }
                loadUrlInWindow(href, mode, 10, newWindow);
            }
        }
    }

    /**
     * Closes the selected window and refreshes the soft keys of the window now shown. The last
     * remaining window is never closed.
     */
    public final void closePage() {
        if (items.size() <= 1) {
            return;
        }
        removePage(selectedIndex);
        getActiveWindow().refreshCommands();
    }

	/**
	 * Destroys and removes one window, never the only one. selectedIndex is clamped only when it
	 * falls past the end, so removing a window before the selected one moves the selection to the
	 * next window. With A, B, C and B selected, removing A leaves index 1, which is now C.
	 */
	private void removePage(int index) {
		if (index < 0 || index >= this.items.size()) {
			return;
		}

		if (this.items.size() != 1) {
			((BrowserWindow) this.items.elementAt(index)).destroy();
			this.items.removeElementAt(index);
			// With fewer than two windows the tab bar state is reset directly, since
			// setTabBarState ignores calls when only one window exists.
			if (this.items.size() < 2) {
				this.tabBarState = 0;
			}
			if (this.selectedIndex >= this.items.size()) {
				this.selectedIndex = this.items.size() - 1;
			}
			return;
		}
		return;
	}

	public final BrowserWindow getActiveWindow() {
		BrowserWindow window = getCurrentWindow();
		if (window == null) {
			return null;
		}

		// A child window stacked through setCurrentWindow or setChild wins over the selected tab,
		// so most actions go to it. Null comes back when no window is selected.
		if (window.getTopChild() == null)
			return window;
		else
			return window.getTopChild();
	}

	/**
	 * Null while selectedIndex is -1, as before the first addPage, or past the end of items.
	 */
	public final BrowserWindow getCurrentWindow() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			return (BrowserWindow) this.items.elementAt(this.selectedIndex);
		} else {
			return null;
		}
	}

    /**
     * Wraps from the last window to the first.
     */
    private void selectNextPage() {
        int index = selectedIndex + 1;
        if (index > items.size() - 1) {
            index = 0;
        }
        selectPage(index);
    }

    /**
     * Wraps from the first window to the last.
     */
    private void selectPreviousPage() {
        int index = selectedIndex - 1;
        if (index < 0) {
            index = items.size() - 1;
        }
        selectPage(index);
    }

    /**
     * Switches the selected window. A single window or the same index changes nothing, and
     * out-of-range indices are clamped. The options panel is reset and the shared image cache
     * cleared before the switch. The new active window is then asked to handle its page, and
     * errors are ignored.
     */
    private void selectPage(int index) {
        if (items.size() == 1 || selectedIndex == index) {
            return;
        }

        if (index < 0) {
            index = 0;
        }

        if (index > items.size() - 1) {
            index = items.size() - 1;
        }

        getActiveWindow();
        optionsPanel.reset();

        if (selectedIndex != index) {
            ImageCache.clear();
        }

        selectedIndex = index;

        try {
            final BrowserWindow current = getActiveWindow();
            current.handlePageAction(current.getActivePage());
        } catch (Exception ex) {
        }

    }

    /**
     * Copies a text of the active page: op 0 copies the title, 1 the address, 4 the selected text.
     * The result goes to the clipboard. An address that is an internal URL only shows notice 79,
     * and so does any exception.
     */
    private void copyText(int op) {
        ImageBundle page = getActiveWindow().getActivePage();

        String text = null;
        try {
            switch (op) {
                case 0:
                    text = page.getTitle();
                    break;

                case 1:
                    text = page.getAddress();
                    break;

                case 4:
                    text = AppState.getInstance().getSelectedText();
                    break;

                default:
                    break;
            }

            if ((op == 2 || op == 3) && text != null && text.length() <= 2048) {
                if (StringUtil.isEmpty(text)) {
                    showAlertMessage(StringTable.get(79), this);
                    return;
                }

                int maxSize = Platform.getInstance().clampTextSize(text.length() + 1024);

                TextBox editor = new TextBox(StringTable.get(81), text, maxSize, TextField.ANY);
                editor.addCommand(new MenuCommand(StringTable.get(82), (short) 607));
                editor.addCommand(new MenuCommand(StringTable.get(86), (short) 608, Command.CANCEL, 3));

                editor.setCommandListener(this);
                this.display.setCurrent(editor);
                return;
            }

            if (op != 1 || !StringUtil.isNotEmpty(text) || !ArgumentBuilder.isInternalUrl(text)) {
                copyToClipboard(text, this);
                return;
            }
        } catch (Throwable t) {
            showAlertMessage(StringTable.get(79), this);
            return;
        }

        showAlertMessage(StringTable.get(79), this);
    }

    /**
     * Adds text to the front of the shared clipboard list and confirms with notice 140. It refuses
     * empty text, text more than 2048 characters beyond the reserved length on low-memory devices,
     * and text that would push the total past 5000. With 4800 stored, 300 new and nothing
     * reserved, 5100 exceeds the cap and notice 492 appears.
     */
    public final void copyToClipboard(String text, Displayable returnTo) {
        if (StringUtil.isEmpty(text)) {
            showAlertMessage(StringTable.get(79), returnTo);
            return;
        }

        int spaceNeeded = text.length() - AppState.getInstance().getReservedLength();

        if (Platform.isLowMemory() && spaceNeeded > 2048) {
            showAlertMessage(StringTable.get(141), returnTo);
            return;
        }

        if (clipboardLength(HistoryStore.textEntries) + spaceNeeded > 5000) {
            showAlertMessage(StringTable.get(492), returnTo);
            return;
        }

        HistoryStore.textEntries.insertElementAt(text, 0);
        showAlertMessage(StringTable.get(140), returnTo);
    }

    /**
     * Sums the entry lengths after StringUtil.normalize, so the 5000 cap counts normalized text,
     * not the stored strings.
     */
    private static int clipboardLength(Vector v) {
        int total = 0;
        int size = v.size();

        for (int i = 0; i < size; i++) {
            String item = (String) v.elementAt(i);

            item = StringUtil.normalize(item);
            total += item.length();
        }

        return total;
    }

    /**
     * Goes below zero if the stored total is over 5000 characters.
     */
    public static int remainingClipboardSpace() {
        return 5000 - clipboardLength(HistoryStore.textEntries);
    }

    /**
     * Returns the width and height for an image element. Pages that allow explicit sizes use
     * attributes 42 and 43 of the element when both are positive, and otherwise the decoded size
     * of the stored image data. On scaled pages both values are scaled and never drop below 1.
     * Other pages get the defaults unchanged.
     */
    public static int[] resolveImageSize(ImageBundle page, byte[] imgCmd, int imgId, int defaultWidth, int defaultHeight) {
        int imgWidth;
        int imgHeight;
        int[] result;

        if (page.allowsExplicitSize()) {
            int idx = LayoutBox.findAttr(imgCmd);

            if (idx != -1) {
                imgWidth = LayoutBox.getAttrValue(42, idx, page, 0);
                imgHeight = LayoutBox.getAttrValue(43, idx, page, 0);
            } else {
                // Without an attribute record the width is 0, so the decoded size is used whatever
                // defaultHeight holds.
                imgWidth = 0;
                imgHeight = defaultHeight;
            }

            if (imgWidth > 0 && imgHeight > 0) {
                result = new int[]{
                    imgWidth, imgHeight
                };

                if (page.isScaled()) {
                    result[0] = Math.max(page.scale(result[0]), 1);
                    result[1] = Math.max(page.scale(result[1]), 1);
                }
            } else {
                result = TapDetector.getImageSize((byte[]) page.imageData.elementAt(imgId));

                if (page.isScaled()) {
                    result[0] = Math.max(page.scale(result[0]), 1);
                    result[1] = Math.max(page.scale(result[1]), 1);
                }
            }
        } else {
            result = new int[] {
                defaultWidth, defaultHeight
            };
        }

        return result;
    }

    /**
     * Runs the per-window clean-up calls. A second pass then refreshes the soft keys of every
     * window that has neither a parent nor a child, the plain tab windows.
     */
    private void clearPageCache() {
        int pageCount = this.items.size();

        for (int i = 0; i < pageCount; i++) {
            BrowserWindow window = (BrowserWindow) this.items.elementAt(i);

            if (FlagUtil.hasFlag(1, 1)) {
                window.invalidateHiddenPages();
            }

            if (FlagUtil.hasFlag(1, 2)) {
                window.clearPendingPages();
            }

            if (FlagUtil.hasFlag(1, 4)) {
                window.notifyFocusNext();
            }
        }

        pageCount = this.items.size();

        for (int i = 0; i < pageCount; i++) {
            BrowserWindow window;
            if ((window = (BrowserWindow) this.items.elementAt(i)).parent == null && window.child == null) {
                window.refreshCommands();
            }
        }
    }

    /**
     * Paints one frame from the consumed repaint flags. Each part has its own bits: page band,
     * progress, top bar with tabs, dialogs, audio, overlays, transition, toast and bottom bar. The
     * finally block also paces frames and replays held keys, so that work runs even when painting
     * returns early or fails.
     */
    public final void paintFrame(Canvas g) {
        BrowserWindow window = null;

        paintStartTime = System.currentTimeMillis();
        boolean painted = false;
        // repaintFlags is read and cleared at once, so requests made while this frame paints start
        // a new frame.
        int eventType = repaintFlags;
        repaintFlags = 0;
        beforeFirstPaint = false;

        // without flag 64 every part of the screen is repainted
        if (!FlagUtil.hasFlag(eventType, 64)) {
            eventType |= 318;
        }

        // Flag 2 is one of the 318 bits, so every frame without flag 64 counts as activity at the
        // end of the frame.
        boolean idle = FlagUtil.hasFlag(eventType, 2);

        try {
            // multipleWindows records whether more than one page existed at the last layout. Layout is redone
            // when the height changes or the page count crosses between one page and several,
            // because the top bar height depends on it.
            if (getHeight() != screenHeight || (multipleWindows && items.size() == 1) || (!multipleWindows && items.size() > 1)) {
                updateLayout();
            }

            if ((window = getActiveWindow()) == null) {
                return;
            }

            ImageBundle currentPage = window.getActivePage();

            // While the long-press spinner shows, nothing else is painted, but the finally block
            // still runs.
            if (isLongPressShowing()) {
                TouchController.getInstance().drawSpinner(g);
            } else {
                // The page band is redrawn for its content bits, when no bits are set at all, or
                // when the window reports a dirty page, even if the flags would skip it.
                if ((!FlagUtil.hasFlag(eventType, 16) || FlagUtil.hasFlag(eventType, 318)) && (FlagUtil.hasFlag(eventType, 2) || FlagUtil.hasFlag(eventType, 32) || FlagUtil.hasFlag(eventType, 256) || eventType == 0) || window.hasDirtyPage()) {

                    g.pushClip();
                    // ImageBundle content is clipped to the band between the top bar and the bottom bar.
                    // The clip is restored before the toolbar and bars are drawn.
                    g.graphics.setClip(0, contentTop, screenWidth, contentHeight);

                    // A press recorded by onKeyRepeated is replayed once as action 2, but only after
                    // the key is released and the page is ready with no dialog showing. onKeyTyped
                    // clears pendingRepeat, so a typed key cancels this replay.
                    if (currentPage != null && !DialogManager.getInstance(this).isShowing() && currentPage.isReady() && keyState == 0 && pendingRepeat == 1) {
                        try {
                            dispatchKey(lastKeyCode, 2);
                        } catch (Throwable ignored) {
                        }
                        pendingRepeat = 0;
                    }

                    window.paintMain(g, eventType);

                    // The focus ring and badge are drawn only when AppState did not paint the page
                    // itself and audio is idle.
                    if (currentPage != null && !AppState.getInstance().paintPage(g, currentPage) && !Audio.getInstance().isActive()) {
                        window.paintFocusRing(g);
                        window.paintBadge(g);
                    }

                    if (FlagUtil.hasFlag(eventType, 318) || FlagUtil.hasFlag(eventType, 2) || beforeFirstPaint) {
                        window.paintSlide(g);
                    }

                    g.restoreClip();

                    // Only the page band is timed. The bars and overlays drawn after it are not
                    // included.
                    paintDuration = (short) (System.currentTimeMillis() - paintStartTime);

                    painted = true;
                }

                if (FlagUtil.hasFlag(eventType, 318) || FlagUtil.hasFlag(eventType, 128)) {
                    window.paintProgress(g);
                }

                // The top bar is drawn for full repaints, for flag 4, or when no flags are set.
                if (eventType == 0 || FlagUtil.hasFlag(eventType, 318) || FlagUtil.hasFlag(eventType, 4)) {
                    int barH = topBarBounds[1] - topBarBounds[0];

                    // Modes without a top bar still get a strip one UI font row plus 4 pixels high
                    // while text selection is active or an audio title needs one.
                    if (barH == 0 && (AppState.getInstance().isActive() || (Audio.getInstance().isActive() && Audio.getInstance().hasTitle()))) {
                        barH = TapDetector.fontHeight(uiFont) + 4;
                    }

                    window.paintStrip(g, topBarBounds[0], screenWidth, barH);

                    if (Audio.getInstance().isActive()) {
                        Audio.getInstance().paintTitle(g, barH);
                    } else if (!AppState.getInstance().paintBar(g, currentPage, topBarBounds[0], screenWidth, barH)) {
                        window.paintTitle(g, topBarBounds[0], screenWidth, barH);
                        paintTabs(g);
                    }

                    // The shade overlay is laid over the finished top bar, clipped directly rather
                    // than through the paint context.
                    paintBackground(g, 0, topBarBounds[0], screenWidth, barH, false);
                }

                // painted tells the dialog layer whether the page band was redrawn in this frame.
                DialogManager.getInstance(this).paint(g, painted);

                if (Audio.getInstance().isActive() || FlagUtil.hasFlag(eventType, 512)) {
                    Audio.getInstance().paint(g);
                }

                if (eventType == 0 || FlagUtil.hasFlag(eventType, 2) || FlagUtil.hasFlag(eventType, 318) || FlagUtil.hasFlag(eventType, 256) || FlagUtil.hasFlag(eventType, 512) || FlagUtil.hasFlag(eventType, 4) || FlagUtil.hasFlag(eventType, 16)) {
                    window.paintOverlay(g);
                }

                if (eventType == 0 || FlagUtil.hasFlag(eventType, 2) || FlagUtil.hasFlag(eventType, 256) || FlagUtil.hasFlag(eventType, 512) || FlagUtil.hasFlag(eventType, 318) || FlagUtil.hasFlag(eventType, 16)) {
                    window.paintDialog(g);
                    window.paintTabBar(g);
                }

                if (window.transitionState == 1) {
                    window.paintTransition(g);
                }

                if (toastState != 0) {
                    paintToast(g);
                }

                // The bottom bar is skipped unless the flags are empty, contain 8 or a full
                // repaint, or display mode 2 is in use.
                if (eventType != 0 && !FlagUtil.hasFlag(eventType, 8) && !FlagUtil.hasFlag(eventType, 318) && displayMode != 2) {
                    return;
                }

                window.paintBar(g);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while painting asks ensureFreeMemory for 131072 bytes and is
            // not rethrown.
            ensureFreeMemory(131072);
        } catch (Throwable ignored) {
        } finally {

            // Pacing applies only while a key is held in an existing window, or when another
            // repaint was already requested during this frame.
            if ((window != null && keyState != 0) || repaintFlags != 0) {
                int elapsedMsec = (int) (System.currentTimeMillis() - paintStartTime);

                // keep at least 30 ms per frame
                if (elapsedMsec < 30) {
                    TapDetector.sleep(30L - elapsedMsec);
                }
            }

            // While a key is held, each frame acts as a repeat tick. State 2 (set by onKeyRepeated)
            // sends a hold, and state 1 (set by onKeyTyped) re-dispatches the key. lastKeyCode is
            // raw in state 2, where onKeyHold maps it, and already mapped in state 1, so each code
            // is mapped exactly once.
            if (keyState != 0) {
                try {
                    Audio audio = Audio.getInstance();

                    if (audio.isActive()) {
                        if (isPendingLongPress()) {
                            audio.handleKey(lastKeyCode, 2);
                        }
                    } else if (DialogManager.getInstance(this).isShowing()) {
                        if (isPendingLongPress()) {
                            DialogManager.getInstance(this).handleKey(lastKeyCode, 2);
                        }
                    } else {
                        if (isPendingLongPress()) {
                            onKeyHold(lastKeyCode);
                        } else {
                            dispatchKey(lastKeyCode, 0);
                        }
                    }
                } catch (Throwable t) {
                }
            } else {
                stopKeyRepeat();
            }

            if (idle) {
                lastActivityTime = System.currentTimeMillis();
            }
        }
    }

    public final void onPointerPressed(int x, int y) {
        // Press, drag and release go to TouchController as types 0, 1 and 2.
        TouchController.getInstance().onTouchEvent(0, x, y);
    }

    public final void onPointerReleased(int x, int y) {
        TouchController.getInstance().onTouchEvent(2, x, y);
    }

    public final void onPointerDragged(int x, int y) {
        TouchController.getInstance().onTouchEvent(1, x, y);
    }

    private boolean isPendingLongPress() {
        if (keyState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Updates the tracked key and state. Every call is counted in keyEventCount.
     */
    private void setKeyState(int keyCode, int state) {
        lastKeyCode = keyCode;
        keyState = (byte) state;
        keyEventCount++;
    }

    /**
     * A release sets key state 0 in every branch, so the next paintFrame stops key repeat. On a
     * page, key -11 is also sent to the active window with action 2 when it is released.
     */
    public final void onKeyUp(int keyCode) {
        Audio audio = Audio.getInstance();

        if (audio.isActive()) {
            setKeyState(keyCode, 0);
            audio.handleKey(keyCode, 0);
        } else if (DialogManager.getInstance(this).isShowing()) {
            setKeyState(keyCode, 0);
            DialogManager.getInstance(this).handleKey(keyCode, 0);
        } else {
            setKeyState(keyCode, 0);
            if (keyCode == -11) {
                BrowserWindow currentWindow = getActiveWindow();
                int[] actionParam = new int[]{0};
                currentWindow.dispatchKeyEvent(keyCode, 2, actionParam);
            }
        }
    }

    /**
     * Starts or continues key repeat. Mapped code 8 never repeats. While no dialog or audio shows,
     * codes -2001, -2035, -2005, -2004 and 42 are ignored, as is every key that is neither a
     * navigation nor a soft key on platforms with limited keys.
     */
    public final void onKeyRepeated(int rawKeyCode) {
        int keyCode;

        try {
            if ((keyCode = this.mapKeyCode(rawKeyCode)) == 8) {
                return;
            }

            if (!DialogManager.getInstance(this).isShowing() && !Audio.getInstance().isActive() && (keyCode == -2001 || keyCode == -2035 || keyCode == -2005 || keyCode == -2004 || keyCode == 42 || Platform.hasLimitedKeys() && !KeyMapping.isNavigationKey(keyCode) && !KeyMapping.isSoftKey(keyCode))) {
                return;
            }

            pendingRepeat = 1;

            // Only the first repeat starts the repeat timer. Later repeats only refresh the raw
            // code and the count.
            if (keyState != 2) {
                setKeyState(rawKeyCode, 2);
                startKeyRepeat();
                return;
            }

            setKeyState(rawKeyCode, 2);
        } catch (Exception ex) {
        }
    }

    /**
     * Reached from the frame loop in key state 2. It maps the raw code and dispatches it with
     * action 1. Errors are ignored.
     */
    private void onKeyHold(int keyCode) {
        try {
            dispatchKey(this.mapKeyCode(keyCode), 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a key press. It may first ask the keyboard question or show a hint, then routes the
     * key to audio, to an open dialog, or to the page.
     */
    public final void onKeyTyped(int keyCode) {
        // Asked at most once per run, only with no transition and no text selection, and only when
        // AppFlags wants it. Its two buttons send action -97 with the chosen keyboard name as
        // data.
        if (keyboardQuestionPending && getActiveWindow().transitionState == 0 && !AppState.getInstance().isActive() && AppFlags.askKeyboardType()) {
            keyboardQuestionPending = false;
            ImageBundle menuPage = buildListPage(new String[]{
                StringTable.get(559)
            }, StringTable.get(77));
            getActiveWindow().showDialog(menuPage, null, null, StringTable.get(161), (byte) -97, "QWERTY", StringTable.get(162), (byte) -97, "T9");
            return;
        }

        boolean dialogOpen = DialogManager.getInstance(this).isShowing();

        // Each hint appears only once. Its flag is cleared and saved before the notice shows, so a
        // crash while the notice is up does not bring it back.
        if (AppFlags.showKeyHint && !dialogOpen && AppFlags.isHintKey(keyCode)) {
            AppFlags.showKeyHint = false;
            DeviceInfo.save();
            showAlertMessage(StringTable.get(563), (Displayable) null);
        }

        if (AppFlags.showNavHint && AppFlags.navHintEnabled() && KeyMapping.isNavigationKey(keyCode)) {
            AppFlags.showNavHint = false;
            DeviceInfo.save();
            showAlertMessage(StringTable.get(562), (Displayable) null);
        }

        try {
            pendingRepeat = 0;
            Audio audio = Audio.getInstance();

            if (audio.isActive()) {
                setKeyState(keyCode, 1);
                audio.handleKey(keyCode, 1);
                return;
            }

            // The dialog takes the key at once: nothing is left for the frame loop to replay on
            // the page once the key has closed it.
            if (DialogManager.getInstance(this).isShowing()) {
                setKeyState(keyCode, 0);
                DialogManager.getInstance(this).handleKey(keyCode, 1);
                return;
            }

            int mapped = mapKeyCode(keyCode);
            // When a key is already held, the typed key only replaces it in state 1. The frame
            // loop then dispatches it in every frame until the release.
            if (keyState != 0) {
                setKeyState(mapped, 1);
                return;
            }

            dispatchKey(mapped, 0);
        } catch (Exception ex) {
        } catch (OutOfMemoryError oom) {
            ensureFreeMemory(131072);
        }
    }

    /**
     * Dispatches the code as given, without mapKeyCode, with action 0.
     */
    public final void onKeyAction(int keyCode) {
        dispatchKey(keyCode, 0);
    }

    /**
     * AppState gets the key first. With audio active, processKey is skipped.
     */
    private void dispatchKey(int keyCode, int action) {
        int[] result = new int[]{0};
        BrowserWindow activeWindow = getActiveWindow();

        if (AppState.getInstance().handleKey(activeWindow, action, keyCode)) {
            return;
        }

        if (Audio.getInstance().isActive()) {
            activeWindow.dispatchKeyEvent(keyCode, action, new int[]{0});
        } else {
            // processKey sees the key before the window unless a transition is running. If it sets
            // bit 4, the window never receives the key.
            if (activeWindow.transitionState != 1) {
                processKey(keyCode, result);
            }

            // bit 4 marks the key as consumed
            if (!FlagUtil.hasFlag(result[0], 4)) {
                activeWindow.dispatchKeyEvent(keyCode, action, result);
                // When the window itself reports bit 4, processKey runs again with the same result
                // array, so the tab bar can react to what the window asked for.
                if (FlagUtil.hasFlag(result[0], 4) && activeWindow.transitionState != 1) {
                    processKey(keyCode, result);
                }
            }
        }
    }

    /**
     * Handles every LCDUI command of this canvas and of the TextBox, List and Form screens it
     * opens. MenuCommands are routed by id first. Other commands are matched by reference,
     * according to the type of the displayable. Exceptions return to the browser screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            // MIDP sends List.SELECT_COMMAND, which has an empty label and type SCREEN, when an
            // item is chosen. Unless the list's selectMode is 2, it is replaced by the list's own
            // selectCommand.
            if (command.getLabel().length() == 0 && command.getCommandType() == Command.SCREEN && displayable instanceof ChoiceList
                    && ((ChoiceList) displayable).selectMode != 2) {
                command = ((ChoiceList) displayable).selectCommand;
            }
            if (command instanceof MenuCommand) {
                MenuCommand menuCommand = (MenuCommand) command;
                switch (menuCommand.id) {
                    case 600: {
                        // Insert the chosen entry into the text screen it was opened from
                        int listIndex;
                        // With nothing selected, the previous screen comes back unchanged.
                        if ((listIndex = ((List) displayable).getSelectedIndex()) == -1) {
                            this.display.setCurrent((Displayable) this.screenStack.pop());
                            break;
                        }
                        String entry = (String) HistoryStore.textEntries.elementAt(listIndex);
                        Displayable prevScreen = (Displayable) this.screenStack.pop();
                        try {
                            if (prevScreen instanceof TextBox) {
                                TextBox textBox = (TextBox) prevScreen;
                                // An entry longer than the remaining capacity is refused with
                                // notice 142 and the TextBox is pushed back, so a later back
                                // command still finds it on the stack.
                                if (entry.length() > textBox.getMaxSize() - textBox.size()) {
                                    this.showAlertMessage(StringTable.get(142), (Displayable) null);
                                    this.screenStack.push(textBox);
                                    break;
                                }
                                // If inserting at the caret throws, the entry is appended to the
                                // end instead.
                                try {
                                    textBox.insert(entry, textBox.getCaretPosition());
                                } catch (Exception insertError) {
                                    textBox.setString(textBox.getString() + entry);
                                }
                            } else if (prevScreen instanceof Form) {
                                Form form = (Form) prevScreen;
                                // Only the first TextField of a Form is considered. It takes the
                                // entry if it fits; otherwise the notice shows and the form is
                                // pushed back.
                                for (int i = 0; i < form.size(); ++i) {
                                    Item item;
                                    if ((item = form.get(i)) instanceof TextField) {
                                        TextField tf = (TextField) item;
                                        if (entry.length() <= tf.getMaxSize() - tf.size()) {
                                            try {
                                                tf.insert(entry, tf.getCaretPosition());
                                            } catch (Exception insertError) {
                                                tf.setString(tf.getString() + entry);
                                            }
                                            break;
                                        }

                                        this.showNotice(StringTable.get(142));
                                        this.screenStack.push(form);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception error) {
                            this.resetInput();
                            break;
                        }

                        this.display.setCurrent(prevScreen);
                        break;
                    }
                    // Deletes the selected entry from the stored list and from the visible List,
                    // so their indices stay aligned.
                    case 601: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) != -1) {
                            HistoryStore.textEntries.removeElementAt(listIndex);
                            ((List) displayable).delete(listIndex);
                        }
                        break;
                    }
                    // Opens the confirmation for clearing the whole clipboard. The List is pushed
                    // first so that clearAllCommand can drop it again.
                    case 602:
                        if (!HistoryStore.textEntries.isEmpty()) {
                            this.screenStack.push((List) displayable);
                            TapDetector.show(this.display, StringTable.get(158), displayable, 0, 0, this.clearAllCommand);
                            break;
                        }
                        break;
                    // Back to the screen that was pushed before the list opened.
                    case 603:
                        this.display.setCurrent((Displayable) this.screenStack.pop());
                        break;
                    case 604: {
                        int listIndex;
                        // With nothing selected, notice 80 shows and the list stays.
                        if ((listIndex = ((List) displayable).getSelectedIndex()) == -1) {
                            this.showNotice(StringTable.get(80));
                            break;
                        }

                        this.screenStack.push(displayable);
                        String entry = (String) HistoryStore.textEntries.elementAt(listIndex);
                        // The title "[index]" carries the entry's position to case 605, which
                        // parses it back. The capacity is the entry length plus 512, passed
                        // through clampTextSize; for a 40-character entry the request is 552.
                        TextBox textBox = new TextBox("[" + listIndex + "]", entry, Platform.getInstance().clampTextSize(entry.length() + 512), TextField.ANY);
                        textBox.addCommand(new MenuCommand(StringTable.get(82), (short) 605));
                        textBox.addCommand(new MenuCommand(StringTable.get(86), (short) 606, Command.CANCEL, 3));
                        textBox.setCommandListener(this);
                        this.display.setCurrent(textBox);
                        break;
                    }
                    case 605: {
                        // The edited entry's index is kept in the title as "[index]"
                        TextBox textBox = (TextBox) displayable;
                        String title = textBox.getTitle();
                        String entryText = textBox.getString();
                        // For the title [3], the text between the brackets parses to 3.
                        int entryIndex = Integer.parseInt(title.substring(1, title.length() - 1));
                        List list = (List) this.screenStack.pop();
                        // Saving empty text deletes the entry. Otherwise the full text is stored,
                        // and the list shows at most its first 100 characters.
                        if (StringUtil.isEmpty(entryText)) {
                            HistoryStore.textEntries.removeElementAt(entryIndex);
                            list.delete(entryIndex);
                        } else {
                            HistoryStore.textEntries.setElementAt(entryText, entryIndex);
                            if (entryText.length() > 100) {
                                entryText = entryText.substring(0, 100);
                            }

                            list.set(entryIndex, entryText, (Image) null);
                        }

                        this.display.setCurrent(list);
                        break;
                    }
                    case 606:
                        this.display.setCurrent((List) this.screenStack.pop());
                        break;
                    // 607 copies the editor text to the clipboard. 608 leaves the editor for the
                    // browser screen.
                    case 607:
                        this.copyToClipboard(((TextBox) displayable).getString(), this);
                        break;
                    case 608:
                        this.returnToHome();
                        break;
                    // Puts the chosen input history entry into the TextBox that historyCommand
                    // pushed. With no selection the list stays.
                    case 700: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) != -1) {
                            String entryText = (String) HistoryStore.inputEntries.elementAt(listIndex);
                            TextBox textBox = (TextBox) this.screenStack.pop();
                            textBox.setString(entryText);
                            this.display.setCurrent(textBox);
                        }
                        break;
                    }
                    // A non-empty number is dialled with a tel: platform request after the browser
                    // screen is shown again. An empty number clears the stacked screens.
                    case 800: {
                        String phone = ((TextBox) displayable).getString();
                        if (phone != null && phone.length() != 0) {
                            this.returnToHome();
                            this.tryPlatformRequest("tel:" + phone);
                            break;
                        }

                        this.resetInput();
                        break;
                    }
                    // Puts the chosen search entry into item 0 of the form that historyCommand
                    // pushed. Errors are ignored and the list stays.
                    case 900: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) != -1) {
                            try {
                                String entryText = (String) HistoryStore.searchEntries.elementAt(listIndex);
                                Form form = (Form) this.screenStack.pop();
                                ((TextField) form.get(0)).setString(entryText);
                                this.display.setCurrent(form);
                            } catch (Exception error) {
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // MenuCommands are fully handled above and never reach the reference checks below.
                return;
            }
        } catch (Exception e) {
            //fall through to handle command below...
            this.returnToHome();
        }

        try {
            BrowserWindow window = this.getActiveWindow();
            // Commands of the TextBoxes: download URL, send text, dialog input, find, back, clear,
            // paste, history and copy.
            if (displayable instanceof TextBox) {
                TextBox textBox = (TextBox) displayable;
                String inputText = textBox.getString();
                // A non-blank address becomes a download page in a new window, built in mode 1,
                // which leaves out the back link.
                if (command == this.downloadUrlCommand) {
                    if (inputText != null && inputText.trim().length() > 0) {
                        ImageBundle targetPage = ImageBundle.create();
                        this.buildDownloadPage(targetPage, ArgumentBuilder.buildInfo(inputText, (String) null, (String) null,
                                (String) null, (String) null, (String) null, (String) null), (byte) 1);
                        this.addPage((byte) 2, targetPage, (byte) 0);
                    }
                    this.returnToHome();
                    return;
                }

                if (command == this.sendTextCommand) {
                    BrowserWindow current = this.getActiveWindow();
                    // During a transition the text goes to the page being transitioned to rather
                    // than the active page.
                    ImageBundle targetPage = current.transitionState == 1 ? current.transitionPage : window.getActivePage();
                    targetPage.setText(inputText.toCharArray());
                    this.returnToHome();
                } else if (command == this.inputOkCommand) {
                    // While a dialog shows, the text is submitted to it. Otherwise it is set as
                    // the dialog manager's input text.
                    if (this.isBusy()) {
                        DialogManager.getInstance(this).submitInput(inputText);
                    } else {
                        this.getDialogManager().setInputText(inputText, 0);
                    }
                    this.returnToHome();
                } else if (command == this.findCommand) {
                    boolean found = false;
                    if (StringUtil.isNotEmpty(inputText)) {
                        found = this.getActiveWindow().findText(inputText);
                    }
                    this.returnToHome();
                    // A missing or empty search term counts as not found and shows toast 184.
                    if (!found) {
                        WebClient.screen.showToast(StringTable.get(184));
                    }
                } else if (command != this.cmdBackToMenu && command != this.closeCommand) {
                    // Clear empties the TextBox in place. The screen does not change.
                    if (command == this.clearCommand) {
                        textBox.setString("");
                    } else if (command != this.pasteCommand && command != this.cmdOpen) {
                        if (command == this.historyCommand) {
                            // The TextBox is pushed before the list is opened, so the list's
                            // handlers can pop back to it.
                            this.screenStack.push(textBox);
                            this.showInputHistory();
                        } else if (command == this.copyCommand) {
                            this.copyToClipboard(textBox.getString(), (Displayable) null);
                        }
                    } else {
                        // Paste and cmdOpen push the TextBox and open the clipboard list in mode
                        // 0, whose select command inserts the chosen entry.
                        this.screenStack.push(textBox);
                        this.showClipboardToPaste();
                    }
                } else {
                    this.returnToHome();
                }

                this.refresh();
                return;
            }

            if (displayable instanceof List) {
                if (command != this.cmdBackToMenu && command != this.closeCommand) {
                    if (command == this.clearDataCommand) {
                        ((List) displayable).getSelectedFlags(HistoryStore.selectedFlags);
                        this.handleFlags(HistoryStore.selectedFlags);
                    } else if (command == this.cmdDone) {
                        // cmdDone comes from the zoom list, so the selected index is a zoom choice
                        // for openFullImage.
                        this.openFullImage(((List) displayable).getSelectedIndex());
                    } else if (command == this.copyChoiceCommand) {
                        this.copyText(((List) displayable).getSelectedIndex());
                    }
                } else {
                    // Back from a list throws away every screen waiting to be returned to.
                    if (this.screenStack != null) {
                        this.screenStack.removeAllElements();
                    }
                    this.returnToHome();
                }

                this.refresh();
                return;
            }

            // Commands of the URL and search form built by showInputForm.
            if (displayable instanceof Form) {
                Form form = (Form) displayable;
                if (command == this.cancelCommand || command == this.cmdBackToMenu || command == this.closeCommand) {
                    this.returnToHome();
                    return;
                }

                // Item 0 of any form reaching this point is treated as the URL or query field. For
                // searchCommand, item 1 must be the engine ChoiceGroup.
                TextField urlField = (TextField) form.get(0);
                if (command == this.searchCommand) {
                    ChoiceGroup engineGroup = (ChoiceGroup) form.get(1);
                    String query = urlField.getString();
                    this.pushRecent(query, HistoryStore.searchEntries);
                    this.getOptionsPanel().selectEngine(engineGroup.getSelectedIndex());
                    this.returnToHome();
                    // The engine choice is removed from the form after it has been read.
                    form.delete(1);
                    String finalUrl;
                    if ((finalUrl = this.getOptionsPanel().getSearchTemplate()) != null) {
                        // The %s in the engine template is replaced with the encoded query. The
                        // result opens in a new window with flag 4, which reuses the last window
                        // at the limit.
                        finalUrl = TapDetector.replace(finalUrl, "%s", ArgumentBuilder.encode(query));
                        this.loadUrlInWindow(finalUrl, 0, 9, this.addPage((byte) 0, (ImageBundle) null, (byte) 4));
                    }
                } else if (command == this.pasteCommand) {
                    this.screenStack.push(form);
                    this.showClipboardToPaste();
                } else if (command == this.clearCommand) {
                    urlField.setString("");
                } else if (command == this.copyCommand) {
                    this.copyToClipboard(urlField.getString(), (Displayable) null);
                } else if (command == this.historyCommand) {
                    this.screenStack.push(form);
                    this.showHistoryList();
                }
                return;
            }

            if (command == this.cmdBackToMenu || command == this.closeCommand) {
                this.returnToHome();
                return;
            }

            // Confirmation of clear-all: the clipboard is emptied, the browser screen shown, and
            // the List that case 602 pushed is dropped.
            if (command == this.clearAllCommand) {
                HistoryStore.textEntries.removeAllElements();
                this.display.setCurrent(this);
                this.screenStack.pop();
                return;
            }

            // OK or back on a confirmation returns to the screen that was pushed before it.
            if (command == this.returnOkCommand || command == this.returnCommand) {
                this.display.setCurrent((Displayable) this.screenStack.pop());
                return;
            }
        } catch (Exception e) {
            this.returnToHome();
        }

    }

    public final void returnToHome() {
        // Each return to this screen bumps the active page's resumeCount, if a window and page
        // exist.
        this.display.setCurrent(this);
        BrowserWindow window = this.getActiveWindow();
        ImageBundle activePage;
        if (window != null && (activePage = window.getActivePage()) != null) {
            ++activePage.resumeCount;
        }

    }

    /**
     * Handles an action that carries no sub-action and no data.
     */
    public final void dispatchAction(byte action) {
        this.handleAction(action, (byte) -128, null);
    }

    /**
     * Central action switch for menus, keys, links and dialogs. action selects the behaviour,
     * subAction carries an index or sub-command, and data carries a String, array or page. Ids
     * with no case do nothing. Because nothing follows the switch, a break ends the call just as a
     * return does.
     */
    public final void handleAction(byte action, byte subAction, Object data) {
        // Actions 112 and 111 are served before the switch and have no case in it. For 112,
        // garbage collection is requested twice after the heap is reclaimed.
        if (action == 112) {
            reclaimHeap();
            System.gc();
            Runtime.getRuntime().gc();
        } else if (action == 111) {
            Tracker.instance.flush();
        }

        switch (action) {
            case -128:
                Audio.getInstance().play(subAction);
                return;
            // Exits only when the active window does not take the action itself.
            case -127:
                if (!this.getActiveWindow().handleAction(action, (byte) -1, null)) {
                    this.exitApp();
                    return;
                }
                break;
            case -126:
                this.getDialogManager().handleAction(subAction);
                return;
            case -125:
                // An item of the numbered quick popup (action 120): the bookmark at its index.
                Favorites.open(subAction);
                return;
            case -124:
                this.getActiveWindow().showStartTab(this.getActiveWindow().getFocusedItem(), subAction);
                return;
            case -122:
                if (PageLoader.current == null) {
                    return;
                }

                PageLoader.current.handleAction(subAction);
                return;
            case -121:
                this.getActiveWindow().panel.handleAction(subAction);
                return;
            case -120:
                this.sendCommand(subAction, data);
                return;
            case -103:
            case -102:
            case -101:
                return;
            case -100:
                this.showSettings();
                return;
            // Opens the download URL in params[0] outside the application through
            // handleDownloadAction with kind 1.
            case -98:
                String[] params;
                if ((params = (String[]) data) != null) {
                    this.handleDownloadAction(this.getActiveWindow(), params, (byte) 1);
                    return;
                }
                break;
            // The keyboard choice is saved and DeviceInfo updated. A confirmation toast appears
            // only when exactly two windows are open.
            case -97:
                String keyboard = (String) data;
                String title;
                if ("QWERTY".equals(keyboard)) {
                    AppFlags.setKeyboardType(1);
                    title = StringTable.get(482);
                } else {
                    AppFlags.setKeyboardType(0);
                    title = StringTable.get(472);
                }

                AppFlags.save();
                DeviceInfo.update();
                if (this.items.size() == 2) {
                    this.showToast(title);
                    return;
                }
                break;
            case -96:
                ImageBundle selectedPage;
                if ((selectedPage = (ImageBundle) data) != null) {
                    this.getActiveWindow().handleSelection(selectedPage);
                    return;
                }
                break;
            case -95:
                this.getActiveWindow().destroy();
                break;
            case -56:
                webClient.statusForm = new StatusForm(webClient, 3);
                this.display.setCurrent(webClient.statusForm);
                return;
            case -12:
                SystemHelper.shutdown();
                return;
            case 1:
                this.goStartPage();
                return;
            // With an input dialog, a soft keyboard and no focused text field, the address dialog
            // opens empty. Otherwise it opens with lastPageUrl.
            case 2:
                if (Platform.hasInputDialog() && DeviceInfo.softKeyboard && !WebClient.screen.getActiveWindow().isTextFocused()) {
                    DialogManager.getInstance(this).open((byte) 1);
                    return;
                }

                DialogManager.getInstance(this).openWithText(lastPageUrl, (byte) 1);
                return;
            case 4:
                this.showFavorites();
                return;
            case 5:
                this.showInputForm();
                return;
            case 6:
                this.showThemeManager();
                return;
            case 7:
                this.loadUrl("ext:lp:lp_help", 0);
                return;
            case 8:
                this.loadUrl("ext:lp:lp_history", 0);
                return;
            case 9:
                UrlPrefixes.setHomePage(this.getActiveWindow().getActivePage());
                return;
            // When forward navigation fails, the help notice shows instead.
            case 11:
                if (!this.getActiveWindow().navigate((byte) 1)) {
                    this.showHelp();
                    return;
                }
                break;
            case 12:
                this.getActiveWindow().navigate((byte) -1);
                return;
            case 13:
                this.showAddBookmark();
                return;
            case 14:
                this.loadCurrentPage();
                return;
            case 15:
                this.applyColorScheme(StringUtil.parseInt((String) data, 0), 31);
                return;
            // The active window may take a delete-theme request itself. Otherwise the scheme
            // number in data is opened in the theme manager.
            case 16:
                if (this.getActiveWindow().handleAction(action, (byte) -1, data)) {
                    this.refresh();
                    return;
                }

                this.openThemeScheme(data);
                return;
            case 21:
                this.showNextWindow();
                return;
            case 22:
                this.showPreviousWindow();
                return;
            case 23:
                this.openNewWindow();
                return;
            case 24:
                this.closeWindow();
                return;
            case 25:
                this.closeOtherTabs();
                return;
            case 28:
                this.openLinkInBackground();
                return;
            case 29:
                this.openLinkInNewWindow();
                return;
            case 33:
                this.showPageInfo();
                return;
            case 34:
                this.showClearDataPage();
                return;
            case 35:
                DialogManager dialogManager = DialogManager.getInstance(this);
                dialogManager.open((byte) 2);
                // findHighlighter ties the active page to the dialog manager just opened
                // in mode 2.
                this.findHighlighter = new LayerRenderer(this.getActiveWindow().getActivePage(), dialogManager);
                return;
            case 36:
                this.showZoomMenu();
                return;
            case 37:
                this.toggleImages();
                return;
            case 38:
                this.showClipboard(1);
                return;
            case 41:
                this.openSmsPage(data);
                return;
            case 43:
                this.sendSms((Object[]) data);
                return;
            case 44:
                this.showHelpIndex();
                return;
            case 45:
                // The current selection is copied to hoverIndex before the tab bar state and tab
                // index change.
                this.hoverIndex = this.selectedIndex;
                this.setTabBarState((byte) 4, false);
                this.onLoadStatus(0);
                return;
            case 46:
                // 46 reloads the stored settings and 52 restores the defaults, each only when the
                // active window does not handle the action.
                if (!this.getActiveWindow().handleAction(action, (byte) -1, null)) {
                    this.reloadSettings(false);
                    return;
                }
                break;
            case 47:
                this.showFileManager();
                return;
            case 48:
                this.showPageList();
                return;
            case 50:
                this.handleDownloadAction(this.getActiveWindow(), (String[]) data, (byte) 0);
                return;
            case 52:
                if (!this.getActiveWindow().handleAction(action, (byte) -1, null)) {
                    this.reloadSettings(true);
                    return;
                }
                break;
            case 53:
                this.toggleNightMode();
                return;
            case 54:
                this.checkForUpdate(0);
                return;
            case 55:
                // Under MIDP a null Displayable asks for the application to be moved to the
                // background.
                this.display.setCurrent((Displayable) null);
                return;
            case 56:
                this.setDisplayMode(2);
                return;
            case 57:
                this.setDisplayMode(1);
                return;
            case 58:
                this.setDisplayMode(0);
                return;
            case 61:
                this.saveDataFile();
                return;
            case 62:
                this.showHelp();
                return;
            case 63:
                this.shareBySms();
                return;
            case 64:
                this.savePage();
                return;
            case 65:
                SystemHelper.showInfo();
                return;
            case 66:
                if (StringUtil.isNotEmpty(DeviceInfo.serviceUrl)) {
                    this.openUrl(DeviceInfo.serviceUrl);
                    return;
                }
                break;
            case 67:
                this.applyColorSchemeDefault(0);
                return;
            case 68:
                this.applyColorSchemeDefault(1);
                return;
            case 71:
                this.showFileBrowser(0, 1);
                return;
            // The request in data is queued on the current page loader when the window declines
            // it.
            case 74:
                if (!this.getActiveWindow().handleAction(action, (byte) -1, data)) {
                    PageLoader.current.enqueue((PageRequest) data);
                    return;
                }
                break;
            case 75:
                this.setShadeLevel(0);
                return;
            case 76:
                this.setShadeLevel(1);
                return;
            case 77:
                this.setShadeLevel(2);
                return;
            case 78:
                this.setShadeLevel(3);
                return;
            case 79:
                this.setShadeLevel(4);
                return;
            case 81:
                this.openDialInput();
                return;
            case 82:
                this.openLinkTab((byte) 1);
                return;
            case 83:
                this.showHistoryEntry();
                return;
            case 84:
                this.hideHistoryEntry();
                return;
            case 85:
                this.markHistoryNew();
                return;
            case 86:
                this.removeHistoryEntry();
                return;
            case 87:
                this.markHistoryRead();
                return;
            case 88:
                this.showWindowMenu();
                return;
            case 89:
                this.toggleTextSelection();
                return;
            case 91:
                this.copyText(1);
                return;
            case 94:
                this.copyText(4);
                return;
            case 95:
                if (StringUtil.isNotEmpty(UrlPrefixes.defaultUrl)) {
                    this.openUrl(UrlPrefixes.defaultUrl);
                    return;
                }
                break;
            case 97:
                this.showHelpMenu();
                return;
            // subAction is the window index from the window menu.
            case 98:
                this.selectPage(subAction);
                return;
            case 99:
                this.resetState();
                return;
            case 100:
                this.applySettings(data);
                return;
            case 102:
                this.getActiveWindow().showContextMenu(-1, -1);
                return;
            case 103:
                this.onDownloadSave((ImageBundle) data);
                return;
            case 104:
                this.showToolsMenu();
                return;
            case 105:
                this.onDataSave((ImageBundle) data);
                return;
            case 106:
                this.showInputBox();
                return;
            case 108:
                this.startDownload((ImageBundle) data);
                return;
            case 120:
                this.showBookmarkPopup(this.getActiveWindow());
                return;
            case 121:
                this.restoreState(data);
                return;
            case 122:
                this.getActiveWindow().getActivePage().rebuild();
                this.refresh();
                return;
            // Saving and downloading the focused link or image need a window that can navigate
            // back.
            case 123:
                if (this.getActiveWindow().canNavigateBack()) {
                    this.saveLinkOrImage();
                    return;
                }
                break;
            case 124:
                if (this.getActiveWindow().canNavigateBack()) {
                    this.downloadSelectedLink();
                    return;
                }
        }

    }

    /**
     * The notice is chosen from the state before the toggle: 167 when selection was on, 168 when
     * it was off.
     */
    private void toggleTextSelection() {
        boolean selecting = AppState.getInstance().isActive();
        this.showAlertMessage(StringTable.get(selecting ? 167 : 168), (Displayable) null);
        AppState.getInstance().toggle();
    }

    private void markHistoryRead() {
        int idx;
        // An index of -1 means the active page is not known to ScreenManager, and nothing changes.
        // The same holds for the other history actions below.
        if ((idx = ScreenManager.indexOf(this.getActiveWindow().getActivePage())) != -1) {
            ScreenManager.getInstance().setState(idx, 1);
        }

    }

    private void removeHistoryEntry() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActiveWindow().getActivePage())) != -1) {
            ScreenManager.getInstance().remove(idx);
        }
    }

    private void markHistoryNew() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActiveWindow().getActivePage())) != -1) {
            ScreenManager.getInstance().setState(idx, 0);
        }

    }

    private void hideHistoryEntry() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActiveWindow().getActivePage())) != -1) {
            ScreenManager.getInstance().hide(idx);
        }
    }

    private void showHistoryEntry() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActiveWindow().getActivePage())) != -1) {
            ScreenManager.getInstance().show(idx);
        }
    }

    /**
     * data is {request, target, optional text}. Text in slot 2 is stored against the request's
     * slot 13, which is then cleared. Requests with an empty URL are not loaded.
     */
    private void restoreState(Object data) {
        Object[] parts;
        if ((parts = (Object[]) data) != null) {
            Object[] pageInfo = (Object[]) parts[0];
            if (parts.length > 2 && parts[2] != null) {
                StringResources.put((Object[]) pageInfo[13], (String) parts[2]);
                pageInfo[13] = null;
            }

            if (StringUtil.isNotEmpty((String) pageInfo[0])) {
                this.startLoad(pageInfo, (Object[]) parts[1]);
            }
        }

    }

    /**
     * Applies the submitted settings form. Each field key is the one buildSettingsPage gives that
     * field. Checkboxes report an empty value when unticked, and selects report their option
     * index. Afterwards the settings are saved, the icons cleared, fonts and layout redone, the
     * settings window closed, and the page reloaded if the layout mode changed.
     */
    private void applySettings(Object data) {
        
        boolean layoutChanged = false;
            
        BrowserWindow window = getActiveWindow();
        ImageBundle settingsPage = (data == null ? window.getActivePage() : (ImageBundle) data);
        if (settingsPage != null) {
            /* 接受设置值 */
            String[][] formValues = settingsPage.form.getValues();
            for (int i = 0; i < formValues[0].length; i++) {
                if (("1").equals(formValues[0][i])) {
                    byte layoutMode = Byte.parseByte(formValues[1][i]);
                    if (layoutMode != DeviceInfo.layoutMode) {
                        layoutChanged = true;
                        DeviceInfo.layoutMode = layoutMode;
                    }
                } else if (("3").equals(formValues[0][i])) {
                    // A nonzero image level is also remembered as lastImageLevel, which
                    // toggleImages restores after images were switched off. Level 0 leaves
                    // lastImageLevel as it was.
                    int level = Byte.parseByte(formValues[1][i]);
                    if (level != 0) {
                        if (DeviceInfo.lastImageLevel != Byte.parseByte(formValues[1][i])) {
                            DeviceInfo.lastImageLevel = Byte.parseByte(formValues[1][i]);
                        }
                    }
                    DeviceInfo.imageLevel = Byte.parseByte(formValues[1][i]);
                }
                else if (("12").equals(formValues[0][i])) {
                    DeviceInfo.maxImageSize  = Byte.parseByte(formValues[1][i]);
                } else if ("13".equals(formValues[0][i])) {
                    DeviceInfo.imageScale = Byte.parseByte(formValues[1][i]);
                } else if ("2".equals(formValues[0][i])) {
                    DeviceInfo.pageSizeLimit = Byte.parseByte(formValues[1][i]);
                } else if ("21".equals(formValues[0][i])) {
                    String value = formValues[1][i];
                    if ("".equals(value)) {
                        DeviceInfo.clearFlag(0);
                    } else {
                        DeviceInfo.setFlag(0);
                    }
                } else if ("22".equals(formValues[0][i])) {
                    String value = formValues[1][i];
                    if ("".equals(value)) {
                        DeviceInfo.clearFlag(1);
                    } else {
                        DeviceInfo.setFlag(1);
                    }
                } else if ("24".equals(formValues[0][i])) {
                    DeviceInfo.showStatusBar = !formValues[1][i].equals("");
                } else if ("6".equals(formValues[0][i])) {
                    DeviceInfo.fullScreen = !formValues[1][i].equals("");
                } else if ("7".equals(formValues[0][i])) {
                    DeviceInfo.rotation = (byte)(formValues[1][i].equals("") ? 0 : 1);
                } else if ("ext:bh_bt".equals(formValues[0][i])) {
                    DeviceInfo.imageQuality = Byte.parseByte(formValues[1][i]);
                } else if ("14".equals(formValues[0][i])) {
                    DeviceInfo.userAgentMode = Byte.parseByte(formValues[1][i]);
                } else if ("12".equals(formValues[0][i])) {
                    DeviceInfo.maxImageSize = Byte.parseByte(formValues[1][i]);
                } else if ("20".equals(formValues[0][i])) {
                    DeviceInfo.preload = (byte)(formValues[1][i].equals("") ? 0 : 1);
                } else if ("25".equals(formValues[0][i])) {
                    DeviceInfo.titleHidden = formValues[1][i].equals("");
                } else if ("ext:bh_uz".equals(formValues[0][i])) {
                    DeviceInfo.showButtonIcons = !(formValues[1][i].equals(""));
                } else if ("15".equals(formValues[0][i])) {
                    // A ticked checkbox reports its own key as value, so only the value 15 turns
                    // the header on.
                    DeviceInfo.sendUaHeader = "15".equals(formValues[1][i]) ? (byte) 1 : (byte) 0;
                } else if ("16".equals(formValues[0][i])) {
                    // The placeholder label shown for an empty value maps back to an empty string,
                    // and so does the header placeholder below.
                    DeviceInfo.customUserAgent = StringTable.get(318).equals(formValues[1][i]) ? "" : formValues[1][i];
                } else if ("17".equals(formValues[0][i])) {
                    DeviceInfo.customHeaders = StringTable.get(322).equals(formValues[1][i]) ? "" : formValues[1][i];
                } else if ("18".equals(formValues[0][i])) {
                    DeviceInfo.blockSize = Byte.parseByte(formValues[1][i]);
                } else if ("26".equals(formValues[0][i])) {
                    DeviceInfo.touchMode = !formValues[1][i].equals("");
                } else if ("29".equals(formValues[0][i])) {
                    DeviceInfo.cacheLevel = Byte.parseByte(formValues[1][i]);
                } else if ("30".equals(formValues[0][i])) {
                    DeviceInfo.autoRotate = !formValues[1][i].equals("");
                } else if ("31".equals(formValues[0][i])) {
                    DeviceInfo.clearOnExit = !formValues[1][i].equals("");
                } else if ("10".equals(formValues[0][i])) {
                    // A changed history mode makes ScreenManager invalidate its state.
                    byte newMode = Byte.parseByte(formValues[1][i]);
                    if (newMode != DeviceInfo.historyMode) {
                        DeviceInfo.historyMode = newMode;
                        ScreenManager.getInstance().invalidate(true);
                    }
                } else if ("33".equals(formValues[0][i])) {
                    // The scheme is applied with flags 4 and 16 only, so applyColorScheme does not
                    // save it. The DeviceInfo.save after the loop does.
                    DeviceInfo.colorScheme = Byte.parseByte(formValues[1][i]);
                    applyColorScheme(DeviceInfo.colorScheme, 20);
                } else if ("28".equals(formValues[0][i])) {
                    DeviceInfo.formPasswordPolicy = Byte.parseByte(formValues[1][i]);
                } else if ("34".equals(formValues[0][i])) {
                    byte newValue = Byte.parseByte(formValues[1][i]);
                    if (AppFlags.getKeyboardType() != newValue) {
                        AppFlags.setKeyboardType(newValue);
                        AppFlags.save();
                    }
                }
            }
            DeviceInfo.save();
            clearPageImages();
            resetAndUpdate();
            TapDetector.reset();
        }
        // The settings window is the active window, so destroy closes it after the notice.
        showAlertMessage(StringTable.get(284), (Displayable) null);
        window.destroy();
        if (layoutChanged) {
            loadCurrentPage();
        }
        refresh();
    }
    
    /** 显示缩放选项列表，或直接显示当前图片 */
    private void showZoomMenu() {
        BrowserWindow window = getCurrentWindow();
        ImageBundle page = window == null ? null : window.getActivePage();
        if (window != null && page != null) {
            if (page.isImageResource()) {
                ChoiceList list = new ChoiceList(StringTable.get(51));
                list.append("100%", null);
                list.append("300%", null);
                list.append("500%", null);
                list.append(StringTable.get(121), null);
                list.append(StringTable.get(120), null);
                list.setSelectedIndex(0, true);
                list.addCommand(cmdDone);
                list.addCommand(cmdBackToMenu);
                list.setCommandListener(this);
                display.setCurrent(list);
                refresh();
            } else {
                showImage(window, page.getResourceData(), page.getResourceUrl());
            }
        }
    }
    
    private void openLinkInNewWindow() {
        openLinkTab((byte) 0);
        refresh();
    }

    private void openLinkInBackground() {
        openLinkTab((byte) 1);
        refresh();
    }

    /** 关闭所有其他页面仅保留当前页面 */
    private void closeOtherTabs() {
        BrowserWindow window = getActiveWindow();
        if (items.size() > 1) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (i != selectedIndex) {
                    removePage(i);
                }
            }
            window.refreshCommands();
        }
        refresh();
    }

    private void closeWindow() {
        // The tab bar state is reset only for states 2 and 4. The page is closed in every case.
        if (tabBarState == 2) {
            setTabBarState((byte) 2, false);
        } else if (tabBarState == 4) {
            setTabBarState((byte) 4, false);
        }
        closePage();
        refresh();
    }

    private void openNewWindow() {
        addPage((byte) 1, null, (byte) 0);
        refresh();
    }

    private void showPreviousWindow() {
        setTabBarState((byte) 4, false);
        selectPreviousPage();
        refresh();
    }

    private void showNextWindow() {
        setTabBarState((byte) 4, false);
        selectNextPage();
        refresh();
    }

    private void openThemeScheme(Object data) {
        int scheme = StringUtil.parseInt((String) data, 0);
        DeviceInfo.setOpenScheme(scheme);
        DeviceInfo.buildThemeManager();
        refresh();
    }

    /** 添加页面 */
    private void showThemeManager() {
        BrowserWindow current = getActiveWindow();
        ImageBundle page = DeviceInfo.buildThemeManager();
        
        // Flags 2 and 4 are set on the theme manager page before it is attached to its new window.
        page.flags |= 2;

        page.flags |= 4;
        BrowserWindow window = new BrowserWindow(this);
        window.attachPage(page);
        window.setCommands(null, cmdBack);
        try {
            current.setChild(window);
        } catch (Exception e) {
        }
        refresh();
    }

    private void saveDataFile() {
        try {
            ImageBundle page = getActiveWindow().getActivePage();
            byte[] data = page.getResourceData();
            if (data == null || data.length == 0) {
                return;
            }

            // 从地址中取出文件名，去掉路径和查询参数
            String fileName = page.getResourceUrl();
            if (fileName != null) {
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                int queryStart = fileName.indexOf('?');
                if (queryStart != -1) {
                    fileName = fileName.substring(0, queryStart);
                }
            }
            byte[] nameBytes = TapDetector.toBytes(fileName);

            getCurrentWindow().pendingData = data;
            byte[] folder = TapDetector.toBytes(StringTable.get(633));
            buildSavePage(getActiveWindow(), folder, nameBytes, "ext:ds", false);
        } catch (Exception e) {
        }
    }
    
    /** 
     * 保存当前页面
     */
    private void savePage() {
        try {
            BrowserWindow window = getActiveWindow();
            ImageBundle page = window.getActivePage();
            if (page == null) {
                return;
            }
            byte[] subFolder = TapDetector.toBytes(StringTable.get(652));

            String fileName = page.getAddress();

            // An empty page address falls back to startPageName.
            if (StringUtil.isEmpty(fileName)) {
                fileName = startPageName;
            }
            // 从文件名中删除 '/' 和 ':'
            int i = fileName.indexOf('/');
            int j = fileName.indexOf(':');

            if (i >= 0 || j >= 0) {
                StringBuffer buffer = new StringBuffer(fileName.length());
                buffer.append(fileName);
                for (i = buffer.length() - 1; i >= 0; i--) {
                    if (buffer.charAt(i) == '/' || buffer.charAt(i) == ':') {
                        buffer.deleteCharAt(i);
                    }
                }
                fileName = buffer.toString();
            }

            if (fileName != null && fileName.length() > 12) {
                fileName = fileName.substring(0, 12);
            }
            if (StringUtil.isEmpty(fileName)) {
                fileName = StringTable.get(630);
            }
            byte[] nameBytes = TapDetector.toBytes(fileName);
            window.data = page;
            buildSavePage(window, subFolder, nameBytes, "ext:pagesave", false);
        } catch (Exception e) {
        }
    }

    /** 开始下载本页文件 */
    private void startDownload(ImageBundle page) {
        String[][] attrs = page.form.getValues();
        // 判断Params是否含有下载文件名
        String fileName = StringResources.getValue(attrs[0], attrs[1], "dwfn");
        if (fileName.length() <= 0) {
            showAlertMessage(StringTable.get(630), (Displayable) null);
            return;
        }
        new TaskThread(12, this).start();
    }

    public final void downloadFile(ImageBundle page) {
        String[][] attrs = page.form.getValues();
        String fileName = StringResources.getValue(attrs[0], attrs[1], "dwfn");
        if (StringUtil.isEmpty(fileName)) {
            showAlertMessage(StringTable.get(630), (Displayable) null);
            return;
        }
        // The ".uhtml" suffix is added through appendSuffix before the loader starts. The loader
        // takes the ImageBundle stored in the current window's data.
        String fullName = StringUtil.appendSuffix(fileName, ".uhtml");
        PageLoader loader = new PageLoader(this);
        loader.start(PageLoader.DOWNLOAD, fullName, (ImageBundle) getCurrentWindow().data);
    }

    public final void openPrefixed(String url) {
        String prefixed = StringUtil.join("t:ppff", "|", url);
        TapDetector.prepare();
        loadUrl(prefixed, 7);
    }

    /** 从数据源读取页面 */
    public final void loadPageFromStream(String url, ImageBundle bundle, BrowserWindow page) {
        DataSource ds = null;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            ds = DataSource.open(url, 3);
            if (!(ds.isMissing()) && ds.exists()) {
                is = ds.openInput();
            }
            StreamAdapter stream = new StreamAdapter(is);
            dis = new DataInputStream(stream);
            page.attachPage(bundle);

            bundle.read(dis);

            bundle.finishLoading();
            bundle.finishLayout();
            
            page.applyZoom(page.getZoomMode(), page.app.zoomRatio);
        } catch (Exception e) {
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (IOException ex) {
            }

            try {
                if (is != null)
                    is.close();
            } catch (IOException ex) {
            }
            if (ds != null)
                ds.close();
            ensureFreeMemory(131072);
        }
    }

    /**
     * 对当前页面重新应用其页面属性
     */
    public final void applyCurrentPage() {
        ImageBundle host;
        BrowserWindow window = getActiveWindow();
        if (window == null) {
            return;
        }

        host = window.getActivePage();
        if (host == null) {
            return;
        }

        // 如果页面属性不存在则返回
        if (host.attribute == null || host.hasFlag(18)) {
            return;
        }

        host.form.setState(host.attribute, (byte) 1);
        host.form.apply(host.attribute, this, window);
    }

    /**
     * 将命令发送给弹出菜单或当前页面
     */
    private final void sendCommand(int idx, Object selectedItem) {
        BrowserWindow window = getActiveWindow();

        byte itemId = (byte) idx;

        // 发送命令
        if (window.isPopup()) {
            window.menuHandler.handleCommand(itemId, selectedItem);
        } else {
            ImageBundle bundle = window.getActivePage();
            if (bundle.hasController()) {
                bundle.controller.handleCommand(itemId, selectedItem);
            }
        }
    }

    /** 向当前窗口压入一个新页面 */
    private void pushPage() {
        // 获取当前页面
        BrowserWindow window = getActiveWindow();
        if (window.isPopup()) {
            return;
        }
        window.attachPage(createStartPageItem());
        // 刷新命令
        window.refreshCommands();
        refresh();
    }

    /**
     * 找到页面中的主菜单连接
     */
    public final boolean handleNaviLink() {
        String naviLink;
        // Each entry is an Object[] whose element 2 is a ImageBundle. Only the first matching
        // link is opened, and the result is always true.
        for (int i = 0; i < entries.size(); i++) {
            naviLink = ((ImageBundle) ((Object[]) entries.elementAt(i))[2]).url;
            if ("ext:lp:lp_navi".equals(naviLink)) {
                buildLocalPage(naviLink);
                break;
            }
        }
        return true;
    }

    /** Get information of the opened page */
    private final void showPageInfo() {
        Platform.collectGarbage();
        ImageBundle infoPage = createMsgPage();
        BrowserWindow window = getCurrentWindow();
        ImageBundle page = window.getActivePage();
        int color;
        infoPage.setUrl("ext:pg_attribute");
        infoPage.setTitle(StringTable.get(88));
        color = DeviceInfo.palette[150];
        infoPage.setStyle("color:#" + Integer.toHexString(color) + ";");
        infoPage.addText(StringTable.get(102));
        infoPage.setStyle("color:#" + Integer.toHexString(color) + ";");
        String url = page.getAddress();
        infoPage.addText(url == null ? " " : url);
        infoPage.addBreak();
        if ((url = page.url) != null && ArgumentBuilder.isInternalUrl(url)) {
            url = null;
        }
        if (StringUtil.isNotEmpty(url)) {
            appendLinkRow(infoPage, StringTable.get(99), url, color);
        }

        if (StringUtil.isNotEmpty(url = page.getResourceUrl())) {
            appendLinkRow(infoPage, StringTable.get(100), url, color);
        }
        if ((url = page.getSourceUrl()) != null && ArgumentBuilder.isInternalUrl(url)) {
            url = null;
        }
        if (StringUtil.isNotEmpty(url)) {
            appendLinkRow(infoPage, StringTable.get(101), url, color);
        }
        appendTextRow(infoPage, StringTable.get(103), String.valueOf(page.getSize()), color);
        appendTextRow(infoPage, StringTable.get(105), TapDetector.formatSize(Platform.getFreeMemory()), color);
        appendTextRow(infoPage, StringTable.get(106), TapDetector.formatSize(Platform.getTotalMemory()), color);
        finishPage(infoPage);
        getActiveWindow().showPage(infoPage, 1);
        refresh();
    }

    /** 在窗口中显示图片数据 */
    public final void showImage(BrowserWindow window, byte[] data, String url) {
        if (data == null) {
            return;
        }
        try {
            byte[] key = TapDetector.toBytes(url);
            int[] size = TapDetector.getImageSize(data);
            // 宽或高无效时不显示
            if (size[0] <= 0 || size[1] <= 0) {
                return;
            }
            ImageBundle bundle = ImageBundle.create();
            bundle.setMode(3);
            bundle.width = (short) size[0];
            bundle.setSize(bundle.width, bundle.width > bundle.maxWidth ? bundle.margin : 0);
            bundle.openBody();
            bundle.openSection();
            bundle.openTag("img", null);
            bundle.addImage(key, null, data);
            bundle.closeTag();
            bundle.closeSection();
            bundle.complete();
            window.attachPage(bundle);
            window.refreshCommands();
            refresh();
        } catch (Exception e) {
        }
    }
    
    /**
     * 构建并显示菜单窗口
     */
    private final void showClearDataPage() {
        BrowserWindow window = new BrowserWindow(this, (byte) -1);
        window.setCommands(cmdClearDataBack, cmdClearDataOk);
        ImageBundle page = ImageBundle.create();
        page.setType(2);
        page.reset();
        window.attachPage(page);

        setCurrentWindow(window);

        page.setTitle(StringTable.get(382));
        page.openBody();
        page.setStyle("padding-left:4px;padding-top:4px;");
        page.openSection();

        byte[] pageCacheKey = TapDetector.toBytes("ext:page_cache");
        page.addCheckbox(0, pageCacheKey, pageCacheKey, pageCacheKey, 18, 18, HistoryStore.clearDataChecks[0], false,
                false, false);

        page.addText(StringTable.get(109));
        page.addBreak();

        byte[] inputHistoryKey = TapDetector.toBytes("ext:input_history");
        page.addCheckbox(0, inputHistoryKey, inputHistoryKey, inputHistoryKey, 18, 18,
                HistoryStore.clearDataChecks[1], false, false, false);
        page.addText(StringTable.get(110));
        page.addBreak();

        byte[] visitedLinksKey = TapDetector.toBytes("ext:access_history");
        page.addCheckbox(0, visitedLinksKey, visitedLinksKey, visitedLinksKey, 18, 18,
                HistoryStore.clearDataChecks[2], false, false, false);
        page.addText(StringTable.get(111));
        page.addBreak();

        byte[] cookiesKey = TapDetector.toBytes("ext:cookies");
        page.addCheckbox(0, cookiesKey, cookiesKey, cookiesKey, 18, 18,
                HistoryStore.clearDataChecks[4], false, false, false);
        page.addText(StringTable.get(113));
        page.addBreak();

        byte[] passwordsKey = TapDetector.toBytes("ext:form_password");
        page.addCheckbox(0, passwordsKey, passwordsKey, passwordsKey, 18, 18,
                HistoryStore.clearDataChecks[5], false, false, false);
        page.addText(StringTable.get(302));
        page.addBreak();

        page.closeSection();
        page.complete();
        refresh();
    }
    
    /** 显示网址输入框 */
    private final void openDialInput() {
        showDialInput("");
    }

    /** 显示网址输入框，带有默认的url */
    private final void showDialInput(String number) {
        number = TapDetector.normalizePhoneNumber(number);
        int maxLength = Platform.getInstance().getProperty(25);
        TextBox input = new TextBox(StringTable.get(508), number == null ? "" : number, maxLength, TextField.PHONENUMBER);
        input.addCommand(new MenuCommand(StringTable.get(388), (short) 800));
        input.addCommand(cmdBackToMenu);
        input.setCommandListener(this);
        display.setCurrent(input);
    }
    
    /** 用给定参数打开网址 */
    private final void openSmsPage(Object data) {
        String[] parts = data != null ? (String[])data : new String[3];
        showSmsPage(parts[0], parts[1], parts[2]);
    }

    private final void showInputHistory() {
        if (HistoryStore.inputEntries.size() == 0) {
            WebClient.screen.showAlertMessage(StringTable.get(98), (Displayable) null);
            return;
        }
        ChoiceList list = HistoryStore.createInputList();
        list.setSelectedIndex(0, true);
        list.addCommand(new MenuCommand(StringTable.get(82), (short) 700, Command.OK, 1));
        list.addCommand(new MenuCommand(StringTable.get(86), (short) 603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }
    
    private final void showHistoryList() {
        if (HistoryStore.searchEntries.size() == 0) {
            showAlertMessage(StringTable.get(98), (Displayable) null);
            return;
        }
        ChoiceList list = new ChoiceList(StringTable.get(436));
        String label;
        for (int i = 0; i < HistoryStore.searchEntries.size(); i++) {
            label = (String) HistoryStore.searchEntries.elementAt(i);
            if (label.length() > 100) {
                label = label.substring(0, 100); // 规定URL最大长度为100
            }
            list.append(label, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new MenuCommand(StringTable.get(82), (short) 900, Command.OK, 1));
        list.addCommand(new MenuCommand(StringTable.get(86), (short) 603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }
    
    private final void showClipboardToPaste() {
        showClipboard(0);
    }

    /**
     * 构造并显示网址列表
     */
    private final void showClipboard(int listMode) {
        if (HistoryStore.textEntries.size() == 0) {
            showAlertMessage(StringTable.get(80), (Displayable) null);
            return;
        }
        ChoiceList list = new ChoiceList(StringTable.get(81));
        String label;
        for (int i = 0; i < HistoryStore.textEntries.size(); i++) {
            label = (String) HistoryStore.textEntries.elementAt(i);
            label = StringUtil.toDisplayText(label);
            if (label.length() > 100) {
                label = label.substring(0, 100); // 规定URL最大长度为100
            }
            list.append(label, null);
        }
        list.setSelectedIndex(0, true);
        // With listMode 0 the list gets an open command and a cancel command. Any other value replaces
        // cancel with back-to-menu.
        if (listMode == 0) {
            list.addCommand(new MenuCommand(StringTable.get(82), (short) 600, Command.OK, 1));
        }
        list.addCommand(new MenuCommand(StringTable.get(115), (short) 604, Command.OK, 1));
        list.addCommand(new MenuCommand(StringTable.get(84), (short) 601, Command.OK, 1));
        list.addCommand(new MenuCommand(StringTable.get(85), (short) 602, Command.OK, 1));
        if (listMode == 0) {
            list.addCommand(new MenuCommand(StringTable.get(86), (short) 603, Command.CANCEL, 1));
        } else {
            list.addCommand(cmdBackToMenu);
        }
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showAddBookmark() {
        // 1,获取当前页面
        ImageBundle page = getActiveWindow().getActivePage();
        int cacheFlag = page.getCacheMode() == 1 ? 4 : 0;
        String address = null;
        String url = null;
        try {
            address = page.getAddress();
            url = page.url;
        } catch (Exception ex) {
        }
        BrowserWindow window = new BrowserWindow(this, (byte) 5);
        setCurrentWindow(window);
        page = ImageBundle.create();
        RefreshTask panel = new RefreshTask(this, window);
        if (!RefreshTask.initialized) {
            panel.init();
            RefreshTask.initialized = true;
        }
        window.setPanel(panel);
        window.attachPage(page);
        panel.start(cacheFlag, address, url);
        refresh();
    }

    public final void startPageLoad(ImageBundle page) {
        BrowserWindow win = getActiveWindow();
        if (win.isPopup()) {
            return;
        }
        if (page == null || page.requestInfo == null || page.hasFlag(14)) {
            return;
        }

        BrowserWindow.saveScrollPosition(page);
        page.state &= ~2;
        page.setStatus(9);
        LoadTask task = new LoadTask(this, win, page, page.url, 0, null, null, null, null, null, page.getCacheMode(), null, 0);
        win.setLoadTask(task);

        task.start();
    }

    private void loadCurrentPage() {
        BrowserWindow win = getActiveWindow();
        startPageLoad(win.getActivePage());
    }
    
    private final void openFullImage(int action) {
        BrowserWindow win = getActiveWindow();
        ImageBundle host = win.getActivePage();
        String imgUrl = host.getResourceUrl();
        if (imgUrl == null) {
            // Without an image URL the failure notice is shown instead of loading a full image.
            showFailedNotice();
            returnToHome();
        } else {
            if (action == 3) {
                action = 999;
            } else if (action >= 4) {
                action = 99;
            }
            int zoom = action != 99 && action != 999 ? 1 + (action << 1) : action;

            String[] keys = { "command", "url", "zoom" };
            String[] vals = { "fullimg", imgUrl, String.valueOf(zoom) };

            Object[] params = StringResources.buildParams(keys, vals);
            ImageBundle page = StringResources.createPage(0);
            page.setMode(3);
            startLoad(params, StringResources.buildTarget(getActiveWindow(), 3, page));
            returnToHome();
        }
    }
    
    public final void handleFlags(boolean[] flags) {
        try {
            boolean toClearPageCache = flags[0];
            boolean toClearInputHistory = flags[1];
            boolean toClearVisitedLinks = flags[2];
            boolean toClearCookies = flags[3];
            boolean toClearFormHistory = flags[4];

            boolean anyCleared = toClearPageCache || toClearInputHistory || toClearVisitedLinks || toClearCookies || toClearFormHistory;
            LoadTask.reset();

            if (toClearPageCache) {
                clearPageCache();
            }
            if (toClearInputHistory) {
                HistoryStore.clearInputHistory();
            }
            if (toClearVisitedLinks) {
                clearVisitedLinks();
            }
            if (toClearCookies) {
                CacheManager.getInstance().clear();
                loadUrl("u:cc", 0);
            }
            if (toClearFormHistory) {
                StringResources.clear();
            }
            if (anyCleared) {
                showAlertMessage(StringTable.get(114), this);
                LoadTask.pendingCount = 0;
            }
        } catch (Throwable t) {
        }
    }

/**
 * 浏览器主界面：负责 URL 加载，以及 u:、ext:、tel:、rtsp:、sms: 等特殊链接的分派。
 */

    // ==========================================================================
    // 工具菜单动作
    // ==========================================================================

    private void resetState() {
        cancelTasks();
        History.reset();
        clearVisitedLinks();
        showAlertMessage(StringTable.get(114), this);
        LoadTask.pendingCount = 0;
    }

    /** 清空当前 URL 与历史条目。 */
    private static void clearVisitedLinks() {
        lastPageUrl = "";

        History.items.removeAllElements();
        History.items.trimToSize();
    }

    private final void showInputForm() {
        Form form = new Form(StringTable.get(67));
        String url = DialogManager.getInstance().getText();
        if (StringUtil.isEmpty(url)) {
            url = getActiveWindow().getCurrentPage().getAddress();
        }
        if (StringUtil.isEmpty(url)) {
            url = "";
        }
        if (url.length() > 1024) {
            url = url.substring(0, 1023);
        }
        form.append(new TextField("", url, 1024, TextField.ANY));

        form.addCommand(searchCommand);
        form.addCommand(pasteCommand);
        form.addCommand(historyCommand);
        form.addCommand(copyCommand);
        form.addCommand(clearCommand);
        form.addCommand(cancelCommand);

        form.setCommandListener(this);

        try {
            // 添加最近访问选择列表
            if (getOptionsPanel().entries != null && getOptionsPanel().entries.size() != 0) {
                ChoiceGroup group = new ChoiceGroup(StringTable.get(117), Choice.EXCLUSIVE);
                form.append(group);

                int size = getOptionsPanel().entries.size();
                int index = 0;

                for (int i = 0; i < size; i++) {
                    Object[] element = (Object[]) getOptionsPanel().entries.elementAt(i);

                    group.append((String) element[0], (Image) element[2]);

                    if (((String) element[0]).equals(getOptionsPanel().selectedEngine)) {
                        index = i;
                    }
                }

                group.setSelectedIndex(index % size, true);
            }
        } catch (Exception e) {
        }

        display.setCurrent(form);
    }

    /** 切换夜间模式并重绘界面。 */
    private void toggleNightMode() {
        DeviceInfo.nightMode = !DeviceInfo.nightMode;
        DeviceInfo.applyPalette();

        String nightLabel = StringTable.get(457);
        String dayLabel = StringTable.get(507);

        if (DeviceInfo.nightMode) {
            MenuLabels.swap(nightLabel, dayLabel);
        } else {
            MenuLabels.swap(dayLabel, nightLabel);
        }

        createBookmarkPopup();

        DeviceInfo.save();
        updateMenus();

        // 清空图片缓存以使用新主题重新绘制页面
        clearPageImages();
        BrowserWindow.resetCache();
        setTabBarState((byte) 0, false);
        refresh();
    }

    public final void openUrl(String url) {
        loadUrl(url, 0);
    }

    /** URL 跳转入口：在当前窗口中加载。 */
    public final void loadUrl(String url, int flags) {
        loadUrlInWindow(url, flags, 0, getActiveWindow());
    }

    /** 窗口级 URL 加载：将 URL 与目标窗口封装为请求参数后交由 startLoad。 */
    public final void loadUrlInWindow(String url, int flags, int mode, BrowserWindow win) {
        Object[] request = StringResources.createRequest(url, flags, 0);
        Object[] target = StringResources.buildTarget(win, mode, StringResources.createPage(flags));
        startLoad(request, target);
    }

    /** URL 加载入口：特殊链接由 handleUrl 处理，其余创建加载任务。 */
    public final void startLoad(Object[] request, Object[] target) {
        LoadTask task = null;
        ensureFreeMemory(131072);
        if (!handleUrl(request, target)) {
            String url = (String) request[0];
            String method = (String) request[2];
            String body = (String) request[3];
            String[] names = (String[]) request[5];
            String[] values = (String[]) request[6];
            String[] uploadFields = (String[]) request[7];
            String[] uploadFiles = (String[]) request[8];
            int[] flagValues = (int[]) request[9];
            String charset = (String) request[10];
            int type = flagValues[2];
            int cacheFlag = flagValues[1];
            int bodyKind = flagValues[3];
            UploadData upload = (UploadData) request[11];
            int[] targetMode = (int[]) target[2];
            BrowserWindow win = (BrowserWindow) target[0];
            int mode = targetMode[0];
            ImageBundle referrer = (ImageBundle) target[1];
            ImageBundle page = (ImageBundle) target[3];
            int fetchFlags = flagValues[0] = StringResources.adjustFlags(flagValues[0], url, referrer != null && referrer.isFromCache(), (byte) type);
            page.requestInfo = request;

            String[] options = new String[3];
            options[0] = charset;
            if (bodyKind == -1) {
                options[1] = "";
            } else if (bodyKind == 0) {
                options[1] = "application/x-www-form-urlencoded";
            } else {
                options[1] = "multipart/form-data";
            }
            options[2] = method;
            task = new LoadTask(this, win, page, url, type, names, values, uploadFields, uploadFiles, options, fetchFlags, referrer, cacheFlag);

            task.body = body;
            task.mode = (byte) mode;
            if (upload != null) {
                if (upload.hasData()) {
                    task.upload = upload;
                }
            }
            if (task.isReady()) {
                win.cancelLoading(0);
                win.setLoadTask(task);
            } else {
                win.pendingTask = task;
            }
        }

        if (task != null) {
            task.start();
        }
    }

    /// 启动类型为 7 的后台加载任务
    public static void startDefaultLoad() {
        LoadTask task = new LoadTask(null);
        task.type = 7;
        task.start();
    }

    /// 处理特殊 URL（u:、ext:、tel:、rtsp:、sms:、缓存页、页内锚点）
    ///
    /// 已处理时返回 true，否则返回 false，由调用方发起网络加载。
    public final boolean handleUrl(Object[] request, Object[] target) {
        String url = (String) request[0];
        String body = (String) request[3];
        String[] names = (String[]) request[5];

        int[] flags = (int[]) request[9];
        int fetchFlags = flags[0];
        int cacheFlag = flags[1];

        int[] targetMode = (int[]) target[2];
        BrowserWindow win = (BrowserWindow) target[0];
        int mode = targetMode[0];
        ImageBundle referrer = (ImageBundle) target[1];

        if (!Url.isAllowed(url)) {
            return true;
        }

        if (handleTelUrl(url)) {
            return true;
        }

        if (handleRtspUrl(url)) {
            return true;
        }

        if (handleSmsUrl(url)) {
            return true;
        }

        if (cacheFlag != 2) {
            if (handleCachedUrl(fetchFlags, url, win)) {
                return true;
            }
        }

        if (url != null && url.startsWith("u:")) {
            String[] cmdNames = null;
            String[] cmdValues = null;

            if (url.equals("u:bsc")) {
                cmdNames = new String[] { "command" };
                cmdValues = new String[] { "favo_fn" };
            } else if (url.equals("u:bsd")) {
                cmdNames = new String[] { "command" };
                cmdValues = new String[] { "downloadfavo_fn" };
            } else if (url.equals("u:bsu")) {
                // 收藏上传
                String[] favos = Favorites.exportData();
                cmdNames = new String[favos.length + 2];
                cmdValues = new String[favos.length + 2];
                cmdNames[0] = "command";
                cmdValues[0] = "uploadfavo_fn";
                cmdNames[1] = "protocol";
                cmdValues[1] = "20091212";
                cmdNames[2] = "favoData";
                cmdValues[2] = favos[0];

                for (int i = 3; i <= favos.length + 1; i++) {
                    cmdNames[i] = "favoData" + (i - 1);
                    cmdValues[i] = favos[i - 2];
                }
            } else if (url.equals("u:cc")) {
                cmdNames = new String[] { "command" };
                cmdValues = new String[] { "delck" };
            }

            if (cmdNames != null && cmdValues != null) {
                request[5] = cmdNames;
                request[6] = cmdValues;
                request[0] = "";
                flags[0] = 0;
                startLoad(request, target);
            }

            return true;
        }

        if (url != null && url.startsWith("ext:") && mode != -2) {
            if ("ext:bmk".equals(url)) {
                dispatchAction((byte) 4);
            } else if ("ext:shortcut_key".equals(url)) {
                request[0] = "ext:lp:lp_help#key";
                startLoad(request, target);
            } else if ("ext:sms".equals(url)) {
                handleAction((byte) 43, (byte) -1, request);
            } else if ("ext:startpage".equals(url)) {
                pushPage();
            } else if ("ext:back".equals(url)) {
                dispatchAction((byte) 12);
            } else if ("ext:upload_favo".equals(url)) {
                request[0] = "u:bsu";
                startLoad(request, target);
            } else if ("ext:dwsave".equals(url)) {
                handleAction((byte) 103, (byte) -1, referrer);
            } else if ("ext:ds".equals(url)) {
                handleAction((byte) 105, (byte) -1, referrer);
            } else if ("ext:pagesave".equals(url)) {
                handleAction((byte) 108, (byte) -1, referrer);
            } else if (url.startsWith("ext:dwbywap:")) {
                String[] aryUrl = new String[1];
                String sUrl = url.substring(url.indexOf("||") + "||".length());
                String[] anUrl = StringUtil.split(sUrl, "||");
                aryUrl[0] = anUrl[0];
                ImageBundle frame = buildListPage(new String[]{StringTable.get(506)}, StringTable.get(77));
                getActiveWindow().showDialog(frame, null, null, StringTable.get(82), (byte) -98, aryUrl, StringTable.get(126), (byte) -1, null);
            } else if (url.startsWith("ext:add_dl/")) {
                handleDownloadAction(win, splitAddDlParams(url), (byte) 0);
            } else if (url.startsWith("ext:uc_dw:")) {
                handleUcDownload(getActiveWindow(), url);
            } else if (url.startsWith("ext:uc_dw_batch:")) {
                handleUcBatchDownload(getActiveWindow(), url);
            } else if (url.equals("ext:refresh")) {
                loadCurrentPage();
            } else if (url.equals("ext:close_window")) {
                closePage();
                refresh();
            } else if (url != null && url.startsWith("ext:web_share")) {
                // ext:web_share 或 ext:web_share:文本
                String head = "ext:web_share";
                String rest = url.substring(head.length());
                if (rest.startsWith(":")) {
                    rest = rest.substring(1);
                }
                handleAction((byte) 31, (byte) -128, rest);
            } else if (url.equals("ext:manager_theme")) {
                getActiveWindow().hideMenu();
                dispatchAction((byte) 6);
            } else if (url.equals("ext:clear_history")) {
                getActiveWindow().hideMenu();
                dispatchAction((byte) 34);
            } else if (url != null) {
                if (url.startsWith("ext:a:")) {
                    request[0] = Url.convert(referrer.baseUrl, url.substring("ext:a:".length()));
                    flags[0] = 1;
                    startLoad(request, target);
                } else if (url.startsWith("ext:e:")) {
                    request[0] = Url.convert(referrer.baseUrl, url.substring("ext:e:".length()));
                    flags[0] = 0;
                    startLoad(request, target);
                } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                    // 格式：ext:as:主机:地址 或 ext:es:主机:地址
                    int isAs = url.startsWith("ext:as:") ? 1 : 0;
                    int start = isAs == 1 ? "ext:as:".length() : "ext:es:".length();
                    int colonIndex = url.indexOf(':', start);
                    String host = url.substring(start, colonIndex);
                    String address = url.substring(colonIndex + 1, url.length());
                    LoadTask.record(host, 1);
                    request[0] = Url.convert(referrer.baseUrl, address);
                    flags[0] = (isAs == 1 ? 1 : 0);
                    startLoad(request, target);
                } else if (url.startsWith("ext:asb:")) {
                    int prefixLength = "ext:asb:".length();
                    flags[0] = 0;
                    request[0] = "t:asb:" + url.substring(prefixLength);
                    startLoad(request, target);
                } else if (url.startsWith("ext:lp:")) {
                    String sUrl = url.substring("ext:lp:".length(), url.length());
                    int hashIndex = sUrl.indexOf('#');
                    String name;
                    if (hashIndex == -1) {
                        name = sUrl;
                    } else {
                        name = sUrl.substring(0, hashIndex);
                    }
                    ImageBundle localPage = null;
                    BrowserWindow targetWindow = win != null ? win : getCurrentWindow();
                    if (name == null || !("ext:lp:" + name).equals(targetWindow.getCurrentPage().url) || hashIndex <= 0) {
                        localPage = findLinkPage(name);
                        if (localPage == null) {
                            localPage = buildLocalPage(name);
                        }
                    }
                    if (localPage != null) {
                        targetWindow.setCurrentPage(localPage);
                    }
                    if (hashIndex > 0) {
                        flags[0] = 0;
                        targetMode[0] = -2;
                        startLoad(request, target);
                    }
                    targetWindow.resetFocus();
                    targetWindow.showPage(localPage);
                    refresh();
                } else if (url.startsWith("ext:cp:")) {
                    String cpUrl = url.substring("ext:cp:".length(), url.length());
                    copyToClipboard(cpUrl, this);
                } else if (url.startsWith("ext:sms")) {
                    String smsBody = url.substring(8);
                    String[] sms = new String[3];
                    String[] parts = StringUtil.split(smsBody, "|");
                    sms[1] = ((parts.length > 0) && (parts[0] != null)) ? parts[0] : "";
                    sms[0] = ((parts.length > 1) && (parts[1] != null)) ? parts[1] : "";
                    sms[2] = ((parts.length > 2) && (parts[2] != null)) ? parts[2] : "";
                    handleAction((byte) 41, (byte) -128, sms);
                } else if (url.startsWith("ext:wo:")) {
                    openWindow(url.substring(7));
                    refresh();
                } else if (url.startsWith("ext:check_network")) {
                    dispatchAction((byte) 39);
                } else if (url.startsWith("ext:settings")) {
                    if (BrowserContext.isTrustedUrl(win.getCurrentPage().url)) {
                        int keyIndex = url.indexOf("/scan_before_dl");
                        if (keyIndex != -1) {
                            if (url.indexOf("|false|", keyIndex) != -1) {
                                DeviceInfo.scanBeforeDownload = false;
                                showNotice(StringTable.get(311));
                            }
                        } else if ((keyIndex = url.indexOf("/pre_read_www")) != -1) {
                            if (url.indexOf("|false|", keyIndex) != -1) {
                                DeviceInfo.clearFlag(1);
                                showNotice(StringTable.get(317));
                            } else if (url.indexOf("|true|", keyIndex) != -1) {
                                DeviceInfo.setFlag(1);
                                showNotice(StringTable.get(316));
                            }
                        }
                        DeviceInfo.save();
                    }
                } else if (url.startsWith("ext:use_theme:")) {
                    handleAction((byte) 15, (byte) -128,
                            url.substring("ext:use_theme:".length()));
                } else if (url.startsWith("ext:delete_theme:")) {
                    handleAction((byte) 16, (byte) -128,
                            url.substring("ext:delete_theme:".length()));
                } else if (url.startsWith("ext:cf:")) {
                    // 确认框：文本`确定标签:地址`取消标签:地址`确定附加数据`取消附加数据
                    String[] cfParts = StringUtil.split(url.substring("ext:cf:".length()), "ext:cf:");
                    String okLabel = null;
                    String cancelLabel = null;
                    String okUrl = null;
                    String cancelUrl = null;
                    String text = null;
                    String fallbackUrl = null;
                    String okExtra = null;
                    String cancelExtra = null;

                    if ((cfParts != null) && (cfParts.length > 0)) {
                        if (cfParts.length > 1) {
                            fallbackUrl = cfParts[1];
                        }

                        String[] fields = StringUtil.split(cfParts[0], "`");
                        if ((fields != null) && (fields.length > 0)) {
                            text = fields[0];
                            int okColon;
                            if (fields.length > 1 && fields[1] != null
                                    && (okColon = fields[1].indexOf(':')) != -1) {
                                okLabel = fields[1].substring(0, okColon);
                                okUrl = fields[1].substring(okColon + 1);
                            }
                            int cancelColon;
                            if (fields.length > 2 && fields[2] != null
                                    && (cancelColon = fields[2].indexOf(':')) != -1) {
                                cancelLabel = fields[2].substring(0, cancelColon);
                                cancelUrl = fields[2].substring(cancelColon + 1);
                            }
                            okExtra = fields.length > 3 ? fields[3] : null;
                            cancelExtra = fields.length > 4 ? fields[4] : null;
                        }
                    }
                    request[0] = StringUtil.isNotEmpty(okUrl) ? Url.convert(referrer.baseUrl, okUrl) : fallbackUrl;
                    Object[] cancelRequest = new Object[request.length];
                    System.arraycopy(request, 0, cancelRequest, 0, cancelRequest.length);
                    cancelRequest[0] = StringUtil.isNotEmpty(cancelUrl) ? Url.convert(referrer.baseUrl, cancelUrl) : okExtra == null ? null : fallbackUrl;
                    win.showConfirm(text, okLabel, new Object[]{request, target, okExtra},
                            cancelLabel, new Object[]{cancelRequest, target, cancelExtra});
                } else if (url.startsWith("ext:fresh_us_data")) {
                    if (BrowserContext.isTrustedUrl(win.getCurrentPage().url)) {
                        getActiveWindow().handleAction((byte) -56, (byte) -1, null);
                    }
                } else if (url.startsWith("ext:add_favorite")) {
                    showAddBookmark();
                } else if (url.startsWith("ext:dl_by_netdisk:")) {
                    openNetdiskLink(url, win);
                }
            }

            return true;
        }

        boolean hasBody = url != null && StringUtil.isNotEmpty(body);
        if ((names == null) && !hasBody && (mode != -1) && !win.getCurrentPage().isLoading()
                && matchesFragment(url, win)) {
            return true;
        }

        return false;
    }

    /// 处理电话链接
    ///
    /// 检测 URL 是否以 "tel:"、"ext:tel/" 或 "wtai://wp/mc;" 开头。
    public final boolean handleTelUrl(String url) {
        boolean handled = false;

        if (url != null) {
            int prefixLength = url.startsWith("tel:") ? 4 :
                                (url.startsWith("ext:tel/") ? 8 :
                                (url.startsWith("wtai://wp/mc;") ? 13 : -1));
            if (prefixLength != -1) {
                String number = url.substring(prefixLength);

                BrowserContext.telCount++;

                showDialInput(number);
                handled = true;
            }
        }

        return handled;
    }

    /// 处理 rtsp: 链接。
    private boolean handleRtspUrl(String url) {
        if (!StringUtil.isEmpty(url) && url.startsWith("rtsp:")) {
            openLinkOrAlert(url);
            return true;
        }
        return false;
    }

    /// 处理 sms: / smsto: 链接：号码取 ':' 之后到逗号或问号为止，正文取 "body=" 之后。
    private boolean handleSmsUrl(String url) {
        if (!StringUtil.isEmpty(url) && (url.startsWith("sms:") || url.startsWith("smsto:"))) {
            boolean handled = false;
            if (StringUtil.isNotEmpty(url)) {
                String number = "";
                String body = "";
                int sepIdx = url.indexOf(':');
                int commaIndex = url.indexOf(',');
                if (commaIndex == -1) {
                    commaIndex = url.indexOf('，');
                }
                int queryIndex = url.indexOf('?');
                if (queryIndex == -1) {
                    queryIndex = url.indexOf('？');
                }
                if (sepIdx != -1) {
                    if (commaIndex != -1) {
                        if (commaIndex - 1 > sepIdx) {
                            number = url.substring(sepIdx + 1, commaIndex);
                        }
                    } else if ((queryIndex != -1) && (sepIdx < queryIndex)) {
                        number = url.substring(sepIdx + 1, queryIndex);
                    } else if (url.indexOf("body=") == -1) {
                        number = url.substring(sepIdx + 1);
                    }
                }
                int bodyStart = url.indexOf("body=");
                if (bodyStart != -1) {
                    body = url.substring(bodyStart + 5);
                }
                if (StringUtil.isNotEmpty(body)) {
                    try {
                        body = Url.decode(body, "UTF-8");
                    } catch (Exception e) {
                    }
                }

                BrowserContext.smsCount++;

                showSmsPage(PhoneUtil.normalizeNumber(number), body, null);
                handled = true;
            }
            return handled;
        }
        return false;
    }

    /** 尝试从缓存打开页面，成功时记录主机。 */
    private boolean handleCachedUrl(int fetchFlags, String url, BrowserWindow win) {
        boolean opened = tryOpenCached(fetchFlags, url, win);
        if (opened) {
            LoadTask.record(new Url(url).host, 0);
        }
        return opened;
    }

    /** 网络加载前查找并恢复已缓存的页面。 */
    private boolean tryOpenCached(int fetchFlags, String url, BrowserWindow win) {
        boolean result = false;

        try {
            // 查找缓存页面
            ImageBundle frame = win.findPage(url);

            if (frame != null) {
                result = true;
                frame.clearFlag(0);
                win.setCurrentPage(frame);

                // 处理锚点跳转
                matchesFragment(url, win);

                LoadTask task;
                if (!frame.checkFlag(0) && (task = win.loadTask) != null && frame.equals(task.page)) {
                    try {
                        task.signal(1);
                        task.signal(2);
                    } catch (Exception e) {
                    }
                }

                win.resetFocus();
                win.updateTitle();
                recordHistory(frame, null);

                // 重定向
                if (frame.redirect != null) {
                    LoadTask.redirectLog.addElement(
                        StringUtil.concat(frame.redirect[1], "\n", frame.url, "\n", frame.redirect[0])
                    );
                }

                frame.redirect = null;

                if (!frame.isFromCache()
                    && frame.pendingElement != null
                    && frame.pendingData != null
                    || fetchFlags == 0 && DeviceInfo.isReadAheadNextPages()
                    || fetchFlags == 1 && DeviceInfo.isReadAheadWebPages()) {
                    resubmitPendingRequest(win, frame);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /** 重新提交页面上待提交的请求；已发起时返回 true。 */
    public final boolean resubmitPendingRequest(BrowserWindow win, ImageBundle page) {
        ImageBundle newPage;
        Object[] request;
        String url;
        int hashIndex;
        if (page == null || page.pendingData == null
            || page.pendingElement == null) {
            return false;
        } else if (page.hasFlag(0)) {
            return false;
        } else {
            request = page.document.buildRequest(page.pendingElement, 2);
            url = (String) request[0];

            hashIndex = url.indexOf('#');

            // 同一页面内的锚点不重新提交
            if (hashIndex != -1 && page.url.equals(url.substring(0, hashIndex))) {
                return false;
            }

            newPage = StringResources.createPage(((int[]) request[9])[0]);
            newPage.redirect = page.redirect;
            newPage.setFlag(0);
            win.addPage(newPage, (String) request[0]);
            startLoad(request, StringResources.createTargetFrom(win, page, 0, newPage));

            return true;
        }
    }

    /** 锚点匹配：URL 指向当前页面（或 ext:lp: 页面）时滚动到对应锚点并返回 true。 */
    public final boolean matchesFragment(String url, BrowserWindow win) {
        boolean matched = false;
        int hashIndex;

        if ((url != null) && (win != null) && (hashIndex = url.lastIndexOf('#')) != -1) {
            String frag = url.substring(hashIndex + 1, url.length());
            String urlNoFrag = url.substring(0, hashIndex);

            ImageBundle current = win.getCurrentPage();
            String href;
            int currentHash;

            if (current.url != null && (currentHash = current.url.lastIndexOf('#')) != -1) {
                href = current.url.substring(0, currentHash);
            } else {
                href = current.url;
            }

            if (StringUtil.isEmpty(href)) {
                return false;
            }

            String hrefNoFrag = new Url(href, false).getUrl();

            if (frag != null && frag.length() != 0) {
                if (urlNoFrag.length() == 0 || urlNoFrag.equals(hrefNoFrag)) {
                    // 同页锚点跳转，导航到对应元素
                    boolean scrolled = false;
                    LayoutBox[] boxRef = new LayoutBox[1];
                    boxRef[0] = current.rootBox;
                    int[] indexRef = new int[1];
                    indexRef[0] = -1;

                    // 逐个查找带名称的元素，直到名称与锚点相同或查找结束
                    while (true) {
                        byte[] anchor = current.document.findNext(current.rootBox, 134217728L, null, boxRef, indexRef, 1);

                        if (anchor != null && frag.equals(LayoutBox.readString(anchor, ImageBundle.ANCHOR_FIELDS, 0))) {
                            byte[] focusable = anchor;
                            if (!current.isSimpleMode()) {
                                focusable = current.document.findNext(current.rootBox, -1970317581143301L, null, boxRef, indexRef, 1);
                            }
                            if (focusable != null) {
                                if (focusable != null) {
                                    int[] pos = current.getPosition(boxRef[0], indexRef[0]);

                                    current.scrollTo(pos[0], pos[1] - 2);
                                }

                                scrolled = true;
                                refresh();
                            }
                        } else if (anchor != null) {
                            continue;
                        }
                        matched = scrolled || urlNoFrag.length() == 0;
                        break;
                    }
                }

                if (urlNoFrag.startsWith("ext:lp:")) {
                    matched = true;
                }
            } else {
                matched = urlNoFrag.equals(hrefNoFrag);
            }
        }

        return matched;
    }

    /** 根据 ext:lp: 页面名查找已登记的页面并在窗口中打开。 */
    public final ImageBundle findLinkPage(String name) {
        ImageBundle frame = null;

        if (!StringUtil.isEmpty(name)) {
            String prefix = "ext:lp:";
            int count = entries == null ? 0 : entries.size();

            for (int i = 0; i < count; i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                String id = (String) entry[0];

                if (id.startsWith(prefix)) {
                    String entryName = id.substring(prefix.length(), id.length());

                    if (name.equals(entryName)) {
                        Favorites.setSelected((ImageBundle) entry[2]);

                        frame = createStartPageItem();
                        getCurrentWindow().replacePage(frame, i);

                        break;
                    }
                }
            }
        }

        return frame;
    }

    public final void showHelp() {
        showAlertMessage(StringTable.get(549), null);
    }

// Browser screen: local pages, colour scheme settings and the download and save pages.

    // Builds a local "ext:lp:" page from stored records; falls back to the built-in help and history pages.
    public final ImageBundle buildLocalPage(String name) {
        PageRecord record = null;
        ImageBundle page = null;
        try {
            name = name.startsWith("ext:lp:") ? name.substring(7) : name;
            record = UrlPrefixes.createRecord();
            Vector records = PageParser.findRecords(getOptionsPanel().store, name, record, this);
            record = null;
            if (records != null && records.size() > 0) {
                record = (PageRecord) records.elementAt(0);
            }
            if (record != null) {
                ImageBundle created;
                (created = ImageBundle.createContainer(2, 4)).setUrl(new StringBuffer().append("ext:lp:").append(name).toString());
                created.flags |= 4;
                created.setFlag(9);
                created.setFlag(14);
                created.setArea(tabHeaderHeight, screenWidth, contentHeight - tabHeaderHeight);
                created.setViewSize(contentWidth, contentHeight - created.top);
                optionsPanel.fillPage(created, record);
                page = created;
            }
        } catch (Exception e) {
        } finally {
            TapDetector.releaseRecord(record);
        }
        if (page == null) {
            (page = ImageBundle.create()).setFlag(9);
            if ("ext:lp:lp_help".equals(new StringBuffer().append("ext:lp:").append(name).toString())) {
                page.setUrl("ext:lp:lp_help");
                byte[] data = ResourceStore.helpPageData();
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    DataInputStream input = new DataInputStream(stream);
                    StreamReader reader = new StreamReader(stream);
                    PageParser parser;
                    (parser = new PageParser(this, getCurrentWindow(), page, input, reader)).readHeader();
                    parser.parse();
                    parser.close();
                } catch (Exception e) {
                }
            } else if ("ext:lp:lp_history".equals(new StringBuffer().append("ext:lp:").append(name).toString())) {
                page.setUrl("ext:lp:lp_history");
                try {
                    page.clear();
                    page.setTitle(StringTable.get(57));
                    page.setFlag(13);
                    getOptionsPanel();
                    UrlPrefixes.buildHistoryPage(page);
                } catch (Exception e) {
                }
            }
        }
        return page;
    }

    private final void sendSms(Object[] request) {
        String[] metaNames = (String[]) request[5];
        String[] metaValues = (String[]) request[6];

        try {
            String number = StringResources.getValue(metaNames, metaValues, "ext:num");
            String text = StringResources.getValue(metaNames, metaValues, "txt");
            String redirectUrl = StringResources.getValue(metaNames, metaValues, "url");

            TapDetector.pendingNumber = number;
            TapDetector.pendingText = text;
            new TaskThread(10, this).start();

            if (StringUtil.isNotEmpty(redirectUrl)) {
                loadUrl(redirectUrl, 0);
                return;
            }

            dispatchAction((byte) 12);
        } catch (Exception e) {
        }
    }

    private final void nextColorScheme() {
        applyColorScheme((DeviceInfo.colorScheme + 1) % DeviceInfo.colorSchemeCount(), 31);
    }

    // A manual check always runs; the automatic one runs once per session after the configured interval.
    public final boolean checkForUpdate(int trigger) {
        boolean requested = false;
        if (trigger == 0) {
            loadUrlInWindow("t:cp:", 0, 12, getActiveWindow());
            return true;
        }
        if (!updateChecked && System.currentTimeMillis() - HistoryStore.lastCheckTime > DeviceInfo.updateInterval
                && DeviceInfo.updateInterval != 0L) {
            HistoryStore.lastCheckTime = System.currentTimeMillis();
            updateChecked = true;
            requested = true;
            loadUrlInWindow("t:acp:", 0, 12, getActiveWindow());
        }
        return requested;
    }

    private final void onDataSave(ImageBundle page) {
        String[][] values;
        String fileName = StringResources.getValue((values = page.form.getValues())[0], values[1], "dwfn");

        PageLoader loader = new PageLoader(this);

        loader.startDownload(PageLoader.saveDirectory, fileName, getCurrentWindow().pendingData);
    }

    private final void showInputBox() {
        int maxSize = Platform.getInstance().clampTextSize(512);
        TextBox box;
        (box = new TextBox(StringTable.get(687), "", maxSize, TextField.URL)).addCommand(downloadUrlCommand);
        box.addCommand(cmdBackToMenu);
        box.addCommand(clearCommand);
        box.addCommand(pasteCommand);
        box.addCommand(copyCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    public static boolean isDownloadableFile (String url) {
        String[] downloadableFileSuffixes = new String[] {".jar", ".jad"};

        for (int i = 0; !StringUtil.isEmpty(url) && i < downloadableFileSuffixes.length; i++) {
            if (url.toLowerCase().indexOf(downloadableFileSuffixes[i]) != -1) {
                return true;
            }
        }

        return false;
    }

    private static boolean isJadMimeType (String mimeType) {
        if (!StringUtil.isNotEmpty(mimeType)) {
            return false;
        }

        if (mimeType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor")
                || mimeType.toLowerCase().equals("application/java-archive")) {
            return true;
        }

        return false;
    }

    public static String fixFileName(String fileName) {
        if (Platform.needsSafeJarNames() && isDownloadableFile(fileName)) {
            try {
                fileName = fileName.replace('.', '_');
            } catch (Exception e) {
            }
            return fileName;
        }

        return fileName;
    }

    public final void chooseUploadFile() {
        showFileBrowser(2, 0);
    }

    private void buildSavePage(BrowserWindow win, byte[] title, byte[] fileName, String url, boolean namesChanged) {

        BrowserWindow child = new BrowserWindow(this);
        ImageBundle page;

        (page = ImageBundle.create()).editable = true;
        page.setType(7);
        child.attachPage(page);

        try {
            win.setChild(child);
        } catch (Exception e) {
        }

        try {

            page.url = url;
            page.openBody();
            page.openSection();
            page.setTitle(title);
            page.addText(StringTable.get(629));
            byte[] nameKey = TapDetector.toBytes("dwfn");
            int rowHeight = TapDetector.fontHeight(uiFont) + 4;
            page.addTextField(0, nameKey, null, fileName, contentWidth, rowHeight, 1024, 1, 0, false, false, false, false);

            page.addText(StringTable.get(631));
            int formId = page.addForm(TapDetector.toBytes(url), 1, 0, null, null);
            byte[] folderKey = TapDetector.toBytes("dwurl");
            String folder;
            if (url.equals("ext:pagesave")) {
                folder = PageLoader.pageSaveDirectory;
            } else {
                folder = PageLoader.saveDirectory;
            }

            // The localized root label replaces the path when the directory is the root "/".
            byte[] folderName = TapDetector.toBytes("/".equals(folder) ? StringTable.get(632) : folder);
            page.addPathField(formId, folderKey, folderKey, folderName, folderName, null, -1, contentWidth, rowHeight, 2, 0);
            page.addSubmitButton(formId, "down", new String(title, "UTF-8"), uiFont);
            page.setStyle("color:#f00;");

            page.addBreak();
            page.addBreak();
            page.addText(StringUtil.concat("  ", StringTable.get(653)));
            page.addBreak();

            if (namesChanged) {
                page.setStyle("color:#f00;");
                page.addText(StringUtil.concat(StringTable.get(640), StringTable.get(641)));
                page.addBreak();
            }

            page.setStyle("color:#f00;");
            page.addText(StringTable.get(657));
            page.addBreak();

            page.setStyle("color:#f00;");
            page.addText(StringTable.get(654));
            page.addBreak();

            page.setStyle("color:#f00;");
            page.addText(StringTable.get(655));
            page.addBreak();

            page.setStyle("color:#f00;");
            page.addText(StringTable.get(656));
            page.addBreak();

            page.closeSection();
            page.complete();
        } catch (Exception e) {
        }

        child.setCommands(null, cmdSaveBack);

        refresh();
     }

    public final void chooseSaveFolder(ImageBundle page) {
        if (page.url.equals("ext:pagesave")) {
            showFileBrowser(1, 1);
        } else {
            showFileBrowser(1, 0);
        }
    }

    private final void onDownloadSave(ImageBundle page) {
        // This compares references, not text. It passes only when the page name is the same
        // literal instance, as passed to showBatchSavePage from handleUcBatchDownload.
        if (getActiveWindow().getCurrentPage().url != "ext:dwsave") {
            return;
        }

        try {
            if (saveDownloadedFiles(getCurrentWindow().data, page)) {
                closeDownloadPage();
                onLoadStatus(2);

                PageLoader.current.refreshList();
            }
        } catch (Exception e) {
            if (e.toString().trim().equals("java.lang.Exception: exist")) {
                showAlertMessage(StringTable.get(636), null);
            } else {
                showSaveError();
            }
        }
    }

    public final void showSaveError() {
        getActiveWindow().showAlert(new String[] {StringTable.get(634), StringTable.get(635)}, 1, StringTable.get(637));

        refresh();
    }

    private boolean saveDownloadedFiles(Object downloadInfo, ImageBundle page) throws Exception {
        boolean queued = false;

        onLoadStatus(1);

        if (PageLoader.current == null) {
            return false;
        }

        Object info = null;

        if (downloadInfo instanceof String[]) {
            if (page == null) {

                info = downloadInfo;
            } else {
                String[][] values = page.form.getValues();

                downloadInfo = setDownloadFileName(StringResources.getValue(values[0], values[1], "dwfn"), downloadInfo);
                info = downloadInfo;
            }

            PageLoader.addDownload((String[]) info, PageLoader.saveDirectory);

            return true;
        } else if (downloadInfo instanceof String[][]) {

            if (page == null) {
                return false;
            }

            String[][] values = page.form.getValues();

            Exception error = null;
            queued = false;
            for (int i = 0; i < ((String[][]) downloadInfo).length; ++i) {
                try {
                    // Only the files whose checkbox is ticked on the page are saved
                    if (!StringResources.getValue(values[0], values[1], StringUtil.concat("file", new String("")+i)).equals("")) {

                        PageLoader.addDownload(((String[][]) downloadInfo)[i], PageLoader.saveDirectory);

                        queued = true;
                    }
                } catch (Exception e) {

                    error = error == null ? e : error;
                }
            }

            if (error != null) {

                if (error.toString().trim().equals("java.lang.Exception: exist")) {
                    showAlertMessage(StringTable.get(493), null);
                } else {

                    showSaveError();
                }
            } else if (!queued) {

                showAlertMessage(StringTable.get(494), null);
            }

            return queued;
        }

        return false;
    }

    // Puts the file name entered on the save page into slot 3 of the download info.
    private static Object setDownloadFileName(String name, Object downloadInfo) {

        if (name == null || name.length() <= 0) {
            return downloadInfo;
        }

        String[] downloadInfoArray = (String[]) downloadInfo;

        if (downloadInfoArray.length < 3) {
            return downloadInfo;
        }

        try {
            if (downloadInfoArray[3] != name) {
                downloadInfoArray[3] = name;
            }
        } catch (Exception e) {

        }

        return downloadInfo;
        }

    // Closes the file browser's window; the save page under it keeps its data.
    public final void finishAction() {
        getActiveWindow().clearPages();
        refresh();
    }

    public final void closeDownloadPage() {
        getActiveWindow().clearPages();
        refresh();

        if (getCurrentWindow() != null) {

            getCurrentWindow().data = null;
            getCurrentWindow().pendingData = null;
        }

        Platform.collectGarbage();
    }

    private final void reloadSettings(boolean restoreDefaults) {

        byte oldScheme = DeviceInfo.colorScheme;

        if (restoreDefaults) {

            HistoryStore.clearStore(HistoryStore.SETTINGS);
            HistoryStore.clearStore(HistoryStore.FLAGS);
            HistoryStore.resetStore(HistoryStore.PANEL, true);

            HistoryStore.flush();
            DeviceInfo.restoreDefaults();

            clearPageImages();
        } else {

            clearPageImages();

            DeviceInfo.reload();

        }

        if (oldScheme != DeviceInfo.colorScheme) {

            applyColorScheme(DeviceInfo.colorScheme, 4);
        }

        updateLayout();

        updateDisplayMode();
        TapDetector.reset();

        DeviceInfo.save();
        BrowserWindow.resetCache();

        getActiveWindow().clearPages();

        showSettings();
    }

    private void clearPageImages()
    {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        cachedHeight = 0;
        cachedWidth = 0;
        pageSizes[0] = 0;
        pageSizes[1] = 0;
    }

    public final void showSettings() {
        BrowserWindow window = new BrowserWindow(this, (byte) 1);
        PageBuffer menu;

        (menu = new PageBuffer(2, 2, this)).addItem(StringTable.get(359), (byte) 46, null);
        menu.addItem(StringTable.get(360), (byte) 52, null);
        // Save (action 100) applies the form; nothing else starts it.
        menu.addItem(StringTable.get(427), (byte) 100, null);
        window.setMenu(menu);

        ImageBundle page;
        (page = ImageBundle.create()).setType(2);
        window.attachPage(page);

        setCurrentWindow(window);
        buildSettingsPage(page);
        refresh();
    }

    private final void showFavorites() {
        String name = "lp_favor";
        ImageBundle page;

        if ((page = findLinkPage(name)) != null) {
            getCurrentWindow().attachPage(page);
            getCurrentWindow().update();
            refresh();
        }
    }

    private final void setDisplayMode(int mode) {
        DeviceInfo.displayMode = displayMode = (byte) mode;
        DeviceInfo.save();

        updateLayout();
        refresh();
    }

    private void setShadeLevel(int level) {
        level = level >= shadeLevels.length || level < 0 ? 0 : level;

        if (DeviceInfo.shadeLevel == level) {
            return;
        }

        DeviceInfo.shadeLevel = (byte) level;
        DeviceInfo.save();

        if (Platform.supportsAlpha()) {
            icons[20] = null;
            icons[16] = null;
        }

        refresh();
    }

    // Tiles a translucent shade over the given area.
    public final void paintBackground(Canvas canvas, int x, int y, int width, int height, boolean viaCanvas) {

        if (DeviceInfo.shadeLevel <= 0 || !Platform.supportsAlpha() || !Platform.supportsAlphaDraw()) {
            return;
        }

        int alpha;

        alpha = shadeLevels[DeviceInfo.shadeLevel];
        if (Platform.supportsAlpha() && Platform.supportsAlphaDraw()) {
            // The 16 by 16 shade tile is built once and kept in icons[20]. setShadeLevel clears
            // that slot so the next paint rebuilds it at the new level.
            if (icons[20] == null) {
                try {
                    Image background = null;
                    Graphics g = null;

                    (g = (background = Image.createImage(16, 16)).getGraphics()).setColor(0x000000);
                    g.fillRect(0, 0, 16, 16);
                    icons[20] = ImageFactory.create(alpha, background);
                } catch (Exception e) {
                }
            }

            canvas.save();

            // With viaCanvas the clip is intersected through the paint context; otherwise the raw
            // clip is replaced. Either way, save and restore bracket the change.
            if (viaCanvas) {
                canvas.clipRect(x, y, width, height);
            } else {
                canvas.graphics.setClip(x, y, width, height);
            }

            int w = icons[20].getWidth();
            int h = icons[20].getHeight();

            for (int tileX = x; tileX < x + width; tileX += w) {
                for (int tileY = y; tileY < y + height; tileY += h) {
                    if (viaCanvas) {
                        // Each tile is placed by its top-left corner.
                        canvas.drawImage(icons[20], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        canvas.graphics.drawImage(icons[20], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            canvas.restore();
        }
    }

    // Switches to the given colour scheme; the flag bits choose which caches and views are refreshed.
    public final int applyColorScheme(int scheme, int refreshFlags)
    {

        int index = DeviceInfo.loadScheme(scheme);

        if (index >= 0) {
            if ((refreshFlags & 1) == 1 && DeviceInfo.colorScheme != index) {

                DeviceInfo.colorScheme = (byte) index;
                DeviceInfo.save();
            }

            ImageBundle.linkStyle = new StringBuffer().append("color:#").append(Integer.toHexString(DeviceInfo.palette[142])).append(";").toString();

            if (FlagUtil.hasFlag(refreshFlags, 2)) {
                clearPageImages();
            }

            if (FlagUtil.hasFlag(refreshFlags, 4)) {

                ImageCache.flush(2, null);
                BrowserWindow.resetCache();
            }

            if (FlagUtil.hasFlag(refreshFlags, 8)) {
                refresh();
            }

            if (FlagUtil.hasFlag(refreshFlags, 16)) {
                DeviceInfo.applyPalette();
                // The theme manager marks the scheme in use.
                DeviceInfo.buildThemeManager();
            }
        }

        return index;
    }

    public final int applyColorSchemeDefault(int scheme) {
        return applyColorScheme(scheme, 31);
    }

    private final void showBookmarkPopup(BrowserWindow win) {
        int x;

        if (!AppFlags.hasBookmarks() || win.hasOverlay()) {
            return;
        }

        if (bookmarkPopup == null)
            createBookmarkPopup();

        x = (contentWidth - TapDetector.stringWidth(uiFont, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;

        win.showMenu(null, x, bottomBarBounds[0] - 5, bookmarkPopup);
        refresh();
    }

    private void createBookmarkPopup() {
        if (bookmarkPopup != null) {
            bookmarkPopup = null;
        }

        bookmarkPopup = new PageBuffer(12, -125, this);
        AppFlags.addBookmarkItems(bookmarkPopup);
    }

    public final void showDownloadMenu(BrowserWindow win, String[] info) {
        showDownloadDialog(win, info, (byte) 0);
    }

    private void showDownloadDialog(BrowserWindow win, String[] downloadInfo, byte kind) {

        try {
            BrowserWindow target = win == null ? getActiveWindow() : win;

            String[] fields = new String[7];

            System.arraycopy(downloadInfo, 0, fields, 0, downloadInfo.length);

            String[] info = ArgumentBuilder.buildInfo(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]);

            // Installable apps go through the download service when it is configured
            if (kind == 0 && (isDownloadableFile(downloadInfo[0]) || isJadMimeType(downloadInfo[5]))
                    && UrlPrefixes.serviceMode == 1 && StringUtil.isNotEmpty(UrlPrefixes.serviceUrls[1])
                    && DeviceInfo.useDownloadService && LoadTask.failureCount < 2) {
                if (info != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);

                    if (!isDownloadableFile(info[0]) && !isJadMimeType(info[5])) {
                        out.writeUTF(StringTable.get(124));
                    } else {
                        out.writeUTF(StringTable.get(123));
                    }

                    out.writeUTF(StringUtil.join("ext:dwbywap:", "||", info[0]));

                    if (Platform.supportsDownloadManager()) {
                        out.writeUTF(StringTable.get(125));
                        out.writeUTF(buildDownloadLink("ext:add_dl/", info));
                    }

                    out.writeUTF(StringTable.get(126));
                    out.writeUTF("ext:back");

                    char[] encoded = CharEncoder.encode(bytes.toByteArray());

                    String clientData = StringUtil.escape(new String(encoded));

                    String name;
                    String fileType;
                    if (StringUtil.isNotEmpty(name = DataSource.extractName(StringUtil.escape(info[3])))
                            && name.indexOf('.') != -1) {
                        fileType = name.substring(name.indexOf('.') + 1);
                    } else {
                        fileType = "";
                    }

                    fileType = fileType == null ? "" : fileType;

                    String[] names = { "ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info" };

                    String[] values = { platformType, versionMinor, buildVersion, clientData, "uc-java", "0", "0", String.valueOf(localeCode), fileType, info[3], info[0], "size:" + info[6] };

                    startLoad(StringResources.buildRequest(StringUtil.join("t:wsr", "|", UrlPrefixes.serviceUrls[1]), 1, 0, "UTF-8", null, 1, 0, names, values, null, null, null),
                            StringResources.buildTarget(win, 3, StringResources.createPage(3)));
                }
            } else {
                ImageBundle page = ImageBundle.create();
                buildDownloadPage(page, info, (byte) 0);
                target.attachPage(page);
            }

            refresh();
        } catch (Exception e) {
        }
    }

    private void buildDownloadPage(ImageBundle page, String[] info, byte mode) {
        short footerFlags = 0;

        String label = null;

        try {
            String name = info[3];

            page.openBody();
            page.openSection();

            page.setTitle(StringTable.get(108));
            page.addText(" ");
            page.setStyle("font-weight:bold;");
            page.addText(StringUtil.concat(StringTable.get(122), ": "));

            page.addText(name);
            page.addBreak();

            if (!isDownloadableFile(info[0]) && !isJadMimeType(info[5])) {

                label = StringTable.get(124);
                footerFlags = 5;
            } else {
                label = StringTable.get(123);
                footerFlags = 3;
            }

            page.addText("  ");

            if ((isDownloadableFile(info[0]) || isJadMimeType(info[5])) && Platform.supportsAppInstall()) {
                page.openLink(StringUtil.join("ext:dwbywap:", "||", info[0]), null);
                page.setStyle(ImageBundle.linkStyle);
                page.addText(StringUtil.concat(label, StringTable.get(135)));
            } else {
                page.openLink(StringUtil.join("ext:dwbywap:", "||", info[0]), null);
                page.setStyle(ImageBundle.linkStyle);
                page.addText(label);
            }
            page.closeLink();

            page.addBreak();
            if (Platform.supportsDownloadManager()) {
                label = StringTable.get(125);

                page.addText("  ");

                if (Platform.supportsAppInstall() && (isDownloadableFile(info[0]) || isJadMimeType(info[5]))) {
                    footerFlags |= 32;
                    page.openLink(buildDownloadLink("ext:add_dl/", info), null);
                    page.setStyle(ImageBundle.linkStyle);
                    page.addText(StringUtil.concat(label, StringTable.get(136)));
                } else {

                    page.openLink(buildDownloadLink("ext:add_dl/", info), null);
                    page.setStyle(ImageBundle.linkStyle);
                    page.addText(label);
                    footerFlags |= 8;
                }

                page.closeLink();
                page.addBreak();
            }

            if (mode == 0) {
                label = StringTable.get(126);

                page.addText("  ");
                page.openLink("ext:back", null);
                page.setStyle(ImageBundle.linkStyle);
                page.addText(label);
                page.closeLink();
            }

            getOptionsPanel();
            UrlPrefixes.appendFooter(page, footerFlags);
            page.closeSection();
            page.complete();
        } catch (Exception e) {
        }
    }

    public static String buildDownloadLink(String prefix, String[] fields) {
        if (fields == null) {
            return null;
        }

        StringBuffer link;

        (link = new StringBuffer((fields.length << 1) + 1)).append(prefix);

        for (int i = 0; i < fields.length; i++) {
            link.append(StringUtil.escape(fields[i])).append(i == fields.length - 1 ? "" : "||");
        }

        return link.toString();
    }

    private static String[] splitAddDlParams(String url) {
        return StringUtil.split(url.substring("ext:add_dl/".length()), "||", true);
    }

    private void handleUcDownload(BrowserWindow win, String url) {
        String[] downloadInfo;
        String params = null;

        if (StringUtil.isEmpty(url)) {
            return;
        }

        try {
            params = url.substring("ext:uc_dw:".length());
        } catch (Exception e) {

        }

        if (StringUtil.isEmpty(params)) {
            return;
        }

        downloadInfo = parseDownloadParams(params);

        if (downloadInfo == null) {
            return;
        }

        showDownloadDialog(win, downloadInfo, (byte)1);
    }

    // Splits a "|" separated download link; the first and fourth fields are swapped into place.
    private static String[] parseDownloadParams(String param) {

        String[] downloadInfo = new String[6];
        String[] buf;
        String temp;

        if (StringUtil.isEmpty((buf = StringUtil.split(param, "|", true))[0])) {
            return null;
        }

        int bufLen = buf.length;

        for (int i = 0; 4 >= bufLen && i < bufLen || 4 < bufLen && i < 4; ++i) {
            downloadInfo[i] = buf[i];
        }

        temp = downloadInfo[3];
        downloadInfo[3] = downloadInfo[1];
        downloadInfo[1] = temp;

        return downloadInfo;
    }

    private void handleUcBatchDownload(BrowserWindow win, String url) {
        String list = null;
        String[] entries;
        Vector fileListVec;
        boolean namesChanged = false;
        String[][] files;

        if (StringUtil.isEmpty(url)) {
            return;
        }

        try {
            list = url.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {

        }

        if (StringUtil.isEmpty(list)) {
            return;
        }

        entries = StringUtil.split(list, "^", true);

        if (entries == null) {
            return;
        }

        fileListVec = new Vector();

        for (int i = 0; i < entries.length; ++i) {
            String[] info;

            if ((info = parseDownloadParams(entries[i])) != null) {
                fileListVec.addElement(info);
            }
        }

        files = new String[fileListVec.size()][];

        for (int i = 0; i < fileListVec.size(); ++i) {
            String fileNameFixed = null;

            files[i] = (String[])fileListVec.elementAt(i);

            if (files[i][2] == null && files[i][3] == null) {
                files[i] = ArgumentBuilder.buildBasicInfo(files[i][0], files[i][1]);
            }

            if (files[i].length > 3 && StringUtil.isNotEmpty(files[i][3])) {
                fileNameFixed = fixFileName(files[i][3]);

                // namesChanged records that any file name was altered, so the save page adds a
                // notice about it.
                if (!fileNameFixed.equals(files[i][3])) {
                    files[i][3] = fileNameFixed;
                    namesChanged = true;
                }
            }
        }

        showBatchSavePage(win, StringTable.get(628), "ext:dwsave", namesChanged, files);
    }

    public static void recordHistory(ImageBundle page, String url) {
        Vector hist = HistoryStore.entries;

        String actualUrl = page != null && page.url != null ? page.url : url;

        if (StringUtil.isEmpty(actualUrl) || actualUrl.startsWith("t:") || ArgumentBuilder.isInternalUrl(actualUrl) || actualUrl.startsWith("http://command/command="))
            return;

        String title = null;
        try {
            title = page.getTitle();
        } catch (Exception e) {
        }

        HistoryEntry entry = new HistoryEntry();
        entry.title = StringUtil.isEmpty(title) ? actualUrl : title;
        entry.url = actualUrl;
        entry.kind = page == null ? 0 : (byte) ((int[]) page.requestInfo[9])[0];

        for (int i = hist.size() - 1; i >= 0; i--) {
            HistoryEntry existing = (HistoryEntry) hist.elementAt(i);
            if (existing != null && existing.url != null && existing.url.equals(entry.url)) {
                hist.removeElementAt(i);
            }
        }

        if (hist.size() < maxHistory) {
            hist.addElement(entry);
        } else {
            hist.removeElementAt(0);
            hist.addElement(entry);
        }
    }

    public final void openExternalLink(String url) {
        if (tryPlatformRequest(url) == 1) {

            if (Platform.needsExitForRequest()) {
                exitApp();
            }
        }
    }

    public final void openLinkOrAlert(String url) {
        int result = tryPlatformRequest(url);
        if (result == 2 || (result == 1 && Platform.isRequestAlertEnabled())) {
            showAlertMessage(StringTable.get(144), null);
        }
    }

    public static void releaseResources() {
        TapDetector.releasePending(TapDetector.cachedScreen, TapDetector.cachedData);
        TapDetector.cachedScreen = null;
        TapDetector.cachedData = null;
    }

    private final int tryPlatformRequest(String url) {
        try {
            url = UrlUtil.prepare(url);
            if (webClient.platformRequest(url)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Throwable e) {
            return 2;
        }
    }

    private void showAlertMessage(String text, Displayable next) {
        TapDetector.showMessage(display, text, next);
    }

    public final void showNotice(String text) {
        showAlertMessage(text, null);
    }

    public final void showNoticeIfIdle(String text) {
        if (toastState == 0) {
            showAlertMessage(text, null);
        }
    }

    public final void showDoneNotice() {
        showAlertMessage(StringTable.get(94), null);
    }

    public final void showFailedNotice() {
        showAlertMessage(StringTable.get(96), null);
    }

    private void shareBySms() {
        if (AppState.getInstance().isActive()) {
            showSmsPage(null, AppState.getInstance().getSelectedText(), null);
        } else {
            String url = getActiveWindow().getCurrentPage().url;
            StringBuffer buf = new StringBuffer();
            if (StringUtil.isEmpty(url))
                url = "http://wap.portal.example";
            buf.append(url).append(" ").append("(Pocket Surfer)");
            showSmsPage(null, buf.toString(), null);
        }
    }

    public final void goStartPage() {
        BrowserWindow win = getActiveWindow();
        if (win != null && win.isLoading()) {
            win.stop();
        }
        if (themeChanged == 1) {
            handleNaviLink();
            themeChanged = 0;
        }
        loadUrl("ext:startpage", 0);
    }

    /**
     * Returns true without any clean-up when isShort reports false for the size. Otherwise the
     * result of freeMemory decides.
     */
    public final boolean ensureFreeMemory(int bytes) {
        boolean handled = true;
        if (Platform.getInstance().isShort(bytes))
            handled = freeMemory(bytes);
        return handled;
    }

    // Runs up to four clean-up stages, stopping as soon as one succeeds or the check passes.
    private boolean freeMemory(int bytes) {
        boolean handled = false;
        long now = System.currentTimeMillis();
        if (memoryBackoff && now - memoryBackoffStart < 8000L)
            return false;
        memoryBackoff = false;
        for (int attempt = 0; attempt <= 3; attempt++) {
            switch (attempt) {
                case 0: {
                    ImageBundle page = null;
                    try {
                        page = getCurrentWindow().getCurrentPage();
                    } catch (Exception e) {
                    }
                    ImageCache.flush(1, page);
                    ImageCache.flush(2, null);
                    LoadTask.reset();
                    Platform.collectGarbage();
                    break;
                }
                case 1: {
                    boolean found = false;
                    int size = items.size();
                    int[][] order = new int[2][size];
                    for (int i = 0; i < size; i++) {
                        BrowserWindow win = (BrowserWindow) items.elementAt(i);
                        order[0][i] = i;
                        order[1][i] = win.history.size();
                    }
                    int[] sorted = TapDetector.sortColumns(order)[0];

                    for (int i = 0; i < sorted.length; i++) {
                        BrowserWindow win = (BrowserWindow) items.elementAt(sorted[i]);
                        if (win != null && (found = win.release(bytes, attempt)))
                            break;
                    }
                    handled = found;

                    break;
                }
                case 2:
                    clearPageImages();
                    ImageBundle.cache.clear();
                    Platform.collectGarbage();
                    break;
                default:
                    break;
            }
            if (handled || (handled = !Platform.getInstance().isShort(bytes)))
                return handled;
        }

        memoryBackoff = true;
        memoryBackoffStart = System.currentTimeMillis();
        return handled;
    }

    public final boolean checkBackKey() {
        return ensureFreeMemory(131072);
    }

    public final int mapKeyCode(int keyCode) {
        boolean canHandleKeyLocked = !DialogManager.getInstance(this).isShowing() && !Audio.getInstance().isBusy();
        boolean remap;

        if (canHandleKeyLocked) {
            if (KeyRemapper.isEnabled()) {
                if (!KeyMapping.isMapped(keyCode)) {
                    remap = false;
                } else if (BrowserScreen.this.getActiveWindow().getMenu() != null && BrowserScreen.this.getActiveWindow().getMenu().state == 1 || BrowserScreen.this.getActiveWindow().popup != null && BrowserScreen.this.getActiveWindow().popup.state == 1) {
                    remap = false;
                } else {
                    remap = true;
                }
            } else {
                remap = true;
            }
        } else {
            remap = false;
        }
        if (remap) {
            return KeyRemapper.remap(keyCode);
        }
        if (!DialogManager.getInstance(this).isShowing()) {
            if (Platform.isSoftKeySwapped()) {
                switch (keyCode) {
                    case 112:
                        return -7;
                    case 113:
                        return -6;
                }
            }
        }
        return keyCode;
    }

    private void processKey(int keyCode, int[] flagsOut) {
        BrowserWindow window = getActiveWindow();
        if (window.popup != null && window.popup.state == 1) {
            return;
        }
        if (items.size() < 2 || DialogManager.getInstance(this).isShowing()) {
            return;
        }
        switch (tabBarState) {
            case 0:
                switch (keyCode) {
                    case -2031:
                    case 1:
                        if (FlagUtil.hasFlag(flagsOut[0], 2)) {
                            flagsOut[0] |= 4;
                            flagsOut[0] &= ~2;
                            setTabBarState((byte) 8, false);
                            setStatus(4);
                        } else {
                            flagsOut[0] |= 1;
                        }
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -8:
                        break;
                    case -2035:
                    case -2003:
                    case 8:
                        showWindowMenu();
                        flagsOut[0] |= 4;
                        setStatus(318);
                        break;
                    case -2034:
                    case -2010:
                    case 5:
                        selectNextPage();
                        flagsOut[0] |= 4;
                        repaintFlags |= 0x13e;
                        break;
                    case -2033:
                    case 2:
                        selectPreviousPage();
                        flagsOut[0] |= 4;
                        setStatus(318);
                        break;
                    case -2032:
                    case 6:
                        flagsOut[0] |= 2;
                        setTabBarState((byte) 16, false);
                        setStatus(4);
                        break;
                    case -2031:
                    case 1:
                        flagsOut[0] |= 4;
                        if (repaintFlags != 0) {
                            setStatus(4);
                        }
                        break;
                    default:
                        flagsOut[0] |= 4;
                        setTabBarState((byte) 0, false);
                        setStatus(4);
                }
                break;
            case 4:
                if (keyCode != -2010 && keyCode != -2036 && keyCode != -2009 && keyCode != -2011 && keyCode != -2023 && keyCode != -8) {
                    setTabBarState((byte) 0, false);
                    setStatus(4);
                }
                break;
            case 8:
                if (keyCode == 1 || keyCode == -2031) {
                    if (repaintFlags != 0) {
                        setStatus(4);
                    }
                    flagsOut[0] |= 4;
                    tabBarOffset = -100;
                }
                break;
        }
        updateState();
    }

    public final void closeTabBar() {
        if (items.size() < 2 || DialogManager.getInstance(this).isShowing())
            return;
        if (tabBarState == 2) {
            setTabBarState((byte) 16, true);
        } else if (tabBarState == 4) {
            setTabBarState((byte) 0, true);
        }
    }

    /**
     * Modes 1 and 2 have no sliding animation. State 8 jumps straight to 2 and state 16 straight
     * to 0, with tabBarOffset 0. In other modes, 8 and 16 are transient states that paintTabs
     * steps until they settle.
     */
    public final void setTabBarState(byte state, boolean repaint) {
        if (items.size() < 2 || DialogManager.getInstance(this).isShowing()) {
            return;
        }
        int noSlide = displayMode != 2 && displayMode != 1 ? 0 : 1;
        switch (state) {
            case 0:
                tabBarOffset = (noSlide != 0) ? 0 : (tabBarBounds[1] - tabBarBounds[0] - 7);
                tabBarState = 0;
                break;
            case 4:
                tabBarOffset = (noSlide != 0) ? 0 : 1;
                tabBarState = 4;
                break;
            case 8:
                if (tabBarState == 0) {
                    tabBarState = (noSlide != 0) ? (byte) 2 : (byte) 8;
                    tabBarOffset = (noSlide != 0) ? 0 : (tabBarBounds[1] - tabBarBounds[0] - 5);
                }
                break;
            case 2:
                if (tabBarState == 8) {
                    tabBarOffset = (noSlide != 0) ? 0 : 1;
                    tabBarState = 2;
                }
                break;
            case 16:
                tabBarState = (noSlide != 0) ? (byte) 0 : (byte) 16;
                break;
        }
        if (repaint)
            refresh();
    }

    private void paintTabs(Canvas canvas) {
        int count;
        if ((count = items.size()) < 2)
            return;

        int lineY = BrowserScreen.tabHeight;
        int total = items.size();

        int tabWidth = count == 2 ? (BrowserScreen.screenWidth - 4) / 2 : 10 * (BrowserScreen.screenWidth - 4) / (count * 10 + 3);

        int lastWidth = BrowserScreen.screenWidth - 4 - tabWidth * (count - 1);
        int x = 2;
        int y = tabBarOffset + 2;
        int width = screenWidth;
        int height = tabBarBounds[1] - tabBarBounds[0];

        String label = null;

        canvas.setOrigin(0, 0);

        int[] palette;
        int paletteIndex;
        if (tabBarState != 4) {
            palette = DeviceInfo.palette;
            paletteIndex = 79;
        } else {
            palette = DeviceInfo.palette;
            paletteIndex = 93;
        }
        int[] normalPalette = DeviceInfo.palette;
        int[] loadingPalette = DeviceInfo.palette;

        canvas.begin();
        canvas.save();

        canvas.graphics.setColor(DeviceInfo.palette[131]);
        if (displayMode == 2 || displayMode == 1) {
            canvas.graphics.setClip(0, 0, width, height);
            canvas.graphics.fillRect(0, 0, width, height);
        }

        canvas.graphics.setClip(0, 0, width, height);

        boolean dragging = tabBarState != 0 && displayMode != 2 && displayMode != 1;

        for (int i = 0; i < total; i++) {
            canvas.save();
            boolean isSelected = i == selectedIndex;

            {
                BrowserWindow win;
                ImageBundle page;
                label = null;
                if ((win = (BrowserWindow) items.elementAt(i)) != null && (page = win.getCurrentPage()) != null)
                    label = page.getTitle();
            }

            String displayLabel;
            {
                String text;
                if (tabWidth <= TapDetector.charWidth(uiFont) + TapDetector.stringWidth(uiFont, "...") + 4)
                    text = String.valueOf(i + 1);
                else if (StringUtil.isEmpty(label))
                    text = StringTable.get(179);
                else
                    text = label;
                displayLabel = text;
            }

            int step = (isSelected ? lastWidth : tabWidth);
            boolean loading = ((BrowserWindow) items.elementAt(i)).isLoading();
            if (isSelected) {
                paintTab(canvas, x, tabBarState == 0 ? y : y - 1, displayLabel, lastWidth, lineY, palette, dragging, isSelected, paletteIndex);
            } else {
                if (loading) {
                    paintTab(canvas, x, y, displayLabel, tabWidth, lineY, loadingPalette, dragging, isSelected, 119);
                } else {
                    paintTab(canvas, x, y, displayLabel, tabWidth, lineY, normalPalette, dragging, isSelected, 107);
                }
            }
            x += step;
            canvas.restore();
        }

        canvas.graphics.setColor(palette[paletteIndex + 13]);
        canvas.graphics.drawLine(0, lineY - 3, BrowserScreen.screenWidth, lineY - 3);

        if (tabBarState == 8) {
            tabBarOffset -= height / 3;
            if (tabBarOffset <= -2) {
                setTabBarState((byte) 2, false);
            }
            setStatus(4);
        }
        if (tabBarState == 16) {
            tabBarOffset += height / 3;
            if (tabBarOffset >= height - 4) {
                setTabBarState((byte) 0, false);
            }
            setStatus(4);
        }
        if (displayMode == 2 || displayMode == 1) {
            WebClient.screen.flushArea(canvas, 0, 0, width, height, false);
        }
        canvas.end();
        canvas.restore();
    }

    private static void paintTab(Canvas g, int x, int y, String label, int tabWidth, int edge, int[] paletteRef, boolean dragged, boolean isCurrent, int offset) {
        g.setColor(paletteRef[offset + 10]);
        g.drawFrame(x, y, tabWidth - 1, edge - 2, 0, false);
        g.drawPattern(paletteRef, x + 1, y + 1, tabWidth - 3, edge - 5, false, offset, 8);

        int labelY = y + edge - 7;
        if (isCurrent)
            labelY++;

        g.graphics.setColor(paletteRef[offset + 8]);
        g.graphics.drawLine(x + 1, labelY - 1, x + 1 + tabWidth - 4, labelY - 1);
        g.graphics.setColor(paletteRef[offset + 9]);
        g.graphics.drawLine(x + 1, labelY, x + 1 + tabWidth - 4, labelY);

        if (dragged) {
            g.save();
            g.graphics.setClip(x + 1, 0, tabWidth - 3, tabBarBounds[1] - tabBarBounds[0]);
            g.graphics.setColor(paletteRef[offset + 11]);
            g.graphics.setFont(TapDetector.getFont(uiFont));

            g.drawText(label, x + 2, y - 2, tabWidth - 4, edge - 1, 2, 2, "...", false, 1);
            g.restore();
        }
    }

    public final void openPage(String url, boolean disableSpecial) {
        TapDetector.showPrompt(display, url, this, disableSpecial ? 2 : 1);
    }

    public final void showToast(String text) {
        if (text == null)
            return;
        if (toastLines != null)
            toastLines = null;
        toastBounds[1] = 0;
        toastBounds[2] = TapDetector.stringWidth(textFont, text) + 5;
        int maxWidth = screenWidth - 30;
        if (toastBounds[2] > maxWidth)
            toastBounds[2] = maxWidth;
        toastLines = TapDetector.wrapText(text, toastBounds[2] - 4, null, textFont);
        toastBounds[0] = screenWidth - toastBounds[2] - 15;
        if (toastBounds[0] < 15)
            toastBounds[0] = 15;
        toastBounds[3] = TapDetector.fontHeight(textFont) * toastLines.length + 4;
        toastY = -(toastBounds[3] / 2);

        cancelToastTimer();
        if (toastState != 0) {
            toastState = 0;
            refresh();
        }
        toastState = toastPending;
        if (toastTimer == null)
            toastTimer = new Timer();
        refresh();
    }

    public final void hideToast() {
        if (toastTimer != null) {
            toastTimer.cancel();
            toastTimer = null;
            toastState = toastHidden;
            toastY = -(toastBounds[3] / 2);
            refresh();
        }
    }

    private void paintToast(Canvas g) {
        if (BrowserScreen.toastState == 0)
            return;

        byte state = BrowserScreen.toastState;
        try {
            int x = toastBounds[0];
            int y = toastY;
            if (state == toastShown) {
                y = 0;
            }

            g.begin();
            g.save();
            int[] palette = DeviceInfo.palette;
            g.graphics.setClip(toastBounds[0], toastBounds[1], toastBounds[2], toastBounds[3] + 5);
            int startY = y;
            g.drawPattern(palette, x, y, toastBounds[2], toastBounds[3], false, 190, 3);

            g.setColor(palette[194]);
            g.graphics.drawLine(x + 1, y + toastBounds[3], x + toastBounds[2] - 2, y + toastBounds[3]);

            g.graphics.setColor(palette[195]);
            g.setFont(textFont);
            int lineHeight = TapDetector.fontHeight(textFont);
            if (toastLines.length > 1) {
                for (int i = 0; i < toastLines.length; i++) {
                    g.drawLabel(new String(toastLines[i]), x + 2, y, toastBounds[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    y += lineHeight + 2;
                }
            } else {
                g.drawLabel(new String(toastLines[0]), x + 2, y, toastBounds[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }
            WebClient.screen.flushArea(g, x, startY, toastBounds[2], toastBounds[3] + 1, false);
            g.end();
            g.restore();

        } catch (Exception e) {

        } finally {
            if (state != toastShown)
                setStatus(318);
            if (state == toastPending) {
                this.toastY = 0;
                BrowserScreen.toastState = toastShown;
            }
            if (state == toastHidden) {
                BrowserScreen.toastState = 0;
                cancelToastTimer();
                toastLines = null;
            }
            // Every paint in the shown state schedules a TaskThread after 4000 ms, as long as the
            // timer has not been cancelled.
            if (state == toastShown && toastTimer != null) {
                toastTimer.schedule(new TaskThread(1, this), 4000L);
            }
        }
    }

    public final void dismissToast() {
        toastState = toastHidden;
        toastY = -(toastBounds[3] / 2);
        refresh();
    }

    private void cancelToastTimer() {
        if (toastTimer != null) {
            toastTimer.cancel();
            toastTimer = null;
            refresh();
        }
    }

    public final UrlPrefixes getOptionsPanel() {
        if (optionsPanel == null) {
            optionsPanel = new UrlPrefixes(this);
        }
        return optionsPanel;
    }

    public final Hashtable getSessionData() {
        return getOptionsPanel().data;
    }

    public static final BrowserScreen getInstance() {
        return WebClient.screen;
    }

    public final Image getIconShade() {
        if (Platform.supportsAlpha() && Platform.supportsAlphaDraw()) {
            if (icons[19] == null) {
                Image img = Image.createImage(16, 16);
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                icons[19] = ImageFactory.create(140, img);
            }
            return icons[19];
        }
        return null;
    }

    public final boolean isBusy() {
        return DialogManager.getInstance(this).isShowing();
    }

    public final DialogManager getDialogManager() {
        return DialogManager.getInstance(this);
    }

    public final LayerRenderer getLayerRenderer() {
        return findHighlighter;
    }

    public final void clearLayerRenderer() {
        findHighlighter = null;
    }

    public final void addPending(int[] arr) {
        pendingArrays.addElement(arr);
    }

    public final void clearPending() {
        pendingArrays.removeAllElements();
    }

    public final Vector getPending() {
        return pendingArrays;
    }

    public final boolean checkCancelKey() {
        return ensureFreeMemory(131072);
    }

    // Allocates ever larger arrays until an allocation fails.
    private void reclaimHeap() {
        int size = 0;
        boolean ok;
        do {
            ok = false;
            size += 10240;
            try {
                int[] test = new int[size];
                ok = true;
            } catch (OutOfMemoryError e) {
            }
        } while (ok == true);
        AppScreen.log("Heap cleared!");
    }


    /**
     * Builds the download confirmation page as a child of win and shows it.
     */
    private void showBatchSavePage(BrowserWindow win, String title, String url, boolean namesChanged, Object data) {
        try {
            BrowserWindow child = new BrowserWindow(this);
            ImageBundle page;
            (page = ImageBundle.create()).editable = true;
            page.setType(7);
            child.attachPage(page);
            try {
                // A window that refuses the child is ignored and the page is still built.
                win.setChild(child);
            } catch (Exception e) {
            }
            page.setTitle(title);
            page.setUrl(url);
            if (data instanceof String[][]) {
                win.data = data;
                page.openBody();
                page.openSection();
                int rowHeight = TapDetector.fontHeight(uiFont) + 4;
                int formId = page.addForm(TapDetector.toBytes(url), 1, 0, null, null);
                page.addText(StringTable.get(631));
                byte[] folderKey = TapDetector.toBytes("dwurl");
                String folder;
                byte[] folderName = TapDetector.toBytes("/".equals(folder = PageLoader.saveDirectory) ? StringTable.get(632) : folder);
                page.addPathField(formId, folderKey, folderKey, folderName, folderName, null, -1, contentWidth, rowHeight, 2, 0);
                page.addBreak();
                page.addText(StringUtil.concat(StringTable.get(52), ":"));
                page.addBreak();
                // one hidden field per file of the download
                for (int index = 0; index < ((String[][]) data).length; index++) {
                    String fileName = StringUtil.concat("file", new StringBuffer().append("").append(index).toString());
                    page.addHiddenField(formId, fileName, fileName, fileName);
                    page.addText(((String[][]) data)[index][3]);
                    page.addBreak();
                }
                page.addSubmitButton(formId, "down", title, uiFont);
                String style = "color:#f00;";
                page.setStyle(style);
                page.addBreak();
                page.addBreak();
                page.addBreak();
                page.addText(StringUtil.concat("  ", StringTable.get(653)));
                page.addBreak();
                // The extra notice is shown only when the caller sets namesChanged.
                if (namesChanged) {
                    page.setStyle(style);
                    page.addText(StringUtil.concat(StringTable.get(640), StringTable.get(641)));
                    page.addBreak();
                }
                page.setStyle(style);
                page.addText(StringTable.get(657));
                page.addBreak();
                page.closeSection();
                page.complete();
            }
            child.setCommands(null, cmdSaveBack);
            refresh();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void handleDownloadAction(BrowserWindow win, String[] args, byte kind) {
        switch (kind) {
            case 0:
                String[] requestArgs = args;
                try {
                    if (requestArgs[2] == null && requestArgs[3] == null) {
                        requestArgs = ArgumentBuilder.buildBasicInfo(requestArgs[0], requestArgs[1]);
                    }
                } catch (Exception e) {
                }
                win.data = requestArgs;
                byte[] title = TapDetector.toBytes(StringTable.get(628));
                boolean changed = false;
                String name;
                if (win.data != null && win.data instanceof String[]) {
                    String[] info;
                    if ((info = (String[]) win.data).length > 3 && info[3] != null && info[3].length() > 0) {
                        if (!(name = fixFileName(info[3])).equals(info[3])) {
                            changed = true;
                        }
                    } else {
                        name = StringTable.get(630);
                    }
                } else {
                    name = StringTable.get(630);
                }
                buildSavePage(win, title, TapDetector.toBytes(name), "ext:dwsave", changed);
                break;
            case 1:
                openExternalLink(args[0]);
            default:
                break;
        }
    }

    private final void saveLinkOrImage() {
        BrowserWindow win;
        if ((win = getActiveWindow()) == null) {
            return;
        }
        ImageBundle page;
        if ((page = win.getCurrentPage()) == null) {
            return;
        }
        int index;
        if ((index = page.focusIndex) == -1 || page.url == null || ArgumentBuilder.isInternalUrl(page.url)) {
            return;
        }
        byte[] header;
        if (!ImageBundle.isImageType((header = ImageBundle.getElementRecord(page.elements, index))[0]) && header[0] != 14) {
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
        if (ImageBundle.isImageType((firstField = (byte[]) ((Object[]) page.getElementParts(page.elements, page.focusIndex).elementAt(0))[0])[0])) {
            if ((url = page.getImageUrl()) == null || url.length() <= 4) {
                url = page.getLinkUrl();
            }
            if (url != null) {
                keys.addElement("img_url");
                values.addElement(url);
            }
        } else if (url != null) {
            if (ArgumentBuilder.isInternalUrl(url)) {
                keys.removeAllElements();
                values.removeAllElements();
                return;
            }
            keys.addElement("link_url");
            values.addElement(url);
        }
        if (page.isWapDirect()) {
            keys.addElement("wap_direct");
            values.addElement("");
            CacheManager.getInstance();
            String cookie = CacheManager.getCookie(url);
            if (ImageBundle.isImageType(firstField[0])) {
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
        String[] keyArr = new String[keys.size()];
        String[] valArr = new String[values.size()];
        keys.copyInto(keyArr);
        values.copyInto(valArr);
        startLoad(StringResources.buildParams(keyArr, valArr), StringResources.buildTarget(win, 0, StringResources.createPage(0)));
    }

    private final void openNetdiskLink(String text, BrowserWindow win) {
        String[] parts = StringUtil.split(text.substring(text.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|", true);
        CacheManager.getInstance();
        String cookie = CacheManager.getCookie(parts[0]);
        startLoad(StringResources.buildParams(new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"}, new String[]{"", "uclx", parts[0], parts[3], cookie}), StringResources.buildTarget(win, 0, StringResources.createPage(0)));
    }

    private final void downloadSelectedLink() {
        BrowserWindow win;
        if ((win = getActiveWindow()) == null) {
            return;
        }
        ImageBundle page;
        if ((page = win.getCurrentPage()) == null) {
            return;
        }
        byte[] header;
        if (!ImageBundle.isImageType((header = ImageBundle.getElementRecord(page.elements, page.focusIndex))[0]) && header[0] != 14) {
            return;
        }
        String link;
        if (ImageBundle.isImageType(((byte[]) ((Object[]) page.getElementParts(page.elements, page.focusIndex).elementAt(0))[0])[0])) {
            if ((link = page.getImageUrl()) == null || link.length() <= 4) {
                link = page.getLinkUrl();
            }
        } else {
            link = page.getLinkUrl();
        }
        if (ArgumentBuilder.isInternalUrl(link)) {
            return;
        }
        // Direct pages skip the server and go through showDownloadDialog with kind 1 and a six-slot
        // argument array.
        if (page.isWapDirect()) {
            showDownloadDialog(win, new String[]{link, page.url, null, null, null, null}, (byte) 1);
            return;
        }
        String referrer = page.url;
        if (link != null) {
            Object[] params = StringResources.buildParams(new String[]{"command", "url", "ref"}, new String[]{"download", link, referrer == null ? "" : referrer});
            ImageBundle dlPage = StringResources.createPage(0);
            startLoad(params, StringResources.buildTarget(getActiveWindow(), 0, dlPage));
        }
    }

    private void onLoadStatus(int status) {
        if (status == 2) {
            showAlertMessage(StringTable.get(642), this);
        } else {
            if (mode != 0) {
                mode = (byte) status;
                PageLoader.state = 1;
                PageLoader.current.update();
            }
            if (status == 0) {
                loadUrl("ext:lp:lp_dw_manager", 0);
            }
            refresh();
        }
    }

    private final void showFileManager() {
        showFileBrowser(0, 0);
    }

    // "Choose a file": the saved pages (storage 1); the chosen one opens.
    private void showPageList() {
        showFileBrowser(0, 1);
    }

    private void showFileBrowser(int mode, int storage) {
        BrowserWindow win = new BrowserWindow(this, (byte) 7);
        setCurrentWindow(win);
        ImageBundle page = ImageBundle.create();
        FileBrowser browser;
        (browser = new FileBrowser(this, win, mode, storage)).refresh(page);
        win.setPanel(browser);
    }

    private void toggleImages() {
        DeviceInfo.imageLevel = DeviceInfo.imageLevel == 0 ? DeviceInfo.lastImageLevel : (byte) 0;
        DeviceInfo.save();
        // The label table has five entries, so lastImageLevel must stay between 0 and 4.
        showAlertMessage(StringTable.get((new int[]{174, 175, 176, 177, 178})[DeviceInfo.imageLevel == 0 ? 0 : DeviceInfo.lastImageLevel]), null);
    }

    private void resetAndUpdate() {
        TapDetector.reset();
        updateDisplayMode();
        updateLayout();
    }

    private void exitApp() {
        exiting = true;
        try {
            shutdownAll(true);
        } catch (Exception e) {
        } finally {
            webClient.notifyDestroyed();
        }
    }

    public final void finish() {
        if (!exiting) {
            SessionStore.save();
            shutdownAll(false);
        }
    }

    private static void shutdownAll(boolean flag) {
        setCoreRunning(flag);
        HistoryStore.save();
        HistoryStore.close();
        ScreenManager.getInstance().save();
        CacheManager.getInstance().flush();
        TaskQueue.shutdown();
    }

    public static void setCoreRunning(boolean running) {
        if (PageLoader.current != null) {
            PageLoader.release(PageLoader.session, running);
        }
    }

    public final void buildStartPage(ImageBundle page) {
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
            String style = ImageBundle.linkStyle;
            page.openLink("ext:lp:lp_history", null);
            page.setStyle(style);
            page.addText(StringTable.get(396));
            page.closeLink();
            page.addBreak();
            page.openLink("ext:lp:lp_help", null);
            page.setStyle(style);
            page.addText(StringTable.get(7));
            page.closeLink();
            page.complete();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Opens a full-width message page; finishPage closes the table it starts.
    private static ImageBundle createMsgPage() {
        ImageBundle page = ImageBundle.create();
        page.styleFlags |= 1;
        page.styleFlags |= 2;
        page.styleFlags |= 4;
        page.setMode(7);
        page.setWidth(screenWidth);
        page.setViewport(screenWidth, 0);
        page.setUrl("ext:msg");
        page.setBackgroundColor(DeviceInfo.palette[149]);
        page.openBody();
        page.openTable();
        page.openRow();
        page.setStyle("width:100%;padding:5px 8px");
        page.openCell();
        return page;
    }

    private static void finishPage(ImageBundle page) {
        page.closeElement();
        // The filler cell makes the message page reach messagePageHeight, measured from bottomY;
        // both statics must be current before this runs.
        int height = messagePageHeight - bottomY;
        // scale the filler height by the page zoom (256 = 100%)
        if (page.zoom > 256) {
            height = (height << 8) / page.zoom - 5;
        } else {
            height -= 5;
        }
        page.setStyle(new StringBuffer().append("height: ").append(height).append("px").toString());
        page.openCell();
        page.closeElement();
        page.closeElement();
        page.closeElement();
        page.complete();
    }

    public static ImageBundle buildListPage(String[] lines, String title) {
        ImageBundle page;
        (page = createMsgPage()).setTitle(title == null ? StringTable.get(77) : title);
        String style = new StringBuffer().append("color:#").append(Integer.toHexString(DeviceInfo.palette[150])).toString();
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

    private static void appendLinkRow(ImageBundle page, String text, String target, int color) {
        String space = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(text == null ? space : text);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(target);
        page.openLink(new StringBuffer().append("ext:cp:").append(target).toString(), null);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(StringTable.get(375));
        page.closeLink();
        page.addBreak();
    }

    private static void appendTextRow(ImageBundle page, String text, String target, int color) {
        String space = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(text == null ? space : text);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(target == null ? space : target);
        page.addBreak();
    }

    private final void showSmsPage(String number, String text, String url) {
        try {
            BrowserWindow win = getActiveWindow();
            ImageBundle page;
            (page = ImageBundle.create()).setUrl("ext:sms");
            page.openBody();
            page.openSection();
            page.setTitle(StringTable.get(76));
            int formId = page.addForm(TapDetector.toBytes("ext:sms"), 0, 0, null, null);
            page.addText(StringTable.get(71));
            page.addBreak();
            page.addEditField(formId, "ext:num", null, number, null, uiFont, 1, 25, -1, 1, 4, false);
            page.addText(StringTable.get(72));
            page.addBreak();
            page.addEditField(formId, "txt", null, text, null, uiFont, 4, 1024, -1, 2, 1, false);
            if (StringUtil.isNotEmpty(url)) {
                page.addHiddenValue(TapDetector.toBytes("url"), null, TapDetector.toBytes(url), formId);
            }
            page.addSubmitButton(formId, "send", StringTable.get(73), uiFont);
            page.addBreak();
            page.addText(StringTable.get(77));
            page.addBreak();
            page.addText(StringTable.get(145));
            page.closeSection();
            page.complete();
            win.attachPage(page);
            win.setCommands(cmdOptions, null);
            refresh();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void buildSettingsPage(ImageBundle page) {
        try {
            page.clear();
            int rowH = TapDetector.fontHeight(page.defaultSize);
            rowH += 4;
            int width = page.width - 6;
            page.openBody();
            page.openSection();
            page.setTitle(StringTable.get(283));
            int bgColor = DeviceInfo.palette[3];
            new StringBuffer().append("background-color:#").append(Integer.toHexString(bgColor)).append(";");
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, StringTable.get(361), 1);
            page.openLink("ext:manager_theme", null);
            page.addText(StringTable.get(553));
            page.closeLink();
            page.addBreak();
            page.addText(StringTable.get(404));
            page.addBreak();
            byte[] key33 = TapDetector.toBytes("33");
            page.openSelect(0, key33, key33, width, rowH, false, false, false);
            String[] colorLabels = {StringTable.get(405), StringTable.get(406)};
            for (int j = 0; j < 2; j++) {
                page.addOption(0, TapDetector.toBytes(colorLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.colorScheme == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.addText(StringTable.get(260));
            page.addBreak();
            byte[] key1 = TapDetector.toBytes("1");
            page.openSelect(0, key1, key1, width, rowH, false, false, false);
            String[] modeLabels = {StringTable.get(261), StringTable.get(262), StringTable.get(263)};
            for (int j = 0; j < 3; j++) {
                page.addOption(0, TapDetector.toBytes(modeLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.layoutMode == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.addText(StringTable.get(274));
            page.addBreak();
            byte[] key2 = TapDetector.toBytes("2");
            page.openSelect(0, key2, key2, width, rowH, false, false, false);
            String[] sizeLabels = {StringTable.get(293), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
            for (int j = 0; j < 8; j++) {
                page.addOption(0, TapDetector.toBytes(sizeLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.pageSizeLimit == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.addText(StringTable.get(264));
            page.addBreak();
            byte[] key3 = TapDetector.toBytes("3");
            page.openSelect(0, key3, key3, width, rowH, false, false, false);
            String[] imageLabels = {StringTable.get(265), StringTable.get(266), StringTable.get(267), StringTable.get(268), StringTable.get(269)};
            for (int j = 0; j < 5; j++) {
                page.addOption(0, TapDetector.toBytes(imageLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.imageLevel == j);
            }
            page.closeSelect(0);
            page.addBreak();
            byte[] key6 = TapDetector.toBytes("6");
            page.addCheckbox(0, key6, key6, key6, 18, 18, DeviceInfo.fullScreen, false, false, false);
            page.addText(StringTable.get(282));
            page.addBreak();
            byte[] key7 = TapDetector.toBytes("7");
            page.addCheckbox(0, key7, key7, key7, 18, 18, DeviceInfo.rotation == 1, false, false, false);
            page.addText(StringTable.get(300));
            page.addBreak();
            if (ScreenManager.getInstance().isAvailable()) {
                page.addText(StringTable.get(313));
                page.addBreak();
                byte[] key10 = TapDetector.toBytes("10");
                page.openSelect(0, key10, key10, width, rowH, false, false, false);
                String[] historyLabels = {StringTable.get(314), StringTable.get(315)};
                // The values here are 1 and 2, not 0 and 1, matching historyMode.
                for (int j = 0; j <= 1; j++) {
                    page.addOption(0, TapDetector.toBytes(historyLabels[j]), String.valueOf(j + 1).getBytes(), null, DeviceInfo.historyMode == j + 1);
                }
                page.closeSelect(0);
                page.addBreak();
            }
            page.addText(StringTable.get(556));
            page.addBreak();
            byte[] key34 = TapDetector.toBytes("34");
            page.openSelect(0, key34, key34, width, rowH, false, false, false);
            String[] keyboardLabels = {StringTable.get(558), StringTable.get(557)};
            for (int j = 0; j < 2; j++) {
                page.addOption(0, TapDetector.toBytes(keyboardLabels[j]), String.valueOf(j).getBytes(), null, AppFlags.getKeyboardType() == j);
            }
            page.closeSelect(0);
            page.addBreak();
            page.closeSection();
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, StringTable.get(362), 1);
            page.addText(StringTable.get(289));
            page.addBreak();
            byte[] key14 = TapDetector.toBytes("14");
            page.openSelect(0, key14, key14, width, rowH, false, false, false);
            String[] uaLabels = {"", "Mobile", "Desktop", "Handler UA"};
            for (int j = 1; j < uaLabels.length; j++) {
                page.addOption(0, TapDetector.toBytes(uaLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.userAgentMode == j);
            }
            page.closeSelect(0);
            page.addBreak();
            byte[] key15 = TapDetector.toBytes("15");
            page.addCheckbox(0, key15, key15, key15, 18, 18, DeviceInfo.sendUaHeader != 0, false, false, false);
            page.addText(StringTable.get(297));
            page.addBreak();
            byte[] key16 = TapDetector.toBytes("16");
            page.addTextField(0, key16, key16, TapDetector.toBytes(StringUtil.isEmpty(DeviceInfo.customUserAgent) ? StringTable.get(318) : DeviceInfo.customUserAgent), null, width, rowH, 64, 1, 1, 0);
            page.addText(StringTable.get(319));
            page.addBreak();
            page.setStyle("color:#F00;");
            page.addText(StringTable.get(320));
            page.addBreak();
            page.addText(StringTable.get(321));
            page.addBreak();
            byte[] key17 = TapDetector.toBytes("17");
            page.addTextField(0, key17, key17, TapDetector.toBytes(StringUtil.isEmpty(DeviceInfo.customHeaders) ? StringTable.get(322) : DeviceInfo.customHeaders), null, width, rowH * 3, 1024, 2, 1, 0);
            page.addText(StringTable.get(323));
            page.addBreak();
            page.setStyle("color:#F00;");
            page.addText(StringTable.get(324));
            page.addBreak();
            if (Platform.supportsLargeBlocks()) {
                page.addText(StringTable.get(275));
                page.addBreak();
                byte[] key18 = TapDetector.toBytes("18");
                page.openSelect(0, key18, key18, width, rowH, false, false, false);
                String[] blockLabels = {"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};
                // out-of-range stored values fall back to the second entry
                byte selected = DeviceInfo.blockSize % blockLabels.length == DeviceInfo.blockSize ? DeviceInfo.blockSize : 1;
                for (int j = 0; j < blockLabels.length; j++) {
                    page.addOption(0, TapDetector.toBytes(blockLabels[j]), String.valueOf(j).getBytes(), null, selected == j);
                }
                page.closeSelect(0);
                page.addBreak();
            }
            byte[] key20 = TapDetector.toBytes("20");
            page.addCheckbox(0, key20, key20, key20, 18, 18, DeviceInfo.preload == 1, false, false, false);
            page.addText(StringTable.get(296));
            page.addBreak();
            page.closeSection();
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, StringTable.get(363), 1);
            byte[] key21 = TapDetector.toBytes("21");
            page.addCheckbox(0, key21, key21, key21, 18, 18, DeviceInfo.isReadAheadNextPages(), false, false, false);
            page.addText(StringTable.get(278));
            page.addBreak();
            byte[] key22 = TapDetector.toBytes("22");
            page.addCheckbox(0, key22, key22, key22, 18, 18, DeviceInfo.isReadAheadWebPages(), false, false, false);
            page.addText(StringTable.get(279));
            page.addBreak();
            byte[] key24 = TapDetector.toBytes("24");
            page.addCheckbox(0, key24, key24, key24, 18, 18, DeviceInfo.showStatusBar, false, false, false);
            page.addText(StringTable.get(281));
            page.addBreak();
            byte[] key25 = TapDetector.toBytes("25");
            page.addCheckbox(0, key25, key25, key25, 18, 18, !DeviceInfo.titleHidden, false, false, false);
            page.addText(StringTable.get(290));
            page.addBreak();
            if (Platform.isTouchDevice()) {
                byte[] key26 = TapDetector.toBytes("26");
                page.addCheckbox(0, key26, key26, key26, 18, 18, DeviceInfo.touchMode, false, false, false);
                page.addText(StringTable.get(299));
                page.addBreak();
            }
            page.closeSection();
            getOptionsPanel();
            UrlPrefixes.addSectionHeader(page, StringTable.get(301), 1);
            page.openLink("ext:clear_history", null);
            page.addText(StringTable.get(551));
            page.closeLink();
            page.addBreak();
            page.addText(StringTable.get(302));
            page.addBreak();
            byte[] key28 = TapDetector.toBytes("28");
            page.openSelect(0, key28, key28, width, rowH, false, false, false);
            String[] passwordLabels = {StringTable.get(303), StringTable.get(304), StringTable.get(305)};
            for (int j = 0; j < 3; j++) {
                page.addOption(0, TapDetector.toBytes(passwordLabels[j]), String.valueOf(j).getBytes(), null, DeviceInfo.formPasswordPolicy == j);
            }
            page.closeSelect(0);
            page.addBreak();
            byte[] key31 = TapDetector.toBytes("31");
            page.addCheckbox(0, key31, key31, key31, 18, 18, DeviceInfo.clearOnExit, false, false, false);
            page.addText(StringTable.get(312));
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
            if (!value.equals(list.elementAt(index))) {
                index++;
                continue;
            }
            if (index == 0) {
                return;
            }
            list.removeElementAt(index);
            break;
        }
        list.insertElementAt(value, 0);
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }

    private void cancelTasks() {
        for (int i = 0; i < items.size(); i++) {
            ((BrowserWindow) items.elementAt(i)).stop();
        }
        LoadTask.reset();
    }

    private void updateMenus() {
        // The soft keys of every window are recomputed and the bars repainted.
        for (int i = 0; i < items.size(); i++) {
            for (BrowserWindow w = (BrowserWindow) items.elementAt(i); w != null; w = w.child) {
                if (w.parent == null) {
                    w.refreshCommands();
                }
            }
        }
        setStatus(318);
    }

    private void resetInput() {
        // The screens kept to return to are dropped and the browser screen comes back.
        screenStack.removeAllElements();
        returnToHome();
    }

    private void showHelpIndex() {
        // The key list of the help page.
        loadUrl("ext:shortcut_key", 0);
    }
}
