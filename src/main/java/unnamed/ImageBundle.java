package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
    // 7 text input: value id, mode (1 single line, 2 wrapped), type (3 password), placeholder, name,
    // maximum length
    public static final byte[] INPUT_FIELDS = {2, 1, 1, 5, 5, 2};
    // 6 file input: kind, state, fallback label, value id, name, accepted types, size limit
    public static final byte[] FILE_FIELDS = {1, 1, 5, 2, 5, 5, 4};
    // 13 button: button type (1 submit), value id (the label), name
    public static final byte[] BUTTON_FIELDS = {1, 2, 5};
    // 4 / 5 checkbox and radio: value id ("1" checked), name, value
    public static final byte[] CHECK_FIELDS = {2, 5, 5};
    // 9 select: value id (index of the chosen option), index of the option list in options, name
    public static final byte[] SELECT_FIELDS = {2, 2, 5};
    // 27 named anchor: name
    public static final byte[] ANCHOR_FIELDS = {5};

    // Tags with painted content (bit n = tag n), as in the finder's visible mask.
    private static final long PAINT_TAGS = -1970317581143301L;
    // Tags that take the focus, as in the finder's focus mask.
    public static final long FOCUS_TAGS = -4222123828419856L;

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
    public Vector imageSources;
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
    // option lists of the select elements (Vectors of String[] {label, value})
    public Vector options;
    public int cursor;
    public int borderWidth;
    public int color;
    public int refCount;

    public boolean startPage;
    public short viewWidth;
    public int viewHeight;

    private String title;
    private int optionBits;
    private int mode;
    private int type;

    private ImageBundle() {
        this.document = new PageDocument(this);
        this.styles = new StyleTable();
        this.form = new FormState(this);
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
        this.elements.addElement(this);
        this.imageData = new Vector();
        this.imageSources = new Vector();
        this.sources = new Vector();
        this.imageNames = new Vector();
        this.items = new Vector();
        this.options = new Vector();
        this.defaultSize = TapDetector.textFontId;
        this.rootBox.firstDirty = 0;
    }

    public static ImageBundle create() {
        return new ImageBundle();
    }

    /** A page made to hold other pages (the tabbed start page, a stored local page): its layout kind and flags. */
    public static ImageBundle createContainer(int kind, int flags) {
        ImageBundle page = new ImageBundle();
        page.layoutType = kind;
        page.flags = flags;
        return page;
    }

    // ---- element records ----

    public static boolean isPaintTag(byte tag) {
        return tag >= 0 && tag < 64 && (PAINT_TAGS >>> tag & 1L) != 0;
    }

    // Link ends (14, 15) and named anchors (27) take part as boxes of no size, so that they get a
    // position.
    public static boolean isBlockTag(byte tag) {
        return tag == 2 || tag == 14 || tag == 15 || tag == 25 || tag == 27 || isPaintTag(tag);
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

    /** The position of child's origin in root coordinates: the sum of the slot positions up to the root. */
    public static int[] getOffset(LayoutBox parent, LayoutBox child) {
        int[] offset = new int[2];
        for (LayoutBox box = child; box != null && box.parent != null; box = box.parent) {
            int index = box.parent.indexOfChild(box);
            offset[0] += box.parent.xStarts[index];
            offset[1] += box.parent.yStarts[index];
        }
        return offset;
    }

    /**
     * The record of the focused element: elements is a page's element list, whose one entry is
     * the page itself, and index its focusIndex in focusBox. {-1} when there is none.
     */
    public static byte[] getElementRecord(Vector elements, int index) {
        ImageBundle page = (ImageBundle) elements.elementAt(0);
        if (page.focusBox == null || index < 0 || index >= page.focusBox.childCount) {
            return new byte[]{-1};
        }
        return getChildBytes(page.focusBox, index);
    }

    /**
     * The parts of the focused element as {record, box, Integer index}: for a link (tag 14) the
     * elements up to its end (tag 15), for anything else the element itself.
     */
    public static Vector getElementParts(Vector elements, int index) {
        ImageBundle page = (ImageBundle) elements.elementAt(0);
        Vector parts = new Vector();
        LayoutBox box = page.focusBox;
        if (box == null || index < 0 || index >= box.childCount) {
            parts.addElement(new Object[]{new byte[]{-1}, null, new Integer(-1)});
            return parts;
        }
        if (getChildBytes(box, index)[0] == 14) {
            for (int i = index + 1; i < box.childCount && getChildBytes(box, i)[0] != 15; i++) {
                parts.addElement(new Object[]{getChildBytes(box, i), box, new Integer(i)});
            }
        }
        if (parts.size() == 0) {
            parts.addElement(new Object[]{getChildBytes(box, index), box, new Integer(index)});
        }
        return parts;
    }

    public String getString(short index) {
        if (index < 0 || index >= this.strings.size()) {
            return "";
        }
        Object value = this.strings.elementAt(index);
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value == null ? "" : value.toString();
    }

    /** Adds text to the string pool and returns its index. */
    public int addString(String text) {
        this.strings.addElement(text == null ? "" : text);
        return this.strings.size() - 1;
    }

    // ---- builder ----
    //
    // The builder keeps a stack of open elements (openElements): each entry is {LayoutBox box,
    // Integer style, Integer kind}. Sections, tables, rows and cells open a box (kind BOX); inline
    // tags and links only carry the style their text inherits (kind TAG, LINK). Every close call
    // ends the innermost open element; the body (the root box) is never closed. setStyle gives
    // its CSS to the next element made.

    private static final int BOX = 0;
    private static final int TAG = 1;
    private static final int LINK = 2;
    private static final int WIDE = 3;

    // Block box tag: a background block (22) for sections and the body.
    private static final byte SECTION_TAG = 22;

    private Vector openElements = new Vector();
    private String pendingStyle;
    private byte[] openSelect;
    private Vector selectOptions;
    private int indent;
    private int background;

    public void reset() {
        this.clear();
        this.openBody();
    }

    public void clear() {
        this.rootBox = new LayoutBox();
        this.rootBox.tag = new byte[]{SECTION_TAG, 0, 0};
        this.rootBox.firstDirty = 0;
        this.rootWidth = 0;
        this.rootHeight = 0;
        this.strings.removeAllElements();
        this.xLists.removeAllElements();
        this.yLists.removeAllElements();
        this.pageData.removeAllElements();
        this.lineSegs.removeAllElements();
        this.lineBoxes.removeAllElements();
        this.styles.clear();
        this.form = new FormState(this);
        this.options.removeAllElements();
        this.items.removeAllElements();
        this.imageData.removeAllElements();
        this.imageSources.removeAllElements();
        this.sources.removeAllElements();
        this.imageNames.removeAllElements();
        this.openElements.removeAllElements();
        this.pendingStyle = null;
        this.openSelect = null;
        this.focusBox = null;
        this.focusIndex = -1;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    public void openBody() {
        this.openElements.removeAllElements();
        this.rootBox.tag = this.rootRecord();
        this.openElements.addElement(new Object[]{this.rootBox, new Integer(LayoutBox.findAttr(this.rootBox.tag)), new Integer(BOX)});
    }

    // The body's record: the page background and a small padding (the container indent on the left).
    private byte[] rootRecord() {
        StringBuffer css = new StringBuffer("padding:2px 3px 2px ").append(3 + this.indent).append("px;");
        if (this.background != 0) {
            css.append("background-color:#").append(Integer.toHexString(this.background)).append(';');
        }
        return record(SECTION_TAG, this.styles.derive(-1, css.toString(), this.defaultSize), -1, null);
    }

    public void complete() {
        this.flushPending();
        this.openElements.removeAllElements();
        this.openSelect = null;
        this.rootBox.invalidate();
        if (this.width > 0) {
            this.rootBox.layout(this.width, this.layoutFlags(), this);
        }
    }

    /**
     * LayoutBox's layout flags for this page: flag 1 (tables as grids, box widths from the
     * screen) for pages from the network in the Standard and Full page modes (setting "1",
     * DeviceInfo.layoutMode); the Fast mode and the browser's own "ext:" pages stack the cells.
     */
    public int layoutFlags() {
        return DeviceInfo.layoutMode != 0 && !ArgumentBuilder.isInternalUrl(this.url) ? 1 : 0;
    }

    public void openSection() {
        this.openBox(SECTION_TAG, null);
    }

    public void closeSection() {
        this.closeElement();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(byte[] title) {
        this.title = title == null ? null : Utf8Decoder.decode(title);
    }

    public void addText(String text) {
        String css = this.takeStyle();
        if (text == null || text.length() == 0) {
            return;
        }
        int style = this.styles.derive(this.currentStyle(), css, this.defaultSize);
        byte[] body = new byte[4];
        writeShort(body, 0, (short) this.addString(text));
        writeShort(body, 2, (short) -1);
        this.addElement(record(0, style, -1, body), -1, -1);
    }

    public void addBreak() {
        this.addElement(new byte[]{2, 0, 0}, -1, -1);
    }

    public void setStyle(String css) {
        this.pendingStyle = this.pendingStyle == null ? css : this.pendingStyle + ";" + css;
    }

    public void openLink(String href, Object data) {
        int style = this.styles.derive(this.currentStyle(), this.takeStyle(), this.defaultSize);
        byte[] body = concat(new byte[][]{string(data instanceof String ? (String) data : null), string(href), new byte[]{-1, -1}, new byte[]{-1}});
        this.addElement(record(14, -1, -1, body), 0, 0);
        this.openElements.addElement(new Object[]{this.currentBox(), new Integer(style), new Integer(LINK)});
    }

    public void closeLink() {
        this.flushPending();
        for (int i = this.openElements.size() - 1; i > 0; i--) {
            if (((Integer) ((Object[]) this.openElements.elementAt(i))[2]).intValue() == LINK) {
                this.openElements.setSize(i);
                break;
            }
        }
        this.addElement(new byte[]{15, 0, 0}, 0, 0);
    }

    public int addForm(byte[] action, int method, int flags, Object target, Object charset) {
        return this.form.addForm(action == null ? null : Utf8Decoder.decode(action), method, flags,
                target instanceof String ? (String) target : null, charset instanceof String ? (String) charset : null);
    }

    public void addPathField(int form, byte[] name, byte[] id, byte[] value, byte[] label, Object accept, int maxSize, int width, int height, int kind, int state) {
        int style = this.elementStyle(width <= 0 ? "width:100%;" : null);
        int valueId = this.addString(value == null ? "" : Utf8Decoder.decode(value));
        byte[] body = concat(new byte[][]{new byte[]{(byte) kind, (byte) state}, bytes(label), short2(valueId), bytes(name),
                string(accept instanceof String ? (String) accept : null), int4(maxSize)});
        int font = LayoutBox.getStyleFont(this, style);
        this.addElement(record(6, style, -1, body), width > 0 ? width : TapDetector.stringWidth(font, "W") * 12,
                height > 0 ? height : TapDetector.fontHeight(font) + 4);
        this.form.addControl(form, 6, text(name), valueId, null);
    }

    public void addSubmitButton(int form, String name, String label, byte font) {
        int style = this.elementStyle("font-size:" + ((font & 3) == 1 ? "small" : (font & 3) == 2 ? "large" : "medium")
                + ((font & 4) != 0 ? ";font-weight:bold;" : ";"));
        int valueId = this.addString(label == null ? "" : label);
        byte[] body = concat(new byte[][]{new byte[]{1}, short2(valueId), string(name)});
        int used = LayoutBox.getStyleFont(this, style);
        this.addElement(record(13, style, -1, body), TapDetector.stringWidth(used, label) + 10, TapDetector.fontHeight(used) + 6);
        this.form.addControl(form, 13, name, valueId, null);
    }

    public void addEditField(int form, String name, Object id, String value, Object placeholder, byte font, int rows, int maxLength, int width, int mode, int type, boolean password) {
        this.addInput(form, name, TapDetector.toBytes(value == null ? "" : value), placeholder instanceof String ? (String) placeholder : null,
                width, rows > 0 ? rows * (TapDetector.fontHeight(font) + 4) : -1, maxLength, mode, password ? 3 : type);
    }

    public void addHiddenValue(byte[] name, Object id, byte[] value, int form) {
        this.form.addControl(form, 25, text(name), this.addString(value == null ? "" : Utf8Decoder.decode(value)), null);
    }

    public void addHiddenField(int form, String name, String id, String value) {
        this.form.addControl(form, 25, name, this.addString(value == null ? "" : value), null);
    }

    public void addCheckbox(int form, byte[] name, byte[] id, byte[] value, int width, int height, boolean checked, boolean radio, boolean disabled, boolean submit) {
        int style = this.elementStyle("vertical-align:middle;margin-right:3px;");
        int valueId = this.addString(checked ? "1" : "0");
        byte[] body = concat(new byte[][]{short2(valueId), bytes(name), bytes(value)});
        this.addElement(record(radio ? 5 : 4, style, -1, body), width, height);
        this.form.addControl(form, radio ? 5 : 4, text(name), valueId, value == null ? "on" : Utf8Decoder.decode(value));
    }

    public void addTextField(int form, byte[] name, byte[] id, byte[] value, Object placeholder, int width, int height, int maxLength, int mode, int type, int flags) {
        this.addInput(form, text(name), value, placeholder instanceof String ? (String) placeholder : null, width, height, maxLength, mode, type);
    }

    public void addTextField(int form, byte[] name, Object id, byte[] value, int width, int height, int maxLength, int mode, int type, boolean password, boolean readOnly, boolean disabled, boolean submit) {
        this.addInput(form, text(name), value, null, width, height, maxLength, mode, password ? 3 : type);
    }

    // A text input (tag 7): INPUT_FIELDS value id, mode, type, placeholder, name, maximum length.
    private void addInput(int form, String name, byte[] value, String placeholder, int width, int height, int maxLength, int mode, int type) {
        int style = this.elementStyle(width <= 0 ? "width:100%;" : null);
        int valueId = this.addString(value == null ? "" : Utf8Decoder.decode(value));
        byte[] body = concat(new byte[][]{short2(valueId), new byte[]{(byte) (mode == 2 ? 2 : 1), (byte) type}, string(placeholder), string(name),
                short2(maxLength)});
        int font = LayoutBox.getStyleFont(this, style);
        this.addElement(record(7, style, -1, body), width > 0 ? width : TapDetector.stringWidth(font, "W") * 12,
                height > 0 ? height : TapDetector.fontHeight(font) + 4);
        this.form.addControl(form, 7, name, valueId, null);
    }

    public void openSelect(int form, byte[] name, byte[] id, int width, int height, boolean multiple, boolean disabled, boolean submit) {
        int style = this.elementStyle(null);
        int valueId = this.addString("-1");
        this.selectOptions = new Vector();
        this.options.addElement(this.selectOptions);
        byte[] body = concat(new byte[][]{short2(valueId), short2(this.options.size() - 1), bytes(name)});
        this.openSelect = record(9, style, -1, body);
        int font = LayoutBox.getStyleFont(this, style);
        this.addElement(this.openSelect, width > 0 ? width : 0, height > 0 ? height : TapDetector.fontHeight(font) + 4);
        this.form.addControl(form, 9, text(name), valueId, this.selectOptions);
    }

    public void addOption(int form, byte[] label, byte[] value, Object id, boolean selected) {
        if (this.selectOptions == null) {
            return;
        }
        String text = label == null ? "" : Utf8Decoder.decode(label);
        this.selectOptions.addElement(new String[]{text, value == null ? text : Utf8Decoder.decode(value)});
        int valueId = LayoutBox.readShort(this.openSelect, SELECT_FIELDS, 0);
        if (selected || "-1".equals(this.strings.elementAt(valueId))) {
            this.strings.setElementAt(String.valueOf(this.selectOptions.size() - 1), valueId);
        }
    }

    public void closeSelect(int form) {
        if (this.openSelect == null) {
            return;
        }
        LayoutBox box = this.currentBox();
        int index = box.indexOfChild(this.openSelect);
        if (index != -1 && box.widths[index] <= 0) {
            // No width given: the widest option plus the drop-down button.
            int font = LayoutBox.getElementFont(this.openSelect, this);
            int widest = 0;
            for (int i = 0; i < this.selectOptions.size(); i++) {
                widest = Math.max(widest, TapDetector.stringWidth(font, ((String[]) this.selectOptions.elementAt(i))[0]));
            }
            box.widths[index] = (short) (widest + 30);
        }
        this.openSelect = null;
        this.selectOptions = null;
    }

    public void openTable() {
        this.openBox(19, null);
    }

    public void openRow() {
        this.openBox(20, null);
    }

    public void openCell() {
        this.openBox(21, null);
    }

    public void closeElement() {
        this.flushPending();
        if (this.openElements.size() > 1) {
            this.openElements.removeElementAt(this.openElements.size() - 1);
        }
    }

    /**
     * Opens an element by its HTML name: "hr" adds a rule, "a" with a name adds a named anchor,
     * "img" is followed by addImage; any other name is an inline element whose style the text
     * inside takes. closeTag ends it. An element with display:none opens a hidden box instead
     * (see openBox).
     */
    public void openTag(String tag, Object data) {
        int style = this.styles.derive(this.currentStyle(), this.pendingStyle, this.defaultSize);
        if (this.styles.getValue(style, 5) == StyleTable.NONE) {
            this.openBox(SECTION_TAG, null);
            return;
        }
        if ("hr".equals(tag)) {
            this.pendingStyle = null;
            this.addBreak();
            this.addElement(record(12, this.styles.derive(style, "width:100%;margin:2px 0", this.defaultSize), -1, null), 1, 1);
            this.addBreak();
        } else if ("a".equals(tag) && data instanceof String) {
            this.pendingStyle = null;
            this.addElement(record(27, -1, -1, string((String) data)), 0, 0);
        } else if (!"img".equals(tag)) {
            this.pendingStyle = null;
        }
        this.openElements.addElement(new Object[]{this.currentBox(), new Integer(style), new Integer(TAG)});
    }

    public void closeTag() {
        this.closeElement();
    }

    /**
     * An image (tag 3). Each image takes two ids: the data (or null) with its name, then an
     * Integer that points at it, which the element refers to (hasRedirect/redirectOf). A name
     * "ext:li:..." is a built-in image (tag flag 1).
     */
    public void addImage(byte[] key, Object id, byte[] data) {
        int style = this.elementStyle(null);
        String name = key == null ? "" : Utf8Decoder.decode(key);
        boolean builtIn = name.startsWith("ext:li:");
        int code = this.imageData.size();
        this.addImageSlot(data, key);
        int imageId = this.imageData.size();
        this.addImageSlot(new Integer(code), key);
        byte[] body = concat(new byte[][]{short2(imageId), string(id instanceof String ? (String) id : null)});
        int w = -1;
        int h = -1;
        if (data != null) {
            int[] size = TapDetector.getImageSize(data);
            w = size[0];
            h = size[1];
        }
        this.addElement(record(3, style, builtIn ? 1 : 0, body), w, h);
    }

    public void addImageSlot(Object data, byte[] name) {
        this.imageData.addElement(data);
        this.imageNames.addElement(name);
        this.imageSources.addElement(name != null && name.length > 0 ? name : null);
        this.sources.addElement(name != null && name.length > 0 ? name : null);
    }

    /** A label cell of a file-info row: its background from the style before it. */
    public void startCell() {
        this.openBox(SECTION_TAG, "display:inline-block;padding:1px 3px;");
    }

    public void endCell() {
        this.closeElement();
    }

    /** Opens a full-width block (the style before it sets the width). */
    public void openWideBlock() {
        if (((Integer) ((Object[]) this.openElements.lastElement())[2]).intValue() == WIDE) {
            this.closeElement();
        }
        this.openBox(SECTION_TAG, null, null, WIDE);
    }

    public void endList() {
        this.closeElement();
    }

    /** Puts the focus on the first focusable element (index -1), or on the one at index of the body. */
    public void finish(boolean focusFirst, int index) {
        this.focusBox = null;
        this.focusIndex = -1;
        if (!focusFirst) {
            return;
        }
        LayoutBox[] box = {this.rootBox};
        int[] at = {index};
        if (index >= 0 && index < this.rootBox.childCount && this.isSelectable(this.rootBox, index)
                || this.document.findNext(this.rootBox, FOCUS_TAGS, null, box, at, 1) != null) {
            this.focusBox = box[0];
            this.focusIndex = at[0];
        }
    }

    // ---- builder helpers ----

    private LayoutBox currentBox() {
        if (this.openElements.size() == 0) {
            this.openBody();
        }
        return (LayoutBox) ((Object[]) this.openElements.lastElement())[0];
    }

    private int currentStyle() {
        if (this.openElements.size() == 0) {
            this.openBody();
        }
        return ((Integer) ((Object[]) this.openElements.lastElement())[1]).intValue();
    }

    private String takeStyle() {
        String css = this.pendingStyle;
        this.pendingStyle = null;
        return css;
    }

    // A style set with nothing after it is dropped when its element ends.
    private void flushPending() {
        this.pendingStyle = null;
    }

    // The style of a control: the pending CSS over the inherited attributes, extra first.
    private int elementStyle(String extra) {
        String css = this.takeStyle();
        if (extra != null) {
            css = css == null ? extra : extra + css;
        }
        return this.styles.derive(this.currentStyle(), css, this.defaultSize);
    }

    private void openBox(int tag, String extra) {
        this.openBox(tag, extra, null, BOX);
    }

    private void openBox(int tag, String extra, byte[] body, int kind) {
        LayoutBox parent = this.currentBox();
        int style = this.elementStyle(extra);
        LayoutBox box = new LayoutBox();
        // An element with display:none is a hidden box (tag 25, visibility 1): LayoutBox neither
        // lays it out nor paints it.
        box.tag = this.styles.getValue(style, 5) == StyleTable.NONE ? record(25, style, -1, new byte[]{-1, -1, 1})
                : record(tag, style, -1, tag == 21 ? new byte[]{0} : body);
        box.firstDirty = 0;
        addChild(parent, box);
        this.openElements.addElement(new Object[]{box, new Integer(style), new Integer(kind)});
    }

    /**
     * Appends an element record to the innermost open box, with its size when width and height
     * are not negative (the position stays unset until layout). Returns its index.
     */
    public int addElement(byte[] element, int width, int height) {
        LayoutBox box = this.currentBox();
        int index = addChild(box, element);
        if (width >= 0 && height >= 0) {
            box.setChildBounds(index, 4095, 1048575, width, height);
        }
        return index;
    }

    // The slot arrays grow by doubling; new slots start at the unset markers.
    private static int addChild(LayoutBox box, Object child) {
        int n = box.childCount;
        if (n >= box.children.length) {
            int size = box.children.length * 2;
            Object[] children = new Object[size];
            System.arraycopy(box.children, 0, children, 0, n);
            box.children = children;
            short[] xStarts = new short[size];
            short[] widths = new short[size];
            int[] yStarts = new int[size];
            int[] heights = new int[size];
            ArrayUtil.fill(xStarts, (short) 4095);
            ArrayUtil.fill(widths, (short) 4095);
            ArrayUtil.fill(yStarts, 1048575);
            ArrayUtil.fill(heights, 1048575);
            System.arraycopy(box.xStarts, 0, xStarts, 0, n);
            System.arraycopy(box.widths, 0, widths, 0, n);
            System.arraycopy(box.yStarts, 0, yStarts, 0, n);
            System.arraycopy(box.heights, 0, heights, 0, n);
            box.xStarts = xStarts;
            box.widths = widths;
            box.yStarts = yStarts;
            box.heights = heights;
        }
        box.children[n] = child;
        box.childCount = (short) (n + 1);
        if (child instanceof LayoutBox) {
            ((LayoutBox) child).parent = box;
        }
        box.markDirty(n);
        return n;
    }

    /** An element record: tag, header (style index under key 0, tag flags under key 1) and body. */
    public static byte[] record(int tag, int style, int tagFlags, byte[] body) {
        int header = (style >= 0 ? 3 : 0) + (tagFlags >= 0 ? 2 : 0);
        int bodyLength = body == null ? 0 : body.length;
        byte[] element = new byte[3 + header + bodyLength];
        element[0] = (byte) tag;
        writeShort(element, 1, (short) header);
        int offset = 3;
        if (style >= 0) {
            element[offset] = 0;
            writeShort(element, offset + 1, (short) style);
            offset += 3;
        }
        if (tagFlags >= 0) {
            element[offset] = TAG_FLAGS_KEY;
            element[offset + 1] = (byte) tagFlags;
            offset += 2;
        }
        if (body != null) {
            System.arraycopy(body, 0, element, offset, bodyLength);
        }
        return element;
    }

    // A string field: u16 length and UTF-8 bytes.
    private static byte[] string(String text) {
        return bytes(text == null ? null : TapDetector.toBytes(text));
    }

    private static byte[] bytes(byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] field = new byte[2 + length];
        writeShort(field, 0, (short) length);
        if (length > 0) {
            System.arraycopy(data, 0, field, 2, length);
        }
        return field;
    }

    private static String text(byte[] data) {
        return data == null ? null : Utf8Decoder.decode(data);
    }

    private static byte[] short2(int value) {
        byte[] field = new byte[2];
        writeShort(field, 0, (short) value);
        return field;
    }

    private static byte[] int4(int value) {
        byte[] field = new byte[4];
        writeInt(field, 0, value);
        return field;
    }

    private static byte[] concat(byte[][] parts) {
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, all, offset, parts[i].length);
            offset += parts[i].length;
        }
        return all;
    }

    // ---- identity and state ----

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return this.title;
    }

    /** The address shown to the user: the url, without the gateway's "t:ppff|" prefix. */
    public String getAddress() {
        if (this.url != null && this.url.startsWith("t:ppff|")) {
            return this.url.substring(7);
        }
        return this.url;
    }

    /** The address the page was loaded from when it differs from its own (a redirect or base), else null. */
    public String getSourceUrl() {
        if (this.redirect != null && this.redirect.length > 0 && this.redirect[0] != null) {
            return this.redirect[0];
        }
        return this.baseUrl != null && !this.baseUrl.equals(this.url) ? this.baseUrl : null;
    }

    /** The address of the image an image page (mode 3) shows, else of the focused image, or null. */
    public String getResourceUrl() {
        if (!this.isImageResource()) {
            return this.getImageUrl();
        }
        if (this.imageNames.size() == 0 || this.imageNames.elementAt(0) == null) {
            return null;
        }
        return Utf8Decoder.decode((byte[]) this.imageNames.elementAt(0));
    }

    /** The data of the image an image page (mode 3) shows, else of the focused image, or null. */
    public byte[] getResourceData() {
        if (this.isImageResource()) {
            return this.document.getImageData(0);
        }
        byte[] element = this.focused();
        return element != null && isImageType(element[0]) ? this.document.getImageData(LayoutBox.readShort(element, element[0] == 3 ? IMAGE_FIELDS : OBJECT_FIELDS, 0)) : null;
    }

    public boolean isImageResource() {
        return this.mode == 3;
    }

    /** The page's size in bytes: its records, texts and image data. */
    public int getSize() {
        int size = boxSize(this.rootBox);
        for (int i = 0; i < this.strings.size(); i++) {
            size += this.getString((short) i).length();
        }
        for (int i = 0; i < this.imageData.size(); i++) {
            if (this.imageData.elementAt(i) instanceof byte[]) {
                size += ((byte[]) this.imageData.elementAt(i)).length;
            }
        }
        return size;
    }

    private static int boxSize(LayoutBox box) {
        int size = box.tag == null ? 0 : box.tag.length;
        for (int i = 0; i < box.childCount; i++) {
            size += box.children[i] instanceof LayoutBox ? boxSize((LayoutBox) box.children[i]) : ((byte[]) box.children[i]).length;
        }
        return size;
    }

    /** The accepted types of the focused file input, or null. */
    public String getAcceptTypes() {
        byte[] element = this.focused();
        if (element == null || element[0] != 6) {
            return null;
        }
        String accept = LayoutBox.readString(element, FILE_FIELDS, 5);
        return accept.length() == 0 ? null : accept;
    }

    /** The size limit of the focused file input, -1 for none. */
    public int getMaxFileSize() {
        byte[] element = this.focused();
        return element == null || element[0] != 6 ? -1 : LayoutBox.readShort(element, FILE_FIELDS, 6);
    }

    // The focused element's record, or null.
    private byte[] focused() {
        if (this.focusBox == null || this.focusIndex < 0 || this.focusIndex >= this.focusBox.childCount) {
            return null;
        }
        return getChildBytes(this.focusBox, this.focusIndex);
    }

    public void setFlag(int bit) {
        this.optionBits |= 1 << bit;
    }

    public boolean hasFlag(int bit) {
        return (this.optionBits & 1 << bit) != 0;
    }

    public void clearFlag(int bit) {
        this.optionBits &= ~(1 << bit);
    }

    /** A bit of the load state (setStatus): bit 0 is set while the page loads. */
    public boolean checkFlag(int bit) {
        return (this.state & 1 << bit) != 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStatus(int status) {
        this.state = status;
    }

    /** The cache flag of the request that made the page (slot 9 of the request array), 0 without one. */
    public int getCacheMode() {
        if (this.requestInfo != null && this.requestInfo.length > 9 && this.requestInfo[9] instanceof int[]) {
            return ((int[]) this.requestInfo[9])[1];
        }
        return 0;
    }

    /** Whether the page came straight from its site (an http address) rather than from the gateway. */
    public boolean isWapDirect() {
        return this.url != null && this.url.startsWith("http") && !LoadTask.isGatewayUrl(this.url);
    }

    public boolean isReady() {
        return !this.checkFlag(0);
    }

    /**
     * Whether the page was taken from a stored copy (a saved page read back) rather than fetched:
     * it has a web address but no request of its own (startLoad gives every fetched page one).
     */
    public boolean isFromCache() {
        return this.requestInfo == null && this.url != null && !this.url.startsWith(UrlPrefixes.INTERNAL);
    }

    /** Simple mode: the page is shown as text only, so an anchor scrolls to itself, not to what follows it. */
    public boolean isSimpleMode() {
        return this.isTextOnly();
    }

    public boolean isLoading() {
        return this.checkFlag(0);
    }

    /**
     * Writes the page's own records as a saved ".uhtml" page; read(DataInputStream) reads them back
     * in the same order: url, base url and title (UTF, "" for none), the element tree from rootBox
     * (writeBox), then the string pool, the line-end table (pageData), the image names and the
     * image data, each as one value (writeValue), the style table (StyleTable.write), and last
     * the select option lists and the form state (FormState's forms and controls), each as one value.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(this.url == null ? "" : this.url);
        out.writeUTF(this.baseUrl == null ? "" : this.baseUrl);
        out.writeUTF(this.title == null ? "" : this.title);
        writeBox(out, this.rootBox);
        writeValue(out, this.strings);
        writeValue(out, this.pageData);
        writeValue(out, this.imageNames);
        writeValue(out, this.imageData);
        this.styles.write(out);
        writeValue(out, this.options);
        writeValue(out, this.form.forms);
        writeValue(out, this.form.controls);
    }

    // A box: its tag record, the child count, then each child as 0, its record and its size (width
    // short, height int), or 1 and its box.
    private static void writeBox(DataOutputStream out, LayoutBox box) throws IOException {
        writeValue(out, box.tag);
        out.writeShort(box.childCount);
        for (int i = 0; i < box.childCount; i++) {
            if (box.children[i] instanceof LayoutBox) {
                out.writeByte(1);
                writeBox(out, (LayoutBox) box.children[i]);
            } else {
                out.writeByte(0);
                writeValue(out, box.children[i]);
                out.writeShort(box.widths[i]);
                out.writeInt(box.heights[i]);
            }
        }
    }

    // A value: a type byte (0 none, 1 String, 2 byte[], 3 short[], 4 int[], 5 Vector, 6 Integer,
    // 7 char[], 8 Object[], 9 String[]) and its contents, arrays and Vectors as an int count and
    // their items.
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeByte(1);
            out.writeUTF((String) value);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.writeByte(2);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof short[]) {
            short[] shorts = (short[]) value;
            out.writeByte(3);
            out.writeInt(shorts.length);
            for (int i = 0; i < shorts.length; i++) {
                out.writeShort(shorts[i]);
            }
        } else if (value instanceof int[]) {
            int[] ints = (int[]) value;
            out.writeByte(4);
            out.writeInt(ints.length);
            for (int i = 0; i < ints.length; i++) {
                out.writeInt(ints[i]);
            }
        } else if (value instanceof Integer) {
            out.writeByte(6);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof char[]) {
            out.writeByte(7);
            out.writeUTF(new String((char[]) value));
        } else if (value instanceof Vector) {
            Vector items = (Vector) value;
            out.writeByte(5);
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                writeValue(out, items.elementAt(i));
            }
        } else if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            out.writeByte(value instanceof String[] ? 9 : 8);
            out.writeInt(items.length);
            for (int i = 0; i < items.length; i++) {
                writeValue(out, items[i]);
            }
        } else {
            out.writeByte(0);
        }
    }

    /** Reads a page written by write(DataOutputStream). */
    public void read(DataInputStream in) throws IOException {
        this.clear();
        String value = in.readUTF();
        this.url = value.length() == 0 ? null : value;
        value = in.readUTF();
        this.baseUrl = value.length() == 0 ? null : value;
        value = in.readUTF();
        this.title = value.length() == 0 ? null : value;
        this.rootBox = readBox(in);
        copy((Vector) readValue(in), this.strings);
        // the line-end table belongs to the wrapped text of the saved layout
        readValue(in);
        copy((Vector) readValue(in), this.imageNames);
        copy((Vector) readValue(in), this.imageData);
        this.styles.read(in);
        copy((Vector) readValue(in), this.options);
        copy((Vector) readValue(in), this.form.forms);
        copy((Vector) readValue(in), this.form.controls);
        for (int i = 0; i < this.imageNames.size(); i++) {
            this.imageSources.addElement(this.imageNames.elementAt(i));
            this.sources.addElement(this.imageNames.elementAt(i));
        }
    }

    private static void copy(Vector from, Vector to) {
        for (int i = 0; from != null && i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    private static LayoutBox readBox(DataInputStream in) throws IOException {
        LayoutBox box = new LayoutBox();
        box.tag = (byte[]) readValue(in);
        box.firstDirty = 0;
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            if (in.readByte() == 1) {
                addChild(box, readBox(in));
                continue;
            }
            byte[] element = (byte[]) readValue(in);
            short width = in.readShort();
            int height = in.readInt();
            int index = addChild(box, element);
            if (element[0] == 32) {
                // Wrapped text is laid out again from one line: its line lists were not saved.
                element[0] = 0;
                LayoutBox.writeField(element, TEXT_FIELDS, 1, -1);
            } else if (element[0] != 0) {
                box.setChildBounds(index, 4095, 1048575, width, height);
            }
        }
        return box;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        if (type == 1) {
            return in.readUTF();
        }
        if (type == 0) {
            return null;
        }
        if (type == 7) {
            return in.readUTF().toCharArray();
        }
        int count = in.readInt();
        if (type == 6) {
            return new Integer(count);
        }
        switch (type) {
            case 2: {
                byte[] bytes = new byte[count];
                in.readFully(bytes);
                return bytes;
            }
            case 3: {
                short[] shorts = new short[count];
                for (int i = 0; i < count; i++) {
                    shorts[i] = in.readShort();
                }
                return shorts;
            }
            case 4: {
                int[] ints = new int[count];
                for (int i = 0; i < count; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 8:
            case 9: {
                Object[] items = type == 9 ? new String[count] : new Object[count];
                for (int i = 0; i < count; i++) {
                    items[i] = readValue(in);
                }
                return items;
            }
            default: {
                Vector items = new Vector();
                for (int i = 0; i < count; i++) {
                    items.addElement(readValue(in));
                }
                return items;
            }
        }
    }

    /** Ends the building of a page read in: nothing stays open. */
    public void finishLoading() {
        this.openElements.removeAllElements();
        this.pendingStyle = null;
        this.openSelect = null;
    }

    /** Lays the whole tree out again at the page width. */
    public void finishLayout() {
        this.rootBox.invalidate();
        if (this.width > 0) {
            this.rootBox.layout(this.width, this.layoutFlags(), this);
        }
    }

    /** After a setting change: the default font is taken again and the tree is laid out anew. */
    public void rebuild() {
        this.defaultSize = TapDetector.textFontId;
        this.finishLayout();
    }

    /** Releases the page's content: the tree, texts, styles and images. */
    public void dispose() {
        this.clear();
        this.controller = null;
        this.photos = null;
    }

    /** Ends the set-up of a page with no content of its own (the waiting page): an empty body. */
    public void finishSetup() {
        this.openBody();
        this.complete();
    }

    // styleFlags: 1 no title, 2 no scroll bar, 4 no input (as createMsgPage sets them).
    public void hideTitle() {
        this.styleFlags |= 1;
    }

    public void hideScrollBar() {
        this.styleFlags |= 2;
    }

    public void disableInput() {
        this.styleFlags |= 4;
    }

    public void setStartPage(boolean startPage) {
        this.startPage = startPage;
    }

    /** The left indent of the page's content (the icon column of a tab page). */
    public void setIndent(byte indent) {
        this.indent = indent;
        this.rootBox.tag = this.rootRecord();
    }

    public void setBackgroundColor(int rgb) {
        this.background = rgb;
        this.rootBox.tag = this.rootRecord();
    }

    // ---- geometry ----

    public void setArea(byte top, int width, int height) {
        this.top = top;
        this.width = (short) width;
        this.height = (short) height;
    }

    /** The size of the view the page shows in. */
    public void setViewSize(int width, int height) {
        this.viewWidth = (short) width;
        this.viewHeight = height;
    }

    /** The viewport: its width, and its height (0 = as tall as the content). */
    public void setViewport(int width, int height) {
        this.viewWidth = (short) width;
        this.viewHeight = height;
    }

    public void setWidth(int width) {
        this.width = (short) width;
    }

    /** The content size: its width and the margin kept beside it. */
    public void setSize(int width, int margin) {
        this.maxWidth = (short) width;
        this.margin = (short) margin;
    }

    public boolean isScaled() {
        return this.zoom != 256;
    }

    public int scale(int value) {
        return value * this.zoom >> 8;
    }

    /** Sizes from the style are used except in the overview. */
    public boolean allowsExplicitSize() {
        return !this.isOverviewMode();
    }

    /** The overview: the page is drawn smaller than its size (zoom below 256). */
    public boolean isOverviewMode() {
        return this.zoom < 256;
    }

    public void exitOverviewMode() {
        if (this.zoom < 256) {
            this.zoom = 256;
            this.scrollTo(this.scrollX, this.scrollY);
        }
    }

    /** A distance on screen as a distance in the page. */
    public int toContentDelta(int delta) {
        return (delta << 8) / this.zoom;
    }

    public int toContentX(int x) {
        return this.scrollX + this.toContentDelta(x);
    }

    public int toContentY(int y) {
        return this.scrollY + this.toContentDelta(y);
    }

    public boolean isInMode(int mode) {
        return this.mode == mode;
    }

    /** Whether content lies beyond the view's left edge (the page is scrolled right). */
    public boolean atLeftEdge() {
        return this.scrollX > 0;
    }

    /** Whether content lies beyond the view's right edge. */
    public boolean atRightEdge() {
        return this.scrollX + this.width < this.rootWidth;
    }

    /** Scrolls by dx, dy within the content; true when the position changed. */
    public boolean scrollContent(int dx, int dy) {
        short x = this.scrollX;
        int y = this.scrollY;
        this.scrollTo(x + dx, y + dy);
        return x != this.scrollX || y != this.scrollY;
    }

    /** Scrolls to x, y, kept between 0 and the content size less the view (in page units). */
    public void scrollTo(int x, int y) {
        this.scrollX = (short) Math.max(0, Math.min(x, this.rootWidth - this.toContentDelta(this.width)));
        this.scrollY = Math.max(0, Math.min(y, this.rootHeight - this.toContentDelta(this.height)));
    }

    /** The position of an element in root coordinates (a link's first part, wrapped text's first line). */
    public int[] getPosition(LayoutBox box, int index) {
        int[] position = getOffset(null, box);
        byte[] element = getChildBytes(box, index);
        if (element[0] == 14 && index + 1 < box.childCount && getChildBytes(box, index + 1)[0] != 15) {
            index++;
            element = getChildBytes(box, index);
        }
        short[] xs;
        int[] ys;
        if (element[0] == 32 && (xs = box.getXArray(index, this)) != null && (ys = box.getYArray(index, this)) != null && xs.length > 0) {
            position[0] += xs[0];
            position[1] += ys[0];
        } else if (box.xStarts[index] != 4095 && box.yStarts[index] != 1048575) {
            position[0] += box.xStarts[index];
            position[1] += box.yStarts[index];
        }
        return position;
    }

    /** The root is painted scaled: the top of the drawn area, in page units, is kept for the image loader. */
    public void trackBox(LayoutBox box) {
        this.minYScaled = this.scrollY;
    }

    /** Menu and list pages (type 2). */
    public boolean isInteractive() {
        return this.type == 2;
    }

    /** Text-only: the Images setting (key "3", DeviceInfo.imageLevel) is Off. */
    public boolean isTextOnly() {
        return DeviceInfo.imageLevel == 0;
    }

    // ---- focus, forms, handlers ----

    public boolean isSelectable(LayoutBox box, int index) {
        byte tag = getChildBytes(box, index)[0];
        return tag >= 0 && tag < 64 && (FOCUS_TAGS >>> tag & 1L) != 0;
    }

    /**
     * Activates the focused element and returns the screen areas to repaint: a link opens in the
     * current window, a checkbox toggles, a radio button is checked, a select takes its next
     * option, a submit button sends its form.
     */
    public int activateFocused() {
        byte[] element = this.focused();
        BrowserScreen screen = BrowserScreen.getInstance();
        if (element == null) {
            return 0;
        }
        switch (element[0]) {
            case 4:
            case 5: {
                int id = LayoutBox.readShort(element, CHECK_FIELDS, 0);
                boolean checked = this.getString((short) id).startsWith("1");
                this.strings.setElementAt(element[0] == 4 && checked ? "0" : "1", id);
                return 318;
            }
            case 9: {
                int id = LayoutBox.readShort(element, SELECT_FIELDS, 0);
                int count = this.document.getOptions(element).size();
                if (count > 0) {
                    this.strings.setElementAt(String.valueOf((StringUtil.parseInt(this.getString((short) id), -1) + 1) % count), id);
                }
                return 318;
            }
            case 7:
                // A text field: the window's editor, as Fire opens it.
                if (screen != null) {
                    screen.getActiveWindow().editField(this);
                }
                return 0;
            case 6:
                // A file field: kind 2 is the folder field of a save page (folder picker), any
                // other a page's file input (file picker for the upload).
                if (screen != null) {
                    if (LayoutBox.readShort(element, FILE_FIELDS, 0) == 2) {
                        screen.chooseSaveFolder(this);
                    }
                    else {
                        screen.chooseUploadFile();
                    }
                }
                return 318;
            case 13: {
                // A submission is sent anew, never taken from the window's cache (mode 2, as the
                // re-submission of a pending form): a form posting to its own page's address, such
                // as the "ext:dwsave" save page, would otherwise just show that page again.
                Object[] request = this.document.buildRequest(element, 2);
                if (request != null && screen != null) {
                    BrowserWindow window = screen.getActiveWindow();
                    // The form's page is the referrer (target[1], which handleUrl hands to the save
                    // actions of "ext:dwsave", "ext:ds" and "ext:pagesave"); the answer goes into a
                    // new page, as in the re-submission of a pending form (resubmitPendingRequest).
                    screen.startLoad(request, StringResources.createTargetFrom(window, this, 0, StringResources.createPage(0)));
                }
                return 318;
            }
            case 14:
                if (screen != null) {
                    this.document.openLink(screen.getActiveWindow(), element);
                }
                return 318;
            default:
                return 0;
        }
    }

    /** The focused element when it is a link, or null. */
    public byte[] getFocusedLink() {
        byte[] element = this.focused();
        return element != null && isLinkType(element[0]) ? element : null;
    }

    /** The address of the focused link, or of the link the focused element is in; null when there is none. */
    public String getLinkUrl() {
        if (this.focused() == null) {
            return null;
        }
        for (int i = this.focusIndex; i >= 0; i--) {
            byte[] element = getChildBytes(this.focusBox, i);
            if (element[0] == 14) {
                return LayoutBox.readString(element, LINK_FIELDS, 1);
            }
            if (element[0] == 15 && i < this.focusIndex) {
                return null;
            }
        }
        return null;
    }

    /** The address of the focused image, or of the first image of the focused link; null when there is none. */
    public String getImageUrl() {
        Vector parts = getElementParts(this.elements, this.focusIndex);
        for (int i = 0; i < parts.size(); i++) {
            byte[] element = (byte[]) ((Object[]) parts.elementAt(i))[0];
            if (isImageType(element[0])) {
                int id = LayoutBox.readShort(element, element[0] == 3 ? IMAGE_FIELDS : OBJECT_FIELDS, 0);
                Object name = id >= 0 && id < this.imageNames.size() ? this.imageNames.elementAt(id) : null;
                return name == null ? null : Utf8Decoder.decode((byte[]) name);
            }
        }
        return null;
    }

    /** Puts text into the focused text or file input. */
    public void setText(char[] text) {
        byte[] element = this.focused();
        if (element != null && (element[0] == 7 || element[0] == 6)) {
            int id = element[0] == 7 ? LayoutBox.readShort(element, INPUT_FIELDS, 0) : LayoutBox.readShort(element, FILE_FIELDS, 3);
            this.strings.setElementAt(text == null ? new char[0] : text, id);
        }
    }

    public boolean hasController() {
        return this.controller != null;
    }

    public void setHandler(Screen handler) {
        this.controller = handler;
    }

    // ---- images ----

    // An animated image's entry in imageData is a short[] of the ids of its frames; each frame
    // shows for FRAME_DELAY ms.
    private static final short FRAME_DELAY = 100;

    /** The id of the frame an animated image shows now. */
    public int getImageCode(int imageId) {
        return this.getFrameImage(this.getFrameIndex(imageId), imageId);
    }

    public int getFrameIndex(int imageId) {
        Object frames = this.imageData.elementAt(imageId);
        if (!(frames instanceof short[]) || ((short[]) frames).length == 0) {
            return 0;
        }
        return (int) (System.currentTimeMillis() / FRAME_DELAY % ((short[]) frames).length);
    }

    public int getFrameImage(int frame, int imageId) {
        Object frames = this.imageData.elementAt(imageId);
        if (!(frames instanceof short[]) || ((short[]) frames).length == 0) {
            return imageId;
        }
        short[] ids = (short[]) frames;
        return ids[(frame % ids.length + ids.length) % ids.length];
    }

    public short getImageDelay(int imageId) {
        return this.isAnimated(imageId) ? FRAME_DELAY : 0;
    }

    /** Whether the image is animated (its entry holds frames). */
    public boolean isAnimated(int imageId) {
        return imageId >= 0 && imageId < this.imageData.size() && this.imageData.elementAt(imageId) instanceof short[];
    }

    /** Whether the image's entry points at another id that holds its data. */
    public boolean hasRedirect(int imageId) {
        return imageId >= 0 && imageId < this.imageData.size() && this.imageData.elementAt(imageId) instanceof Integer;
    }

    public int redirectOf(int imageId) {
        return this.hasRedirect(imageId) ? ((Integer) this.imageData.elementAt(imageId)).intValue() : imageId;
    }

    /**
     * Whether the image at box / index still meets the drawn area (x, y, width, height) and so
     * is worth decoding; each accepted decode is counted in loadCount.
     */
    public boolean prepare(LayoutBox box, int index, short x, int y, int width, int height, int mode) {
        if (box != null && index >= 0 && index < box.childCount && box.xStarts[index] != 4095) {
            int[] origin = getOffset(null, box);
            int left = origin[0] + box.xStarts[index];
            int top = origin[1] + box.yStarts[index];
            if (!HitTester.hits(left, top, Math.max(1, box.widths[index]), Math.max(1, box.heights[index]), x, y, width, height)) {
                return false;
            }
        }
        this.loadCount++;
        return true;
    }
}
