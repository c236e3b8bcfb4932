package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The bookmarks, {title, url} in the order they were added, kept in record store 2.
 */
public final class Favorites {
    // Longest text of one "favoData" block of the upload.
    private static final int BLOCK_SIZE = 1000;
    private static Vector items;
    // The start page's tab page last opened by name (setSelected).
    private static ImageBundle selected;

    private static Vector items() {
        if (items == null) {
            load();
        }
        return items;
    }

    // Reads the bookmarks back from their record store.
    public static void load() {
        items = new Vector();
        byte[] data = HistoryStore.read(HistoryStore.BOOKMARKS);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readShort(); n > 0; n--) {
                items.addElement(new String[]{in.readUTF(), in.readUTF()});
            }
        } catch (Exception e) {
        }
    }

    public static void save() {
        try {
            Vector list = items();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(list.size());
            for (int i = 0; i < list.size(); i++) {
                String[] item = (String[]) list.elementAt(i);
                out.writeUTF(item[0]);
                out.writeUTF(item[1]);
            }
            HistoryStore.write(HistoryStore.BOOKMARKS, bytes.toByteArray());
        } catch (Exception e) {
        }
        if (selected != null && selected.controller instanceof RefreshTask) {
            ((RefreshTask) selected.controller).refresh();
        }
    }

    public static int size() {
        return items().size();
    }

    public static String getTitle(int index) {
        return ((String[]) items().elementAt(index))[0];
    }

    public static String getUrl(int index) {
        return ((String[]) items().elementAt(index))[1];
    }

    // Index of the bookmark with this address, or -1.
    public static int indexOf(String url) {
        Vector list = items();
        for (int i = 0; i < list.size(); i++) {
            if (((String[]) list.elementAt(i))[1].equals(url)) {
                return i;
            }
        }
        return -1;
    }

    // Adds a bookmark (an empty title takes the address) and saves; a known address gets the new
    // title instead of a second entry. False when the address is empty.
    public static boolean add(String title, String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        if (StringUtil.isEmpty(title)) {
            title = url;
        }
        int index = indexOf(url);
        if (index >= 0) {
            ((String[]) items().elementAt(index))[0] = title;
        } else {
            items().addElement(new String[]{title, url});
        }
        save();
        return true;
    }

    // Gives bookmark index a new title (an empty one is refused) and saves.
    public static boolean rename(int index, String title) {
        if (index < 0 || index >= size() || StringUtil.isEmpty(title)) {
            return false;
        }
        ((String[]) items().elementAt(index))[0] = title;
        save();
        return true;
    }

    public static void remove(int index) {
        if (index >= 0 && index < size()) {
            items().removeElementAt(index);
            save();
        }
    }

    // Loads bookmark index in the current window.
    public static void open(int index) {
        if (index >= 0 && index < size()) {
            BrowserScreen.getInstance().openUrl(getUrl(index));
        }
    }

    // The bookmarks for the "u:bsu" upload: "title<TAB>url" lines in blocks of at most
    // BLOCK_SIZE characters; at least one (possibly empty) block.
    public static String[] exportData() {
        Vector blocks = new Vector();
        StringBuffer block = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            String line = getTitle(i) + "\t" + getUrl(i) + "\n";
            if (block.length() > 0 && block.length() + line.length() > BLOCK_SIZE) {
                blocks.addElement(block.toString());
                block = new StringBuffer();
            }
            block.append(line);
        }
        blocks.addElement(block.toString());
        String[] data = new String[blocks.size()];
        blocks.copyInto(data);
        return data;
    }

    // Remembers the start page's tab page that was opened (findLinkPage); when it is the bookmarks
    // tab, it is redrawn after each change of the bookmarks.
    public static void setSelected(ImageBundle page) {
        selected = page;
    }
}
