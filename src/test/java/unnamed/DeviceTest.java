/*
 * Drives the browser through MicroEmulator's platform services and checks what reaches the device.
 * A static listener copies the text of every message MicroEmulator shows into requests. Each test
 * first calls browser(), which starts the MIDlet if needed, returns it to its home screen and
 * empties requests, so request() sees only what that test caused. Steps that touch the screen run
 * through Emulator.run on the event thread, and waitFor polls the display because screen changes
 * take effect there later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The phone's services on MicroEmulator's own implementations (jobs J04, J60, J61, J62, J74). */
public class DeviceTest {
    // What MicroEmulator's platformRequest reports (it answers every request with an info message).
    private static final Vector requests = new Vector();

    static {
        // Registered once, when the class loads, so messages from every test in this class land in
        // the same Vector until browser() clears it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
    }

    private static BrowserScreen browser() throws InterruptedException {
        // A screen left by an earlier test is reused; the MIDlet is started only when no instance
        // exists yet.
        if (BrowserScreen.getInstance() == null) {
            Emulator.start("cn.uc.application.app.WebClient");
        }
        // If the screen never appears within about ten seconds, screen stays null and the
        // returnToHome step below fails with a NullPointerException.
        for (int i = 0; i < 100 && BrowserScreen.getInstance() == null; i++) {
            Thread.sleep(100);
        }
        BrowserScreen screen = BrowserScreen.getInstance();
        // Back to the browser, once the display changes an earlier test queued have been shown.
        Thread.sleep(300);
        Emulator.run(() -> screen.returnToHome());
        waitFor(screen, screen);
        Thread.sleep(300);
        // Cleared only after returning home, so messages from earlier tests and from the return
        // itself cannot match a later request().
        requests.removeAllElements();
        return screen;
    }

    // Display.setCurrent takes effect on the emulator's event thread.
    private static Displayable waitFor(BrowserScreen screen, Object wanted) throws InterruptedException {
        Displayable current = null;
        for (int i = 0; i < 100; i++) {
            current = screen.display.getCurrent();
            // A Class is matched with isInstance, so any Alert or TextBox counts; any other object
            // must be the current screen itself. After 100 tries at 50 ms the last screen seen is
            // returned anyway, and the caller's cast or assertion reports the mismatch.
            if (wanted instanceof Class ? ((Class) wanted).isInstance(current) : current == wanted) {
                break;
            }
            Thread.sleep(50);
        }
        return current;
    }

    /**
     * Scans the collected messages oldest first and returns the first one containing prefix, cut
     * so that it starts at the prefix. If none appears within about five seconds it returns null,
     * which the assertEquals calls report as a failure.
     */
    private static String request(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < requests.size(); j++) {
                String text = (String) requests.elementAt(j);
                if (text != null && text.indexOf(prefix) != -1) {
                    return text.substring(text.indexOf(prefix));
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void minimizeAsksForTheBackgroundAndComingBackDropsTheHeldKey() throws Exception {
        BrowserScreen screen = browser();
        Emulator.run(() -> {
            // A repeated key leaves keyState at 2; showNotify below must reset it to 0.
            screen.keyRepeated(-2);
            assertEquals(2, screen.keyState);
            // the window menu's Minimize
            screen.dispatchAction((byte) 88);
            WindowsTest.choose(screen, StringTable.get(401));
            // MicroEmulator has no background: the browser stays in front until the device shows it again.
            assertSame(screen, screen.display.getCurrent());
            // Called by hand to act as the device bringing the screen back, since in the emulator
            // it never leaves.
            screen.showNotify();
            assertEquals(0, screen.keyState);
        });
    }

    @Test
    public void smsPageSendsThroughThePlatformAndLoadsTheReturnUrl() throws Exception {
        BrowserScreen screen = browser();
        Emulator.run(() -> {
            // Message, number and return address are separated by '|'; the number arrives as
            // "+15550100", with spaces, brackets and dash removed.
            screen.loadUrl("ext:sms:hello|+1 (555) 0100|rtsp://media.example/after-sms", 0);
            ImageBundle page = screen.getActiveWindow().getCurrentPage();
            LayoutBox[] box = {null};
            int[] at = {-1};
            // The number box is one line, the message box several.
            page.document.findNext(page.rootBox, 1L << 7, null, box, at, 1);
            int numberHeight = box[0].heights[at[0]];
            page.document.findNext(page.rootBox, 1L << 7, null, box, at, 1);
            // With a 20-pixel number box, for example, the message box must be taller than 40
            // pixels.
            assertTrue(box[0].heights[at[0]] > 2 * numberHeight);
            byte[] send = page.document.findNext(page.rootBox, 1L << 13, null, box, at, 1);
            screen.startLoad(page.document.buildRequest(send, 2), StringResources.createTargetFrom(screen.getActiveWindow(), page, 0, ImageBundle.create()));
        });
        // request() waits on its own, because the platform's message can arrive after the
        // event-thread step has returned.
        assertEquals("sms:+15550100?body=hello", request("sms:"));
        Displayable shown = waitFor(screen, Alert.class);
        assertEquals(StringTable.get(94), ((Alert) shown).getString());
        // The return url was loaded after the send started.
        assertEquals("rtsp://media.example/after-sms", request("rtsp:"));
    }

    @Test
    public void telLinkOpensTheCallBoxAndCallDialsThroughThePlatform() throws Exception {
        BrowserScreen screen = browser();
        // The wtai form opens an editable number box instead of dialling at once; its text has the
        // spaces and dash removed.
        Emulator.run(() -> screen.loadUrl("wtai://wp/mc;+1 555-0100", 0));
        TextBox box = (TextBox) waitFor(screen, TextBox.class);
        assertEquals("+15550100", box.getString());
        // The command carries id 800 and text 388; after commandAction the platform gets "tel:"
        // plus the number and the browser is shown again.
        Command call = new MenuCommand(StringTable.get(388), (short) 800);
        Emulator.run(() -> screen.commandAction(call, box));
        assertEquals("tel:+15550100", request("tel:"));
        assertSame(screen, waitFor(screen, screen));
    }

    @Test
    public void callEntryOpensTheEmptyNumberBox() throws Exception {
        BrowserScreen screen = browser();
        WindowsTest.choose(screen, StringTable.get(344), StringTable.get(388));
        TextBox box = (TextBox) waitFor(screen, TextBox.class);
        assertEquals(StringTable.get(508), box.getTitle());
        assertEquals("", box.getString());
    }

    @Test
    public void rtspLinkIsHandedToThePlatformWithoutAlert() throws Exception {
        BrowserScreen screen = browser();
        Emulator.run(() -> screen.loadUrl("rtsp://media.example/clip.3gp", 0));
        assertEquals("rtsp://media.example/clip.3gp", request("rtsp:"));
        // MicroEmulator answers false (no exit needed): no alert and no exit.
        Thread.sleep(200);
        assertSame(screen, screen.display.getCurrent());
    }

    @Test
    public void audioPlaysAnItemAndTakesKeysUntilClosed() throws Exception {
        BrowserScreen screen = browser();
        Emulator.run(() -> {
            screen.handleAction((byte) -128, (byte) 69, null);
            Audio audio = Audio.getInstance();
            assertTrue(audio.isActive());
            assertTrue(audio.hasTitle());
            Emulator.paint(screen);
            // Key code -5 leaves the player active while -7 closes it, so keys reach the player
            // until it is closed.
            screen.keyPressed(-5);
            assertTrue(audio.isActive());
            screen.keyPressed(-7);
            assertFalse(audio.isActive());
        });
    }
}
