/*
 * Builds pages in memory with the ImageBundle builder calls, lays them out at chosen widths and
 * checks the resulting positions and sizes, paints one into an off-screen image and counts its
 * colours, and drives the start, page info and settings pages through the screen. Each test calls
 * screen() first, which starts the MIDlet if needed and puts a blank Form on the display, and the
 * class puts the browser screen back afterwards. Layout results are read from each box's xStarts,
 * yStarts, widths and heights arrays, indexed by child.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J78 lay out and J79 paint a page built with the builder; J13 start page, J19 page info, J38 settings page. */
public class PageModelTest {
    /**
     * Same start and wait as in the network tests: at most 10 s for the MIDlet's screen.
     */
    private static BrowserScreen screen() throws InterruptedException {
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        for (int i = 0; i < 100 && BrowserScreen.getInstance() == null; i++) {
            Thread.sleep(100);
        }
        // The tests paint themselves while another screen shows.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
        return BrowserScreen.getInstance();
    }

    @AfterClass
    public static void showTheBrowserAgain() {
        // Nothing is restored if the MIDlet never started.
        if (BrowserScreen.getInstance() != null) {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(BrowserScreen.getInstance());
        }
    }

    /**
     * Long enough to wrap onto several lines at a third of its own width.
     */
    private static final String LONG = "one two three four five six seven eight nine ten eleven twelve";

    // A section with a margin and a background, a long text, then a table whose first cell is 30% wide.
    private static ImageBundle samplePage() {
        // Calls run in document order: setStyle applies to the element opened next, the close
        // calls end the open element, and complete is called here with the table still open.
        ImageBundle page = ImageBundle.create();
        page.openBody();
        page.setStyle("margin-left:10px;background-color:#ff0000;color:#0000ff");
        page.openSection();
        page.addText(LONG);
        page.closeSection();
        page.openTable();
        page.openRow();
        page.setStyle("width:30%");
        page.openCell();
        page.addText("left");
        page.closeElement();
        page.openCell();
        page.addText("right side text");
        page.complete();
        return page;
    }

    /**
     * A first child of type 32 can span lines, and its x array holds one entry per line; any other
     * first child counts as one line.
     */
    private static int lines(ImageBundle page, LayoutBox section) {
        byte[] text = ImageBundle.getChildBytes(section, 0);
        return text[0] == 32 ? section.getXArray(0, page).length : 1;
    }

    @Test
    public void aBuiltPageWrapsItsTextAndPlacesItsCellsAtEachWidth() throws Exception {
        screen();
        ImageBundle page = samplePage();
        LayoutBox section = (LayoutBox) page.rootBox.children[0];
        LayoutBox row = (LayoutBox) ((LayoutBox) page.rootBox.children[1]).children[0];
        int fontWidth = TapDetector.stringWidth(page.defaultSize, LONG);
        int[] counts = new int[2];
        // The first width fits LONG on one line with 40 px to spare; the second, a third of it,
        // forces wrapping.
        int[] widths = {fontWidth + 40, fontWidth / 3};
        for (int n = 0; n < 2; n++) {
            // invalidate drops the previous layout so that the second pass lays out again at the
            // new width.
            page.rootBox.invalidate();
            page.rootBox.layout(widths[n], 1, page);
            // the body's padding (3 px) and the section's margin
            assertEquals(13, page.rootBox.xStarts[0]);
            counts[n] = lines(page, section);
            // the second cell starts where the first (30% of the table) ends
            assertEquals(row.widths[0], row.xStarts[1]);
            // The first cell's share of the row in whole percent must be within 1 of 30, e.g.
            // widths 54 and 126 give 5400 / 180 = 30.
            assertEquals(row.widths[0] * 100 / (row.widths[0] + row.widths[1]), 30, 1);
        }
        assertEquals(1, counts[0]);
        // At a third of the text's width the text needs at least three lines.
        assertTrue(counts[1] >= 3);
        // the table starts below the wrapped section
        assertEquals(page.rootBox.yStarts[0] + page.rootBox.heights[0], page.rootBox.yStarts[1]);
    }

    @Test
    public void aTableWithALeftMarginStaysWithinItsContainerAndARowWithStrayTextKeepsItsPlace() throws Exception {
        screen();
        ImageBundle page = ImageBundle.create();
        page.openBody();
        page.setStyle("margin-left:20px");
        page.openTable();
        page.openRow();
        page.openCell();
        page.addText(LONG);
        page.closeElement();
        page.closeElement();
        page.openRow();
        page.addText("stray");
        page.openCell();
        page.addText("cell");
        page.complete();
        // 120 px less 3 px of padding on the right puts the table's right edge at 117, margin
        // included.
        page.rootBox.layout(120, 1, page);
        LayoutBox table = (LayoutBox) page.rootBox.children[0];
        // the body's padding is 3 px on each side
        assertEquals(117, page.rootBox.xStarts[0] + page.rootBox.widths[0]);
        // The row with stray text comes right below the first row and starts at the same x.
        assertEquals(table.yStarts[0] + table.heights[0], table.yStarts[1]);
        assertEquals(table.xStarts[0], table.xStarts[1]);
    }

