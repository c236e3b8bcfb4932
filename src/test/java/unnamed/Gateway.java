package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the gateway stand-in (stubs/gateway/gateway.py) once per test run on a free port of
 * 127.0.0.1, with 8.4.0.1 as the latest version, and writes the JAD (stubs/gateway/netviewer.jad
 * pointed at it) that Emulator gives the MIDlet.
 */
public final class Gateway {
    /** The stand-in's base URL; its test pages are below it. */
    public static String base;
    private static String jad;
    private static Process process;

    public static synchronized String start() throws Exception {
        if (jad != null) {
            return jad;
        }
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        new File("target").mkdirs();
        process = new ProcessBuilder("python3", "stubs/gateway/gateway.py", "--port", String.valueOf(port), "--latest", "8.4.0.1")
                .redirectErrorStream(true).redirectOutput(new File("target/gateway-test.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                process.destroy();
            }
        });
        base = "http://127.0.0.1:" + port + "/";
        String text = new String(Files.readAllBytes(new File("stubs/gateway/netviewer.jad").toPath()), "UTF-8");
        File file = new File("target/gateway-test.jad");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.replaceAll("gateway: .*", "gateway: " + base).getBytes("UTF-8"));
        out.close();
        for (int i = 0; i < 100 && !answers(port); i++) {
            Thread.sleep(100);
        }
        jad = file.getPath();
        return jad;
    }

    private static boolean answers(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
