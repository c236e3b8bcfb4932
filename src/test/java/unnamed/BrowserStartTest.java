/*
 * Starts the browser MIDlet headless, polls up to 100 times at 100 ms (about ten seconds) until
 * the display has a current screen, checks that this screen is the BrowserScreen singleton, then
 * paints one frame of it on the emulator's event thread.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class BrowserStartTest {
    @Test
    public void startShowsTheBrowserScreenAndPaintsAFrame() throws InterruptedException {
        MIDlet midlet = Emulator.start("cn.uc.application.app.WebClient");
        // Display.setCurrent takes effect on the emulator's event thread.
        Displayable current = null;
        for (int i = 0; i < 100 && (current = Display.getDisplay(midlet).getCurrent()) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(current instanceof BrowserScreen);
        BrowserScreen screen = (BrowserScreen) current;
        assertSame(screen, BrowserScreen.getInstance());

        Emulator.paint(screen);
    }
}
