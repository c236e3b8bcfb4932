package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The bookmarks panel: the handler of the start page's bookmarks tab (new RefreshTask(browser,
 * null, 4)) and the add-bookmark panel shown in its own window (new RefreshTask(browser, window)).
 */
public final class RefreshTask extends Screen implements CommandListener {
    // Menu items of the bookmarks tab (group -120, page controller).
    public static final byte OPEN = 1;
    public static final byte RENAME = 2;
    public static final byte DELETE = 3;

    // The add-bookmark panel's one-time set-up has run.
    public static boolean initialized;

    // The page this panel fills: the bookmarks list or the add-bookmark form.
    private ImageBundle page;
    // Bookmark being renamed in the TextBox, and that TextBox's commands.
    private int renameIndex = -1;
    private Command okCommand;
    private Command cancelCommand;

    public RefreshTask(BrowserScreen browser, BrowserWindow window, int mode) {
        super(browser, window);
        this.menu = new PageBuffer(4, -120, browser);
        this.menu.addItem(StringTable.get(607), OPEN, null);
        this.menu.addItem(StringTable.get(611), RENAME, null);
        this.menu.addItem(StringTable.get(608), DELETE, null);
    }

    public RefreshTask(BrowserScreen browser, BrowserWindow window) {
        super(browser, window);
        this.leftCmd = new MenuCommand(StringTable.get(427), (short) -1);
        this.rightCmd = new MenuCommand(StringTable.get(424), (short) -1);
    }

    // Binds the bookmarks tab page and lists the bookmarks in it.
    public final void attach(ImageBundle page) {
        super.attach(page);
        this.page = page;
        refresh();
    }

    // Reads the stored bookmarks again.
    public static void reloadAll() {
        Favorites.load();
    }

    // Lists the bookmarks in the attached page, one link a line, or says there are none.
    public final void refresh() {
        if (page == null) {
            return;
        }
        page.clear();
        page.setUrl("ext:lp:lp_favor");
        page.openBody();
        page.openSection();
        page.setTitle(StringTable.get(6));
        if (Favorites.size() == 0) {
            page.addText(StringTable.get(372));
            page.addBreak();
        }
        for (int i = 0; i < Favorites.size(); i++) {
            page.openLink(Favorites.getUrl(i), null);
            page.setStyle(ImageBundle.linkStyle);
            page.addText(Favorites.getTitle(i));
            page.closeLink();
            page.addBreak();
        }
        page.closeSection();
        page.complete();
    }

    // The add-bookmark panel's one-time set-up: the stored bookmarks are read.
    public final void init() {
        reloadAll();
        initialized = true;
    }

    // Shows the add-bookmark form in this panel's window: a title field (the page's title) and an
    // address field (the page's URL, else its address); Save stores it, Cancel closes the window.
    public final void start(int cacheFlag, String address, String pageUrl) {
        String url = StringUtil.isEmpty(pageUrl) ? address : pageUrl;
        // The name offered is the bookmarked page's title, else its address.
        String title = null;
        try {
            title = browser.getCurrentWindow().getActivePage().getTitle();
        } catch (Exception e) {
        }
        if (StringUtil.isEmpty(title)) {
            title = address;
        }
        page = window.getActivePage();
        if (page == null) {
            page = ImageBundle.create();
            window.attachPage(page);
        }
        page.clear();
        page.setUrl("ext:add_favorite");
        page.openBody();
        page.openSection();
        page.setTitle(StringTable.get(372));
        int width = BrowserScreen.contentWidth - 6;
        int height = TapDetector.fontHeight(BrowserScreen.uiFont) + 4;
        page.addText(StringTable.get(620));
        page.addBreak();
        byte[] key = TapDetector.toBytes("title");
        page.addTextField(0, key, key, TapDetector.toBytes(title == null ? "" : title), null, width, height, 256, 1, 1, 0);
        page.addBreak();
        page.addText(StringTable.get(614));
        page.addBreak();
        key = TapDetector.toBytes("url");
        page.addTextField(0, key, key, TapDetector.toBytes(url == null ? "" : url), null, width, height, 1024, 1, 1, 0);
        page.addBreak();
        page.closeSection();
        page.complete();
        window.setCommands(leftCmd, rightCmd);
    }

    // Soft keys of the add-bookmark window: Save adds the form's title and address and refreshes
    // the start page's bookmarks tab.
    public void handleCommand(MenuCommand cmd) {
        if (cmd == leftCmd) {
            String[][] values = page.form.getValues();
            String title = StringResources.getValue(values[0], values[1], "title");
            String url = StringResources.getValue(values[0], values[1], "url");
            // An empty address adds nothing and keeps the form open.
            if (!Favorites.add(title, url)) {
                return;
            }
            browser.refreshFavorites(false);
        }
        if (cmd == leftCmd || cmd == rightCmd) {
            window.destroy();
            browser.refresh();
        }
    }

    // Fire on a bookmark of the bookmarks tab opens its menu (open, rename, delete); the
    // add-bookmark form keeps the window's own key handling.
    public void handleKeyEvent(int keyCode, int[] flags) {
        if (window == null && keyCode == 8) {
            if (page != null && Favorites.indexOf(page.getLinkUrl()) >= 0) {
                browser.getActiveWindow().showMenu(null, -1, -1, menu);
                browser.refresh();
            }
            return;
        }
        super.handleKeyEvent(keyCode, flags);
    }

    // Menu of the bookmarks tab, acting on the focused bookmark.
    public void handleCommand(byte id, Object data) {
        int index = page == null ? -1 : Favorites.indexOf(page.getLinkUrl());
        if (index < 0) {
            return;
        }
        switch (id) {
            case OPEN:
                Favorites.open(index);
                break;
            case RENAME:
                renameIndex = index;
                TextBox box = new TextBox(StringTable.get(611), Favorites.getTitle(index), 256, TextField.ANY);
                okCommand = new Command(StringTable.get(422), Command.OK, 1);
                cancelCommand = new Command(StringTable.get(424), Command.CANCEL, 1);
                box.addCommand(okCommand);
                box.addCommand(cancelCommand);
                box.setCommandListener(this);
                browser.display.setCurrent(box);
                break;
            case DELETE:
                Favorites.remove(index);
                browser.refreshFavorites(false);
                browser.refresh();
                break;
        }
    }

    // The rename TextBox: OK stores the new title (an empty one is refused), then the browser
    // screen comes back.
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand && Favorites.rename(renameIndex, ((TextBox) d).getString())) {
            browser.refreshFavorites(false);
        }
        renameIndex = -1;
        browser.display.setCurrent(browser);
        browser.refresh();
    }
}
