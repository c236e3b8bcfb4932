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
     * The items of the level on show: the top level or an opened submenu.
     */
    private Vector level = this.items;
    /**
     * The submenu entries opened on the way down to the level on show.
     */
    private final Vector path = new Vector();
    private int selected = 0;
    private int first = 0;
    private int posX = -1;
    private int posY = -1;
    private BrowserWindow window;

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
        return this.addEntry(label, -128, id, parent);
    }

    /**
     * Adds an item that carries a data value (a window index for id 98).
     */
    public MenuEntry addEntry(String label, int data, int id, MenuEntry parent) {
        MenuEntry entry = new MenuEntry();
        entry.label = label;
        entry.commandId = id;
        entry.data = data;
        if (parent != null) {
            if (parent.children == null) {
                parent.children = new Vector();
            }
            parent.children.addElement(entry);
        }
        else {
            this.items.addElement(entry);
        }
        return entry;
    }

    public void addSeparator() {
        MenuEntry line = new MenuEntry();
        line.separator = true;
        this.items.addElement(line);
    }

    /**
     * Opens the menu on a window.
     */
    public void attach(BrowserWindow window) {
        this.open(window, -1, -1);
    }

    /**
     * Shows the top level with its first item selected; x, y place the top left corner (-1 for
     * the default place above the soft-key bar).
     */
    public void open(BrowserWindow window, int x, int y) {
        this.window = window;
        this.posX = x;
        this.posY = y;
        this.level = this.items;
        this.path.removeAllElements();
        this.first = 0;
        this.selected = this.nextSelectable(-1, 1);
        this.state = 1;
        this.repaint();
    }

    public void dismiss() {
        this.state = 0;
        this.level = this.items;
        this.path.removeAllElements();
        this.repaint();
    }

    /**
     * Gives every item labelled from (submenus included) the label to.
     */
    public void relabel(String from, String to) {
        relabel(this.items, from, to);
    }

    private static void relabel(Vector list, String from, String to) {
        for (int i = 0; i < list.size(); i++) {
            MenuEntry entry = (MenuEntry) list.elementAt(i);
            if (from.equals(entry.label)) {
                entry.label = to;
            }
            if (entry.children != null) {
                relabel(entry.children, from, to);
            }
        }
    }

    public int size() {
        return this.items.size();
    }

    /**
     * The label of the item on show that is selected, or null.
     */
    public String getSelectedLabel() {
        if (this.selected < 0 || this.selected >= this.level.size()) {
            return null;
        }
        return ((MenuEntry) this.level.elementAt(this.selected)).label;
    }

    public void handleKey(int keyCode) {
        if (this.state != 1) {
            return;
        }
        // With a menu open the keys come raw on a QWERTY keyboard (BrowserScreen.mapKeyCode).
        switch (KeyRemapper.remap(keyCode)) {
            case 1:
            case -2031:
                this.move(-1);
                return;
            case 6:
            case -2032:
                this.move(1);
                return;
            case 5:
            case 8:
            case -6:
            case -2034:
            case -2035:
                this.choose(this.selected);
                return;
            case 2:
            case -7:
            case -8:
            case -2033:
                this.back();
                return;
            default:
                break;
        }
        // Digits pick the item of that number on the level on show (the numbered popup).
        if (keyCode >= '1' && keyCode <= '9') {
            int n = keyCode - '1';
            for (int i = 0; i < this.level.size(); i++) {
                if (!((MenuEntry) this.level.elementAt(i)).separator) {
                    if (n == 0) {
                        this.choose(i);
                        return;
                    }
                    n--;
                }
            }
        }
    }

    public void handleTouch(int x, int y, int action) {
        if (this.state != 1) {
            return;
        }
        int[] box = this.bounds();
        int itemH = itemHeight();
        if (x < box[0] || x >= box[0] + box[2] || y < box[1] || y >= box[1] + box[3]) {
            // A touch outside the menu closes it.
            if (action == 0) {
                this.dismiss();
            }
            return;
        }
        int row = (y - box[1] - 2) / itemH;
        int index = this.first + row - (this.path.size() > 0 ? 1 : 0);
        if (this.path.size() > 0 && row == 0) {
            // The title row of a submenu goes back up.
            if (action == 2) {
                this.back();
            }
            return;
        }
        if (index < 0 || index >= this.level.size() || ((MenuEntry) this.level.elementAt(index)).separator) {
            return;
        }
        if (action == 2) {
            this.choose(index);
        }
        else if (this.selected != index) {
            this.selected = index;
            this.repaint();
        }
    }

    private void move(int step) {
        int next = this.nextSelectable(this.selected, step);
        if (next < 0) {
            // Wraps round at either end.
            next = this.nextSelectable(step > 0 ? -1 : this.level.size(), step);
        }
        if (next >= 0) {
            this.selected = next;
            int rows = this.visibleRows();
            if (this.selected < this.first) {
                this.first = this.selected;
            }
            else if (this.selected >= this.first + rows) {
                this.first = this.selected - rows + 1;
            }
        }
        this.repaint();
    }

    private int nextSelectable(int from, int step) {
        for (int i = from + step; i >= 0 && i < this.level.size(); i += step) {
            if (!((MenuEntry) this.level.elementAt(i)).separator) {
                return i;
            }
        }
        return -1;
    }

    private void back() {
        if (this.path.size() == 0) {
            this.dismiss();
            return;
        }
        MenuEntry parent = (MenuEntry) this.path.lastElement();
        this.path.removeElementAt(this.path.size() - 1);
        this.level = this.path.size() == 0 ? this.items : ((MenuEntry) this.path.lastElement()).children;
        this.selected = Math.max(0, this.level.indexOf(parent));
        this.first = 0;
        this.move(0);
    }

    /**
     * Opens the submenu of the item, or closes the menu and dispatches the item by the menu's
     * action code.
     */
    private void choose(int index) {
        if (index < 0 || index >= this.level.size()) {
            return;
        }
        MenuEntry entry = (MenuEntry) this.level.elementAt(index);
        if (entry.separator) {
            return;
        }
        if (entry.children != null && entry.children.size() > 0) {
            this.path.addElement(entry);
            this.level = entry.children;
            this.first = 0;
            this.selected = this.nextSelectable(-1, 1);
            this.repaint();
            return;
        }
        this.dismiss();
        if (this.browser == null) {
            return;
        }
        // The window refreshes its soft keys first, so a menu the item opens keeps its own.
        if (this.window != null) {
            this.window.refreshCommands();
        }
        if (this.action > 0) {
            this.browser.handleAction((byte) entry.commandId, (byte) entry.data, null);
        }
        else {
            this.browser.handleAction((byte) this.action, (byte) entry.commandId, null);
        }
        this.browser.refresh();
    }

    private void repaint() {
        if (this.browser != null) {
            this.browser.refresh();
        }
    }

    private static int itemHeight() {
        return TapDetector.fontHeight(BrowserScreen.uiFont) + 6;
    }

    /**
     * The highest the menu may reach: the top of the content band, below the tab header of a
     * tabbed page (which is painted over the menus).
     */
    private int topLimit() {
        ImageBundle page = this.window == null ? null : this.window.getCurrentPage();
        return BrowserScreen.contentTop + (page != null && page.children != null ? BrowserScreen.tabHeaderHeight : 0);
    }

    private int visibleRows() {
        int avail = BrowserScreen.bottomBarBounds[0] - 1 - this.topLimit() - 4;
        int rows = avail / itemHeight() - (this.path.size() > 0 ? 1 : 0);
        return Math.max(1, rows);
    }

    /**
     * x, y, width and height of the menu box on screen.
     */
    private int[] bounds() {
        int font = BrowserScreen.uiFont;
        int itemH = itemHeight();
        int w = 60;
        for (int i = 0; i < this.level.size(); i++) {
            MenuEntry entry = (MenuEntry) this.level.elementAt(i);
            if (!entry.separator && entry.label != null) {
                w = Math.max(w, TapDetector.stringWidth(font, entry.label) + 24);
            }
        }
        if (this.path.size() > 0) {
            w = Math.max(w, TapDetector.stringWidth(font, ((MenuEntry) this.path.lastElement()).label) + 24);
        }
        int screenW = BrowserScreen.screenWidth;
        w = Math.min(w, screenW - 4);
        int rows = Math.min(this.level.size() - this.first, this.visibleRows());
        int h = (rows + (this.path.size() > 0 ? 1 : 0)) * itemH + 4;
        int bottom = BrowserScreen.bottomBarBounds[0] - 1;
        int x = this.posX < 0 ? 2 : Math.min(this.posX, screenW - w - 2);
        int y = this.posY < 0 ? bottom - h : this.posY;
        if (y + h > bottom) {
            y = bottom - h;
        }
        if (y < this.topLimit()) {
            y = this.topLimit();
        }
        return new int[] {Math.max(0, x), y, w, h};
    }

    /**
     * Paints the menu box: the submenu title, the items (numbered in the address-bar popup),
     * separators, submenu arrows and the selection bar.
     */
    public void paint(Canvas g) {
        if (this.state != 1) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int[] box = this.bounds();
        int itemH = itemHeight();
        int x = box[0];
        int y = box[1];
        int w = box[2];
        g.save();
        g.graphics.setClip(x, y, w + 1, box[3] + 1);
        g.setColor(palette[30]);
        g.fillRect(x, y, w, box[3]);
        g.setColor(palette[31]);
        g.drawRect(x, y, w, box[3]);
        g.setFont(BrowserScreen.uiFont);
        int rowY = y + 2;
        if (this.path.size() > 0) {
            g.drawPattern(palette, x + 1, rowY, w - 1, itemH, true, 16, 4);
            g.setColor(palette[20]);
            g.drawText("< " + ((MenuEntry) this.path.lastElement()).label, x + 4, rowY, w - 8, itemH, 1, 2, "...", true, 0);
            rowY += itemH;
        }
        int rows = Math.min(this.level.size() - this.first, this.visibleRows());
        for (int i = this.first; i < this.first + rows; i++) {
            MenuEntry entry = (MenuEntry) this.level.elementAt(i);
            if (entry.separator) {
                g.setColor(palette[31]);
                g.drawLine(x + 4, rowY + itemH / 2, x + w - 4, rowY + itemH / 2);
            }
            else {
                boolean sel = i == this.selected;
                if (sel) {
                    g.setColor(palette[21]);
                    g.fillRect(x + 2, rowY, w - 3, itemH);
                }
                g.setColor(sel ? palette[20] : palette[12]);
                String label = entry.label == null ? "" : entry.label;
                g.drawText(label, x + 6, rowY, w - 18, itemH, 1, 2, "...", true, 0);
                if (entry.children != null) {
                    int ax = x + w - 8;
                    int ay = rowY + itemH / 2;
                    for (int k = 0; k < 4; k++) {
                        g.drawLine(ax - 3 + k, ay - 3 + k, ax - 3 + k, ay + 3 - k);
                    }
                }
            }
            rowY += itemH;
        }
        g.restore();
    }
}
