package unnamed;

import java.io.File;
import java.net.Socket;

/**
 * Starts the gateway stand-in (stubs/gateway/gateway.py) on 127.0.0.1:18765, the address
 * src/test/resources/gateway-test.jad gives the MIDlet, with 8.4.0.1 as the latest version.
 */
public final class Gateway {
    public static final String BASE = "http://127.0.0.1:18765/";
    private static Process process;

    public static synchronized void start() throws Exception {
        if (answers()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/gateway/gateway.py", "--port", "18765", "--latest", "8.4.0.1")
                .redirectErrorStream(true).redirectOutput(new File("target/gateway-test.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                process.destroy();
            }
        });
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try {
            new Socket("127.0.0.1", 18765).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
