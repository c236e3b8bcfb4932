package unnamed;

/**
 * Helpers for URLs handed to the device (MIDlet.platformRequest).
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * The URL as platformRequest gets it: the browser's own prefixes ("ext:tel/", "wtai://wp/mc;")
     * become "tel:", and spaces in the address are escaped.
     */
    public static String prepare(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("ext:tel/")) {
            url = "tel:" + url.substring(8);
        } else if (url.startsWith("wtai://wp/mc;")) {
            url = "tel:" + url.substring(13);
        }
        StringBuffer out = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ' ') {
                out.append("%20");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
