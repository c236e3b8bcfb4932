/*
 * Drives the running browser inside MicroEmulator through its windows, menus, dialogs, editor
 * commands, keys and touch, and asserts on the state that results. Before each test, setup starts
 * the emulator once, waits for the screen and its active window, and then resets shared state on
 * the event thread: extra windows, open menus, history pages, dialogs and selection mode. Most
 * steps run inside Emulator.run, keys go through dispatchKeyEvent, and menu entries are reached by
 * label through choose. Editor commands that use LCDUI screens go through pick and shown, because
 * display switches are queued on the emulator's event thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;

/** Windows, menus, dialogs, keys and touch (J08, J10, J20, J23-J28, J30-J33, J68-J73) in the running browser. */
public class WindowsTest {
    private BrowserScreen screen;

    @Before
    public void browser() throws InterruptedException {
        // The emulator is started only if no screen exists yet, so every test shares one running
        // browser.
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        // The loop polls up to 100 times at 100 ms, about ten seconds, until both the screen and
        // its active window exist.
        for (int i = 0; i < 100 && (BrowserScreen.getInstance() == null || BrowserScreen.getInstance().getActiveWindow() == null); i++) {
            Thread.sleep(100);
        }
        screen = BrowserScreen.getInstance();
        Emulator.run(() -> {
            // Action 24 closes the current window, so the loop repeats until only one window is
            // left.
            while (screen.items.size() > 1) {
                screen.dispatchAction((byte) 24);
            }
            screen.getActiveWindow().hideMenu();
            screen.getActiveWindow().clearPages();
            if (DialogManager.getInstance().isShowing()) {
                DialogManager.getInstance().close();
            }
            // Selection mode stays on between tests unless it is toggled off here.
            if (AppState.getInstance().isActive()) {
                AppState.getInstance().toggle();
            }
            screen.dispatchAction((byte) 1);
            // Clearing the focus box means each test's first move starts from a page with nothing
            // focused.
            screen.getActiveWindow().getActivePage().focusBox = null;
        });
        // a frame lays the start page out
        Emulator.paint(screen);
    }

    private BrowserWindow window() {
        return screen.getActiveWindow();
    }

    private void key(int code) {
        // The one-element array receives flags set by dispatchKeyEvent; most callers ignore it.
        Emulator.run(() -> window().dispatchKeyEvent(code, 0, new int[1]));
    }

    // Chooses the entries with these labels, one menu level after the other, as Down and Fire do;
    // the main menu (left soft key) when no menu is showing.
    static void choose(BrowserScreen screen, String... labels) {
        Emulator.run(() -> {
            int[] flags = new int[1];
            // The main menu is opened with the left soft key only when no popup is showing; state
            // 1 is the open state the tests assert.
            if (screen.getActiveWindow().popup == null || screen.getActiveWindow().popup.state == 0) {
                screen.getActiveWindow().dispatchKeyEvent(-6, 0, flags);
            }
            for (int i = 0; i < labels.length; i++) {
                // Down (6 is the value of Canvas.DOWN) is pressed up to 20 times until the wanted
                // label is selected. If it never appears, the assertion below fails and names the
                // label.
                for (int j = 0; j < 20 && !labels[i].equals(screen.getActiveWindow().popup.getSelectedLabel()); j++) {
                    screen.getActiveWindow().dispatchKeyEvent(6, 0, flags);
                }
                assertEquals(labels[i], screen.getActiveWindow().popup.getSelectedLabel());
                // Fire (Canvas.FIRE is 8) opens the selected submenu or runs the selected entry.
                screen.getActiveWindow().dispatchKeyEvent(8, 0, flags);
            }
        });
    }

    // What the display shows once the switches queued on MicroEmulator's event thread are made.
    private Displayable shown(Object wanted) throws InterruptedException {
        // wanted is either a class, tested with isInstance, or a particular Displayable, tested by
        // identity. Polling stops after 100 tries at 20 ms, and the current screen is returned
        // even if it never matched, so callers' casts and assertions report the failure.
        for (int i = 0; i < 100 && !(wanted instanceof Class ? ((Class) wanted).isInstance(screen.display.getCurrent()) : screen.display.getCurrent() == wanted); i++) {
            Thread.sleep(20);
        }
        return screen.display.getCurrent();
    }

