package unnamed;

/**
 * Base of the controllers that run a window's panel or a page: FileBrowser, PageLoader and
 * RefreshTask. A window holds one in BrowserWindow.panel, a page in ImageBundle.controller.
 */
public abstract class Screen {
    public BrowserScreen browser;
    public BrowserWindow window;
    /**
     * The directory or location the controller shows.
     */
    public String path;
    /**
     * The menu the left soft key opens.
     */
    public PageBuffer menu;
    public MenuCommand leftCmd;
    public MenuCommand rightCmd;

    public Screen(BrowserScreen browser, BrowserWindow window) {
        this.browser = browser;
        this.window = window;
    }

    /**
     * Binds the controller to the page it fills.
     */
    public void attach(ImageBundle page) {
        if (page != null) {
            page.setHandler(this);
        }
    }

    /**
     * A soft-key command of the window.
     */
    public void handleCommand(MenuCommand cmd) {
        if (this.window != null) {
            this.window.dispatchCommand(cmd);
        }
    }

    /**
     * A menu item of group -120 with the data of the chosen item. A controller without a page
     * menu of its own has none to run.
     */
    public void handleCommand(byte id, Object data) {
    }

    /**
     * A menu item of the controller's own menu group: item 1 (open) is the fire key; a
     * controller without its own menu has no other items.
     */
    public void handleAction(byte id) {
        if (id == 1) {
            this.handleKeyEvent(8, new int[1]);
        }
    }

    /**
     * A key (mapped code, 8 = FIRE); flags[0] collects the result bits.
     */
    public void handleKeyEvent(int keyCode, int[] flags) {
        if (this.window != null) {
            this.window.dispatchKeyCodes(keyCode, flags);
        }
    }

    /**
     * True when the controller has nothing running, so a long press may start.
     */
    public boolean isDone() {
        return true;
    }
}
