package unnamed;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs MicroEmulator's default device headless inside the test JVM (record stores in memory,
 * JSR-75 file roots c/ and e/), so lcdui classes work in tests.
 */
public final class Emulator {
    private static boolean ready;

    // Sets the device up once, with MicroEmulator's launcher as the running MIDlet.
    public static synchronized void setUp() {
        if (!ready) {
            start(null);
        }
    }

    // Starts the MIDlet class headless (setting the device up on the way) and returns it.
    public static synchronized MIDlet start(String midletClass) {
        File roots = new File(System.getProperty("user.home"), ".microemulator/filesystem");
        new File(roots, "c").mkdirs();
        new File(roots, "e").mkdirs();
        // The JAD gives the MIDlet its properties: "gateway" points at the stand-in (Gateway).
        String jad;
        try {
            jad = Gateway.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad, midletClass};
        if (midletClass == null) {
            String[] device = new String[args.length - 1];
            System.arraycopy(args, 0, device, 0, device.length);
            args = device;
        }
        Headless.main(args);
        ready = true;
        return MIDletBridge.getCurrentMIDlet();
    }

    /** What a test has the phone do; it may throw what the program's calls throw. */
    public interface Step {
        void run() throws Exception;
    }

    // Runs the step on MicroEmulator's event thread, where the phone delivers key presses, touches
    // and paints one after the other, and waits until it has run; what it throws is thrown here.
    public static void run(Step step) {
        Throwable[] thrown = {null};
        CountDownLatch ran = new CountDownLatch(1);
        Runnable call = () -> {
            try {
                step.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            ran.countDown();
        };
        if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            call.run();
        } else {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(call);
        }
        try {
            ran.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw thrown[0] instanceof RuntimeException ? (RuntimeException) thrown[0] : new RuntimeException(thrown[0]);
        }
    }

    // Paints a frame of the screen on the event thread, as the phone does for the screen it shows.
    public static Image paint(BrowserScreen screen) {
        Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
        run(() -> screen.paint(frame.getGraphics()));
        return frame;
    }
}
