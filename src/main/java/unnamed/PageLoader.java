package unnamed;

import java.util.Vector;

/**
 * The download manager. The instance built with (BrowserScreen, byte) handles the
 * "ext:lp:lp_dw_manager" page and becomes current; instances built with (BrowserScreen) run one
 * file task (save a page, save bytes, open a local file). The statics hold the save folders the
 * save forms and the file browser share: saveDirectory for downloads (file browser storage 0),
 * pageSaveDirectory for saved ".uhtml" pages (storage 1). "/" is kept as that literal so callers
 * can show the localized root label by reference comparison.
 */
public final class PageLoader extends Screen {
    /**
     * Mode of start(): save a page as a ".uhtml" file.
     */
    public static final int DOWNLOAD = 1;
    /**
     * The live download manager, null until it is created.
     */
    public static PageLoader current = null;
    public static int state = 0;
    /**
     * The downloads of this run, released at exit.
     */
    public static Vector session = null;
    public static String saveDirectory = "/";
    public static String pageSaveDirectory = "/";

    public PageLoader(BrowserScreen browser, byte kind) {
        super(browser, null);
        PageLoader.current = this;
    }

    public PageLoader(BrowserScreen browser) {
        super(browser, null);
    }

    /**
     * The manager binds the "ext:lp:lp_dw_manager" page and lists the downloads in it.
     */
    public void attach(ImageBundle page) {
        super.attach(page);
        // GAP(files): fill page with the download list
    }

    /**
     * Menu group -122 of the download manager page.
     */
    public void handleAction(byte id) {
        // GAP(files): download manager menu actions (pause, resume, delete, open the saved file)
    }

    /**
     * Takes over a non-page response (action 74) as a new download.
     */
    public void enqueue(PageRequest request) {
        // GAP(files): add the request to the download list and start it
    }

    /**
     * Rebuilds the manager page after downloads were added.
     */
    public void refreshList() {
        // GAP(files): list the downloads with their state in the manager page
    }

    /**
     * Repaints the manager page after a download changed state.
     */
    public void update() {
        // GAP(files): refresh the progress rows of the manager page
    }

    /**
     * With mode DOWNLOAD, saves page as fileName under pageSaveDirectory.
     */
    public void start(int mode, String fileName, ImageBundle page) {
        // GAP(files): write the page's records to pageSaveDirectory + fileName and report the result
    }

    /**
     * Saves data as dir + name.
     */
    public void startDownload(String dir, String name, byte[] data) {
        // GAP(files): write data to dir + name through DataSource and report the result
    }

    /**
     * Opens a local file chosen in the file browser.
     */
    public void load(String path, FileBrowser browser) {
        // GAP(files): read the ".uhtml" file at path into a new page (BrowserScreen.loadPageFromStream)
    }

    /**
     * Keeps the download records in step with a file renamed in the file browser.
     */
    public void rename(String oldPath, String newName) {
        // GAP(files): update the record whose file is oldPath
    }

    /**
     * Keeps the download records in step with a file deleted in the file browser.
     */
    public void delete(String path) {
        // GAP(files): drop or mark the record whose file is path
    }

    /**
     * Queues one download, info as parsed from the download link, into dir; throws
     * Exception("exist") when the file is already there.
     */
    public static void addDownload(String[] info, String dir) throws Exception {
        // GAP(files): create the download record and start fetching info's url into dir
    }

    /**
     * Called at exit; running tells whether the core keeps running.
     */
    public static void release(Vector session, boolean running) {
        // GAP(files): stop or persist the downloads of session
    }
}
