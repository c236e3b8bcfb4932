package unnamed;

import java.util.Vector;

/**
 * One browser window (tab): a stack of pages, the soft-key commands, a panel controller, two
 * modal menu slots (popup and screen) and a window tree (parent and child windows opened on top).
 *
 * Kinds passed to the constructor: 0 an ordinary window, -1 the cache/history menu window, 1 the
 * main menu, 5 the add-favorite panel, 7 the file browser.
 */
public class BrowserWindow {
    /**
     * The monitor the long-press loop of TouchController waits on.
     */
    public static final Object lock = new Object();
    /**
     * Set to 1 by a fling on the page.
     */
    public static byte flinging = 0;
    /**
     * Field table of a file-list row (tag 57): f0 = index of the row's record in page.items.
     */
    public static final byte[] indexPattern = {2};

    public BrowserScreen app;
    private byte kind;
    public BrowserWindow parent;
    public BrowserWindow child;
    /**
     * The panel controller of this window (FileBrowser, RefreshTask ...), or null.
     */
    public Screen context;
    /**
     * The page stack; the last element is the current page.
     */
    public Vector history = new Vector();
    /**
     * 1 while a page transition runs.
     */
    public byte transitionState = 0;
    public ImageBundle transitionPage;
    public LoadTask loadTask;
    public LoadTask pendingTask;
    public byte[] pendingData;
    /**
     * What a save or download page works on: String[] or String[][] download info, or the page to
     * save.
     */
    public Object data;
    /**
     * The popup menu slot (state 1 = showing).
     */
    public PageBuffer popup;
    /**
     * The soft-key menu slot (state 1 = showing).
     */
    public PageBuffer screen;
    /**
     * The controller that takes menu commands when this window is a popup window.
     */
    public Screen popupMenu;
    public Object focusedTab;
    private MenuCommand leftCmd;
    private MenuCommand rightCmd;

    public BrowserWindow(BrowserScreen app) {
        this(app, (byte) 0);
    }

    public BrowserWindow(BrowserScreen app, byte kind) {
        this.app = app;
        this.kind = kind;
    }

    // ===== Pages =====

    /**
     * Pushes a page and shows it.
     */
    public void attachPage(ImageBundle page) {
        if (page == null) {
            return;
        }
        // GAP(windows): size the page to the window, keep the stack within bounds, repaint
        this.history.addElement(page);
    }

    /**
     * Pushes an empty page that a load for url will fill.
     */
    public void addPage(ImageBundle page, String url) {
        // GAP(windows): remember url for the pending load
        this.attachPage(page);
    }

    /**
     * The top page of the window, or null.
     */
    public ImageBundle getCurrentPage() {
        if (this.history.size() == 0) {
            return null;
        }
        return (ImageBundle) this.history.lastElement();
    }

    /**
     * The page that takes input: the focused frame of the current page.
     */
    public ImageBundle getActivePage() {
        // GAP(windows): the focused frame of a framed or tabbed page
        return this.getCurrentPage();
    }

    public void setCurrentPage(ImageBundle page) {
        // GAP(windows): make a page of the stack current
    }

    /**
     * A page of the stack loaded from url (a history or cache hit), or null.
     */
    public ImageBundle findPage(String url) {
        // GAP(windows): look url up in the page stack
        return null;
    }

    public void showPage(ImageBundle page) {
        // GAP(windows): show a page of the stack
    }

    public void showPage(ImageBundle page, int mode) {
        // GAP(windows): show a page of the stack with a transition mode
    }

    public void replacePage(ImageBundle page, int index) {
        // GAP(windows): replace the page at index
    }

    public void clearPages() {
        // GAP(windows): close the pages opened on top of the first one
    }

    public void removeAllPages() {
        // GAP(windows): drop the laid-out pages
    }

    public void clearPendingPages() {
        // GAP(windows): drop pages waiting for a load
    }

    public void notifyFocusNext() {
        // GAP(windows): move the focus to the next item after a relayout
    }

    /**
     * Steps back (-1) or forward (+1) in the page stack; false when there is no such page.
     */
    public boolean navigate(byte step) {
        // GAP(windows): move in the page stack
        return false;
    }

    public boolean canNavigateBack() {
        // GAP(windows): whether a previous page exists
        return false;
    }

    public void resetFocus() {
        // GAP(windows): put the focus on the first item of the current page
    }

    public void updateTitle() {
        // GAP(windows): show the current page's title
    }

    public void update() {
        // GAP(windows): refresh after the page stack changed
    }

    public void handlePageAction(ImageBundle page) {
        // GAP(windows): run the pending action of a page that becomes visible
    }

    public void handleSelection(ImageBundle page) {
        // GAP(windows): open the chosen link definition
    }

