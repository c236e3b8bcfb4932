/*
 * Paints frames of the single running browser screen and checks chosen pixels against entries of
 * DeviceInfo.palette. screen() starts the emulator only when no BrowserScreen exists yet, then
 * covers the screen with an empty Form, so every frame comes from frame(), which clears
 * repaintFlags, paints on the emulator thread and returns pixels without alpha. Work on the screen
 * or a page goes through Emulator.run, while waits for the background image loader sleep on the
 * test thread between ImageLoader.wakeLoader calls. The window and DeviceInfo state are shared, so
 * tests put zoom and image level back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.junit.AfterClass;
import org.junit.Test;

/** J06 paint the screen, J07 toasts, J80 background image decoding, through the running browser. */
public class ScreenPaintTest {
    /**
     * The instance is static and outlives each test, so only the first call starts the emulator.
     * The instance wait polls up to 100 times at 100 ms, the hide wait up to 100 times at 20 ms,
     * and each ends early once its condition holds.
     */
    private static BrowserScreen screen() throws InterruptedException {
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        for (int i = 0; i < 100 && BrowserScreen.getInstance() == null; i++) {
            Thread.sleep(100);
        }
        // Another screen shows, so the emulator paints no frames of its own: the tests paint every
        // frame themselves and repaint requests stay in repaintFlags.
        BrowserScreen screen = BrowserScreen.getInstance();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
        // The loop stops as soon as the screen is neither shown nor the display's current
        // displayable.
        for (int i = 0; i < 100 && (screen.isShown() || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == screen); i++) {
            Thread.sleep(20);
        }
        return screen;
    }

    /**
     * Making the browser current again matters to StorageTest, whose screen() waits until
     * BrowserScreen is the current displayable.
     */
    @AfterClass
    public static void showTheBrowserAgain() {
        if (BrowserScreen.getInstance() != null) {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(BrowserScreen.getInstance());
        }
    }

