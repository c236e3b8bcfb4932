package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The page model: element records (byte[]) in a LayoutBox tree, the string pool, the style table
 * and the side tables LayoutBox reads during layout and paint, plus the builder calls that the
 * built-in pages use.
 *
 * Element record: [0] tag, [1..2] big-endian header length H, [3 .. 3+H) header entries
 * (key byte + value sized by ATTR_TYPES[key]), then the body fields sized by the tag's *_FIELDS
 * table (1 byte, 2 short, 4 int, 5 u16-length-prefixed UTF-8 string).
 */
public final class ImageBundle {
    // Header value sizes per key (1 byte, 2 unsigned short, 3 RGB, 4 int, 5 string). Key 0 is the
    // style index, key 1 the tag flags (getTagFlags); every other key is a length-prefixed string,
    // so unknown keys can always be skipped.
    public static final byte[] ATTR_TYPES = new byte[128];

    // Body field sizes per tag.
    // 0 / 32 text: string-pool index, index of the line "ends" short[] in pageData (-1 = one line)
    public static final byte[] TEXT_FIELDS = {2, 2};
    // 3 image: image id, alt text
    public static final byte[] IMAGE_FIELDS = {2, 5};
    // 17 object: image id, alt text, type
    public static final byte[] OBJECT_FIELDS = {2, 5, 5};
    // 25 conditional box: condition id, visibility (1 = takes no space, bit 1 = not painted)
    public static final byte[] HIDDEN_FIELDS = {2, 1};
    // 21 cell: span (> 0 colspan, < 0 rowspan & 0x7f)
    public static final byte[] CELL_FIELDS = {1};
    // 14 link: target, href, form id, link state (-1 = keep)
    public static final byte[] LINK_FIELDS = {5, 5, 2, 1};
    // 7 text input: value id, mode (1 single line, 2 wrapped), type (3 password), placeholder
    public static final byte[] INPUT_FIELDS = {2, 1, 1, 5};
    // 6 file input: kind, state, fallback label
    public static final byte[] FILE_FIELDS = {1, 1, 5};
    // 13 button: button type
    public static final byte[] BUTTON_FIELDS = {1};
    // 27 named anchor: name
    public static final byte[] anchorKey = {5};

    // Tags with painted content (bit n = tag n), as in the finder's visible mask.
    private static final long PAINT_TAGS = -1970317581143301L;

    private static final int TAG_FLAGS_KEY = 1;

    static {
        for (int i = 0; i < ATTR_TYPES.length; i++) {
            ATTR_TYPES[i] = 5;
        }
        ATTR_TYPES[0] = 2;
        ATTR_TYPES[TAG_FLAGS_KEY] = 1;
    }

    public static String linkStyle = "color:#0000ff;";

    public static Hashtable cache = new Hashtable();

    // identity
    public String url;
    public String baseUrl;
    public String[] redirect;
    public Object[] requestInfo;
    public byte[] pendingElement;
    public Object pendingData;
    public int flags;
    public int state;
    public int resumeCount;
    public Object attribute;
    public boolean editable;
    public int layoutType;
    public int styleFlags;

    // element store
    public PageDocument document;
    public StyleTable styles;
    public FormState form;
    public Screen controller;
    public Vector strings;
    public LayoutBox rootBox;
    public Vector xLists;
    public Vector yLists;
    public Vector pageData;
    public Vector lineSegs;
    public Vector lineBoxes;
    public int[] lineState;
    public byte textFlags;
    public byte defaultSize;
    public Vector elements;

    // geometry
    public short rootWidth;
    public int rootHeight;
    public short width;
    public short height;
    public short maxWidth;
    public short margin;
    public int top;
    public short scrollX;
    public int scrollY;
    public int minYScaled;
    public int offsetX;
    public int offsetY;
    public short clickX;
    public int clickY;
    public int zoom = 256;

    // focus
    public LayoutBox focusBox;
    public int focusIndex = -1;
    public int selectionVersion;

    // images
    public Vector imageData;
    public Vector imageFlags;
    public Vector sources;
    public Vector imageNames;
    public Vector photos;
    public int loadCount;

    // container (tabbed start page)
    public Vector children;
    public int selectedIndex;
    public int showCount;
    public Object content;
    public int contentIndex = -1;
    public byte needsLoad;
    public byte pageChanged;

    // file list pages
    public Vector items;
    public int cursor;
    public int borderWidth;
    public int color;
    public int refCount;

    private String title;
    private int options;
    private int mode;
    private int type;

