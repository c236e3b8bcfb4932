/*
 * Texts are parsed on the first get and cached in texts, behind a synchronized load so concurrent
 * first calls parse only once. parse fills an id-indexed array that grows as ids appear. A missing
 * or unreadable resource yields an empty table, so every get returns "".
 */
package unnamed;

import java.io.InputStream;

/**
 * The user-interface texts by id, read once from the bundled UTF-8 resource /strings.txt: one
 * "id<TAB>text" a line, where "\n" in a text stands for a line break.
 */
public final class StringTable {
    private static String[] texts;

    // The text with the given id; "" when the table has none.
    public static String get(int id) {
        String[] t = load();
        return id >= 0 && id < t.length && t[id] != null ? t[id] : "";
    }

    private static synchronized String[] load() {
        if (texts == null) {
            String data = "";
            InputStream in = null;
            try {
                in = StringTable.class.getResourceAsStream("/strings.txt");
                if (in != null) {
                    data = new String(ByteReader.readAll(in, -1, 8192), "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                ByteReader.close(in);
            }
            // On a missing resource or read failure data stays "", giving an empty array; texts is
            // still set, so the resource is never retried.
            texts = parse(data);
        }
        return texts;
    }

    private static String[] parse(String data) {
        String[] t = new String[0];
        int pos = 0;
        while (pos < data.length()) {
            int end = data.indexOf('\n', pos);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(pos, end);
            pos = end + 1;
            int tab = line.indexOf('\t');
            // Skips lines with no tab and lines starting with a tab, which have no id.
            if (tab <= 0) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(line.substring(0, tab).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (id < 0) {
                continue;
            }
            // Grows to id + 64 slots, e.g. id 700 on an empty table gives 764; unfilled slots stay
            // null and get returns "" for them. A repeated id keeps the later line's text.
            if (id >= t.length) {
                String[] bigger = new String[id + 64];
                System.arraycopy(t, 0, bigger, 0, t.length);
                t = bigger;
            }
            t[id] = unescape(line.substring(tab + 1));
        }
        return t;
    }

    private static String unescape(String s) {
        // Lines were cut at '\n' only, so a CRLF file leaves a trailing '\r' here.
        if (s.length() > 0 && s.charAt(s.length() - 1) == '\r') {
            s = s.substring(0, s.length() - 1);
        }
        int i = s.indexOf("\\n");
        if (i < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        int from = 0;
        // Each literal backslash-n pair becomes one line break, so a\nb gives "a", a break, then
        // "b".
        while (i >= 0) {
            b.append(s.substring(from, i)).append('\n');
            from = i + 2;
            i = s.indexOf("\\n", from);
        }
        return b.append(s.substring(from)).toString();
    }
}
