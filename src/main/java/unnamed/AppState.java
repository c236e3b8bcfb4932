package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Text-selection mode: while it is on, drags on a page select text instead of scrolling it. The
 * selection runs from the point a drag began to the point it reached (content coordinates) and
 * takes the text runs (tags 0 and 32) between them, each with the character range selected.
 */
public class AppState {
    private static AppState instance;
    /**
     * The last touch point of a selection drag.
     */
    public static int touchX;
    public static int touchY;
    private static final long TEXT_MASK = 1L | (1L << 32);
    private boolean active = false;
    private boolean dragging = false;
    private boolean changed = false;
    private int anchorX;
    private int anchorY = -1;
    private int endX;
    private int endY;
    private ImageBundle page;
    /**
     * The selected text runs in page order and their ranges {start, end} by element record.
     */
    private final Vector selected = new Vector();
    private final Hashtable ranges = new Hashtable();

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Whether selection mode is on.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Turns selection mode on or off; the selection is dropped when the mode ends.
     */
    public void toggle() {
        this.active = !this.active;
        if (!this.active) {
            this.clear();
        }
        this.repaint();
    }

    public void beginEvent() {
        this.changed = false;
    }

    /**
     * End of a touch event: the page is repainted when the selection changed during it.
     */
    public void endEvent() {
        if (this.changed) {
            this.changed = false;
            this.repaint();
        }
    }

    /**
     * Anchors a new selection at a content point of the page on show.
     */
    public void startDrag(int x, int y) {
        if (!this.active) {
            return;
        }
        this.clear();
        this.page = currentPage();
        this.anchorX = this.endX = x;
        this.anchorY = this.endY = y;
        this.dragging = true;
        this.changed = true;
    }

    /**
     * Extends the selection to x, y; false when the page should scroll instead (no drag, or no
     * text between the two points).
     */
    public boolean dragTo(int x, int y, int downY) {
        if (!this.active || !this.dragging || this.page == null) {
            return false;
        }
        this.endX = x;
        this.endY = y;
        this.select();
        this.changed = true;
        return this.selected.size() > 0;
    }

    /**
     * Finishes the selection the drag made.
     */
    public void endDrag() {
        this.dragging = false;
        this.changed = true;
    }

    /**
     * A drag that did not end inside the page ends with the touch.
     */
    public void cancelDrag() {
        if (this.dragging) {
            this.dragging = false;
            this.changed = true;
        }
    }

    /**
     * The end of the touch that made the selection: a touch that only tapped (no text between
     * the points) leaves no selection.
     */
    public void finishDrag() {
        if (this.dragging && this.selected.size() == 0) {
            this.anchorY = -1;
        }
    }

    private void clear() {
        this.selected.removeAllElements();
        this.ranges.clear();
        this.anchorY = -1;
        this.dragging = false;
        this.page = null;
    }

    /**
     * Collects the text runs between the anchor and the end point: every run whose box lies
     * between the two rows; the first and last rows are cut at the points' x by whole runs.
     */
    private void select() {
        this.selected.removeAllElements();
        this.ranges.clear();
        ImageBundle p = this.page;
        if (p == null || p.rootBox == null || p.document == null) {
            return;
        }
        int top = Math.min(this.anchorY, this.endY);
        int bottom = Math.max(this.anchorY, this.endY);
        int width = Math.max(p.rootWidth, p.width);
        LayoutBox[] box = new LayoutBox[] {p.rootBox};
        int[] index = new int[] {-1};
        byte[] element;
        while ((element = p.document.findNext(p.rootBox, TEXT_MASK, new int[] {0, top, width, bottom - top + 1}, box, index, 1)) != null) {
            String s = p.getString((short) LayoutBox.readShort(element, ImageBundle.TEXT_FIELDS, 0));
            if (s == null || s.length() == 0 || this.ranges.containsKey(element)) {
                continue;
            }
            this.selected.addElement(element);
            this.selected.addElement(s);
            this.ranges.put(element, new int[] {0, s.length()});
        }
    }

