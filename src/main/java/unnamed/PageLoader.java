package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The download manager. The instance built with (BrowserScreen, byte) handles the
 * "ext:lp:lp_dw_manager" page and becomes current; instances built with (BrowserScreen) run one
 * file task (save a page, save bytes, open a local file, fetch one download). The statics hold the
 * save folders the save forms and the file browser share: saveDirectory for downloads (file
 * browser storage 0), pageSaveDirectory for saved ".uhtml" pages (storage 1). The save forms show
 * "/" as the localized root label; a file saved there goes to the first device root.
 */
public final class PageLoader extends Screen implements Runnable {
    /**
     * Mode of start(): save a page as a ".uhtml" file.
     */
    public static final int DOWNLOAD = 1;
    /**
     * The live download manager, null until it is created.
     */
    public static PageLoader current = null;
    /**
     * 1 once downloads were queued; update() then rebuilds the manager list.
     */
    public static int state = 0;
    /**
     * The downloads of this run (PageRequest), released at exit.
     */
    public static Vector session = null;
    public static String saveDirectory = "/";
    public static String pageSaveDirectory = "/";

    // Menu group -122: items of the manager page.
    private static final byte OPEN = 1;
    private static final byte RETRY = 2;
    private static final byte REMOVE = 3;
    private static final byte CLEAR = 4;
    private static final byte ADDRESS = 5;

    /**
     * The manager page (manager instance) or the download this task fetches (task instance).
     */
    private ImageBundle page;
    private PageRequest request;

    public PageLoader(BrowserScreen browser, byte kind) {
        super(browser, null);
        PageLoader.current = this;
        if (PageLoader.session == null) {
            PageLoader.session = new Vector();
        }
    }

    public PageLoader(BrowserScreen browser) {
        super(browser, null);
    }

    /**
     * The manager binds the "ext:lp:lp_dw_manager" page and lists the downloads in it.
     */
    public void attach(ImageBundle page) {
        super.attach(page);
        this.page = page;
        this.menu = new PageBuffer(10, -122, this.browser);
        this.menu.addItem(StringTable.get(607), OPEN, null);
        this.menu.addItem(StringTable.get(124), RETRY, null);
        this.menu.addItem(StringTable.get(608), REMOVE, null);
        this.menu.addItem(StringTable.get(85), CLEAR, null);
        this.menu.addItem(StringTable.get(687), ADDRESS, null);
        this.refreshList();
    }

    /**
     * Menu group -122 of the download manager page: open, fetch again, remove the focused
     * download, clear the finished ones, or type the address of a new download (action 106).
     */
    public void handleAction(byte id) {
        PageRequest selected = this.getSelected();
        switch (id) {
            case OPEN:
                if (selected == null || selected.status != PageRequest.DONE) {
                    return;
                }
                new PageLoader(this.browser).load(selected.path, null);
                return;
            case RETRY:
                if (selected == null || selected.status != PageRequest.FAILED) {
                    return;
                }
                PageLoader.fetch(this.browser, selected);
                this.update();
                return;
            case REMOVE:
                if (selected == null) {
                    return;
                }
                // A running fetch stops and drops its partial file.
                selected.stopped = true;
                PageLoader.session.removeElement(selected);
                this.refreshList();
                return;
            case CLEAR:
                for (int i = PageLoader.session.size() - 1; i >= 0; i--) {
                    if (((PageRequest) PageLoader.session.elementAt(i)).status != PageRequest.RUNNING) {
                        PageLoader.session.removeElementAt(i);
                    }
                }
                this.refreshList();
                return;
            case ADDRESS:
                this.browser.handleAction((byte) 106, (byte) -1, null);
                return;
            default:
                return;
        }
    }

    /**
     * FIRE opens the manager's menu (menu group -122); its item actions work on the focused row.
     */
    public void handleKeyEvent(int keyCode, int[] flags) {
        if ((keyCode == 8 || keyCode == -2035) && this.browser.getCurrentWindow() != null) {
            this.browser.getCurrentWindow().showMenu(this, -1, -1, this.menu);
        }
    }

