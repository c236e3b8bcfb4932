package unnamed;

/**
 * The on-canvas input dialog (URL entry, find in page), one per application. It holds the typed
 * text.
 */
public class DialogManager {
    private static DialogManager instance;
    private BrowserScreen browser;
    private String text = "";

    private DialogManager(BrowserScreen browser) {
        this.browser = browser;
    }

    public static DialogManager getInstance(BrowserScreen browser) {
        if (instance == null) {
            instance = new DialogManager(browser);
        }
        else if (instance.browser == null) {
            instance.browser = browser;
        }
        return instance;
    }

    public static DialogManager getInstance() {
        return getInstance(null);
    }

    public boolean isShowing() {
        // GAP(windows): true while the dialog is open
        return false;
    }

    /**
     * Opens the dialog: mode 1 URL entry, 2 find in page.
     */
    public void open(byte mode) {
        // GAP(windows): open the dialog
    }

    public void openWithText(String text, byte mode) {
        this.text = text == null ? "" : text;
        // GAP(windows): open the dialog prefilled with text
    }

    /**
     * Key input while the dialog is open: 0 key up, 1 typed, 2 hold tick.
     */
    public void handleKey(int keyCode, int action) {
        // GAP(windows): edit the text, move, submit or cancel
    }

    public boolean handleTouch(int x, int y, int action) {
        // GAP(windows): touches on the dialog
        return false;
    }

    /**
     * A menu item of group -126.
     */
    public void handleAction(int id) {
        // GAP(windows): dialog menu items
    }

    public void setInputText(String text, int caret) {
        this.text = text == null ? "" : text;
        // GAP(windows): place the caret
    }

    /**
     * Submits text as if it had been typed and confirmed.
     */
    public void submitInput(String text) {
        this.text = text == null ? "" : text;
        // GAP(windows): run the dialog's action with the text
    }

    public String getText() {
        return this.text;
    }

    public void paint(Canvas g, boolean mainPainted) {
        // GAP(windows): paint the dialog
    }
}
