/*
 * Exercises what the browser writes to its record stores and reads back: settings, flags, history
 * lists, marks, bookmarks and the open session. Each test drives the shared BrowserScreen on the
 * emulator thread through Emulator.run, mostly by handleAction codes, then changes or empties the
 * in-memory state and calls the owning class's load or reload to prove a value came from the
 * store. The screen, windows and stores are static and shared by all tests, so each test removes
 * the windows, entries and bookmarks it added and resets changed settings at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/**
 * Settings, lists, bookmarks, marks and the session kept in record stores (in memory). A
 * "restart" is each class's own start-up read after its memory state was changed.
 */
public class StorageTest {
    /**
     * Starts the emulator only when no instance exists, then polls up to 100 times at 100 ms until
     * the instance is the current displayable of its own webClient, which ScreenPaintTest's
     * AfterClass brings back.
     */
    private static BrowserScreen screen() throws InterruptedException {
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        for (int i = 0; i < 100 && (BrowserScreen.getInstance() == null
                || Display.getDisplay(BrowserScreen.getInstance().webClient).getCurrent() != BrowserScreen.getInstance()); i++) {
            Thread.sleep(100);
        }
        return BrowserScreen.getInstance();
    }

    // Closes the windows the settings actions opened over the current window.
    private static void closeChildren(BrowserScreen screen) {
        // Each destroy must take the child off its window; otherwise getTopChild would keep
        // returning it and the loop would not end.
        while (screen.getCurrentWindow().getTopChild() != null) {
            screen.getCurrentWindow().getTopChild().destroy();
        }
    }

    /**
     * The page gets a URL and request info before recordHistory runs; the entry is read back as
     * the last element of HistoryStore.entries, where the tests expect it.
     */
    private static HistoryEntry visit(String url) {
        ImageBundle page = ImageBundle.create();
        page.setUrl(url);
        page.requestInfo = StringResources.createRequest(url, 0, 0);
        BrowserScreen.recordHistory(page, url);
        return (HistoryEntry) HistoryStore.entries.lastElement();
    }

