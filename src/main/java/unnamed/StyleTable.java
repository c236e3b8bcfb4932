/*
 * Turns CSS declaration text into numbered styles and answers per-attribute queries on them. Each
 * style is a pair of arrays of COUNT slots, an int value and a byte type per attribute id. Type 0
 * means the attribute is unset and its value stays at DEFAULTS. derive builds a new pair from a
 * parent style's inherited slots plus parsed declarations, and add keys a Hashtable on the set
 * slots so an identical style keeps one index. write and read carry the slots as (id, type, value)
 * records, and getValue, getType and resolve read them back by index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The resolved styles of a page (ImageBundle.styles), queried by style index and attribute id.
 * Types: 16 keyword, 1 percent, 9 pixels.
 *
 * Attribute ids (as LayoutBox reads them): 0 background colour, 4 colour, 5 display, 7 font id,
 * 12 line height, 16 text-align, 17 text-decoration, 22..25 margins (top, right, bottom, left),
 * 26..29 border colours, 30..33 border widths, 34..37 border styles (top, right, bottom, left),
 * 38..41 paddings (top, right, bottom, left), 42 width, 43 height (a minimum for boxes), 48 and 49
 * background position, 50 background repeat, 51 background image id, 60 vertical-align.
 * A style is a full set of attribute values: an attribute the CSS does not set keeps its default
 * (see DEFAULTS).
 */
public final class StyleTable {
    /**
     * Slot count of every values and types array; attribute ids must stay below it, and write
     * stores each id in one byte.
     */
    public static final int COUNT = 64;

    // Keyword values, as LayoutBox compares them.
    public static final int AUTO = 1;
    // display:none; ImageBundle makes such an element a hidden box (tag 25).
    public static final int NONE = 36;
    public static final int CENTER = 8;
    public static final int REPEAT_X = 21;
    public static final int REPEAT_Y = 22;
    public static final int NO_REPEAT = 23;
    public static final int INLINE = 37;
    public static final int BLOCK = 38;
    public static final int INLINE_BLOCK = 41;
    public static final int TABLE = 50;
    public static final int TOP = 56;
    public static final int RIGHT = 57;
    public static final int BOTTOM = 58;
    public static final int LEFT = 59;
    public static final int OVERLINE = 105;
    public static final int LINE_THROUGH = 106;
    public static final int BASELINE = 111;
    /**
     * apply stores vertical-align "top" as TEXT_TOP, so TOP itself is written only for
     * background-position.
     */
    public static final int TEXT_TOP = 114;
    public static final int MIDDLE = 115;
    public static final int TEXT_BOTTOM = 116;
    // Border styles: 1 is Graphics.DOTTED for Canvas.setStrokeStyle, 29 a solid line.
    public static final int DOTTED = 1;
    public static final int SOLID = 29;

    // Inherited by the text and boxes inside an element: colour, font, line height, alignment,
    // decoration.
    private static final int[] INHERITED = {4, 7, 12, 16, 17};

    private static final int[] DEFAULTS = new int[COUNT];

    static {
        // Display, font, background position, repeat and image default to -1; text-align defaults
        // to LEFT and vertical-align to BASELINE.
        DEFAULTS[5] = -1;
        DEFAULTS[7] = -1;
        DEFAULTS[16] = LEFT;
        DEFAULTS[48] = -1;
        DEFAULTS[49] = -1;
        DEFAULTS[50] = -1;
        DEFAULTS[51] = -1;
        DEFAULTS[60] = BASELINE;
    }

