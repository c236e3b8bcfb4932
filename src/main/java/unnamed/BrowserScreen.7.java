package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrowserScreen extends AppScreen implements CommandListener {

    private Vector pendingArrays = new Vector(3);
    public WebClient webClient = null;
    public Display display = null;

    public Vector items = new Vector(4);

    public byte mode = -1;
    public int selectedIndex = -1;
    public static byte activeMode = -1;
    private int textFont = 0;

    public byte flags;
    public static byte displayMode = 0;
    public static byte displayMode2 = 0;
    public static int backgroundColor = 0xffffff;

    public byte[] pageData = null;
    private static long lastRetryTime = 0;
    private static boolean retryPending = false;
    public Image[] icons = new Image[24];
    int cachedWidth = 0;
    int cachedHeight = 0;
    int[] pageSizes = new int[2];
    public short lastError = 0;

    public static long lastActivityTime = 0;
    public static boolean showImages = true;
    public static boolean cacheEnabled = true;
    public static boolean debugMode = false;

    public MenuCommand cmdSelect = new MenuCommand(StringTable.get(417), (short) -1);
    public MenuCommand primaryMenu = new MenuCommand(StringTable.get(418), (short) -1);
    public MenuCommand cmdCancel = new MenuCommand(StringTable.get(424), (short) -1);
    public MenuCommand homeButton = new MenuCommand(StringTable.get(58), (short) -1);
    public MenuCommand menuButton = new MenuCommand(StringTable.get(425), (short) -1);
    public MenuCommand addressBar;
    public MenuCommand cmdHome;
    public MenuCommand statusButton;
    public MenuCommand addMenu;
    public MenuCommand editMenu;
    public MenuCommand cmdReload;
    public MenuCommand cmdSave;
    public MenuCommand renameMenu;
    public MenuCommand cmdExit;
    public MenuCommand moveMenu;
    public Command backCommand;

    public byte dragState = 0;
    private int scrollOffset = -2;
    private static byte toastShown = 2;
    private static byte toastPending = 4;
    private static byte toastHidden = 8;
    private static byte overlayState = 0;
    private static Timer toastTimer = null;
    private static int[] toastBounds = new int[4];
    private static char[][] toastLines = null;
    private int toastY = 0;
    public PageLoader2 optionsPanel = null;
    public static long lastTime;
    public static short focusedId = -1;
    public static int screenWidth = 0;
    public static byte menuState = 0;
    public static int[] barEdges = {0, 0};
    private static int lineY = 0;
    public static String headerText = "";
    public static String footerText = "";
    public static String noticeText = "";
    public static String hintText = "";
    private static byte maxHistory = 20;

    private LayerRenderer keyHandler;

    /**
     * Duplicates are removed before appending, so revisiting a URL moves its entry to the end
     * instead of adding a second one.
     */
    public static void recordHistory(ImageBundle page, String url) {
        Vector hist = HistoryStore.entries;

        String actualUrl = page != null && page.url != null ? page.url : url;

        // Scratch URLs, internal URLs and command URLs are never recorded.
        if (StringUtil.isEmpty(actualUrl) || actualUrl.startsWith("t:") || ArgumentBuilder.isInternalUrl(actualUrl) || actualUrl.startsWith("http://command/command="))
            return;

        String title = null;
        try {
            title = page.getTitle();
        } catch (Exception e) {
        }

        HistoryEntry entry = new HistoryEntry();
        entry.title = StringUtil.isEmpty(title) ? actualUrl : title;
        entry.url = actualUrl;
        entry.kind = (byte) ((int[]) page.properties[9])[0];

        // Iterates backwards so that removing an element does not shift entries not yet visited.
        for (int i = hist.size() - 1; i >= 0; i--) {
            HistoryEntry existing = (HistoryEntry) hist.elementAt(i);
            if (existing != null && existing.url != null && existing.url.equals(entry.url)) {
                hist.removeElementAt(i);
            }
        }

        // The list is capped at maxHistory entries. Once full, the oldest entry at index 0 is
        // dropped to make room.
        if (hist.size() < maxHistory) {
            hist.addElement(entry);
        } else {
            hist.removeElementAt(0);
            hist.addElement(entry);
        }
    }

    public final void openExternalLink(String url) {
        if (tryPlatformRequest(url) == 1) {

            BrowserScreen self = this;
            // Only a successful request may trigger the post-request handling.
            if (BufferAllocator.needsExitForRequest()) {
                self.afterPlatformRequest();
            }
        }
    }

    public final void openLinkOrAlert(String url) {
        int result = tryPlatformRequest(url);
        // Any failure shows the message. A successful request shows it too when request alerts are
        // enabled.
        if (result == 2 || (result == 1 && BufferAllocator.isRequestAlertEnabled())) {
            showScreen(StringTable.get(144), null);
        }
    }

    public static void releaseResources() {
        TapDetector.releasePending(TapDetector.cachedScreen, TapDetector.cachedData);
        TapDetector.cachedScreen = null;
        TapDetector.cachedData = null;
    }

    /**
     * Returns 1 when platformRequest reports true and 0 when it reports false. It returns 2 when
     * anything throws, including URL preparation.
     */
    private final int tryPlatformRequest(String url) {
        try {
            url = UrlUtil.prepare(url);
            if (webClient.platformRequest(url)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Throwable e) {
            return 2;
        }
    }

    private void showScreen(String url, Displayable current) {
        TapDetector.showMessage(display, url, current != null ? current : display.getCurrent());
    }

    public final void navigateTo(String url) {
        showScreen(url, null);
    }

    public final void navigateIfIdle(String url) {
        if (overlayState == 0) {
            showScreen(url, null);
        }
    }

    public final void showBookmarks() {
        showScreen(StringTable.get(94), null);
    }

    public final void showHistory() {
        showScreen(StringTable.get(96), null);
    }

    private void showAbout() {
        if (DragState.getInstance().isActive()) {
            showDialog(null, DragState.getInstance().getText(), null);
        } else {
            String url = getActivePage().getPage().url;
            BrowserScreen self = this;
            StringBuffer buf = new StringBuffer();
            // An empty page URL is replaced by a fixed portal address so the dialog always shows
            // one.
            if (StringUtil.isEmpty(url))
                url = "http://wap.portal.example";
            buf.append(url).append(" ").append("(Pocket Surfer)");
            self.showDialog(null, buf.toString(), null);
        }
    }

    public final void goStartPage() {
        // Any load in progress in the active window is stopped before the start page replaces it.
        BrowserWindow win = getActivePage();
        if (win != null && win.isLoading()) {
            win.stop();
        }
        // A pending flag value of 1 is handled once and reset before loading.
        if (flags == 1) {
            handleNaviLink();
            flags = 0;
        }
        load("ext:startpage", 0);
    }

    /**
     * Returns true without any clean-up when isShort reports false for the key. Otherwise the
     * result of dispatchKey decides.
     */
    public final boolean handleKeyCode(int keyCode) {
        boolean handled = true;
        if (BufferAllocator.getInstance().isShort(keyCode))
            handled = dispatchKey(keyCode);
        return handled;
    }

    // Runs up to four clean-up stages, stopping as soon as one succeeds or the check passes.
    private boolean dispatchKey(int keyCode) {
        // Clean-up is throttled. After a full pass fails to satisfy the check, further calls
        // within 8000 ms return false at once without freeing anything.
        boolean handled = false;
        long now = System.currentTimeMillis();
        if (retryPending && now - lastRetryTime < 8000L)
            return false;
        retryPending = false;
        // Stages run cheapest first. After each one the loop re-tests isShort, so later, more
        // disruptive stages run only while it still reports true. Stage 3 does no work and only
        // gives the check one more try.
        for (int attempt = 0; attempt <= 3; attempt++) {
            switch (attempt) {
                case 0: {
                    ImageBundle page = null;
                    try {
                        page = getCurrentWindow().getPage();
                    } catch (Exception e) {
                    }
                    ImageCache.clear(1, page);
                    ImageCache.clear(2, null);
                    PageFetcher.reset();
                    BufferAllocator.freeBuffers();
                    break;
                }
                case 1: {
                    int stepKey = attempt;
                    BrowserScreen self = this;

                    boolean found = false;
                    BrowserScreen other = self;
                    int size = self.items.size();
                    // Row 0 holds window indices and row 1 their history sizes. sortColumns
                    // reorders the indices by history size, and windows are asked to release in
                    // that order until one reports success.
                    int[][] order = new int[2][size];
                    for (int i = 0; i < size; i++) {
                        BrowserWindow win = (BrowserWindow) other.items.elementAt(i);
                        order[0][i] = i;
                        order[1][i] = win.history.size();
                    }
                    int[] sorted = TapDetector.sortColumns(order)[0];

                    for (int i = 0; i < sorted.length; i++) {
                        BrowserWindow w1 = (BrowserWindow) self.items.elementAt(sorted[i]);
                        if (w1 != null && (found = w1.release(keyCode, stepKey)))
                            break;
                    }
                    handled = found;

                    break;
                }
                case 2:
                    releaseCaches();
                    ImageBundle.cache.clear();
                    BufferAllocator.freeBuffers();
                    break;
                default:
                    break;
            }
            if (handled || (handled = !BufferAllocator.getInstance().isShort(keyCode)))
                return handled;
        }

        // Reached only when all four stages left isShort true. This arms the 8-second back-off
        // checked at the top.
        retryPending = true;
        lastRetryTime = System.currentTimeMillis();
        return handled;
    }

    public final boolean checkBackKey() {
        return handleKeyCode(131072);
    }

    /**
     * Remapping applies only while neither the screen nor audio is busy. With the remapper
     * enabled, it also requires a mapped key and no dialog or overlay in state 1. With the
     * remapper disabled, every key goes through KeyRemapper.remap.
     */
    public final int mapKeyCode(int keyCode) {
        BrowserScreen self = this;
        boolean canHandleKeyLocked = !AppFlags.of(this).isActive() && !Audio.getInstance().isBusy();
        boolean remap;

        if (canHandleKeyLocked) {
            if (KeyRemapper.isEnabled()) {
                if (!KeyMapping.isMapped(keyCode)) {
                    remap = false;
                } else if (BrowserScreen.this.getActivePage().getDialog() != null && BrowserScreen.this.getActivePage().getDialog().state == 1 || BrowserScreen.this.getActivePage().overlay != null && BrowserScreen.this.getActivePage().overlay.state == 1) {
                    remap = false;
                } else {
                    remap = true;
                }
            } else {
                remap = true;
            }
        } else {
            remap = false;
        }
        if (remap) {
            return KeyRemapper.remap(keyCode);
        }
        // When soft keys are swapped, 112 and 113 are turned into -7 and -6. This applies only
        // when no remap happened and the screen is not busy.
        if (!AppFlags.of(self).isActive()) {
            if (BufferAllocator.isSoftKeySwapped()) {
                switch (keyCode) {
                    case 112:
                        return -7;
                    case 113:
                        return -6;
                }
            }
        }
        return keyCode;
    }

    /**
     * Tab keys are ignored while an overlay is in state 1, with fewer than two windows, or while
     * busy. Only flagsOut[0] is written: bit 1, bit 2 and bit 4.
     */
    private void processKey(int keyCode, int[] flagsOut) {
        BrowserWindow window = getActivePage();
        if (window.overlay != null && window.overlay.state == 1) {
            return;
        }
        if (items.size() < 2 || AppFlags.of(this).isActive()) {
            return;
        }
        switch (dragState) {
            case 0:
                switch (keyCode) {
                    case -2031:
                    case 1:
                        // A second press while bit 2 is set swaps it for bit 4 and starts the
                        // slide-in from state 0.
                        if (BitUtil.hasFlag(flagsOut[0], 2)) {
                            flagsOut[0] |= 4;
                            flagsOut[0] &= ~2;
                            setDragState((byte) 8, false);
                            setStatus(4);
                        } else {
                            flagsOut[0] |= 1;
                        }
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -8:
                        break;
                    case -2035:
                    case -2003:
                    case 8:
                        showWindowList();
                        flagsOut[0] |= 4;
                        setStatus(318);
                        break;
                    case -2034:
                    case -2010:
                    case 5:
                        selectNextPage();
                        flagsOut[0] |= 4;
                        actionFlags |= 0x13e;
                        break;
                    case -2033:
                    case 2:
                        selectPreviousPage();
                        flagsOut[0] |= 4;
                        setStatus(318);
                        break;
                    case -2032:
                    case 6:
                        flagsOut[0] |= 2;
                        setDragState((byte) 16, false);
                        setStatus(4);
                        break;
                    case -2031:
                    case 1:
                        flagsOut[0] |= 4;
                        if (actionFlags != 0) {
                            setStatus(4);
                        }
                        break;
                    default:
                        flagsOut[0] |= 4;
                        setDragState((byte) 0, false);
                        setStatus(4);
                }
                break;
            case 4:
                if (keyCode != -2010 && keyCode != -2036 && keyCode != -2009 && keyCode != -2011 && keyCode != -2023 && keyCode != -8) {
                    setDragState((byte) 0, false);
                    setStatus(4);
                }
                break;
            case 8:
                if (keyCode == 1 || keyCode == -2031) {
                    if (actionFlags != 0) {
                        setStatus(4);
                    }
                    flagsOut[0] |= 4;
                    scrollOffset = -100;
                }
                break;
        }
        updateState();
    }

    /**
     * Starts the reverse transition. State 2 slides out through 16, and state 4 returns straight
     * to 0.
     */
    public final void resetDrag() {
        if (items.size() < 2 || AppFlags.of(this).isActive())
            return;
        if (dragState == 2) {
            setDragState((byte) 16, true);
        } else if (dragState == 4) {
            setDragState((byte) 0, true);
        }
    }

    /**
     * Modes 1 and 2 have no sliding animation. State 8 jumps straight to 2 and state 16 straight
     * to 0, with scrollOffset 0. In other modes, 8 and 16 are transient states that paintTabs
     * steps until they settle.
     */
    public final void setDragState(byte state, boolean utu) {
        if (items.size() < 2 || AppFlags.of(this).isActive()) {
            return;
        }
        int mode1Border = displayMode != 2 && displayMode != 1 ? 0 : 1;
        BrowserScreen self;
        byte newState;
        switch (state) {
            case 0:
                scrollOffset = (mode1Border != 0) ? 0 : (barEdges[1] - barEdges[0] - 7);
                self = this;
                newState = 0;
                self.dragState = newState;
                break;
            case 4:
                scrollOffset = (mode1Border != 0) ? 0 : 1;
                self = this;
                newState = 4;
                self.dragState = newState;
                break;
            case 8:
                // A slide-in starts only from the resting state 0. The offset starts just above
                // the bar height, e.g. a 30 px bar gives 30-5=25.
                if (dragState == 0) {
                    dragState = (mode1Border != 0) ? (byte) 2 : (byte) 8;
                    scrollOffset = (mode1Border != 0) ? 0 : (barEdges[1] - barEdges[0] - 5);
                }
                break;
            case 2:
                if (dragState == 8) {
                    scrollOffset = (mode1Border != 0) ? 0 : 1;
                    self = this;
                    newState = 2;
                    self.dragState = newState;
                }
                break;
            case 16:
                self = this;
                newState = (mode1Border != 0) ? (byte) 0 : (byte) 16;
                self.dragState = newState;
                break;
        }
        if (utu)
            requestRedraw();
    }

    private void paintTabs(PaintContext canvas) {
        int count;
        if ((count = items.size()) < 2)
            return;

        int lineYLocal = BrowserScreen.lineY;
        int total = items.size();

        // Two tabs split the width evenly. With more tabs each gets 10/(10n+3) of the width, and
        // the selected tab takes the remainder. For width 240 and 3 tabs: 2360/33=71, remainder
        // 236-142=94.
        int tabWidth = count == 2 ? (BrowserScreen.screenWidth - 4) / 2 : 10 * (BrowserScreen.screenWidth - 4) / (count * 10 + 3);

        int lastWidth = BrowserScreen.screenWidth - 4 - tabWidth * (count - 1);
        int x = 2;
        int y = scrollOffset + 2;
        int width = screenWidth;
        int height = barEdges[1] - barEdges[0];

        String label = null;

        canvas.setOrigin(0, 0);

        int[] palette;
        int paletteIndex;
        if (dragState != 4) {
            palette = DeviceInfo.palette;
            paletteIndex = 79;
        } else {
            palette = DeviceInfo.palette;
            paletteIndex = 93;
        }
        int[] normalPalette = DeviceInfo.palette;
        int[] selectedPalette = DeviceInfo.palette;

        canvas.begin();
        canvas.save();

        canvas.graphics.setColor(DeviceInfo.palette[131]);
        if (displayMode == 2 || displayMode == 1) {
            canvas.graphics.setClip(0, 0, width, height);
            canvas.graphics.fillRect(0, 0, width, height);
        }

        canvas.graphics.setClip(0, 0, width, height);

        boolean dragging = dragState != 0 && displayMode != 2 && displayMode != 1;

        for (int i = 0; i < total; i++) {
            canvas.save();
            boolean isSelected = i == selectedIndex;

            {
                BrowserWindow win;
                ImageBundle page;
                if ((win = (BrowserWindow) items.elementAt(i)) != null && (page = win.getPage()) != null)
                    label = page.getTitle();
            }

            String displayLabel;
            {
                String text;
                // When a tab is too narrow to fit one character plus an ellipsis, its label falls
                // back to the 1-based tab number.
                if (tabWidth <= TapDetector.charWidth(activeMode) + TapDetector.stringWidth(activeMode, "...") + 4)
                    text = String.valueOf(i + 1);
                else if (StringUtil.isEmpty(label))
                    text = StringTable.get(179);
                else
                    text = label;
                displayLabel = text;
            }

            // x advances by the width actually drawn, so the wider selected tab shifts every tab
            // after it.
            int step = (isSelected ? lastWidth : tabWidth);
            boolean loading = ((BrowserWindow) items.elementAt(i)).isLoading();
            if (isSelected) {
                paintTab(canvas, x, dragState == 0 ? y : y - 1, displayLabel, lastWidth, lineYLocal, palette, dragging, isSelected, paletteIndex);
            } else {
                if (loading) {
                    paintTab(canvas, x, y, displayLabel, tabWidth, lineYLocal, selectedPalette, dragging, isSelected, 119);
                } else {
                    paintTab(canvas, x, y, displayLabel, tabWidth, lineYLocal, normalPalette, dragging, isSelected, 107);
                }
            }
            x += step;
            canvas.restore();
        }

        canvas.graphics.setColor(palette[paletteIndex + 13]);
        canvas.graphics.drawLine(0, lineYLocal - 3, BrowserScreen.screenWidth, lineYLocal - 3);

        // Slide animation steps a third of the bar height per frame. With a 30 px bar, state 8
        // goes 25, 15, 5, -5 and then settles into state 2. State 16 rises from 1 to 11, 21, 31
        // (at least 26) and returns to state 0 with offset 23.
        if (dragState == 8) {
            scrollOffset -= height / 3;
            if (scrollOffset <= -2) {
                setDragState((byte) 2, false);
            }
            setStatus(4);
        }
        if (dragState == 16) {
            scrollOffset += height / 3;
            if (scrollOffset >= height - 4) {
                setDragState((byte) 0, false);
            }
            setStatus(4);
        }
        if (displayMode == 2 || displayMode == 1) {
            WebClient.screen.flushArea(canvas, 0, 0, width, height, false);
        }
        canvas.end();
        canvas.restore();
    }

    /**
     * offset picks a group of palette entries. This method reads entries offset+8 through
     * offset+11, so every base index passed in needs at least 12 entries after it.
     */
    private static void paintTab(PaintContext g, int x, int y, String label, int tabWidth, int edge, int[] paletteRef, boolean dragged, boolean isCurrent, int offset) {
        g.setColor(paletteRef[offset + 10]);
        g.drawFrame(x, y, tabWidth - 1, edge - 2, 0, false);
        g.fillPanel(paletteRef, x + 1, y + 1, tabWidth - 3, edge - 5, false, offset, 8);

        int labelY = y + edge - 7;
        if (isCurrent)
            labelY++;

        g.graphics.setColor(paletteRef[offset + 8]);
        g.graphics.drawLine(x + 1, labelY - 1, x + 1 + tabWidth - 4, labelY - 1);
        g.graphics.setColor(paletteRef[offset + 9]);
        g.graphics.drawLine(x + 1, labelY, x + 1 + tabWidth - 4, labelY);

        // The label is drawn only while the tab bar is in an active drag state outside modes 1 and
        // 2.
        if (dragged) {
            g.save();
            g.graphics.setClip(x + 1, 0, tabWidth - 3, barEdges[1] - barEdges[0]);
            g.graphics.setColor(paletteRef[offset + 11]);
            g.graphics.setFont(TapDetector.getFont(activeMode));

            g.drawText(label, x + 2, y - 2, tabWidth - 4, edge - 1, 2, 2, "...", false, 1);
            g.restore();
        }
    }

    public final void openPage(String url, boolean disableSpecial) {
        TapDetector.showPrompt(display, url, this, disableSpecial ? 2 : 1);
    }

    /**
     * Toast geometry: width is the text width plus 5, capped at screenWidth-30, and right-aligned
     * 15 px from the edge but never left of x=15. For width 240 and text 100 px: w=105, x=120.
     * Height is lineHeight times lines plus 4.
     */
    public final void showToast(String text) {
        if (text == null)
            return;
        BrowserScreen self = this;
        if (toastLines != null)
            toastLines = null;
        toastBounds[1] = 0;
        toastBounds[2] = TapDetector.stringWidth(self.textFont, text) + 5;
        int maxWidth = screenWidth - 30;
        if (toastBounds[2] > maxWidth)
            toastBounds[2] = maxWidth;
        toastLines = TapDetector.wrapText(text, toastBounds[2] - 4, null, self.textFont);
        toastBounds[0] = screenWidth - toastBounds[2] - 15;
        if (toastBounds[0] < 15)
            toastBounds[0] = 15;
        toastBounds[3] = TapDetector.lineHeight(self.textFont) * toastLines.length + 4;
        // Starting at minus half the height makes the first, pending frame draw partly above the
        // top edge.
        self.toastY = -(toastBounds[3] / 2);

        BrowserScreen other = this;
        // A cancelled java.util.Timer cannot schedule again, so the old one is discarded and a
        // fresh one created below.
        cancelToastTimer();
        if (overlayState != 0) {
            overlayState = 0;
            other.requestRedraw();
        }
        // Toast states run 0, then toastPending, toastShown, toastHidden and back to 0. paintToast
        // advances each step.
        overlayState = toastPending;
        if (toastTimer == null)
            toastTimer = new Timer();
        requestRedraw();
    }

    /**
     * Acts only while a timer exists, so a toast already hidden or never shown is left alone.
     */
    public final void hideToast() {
        if (toastTimer != null) {
            toastTimer.cancel();
            toastTimer = null;
            overlayState = toastHidden;
            toastY = -(toastBounds[3] / 2);
            requestRedraw();
        }
    }

    private void paintToast(PaintContext g) {
        if (BrowserScreen.overlayState == 0)
            return;

        byte state = BrowserScreen.overlayState;
        try {
            int x = toastBounds[0];
            int y = toastY;
            if (state == toastShown) {
                y = 0;
            }

            g.begin();
            g.save();
            int[] palette = DeviceInfo.palette;
            g.graphics.setClip(toastBounds[0], toastBounds[1], toastBounds[2], toastBounds[3] + 5);
            int startY = y;
            g.fillPanel(palette, x, y, toastBounds[2], toastBounds[3], false, 190, 3);

            g.setColor(palette[194]);
            g.graphics.drawLine(x + 1, y + toastBounds[3], x + toastBounds[2] - 2, y + toastBounds[3]);

            g.graphics.setColor(palette[195]);
            g.setFont(textFont);
            int lineHeight = TapDetector.lineHeight(textFont);
            if (toastLines.length > 1) {
                for (int i = 0; i < toastLines.length; i++) {
                    g.drawLabel(new String(toastLines[i]), x + 2, y, toastBounds[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    y += lineHeight + 2;
                }
            } else {
                g.drawLabel(new String(toastLines[0]), x + 2, y, toastBounds[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }
            WebClient.screen.flushArea(g, x, startY, toastBounds[2], toastBounds[3] + 1, false);
            g.end();
            g.restore();

        } catch (Exception e) {

        } finally {
            // The finally block advances the toast state even if drawing throws, so a painting
            // error cannot leave the toast stuck.
            if (state != toastShown)
                setStatus(318);
            if (state == toastPending) {
                this.toastY = 0;
                BrowserScreen.overlayState = toastShown;
            }
            // The hidden state is painted once more at the off-screen offset, then the toast is
            // cleared completely.
            if (state == toastHidden) {
                BrowserScreen.overlayState = 0;
                cancelToastTimer();
                toastLines = null;
            }
            // Every paint in the shown state schedules a ScreenTask after 4000 ms, as long as the
            // timer has not been cancelled.
            if (state == toastShown && toastTimer != null) {
                toastTimer.schedule(new ScreenTask(1, this), 4000L);
            }
        }
    }

    /**
     * Unlike hideToast, this always starts the hide step, whether or not a timer exists.
     */
    public final void dismissToast() {
        overlayState = toastHidden;
        toastY = -(toastBounds[3] / 2);
        requestRedraw();
    }

    private void cancelToastTimer() {
        if (toastTimer != null) {
            toastTimer.cancel();
            toastTimer = null;
            requestRedraw();
        }
    }

    public final PageLoader2 getOptionsPanel() {
        // Created on first use and reused afterwards. getSessionData goes through here and
        // therefore never sees a null panel.
        if (optionsPanel == null) {
            optionsPanel = new PageLoader2(this);
        }
        return optionsPanel;
    }

    public final Hashtable getSessionData() {
        return getOptionsPanel().data;
    }

    public static final BrowserScreen getInstance() {
        return WebClient.screen;
    }

    public final Image getDefaultIcon() {
        if (DeviceInfo.hasAlpha() && BufferAllocator.isIconOverlayEnabled()) {
            // Built once and kept in icons[19]. It is returned only when the device has alpha and
            // icon overlays are enabled, otherwise null.
            if (icons[19] == null) {
                Image img = Image.createImage(16, 16);
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                icons[19] = ImageFactory.create(140, img);
            }
            return icons[19];
        }
        return null;
    }

    public final boolean isBusy() {
        return AppFlags.of(this).isActive();
    }

    public final AppFlags getBusyState() {
        return AppFlags.of(this);
    }

    public final LayerRenderer getPageContext() {
        return keyHandler;
    }

    public final void clearPageContext() {
        keyHandler = null;
    }

    public final void addPending(int[] arr) {
        pendingArrays.addElement(arr);
    }

    public final void clearPending() {
        pendingArrays.removeAllElements();
    }

    public final Vector getPending() {
        return pendingArrays;
    }

    public final boolean checkCancelKey() {
        return handleKeyCode(131072);
    }

    // Allocates ever larger arrays until an allocation fails.
    private void reclaimHeap() {
        int size = 0;
        boolean ok;
        do {
            ok = false;
            // Each round asks for 10240 more ints than the last. The loop ends only when an
            // allocation throws OutOfMemoryError.
            size += 10240;
            try {
                int[] test = new int[size];
                ok = true;
            } catch (OutOfMemoryError e) {
            }
        } while (ok == true);
        AppScreen.log("Heap cleared!");
    }
}
