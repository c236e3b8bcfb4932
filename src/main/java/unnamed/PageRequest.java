package unnamed;

/**
 * A request handed to the download manager (PageLoader.enqueue) when a page does not take it.
 */
public final class PageRequest {
    // Download side, read and kept up to date by PageLoader.
    /** Running, finished, failed (status). */
    public static final int RUNNING = 0;
    public static final int DONE = 1;
    public static final int FAILED = 2;

    /** The resource to fetch and the page that linked it (sent as Referer), if any. */
    public String url;
    public String referrer;
    /** The file name; PageLoader.enqueue saves it under PageLoader.saveDirectory. */
    public String name;
    /** The full path of the file written, "/c/dir/name". */
    public String path;
    /** Bytes expected (-1 when the server did not say) and bytes written so far. */
    public long total = -1L;
    public long received;
    public int status = RUNNING;
    /** Set to stop the fetch between blocks. */
    public boolean stopped;
}
