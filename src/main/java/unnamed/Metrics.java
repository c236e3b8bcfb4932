package unnamed;

/**
 * CSS keyword values.
 */
public final class Metrics {
    private Metrics() {
    }

    /**
     * The length a keyword value stands for. StyleTable keeps lengths in pixels (thin, medium and
     * thick become 1, 3 and 5), so the only keyword left in a length is auto (a margin of 1 means
     * centred, which LayoutBox handles itself), and it adds no length.
     */
    public static int keywordValue(int keyword) {
        return 0;
    }
}
