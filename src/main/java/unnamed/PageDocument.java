package unnamed;

import java.util.Vector;

/**
 * The document engine of a page (ImageBundle.document): walks the element tree, hands out image
 * data and select options, and turns element records into requests.
 */
public final class PageDocument {
    private final ImageBundle page;

    public PageDocument(ImageBundle page) {
        this.page = page;
    }

    /**
     * Returns the next element record after boxInOut[0] / indexInOut[0] in direction dir whose tag
     * is in tagMask (bit n = tag n) and, when rect is given, that intersects rect; the box and
     * index of the hit are left in the in/out arrays. Null when there is none.
     */
    public byte[] findNext(LayoutBox root, long tagMask, int[] rect, LayoutBox[] boxInOut, int[] indexInOut, int dir) {
        // GAP(pages): tree walk over the element records
        return null;
    }

    public byte[] getImageData(int imageId) {
        if (imageId < 0 || imageId >= this.page.imageData.size()) {
            return null;
        }
        Object data = this.page.imageData.elementAt(imageId);
        return data instanceof byte[] ? (byte[]) data : null;
    }

    public Vector getOptions(byte[] select) {
        // GAP(pages): options of a select element
        return new Vector();
    }

    public void request(int id, char[] value) {
        // GAP(pages): request for the data of an element (photo input)
    }

    public Object[] buildRequest(byte[] element, int mode) {
        // GAP(pages): request array for a link or form element
        return null;
    }

    public boolean openLink(BrowserWindow window, byte[] link) {
        // GAP(pages): opening a link record in a window
        return false;
    }
}
