package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * URL tests and the argument arrays of downloads: String[7] {url, referrer, 2, name, 4, mime
 * type, size}.
 */
public final class ArgumentBuilder {
    private static final String HEX = "0123456789ABCDEF";

    private ArgumentBuilder() {
    }

    /** True for the browser's own "ext:" addresses. */
    public static boolean isInternalUrl(String url) {
        return url != null && url.startsWith("ext:");
    }

    /** True for a URL that is loaded with fetch flag 1 (directly) when it opens in a new window: a secure address. */
    public static boolean isSecureUrl(String url) {
        return url != null && url.toLowerCase().startsWith("https:");
    }

    /**
     * True when a link with this target may open in a new window: not one that names the frame
     * it is in or the frames around it.
     */
    public static boolean isValidTarget(String target) {
        return target == null || !(target.equals("_self") || target.equals("_parent") || target.equals("_top"));
    }

    /** URL-encodes text as UTF-8 ("%xx" escapes, letters, digits and "-_.*" kept, space as '+'). */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer out = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** The download arguments; a missing name is taken from the last path segment of the url. */
    public static String[] buildInfo(String url, String referrer, String arg2, String name, String arg4, String mimeType, String size) {
        if ((name == null || name.length() == 0) && url != null) {
            int end = url.indexOf('?');
            end = end == -1 ? url.length() : end;
            int hash = url.indexOf('#');
            if (hash != -1 && hash < end) {
                end = hash;
            }
            name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        }
        return new String[]{url, referrer, arg2, name, arg4, mimeType, size};
    }

    /** The download arguments of a bare link and its referrer. */
    public static String[] buildBasicInfo(String url, String referrer) {
        return buildInfo(url, referrer, null, null, null, null, null);
    }
}