    @Test
    public void aBoxTallerThan32767PixelsKeepsItsHeightAndTheBoxBelowItsPlace() throws Exception {
        screen();
        ImageBundle page = ImageBundle.create();
        page.openBody();
        // 40000 is above the largest short, so the test checks that the height and the next box's
        // y keep their full values.
        page.setStyle("height:40000px");
        page.openSection();
        page.addText("tall");
        page.closeSection();
        page.openSection();
        page.addText("end");
        page.complete();
        page.rootBox.layout(200, 1, page);
        assertEquals(40000, page.rootBox.heights[0]);
        assertEquals(page.rootBox.yStarts[0] + 40000, page.rootBox.yStarts[1]);
    }

    @Test
    public void aPageFromTheNetworkSetsItsCellsSideBySideOutsideTheFastMode() throws Exception {
        screen();
        // layoutMode is a shared static, saved here and restored in finally.
        byte mode = DeviceInfo.layoutMode;
        try {
            for (int n = 0; n < 2; n++) {
                DeviceInfo.layoutMode = (byte) n;
                ImageBundle page = ImageBundle.create();
                page.setUrl("http://127.0.0.1/table.html");
                page.setWidth(200);
                page.openBody();
                page.openTable();
                page.openRow();
                page.openCell();
                page.addText("left");
                page.closeElement();
                page.openCell();
                page.addText("right");
                page.complete();
                LayoutBox row = (LayoutBox) ((LayoutBox) page.rootBox.children[0]).children[0];
                // Mode 0 must stack the two cells (different y) and mode 1 must set them side by
                // side (same y).
                assertEquals(n == 1, row.yStarts[0] == row.yStarts[1]);
            }
        } finally {
            DeviceInfo.layoutMode = mode;
        }
    }

    @Test
    public void aBuiltPagePaintsItsBackgroundAndText() throws Exception {
        screen();
        ImageBundle page = samplePage();
        page.rootBox.layout(200, 0, page);
        Image image = Image.createImage(200, 200);
        Canvas canvas = new Canvas();
        canvas.graphics = image.getGraphics();
        // Paints the whole 200×200 area into the off-screen image.
        page.rootBox.paint(canvas, page, 0, 0, 200, 200, 2);
        int x = page.rootBox.xStarts[0];
        int y = page.rootBox.yStarts[0];
        int w = page.rootBox.widths[0];
        int h = page.rootBox.heights[0];
        int[] rgb = new int[w * h];
        // Reads only the section's rectangle, with a row stride of w.
        image.getRGB(rgb, 0, w, x, y, w, h);
        int red = 0;
        int blue = 0;
        for (int i = 0; i < rgb.length; i++) {
            red += (rgb[i] & 0xffffff) == 0xff0000 ? 1 : 0;
            blue += (rgb[i] & 0xffffff) == 0x0000ff ? 1 : 0;
        }
        // The red background must cover more than half of the section, and the blue text more than
        // 20 pixels.
        assertTrue(red > rgb.length / 2);
        assertTrue(blue > 20);
    }

    @Test
    public void theStartPagePageInfoAndSettingsAreBuilt() throws Exception {
        BrowserScreen screen = screen();
        // Every step runs inside the emulator's thread, since each changes the screen's windows
        // and pages.
        Emulator.run(() -> {
            screen.goStartPage();
            ImageBundle start = screen.getActiveWindow().getCurrentPage();
            // The start page's first child entry is an array whose third element is the navigation
            // tab's page.
            ImageBundle navi = (ImageBundle) ((Object[]) start.children.elementAt(0))[2];
            // the navigation tab: links, each with its text
            LayoutBox[] box = {navi.rootBox};
            int[] index = {-1};
            java.util.Vector labels = new java.util.Vector();
            // box and index are one-element arrays so that findNext can move them to the next
            // element matching bit 14; each label is read from the element right after that match.
            while (navi.document.findNext(navi.rootBox, 1L << 14, null, box, index, 1) != null) {
                labels.addElement(LayoutBox.getTextValue(ImageBundle.getChildBytes(box[0], index[0] + 1), navi));
            }
            assertTrue(labels.contains(StringTable.get(343)));
            assertTrue(labels.contains(StringTable.get(7)));

            // Action 33 opens the page info page, which must hold string 106.
            screen.handleAction((byte) 33, (byte) 0, null);
            ImageBundle info = screen.getActiveWindow().getCurrentPage();
            assertEquals("ext:pg_attribute", info.url);
            assertTrue(info.strings.contains(StringTable.get(106)));

            // Action -100 opens the settings page; its window is destroyed once the page has been
            // kept.
            screen.handleAction((byte) -100, (byte) 0, null);
            BrowserWindow window = screen.getActiveWindow();
            ImageBundle settings = window.getCurrentPage();
            window.destroy();
            // getValues returns a row of names ([0]) and a row of values ([1]), one column per
            // field.
            String[][] values = settings.form.getValues();
            assertEquals("33", values[0][0]);
            assertEquals(String.valueOf(DeviceInfo.colorScheme), values[1][0]);
            assertTrue(settings.rootBox.childCount > 20);
            // firing the first checkbox ("6", full screen) toggles its value
            LayoutBox[] check = {settings.rootBox};
            int[] at = {-1};
            // Bit 4 finds the first checkbox; putting the focus on it lets activateFocused toggle
            // it.
            settings.document.findNext(settings.rootBox, 1L << 4, null, check, at, 1);
            settings.focusBox = check[0];
            settings.focusIndex = at[0];
            int six = java.util.Arrays.asList(values[0]).indexOf("6");
            settings.activateFocused();
            // The checkbox reads "6" when on and empty when off, so the expected value is the
            // opposite of the one read before.
            assertEquals(values[1][six].length() == 0 ? "6" : "", settings.form.getValues()[1][six]);
        });
    }
}
