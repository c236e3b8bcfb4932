package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Loading jobs against the gateway stand-in and its test pages on 127.0.0.1. */
public class LoadingTest {
    private static String pages;
    /**
     * The browser screen shared by every test; it stays null if the MIDlet did not come up within
     * the wait in setUp.
     */
    private static BrowserScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        // Gateway.start returns at once on later calls, so each test class can call it; base is
        // only set by the first call.
        Gateway.start();
        pages = Gateway.base;
        // The MIDlet is started only once per JVM, since another test class may already have
        // started it.
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        // Waits at most 100 × 100 ms = 10 s for the MIDlet to create its screen; a timeout raises
        // no error here, so a late start shows up as a null screen in the tests.
        for (int i = 0; i < 100 && BrowserScreen.getInstance() == null; i++) {
            Thread.sleep(100);
        }
        screen = BrowserScreen.getInstance();
    }

    // Leaves the window on its first page (the start page) for the tests that run next.
    @AfterClass
    public static void tearDown() {
        // Repeats navigate(-1) inside the emulator's thread until it returns false.
        Emulator.run(() -> {
            while (screen.getActiveWindow().navigate((byte) -1)) {
            }
        });
    }

    // Loads url in the active window and waits for its load to end; returns the page shown.
    private static ImageBundle load(String url) throws InterruptedException {
        // The load is started inside the emulator's thread, as the other screen calls in these
        // tests are; waitForLoad then polls from the test thread.
        Emulator.run(() -> screen.loadUrl(url, 0));
        return waitForLoad();
    }

    /**
     * Polls every 50 ms for at most 5 s until the window has no load task and no task is pending
     * anywhere; it returns the current page even on timeout, so a slow load fails in the later
     * assertions rather than here.
     */
    private static ImageBundle waitForLoad() throws InterruptedException {
        BrowserWindow win = screen.getActiveWindow();
        for (int i = 0; i < 100 && (win.loadTask != null || LoadTask.pendingCount > 0); i++) {
            Thread.sleep(50);
        }
        return win.getCurrentPage();
    }

    @Test
    public void j09PageFromThisMachineLoadsWithTitleAndBase() throws Exception {
        ImageBundle page = load(pages + "index.html");
        assertEquals("Test page", page.getTitle());
        assertEquals(pages + "index.html", page.baseUrl);
        // The page's image was fetched for the image loader.
        assertTrue(page.imageData.elementAt(0) instanceof byte[]);
    }

    @Test
    public void j09FormPostsAndItsAnswerShows() throws Exception {
        // The ?form variant of the test page holds a form; find with a null prefix returns its
        // first element of type 13, which is used as the pressed button.
        ImageBundle form = load(pages + "index.html?form");
        byte[] submit = find(form, form.rootBox, null);
        // buildRequest turns the form and that button into a request, and the target from
        // createTargetFrom sends the answer to the active window.
        Emulator.run(() -> screen.startLoad(form.document.buildRequest(submit, 0),
                StringResources.createTargetFrom(screen.getActiveWindow(), form, 0, StringResources.createPage(0))));
        ImageBundle answer = waitForLoad();
        assertEquals("Form answer", answer.getTitle());
        assertTrue(find(answer, answer.rootBox, "name = Ann") != null);
        assertTrue(find(answer, answer.rootBox, "size = l") != null);
        assertTrue(find(answer, answer.rootBox, "tea = yes") != null);
    }

    @Test
    public void j09MultipartFormSendsTheFileContents() throws Exception {
        // The file is written under the emulator's file system so that the form can send it as
        // /c/upload.txt; "twelve bytes" is 12 bytes long, which the echo reports below.
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/upload.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("twelve bytes".getBytes());
        out.close();
        // A multipart request to the echo page with one text field (note = hi) and one file field
        // (doc) naming the file written above.
        Emulator.run(() -> screen.startLoad(StringResources.buildRequest(pages + "echo", 0, 0, "UTF-8", null, 0, 1, new String[]{"note"},
                new String[]{"hi"}, new String[]{"doc"}, new String[]{"/c/upload.txt"}, null),
                StringResources.buildTarget(screen.getActiveWindow(), 0, StringResources.createPage(0))));
        ImageBundle answer = waitForLoad();
        assertTrue(find(answer, answer.rootBox, "doc = upload.txt (12 bytes)") != null);
        assertTrue(find(answer, answer.rootBox, "note = hi") != null);
    }

    @Test
    public void j09MissingPageAndUnreachableHostShowTheErrorNotice() throws Exception {
        assertEquals(StringTable.get(637), load(pages + "missing.html").getTitle());
        assertEquals(StringTable.get(637), load("http://127.0.0.1:1/").getTitle());
    }

    // The first text element whose text starts with prefix, or link whose href ends with it, or
    // (prefix null) button, found in the page's element tree.
    private static byte[] find(ImageBundle page, LayoutBox box, String prefix) {
        // Depth-first and in child order: each element is tested before the search descends into
        // its box, so the first match in document order wins.
        for (int i = 0; i < box.childCount; i++) {
            byte[] e = ImageBundle.getChildBytes(box, i);
            // With a null prefix only type 13 matches; otherwise a row-tag element matches on the
            // start of its text and a type 14 element on the end of its link, e.g. "second.html"
            // matches a link to pages + "second.html".
            if (prefix == null ? e[0] == 13 : ImageBundle.isRowTag(e[0]) && page.getString((short) LayoutBox.readShort(e, ImageBundle.TEXT_FIELDS, 0)).startsWith(prefix)
                    || prefix != null && e[0] == 14 && LayoutBox.readString(e, ImageBundle.LINK_FIELDS, 1).endsWith(prefix)) {
                return e;
            }
            // The assignment reuses e for the subtree's result, so a match from deeper down is
            // returned as it is.
            if (box.children[i] instanceof LayoutBox && (e = find(page, (LayoutBox) box.children[i], prefix)) != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void j75j76j77StyleElementRulesAndResolvedLinksReachTheElements() throws Exception {
        // ?css serves a page with a style element and a relative link; property 4 of each
        // paragraph's style is read back and compared with the value the rules give it.
        ImageBundle page = load(pages + "index.html?css");
        byte[] note = find(page, page.rootBox, "This second paragraph");
        assertEquals(0x008800, page.styles.getValue(LayoutBox.findAttr(note), 4));
        byte[] plain = find(page, page.rootBox, "This first paragraph");
        assertEquals(0x000000, page.styles.getValue(LayoutBox.findAttr(plain), 4));
        byte[] link = find(page, page.rootBox, "second.html");
        // The relative link must already hold the absolute address, resolved against the page's
        // address.
        assertEquals(pages + "second.html", LayoutBox.readString(link, ImageBundle.LINK_FIELDS, 1));
    }

    // The box whose child element e is.
    private static LayoutBox holder(LayoutBox box, byte[] e) {
        // Matches e by reference; only children that are boxes are searched further, and null
        // comes back when e is not in the tree.
        for (int i = 0; i < box.childCount; i++) {
            LayoutBox in = box.children[i] == e ? box : box.children[i] instanceof LayoutBox ? holder((LayoutBox) box.children[i], e) : null;
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    @Test
    public void j75j78DisplayNoneLeavesTheElementOut() throws Exception {
        ImageBundle page = load(pages + "styled.html");
        // AAA is visible, so its holder must not carry tag 25, the tag the hidden boxes get below.
        assertTrue(holder(page.rootBox, find(page, page.rootBox, "AAA")).tag[0] != 25);
        // Inline, in the sheet and inside @media screen: hidden boxes, which layout skips.
        String[] hidden = {"BBB", "CCC", "DDD"};
        for (int i = 0; i < hidden.length; i++) {
            LayoutBox box = holder(page.rootBox, find(page, page.rootBox, hidden[i]));
            assertEquals(25, box.tag[0]);
            // The parent keeps 4095 as the x start of each hidden box; indexOfChild finds the
            // box's slot among its siblings.
            assertEquals(4095, box.parent.xStarts[box.parent.indexOfChild(box)]);
        }
    }

    @Test
    public void j79BackgroundImagesAreFetchedAndUnderlinedTextUsesAnUnderlinedFont() throws Exception {
        ImageBundle page = load(pages + "styled.html?j79");
        String[] tiled = {"Tiled", "Shorthand"};
        for (int i = 0; i < tiled.length; i++) {
            // The style of the box holding each text must name, at property 51, an image that the
            // document has data for.
            int style = LayoutBox.findAttr(holder(page.rootBox, find(page, page.rootBox, tiled[i])).tag);
            assertTrue(page.document.getImageData(page.styles.getValue(style, 51)) != null);
        }
        String[] texts = {"link", "u text", "css underline", "plain"};
        for (int i = 0; i < texts.length; i++) {
            int font = LayoutBox.getStyleFont(page, LayoutBox.findAttr(find(page, page.rootBox, texts[i])));
            // The first three texts must get an underlined font and "plain" must not; i < 3 gives
            // the expected value.
            assertEquals(i < 3, TapDetector.getFont((byte) font).isUnderlined());
        }
    }

    @Test
    public void j37j38WithImagesOffNoImageIsFetched() throws Exception {
        try {
            // imageLevel is a shared static, so the finally block sets it back to 1 even when an
            // assertion fails.
            DeviceInfo.imageLevel = 0;
            ImageBundle page = load(pages + "styled.html?off");
            for (int i = 0; i < page.imageData.size(); i++) {
                assertFalse(page.imageData.elementAt(i) instanceof byte[]);
            }
            // The page still lists its images, so the loop above checked at least one entry that
            // was left unfetched.
            assertTrue(page.imageData.size() > 0);
        } finally {
            DeviceInfo.imageLevel = 1;
        }
    }

    @Test
    public void j11BackAndForwardMoveThroughTheLoadedPages() throws Exception {
        // Fresh addresses (?back, ?forward) keep pages from earlier tests out of the check.
        load(pages + "index.html?back");
        load(pages + "second.html?forward");
        // Action 12 moves back one page; the forward step is then chosen from the menu by its
        // text.
        Emulator.run(() -> screen.handleAction((byte) 12, (byte) -1, null));
        assertEquals(pages + "index.html?back", screen.getActiveWindow().getCurrentPage().url);
        WindowsTest.choose(screen, StringTable.get(398));
        assertEquals(pages + "second.html?forward", screen.getActiveWindow().getCurrentPage().url);
    }

    @Test
    public void j65ConfirmationLinkLoadsTheChosenAddressResolvedAgainstThePage() throws Exception {
        load(pages + "second.html?confirm");
        Emulator.run(() -> {
            // The ext:cf: address carries a question and two choices, each "label:address" after a
            // backtick; key -6 picks Yes, whose relative address is resolved against the current
            // page.
            screen.loadUrl("ext:cf:Open it?`Yes:index.html?yes`No:second.html", 0);
            screen.getActiveWindow().dispatchKeyEvent(-6, 0, new int[]{0});
        });
        assertEquals(pages + "index.html?yes", waitForLoad().url);
    }

    @Test
    public void j12ReloadFetchesThePageAgainInPlaceAndReLayoutLaysItOut() throws Exception {
        // Reload must refill the same page object, so the stale title set here is replaced by the
        // served one.
        ImageBundle page = load(pages + "second.html");
        page.setTitle("stale");
        WindowsTest.choose(screen, StringTable.get(399));
        assertSame(page, waitForLoad());
        assertEquals("Second page", page.getTitle());
        // A default size one above the text font must be put back to the text font by the
        // re-layout command.
        page.defaultSize = (byte) (TapDetector.textFontId + 1);
        WindowsTest.choose(screen, StringTable.get(400));
        assertEquals(TapDetector.textFontId, page.defaultSize);
        // A command's answer is reloaded by sending the command again.
        ImageBundle sync = load("u:bsc");
        sync.setTitle("stale");
        // startPageLoad on the command page sends u:bsc again, and the answer's title replaces the
        // stale one.
        Emulator.run(() -> screen.startPageLoad(sync));
        assertEquals("Bookmark sync", waitForLoad().getTitle());
    }

    @Test
    public void j11AnchorOfALoadedPageIsScrolledTo() throws Exception {
        // The #form fragment makes the window scroll below the top of the page, so scrollY ends
        // above zero.
        assertTrue(load(pages + "index.html?anchor#form").scrollY > 0);
    }

    @Test
    public void j14j15HelpPageIsReadFromTheBundledResource() throws Exception {
        // buildLocalPage builds the help page from the bundled resource, with no network load.
        ImageBundle help = screen.buildLocalPage("lp_help");
        assertEquals("ext:lp:lp_help", help.url);
        assertEquals("Help", help.getTitle());
        // "ext:shortcut_key" opens the help page at its #key section.
        ImageBundle keys = load("ext:shortcut_key");
        assertEquals("ext:lp:lp_help", keys.url);
        assertTrue(keys.scrollY > 0);
        // A help link given no window opens in the current one.
        load(pages + "second.html");
        // The target is given a null window, and the test expects the page in the screen's current
        // window.
        Emulator.run(() -> screen.startLoad(StringResources.createRequest("ext:lp:lp_help", 0, 0), StringResources.buildTarget(null, 0, StringResources.createPage(0))));
        assertEquals("ext:lp:lp_help", screen.getCurrentWindow().getCurrentPage().url);
    }

    @Test
    public void j17ShownPagesAreRecordedInTheHistory() throws Exception {
        load(pages + "second.html");
        load(pages + "index.html");
        // History entries are appended, so the newest visit is the last element.
        HistoryEntry last = (HistoryEntry) HistoryStore.entries.lastElement();
        assertEquals(pages + "index.html", last.url);
        assertEquals("Test page", last.title);
        ImageBundle list = screen.buildLocalPage("lp_history");
        assertTrue(find(list, list.rootBox, pages + "index.html") != null);
        // An address recorded without its page is kept under the address.
        BrowserScreen.recordHistory(null, pages + "third.html");
        assertEquals(pages + "third.html", ((HistoryEntry) HistoryStore.entries.lastElement()).title);
    }

    @Test
    public void j17HistoryPageShowsThePagesVisitedSinceItWasOpened() throws Exception {
        // The history page is opened, another page is visited, and the history page is opened
        // again; the second copy must list the visit made in between.
        load("ext:lp:lp_history");
        load(pages + "second.html?now");
        ImageBundle list = load("ext:lp:lp_history");
        assertTrue(find(list, list.rootBox, pages + "second.html?now") != null);
    }

    @Test
    public void j22SearchWithTheEngineTemplateAnswersForTheQuery() throws Exception {
        UrlPrefixes panel = screen.getOptionsPanel();
        panel.selectEngine(0);
        String url = TapDetector.replace(panel.getSearchTemplate(), "%s", ArgumentBuilder.encode("net viewer"));
        assertEquals("Search: net viewer", load(url).getTitle());
    }

    @Test
    public void j16DefaultPageOpensThePageMadeDefault() throws Exception {
        load(pages + "index.html");
        // Each choose call walks a menu path of two strings from the table: the first, on
        // index.html, makes it the default page; the second, on second.html, must open that page
        // again.
        WindowsTest.choose(screen, StringTable.get(7), StringTable.get(397));
        load(pages + "second.html");
        WindowsTest.choose(screen, StringTable.get(7), StringTable.get(416));
        assertEquals("Test page", waitForLoad().getTitle());
    }

    @Test
    public void j21StatusLinkWorksOnlyOnAGatewayPage() throws Exception {
        // An outside host is not trusted; after a t:cp: gateway page is shown, ext:fresh_us_data
        // must open a StatusForm.
        assertFalse(BrowserContext.isTrustedUrl("http://example.org/"));
        load("t:cp:");
        Emulator.run(() -> screen.loadUrl("ext:fresh_us_data", 0));
        Displayable shown = null;
        // Waits at most 50 × 50 ms for the display to switch to a StatusForm, then the browser is
        // put back on the display for the next tests.
        for (int i = 0; i < 50 && !((shown = Display.getDisplay(screen.webClient).getCurrent()) instanceof StatusForm); i++) {
            Thread.sleep(50);
        }
        assertTrue(shown instanceof StatusForm);
        Display.getDisplay(screen.webClient).setCurrent(screen);
    }

    @Test
    public void j41BookmarksGoToTheGatewayAndComeBack() throws Exception {
        assertEquals("Bookmark sync", load("u:bsc").getTitle());
        assertEquals("Bookmarks uploaded", load("ext:upload_favo").getTitle());
        assertEquals("Stored bookmarks", load("u:bsd").getTitle());
    }

    @Test
    public void j66RoutedAndVariantLoads() throws Exception {
        // A relative target is taken beside the page.
        load(pages + "index.html");
        // ext:a: resolves a relative address against the current page, and the visit is recorded
        // with kind 1.
        assertEquals("Second page", load("ext:a:second.html?a").getTitle());
        assertEquals(1, ((HistoryEntry) HistoryStore.entries.lastElement()).kind);
        // A host routed by ext:as (direct, 1) or ext:es (0) keeps that flag for plain links.
        load("ext:as:example.org:" + pages + "index.html?as");
        // After the ext:as load, adjustFlags turns flag 0 into 1 for example.org; after the ext:es
        // load it turns 1 into 0.
        assertEquals(1, StringResources.adjustFlags(0, "http://example.org/x", false, (byte) 0));
        load("ext:es:example.org:" + pages + "index.html?es");
        assertEquals(0, StringResources.adjustFlags(1, "http://example.org/y", false, (byte) 0));
        assertEquals("Search: nv", load("ext:asb:nv").getTitle());
        // t:ppff| followed by an address must still give a page whose base is that address.
        ImageBundle proxied = load("t:ppff|" + pages + "second.html");
        assertEquals("Second page", proxied.getTitle());
        assertEquals(pages + "second.html", proxied.baseUrl);
    }

    @Test
    public void j67UpdateCheckComparesTheVersionWithTheLatest() throws Exception {
        assertEquals("Update available", load("t:cp:").getTitle());
        String version = BrowserScreen.buildVersion;
        BrowserScreen.buildVersion = "8.4.0.1";
        try {
            assertEquals("No update", load("t:cp:").getTitle());
            ImageBundle before = screen.getActiveWindow().getCurrentPage();
            // The automatic check shows nothing when there is no newer version.
            assertSame(before, load("t:acp:"));
        } finally {
            // buildVersion is a shared static, so the saved value is put back even when an
            // assertion fails.
            BrowserScreen.buildVersion = version;
        }
    }
}