    @Test
    public void freshStartBuildsTheStartPageTabsAndSavesTheLocale() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // The selection and item count are kept so the start-page items added here can be
            // removed and the selection put back.
            int selected = screen.selectedIndex;
            int before = screen.items.size();
            // The locale is emptied before loadStartPage so its save is visible, and emptied again
            // before DeviceInfo.reload so the assertion sees the stored value rather than memory.
            DeviceInfo.locale = "";
            // J01: a start with no saved session shows the start page and saves the locale.
            screen.loadStartPage(false, false);
            // Each start-page entry is an Object[] whose element 0 is a URL and element 2 the
            // page; the third entry's page has a RefreshTask as controller.
            assertEquals(3, screen.entries.size());
            assertEquals("ext:lp:lp_favor", ((Object[]) screen.entries.elementAt(2))[0]);
            assertTrue(((ImageBundle) ((Object[]) screen.entries.elementAt(2))[2]).controller instanceof RefreshTask);
            DeviceInfo.locale = "";
            DeviceInfo.reload();
            assertEquals(BrowserScreen.appLocale, DeviceInfo.locale);
            // Every item from index before on was added by loadStartPage.
            while (screen.items.size() > before) {
                screen.items.removeElementAt(before);
            }
            screen.selectedIndex = selected;
        });
    }

    @Test
    public void savedSessionIsReopenedAtTheNextStartOnce() throws Exception {
        BrowserScreen screen = screen();
        ImageBundle page = ImageBundle.create();
        page.setUrl("http://127.0.0.1:9/session-page");
        Emulator.run(() -> {
            // The window is saved into the session and then taken out of items, so the later
            // restore has to come from the store.
            BrowserWindow window = screen.addPage((byte) 2, page, (byte) 0);
            SessionStore.save();
            screen.items.removeElement(window);
            screen.selectedIndex = 0;

            Vector saved = new Vector();
            // read fills saved with the session's URLs and returns the active one's index.
            int active = SessionStore.read(saved);
            assertEquals(page.url, saved.elementAt(active));

            // J01/J02: the MIDlet reads the index, loadStartPage restores and resumes the session.
            screen.webClient.controller.resumeIndex = SessionStore.getResumeIndex();
            assertEquals(active, screen.webClient.controller.resumeIndex);
            int before = screen.items.size();
            screen.loadStartPage(true, false);
            // The items grow by one start-page window plus one window per saved URL: with one
            // saved page, before + 2. The selected window is the restored active one, at before +
            // 1 + active.
            assertEquals(before + 1 + saved.size(), screen.items.size());
            assertSame(screen.items.elementAt(screen.selectedIndex), screen.items.elementAt(before + 1 + active));
            // The resume index is -1 after a restore, so the session is resumed only once.
            assertEquals(-1, SessionStore.getResumeIndex());
            screen.webClient.controller.resumeIndex = -1;
        });
        // The reloads (to a closed port) end before the windows are closed.
        for (int i = 0; i < 50 && (LoadTask.pendingCount > 0 || ((BrowserWindow) screen.items.lastElement()).loadTask != null); i++) {
            Thread.sleep(100);
        }
        Emulator.run(() -> {
            // All windows but the first are closed.
            while (screen.items.size() > 1) {
                screen.items.removeElementAt(1);
            }
            screen.selectedIndex = 0;
        });
    }

    @Test
    public void exitSavesTheListsAndTheMarks() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // Emptying history first puts the visited page at index 0, the index whose marks are
            // checked.
            HistoryStore.entries.removeAllElements();
            visit("http://127.0.0.1:9/read-me");
            HistoryStore.textEntries.insertElementAt("copied text", 0);
            ScreenManager.getInstance().setState(0, 0);
            // J03: what the MIDlet's destroy runs (SystemHelper.shutdown then ends the MIDlet).
            screen.finish();

            // Memory is emptied and each class's start-up read runs, the restart the class comment
            // describes.
            HistoryStore.entries.removeAllElements();
            HistoryStore.textEntries.removeAllElements();
            UrlPrefixes.initialize();
            ScreenManager.getInstance().reset();
            ScreenManager.getInstance().load();
            assertEquals("http://127.0.0.1:9/read-me", ((HistoryEntry) HistoryStore.entries.elementAt(0)).url);
            assertEquals("copied text", HistoryStore.textEntries.elementAt(0));
            assertEquals(ScreenManager.NEW, ScreenManager.getInstance().getMarks(0));
            // The session and copied text are cleared so later tests start without them.
            SessionStore.clear();
            HistoryStore.textEntries.removeAllElements();
        });
    }

    @Test
    public void historyIsNotKeptWhenClearedOnExit() throws Exception {
        screen();
        Emulator.run(() -> {
            visit("http://127.0.0.1:9/private");
            // Settings key "31": the browsing history is left out when the lists are saved.
            DeviceInfo.clearOnExit = true;
            HistoryStore.save();
            DeviceInfo.clearOnExit = false;
            HistoryStore.load();
            assertEquals(0, HistoryStore.entries.size());
        });
    }

    @Test
    public void clearPrivateDataEmptiesTheChosenLists() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // Three lists get an entry; only input and access history are checked below, so the
            // search entry must survive.
            visit("http://127.0.0.1:9/visited");
            HistoryStore.inputEntries.addElement("typed text");
            HistoryStore.searchEntries.addElement("kept search");
            // J18: the "Clear private data" page (action 34), input and access history checked, OK.
            screen.handleAction((byte) 34, (byte) -1, null);
            BrowserWindow page = screen.getActiveWindow();
            assertSame(screen.cmdClearDataOk, page.resolveRightCmd());
            page.getCurrentPage().form.setValue("ext:input_history", "1");
            page.getCurrentPage().form.setValue("ext:access_history", "1");
            // Key -7 confirms the page; afterwards its window has no parent, and the save and load
            // below prove the clearing reached the store.
            page.dispatchKeyEvent(-7, 0, new int[1]);
            assertTrue(page.parent == null);
            HistoryStore.save();
            HistoryStore.load();
            assertEquals(0, HistoryStore.inputEntries.size());
            assertEquals(0, HistoryStore.entries.size());
            assertEquals("kept search", HistoryStore.searchEntries.elementAt(0));
            // The kept search entry is removed and stored so later tests find that list empty.
            HistoryStore.searchEntries.removeAllElements();
            HistoryStore.save();
        });
    }

    @Test
    public void keyboardTypeIsAskedOnceAndKept() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // With the flags store cleared, load finds no answer and the keyboard question is due.
            HistoryStore.clearStore(HistoryStore.FLAGS);
            AppFlags.load();
            assertTrue(AppFlags.askKeyboardType());
            // J29: the answer of the QWERTY/T9 dialog.
            screen.handleAction((byte) -97, (byte) -1, "QWERTY");
            // Memory is set to 0 before load, so the 1 that load returns is the answer stored by
            // action -97.
            AppFlags.setKeyboardType(0);
            AppFlags.load();
            assertFalse(AppFlags.askKeyboardType());
            assertEquals(1, AppFlags.getKeyboardType());
            assertFalse(DeviceInfo.softKeyboard);
            // showKeyHint is flipped in memory between DeviceInfo.save and reload; getting false
            // back shows it is kept with the device settings.
            AppFlags.showKeyHint = false;
            DeviceInfo.save();
            AppFlags.showKeyHint = true;
            DeviceInfo.reload();
            assertFalse(AppFlags.showKeyHint);
        });
    }

    @Test
    public void colourSchemeIsKept() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // J34: "ext:use_theme:1" is action 15; the theme manager (action 6) marks the scheme in use.
            ImageBundle manager = DeviceInfo.buildThemeManager();
            screen.handleAction((byte) 15, (byte) -128, "1");
            assertTrue(manager.strings.contains("* " + StringTable.get(406)));
            // Zeroing colorScheme before reload shows that scheme 1 was stored.
            DeviceInfo.colorScheme = 0;
            DeviceInfo.reload();
            assertEquals(1, DeviceInfo.colorScheme);
            // buildThemeManager returns the same object on each call.
            assertSame(DeviceInfo.buildThemeManager(), DeviceInfo.buildThemeManager());
            // Scheme 0 is chosen again for later tests.
            screen.handleAction((byte) 15, (byte) -128, "0");
        });
    }

    @Test
    public void nightModeIsKept() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // The starting mode is kept; action 53 inverts the palette, so entry 150 becomes
            // 0xFFFFFF minus its old value: 0x333333 turns to 0xCCCCCC.
            boolean night = DeviceInfo.nightMode;
            // J35: action 53 toggles night mode, which inverts the palette at once.
            int text = DeviceInfo.palette[150];
            screen.handleAction((byte) 53, (byte) -1, null);
            assertEquals(0xFFFFFF - text, DeviceInfo.palette[150]);
            // Memory is put back to the old mode before reload, so the toggled value must come
            // from the store.
            DeviceInfo.nightMode = night;
            DeviceInfo.reload();
            assertEquals(!night, DeviceInfo.nightMode);
            assertEquals(!night, DeviceInfo.isNightMode());
            // the main menu's item now names the other mode
            PageBuffer menu = screen.mainMenu;
            screen.getActiveWindow().showMenu(null, -1, -1, menu);
            // Key 6 moves the menu's selection, at most 20 times, until the label is string 457
            // when night mode was on before the toggle, 507 otherwise.
            for (int i = 0; i < 20 && !StringTable.get(night ? 457 : 507).equals(menu.getSelectedLabel()); i++) {
                menu.handleKey(6);
            }
            assertEquals(StringTable.get(night ? 457 : 507), menu.getSelectedLabel());
            screen.getActiveWindow().hideMenu();
            // The second toggle restores the starting mode.
            screen.handleAction((byte) 53, (byte) -1, null);
        });
    }

    @Test
    public void settingsPageChangesAreSaved() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // J38: the settings page (action -100), edited and saved (action 100).
            screen.handleAction((byte) -100, (byte) -1, null);
            ImageBundle page = screen.getActiveWindow().getActivePage();
            // Form fields are set by settings key; the asserts below tie "2" to pageSizeLimit,
            // "16" to customUserAgent and "31" to clearOnExit.
            page.form.setValue("2", "3");
            page.form.setValue("16", "");
            page.form.setValue("31", "1");
            page.form.setValue("34", "1");
            page.form.setValue("33", "1");
            int text = DeviceInfo.palette[150];
            screen.handleAction((byte) 100, (byte) -1, page);
            // the saved colour scheme shows at once
            assertTrue(text != DeviceInfo.palette[150]);
            // Defaults are restored in memory, so only the reload from the store can bring the
            // saved values back.
            DeviceInfo.restoreDefaults();
            DeviceInfo.reload();
            AppFlags.load();
            assertEquals(3, DeviceInfo.pageSizeLimit);
            assertEquals("", DeviceInfo.customUserAgent);
            assertTrue(DeviceInfo.clearOnExit);
            assertEquals(1, AppFlags.getKeyboardType());
            // Action 52 resets the settings for later tests, and closeChildren closes the windows
            // the actions opened.
            screen.handleAction((byte) 52, (byte) -1, null);
            closeChildren(screen);
        });
    }

    @Test
    public void settingsReloadDiscardsEditsAndRestoreDefaultsResetsTheStores() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // The saved value 2 and the memory value 1 differ, so action 46 must read the store to
            // give 2.
            DeviceInfo.layoutMode = 2;
            DeviceInfo.save();
            DeviceInfo.layoutMode = 1;
            // J38: action 46 reads the saved settings back.
            screen.handleAction((byte) 46, (byte) -1, null);
            assertEquals(2, DeviceInfo.layoutMode);
            // A stored keyboard answer is needed so the reset by action 52 can be seen to bring
            // the question back.
            AppFlags.setKeyboardType(1);
            AppFlags.save();
            // Action 52: default settings, and the keyboard question comes back.
            screen.handleAction((byte) 52, (byte) -1, null);
            DeviceInfo.reload();
            AppFlags.load();
            assertEquals(0, DeviceInfo.layoutMode);
            assertTrue(AppFlags.askKeyboardType());
            closeChildren(screen);
        });
    }

    @Test
    public void addBookmarkOpensItsPanel() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            ImageBundle host = ImageBundle.create();
            host.setUrl("http://127.0.0.1:9/host");
            // A page is attached so the panel has a page to offer; it is taken out of the window's
            // history at the end.
            screen.getCurrentWindow().attachPage(host);
            // J40: action 13 opens the add-bookmark panel in its own window; Cancel closes it.
            screen.handleAction((byte) 13, (byte) -1, null);
            BrowserWindow window = screen.getActiveWindow();
            RefreshTask panel = (RefreshTask) window.panel;
            assertEquals("ext:add_favorite", window.getActivePage().url);
            // The right command cancels: the active window is no longer the panel's.
            panel.handleCommand(panel.rightCmd);
            assertTrue(screen.getActiveWindow() != window);
            screen.getCurrentWindow().history.removeElement(host);
        });
    }

    @Test
    public void quickPopupShowsABookmarkAddedLater() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // A bookmark is added and the popup (action 120) opened and hidden before the later
            // bookmark exists.
            Favorites.add("A", "http://127.0.0.1:9/a");
            screen.handleAction((byte) 120, (byte) -1, null);
            screen.getActiveWindow().hideMenu();
            ImageBundle host = ImageBundle.create();
            host.setUrl("http://127.0.0.1:9/later");
            screen.getCurrentWindow().attachPage(host);
            // J69: a bookmark saved in the add-bookmark panel is in the numbered popup at once.
            screen.handleAction((byte) 13, (byte) -1, null);
            RefreshTask panel = (RefreshTask) screen.getActiveWindow().panel;
            // The left command saves the bookmark; the reopened popup then lists min(9, size)
            // entries, so 12 bookmarks would show 9.
            panel.handleCommand(panel.leftCmd);
            screen.handleAction((byte) 120, (byte) -1, null);
            assertEquals(Math.min(9, Favorites.size()), screen.getActiveWindow().popup.size());
            screen.getActiveWindow().hideMenu();
            screen.getCurrentWindow().history.removeElement(host);
            // Both bookmarks are removed by URL so the store is left as before.
            Favorites.remove(Favorites.indexOf(host.url));
            Favorites.remove(Favorites.indexOf("http://127.0.0.1:9/a"));
        });
    }

    @Test
    public void bookmarksAreRenamedRemovedAndExported() throws Exception {
        screen();
        Emulator.run(() -> {
            // Clearing the store and reloading starts from no bookmarks.
            HistoryStore.clearStore(HistoryStore.BOOKMARKS);
            RefreshTask.reloadAll();
            // An empty title is accepted on add, an empty URL is refused.
            assertTrue(Favorites.add("", "http://127.0.0.1:9/a"));
            assertTrue(Favorites.add("B", "http://127.0.0.1:9/b"));
            assertFalse(Favorites.add("C", ""));
            // J39: rename (an empty title is refused) and delete, kept across a reload of the store.
            assertFalse(Favorites.rename(1, ""));
            Favorites.rename(1, "Bee");
            // Removing index 0, the untitled entry, leaves "Bee" at index 0 after the reload.
            Favorites.remove(0);
            RefreshTask.reloadAll();
            assertEquals(1, Favorites.size());
            assertEquals("Bee", Favorites.getTitle(0));
            // Each exported line is the title, a tab, the URL and a newline.
            assertEquals("Bee\thttp://127.0.0.1:9/b\n", Favorites.exportData()[0]);
            Favorites.remove(0);
        });
    }

    @Test
    public void pageMarksFollowTheHistoryList() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            // An empty history makes the visited page entry 0, the index whose marks are read.
            HistoryStore.entries.removeAllElements();
            HistoryEntry entry = visit("http://127.0.0.1:9/marked");
            ImageBundle page = ImageBundle.create();
            page.setUrl(entry.url);
            screen.getActiveWindow().attachPage(page);
            // J42: the item menu offers Hide (84) for a page of the history.
            screen.handleAction((byte) 102, (byte) -1, null);
            PageBuffer menu = screen.getActiveWindow().popup;
            for (int i = 0; i < 20 && !StringTable.get(411).equals(menu.getSelectedLabel()); i++) {
                menu.handleKey(6);
            }
            menu.handleKey(8);
            assertEquals(ScreenManager.HIDDEN, ScreenManager.getInstance().getMarks(0));
            // After actions 83 and 85 the entry is NEW, after 87 it has no marks, and 86 empties
            // the history, after which ScreenManager.indexOf no longer finds the page.
            screen.handleAction((byte) 83, (byte) -1, null);
            screen.handleAction((byte) 85, (byte) -1, null);
            assertEquals(ScreenManager.NEW, ScreenManager.getInstance().getMarks(0));
            screen.handleAction((byte) 87, (byte) -1, null);
            assertEquals(0, ScreenManager.getInstance().getMarks(0));
            screen.handleAction((byte) 86, (byte) -1, null);
            assertEquals(0, HistoryStore.entries.size());
            assertEquals(-1, ScreenManager.indexOf(page));
            screen.getActiveWindow().history.removeElement(page);
        });
    }
}
