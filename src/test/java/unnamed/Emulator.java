package unnamed;

import java.io.File;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
}