    private ImageBundle() {
        this.document = new PageDocument(this);
        this.styles = new StyleTable();
        this.form = new FormState();
        this.strings = new Vector();
        this.rootBox = new LayoutBox();
        this.rootBox.tag = new byte[]{22, 0, 0};
        this.xLists = new Vector();
        this.yLists = new Vector();
        this.pageData = new Vector();
        this.lineSegs = new Vector();
        this.lineBoxes = new Vector();
        this.lineState = new int[4];
        this.elements = new Vector();
        this.imageData = new Vector();
        this.imageFlags = new Vector();
        this.sources = new Vector();
        this.imageNames = new Vector();
        this.items = new Vector();
    }

    public static ImageBundle create() {
        return new ImageBundle();
    }

    public static ImageBundle createContainer(int kind, int tabs) {
        // GAP(pages): container layout (tab strip over the shared entries) is not built
        return new ImageBundle();
    }

    // ---- element records ----

    public static boolean isPaintTag(byte tag) {
        return tag >= 0 && tag < 64 && (PAINT_TAGS >>> tag & 1L) != 0;
    }

    public static boolean isBlockTag(byte tag) {
        return tag == 2 || tag == 25 || isPaintTag(tag);
    }

    public static boolean isRowTag(byte tag) {
        return tag == 0 || tag == 32;
    }

    public static boolean isImageType(byte tag) {
        return tag == 3 || tag == 17;
    }

    public static boolean isUnsizedTag(byte tag) {
        return tag == 0 || tag == 32;
    }

    public static boolean isLinkType(byte tag) {
        return tag == 14 || tag == 60;
    }

    // Bit 1 = built-in "ext:li:" image, 2 = size resolved or data present, 4 = decorative.
    public static int getTagFlags(byte[] element) {
        int offset = findHeaderKey(element, TAG_FLAGS_KEY);
        return offset == -1 ? 0 : element[offset + 1] & 0xff;
    }

    public static void markResolved(byte[] element) {
        int offset = findHeaderKey(element, TAG_FLAGS_KEY);
        if (offset != -1) {
            element[offset + 1] |= 2;
        }
    }

