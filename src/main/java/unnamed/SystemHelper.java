/*
 * Carries out two main-menu actions on the BrowserScreen instance. shutdown lets the screen finish
 * and then ends the MIDlet. showInfo builds an "ext:msg" page in an ImageBundle with one addRow
 * line per item. The rows are file roots, then the total size of the record stores, then free and
 * total memory. The page is then shown in the active window and the screen redrawn.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * System actions of the main menu.
 */
public final class SystemHelper {
    // Exit (action -12): the session is saved, the stores are closed and the MIDlet ends.
    public static void shutdown() {
        BrowserScreen screen = BrowserScreen.getInstance();
        try {
            screen.finish();
        } finally {
            // Placed in finally so the MIDlet still ends when finish throws.
            screen.webClient.notifyDestroyed();
        }
    }

    // Storage information (action 65, file-system phones): free and total space of each file
    // root, the space the browser's record stores take, and free and total memory.
    public static void showInfo() {
        BrowserScreen screen = BrowserScreen.getInstance();
        ImageBundle page = ImageBundle.create();
        page.setUrl("ext:msg");
        page.openBody();
        page.openSection();
        page.setTitle(StringTable.get(386));
        // Without file access the list is empty, so no root rows are added and the page starts
        // with the record store total.
        String[] roots = Platform.hasFileAccess() ? DataSource.open(null, -1).listRoots() : new String[0];
        for (int i = 0; i < roots.length; i++) {
            FileConnection root = null;
            try {
                // A root that cannot be opened or measured gets message 96 instead of its sizes,
                // and the loop goes on to the next root.
                root = (FileConnection) Connector.open("file:///" + roots[i], Connector.READ);
                addRow(page, roots[i], TapDetector.formatSize(root.availableSize()) + " / " + TapDetector.formatSize(root.totalSize()));
            } catch (Exception e) {
                addRow(page, roots[i], StringTable.get(96));
            } finally {
                // The close has its own try so a failing close cannot end the loop or hide the row
                // already added.
                try {
                    if (root != null) {
                        root.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        long used = 0;
        // listRecordStores gives null when the MIDlet has no stores, which the loop condition
        // allows for.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                // Opened without creating, so a store that fails to open or size is left out of
                // the total.
                RecordStore rs = RecordStore.openRecordStore(stores[i], false);
                used += rs.getSize();
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        addRow(page, StringTable.get(615), TapDetector.formatSize(used));
        addRow(page, StringTable.get(105), TapDetector.formatSize(Platform.getFreeMemory()));
        addRow(page, StringTable.get(106), TapDetector.formatSize(Platform.getTotalMemory()));
        page.closeSection();
        page.complete();
        screen.getActiveWindow().showPage(page, 1);
        screen.refresh();
    }

    private static void addRow(ImageBundle page, String label, String value) {
        page.addText(label + ": " + value);
        page.addBreak();
    }
}
