package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Holds the open pages in items, at most 14, with selectedIndex pointing into it. Layout geometry
 * is kept in static fields shared by the painting code.
 */
public class BrowserScreen extends AppScreen implements CommandListener {

    public WebClient webClient = null;
    public Display display = null;
    public Vector items = new Vector(4);

    public byte mode = -1;
    public int selectedIndex = -1;

    public int hoverIndex = -1;
    public static byte activeMode = -1;
    private int textFont = 0;
    public byte flags;
    public static byte displayMode = 0;
    public static byte displayMode2 = 0;
    public static int backgroundColor = 16777215;

    private boolean busy = false;
    public byte[] pageData = null;
    public static LayoutContext defaultPage = null;
    public short lastError = 0;
    public static long lastActivityTime = 0L;
    private static long paintStartTime;

    public MenuCommand cmdReload;
    public MenuCommand cmdSave;
    public MenuCommand cmdExit;
    public Command backCommand;

    private boolean showInputHint = true;

    private int lastKeyCode = 0;

    public byte keyState = 0;
    public int keyEventCount = 0;

    private byte pendingRepeat = 0;

    public byte dragState = 0;
    private static byte overlayState = 0;

    public UrlPrefixes optionsPanel = null;
    public static int screenWidth = 0;
    public static int pageCount = 0;
    public static int cachedWidth2 = 0;
    public static int contentHeight = 0;
    public static int contentTop = 0;
    public static int[] cursorPosition = { 0, 0};
    public static int[] barEdges = { 0, 0};
    private static int lineY = 0;
    public static int[] bodyBounds = { 0, 0};
    public static int bottomY = 0;
    public static int columnCount = 0;
    private static int scrollThreshold = 0;
    public static int counter = 0;
    public static boolean needsRepaint = true;

    /**
     * Recomputes the shared screen geometry. The static pageCount holds the screen height.
     * Example: row height 12, height 140, one page gives barH 15 (14+1 because the height is under
     * 150), bodyBounds[0] = 140-15-4 = 121, contentTop 17 and contentHeight 104.
     */
    public final void updateLayout() {
        screenWidth = getWidth();
        pageCount = getHeight();
        int rowH = TapDetector.fontHeight(activeMode);
        TapDetector.fontHeight(textFont);

        int barH = rowH + 2;
        if (pageCount < 150) {
            barH++;
        }
        // Captured before the tab increment, so the bottom bar never grows with the tab strip.
        int barBotH = barH;

        busy = items.size() > 1;

        // With tabs on screens 320 px or larger in either dimension, only the top bar gains 4 px.
        if (busy && (pageCount >= 320 || screenWidth >= 320)) {
            barH += 4;
        }

        lineY = barH + 5;
        switch (displayMode) {
            case 0:
            case 4:
                bodyBounds[0] = pageCount - barBotH - 4;
                bodyBounds[1] = pageCount;
                cursorPosition[0] = 0;
                cursorPosition[1] = busy ? barH + 3 : barH + 2;
                barEdges[0] = 0;
                barEdges[1] = busy ? cursorPosition[1] : 0;
                contentTop = cursorPosition[1];
                contentHeight = bodyBounds[0] - contentTop;
                break;

            case 1:
                cursorPosition[0] = cursorPosition[1] = 0;
                barEdges[0] = 0;
                barEdges[1] = busy ? 5 : 0;
                bodyBounds[0] = pageCount - barBotH - 4;
                bodyBounds[1] = pageCount;
                contentTop = barEdges[1];
                contentHeight = bodyBounds[0] - contentTop;
                break;

            case 2:
                cursorPosition[0] = cursorPosition[1] = 0;
                barEdges[0] = 0;
                barEdges[1] = busy ? 5 : 0;
                bodyBounds[0] = bodyBounds[1] = pageCount;
                contentTop = barEdges[1];
                contentHeight = bodyBounds[0] - contentTop;
                break;

            default:
                break;
        }

        cachedWidth2 = screenWidth;

        if (items.size() == 1 || dragState == 0) {
            setDragState((byte) 0, false);
        }

        columnCount = screenWidth;
        // For example, height 240 gives 96 and height 200 gives 100.
        scrollThreshold = pageCount > 220 ? (pageCount << 1) / 5 : pageCount >> 1;
        counter = bodyBounds[0] - barEdges[0];
        bottomY = barBotH + 2;
    }

