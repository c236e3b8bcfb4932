/*
 * Encodes bytes as standard Base64 text, padded with '=', by packing each group of three bytes
 * into 24 bits and splitting them into four 6-bit alphabet indices.
 */
package unnamed;

/**
 * Turns binary data into text that can travel as a request parameter.
 */
public final class CharEncoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private CharEncoder() {
    }

    /** Base64 of the bytes. */
    public static char[] encode(byte[] data) {
        // Every started group of three bytes gives four characters: 4 bytes give (4 + 2) / 3 * 4 =
        // 8.
        char[] out = new char[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            out[o++] = ALPHABET.charAt(n >> 18 & 63);
            out[o++] = ALPHABET.charAt(n >> 12 & 63);
            // A final group of one byte gives two characters and "=="; a group of two bytes gives
            // three characters and "=".
            out[o++] = i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=';
            out[o++] = i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=';
        }
        return out;
    }
}
