package unnamed;

import java.util.Vector;

/**
 * An in-canvas popup or list menu. kind picks the look (2 tab/main menu, 4 page and tools menus,
 * 5 window menu, 10 file menu, 12 address-bar popup); action is the code a chosen item is
 * dispatched with: 1 makes the item id itself the action, a negative code routes the item to
 * BrowserScreen.handleAction(action, id).
 */
public class PageBuffer {
    /**
     * 1 while the menu is showing.
     */
    public byte state = 0;
    private final int kind;
    private final int action;
    private final BrowserScreen browser;
    private final Vector items = new Vector();

    /**
     * The main menu: item ids are actions.
     */
    public PageBuffer(BrowserScreen browser) {
        this(0, 1, browser);
    }

    public PageBuffer(int kind, int action, BrowserScreen browser) {
        this.kind = kind;
        this.action = action;
        this.browser = browser;
    }

    /**
     * Adds an item; with a parent it goes into that item's submenu.
     */
    public MenuEntry addItem(String label, byte id, MenuEntry parent) {
        MenuEntry entry = new MenuEntry();
        entry.label = label;
        entry.commandId = id;
        // GAP(windows): submenus (parent) are not kept apart from the top level
        this.items.addElement(entry);
        return entry;
    }

    /**
     * Adds an item that carries a data value (a window index for id 98).
     */
    public MenuEntry addEntry(String label, int data, int id, MenuEntry parent) {
        MenuEntry entry = new MenuEntry();
        entry.label = label;
        entry.commandId = id;
        // GAP(windows): keep data and the submenu parent with the item
        this.items.addElement(entry);
        return entry;
    }

    public void addSeparator() {
        // GAP(windows): separator line between items
    }

    /**
     * Opens the menu on a window.
     */
    public void attach(BrowserWindow window) {
        // GAP(windows): show the menu (state 1) and take keys until it is dismissed
    }

    public void dismiss() {
        this.state = 0;
    }

    public void handleKey(int keyCode) {
        // GAP(windows): move the selection, open submenus, dispatch the chosen item
    }

    public void handleTouch(int x, int y, int action) {
        // GAP(windows): touch on the menu
    }
}