    public final BrowserWindow addPage(byte pageType, LayoutContext initialPage, byte flags) {
        BrowserWindow activePage;

        // During a page transition or active audio, all caller flags are replaced by 1. The new
        // page then opens in the background and flag 4 is dropped.
        if (((activePage = getActivePage()) != null && activePage.transitionState == 1) || Audio.getInstance().isActive()) {
            flags = 1;
        }

        // This local shadows the static pageCount, which holds the screen height.
        int pageCount = items.size();

        // at most 14 pages; flag 4 reuses the last one instead
        if (pageCount >= 14 && !BitUtil.hasFlag(flags, 4)) {
            if (pageType != 2) {
                // The message is locale string 118 followed by the limit 14. Type 2 requests fail
                // without a dialog.
                String msg = new StringBuffer().append(LocaleStrings.get(118)).append(14).toString();
                getCurrentWindow().showDialog(new String[] {
                    msg
                });
            }
            return null;
        }

        int insertPos = pageCount;

        BrowserWindow newPage;
        if (pageCount >= 14 && BitUtil.hasFlag(flags, 4)) {
            // The last page is reused as it is, without attaching a new page, and is always
            // selected, even with flag 1.
            newPage = (BrowserWindow) items.elementAt(pageCount - 1);
            insertPos = pageCount - 1;
            selectedIndex = pageCount - 1;
        } else {
            newPage = new BrowserWindow(this);

            switch (pageType) {
                case 0:
                case 3:
                    newPage.attachPage(defaultPage);
                    break;

                case 1:
                    newPage.attachPage(createStartPageItem());
                    break;

                case 2:
                    newPage.attachPage(initialPage);
                    break;

                default:
                    break;
            }
            items.insertElementAt(newPage, insertPos);
        }

        // Flag 1 keeps the current selection, so the page opens behind it.
        if (!BitUtil.hasFlag(flags, 1)) {
            selectedIndex = insertPos;
        }

        newPage.setCommands(newPage.resolveLeftCmd(), newPage.resolveRightCmd());
        setDragState((byte) 4, false);
        return newPage;
    }

    private BrowserWindow openPage(String url) {
        BrowserWindow page = addPage((byte) 0, defaultPage, (byte) 0);
        int mode = 0;
        if (url != null && ArgumentBuilder.isSpecialScheme(url)) {
            mode = 1;
        }
        loadUrlInWindow(url, mode, 11, page);
        return page;
    }

    public final BrowserWindow addBlankPage() {
        return addPage((byte) 0, null, (byte) 1);
    }

    private void openLinkTab(byte flags) {
        BrowserWindow activePage;
        if ((activePage = getActivePage()) == null) {
            return;
        }

        LayoutContext page;
        if ((page = activePage.getActivePage()) == null) {
            return;
        }

        byte[] link;
        if ((link = page.getFocusedLink()) == null) {
            return;
        }

        if (LayoutContext.isLinkType(link[0])) {
            if (link[0] == 14 && !ArgumentBuilder.isValidTarget(Cell.readField(link, LayoutContext.linkTargetKey, 0))) {
                return;
            }

            BrowserWindow newPage;
            if ((newPage = addPage((byte) 0, null, flags)) == null) {
                return;
            }

            if (!page.linkHandler.openLink(newPage, link) && link[0] == 60) {
                String href = (String) optionsPanel.resolveLink(false, page, link, null)[1];
                int mode = 0;
                if (href != null && ArgumentBuilder.isSpecialScheme(href)) {
                    mode = 1;
                }
                loadUrlInWindow(href, mode, 10, newPage);
            }
        }
    }

    public final void closePage() {
        // The last remaining page is never closed.
        if (items.size() <= 1) {
            return;
        }
        removePage(selectedIndex);
        getActivePage().refreshCommands();
    }

