/*
 * Parses a URL's host and holds its text, with or without the fragment. Static helpers screen out
 * script URLs and decode URL-encoded text. convert resolves a reference against a base: it takes
 * the base's root and path, then joins them with the reference. hasScheme decides whether the
 * reference is already absolute, and removeDots flattens the joined path.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A parsed URL (its host and its text) and the static URL helpers of a load.
 */
public final class Url {
    /** Host part, "" when the URL has none. */
    public String host;
    private String url;

    public Url(String url) {
        this(url, true);
    }

    /** With keepFragment false, getUrl() leaves out the "#..." part. */
    public Url(String url, boolean keepFragment) {
        // Only the stored text drops the fragment; the host is read from the full URL, where '#'
        // also ends the authority.
        int hash = url.indexOf('#');
        this.url = keepFragment || hash == -1 ? url : url.substring(0, hash);
        int start = url.indexOf("://");
        if (start == -1) {
            this.host = "";
            return;
        }
        start += 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        String authority = url.substring(start, end);
        int at = authority.lastIndexOf('@');
        if (at != -1) {
            authority = authority.substring(at + 1);
        }
        int colon = authority.indexOf(':');
        this.host = colon == -1 ? authority : authority.substring(0, colon);
    }

    public String getUrl() {
        return this.url;
    }

    /** False for a URL that is not loaded at all (none, or a script URL). */
    public static boolean isAllowed(String url) {
        return url != null && !url.toLowerCase().startsWith("javascript:");
    }

    /** Resolves a relative reference against a base URL. */
    public static String convert(String base, String ref) {
        // A reference with its own scheme is already absolute and is returned unchanged.
        if (base == null || ref == null || hasScheme(ref)) {
            return ref;
        }
        int hash = base.indexOf('#');
        if (hash != -1) {
            base = base.substring(0, hash);
        }
        int schemeEnd = base.indexOf("://");
        int pathStart = schemeEnd == -1 ? -1 : base.indexOf('/', schemeEnd + 3);
        int queryStart = base.indexOf('?');
        if (queryStart != -1 && (pathStart == -1 || pathStart > queryStart)) {
            pathStart = -1;
        }
        String root = pathStart == -1 ? (queryStart == -1 ? base : base.substring(0, queryStart)) : base.substring(0, pathStart);
        if (ref.startsWith("//")) {
            return schemeEnd == -1 ? ref : base.substring(0, schemeEnd + 1) + ref;
        }
        if (ref.length() == 0 || ref.startsWith("#")) {
            // The base's fragment was removed above, so "#top" replaces it rather than adding a
            // second one.
            return base + ref;
        }
        String path = pathStart == -1 ? "/" : base.substring(pathStart, queryStart == -1 ? base.length() : queryStart);
        if (ref.startsWith("?")) {
            return root + path + ref;
        }
        if (!ref.startsWith("/")) {
            ref = path.substring(0, path.lastIndexOf('/') + 1) + ref;
        }
        return root + removeDots(ref);
    }

    /** Decodes "%xx" escapes and '+' of URL-encoded text in the given charset. */
    public static String decode(String text, String charset) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '%' with fewer than two characters after it is written as an ordinary character.
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                // Literal characters are written as bytes in the charset, so they and escaped
                // bytes are decoded together once at the end.
                byte[] b = String.valueOf(c).getBytes(charset);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    /**
     * True only when at least one scheme character precedes the first ':', for example "mailto:x".
     * ":x" and "a/b:c" give false.
     */
    private static boolean hasScheme(String ref) {
        for (int i = 0; i < ref.length(); i++) {
            char c = ref.charAt(i);
            if (c == ':') {
                return i > 0;
            }
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        return false;
    }

    // Drops "." and ".." segments of an absolute path, keeping any query.
    private static String removeDots(String path) {
        int query = path.indexOf('?');
        String tail = query == -1 ? "" : path.substring(query);
        String p = query == -1 ? path : path.substring(0, query);
        StringBuffer out = new StringBuffer();
        // Starts past the leading '/', which every path built by convert has.
        int i = 1;
        while (i <= p.length()) {
            int next = p.indexOf('/', i);
            if (next == -1) {
                next = p.length();
            }
            String seg = p.substring(i, next);
            boolean last = next == p.length();
            // Removes the last segment written. "/a/b/../c" gives "/a/c", and a trailing ".." or
            // "." keeps a final '/', so "/a/b/.." gives "/a/".
            if (seg.equals("..")) {
                int cut = out.toString().lastIndexOf('/');
                out.setLength(cut == -1 ? 0 : cut);
                if (last) {
                    out.append('/');
                }
            } else if (seg.equals(".")) {
                if (last) {
                    out.append('/');
                }
            } else {
                out.append('/').append(seg);
            }
            i = next + 1;
        }
        // When every segment was removed the result is the root "/".
        if (out.length() == 0) {
            out.append('/');
        }
        return out.toString() + tail;
    }
}
