/*
 * Keeps cookies as five-string arrays in one Vector guarded by the instance lock, shared between
 * the static lookup and the instance methods. getInstance creates the single jar and fills it from
 * the store once; setCookie and clear change the list, and flush writes only the persistent
 * entries, as one record, when dirty says they changed. Session entries are never written, so they
 * vanish with the process.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The cookie jar: the cookies the pages set (LoadTask keeps every Set-Cookie header), sent back
 * to the host and path they belong to. Cookies with an expiry survive in the record store
 * "cookies" (flush), session cookies only while the browser runs.
 */
public final class CacheManager {
    private static final String STORE = "cookies";
    private static CacheManager instance;

    // String[]{domain, path, name, value, persistent ("1" or "0")}
    private Vector cookies = new Vector();
    /**
     * Set only by changes that touch persistent cookies or by clear, so flush skips the
     * record-store write after session-only changes.
     */
    private boolean dirty;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        // The first call also reads the saved cookies, so every later caller sees them.
        if (instance == null) {
            instance = new CacheManager();
            instance.load();
        }
        return instance;
    }

    /** The cookies to send to url ("" when none). */
    public static String getCookie(String url) {
        if (url == null) {
            return "";
        }
        CacheManager jar = getInstance();
        String host = new Url(url).host.toLowerCase();
        String path = pathOf(url);
        StringBuffer out = new StringBuffer();
        synchronized (jar) {
            for (int i = 0; i < jar.cookies.size(); i++) {
                String[] c = (String[]) jar.cookies.elementAt(i);
                // Domain match is exact or a suffix at a dot: host "m.shop.test" takes domain
                // "shop.test" but not "hop.test". The path must be a plain string prefix of the
                // request path.
                if (domainMatches(host, c[0]) && path.startsWith(c[1])) {
                    if (out.length() > 0) {
                        out.append("; ");
                    }
                    out.append(c[2]).append('=').append(c[3]);
                }
            }
        }
        return out.toString();
    }

    /** Keeps the cookie of a Set-Cookie header that url answered with. */
    public synchronized void setCookie(String url, String header) {
        String[] parts = StringUtil.split(header, ";");
        int eq = parts.length == 0 ? -1 : parts[0].indexOf('=');
        // Skips headers whose first part has no '=' or starts with it, since the cookie then has
        // no name.
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        String domain = new Url(url).host.toLowerCase();
        String path = pathOf(url);
        // The default path is the request path's directory: "/a/b.html" gives "/a/".
        path = path.substring(0, path.lastIndexOf('/') + 1);
        boolean persistent = false;
        boolean expired = false;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            int at = attr.indexOf('=');
            String key = (at == -1 ? attr : attr.substring(0, at)).trim().toLowerCase();
            String val = at == -1 ? "" : attr.substring(at + 1).trim();
            if ("domain".equals(key) && val.length() > 0) {
                // A leading dot is dropped, so ".shop.test" is stored as "shop.test" and
                // domainMatches still accepts its subdomains.
                domain = (val.startsWith(".") ? val.substring(1) : val).toLowerCase();
            } else if ("path".equals(key) && val.length() > 0) {
                path = val;
            } else if ("max-age".equals(key)) {
                persistent = true;
                // A negative or zero max-age, or an expires date in 1970, turns the header into a
                // deletion: the old entry is removed and nothing is added.
                expired = val.startsWith("-") || "0".equals(val);
            } else if ("expires".equals(key)) {
                persistent = true;
                expired = val.indexOf("1970") != -1;
            }
        }
        // Walks backwards so removing an element does not shift the ones still to be checked.
        for (int i = this.cookies.size() - 1; i >= 0; i--) {
            String[] c = (String[]) this.cookies.elementAt(i);
            if (c[0].equals(domain) && c[1].equals(path) && c[2].equals(name)) {
                this.cookies.removeElementAt(i);
            }
        }
        if (!expired) {
            this.cookies.addElement(new String[]{domain, path, name, value, persistent ? "1" : "0"});
        }
        // A deleted persistent cookie also marks the jar dirty, so the removal reaches the store.
        this.dirty |= persistent;
    }

    /** Drops every cookie. */
    public void clear() {
        synchronized (this) {
            this.cookies.removeAllElements();
            this.dirty = true;
        }
        // Called outside the lock because flush takes it again around the serialisation.
        this.flush();
    }

    /** Writes the cookies to the record store. */
    public void flush() {
        RecordStore store = null;
        try {
            byte[] data;
            synchronized (this) {
                if (!this.dirty) {
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // The count is written before the entries, so persistent cookies are counted in a
                // first pass.
                int count = 0;
                for (int i = 0; i < this.cookies.size(); i++) {
                    if ("1".equals(((String[]) this.cookies.elementAt(i))[4])) {
                        count++;
                    }
                }
                out.writeInt(count);
                for (int i = 0; i < this.cookies.size(); i++) {
                    String[] c = (String[]) this.cookies.elementAt(i);
                    if ("1".equals(c[4])) {
                        // Writes domain, path, name and value; the persistent flag is left out
                        // because load sets it to "1".
                        for (int j = 0; j < 4; j++) {
                            out.writeUTF(c[j]);
                        }
                    }
                }
                data = bytes.toByteArray();
                this.dirty = false;
            }
            // The store is opened only after the lock is released, so slow storage does not block
            // cookie lookups.
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // The jar always lives in record 1 of the store.
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Throwable e) {
        } finally {
            CacheManager.close(store);
        }
    }

    private void load() {
        RecordStore store = null;
        try {
            // Opening without create makes a missing store throw, and the catch leaves the jar
            // empty.
            store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                this.cookies.addElement(new String[]{in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), "1"});
            }
        } catch (Throwable e) {
        } finally {
            CacheManager.close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    private static boolean domainMatches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    // The path of url ("/" when it has none), without query and fragment.
    private static String pathOf(String url) {
        int start = url.indexOf("://");
        int slash = start == -1 ? -1 : url.indexOf('/', start + 3);
        if (slash == -1) {
            return "/";
        }
        int end = url.length();
        int q = url.indexOf('?', slash);
        int h = url.indexOf('#', slash);
        if (q != -1) {
            end = q;
        }
        // A '#' that comes before a '?' still ends the path, since the query mark then belongs to
        // the fragment.
        if (h != -1 && h < end) {
            end = h;
        }
        return url.substring(slash, end);
    }
}
