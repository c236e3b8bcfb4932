package unnamed;

/**
 * Base of the controllers that run a window's panel or a page: FileBrowser, PageLoader and
 * RefreshTask. A window holds one in BrowserWindow.context, a page in ImageBundle.controller.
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
        // GAP(windows): bind the page to this controller
    }

    /**
     * A soft-key command of the window.
     */
    public void handleCommand(MenuCommand cmd) {
        // GAP(windows): default handling of the window's soft-key commands
    }

    /**
     * A menu item of group -120 with the data of the chosen item.
     */
    public void handleCommand(byte id, Object data) {
        // GAP(windows): default handling of page menu commands
    }

    /**
     * A menu item of the controller's own menu group.
     */
    public void handleAction(byte id) {
        // GAP(windows): default handling of the controller's menu items
    }

    /**
     * A key (mapped code, 8 = FIRE); flags[0] collects the result bits.
     */
    public void handleKeyEvent(int keyCode, int[] flags) {
        // GAP(windows): default key handling of a controller
    }

    /**
     * True when the controller has nothing running, so a long press may start.
     */
    public boolean isDone() {
        // GAP(windows): report whether the controller is busy
        return true;
    }
}