    // A command picked from MicroEmulator's own "Menu" list: it runs on the event thread while the
    // list is still on show, and the screen it came from comes back through the event queue.
    private void pick(final Command command, final Displayable from) throws InterruptedException {
        List menu = new List("Menu", List.IMPLICIT);
        // The list has to be on show before the command runs, because the command's handler sees
        // the display as the emulator's own menu would leave it.
        screen.display.setCurrent(menu);
        shown(menu);
        // callSerially queues the command behind the pending display switch, so from is made
        // current again before commandAction runs.
        screen.display.callSerially(new Runnable() {
            public void run() {
                screen.display.setCurrent(from);
                screen.commandAction(command, from);
            }
        });
    }

    @Test
    public void windowsOpenSwitchAndClose() {
        Emulator.run(() -> {
            // Action 23 opens a second window and makes it the selected one, at index 1.
            screen.dispatchAction((byte) 23);
            assertEquals(2, screen.items.size());
            assertEquals(1, screen.selectedIndex);
            // Action 21 switches back to the window at index 0.
            screen.dispatchAction((byte) 21);
            assertEquals(0, screen.selectedIndex);
            // the window menu lists both windows, then New, Close and Close others
            screen.dispatchAction((byte) 88);
            assertEquals(1, window().popup.state);
            window().hideMenu();
            screen.dispatchAction((byte) 24);
            assertEquals(1, screen.items.size());
            // the last window never closes
            screen.dispatchAction((byte) 24);
            assertEquals(1, screen.items.size());
        });
    }

    @Test
    public void softKeyMenuSubmenusAndDispatch() {
        Emulator.run(() -> {
            key(-6);
            PageBuffer menu = window().popup;
            assertEquals(1, menu.state);
            // While the main menu is open, the left soft key carries the menu's OK command.
            assertEquals(screen.cmdMenuOk, window().resolveLeftCmd());
            // Item menu, (line), Forward, Reload, Lay out again, Downloads, Bookmarks, Clear Heap, Tools
            for (int i = 0; i < 7; i++) {
                key(6);
            }
            assertEquals(StringTable.get(344), menu.getSelectedLabel());
            // Fire opens that entry's submenu: the main menu's state drops to 0 and the window's
            // popup becomes the submenu, with string 349 selected.
            key(8);
            assertEquals(0, menu.state);
            assertEquals(StringTable.get(349), window().popup.getSelectedLabel());
            // the right soft key closes it again
            key(-7);
            assertEquals(0, window().popup.state);
            // the context menu's Copy item opens its submenu
            window().showContextMenu(-1, -1);
            // Down, then Right (Canvas.RIGHT is 5), moves to the second context-menu entry and
            // enters its submenu, whose selected entry is string 415.
            key(6);
            key(5);
            assertEquals(StringTable.get(415), window().popup.getSelectedLabel());
            // Left (Canvas.LEFT is 2) then leaves it with string 375 selected.
            key(2);
            assertEquals(StringTable.get(375), window().popup.getSelectedLabel());
        });
    }

    @Test
    public void numberedQuickPopupOpensABookmark() {
        Emulator.run(() -> {
            Favorites.add("Local", "ext:lp:lp_help");
            // as after a bookmark is saved: the bookmark views and the popup are refreshed
            screen.refreshFavorites(false);
            // Action 120 opens the numbered quick popup, whose entries are labelled "1.", "2." and
            // so on.
            screen.dispatchAction((byte) 120);
            PageBuffer popup = window().popup;
            assertEquals(1, popup.state);
            assertTrue(popup.getSelectedLabel().startsWith("1."));
            // The digit key picks the entry with that number and closes the popup.
            key('1');
            assertEquals(0, popup.state);
            // The bookmark is removed again so later tests see the store as it was.
            Favorites.remove(Favorites.indexOf("ext:lp:lp_help"));
        });
    }

