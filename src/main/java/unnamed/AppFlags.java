package unnamed;

/**
 * Persisted input preferences: the keyboard type (0 = keypad/T9, 1 = QWERTY; settings key "34")
 * and the one-time key hints.
 */
public final class AppFlags {
    public static boolean showKeyHint = true;
    public static boolean showNavHint = true;

    private static byte keyboardType;
    private static boolean keyboardTypeSet;

    // GAP(storage): the flags record is not read from the record store yet; defaults stay.
    public static void load() {
    }

    // GAP(storage): the flags record is not written to the record store yet.
    public static void save() {
    }

    // True until the user has chosen a keyboard type.
    public static boolean askKeyboardType() {
        return !keyboardTypeSet;
    }

    public static void setKeyboardType(int type) {
        keyboardType = (byte) type;
        keyboardTypeSet = true;
    }

    public static byte getMode() {
        return keyboardType;
    }

    // GAP(storage): which key triggers the one-time key hint is unknown; no key does.
    public static boolean isHintKey(int keyCode) {
        return false;
    }

    // GAP(storage): the condition for the navigation-key hint is unknown; it is never shown.
    public static boolean navHintEnabled() {
        return false;
    }

    // GAP(storage): the numbered quick popup is not available yet.
    public static boolean isEnabled() {
        return false;
    }

    // GAP(storage): the numbered quick-popup items are not added yet.
    public static void register(PageBuffer menu) {
    }
}
