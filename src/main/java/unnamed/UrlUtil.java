package unnamed;

/**
 * Helpers for URLs handed to the device (MIDlet.platformRequest).
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /** The URL as platformRequest gets it. */
    public static String prepare(String url) {
        // GAP(loading): what a URL needs before platformRequest is not known; it is passed through
        return url;
    }
}