    @Test
    public void keysMoveTheFocusAndDigitsRunShortcuts() {
        Emulator.run(() -> {
            ImageBundle page = window().getActivePage();
            // Because setup cleared the focus, the first Down focuses an item at index 0 or
            // higher.
            key(6);
            int first = page.focusIndex;
            assertTrue(first >= 0);
            key(6);
            assertTrue(page.focusIndex > first);
            // Up (Canvas.UP is 1) brings the focus back to the first item.
            key(1);
            assertEquals(first, page.focusIndex);
            int[] flags = new int[1];
            window().dispatchKeyEvent(1, 0, flags);
            // Both bits 2 and 4 of the returned flags must be set after Up.
            assertEquals(6, flags[0] & 6);
            // 0 opens the address box with the current address
            screen.onKeyAction('0');
            assertTrue(DialogManager.getInstance().isShowing());
            DialogManager.getInstance().close();
            // on a QWERTY keyboard N is the next window
            byte type = AppFlags.getKeyboardType();
            // The keyboard type is restored before the assertion, so a failed check does not leave
            // the QWERTY type set for later tests.
            AppFlags.setKeyboardType(1);
            screen.dispatchAction((byte) 23);
            screen.dispatchAction((byte) 21);
            // After a new window (index 1) and a switch back (index 0), N on a QWERTY keyboard
            // moves to index 1.
            screen.onKeyAction(screen.mapKeyCode('n'));
            AppFlags.setKeyboardType(type);
            assertEquals(1, screen.selectedIndex);
        });
    }

    @Test
    public void addressBoxTakesTypingAndKeepsTheInputHistory() {
        Emulator.run(() -> {
            DialogManager box = DialogManager.getInstance(screen);
            box.open((byte) 1);
            String typed = "ext:lp:lp_helpx";
            for (int i = 0; i < typed.length(); i++) {
                box.handleKey(typed.charAt(i), 1);
            }
            // Key -8 deletes the last typed character, the trailing x.
            box.handleKey(-8, 1);
            assertEquals("ext:lp:lp_help", box.getText());
            // Key -5 submits the address: the box closes and the address goes to the front of the
            // input history.
            box.handleKey(-5, 1);
            assertFalse(box.isShowing());
            assertEquals("ext:lp:lp_help", HistoryStore.inputEntries.elementAt(0));
            // Up in an empty box brings back the last address typed
            box.open((byte) 1);
            box.handleKey(-1, 1);
            assertEquals("ext:lp:lp_help", box.getText());
            // Options > Paste puts the newest clipboard text at the caret
            HistoryStore.textEntries.insertElementAt("#key", 0);
            // The left soft key opens the box's options, two Downs reach Paste, and -5 runs it.
            box.handleKey(-6, 1);
            box.handleKey(6, 1);
            box.handleKey(6, 1);
            box.handleKey(-5, 1);
            HistoryStore.textEntries.removeElementAt(0);
            assertEquals("ext:lp:lp_help#key", box.getText());
            box.close();
        });
    }

    @Test
    public void findInPageFocusesTheText() {
        Emulator.run(() -> {
            screen.dispatchAction((byte) 35);
            assertTrue(DialogManager.getInstance().isShowing());
            // Submitting the search text focuses the first item that contains it.
            DialogManager.getInstance().submitInput("help");
            byte[] found = window().getFocusedItem();
            assertNotNull(found);
            // The focused item is a byte record; a short at ImageBundle.TEXT_FIELDS is an index
            // into the page's strings, and its text must contain the word in any case.
            assertTrue(window().getActivePage().getString((short) LayoutBox.readShort(found, ImageBundle.TEXT_FIELDS, 0)).toLowerCase().indexOf("help") >= 0);
            // findText returns false when the page does not contain the text.
            assertFalse(window().findText("no such words here"));
        });
    }

