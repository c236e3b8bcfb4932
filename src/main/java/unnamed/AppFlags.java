package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persisted input preferences: the keyboard type (0 = keypad/T9, 1 = QWERTY; settings key "34")
 * and the one-time key hints. The keyboard type lives in record store 3; the hints are saved with
 * the settings (DeviceInfo.save).
 */
public final class AppFlags {
    public static boolean showKeyHint = true;
    public static boolean showNavHint = true;

    private static byte keyboardType;
    private static boolean keyboardTypeSet;

    // Reads the keyboard type back (start-up); with no record the type is still to be asked.
    public static void load() {
        keyboardType = 0;
        keyboardTypeSet = false;
        byte[] data = HistoryStore.read(HistoryStore.FLAGS);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                keyboardType = in.readByte();
                keyboardTypeSet = in.readBoolean();
            } catch (Exception e) {
            }
        }
        DeviceInfo.update();
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(keyboardType);
            out.writeBoolean(keyboardTypeSet);
            HistoryStore.write(HistoryStore.FLAGS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // True until the user has chosen a keyboard type.
    public static boolean askKeyboardType() {
        return !keyboardTypeSet;
    }

    public static void setKeyboardType(int type) {
        keyboardType = (byte) type;
        keyboardTypeSet = true;
    }

    public static byte getKeyboardType() {
        return keyboardType;
    }

    // The menu hint (how to open the menu) answers a key that does nothing on a page: neither a
    // soft key, an arrow/fire key nor a digit.
    public static boolean isHintKey(int keyCode) {
        return !KeyMapping.isSoftKey(keyCode) && !KeyMapping.isNavigationKey(keyCode) && (keyCode < '0' || keyCode > '9');
    }

    // The arrow-key hint is for QWERTY phones, whose letter keys do not move between links.
    public static boolean navHintEnabled() {
        return keyboardType == 1;
    }

    // The numbered quick popup (action 120) lists the bookmarks, so it opens only when there is one.
    public static boolean hasBookmarks() {
        return Favorites.size() > 0;
    }

    // Adds the first nine bookmarks as "1.title" ... "9.title"; an item's id is the bookmark's
    // index (group -125 opens it).
    public static void addBookmarkItems(PageBuffer menu) {
        for (int i = 0; i < Favorites.size() && i < 9; i++) {
            menu.addItem((i + 1) + "." + Favorites.getTitle(i), (byte) i, null);
        }
    }
}
