package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or directory on the device, reached through a JSR-75 FileConnection. Paths are
 * "/root/dir/name" style ("/c/", "/C:/Data/Images/a.png"); open prefixes "file://". A source whose
 * connection could not be opened is still returned, with isMissing() true, so callers can test it
 * instead of catching; operations that need the connection then throw IOException.
 */
public final class DataSource {
    private FileConnection connection = null;

    /**
     * mode is a Connector mode (3 = READ_WRITE). open(null, -1) gives the handle whose listRoots()
     * lists the device roots. A SecurityException is left to the caller.
     */
    public static DataSource open(String path, int mode) {
        DataSource source = new DataSource();
        if (path != null) {
            String url = path.startsWith("file://") ? path : (path.startsWith("/") ? "file://" + path : "file:///" + path);
            try {
                source.connection = (FileConnection) (mode >= Connector.READ && mode <= Connector.READ_WRITE ? Connector.open(url, mode) : Connector.open(url));
            }
            catch (IOException e) {
                source.connection = null;
            }
            catch (IllegalArgumentException e) {
                source.connection = null;
            }
        }
        return source;
    }

    /**
     * True when the connection could not be opened.
     */
    public boolean isMissing() {
        return this.connection == null;
    }

    public boolean exists() {
        return this.connection != null && this.connection.exists();
    }

    /**
     * Entry names of the directory; subdirectories end in "/".
     */
    public String[] list() throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        Vector items = new Vector();
        for (Enumeration names = this.connection.list(); names.hasMoreElements();) {
            items.addElement(names.nextElement());
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * Device roots such as "c/" and "e/".
     */
    public String[] listRoots() {
        Vector items = new Vector();
        for (Enumeration names = FileSystemRegistry.listRoots(); names.hasMoreElements();) {
            items.addElement(names.nextElement());
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * Size in bytes; a directory gives 0.
     */
    public long size() throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        return this.connection.isDirectory() ? 0L : this.connection.fileSize();
    }

    public long getModified() {
        return this.connection == null ? 0L : this.connection.lastModified();
    }

    public boolean isReadOnly() {
        return this.connection != null && !this.connection.canWrite();
    }

    public boolean isHidden() {
        return this.connection != null && this.connection.isHidden();
    }

    /**
     * JSR-75 has no system attribute, so no file is a system file.
     */
    public boolean isSystem() {
        return false;
    }

    public void create() throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        this.connection.create();
    }

    public void delete() throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        this.connection.delete();
    }

    /**
     * Renames the file or directory in place; newName holds no path.
     */
    public void rename(String newName) throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        this.connection.rename(newName);
    }

    public InputStream openInput() throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        return this.connection.openInputStream();
    }

    public OutputStream openOutput() throws IOException {
        if (this.connection == null) {
            throw new IOException("missing");
        }
        return this.connection.openOutputStream();
    }

    public void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (IOException e) {
        }
        this.connection = null;
    }

    /**
     * The extension with its dot: "/c/a.b.png" gives ".png"; a name without one gives ".".
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot) : ".";
    }

    /**
     * The file name of a URL or path, without query or fragment: "http://h/d/a.jar?x=1" gives
     * "a.jar".
     */
    public static String extractName(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int hash = url.indexOf('#');
        if (query != -1) {
            end = query;
        }
        if (hash != -1 && hash < end) {
            end = hash;
        }
        String name = url.substring(0, end);
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
