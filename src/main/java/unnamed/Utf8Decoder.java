package unnamed;

/**
 * Decodes UTF-8 bytes (also Java's modified UTF-8 of writeUTF) into text. A malformed sequence
 * gives U+FFFD; a 4-byte sequence gives a surrogate pair.
 */
public final class Utf8Decoder {

    public static String decode(byte[] data) {
        return data == null ? "" : decode(data, 0, data.length);
    }

    public static String decode(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length <= 0) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(length);
        decodeInto(data, offset, length, buffer);
        return buffer.toString();
    }

    /**
     * Decodes the string whose unsigned 16-bit length prefix is at offset. A negative offset (an
     * absent field) gives "".
     */
    public static String decode(byte[] element, int offset) {
        if (element == null || offset < 0 || offset + 2 > element.length) {
            return "";
        }
        return decode(element, offset + 2, ByteUtil.readLength(element, offset));
    }

    /** Appends the decoded text of data[offset .. offset+length) to buffer. */
    public static void decodeInto(byte[] data, int offset, int length, StringBuffer buffer) {
        int end = Math.min(data.length, offset + length);
        int i = offset;
        while (i < end) {
            int b = data[i++] & 0xff;
            if (b < 0x80) {
                buffer.append((char) b);
                continue;
            }
            int extra;
            int code;
            if (b >= 0xc0 && b < 0xe0) {
                extra = 1;
                code = b & 0x1f;
            } else if (b >= 0xe0 && b < 0xf0) {
                extra = 2;
                code = b & 0x0f;
            } else if (b >= 0xf0 && b < 0xf8) {
                extra = 3;
                code = b & 0x07;
            } else {
                buffer.append('\ufffd');
                continue;
            }
            int k = 0;
            while (k < extra && i < end && (data[i] & 0xc0) == 0x80) {
                code = (code << 6) | (data[i++] & 0x3f);
                k++;
            }
            if (k < extra) {
                buffer.append('\ufffd');
            } else if (code >= 0x10000) {
                code -= 0x10000;
                buffer.append((char) (0xd800 + (code >> 10)));
                buffer.append((char) (0xdc00 + (code & 0x3ff)));
            } else {
                buffer.append((char) code);
            }
        }
    }
}
