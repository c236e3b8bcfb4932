/*
 * Shows the device's directories and files as a selectable list page and acts on the chosen row,
 * in one of three modes picked by the constructor: mode 0 browses with open, delete, copy/paste,
 * rename and attribute actions, mode 1 hands back the current directory, and mode 2 hands back a
 * chosen file to the parent window's page. Listings are built away from the caller by loadAsync,
 * which starts task 20 with this screen, the page and the target directory; loadDirectory then
 * writes one row per entry and updates path only when a listing succeeds. Each row carries a
 * record {label, name, flag bytes}, and the selection helpers map the focused layout child back to
 * that record through its item index. Copy stores sourcePath and pendingName for a later paste
 * into whatever directory is current. Rename goes through a form page whose values are parked in
 * pendingArgs before task 6 starts. The static lastPath carries the last directory across
 * instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Screen {
    private MenuCommand renameCommand = null;
    private MenuCommand cancelCommand = null;
    /**
     * Set by the rename command to {newName, oldPath}; applyRename reads it back as a String
     * array.
     */
    private Object pendingArgs = null;
    /**
     * Full path of the file marked by action 23; copyPendingFile reads from it.
     */
    private String sourcePath = null;
    /**
     * Name of the copied entry, reused as the new file's name in the current directory;
     * hasPendingName gates the paste action on it.
     */
    private String pendingName = null;
    /**
     * Static, so every instance shares it; mode 0 with storage 0 opens here, and rememberPath
     * writes it.
     */
    public static String lastPath = "/";
    /**
     * 0 browses, 1 returns the current directory (action 100), 2 returns a chosen file (action
     * 102); openSelected and handleAction branch on it.
     */
    private byte mode = 0;
    /**
     * With 1, listings keep only directories and .uhtml files and the start directory is
     * pageSaveDirectory; with 0 all entries are shown.
     */
    private byte storage = 0;
    /**
     * Extra rows shown only at "/", built once per instance by buildRootList.
     */
    private Vector roots;

    /**
     * mode and storage are both narrowed to byte.
     */
    public FileBrowser(BrowserScreen browser, BrowserWindow win, int mode, int storage) {
        super(browser, win);
        this.mode = (byte) mode;
        this.storage = (byte) storage;
        // Default start; any mode or storage value not matched below leaves the browser at the
        // root list.
        this.path = "/";
        if (this.mode == 0) {
            if (this.storage == 0) {
                this.path = FileBrowser.lastPath;
            }
            else if (this.storage == 1) {
                this.path = PageLoader.pageSaveDirectory;
            }
            // The rename and cancel commands are only created in mode 0, so in modes 1 and 2 they
            // stay null.
            this.leftCmd = new MenuCommand(StringTable.get(417), (short) -1);
            this.rightCmd = new MenuCommand(StringTable.get(423), (short) -1);
            this.renameCommand = new MenuCommand(StringTable.get(422), (short) -1);
            this.cancelCommand = new MenuCommand(StringTable.get(418), (short) -1);

            byte storageType = this.storage;
            // Each item's byte is the action id that handleAction switches on when the item is
            // chosen.
            this.menu = new PageBuffer(10, -121, this.browser);
            // Same test openSelected uses before loading a file in mode 0, so the open item only
            // appears when opening a file can do something.
            if (Platform.hasFileAccess() || storageType == 1) {
                this.menu.addItem(StringTable.get(607), (byte) 104, null);
            }

            this.menu.addItem(StringTable.get(608), (byte) 21, null);
            this.menu.addItem(StringTable.get(609), (byte) 23, null);
            this.menu.addItem(StringTable.get(611), (byte) 24, null);
            this.menu.addItem(StringTable.get(613), (byte) 25, null);
            this.menu.addItem(StringTable.get(610), (byte) 3, null);
            this.menu.addItem(StringTable.get(624), (byte) 101, null);
            // At this point path is already set, so setCommands can drop the left command when
            // starting at the root.
            this.setCommands(this.leftCmd, this.rightCmd);
        }
        else if (this.mode == 1) {
            if (this.storage == 0) {
                this.path = PageLoader.saveDirectory;
            }
            else if (this.storage == 1) {
                this.path = PageLoader.pageSaveDirectory;
            }
            this.leftCmd = new MenuCommand(StringTable.get(417), (short) -1);
            this.rightCmd = new MenuCommand(StringTable.get(423), (short) -1);
            this.buildMenu(1);
            this.setCommands(this.leftCmd, this.rightCmd);
        }
        else if (this.mode == 2) {
            this.path = PageLoader.saveDirectory;
            this.leftCmd = new MenuCommand(StringTable.get(417), (short) -1);
            this.rightCmd = new MenuCommand(StringTable.get(423), (short) -1);
            this.buildMenu(2);
            this.setCommands(this.leftCmd, this.rightCmd);
        }

        // Roots do not depend on mode or storage, so they are built after the branches.
        this.roots = FileBrowser.buildRootList();
    }

    /**
     * At "/" the left command is withheld, so the menu cannot be opened from the root list.
     */
    public final void setCommands(MenuCommand left, MenuCommand right) {
        if (this.isRoot()) {
            this.window.setCommands(null, right);
            return;
        }
        this.window.setCommands(left, right);
    }

    /**
     * Reloads the directory already shown, reusing the given page.
     */
    public final void refresh(ImageBundle page) {
        this.loadAsync(page, this.path);
    }

    private final boolean isRoot() {
        return "/".equals(this.path);
    }

    /**
     * The page is attached before task 20 fills it, so the window shows it at once; path itself
     * only changes later inside loadDirectory.
     */
    private void loadAsync(ImageBundle page, String dirPath) {
        if (page == null) {
            page = ImageBundle.create();
        }

        Object[] args = new Object[]{this, page, dirPath};
        new TaskThread(20, args).start();
        this.window.attachPage(page);
    }

    /**
     * Lists dirPath, or the roots for "/", falling back to the root list when the directory cannot
     * be opened or listed. When even the root listing yields nothing a notice is shown and the
     * previous path is kept.
     */
    public final void loadDirectory(ImageBundle page, String dirPath) {
        String[] entries = null;
        DataSource source = null;
        try {
            // Opening or listing a real directory can fail; both a thrown error and a null list
            // fall back to the root list. For example, a directory that throws on open shows the
            // failed notice and the roots are listed instead.
            if (!"/".equals(dirPath)) {
                try {
                    if ((source = DataSource.open(dirPath, Connector.READ_WRITE)) != null) {
                        entries = source.list();
                    }
                }
                catch (Exception e) {
                    this.browser.showFailedNotice();
                    dirPath = "/";
                }
                if (entries == null) {
                    dirPath = "/";
                }
            }

            if ("/".equals(dirPath)) {
                // A null path with mode -1 opens the source used for listing the file system
                // roots.
                DataSource rootSource = DataSource.open(null, -1);
                entries = rootSource != null ? rootSource.listRoots() : null;
            }

            // Neither the directory nor the roots could be listed; the message depends on
            // Platform.isSecured.
            if (entries == null) {
                if (!Platform.isSecured()) {
                    this.browser.showNotice(new StringBuffer().append(StringTable.get(96)).append(StringTable.get(638)).toString());
                }
                else {
                    this.browser.showFailedNotice();
                }

                // path has not been reassigned yet, so this stores the directory that was shown
                // before the failed load.
                this.rememberPath();
                return;
            }

            // Only reached after a listing succeeded, so a failed navigation never leaves path
            // pointing at an unreadable directory.
            this.path = dirPath;
            if (page == null) {
                page = ImageBundle.create();
            }

            page.setUrl("ext:fls");
            page.setFlag(10);
            page.setFlag(9);
            page.setFlag(15);
            page.flags |= 8;
            page.setType(2);
            page.reset();
            page.openBody();
            // Row width is the content width minus the page border on both sides (the shift
            // doubles it).
            int width = BrowserScreen.contentWidth - (page.borderWidth << 1);
            int rowHeight = TapDetector.fontHeight(BrowserScreen.uiFont);
            // Rows are 4 pixels taller than the UI font.
            rowHeight += 4;
            page.cursor = 0;
            // Non-root listings start with a "..." row whose second flag byte is 3, where ordinary
            // directories carry 1. openSelected and paintItem test that byte with hasFlag(..., 2) to
            // treat the row as the way up. isWritable and isReadable both return false for it, so
            // delete, rename and attributes ignore it.
            if (!this.isRoot()) {
                BrowserWindow.buildOp(page, 57, width, rowHeight, new Object[]{"...", "...", new byte[]{1, 3}});
            }
            else {
                // The configured roots come first; the file system roots from listRoots follow
                // them in the loop below.
                for (int i = 0; i < this.roots.size(); i++) {
                    BrowserWindow.buildOp(page, 57, width, rowHeight, (Object[]) this.roots.elementAt(i));
                }
            }

            if (this.storage == 1) {
                for (int i = 0; entries != null && i < entries.length; i++) {
                    String entry = entries[i];
                    // Directory entries from list() end with '/', files do not.
                    boolean isFile = !entry.endsWith("/");
                    int slash;
                    // Keeps directories and .uhtml files only, and skips any entry whose first
                    // slash is not its last character. For example "docs/" is kept as "docs",
                    // "page.uhtml" is kept, "notes.txt" and "a/b.uhtml" are skipped.
                    if ((!isFile || entry.endsWith(".uhtml"))
                            && ((slash = entry.indexOf(47, 0)) < 0 || slash >= entry.length() - 1)) {
                        if (!isFile) {
                            entry = entry.substring(0, entry.length() - 1);
                        }

                        // Label and name are the same string; both flag bytes are 1 for a
                        // directory and 0 for a file, which paintItem and openSelected read.
                        BrowserWindow.buildOp(page, 57, width, rowHeight,
                                new Object[]{entry, entry, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                    }
                }
            }
            else {
                // First pass lists directories, second pass lists files.
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; entries != null && i < entries.length; i++) {
                        String entry = entries[i];
                        boolean isFile = !entry.endsWith("/");
                        int slash;
                        // Pass 0 lets only directories through and pass 1 only files, with the
                        // same nested-path test as above.
                        if ((!isFile || pass != 0) && (isFile || pass != 1)
                                && ((slash = entry.indexOf(47, 0)) < 0 || slash >= entry.length() - 1)) {
                            if (!isFile) {
                                // The trailing slash is dropped for display; navigateTo adds it
                                // back when the directory is opened.
                                entry = entry.substring(0, entry.length() - 1);
                            }

                            BrowserWindow.buildOp(page, 57, width, rowHeight,
                                    new Object[]{entry, entry, new byte[]{isFile ? (byte) 0 : (byte) 1, isFile ? (byte) 0 : (byte) 1}});
                        }
                    }
                }
            }

            page.endList();
            page.complete();
            page.finish(true, -1);
            // Called after path changed, so the left command comes back once the listing leaves
            // the root.
            this.setCommands(this.leftCmd, this.rightCmd);
        }
        catch (Exception e) {
            this.rememberPath();
            // The exception is recognised by its text, lowercased, so any error whose description
            // contains "securityexception" gets the same notice as a blocked listing.
            if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
                this.browser.showNotice(new StringBuffer().append(StringTable.get(96)).append(StringTable.get(638)).toString());
                return;
            }
            this.browser.showFailedNotice();
            return;
        }
        finally {
            // These steps run whichever branch ends the method, including the early return after a
            // failed listing.
            page.refCount++;
            this.window.requestRepaintIfTop();
            ByteReader.close(source);
        }
    }

    /**
     * Commands are matched by identity against the ones this screen created; anything else goes to
     * the window.
     */
    public final void handleCommand(MenuCommand cmd) {
        if (cmd == null) {
            return;
        }

        if (cmd == this.leftCmd) {
            this.window.menu.attach(this.window);
            this.window.requestRepaintIfTop();
            return;
        }

        if (cmd == this.rightCmd) {
            // An open menu of type 1 is closed first. Only otherwise does the right command go
            // up, or at the root save the path and leave.
            if (this.window.menu != null && this.window.menu.state == 1) {
                this.window.menu.dismiss();
                this.window.requestRepaintIfTop();
                return;
            }

            if (!this.isRoot()) {
                // A null name means the parent directory, see navigateTo.
                this.navigateTo(null);
                return;
            }

            // At the root the right command leaves the browser, storing the root as the last path.
            this.rememberPath();
            this.browser.finishAction();
            return;
        }

        if (cmd == this.cancelCommand) {
            this.setCommands(this.leftCmd, this.rightCmd);
            // Leaves the rename or attributes page and puts the browse commands back.
            this.window.navigate((byte) -1);
            return;
        }

        if (cmd == this.renameCommand) {
            ImageBundle page = this.window.getActivePage();
            String[][] values = page.form.getValues();
            // Acts only on the rename form built by action 24: the first row must hold the field
            // names "n" and "h" and the second row their values, the new name and the old full
            // path.
            if (page.url.equals("ext:fls-rename") && values != null && values[0][0] != null && values[0][0].equals("n")
                    && values[0][1] != null && values[0][1].equals("h") && values[1][0] != null && values[1][1] != null) {
                String newName = values[1][0];
                String oldPath = values[1][1];
                this.pendingArgs = new String[]{newName, oldPath};
                // Runs with this screen; applyRename picks up pendingArgs.
                new TaskThread(6, this).start();
            }
            return;
        }

        if (cmd != null && this.window != null) {
            this.window.dispatchCommand(cmd);
        }
    }

    /**
     * Saves the current directory for the next mode 0, storage 0 browser and lets the parent
     * window refresh its commands.
     */
    public final void rememberPath() {
        FileBrowser.lastPath = this.path;
        this.window.refreshParentCommands();
    }

    private boolean hasSelection() {
        ImageBundle page = this.window.getActivePage();
        if (page.focusBox != null && page.focusIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * path ends with '/' outside the root, so plain concatenation gives the entry's path, e.g.
     * "E:/docs/" plus "a.txt" is "E:/docs/a.txt".
     */
    private String fullPath() {
        return new StringBuffer().append(this.path).append(this.selectedName()).toString();
    }

    /**
     * Returns field 0 of the focused record, the row label.
     */
    private String selectedName() {
        return (String) ((Object[]) this.getItemRecord(this.getSelectedData()))[0];
    }

    public final void handleAction(byte id) {
        switch (id) {
            case 1:
                // Treated like key 8, which opens the focused row.
                this.handleKeyEvent(8, new int[1]);
                return;
            case 3:
                // Paste needs a prior copy; otherwise a notice is shown and no task starts.
                if (!this.hasPendingName()) {
                    this.browser.showNotice(StringTable.get(622));
                    return;
                }

                new TaskThread(5, this).start();
                return;
            case 21:
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.isWritable()) {
                    return;
                }

                // When showMessageFor returns false, task 7 starts right away; when it returns
                // true nothing more happens here.
                if (!this.window.showMessageFor((byte) -121, id, null)) {
                    new TaskThread(7, this).start();
                    return;
                }
                break;
            case 23: {
                // Only files (second flag byte 0) fail the hasFlag test, so directories and the
                // parent row reach the failed notice instead of being copied.
                int flags = this.getSelectedFlags();
                boolean copyable = false;
                if (flags == -1) {
                    copyable = false;
                }
                if (!FlagUtil.hasFlag(flags, 1)) {
                    copyable = true;
                }

                if (copyable) {
                    // Only the source path and name are recorded; the bytes are copied at paste
                    // time into whatever directory is then current.
                    this.sourcePath = this.fullPath();
                    this.pendingName = this.selectedName();
                    this.browser.showNotice(StringTable.get(621));
                    return;
                }

                this.browser.showFailedNotice();
                return;
            }
            case 24: {
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.isWritable()) {
                    return;
                }

                String filePath = this.fullPath();
                BrowserWindow win = this.window;
                ImageBundle page = ImageBundle.create();
                String name = this.selectedName();
                MenuCommand okCmd = this.renameCommand;
                MenuCommand cancelCmd = this.cancelCommand;
                try {
                    // The "-rename" suffix is what the rename command checks before acting.
                    page.setUrl(new StringBuffer().append("ext:fls").append("-rename").toString());
                    page.reset();
                    page.openBody();
                    page.setTitle(StringTable.get(611));
                    page.addText(filePath);
                    page.addBreak();
                    // Field "n" starts with the current name; the hidden field "h" carries the
                    // full path. These names must match the checks in handleCommand.
                    page.addEditField(0, "n", null, name, null, BrowserScreen.uiFont, 4, 512, -1, 2, 1, false);
                    page.addHiddenValue(TapDetector.toBytes("h"), null, TapDetector.toBytes(filePath), 0);
                    page.finish(true, -1);
                    page.endCell();
                    page.complete();
                    win.attachPage(page);
                    // The rename page gets the rename and cancel commands, so cancel later returns
                    // to the listing.
                    win.setCommands(okCmd, cancelCmd);
                }
                catch (Exception e) {
                    // On failure no page is attached, but the finally block still requests a
                    // repaint.
                    return;
                }
                finally {
                    win.requestRepaintIfTop();
                }
                return;
            }
            case 25: {
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.isWritable()) {
                    return;
                }

                // Builds the attributes page on a new page; its only command is cancel, which goes
                // back.
                FileBrowser.showFileInfo(ImageBundle.create(), this.path, this.selectedName(), this.cancelCommand);
                return;
            }
            case 100: {
                // Mode 1 writes the current directory into the parent window's page and keeps it
                // as the default for the matching storage; other modes just finish.
                if (this.mode == 1) {
                    this.window.parent.writePageText(this.path);
                    this.rememberPath();
                    if (this.storage == 0) {
                        PageLoader.saveDirectory = this.path;
                    }
                    else if (this.storage == 1) {
                        PageLoader.pageSaveDirectory = this.path;
                    }
                }

                this.browser.finishAction();
                return;
            }
            case 101:
                this.rememberPath();
                this.browser.finishAction();
                return;
            case 102: {
                if (!this.hasSelection()) {
                    return;
                }

                if (!this.isWritable()) {
                    return;
                }

                if (!this.isReadable()) {
                    return;
                }

                // The chosen file goes into the parent window's active page after its size limit
                // and accepted types are checked.
                if (this.mode == 2) {
                    if (this.browser != null) {
                        ImageBundle target = this.window.parent.getActivePage();
                        String accepted = target.getAcceptTypes();
                        int maxSize = target.getMaxFileSize();
                        String filePath = this.fullPath();
                        // A limit of -1 means no limit; fileSize also returns -1 on error, which
                        // passes the check. For example, limit 1000 and a 2048-byte file show
                        // dialog 171 with the formatted limit.
                        if (maxSize != -1 && maxSize < FileBrowser.fileSize(filePath)) {
                            this.window.parent.showDialog(new String[]{StringUtil.concat(StringTable.get(171), TapDetector.formatSize(maxSize))});
                        }
                        else if (StringUtil.isNotEmpty(accepted) && StringUtil.indexOf(accepted, DataSource.getExtension(filePath).substring(1), 0) == -1) {
                            this.window.parent.showDialog(new String[]{StringTable.get(172)});
                        }
                        else {
                            // Only on success are the text, saveDirectory and lastPath updated.
                            target.setText(filePath.toCharArray());
                            PageLoader.saveDirectory = this.path;
                            this.rememberPath();
                        }
                    }
                    else {
                        this.rememberPath();
                    }
                }

                // finishAction runs even after a rejection dialog has been shown.
                this.browser.finishAction();
                return;
            }
            case 103: {
                if (this.browser != null) {
                    // Clears the text of the current window's page; no finishAction follows.
                    this.browser.getCurrentWindow().writePageText("");
                }

                this.rememberPath();
                return;
            }
            case 104: {
                this.openSelected();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reloads the current directory whether or not the copy worked, so a new file shows up at
     * once.
     */
    public final void pasteItemOrCancel() {
        if (this.copyPendingFile()) {
            this.navigateTo("");
            this.browser.showNotice(StringTable.get(627));
            return;
        }

        this.navigateTo("");
        this.browser.showFailedNotice();
    }

    public final boolean hasPendingName() {
        if (this.pendingName != null && this.pendingName.length() > 0) {
            return true;
        }
        return false;
    }

    public static final void copyFileToStream(String path, OutputStream out, LoadTask fetcher, ImageBundle page, int index, int count, int sourceType) {
        DataSource source = null;
        ByteArrayInputStream bytesIn = null;
        InputStream in = null;
        int copied = 0;
        byte[] photo = null;
        try {
            if (sourceType == 1) {
                if (page != null && page.photos != null) {
                    int photoIndex = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
                    photo = (byte[]) page.photos.elementAt(photoIndex);
                }

                if (photo != null) {
                    bytesIn = new ByteArrayInputStream(photo);
                    in = new DataInputStream(bytesIn);
                }
            }
            else if (!(source = DataSource.open(path, Connector.READ_WRITE)).isMissing() && source.exists()) {
                in = source.openInput();
            }

            // With no input stream nothing is written and the method returns without an error.
            if (in != null) {
                // Copies in 10240-byte chunks.
                byte[] buffer = new byte[10240];
                StringBuffer status = new StringBuffer(StringTable.get(684));
                long total = sourceType == 1 ? photo.length : source.size();
                int read;
                // The loop also stops once the fetcher is no longer active, so cancelling ends the
                // copy after the current chunk.
                while ((read = in.read(buffer)) != -1 && fetcher.isActive()) {
                    out.write(buffer, 0, read);
                    copied += read;
                    // The buffer is cut back to the prefix each round, so only the newest counts
                    // are shown. For index 0 of 3 the text reads prefix, then " [1/3] ", then
                    // copied/total sizes.
                    status.setLength(StringTable.get(684).length());
                    if (count > 1) {
                        status.append(" [").append(index + 1).append('/').append(count).append("] ");
                    }

                    status.append(TapDetector.formatSize(copied)).append('/').append(TapDetector.formatSize(total));
                    String text = status.toString();
                    if (fetcher.isActive()) {
                        fetcher.setStatus(text);
                    }
                }

                Platform.collectGarbage();
            }
        }
        catch (Throwable e) {
            // Any Throwable ends the copy quietly; bytes already written stay in out.
            return;
        }
        finally {
            ByteReader.close(in);
            ByteReader.close(bytesIn);
            ByteReader.close(source);
        }
    }

    private final boolean copyPendingFile() {
        // Paste needs a pending name and a real directory; at the root it returns false at once.
        if (this.pendingName != null && this.pendingName.length() != 0 && !this.isRoot()) {
            DataSource source = null;
            DataSource target = null;
            OutputStream out = null;
            InputStream in = null;
            try {
                target = DataSource.open(new StringBuffer().append(this.path).append(this.pendingName).toString(), Connector.READ_WRITE);
                source = DataSource.open(this.sourcePath, Connector.READ_WRITE);
                // The target is created only when missing.
                if (!target.exists()) {
                    target.create();
                }

                in = source.openInput();
                out = target.openOutput();
                byte[] buffer = new byte[1024];
                int read;
                // Reads until read returns 0 or -1.
                while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, read);
                }

                in.close();
                out.close();
                return true;
            }
            catch (Exception e) {
                return false;
            }
            finally {
                ByteReader.close(in);
                ByteReader.close(out);
                ByteReader.close(source);
                ByteReader.close(target);
            }
        }

        return false;
    }

    /**
     * Static, so it can be used without a browser instance; the page goes to whichever window is
     * active when it is called.
     */
    public static final void showFileInfo(ImageBundle page, String dirPath, String name, MenuCommand backCmd) {
        BrowserWindow win = BrowserScreen.getInstance().getActiveWindow();
        DataSource source = null;
        try {
            page.setUrl(new StringBuffer().append("ext:fls").append("-attribute").toString());
            page.reset();
            page.openBody();
            page.setTitle(StringTable.get(613));
            page.setStyle("background-color:#1874CD;");
            page.startCell();
            page.addText(StringUtil.concat(StringTable.get(620), ":"));
            page.endCell();
            page.addText(name);
            page.addBreak();
            page.setStyle("background-color:#1874CD;");
            page.startCell();
            page.addText(StringUtil.concat(StringTable.get(614), ":"));
            page.endCell();
            page.addText(dirPath);
            page.addBreak();
            // The size row appears only when the source is not missing.
            if (!(source = DataSource.open(new StringBuffer().append(dirPath).append(name).toString(), Connector.READ_WRITE)).isMissing()) {
                page.setStyle("background-color:#63B8FF;");
                page.startCell();
                page.addText(StringUtil.concat(StringTable.get(615), ":"));
                page.endCell();
                page.addText(TapDetector.formatSize(source.size()));
            }

            page.setStyle("width:100%");
            page.openWideBlock();
            page.addText(StringUtil.concat(StringTable.get(616), ":"));
            // The modified time and the read-only, hidden and system attributes are each shown as
            // string 161 or 162 according to the boolean.
            page.addText(TimeFormat.format(-1, source.getModified()));
            page.setStyle("width:100%");
            page.openWideBlock();
            page.addText(StringUtil.concat(StringTable.get(617), ":"));
            page.addText(source.isReadOnly() ? StringTable.get(161) : StringTable.get(162));
            page.addBreak();
            page.addText(StringUtil.concat(StringTable.get(618), ":"));
            page.addText(source.isHidden() ? StringTable.get(161) : StringTable.get(162));
            page.addBreak();
            page.addText(StringUtil.concat(StringTable.get(619), ":"));
            page.addText(source.isSystem() ? StringTable.get(161) : StringTable.get(162));
            page.addBreak();
            page.endCell();
            page.complete();
            win.attachPage(page);
            win.setCommands(null, backCmd);
        }
        catch (Exception e) {
            // A failure leaves the page unattached; the finally block still closes the source and
            // repaints.
            return;
        }
        finally {
            ByteReader.close(source);
            win.requestRepaintIfTop();
        }
    }

    /**
     * Uses pendingArgs as {newName, oldPath}, then reloads the current directory whatever the
     * outcome.
     */
    public final void applyRename() {
        String[] args = (String[]) this.pendingArgs;
        String[] renameArgs = (String[]) this.pendingArgs;
        // renameFile takes the old path first and the new name second; current.rename gets the same
        // pair.
        if (FileBrowser.renameFile(renameArgs[1], renameArgs[0])) {
            PageLoader.current.rename(args[1], args[0]);
            this.navigateTo("");
            this.browser.showDoneNotice();
            return;
        }

        this.navigateTo("");
        this.browser.showFailedNotice();
    }

    /**
     * True only when both arguments are non-empty and the rename did not throw.
     */
    public static boolean renameFile(String path, String newName) {
        boolean renamed = false;
        DataSource source = null;
        try {
            if (StringUtil.isNotEmpty(path) && StringUtil.isNotEmpty(newName)) {
                // Names longer than 200 characters are cut to their first 200.
                if (newName.length() > 200) {
                    newName = newName.substring(0, 200);
                }

                (source = DataSource.open(path, Connector.READ_WRITE)).rename(newName);
                renamed = true;
            }
        }
        catch (Exception e) {
            renamed = false;
            return renamed;
        }
        finally {
            ByteReader.close(source);
        }

        return renamed;
    }

    /**
     * Deletes the focused entry and reloads the directory either way.
     */
    public final void deleteItem() {
        String filePath = this.fullPath();
        // filePath is kept so current.delete receives the same path that was deleted.
        if (FileBrowser.deleteFile(this.fullPath())) {
            PageLoader.current.delete(filePath);
            this.navigateTo("");
            this.browser.showDoneNotice();
            return;
        }

        this.navigateTo("");
        this.browser.showFailedNotice();
    }

    /**
     * Reports true unless opening or deleting throws.
     */
    public static boolean deleteFile(String path) {
        boolean deleted = true;
        DataSource source = null;
        try {
            (source = DataSource.open(path, Connector.READ_WRITE)).delete();
        }
        catch (Exception e) {
            deleted = false;
            return deleted;
        }
        finally {
            ByteReader.close(source);
        }

        return deleted;
    }

    /**
     * Handles the browser's key codes, sending anything not handled here to the window.
     */
    public final void handleKeyEvent(int keyCode, int[] codes) {
        // An open menu or popup of type 1 takes keys before the file list does.
        if (this.window.menu != null && this.window.menu.state == 1) {
            this.window.menu.handleKey(keyCode);
            return;
        }

        if (this.window.popup != null && this.window.popup.state == 1) {
            this.window.popup.handleKey(keyCode);
            return;
        }

        switch (keyCode) {
            case -2035:
            case 8:
                // openSelected returns false only for a focused row that is not a list item, and
                // then the key falls through to the window; with nothing focused it returns true,
                // so the key is consumed.
                if (!this.openSelected()) {
                    break;
                }
                return;
            case -8:
                this.handleAction((byte) 21);
                // finishAction follows the delete action even when no deletion was started.
                this.browser.finishAction();
                return;
            case -7:
                this.handleCommand(this.window.getRightCmd());
                return;
            case -6:
                this.handleCommand(this.window.getLeftCmd());
                return;
            default:
                break;
        }

        this.window.dispatchKeyCodes(keyCode, codes);
    }

    /**
     * False with no focus and for the parent row (flag byte 3); files and directories pass.
     */
    public final boolean isWritable() {
        int flags;
        if ((flags = this.getSelectedFlags()) == -1) {
            return false;
        }

        boolean writable;
        if (FlagUtil.hasFlag(flags, 2)) {
            writable = false;
        }
        else {
            writable = true;
        }

        return writable;
    }

    /**
     * Only files (flag byte 0) pass; directories and the parent row fail the bit-1 test.
     */
    public final boolean isReadable() {
        int flags;
        if ((flags = this.getSelectedFlags()) == -1) {
            return false;
        }

        boolean readable;
        if (FlagUtil.hasFlag(flags, 1)) {
            readable = false;
        }
        else {
            readable = true;
        }

        return readable;
    }

    /**
     * Second flag byte of the focused row: 1 for directories, 0 for files, 3 for the parent row;
     * -1 when no row is focused.
     */
    private final int getSelectedFlags() {
        byte[] data = this.getSelectedData();
        return data == null ? -1 : ((byte[]) ((Object[]) this.getItemRecord(data))[2])[1];
    }

    /**
     * The focused child must be in range and selectable; it is either the row's raw bytes or a
     * LayoutBox whose tag holds them.
     */
    private byte[] getSelectedData() {
        ImageBundle activePage = this.window.getActivePage();
        LayoutBox box = activePage.focusBox;
        int index = activePage.focusIndex;
        if (box != null && index >= 0 && index < box.childCount && activePage.isSelectable(box, index)) {
            byte[] data = null;
            if (box != null && index != -1) {
                data = box.children[index] instanceof byte[] ? (byte[]) box.children[index] : ((LayoutBox) box.children[index]).tag;
            }
            return data;
        }

        return null;
    }

    /**
     * The row bytes hold a short at the offset given by indexPattern, which indexes the page's
     * item records.
     */
    private Object getItemRecord(byte[] data) {
        ImageBundle page = this.window.getActivePage();
        int itemIndex = LayoutBox.readShort(data, BrowserWindow.indexPattern, 0);
        return (Object[]) page.items.elementAt(itemIndex);
    }

    /**
     * Directories are entered, the parent row goes up, and files are handled according to mode: 1
     * and 2 run their select actions, 0 loads the file through PageLoader.
     */
    private boolean openSelected() {
        byte[] data;
        if ((data = this.getSelectedData()) == null) {
            return true;
        }

        // Byte 0 of the row bytes is 57 for rows built by loadDirectory.
        if (data[0] != 57) {
            return false;
        }

        Object[] record = (Object[]) this.getItemRecord(data);
        byte[] flags = (byte[]) record[2];
        if (flags[0] == 1) {
            if (FlagUtil.hasFlag(flags[1], 2)) {
                this.navigateTo(null);
            }
            else {
                // record[1] holds the entry name, or for a root row its directory. At "/", a root
                // "Nand/picture/" becomes "/Nand/picture/", since it already ends with a slash.
                this.navigateTo((String) record[1]);
            }
        }
        else if (flags[0] == 0) {
            if (this.mode == 1) {
                this.handleAction((byte) 100);
            }
            else if (this.mode == 2) {
                this.handleAction((byte) 102);
            }
            else if (this.mode == 0 && (Platform.hasFileAccess() || this.storage == 1)) {
                new PageLoader(this.browser).load(this.fullPath(), this);
            }
        }

        return true;
    }

    /**
     * null goes up a level, "" reloads the current directory, and any other name is appended with
     * a trailing slash. For example, "E:/docs/" with "img" loads "E:/docs/img/".
     */
    private void navigateTo(String name) {
        StringBuffer buffer = new StringBuffer(30);
        if (name == null) {
            if (this.isRoot()) {
                return;
            }
            buffer.append(FileBrowser.parentPath(this.path));
        }
        else {
            buffer.append(this.path).append(name);
            if (!"".equals(name) && !name.endsWith("/")) {
                buffer.append('/');
            }
        }

        this.loadAsync(null, buffer.toString());
    }

    // Cuts the path after its second-to-last slash; with fewer slashes the slash count is used as the end index.
    private static String parentPath(String path) {
        // For "E:/docs/img/" the scan counts the trailing slash, stops at the slash at index 7,
        // and returns "E:/docs/".
        String result = path;
        int end = 0;
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                if (end == 1) {
                    end = i;
                    break;
                }
                end++;
            }
        }

        if (end >= 0) {
            result = result.substring(0, end + 1);
        }

        return result;
    }

    /**
     * Draws one row: a 15-pixel icon centred vertically (27 parent row, 26 directory, 28 file),
     * then the label starting 15 pixels to the right, shortened with "..." when too wide.
     */
    public static boolean paintItem(Canvas canvas, ImageBundle page, int[] area, Object item) {
        int x = area[0];
        int y = area[1] + 2;
        int width = area[2];
        int height = area[3];
        int iconY = y + (height - 15 >> 1);
        Object[] record = (Object[]) item;
        String label = (String) record[0];
        byte[] flags = (byte[]) record[2];
        Image icon = null;
        if (flags[0] == 1) {
            if (FlagUtil.hasFlag(flags[1], 2)) {
                icon = DeviceInfo.getIcon(27);
            }
            else {
                icon = DeviceInfo.getIcon(26);
            }
        }
        else if (flags[0] == 0) {
            icon = DeviceInfo.getIcon(28);
        }

        if (icon != null) {
            canvas.drawThemedImage(icon, BrowserScreen.getInstance().getIconShade(), x, iconY, 20, true);
        }

        canvas.setFont(DeviceInfo.fonts[250]);
        canvas.setColor(page.color);
        canvas.drawText(label, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * Mode 1 offers actions 100 and 101; mode 2 offers 102, 103 and 101.
     */
    private final void buildMenu(int mode) {
        this.menu = new PageBuffer(10, -121, this.browser);
        if (mode == 1) {
            this.menu.addItem(StringTable.get(623), (byte) 100, null);
            this.menu.addItem(StringTable.get(624), (byte) 101, null);
            return;
        }

        if (mode == 2) {
            this.menu.addItem(StringTable.get(625), (byte) 102, null);
            this.menu.addItem(StringTable.get(651), (byte) 103, null);
            this.menu.addItem(StringTable.get(624), (byte) 101, null);
        }
    }

    /**
     * Up to five starting directories as directory rows: from the fileconn system properties when
     * available, otherwise three fixed Nand folders.
     */
    private static Vector buildRootList() {
        Vector rootList = new Vector(5);
        String[] names = new String[5];
        String[] dirs = new String[5];
        if (Platform.hasFileConn()) {
            // The fileconn.dir properties give each folder's URL and its display name.
            names[0] = TapDetector.getProperty("fileconn.dir.graphics.name");
            dirs[0] = TapDetector.getProperty("fileconn.dir.graphics");
            names[1] = TapDetector.getProperty("fileconn.dir.music.name");
            dirs[1] = TapDetector.getProperty("fileconn.dir.music");
            names[2] = TapDetector.getProperty("fileconn.dir.tones.name");
            dirs[2] = TapDetector.getProperty("fileconn.dir.tones");
            names[3] = TapDetector.getProperty("fileconn.dir.photos.name");
            dirs[3] = TapDetector.getProperty("fileconn.dir.photos");
            names[4] = TapDetector.getProperty("fileconn.dir.videos.name");
            dirs[4] = TapDetector.getProperty("fileconn.dir.videos");
            String scheme = "file://";
            try {
                int[] nameIds = new int[]{646, 647, 648, 649, 650};
                for (int i = 0; i < names.length; ++i) {
                    // Display names are cut to their last path segment.
                    names[i] = FileBrowser.lastSegment(names[i]);
                    // Fall back to the built-in name when the system one is missing or not localized.
                    if (names[i] == null || names[i] != null && names[i].charAt(0) <= '\u0100') {
                        names[i] = StringTable.get(nameIds[i]);
                    }
                }

                int schemeLength = scheme.length();
                for (int i = 0; i < dirs.length; ++i) {
                    if (dirs[i] != null && dirs[i].startsWith(scheme)) {
                        dirs[i] = dirs[i].substring(schemeLength + 1);
                    }
                }
            }
            catch (Exception e) {
            }
        }
        else if (Platform.hasNand()) {
            // Only slots 0 to 2 are filled, so slots 3 and 4 stay null and are skipped below.
            names[0] = StringTable.get(646);
            dirs[0] = "Nand/picture/";
            names[1] = StringTable.get(647);
            dirs[1] = "Nand/music/";
            names[2] = StringTable.get(650);
            dirs[2] = "Nand/video/";
        }

        for (int i = 0; i < names.length; ++i) {
            if (dirs[i] != null) {
                // Slots without a directory are skipped; the flag bytes {1, 1} make roots behave
                // as ordinary directories.
                rootList.addElement(new Object[]{names[i], dirs[i], new byte[]{1, 1}});
            }
        }

        return rootList;
    }

    private static String lastSegment(String path) {
        if (path != null && path.length() > 1) {
            String segment = path;
            try {
                if (segment.endsWith("/")) {
                    segment = segment.substring(0, segment.length() - 1);
                }

                int slash;
                if ((slash = segment.lastIndexOf(47)) >= 0 && slash < segment.length()) {
                    segment = segment.substring(slash + 1);
                }
            }
            catch (Exception e) {
            }
            return segment;
        }

        return path;
    }

    /**
     * Returns -1 when the file cannot be opened or sized.
     */
    private static long fileSize(String path) {
        DataSource source = null;
        try {
            return (source = DataSource.open(path, Connector.READ_WRITE)).size();
        }
        catch (Exception e) {
        }
        finally {
            ByteReader.close(source);
        }
        return -1L;
    }
}
