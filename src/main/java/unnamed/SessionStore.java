package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The open-window session, read back by UrlPrefixes.restoreSession: the address of each window's
 * page (windows showing only built-in "ext:" pages are left out) and which of them was active,
 * in record store 4.
 */
public final class SessionStore {
    // Writes the session of the browser screen's windows, with the options panel data; with no
    // web page open nothing is kept.
    public static void save() {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen == null) {
            return;
        }
        screen.getOptionsPanel().save();
        Vector urls = new Vector();
        int active = -1;
        for (int i = 0; i < screen.items.size(); i++) {
            try {
                String url = ((BrowserWindow) screen.items.elementAt(i)).getCurrentPage().url;
                if (StringUtil.isEmpty(url) || ArgumentBuilder.isInternalUrl(url)) {
                    continue;
                }
                if (i == screen.selectedIndex || active < 0) {
                    active = urls.size();
                }
                urls.addElement(url);
            } catch (Exception e) {
            }
        }
        if (urls.size() == 0) {
            clear();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(active);
            out.writeShort(urls.size());
            for (int i = 0; i < urls.size(); i++) {
                out.writeUTF((String) urls.elementAt(i));
            }
            HistoryStore.write(HistoryStore.SESSION, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // Adds the saved addresses to urls and returns the index of the active one, or -1 when no
    // session is saved.
    public static int read(Vector urls) {
        byte[] data = HistoryStore.read(HistoryStore.SESSION);
        if (data == null) {
            return -1;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int active = in.readShort();
            for (int n = in.readShort(); n > 0; n--) {
                if (urls != null) {
                    urls.addElement(in.readUTF());
                } else {
                    in.readUTF();
                }
            }
            return active;
        } catch (Exception e) {
            return -1;
        }
    }

    // The active window of the saved session (Controller.resumeIndex at start-up), -1 for none.
    public static int getResumeIndex() {
        return read(null);
    }

    public static void clear() {
        HistoryStore.clearStore(HistoryStore.SESSION);
    }
}
