package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads whole streams and closes streams and files without throwing.
 */
public final class ByteReader {

    /**
     * Reads the stream to its end, or up to max bytes when max is not negative, in reads of chunk
     * bytes. A null stream gives null.
     */
    public static byte[] readAll(InputStream in, int max, int chunk) throws IOException {
        if (in == null) {
            return null;
        }
        if (chunk <= 0) {
            chunk = 1024;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int total = 0;
        while (max < 0 || total < max) {
            int want = max < 0 ? chunk : Math.min(chunk, max - total);
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    public static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    public static void close(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    public static void close(DataSource source) {
        try {
            if (source != null) {
                source.close();
            }
        } catch (Exception e) {
        }
    }
}