    /**
     * Returns one int per pixel, row by row, so pixel (x, y) sits at y * w + x, the index form the
     * tests use.
     */
    private static int[] frame(BrowserScreen screen) {
        int w = screen.getWidth();
        int h = screen.getHeight();
        // A one-element array lets the lambda hand the painted image out.
        Image[] image = {null};
        Emulator.run(() -> {
            // Clearing the flags first means any bit seen afterwards was requested after this
            // frame, which the image test relies on when it waits for bit 2.
            screen.repaintFlags = 0;
            image[0] = Emulator.paint(screen);
        });
        int[] rgb = new int[w * h];
        image[0].getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Masking drops the alpha byte so pixels compare with 24-bit palette values:
            // 0xFF336699 becomes 0x336699.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    @Test
    public void aFrameHasTheTitleStripTheTabHeaderAndTheSoftKeyBar() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            screen.goStartPage();
            int w = screen.getWidth();
            int[] rgb = frame(screen);
            int[] palette = DeviceInfo.palette;
            // title strip: first row of its gradient; its last row is the edge line
            assertEquals(palette[16], rgb[w / 2]);
            assertEquals(palette[13], rgb[(BrowserScreen.contentTop - 1) * w + w / 2]);
            // the start page's tab header under it, the selected tab in the middle cell
            assertEquals(palette[30], rgb[(BrowserScreen.contentTop + 2) * w + w / 2 - 2]);
            // soft-key bar: edge line on its first row, its gradient ends on its last row
            assertEquals(palette[13], rgb[BrowserScreen.bottomBarBounds[0] * w + 1]);
            // bottomBarBounds[0] is the bar's first row and bottomBarBounds[1] one past its last,
            // as the minus one here shows.
            assertEquals(palette[11], rgb[(BrowserScreen.bottomBarBounds[1] - 1) * w + 1]);
            // the page band between them
            assertEquals(palette[3], rgb[(BrowserScreen.bottomBarBounds[0] - 2) * w + 1]);
        });
    }

    /**
     * Despite its name, row is a whole frame; only indices w to 2w - 1, the frame's second row,
     * are scanned for palette[190]. With w = 240 that is indices 240 to 479.
     */
    private static boolean showsToast(int[] row, int w) {
        for (int x = 0; x < w; x++) {
            if (row[w + x] == DeviceInfo.palette[190]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aToastShowsAndHides() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            int w = screen.getWidth();
            screen.showToast("Saved");
            // The first frame after each change is dropped and only the second is checked, so the
            // assertion sees the state after one full frame has already been painted.
            frame(screen);
            assertTrue(showsToast(frame(screen), w));
            screen.dismissToast();
            frame(screen);
            assertFalse(showsToast(frame(screen), w));
        });
    }

    @Test
    public void anImageIsDecodedInTheBackgroundScaledAndRepainted() throws Exception {
        BrowserScreen screen = screen();
        // A 4 by 4 all-black PNG, encoded with ImageIO, becomes image data entry 0 of the bundle.
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        ImageBundle page = ImageBundle.create();
        page.imageData.addElement(out.toByteArray());
        // The requested size, 8 by 6, differs from the 4 by 4 source, so the final size checks
        // show the decoded image was scaled.
        int[] size = {8, 6};
        Emulator.run(() -> {
            screen.repaintFlags = 0;
            // The first request finds nothing decoded and returns null; the decode runs later in
            // the background.
            assertNull(ImageLoader.getImage(page, page.rootBox, 0, 0, 0, size));
        });
        // each frame's paintMain wakes the loader after the page's paint queued its images
        for (int i = 0; i < 100 && (screen.repaintFlags & 2) == 0; i++) {
            ImageLoader.wakeLoader();
            Thread.sleep(50);
        }
        assertTrue((screen.repaintFlags & 2) != 0);
        // Index 0 and the same size array look up the decoded, scaled image in the loader's cache.
        Image image = ImageLoader.getCachedImage(page, 0, size);
        assertNotNull(image);
        assertEquals(8, image.getWidth());
        assertEquals(6, image.getHeight());
    }

    @Test
    public void aZoomedOutPageIsDrawnWhereItIsScrolledAndATapLeavesTheOverview() throws Exception {
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            ImageBundle page = ImageBundle.create();
            page.openBody();
            // A hundred text lines make the page much taller than the band, so scrolling to half
            // its height leaves lines above and below the view.
            for (int i = 0; i < 100; i++) {
                page.addText("Line " + i + " of a long page");
                page.addBreak();
            }
            page.complete();
            BrowserWindow window = screen.getActiveWindow();
            window.attachPage(page);
            // The tap at the end is expected to bring zoom back to 256 and the mode to 0, so mode
            // 1 with zoom 128 is the overview at half that scale.
            window.applyZoom(1, 128);
            frame(screen);
            page.scrollTo(0, page.rootHeight / 2);
            int w = screen.getWidth();
            int[] rgb = frame(screen);
            // the lines show as bars down to the foot of the page band
            int bottom = BrowserScreen.bottomBarBounds[0] - 3;
            int drawn = 0;
            for (int y = bottom - 20; y < bottom; y++) {
                for (int x = 0; x < w / 2; x++) {
                    drawn += rgb[y * w + x] != DeviceInfo.palette[3] ? 1 : 0;
                }
            }
            assertTrue(drawn > 0);
            // at the page's end the scroll bar's thumb reaches the foot of the bar
            page.scrollTo(0, page.rootHeight);
            // The checked pixel is on the last content row, contentTop + contentHeight - 1, two
            // columns from the right edge, where the scroll bar's thumb ends.
            assertEquals(DeviceInfo.palette[25], frame(screen)[(BrowserScreen.contentTop + BrowserScreen.contentHeight - 1) * w + w - 2]);
            // The tap lands mid-screen, 20 rows under the title strip, as a press followed by a
            // release.
            screen.onPointerPressed(w / 2, BrowserScreen.contentTop + 20);
            screen.onPointerReleased(w / 2, BrowserScreen.contentTop + 20);
            assertEquals(256, page.zoom);
            assertEquals(0, window.getZoomMode());
        });
    }

    // A sized image, its PNG filled with rgb (null: no data), after lines of text.
    private static ImageBundle imagePage(int lines, Integer rgb) throws Exception {
        // With rgb null the image carries no bytes; otherwise it is a 60 by 40 PNG in that one
        // colour, the same size as the style set below.
        byte[] data = null;
        if (rgb != null) {
            java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = png.getGraphics();
            g.setColor(new java.awt.Color(rgb.intValue()));
            g.fillRect(0, 0, 60, 40);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(png, "png", out);
            data = out.toByteArray();
        }
        ImageBundle page = ImageBundle.create();
        page.openBody();
        for (int i = 0; i < lines; i++) {
            page.addText("Line " + i + " of a long page");
            page.addBreak();
        }
        // The style gives the img box 60 by 40 pixels whether or not it has data, so even the
        // no-data page has a box to draw its placeholder in.
        page.setStyle("width:60px;height:40px");
        page.openTag("img", "alt");
        page.addImage("x.png".getBytes(), "alt", data);
        page.closeTag();
        page.complete();
        return page;
    }

    private static int count(int[] rgb, int colour) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += rgb[i] == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aSizedImageWithoutDataOrWithImagesOffDrawsItsPlaceholderFrameNotAFilledBox() throws Exception {
        // The bound 60 * 40 / 2 = 1200 is half the image's 2400 pixels: fewer pixels of
        // palette[301] than that means the box was not filled with it.
        BrowserScreen screen = screen();
        Emulator.run(() -> {
            screen.getActiveWindow().attachPage(imagePage(0, null));
            frame(screen);
            assertTrue(count(frame(screen), DeviceInfo.palette[301]) < 60 * 40 / 2);
            screen.getActiveWindow().attachPage(imagePage(0, new Integer(0xFF0000)));
            // imageLevel 0 is set after attaching the page that has red data, and the finally
            // block sets it to 1 again even when the assertion fails.
            DeviceInfo.imageLevel = 0;
            try {
                assertTrue(count(frame(screen), DeviceInfo.palette[301]) < 60 * 40 / 2);
            } finally {
                DeviceInfo.imageLevel = 1;
            }
        });
    }

    @Test
    public void theOverviewDecodesTheImagesInTheLowerPartOfTheScreen() throws Exception {
        BrowserScreen screen = screen();
        ImageBundle page = imagePage(60, new Integer(0xFF0000));
        BrowserWindow window = screen.getActiveWindow();
        Emulator.run(() -> {
            window.attachPage(page);
            window.applyZoom(1, 128);
            frame(screen);
            // the image in the lowest quarter of the page band
            LayoutBox[] box = {page.rootBox};
            int[] at = {-1};
            // findNext with mask 1L << 3 searches from the root; box[0] receives the layout box
            // holding the image and at[0] its item index.
            page.document.findNext(page.rootBox, 1L << 3, null, box, at, 1);
            // The image's page y is the box's y from getOffset plus the item's line start in that
            // box.
            int imageY = ImageBundle.getOffset(null, box[0])[1] + box[0].yStarts[at[0]];
            // Scrolling to imageY minus three quarters of the band's height, passed through
            // toContentDelta, puts the image three quarters of the way down the band.
            page.scrollTo(0, imageY - page.toContentDelta(page.height) * 3 / 4);
        });
        // Each frame call runs its own Emulator.run; the loop polls up to 100 times, 50 ms apart,
        // waking the loader until red, 0xFF0000 once alpha is masked, appears.
        int[] rgb = frame(screen);
        for (int i = 0; i < 100 && count(rgb, 0xFF0000) == 0; i++) {
            ImageLoader.wakeLoader();
            Thread.sleep(50);
            rgb = frame(screen);
        }
        assertTrue(count(rgb, 0xFF0000) > 0);
        // The window is shared, so its zoom goes back to mode 0 for later tests.
        Emulator.run(() -> window.applyZoom(0, 0));
    }

    @Test
    public void aPageOfTheStackShownAgainByBackOrByALinkTakesTheWindowsZoom() throws Exception {
        BrowserWindow window = screen().getActiveWindow();
        Emulator.run(() -> {
            ImageBundle first = imagePage(1, null);
            ImageBundle second = imagePage(1, null);
            window.attachPage(first);
            window.attachPage(second);
            window.applyZoom(1, 128);
            // Going back (-1) shows first again, which must take the window's zoom of 128; after
            // the zoom is reset, showing second through setCurrentPage gives it 256.
            window.navigate((byte) -1);
            assertEquals(128, first.zoom);
            window.applyZoom(0, 0);
            window.setCurrentPage(second);
            assertEquals(256, second.zoom);
        });
    }

    @Test
    public void tappingATextFieldOpensItsEditor() throws Exception {
        BrowserScreen screen = screen();
        ImageBundle page = ImageBundle.create();
        page.setUrl("http://127.0.0.1/form.html");
        page.openBody();
        page.addText("Name:");
        page.addBreak();
        page.addTextField(0, "name".getBytes(), null, "Ann".getBytes(), 0, 20, 64, 1, 0, false, false, false, false);
        page.complete();
        // The page is attached on the emulator thread and painted once before its box positions
        // are read.
        Emulator.run(() -> screen.getActiveWindow().attachPage(page));
        frame(screen);
        // the field's middle on the screen, as the frame painted the page under the title strip
        LayoutBox[] box = {page.rootBox};
        int[] at = {-1};
        // Mask 1L << 7 finds the text field the same way the image test finds its image.
        page.document.findNext(page.rootBox, 1L << 7, null, box, at, 1);
        // The tap x is five pixels into the field; y is its vertical middle, shifted down by the
        // title strip and page.top.
        int x = box[0].xStarts[at[0]] + 5;
        int y = BrowserScreen.contentTop + page.top + box[0].yStarts[at[0]] + box[0].heights[at[0]] / 2;
        // The walk adds each box's own offset up the parent chain and stops at the root, whose
        // parent is null, so the root's offset is not added.
        for (LayoutBox b = box[0]; b.parent != null; b = b.parent) {
            x += LayoutBox.getBoxX(b);
            y += LayoutBox.getBoxY(b);
        }
        // Effectively final copies, needed inside the lambda.
        int tapX = x;
        int tapY = y;
        Emulator.run(() -> {
            screen.onPointerPressed(tapX, tapY);
            screen.onPointerReleased(tapX, tapY);
        });
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits up to 50 times, 20 ms apart, for the editor to become current.
        for (int i = 0; i < 50 && !(display.getCurrent() instanceof javax.microedition.lcdui.TextBox); i++) {
            Thread.sleep(20);
        }
        assertTrue(display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
    }
}
