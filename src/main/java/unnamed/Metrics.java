package unnamed;

/**
 * CSS keyword values.
 */
public final class Metrics {
    private Metrics() {
    }

    /** The length a keyword value stands for (a margin of 1 means centred). */
    public static int keywordValue(int keyword) {
        // GAP(pages): keyword table (thin/medium/thick, auto, ...) is not defined
        return 0;
    }
}
