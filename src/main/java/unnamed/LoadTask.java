package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A page fetch: built by BrowserScreen.startLoad (and startPageLoad for a reload) from the request
 * array, registered with its window and started. Type 7 is the background load of the start-up.
 *
 * The fetch runs on its own thread through javax.microedition.io.Connector (HttpConnection):
 * GET, or POST with an urlencoded or multipart body; it follows redirects, sends and keeps
 * cookies (CacheManager), and hands an HTML answer to PageParser, which builds the target page;
 * the window then shows it. Requests to the gateway service (an empty url with command fields,
 * "t:..." and "http://command/command=..." addresses) go to the base URL of the MIDlet property
 * "gateway": the fields as a form, an address as base?url=ADDRESS&ver=VERSION.
 */
public final class LoadTask implements Runnable {
    /** Number of pending fetches; zeroed when the user clears the browsing data. */
    public static int pendingCount = 0;
    /** Failed requests to the download service; from 2 on the service is skipped. */
    public static int failureCount = 0;
    /** Redirect notes ("from \n url \n to") collected when a cached page is shown. */
    public static Vector redirectLog = new Vector();

    /** The gateway base URL (MIDlet property "gateway"); read at the first gateway request. */
    private static String gateway;
    /** Hosts routed by ext:as/ext:es links: host -> Integer fetch flag (see record). */
    private static Hashtable hosts = new Hashtable();
    // The recorded hosts, least recent first.
    private static Vector hostOrder = new Vector();
    // The host of the ext:as/ext:es link being followed.
    private static String routing;

    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_IMAGE = 262144;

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

    private BrowserScreen screen;
    private BrowserWindow window;
    private String url;
    private String[] names;
    private String[] values;
    private String[] uploadFields;
    private String[] uploadFiles;
    // {charset, content type, method}
    private String[] options;
    private ImageBundle referrer;
    private int cacheFlag;

    private boolean cancelled;
    // Signal 1: a cached copy of the page is shown, so the answer is not shown again.
    private boolean keepShown;
    private boolean started;
    private HttpConnection connection;
    private String status = "";

    /**
     * The arguments are the request as startLoad unpacks it: screen, window, target page, url,
     * task type, form names and values, upload field names and file paths, {charset, content
     * type, method}, fetch flags, referrer page and the cache flag (args[9][1]).
     */
    public LoadTask(BrowserScreen screen, BrowserWindow window, ImageBundle page, String url, int type, String[] names, String[] values, String[] uploadFields, String[] uploadFiles, String[] options, int flags, ImageBundle referrer, int cacheFlag) {
        this.page = page;
        this.type = type;
        this.screen = screen;
        this.window = window;
        this.url = url;
        this.names = names;
        this.values = values;
        this.uploadFields = uploadFields;
        this.uploadFiles = uploadFiles;
        this.options = options;
        this.referrer = referrer;
        this.cacheFlag = cacheFlag;
    }

    public LoadTask(BrowserScreen screen) {
        this.screen = screen;
    }

