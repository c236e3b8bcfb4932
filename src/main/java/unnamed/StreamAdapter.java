package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over another one (a file's stream that a saved page is read from).
 */
public final class StreamAdapter extends InputStream {
    private final InputStream in;

    public StreamAdapter(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return this.in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return this.in.read(b, off, len);
    }

    public void close() throws IOException {
        if (this.in != null) {
            this.in.close();
        }
    }
}