    /**
     * Takes over a non-page response (action 74) as a new download into saveDirectory.
     */
    public void enqueue(PageRequest request) {
        if (StringUtil.isEmpty(request.name)) {
            request.name = DataSource.extractName(request.url);
        }
        // No form asked for the name, so a name already taken gets a number: "a(1).mp3".
        String dir = PageLoader.folder(PageLoader.saveDirectory);
        String name = request.name;
        int dot = name.lastIndexOf('.');
        for (int n = 1; PageLoader.isTaken(dir + request.name); n++) {
            request.name = dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot) : name + "(" + n + ")";
        }
        request.path = dir + request.name;
        PageLoader.session.addElement(request);
        PageLoader.fetch(this.browser, request);
        this.refreshList();
        this.browser.showNotice(StringTable.get(642));
    }

    /**
     * Rebuilds the manager page: one row per download with its name and progress.
     */
    public void refreshList() {
        ImageBundle list = this.page;
        if (list == null) {
            return;
        }
        try {
            list.setUrl("ext:lp:lp_dw_manager");
            list.setFlag(9);
            list.reset();
            list.items.removeAllElements();
            list.openBody();
            list.setTitle(StringTable.get(379));
            if (PageLoader.session.size() == 0) {
                list.addText(StringTable.get(98));
            }
            int width = BrowserScreen.contentWidth - (list.borderWidth << 1);
            int rowHeight = TapDetector.fontHeight(BrowserScreen.uiFont) + 4;
            for (int i = 0; i < PageLoader.session.size(); i++) {
                PageRequest request = (PageRequest) PageLoader.session.elementAt(i);
                // Rows are file rows {label, request, {file, plain}}; update() rewrites the label.
                BrowserWindow.buildOp(list, 57, width, rowHeight, new Object[]{PageLoader.label(request), request, new byte[]{0, 0}});
            }
            list.endList();
            list.complete();
            list.finish(true, -1);
        }
        catch (Exception e) {
        }
        PageLoader.state = 0;
        this.browser.refresh();
    }

    /**
     * Rewrites the progress of the listed rows and repaints; a changed list is rebuilt.
     */
    public void update() {
        ImageBundle list = this.page;
        if (list == null) {
            return;
        }
        if (PageLoader.state == 1 || list.items.size() != PageLoader.session.size()) {
            this.refreshList();
            return;
        }
        for (int i = 0; i < list.items.size(); i++) {
            Object[] record = (Object[]) list.items.elementAt(i);
            record[0] = PageLoader.label((PageRequest) record[1]);
        }
        this.browser.refresh();
    }

    /**
     * With mode DOWNLOAD, saves page as fileName under pageSaveDirectory: its records
     * (ImageBundle.write) are saved as the file's bytes.
     */
    public void start(int mode, String fileName, ImageBundle page) {
        if (mode != DOWNLOAD) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            page.write(new DataOutputStream(bytes));
        }
        catch (Exception e) {
            this.browser.showSaveError();
            return;
        }
        this.startDownload(PageLoader.pageSaveDirectory, fileName, bytes.toByteArray());
    }

    /**
     * Saves data as dir + name.
     */
    public void startDownload(String dir, String name, byte[] data) {
        if (StringUtil.isEmpty(name)) {
            this.browser.showNotice(StringTable.get(630));
            return;
        }
        DataSource file = null;
        OutputStream out = null;
        try {
            file = DataSource.open(PageLoader.folder(dir) + name, 3);
            if (file.exists()) {
                this.browser.showNotice(StringTable.get(636));
                return;
            }
            file.create();
            out = file.openOutput();
            out.write(data);
            out.close();
            out = null;
            this.browser.closeDownloadPage();
            this.browser.showDoneNotice();
        }
        catch (Exception e) {
            ByteReader.close(out);
            out = null;
            PageLoader.drop(file);
            this.browser.showSaveError();
        }
        finally {
            ByteReader.close(out);
            ByteReader.close(file);
        }
    }

    /**
     * Opens a file chosen in the file browser (or the manager): a saved ".uhtml" page from its
     * records in the active window; any other file is handed to the phone as a "file://" address.
     */
    public void load(String path, FileBrowser browser) {
        if (browser != null) {
            browser.rememberPath();
            this.browser.closeDownloadPage();
        }
        if (!path.endsWith(".uhtml")) {
            this.browser.openExternalLink("file://" + path);
            return;
        }
        ImageBundle saved = ImageBundle.create();
        this.browser.loadPageFromStream(path, saved, this.browser.getActiveWindow());
    }

    /**
     * Keeps the download records in step with a file renamed in the file browser.
     */
    public void rename(String oldPath, String newName) {
        for (int i = 0; i < PageLoader.session.size(); i++) {
            PageRequest request = (PageRequest) PageLoader.session.elementAt(i);
            if (oldPath.equals(request.path)) {
                request.name = newName;
                request.path = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newName;
            }
        }
        this.update();
    }

    /**
     * Keeps the download records in step with a file deleted in the file browser.
     */
    public void delete(String path) {
        for (int i = PageLoader.session.size() - 1; i >= 0; i--) {
            PageRequest request = (PageRequest) PageLoader.session.elementAt(i);
            if (path.equals(request.path)) {
                request.stopped = true;
                PageLoader.session.removeElementAt(i);
            }
        }
        this.refreshList();
    }

    /**
     * Queues one download, info as parsed from the download link ({url, referrer, 2, name, 4,
     * mime type, size}), into dir; throws Exception("exist") when the file is already there or
     * queued.
     */
    public static void addDownload(String[] info, String dir) throws Exception {
        PageRequest request = new PageRequest();
        request.url = info[0];
        request.referrer = info[1];
        request.name = StringUtil.isNotEmpty(info[3]) ? info[3] : DataSource.extractName(info[0]);
        request.path = PageLoader.folder(dir) + request.name;
        request.total = info.length > 6 ? StringUtil.parseInt(info[6], -1) : -1;
        if (PageLoader.isTaken(request.path)) {
            throw new Exception("exist");
        }
        PageLoader.session.addElement(request);
        PageLoader.state = 1;
        PageLoader.fetch(PageLoader.current.browser, request);
    }

    /**
     * Called at exit; running tells whether the core keeps running. Every fetch still running
     * stops and drops its partial file; when the core stops too, the list is emptied.
     */
    public static void release(Vector session, boolean running) {
        if (session == null) {
            return;
        }
        for (int i = 0; i < session.size(); i++) {
            ((PageRequest) session.elementAt(i)).stopped = true;
        }
        if (!running) {
            session.removeAllElements();
        }
    }

    /**
     * The fetch of one download on its own thread: HTTP GET (following redirects) into the file,
     * progress reported to the manager every block.
     */
    public void run() {
        PageRequest request = this.request;
        HttpConnection connection = null;
        InputStream in = null;
        DataSource file = null;
        OutputStream out = null;
        request.status = PageRequest.RUNNING;
        request.received = 0L;
        try {
            String url = request.url;
            for (int redirects = 0; ; redirects++) {
                connection = (HttpConnection) Connector.open(url, Connector.READ);
                if (StringUtil.isNotEmpty(request.referrer)) {
                    connection.setRequestProperty("Referer", request.referrer);
                }
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && redirects < 5 && connection.getHeaderField("Location") != null) {
                    url = Url.convert(url, connection.getHeaderField("Location"));
                    connection.close();
                    continue;
                }
                if (code != HttpConnection.HTTP_OK) {
                    throw new Exception(String.valueOf(code));
                }
                break;
            }
            if (connection.getLength() >= 0L) {
                request.total = connection.getLength();
            }
            in = connection.openInputStream();
            file = DataSource.open(request.path, 3);
            if (!file.exists()) {
                file.create();
            }
            out = file.openOutput();
            byte[] buffer = new byte[10240];
            int read;
            while (!request.stopped && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                request.received += read;
                PageLoader.report();
            }
            out.close();
            out = null;
            if (request.stopped) {
                throw new Exception("stopped");
            }
            request.status = PageRequest.DONE;
        }
        catch (Throwable e) {
            ByteReader.close(out);
            out = null;
            PageLoader.drop(file);
            request.status = PageRequest.FAILED;
        }
        finally {
            ByteReader.close(in);
            ByteReader.close(out);
            ByteReader.close(file);
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {
            }
            PageLoader.report();
        }
    }

    /**
     * Starts the fetch of request on a task instance.
     */
    private static void fetch(BrowserScreen browser, PageRequest request) {
        request.stopped = false;
        request.status = PageRequest.RUNNING;
        PageLoader task = new PageLoader(browser);
        task.request = request;
        new Thread(task).start();
    }

    /**
     * True when path is a file already there or the file of a listed download.
     */
    private static boolean isTaken(String path) {
        for (int i = 0; i < PageLoader.session.size(); i++) {
            if (path.equals(((PageRequest) PageLoader.session.elementAt(i)).path)) {
                return true;
            }
        }
        DataSource file = DataSource.open(path, 3);
        try {
            return file.exists();
        }
        finally {
            ByteReader.close(file);
        }
    }

    private static void report() {
        if (PageLoader.current != null) {
            PageLoader.current.update();
        }
    }

    /**
     * Row text: the name and the bytes so far of the total, or the outcome.
     */
    private static String label(PageRequest request) {
        StringBuffer text = new StringBuffer(request.name).append("  ");
        if (request.status == PageRequest.DONE) {
            text.append(StringTable.get(94));
        }
        else if (request.status == PageRequest.FAILED) {
            text.append(StringTable.get(96));
        }
        else {
            text.append(TapDetector.formatSize(request.received));
            if (request.total >= 0L) {
                text.append('/').append(TapDetector.formatSize(request.total));
            }
        }
        return text.toString();
    }

    /**
     * The download of the focused manager row, or null.
     */
    private PageRequest getSelected() {
        ImageBundle list = this.page;
        if (list == null || list.focusBox == null || list.focusIndex < 0 || list.focusIndex >= list.focusBox.childCount) {
            return null;
        }
        byte[] data = ImageBundle.getChildBytes(list.focusBox, list.focusIndex);
        if (data == null || data[0] != 57) {
            return null;
        }
        Object[] record = (Object[]) list.items.elementAt(LayoutBox.readShort(data, BrowserWindow.indexPattern, 0));
        return (PageRequest) record[1];
    }

    /**
     * A save folder as a path ending in "/": the root "/" stands for the first device root.
     */
    private static String folder(String dir) {
        if (dir == null || "/".equals(dir)) {
            String[] roots = DataSource.open(null, -1).listRoots();
            dir = roots.length > 0 ? "/" + roots[0] : "/";
        }
        return dir.endsWith("/") ? dir : dir + "/";
    }

    /**
     * Deletes a partly written file.
     */
    private static void drop(DataSource file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        catch (Exception e) {
        }
    }
}
