package unnamed;

import java.io.InputStream;

/**
 * The text side of a page's input, handed to PageParser next to the binary DataInputStream.
 */
public final class StreamReader {
    public StreamReader(InputStream in) {
        // GAP(loading): character decoding of the page input
    }
}
