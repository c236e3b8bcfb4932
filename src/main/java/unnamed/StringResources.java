package unnamed;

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
        request[9] = new int[]{flags, cacheFlag, type, bodyKind};
        request[10] = charset;
        request[11] = upload;
        return request;
    }

    /** A command request to the gateway: an empty url with the given name/value pairs. */
    public static Object[] buildParams(String[] names, String[] values) {
        return buildRequest("", 0, 0, "UTF-8", null, 0, 0, names, values, null, null, null);
    }

    public static Object[] buildTarget(BrowserWindow window, int mode, ImageBundle page) {
        return createTargetFrom(window, null, mode, page);
    }

    public static Object[] createTargetFrom(BrowserWindow window, ImageBundle referrer, int mode, ImageBundle page) {
        return new Object[]{window, referrer, new int[]{mode}, page};
    }

    /** A blank page for the response of a request with the given fetch flags. */
    public static ImageBundle createPage(int flags) {
        // GAP(loading): the page is not set up from the fetch flags
        return ImageBundle.create();
    }

    /** The fetch flags of a request about to start. */
    public static int adjustFlags(int flags, String url, boolean referrerFromCache, byte type) {
        // GAP(loading): flag adjustment for cached referrers and task types
        return flags;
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

    /** Stores a form value or password for the page the key array describes. */
    public static void put(Object[] key, String value) {
        // GAP(loading): saved form values and passwords
    }

    /** Drops the saved form values and passwords. */
    public static void clear() {
        // GAP(loading): saved form values and passwords
    }

    /** The id of a control's value in the page's string pool, or -1. */
    public static int getId(byte[] element) {
        if (element[0] == 7) {
            return LayoutBox.readShort(element, ImageBundle.INPUT_FIELDS, 0);
        }
        // GAP(loading): value ids of controls other than text inputs
        return -1;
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
        // GAP(loading): selected option of a select control
        return "";
    }
}
