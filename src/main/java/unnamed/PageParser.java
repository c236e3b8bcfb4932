package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads an HTML page into a page model: the head (title, meta, style) in readHeader(), the body
 * in parse(), through the page builder.
 */
public final class PageParser {
    public PageParser(BrowserScreen screen, BrowserWindow window, ImageBundle page, DataInputStream input, StreamReader reader) {
        // GAP(loading): the parser state (screen, window, target page, input) is not kept
    }

    public void readHeader() throws IOException {
        // GAP(loading): head of the page (title, meta, style)
    }

    public void parse() throws IOException {
        // GAP(loading): body of the page through the page builder
    }

    public void close() {
        // GAP(loading): releases the input
    }

    /** The stored local page records named name (a Vector of PageRecord), or null. */
    public static Vector findRecords(Vector store, String name, PageRecord record, BrowserScreen screen) {
        // GAP(loading): search of the local page records
        return null;
    }
}
