package unnamed;

/**
 * The bookmarks.
 */
public final class Favorites {
    // GAP(storage): bookmarks are not stored yet; the export is one empty data block.
    public static String[] exportData() {
        return new String[]{""};
    }

    // GAP(storage): the selected bookmark folder page is not remembered yet.
    public static void setSelected(ImageBundle page) {
    }
}