    @Test
    public void selectionIsCopiedToTheClipboard() {
        Emulator.run(() -> {
            // Action 89 turns selection mode on; the same action at the end turns it off and
            // clears the selection.
            screen.dispatchAction((byte) 89);
            assertTrue(AppState.getInstance().isActive());
            ImageBundle page = window().getActivePage();
            AppState.getInstance().startDrag(0, 0);
            // Dragging from the top-left corner across the whole page width down to y 60 selects
            // text, and dragTo reports that it did.
            assertTrue(AppState.getInstance().dragTo(page.width, 60, 0));
            AppState.getInstance().endDrag();
            String text = AppState.getInstance().getSelectedText();
            assertTrue(text.length() > 0);
            // Action 94 copies the selection to the front of the clipboard entries.
            screen.dispatchAction((byte) 94);
            assertEquals(text, HistoryStore.textEntries.elementAt(0));
            screen.dispatchAction((byte) 89);
            assertEquals("", AppState.getInstance().getSelectedText());
        });
    }

    @Test
    public void dialogChoicesRunTheirActions() {
        Emulator.run(() -> {
            window().showDialog(new String[] {"x"});
            // An open dialog puts the window in transition state 1, with the left soft key
            // labelled string 82.
            assertEquals(1, window().transitionState);
            assertEquals(StringTable.get(82), window().resolveLeftCmd().getLabel());
            // The left soft key runs the dialog's choice, which ends the transition and drops its
            // page.
            key(-6);
            assertEquals(0, window().transitionState);
            assertNull(window().transitionPage);
        });
    }

    @Test
    public void zoomKeysChangeThePageScale() {
        Emulator.run(() -> {
            // Key 7 sets the page zoom to 192, and the screen-wide ratio follows it.
            key('7');
            assertEquals(192, window().getActivePage().zoom);
            assertEquals(192, screen.zoomRatio);
            // Key 9 returns the page to zoom 256 and sets zoom mode 0.
            key('9');
            assertEquals(256, window().getActivePage().zoom);
            assertEquals(0, window().getZoomMode());
        });
    }

    @Test
    public void zoomingOutAtTheEndOrEndKeyInTheOverviewShowsThePageDownToItsEnd() {
        Emulator.run(() -> {
            ImageBundle page = page(200, null);
            // Key 8 is pressed first; then two presses of 7 zoom out on the 200-line page.
            key('8');
            key('7');
            key('7');
            Emulator.paint(screen);
            // The scroll offset plus the viewport height in content units must equal the page
            // height, so the view's bottom edge lies on the page's end.
            assertEquals(page.rootHeight, page.scrollY + page.toContentDelta(page.height));
            key('2');
            key('8');
            assertEquals(page.rootHeight, page.scrollY + page.toContentDelta(page.height));
            // The zoom is reset so that later tests start from the default scale.
            window().applyZoom(0, 0);
        });
    }

    @Test
    public void aWindowShownAgainIsDrawnAtTheRatioSevenStepsFrom() {
        Emulator.run(() -> {
            // The first window's page is zoomed twice; the second window's page is zoomed once.
            ImageBundle first = page(5, null);
            key('7');
            key('7');
            screen.dispatchAction((byte) 23);
            page(5, null);
            key('7');
            screen.dispatchAction((byte) 21);
            // Showing the first window again gives its page the screen-wide ratio, not the zoom
            // the page had before.
            assertEquals(screen.zoomRatio, first.zoom);
            key('7');
            // One more press of 7 from that ratio gives 128.
            assertEquals(128, first.zoom);
            window().applyZoom(0, 0);
        });
    }

    // A page of lines of text, then the image when there is one, shown in the window.
    private ImageBundle page(int lines, byte[] image) {
        ImageBundle page = ImageBundle.create();
        page.openBody();
        for (int i = 0; i < lines; i++) {
            page.addText("Line " + i);
            page.addBreak();
        }
        if (image != null) {
            // The image's address is passed as bytes together with the image data.
            page.addImage("http://127.0.0.1/a.png".getBytes(), null, image);
        }
        page.complete();
        // The page is attached on the event thread, and a paint then lays it out before it is
        // returned.
        Emulator.run(() -> window().attachPage(page));
        Emulator.paint(screen);
        return page;
    }

