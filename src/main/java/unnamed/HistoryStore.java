package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The user's data lists: browsing history (HistoryEntry, at most 20), the clipboard texts (at
 * most 5000 characters in total), the input history and the search history (newest first).
 * It also keeps the record stores of the browser, by number: 0 settings (DeviceInfo), 1 these
 * lists, 2 bookmarks (Favorites), 3 input flags (AppFlags), 4 the saved session (SessionStore),
 * 5 the options panel (UrlPrefixes), 6 page marks (ScreenManager). Each store holds one record.
 */
public final class HistoryStore {
    public static final byte SETTINGS = 0;
    public static final byte LISTS = 1;
    public static final byte BOOKMARKS = 2;
    public static final byte FLAGS = 3;
    public static final byte SESSION = 4;
    public static final byte PANEL = 5;
    public static final byte MARKS = 6;
    private static final String[] NAMES = {"nv_settings", "nv_lists", "nv_bookmarks", "nv_flags", "nv_session", "nv_panel", "nv_marks"};
    // Stores opened so far; closed by flush() and close().
    private static final RecordStore[] stores = new RecordStore[NAMES.length];

    public static Vector entries = new Vector();
    public static Vector textEntries = new Vector();
    public static Vector inputEntries = new Vector();
    public static Vector searchEntries = new Vector();
    // The five choices of the clear-private-data list.
    public static boolean[] selectedFlags = new boolean[5];
    // Checked states of the clear-data page's checkboxes (0 page cache, 1 input history, 2 access
    // history, 4 cookies, 5 form passwords); all start unchecked.
    public static boolean[] clearDataChecks = new boolean[6];
    // Time of the last automatic update check.
    public static long lastCheckTime;

    // The record of store id, or null when the store is empty or cannot be read.
    public static synchronized byte[] read(byte id) {
        try {
            RecordStore rs = open(id, false);
            if (rs != null && rs.getNumRecords() > 0) {
                return rs.getRecord(firstId(rs));
            }
        } catch (Exception e) {
        }
        return null;
    }

    // Replaces the record of store id with data; false when the store cannot be written.
    public static synchronized boolean write(byte id, byte[] data) {
        try {
            RecordStore rs = open(id, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(firstId(rs), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int firstId(RecordStore rs) throws Exception {
        return rs.enumerateRecords(null, null, false).nextRecordId();
    }

    private static RecordStore open(byte id, boolean create) {
        if (stores[id] == null) {
            try {
                stores[id] = RecordStore.openRecordStore(NAMES[id], create);
            } catch (Exception e) {
                return null;
            }
        }
        return stores[id];
    }

    private static void closeStore(byte id) {
        if (stores[id] != null) {
            try {
                stores[id].closeRecordStore();
            } catch (Exception e) {
            }
            stores[id] = null;
        }
    }

    // Reads the lists and the last update-check time back from store 1 (start-up).
    public static void load() {
        byte[] data = read(LISTS);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            lastCheckTime = in.readLong();
            entries.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                HistoryEntry entry = new HistoryEntry();
                entry.title = in.readUTF();
                entry.url = in.readUTF();
                entry.kind = in.readByte();
                entries.addElement(entry);
            }
            readStrings(in, textEntries);
            readStrings(in, inputEntries);
            readStrings(in, searchEntries);
        } catch (Exception e) {
        }
    }

    private static void readStrings(DataInputStream in, Vector list) throws Exception {
        list.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            list.addElement(in.readUTF());
        }
    }

    private static void writeStrings(DataOutputStream out, Vector list) throws Exception {
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.writeUTF((String) list.elementAt(i));
        }
    }

    // Clear-private-data choice 1: the input history, in memory and in its store.
    public static void clearInputHistory() {
        inputEntries.removeAllElements();
        save();
    }

    // Deletes record store number id; it is made again empty on its next write.
    public static synchronized void clearStore(byte id) {
        closeStore(id);
        try {
            RecordStore.deleteRecordStore(NAMES[id]);
        } catch (Exception e) {
        }
    }

    // Deletes record store number id and, with create, opens it again empty. The options panel
    // (store 5) goes back to its defaults with its store.
    public static synchronized void resetStore(byte id, boolean create) {
        clearStore(id);
        if (create) {
            open(id, true);
        }
        if (id == PANEL) {
            UrlPrefixes.restoreDefaults();
        }
    }

    // Closes the open stores, so every write so far is committed; they reopen on the next use.
    public static synchronized void flush() {
        for (byte id = 0; id < stores.length; id++) {
            closeStore(id);
        }
    }

    // Writes the lists to store 1. With "clear the history on exit" (key "31") the browsing
    // history is not kept.
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(lastCheckTime);
            Vector history = DeviceInfo.clearOnExit ? new Vector() : entries;
            out.writeShort(history.size());
            for (int i = 0; i < history.size(); i++) {
                HistoryEntry entry = (HistoryEntry) history.elementAt(i);
                out.writeUTF(entry.title == null ? "" : entry.title);
                out.writeUTF(entry.url == null ? "" : entry.url);
                out.writeByte(entry.kind);
            }
            writeStrings(out, textEntries);
            writeStrings(out, inputEntries);
            writeStrings(out, searchEntries);
            write(LISTS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // Closes every open record store (at exit).
    public static void close() {
        flush();
    }

    // The input-history list shown over a TextBox (command 700 picks an entry).
    public static ChoiceList createInputList() {
        ChoiceList list = new ChoiceList(StringTable.get(436));
        for (int i = 0; i < inputEntries.size(); i++) {
            list.append((String) inputEntries.elementAt(i), null);
        }
        return list;
    }
}
