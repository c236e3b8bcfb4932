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
     *
     * The walk is in document order: a box's own record (in its parent's slot) comes before its
     * children. Index -1 starts before the first child (dir > 0) or after the last (dir < 0).
     * rect is in root coordinates; a link (tag 14) hits through the parts up to its tag-15 end.
     */
    public byte[] findNext(LayoutBox root, long tagMask, int[] rect, LayoutBox[] boxInOut, int[] indexInOut, int dir) {
        LayoutBox box = boxInOut[0];
        int index = indexInOut[0];
        if (box == null) {
            box = root;
            index = -1;
        }
        if (dir < 0 && index == -1) {
            index = box.childCount;
        }
        boolean descend = true;
        while (true) {
            if (dir >= 0) {
                if (descend && index >= 0 && index < box.childCount && box.children[index] instanceof LayoutBox) {
                    box = (LayoutBox) box.children[index];
                    index = -1;
                }
                descend = true;
                if (++index >= box.childCount) {
                    if (box == root || box.parent == null) {
                        return null;
                    }
                    index = box.parent.indexOfChild(box);
                    box = box.parent;
                    descend = false;
                    continue;
                }
            } else {
                if (--index < 0) {
                    if (box == root || box.parent == null) {
                        return null;
                    }
                    index = box.parent.indexOfChild(box);
                    box = box.parent;
                } else if (box.children[index] instanceof LayoutBox) {
                    box = (LayoutBox) box.children[index];
                    index = box.childCount;
                    continue;
                }
            }
            byte[] element = ImageBundle.getChildBytes(box, index);
            int tag = element[0];
            if (tag < 0 || tag > 63 || (tagMask >>> tag & 1L) == 0) {
                continue;
            }
            if (rect != null && !this.hits(box, index, rect)) {
                continue;
            }
            boxInOut[0] = box;
            indexInOut[0] = index;
            return element;
        }
    }

    // Whether the element at box/index meets rect: every line of wrapped text, every part of a link.
    boolean hits(LayoutBox box, int index, int[] rect) {
        int[] origin = ImageBundle.getOffset(null, box);
        byte[] element = ImageBundle.getChildBytes(box, index);
        if (element[0] == 14) {
            for (int i = index + 1; i < box.childCount; i++) {
                byte[] part = ImageBundle.getChildBytes(box, i);
                if (part[0] == 15) {
                    break;
                }
                if (part[0] != 14 && this.hits(box, i, rect)) {
                    return true;
                }
            }
            return false;
        }
        if (element[0] == 32) {
            short[] xs = box.getXArray(index, this.page);
            int[] ys = box.getYArray(index, this.page);
            short[] widths = box.getWidthArray(index, this.page);
            int[] heights = box.getHeightArray(index, this.page);
            if (xs == null || ys == null || widths == null || heights == null) {
                return false;
            }
            for (int n = 0; n < xs.length; n++) {
                if (HitTester.hits(origin[0] + xs[n], origin[1] + ys[n], widths[n], heights[n], rect[0], rect[1], rect[2], rect[3])) {
                    return true;
                }
            }
            return false;
        }
        if (box.xStarts[index] == 4095 || box.yStarts[index] == 1048575) {
            return false;
        }
        return HitTester.hits(origin[0] + box.xStarts[index], origin[1] + box.yStarts[index], box.widths[index], box.heights[index],
                rect[0], rect[1], rect[2], rect[3]);
    }

    /** The data of an image id: the bytes it holds, or those of the id it points at. */
    public byte[] getImageData(int imageId) {
        if (imageId < 0 || imageId >= this.page.imageData.size()) {
            return null;
        }
        Object data = this.page.imageData.elementAt(imageId);
        if (data instanceof Integer) {
            return this.getImageData(((Integer) data).intValue());
        }
        if (data instanceof short[]) {
            short[] frames = (short[]) data;
            return frames.length > 0 ? this.getImageData(frames[0]) : null;
        }
        return data instanceof byte[] ? (byte[]) data : null;
    }

    /** The options of a select element, String[] {label, value} each. */
    public Vector getOptions(byte[] select) {
        int list = LayoutBox.readShort(select, ImageBundle.SELECT_FIELDS, 1);
        if (list < 0 || list >= this.page.options.size()) {
            return new Vector();
        }
        return (Vector) this.page.options.elementAt(list);
    }

    /**
     * Gives the control whose value has the given id a new value (a picked file or photo path,
     * "photo://UC_Photo_N.png" for slot N of page.photos) and repaints. Called with null while the
     * photo of such a path is still missing (drawFileInput): the value stays as it is until it
     * arrives.
     */
    public void setValue(int id, char[] value) {
        if (value == null || id < 0 || id >= this.page.strings.size()) {
            return;
        }
        this.page.strings.setElementAt(value, id);
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen != null) {
            screen.refresh();
        }
    }

    /**
     * The request for a link (its address) or a submit button (its form's action with the
     * names and values of the form's controls: a query string for GET, a body for POST). mode is
     * the cache flag of the request. Null for any other element.
     */
    public Object[] buildRequest(byte[] element, int mode) {
        if (element[0] == 14) {
            String href = LayoutBox.readString(element, ImageBundle.LINK_FIELDS, 1);
            return StringUtil.isEmpty(href) ? null : StringResources.createRequest(href, 0, mode);
        }
        if (element[0] != 13) {
            return null;
        }
        int valueId = LayoutBox.readShort(element, ImageBundle.BUTTON_FIELDS, 1);
        Object[] submit = this.page.form.getSubmission(valueId);
        if (submit == null) {
            return null;
        }
        Object[] form = (Object[]) submit[0];
        String[] names = (String[]) submit[1];
        String[] values = (String[]) submit[2];
        String action = form[0] == null ? this.page.url : (String) form[0];
        // Method 1 posts; a GET form (0) sends no body, and LoadTask puts its names and values
        // into the address, so an "ext:" action such as the SMS page's stays as it is.
        return StringResources.buildRequest(action, 0, mode, (String) form[4], null, 0, ((Integer) form[1]).intValue() == 1
                ? ((Integer) form[2]).intValue() : -1, names, values, (String[]) submit[3], (String[]) submit[4], null);
    }

    /** Opens a link record (tag 14) in window; false when it has no address. */
    public boolean openLink(BrowserWindow window, byte[] link) {
        if (link == null || link[0] != 14) {
            return false;
        }
        String href = LayoutBox.readString(link, ImageBundle.LINK_FIELDS, 1);
        BrowserScreen screen = BrowserScreen.getInstance();
        if (StringUtil.isEmpty(href) || screen == null) {
            return false;
        }
        // "#name" is an anchor of this page: its address with the fragment.
        if (href.charAt(0) == '#' && this.page.url != null) {
            int hash = this.page.url.indexOf('#');
            href = (hash == -1 ? this.page.url : this.page.url.substring(0, hash)) + href;
        }
        screen.loadUrlInWindow(href, ArgumentBuilder.isSecureUrl(href) ? 1 : 0, 10, window);
        return true;
    }
}