    public boolean hasDirtyPage() {
        // GAP(windows): whether a page needs a repaint
        return false;
    }

    /**
     * Writes text into the focused input field of the current page.
     */
    public void writePageText(String text) {
        // GAP(windows): fill the focused input field
    }

    public boolean findText(String text) {
        // GAP(windows): find text in the current page and focus it
        return false;
    }

    public byte[] getFocusedItem() {
        // GAP(windows): the focused element of the current page
        return null;
    }

    public void applyToItem(byte[] item, byte id) {
        // GAP(windows): run a tab-menu command on the focused element
    }

    public int getZoomMode() {
        // GAP(windows): the window's zoom mode
        return 0;
    }

    public void applyZoom(int mode, int ratio) {
        // GAP(windows): zoom the current page
    }

    /**
     * Remembers the focus of a page that is reloaded.
     */
    public static void saveHighlight(ImageBundle page) {
        // GAP(windows): keep the focus position across a reload
    }

    // ===== Window tree =====

    /**
     * Opens a window on top of this one.
     */
    public void setChild(BrowserWindow window) {
        if (window == null || window == this) {
            return;
        }
        this.child = window;
        window.parent = this;
    }

    /**
     * The topmost window opened on this one, or null when there is none.
     */
    public BrowserWindow getTopChild() {
        BrowserWindow top = this.child;
        if (top == null) {
            return null;
        }
        while (top.child != null) {
            top = top.child;
        }
        return top;
    }

    /**
     * Closes this window and its children, and detaches it from its parent.
     */
    public void destroy() {
        if (this.child != null) {
            this.child.destroy();
        }
        if (this.parent != null && this.parent.child == this) {
            this.parent.child = null;
        }
        this.parent = null;
        // GAP(windows): stop loads and release the pages
    }

    /**
     * Called when a file browser leaves a directory (FileBrowser.rememberPath); its purpose is not
     * known from the callers.
     */
    public void n() {
        // GAP(windows): unknown step after the file browser saved its path
    }

    public boolean isActive() {
        // GAP(windows): whether the window shows a page that takes input
        return false;
    }

    public boolean isPopup() {
        // GAP(windows): popup windows take menu commands through popupMenu
        return this.popupMenu != null;
    }

    public boolean isInteractive() {
        // GAP(windows): whether the window accepts touches
        return true;
    }

    /**
     * Frees memory for a request of bytesNeeded; true when enough was freed.
     */
    public boolean release(int bytesNeeded, int stage) {
        // GAP(windows): drop cached pages of the stack
        return false;
    }

    /**
     * Drops the cached window images after a theme change.
     */
    public static void resetCache() {
        // GAP(windows): drop cached window images
    }

    // ===== Loading =====

    public void setLoadTask(LoadTask task) {
        this.loadTask = task;
    }

    public void cancelLoading(int reason) {
        // GAP(windows): cancel the running load
        this.loadTask = null;
    }

    public boolean isLoading() {
        // GAP(windows): ask the load task
        return this.loadTask != null;
    }

    public void stop() {
        // GAP(windows): stop the running load
        this.cancelLoading(0);
    }

    // ===== Panels, menus, commands =====

    public void setPanel(Screen panel) {
        this.context = panel;
        // GAP(windows): give the panel's menu to the soft-key menu slot
    }

    public void setMenu(PageBuffer menu) {
        // GAP(windows): the menu the left soft key opens
        this.screen = menu;
    }

    public PageBuffer getScreen() {
        return this.screen;
    }

    /**
     * Shows a popup menu at x, y (-1 for the default place).
     */
    public void showMenu(Object owner, int x, int y, PageBuffer menu) {
        // GAP(windows): open the popup menu
    }

    public void hideMenu() {
        // GAP(windows): close the popup menu
    }

    public boolean hasOverlay() {
        // GAP(windows): whether a popup is showing
        return false;
    }

    public void dispatchCommand(MenuCommand cmd) {
        // GAP(windows): default handling of a soft-key command
    }

    public void setCommands(MenuCommand left, MenuCommand right) {
        this.leftCmd = left;
        this.rightCmd = right;
        // GAP(windows): repaint the soft-key bar
    }

    public MenuCommand getLeftCmd() {
        return this.leftCmd;
    }

    public MenuCommand getRightCmd() {
        return this.rightCmd;
    }

    /**
     * The left command the window's state calls for.
     */
    public MenuCommand resolveLeftCmd() {
        // GAP(windows): pick the left command for the current page
        return this.leftCmd;
    }

    /**
     * The right command the window's state calls for.
     */
    public MenuCommand resolveRightCmd() {
        // GAP(windows): pick the right command for the current page
        return this.rightCmd;
    }