    /**
     * The name at each position of COLOR_NAMES has its RGB value at the same position of
     * COLOR_VALUES; both spellings of grey share one value.
     */
    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver",
            "maroon", "navy", "purple", "teal", "olive", "lime", "aqua", "fuchsia", "orange"};
    private static final int[] COLOR_VALUES = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x808080, 0x808080,
            0xc0c0c0, 0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00ff00, 0x00ffff, 0xff00ff, 0xffa500};

    /**
     * values and types grow together, so the same position in each belongs to one style, and that
     * position is the style index.
     */
    private final Vector values = new Vector();
    private final Vector types = new Vector();
    /**
     * Maps the key built by add to the index of the style it describes.
     */
    private final Hashtable index = new Hashtable();

    public int getType(int style, int attr) {
        // An index outside the table, such as the -1 that derive returns, reads as unset (type 0);
        // attr itself is not range-checked.
        if (style < 0 || style >= this.types.size()) {
            return 0;
        }
        return ((byte[]) this.types.elementAt(style))[attr];
    }

    /** The value; an attribute the style does not set gives its default (-1 for display, font, background image and position). */
    public int getValue(int style, int attr) {
        if (style < 0 || style >= this.values.size()) {
            return DEFAULTS[attr];
        }
        return ((int[]) this.values.elementAt(style))[attr];
    }

    /** The value in pixels, percentages taken of base. */
    public int resolve(int style, int attr, int base) {
        // The type picks the unit. For example, type 1 with value 50 against a base of 320 gives
        // 50 * 320 / 100 = 160, truncated; an unset attribute gives 0.
        switch (this.getType(style, attr)) {
            case 1:
                return this.getValue(style, attr) * base / 100;
            case 9:
                return this.getValue(style, attr);
            case 16:
                return Metrics.keywordValue(this.getValue(style, attr));
            default:
                return 0;
        }
    }

    public int size() {
        return this.values.size();
    }

    public void clear() {
        this.values.removeAllElements();
        this.types.removeAllElements();
        this.index.clear();
    }

    /**
     * The style of an element inside an element styled parent, with the declarations of css
     * ("name:value;...") over it: only the inherited attributes come from parent. -1 when the
     * result sets nothing. Font sizes and ems are taken relative to the inherited font, or to
     * baseFont when the parent sets none.
     */
    public int derive(int parent, String css, int baseFont) {
        int[] v = new int[COUNT];
        // t starts all zero, so only slots written by inheritance or by parse count as set.
        byte[] t = new byte[COUNT];
        for (int i = 0; i < COUNT; i++) {
            v[i] = DEFAULTS[i];
        }
        boolean set = false;
        // A parent outside the table, such as -1, inherits nothing.
        if (parent >= 0 && parent < this.values.size()) {
            int[] pv = (int[]) this.values.elementAt(parent);
            byte[] pt = (byte[]) this.types.elementAt(parent);
            for (int i = 0; i < INHERITED.length; i++) {
                int a = INHERITED[i];
                // Only attributes the parent actually set are copied, together with their type;
                // the rest keep DEFAULTS.
                if (pt[a] != 0) {
                    v[a] = pv[a];
                    t[a] = pt[a];
                    set = true;
                }
            }
        }
        if (css != null && css.length() > 0) {
            // Declarations are applied after inheritance, so they override inherited values, and
            // font sizes read the inherited font when the parent sets one.
            set |= parse(css, v, t, baseFont);
        }
        if (!set) {
            // Nothing was inherited and no declaration applied; getValue on -1 then yields
            // DEFAULTS.
            return -1;
        }
        return this.add(v, t);
    }

    private int add(int[] v, byte[] t) {
        // The key lists each set slot in id order as "id:type:value;". For example, a red colour
        // alone gives "4:16:16711680;". Unset slots from derive hold DEFAULTS, so equal keys mean
        // equal arrays.
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < COUNT; i++) {
            if (t[i] != 0) {
                key.append(i).append(':').append(t[i]).append(':').append(v[i]).append(';');
            }
        }
        String k = key.toString();
        Integer known = (Integer) this.index.get(k);
        // When an equal style is already stored, its index is returned and the new arrays are
        // dropped.
        if (known != null) {
            return known.intValue();
        }
        this.values.addElement(v);
        this.types.addElement(t);
        int n = this.values.size() - 1;
        this.index.put(k, new Integer(n));
        return n;
    }

    /** Writes the styles: their count, then each style's set attributes as (id, type, value), ended by id -1. */
    public void write(DataOutputStream out) throws IOException {
        // The layout is a short count, then for each style its set slots as byte id, byte type and
        // int value, then a -1 byte; unset slots come back as DEFAULTS in read.
        out.writeShort(this.values.size());
        for (int n = 0; n < this.values.size(); n++) {
            int[] v = (int[]) this.values.elementAt(n);
            byte[] t = (byte[]) this.types.elementAt(n);
            for (int i = 0; i < COUNT; i++) {
                if (t[i] != 0) {
                    out.writeByte(i);
                    out.writeByte(t[i]);
                    out.writeInt(v[i]);
                }
            }
            out.writeByte(-1);
        }
    }

    /** Reads styles written by write, in place of the table's own. */
    public void read(DataInputStream in) throws IOException {
        // Clearing first gives the read styles indexes 0 up to count-1 in stream order.
        this.clear();
        int count = in.readShort();
        for (int n = 0; n < count; n++) {
            int[] v = new int[COUNT];
            byte[] t = new byte[COUNT];
            for (int i = 0; i < COUNT; i++) {
                v[i] = DEFAULTS[i];
            }
            // readByte is signed, so the -1 written by write ends this style.
            for (int attr = in.readByte(); attr >= 0; attr = in.readByte()) {
                t[attr] = in.readByte();
                v[attr] = in.readInt();
            }
            this.values.addElement(v);
            this.types.addElement(t);
        }
    }

    // ---- CSS declarations ----

    private static boolean parse(String css, int[] v, byte[] t, int baseFont) {
        // set turns true once any declaration applies; a later declaration of the same attribute
        // overwrites the earlier slot.
        boolean set = false;
        int start = 0;
        int length = css.length();
        while (start < length) {
            int end = css.indexOf(';', start);
            if (end == -1) {
                end = length;
            }
            String declaration = css.substring(start, end);
            start = end + 1;
            int colon = declaration.indexOf(':');
            // A colon at -1 (no colon) or at 0 (empty name) skips the declaration.
            if (colon <= 0) {
                continue;
            }
            String name = declaration.substring(0, colon).trim().toLowerCase();
            String value = declaration.substring(colon + 1).trim();
            // Everything from '!' on is dropped, so "red !important" becomes "red".
            int important = value.indexOf('!');
            if (important != -1) {
                value = value.substring(0, important).trim();
            }
            if (value.length() > 0 && apply(name, value, v, t, baseFont)) {
                set = true;
            }
        }
        return set;
    }

    private static boolean apply(String name, String value, int[] v, byte[] t, int baseFont) {
        String lower = value.toLowerCase();
        // This is the working font id: the style's own if already set, by inheritance or an
        // earlier declaration, otherwise baseFont. Per the code below, its low two bits hold the
        // size, bits 4, 8 and 16 mark bold, italic and underline, and em lengths are measured
        // against it.
        int font = t[7] != 0 ? v[7] : baseFont;
        if (name.equals("color")) {
            return setColor(4, lower, v, t);
        }
        if (name.equals("background-color")) {
            return setColor(0, lower, v, t);
        }
        if (name.equals("background")) {
            // Each word tries colour, then repeat, then image, and || stops at the first that
            // takes it; words that match none, such as position keywords, are ignored.
            String[] parts = words(lower);
            boolean set = false;
            for (int i = 0; i < parts.length; i++) {
                set |= setColor(0, parts[i], v, t) || setRepeat(parts[i], v, t) || setImage(parts[i], v, t);
            }
            return set;
        }
        if (name.equals("background-image")) {
            return setImage(lower, v, t);
        }
        if (name.equals("background-repeat")) {
            return setRepeat(lower, v, t);
        }
        if (name.equals("background-position")) {
            String[] parts = words(lower);
            boolean set = false;
            // At most two words are read. top and bottom go to the vertical slot 49, left and
            // right to 48, and any other word by position, first to 48 and second to 49. "center
            // top" puts CENTER in 48 and TOP in 49; "10px 20%" gives 10 pixels in 48 and 20
            // percent in 49.
            for (int i = 0; i < parts.length && i < 2; i++) {
                int keyword = keyword(parts[i]);
                int attr = keyword == TOP || keyword == BOTTOM ? 49 : keyword == LEFT || keyword == RIGHT ? 48 : 48 + i;
                set |= keyword != -1 ? put(attr, keyword, 16, v, t) : setLength(attr, parts[i], font, v, t);
            }
            return set;
        }
        if (name.equals("display")) {
            // All table forms map to TABLE and list-item to BLOCK; an unknown value returns false
            // and leaves display unset.
            int keyword = lower.equals("inline") ? INLINE : lower.equals("inline-block") ? INLINE_BLOCK
                    : lower.startsWith("table") || lower.equals("inline-table") ? TABLE
                    : lower.equals("block") || lower.equals("list-item") ? BLOCK : lower.equals("none") ? NONE : -1;
            return keyword != -1 && put(5, keyword, 16, v, t);
        }
        if (name.equals("text-align")) {
            int keyword = keyword(lower);
            // justify is stored as LEFT; any other value sets nothing.
            return (keyword == LEFT || keyword == RIGHT || keyword == CENTER) && put(16, keyword, 16, v, t)
                    || lower.equals("justify") && put(16, LEFT, 16, v, t);
        }
        if (name.equals("text-decoration")) {
            // LayoutBox draws over- and through lines; an underline is the font's (font id bit 16).
            int keyword = lower.indexOf("line-through") != -1 ? LINE_THROUGH : lower.indexOf("overline") != -1 ? OVERLINE : 0;
            // The font id is rewritten for every text-decoration value, setting or clearing the
            // underline bit.
            put(7, lower.indexOf("underline") != -1 ? font | 16 : font & ~16, 16, v, t);
            return put(17, keyword, keyword == 0 ? 0 : 16, v, t);
        }
        if (name.equals("vertical-align")) {
            int keyword = lower.equals("baseline") ? BASELINE : lower.equals("middle") ? MIDDLE : lower.equals("bottom") ? BOTTOM
                    : lower.equals("top") || lower.equals("text-top") ? TEXT_TOP : lower.equals("text-bottom") ? TEXT_BOTTOM : -1;
            return keyword != -1 && put(60, keyword, 16, v, t);
        }
        if (name.equals("font-weight")) {
            // Any value not read as bold, "normal" included, clears the bold bit rather than
            // leaving the font alone.
            boolean bold = lower.equals("bold") || lower.equals("bolder") || StringUtil.parseInt(lower, 400) >= 600;
            return put(7, bold ? font | 4 : font & ~4, 16, v, t);
        }
        if (name.equals("font-style")) {
            return put(7, lower.equals("italic") || lower.equals("oblique") ? font | 8 : font & ~8, 16, v, t);
        }
        if (name.equals("font-size")) {
            return put(7, fontSize(font, lower), 16, v, t);
        }
        if (name.equals("font")) {
            // Only bold, italic and size-like words are read; the font is written even when no
            // word matched. A size word such as "12px/1.5" is read by parseFixed as 12, and the
            // rest is ignored.
            String[] parts = words(lower);
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("bold")) {
                    font |= 4;
                } else if (parts[i].equals("italic")) {
                    font |= 8;
                } else if (parts[i].length() > 0 && (parts[i].charAt(0) >= '0' && parts[i].charAt(0) <= '9'
                        || parts[i].endsWith("small") || parts[i].endsWith("large") || parts[i].equals("medium"))) {
                    font = fontSize(font, parts[i]);
                }
            }
            return put(7, font, 16, v, t);
        }
        if (name.equals("line-height")) {
            if (lower.equals("normal")) {
                return false;
            }
            char last = lower.charAt(lower.length() - 1);
            // A value ending in a digit is unitless: "1.5" is 150 in parseFixed, so with a font
            // height of 16 the line height is 150 * 16 / 100 = 24 pixels. "20px" ends in a letter
            // and goes to setLength.
            if (last >= '0' && last <= '9') {
                // A plain number is a multiple of the font height.
                return put(12, parseFixed(lower) * TapDetector.fontHeight(font) / 100, 9, v, t);
            }
            return setLength(12, lower, font, v, t);
        }
        if (name.equals("width")) {
            return setLength(42, lower, font, v, t);
        }
        // height and min-height share slot 43, so whichever comes last wins.
        if (name.equals("height") || name.equals("min-height")) {
            return setLength(43, lower, font, v, t);
        }
        if (name.equals("margin") || name.equals("padding")) {
            int first = name.equals("margin") ? 22 : 38;
            String[] parts = words(lower);
            if (parts.length == 0) {
                return false;
            }
            // one value for all sides; two for top/bottom and right/left; three for top,
            // right/left, bottom; four clockwise from the top
            String top = parts[0];
            String right = parts.length > 1 ? parts[1] : top;
            String bottom = parts.length > 2 ? parts[2] : top;
            String left = parts.length > 3 ? parts[3] : right;
            boolean set = setLength(first, top, font, v, t);
            set |= setLength(first + 1, right, font, v, t);
            set |= setLength(first + 2, bottom, font, v, t);
            // setLength comes before ||, so the left side is written even when set is already
            // true.
            return setLength(first + 3, left, font, v, t) || set;
        }
        int side = side(name);
        // side() finds "-left" and the like anywhere in the name, so "margin-left" gives 3 and
        // slot 22 + 3 = 25.
        if (side != -1 && (name.startsWith("margin-") || name.startsWith("padding-"))) {
            return setLength((name.startsWith("margin-") ? 22 : 38) + side, lower, font, v, t);
        }
        // Matches "border" and the four single-side names, but not names such as
        // "border-top-width", whose second hyphen indexOf('-', 7) finds. "border-left: 2px solid
        // red" sets 33 to 2 pixels, 37 to SOLID and 29 to red.
        if (name.equals("border") || side != -1 && name.startsWith("border-") && name.indexOf('-', 7) == -1) {
            String[] parts = words(lower);
            boolean set = false;
            for (int s = 0; s < 4; s++) {
                if (side != -1 && s != side) {
                    continue;
                }
                for (int i = 0; i < parts.length; i++) {
                    set |= setBorder(s, parts[i], font, v, t);
                }
            }
            return set;
        }
        if (name.equals("border-width") || name.equals("border-style") || name.equals("border-color")) {
            String[] parts = words(lower);
            boolean set = false;
            for (int s = 0; s < 4 && parts.length > 0; s++) {
                // Words are shared out as CSS repeats them. With two words, top and bottom take
                // the first and right and left the second; with three, left copies right; one word
                // serves all four sides.
                String part = parts[s < parts.length ? s : s == 3 && parts.length > 1 ? 1 : 0];
                set |= setBorder(s, part, font, v, t);
            }
            return set;
        }
        if (side != -1 && name.startsWith("border-")) {
            // Long forms such as "border-top-color: red" pass the whole value to setBorder as one
            // word, and setBorder sorts it by its form.
            return setBorder(side, lower, font, v, t);
        }
        return false;
    }

    // 0 top, 1 right, 2 bottom, 3 left, from the name's side part.
    private static int side(String name) {
        if (name.indexOf("-top") != -1) {
            return 0;
        }
        if (name.indexOf("-right") != -1) {
            return 1;
        }
        if (name.indexOf("-bottom") != -1) {
            return 2;
        }
        if (name.indexOf("-left") != -1) {
            return 3;
        }
        return -1;
    }

    // One word of a border declaration: a width, a line style or a colour.
    private static boolean setBorder(int side, String word, int font, int[] v, byte[] t) {
        if (word.equals("none") || word.equals("hidden")) {
            // none and hidden store style 0 with type 16, an explicitly set value rather than an
            // unset slot; width and colour are kept.
            return put(34 + side, 0, 16, v, t);
        }
        if (word.equals("dotted") || word.equals("dashed")) {
            // Dashed is drawn as DOTTED. Using | rather than || makes defaultWidth run, because
            // put already returned true.
            return put(34 + side, DOTTED, 16, v, t) | defaultWidth(side, v, t);
        }
        if (word.equals("solid") || word.equals("double") || word.equals("groove") || word.equals("ridge")
                || word.equals("inset") || word.equals("outset")) {
            return put(34 + side, SOLID, 16, v, t) | defaultWidth(side, v, t);
        }
        if (word.equals("thin")) {
            return put(30 + side, 1, 9, v, t);
        }
        if (word.equals("medium")) {
            return put(30 + side, 3, 9, v, t);
        }
        if (word.equals("thick")) {
            return put(30 + side, 5, 9, v, t);
        }
        char c = word.length() > 0 ? word.charAt(0) : ' ';
        // Words that start with a digit or '.' are widths. Anything else is tried as a colour, and
        // setColor returns false for an unknown word.
        if (c >= '0' && c <= '9' || c == '.') {
            return setLength(30 + side, word, font, v, t);
        }
        return setColor(26 + side, word, v, t);
    }

    // A border with a style and no width yet is 1 pixel wide, with no colour yet black.
    private static boolean defaultWidth(int side, int[] v, byte[] t) {
        // Only slots not yet set in this style are filled, so word order matters: "3px solid"
        // keeps 3, while "solid 3px" writes 1 and the 3 then overwrites it.
        if (t[30 + side] == 0) {
            put(30 + side, 1, 9, v, t);
        }
        if (t[26 + side] == 0) {
            put(26 + side, 0x010101, 16, v, t);
        }
        return true;
    }

    /**
     * Plain "repeat" is not listed and sets nothing, leaving slot 50 at -1.
     */
    private static boolean setRepeat(String word, int[] v, byte[] t) {
        int keyword = word.equals("repeat-x") ? REPEAT_X : word.equals("repeat-y") ? REPEAT_Y : word.equals("no-repeat") ? NO_REPEAT : -1;
        return keyword != -1 && put(50, keyword, 16, v, t);
    }

    // "url(N)": N is the page's image slot, which PageParser put in place of the address.
    private static boolean setImage(String word, int[] v, byte[] t) {
        // "url(7)" takes the substring "7" and gives slot 7; a word without the url( prefix gives
        // -1 and sets nothing.
        int slot = word.startsWith("url(") ? StringUtil.parseInt(word.substring(4, word.length() - 1), -1) : -1;
        return slot != -1 && put(51, slot, 16, v, t);
    }

    private static boolean setColor(int attr, String word, int[] v, byte[] t) {
        int color = parseColor(word);
        if (color == -1) {
            return false;
        }
        // 0 means "no colour" to the painter, so pure black is kept as the nearest other value.
        return put(attr, color == 0 ? 0x010101 : color, 16, v, t);
    }

    /** An RGB value of "#rgb", "#rrggbb", "rgb(r,g,b)" or a colour name; -1 when it is none of them. */
    public static int parseColor(String word) {
        // A NumberFormatException from bad digits, or too few rgb parts, lands in the catch and
        // gives -1.
        try {
            if (word.startsWith("#")) {
                String hex = word.substring(1);
                if (hex.length() == 3) {
                    // "#f80" expands to "ff8800", giving 0xff8800; hex of any length other than 3
                    // or 6 gives -1.
                    hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
                            .append(hex.charAt(2)).append(hex.charAt(2)).toString();
                }
                return hex.length() == 6 ? Integer.parseInt(hex, 16) : -1;
            }
            if (word.startsWith("rgb(") && word.endsWith(")")) {
                String[] parts = StringUtil.split(word.substring(4, word.length() - 1), ",");
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    // Each channel is clamped to 0..255 and shifted in, so "rgb(300, 0, 16)" gives
                    // 0xff0010.
                    rgb = rgb << 8 | Math.max(0, Math.min(255, Integer.parseInt(parts[i].trim())));
                }
                return rgb;
            }
        } catch (Exception e) {
            return -1;
        }
        // Names are compared case-sensitively; apply passes lowercased words.
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(word)) {
                return COLOR_VALUES[i];
            }
        }
        return -1;
    }

    // A length: "auto" (keyword), "N%" (percent), "Npx", "Npt", "Nem" or a bare number (pixels).
    private static boolean setLength(int attr, String word, int font, int[] v, byte[] t) {
        if (word.equals("auto")) {
            return put(attr, AUTO, 16, v, t);
        }
        if (word.endsWith("%")) {
            // A percentage keeps only whole percent: "12.5%" is 1250 in parseFixed and is stored
            // as 12 with type 1.
            return put(attr, parseFixed(word.substring(0, word.length() - 1)) / 100, 1, v, t);
        }
        char c = word.length() > 0 ? word.charAt(0) : ' ';
        // Words that don't start like a number, such as "inherit", set nothing.
        if (!(c >= '0' && c <= '9' || c == '.' || c == '-')) {
            return false;
        }
        int fixed = parseFixed(word);
        int px;
        // em multiplies by the working font's height, so "1.5em" at 14 pixels gives 150 * 14 / 100
        // = 21. Every other unit, pt included, is taken as pixels with the fraction dropped.
        if (word.endsWith("em")) {
            px = fixed * TapDetector.fontHeight(font) / 100;
        } else {
            px = fixed / 100;
        }
        return put(attr, px, 9, v, t);
    }

    // The leading number of word times 100 (two decimals); 0 when there is none.
    private static int parseFixed(String word) {
        int value = 0;
        int scale = -1;
        boolean negative = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == '-' && i == 0) {
                negative = true;
            } else if (c == '.' && scale == -1) {
                scale = 0;
            } else if (c >= '0' && c <= '9') {
                if (scale == -1) {
                    value = value * 10 + (c - '0');
                } else if (scale < 2) {
                    value = value * 10 + (c - '0');
                    scale++;
                }
            } else {
                break;
            }
        }
        // Pads to two decimals: "2.345" gives 234, "3" gives 300, "-1.5em" gives -150 and "px"
        // gives 0.
        for (int s = scale < 0 ? 0 : scale; s < 2; s++) {
            value *= 10;
        }
        return negative ? -value : value;
    }

    // The font id with the size of word: small, medium, large (and x-/xx- forms), N%, Nem, Npx, Npt.
    private static int fontSize(int font, String word) {
        int size = font & 3;
        // Keywords set the size absolutely, with 1 small, 2 large and 0 medium; smaller and larger
        // also pick small and large whatever the current size.
        if (word.endsWith("small") || word.equals("smaller")) {
            size = 1;
        } else if (word.endsWith("large") || word.equals("larger")) {
            size = 2;
        } else if (word.equals("medium")) {
            size = 0;
        } else {
            int fixed = parseFixed(word);
            // Percentages become whole percent and em stays at parseFixed scale, so "150%" and
            // "1.5em" both give 150; other units give -1 here.
            int percent = word.endsWith("%") ? fixed / 100 : word.endsWith("em") ? fixed : -1;
            if (percent != -1) {
                // 120 or more steps one size up and 85 or less one size down, so large at 80%
                // becomes medium; values in between keep the size.
                if (percent >= 120) {
                    size = size == 1 ? 0 : 2;
                } else if (percent <= 85) {
                    size = size == 2 ? 0 : 1;
                }
            } else if (fixed > 0) {
                // Absolute sizes take the size bits of the font that TapDetector.fontFor picks for
                // that pixel size.
                size = TapDetector.fontFor(0, fixed / 100) & 3;
            }
        }
        // Only the two size bits change; bold, italic and underline are kept.
        return font & ~3 | size;
    }

    private static int keyword(String word) {
        if (word.equals("left")) {
            return LEFT;
        }
        if (word.equals("right")) {
            return RIGHT;
        }
        if (word.equals("center")) {
            return CENTER;
        }
        if (word.equals("top")) {
            return TOP;
        }
        if (word.equals("bottom")) {
            return BOTTOM;
        }
        return -1;
    }

    private static String[] words(String value) {
        Vector parts = new Vector();
        int start = -1;
        int depth = 0;
        // The loop runs one past the end and reads a space there, so the last word is flushed.
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ' ';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            // Spaces, tabs and commas split only outside parentheses, so "1px solid rgb(0, 0, 0)"
            // gives three words and the colour stays whole.
            if ((c == ' ' || c == '\t' || c == ',' && depth == 0) && depth <= 0) {
                if (start != -1) {
                    parts.addElement(value.substring(start, i));
                    start = -1;
                }
            } else if (start == -1) {
                start = i;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Writes slot and type together and always returns true, so callers can chain it with && and
     * ||; type 0 leaves the slot unset for add, getType and write.
     */
    private static boolean put(int attr, int value, int type, int[] v, byte[] t) {
        v[attr] = value;
        t[attr] = (byte) type;
        return true;
    }
}