    /**
     * True when the task becomes the window's current load; otherwise it waits as pendingTask.
     * A request of the download service (type 1) runs beside the window's current load.
     */
    public boolean isReady() {
        return this.type != 1 || this.window == null || this.window.loadTask == null;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        if (this.type == 7) {
            this.startUp();
            return;
        }
        pendingCount++;
        this.started = true;
        try {
            this.fetch();
        } catch (Throwable e) {
            if (this.isActive()) {
                this.showError(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } finally {
            this.closeConnection();
            if (pendingCount > 0) {
                pendingCount--;
            }
            if (this.window != null) {
                if (this.window.loadTask == this) {
                    this.window.loadTask = null;
                }
                if (this.window.pendingTask == this) {
                    this.window.pendingTask = null;
                }
            }
            this.refresh();
        }
    }

    /** Signal 1: a cached copy of the page is shown instead; 2: the transfer stops. */
    public void signal(int code) {
        if (code == 1) {
            this.keepShown = true;
        } else if (code == 2) {
            this.cancelled = true;
            this.closeConnection();
        }
    }

    /** False once the task is cancelled; upload copies stop between chunks. */
    public boolean isActive() {
        if (this.cancelled) {
            return false;
        }
        // A window that dropped or replaced its current load has cancelled this one.
        return !this.started || this.window == null || this.window.loadTask == this || this.window.pendingTask == this || this.window.loadTask == null && this.type == 1;
    }

    /** Progress text of the running task. */
    public void setStatus(String text) {
        this.status = text;
        if (this.window != null && this.window.loadTask == this) {
            this.window.requestRepaintIfTop();
        }
    }

    public String getStatus() {
        return this.status;
    }

    /** Drops the fetch state (low memory, clearing browsing data). */
    public static void reset() {
        synchronized (hosts) {
            hosts.clear();
            hostOrder.removeAllElements();
            routing = null;
        }
        redirectLog.removeAllElements();
        failureCount = 0;
    }

    /**
     * Records a host for the next requests (kind 0: shown from cache, 1: ext:as/ext:es host).
     * The host an ext:as/ext:es link names keeps the fetch flag of the load that follows it
     * (routeFlags); the table holds the 20 hosts recorded last, a page shown again from the
     * cache keeping its host in it.
     */
    public static void record(Object host, int kind) {
        if (host == null || "".equals(host)) {
            return;
        }
        synchronized (hosts) {
            // A page shown from the cache instead ends the routing without a load.
            routing = kind == 1 ? (String) host : null;
            if (hostOrder.removeElement(host) || kind == 1) {
                hostOrder.addElement(host);
            }
            while (hostOrder.size() > 20) {
                hosts.remove(hostOrder.elementAt(0));
                hostOrder.removeElementAt(0);
            }
        }
    }

    /** The fetch flag of a load of url: the flag its host was routed with, else flags. */
    public static int routeFlags(int flags, String url) {
        synchronized (hosts) {
            if (routing != null) {
                // The load right after an ext:as/ext:es link: its flag goes with the host.
                hosts.put(routing, new Integer(flags));
                routing = null;
                return flags;
            }
            Integer routed = url == null ? null : (Integer) hosts.get(new Url(url).host);
            return routed == null ? flags : routed.intValue();
        }
    }

    // ---- the start-up task ----

    // The automatic update check (once its interval has passed) and the default page.
    private void startUp() {
        BrowserScreen browser = this.screen != null ? this.screen : BrowserScreen.getInstance();
        if (browser == null) {
            return;
        }
        browser.checkForUpdate(1);
        if (StringUtil.isNotEmpty(UrlPrefixes.defaultUrl)) {
            browser.openUrl(UrlPrefixes.defaultUrl);
        }
    }

    // ---- the gateway ----

    /** The gateway base URL, or null when the MIDlet has no "gateway" property. */
    public static String getGateway() {
        if (gateway == null) {
            try {
                BrowserScreen browser = BrowserScreen.getInstance();
                if (browser != null && browser.webClient != null) {
                    gateway = browser.webClient.getAppProperty("gateway");
                }
            } catch (Throwable e) {
            }
        }
        return gateway;
    }

    /** True for a request the gateway answers. */
    public static boolean isGatewayUrl(String url) {
        return url == null || url.length() == 0 || url.startsWith("t:") || url.startsWith("http://command/");
    }

    /** The address a request goes to: the url itself, or its gateway request. */
    public static String gatewayUrl(String url) throws IOException {
        if (!isGatewayUrl(url)) {
            return url;
        }
        String base = getGateway();
        if (StringUtil.isEmpty(base)) {
            throw new IOException("No gateway (MIDlet property \"gateway\") for " + url);
        }
        if (url == null || url.length() == 0) {
            return base;
        }
        return base + (base.indexOf('?') == -1 ? '?' : '&') + "url=" + ArgumentBuilder.encode(url) + "&ver=" + ArgumentBuilder.encode(BrowserScreen.buildVersion);
    }

    // ---- the fetch ----

    private void fetch() throws IOException {
        Object[] request = this.page.requestInfo;
        if (StringUtil.isEmpty(this.url) && this.names == null && request != null && request[5] != null) {
            // A reload of a command's answer sends the command again.
            this.names = (String[]) request[5];
            this.values = (String[]) request[6];
            this.options = new String[]{(String) request[10], ((int[]) request[9])[3] == 0 ? "application/x-www-form-urlencoded" : "", (String) request[2]};
        }
        String charset = this.options != null && StringUtil.isNotEmpty(this.options[0]) ? this.options[0] : "UTF-8";
        String contentType = this.options != null && this.options[1] != null ? this.options[1] : "";
        String method = this.options != null && this.options[2] != null ? this.options[2] : "GET";
        String current = this.url == null ? "" : this.url;
        String original = current;
        if (!post(method) && this.names != null && this.names.length > 0 && !isGatewayUrl(current)) {
            // A GET form's fields are part of the address the page is known by.
            original = appendQuery(current, this.formBody(charset));
            current = original;
        }
        boolean post = post(method);
        String address = gatewayUrl(current);
        if (!post && this.names != null && this.names.length > 0 && isGatewayUrl(current)) {
            address = appendQuery(address, this.formBody(charset));
        }
        int hash = address.indexOf('#');
        if (hash != -1) {
            address = address.substring(0, hash);
        }
        HttpConnection c = null;
        int code = 0;
        int hops = 0;
        for (int hop = 0; ; hop++) {
            this.setStatus(address);
            c = (HttpConnection) Connector.open(address, post ? Connector.READ_WRITE : Connector.READ, true);
            this.connection = c;
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            c.setRequestProperty("User-Agent", BrowserScreen.appName + "/" + BrowserScreen.appVersion + " (" + BrowserScreen.profileString + ")");
            c.setRequestProperty("Accept", "text/html, text/plain, image/png, image/gif, image/jpeg, */*");
            String cookie = CacheManager.getCookie(address);
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (this.cacheFlag == 2) {
                // A request that skips the browser's cache skips the caches on the way too.
                c.setRequestProperty("Cache-Control", "no-cache");
            }
            if (this.referrer != null && this.referrer.url != null && this.referrer.url.startsWith("http")) {
                c.setRequestProperty("Referer", this.referrer.url);
            }
            if (post) {
                this.writeBody(c, charset, contentType);
            }
            code = c.getResponseCode();
            this.keepCookies(c, address);
            if (!this.isActive()) {
                return;
            }
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && hop < MAX_REDIRECTS) {
                address = Url.convert(address, location.trim());
                if (code != 307 && code != 308) {
                    post = false;
                }
                c.close();
                this.connection = null;
                hops++;
                continue;
            }
            break;
        }
        String finalUrl = hops == 0 ? original : address;
        if (!finalUrl.equals(original)) {
            this.page.redirect = new String[]{finalUrl, original};
        }
        if (code == HttpConnection.HTTP_NO_CONTENT) {
            // Nothing to show (an automatic update check with no news).
            return;
        }
        String type = c.getType() == null ? "" : c.getType().toLowerCase();
        long length = c.getLength();
        if (code < 400 && !isPageType(type)) {
            if (type.startsWith("image/")) {
                byte[] data = this.readAll(c.openInputStream(), length);
                if (this.isActive() && this.screen != null) {
                    this.screen.showImage(this.window, data, finalUrl);
                }
            } else {
                this.handOver(c, finalUrl, type, length);
            }
            return;
        }
        if (code >= 400) {
            String reason = code + " " + c.getResponseMessage();
            this.closeConnection();
            this.showError(reason);
            return;
        }
        byte[] data = this.readAll(c.openInputStream(), length);
        this.closeConnection();
        if (!this.isActive()) {
            return;
        }
        String pageCharset = charsetOf(type);
        // The answer to a command (an empty url) has no address of its own, so no later request
        // finds it in the window's cache.
        this.page.setUrl(finalUrl.length() == 0 ? null : finalUrl);
        this.page.baseUrl = isGatewayUrl(finalUrl) ? (finalUrl.startsWith("t:ppff|") ? finalUrl.substring(7) : getGateway()) : finalUrl;
        this.build(data, pageCharset, type.startsWith("text/plain"));
    }

    // Parses the answer into the target page and shows it.
    private void build(byte[] data, String charset, boolean plain) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        StreamReader reader = new StreamReader(stream);
        if (charset != null) {
            reader.setCharset(charset);
        }
        reader.setPlain(plain);
        PageParser parser = new PageParser(this.screen, this.window, this.page, new DataInputStream(stream), reader);
        parser.setLoader(this);
        this.page.clear();
        parser.readHeader();
        parser.parse();
        parser.close();
        if (this.isActive()) {
            this.show(true);
        }
    }

