package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the arrays a load travels in, and reads form-control values from a page's string pool.
 *
 * Request array (14 slots): [0] url, [2] method, [3] body, [5] form names, [6] form values,
 * [7] upload field names, [8] upload file paths, [9] int[]{fetch flags, cache flag (2 = skip the
 * cache), task type, body kind (-1 none, 0 urlencoded, else multipart)}, [10] charset,
 * [11] UploadData, [13] saved form data.
 * Target array: [0] BrowserWindow, [1] referrer page, [2] int[]{mode}, [3] target page.
 */
public final class StringResources {
    // Saved form values and passwords: key[0] -> {key, value}.
    private static Hashtable saved = new Hashtable();

    private StringResources() {
    }

    /** A plain request for url. */
    public static Object[] createRequest(String url, int flags, int cacheFlag) {
        return buildRequest(url, flags, cacheFlag, null, null, 0, -1, null, null, null, null, null);
    }

    public static Object[] buildRequest(String url, int flags, int cacheFlag, String charset, String body, int type, int bodyKind, String[] names, String[] values, String[] uploadFields, String[] uploadFiles, UploadData upload) {
        Object[] request = new Object[14];
        request[0] = url;
        request[2] = bodyKind == -1 ? "GET" : "POST";
        request[3] = body;
        request[5] = names;
        request[6] = values;
        request[7] = uploadFields;
        request[8] = uploadFiles;
        // A command to the gateway ("u:", "t:", "http://command/", or the empty url) is answered
        // anew each time, and a built-in page ("ext:lp:") is built anew from the data it shows, so
        // neither takes a page from the window's cache (cache flag 2).
        request[9] = new int[]{flags, url == null || url.startsWith("u:") || url.startsWith("ext:lp:") || LoadTask.isGatewayUrl(url) ? 2 : cacheFlag, type, bodyKind};
        request[10] = charset;
        request[11] = upload;
        return request;
    }

    /** A command request to the gateway: an empty url with the given name/value pairs. */
    public static Object[] buildParams(String[] names, String[] values) {
        return buildRequest("", 0, 0, "UTF-8", null, 0, 0, names, values, null, null, null);
    }

    /** The target of a load into window; the page the window shows is the referrer. */
    public static Object[] buildTarget(BrowserWindow window, int mode, ImageBundle page) {
        return createTargetFrom(window, window == null ? null : window.getCurrentPage(), mode, page);
    }

    public static Object[] createTargetFrom(BrowserWindow window, ImageBundle referrer, int mode, ImageBundle page) {
        return new Object[]{window, referrer, new int[]{mode}, page};
    }

    /**
     * A blank page for the response of a request with the given fetch flags. The flags travel in
     * the request itself, which startLoad stores on the page (requestInfo[9][0]).
     */
    public static ImageBundle createPage(int flags) {
        return ImageBundle.create();
    }

    /** The fetch flags of a request about to start. */
    public static int adjustFlags(int flags, String url, boolean referrerFromCache, byte type) {
        // A secure address is fetched directly (flag 1); a host an ext:as/ext:es link routed
        // keeps the flag of that link.
        if (url != null && ArgumentBuilder.isSecureUrl(url)) {
            return 1;
        }
        return LoadTask.routeFlags(flags, url);
    }

    /** The value paired with name, or "" when there is none. */
    public static String getValue(String[] names, String[] values, String name) {
        if (names != null && values != null) {
            for (int i = 0; i < names.length && i < values.length; i++) {
                if (name.equals(names[i])) {
                    return values[i] == null ? "" : values[i];
                }
            }
        }
        return "";
    }

    /** Stores a form value or password for the page the key array describes (key[0] names it). */
    public static void put(Object[] key, String value) {
        if (key == null || key.length == 0 || key[0] == null) {
            return;
        }
        if (value == null) {
            saved.remove(key[0]);
        } else {
            saved.put(key[0], new Object[]{key, value});
        }
    }

    /** Drops the saved form values and passwords. */
    public static void clear() {
        saved.clear();
    }

    /** The id of a control's value in the page's string pool, or -1. */
    public static int getId(byte[] element) {
        switch (element[0]) {
            case 7:
                return LayoutBox.readShort(element, ImageBundle.INPUT_FIELDS, 0);
            case 4:
            case 5:
                return LayoutBox.readShort(element, ImageBundle.CHECK_FIELDS, 0);
            case 6:
                return LayoutBox.readShort(element, ImageBundle.FILE_FIELDS, 3);
            case 9:
                return LayoutBox.readShort(element, ImageBundle.SELECT_FIELDS, 0);
            case 13:
                return LayoutBox.readShort(element, ImageBundle.BUTTON_FIELDS, 1);
            default:
                return -1;
        }
    }

    /** The value of a control as characters; empty when it has none. */
    public static char[] getChars(Vector strings, byte[] element) {
        int id = getId(element);
        if (id >= 0 && id < strings.size()) {
            Object value = strings.elementAt(id);
            if (value instanceof char[]) {
                return (char[]) value;
            }
            if (value instanceof String) {
                return ((String) value).toCharArray();
            }
        }
        return new char[0];
    }

    /** The value of a control as a String (a button's label). */
    public static String getText(Vector strings, byte[] element) {
        return new String(getChars(strings, element));
    }

    /** The text of the selected option of a select control. */
    public static String getSelectedText(Vector strings, Vector options, byte[] element) {
        // The select's value is the index of the chosen option; an option is {label, value}.
        int index = StringUtil.parseInt(getText(strings, element), -1);
        if (options == null || index < 0 || index >= options.size()) {
            return "";
        }
        return ((String[]) options.elementAt(index))[0];
    }
}
