package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/** Downloads, saved files and the file manager on MicroEmulator's root c/ (jobs J43-J59). */
public class FilesTest {
    private static BrowserScreen browser() throws InterruptedException {
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        for (int i = 0; i < 100 && BrowserScreen.getInstance() == null; i++) {
            Thread.sleep(100);
        }
        // The start page's tabs hold the download manager.
        Emulator.run(() -> BrowserScreen.getInstance().buildTabBar());
        return BrowserScreen.getInstance();
    }

    // An empty folder c/name on the phone, as "/c/name/" for the program.
    private static File folder(String name) {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        dir.mkdirs();
        return dir;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // Waits for the message text to be shown; returns the last message seen.
    private static String message(BrowserScreen screen, String text) throws InterruptedException {
        String seen = null;
        for (int i = 0; i < 50 && !text.equals(seen); i++) {
            Displayable shown = screen.display.getCurrent();
            seen = shown instanceof Alert ? ((Alert) shown).getString() : seen;
            Thread.sleep(50);
        }
        return seen;
    }

    // A local web server: GET answers "file at PATH" as a zip (404 for ".../missing"); POST bodies
    // are kept in posted.
    private static HttpServer server(StringBuffer posted) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            posted.append(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            byte[] body = ("file at " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static PageRequest finished(int index) throws InterruptedException {
        for (int i = 0; i < 100 && (PageLoader.session.size() <= index || ((PageRequest) PageLoader.session.elementAt(index)).status == PageRequest.RUNNING); i++) {
            Thread.sleep(50);
        }
        return (PageRequest) PageLoader.session.elementAt(index);
    }

    // Waits for the active window to show the page titled title, and paints a frame (lays it out).
    private static ImageBundle shown(BrowserScreen screen, String title) throws InterruptedException {
        ImageBundle page = null;
        for (int i = 0; i < 100 && (page == null || !title.equals(page.getTitle())); i++) {
            Thread.sleep(50);
            page = screen.getActiveWindow().getCurrentPage();
        }
        assertEquals(title, page.getTitle());
        Emulator.paint(screen);
        return page;
    }

    // The file browser the screen shows on top, once its first list is in and painted.
    private static FileBrowser files(BrowserScreen screen) throws InterruptedException {
        BrowserWindow window = screen.getActiveWindow();
        for (int i = 0; i < 100 && window.getCurrentPage().refCount == 0; i++) {
            Thread.sleep(50);
        }
        Emulator.paint(screen);
        return (FileBrowser) window.panel;
    }

    private static byte[] button(LayoutBox box) {
        for (int i = 0; i < box.childCount; i++) {
            byte[] found = box.children[i] instanceof LayoutBox ? button((LayoutBox) box.children[i]) : (byte[]) box.children[i];
            if (found != null && found[0] == 13) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void linkedFileIsOfferedAndQueuedDownloadsAreFetchedIntoTheFolderChosen() throws Exception {
        BrowserScreen screen = browser();
        File dir = folder("dl");
        HttpServer server = server(new StringBuffer());
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/files/";
            PageLoader.saveDirectory = "/";
            int first = PageLoader.session.size();
            // A followed link that is not a page shows the download offer with its file name.
            Emulator.run(() -> screen.loadUrl(base + "song.zip", 0));
            ImageBundle offer = shown(screen, StringTable.get(108));
            assertTrue(offer.strings.contains("song.zip"));
            // Its "Save in the download manager" opens the save page; Browse... picks the folder.
            ImageBundle[] save = {null};
            Emulator.run(() -> {
                BrowserWindow window = screen.getActiveWindow();
                window.dispatchKeyEvent(6, 0, new int[1]);
                window.dispatchKeyEvent(6, 0, new int[1]);
                window.dispatchKeyEvent(8, 0, new int[1]);
                save[0] = screen.getActiveWindow().getCurrentPage();
                assertEquals("ext:dwsave", save[0].url);
                screen.chooseSaveFolder(save[0]);
            });
            FileBrowser picker = files(screen);
            Emulator.run(() -> {
                picker.loadDirectory(ImageBundle.create(), "/c/dl/");
                picker.handleAction((byte) 100);
                screen.handleAction((byte) 103, (byte) -1, save[0]);
            });
            assertEquals(PageRequest.DONE, finished(first).status);
            assertEquals("file at /files/song.zip", text(new File(dir, "song.zip")));
            // A queued download of a name already there is refused; a failed one leaves no file.
            Emulator.run(() -> {
                try {
                    PageLoader.addDownload(ArgumentBuilder.buildBasicInfo(base + "song.zip", null), "/c/dl/");
                    assertTrue("queued twice", false);
                } catch (Exception e) {
                    assertEquals("exist", e.getMessage());
                }
                PageLoader.addDownload(ArgumentBuilder.buildBasicInfo(base + "missing", null), "/c/dl/");
            });
            assertEquals(PageRequest.FAILED, finished(first + 1).status);
            assertFalse(new File(dir, "missing").exists());
            // The manager's "Clear all" drops the finished downloads from its list.
            Emulator.run(() -> PageLoader.current.handleAction((byte) 4));
            assertEquals(first, PageLoader.session.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void netDiskLinkIsKeptByTheGatewayAndOfferedForDownload() throws Exception {
        BrowserScreen screen = browser();
        Emulator.run(() -> screen.loadUrl("ext:dl_by_netdisk:http://example.org/f/book.pdf|||http://example.org/p.html", 0));
        assertTrue(shown(screen, "Net disk").strings.contains("book.pdf"));
    }

    @Test
    public void savedResourceIsWrittenOnceAndSavedPageKeepsItsRecords() throws Exception {
        BrowserScreen screen = browser();
        File dir = folder("saved");
        Emulator.run(() -> new PageLoader(screen).startDownload("/c/saved/", "logo.png", new byte[]{1, 2, 3}));
        assertEquals(3, new File(dir, "logo.png").length());
        // The same name again keeps the first file and tells the user.
        Emulator.run(() -> new PageLoader(screen).startDownload("/c/saved/", "logo.png", new byte[]{9}));
        assertEquals(StringTable.get(636), message(screen, StringTable.get(636)));
        assertEquals(3, new File(dir, "logo.png").length());

        // A page saved for offline reading opens again with its address, title and text.
        ImageBundle page = ImageBundle.create();
        page.setUrl("http://example.org/news");
        page.openBody();
        page.setTitle("News");
        page.addText("Rain today");
        // Its form (a select and a submit button) is saved with it and can be sent again.
        int form = page.addForm(TapDetector.toBytes("/find"), 0, 0, null, null);
        page.openSelect(form, TapDetector.toBytes("day"), null, 0, 0, false, false, false);
        page.addOption(form, TapDetector.toBytes("Today"), TapDetector.toBytes("0"), null, true);
        page.closeSelect(form);
        page.addSubmitButton(form, "go", "Go", (byte) 0);
        page.complete();
        PageLoader.pageSaveDirectory = "/c/saved/";
        Emulator.run(() -> new PageLoader(screen).start(PageLoader.DOWNLOAD, "news.uhtml", page));
        assertTrue(new File(dir, "news.uhtml").length() > 0);
        // Files > "Choose a file" lists the saved pages; Fire on one opens it.
        Emulator.run(() -> screen.handleAction((byte) 48, (byte) -1, null));
        BrowserWindow list = screen.getActiveWindow();
        files(screen);
        Emulator.run(() -> {
            list.dispatchKeyEvent(6, 0, new int[1]);
            list.dispatchKeyEvent(8, 0, new int[1]);
        });
        ImageBundle opened = shown(screen, "News");
        assertEquals("http://example.org/news", opened.url);
        assertEquals("News", opened.getTitle());
        assertTrue(opened.strings.contains("Rain today"));
        Object[] sent = opened.form.getSubmission(opened.strings.indexOf("Go"));
        assertEquals("day", ((String[]) sent[1])[0]);
        assertEquals("0", ((String[]) sent[2])[0]);
    }

    @Test
    public void fileManagerListsCopiesRenamesAndDeletes() throws Exception {
        BrowserScreen screen = browser();
        File dir = folder("fm");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("hello".getBytes("UTF-8"));
        }
        FileBrowser files = new FileBrowser(screen, new BrowserWindow(screen, (byte) 7), 0, 0);
        Emulator.run(() -> {
            files.loadDirectory(ImageBundle.create(), "/c/fm/");
            assertEquals("/c/fm/", files.path);
            // A folder that cannot be listed falls back to the device roots.
            files.loadDirectory(ImageBundle.create(), "/c/fm/none/");
            assertEquals("/", files.path);
            // Paste with nothing copied only says so.
            files.handleAction((byte) 3);
        });
        assertEquals(StringTable.get(622), message(screen, StringTable.get(622)));

        // Rename to an empty name is refused; a real name renames the file.
        assertFalse(FileBrowser.renameFile("/c/fm/a.txt", ""));
        assertTrue(FileBrowser.renameFile("/c/fm/a.txt", "b.txt"));
        assertEquals("hello", text(new File(dir, "b.txt")));

        // Delete in the file manager asks first: No keeps the file, Yes deletes it.
        FileBrowser.lastPath = "/c/fm/";
        Emulator.run(() -> screen.handleAction((byte) 47, (byte) -1, null));
        BrowserWindow manager = screen.getActiveWindow();
        files(screen);
        // Copy with no row focused copies nothing.
        Emulator.run(() -> {
            LayoutBox focus = manager.getActivePage().focusBox;
            manager.getActivePage().focusBox = null;
            screen.handleAction((byte) -121, (byte) 23, null);
            manager.getActivePage().focusBox = focus;
        });
        assertEquals(StringTable.get(96), message(screen, StringTable.get(96)));
        Emulator.run(() -> {
            manager.dispatchKeyEvent(6, 0, new int[1]);
            screen.handleAction((byte) -121, (byte) 21, null);
            manager.dispatchKeyEvent(-7, 0, new int[1]);
            assertTrue(new File(dir, "b.txt").exists());
            screen.handleAction((byte) -121, (byte) 21, null);
            manager.dispatchKeyEvent(-6, 0, new int[1]);
        });
        for (int i = 0; i < 100 && new File(dir, "b.txt").exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(new File(dir, "b.txt").exists());
        Emulator.run(() -> screen.handleAction((byte) -121, (byte) 101, null));
    }

    @Test
    public void pickedFolderBecomesTheSaveFolderAndPickedFileIsCopiedForUpload() throws Exception {
        BrowserScreen screen = browser();
        File dir = folder("up");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.jpg"))) {
            out.write(new byte[25000]);
        }
        BrowserWindow window = new BrowserWindow(screen, (byte) 7);
        window.parent = new BrowserWindow(screen);
        FileBrowser picker = new FileBrowser(screen, window, 1, 0);
        Emulator.run(() -> {
            picker.loadDirectory(ImageBundle.create(), "/c/up/");
            picker.handleAction((byte) 100);
        });
        assertEquals("/c/up/", PageLoader.saveDirectory);

        // The picked file goes up in a multipart POST when its form is sent.
        StringBuffer posted = new StringBuffer();
        HttpServer server = server(posted);
        try {
            ImageBundle page = ImageBundle.create();
            page.openBody();
            int form = page.addForm(TapDetector.toBytes("http://localhost:" + server.getAddress().getPort() + "/up"), 1, 1, null, null);
            page.addPathField(form, TapDetector.toBytes("f"), null, TapDetector.toBytes("/c/up/photo.jpg"), null, null, -1, 100, 20, 1, 0);
            page.addSubmitButton(form, "s", "Send", (byte) 0);
            page.complete();
            Emulator.run(() -> screen.startLoad(page.document.buildRequest(button(page.rootBox), 2), StringResources.buildTarget(screen.getActiveWindow(), 0, ImageBundle.create())));
            for (int i = 0; i < 100 && posted.length() < 25000; i++) {
                Thread.sleep(50);
            }
            assertTrue(posted.indexOf("filename=\"photo.jpg\"") > 0 && posted.length() > 25000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedUploadFileLeavesItsNoticeOnThePage() throws Exception {
        BrowserScreen screen = browser();
        new FileOutputStream(new File(folder("acc"), "a.txt")).close();
        PageLoader.saveDirectory = "/c/acc/";
        ImageBundle page = ImageBundle.create();
        page.openBody();
        page.addPathField(page.addForm(TapDetector.toBytes("/up"), 1, 1, null, null), TapDetector.toBytes("f"), null, null, null, ".bin,.zip", -1, 100, 20, 1, 0);
        page.complete();
        BrowserWindow window = screen.getActiveWindow();
        Emulator.run(() -> window.attachPage(page));
        Emulator.paint(screen);
        // Fire on the field opens the picker; Fire on a.txt chooses it.
        Emulator.run(() -> {
            window.dispatchKeyEvent(6, 0, new int[1]);
            window.dispatchKeyEvent(8, 0, new int[1]);
        });
        files(screen);
        Emulator.run(() -> {
            screen.getActiveWindow().dispatchKeyEvent(6, 0, new int[1]);
            screen.getActiveWindow().dispatchKeyEvent(8, 0, new int[1]);
            assertEquals(window, screen.getActiveWindow());
            assertTrue(window.transitionPage.strings.contains(StringTable.get(172)));
            assertEquals("", page.form.getValues()[1][0]);
            // the notice's OK closes it
            window.dispatchKeyEvent(-6, 0, new int[1]);
        });
    }
}
