package unnamed;

/**
 * Helpers for URLs handed to the device (MIDlet.platformRequest).
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * The URL as platformRequest gets it: a call ("tel:", and the browser's own "ext:tel/" and
     * "wtai://wp/mc;" forms) becomes "tel:" and the bare number; in any other address spaces are
     * escaped.
     */
    public static String prepare(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        int number = url.startsWith("tel:") ? 4 : url.startsWith("ext:tel/") ? 8 : url.startsWith("wtai://wp/mc;") ? 13 : -1;
        if (number != -1) {
            return "tel:" + PhoneUtil.normalizeNumber(url.substring(number));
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
