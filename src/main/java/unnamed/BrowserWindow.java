package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One browser window (tab): a stack of pages, the soft-key commands, a panel controller, two
 * modal menu slots (popup and menu) and a window tree (parent and child windows opened on top).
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
    public Screen panel;
    /**
     * The page stack (oldest first); historyIndex is the position of the current page in it.
     */
    public Vector history = new Vector();
    private int historyIndex = -1;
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
    public PageBuffer menu;
    /**
     * The controller that takes menu commands when this window is a popup window.
     */
    public Screen menuHandler;
    public Object focusedTab;
    private MenuCommand leftCmd;
    private MenuCommand rightCmd;
    /**
     * The choices of the dialog on show over the transition page: their actions and data, and for
     * a confirm dialog the requests they load.
     */
    private MenuCommand[] dialogCmds;
    private byte[] dialogActions;
    private Object[] dialogData;
    private boolean dialogConfirm;
    /**
     * The sub-action an answer raises with its action (-128, or the one showMessageFor asks
     * about), and whether an answer is being run (showMessageFor then does not ask again).
     */
    private byte dialogSub;
    private boolean answering;
    /**
     * The window's zoom mode: 0 the page at its own size, 1 zoomed by the screen's zoom ratio.
     */
    private int zoomMode = 0;
    /**
     * At most this many pages are kept in the stack; the oldest go first.
     */
    private static final int MAX_PAGES = 10;
    /**
     * Tags that take the focus (links, fields, buttons, images ...).
     */
    private static final long FOCUS_MASK = ImageBundle.FOCUS_TAGS | 1L << 3;
    /**
     * Text runs: tags 0 and 32.
     */
    private static final long TEXT_MASK = 1L | (1L << 32);
    /**
     * Focus kept over a reload: the page's url and its scroll position.
     */
    private static String savedUrl;
    private static int savedScrollY;

    public BrowserWindow(BrowserScreen app) {
        this(app, (byte) 0);
    }

    public BrowserWindow(BrowserScreen app, byte kind) {
        this.app = app;
        this.kind = kind;
    }

    // ===== Pages =====

    /**
     * Pushes a page and shows it. The pages after the current one (forward history) are dropped;
     * the shared waiting page is replaced rather than kept under the new one. A page already in the stack
     * becomes the current one again; either takes the window's zoom.
     */
    public void attachPage(ImageBundle page) {
        if (page == null) {
            return;
        }
        this.getCurrentPage();
        int existing = this.history.indexOf(page);
        if (existing >= 0) {
            this.historyIndex = existing;
        } else {
            while (this.history.size() > this.historyIndex + 1) {
                this.history.removeElementAt(this.history.size() - 1);
            }
            ImageBundle top = this.getCurrentPage();
            if (top != null && top == BrowserScreen.waitingPage) {
                this.history.removeElementAt(this.history.size() - 1);
            }
            this.history.addElement(page);
            while (this.history.size() > MAX_PAGES) {
                this.history.removeElementAt(0);
            }
            this.historyIndex = this.history.size() - 1;
        }
        if (page != BrowserScreen.waitingPage) {
            this.applyZoomTo(page);
        }
        this.pageChanged();
    }

    /**
     * Pushes an empty page that a load for url will fill.
     */
    public void addPage(ImageBundle page, String url) {
        if (page != null && page.url == null && url != null) {
            page.setUrl(url);
        }
        this.attachPage(page);
    }

    /**
     * The top page of the window, or null.
     */
    public ImageBundle getCurrentPage() {
        // The stack is public: pages taken out of it (or put in) directly leave the position to
        // its newest page.
        if (this.historyIndex >= this.history.size() || this.historyIndex < 0 && this.history.size() > 0) {
            this.historyIndex = this.history.size() - 1;
        }
        if (this.historyIndex < 0) {
            return null;
        }
        return (ImageBundle) this.history.elementAt(this.historyIndex);
    }

    /**
     * The page that takes input: the selected tab of a tabbed container (the start page), else
     * the current page.
     */
    public ImageBundle getActivePage() {
        ImageBundle page = this.getCurrentPage();
        if (page == null || page.children == null) {
            return page;
        }
        if (page.selectedIndex < 0 || page.selectedIndex >= page.children.size()) {
            return page;
        }
        ImageBundle tab = (ImageBundle) ((Object[]) page.children.elementAt(page.selectedIndex))[2];
        return tab == null ? page : tab;
    }

    /**
     * Makes a page of the stack current; a page not in the stack is pushed.
     */
    public void setCurrentPage(ImageBundle page) {
        this.attachPage(page);
    }

    /**
     * A page of the stack loaded from url (a history or cache hit), or null. The nearest page
     * before the current one is preferred.
     */
    public ImageBundle findPage(String url) {
        if (url == null) {
            return null;
        }
        this.getCurrentPage();
        for (int i = this.historyIndex; i >= 0; i--) {
            ImageBundle page = (ImageBundle) this.history.elementAt(i);
            if (url.equals(page.url)) {
                return page;
            }
        }
        for (int i = this.historyIndex + 1; i < this.history.size(); i++) {
            ImageBundle page = (ImageBundle) this.history.elementAt(i);
            if (url.equals(page.url)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Shows a page: a page of the stack becomes current, another one is pushed.
     */
    public void showPage(ImageBundle page) {
        if (page != null && page != this.getCurrentPage()) {
            this.setCurrentPage(page);
            return;
        }
        this.updateTitle();
        this.requestRepaintIfTop();
    }

    /**
     * Shows a page made for the moment (mode 1: an information page) on top of the stack.
     */
    public void showPage(ImageBundle page, int mode) {
        if (page == null) {
            return;
        }
        this.attachPage(page);
        this.resetFocus();
    }

    /**
     * Puts the start-page container in place of the current start page (or on top of the stack)
     * with tab index selected.
     */
    public void replacePage(ImageBundle page, int index) {
        if (page == null) {
            return;
        }
        if (page.children != null && index >= 0 && index < page.children.size()) {
            page.selectedIndex = index;
        }
        ImageBundle current = this.getCurrentPage();
        if (current != null && current != page && current.children != null && page.url != null && page.url.equals(current.url)) {
            this.history.setElementAt(page, this.historyIndex);
            this.pageChanged();
            return;
        }
        this.attachPage(page);
    }

    /**
     * Closes what was opened on top of the first page: a window opened on another one closes;
     * a top-level window drops its forward history.
     */
    public void clearPages() {
        if (this.parent != null) {
            BrowserWindow owner = this.parent;
            this.destroy();
            owner.refreshCommands();
            owner.requestRepaintIfTop();
            return;
        }
        this.getCurrentPage();
        while (this.history.size() > this.historyIndex + 1) {
            this.history.removeElementAt(this.history.size() - 1);
        }
        this.refreshCommands();
    }

    /**
     * Drops the laid-out trees of the pages that are not shown (they are laid out again when
     * shown).
     */
    public void invalidateHiddenPages() {
        for (int i = 0; i < this.history.size(); i++) {
            ImageBundle page = (ImageBundle) this.history.elementAt(i);
            if (i != this.historyIndex && page.rootBox != null) {
                page.rootBox.invalidate();
            }
        }
    }

    /**
     * Drops the pages waiting for a load that no longer runs (pages after the current one that
     * hold no content).
     */
    public void clearPendingPages() {
        if (this.loadTask != null || this.pendingTask != null) {
            return;
        }
        for (int i = this.history.size() - 1; i > this.historyIndex; i--) {
            ImageBundle page = (ImageBundle) this.history.elementAt(i);
            if (page.rootBox == null) {
                this.history.removeElementAt(i);
            }
        }
    }

    /**
     * After a relayout: keeps the focus on an element that is still shown, else takes the first
     * one on screen.
     */
    public void notifyFocusNext() {
        ImageBundle page = this.getActivePage();
        if (page == null || page.rootBox == null) {
            return;
        }
        if (page.focusBox == null || page.focusIndex < 0 || page.focusIndex >= page.focusBox.childCount) {
            this.resetFocus();
        }
    }

    /**
     * Steps back (-1) or forward (+1) in the page stack, the page shown taking the window's zoom; false
     * when there is no such page.
     */
    public boolean navigate(byte step) {
        this.getCurrentPage();
        int target = this.historyIndex + step;
        if (target < 0 || target >= this.history.size()) {
            return false;
        }
        if (this.isLoading()) {
            this.stop();
        }
        this.historyIndex = target;
        this.applyZoomTo(this.getCurrentPage());
        this.pageChanged();
        return true;
    }

    public boolean canNavigateBack() {
        this.getCurrentPage();
        return this.historyIndex > 0;
    }

    /**
     * Puts the focus on the first focusable element in view of the current page.
     */
    public void resetFocus() {
        ImageBundle page = this.getActivePage();
        if (page == null) {
            return;
        }
        page.focusBox = null;
        page.focusIndex = -1;
        if (page.rootBox != null && page.document != null) {
            LayoutBox[] box = new LayoutBox[] {page.rootBox};
            int[] index = new int[] {-1};
            if (page.document.findNext(page.rootBox, FOCUS_MASK, viewRect(page), box, index, 1) != null) {
                page.focusBox = box[0];
                page.focusIndex = index[0];
            }
        }
        page.selectionVersion++;
        this.requestRepaintIfTop();
    }

    /**
     * Shows the current page's title in the title strip and the address it came from.
     */
    public void updateTitle() {
        ImageBundle page = this.getActivePage();
        if (page == null || this.app == null || this.app.getActiveWindow() != this) {
            return;
        }
        String title = page.getTitle();
        BrowserScreen.currentTitle = title == null ? "" : title;
        if (page.url != null) {
            BrowserScreen.currentAddress = page.url;
            if (!ArgumentBuilder.isInternalUrl(page.url)) {
                BrowserScreen.lastPageUrl = page.url;
            }
        }
        this.app.setStatus(4);
    }

    /**
     * Refresh after the page stack changed.
     */
    public void update() {
        this.updateTitle();
        this.refreshCommands();
        this.requestRepaintIfTop();
    }

    /**
     * Runs when a window becomes the one on show (a tab switch): its page's title and address
     * take over, it takes the window's zoom and its commands are refreshed.
     */
    public void handlePageAction(ImageBundle page) {
        if (page != null && page != BrowserScreen.waitingPage) {
            this.applyZoomTo(page);
        }
        this.update();
    }

    /**
     * Opens the page of a chosen link definition in this window.
     */
    public void handleSelection(ImageBundle page) {
        if (page == null) {
            return;
        }
        if (page.url != null && page.rootBox == null && page.requestInfo == null) {
            this.app.loadUrlInWindow(page.url, 0, 0, this);
            return;
        }
        this.setCurrentPage(page);
        this.resetFocus();
    }

    /**
     * Whether a page of the window was changed outside a paint (a load put content in it).
     */
    public boolean hasDirtyPage() {
        ImageBundle page = this.getActivePage();
        return page != null && page.pageChanged == 1;
    }

    /**
     * Writes text into the focused input field of the current page.
     */
    public void writePageText(String text) {
        ImageBundle page = this.getActivePage();
        if (page == null) {
            return;
        }
        page.setText((text == null ? "" : text).toCharArray());
        this.requestRepaintIfTop();
    }

    /**
     * Finds text in the current page after the focused element (wrapping round to the top once),
     * puts the focus on it and scrolls it into view. Case is ignored.
     */
    public boolean findText(String text) {
        ImageBundle page = this.getActivePage();
        if (page == null || page.rootBox == null || page.document == null || StringUtil.isEmpty(text)) {
            return false;
        }
        String needle = text.toLowerCase();
        for (int pass = 0; pass < 2; pass++) {
            LayoutBox[] box = new LayoutBox[] {pass == 0 && page.focusBox != null ? page.focusBox : page.rootBox};
            int[] index = new int[] {pass == 0 && page.focusBox != null ? page.focusIndex : -1};
            byte[] element;
            while ((element = page.document.findNext(page.rootBox, TEXT_MASK, null, box, index, 1)) != null) {
                String s = page.getString((short) LayoutBox.readShort(element, ImageBundle.TEXT_FIELDS, 0));
                if (s != null && s.toLowerCase().indexOf(needle) >= 0) {
                    page.focusBox = box[0];
                    page.focusIndex = index[0];
                    page.selectionVersion++;
                    int[] pos = page.getPosition(box[0], index[0]);
                    page.scrollTo(page.scrollX, Math.max(0, pos[1] - page.height / 3));
                    this.requestRepaintIfTop();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The focused element of the current page, or null.
     */
    public byte[] getFocusedItem() {
        ImageBundle page = this.getActivePage();
        if (page == null || page.focusBox == null || page.focusIndex < 0 || page.focusIndex >= page.focusBox.childCount) {
            return null;
        }
        return ImageBundle.getChildBytes(page.focusBox, page.focusIndex);
    }

    /**
     * A tab-menu command (group -124): id is the index of the start-page tab to show.
     */
    public void showStartTab(byte[] item, byte id) {
        ImageBundle page = this.getCurrentPage();
        if (page == null || page.children == null) {
            this.app.loadUrl(id >= 0 && this.app.entries != null && id < this.app.entries.size() ? (String) ((Object[]) this.app.entries.elementAt(id))[0] : "ext:startpage", 0);
            return;
        }
        this.switchPage(page, id);
    }

    public int getZoomMode() {
        return this.zoomMode;
    }

    /**
     * Zooms the current page: mode 0 shows it at its own size, mode 1 by ratio (256 = 100%).
     */
    public void applyZoom(int mode, int ratio) {
        this.zoomMode = mode;
        if (ratio > 0) {
            this.app.zoomRatio = ratio;
        }
        ImageBundle page = this.getActivePage();
        if (page != null) {
            this.applyZoomTo(page);
            this.app.showToast((mode == 0 ? 100 : this.app.zoomRatio * 100 / 256) + "%");
        }
        this.requestRepaintIfTop();
    }

    private void applyZoomTo(ImageBundle page) {
        int zoom = this.zoomMode == 0 || this.app == null ? 256 : this.app.zoomRatio;
        if (page.zoom != zoom) {
            page.zoom = zoom;
            if (page.rootBox != null) {
                page.rootBox.invalidate();
            }
        }
    }

    /**
     * Remembers the scroll position of a page that is reloaded, so the reloaded page opens there.
     */
    public static void saveScrollPosition(ImageBundle page) {
        if (page == null) {
            return;
        }
        savedUrl = page.url;
        savedScrollY = page.scrollY;
    }

    /**
     * The scroll position saveScrollPosition kept for url, taken once; -1 when none was kept.
     */
    private static int takeScrollPosition(String url) {
        if (url == null || !url.equals(savedUrl)) {
            return -1;
        }
        savedUrl = null;
        return savedScrollY;
    }

    /**
     * The content area of page on screen in page units: {scrollX, scrollY, width, height}.
     */
    private static int[] viewRect(ImageBundle page) {
        int h = page.height > 0 ? page.height : BrowserScreen.contentHeight;
        int w = page.width > 0 ? page.width : BrowserScreen.screenWidth;
        return new int[] {page.scrollX, page.scrollY, page.toContentDelta(w), page.toContentDelta(h)};
    }

    /**
     * The common end of every change of the current page.
     */
    private void pageChanged() {
        ImageBundle page = this.getActivePage();
        if (page != null) {
            int y = takeScrollPosition(page.url);
            if (y > 0) {
                page.scrollTo(page.scrollX, y);
            }
        }
        // A window given its own commands before its first page (the clear-data page) keeps them;
        // the SMS page's Options (given after its page) go with the next page.
        if (this.parent == null && this.panel == null && (this.leftCmd == null && this.rightCmd == null || this.app != null && (this.leftCmd == this.app.menuButton || this.leftCmd == this.app.cmdOptions))) {
            this.refreshCommands();
        }
        this.updateTitle();
        this.requestRepaintIfTop();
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
        // A window opened on another gets Back (to close it) unless it brought its own commands.
        if (window.panel == null && (window.leftCmd == null && window.rightCmd == null || this.app != null && window.leftCmd == this.app.menuButton)) {
            window.refreshCommands();
        }
        window.requestRepaintIfTop();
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
        BrowserWindow owner = this.parent;
        if (this.parent != null && this.parent.child == this) {
            this.parent.child = null;
        }
        this.parent = null;
        this.stop();
        this.hideMenu();
        if (this.menu != null) {
            this.menu.dismiss();
        }
        this.closeDialog();
        this.history.removeAllElements();
        this.historyIndex = -1;
        this.panel = null;
        this.menuHandler = null;
        if (owner != null) {
            owner.updateTitle();
            owner.requestRepaintIfTop();
        }
        else if (this.app != null) {
            this.app.refresh();
        }
    }

    /**
     * Called when a file browser leaves a directory (FileBrowser.rememberPath): the soft keys of
     * the window that opened the browser are brought up to date.
     */
    public void refreshParentCommands() {
        if (this.parent != null) {
            this.parent.refreshCommands();
        }
    }

    /**
     * Whether the window's page takes typed input: a focused text field.
     */
    public boolean isTextFocused() {
        byte[] item = this.getFocusedItem();
        return item != null && item[0] == 7;
    }

    public boolean isPopup() {
        return this.menuHandler != null;
    }

    /**
     * Whether the window takes touches itself: a menu window or a window with a panel, rather
     * than an ordinary page (tab switching by the tab header is then off).
     */
    public boolean isInteractive() {
        ImageBundle page = this.getCurrentPage();
        return this.kind != 0 || this.panel != null || page != null && page.isInteractive();
    }

    /**
     * Frees memory for a request of bytesNeeded: drops the pages behind and ahead of the current
     * one, oldest first. True when enough was freed.
     */
    public boolean release(int bytesNeeded, int stage) {
        boolean dropped = false;
        while (this.history.size() > 1 && Platform.getInstance().isShort(bytesNeeded)) {
            int victim = this.historyIndex > 0 ? 0 : this.history.size() - 1;
            ImageBundle page = (ImageBundle) this.history.elementAt(victim);
            this.history.removeElementAt(victim);
            if (victim < this.historyIndex) {
                this.historyIndex--;
            }
            if (page != BrowserScreen.waitingPage && page.children == null) {
                page.dispose();
            }
            dropped = true;
            Platform.collectGarbage();
        }
        if (dropped) {
            this.refreshCommands();
        }
        return !Platform.getInstance().isShort(bytesNeeded);
    }

    /**
     * Drops the cached window images after a theme change: the pages are laid out and painted
     * again in the new colours.
     */
    public static void resetCache() {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser == null || browser.items == null) {
            return;
        }
        for (int i = 0; i < browser.items.size(); i++) {
            for (BrowserWindow w = (BrowserWindow) browser.items.elementAt(i); w != null; w = w.child) {
                w.invalidateHiddenPages();
                ImageBundle page = w.getActivePage();
                if (page != null && page.rootBox != null) {
                    page.rootBox.invalidate();
                }
            }
        }
    }

    // ===== Loading =====

    public void setLoadTask(LoadTask task) {
        this.loadTask = task;
        this.requestRepaintIfTop();
    }

    /**
     * Cancels the running load; the page it fills stays as far as it came.
     */
    public void cancelLoading(int reason) {
        LoadTask task = this.loadTask;
        this.loadTask = null;
        if (task != null) {
            task.signal(2);
        }
        this.requestRepaintIfTop();
    }

    public boolean isLoading() {
        LoadTask task = this.loadTask;
        return task != null && task.isActive();
    }

    /**
     * Stops the running load and the one waiting behind it.
     */
    public void stop() {
        LoadTask waiting = this.pendingTask;
        this.pendingTask = null;
        if (waiting != null) {
            waiting.signal(2);
        }
        this.cancelLoading(0);
    }

    // ===== Panels, menus, commands =====

    /**
     * Gives the window a panel controller: it takes the window's keys and menu commands, and its
     * menu is the one the left soft key opens.
     */
    public void setPanel(Screen panel) {
        this.panel = panel;
        this.menuHandler = panel;
        if (panel != null) {
            if (panel.menu != null) {
                this.menu = panel.menu;
            }
            if (panel.leftCmd != null || panel.rightCmd != null) {
                this.setCommands(panel.leftCmd, panel.rightCmd);
            }
        }
        this.requestRepaintIfTop();
    }

    /**
     * The menu the left soft key opens.
     */
    public void setMenu(PageBuffer menu) {
        this.menu = menu;
        this.refreshCommandsIfDefault();
    }

    public PageBuffer getMenu() {
        return this.menu;
    }

    /**
     * Shows a popup menu at x, y (-1 for the default place above the soft-key bar).
     */
    public void showMenu(Object owner, int x, int y, PageBuffer menu) {
        if (menu == null) {
            return;
        }
        if (this.popup != null && this.popup != menu) {
            this.popup.dismiss();
        }
        this.popup = menu;
        menu.open(this, x, y);
        this.requestRepaintIfTop();
    }

    public void hideMenu() {
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        this.requestRepaintIfTop();
    }

    /**
     * Whether a popup, the soft-key menu or a dialog is showing.
     */
    public boolean hasOverlay() {
        return this.popup != null && this.popup.state == 1 || this.menu != null && this.menu.state == 1 || this.dialogCmds != null;
    }

    /**
     * Default handling of a soft-key command: the menu key opens the window's menu (or the main
     * menu), back steps back or closes a window opened on another, home opens the start page.
     */
    public void dispatchCommand(MenuCommand cmd) {
        if (cmd == null || this.app == null) {
            return;
        }
        BrowserScreen browser = this.app;
        if (cmd == browser.menuButton || cmd == browser.cmdOptions) {
            if (this.menu != null) {
                this.menu.attach(this);
            }
            else if (browser.mainMenu != null) {
                this.showMenu(null, -1, -1, browser.mainMenu);
            }
        }
        else if (cmd == browser.homeButton || cmd == browser.cmdHome) {
            browser.goStartPage();
        }
        else if (cmd == browser.cmdClearDataOk) {
            // OK on the clear-private-data page: its five boxes in order, a checked one non-empty.
            String[] values = this.getCurrentPage().form.getValues()[1];
            for (int i = 0; i < HistoryStore.selectedFlags.length; i++) {
                HistoryStore.selectedFlags[i] = values[i].length() > 0;
            }
            this.clearPages();
            browser.handleFlags(HistoryStore.selectedFlags);
        }
        else if (this.navigate((byte) -1)) {
            // back within the window
        }
        else if (this.parent != null) {
            this.clearPages();
        }
        browser.refresh();
    }

    public void setCommands(MenuCommand left, MenuCommand right) {
        this.leftCmd = left;
        this.rightCmd = right;
        this.requestRepaintIfTop();
    }

    public MenuCommand getLeftCmd() {
        return this.leftCmd;
    }

    public MenuCommand getRightCmd() {
        return this.rightCmd;
    }

    /**
     * The left command on show: Options while the input dialog is open, OK while a menu is, the
     * dialog's first choice while a dialog is, else the window's own.
     */
    public MenuCommand resolveLeftCmd() {
        if (this.app != null && DialogManager.getInstance(this.app).isShowing()) {
            return this.app.cmdOptions;
        }
        if (this.popup != null && this.popup.state == 1 || this.menu != null && this.menu.state == 1) {
            return this.app.cmdMenuOk;
        }
        if (this.dialogCmds != null) {
            return this.dialogCmds[0];
        }
        if (this.leftCmd != null || this.rightCmd != null || this.app == null) {
            return this.leftCmd;
        }
        return this.app.menuButton;
    }

    /**
     * The right command on show: Cancel while a menu or the input dialog is open, the dialog's
     * second choice while a dialog is, else the window's own (Back when there is a page to go
     * back to).
     */
    public MenuCommand resolveRightCmd() {
        if (this.popup != null && this.popup.state == 1 || this.menu != null && this.menu.state == 1
                || this.app != null && DialogManager.getInstance(this.app).isShowing()) {
            return this.app.cmdCancel;
        }
        if (this.dialogCmds != null) {
            return this.dialogCmds[1];
        }
        if (this.leftCmd != null || this.rightCmd != null || this.app == null) {
            return this.rightCmd;
        }
        return this.canNavigateBack() || this.parent != null ? this.app.cmdBack : null;
    }

    /**
     * Recomputes the soft-key commands of an ordinary window from its state: Menu on the left,
     * Back on the right when there is a page to go back to.
     */
    public void refreshCommands() {
        if (this.app == null) {
            return;
        }
        if (this.panel != null) {
            this.setCommands(this.panel.leftCmd, this.panel.rightCmd);
            return;
        }
        if (this.parent != null && this.leftCmd == null && this.rightCmd != null) {
            // A window opened with its own commands (a save page, a form) keeps them.
            this.requestRepaintIfTop();
            return;
        }
        this.setCommands(this.app.menuButton, this.canNavigateBack() || this.parent != null ? this.app.cmdBack : null);
    }

    private void refreshCommandsIfDefault() {
        if (this.leftCmd == null && this.rightCmd == null) {
            this.refreshCommands();
        }
    }

    /**
     * The soft key (-6 left, -7 right) pressed or touched: a menu or dialog on show takes it,
     * else the panel, else the window's default handling.
     */
    private void handleSoftKey(int keyCode) {
        if (this.app != null && DialogManager.getInstance(this.app).isShowing()) {
            DialogManager.getInstance(this.app).handleKey(keyCode, 1);
            return;
        }
        if (this.popup != null && this.popup.state == 1) {
            this.popup.handleKey(keyCode);
            return;
        }
        if (this.menu != null && this.menu.state == 1) {
            this.menu.handleKey(keyCode);
            return;
        }
        if (this.dialogCmds != null) {
            this.chooseDialog(keyCode == -6 ? 0 : 1);
            return;
        }
        MenuCommand cmd = keyCode == -6 ? this.resolveLeftCmd() : this.resolveRightCmd();
        if (cmd == null) {
            return;
        }
        if (this.panel != null) {
            this.panel.handleCommand(cmd);
        }
        else {
            this.dispatchCommand(cmd);
        }
    }

    // ===== Dialogs =====

    /**
     * A message with an OK button.
     */
    public void showDialog(String[] lines) {
        this.showAlert(lines, 0, StringTable.get(77));
    }

    /**
     * A dialog over page with two choices; each choice raises its action with its data. A null
     * label leaves that choice out (the right soft key then only closes the dialog).
     */
    public void showDialog(ImageBundle page, Object left, Object right, String label1, byte action1, Object data1,
            String label2, byte action2, Object data2) {
        this.openDialog(page, label1, label2);
        this.dialogActions = new byte[] {action1, action2};
        this.dialogData = new Object[] {data1, data2};
        this.dialogConfirm = false;
        this.dialogSub = -128;
    }

    /**
     * Asks before the action runs: true while the question (Yes/No) is open. Yes raises the action
     * with its sub-action again, and then this gives false, so the caller runs it.
     */
    public boolean showMessageFor(byte action, byte subAction, Object data) {
        if (this.answering) {
            return false;
        }
        this.showDialog(BrowserScreen.buildListPage(new String[] {StringTable.get(612)}, StringTable.get(77)), null, null,
                StringTable.get(161), action, data, StringTable.get(162), (byte) -1, null);
        this.dialogSub = subAction;
        return true;
    }

    /**
     * A message page with a title and an OK button (type is the look: 0 notice, 1 error).
     */
    public void showAlert(String[] lines, int type, String title) {
        ImageBundle page = BrowserScreen.buildListPage(lines, title);
        this.showDialog(page, null, null, StringTable.get(82), (byte) -1, null, null, (byte) -1, null);
    }

    /**
     * A question with two answers; each answer loads its request {args, target, ...}.
     */
    public void showConfirm(String text, String label1, Object[] data1, String label2, Object[] data2) {
        ImageBundle page = BrowserScreen.buildListPage(new String[] {text}, StringTable.get(77));
        this.openDialog(page, StringUtil.isEmpty(label1) ? StringTable.get(82) : label1, StringUtil.isEmpty(label2) ? StringTable.get(424) : label2);
        this.dialogActions = new byte[] {-1, -1};
        this.dialogData = new Object[] {data1, data2};
        this.dialogConfirm = true;
    }

    /**
     * Shows page as the dialog: it slides over the lower part of the content band as the
     * transition page.
     */
    private void openDialog(ImageBundle page, String label1, String label2) {
        this.hideMenu();
        this.dialogCmds = new MenuCommand[] {
            label1 == null ? null : new MenuCommand(label1, (short) -1),
            label2 == null ? null : new MenuCommand(label2, (short) -1)};
        if (page == null) {
            page = ImageBundle.create();
        }
        int top = BrowserScreen.contentTop + BrowserScreen.contentHeight / 3;
        page.offsetY = top;
        page.setArea((byte) 0, BrowserScreen.screenWidth, BrowserScreen.bottomBarBounds[0] - top);
        this.transitionPage = page;
        this.transitionState = 1;
        if (this.app != null) {
            this.app.refresh();
        }
    }

    /**
     * Closes the dialog and runs the chosen answer (0 left, 1 right).
     */
    private void chooseDialog(int choice) {
        if (this.dialogCmds == null) {
            return;
        }
        boolean chosen = this.dialogCmds[choice] != null;
        byte action = this.dialogActions[choice];
        Object value = this.dialogData[choice];
        boolean confirm = this.dialogConfirm;
        byte sub = this.dialogSub;
        this.closeDialog();
        if (!chosen || this.app == null) {
            return;
        }
        if (confirm) {
            Object[] request = (Object[]) value;
            if (request != null && request[0] != null) {
                this.app.startLoad((Object[]) request[0], (Object[]) request[1]);
            }
        }
        else if (action != -1) {
            this.answering = true;
            this.app.handleAction(action, sub, value);
            this.answering = false;
        }
    }

    private void closeDialog() {
        if (this.dialogCmds == null) {
            return;
        }
        this.dialogCmds = null;
        this.dialogActions = null;
        this.dialogData = null;
        this.transitionState = 0;
        this.transitionPage = null;
        if (this.app != null) {
            this.app.refresh();
        }
    }

    /**
     * Offers an action to the window first; true when the window consumed it. A window opened on
     * another one takes Exit (-127) as "close"; its panel takes the panel actions.
     */
    public boolean handleAction(byte action, byte subAction, Object data) {
        switch (action) {
            case -127:
                if (this.parent != null) {
                    this.clearPages();
                    return true;
                }
                return false;
            case -56:
                if (this.app != null) {
                    this.app.handleAction(action, subAction, data);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    // ===== Keys and touch =====

    /**
     * Key handling of the window: the open menu or dialog first, then the soft keys, then the
     * panel, then the page (focus, scrolling, shortcuts). flags[0] bit 4 asks BrowserScreen to
     * run its tab-strip keys again (Up at the top of the page).
     */
    public void dispatchKeyEvent(int keyCode, int action, int[] flags) {
        if (action == 2) {
            return;
        }
        if (this.popup != null && this.popup.state == 1) {
            if (action == 0) {
                this.popup.handleKey(keyCode);
                this.requestRepaintIfTop();
            }
            return;
        }
        if (this.menu != null && this.menu.state == 1) {
            if (action == 0) {
                this.menu.handleKey(keyCode);
                this.requestRepaintIfTop();
            }
            return;
        }
        if (this.dialogCmds != null) {
            this.handleDialogKey(keyCode, action);
            return;
        }
        if (keyCode == -6 || keyCode == -7) {
            if (action == 0) {
                this.handleSoftKey(keyCode);
            }
            return;
        }
        // A held key repeats only the moves; the other keys act once.
        if (action == 1 && keyCode != 1 && keyCode != 2 && keyCode != 5 && keyCode != 6 && (keyCode > -2031 || keyCode < -2034)) {
            return;
        }
        if (this.panel != null) {
            this.panel.handleKeyEvent(keyCode, flags);
            return;
        }
        this.dispatchKeyCodes(keyCode, flags);
    }

    private void handleDialogKey(int keyCode, int action) {
        ImageBundle page = this.transitionPage;
        switch (keyCode) {
            case 1:
            case 6:
                if (page != null) {
                    page.scrollContent(0, keyCode == 1 ? -20 : 20);
                    this.requestRepaintIfTop();
                }
                return;
            case 8:
            case -6:
                if (action == 0) {
                    this.chooseDialog(0);
                }
                return;
            case -7:
            case -8:
                if (action == 0) {
                    this.chooseDialog(1);
                }
                return;
            default:
                return;
        }
    }

    /**
     * The window's own key handling, without the panel: Up/Down move the focus to the previous
     * or next element in view or scroll, Left/Right page up and down (or switch start-page tabs),
     * Fire opens the focused element, Clear goes back, digits run the shortcuts.
     */
    public void dispatchKeyCodes(int keyCode, int[] flags) {
        ImageBundle page = this.getActivePage();
        if (page == null) {
            return;
        }
        ImageBundle current = this.getCurrentPage();
        // The virtual keys of a QWERTY keyboard (KeyMapping).
        switch (keyCode) {
            case -2031:
                keyCode = 1;
                break;
            case -2032:
                keyCode = 6;
                break;
            case -2033:
                keyCode = 2;
                break;
            case -2034:
                keyCode = 5;
                break;
            case -2035:
            case -2003:
                keyCode = 8;
                break;
            case -2001:
                this.handleSoftKey(-6);
                return;
            default:
                break;
        }
        switch (keyCode) {
            case 1:
            case 6:
                if (!this.moveFocus(page, keyCode == 6 ? 1 : -1) && keyCode == 1 && page.scrollY <= 0 && flags != null) {
                    // Nothing above: the tab strip may take the key.
                    flags[0] |= 6;
                }
                return;
            case 2:
            case 5:
                if (current != null && current.children != null) {
                    this.shiftPage(current, keyCode == 5 ? 1 : -1);
                }
                else {
                    this.scrollPage(page, keyCode == 5 ? 1 : -1);
                }
                return;
            case 8:
                if (this.editField(page)) {
                    return;
                }
                // A controller that works through this window would hand the key straight back.
                if (page.hasController() && page.controller.window != this) {
                    page.controller.handleKeyEvent(8, flags == null ? new int[1] : flags);
                }
                else if (page.focusBox != null) {
                    this.app.setStatus(page.activateFocused());
                }
                return;
            case -8:
                if (!this.navigate((byte) -1) && this.parent != null) {
                    this.clearPages();
                }
                this.app.refresh();
                return;
            case -2004:
            case -2005:
                this.dispatchKey(keyCode);
                return;
            default:
                break;
        }
        switch (keyCode) {
            case '2':
                this.scrollPage(page, -100);
                return;
            case '8':
                this.scrollPage(page, 100);
                return;
            case '7':
                this.zoomBy(-1);
                return;
            case '9':
                this.zoomBy(1);
                return;
            default:
                break;
        }
        byte shortcut = shortcutAction(keyCode);
        if (shortcut != 0) {
            this.app.dispatchAction(shortcut);
        }
    }

    /**
     * Opens the phone's editor on the focused text field of page, prefilled with its value. OK
     * (BrowserScreen.sendTextCommand) writes the text back into the field; the editor also offers
     * the input history, the clipboard (paste), copy and clear. False when no text field has the
     * focus.
     */
    public boolean editField(ImageBundle page) {
        byte[] item = this.getFocusedItem();
        if (page == null || item == null || item[0] != 7 || this.app == null) {
            return false;
        }
        int id = LayoutBox.readShort(item, ImageBundle.INPUT_FIELDS, 0);
        Object value = id >= 0 && page.strings != null && id < page.strings.size() ? page.strings.elementAt(id) : null;
        String text = value instanceof char[] ? new String((char[]) value) : value instanceof String ? (String) value : "";
        boolean password = LayoutBox.readShort(item, ImageBundle.INPUT_FIELDS, 2) == 3;
        TextBox box = new TextBox(StringTable.get(115), text, Platform.getInstance().clampTextSize(Math.max(512, text.length() + 256)),
                password ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(this.app.sendTextCommand);
        box.addCommand(this.app.cmdBackToMenu);
        box.addCommand(this.app.historyCommand);
        box.addCommand(this.app.pasteCommand);
        box.addCommand(this.app.copyCommand);
        box.addCommand(this.app.clearCommand);
        box.setCommandListener(this.app);
        this.app.display.setCurrent(box);
        return true;
    }

    /**
     * The number-key shortcuts that run a menu action (listed on the help page): 0 address,
     * 1 start page, 3 bookmarks, 4 previous window, 5 item menu, 6 next window, * find in page,
     * # numbered bookmarks. (2 and 8 go to the top and the end of the page, 7 and 9 zoom out
     * and in.) The window keys of a QWERTY keyboard (KeyMapping) run the next and previous
     * window, a new window, close window and the window menu.
     */
    public static byte shortcutAction(int keyCode) {
        switch (keyCode) {
            case '0':
                return 2;
            case '1':
                return 1;
            case '3':
                return 4;
            case '4':
                return 22;
            case '5':
                return 102;
            case '6':
                return 21;
            case '*':
                return 35;
            case '#':
                return 120;
            case -2010:
                return 21;
            case -2009:
                return 22;
            case -2011:
                return 23;
            case -2036:
                return 24;
            case -2023:
                return 88;
            default:
                return 0;
        }
    }

    /**
     * Steps the zoom ratio down (7) into the overview of the page, where LayoutBox draws the text
     * as bars, or back up (9) to its own size: 100%, 75%, 50%, 25%.
     */
    private void zoomBy(int step) {
        int ratio = this.zoomMode == 0 ? 256 : this.app.zoomRatio;
        ratio = Math.max(64, Math.min(256, ratio + step * 64));
        this.applyZoom(ratio == 256 ? 0 : 1, ratio);
    }

    /**
     * Moves the focus to the next (dir 1) or previous (-1) focusable element in view; when there
     * is none the page scrolls a step. False when the page could do neither.
     */
    private boolean moveFocus(ImageBundle page, int dir) {
        if (page.rootBox != null && page.document != null) {
            int[] view = viewRect(page);
            // A link wrapped over lines is in view while any of its parts is (after an #anchor
            // jump its first part may be above the view).
            boolean focusInView = page.focusBox != null && page.focusIndex >= 0
                    && page.document.hits(page.focusBox, page.focusIndex, view);
            LayoutBox[] box = new LayoutBox[] {focusInView ? page.focusBox : page.rootBox};
            int[] index = new int[] {focusInView ? page.focusIndex : -1};
            if (!focusInView && dir < 0) {
                // From below the view: the last element in view.
                LayoutBox[] scan = new LayoutBox[] {page.rootBox};
                int[] scanIndex = new int[] {-1};
                LayoutBox lastBox = null;
                int lastIndex = -1;
                while (page.document.findNext(page.rootBox, FOCUS_MASK, view, scan, scanIndex, 1) != null) {
                    lastBox = scan[0];
                    lastIndex = scanIndex[0];
                }
                if (lastBox != null) {
                    this.setFocus(page, lastBox, lastIndex);
                    return true;
                }
            }
            else if (page.document.findNext(page.rootBox, FOCUS_MASK, view, box, index, dir) != null) {
                this.setFocus(page, box[0], index[0]);
                return true;
            }
        }
        return this.scrollPage(page, dir * 2);
    }

    private void setFocus(ImageBundle page, LayoutBox box, int index) {
        page.focusBox = box;
        page.focusIndex = index;
        page.selectionVersion++;
        // An element near the foot of the view is brought up, clear of the link badge.
        int[] view = viewRect(page);
        int y = page.getPosition(box, index)[1];
        int line = 2 * TapDetector.fontHeight(BrowserScreen.uiFont) + 4;
        if (y > view[1] + view[3] - line) {
            page.scrollContent(0, y - view[1] - view[3] / 2);
        }
        this.app.setStatus(32);
        this.requestRepaintIfTop();
    }

    /**
     * Scrolls by step quarters of the view (100 or -100: to the end or the top); the focus moves
     * off elements that leave the view. False when the page did not move.
     */
    private boolean scrollPage(ImageBundle page, int step) {
        int[] view = viewRect(page);
        int dy = step * view[3] / 4;
        if (step >= 100) {
            dy = page.rootHeight;
        }
        else if (step <= -100) {
            dy = -page.rootHeight - view[3];
        }
        else if (step == 1 || step == -1) {
            dy = step * Math.max(10, view[3] - 20);
        }
        int before = page.scrollY;
        page.scrollContent(0, dy);
        if (page.scrollY == before) {
            return false;
        }
        if (page.focusBox != null && page.focusIndex >= 0) {
            int[] pos = page.getPosition(page.focusBox, page.focusIndex);
            if (pos[1] < page.scrollY || pos[1] >= page.scrollY + view[3]) {
                page.focusBox = null;
                page.focusIndex = -1;
                page.selectionVersion++;
            }
        }
        this.app.setStatus(2);
        return true;
    }

    /**
     * A swipe key (-2005 right, -2004 left): on the start page the neighbouring tab, else the
     * previous or next page of the window.
     */
    public void dispatchKey(int keyCode) {
        ImageBundle current = this.getCurrentPage();
        int step = keyCode == -2004 ? 1 : -1;
        if (current != null && current.children != null) {
            this.shiftPage(current, step);
        }
        else {
            this.navigate((byte) step);
        }
        this.requestRepaintIfTop();
    }

    /**
     * Pointer input on the soft-key bar (0 down, 1 move, 2 up): a release on the left half is the
     * left soft key, on the right half the right one.
     */
    public void handleBarTouch(int x, int y, int action) {
        if (action != 2) {
            return;
        }
        this.handleSoftKey(x < BrowserScreen.screenWidth / 2 ? -6 : -7);
        this.requestRepaintIfTop();
    }

    /**
     * Opens the context menu of the element at x, y (-1, -1 for the focused one): the link
     * commands for a link, the image commands for an image, else the page commands.
     */
    public void showContextMenu(int x, int y) {
        ImageBundle page = this.getActivePage();
        if (page == null || this.app == null) {
            return;
        }
        if (x >= 0 && y >= 0 && page.rootBox != null && page.document != null) {
            int cx = page.scrollX + x;
            int cy = page.scrollY + y - BrowserScreen.contentTop - page.top;
            LayoutBox[] box = new LayoutBox[] {page.rootBox};
            int[] index = new int[] {-1};
            if (page.document.findNext(page.rootBox, FOCUS_MASK, new int[] {cx, cy, 1, 1}, box, index, 1) != null) {
                page.focusBox = box[0];
                page.focusIndex = index[0];
                page.selectionVersion++;
            }
        }
        byte[] item = this.getFocusedItem();
        int[] ids;
        if (item != null && ImageBundle.isLinkType(item[0])) {
            ids = new int[] {82, 30, 13};
        }
        else if (item != null && ImageBundle.isImageType(item[0])) {
            ids = new int[] {36, 61, 30};
        }
        else {
            // 47 is the Files submenu (file manager, choose a file); nothing else offers it.
            ids = new int[] {23, 30, 35, 47, 63, 33};
        }
        PageBuffer menu = new PageBuffer(4, 1, this.app);
        BrowserScreen.addMenuItems(menu, ids);
        // A page of the browsing history takes its page marks (actions 83-87, ScreenManager):
        // read or new, shown in or hidden from the short history list, removed.
        int entry = ScreenManager.indexOf(page);
        if (entry != -1 && ScreenManager.getInstance().isAvailable()) {
            int marks = ScreenManager.getInstance().getMarks(entry);
            BrowserScreen.addMenuItems(menu, new int[] {(marks & ScreenManager.NEW) != 0 ? 87 : 85, (marks & ScreenManager.HIDDEN) != 0 ? 83 : 84, 86});
        }
        // An image shown on its own (an image resource page) can be saved to a file (action 61,
        // which nothing else offers).
        if (page.isImageResource()) {
            menu.addItem(StringTable.get(633), (byte) 61, null);
        }
        // The focused link or image can be fetched through the gateway (command "download",
        // action 124) or kept in the user's online storage (command "saveto", action 123).
        if (item != null && (ImageBundle.isLinkType(item[0]) || ImageBundle.isImageType(item[0]))) {
            menu.addItem(StringTable.get(124), (byte) 124, null);
            menu.addItem(StringTable.get(427), (byte) 123, null);
        }
        this.showMenu(null, x < 0 ? -1 : Math.max(0, x - 20), y < 0 ? -1 : y, menu);
        this.app.refresh();
    }

    /**
     * Touches while text selection is on: inside the page a drag selects text from the point
     * touched first (and scrolls when it leaves the text), a release ends the selection.
     */
    public void handleSelectionTouch(int x, int y, int action) {
        ImageBundle page = this.getActivePage();
        if (page == null || y < BrowserScreen.contentTop || y >= BrowserScreen.contentTop + BrowserScreen.contentHeight) {
            return;
        }
        int cx = page.scrollX + x;
        int cy = page.scrollY + y - BrowserScreen.contentTop - page.top;
        AppState state = AppState.getInstance();
        switch (action) {
            case 0:
                state.startDrag(cx, cy);
                break;
            case 1:
                if (!state.dragTo(cx, cy, cy) && AppState.touchY != 0) {
                    page.scrollContent(0, AppState.touchY - y);
                }
                break;
            case 2:
                state.endDrag();
                break;
            default:
                break;
        }
        AppState.touchX = x;
        AppState.touchY = action == 2 ? 0 : y;
        this.requestRepaintIfTop();
    }

    /**
     * Whether touches go to the text selection (selection mode is on).
     */
    public static boolean isSelectionMode() {
        return AppState.getInstance().isActive();
    }

    /**
     * Whether the window covers the tab bar: a menu, a dialog or a window opened on another.
     */
    public boolean hidesTabBar() {
        return this.parent != null || this.hasOverlay() || this.transitionState == 1;
    }

    /**
     * Moves to the previous (-1) or next (+1) tab of a tabbed page, in the order of the tab header.
     */
    public void shiftPage(ImageBundle page, int step) {
        if (page == null || page.children == null || page.children.size() == 0) {
            return;
        }
        byte[] order = this.app.tabOrder;
        int slot = -1;
        if (order != null) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == page.selectedIndex) {
                    slot = i;
                }
            }
        }
        int target;
        if (slot < 0) {
            target = (page.selectedIndex + step + page.children.size()) % page.children.size();
        }
        else {
            int next = slot + step;
            while (next >= 0 && next < order.length && order[next] >= page.children.size()) {
                next += step;
            }
            if (next < 0 || next >= order.length) {
                return;
            }
            target = order[next];
        }
        this.switchPage(page, target);
    }

    /**
     * Shows tab slot of a tabbed page; a tab that has not been filled is loaded.
     */
    public void switchPage(ImageBundle page, int slot) {
        if (page == null || page.children == null || slot < 0 || slot >= page.children.size()) {
            return;
        }
        if (page.selectedIndex != slot) {
            page.selectedIndex = slot;
            page.pageChanged = 1;
            TabFeedback.onTabChanged();
        }
        Object[] entry = (Object[]) page.children.elementAt(slot);
        ImageBundle tab = (ImageBundle) entry[2];
        if (tab != null) {
            tab.showCount++;
            if (tab.controller instanceof RefreshTask) {
                ((RefreshTask) tab.controller).refresh();
            }
        }
        this.resetFocus();
        this.updateTitle();
        this.requestRepaintIfTop();
    }

    /**
     * Lays the current page out again after a tap left the overview: the window shows its pages
     * at their own size again.
     */
    public void refreshLayout() {
        this.zoomMode = 0;
        ImageBundle page = this.getActivePage();
        if (page != null && page.rootBox != null) {
            page.rootBox.invalidate();
        }
        this.requestRepaintIfTop();
    }

    /**
     * Scrolls a page in overview mode by dy content pixels.
     */
    public static void scrollBy(ImageBundle page, int dy) {
        if (page == null) {
            return;
        }
        if (page.scrollContent(0, dy) && BrowserScreen.getInstance() != null) {
            BrowserScreen.getInstance().setStatus(2);
        }
    }

    /**
     * After a touch: the tab strip is laid out for the window count again, and a fling the
     * release started (flinging) runs on.
     */
    public static void initTabs() {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser != null && browser.items != null && browser.items.size() < 2) {
            browser.tabBarState = 0;
        }
        if (flinging == 1 && browser != null) {
            fling(browser);
        }
    }

    private static java.util.Timer flingTimer;

    /**
     * Scrolls the page on show by the release's velocity (TapDetector.velocityX/Y, pixels a
     * second), slowing by a tenth every 40 ms frame, until it nearly stops, reaches an edge, or a
     * new touch clears the velocity.
     */
    private static synchronized void fling(final BrowserScreen browser) {
        if (flingTimer != null) {
            flingTimer.cancel();
        }
        flingTimer = new java.util.Timer();
        flingTimer.schedule(new java.util.TimerTask() {
            public void run() {
                BrowserWindow window = browser.getActiveWindow();
                ImageBundle page = window == null ? null : window.getActivePage();
                int vx = TapDetector.velocityX;
                int vy = TapDetector.velocityY;
                if (page == null || flinging == 0 || Math.abs(vx) < 60 && Math.abs(vy) < 60
                        || !page.scrollContent(-vx / 25, -vy / 25)) {
                    flinging = 0;
                    TapDetector.velocityX = 0;
                    TapDetector.velocityY = 0;
                    this.cancel();
                    return;
                }
                TapDetector.velocityX = vx * 9 / 10;
                TapDetector.velocityY = vy * 9 / 10;
                browser.setStatus(2);
            }
        }, 40L, 40L);
    }

    /**
     * Repaints only when this window is the one showing.
     */
    public void requestRepaintIfTop() {
        if (this.app != null && this.app.getActiveWindow() == this) {
            this.app.refresh();
        }
    }

    // ===== Paint =====
    // Palette entries of the window's painters: 8-11 soft-key bar gradient, 12 bar text, 13 bar
    // edge, 16-19 title strip gradient, 20 title text, 21 progress, 24 scroll track and progress
    // track, 25 scroll thumb, 28-29 tab header gradient, 30 selected tab, 31 frames, 32 tab arrows,
    // 33 badge background, 34 badge frame, 35 badge text; 3 is the page background and 142 the
    // focus colour.

    /**
     * The page shown for page: the selected tab of a tabbed container, else page itself.
     */
    private static ImageBundle shownPage(ImageBundle page) {
        if (page == null || page.children == null) {
            return page;
        }
        if (page.selectedIndex < 0 || page.selectedIndex >= page.children.size()) {
            return null;
        }
        return (ImageBundle) ((Object[]) page.children.elementAt(page.selectedIndex))[2];
    }

    /**
     * Lays page out for the band's width when it was laid out for another width (or changed),
     * then paints it into the band top..top+height, scrolled, queuing its images for decoding.
     */
    private static void paintPage(Canvas g, ImageBundle page, int top, int width, int height) {
        if (page == null || page.rootBox == null || height <= 0) {
            return;
        }
        if (page.width != width || page.height != height) {
            page.setArea((byte) page.top, width, height);
        }
        // Where the page stands on the screen: TouchController takes it off a tap's y.
        page.offsetY = top;
        if (page.rootWidth != width) {
            page.rootBox.invalidate();
        }
        page.rootBox.layout(width, page.layoutFlags(), page);
        // A new zoom or layout may leave the view past the page's new end.
        page.scrollTo(page.scrollX, page.scrollY);
        g.pushClip();
        g.clipRect(0, top, width, height);
        // begin/end bring the origin back even when a box's paint stops half way.
        g.begin();
        // Zoomed, the boxes are drawn at scaled positions and culled with the page's own bounds;
        // mode 2 draws images and background images, unless Images is Off.
        g.translate(-page.scale(page.scrollX), top - page.scale(page.scrollY));
        page.rootBox.paint(g, page, page.scrollX, page.scrollY, page.toContentDelta(width), page.toContentDelta(height), page.isTextOnly() ? 0 : 2);
        g.end();
        g.restoreClip();
        ImageLoader.wakeLoader();
    }

    /**
     * The current page in the content band, below its tab header when it is a tabbed container;
     * the screen shade goes over it.
     */
    public void paintMain(Canvas g, int flags) {
        int width = BrowserScreen.screenWidth;
        int top = BrowserScreen.contentTop;
        int height = BrowserScreen.contentHeight;
        g.setColor(DeviceInfo.palette[3]);
        g.fillRect(0, top, width, height);
        ImageBundle page = shownPage(this.getCurrentPage());
        if (page != null) {
            paintPage(g, page, top + page.top, width, height - page.top);
        }
        this.app.paintBackground(g, 0, top, width, height, true);
    }

    /**
     * A frame around the focused element (every line of wrapped text, every part of a link).
     */
    public void paintFocusRing(Canvas g) {
        ImageBundle page = shownPage(this.getCurrentPage());
        LayoutBox box;
        int index;
        if (page == null || (box = page.focusBox) == null || (index = page.focusIndex) < 0 || index >= box.childCount) {
            return;
        }
        int top = BrowserScreen.contentTop + page.top;
        int originX = 0;
        int originY = 0;
        for (LayoutBox b = box; b.parent != null; b = b.parent) {
            originX += LayoutBox.getBoxX(b);
            originY += LayoutBox.getBoxY(b);
        }
        int last = index;
        // A link (tag 14) covers the elements up to its closing tag 15.
        if (ImageBundle.getChildBytes(box, index)[0] == 14) {
            while (last + 1 < box.childCount && ImageBundle.getChildBytes(box, last + 1)[0] != 15) {
                last++;
            }
        }
        g.save();
        g.clipRect(0, top, BrowserScreen.screenWidth, BrowserScreen.contentHeight - page.top);
        g.setColor(DeviceInfo.palette[142]);
        for (int n = index; n <= last; n++) {
            if (ImageBundle.getChildBytes(box, n)[0] == 32) {
                short[] xs = box.getXArray(n, page);
                int[] ys = box.getYArray(n, page);
                short[] ws = box.getWidthArray(n, page);
                int[] hs = box.getHeightArray(n, page);
                if (xs == null || ys == null || ws == null || hs == null) {
                    continue;
                }
                for (int i = 0; i < xs.length && i < ys.length && i < ws.length && i < hs.length; i++) {
                    g.drawOutline(page.scale(originX + xs[i] - page.scrollX) - 1, top + page.scale(originY + ys[i] - page.scrollY) - 1, page.scale(ws[i]) + 2, page.scale(hs[i]) + 2);
                }
            } else if (box.xStarts[n] != 4095 && box.yStarts[n] != 1048575 && box.widths[n] > 0 && box.heights[n] > 0) {
                g.drawOutline(page.scale(originX + box.xStarts[n] - page.scrollX) - 1, top + page.scale(originY + box.yStarts[n] - page.scrollY) - 1, page.scale(box.widths[n]) + 2, page.scale(box.heights[n]) + 2);
            }
        }
        g.restore();
    }

    /**
     * The address of the focused link in a small box at the foot of the content band (not for
     * links to the browser's own "ext:" pages).
     */
    public void paintBadge(Canvas g) {
        ImageBundle page = shownPage(this.getCurrentPage());
        String url;
        if (page == null || page.focusBox == null || StringUtil.isEmpty(url = page.getLinkUrl()) || ArgumentBuilder.isInternalUrl(url)) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int font = BrowserScreen.uiFont;
        int h = TapDetector.fontHeight(font) + 2;
        int w = Math.min(BrowserScreen.screenWidth - 4, TapDetector.stringWidth(font, url) + 6);
        int x = 2;
        int y = BrowserScreen.contentTop + BrowserScreen.contentHeight - h - 2;
        g.save();
        g.setColor(palette[33]);
        g.fillRect(x, y, w, h);
        g.setColor(palette[34]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(font);
        g.setColor(palette[35]);
        g.drawText(url, x + 3, y + 1, w - 6, h - 2, 1, 2, "...", true, 0);
        g.restore();
    }

    /**
     * The scroll bar at the right edge of the page band, when the page is taller than the band.
     */
    public void paintSlide(Canvas g) {
        ImageBundle page = shownPage(this.getCurrentPage());
        if (page == null) {
            return;
        }
        int top = BrowserScreen.contentTop + page.top;
        int height = BrowserScreen.contentHeight - page.top;
        int total = page.rootHeight;
        int view = page.toContentDelta(height);
        if (height <= 0 || total <= view) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int x = BrowserScreen.screenWidth - 3;
        int thumb = Math.max(8, height * view / total);
        int scroll = Math.max(0, Math.min(page.scrollY, total - view));
        int thumbY = top + (height - thumb) * scroll / (total - view);
        g.save();
        g.setColor(palette[24]);
        g.fillRect(x, top, 3, height);
        g.setColor(palette[25]);
        g.fillRect(x, thumbY, 3, thumb);
        g.restore();
    }

    /**
     * The progress line under the title strip while the window loads; it keeps moving until the
     * load ends.
     */
    public void paintProgress(Canvas g) {
        if (!this.isLoading()) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int w = BrowserScreen.screenWidth;
        int y = BrowserScreen.contentTop;
        int block = Math.max(8, w / 4);
        int pos = (int) (System.currentTimeMillis() / 20 % (w + block)) - block;
        g.save();
        g.graphics.setClip(0, y, w, 2);
        g.setColor(palette[24]);
        g.fillRect(0, y, w, 2);
        g.setColor(palette[21]);
        g.fillRect(pos, y, block, 2);
        g.restore();
        this.app.invalidateAsync(64 | 128);
    }

    /**
     * The background of the title strip.
     */
    public void paintStrip(Canvas g, int y, int w, int h) {
        if (h <= 0) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        g.save();
        g.graphics.setClip(0, y, w, h);
        g.drawPattern(palette, 0, y, w, h, true, 16, 4);
        g.setColor(palette[13]);
        g.drawLine(0, y + h - 1, w - 1, y + h - 1);
        g.restore();
    }

    /**
     * The title of the shown page (else its container's title, else the address unless it is one
     * of the browser's own "ext:" pages) on the title strip.
     */
    public void paintTitle(Canvas g, int y, int w, int h) {
        ImageBundle page = this.getCurrentPage();
        if (h <= 0 || page == null) {
            return;
        }
        ImageBundle shown = shownPage(page);
        String title = shown == null ? null : shown.getTitle();
        if (StringUtil.isEmpty(title)) {
            title = page.getTitle();
        }
        if (StringUtil.isEmpty(title) && !ArgumentBuilder.isInternalUrl(page.getAddress())) {
            title = page.getAddress();
        }
        g.save();
        g.graphics.setClip(0, y, w, h);
        g.setFont(BrowserScreen.uiFont);
        g.setColor(DeviceInfo.palette[20]);
        g.drawText(title, 4, y, w - 8, h - 1, 2, 2, "...", true, 0);
        g.restore();
    }

    /**
     * The soft-key menu and the popup menu over it, each while it shows.
     */
    public void paintOverlay(Canvas g) {
        if (this.menu != null) {
            this.menu.paint(g);
        }
        if (this.popup != null) {
            this.popup.paint(g);
        }
    }

    /**
     * The frame of the dialog on show: its text is the transition page (paintTransition), its
     * choices are the soft-key labels; this draws the shade line above it and its side edges.
     */
    public void paintDialog(Canvas g) {
        ImageBundle page = this.transitionPage;
        if (this.dialogCmds == null || page == null) {
            return;
        }
        int top = Math.max(BrowserScreen.contentTop, page.offsetY);
        int bottom = BrowserScreen.bottomBarBounds[0];
        int w = BrowserScreen.screenWidth;
        g.save();
        g.graphics.setClip(0, top - 3, w, bottom - top + 3);
        g.setColor(DeviceInfo.palette[21]);
        g.fillRect(0, top - 3, w, 3);
        g.setColor(DeviceInfo.palette[31]);
        g.drawLine(0, top, 0, bottom - 1);
        g.drawLine(w - 1, top, w - 1, bottom - 1);
        g.restore();
    }

    /**
     * The tab header of a tabbed container (the start page): five cells between two 12-pixel
     * arrow zones, the selected tab in the middle cell and the others around it in the order of
     * BrowserScreen.tabOrder.
     */
    public void paintTabBar(Canvas g) {
        ImageBundle page = this.getCurrentPage();
        byte[] order = this.app.tabOrder;
        if (page == null || page.children == null || page.children.size() == 0 || order == null) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int width = BrowserScreen.screenWidth;
        int y = BrowserScreen.contentTop;
        int h = BrowserScreen.tabHeaderHeight;
        int selected = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == page.selectedIndex) {
                selected = i;
            }
        }
        g.save();
        g.graphics.setClip(0, y, width, h);
        g.drawPattern(palette, 0, y, width, h, true, 28, 2);
        g.setColor(palette[31]);
        g.drawLine(0, y + h - 1, width - 1, y + h - 1);
        g.setColor(palette[32]);
        int mid = y + h / 2;
        for (int i = 0; i < 4; i++) {
            g.drawLine(3 + i, mid - i, 3 + i, mid + i);
            g.drawLine(width - 4 - i, mid - i, width - 4 - i, mid + i);
        }
        int usable = width - 24;
        int cell = usable / 5;
        int x = 12;
        for (int t = 0; t < 5; t++) {
            int w = t == 2 ? cell + usable % 5 : cell;
            int slot = selected - 2 + t;
            int entry = selected < 0 || slot < 0 || slot >= order.length ? -1 : order[slot];
            if (entry >= 0 && entry < page.children.size()) {
                Object[] tab = (Object[]) page.children.elementAt(entry);
                if (entry == page.selectedIndex) {
                    g.setColor(palette[30]);
                    g.fillRect(x + 1, y + 1, w - 2, h - 3);
                    g.setColor(palette[31]);
                    g.drawOutline(x, y, w, h - 1);
                }
                Image icon = (Image) tab[1];
                if (icon != null) {
                    int ix = x + (w - icon.getWidth()) / 2;
                    int iy = y + (h - icon.getHeight()) / 2;
                    g.drawImage(icon, ix, iy, Graphics.TOP | Graphics.LEFT);
                    g.setColor(palette[31]);
                    g.drawRect(ix - 1, iy - 1, icon.getWidth() + 1, icon.getHeight() + 1);
                }
            }
            x += w;
        }
        g.restore();
    }

    /**
     * The transition page over the content band, from its offsetY down to the soft-key bar.
     */
    public void paintTransition(Canvas g) {
        ImageBundle page = this.transitionPage;
        if (page == null) {
            return;
        }
        int width = BrowserScreen.screenWidth;
        int top = Math.max(BrowserScreen.contentTop, page.offsetY);
        int height = BrowserScreen.bottomBarBounds[0] - top;
        if (height <= 0) {
            return;
        }
        g.save();
        g.graphics.setClip(0, top, width, height);
        g.setColor(DeviceInfo.palette[3]);
        g.fillRect(0, top, width, height);
        paintPage(g, page, top, width, height);
        g.setColor(DeviceInfo.palette[31]);
        g.drawLine(0, top, width - 1, top);
        g.restore();
    }

    /**
     * The soft-key bar: the labels of the window's left and right commands; the screen shade goes
     * over it.
     */
    public void paintBar(Canvas g) {
        int y = BrowserScreen.bottomBarBounds[0];
        int h = BrowserScreen.bottomBarBounds[1] - y;
        int w = BrowserScreen.screenWidth;
        if (h <= 0) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        MenuCommand left = this.resolveLeftCmd();
        MenuCommand right = this.resolveRightCmd();
        g.save();
        g.graphics.setClip(0, y, w, h);
        g.drawPattern(palette, 0, y, w, h, true, 8, 4);
        g.setColor(palette[13]);
        g.drawLine(0, y, w - 1, y);
        g.setFont(BrowserScreen.uiFont);
        g.setColor(palette[12]);
        if (left != null) {
            g.drawText(left.getLabel(), 3, y + 1, w / 2 - 3, h - 1, 1, 2, "...", true, 0);
        }
        if (right != null) {
            g.drawText(right.getLabel(), w / 2, y + 1, w / 2 - 3, h - 1, 3, 2, "...", true, 0);
        }
        g.restore();
        this.app.paintBackground(g, 0, y, w, h, false);
    }

    /**
     * Paints a tag-51 element in bounds: a busy bar whose block keeps moving while it shows.
     */
    public static void paint(Canvas g, int[] bounds) {
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        if (w < 3 || h < 3) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int block = Math.max(4, w / 4);
        int pos = (int) (System.currentTimeMillis() / 20 % (w - 2 + block)) - block;
        g.save();
        g.setColor(palette[24]);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(palette[31]);
        g.drawRect(x, y, w - 1, h - 1);
        g.clipRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(palette[21]);
        g.fillRect(x + 1 + pos, y + 1, block, h - 2);
        g.restore();
        if (BrowserScreen.getInstance() != null) {
            BrowserScreen.getInstance().invalidateAsync(2);
        }
    }

    /**
     * Paints an element that LayoutBox has no case for: file-list rows (tag 57) through
     * FileBrowser.paintItem with their record from page.items; other tags draw nothing.
     */
    public static void paintElement(Canvas g, byte[] element, int[] bounds, ImageBundle page) {
        if (element[0] != 57 || bounds == null) {
            return;
        }
        int index = LayoutBox.readShort(element, indexPattern, 0);
        if (index >= 0 && index < page.items.size()) {
            FileBrowser.paintItem(g, page, bounds, page.items.elementAt(index));
        }
    }

    /**
     * Adds a custom element of type tag, w by h, carrying record (stored in page.items).
     */
    public static void buildOp(ImageBundle page, int tag, int w, int h, Object[] record) {
        // The tag, an empty header, then field 0 of indexPattern: the record's index in page.items.
        byte[] element = new byte[5];
        element[0] = (byte) tag;
        ImageBundle.writeShort(element, 3, (short) page.items.size());
        page.items.addElement(record);
        page.addElement(element, w, h);
    }
}