    /**
     * The selected text, its runs joined by spaces; "" when nothing is selected.
     */
    public String getSelectedText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < this.selected.size(); i += 2) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append((String) this.selected.elementAt(i));
        }
        return sb.toString();
    }

    /**
     * Characters of the selection that are not counted against the history budget: the spaces
     * that join its runs.
     */
    public int getReservedLength() {
        int runs = this.selected.size() / 2;
        return runs > 1 ? runs - 1 : 0;
    }

    /**
     * Takes a key while selection mode is on; true when it was consumed. Up and Down move the end
     * of the selection a line (from the top of the view when there is none), Fire copies the
     * selection, the right soft key ends selection mode.
     */
    public boolean handleKey(BrowserWindow window, int action, int keyCode) {
        // A menu or dialog on show takes its keys itself.
        if (!this.active || window == null || action == 2 || window.hasOverlay()) {
            return false;
        }
        BrowserScreen browser = BrowserScreen.getInstance();
        switch (keyCode) {
            case 1:
            case 6: {
                ImageBundle p = window.getActivePage();
                if (p == null) {
                    return false;
                }
                int line = TapDetector.fontHeight(BrowserScreen.uiFont) + 2;
                if (this.anchorY < 0 || this.page != p) {
                    this.clear();
                    this.page = p;
                    this.anchorX = this.endX = 0;
                    this.anchorY = this.endY = p.scrollY;
                }
                this.endY = Math.max(0, this.endY + (keyCode == 6 ? line : -line));
                this.select();
                int view = p.height > 0 ? p.height : BrowserScreen.contentHeight;
                if (this.endY >= p.scrollY + view || this.endY < p.scrollY) {
                    p.scrollContent(0, keyCode == 6 ? line : -line);
                }
                this.repaint();
                return true;
            }
            case 8:
                if (this.selected.size() > 0 && browser != null) {
                    browser.dispatchAction((byte) 94);
                    return true;
                }
                return false;
            case -7:
                this.toggle();
                if (browser != null) {
                    browser.showToast(StringTable.get(167));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Paints the selection ends over page (the selected text itself is painted by LayoutBox);
     * false when selection mode is off and the focus ring is to be painted instead.
     */
    public boolean paintPage(Canvas g, ImageBundle page) {
        if (!this.active) {
            return false;
        }
        if (this.anchorY < 0 || page != this.page || this.selected.size() == 0) {
            return true;
        }
        int top = BrowserScreen.contentTop + page.top;
        int[] color = DeviceInfo.palette;
        g.save();
        g.clipRect(0, top, BrowserScreen.screenWidth, BrowserScreen.contentHeight - page.top);
        g.setColor(color[21]);
        int ax = this.anchorX - page.scrollX;
        int ay = top + this.anchorY - page.scrollY;
        int ex = this.endX - page.scrollX;
        int ey = top + this.endY - page.scrollY;
        g.fillRect(ax - 1, ay - 6, 3, 12);
        g.fillRect(ex - 1, ey - 6, 3, 12);
        g.restore();
        return true;
    }

    /**
     * Paints the selection bar in place of the title strip while selection mode is on: its name
     * and the number of characters selected. False when nothing was painted.
     */
    public boolean paintBar(Canvas g, ImageBundle page, int y, int w, int h) {
        if (!this.active || h <= 0) {
            return false;
        }
        int[] palette = DeviceInfo.palette;
        g.save();
        g.graphics.setClip(0, y, w, h);
        g.drawPattern(palette, 0, y, w, h, true, 16, 4);
        g.setFont(BrowserScreen.uiFont);
        g.setColor(palette[20]);
        String label = StringTable.get(415);
        int count = this.getSelectedText().length();
        if (count > 0) {
            label = label + " (" + count + ")";
        }
        g.drawText(label, 4, y, w - 8, h - 1, 2, 2, "...", true, 0);
        g.restore();
        return true;
    }

    public boolean isSelected(byte[] element) {
        return element != null && this.ranges.containsKey(element);
    }

    /**
     * The selected character range {start, end} within element.
     */
    public int[] getSelectedRange(byte[] element) {
        int[] range = element == null ? null : (int[]) this.ranges.get(element);
        return range == null ? new int[2] : range;
    }

    private static ImageBundle currentPage() {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser == null || browser.getActiveWindow() == null) {
            return null;
        }
        return browser.getActiveWindow().getActivePage();
    }

    private void repaint() {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser != null) {
            browser.setStatus(2);
        }
    }
}
