package unnamed;

/**
 * Key classes used by the key handlers.
 */
public class KeyMapping {
    /**
     * Whether the user key mapping has an entry for keyCode.
     */
    public static boolean isMapped(int keyCode) {
        // GAP(windows): the user key-mapping table
        return false;
    }

    /**
     * Arrow and fire keys, raw or already mapped.
     */
    public static boolean isNavigationKey(int keyCode) {
        switch (KeyRemapper.remap(keyCode)) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                return true;
            default:
                return false;
        }
    }

    public static boolean isSoftKey(int keyCode) {
        return keyCode == -6 || keyCode == -7;
    }
}
