package unnamed;

/**
 * The resolved styles of a page (ImageBundle.styles), queried by style index and attribute id.
 * Types: 16 keyword, 1 percent, 9 pixels.
 */
public final class StyleTable {
    public int getType(int style, int attr) {
        // GAP(pages): style table is not filled
        return 0;
    }

    /** The value, or -1 when the style does not set the attribute. */
    public int getValue(int style, int attr) {
        // GAP(pages): style table is not filled
        return -1;
    }

    /** The value in pixels, percentages taken of base. */
    public int resolve(int style, int attr, int base) {
        // GAP(pages): style table is not filled
        return 0;
    }
}
