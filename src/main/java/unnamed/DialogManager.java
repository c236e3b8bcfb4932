package unnamed;

import javax.microedition.lcdui.TextBox;

/**
 * The on-canvas input dialog (URL entry, find in page), one per application. It holds the typed
 * text and its caret, takes the keys while it is open and is painted over the foot of the page.
 * Its left soft key opens a menu (group -126): OK, Edit (the phone's own editor, a TextBox that
 * returns through BrowserScreen.inputOkCommand), Paste, Input history, Clear and Cancel.
 */
public class DialogManager {
    private static DialogManager instance;
    private BrowserScreen browser;
    private String text = "";
    private int caret = 0;
    private boolean showing = false;
    /**
     * 1 URL entry, 2 find in page.
     */
    private byte mode = 1;
    /**
     * The entry of the input history shown last (Up/Down step through it), -1 for none.
     */
    private int historyIndex = -1;
    private PageBuffer menu;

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
        return this.showing;
    }

    /**
     * Opens the dialog empty: mode 1 URL entry, 2 find in page.
     */
    public void open(byte mode) {
        this.openWithText("", mode);
    }

    /**
     * Opens the dialog prefilled with text, the caret after it.
     */
    public void openWithText(String text, byte mode) {
        this.text = text == null ? "" : text;
        this.caret = this.text.length();
        this.mode = mode;
        this.historyIndex = -1;
        this.showing = true;
        this.repaint();
    }

    public void close() {
        this.showing = false;
        if (this.menu != null) {
            this.menu.dismiss();
        }
        if (this.mode == 2 && this.browser != null) {
            this.browser.clearLayerRenderer();
        }
        this.repaint();
    }

    /**
     * Key input while the dialog is open: 0 key up, 1 typed, 2 hold tick (repeats the editing
     * keys). Keys arrive raw.
     */
    public void handleKey(int keyCode, int action) {
        if (!this.showing || action == 0) {
            return;
        }
        int key = keyCode;
        if (keyCode < 0 && keyCode != -6 && keyCode != -7 && keyCode != -8) {
            key = KeyRemapper.remap(keyCode);
        }
        else if (keyCode == 10 || keyCode == 13) {
            key = 8;
        }
        if (this.menu != null && this.menu.state == 1) {
            if (action == 1) {
                this.menu.handleKey(key);
            }
            this.repaint();
            return;
        }
        if (action == 2 && key != 2 && key != 5 && key != -8 && key != 8) {
            return;
        }
        switch (key) {
            case -6:
                this.showMenu();
                return;
            case -7:
                this.close();
                return;
            case 8:
                // The fire key or Enter; a raw 8 is the backspace character.
                if (keyCode == 8) {
                    this.deleteChar();
                    return;
                }
                this.submitInput(this.text);
                return;
            case -8:
                this.deleteChar();
                return;
            case 2:
                if (this.caret > 0) {
                    this.caret--;
                }
                break;
            case 5:
                if (this.caret < this.text.length()) {
                    this.caret++;
                }
                break;
            case 1:
            case 6:
                this.stepHistory(key == 1 ? 1 : -1);
                break;
            default:
                if (keyCode >= 32 && keyCode < 0xFFFF && keyCode != 127) {
                    this.insert(String.valueOf((char) keyCode));
                }
                break;
        }
        this.repaint();
    }

    private void insert(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        this.text = this.text.substring(0, this.caret) + s + this.text.substring(this.caret);
        this.caret += s.length();
        this.repaint();
    }

    private void deleteChar() {
        if (this.caret > 0) {
            this.text = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
            this.caret--;
        }
        this.repaint();
    }

    /**
     * Up shows the next older entry of the input history, Down the next newer one.
     */
    private void stepHistory(int step) {
        int size = HistoryStore.inputEntries.size();
        if (size == 0) {
            return;
        }
        int next = this.historyIndex + step;
        if (next < 0 || next >= size) {
            return;
        }
        this.historyIndex = next;
        this.text = (String) HistoryStore.inputEntries.elementAt(next);
        this.caret = this.text.length();
    }

    private void showMenu() {
        if (this.menu == null) {
            this.menu = new PageBuffer(2, -126, this.browser);
            // OK, Edit, Paste, Input history, Clear, Cancel: item ids 0-5.
            int[] labels = new int[] {82, 115, 435, 110, 434, 424};
            for (int i = 0; i < labels.length; i++) {
                this.menu.addItem(StringTable.get(labels[i]), (byte) i, null);
            }
        }
        this.menu.open(null, -1, this.top() - 2);
        this.repaint();
    }

    public boolean handleTouch(int x, int y, int action) {
        if (!this.showing) {
            return false;
        }
        if (this.menu != null && this.menu.state == 1) {
            this.menu.handleTouch(x, y, action);
            return true;
        }
        if (action == 2 && y >= BrowserScreen.bottomBarBounds[0]) {
            // The soft-key bar: Options on the left, Cancel on the right.
            this.handleKey(x < BrowserScreen.screenWidth / 2 ? -6 : -7, 1);
        }
        else if (action == 2 && y >= this.top()) {
            // A tap on the text field opens the phone's own editor.
            this.handleAction(1);
        }
        return true;
    }

    /**
     * A menu item of group -126: 0 OK, 1 edit in the phone's editor, 2 paste the newest clipboard
     * text, 3 the next input-history entry, 4 clear, 5 cancel.
     */
    public void handleAction(int id) {
        switch (id) {
            case 0:
                this.submitInput(this.text);
                return;
            case 1:
                this.openEditor();
                return;
            case 2:
                if (HistoryStore.textEntries.size() > 0) {
                    this.insert((String) HistoryStore.textEntries.elementAt(0));
                }
                else if (this.browser != null) {
                    this.browser.showToast(StringTable.get(80));
                }
                return;
            case 3:
                this.stepHistory(1);
                this.repaint();
                return;
            case 4:
                this.text = "";
                this.caret = 0;
                this.repaint();
                return;
            case 5:
                this.close();
                return;
            default:
                return;
        }
    }

    /**
     * The phone's own editor for the text; its OK (BrowserScreen.inputOkCommand) submits it.
     */
    private void openEditor() {
        if (this.browser == null) {
            return;
        }
        TextBox box = new TextBox(this.title(), this.text, Platform.getInstance().clampTextSize(Math.max(512, this.text.length() + 256)), 0);
        box.addCommand(this.browser.inputOkCommand);
        box.addCommand(this.browser.cmdBackToMenu);
        box.setCommandListener(this.browser);
        this.browser.display.setCurrent(box);
    }

    /**
     * Sets the text (a native editor returned while the dialog was closed: it opens again with
     * the text, to be confirmed).
     */
    public void setInputText(String text, int caret) {
        this.text = text == null ? "" : text;
        this.caret = caret <= 0 || caret > this.text.length() ? this.text.length() : caret;
        this.showing = true;
        this.repaint();
    }

    /**
     * Submits text as if it had been typed and confirmed: mode 1 loads it as an address (kept in
     * the input history), mode 2 finds it in the page and stays open for the next match.
     */
    public void submitInput(String text) {
        this.text = text == null ? "" : text.trim();
        this.caret = this.text.length();
        if (this.browser == null) {
            return;
        }
        if (this.mode == 2) {
            if (this.text.length() > 0 && !this.browser.getActiveWindow().findText(this.text)) {
                this.browser.showToast(StringTable.get(184));
            }
            this.repaint();
            return;
        }
        this.close();
        if (this.text.length() == 0) {
            return;
        }
        BrowserScreen.pushRecent(this.text, HistoryStore.inputEntries);
        String url = this.text;
        // A typed address without a scheme ("host/path", "host:port/path") is an http one.
        int colon = url.indexOf(':');
        if (colon < 0 || url.indexOf("://") < 0 && (url.substring(0, colon).indexOf('.') >= 0
                || colon + 1 < url.length() && Character.isDigit(url.charAt(colon + 1)))) {
            url = "http://" + url;
        }
        this.browser.loadUrl(url, 0);
    }

    public String getText() {
        return this.text;
    }

    private String title() {
        return StringTable.get(this.mode == 2 ? 383 : 99);
    }

    private static int boxHeight() {
        return 2 * TapDetector.fontHeight(BrowserScreen.uiFont) + 12;
    }

    private int top() {
        return BrowserScreen.bottomBarBounds[0] - boxHeight();
    }

    private void repaint() {
        if (this.browser != null) {
            this.browser.refresh();
        }
    }

    /**
     * Paints the dialog over the foot of the page: the title, the text field with its caret
     * (scrolled so the caret shows), and the menu when it is open. The soft-key bar shows the
     * dialog's keys through BrowserWindow.resolveLeftCmd/resolveRightCmd.
     */
    public void paint(Canvas g, boolean mainPainted) {
        if (!this.showing) {
            return;
        }
        int[] palette = DeviceInfo.palette;
        int font = BrowserScreen.uiFont;
        int fh = TapDetector.fontHeight(font);
        int w = BrowserScreen.screenWidth;
        int y = this.top();
        int h = boxHeight();
        g.save();
        g.graphics.setClip(0, y, w, BrowserScreen.bottomBarBounds[1] - y);
        g.drawPattern(palette, 0, y, w, h, true, 16, 4);
        g.setFont(font);
        g.setColor(palette[20]);
        g.drawText(this.title(), 4, y + 2, w - 8, fh, 1, 2, "...", true, 0);
        int fx = 4;
        int fy = y + fh + 5;
        int fw = w - 8;
        g.setColor(palette[30]);
        g.fillRect(fx, fy, fw, fh + 4);
        g.setColor(palette[31]);
        g.drawRect(fx, fy, fw - 1, fh + 3);
        // The text is shifted left when the caret would pass the right edge of the field.
        int caretX = TapDetector.stringWidth(font, this.text.substring(0, this.caret));
        int shift = Math.max(0, caretX - (fw - 8));
        g.clipRect(fx + 1, fy + 1, fw - 2, fh + 2);
        g.setColor(palette[12]);
        g.graphics.drawString(this.text, fx + 3 - shift, fy + 2, 20);
        g.setColor(palette[21]);
        g.fillRect(fx + 3 - shift + caretX, fy + 2, 1, fh);
        g.restore();
        if (this.menu != null) {
            this.menu.paint(g);
        }
    }
}
