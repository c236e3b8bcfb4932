package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decoded images by cache key (TapDetector.createKey).
 */
public final class ImageCache {
    private static Hashtable images = new Hashtable();

    private ImageCache() {
    }

    public static Image get(Object key) {
        return key == null ? null : (Image) images.get(key);
    }

    public static void put(Object key, Image image) {
        if (key != null && image != null) {
            images.put(key, image);
        }
    }

    public static void clear() {
        images.clear();
    }

    /**
     * Mode 1 drops the page images, keeping those keep shows (keep may be null); mode 2 drops the
     * derived and themed images.
     */
    public static void flush(int mode, ImageBundle keep) {
        if (mode == 1) {
            Hashtable kept = keep == null ? null : ImageLoader.collectImageKeys(keep);
            Vector drop = new Vector();
            Enumeration keys = images.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (kept == null || kept.get(key) == null) {
                    drop.addElement(key);
                }
            }
            for (int i = 0; i < drop.size(); i++) {
                images.remove(drop.elementAt(i));
            }
        } else {
            // The translucent tiles made from the theme (16 and 20 the shade, 19 the icon
            // overlay) are built again on their next use.
            BrowserScreen screen = BrowserScreen.getInstance();
            if (screen != null && screen.icons != null) {
                screen.icons[16] = null;
                screen.icons[19] = null;
                screen.icons[20] = null;
            }
        }
    }
}
