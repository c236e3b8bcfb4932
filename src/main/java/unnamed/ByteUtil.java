package unnamed;

/**
 * Reads binary fields of element records.
 */
public final class ByteUtil {

    /** The unsigned big-endian 16-bit value at offset, the length prefix of a string field. */
    public static int readLength(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}
