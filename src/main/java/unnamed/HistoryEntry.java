package unnamed;

/**
 * One browsing-history record.
 */
public final class HistoryEntry {
    public String title;
    public String url;
    public byte kind;
}
