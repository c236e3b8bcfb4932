package unnamed;

import java.util.Vector;

/**
 * A page fetch: built by BrowserScreen.startLoad (and startPageLoad for a reload) from the request
 * array, registered with its window and started. Type 7 is the background load of the start-up.
 */
public final class LoadTask implements Runnable {
    /** Number of pending fetches; zeroed when the user clears the browsing data. */
    public static int pendingCount = 0;
    /** Failed requests to the download service; from 2 on the service is skipped. */
    public static int failureCount = 0;
    /** Redirect notes ("from \n url \n to") collected when a cached page is shown. */
    public static Vector redirectLog = new Vector();

    /** POST body of the request (args[3]). */
    public String body;
    /** Target mode of the request (target[2][0]). */
    public byte mode;
    /** Files to upload with the request, when it has any. */
    public UploadData upload;
    /** Task type (args[9][2]); 7 = the start-up background load. */
    public int type;
    /** The page the response is loaded into. */
    public ImageBundle page;

    /**
     * The arguments are the request as startLoad unpacks it: screen, window, target page, url,
     * task type, form names and values, upload field names and file paths, {charset, content
     * type, method}, fetch flags, referrer page and the cache flag (args[9][1]).
     */
    public LoadTask(BrowserScreen screen, BrowserWindow window, ImageBundle page, String url, int type, String[] names, String[] values, String[] uploadFields, String[] uploadFiles, String[] options, int flags, ImageBundle referrer, int cacheFlag) {
        this.page = page;
        this.type = type;
        // GAP(loading): the request (url, form data, uploads, options, flags, referrer) is not kept for the fetch
    }

    public LoadTask(BrowserScreen screen) {
        // GAP(loading): the screen is not kept for the background load
    }

    /** True when the task becomes the window's current load; otherwise it waits as pendingTask. */
    public boolean isReady() {
        // GAP(loading): every task is treated as the window's current load
        return true;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        // GAP(loading): the HTTP fetch (Connector/HttpConnection), PageParser on the response and showing the page
    }

    /** Signals 1 and 2 are sent when a cached copy of the task's page is shown instead. */
    public void signal(int code) {
        // GAP(loading): signals to a running fetch
    }

    /** False once the task is cancelled; upload copies stop between chunks. */
    public boolean isActive() {
        // GAP(loading): cancellation of a running fetch
        return true;
    }

    /** Progress text of the running task. */
    public void setStatus(String text) {
        // GAP(loading): progress text shown for the fetch
    }

    /** Drops the fetch state (low memory, clearing browsing data). */
    public static void reset() {
        // GAP(loading): fetch state to drop
    }

    /** Records a host for the next requests (kind 0: shown from cache, 1: ext:as/ext:es host). */
    public static void record(Object host, int kind) {
        // GAP(loading): host records for the fetch
    }
}