    // Puts the finished page in its window, scrolls to its #fragment and records it in the history.
    private void show(boolean record) {
        if (this.window == null || this.keepShown) {
            return;
        }
        ImageBundle target = this.page;
        if (this.window.history.contains(target)) {
            this.window.setCurrentPage(target);
        } else {
            this.window.attachPage(target);
        }
        if (this.screen != null) {
            this.window.resetFocus();
            this.window.updateTitle();
            if (this.url != null && this.url.indexOf('#') != -1) {
                this.screen.matchesFragment(this.url, this.window);
            }
            if (record) {
                BrowserScreen.recordHistory(target, this.url);
            }
        }
        ImageLoader.wakeLoader();
    }

    /** The error notice: a page titled "Error" with the reason and the address. */
    private void showError(String reason) {
        try {
            this.page.setUrl(this.url);
            this.page.clear();
            this.page.setTitle(StringTable.get(637));
            this.page.openBody();
            this.page.openSection();
            this.page.setStyle("font-weight:bold;");
            this.page.addText(StringTable.get(637) + ": " + reason);
            this.page.addBreak();
            if (StringUtil.isNotEmpty(this.url)) {
                this.page.addText(this.url);
                this.page.addBreak();
            }
            this.page.closeSection();
            this.page.complete();
            this.show(false);
        } catch (Throwable e) {
        }
        if (this.type == 1) {
            failureCount++;
        }
    }

