package unnamed;

/**
 * Layout values shared by all pages; cleared when the screen size changes.
 */
public final class LayoutCache {
    public static int cachedHeight;

    private LayoutCache() {
    }
}
