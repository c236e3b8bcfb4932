package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Page marks of the browsing history (actions 83-87): an entry's index is its index in
 * HistoryStore.entries; its marks (new, hidden) are kept by address in record store 6. The
 * history page leaves hidden entries out in the short history list (settings key "10" = 1) and
 * marks new ones.
 */
public final class ScreenManager {
    public static final int NEW = 1;
    public static final int HIDDEN = 2;

    private static ScreenManager instance;
    // Address -> int[]{marks}.
    private Hashtable marks = new Hashtable();
    private boolean loaded;

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    // Index of the page's address in the browsing history, or -1 when it is not there.
    public static int indexOf(ImageBundle page) {
        if (page == null || page.url == null) {
            return -1;
        }
        for (int i = HistoryStore.entries.size() - 1; i >= 0; i--) {
            if (page.url.equals(((HistoryEntry) HistoryStore.entries.elementAt(i)).url)) {
                return i;
            }
        }
        return -1;
    }

    // Forgets the marks in memory (start-up, before load reads them).
    public final void reset() {
        marks.clear();
        loaded = false;
    }

    // Reads the marks back from their record store.
    public final void load() {
        byte[] data = HistoryStore.read(HistoryStore.MARKS);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readShort(); n > 0; n--) {
                    String url = in.readUTF();
                    marks.put(url, new int[]{in.readByte()});
                }
            } catch (Exception e) {
            }
        }
        loaded = true;
    }

    // Writes the marks (at exit).
    public final void save() {
        if (!loaded) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(marks.size());
            for (Enumeration e = marks.keys(); e.hasMoreElements();) {
                String url = (String) e.nextElement();
                out.writeUTF(url);
                out.writeByte(((int[]) marks.get(url))[0]);
            }
            HistoryStore.write(HistoryStore.MARKS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // The marks are usable once they were read at start-up.
    public final boolean isAvailable() {
        return loaded;
    }

    // The history list changed its form (settings key "10"): marks of addresses no longer in the
    // history are dropped, and with all the rest is written at once.
    public final void invalidate(boolean all) {
        Hashtable kept = new Hashtable();
        for (int i = 0; i < HistoryStore.entries.size(); i++) {
            String url = ((HistoryEntry) HistoryStore.entries.elementAt(i)).url;
            if (url != null && marks.get(url) != null) {
                kept.put(url, marks.get(url));
            }
        }
        marks = kept;
        if (all) {
            save();
        }
    }

    // The marks of the history entry at index (0 when it has none).
    public final int getMarks(int index) {
        int[] m = (int[]) marks.get(((HistoryEntry) HistoryStore.entries.elementAt(index)).url);
        return m == null ? 0 : m[0];
    }

    private void setMark(int index, int bit, boolean on) {
        if (index < 0 || index >= HistoryStore.entries.size()) {
            return;
        }
        String url = ((HistoryEntry) HistoryStore.entries.elementAt(index)).url;
        int value = (on ? getMarks(index) | bit : getMarks(index) & ~bit);
        if (value == 0) {
            marks.remove(url);
        } else {
            marks.put(url, new int[]{value});
        }
    }

    // State 1 = read, 0 = new (actions 87 and 85).
    public final void setState(int index, int state) {
        setMark(index, NEW, state == 0);
    }

    // Removes the entry from the browsing history, with its marks (action 86).
    public final void remove(int index) {
        if (index >= 0 && index < HistoryStore.entries.size()) {
            setMark(index, NEW | HIDDEN, false);
            HistoryStore.entries.removeElementAt(index);
        }
    }

    public final void hide(int index) {
        setMark(index, HIDDEN, true);
    }

    public final void show(int index) {
        setMark(index, HIDDEN, false);
    }
}
