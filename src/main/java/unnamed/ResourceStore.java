package unnamed;

import java.io.InputStream;

/**
 * Bundled resources.
 */
public final class ResourceStore {
    // The built-in help page (HTML, UTF-8); empty when the resource is missing.
    public static byte[] helpPageData() {
        InputStream in = null;
        try {
            in = ResourceStore.class.getResourceAsStream("/help.html");
            if (in != null) {
                byte[] data = ByteReader.readAll(in, -1, 1024);
                if (data != null) {
                    return data;
                }
            }
        } catch (Exception e) {
        } finally {
            ByteReader.close(in);
        }
        return new byte[0];
    }
}
