package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading jobs against the gateway stand-in and its test pages on 127.0.0.1. */
public class LoadingTest {
    private static final String PAGES = Gateway.BASE;
    private static BrowserScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        Gateway.start();
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        for (int i = 0; i < 100 && BrowserScreen.getInstance() == null; i++) {
            Thread.sleep(100);
        }
        screen = BrowserScreen.getInstance();
    }

    // Loads url in the active window and waits for its load to end; returns the page shown.
    private static ImageBundle load(String url) throws InterruptedException {
        screen.loadUrl(url, 0);
        return waitForLoad();
    }

    private static ImageBundle waitForLoad() throws InterruptedException {
        BrowserWindow win = screen.getActivePage();
        for (int i = 0; i < 100 && (win.loadTask != null || LoadTask.pendingCount > 0); i++) {
            Thread.sleep(50);
        }
        return win.getCurrentPage();
    }

    @Test
    public void j09PageFromThisMachineLoadsWithTitleAndBase() throws Exception {
        ImageBundle page = load(PAGES + "index.html");
        assertEquals("Test page", page.getTitle());
        assertEquals(PAGES + "index.html", page.baseUrl);
    }

    @Test
    public void j09FormPostsAndItsAnswerShows() throws Exception {
        screen.startLoad(StringResources.buildRequest(PAGES + "echo", 0, 0, "UTF-8", null, 0, 0,
                new String[]{"name", "tea"}, new String[]{"Ann Lee", "yes"}, null, null, null),
                StringResources.buildTarget(screen.getActivePage(), 0, StringResources.createPage(0)));
        ImageBundle page = waitForLoad();
        assertEquals("Form answer", page.getTitle());
    }

    @Test
    public void j09MissingPageAndUnreachableHostShowTheErrorNotice() throws Exception {
        assertEquals(StringTable.get(637), load(PAGES + "missing.html").getTitle());
        assertEquals(StringTable.get(637), load("http://127.0.0.1:1/").getTitle());
    }

    // The style index of the first text element whose text starts with prefix, or of the first
    // link whose href ends with it, found in the page's element tree.
    private static byte[] find(ImageBundle page, LayoutBox box, String prefix) {
        for (int i = 0; i < box.childCount; i++) {
            byte[] e = ImageBundle.getChildBytes(box, i);
            if (ImageBundle.isRowTag(e[0]) && page.getString((short) LayoutBox.readShort(e, ImageBundle.TEXT_FIELDS, 0)).startsWith(prefix)
                    || e[0] == 14 && LayoutBox.readString(e, ImageBundle.LINK_FIELDS, 1).endsWith(prefix)) {
                return e;
            }
            if (box.children[i] instanceof LayoutBox && (e = find(page, (LayoutBox) box.children[i], prefix)) != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void j75j76j77StyleElementRulesAndResolvedLinksReachTheElements() throws Exception {
        ImageBundle page = load(PAGES + "index.html?css");
        byte[] note = find(page, page.rootBox, "This second paragraph");
        assertEquals(0x008800, page.styles.getValue(LayoutBox.findAttr(note), 4));
        byte[] plain = find(page, page.rootBox, "This first paragraph");
        assertEquals(0x000000, page.styles.getValue(LayoutBox.findAttr(plain), 4));
        byte[] link = find(page, page.rootBox, "second.html");
        assertEquals(PAGES + "second.html", LayoutBox.readString(link, ImageBundle.LINK_FIELDS, 1));
    }

    @Test
    public void j11BackAndForwardMoveThroughTheLoadedPages() throws Exception {
        load(PAGES + "index.html?back");
        load(PAGES + "second.html?forward");
        screen.handleAction((byte) 12, (byte) -1, null);
        assertEquals(PAGES + "index.html?back", screen.getActivePage().getCurrentPage().url);
        screen.handleAction((byte) 11, (byte) -1, null);
        assertEquals(PAGES + "second.html?forward", screen.getActivePage().getCurrentPage().url);
    }

    @Test
    public void j65ConfirmationLinkLoadsTheChosenAddressResolvedAgainstThePage() throws Exception {
        ImageBundle second = load(PAGES + "second.html?confirm");
        BrowserWindow win = screen.getActivePage();
        screen.startLoad(StringResources.createRequest("ext:cf:Open it?`Yes:index.html?yes`No:second.html", 0, 0),
                StringResources.createTargetFrom(win, second, 0, StringResources.createPage(0)));
        win.dispatchKeyEvent(-6, 0, new int[]{0});
        assertEquals(PAGES + "index.html?yes", waitForLoad().url);
    }

    @Test
    public void j12ReloadFetchesThePageAgainInPlace() throws Exception {
        ImageBundle page = load(PAGES + "second.html");
        page.setTitle("stale");
        screen.startPageLoad(page);
        assertSame(page, waitForLoad());
        assertEquals("Second page", page.getTitle());
    }

    @Test
    public void j14j15HelpPageIsReadFromTheBundledResource() {
        ImageBundle help = screen.buildLocalPage("lp_help");
        assertEquals("ext:lp:lp_help", help.url);
        assertEquals("Help", help.getTitle());
    }

    @Test
    public void j17ShownPagesAreRecordedInTheHistory() throws Exception {
        load(PAGES + "second.html");
        load(PAGES + "index.html");
        HistoryEntry last = (HistoryEntry) HistoryStore.entries.lastElement();
        assertEquals(PAGES + "index.html", last.url);
        assertEquals("Test page", last.title);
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
        UrlPrefixes.apply(load(PAGES + "index.html"));
        load(PAGES + "second.html");
        screen.handleAction((byte) 95, (byte) -1, null);
        assertEquals("Test page", waitForLoad().getTitle());
    }

    @Test
    public void j21GatewayPagesAreTrustedOthersNot() throws Exception {
        assertTrue(BrowserContext.isTrustedUrl(load("t:cp:").url));
        assertFalse(BrowserContext.isTrustedUrl("http://example.org/"));
    }

    @Test
    public void j41BookmarksGoToTheGatewayAndComeBack() throws Exception {
        assertEquals("Bookmark sync", load("u:bsc").getTitle());
        assertEquals("Bookmarks uploaded", load("ext:upload_favo").getTitle());
        assertEquals("Stored bookmarks", load("u:bsd").getTitle());
    }

    @Test
    public void j66RoutedAndVariantLoads() throws Exception {
        load("ext:a:" + PAGES + "second.html?a");
        assertEquals(1, ((HistoryEntry) HistoryStore.entries.lastElement()).kind);
        load("ext:as:example.org:" + PAGES + "index.html");
        assertTrue(LoadTask.isRoutedHost("http://example.org/x"));
        assertEquals("Search: nv", load("ext:asb:nv").getTitle());
        ImageBundle proxied = load("t:ppff|" + PAGES + "second.html");
        assertEquals("Second page", proxied.getTitle());
        assertEquals(PAGES + "second.html", proxied.baseUrl);
    }

    @Test
    public void j67UpdateCheckComparesTheVersionWithTheLatest() throws Exception {
        assertEquals("Update available", load("t:cp:").getTitle());
        String version = BrowserScreen.buildVersion;
        BrowserScreen.buildVersion = "8.4.0.1";
        try {
            assertEquals("No update", load("t:cp:").getTitle());
            ImageBundle before = screen.getActivePage().getCurrentPage();
            // The automatic check shows nothing when there is no newer version.
            assertSame(before, load("t:acp:"));
        } finally {
            BrowserScreen.buildVersion = version;
        }
    }
}
