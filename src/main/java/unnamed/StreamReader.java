package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The text side of a page's input, handed to PageParser next to the binary DataInputStream: the
 * page's bytes decoded in the page's charset (UTF-8 unless the answer or the page's meta element
 * names another).
 */
public final class StreamReader {
    private InputStream in;
    private byte[] data;
    private String charset;
    private boolean plain;

    public StreamReader(InputStream in) {
        this.in = in;
    }

    /** The charset of the answer; a charset set before the page's meta element wins over it. */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return this.charset;
    }

    /** Marks the input as plain text rather than HTML. */
    public void setPlain(boolean plain) {
        this.plain = plain;
    }

    public boolean isPlain() {
        return this.plain;
    }

    /** All bytes of the input (read once). */
    public byte[] getBytes() throws IOException {
        if (this.data == null) {
            byte[] read = this.in == null ? null : ByteReader.readAll(this.in, -1, 4096);
            this.data = read == null ? new byte[0] : read;
        }
        return this.data;
    }

    /** The input as text in the charset (UTF-8 when none is set or the charset is unknown). */
    public String readText() throws IOException {
        byte[] bytes = this.getBytes();
        int start = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf ? 3 : 0;
        if (this.charset != null && !"utf-8".equals(this.charset.toLowerCase())) {
            try {
                return new String(bytes, start, bytes.length - start, this.charset);
            } catch (Exception e) {
            }
        }
        return Utf8Decoder.decode(bytes, start, bytes.length - start);
    }

    public void close() {
        ByteReader.close(this.in);
        this.in = null;
    }
}
