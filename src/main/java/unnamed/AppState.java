package unnamed;

/**
 * Text-selection mode: while it is on, drags on a page select text instead of scrolling it.
 */
public class AppState {
    private static AppState instance;
    /**
     * The last touch point of a selection drag.
     */
    public static int touchX;
    public static int touchY;
    private boolean active = false;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Whether selection mode is on.
     */
    public boolean isDragging() {
        return this.active;
    }

    public void toggle() {
        this.active = !this.active;
        // GAP(windows): clear the selection when the mode ends
    }

    public void beginEvent() {
        // GAP(windows): start of a touch event
    }

    public void endEvent() {
        // GAP(windows): end of a touch event
    }

    public void startDrag(int x, int y) {
        // GAP(windows): anchor the selection at a content point
    }

    /**
     * Extends the selection to x, y; false when the page should scroll instead.
     */
    public boolean dragTo(int x, int y, int downY) {
        // GAP(windows): extend the selection
        return false;
    }

    public void endDrag() {
        // GAP(windows): finish the selection
    }

    public void cancelDrag() {
        // GAP(windows): drop the selection
    }

    public void finishDrag() {
        // GAP(windows): end of the touch that made the selection
    }

    public String getSelectedText() {
        // GAP(windows): the selected text
        return "";
    }

    /**
     * Characters of the selection that are not counted against the history budget.
     */
    public int getReservedLength() {
        // GAP(windows): reserved length
        return 0;
    }

    /**
     * Takes a key while selection mode is on; true when it was consumed.
     */
    public boolean handleKey(BrowserWindow window, int action, int keyCode) {
        // GAP(windows): keys in selection mode
        return false;
    }

    /**
     * Paints the selection over page; false when the focus ring is to be painted instead.
     */
    public boolean paintPage(Canvas g, ImageBundle page) {
        // GAP(windows): paint the selection handles
        return false;
    }

    /**
     * Paints the selection bar in place of the bottom bar; false when nothing was painted.
     */
    public boolean paintBar(Canvas g, ImageBundle page, int y, int w, int h) {
        // GAP(windows): selection bar
        return false;
    }

    public boolean isDraggable(byte[] element) {
        // GAP(windows): whether element lies in the selection
        return false;
    }

    /**
     * The selected character range {start, end} within element.
     */
    public int[] getDragRange(byte[] element) {
        // GAP(windows): selection range in element
        return new int[2];
    }
}