	private void removePage(int index) {
		if (index < 0 || index >= this.items.size()) {
			return;
		}

		if (this.items.size() != 1) {
			((BrowserWindow) this.items.elementAt(index)).destroy();
			this.items.removeElementAt(index);
			if (this.items.size() < 2) {
				this.dragState = 0;
			}
			// After removal, the selection is clamped to the new last page.
			if (this.selectedIndex >= this.items.size()) {
				this.selectedIndex = this.items.size() - 1;
			}
			return;
		}
		return;
	}

	public final BrowserWindow getActivePage() {
		BrowserWindow window = getCurrentWindow();
		if (window == null) {
			return null;
		}

		// A window's top child takes precedence. The result is null when selectedIndex is out of
		// range.
		if (window.getTopChild() == null)
			return window;
		else
			return window.getTopChild();
	}

	public final BrowserWindow getCurrentWindow() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			return (BrowserWindow) this.items.elementAt(this.selectedIndex);
		} else {
			return null;
		}
	}

    private void selectNextPage() {
        // Wraps around. With 3 pages, going next from index 2 selects 0.
        int index = selectedIndex + 1;
        if (index > items.size() - 1) {
            index = 0;
        }
        selectPage(index);
    }

    private void selectPreviousPage() {
        int index = selectedIndex - 1;
        if (index < 0) {
            index = items.size() - 1;
        }
        selectPage(index);
    }

    private void selectPage(int index) {
        if (items.size() == 1 || selectedIndex == index) {
            return;
        }

        if (index < 0) {
            index = 0;
        }

        if (index > items.size() - 1) {
            index = items.size() - 1;
        }

        getActivePage();
        optionsPanel.reset();

        if (selectedIndex != index) {
            // The image cache is cleared whenever the selection moves.
            ImageCache.clear();
        }

        selectedIndex = index;

        // Errors from the new page's action are ignored, because the selection has already
        // changed.
        try {
            final BrowserWindow current = getActivePage();
            current.handlePageAction(current.getActivePage());
        } catch (Exception ex) {
        }

    }

    private void editCurrentUrl(int op) {
        LayoutContext currentPage = getActivePage().getActivePage();

        String url = null;
        try {
            switch (op) {
                case 0:
                    url = currentPage.getTitle();
                    break;

                case 1:
                    url = currentPage.getUrl();
                    break;

                case 4:
                    url = DragState.getInstance().getSelectedText();
                    break;

                default:
                    break;
            }

            if ((op == 2 || op == 3) && url != null && url.length() <= 2048) {
                String initial = url;
                BrowserScreen returnTo = this;
                if (StringUtil.isEmpty(initial)) {
                    showScreen(LocaleStrings.get(79), returnTo);
                    return;
                }

                // The edit box allows 1024 characters beyond the current text, subject to the
                // platform clamp.
                int returnTo2 = Platform.getInstance().clampTextSize(initial.length() + 1024);

                TextBox editor = new TextBox(LocaleStrings.get(81), initial, returnTo2, 0);
                editor.addCommand(new MenuCommand(LocaleStrings.get(82), (short) 607));
                editor.addCommand(new MenuCommand(LocaleStrings.get(86), (short) 608, 3, 3));

                editor.setCommandListener(returnTo);
                returnTo.display.setCurrent(editor);
                return;
            }

            // Op 1 with a non-empty internal URL is not saved and ends at message 79. Every other
            // case is saved.
            if (op != 1 || !StringUtil.isNotEmpty(url) || !ArgumentBuilder.isInternalUrl(url)) {
                saveHistoryEntry(url, this);
                return;
            }
        } catch (Throwable t) {
            showScreen(LocaleStrings.get(79), this);
            return;
        }

        showScreen(LocaleStrings.get(79), this);
    }

    public final void saveHistoryEntry(String url, Displayable returnTo) {
        if (StringUtil.isEmpty(url)) {
            showScreen(LocaleStrings.get(79), returnTo);
            return;
        }

        // The reserved length is not counted against the budget. For example, 4800 stored
        // characters plus a 300-character URL with 50 reserved gives 5050, which is over 5000 and
        // rejected.
        int spaceNeeded = url.length() - DragState.getInstance().getReservedLength();

        if (Platform.isLowMemory() && spaceNeeded > 2048) {
            showScreen(LocaleStrings.get(141), returnTo);
            return;
        }

        if (totalHistoryLength(HistoryStore.entries) + spaceNeeded > 5000) {
            showScreen(LocaleStrings.get(492), returnTo);
            return;
        }

        // Newest entries go first.
        HistoryStore.entries.insertElementAt(url, 0);
        showScreen(LocaleStrings.get(140), returnTo);
    }

    /**
     * Every entry must be a String. Lengths are counted after normalization.
     */
    private static int totalHistoryLength(Vector v) {
        int total = 0;
        int size = v.size();

        for (int i = 0; i < size; i++) {
            String item = (String) v.elementAt(i);

            item = StringUtil.normalize(item);
            total += item.length();
        }

        return total;
    }

    public static int remainingHistoryCapacity() {
        return 5000 - totalHistoryLength(HistoryStore.entries);
    }

    public static int[] resolveImageSize(LayoutContext page, byte[] imgCmd, int imgId, int defaultWidth, int defaultHeight) {
        int imgWidth;
        int imgHeight;
        int[] result;

        // Explicit attributes 42 and 43 are used only when both are positive. A missing style
        // forces width 0, and therefore the intrinsic image size. Scaled sizes never drop below 1.
        // Without image info, the defaults are returned unscaled.
        if (page.hasImageInfo()) {
            int idx = Cell.findStyle(imgCmd);

            if (idx != -1) {
                imgWidth = Cell.getAttribute(42, idx, page, 0);
                imgHeight = Cell.getAttribute(43, idx, page, 0);
            } else {
                imgWidth = 0;
                imgHeight = defaultHeight;
            }

            if (imgWidth > 0 && imgHeight > 0) {
                result = new int[]{
                    imgWidth, imgHeight
                };

                if (page.isScaled()) {
                    result[0] = Math.max(page.scale(result[0]), 1);
                    result[1] = Math.max(page.scale(result[1]), 1);
                }
            } else {
                result = TapDetector.imageSize((byte[]) page.imageData.elementAt(imgId));

                if (page.isScaled()) {
                    result[0] = Math.max(page.scale(result[0]), 1);
                    result[1] = Math.max(page.scale(result[1]), 1);
                }
            }
        } else {
            result = new int[] {
                defaultWidth, defaultHeight
            };
        }

        return result;
    }

    private void layoutAllPages() {
        BrowserScreen browser = this;
        int pageCount = browser.items.size();

        for (int i = 0; i < pageCount; i++) {
            BrowserWindow page = (BrowserWindow) browser.items.elementAt(i);

            if (BitUtil.hasFlag(1, 1)) {
                page.removeAllPages();
            }

            if (BitUtil.hasFlag(1, 2)) {
                page.clearPendingPages();
            }

            if (BitUtil.hasFlag(1, 4)) {
                page.notifyFocusNext();
            }
        }

        pageCount = browser.items.size();

        for (int i = 0; i < pageCount; i++) {
            BrowserWindow page;
            // Commands are refreshed only for windows that have neither a parent nor a child.
            if ((page = (BrowserWindow) browser.items.elementAt(i)).parent == null && page.child == null) {
                page.refreshCommands();
            }
        }
    }

    public final void paintFrame(Canvas g) {
        BrowserWindow page = null;

        paintStartTime = System.currentTimeMillis();
        boolean painted = false;
        // Pending repaint bits are taken and cleared before painting starts, so any request raised
        // during this frame stays in repaintFlags for the next one. The finally block reads
        // repaintFlags again to decide whether to throttle.
        int eventType = repaintFlags;
        repaintFlags = 0;
        needsRepaint = false;

        // without flag 64 every part of the screen is repainted
        if (!BitUtil.hasFlag(eventType, 64)) {
            // 318 is the sum of bits 2, 4, 8, 16, 32 and 256.
            eventType |= 318;
        }

        // Read after the full-repaint bits are added, so a frame without bit 64 also counts here
        // and refreshes lastActivityTime in the finally block.
        boolean idle = BitUtil.hasFlag(eventType, 2);

        try {
            // busy records whether more than one page existed at the last layout. Layout is redone
            // when the height changes or the page count crosses between one page and several,
            // because the top bar height depends on it.
            if (getHeight() != pageCount || (busy && items.size() == 1) || (!busy && items.size() > 1)) {
                updateLayout();
            }

            if ((page = getActivePage()) == null) {
                return;
            }

            LayoutContext currentPage = page.getActivePage();

            if (isSpecialMode()) {
                TouchController.getInstance().drawSpinner(g);
            } else {
                if ((!BitUtil.hasFlag(eventType, 16) || BitUtil.hasFlag(eventType, 318)) && (BitUtil.hasFlag(eventType, 2) || BitUtil.hasFlag(eventType, 32) || BitUtil.hasFlag(eventType, 256) || eventType == 0) || page.hasDirtyPage()) {

                    g.saveClip();
                    // Page content is clipped to the band between the top bar and the bottom bar.
                    // The clip is restored before the toolbar and bars are drawn.
                    g.graphics.setClip(0, contentTop, screenWidth, contentHeight);

                    // A press recorded by onKeyDown is replayed once as action 2, but only after
                    // the key is released and the page is ready with no dialog showing. onKeyTyped
                    // clears pendingRepeat, so a typed key cancels this replay.
                    if (currentPage != null && !DialogManager.getInstance(this).isShowing() && currentPage.isReady() && keyState == 0 && pendingRepeat == 1) {
                        try {
                            dispatchKey(lastKeyCode, 2);
                        } catch (Throwable ignored) {
                        }
                        pendingRepeat = 0;
                    }

                    page.paintMain(g, eventType);

                    if (currentPage != null && !DragState.getInstance().paintPage(g, currentPage) && !Audio.getInstance().isActive()) {
                        page.paintFocusRing(g);
                        page.paintBadge(g);
                    }

                    if (BitUtil.hasFlag(eventType, 318) || BitUtil.hasFlag(eventType, 2) || needsRepaint) {
                        page.paintSlide(g);
                    }

                    g.restoreClip();

                    // Holds the duration of the main paint in milliseconds, truncated to a short.
                    lastError = (short) (int) (System.currentTimeMillis() - paintStartTime);

                    painted = true;
                }

                if (BitUtil.hasFlag(eventType, 318) || BitUtil.hasFlag(eventType, 128)) {
                    page.paintToolbar(g);
                }

                if (eventType == 0 || BitUtil.hasFlag(eventType, 318) || BitUtil.hasFlag(eventType, 4)) {
                    int barH = cursorPosition[1] - cursorPosition[0];

                    if (barH == 0 && (DragState.getInstance().isActive() || (Audio.getInstance().isActive() && Audio.getInstance().hasTitle()))) {
                        barH = TapDetector.fontHeight(activeMode) + 4;
                    }

                    page.paintStrip(g, cursorPosition[0], screenWidth, barH);

                    if (Audio.getInstance().isActive()) {
                        Audio.getInstance().paintTitle(g, barH);
                    } else if (!DragState.getInstance().paintBar(g, currentPage, cursorPosition[0], screenWidth, barH)) {
                        page.paintBottomBar(g, cursorPosition[0], screenWidth, barH);
                        paintTabs(g);
                    }

                    paintBackground(g, 0, cursorPosition[0], screenWidth, barH, false);
                }

                DialogManager.getInstance(this).paint(g, painted);

                if (Audio.getInstance().isActive() || BitUtil.hasFlag(eventType, 512)) {
                    Audio.getInstance().paint(g);
                }

                if (eventType == 0 || BitUtil.hasFlag(eventType, 2) || BitUtil.hasFlag(eventType, 318) || BitUtil.hasFlag(eventType, 256) || BitUtil.hasFlag(eventType, 512) || BitUtil.hasFlag(eventType, 4) || BitUtil.hasFlag(eventType, 16)) {
                    page.paintOverlay(g);
                }

                if (eventType == 0 || BitUtil.hasFlag(eventType, 2) || BitUtil.hasFlag(eventType, 256) || BitUtil.hasFlag(eventType, 512) || BitUtil.hasFlag(eventType, 318) || BitUtil.hasFlag(eventType, 16)) {
                    page.paintDialog(g);
                    page.paintTabBar(g);
                }

                if (page.transitionState == 1) {
                    page.paintTransition(g);
                }

                if (overlayState != 0) {
                    paintToast(g);
                }

                // The final bar is painted only for eventType 0, bit 8, a full repaint, or
                // displayMode 2.
                if (eventType != 0 && !BitUtil.hasFlag(eventType, 8) && !BitUtil.hasFlag(eventType, 318) && displayMode != 2) {
                    return;
                }

                page.paintBar(g);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while painting is passed on as key code 131072 and is not
            // rethrown.
            handleKeyCode(131072);
        } catch (Throwable ignored) {
        } finally {

            if ((page != null && keyState != 0) || repaintFlags != 0) {
                // Throttling applies only while a key is held or more repaints are queued. For
                // example, a 12 ms paint leads to an 18 ms sleep.
                int elapsedMsec = (int) (System.currentTimeMillis() - paintStartTime);

                // keep at least 30 ms per frame
                if (elapsedMsec < 30) {
                    TapDetector.sleep(30L - (long) elapsedMsec);
                }
            }

            // While a key is held, each frame acts as a repeat tick. State 2 (set by onKeyDown)
            // sends a hold, and state 1 (set by onKeyTyped) re-dispatches the key. lastKeyCode is
            // raw in state 2, where onKeyHold maps it, and already mapped in state 1, so each code
            // is mapped exactly once.
            if (keyState != 0) {
                try {
                    Audio audio = Audio.getInstance();

                    if (audio.isActive()) {
                        if (isPendingLongPress()) {
                            audio.handleKey(lastKeyCode, 2);
                        }
                    } else if (DialogManager.getInstance(this).isShowing()) {
                        if (isPendingLongPress()) {
                            DialogManager.getInstance(this).handleKey(lastKeyCode, 2);
                        }
                    } else {
                        if (isPendingLongPress()) {
                            onKeyHold(lastKeyCode);
                        } else {
                            dispatchKey(lastKeyCode, 0);
                        }
                    }
                } catch (Throwable t) {
                }
            } else {
                stopKeyRepeat();
            }

            if (idle) {
                lastActivityTime = System.currentTimeMillis();
            }
        }
    }

    public final void sendKeyPressed(int keyCode, int type) {
        // Press, repeat and release go to TouchController as types 0, 1 and 2.
        TouchController.getInstance().onTouchEvent(0, keyCode, type);
    }

    public final void sendKeyReleased(int keyCode, int type) {
        TouchController.getInstance().onTouchEvent(2, keyCode, type);
    }

    public final void sendKeyRepeated(int keyCode, int type) {
        TouchController.getInstance().onTouchEvent(1, keyCode, type);
    }

    private boolean isPendingLongPress() {
        if (keyState == 2) {
            return true;
        }
        return false;
    }

    private void setKeyState(int keyCode, int state) {
        lastKeyCode = keyCode;
        keyState = (byte) state;
        // Counts every state change, releases included.
        keyEventCount++;
    }

    public final void onKeyUp(int keyCode) {
        Audio audio = Audio.getInstance();

        if (audio.isActive()) {
            setKeyState(keyCode, 0);
            audio.handleKey(keyCode, 0);
        } else if (DialogManager.getInstance(this).isShowing()) {
            setKeyState(keyCode, 0);
            DialogManager.getInstance(this).handleKey(keyCode, 0);
        } else {
            setKeyState(keyCode, 0);
            // Only code -11 is forwarded on release, as action 2.
            if (keyCode == -11) {
                BrowserWindow currentWindow = getActivePage();
                int[] actionParam = new int[]{0};
                currentWindow.dispatchKeyEvent(keyCode, 2, actionParam);
            }
        }
    }

    public final void onKeyDown(int rawKeyCode) {
        int keyCode;

        try {
            if ((keyCode = this.mapKeyCode(rawKeyCode)) == 8) {
                return;
            }

            // With no dialog or audio, the listed codes are ignored. On platforms with limited
            // keys, only navigation and soft keys pass.
            if (!DialogManager.getInstance(this).isShowing() && !Audio.getInstance().isActive() && (keyCode == -2001 || keyCode == -2035 || keyCode == -2005 || keyCode == -2004 || keyCode == 42 || Platform.hasLimitedKeys() && !KeyMapping.isNavigationKey(keyCode) && !KeyMapping.isSoftKey(keyCode))) {
                return;
            }

            pendingRepeat = 1;

            // The first press starts the repeat timer. Later presses only refresh the stored
            // state.
            if (keyState != 2) {
                setKeyState(rawKeyCode, 2);
                startKeyRepeat();
                return;
            }

            setKeyState(rawKeyCode, 2);
        } catch (Exception ex) {
        }
    }

    private void onKeyHold(int keyCode) {
        try {
            dispatchKey(this.mapKeyCode(keyCode), 1);
        } catch (Exception ex) {
        }
    }

    public final void onKeyTyped(int keyCode) {
        // The first typed key may instead open a one-time QWERTY/T9 chooser, and that key is
        // consumed.
        if (showInputHint && getActivePage().transitionState == 0 && !DragState.getInstance().isActive() && AppFlags.askKeyboardType()) {
            showInputHint = false;
            LayoutContext menuPage = createMessagePage(new String[]{
                LocaleStrings.get(559)
            }, LocaleStrings.get(77));
            getActivePage().showCommandDialog(menuPage, null, null, LocaleStrings.get(161), (byte) -97, "QWERTY", LocaleStrings.get(162), (byte) -97, "T9");
            return;
        }

        boolean dialogOpen = DialogManager.getInstance(this).isShowing();

        // Each hint is shown once, and the cleared flag is saved at once so it is not shown again.
        if (AppFlags.showKeyHint && !dialogOpen && AppFlags.isHintKey(keyCode)) {
            AppFlags.showKeyHint = false;
            DeviceInfo.saveSettings();
            showScreen(LocaleStrings.get(563), (Displayable) null);
        }

        if (AppFlags.showNavHint && AppFlags.navHintEnabled() && KeyMapping.isNavigationKey(keyCode)) {
            AppFlags.showNavHint = false;
            DeviceInfo.saveSettings();
            showScreen(LocaleStrings.get(562), (Displayable) null);
        }

        try {
            pendingRepeat = 0;
            Audio audio = Audio.getInstance();

            if (audio.isActive()) {
                setKeyState(keyCode, 1);
                audio.handleKey(keyCode, 1);
                return;
            }

            if (DialogManager.getInstance(this).isShowing()) {
                setKeyState(keyCode, 1);
                DialogManager.getInstance(this).handleKey(keyCode, 1);
                return;
            }

            int mapped = mapKeyCode(keyCode);
            // While a key is held, the code is only recorded. The paint loop delivers it.
            if (keyState != 0) {
                setKeyState(mapped, 1);
                return;
            }

            dispatchKey(mapped, 0);
        } catch (Exception ex) {
        } catch (OutOfMemoryError oom) {
            handleKeyCode(131072);
        }
    }

    public final void onKeyAction(int keyCode) {
        dispatchKey(keyCode, 0);
    }

    /**
     * DragState gets the key first. With audio active, processKey is skipped.
     */
    private void dispatchKey(int keyCode, int action) {
        int[] result = new int[]{0};
        BrowserWindow activePage = getActivePage();

        if (DragState.getInstance().handleKey(activePage, action, keyCode)) {
            return;
        }

        if (Audio.getInstance().isActive()) {
            activePage.handleKeyCode(keyCode, action, new int[]{0});
        } else {
            if (activePage.transitionState != 1) {
                processKey(keyCode, result);
            }

            // bit 4 marks the key as consumed
            if (!BitUtil.hasFlag(result[0], 4)) {
                activePage.dispatchKeyEvent(keyCode, action, result);
                // processKey runs a second time only when the page sets bit 4 and no transition is
                // running.
                if (BitUtil.hasFlag(result[0], 4) && activePage.transitionState != 1) {
                    processKey(keyCode, result);
                }
            }
        }
    }
}