    public void refreshCommands() {
        // GAP(windows): recompute the soft-key commands
    }

    // ===== Dialogs =====

    public void showDialog(String[] lines) {
        // GAP(windows): message dialog
    }

    /**
     * A dialog over page with two choices; each choice raises its action with its data.
     */
    public void showDialog(ImageBundle page, Object left, Object right, String label1, byte action1, Object data1,
            String label2, byte action2, Object data2) {
        // GAP(windows): two-choice dialog
    }

    public void showAlert(String[] lines, int type, String title) {
        // GAP(windows): alert dialog
    }

    public void showConfirm(String text, String label1, Object[] data1, String label2, Object[] data2) {
        // GAP(windows): confirm dialog
    }

    /**
     * Offers an action to the window first; true when the window consumed it.
     */
    public boolean handleAction(byte action, byte subAction, Object data) {
        // GAP(windows): actions the window or its panel handles
        return false;
    }

    // ===== Keys and touch =====

    public void dispatchKeyEvent(int keyCode, int action, int[] flags) {
        // GAP(windows): key handling of the window (panel, menus, page)
    }

    /**
     * The window's own key handling, without the panel.
     */
    public void dispatchKeyCodes(int keyCode, int[] flags) {
        // GAP(windows): page key handling (focus, scroll)
    }

    /**
     * A swipe key (-2005 right, -2004 left).
     */
    public void dispatchKey(int keyCode) {
        // GAP(windows): switch pages on a swipe
    }

    /**
     * Pointer input on the window (0 down, 1 move, 2 up).
     */
    public void handleKeyEvent(int x, int y, int action) {
        // GAP(windows): touches on the soft-key bar and title
    }

    /**
     * Opens the context menu at x, y (-1, -1 for the focused item).
     */
    public void handleScrollBy(int x, int y) {
        // GAP(windows): context menu
    }

    public void handleSelectionTouch(int x, int y, int action) {
        // GAP(windows): touches in selection mode
    }

    public static boolean isSelectionMode() {
        // GAP(windows): selection mode
        return false;
    }

    public boolean hidesTabBar() {
        // GAP(windows): whether the window covers the tab bar
        return false;
    }

    public void shiftPage(ImageBundle page, int step) {
        // GAP(windows): move to the previous or next tab of a tabbed page
    }

    public void switchPage(ImageBundle page, int slot) {
        // GAP(windows): show a tab of a tabbed page
    }

    public void refreshLayout() {
        // GAP(windows): lay the current page out again
    }

    public static void scrollBy(ImageBundle page, int dy) {
        // GAP(windows): scroll a page in overview mode
    }

    public static void initTabs() {
        // GAP(windows): rebuild the tab images after a resume
    }

    /**
     * Repaints only when this window is the one showing.
     */
    public void requestRepaintIfTop() {
        if (this.app != null && this.app.getActivePage() == this) {
            this.app.refresh();
        }
    }

    // ===== Paint =====

    public void paintMain(Canvas g, int flags) {
        // GAP(windows): paint the current page
    }

    public void paintFocusRing(Canvas g) {
        // GAP(windows): focus ring
    }

    public void paintBadge(Canvas g) {
        // GAP(windows): badge
    }

    public void paintSlide(Canvas g) {
        // GAP(windows): slide
    }

    public void paintToolbar(Canvas g) {
        // GAP(windows): toolbar
    }

    public void paintStrip(Canvas g, int y, int w, int h) {
        // GAP(windows): bottom strip
    }

    public void paintBottomBar(Canvas g, int y, int w, int h) {
        // GAP(windows): soft-key bar
    }

    public void paintOverlay(Canvas g) {
        // GAP(windows): popup menu
    }

    public void paintDialog(Canvas g) {
        // GAP(windows): dialog
    }

    public void paintTabBar(Canvas g) {
        // GAP(windows): tab bar
    }

    public void paintTransition(Canvas g) {
        // GAP(windows): page transition
    }

    public void paintBar(Canvas g) {
        // GAP(windows): final bar
    }

    /**
     * Paints a tag-51 element in bounds.
     */
    public static void paint(Canvas g, int[] bounds) {
        // GAP(windows): tag-51 element
    }

    /**
     * Paints an element that LayoutBox has no case for (file-list rows, tag 57, among them).
     */
    public static void paintElement(Canvas g, byte[] element, int[] bounds, ImageBundle page) {
        // GAP(windows): custom elements, file rows through FileBrowser.paintItem
    }

    /**
     * Adds a custom element of type op, w by h, carrying record (stored in page.items).
     */
    public static void buildOp(ImageBundle page, int op, int w, int h, Object[] record) {
        // GAP(windows): build the element record
    }
}
