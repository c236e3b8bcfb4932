package unnamed;

/**
 * CSS keyword values.
 */
public final class Metrics {
    private Metrics() {
    }

    /**
     * The length a keyword value stands for. Lengths are kept in pixels (StyleTable turns thin,
     * medium and thick into 1, 3 and 5), so the keywords left in a length are auto (a margin of
     * 1 means centred, which LayoutBox handles itself) and others with no length: all are 0.
     */
    public static int keywordValue(int keyword) {
        switch (keyword) {
            case StyleTable.AUTO:
            default:
                return 0;
        }
    }
}