    private static int findHeaderKey(byte[] element, int key) {
        if (element == null || element.length <= 3) {
            return -1;
        }
        int end = readUnsignedShort(element, 1) + 3;
        int offset = 3;
        while (offset < end) {
            int k = element[offset];
            if (k == key) {
                return offset;
            }
            switch (ATTR_TYPES[k]) {
                case 1:
                    offset += 2;
                    break;
                case 2:
                    offset += 3;
                    break;
                case 3:
                    offset += 4;
                    break;
                case 4:
                    offset += 5;
                    break;
                default:
                    offset += readUnsignedShort(element, offset + 1) + 3;
                    break;
            }
        }
        return -1;
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static byte[] getChildBytes(LayoutBox box, int index) {
        Object child = box.children[index];
        return child instanceof byte[] ? (byte[]) child : ((LayoutBox) child).tag;
    }

    public static int[] getOffset(LayoutBox parent, LayoutBox child) {
        // GAP(pages): absolute offset of a box from the root is not computed
        return new int[2];
    }

    public static byte[] getElementHeader(Vector elements, int index) {
        // GAP(pages): focusable element list is not built
        return new byte[]{-1};
    }

    public static Vector getElementParts(Vector elements, int index) {
        // GAP(pages): focusable element parts are not built
        Vector parts = new Vector();
        parts.addElement(new Object[]{new byte[]{-1}});
        return parts;
    }

    public String getString(short index) {
        // GAP(pages): text string pool is not filled
        return "";
    }

    // ---- builder ----

    public void reset() {
        // GAP(pages): page builder (clears the element tree)
    }

    public void clear() {
        // GAP(pages): page builder (drops the content before a rebuild)
    }

    public void openBody() {
        // GAP(pages): page builder
    }

    public void complete() {
        // GAP(pages): page builder (finishes the tree and lays it out)
    }

    public void openSection() {
        // GAP(pages): page builder
    }

    public void closeSection() {
        // GAP(pages): page builder
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(byte[] title) {
        this.title = title == null ? null : Utf8Decoder.decode(title);
    }

    public void addText(String text) {
        // GAP(pages): page builder
    }

    public void addBreak() {
        // GAP(pages): page builder
    }

    public void setStyle(String css) {
        // GAP(pages): page builder (CSS for the next element)
    }

    public void openLink(String href, Object data) {
        // GAP(pages): page builder
    }

    public void closeLink() {
        // GAP(pages): page builder
    }

    public int addForm(byte[] action, int method, int flags, Object target, Object charset) {
        // GAP(pages): page builder
        return 0;
    }

    public void addPathField(int form, byte[] name, byte[] id, byte[] value, byte[] label, Object accept, int maxSize, int width, int height, int kind, int state) {
        // GAP(pages): page builder (file or folder input, tag 6)
    }

    public void addSubmitButton(int form, String name, String label, byte font) {
        // GAP(pages): page builder
    }

    public void addEditField(int form, String name, Object id, String value, Object placeholder, byte font, int type, int maxLength, int width, int mode, int rows, boolean password) {
        // GAP(pages): page builder
    }

    public void addHiddenValue(byte[] name, Object id, byte[] value, int form) {
        // GAP(pages): page builder
    }

    public void addHiddenField(int form, String name, String id, String value) {
        // GAP(pages): page builder
    }

    public void addCheckbox(int form, byte[] name, byte[] id, byte[] value, int width, int height, boolean checked, boolean radio, boolean disabled, boolean submit) {
        // GAP(pages): page builder
    }

    public void addTextField(int form, byte[] name, byte[] id, byte[] value, Object placeholder, int width, int height, int maxLength, int mode, int type, int flags) {
        // GAP(pages): page builder
    }

    public void addTextField(int form, byte[] name, Object id, byte[] value, int width, int height, int maxLength, int mode, int type, boolean password, boolean readOnly, boolean disabled, boolean submit) {
        // GAP(pages): page builder
    }

    public void openSelect(int form, byte[] name, byte[] id, int width, int height, boolean multiple, boolean disabled, boolean submit) {
        // GAP(pages): page builder
    }

    public void addOption(int form, byte[] label, byte[] value, Object id, boolean selected) {
        // GAP(pages): page builder
    }

    public void closeSelect(int form) {
        // GAP(pages): page builder
    }

    public void openTable() {
        // GAP(pages): page builder
    }

    public void openRow() {
        // GAP(pages): page builder
    }

    public void openCell() {
        // GAP(pages): page builder
    }

    public void closeElement() {
        // GAP(pages): page builder
    }

    public void openTag(String tag, Object data) {
        // GAP(pages): page builder
    }

    public void closeTag() {
        // GAP(pages): page builder
    }

    public void addImage(byte[] key, Object id, byte[] data) {
        // GAP(pages): page builder
    }

    public void startCell() {
        // GAP(pages): page builder (file-info label cell)
    }

    public void endCell() {
        // GAP(pages): page builder
    }

    public void endCellWide() {
        // GAP(pages): page builder
    }

    public void endList() {
        // GAP(pages): page builder
    }

    public void finish(boolean focusFirst, int index) {
        // GAP(pages): page builder
    }

    // ---- identity and state ----

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAddress() {
        // GAP(pages): display address (without internal prefixes) is not derived
        return this.url;
    }

    public String getSourceUrl() {
        // GAP(pages): source URL of a resource page
        return null;
    }

    public String getResourceUrl() {
        // GAP(pages): resource (image) page URL
        return null;
    }

    public byte[] getResourceData() {
        // GAP(pages): resource (image) page data
        return null;
    }

    public boolean isImageResource() {
        // GAP(pages): resource (image) pages
        return false;
    }

    public int getSize() {
        // GAP(pages): page byte size
        return 0;
    }

    public String getName() {
        // GAP(pages): accepted types of the focused file input
        return null;
    }

    public int getMaxFileSize() {
        // GAP(pages): size limit of the focused file input
        return -1;
    }

    public void setFlag(int bit) {
        // GAP(pages): page option bits are only recorded
        this.options |= 1 << bit;
    }

    public boolean hasFlag(int bit) {
        // GAP(pages): page option bits are only recorded
        return (this.options & 1 << bit) != 0;
    }

    public void clearFlag(int bit) {
        // GAP(pages): page option bits are only recorded
        this.options &= ~(1 << bit);
    }

    public boolean checkFlag(int bit) {
        // GAP(pages): load-state check of a cached page
        return false;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStatus(int status) {
        // GAP(pages): load status of the page
    }

    public int getCacheMode() {
        // GAP(pages): cache mode of the page request
        return 0;
    }

    public boolean isWapDirect() {
        // GAP(pages): WAP-direct pages
        return false;
    }

    public boolean isReady() {
        // GAP(pages): page readiness
        return true;
    }

    public boolean isFromCache() {
        // GAP(pages): cached pages
        return false;
    }

    public boolean isSimpleMode() {
        // GAP(pages): simple (text) mode
        return false;
    }

    public boolean isLoading() {
        // GAP(pages): page loading state
        return false;
    }

    public void read(DataInputStream in) throws IOException {
        // GAP(pages): saved page (.uhtml) records are not read
    }

    public void finishLoading() {
        // GAP(pages): page builder
    }

    public void finishLayout() {
        // GAP(pages): layout of the whole tree
    }

    public void rebuild() {
        // GAP(pages): rebuild of the page after a setting change
    }

    public void dispose() {
        // GAP(pages): release of page resources
    }

    public void finishSetup() {
        // GAP(pages): page builder
    }

    public void hideTitle() {
        // GAP(pages): title bar option
    }

    public void hideScrollBar() {
        // GAP(pages): scroll bar option
    }

    public void disableInput() {
        // GAP(pages): input option
    }

    public void setStartPage(boolean startPage) {
        // GAP(pages): start page option
    }

    public void setIndent(byte indent) {
        // GAP(pages): container indent
    }

    public void setBackgroundColor(int rgb) {
        // GAP(pages): page background colour
    }

    // ---- geometry ----

    public void setArea(byte top, int width, int height) {
        this.top = top;
        this.width = (short) width;
        this.height = (short) height;
    }

    public void moveTo(int x, int y) {
        // GAP(pages): view position on screen
    }

    public void setViewport(int width, int height) {
        // GAP(pages): viewport size
    }

    public void setWidth(int width) {
        this.width = (short) width;
    }

    public void setSize(int width, int margin) {
        // GAP(pages): content size
    }

    public boolean isScaled() {
        return this.zoom != 256;
    }

    public int scale(int value) {
        return value * this.zoom >> 8;
    }

    public boolean allowsExplicitSize() {
        // GAP(pages): explicit image sizes from style
        return false;
    }

    public boolean isOverviewMode() {
        // GAP(pages): overview mode
        return false;
    }

    public void exitOverviewMode() {
        // GAP(pages): overview mode
    }

    public int toContentDelta(int delta) {
        // GAP(pages): overview mode
        return delta;
    }

    public int toContentX(int x) {
        // GAP(pages): overview mode
        return x;
    }

    public int toContentY(int y) {
        // GAP(pages): overview mode
        return y;
    }

    public boolean isInMode(int mode) {
        return this.mode == mode;
    }

    public boolean atLeftEdge() {
        // GAP(pages): horizontal scrolling
        return true;
    }

    public boolean atRightEdge() {
        // GAP(pages): horizontal scrolling
        return true;
    }

    public boolean scrollContent(int dx, int dy) {
        // GAP(pages): scrolling
        return false;
    }

    public void scrollTo(int x, int y) {
        // GAP(pages): scrolling
    }

    public int[] getPosition(LayoutBox box, int index) {
        // GAP(pages): position of an element in the page
        return new int[2];
    }

    public void trackBox(LayoutBox box) {
        // GAP(pages): boxes painted in the current frame
    }

    public boolean isInteractive() {
        // GAP(pages): interactive (menu) pages
        return this.type == 2;
    }

    public boolean isTextOnly() {
        // GAP(pages): text-only pages
        return false;
    }

    // ---- focus, forms, handlers ----

    public boolean isSelectable(LayoutBox box, int index) {
        // GAP(pages): focus
        return false;
    }

    public int getLinkAction() {
        // GAP(pages): action of the focused link
        return 0;
    }

    public byte[] getFocusedLink() {
        // GAP(pages): focus
        return null;
    }

    public String getLinkUrl() {
        // GAP(pages): URL of the focused link
        return null;
    }

    public String getImageUrl() {
        // GAP(pages): URL of the focused image
        return null;
    }

    public void setText(char[] text) {
        // GAP(pages): text of the focused input
    }

    public boolean hasController() {
        return this.controller != null;
    }

    public void setHandler(Screen handler) {
        this.controller = handler;
    }

    // ---- images ----

    public int getImageCode(int imageId) {
        // GAP(pages): animated image frames
        return imageId;
    }

    public int getFrameIndex(int imageId) {
        // GAP(pages): animated image frames
        return 0;
    }

    public int getFrameImage(int frame, int imageId) {
        // GAP(pages): animated image frames
        return imageId;
    }

    public short getImageDelay(int imageId) {
        // GAP(pages): animated image frames
        return 0;
    }

    public boolean isLoading(int imageId) {
        // GAP(pages): animated image frames (true when the image is animated)
        return false;
    }

    public boolean hasRedirect(int imageId) {
        // GAP(pages): shared image data
        return false;
    }

    public int redirectOf(int imageId) {
        // GAP(pages): shared image data
        return imageId;
    }

    public boolean prepare(LayoutBox box, int command, short x, int y, int width, int height, int mode) {
        // GAP(pages): visibility test before an image is decoded
        return true;
    }
}