    // A response that is not a page is offered for download (showDownloadMenu).
    private void handOver(HttpConnection c, String address, String type, long length) throws IOException {
        String name = null;
        String disposition = c.getHeaderField("Content-Disposition");
        int at;
        if (disposition != null && (at = disposition.indexOf("filename=")) != -1) {
            name = disposition.substring(at + 9).trim();
            int end = name.indexOf(';');
            name = end == -1 ? name : name.substring(0, end);
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
                name = name.substring(1, name.length() - 1);
            }
        }
        this.closeConnection();
        if (this.screen != null) {
            this.screen.showDownloadMenu(this.window, ArgumentBuilder.buildInfo(address, this.referrer == null ? null : this.referrer.url, null, name, null, type, String.valueOf(length)));
        }
    }

    private static boolean post(String method) {
        return "POST".equals(method);
    }

    private static boolean isPageType(String type) {
        return type.length() == 0 || type.startsWith("text/") || type.indexOf("html") != -1 || type.indexOf("xml") != -1;
    }

    /** The charset parameter of a content type, or null. */
    public static String charsetOf(String type) {
        int at = type == null ? -1 : type.indexOf("charset=");
        if (at == -1) {
            return null;
        }
        String cs = type.substring(at + 8).trim();
        int end = cs.indexOf(';');
        cs = end == -1 ? cs : cs.substring(0, end).trim();
        if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.length() == 0 ? null : cs;
    }

    private void keepCookies(HttpConnection c, String address) throws IOException {
        for (int i = 0; i < 64; i++) {
            String key = c.getHeaderFieldKey(i);
            String value = c.getHeaderField(i);
            if (key == null && value == null) {
                break;
            }
            if (key != null && "set-cookie".equals(key.toLowerCase()) && value != null) {
                CacheManager.getInstance().setCookie(address, value);
            }
        }
    }

    private byte[] readAll(InputStream in, long length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < 1048576 ? (int) length : 4096);
        byte[] buffer = new byte[4096];
        try {
            int n;
            while (this.isActive() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                this.setStatus(length > 0 ? (out.size() >> 10) + "/" + (length >> 10) + " KB" : (out.size() >> 10) + " KB");
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** The bytes at an image address for the page being parsed, or null. */
    public byte[] fetchResource(String address) {
        if (!this.isActive() || address == null || !address.startsWith("http")) {
            return null;
        }
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(address, Connector.READ, true);
            String cookie = CacheManager.getCookie(address);
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK || c.getLength() > MAX_IMAGE) {
                return null;
            }
            return this.readAll(c.openInputStream(), c.getLength());
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // ---- the request body ----

    private String formBody(String charset) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; this.names != null && i < this.names.length; i++) {
            if (this.names[i] == null) {
                continue;
            }
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(encode(this.names[i], charset)).append('=');
            out.append(encode(this.values != null && i < this.values.length ? this.values[i] : "", charset));
        }
        return out.toString();
    }

    private static String appendQuery(String address, String query) {
        if (query.length() == 0) {
            return address;
        }
        int hash = address.indexOf('#');
        String fragment = hash == -1 ? "" : address.substring(hash);
        address = hash == -1 ? address : address.substring(0, hash);
        return address + (address.indexOf('?') == -1 ? "?" : "&") + query + fragment;
    }

    private void writeBody(HttpConnection c, String charset, String contentType) throws IOException {
        byte[] data;
        if (contentType.startsWith("multipart/")) {
            String boundary = "----NetViewer" + System.currentTimeMillis();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; this.names != null && i < this.names.length; i++) {
                writePart(out, boundary, this.names[i], null, null, charset);
                out.write(bytes(this.values != null && i < this.values.length && this.values[i] != null ? this.values[i] : "", charset));
                out.write(bytes("\r\n", charset));
            }
            int count = this.uploadFiles == null ? 0 : this.uploadFiles.length;
            for (int i = 0; i < count; i++) {
                String path = this.uploadFiles[i];
                if (StringUtil.isEmpty(path)) {
                    continue;
                }
                writePart(out, boundary, this.uploadFields[i], path.substring(path.lastIndexOf('/') + 1), "application/octet-stream", charset);
                FileBrowser.copyFileToStream(path, out, this, this.page, i, count, path.startsWith("photo://") ? 1 : 0);
                out.write(bytes("\r\n", charset));
            }
            if (this.upload != null && this.upload.hasData()) {
                writePart(out, boundary, this.upload.field, this.upload.fileName, this.upload.contentType, charset);
                out.write(this.upload.data);
                out.write(bytes("\r\n", charset));
            }
            out.write(bytes("--" + boundary + "--\r\n", charset));
            data = out.toByteArray();
        } else {
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            data = bytes(this.body != null ? this.body : this.formBody(charset), charset);
        }
        c.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream os = c.openOutputStream();
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
    }

    private static void writePart(ByteArrayOutputStream out, String boundary, String name, String fileName, String type, String charset) throws IOException {
        StringBuffer head = new StringBuffer();
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name == null ? "" : name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append('"');
        }
        head.append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        head.append("\r\n");
        out.write(bytes(head.toString(), charset));
    }

    private static byte[] bytes(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    /** URL-encodes text in the given charset. */
    public static String encode(String text, String charset) {
        if (text == null) {
            return "";
        }
        if ("UTF-8".equals(charset) || "utf-8".equals(charset)) {
            return ArgumentBuilder.encode(text);
        }
        byte[] data = bytes(text, charset);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    private void closeConnection() {
        HttpConnection c = this.connection;
        this.connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (Throwable e) {
            }
        }
    }

    private void refresh() {
        if (this.screen != null) {
            this.screen.refresh();
        }
    }
}