    @Test
    public void downReachesAnImageWhoseMenuZoomsIt() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An all-black 20 by 10 PNG is made with ImageIO, so the test needs no image file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        page(1, png.toByteArray());
        Emulator.run(() -> {
            key(6);
            key(6);
            // Two Downs move past the text line to the image, whose record starts with the byte 3.
            assertEquals(3, window().getFocusedItem()[0]);
            window().showContextMenu(-1, -1);
            assertEquals(StringTable.get(384), window().popup.getSelectedLabel());
            window().hideMenu();
            // Zoom shows the focused image on its own
            screen.dispatchAction((byte) 36);
            assertTrue(window().getActivePage().isImageResource());
            assertEquals(png.size(), window().getActivePage().getResourceData().length);
        });
    }

    private void drag(int x, int y, int dx, int dy) throws InterruptedException {
        Emulator.run(() -> screen.onPointerPressed(x, y));
        // Three moves, 50 ms apart, each add dx and dy, and the release comes at the third step's
        // point.
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(50);
            int at = i;
            Emulator.run(() -> screen.onPointerDragged(x + dx * at, y + dy * at));
        }
        Emulator.run(() -> screen.onPointerReleased(x + dx * 3, y + dy * 3));
    }

    @Test
    public void everyFlingGlides() throws Exception {
        ImageBundle page = page(200, null);
        int y = BrowserScreen.contentTop + 150;
        for (int n = 0; n < 2; n++) {
            // Each upward drag covers 120 pixels; the test repeats it so that the second fling has
            // to glide as well.
            drag(60, y, 0, -40);
            int released = page.scrollY;
            // The test waits up to one second for the scroll to move past where the finger let go.
            for (int i = 0; i < 50 && page.scrollY == released; i++) {
                Thread.sleep(20);
            }
            assertTrue(page.scrollY > released);
        }
    }

    @Test
    public void aFlatSwipeOnAPageThatFitsGoesBack() throws Exception {
        ImageBundle start = window().getCurrentPage();
        page(1, null);
        // A sideways 90-pixel drag on a one-line page goes back to the page shown before it.
        drag(20, BrowserScreen.contentTop + 40, 30, 0);
        assertEquals(start, window().getCurrentPage());
    }

    @Test
    public void aTouchOnAWindowWithoutAPageIsLeftAlone() throws Exception {
        // The new window has no page, and the touch must not switch windows or fail.
        BrowserWindow empty = new BrowserWindow(screen);
        Emulator.run(() -> screen.setCurrentWindow(empty));
        try {
            drag(60, BrowserScreen.contentTop + 40, 0, 0);
            assertSame(empty, window());
        } finally {
            // The window is destroyed even if the check fails.
            Emulator.run(() -> empty.destroy());
        }
    }

    @Test
    public void backForwardAndMemoryReliefDropOldPages() {
        Emulator.run(() -> {
            BrowserWindow win = window();
            ImageBundle start = win.getCurrentPage();
            ImageBundle a = ImageBundle.create();
            a.setUrl("ext:lp:a");
            win.attachPage(a);
            assertTrue(win.canNavigateBack());
            assertEquals(screen.cmdBack, win.resolveRightCmd());
            // Going back with -1 shows the start page, and page a stays in the history where
            // findPage finds it; 1 goes forward again.
            assertTrue(win.navigate((byte) -1));
            assertEquals(start, win.getCurrentPage());
            assertEquals(a, win.findPage("ext:lp:a"));
            assertTrue(win.navigate((byte) 1));
            // a release that cannot be met drops every page but the current one
            win.release(Integer.MAX_VALUE, 1);
            assertEquals(1, win.history.size());
            assertEquals(a, win.getCurrentPage());
        });
    }

    @Test
    public void j60LeavingTheSmsPageBringsBackMenuAndBack() {
        Emulator.run(() -> {
            ImageBundle a = ImageBundle.create();
            a.setUrl("ext:lp:a");
            window().attachPage(a);
            // The SMS page replaces the left soft key with the options command.
            screen.loadUrl("ext:sms:hi|123|", 0);
            assertSame(screen.cmdOptions, window().resolveLeftCmd());
            // Action 12 leaves the SMS page and returns to page a with the menu and back keys
            // restored.
            screen.dispatchAction((byte) 12);
            assertSame(a, window().getCurrentPage());
            assertSame(screen.menuButton, window().resolveLeftCmd());
            assertSame(screen.cmdBack, window().resolveRightCmd());
        });
    }

    @Test
    public void j22SearchEntryOpensTheQueryForm() throws InterruptedException {
        choose(screen, StringTable.get(344), StringTable.get(349));
        // The form is shown through the event queue, so the test polls up to 50 times at 50 ms for
        // it.
        for (int i = 0; i < 50 && !(screen.display.getCurrent() instanceof Form); i++) {
            Thread.sleep(50);
        }
        assertEquals(StringTable.get(67), screen.display.getCurrent().getTitle());
        // The test returns to the start page so later tests do not begin on the form.
        Emulator.run(() -> screen.returnToHome());
    }

    @Test
    public void j11ForwardEntryReturnsAfterBack() {
        Emulator.run(() -> {
            ImageBundle a = ImageBundle.create();
            a.setUrl("ext:lp:a");
            window().attachPage(a);
            // Key -8 goes back from page a, so the Forward entry (string 398) has a page to return
            // to.
            key(-8);
            choose(screen, StringTable.get(398));
            assertEquals(a, window().getCurrentPage());
        });
    }

    @Test
    public void j05ScreenModeEntriesSetTheLayout() {
        Emulator.run(() -> {
            choose(screen, StringTable.get(344), StringTable.get(402), StringTable.get(282));
            assertEquals(2, DeviceInfo.displayMode);
            // Display mode 2 places the bottom bar's top edge at the screen height, below the
            // visible area.
            assertEquals(BrowserScreen.screenHeight, BrowserScreen.bottomBarBounds[0]);
            choose(screen, StringTable.get(344), StringTable.get(402), StringTable.get(262));
            assertEquals(0, DeviceInfo.displayMode);
        });
    }

    @Test
    public void j36DimEntriesSetTheShadeLevel() {
        Emulator.run(() -> {
            // The "60%" entry sets shade level 3, and the entry labelled string 265 sets level 0.
            choose(screen, StringTable.get(344), StringTable.get(389), "60%");
            assertEquals(3, DeviceInfo.shadeLevel);
            choose(screen, StringTable.get(344), StringTable.get(389), StringTable.get(265));
            assertEquals(0, DeviceInfo.shadeLevel);
        });
    }

    @Test
    public void j37ImagesEntryTogglesTheImageMode() {
        Emulator.run(() -> {
            byte mode = DeviceInfo.imageLevel;
            choose(screen, StringTable.get(344), StringTable.get(264));
            // Choosing the entry switches between level 0 and the last non-zero level, so choosing
            // it twice restores the starting level.
            assertEquals(mode == 0 ? DeviceInfo.lastImageLevel : 0, DeviceInfo.imageLevel);
            choose(screen, StringTable.get(344), StringTable.get(264));
            assertEquals(mode, DeviceInfo.imageLevel);
            screen.returnToHome();
        });
    }

    @Test
    public void tabHeaderSwitchesTheStartPageTabs() {
        Emulator.run(() -> {
            ImageBundle start = window().getCurrentPage();
            int before = start.selectedIndex;
            // Shifting the start page by one changes its tab, and key -2005 shifts it back.
            window().shiftPage(start, 1);
            assertTrue(start.selectedIndex != before);
            window().dispatchKey(-2005);
            assertEquals(before, start.selectedIndex);
            // a release on the right half of the soft-key bar is the right soft key
            key(-6);
            // A release (type 2) five pixels from the right edge of the bar closes the menu that
            // the left soft key opened.
            window().handleBarTouch(BrowserScreen.screenWidth - 5, BrowserScreen.bottomBarBounds[0] + 2, 2);
            assertEquals(0, window().popup.state);
        });
    }

    @Test
    public void inputHistoryEntryReplacesTheEditorText() throws InterruptedException {
        HistoryStore.inputEntries.insertElementAt("ext:lp:lp_help", 0);
        TextBox editor = new TextBox("", "old", 100, TextField.ANY);
        pick(screen.historyCommand, editor);
        List history = (List) shown(ChoiceList.class);
        // Command 700 on the history list puts the selected entry in place of the editor's whole
        // text.
        Emulator.run(() -> screen.commandAction(new MenuCommand(StringTable.get(82), (short) 700), history));
        assertEquals("ext:lp:lp_help", editor.getString());
    }

    @Test
    public void pasteInsertsAClipboardEntryAndClearAllAsksFirst() throws InterruptedException {
        HistoryStore.textEntries.insertElementAt("copied", 0);
        TextBox editor = new TextBox("", "text ", 100, TextField.ANY);
        pick(screen.pasteCommand, editor);
        List clipboard = (List) shown(ChoiceList.class);
        // Command 600 inserts the selected clipboard entry at the caret, after "text ".
        Emulator.run(() -> screen.commandAction(new MenuCommand(StringTable.get(82), (short) 600), clipboard));
        assertEquals("text copied", editor.getString());
        // the search form's field takes it too
        Emulator.run(() -> screen.dispatchAction((byte) 5));
        Form form = (Form) shown(Form.class);
        Emulator.run(() -> ((TextField) form.get(0)).setString("find "));
        pick(screen.pasteCommand, form);
        Displayable list = shown(ChoiceList.class);
        Emulator.run(() -> screen.commandAction(new MenuCommand(StringTable.get(82), (short) 600), list));
        assertEquals("find copied", ((TextField) form.get(0)).getString());
        // Clear all asks, and its OK empties the clipboard
        pick(new MenuCommand(StringTable.get(85), (short) 602), clipboard);
        Alert ask = (Alert) shown(Alert.class);
        // The OK command is sent through the emulator's display access, as a press on the Alert
        // would send it, and it empties the clipboard.
        Emulator.run(() -> org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen.clearAllCommand, ask));
        assertTrue(HistoryStore.textEntries.isEmpty());
    }

    @Test
    public void editorCopyShowsItsNotice() throws InterruptedException {
        TextBox editor = new TextBox("", "to copy", 100, TextField.ANY);
        pick(screen.copyCommand, editor);
        // Copy puts the editor's whole text at the front of the clipboard and shows the notice
        // string 140 in an Alert.
        assertEquals(StringTable.get(140), ((Alert) shown(Alert.class)).getString());
        assertEquals("to copy", HistoryStore.textEntries.elementAt(0));
    }

    @Test
    public void cancelInADialogLeavesThePage() {
        Emulator.run(() -> {
            ImageBundle a = ImageBundle.create();
            a.setUrl("ext:lp:a");
            window().attachPage(a);
            AppFlags.setKeyboardType(AppFlags.getKeyboardType());
            screen.dispatchAction((byte) 35);
            // The right soft key is pressed and released as two separate events, with a frame
            // painted between them.
            screen.keyPressed(-7);
            // a frame before the key is let go
            Emulator.paint(screen);
            screen.keyReleased(-7);
            assertFalse(DialogManager.getInstance().isShowing());
            // Cancelling only closes the dialog; the window stays on page a.
            assertSame(a, window().getCurrentPage());
        });
    }

    @Test
    public void qwertyArrowsMoveThroughTheMainMenu() {
        Emulator.run(() -> {
            byte type = AppFlags.getKeyboardType();
            AppFlags.setKeyboardType(1);
            AppFlags.showNavHint = false;
            key(-6);
            // The key code comes from getKeyCode for Canvas.UP, so Up is the device's own arrow
            // key, not a game-action value.
            screen.keyPressed(screen.getKeyCode(Canvas.UP));
            screen.keyReleased(screen.getKeyCode(Canvas.UP));
            // The keyboard type is restored before the assertion, so a failed check does not leave
            // it set to QWERTY.
            AppFlags.setKeyboardType(type);
            assertEquals(StringTable.get(347), window().popup.getSelectedLabel());
        });
    }
}
