/*
 * Lays out and paints a tree of boxes whose children are nested LayoutBox nodes or raw element
 * byte arrays, with each child's geometry kept in its parent's four parallel slot arrays. layout
 * walks the children, breaks text and inline content into line boxes gathered in the shared
 * bundle.lineBoxes, and layoutLines aligns each finished line and writes the positions back; grid
 * boxes go through collectGridCells and layoutGrid instead. markDirty or invalidate must run
 * first, since layout returns at once from a box whose mark is clean. paint reads the same slots,
 * translates the canvas to each box and hands each element to a draw helper chosen by its tag
 * byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box with a null parent is the root: its own size is kept in bundle.rootWidth and
 * bundle.rootHeight, and getBoxX and getBoxY report 0 for it. Every other box's bounds sit in the
 * slot arrays of its parent, at the index indexOfChild finds for it.
 */
public final class LayoutBox {
    /**
     * Each entry is a LayoutBox or a byte[] element, and only the first childCount entries count.
     * This array and the four slot arrays all start at 16 entries and no method here grows them,
     * so index i of children pairs with index i of each slot array.
     */
    public Object[] children;
    public short childCount;
    /**
     * For a child whose tag byte is 32 (wrapped text), the four slot arrays hold indexes into
     * bundle.xLists and bundle.yLists instead of coordinates: xStarts and yStarts point at the
     * per-line x and y lists, and widths and heights point at the per-line width and height lists.
     * storeLineSegments sets this up, and getXArray, getYArray, getWidthArray and getHeightArray read
     * it back.
     */
    public short[] xStarts;
    /**
     * y and height are stored as ints, while setChildBounds and setChildPosition cast x and width
     * to short, so x and width values outside the short range wrap and y and height values are
     * kept whole.
     */
    public int[] yStarts;
    public short[] widths;
    public int[] heights;
    /**
     * A null parent makes setSize and setBounds write to the bundle's root size instead of a slot,
     * and makes setStart do nothing.
     */
    public LayoutBox parent;
    /**
     * The box's own element bytes. Byte 0 is the tag that layout and paint switch on: 19 is laid
     * out by layoutGrid, 20 and 21 are the grid rows and cells it walks, and 25 can hide the box.
     * The header holds the style index that findAttr reads.
     */
    public byte[] tag;
    /**
     * firstDirty is the lowest child index that needs layout: 32767 means clean, and -32768 means
     * relayout without visiting any children.
     */
    public short firstDirty;

    /**
     * Slots start at the sentinels 4095 for x and width and 1048575 for y and height.
     * hasExplicitSize and isUnsized treat these as not yet placed, paint skips a box whose x or y
     * slot still holds one, and layoutGrid writes them back to hide row children that are not
     * cells. A new box is clean (firstDirty 32767) until markDirty lowers the mark.
     */
    public LayoutBox() {
        children = null;
        childCount = 0;
        parent = null;
        tag = null;
        firstDirty = 32767;
        children = new Object[16];
        xStarts = new short[16];
        ArrayUtil.fill(xStarts, (short) 4095);
        yStarts = new int[16];
        ArrayUtil.fill(yStarts, 1048575);
        widths = new short[16];
        ArrayUtil.fill(widths, (short) 4095);
        heights = new int[16];
        ArrayUtil.fill(heights, 1048575);
    }

    // Marks this box and all its ancestors as needing layout from the given child index on.
    public final void markDirty(int index) {
        LayoutBox box = this;
        while (true) {
            // The mark only moves down, so an earlier, lower start survives: with firstDirty 3,
            // markDirty(5) leaves 3, while markDirty(1) gives 1.
            if (index < box.firstDirty) {
                box.firstDirty = (short) index;
            }
            if (box.parent == null) {
                return;
            }
            // Each ancestor is marked from the index of the subtree just climbed, and the walk
            // stops only at the root, so one call visits every ancestor even when they are already
            // marked lower.
            index = box.parent.indexOfChild(box);
            box = box.parent;
        }
    }

    /**
     * Resets the mark to 0 on this box and on every descendant box reached through children, so
     * the next layout of each one visits all of its children; byte[] children carry no mark.
     * context is only handed down the recursion.
     */
    public final void markSubtreeDirty(Object context) {
        // A mark already at 0 or below, such as -32768, is kept on this box, whereas each child
        // box below is forced to 0 before the recursion.
        if (this.firstDirty > 0) {
            this.firstDirty = 0;
        }

        for (int n = 0; n < this.childCount; ++n) {
            if (this.children[n] instanceof LayoutBox) {
                ((LayoutBox) this.children[n]).firstDirty = 0;
                ((LayoutBox) this.children[n]).markSubtreeDirty(context);
            }
        }
    }

    /**
     * Marks the path to the root first, so that ancestors relayout from this subtree, and then
     * resets the whole subtree below to 0.
     */
    public final void invalidate() {
        this.markDirty(0);
        this.markSubtreeDirty(null);
    }

    /**
     * Searches by identity from the last child down and returns -1 when the child is absent.
     * getBoxX, getBoxWidth, setSize and the other parent-slot accessors all go through it, so each
     * of them scans the parent's children.
     */
    public final int indexOfChild(Object child) {
        for (int n = this.childCount - 1; n >= 0; --n) {
            if (this.children[n] == child) {
                return n;
            }
        }

        return -1;
    }

    /**
     * Flag value 1 disables the style width and lets tag-19 children try layoutGrid; flag value 2
     * stops byte[] children from having their size resolved. The pass clears the mark, places the
     * children into lines through layoutLines, and finally writes this box's width and height into
     * its parent's slot or into the bundle's root size. Any exception ends the pass silently, with
     * the mark already cleared.
     */
    public final void layout(int width, int flags, ImageBundle bundle) {
        try {
            // A clean box keeps its old geometry. Only a clean box that has no children and was
            // never placed gets zero bounds at 0,0, which paint then skips because its width is 0.
            if (this.firstDirty == 32767) {
                if (this.childCount <= 0 && isUnsized()) {
                    setBounds(bundle, 0, 0, 0, 0);
                }
                return;
            }
            // The dirty mark is cleared before the children are processed. A markDirty made
            // during this pass (see the touch check below) leaves the box marked for the next
            // layout instead of being wiped out at the end.
            short dirtyIndex = this.firstDirty;
            this.firstDirty = 32767;
            // Style index of this box, or -1; with -1 every getAttrValue call below returns 0 and
            // the default line height applies.
            int style = findAttr(this.tag);
            int layoutFlags = flags;
            int fixedWidth = 0;
            // The horizontal margins of this box (attributes 25 and 23, resolved against width)
            // lie outside the box, while the paddings below, which include border widths, lie
            // inside it.
            int margins = getLeftSpan(this.tag, bundle, width) + getRightSpan(this.tag, bundle, width);
            int paddings = getLeftPadding(this.tag, bundle, width) + getRightPadding(this.tag, bundle, width);
            if (style != -1 && !FlagUtil.hasFlag(layoutFlags, 1)) {
                fixedWidth = getAttrValue(42, style, bundle, width);
            }
            int display = getDisplay(this, bundle);
            int boxWidth;
            // Unless flag 1 is set, a table shrinks to the preferred width that measureContent
            // returns; inline-block and inline boxes do so in every case. This box then passes
            // flag 2 to its children.
            if (!FlagUtil.hasFlag(layoutFlags, 1) && display == StyleTable.TABLE || display == StyleTable.INLINE_BLOCK || display == StyleTable.INLINE) {
                boxWidth = this.measureContent(bundle, width, true, false)[0];
                layoutFlags |= 2;
            } else if (fixedWidth > 0) {
                boxWidth = fixedWidth + paddings;
            } else {
                boxWidth = width - margins;
            }
            // The box never exceeds the width left after its margins and never goes below 0: with
            // width 320 and margins 20, a box wanting 400 gets 300.
            int outerWidth = Math.max(0, Math.min(width - margins, boxWidth));
            int childFlags = layoutFlags;
            // The width is set now, keeping the old height, because children and getBoxHeight read
            // this box's slot while the lines are being laid out.
            setSize(bundle, outerWidth, getBoxHeight(this, bundle));
            // A mark of -32768 starts the loop at 32767, past every child, so only the final line
            // flush and the height run. Any other dirty mark, low or high, restarts from child 0.
            int start = dirtyIndex == -32768 ? 32767 : 0;
            int lineHeight = 0;
            if (style != -1) {
                lineHeight = getAttrValue(12, style, bundle, 0);
            }
            if (lineHeight <= 0) {
                // Without a line height (attribute 12) the line height is 1.2 times the font
                // height, rounded: font height 16 gives (192 + 9) / 10 = 20, and font height 10
                // gives 12.
                lineHeight = (TapDetector.fontHeight(getStyleFont(bundle, style)) * 12 + 9) / 10;
            }
            // Character index up to which the current text has already been broken into lines. It
            // and text persist across loop turns, so a long text stays on the same child index for
            // several lines.
            int textEnd = -1;
            int y = getTopPadding(this.tag, bundle);
            int leftPadding = getLeftPadding(this.tag, bundle, width);
            int rightPadding = getRightPadding(this.tag, bundle, width);
            // Every line starts at the left padding, and lineWidth is the space left between the
            // two paddings.
            int lineX = leftPadding;
            int lineWidth = outerWidth - leftPadding - rightPadding;
            char[] text = null;
            int font = 0;
            // bundle.lineBoxes is shared with nested layout calls, which run while this box still
            // has entries pending. layoutLines only consumes entries from this index on, so the
            // enclosing box's pending line is left intact.
            int firstLineBox = bundle.lineBoxes.size();
            // Width still free on the current line; it drops as boxes are added and is reset to
            // lineWidth after each flush.
            int remaining = lineWidth;
            int index = start;
            while (index < this.childCount) {
                byte[] element;
                // Children whose tag fails isBlockTag are skipped and get no position from this
                // pass.
                if (!ImageBundle.isBlockTag((element = ImageBundle.getChildBytes(this, index))[0])) {
                    index++;
                    continue;
                }
                int elementStyle = findAttr(element);
                int elementDisplay;
                // Inline-level children take their own left and right spans out of the free width
                // up front, and layoutLines spaces them by the same spans when it places them.
                if ((elementDisplay = getDisplay(this.children[index], bundle)) == StyleTable.INLINE || elementDisplay == StyleTable.INLINE_BLOCK || elementDisplay == StyleTable.TABLE) {
                    remaining = remaining - getLeftSpan(element, bundle, lineWidth) - getRightSpan(element, bundle, lineWidth);
                }
                // Only byte[] children are sized here, and not when flag 2 marks a shrink-to-fit
                // parent.
                if (this.children[index] instanceof byte[] && !FlagUtil.hasFlag(childFlags, 2)) {
                    resolveElementSize(element, index, lineWidth, bundle);
                }
                switch (element[0]) {
                    case 0:
                    case 32: {
                        int[] segment = new int[4];
                        // The first visit of a text element loads its characters and font; later
                        // visits of the same child continue from textEnd.
                        if (text == null) {
                            text = getTextValue(element, bundle).toCharArray();
                            textEnd = 0;
                            font = getStyleFont(bundle, elementStyle);
                        }
                        int textLeft = getLeftPadding(element, bundle, lineWidth);
                        int textRight = getRightPadding(element, bundle, lineWidth);
                        // If the line cannot hold even the first character beside the element's
                        // paddings, the line is widened to the full width minus this box's
                        // paddings: with lineWidth 4 and a first character 8 wide, width 200 and
                        // paddings 10 give 190.
                        if (lineWidth - textLeft - textRight < TapDetector.charWidth(font, text[0])) {
                            remaining = lineWidth = width - leftPadding - rightPadding;
                        }
                        // No room is left beside the element's paddings, so the pending line is
                        // flushed and a fresh line begun.
                        if (remaining <= textLeft + textRight) {
                            y = layoutLines(bundle, y, lineX, lineWidth, lineHeight, remaining, firstLineBox);
                            remaining = lineWidth;
                        }
                        // breakLine receives the full line width in lineState[2]; after the call,
                        // the code reads lineState[2] as the width of the run that was placed.
                        bundle.lineState[2] = lineWidth;
                        int breakAt;
                        // A result beyond textEnd means characters textEnd to breakAt fit on this
                        // line; they become a new segment, recorded in lineSegs together with its
                        // end index.
                        if ((breakAt = TapDetector.breakLine(text, textEnd, remaining - textLeft - textRight, font, bundle.lineState)) > textEnd) {
                            textEnd = breakAt;
                            // The element's paddings widen the segment, so the stored segment
                            // width covers them.
                            bundle.lineState[2] += textLeft + textRight;
                            segment[2] = bundle.lineState[2];
                            segment[3] = TapDetector.fontHeight(font);
                            bundle.lineSegs.addElement(new Object[]{segment, new Integer(textEnd)});
                            // Text is left over: the run becomes a line box carrying its segment
                            // index, the line is flushed, and the loop comes back to the same
                            // child with a full line.
                            if (textEnd < text.length) {
                                bundle.lineBoxes.addElement(new Object[]{element, ((Object[]) bundle.lineSegs.lastElement())[0],
                                        new Integer(index), new Integer(bundle.lineSegs.size() - 1)});
                                y = layoutLines(bundle, y, lineX, lineWidth, lineHeight, remaining - bundle.lineState[2], firstLineBox);
                                remaining = lineWidth;
                                continue;
                            }
                            // The whole text is placed. Several segments make storeLineSegments
                            // turn the element into tag 32, and the entry then carries the last
                            // segment index; a single segment leaves a three-entry line box.
                            if (storeLineSegments(bundle, index, element)) {
                                bundle.lineBoxes.addElement(new Object[]{element, segment, new Integer(index),
                                        new Integer(bundle.lineSegs.size() - 1)});
                            } else {
                                bundle.lineBoxes.addElement(new Object[]{element, segment, new Integer(index)});
                            }
                            // Clearing text and lineSegs lets the next text child start fresh, and
                            // remaining then drops by the last run's width so the following inline
                            // content continues on that line.
                            text = null;
                            index++;
                            bundle.lineSegs.removeAllElements();
                            remaining -= bundle.lineState[2];
                            continue;
                        }
                        // A result of -1 drops the rest of this text and moves on to the next
                        // child.
                        if (breakAt == -1) {
                            text = null;
                            bundle.lineSegs.removeAllElements();
                            index++;
                            continue;
                        }
                        // No progress and not -1: remaining becomes 0, so on the next turn the
                        // check above flushes the line and breakLine retries on a whole line.
                        remaining = 0;
                        continue;
                    }
                    // Tag 2 ends the current line and starts a new one at full width.
                    case 2:
                        y = layoutLines(bundle, y, lineX, lineWidth, lineHeight, remaining, firstLineBox);
                        remaining = lineWidth;
                        index++;
                        continue;
                    default: {
                        // A tag-25 element whose field 1 is 1 is skipped without a position.
                        if (element[0] == 25 && readShort(element, ImageBundle.HIDDEN_FIELDS, 1) == 1) {
                            index++;
                            continue;
                        }
                        // A block-level box first flushes the pending line so it starts on a line
                        // of its own; then every child box is laid out at this box's line width.
                        if (this.children[index] instanceof LayoutBox) {
                            if (elementDisplay == StyleTable.BLOCK) {
                                y = layoutLines(bundle, y, lineX, lineWidth, lineHeight, remaining, firstLineBox);
                                remaining = lineWidth;
                            }
                            // A tag-19 box under flag 1 first tries layoutGrid. Normal layout runs
                            // when the flag is missing or when layoutGrid returns false, which
                            // happens when the grid has no rows or columns or when its minimum
                            // widths exceed the space.
                            if (element[0] != 19 || !FlagUtil.hasFlag(childFlags, 1)
                                    || !((LayoutBox) this.children[index]).layoutGrid(lineWidth, childFlags, bundle)) {
                                ((LayoutBox) this.children[index]).layout(lineWidth, childFlags, bundle);
                            }
                        }
                        if (elementDisplay == StyleTable.BLOCK) {
                            // The top margin is skipped right after a child box, because a
                            // preceding block box has already added the larger of its bottom
                            // margin and this top margin.
                            if (index == 0 || !(this.children[index - 1] instanceof LayoutBox)) {
                                y += getTopMargin(element, bundle);
                            }
                            int offset = -1;
                            int childStyle;
                            if ((childStyle = findAttr(element)) != -1) {
                                int unit = bundle.styles.getType(childStyle, 25);
                                int value = bundle.styles.getValue(childStyle, 25);
                                // An auto left margin (type 16, value AUTO) centres the child:
                                // lineWidth 300 and child width 200 give offset 50.
                                if (unit == 16 && value == StyleTable.AUTO) {
                                    offset = lineWidth - this.widths[index] >> 1;
                                } else {
                                    offset = getAttrValue(25, childStyle, bundle, lineWidth);
                                }
                            }
                            // Without a child style the offset stays -1, and the child sits at the
                            // line start.
                            setChildPosition(index, offset == -1 ? lineX : lineX + offset, y);
                            int bottom = y + heights[index];
                            int bottomMargin = getBottomMargin(element, bundle);
                            // Margins between adjacent boxes collapse to the larger one: bottom 10
                            // and next top 16 give 16, not 26.
                            if (index + 1 < this.childCount && this.children[index + 1] instanceof LayoutBox) {
                                bottomMargin = Math.max(bottomMargin, getTopMargin(((LayoutBox) this.children[index + 1]).tag, bundle));
                            }
                            y = bottom + bottomMargin;
                        } else {
                            // Any other child becomes a line box of its slot size; if it is wider
                            // than the space left, a new line is started first.
                            int[] segment = new int[4];
                            short elementWidth = this.widths[index];
                            segment[2] = elementWidth;
                            segment[3] = heights[index];
                            if (elementWidth > remaining) {
                                y = layoutLines(bundle, y, lineX, lineWidth, lineHeight, remaining, firstLineBox);
                                remaining = lineWidth;
                            }
                            bundle.lineBoxes.addElement(new Object[]{element, segment, new Integer(index)});
                            // Only a positive width consumes line space.
                            if (elementWidth > 0) {
                                remaining -= elementWidth;
                            }
                        }
                        index++;
                        int elementFlags;
                        // Under touch support with bundle flag 32, an image with neither tag flag
                        // 1 nor 2 marks this box dirty from the next child on. Because the mark
                        // was cleared at the start of the pass, it stays set for the next layout.
                        if (ImageBundle.isImageType(element[0]) && DeviceInfo.touchSupport != 0
                                && !FlagUtil.hasFlag(elementFlags = ImageBundle.getTagFlags(element), 1)
                                && !FlagUtil.hasFlag(elementFlags, 2) && FlagUtil.hasFlag(bundle.flags, 32)) {
                            markDirty(index);
                        }
                        continue;
                    }
                }
            }
            // Flushes the last line; the returned y is the bottom of the content.
            int contentHeight = layoutLines(bundle, y, lineX, lineWidth, lineHeight, remaining, firstLineBox);
            int ownStyle;
            // Attribute 40 and the bottom border width (32, when style 36 is set) are added here;
            // the top pair, 38 and 30, was already in y, which began at getTopPadding.
            int height = contentHeight + ((ownStyle = findAttr(this.tag)) != -1
                    ? getAttrValue(40, ownStyle, bundle, 0)
                            + (bundle.styles.getValue(ownStyle, 36) == 0 ? 0 : getAttrValue(32, ownStyle, bundle, 0))
                    : 0);
            if (style != -1) {
                // Attribute 43 acts as a minimum height: content 80 with a value of 120 gives 120,
                // while content 150 stays 150.
                height = Math.max(height, bundle.styles.resolve(style, 43, 0));
            }
            setSize(bundle, outerWidth, height);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Works out the width and height of a byte[] child and writes them with setChildSize only when
     * explicit ends up true; otherwise the slot sizes are left as they were. explicit starts from
     * hasExplicitSize and is forced true when image data is found or when the style width has type
     * 1.
     */
    private void resolveElementSize(byte[] element, int index, int availableWidth, ImageBundle bundle) {
        // Unsized tags and line breaks (tag 2) keep whatever their slots hold.
        if (!ImageBundle.isUnsizedTag(element[0]) && element[0] != 2) {
            boolean explicit = hasExplicitSize(bundle, index);
            int width = this.widths[index];
            int height = heights[index];
            int style = findAttr(element);
            int styleWidth = getAttrValue(42, style, bundle, availableWidth);
            int styleHeight = getAttrValue(43, style, bundle, 0);
            // An image lacking either a style width or a style height takes its own size;
            // otherwise the style path below is used.
            if (ImageBundle.isImageType(element[0]) && (styleWidth == 0 || styleHeight == 0)) {
                try {
                    int imageId = readShort(element, element[0] == 3 ? ImageBundle.IMAGE_FIELDS : ImageBundle.OBJECT_FIELDS, 0);
                    int elementFlags;
                    // Tag flags 1 or 2 leave the image size untouched here.
                    if (!FlagUtil.hasFlag(elementFlags = ImageBundle.getTagFlags(element), 1) && !FlagUtil.hasFlag(elementFlags, 2)) {
                        int[] size = null;
                        byte[] imageData;
                        // Image bytes are present: the size comes from the data, the element is
                        // marked resolved, and the size will be stored.
                        if ((imageData = bundle.document.getImageData(imageId)) != null) {
                            size = TapDetector.getImageSize(imageData);
                            explicit = true;
                            ImageBundle.markResolved(element);
                        } else if (hasExplicitSize(bundle, index)) {
                            size = new int[2];
                            String alt;
                            if (StringUtil.isEmpty(alt = Utf8Decoder.decode(element,
                                    readShort(element, element[0] == 3 ? ImageBundle.IMAGE_FIELDS : ImageBundle.OBJECT_FIELDS, 1)))) {
                                size[0] = 18;
                                size[1] = 14;
                            } else {
                                byte altFont = TapDetector.fontFor(0, 8);
                                size[0] = Math.min(TapDetector.stringWidth(altFont, alt) + 18, bundle.width / 2);
                                size[1] = Math.max(14, TapDetector.fontHeight(altFont));
                            }
                        }
                        // A zero or missing size keeps the current slot values.
                        if (size != null && size[0] > 0 && size[1] > 0) {
                            width = size[0];
                            height = size[1];
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // A style width of type 1 makes the result explicit even when the slot already
                // holds a position.
                if (style != -1 && bundle.styles.getType(style, 42) == 1) {
                    explicit = true;
                }
                // Horizontal padding (attributes 41 and 39) is added to a style width, and the
                // side margins (25 and 23) limit the result.
                int horizontal = getAttrValue(41, style, bundle, availableWidth) + getAttrValue(39, style, bundle, availableWidth);
                int sideMargins = getAttrValue(25, style, bundle, availableWidth) + getAttrValue(23, style, bundle, availableWidth);
                if (explicit) {
                    if (styleWidth > 0) {
                        width = styleWidth + horizontal;
                    }
                    // The width never exceeds the space minus the side margins: available 200,
                    // margins 20 and width 250 give 180.
                    width = Math.min(width, availableWidth - sideMargins);
                    if (styleHeight > 0) {
                        height = styleHeight + getAttrValue(38, style, bundle, availableWidth) + getAttrValue(40, style, bundle, availableWidth);
                    }
                }
                // Tag 13, drawn by drawButton, grows to fit its label when attribute 51 is
                // negative: label width plus 10 and font height plus 6, but never below the style
                // width or height.
                if (element[0] == 13) {
                    String label = StringResources.getText(bundle.strings, element);
                    if (style != -1) {
                        int font = getStyleFont(bundle, style);
                        if (bundle.styles.getValue(style, 51) < 0) {
                            width = Math.max(styleWidth, TapDetector.stringWidth(font, label) + 10);
                            height = Math.max(styleHeight, TapDetector.fontHeight(font) + 6);
                        }
                    }
                }
                if (ImageBundle.isImageType(element[0]) && width > 0 && height > 0) {
                    ImageBundle.markResolved(element);
                }
            }
            // Only a result judged explicit is written back to the slots.
            if (explicit) {
                setChildSize(index, width, height);
            }
            return;
        }
    }

    // Lays out a table: distributes the available width over the columns and positions rows and cells.
    private boolean layoutGrid(int width, int flags, ImageBundle bundle) {
        int style = findAttr(tag);
        Object[] grid;
        // collectGridCells returns the cells indexed [row][column], the per-column sizes {max,
        // min, percent, fixed}, the row boxes, and the row and column counts.
        Object[][][] cells = (Object[][][]) (grid = collectGridCells(bundle, width))[0];
        int[][] columns = (int[][]) grid[1];
        LayoutBox[] rows = (LayoutBox[]) grid[2];
        int rowCount = ((int[]) grid[3])[0];
        int columnCount = ((int[]) grid[3])[1];
        if (rowCount > 0 && columnCount > 0) {
            int[] columnWidths = new int[columnCount];
            int leftPadding = getLeftPadding(tag, bundle, width);
            int rightPadding = getRightPadding(tag, bundle, width);
            // Width for all columns together: the given width minus this box's spans and paddings.
            int available = width - getLeftSpan(tag, bundle, width) - getRightSpan(tag, bundle, width) - leftPadding - rightPadding;
            // A style width is capped at the available width: 500 against 300 gives 300.
            int styleWidth = Math.min(getAttrValue(42, style, bundle, width), available);
            int tableWidth = 0;
            int minTotal = 0;
            int percentTotal = 0;
            int fixedTotal = 0;
            int flexMinTotal = 0;
            int flexMaxTotal = 0;
            int percentSpace = 0;
            int extra = 0;
            boolean useMax = false;
            boolean fitsMin = false;
            int freeMaxTotal = 0;
            int freeMinTotal = 0;
            // Percentage columns are accepted while the running total stays at or under 100: 60
            // followed by 50 keeps 60 and turns the second column into a free one. Free columns
            // split into fixed ones, summed in fixedTotal, and flexible ones, whose max and min
            // widths are summed separately.
            for (int c = 0; c < columnCount; c++) {
                minTotal += columns[c][1];
                if (columns[c][2] > 0 && percentTotal <= 100 - columns[c][2]) {
                    percentTotal += columns[c][2];
                } else {
                    if (columns[c][2] > 0) {
                        columns[c][2] = 0;
                    }
                    freeMaxTotal += columns[c][0];
                    freeMinTotal += columns[c][1];
                    if (columns[c][3] > 0) {
                        fixedTotal += columns[c][3];
                    } else {
                        flexMinTotal += columns[c][1];
                        flexMaxTotal += columns[c][0];
                    }
                }
            }
            // A grid whose minimum widths do not fit returns false, so the caller lays the box out
            // normally.
            if (minTotal > available) {
                return false;
            }
            // A style width larger than the summed minimums becomes the table width; a style width
            // at or below them makes every column take its minimum (fitsMin).
            if (minTotal < styleWidth && styleWidth > 0) {
                tableWidth = styleWidth;
            } else if (styleWidth > 0) {
                fitsMin = true;
                tableWidth = minTotal;
            }
            if (!fitsMin) {
                int contentWidth;
                if (percentTotal != 0) {
                    if (tableWidth == 0) {
                        int needed;
                        // With no table width yet, this is the width needed for the free columns
                        // at their max to fill the non-percent share: free max 150 with 40 percent
                        // gives (15000 + 99 - 40) / 60 = 250, which is used only when it is under
                        // the available width.
                        if (percentTotal != 100 && (needed = (freeMaxTotal * 100 + 99 - percentTotal) / (100 - percentTotal)) < available) {
                            tableWidth = needed;
                        } else {
                            tableWidth = available;
                        }
                    }
                    // The non-percent share of the table, kept at least at the free minimum; the
                    // rest goes to the percent columns. Table 250 at 40 percent gives content 150
                    // and percent space 100.
                    if ((contentWidth = tableWidth * (100 - percentTotal) / 100) < freeMinTotal) {
                        contentWidth = freeMinTotal;
                    }
                    percentSpace = tableWidth - contentWidth;
                } else {
                    if (tableWidth == 0) {
                        // Without percentages, the table takes the free max plus the fixed widths,
                        // capped at the available width.
                        if (flexMaxTotal + fixedTotal < available) {
                            tableWidth = flexMaxTotal + fixedTotal;
                        } else {
                            tableWidth = available;
                        }
                    }
                    contentWidth = tableWidth;
                }
                // Three cases: flexible columns at their max with the surplus as extra, flexible
                // columns at their min with the surplus as extra, or fixed columns shrunk to fit
                // with no extra.
                if (flexMaxTotal + fixedTotal <= contentWidth) {
                    useMax = true;
                    extra = contentWidth - flexMaxTotal - fixedTotal;
                } else if (flexMinTotal + fixedTotal <= contentWidth) {
                    extra = contentWidth - flexMinTotal - fixedTotal;
                } else {
                    // Each fixed column loses a share proportional to its width among the fixed
                    // columns not yet cut, so the whole shortfall is removed: fixed 100 and 50
                    // with shortfall 30 lose 20 and then 10, ending at 80 and 40.
                    int shortfall = flexMinTotal + fixedTotal - contentWidth;
                    for (int c = 0; c < columnCount; c++) {
                        if (columns[c][3] > 0) {
                            int cut = shortfall * columns[c][3] / fixedTotal;
                            fixedTotal -= columns[c][3];
                            columns[c][3] -= cut;
                            shortfall -= cut;
                        }
                    }
                    extra = 0;
                }
            }
            for (int c = 0; c < columnCount; c++) {
                if (fitsMin) {
                    columnWidths[c] = columns[c][1];
                } else if (columns[c][2] > 0) {
                    // Each percent column takes its part of the percent space still left, and both
                    // totals shrink, so the last column absorbs the rounding: space 100 split as
                    // 25 and 15 of 40 gives 62 and then 38. No column drops below its minimum.
                    columnWidths[c] = percentSpace * columns[c][2] / percentTotal;
                    columnWidths[c] = Math.max(columns[c][1], columnWidths[c]);
                    percentSpace -= columnWidths[c];
                    percentTotal -= columns[c][2];
                } else if (columns[c][3] > 0) {
                    columnWidths[c] = columns[c][3];
                } else {
                    if (useMax) {
                        columnWidths[c] = columns[c][0];
                    } else {
                        columnWidths[c] = columns[c][1];
                    }
                    if (flexMaxTotal != flexMinTotal) {
                        // Extra space is handed out in proportion to each flexible column's gap
                        // between max and min. The totals are reduced as it goes, so the last such
                        // column gets any remainder.
                        int share = extra * (columns[c][0] - columns[c][1]) / (flexMaxTotal - flexMinTotal);
                        columnWidths[c] += share;
                        extra -= share;
                        flexMaxTotal -= columns[c][0];
                        flexMinTotal -= columns[c][1];
                    } else if (columns[c][0] != columns[c][1] && extra > 0) {
                        columnWidths[c] += extra;
                        extra = 0;
                    }
                }
            }
            int topPadding;
            int y = topPadding = getTopPadding(tag, bundle);
            int row = 0;
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i] instanceof LayoutBox && ((LayoutBox) this.children[i]).tag[0] == 20) {
                    int rowHeight = 0;
                    int x = 0;
                    int column = 0;
                    // Each row box is placed at the left padding and the running y; its size is
                    // set once its cells are measured.
                    rows[row].setStart(leftPadding, y);
                    LayoutBox rowBox = (LayoutBox) this.children[i];
                    // j walks the row's children while column walks grid positions; the two differ
                    // once cells span several columns.
                    for (int j = 0; j < rowBox.childCount; j++) {
                        if (rowBox.children[j] instanceof LayoutBox && ((LayoutBox) rowBox.children[j]).tag[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutBox cell;
                            // A slot holds a cell only in the last row that the cell spans, so it
                            // may be null here.
                            if ((cell = (LayoutBox) cells[row][column][0]) != null) {
                                colSpan = ((int[]) cells[row][column][1])[1];
                                rowSpan = ((int[]) cells[row][column][1])[0];
                            }
                            int cellWidth = 0;
                            // A cell's width is the sum of the columns it spans: colspan 2 over
                            // columns of 80 and 60 gives 140.
                            for (int k = 0; k < colSpan; k++) {
                                cellWidth += columnWidths[column + k];
                            }
                            // The cell is placed at x within its row and laid out at that width.
                            // Only cells spanning one row set the row height here; spanning cells
                            // are settled below.
                            if (cell != null) {
                                cell.setStart(x, 0);
                                cell.layout(cellWidth, flags, bundle);
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, getBoxHeight(cell, bundle));
                                }
                            }
                            // When the grid slot does not hold this child, either because the
                            // child is stored in a later row or because the slot is marked covered
                            // with this, j steps back so the same child is tried at the next
                            // column.
                            if (rowBox.children[j] != cell && cell != null || cell == null && cells[row][column][1] == this) {
                                j--;
                            }
                            x += cellWidth;
                            column += colSpan;
                        } else {
                            // Row children that are not cells get sentinel positions, so paint
                            // skips them.
                            rowBox.setChildPosition(j, 4095, 1048575);
                        }
                    }
                    int rowRight = leftPadding + x;
                    // Second pass over the row's grid slots: spanning cells stretch the row, and
                    // every cell shorter than its row is aligned vertically.
                    for (int c = 0; c < columnCount; c++) {
                        LayoutBox cell;
                        if ((cell = (LayoutBox) cells[row][c][0]) != null) {
                            int cellStyle = findAttr(cell.tag);
                            int cellHeight = getBoxHeight(cell, bundle);
                            int rowSpan = ((int[]) cells[row][c][1])[0];
                            int spannedHeight = 0;
                            int ownHeight = 0;
                            // A cell spanning rows is stored in its last row. The heights of the
                            // rows above come from the first cell found in each, and the row grows
                            // so the cell fits: cell 100, rows above 40 and row 30 give own height
                            // 60 and a row height of 100 while aligning.
                            if (rowSpan > 1) {
                                for (int r = 1; r < rowSpan; r++) {
                                    for (int k = 0; k < columnCount; k++) {
                                        if (cells[row - r][k][0] != null) {
                                            spannedHeight += getBoxHeight((LayoutBox) cells[row - r][k][0], bundle);
                                            break;
                                        }
                                    }
                                }
                                ownHeight = Math.max(cellHeight - spannedHeight, rowHeight);
                                rowHeight = ownHeight + spannedHeight;
                            }
                            // Alignment (attribute 60) defaults to MIDDLE. BOTTOM shifts by the
                            // whole difference, MIDDLE and BASELINE by half of it, and anything
                            // else not at all; a row of 50 with a cell of 30 in the middle shifts
                            // 10.
                            if (cellHeight != rowHeight) {
                                int align = StyleTable.MIDDLE;
                                if (cellStyle != -1) {
                                    align = bundle.styles.getValue(cellStyle, 60);
                                }
                                int shift = 0;
                                if (align != StyleTable.MIDDLE && align != StyleTable.BASELINE) {
                                    if (align == StyleTable.BOTTOM) {
                                        shift = rowHeight - cellHeight;
                                    }
                                } else {
                                    shift = rowHeight - cellHeight >> 1;
                                }
                                // The shift moves each child inside the cell, and wrapped text
                                // line by line through its y list; line breaks are left alone.
                                for (int k = 0; k < cell.childCount; k++) {
                                    byte[] element;
                                    if (ImageBundle.isBlockTag((element = ImageBundle.getChildBytes(cell, k))[0]) && element[0] != 2) {
                                        if (element[0] == 32) {
                                            short[] xs = cell.getXArray(k, bundle);
                                            int[] ys = cell.getYArray(k, bundle);
                                            if (xs != null && xs.length > 0) {
                                                for (int n = 0; n < xs.length; n++) {
                                                    ys[n] += shift;
                                                }
                                            }
                                        } else {
                                            cell.setChildPosition(k, cell.xStarts[k], cell.yStarts[k] + shift);
                                        }
                                    }
                                }
                                // The cell then takes the full row height.
                                cell.setSize(bundle, getBoxWidth(cell, bundle), rowHeight);
                            }
                            // A spanning cell's own row box, higher up the grid, is given the full
                            // spanned height, and this row keeps only its own part for advancing
                            // y.
                            if (rowSpan > 1) {
                                cell.parent.setSize(bundle, getBoxWidth(cell.parent, bundle), rowHeight);
                                rowHeight = ownHeight;
                            }
                        }
                    }
                    y += rowHeight;
                    rows[row++].setSize(bundle, rowRight - leftPadding, rowHeight);
                } else {
                    // Children of the grid that are not rows keep their x and stack below the
                    // rows; wrapped text keeps its place but still advances y by the sum of its
                    // line heights.
                    if (ImageBundle.getChildBytes(this, i)[0] != 32) {
                        setChildPosition(i, this.xStarts[i], y);
                    }
                    y += getHeightSum(bundle, this, i);
                }
            }
            // The grid's size is the computed table width plus the side paddings, and y plus
            // topPadding for the height.
            setSize(bundle, tableWidth + leftPadding + rightPadding, y + topPadding);
            return true;
        }
        return false;
    }

    // Returns {cells[row][column] = {cell, {rowSpan, colSpan}}, column sizes {max, min, percent, fixed}, rows, {rowCount, columnCount}}.
    private Object[] collectGridCells(ImageBundle bundle, int width) {
        int rowCount = 0;
        int columnCount = 0;
        int row = 0;
        int widthUnit = 0;
        int widthValue = 0;
        int pendingSpans = 0;
        // First pass counts the rows and the widest row. A positive span is a column span. A
        // negative span marks a row span and increments pendingSpans, which is added to the row's
        // column count and drops by one after each row.
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutBox && ((LayoutBox) this.children[i]).tag[0] == 20) {
                rowCount++;
                int columns = 0;
                LayoutBox rowBox = (LayoutBox) this.children[i];
                for (int j = 0; j < rowBox.childCount; j++) {
                    if (rowBox.children[j] instanceof LayoutBox && ((LayoutBox) rowBox.children[j]).tag[0] == 21) {
                        int span = readShort(((LayoutBox) rowBox.children[j]).tag, ImageBundle.CELL_FIELDS, 0);
                        int colSpan = 1;
                        if (span > 0) {
                            colSpan = span;
                        } else if (span < 0) {
                            pendingSpans++;
                        }
                        columns += colSpan;
                    }
                }
                columnCount = Math.max(columnCount, columns + pendingSpans);
                if (pendingSpans > 0) {
                    pendingSpans--;
                }
            }
        }
        // Each slot ends up as {cell, {rowSpan, colSpan}}, as {null, this} for a covered slot, or
        // as {null, null} when unused.
        Object[][][] cells = new Object[rowCount][columnCount][2];
        int[][] columnSizes = new int[columnCount][4];
        LayoutBox[] rows = new LayoutBox[rowCount];
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutBox && ((LayoutBox) this.children[i]).tag[0] == 20) {
                LayoutBox rowBox = (LayoutBox) this.children[i];
                rows[row] = rowBox;
                int column = 0;
                int repeat = 0;
                for (int j = 0; j < rowBox.childCount; j++) {
                    if (rowBox.children[j] instanceof LayoutBox && ((LayoutBox) rowBox.children[j]).tag[0] == 21) {
                        LayoutBox cell;
                        int cellStyle;
                        if ((cellStyle = findAttr((cell = (LayoutBox) rowBox.children[j]).tag)) != -1) {
                            // The cell's style width unit and value decide below whether the
                            // column is a percent column or a fixed column; a cell without a style
                            // counts as unit 0.
                            widthUnit = bundle.styles.getType(cellStyle, 42);
                            widthValue = bundle.styles.getValue(cellStyle, 42);
                        } else {
                            widthUnit = 0;
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        if ((span = readShort(cell.tag, ImageBundle.CELL_FIELDS, 0)) > 0) {
                            colSpan = span;
                            // A column-spanning cell is visited colSpan times through the j--
                            // below, once per column, each time adding its share: colspan 3
                            // records the same cell at three columns, each with a third of its
                            // widths.
                            if (repeat == 0) {
                                repeat = colSpan;
                            }
                        } else if (span < 0) {
                            // The low seven bits give the row count. The rows between the first
                            // and the last are marked covered with this at the current column: a
                            // span of 3 at row 0 marks row 1 and stores the cell in row 2.
                            rowSpan = span & 0x7f;
                            for (int r = row + 1; r < row + rowSpan - 1; r++) {
                                cells[r][column][1] = this;
                            }
                        }
                        // The cell moves right past slots already taken in the row where it will
                        // be stored.
                        while (cells[row + rowSpan - 1][column][1] != null && column < columnCount) {
                            column++;
                        }
                        cells[row + rowSpan - 1][column][0] = cell;
                        cells[row + rowSpan - 1][column][1] = new int[]{rowSpan, colSpan};
                        // Each column keeps the largest max and min widths of its cells, divided
                        // by the span: preferred 300 over two columns records 150.
                        int[] size = cell.measureContent(bundle, width, true, true);
                        columnSizes[column][0] = Math.max(columnSizes[column][0], size[0] / colSpan);
                        columnSizes[column][1] = Math.max(columnSizes[column][1], size[1] / colSpan);
                        // Unit 1 records a percentage, and unit 9 a fixed width, which drops to 0
                        // when it is below the column's max content width; otherwise a measured
                        // fixed width is used.
                        if (widthUnit == 1) {
                            columnSizes[column][2] = Math.max(columnSizes[column][2], widthValue / colSpan);
                        }
                        if (widthUnit == 9) {
                            columnSizes[column][3] = Math.max(columnSizes[column][3], widthValue / colSpan);
                            if (columnSizes[column][3] < columnSizes[column][0]) {
                                columnSizes[column][3] = 0;
                            }
                        } else if (size[2] != 0) {
                            columnSizes[column][3] = Math.max(columnSizes[column][3], size[2] / colSpan);
                        }
                        column++;
                        if (repeat > 0 && --repeat > 0) {
                            j--;
                        }
                    }
                }
                row++;
            }
        }
        return new Object[]{cells, columnSizes, rows, new int[]{rowCount, columnCount}};
    }

    // Places the pending line boxes on one line and returns the y of the next line.
    private int layoutLines(ImageBundle bundle, int y, int x, int lineWidth, int lineHeight, int remaining, int first) {
        int ascent;
        int descent;
        try {
            int size;
            // Nothing is pending from first on, so y is returned unchanged.
            if ((size = bundle.lineBoxes.size()) == 0 || first >= size) {
                return y;
            }
            int textAlign = StyleTable.LEFT;
            int style;
            if ((style = findAttr(tag)) != -1) {
                textAlign = bundle.styles.getValue(style, 16);
            }
            if (remaining > 0 && remaining < lineWidth) {
                if (textAlign == StyleTable.RIGHT) {
                    x += remaining;
                } else if (textAlign == StyleTable.CENTER) {
                    x += remaining >> 1;
                }
            }
            int verticalAlign = StyleTable.BASELINE;
            int[] offsets = new int[size - first];
            int count = 0;
            byte[] baselineElement = null;
            int baselineHeight = 0;
            int segmentIndex = -1;
            int fontHeight = 0;
            int baselineLineHeight = 0;
            // First pass: works out the line height and font height, and sets each box's x,
            // advancing by its left span, its width and its right span.
            for (int n = first; n < size; n++) {
                Object[] entry;
                byte[] element = (byte[]) (entry = (Object[]) bundle.lineBoxes.elementAt(n))[0];
                int[] box = (int[]) entry[1];
                ((Integer) entry[2]).intValue();
                if (element[0] == 32) {
                    segmentIndex = ((Integer) entry[3]).intValue();
                }
                int elementStyle = findAttr(element);
                fontHeight = Math.max(fontHeight, TapDetector.fontHeight(getStyleFont(bundle, elementStyle)));
                int elementLineHeight = getAttrValue(12, elementStyle, bundle, 0);
                // Row-tag entries with baseline alignment pick the baseline element, which is the
                // one with a line height above the current one or else the first such entry. Later
                // entries with no line height or the same line height are marked -1 and get offset
                // 0.
                if (ImageBundle.isRowTag(element[0])) {
                    verticalAlign = StyleTable.BASELINE;
                    if (elementStyle != -1) {
                        verticalAlign = bundle.styles.getValue(elementStyle, 60);
                    }
                    if (verticalAlign == StyleTable.BASELINE) {
                        if (elementLineHeight > lineHeight) {
                            baselineElement = element;
                            baselineHeight = box[3];
                            lineHeight = elementLineHeight;
                            baselineLineHeight = elementLineHeight;
                        } else if (baselineElement == null) {
                            baselineElement = element;
                            baselineHeight = box[3];
                            baselineLineHeight = elementLineHeight;
                        } else if (elementLineHeight <= 0 || elementLineHeight == baselineLineHeight) {
                            offsets[count] = -1;
                        }
                    }
                } else if (size == 1 && (element[0] == 12 || box[3] <= 5)) {
                    lineHeight = box[3];
                    fontHeight = 0;
                } else if (elementLineHeight > lineHeight) {
                    lineHeight = elementLineHeight;
                }
                int left = x + getLeftSpan(element, bundle, lineWidth);
                box[0] = left;
                x = left + box[2] + getRightSpan(element, bundle, lineWidth);
                count++;
            }
            ascent = 0;
            descent = 0;
            // With a baseline element, its box height stands in for the font height.
            if (baselineElement != null) {
                fontHeight = baselineHeight;
            }
            if (lineHeight < fontHeight) {
                lineHeight = fontHeight;
            }
            int halfLeading;
            // Half the leading goes above the font: line height 20 and font height 15 give
            // halfLeading 3 and baseline 18.
            int baseline = (halfLeading = (lineHeight - fontHeight + 1) / 2) + fontHeight;
            int k = 0;
            // Second pass: offsets by vertical alignment. ascent (0 or negative) tracks how far
            // boxes rise above the line top, and descent how far they hang below it.
            for (int n = first; n < size; n++) {
                Object[] entry;
                byte[] element = (byte[]) (entry = (Object[]) bundle.lineBoxes.elementAt(n))[0];
                int[] box = (int[]) entry[1];
                int elementStyle = findAttr(element);
                // Non-row boxes count their vertical margins, and row tags use their own line
                // height when one is set.
                int boxHeight = box[3];
                if (!ImageBundle.isRowTag(element[0])) {
                    boxHeight = boxHeight + getTopMargin(element, bundle) + getBottomMargin(element, bundle);
                } else {
                    int elementLineHeight;
                    if ((elementLineHeight = getAttrValue(12, elementStyle, bundle, 0)) != 0) {
                        boxHeight = elementLineHeight;
                    }
                }
                if (elementStyle != -1) {
                    verticalAlign = bundle.styles.getValue(elementStyle, 60);
                }
                if (element != baselineElement && offsets[k] != -1) {
                    switch (verticalAlign) {
                        case StyleTable.BASELINE:
                            // Baseline alignment puts the box bottom on the baseline: baseline 18
                            // and height 30 give offset -12 and ascent -12.
                            offsets[k] = baseline - boxHeight;
                            if (offsets[k] < ascent) {
                                ascent = offsets[k];
                            }
                            break;
                        case StyleTable.TEXT_TOP:
                            // TEXT_TOP sits just below the half leading and may extend the
                            // descent; TEXT_BOTTOM ends at the line bottom minus the half leading
                            // and may raise the ascent.
                            offsets[k] = halfLeading;
                            if (boxHeight + halfLeading > descent + lineHeight) {
                                descent = boxHeight + halfLeading - lineHeight;
                            }
                            break;
                        case StyleTable.TEXT_BOTTOM:
                            offsets[k] = -(boxHeight + halfLeading - lineHeight);
                            if (offsets[k] < ascent) {
                                ascent = offsets[k];
                            }
                            break;
                        default:
                            break;
                    }
                    int total = -ascent + lineHeight + descent;
                    switch (verticalAlign) {
                        case StyleTable.BOTTOM:
                            if (boxHeight > total) {
                                ascent += lineHeight + descent - boxHeight;
                            }
                            break;
                        case StyleTable.MIDDLE:
                            if (lineHeight - boxHeight < ascent << 1) {
                                ascent = (lineHeight - boxHeight + 1) / 2;
                            }
                            if (boxHeight - lineHeight > descent << 1) {
                                descent = boxHeight - lineHeight + ascent;
                            }
                            offsets[k] = (lineHeight - boxHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    k++;
                } else {
                    // The baseline element and entries marked -1 get offset 0.
                    offsets[k++] = 0;
                }
            }
            // Third pass: BOTTOM boxes align to the line bottom plus the descent, other alignments
            // outside the four listed align to the ascent, and each offset gains the box's top
            // margin or, for row tags, half the spare line height.
            int m = 0;
            for (int n = first; n < size; n++) {
                Object[] entry;
                byte[] element = (byte[]) (entry = (Object[]) bundle.lineBoxes.elementAt(n))[0];
                int[] box = (int[]) entry[1];
                int elementStyle = findAttr(element);
                int boxHeight = box[3];
                int topOffset;
                int fullHeight;
                if (!ImageBundle.isRowTag(element[0])) {
                    topOffset = getTopMargin(element, bundle);
                    fullHeight = boxHeight + topOffset + getBottomMargin(element, bundle);
                } else {
                    int elementLineHeight;
                    if ((elementLineHeight = getAttrValue(12, elementStyle, bundle, 0)) <= 0) {
                        elementLineHeight = lineHeight;
                    }
                    topOffset = elementLineHeight - boxHeight >> 1;
                    fullHeight = elementLineHeight;
                }
                if (elementStyle != -1) {
                    verticalAlign = bundle.styles.getValue(elementStyle, 60);
                }
                switch (verticalAlign) {
                    case StyleTable.BOTTOM:
                        offsets[m] = lineHeight + descent - fullHeight;
                        break;
                    default:
                        if (verticalAlign != StyleTable.TEXT_TOP && verticalAlign != StyleTable.TEXT_BOTTOM && verticalAlign != StyleTable.BASELINE && verticalAlign != StyleTable.MIDDLE) {
                            offsets[m] = ascent;
                            if (fullHeight > -ascent + lineHeight + descent) {
                                descent = fullHeight + ascent - lineHeight;
                            }
                        }
                        break;
                }
                offsets[m++] += topOffset;
            }
            // Final pass writes the positions: each box's y is the line y plus its offset measured
            // from the ascent, never above the line.
            int p = 0;
            for (int n = first; n < size; n++) {
                Object[] entry;
                byte[] element = (byte[]) (entry = (Object[]) bundle.lineBoxes.elementAt(n))[0];
                int[] box = (int[]) entry[1];
                int childIndex = ((Integer) entry[2]).intValue();
                if (element[0] == 32) {
                    segmentIndex = ((Integer) entry[3]).intValue();
                }
                box[1] = y + Math.max(0, offsets[p] - ascent);
                if (element[0] == 32) {
                    // Wrapped text writes its line position into the x and y lists at the entry's
                    // segment index, guarded against an index past the end of the list.
                    if (((byte[]) this.children[childIndex])[0] == 32) {
                        short xList = this.xStarts[childIndex];
                        short[] xs = (short[]) bundle.xLists.elementAt(xList);
                        if (segmentIndex < xs.length) {
                            xs[segmentIndex] = (short) box[0];
                            int yList = this.yStarts[childIndex];
                            ((int[]) bundle.yLists.elementAt(yList))[segmentIndex] = box[1];
                        }
                    }
                } else {
                    setChildPosition(childIndex, box[0], box[1]);
                }
                p++;
            }
            // Entries are removed from the end down to first, so the entries of an enclosing
            // layout stay in place.
            for (int n = size - 1; n >= first; n--) {
                bundle.lineBoxes.removeElementAt(n);
            }
            // The box grows to reach at least this line's top.
            if (getBoxHeight(this, bundle) < y) {
                setSize(bundle, getBoxWidth(this, bundle), y);
            }
        } catch (Exception e) {
            // On an exception the next line starts at 0.
            return 0;
        }
        return y + descent + lineHeight - ascent;
    }

    /**
     * For wrapped text, returns true when both list indexes point inside bundle.xLists and
     * bundle.yLists. For other children, returns false only when both the x and y slots hold real
     * positions; either sentinel gives true.
     */
    private boolean hasExplicitSize(ImageBundle bundle, int index) {
        if (ImageBundle.getChildBytes(this, index)[0] == 32) {
            short xList;
            if ((xList = xStarts[index]) >= 0 && xList < bundle.xLists.size()) {
                int yList;
                if ((yList = yStarts[index]) >= 0 && yList < bundle.yLists.size()) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (xStarts[index] != 4095 && yStarts[index] != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * True when this box's x or y slot in its parent is still a sentinel. The root gets 0 from
     * getBoxX and getBoxY, so it is never unsized.
     */
    public final boolean isUnsized() {
        if (getBoxX(this) != 4095 && getBoxY(this) != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * Writes all four values into the parent's slot, or the root size into the bundle; the width
     * is cast to short in both cases.
     */
    public final void setBounds(ImageBundle bundle, int x, int y, int width, int height) {
        if (parent != null) {
            parent.setChildBounds(parent.indexOfChild(this), x, y, width, height);
            return;
        }
        bundle.rootWidth = (short) width;
        bundle.rootHeight = height;
    }

    /**
     * Moves this box within its parent; the root has no position and ignores the call.
     */
    public final void setStart(int x, int y) {
        if (parent != null) {
            parent.setChildPosition(parent.indexOfChild(this), x, y);
        }
    }

    /**
     * Keeps the position and writes only the size, into the parent's slot or into the bundle for
     * the root.
     */
    public final void setSize(ImageBundle bundle, int width, int height) {
        if (parent != null) {
            parent.setChildSize(parent.indexOfChild(this), width, height);
            return;
        }
        bundle.rootWidth = (short) width;
        bundle.rootHeight = height;
    }

    /**
     * For a tag-32 child the same four slots take list indexes, which is what storeLineSegments
     * writes.
     */
    public final void setChildBounds(int index, int x, int y, int width, int height) {
        xStarts[index] = (short) x;
        yStarts[index] = y;
        widths[index] = (short) width;
        heights[index] = height;
    }

    public final void setChildPosition(int index, int x, int y) {
        xStarts[index] = (short) x;
        yStarts[index] = y;
    }

    /**
     * Width and height only; the x and y slots stay as they are.
     */
    private void setChildSize(int index, int width, int height) {
        widths[index] = (short) width;
        heights[index] = height;
    }

    /**
     * Raw slot value, unscaled; paint uses these for hit tests in the box's own coordinates.
     */
    private int childX(int index) {
        return xStarts[index];
    }

    /**
     * Returns the per-line x list of a wrapped child, or null when the slot is not a valid list
     * index. For other children a small coordinate would pass this check, so the callers test for
     * tag 32 first.
     */
    public final short[] getXArray(int index, ImageBundle bundle) {
        short list;
        if ((list = xStarts[index]) >= 0 && list < bundle.xLists.size()) {
            return (short[]) bundle.xLists.elementAt(list);
        }
        return null;
    }

    /**
     * 0 for the root; otherwise the x slot in the parent, which may still be the sentinel 4095.
     */
    public static int getBoxX(LayoutBox box) {
        if (box.parent == null) {
            return 0;
        }
        int index = box.parent.indexOfChild(box);
        return box.parent.xStarts[index];
    }

    /**
     * The scaled x for drawing when the bundle is scaled, and the raw slot otherwise.
     */
    private int getScaledX(ImageBundle bundle, int index) {
        short x = xStarts[index];
        if (bundle.isScaled()) {
            return bundle.scale(x);
        }
        return x;
    }

    private int childY(int index) {
        return yStarts[index];
    }

    public final int[] getYArray(int index, ImageBundle bundle) {
        int list;
        if ((list = yStarts[index]) >= 0 && list < bundle.yLists.size()) {
            return (int[]) bundle.yLists.elementAt(list);
        }
        return null;
    }

    public static int getBoxY(LayoutBox box) {
        if (box.parent == null) {
            return 0;
        }
        int index = box.parent.indexOfChild(box);
        return box.parent.yStarts[index];
    }

    private int getScaledY(ImageBundle bundle, int index) {
        int y = yStarts[index];
        if (bundle.isScaled()) {
            return bundle.scale(y);
        }
        return y;
    }

    /**
     * A wrapped child's width slot holds a list index, so the width of the whole box is returned
     * instead.
     */
    public static int getChildWidth(ImageBundle bundle, LayoutBox box, int index) {
        if (ImageBundle.getChildBytes(box, index)[0] == 32) {
            return getBoxWidth(box, bundle);
        }
        return box.widths[index];
    }

    private int childWidth(int index) {
        return widths[index];
    }

    /**
     * The per-line widths share bundle.xLists with the x lists; storeLineSegments appends them
     * right after the x list.
     */
    public final short[] getWidthArray(int index, ImageBundle bundle) {
        short list;
        if ((list = widths[index]) >= 0 && list < bundle.xLists.size()) {
            return (short[]) bundle.xLists.elementAt(list);
        }
        return null;
    }

    /**
     * The root reads bundle.rootWidth; every other box reads its width slot in the parent.
     */
    public static int getBoxWidth(LayoutBox box, ImageBundle bundle) {
        if (box.parent == null) {
            return bundle.rootWidth;
        }
        int index = box.parent.indexOfChild(box);
        return box.parent.widths[index];
    }

    /**
     * When scaled, the width is kept at least 1, so a narrow box whose scaled width rounds to 0
     * still draws.
     */
    private int getScaledWidth(ImageBundle bundle, int index) {
        int width = getChildWidth(bundle, this, index);
        if (bundle.isScaled()) {
            return Math.max(1, bundle.scale(width));
        }
        return width;
    }

    /**
     * Wrapped text adds up its line heights, so lines of 16, 16 and 12 give 44; other children
     * return the height slot.
     */
    public static int getHeightSum(ImageBundle bundle, LayoutBox box, int index) {
        if (ImageBundle.getChildBytes(box, index)[0] == 32) {
            int[] heights = box.getHeightArray(index, bundle);
            int total = 0;
            for (int n = 0; n < heights.length; n++) {
                total += heights[n];
            }
            return total;
        }
        return box.heights[index];
    }

    private int childHeight(int index) {
        return heights[index];
    }

    /**
     * The per-line heights share bundle.yLists with the y lists.
     */
    public final int[] getHeightArray(int index, ImageBundle bundle) {
        int list;
        if ((list = heights[index]) >= 0 && list < bundle.yLists.size()) {
            return (int[]) bundle.yLists.elementAt(list);
        }
        return null;
    }

    /**
     * The root reads bundle.rootHeight, every other box its height slot in the parent.
     */
    public static int getBoxHeight(LayoutBox box, ImageBundle bundle) {
        if (box.parent == null) {
            return bundle.rootHeight;
        }
        int index = box.parent.indexOfChild(box);
        return box.parent.heights[index];
    }

    /**
     * Uses the summed line height for wrapped text and keeps at least 1 when scaled.
     */
    private int getScaledHeight(ImageBundle bundle, int index) {
        int height = getHeightSum(bundle, this, index);
        if (bundle.isScaled()) {
            return Math.max(1, bundle.scale(height));
        }
        return height;
    }

    /**
     * The left margin (attribute 25) resolved against base. A row-tag element with neither a left
     * margin nor a left padding still gets 1, and an element without a style gets 0.
     */
    private static int getLeftSpan(byte[] element, ImageBundle bundle, int base) {
        int style;
        if ((style = findAttr(element)) != -1) {
            int value = getAttrValue(25, style, bundle, base);
            if (ImageBundle.isRowTag(element[0]) && value == 0 && getLeftPadding(element, bundle, base) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Right counterpart of getLeftSpan, using attribute 23 and the right padding.
     */
    private static int getRightSpan(byte[] element, ImageBundle bundle, int base) {
        int style;
        if ((style = findAttr(element)) != -1) {
            int value = getAttrValue(23, style, bundle, base);
            if (ImageBundle.isRowTag(element[0]) && value == 0 && getRightPadding(element, bundle, base) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * The top margin is attribute 22, resolved with base 0.
     */
    private static int getTopMargin(byte[] element, ImageBundle bundle) {
        int style;
        if ((style = findAttr(element)) != -1) {
            return getAttrValue(22, style, bundle, 0);
        }
        return 0;
    }

    /**
     * The bottom margin is attribute 24, resolved with base 0.
     */
    private static int getBottomMargin(byte[] element, ImageBundle bundle) {
        int style;
        if ((style = findAttr(element)) != -1) {
            return getAttrValue(24, style, bundle, 0);
        }
        return 0;
    }

    /**
     * Left padding (41) plus the left border width (33) when a left border style (37) is set;
     * these are the same attributes drawBorder uses for the left side.
     */
    private static int getLeftPadding(byte[] element, ImageBundle bundle, int base) {
        int style;
        if ((style = findAttr(element)) != -1) {
            return getAttrValue(41, style, bundle, base) + (bundle.styles.getValue(style, 37) == 0 ? 0 : getAttrValue(33, style, bundle, base));
        }
        return 0;
    }

    /**
     * Right padding (39) plus the right border width (31) when the right border style (35) is set.
     */
    private static int getRightPadding(byte[] element, ImageBundle bundle, int base) {
        int style;
        if ((style = findAttr(element)) != -1) {
            return getAttrValue(39, style, bundle, base) + (bundle.styles.getValue(style, 35) == 0 ? 0 : getAttrValue(31, style, bundle, base));
        }
        return 0;
    }

    /**
     * Top padding (38) plus the top border width (30) when the top border style (34) is set; the
     * bottom pair is added at the end of layout.
     */
    private static int getTopPadding(byte[] element, ImageBundle bundle) {
        int style;
        if ((style = findAttr(element)) != -1) {
            return getAttrValue(38, style, bundle, 0) + (bundle.styles.getValue(style, 34) == 0 ? 0 : getAttrValue(30, style, bundle, 0));
        }
        return 0;
    }

    /**
     * A keyword value (type 16) goes through Metrics.keywordValue without the clamp; any other
     * value is resolved against base and clamped at 0. Without a style the result is 0.
     */
    public static int getAttrValue(int attr, int style, ImageBundle bundle, int base) {
        if (style != -1) {
            if (bundle.styles.getType(style, attr) == 16) {
                return Metrics.keywordValue(bundle.styles.getValue(style, attr));
            }
            return Math.max(0, bundle.styles.resolve(style, attr, base));
        }
        return 0;
    }

    /**
     * The display comes from attribute 5; when it is unset, boxes default to BLOCK and byte[]
     * elements to INLINE.
     */
    private static int getDisplay(Object node, ImageBundle bundle) {
        int display = -1;
        boolean isBox;
        int style;
        if ((style = findAttr((isBox = node instanceof LayoutBox) ? ((LayoutBox) node).tag : (byte[]) node)) != -1) {
            display = bundle.styles.getValue(style, 5);
        }
        if (display == -1) {
            if (isBox) {
                display = StyleTable.BLOCK;
            } else {
                display = StyleTable.INLINE;
            }
        }
        return display;
    }

    /**
     * Text color is attribute 4; callers read 0 as unset and then pick a palette color.
     */
    private static int getStyleColor(int style, ImageBundle bundle) {
        if (style != -1) {
            return bundle.styles.getValue(style, 4);
        }
        return 0;
    }

    /**
     * Background color is attribute 0; callers read 0 as no background.
     */
    private static int getStyleBackground(int style, ImageBundle bundle) {
        if (style != -1) {
            return bundle.styles.getValue(style, 0);
        }
        return 0;
    }

    /**
     * Returns 0 when either argument is null.
     */
    public static int getElementFont(byte[] element, ImageBundle bundle) {
        if (element != null && bundle != null) {
            return getStyleFont(bundle, findAttr(element));
        }
        return 0;
    }

    /**
     * The font comes from attribute 7; no style, or a value of -1, falls back to
     * bundle.defaultSize.
     */
    public static int getStyleFont(ImageBundle bundle, int style) {
        int font;
        if ((font = style == -1 ? bundle.defaultSize : bundle.styles.getValue(style, 7)) == -1) {
            return bundle.defaultSize;
        }
        return font;
    }

    /**
     * Field 0 of the text fields is a string id passed to bundle.getString.
     */
    public static String getTextValue(byte[] element, ImageBundle bundle) {
        return bundle.getString((short) readShort(element, ImageBundle.TEXT_FIELDS, 0));
    }

    public static int getTextLength(byte[] element, ImageBundle bundle) {
        return bundle.getString((short) readShort(element, ImageBundle.TEXT_FIELDS, 0)).length();
    }

    /**
     * Field 1 of the text fields indexes bundle.pageData, where storeLineSegments keeps a wrapped
     * text's line end indexes; -1 gives null.
     */
    public static short[] getElementArray(ImageBundle bundle, byte[] element) {
        if (bundle != null && element != null) {
            int endsIndex;
            if ((endsIndex = readShort(element, ImageBundle.TEXT_FIELDS, 1)) == -1) {
                return null;
            }
            return (short[]) bundle.pageData.elementAt(endsIndex);
        }
        return null;
    }

    public static final String readString(byte[] element, byte[] fields, int field) {
        StringBuffer buffer = new StringBuffer();
        appendString(element, fields, field, buffer);
        return buffer.toString();
    }

    /**
     * A type-5 field is a 2-byte length followed by the bytes, which Utf8Decoder appends to the
     * buffer.
     */
    public static final void appendString(byte[] element, byte[] fields, int field, StringBuffer buffer) {
        int offset = readShort(element, fields, field);
        Utf8Decoder.decodeInto(element, offset + 2, ByteUtil.readLength(element, offset), buffer);
    }

    // Stores the line segments of a wrapped text element; returns true when it spans more than one line.
    private boolean storeLineSegments(ImageBundle bundle, int index, byte[] element) {
        int count;
        // A single segment: if the element was wrapped before, it returns to tag 0 and its four
        // lists and its ends array are set to null in place, which keeps the other indexes in the
        // vectors unchanged. The segment's size then becomes the slot size.
        if ((count = bundle.lineSegs.size()) == 1) {
            if (element[0] == 32) {
                element[0] = 0;
                int endsIndex = readShort(element, ImageBundle.TEXT_FIELDS, 1);
                short xList = xStarts[index];
                bundle.xLists.setElementAt(null, xList);
                int yList = yStarts[index];
                bundle.yLists.setElementAt(null, yList);
                short widthList = widths[index];
                bundle.xLists.setElementAt(null, widthList);
                int heightList = heights[index];
                bundle.yLists.setElementAt(null, heightList);
                bundle.pageData.setElementAt(null, endsIndex);
            }
            int[] segment = (int[]) ((Object[]) bundle.lineSegs.elementAt(0))[0];
            setChildSize(index, segment[2], segment[3]);
        } else {
            // Several segments are copied into per-line arrays; ends[n] is the character index
            // where line n stops, which drawText walks from 0.
            short[] xs = new short[count];
            int[] ys = new int[count];
            short[] widths = new short[count];
            int[] heights = new int[count];
            short[] ends = new short[count];
            for (int n = 0; n < count; n++) {
                Object[] entry;
                int[] segment = (int[]) (entry = (Object[]) bundle.lineSegs.elementAt(n))[0];
                Integer end = (Integer) entry[1];
                xs[n] = (short) segment[0];
                ys[n] = segment[1];
                widths[n] = (short) segment[2];
                heights[n] = segment[3];
                ends[n] = end.shortValue();
            }
            // First wrap: the tag becomes 32, and the x and width lists are appended to xLists in
            // that order, the y and height lists to yLists, so the width and height lists sit at
            // xIndex + 1 and yIndex + 1.
            if (element[0] == 0) {
                element[0] = 32;
                int xIndex = bundle.xLists.size();
                int yIndex = bundle.yLists.size();
                bundle.xLists.addElement(xs);
                bundle.yLists.addElement(ys);
                bundle.xLists.addElement(widths);
                bundle.yLists.addElement(heights);
                setChildBounds(index, xIndex, yIndex, xIndex + 1, yIndex + 1);
                int endsIndex = bundle.pageData.size();
                bundle.pageData.addElement(ends);
                writeField(element, ImageBundle.TEXT_FIELDS, 1, endsIndex);
            } else {
                // Already wrapped: the new lists replace the old ones at the indexes held in the
                // slots and in text field 1.
                short xList = xStarts[index];
                bundle.xLists.setElementAt(xs, xList);
                int yList = yStarts[index];
                bundle.yLists.setElementAt(ys, yList);
                short widthList = this.widths[index];
                bundle.xLists.setElementAt(widths, widthList);
                int heightList = this.heights[index];
                bundle.yLists.setElementAt(heights, heightList);
                int endsIndex = readShort(element, ImageBundle.TEXT_FIELDS, 1);
                bundle.pageData.setElementAt(ends, endsIndex);
            }
        }
        if (count > 1) {
            return true;
        }
        return false;
    }

    // Reads field number 'field' of the element body; 'fields' gives the byte size of each field (5 = length-prefixed string).
    public static int readShort(byte[] element, byte[] fields, int field) {
        // The body starts after the tag byte, the 2-byte header length at offset 1, and the header
        // itself: a header length of 10 puts field 0 at offset 13.
        int offset = ImageBundle.readUnsignedShort(element, 1) + 1 + 2;
        for (int n = 0; n < fields.length; n++) {
            // Sizes 1, 2 and 4 return a byte, a short read as signed, or an int; size 5 returns
            // the offset of the length prefix. A field past the list returns -1, and unknown sizes
            // advance nothing.
            switch (fields[n]) {
                case 1:
                    if (n == field) {
                        return element[offset];
                    }
                    offset++;
                    break;
                case 2:
                    if (n == field) {
                        return (short) ImageBundle.readUnsignedShort(element, offset);
                    }
                    offset += 2;
                    break;
                case 4:
                    if (n == field) {
                        return ImageBundle.readInt(element, offset);
                    }
                    offset += 4;
                    break;
                case 5:
                    if (n == field) {
                        return offset;
                    }
                    offset += 2 + ImageBundle.readUnsignedShort(element, offset);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Walks the fields the same way as readShort and writes in place at the same widths. A size-5
     * field is only stepped over, and when the field is not found nothing is written.
     */
    public static void writeField(byte[] element, byte[] fields, int field, int value) {
        int offset = ImageBundle.readUnsignedShort(element, 1) + 1 + 2;
        for (int n = 0; n < fields.length; n++) {
            switch (fields[n]) {
                case 1:
                    if (n == field) {
                        element[offset] = (byte) value;
                        return;
                    }
                    offset++;
                    break;
                case 2:
                    if (n == field) {
                        ImageBundle.writeShort(element, offset, (short) value);
                        return;
                    }
                    offset += 2;
                    break;
                case 4:
                    if (n == field) {
                        ImageBundle.writeInt(element, offset, value);
                        return;
                    }
                    offset += 4;
                    break;
                case 5:
                    offset += ByteUtil.readLength(element, offset) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    // Looks up an attribute in the element header; value sizes come from ImageBundle.ATTR_TYPES.
    public static int readHeader(byte[] element, int attr) {
        int end = ImageBundle.readUnsignedShort(element, 1) + 1 + 2;
        int value = -1;
        // Header entries start at offset 3, after the tag and the length, and run up to end; each
        // key byte's type in ATTR_TYPES gives the width of its value.
        int offset = 3;
        while (offset < end) {
            byte key;
            switch (ImageBundle.ATTR_TYPES[key = element[offset]]) {
                case 1:
                    if (element[offset] == attr) {
                        value = element[offset + 1];
                    }
                    offset += 2;
                    break;
                case 2:
                    if (element[offset] == attr) {
                        value = ImageBundle.readUnsignedShort(element, offset + 1);
                    }
                    offset += 3;
                    break;
                case 3:
                    if (element[offset] == attr) {
                        // Three bytes are read big-endian: 01 02 03 gives 66051.
                        value = ((element[offset + 1] & 0xff) << 16) + ((element[offset + 2] & 0xff) << 8) + (element[offset + 3] & 0xff);
                    }
                    offset += 4;
                    break;
                case 4:
                    if (element[offset] == attr) {
                        value = ImageBundle.readInt(element, offset + 1);
                    }
                    offset += 5;
                    break;
                case 5:
                    if (element[offset] == attr) {
                        // A type-5 value returns the offset of its 2-byte length.
                        value = offset + 1;
                    }
                    offset += ImageBundle.readUnsignedShort(element, offset + 1) + 3;
                    break;
                default:
                    break;
            }
            // The scan stops at the first matching key, and a missing key returns -1.
            if (key == attr) {
                break;
            }
        }
        return value;
    }

    /**
     * Key 0 in the header holds the style index; arrays of 3 bytes or fewer have no header and
     * give -1.
     */
    public static int findAttr(byte[] element) {
        if (element != null && element.length > 3) {
            return readHeader(element, 0);
        }
        return -1;
    }

    /**
     * Returns {max, min, 0} for a byte[] child, resolving its size first when asked. Row-tag text
     * is measured by its string width, with the min width using no more than
     * TapDetector.minLineWidth; other elements with a header use their margins plus the slot
     * width.
     */
    private int[] measureElement(byte[] element, int index, ImageBundle bundle, int width, boolean resolve) {
        int margins;
        int maxWidth = margins = getLeftSpan(element, bundle, width) + getRightSpan(element, bundle, width);
        int minWidth = margins;
        if (resolve) {
            resolveElementSize(element, index, width, bundle);
        }
        if (ImageBundle.isRowTag(element[0])) {
            int extra = getLeftPadding(element, bundle, width) + getRightPadding(element, bundle, width)
                    + getLeftSpan(element, bundle, width) + getRightSpan(element, bundle, width);
            int font = getElementFont(element, bundle);
            int textWidth = TapDetector.stringWidth(font, getTextValue(element, bundle));
            int fullWidth = margins + textWidth;
            int narrowWidth = margins + Math.min(textWidth, TapDetector.minLineWidth(font));
            maxWidth = fullWidth + extra;
            minWidth = narrowWidth + extra;
        } else if (element.length > 3) {
            maxWidth = margins + widths[index];
            minWidth = margins + widths[index];
        }
        return new int[]{maxWidth, minWidth, 0};
    }

    // Returns {preferred width, minimum width, fixed width} of the content.
    private int[] measureContent(ImageBundle bundle, int width, boolean resolve, boolean expandGrid) {
        int maxWidth = 0;
        int fixedWidth = 0;
        int margins = getLeftSpan(tag, bundle, width) + getRightSpan(tag, bundle, width);
        int paddings = getLeftPadding(tag, bundle, width) + getRightPadding(tag, bundle, width);
        int inlineWidth = 0;
        int minWidth = 0;
        // Children are measured against the width left inside this box's paddings and margins.
        int inner = width - paddings - margins;
        // Inline children add up into one run. A block child or a line break ends the run, and the
        // widest run or block wins: inline 40 and 60 followed by a block of 80 give 100. The min
        // width is the largest child minimum.
        for (int n = 0; n < childCount; n++) {
            byte[] element = ImageBundle.getChildBytes(this, n);
            boolean isBox = this.children[n] instanceof LayoutBox;
            if (ImageBundle.isBlockTag(element[0])) {
                int[] size;
                if (isBox) {
                    if (element[0] == 25 && readShort(element, ImageBundle.HIDDEN_FIELDS, 1) == 1) {
                        continue;
                    }
                    size = ((LayoutBox) this.children[n]).measureContent(bundle, inner, resolve, expandGrid);
                } else {
                    size = measureElement((byte[]) this.children[n], n, bundle, inner, resolve);
                }
                // fixedWidth is overwritten by each measured child, so the last child's value is
                // returned unless a table child sets it below.
                fixedWidth = size[2];
                int display;
                if ((display = getDisplay(this.children[n], bundle)) != StyleTable.INLINE && display != StyleTable.INLINE_BLOCK && display != StyleTable.TABLE) {
                    // With expandGrid, a table child's fixed width is the sum of its columns' max
                    // widths plus its own paddings and spans, plus this box's margins and
                    // paddings.
                    if (element[0] == 19 && expandGrid) {
                        LayoutBox table = (LayoutBox) this.children[n];
                        int[][] columns = (int[][]) table.collectGridCells(bundle, inner)[1];
                        int total = 0;
                        for (int c = 0; c < columns.length; c++) {
                            total += columns[c][0];
                        }
                        fixedWidth = total + getLeftPadding(table.tag, bundle, inner) + getRightPadding(table.tag, bundle, inner)
                                + getLeftSpan(table.tag, bundle, inner) + getRightSpan(table.tag, bundle, inner) + margins + paddings;
                    }
                    maxWidth = Math.max(maxWidth, Math.max(inlineWidth, size[0]));
                    inlineWidth = 0;
                } else if (element[0] == 2) {
                    maxWidth = Math.max(maxWidth, inlineWidth);
                    inlineWidth = 0;
                } else {
                    inlineWidth += size[0];
                }
                minWidth = Math.max(minWidth, size[1]);
            }
        }
        int max = Math.max(maxWidth, inlineWidth);
        // Both widths include this box's margins and paddings.
        return new int[]{max + margins + paddings, minWidth + margins + paddings, fixedWidth};
    }

    /**
     * Draws this box and its subtree. Clip coordinates arrive in the parent's space, and the
     * canvas translation at each level moves drawing into this box's space. Mode flag 2 allows
     * images to be drawn.
     */
    public final void paint(Canvas canvas, ImageBundle bundle, int clipX, int clipY, int clipWidth, int clipHeight, int mode) {
        try {
            int[] bounds;
            (bounds = new int[4])[0] = getBoxX(this);
            // The bounds come from the parent's slot, or are 0, 0 and the bundle root size for the
            // root.
            bounds[1] = getBoxY(this);
            bounds[2] = getBoxWidth(this, bundle);
            bounds[3] = getBoxHeight(this, bundle);
            int originX = bounds[0];
            int originY = bounds[1];
            // An unplaced or empty box draws nothing, and neither does its subtree.
            if (bounds[0] == 4095 || bounds[1] == 1048575 || bounds[2] == 0 || bounds[3] == 0) {
                return;
            }
            // Tag 25 with bit 1 set in field 1 is hidden along with its subtree.
            if (this.tag[0] == 25 && (readShort(this.tag, ImageBundle.HIDDEN_FIELDS, 1) & 1) != 0) {
                return;
            }
            // Only a box meeting the clip draws: tag 51 goes to BrowserWindow, and other boxes
            // draw their own border and background.
            if (HitTester.hits(bounds[0], bounds[1], bounds[2], bounds[3], clipX, clipY, clipWidth, clipHeight)) {
                if (this.tag[0] == 51) {
                    BrowserWindow.paint(canvas, bounds);
                } else {
                    drawBorder(canvas, this.tag, bounds, bundle, mode);
                }
                if (bundle.isScaled()) {
                    // The scaled root is passed to bundle.trackBox and drawn at the origin.
                    if (this.parent == null) {
                        bundle.trackBox(this);
                        originX = 0;
                        originY = 0;
                    } else {
                        // The box's place in its parent, scaled (the parent's origin is scaled too).
                        originX = bundle.scale(originX);
                        originY = bundle.scale(originY);
                    }
                }
                // Children then use local coordinates; the matching negative translate comes after
                // the loop.
                canvas.translate(originX, originY);
                // The clip origin moves into local space, while its width and height carry over
                // unchanged.
                int localX = clipX - bounds[0];
                int localY = clipY - bounds[1];
                for (int n = 0; n < this.childCount; n++) {
                    if (this.children[n] instanceof byte[]) {
                        byte[] element = (byte[]) this.children[n];
                        // Tag 14 opens a link and tag 15 closes it. Field 3, unless it is -1, sets
                        // the link state; the value is then shifted up one place and flag 1 is
                        // set, so drawText finds flag 1 and recovers the state with >> 1.
                        if (element[0] == 14) {
                            byte linkState;
                            if ((linkState = (byte) readShort(element, ImageBundle.LINK_FIELDS, 3)) != -1) {
                                bundle.textFlags = linkState;
                            }
                            bundle.textFlags = (byte) FlagUtil.setFlag(bundle.textFlags <<= 1, 1);
                        } else if (element[0] == 15) {
                            bundle.textFlags = 0;
                        }
                        int[] elementBounds = null;
                        // Wrapped text has no single rectangle, so elementBounds stays null and
                        // drawText tests each line against the clip.
                        if (element[0] != 32) {
                            (elementBounds = new int[4])[0] = childX(n);
                            elementBounds[1] = childY(n);
                            elementBounds[2] = childWidth(n);
                            elementBounds[3] = childHeight(n);
                            if (!HitTester.hits(elementBounds[0], elementBounds[1], elementBounds[2], elementBounds[3], localX, localY, clipWidth, clipHeight)) {
                                continue;
                            }
                        }
                        if (ImageBundle.isPaintTag(element[0])) {
                            // Outside interactive mode, each element gets its own border and
                            // background before its content.
                            if (!bundle.isInteractive()) {
                                drawBorder(canvas, element, elementBounds, bundle, mode);
                            }
                            switch (element[0]) {
                                case 0:
                                case 32:
                                    drawText(canvas, element, n, bundle, localX, localY, clipWidth, clipHeight, mode);
                                    break;
                                case 3:
                                    drawImageBox(canvas, element, n, bundle, mode);
                                    break;
                                case 4:
                                    drawCheckIcon(canvas, element, n, bundle);
                                    break;
                                case 5:
                                    drawRadioIcon(canvas, element, n, bundle);
                                    break;
                                case 6:
                                    drawFileInput(canvas, element, n, bundle);
                                    break;
                                // An input field: clipped to its box and filled, with the value
                                // drawn only when not scaled. An empty value shows the placeholder
                                // from field 3 in a different palette color; type 3 shows a fixed
                                // mask, mode 1 one line with an ellipsis, and mode 2 wrapped text.
                                case 7: {
                                    canvas.save();
                                    int x = getScaledX(bundle, n);
                                    int y = getScaledY(bundle, n);
                                    int w = getScaledWidth(bundle, n);
                                    int h = getScaledHeight(bundle, n);
                                    int style = findAttr(element);
                                    canvas.pushClip();
                                    canvas.clipRect(x, y, w, h);
                                    boolean scaled = bundle.isScaled();
                                    int font = getStyleFont(bundle, style);
                                    int inputMode = readShort(element, ImageBundle.INPUT_FIELDS, 1);
                                    int inputType = readShort(element, ImageBundle.INPUT_FIELDS, 2);
                                    char[] value = StringResources.getChars(bundle.strings, element);
                                    boolean placeholder = false;
                                    if (value == null || value.length <= 0) {
                                        value = Utf8Decoder.decode(element, readShort(element, ImageBundle.INPUT_FIELDS, 3)).toCharArray();
                                        placeholder = true;
                                    }
                                    canvas.setColor(DeviceInfo.palette[147]);
                                    canvas.fillRect(x + 1, y + 1, w - 2, h - 2);
                                    if (!scaled && value != null && value.length > 0) {
                                        canvas.setColor(DeviceInfo.palette[placeholder ? 367 : 146]);
                                        canvas.setFont(font);
                                        int textX = x + 5;
                                        int textWidth = w - 10;
                                        if (inputType == 3 && !placeholder) {
                                            canvas.drawString("*********", textX, y, textWidth, h, 1, 2);
                                        } else if (inputMode == 1) {
                                            canvas.drawText(new String(value), textX, y, textWidth, h, 1, 2, "...", true, 0);
                                        } else if (inputMode == 2) {
                                            canvas.drawWrappedChars(value, textX, y + 2, textWidth, h);
                                        }
                                    }
                                    canvas.restoreClip();
                                    canvas.setColor(DeviceInfo.palette[148]);
                                    canvas.drawOutline(x, y, w, h);
                                    canvas.restore();
                                    break;
                                }
                                // A drop-down: the geometry is computed unscaled and scaled
                                // afterwards when needed. The button takes the right 20 units, and
                                // the arrow and the selected text are drawn only when unscaled.
                                case 9: {
                                    canvas.save();
                                    canvas.setColor(0);
                                    boolean scaled = bundle.isScaled();
                                    int style = findAttr(element);
                                    int x = elementBounds[0];
                                    int y = elementBounds[1];
                                    int w = elementBounds[2];
                                    int h = elementBounds[3];
                                    int[] palette = DeviceInfo.palette;
                                    int inset = 5;
                                    int right = x + w;
                                    int bottom = y + h;
                                    int buttonX;
                                    int arrowX = (buttonX = right - 20) + 1;
                                    int arrowY = y + 1;
                                    int arrowWidth = 18;
                                    int arrowHeight = h - 2;
                                    int frameWidth = 17;
                                    int frameHeight = h - 3;
                                    int centerX = buttonX + (right - buttonX >> 1);
                                    int centerY = y + (bottom - y >> 1);
                                    // The arrow centre sits one unit left of and three down from
                                    // the button's centre.
                                    centerX--;
                                    centerY += 3;
                                    if (scaled) {
                                        x = bundle.scale(x);
                                        y = bundle.scale(y);
                                        w = bundle.scale(w);
                                        h = bundle.scale(h);
                                        buttonX = bundle.scale(buttonX);
                                        inset = bundle.scale(5);
                                        arrowX = bundle.scale(arrowX);
                                        arrowY = bundle.scale(arrowY);
                                        arrowWidth = bundle.scale(18);
                                        arrowHeight = bundle.scale(arrowHeight);
                                        frameWidth = bundle.scale(17);
                                        frameHeight = bundle.scale(frameHeight);
                                        centerX = bundle.scale(centerX);
                                        centerY = bundle.scale(centerY);
                                    }
                                    canvas.setColor(palette[226]);
                                    canvas.fillRect(x + 1, y + 1, w - 2, h - 2);
                                    canvas.setColor(palette[227]);
                                    canvas.drawOutline(x, y, w, h);
                                    canvas.drawLine(buttonX, y, buttonX, y + h - 1);
                                    canvas.drawPattern(palette, arrowX, arrowY, arrowWidth, arrowHeight, true, 228, 4);
                                    canvas.setColor(palette[232]);
                                    canvas.drawRect(arrowX, arrowY, frameWidth, frameHeight);
                                    if (!scaled) {
                                        // drop-down arrow
                                        canvas.setColor(palette[235]);
                                        canvas.drawLine(centerX - 4, centerY - 4, centerX, centerY);
                                        canvas.drawLine(centerX + 1 + 4, centerY - 4, centerX + 1, centerY);
                                        canvas.setColor(palette[233]);
                                        canvas.drawLine(centerX - 4, centerY - 5, centerX, centerY - 1);
                                        canvas.drawLine(centerX + 1 + 4, centerY - 5, centerX + 1, centerY - 1);
                                        canvas.drawLine(centerX - 3, centerY - 5, centerX, centerY - 2);
                                        canvas.drawLine(centerX + 1 + 3, centerY - 5, centerX + 1, centerY - 2);
                                        canvas.drawLine(centerX - 3, centerY - 6, centerX, centerY - 3);
                                        canvas.drawLine(centerX + 1 + 3, centerY - 6, centerX + 1, centerY - 3);
                                    }
                                    // The selected option's text is drawn left of the button,
                                    // inset by 5 on each side.
                                    Vector options = bundle.document.getOptions(element);
                                    String selected = StringResources.getSelectedText(bundle.strings, options, element);
                                    if (!scaled && selected != null && selected.length() > 0) {
                                        int font = getStyleFont(bundle, style);
                                        canvas.setColor(palette[234]);
                                        canvas.setFont(font);
                                        canvas.drawText(selected, x + inset, y, buttonX - x - (inset << 1), h, 1, 2, "...", true, 0);
                                    }
                                    canvas.restore();
                                    break;
                                }
                                // A rule: one solid line across the top of its rectangle.
                                case 12: {
                                    canvas.save();
                                    int x = elementBounds[0];
                                    int y = elementBounds[1];
                                    int w = elementBounds[2];
                                    canvas.setColor(DeviceInfo.palette[299]);
                                    canvas.setStrokeStyle(StyleTable.SOLID);
                                    canvas.drawLine(x, y, x + w, y);
                                    canvas.restore();
                                    break;
                                }
                                case 13:
                                    drawButton(canvas, element, n, bundle, mode);
                                    break;
                                case 17:
                                    drawImageBox(canvas, element, n, bundle, mode);
                                    break;
                                case 22:
                                    drawBackground(canvas, element, n, bundle);
                                    break;
                                case 28:
                                    drawPanel(canvas, elementBounds);
                                    break;
                                case 31:
                                    drawIcon(canvas, elementBounds);
                                    break;
                                // Tags not handled here go to BrowserWindow.paintElement.
                                default:
                                    BrowserWindow.paintElement(canvas, element, elementBounds, bundle);
                                    break;
                            }
                        }
                    } else {
                        ((LayoutBox) this.children[n]).paint(canvas, bundle, localX, localY, clipWidth, clipHeight, mode);
                    }
                }
                // Undoes the translate, so the siblings draw in the parent's space.
                canvas.translate(-originX, -originY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a file input: a text area with the chosen path, and a button on the right sized to
     * string 97 plus 4. All drawing is inside save and restore, and an exception ends it early.
     */
    private void drawFileInput(Canvas canvas, byte[] element, int index, ImageBundle bundle) {
        int x = getScaledX(bundle, index);
        int y = getScaledY(bundle, index);
        int w = getScaledWidth(bundle, index);
        int h = getScaledHeight(bundle, index);
        byte font = bundle.defaultSize;
        String path = new String(StringResources.getChars(bundle.strings, element));
        boolean scaled = bundle.isScaled();
        canvas.save();
        try {
            String label = StringTable.get(97);
            int buttonWidth = TapDetector.stringWidth(font, label) + 4;
            if (scaled) {
                buttonWidth = bundle.scale(buttonWidth);
            }
            int[] palette = DeviceInfo.palette;
            int buttonX;
            int textRight = (buttonX = x + w - buttonWidth) - 1;
            canvas.setColor(palette[133]);
            canvas.fillRect(x + 1, y + 1, w - 2, h - 2);
            canvas.setColor(palette[134]);
            canvas.drawOutline(x, y, w, h);
            canvas.drawLine(buttonX - 1, y, buttonX - 1, y + h - 1);
            if (!scaled) {
                // Display rules for the path: an empty one shows text field 2; the photo prefix
                // parses the number before .png as an index into bundle.photos and shows the path
                // without its first 8 characters, or clears the document value when that photo is
                // gone; the internal prefix shows field 2; and the screenshot prefix is stripped.
                if (StringUtil.isEmpty(path)) {
                    path = readString(element, ImageBundle.FILE_FIELDS, 2);
                } else if (path.startsWith("photo://UC_Photo_")) {
                    int photoIndex = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
                    if (bundle.photos != null && bundle.photos.elementAt(photoIndex) != null) {
                        path = path.substring(8);
                    } else {
                        short id = (short) StringResources.getId(element);
                        bundle.document.setValue(id, null);
                        path = null;
                    }
                } else if (path.startsWith(UrlPrefixes.INTERNAL)) {
                    path = readString(element, ImageBundle.FILE_FIELDS, 2);
                } else if (path.startsWith("ext:screenshot:")) {
                    path = path.substring("ext:screenshot:".length());
                }
                if (StringUtil.isNotEmpty(path)) {
                    canvas.setColor(palette[140]);
                    canvas.drawString(path, x + 1, y, textRight - x - 1, h, 1, 2);
                }
            }
            int state = readShort(element, ImageBundle.FILE_FIELDS, 1);
            int kind = readShort(element, ImageBundle.FILE_FIELDS, 0);
            canvas.drawPattern(palette, buttonX, y + 1, buttonWidth - 2, h - 2, true, 135, 4);
            canvas.setColor(palette[139]);
            canvas.drawRect(buttonX, y + 1, buttonWidth - 2, h - 3);
            // State 0 with kind 16 shows icon 19 centred on the button; every other combination
            // shows the label.
            if (state == 0 && kind == 16) {
                Image image;
                if ((image = DeviceInfo.getIcon(19)) != null) {
                    canvas.drawImage(image, buttonX + (buttonWidth >> 1), y + (h >> 1), 3);
                }
            } else {
                canvas.setColor(palette[140]);
                canvas.drawString(label, buttonX, y, buttonWidth, h, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            canvas.restore();
        }
    }

    /**
     * Draws an image element (tags 3 and 17) at its scaled slot, or a placeholder when no image
     * can be had.
     */
    private void drawImageBox(Canvas canvas, byte[] element, int index, ImageBundle bundle, int mode) {
        int flags = ImageBundle.getTagFlags(element);
        // In night mode, text-only bundles skip tag-3 images that have flag 4.
        if (DeviceInfo.isNightMode() && bundle.isTextOnly() && element[0] == 3 && FlagUtil.hasFlag(flags, 4)) {
            return;
        }
        int imageId = readShort(element, element[0] == 3 ? ImageBundle.IMAGE_FIELDS : ImageBundle.OBJECT_FIELDS, 0);
        // While images are drawn (mode bit 2, Images on), the image counts as available with flag 1, or with flag 2 once
        // its data (the slot imageId points at) is present.
        boolean available = FlagUtil.hasFlag(mode, 2) && (FlagUtil.hasFlag(flags, 2) && bundle.imageData.elementAt(bundle.redirectOf(imageId)) != null || FlagUtil.hasFlag(flags, 1));
        int w = getScaledWidth(bundle, index);
        int h = getScaledHeight(bundle, index);
        if (w > 0 && h > 0) {
            int x = getScaledX(bundle, index);
            int y = getScaledY(bundle, index);
            boolean loaded = true;
            Image image = null;
            if (available) {
                Object entry;
                int code;
                // An imageData entry is either a short[], whose code comes from getImageCode, or
                // an Integer holding the code.
                if ((entry = bundle.imageData.elementAt(imageId)) instanceof short[]) {
                    code = bundle.getImageCode(imageId);
                } else {
                    code = ((Integer) entry).intValue();
                }
                int[] rect = BrowserScreen.resolveImageSize(bundle, element, code, w, h);
                image = ImageLoader.getImage(bundle, this, indexOfChild(element), flags, code, rect);
                // When the current frame of an animated image is missing, earlier cached frames
                // are tried, and loaded is cleared so no next frame is scheduled.
                if (bundle.isAnimated(imageId)) {
                    int frame;
                    int startFrame = frame = bundle.getFrameIndex(imageId);
                    if (image == null) {
                        loaded = false;
                        int frameCode;
                        do {
                            frameCode = bundle.getFrameImage(frame, imageId);
                        } while ((image = ImageUtil.normalize(ImageLoader.getCachedImage(bundle, frameCode,
                                BrowserScreen.resolveImageSize(bundle, element, frameCode, w, h)))) == null && --frame != startFrame);
                    }
                }
            }
            canvas.save();
            if (image != null && image != TapDetector.NO_IMAGE) {
                // Interactive bundles tile the image over the whole box, clipped to it; other
                // bundles draw it once at the box corner.
                if (bundle.isInteractive()) {
                    Image tile = image;
                    canvas.pushClip();
                    canvas.clipRect(x, y, w, h);
                    int tileWidth = tile.getWidth();
                    int tileHeight = tile.getHeight();
                    int visibleX = canvas.getClipX();
                    int visibleY = canvas.getClipY();
                    int visibleWidth = canvas.getClipWidth();
                    int visibleHeight = canvas.getClipHeight();
                    // small images are pre-tiled into a larger image to reduce draw calls
                    if (visibleWidth * visibleHeight / (tileWidth * tileHeight) > 500 && tileWidth * tileHeight < 625) {
                        // For example, a 10 by 10 tile in a 240 by 320 visible area gives 76800 /
                        // 100 = 768 tiles, which is over 500; 24 across is not more than 32 down,
                        // so the tile becomes 10 by 40.
                        int newWidth = tileWidth;
                        int newHeight = tileHeight;
                        if (visibleWidth / tileWidth > visibleHeight / tileHeight) {
                            newWidth = tileWidth << 2;
                        } else {
                            newHeight = tileHeight << 2;
                        }
                        try {
                            Image tiled;
                            // If the larger image cannot be made, the Throwable is swallowed and
                            // the small tile is used.
                            Graphics graphics = (tiled = Image.createImage(newWidth, newHeight)).getGraphics();
                            for (int tx = 0; tx < newWidth; tx += tileWidth) {
                                for (int ty = 0; ty < newHeight; ty += tileHeight) {
                                    // Anchor 20 is TOP | LEFT in MIDP Graphics.
                                    graphics.drawImage(tile, tx, ty, 20);
                                }
                            }
                            tile = tiled;
                            tileWidth = newWidth;
                            tileHeight = newHeight;
                        } catch (Throwable e) {
                        }
                    }
                    // A tile that covers the box is drawn once; otherwise only the tiles meeting
                    // the visible clip are drawn.
                    if (tileWidth >= w && tileHeight >= h) {
                        canvas.drawImage(tile, x, y, 20);
                    } else {
                        for (int ty = y; ty < y + h; ty += tileHeight) {
                            for (int tx = x; tx < x + w; tx += tileWidth) {
                                if (HitTester.hits(visibleX, visibleY, visibleWidth, visibleHeight, tx, ty, tileWidth, tileHeight)) {
                                    canvas.drawImage(tile, tx, ty, 20);
                                }
                            }
                        }
                    }
                    canvas.restoreClip();
                } else {
                    canvas.drawImage(image, x, y, 20);
                }
                // Touch devices in night mode darken the image.
                if (Platform.isTouchEnabled() && DeviceInfo.isNightMode()) {
                    drawNightShade(canvas, x, y, w, h);
                }
                short delay;
                // The next frame of an animated image is scheduled after its delay, only when the
                // current frame was found and no entry is already scheduled for this box and child
                // index.
                if (bundle.isAnimated(imageId) && loaded && !HighlightManager.getInstance().isScheduled(this, index)
                        && (delay = bundle.getImageDelay(imageId)) > 0) {
                    Object[] frameEntry = HighlightManager.createEntry(new Object[]{bundle, this, new Integer(index)});
                    HighlightManager.getInstance().schedule(frameEntry, delay);
                }
            } else if (bundle.imageSources.elementAt(imageId) != null && (element[0] != 3 || !FlagUtil.hasFlag(flags, 4))) {
                if (!bundle.isScaled() && !available) {
                    int borderColor = DeviceInfo.palette[299];
                    int textColor = DeviceInfo.palette[300];
                    // Icon 21 when touch support is present and bundle flag 32 is clear, and icon
                    // 20 otherwise.
                    Image icon = DeviceInfo.getIcon(!FlagUtil.hasFlag(bundle.flags, 32) && DeviceInfo.touchSupport != 0 ? 21 : 20);
                    canvas.setColor(borderColor);
                    canvas.drawOutline(x, y, w, h);
                    canvas.pushClip();
                    canvas.clipRect(x + 1, y + 1, w - 1, h - 1);
                    canvas.drawThemedImage(icon, BrowserScreen.getInstance().getIconShade(), x + 1, y + 1, 20, true);
                    String alt;
                    if (StringUtil.isNotEmpty(alt = Utf8Decoder.decode(element,
                            readShort(element, element[0] == 3 ? ImageBundle.IMAGE_FIELDS : ImageBundle.OBJECT_FIELDS, 1)))) {
                        canvas.setColor(textColor);
                        canvas.setFont(0);
                        canvas.drawString(alt, x + 2 + icon.getWidth(), y + 1, w - 3, h - 2, 1, 1);
                    }
                    canvas.restoreClip();
                } else {
                    canvas.setColor(DeviceInfo.palette[301]);
                    canvas.fillRect(x, y, w, h);
                }
            }
            canvas.restore();
            return;
        }
    }

    /**
     * Darkens a rectangle by tiling a 16 by 16 image filled with color 0, which is passed through
     * ImageFactory.create once and cached in the screen's icons[19].
     */
    public static void drawNightShade(Canvas canvas, int x, int y, int width, int height) {
        BrowserScreen screen;
        if ((screen = BrowserScreen.getInstance()).icons[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            screen.icons[19] = ImageFactory.create(140, image);
        }
        canvas.pushClip();
        canvas.clipRect(x, y, width, height);
        int bottom = y + height;
        int right = x + width;
        // y itself serves as the row counter, each row 16 high.
        for (; y < bottom; y += 16) {
            for (int tx = x; tx < right; tx += 16) {
                canvas.drawImage(screen.icons[19], tx, y, 20);
            }
        }
        canvas.restoreClip();
    }

    /**
     * Draws a text element, either as one run at its slot or, for tag 32, line by line from its
     * ends array, with selection highlight and decoration.
     */
    private void drawText(Canvas canvas, byte[] element, int index, ImageBundle bundle, int clipX, int clipY, int clipWidth, int clipHeight, int mode) {
        canvas.save();
        LayerRenderer renderer;
        // A layer renderer, when present, paints first.
        if ((renderer = BrowserScreen.getInstance().getLayerRenderer()) != null) {
            canvas.save();
            renderer.paint(this, index, canvas);
        }
        char[] text = getTextValue(element, bundle).toCharArray();
        int style;
        int color = getStyleColor(style = findAttr(element), bundle);
        int background = getStyleBackground(style, bundle);
        // Inside a link (flag 1), states 1 and 2 get fixed colors with night variants; otherwise
        // links use palette 142 and plain text uses 141 whenever the style color is 0 or night
        // mode is on.
        if (FlagUtil.hasFlag(bundle.textFlags, 1)) {
            byte linkState;
            if ((linkState = (byte) (bundle.textFlags >> 1)) == 1) {
                color = DeviceInfo.isNightMode() ? 5242960 : 8388736;
            } else if (linkState == 2) {
                color = DeviceInfo.isNightMode() ? 1400599 : 46336;
            } else if (color == 0 || DeviceInfo.isNightMode()) {
                color = DeviceInfo.palette[142];
            }
        } else if (color == 0 || DeviceInfo.isNightMode()) {
            color = DeviceInfo.palette[141];
        }
        int font = getStyleFont(bundle, style);
        canvas.setFont(font);
        // The decoration is attribute 17; without a style it is 0.
        int decoration = style != -1 && bundle.styles != null ? bundle.styles.getValue(style, 17) : 0;
        int leftPad = getAttrValue(41, style, bundle, 0);
        int rightPad = getAttrValue(39, style, bundle, 0);
        int selectionBackground;
        int selectionColor;
        if (DeviceInfo.isNightMode()) {
            selectionBackground = 467001;
            selectionColor = 3175835;
        } else {
            selectionBackground = 12967415;
            selectionColor = 2768725;
        }
        boolean scaled = bundle.isScaled();
        // Single-run text: scaled bundles draw a placeholder bar; otherwise the background, the
        // background image and then the text are drawn.
        if (element[0] != 32) {
            int x = xStarts[index] + leftPad;
            int y = yStarts[index];
            int w = this.widths[index] - rightPad - rightPad;
            int h = this.heights[index];
            if (scaled) {
                drawPlaceholder(canvas, bundle.scale(x), bundle.scale(y), bundle.scale(w), bundle.scale(h), color);
            } else {
                if (background != 0 && !DeviceInfo.isNightMode()) {
                    canvas.setColor(background);
                    canvas.fillRect(x - leftPad, y, w + rightPad + rightPad, h);
                }
                drawImageTiled(canvas, element, bundle, x - leftPad, y, w + rightPad + rightPad, h, mode);
                // A selection splits the run into three parts: a range of 2 to 5 draws characters
                // 0 to 2, then 2 to 5 in the selection colors, then 5 to the end.
                if (AppState.getInstance().isSelected(element)) {
                    int[] range = AppState.getInstance().getSelectedRange(element);
                    int beforeWidth = TapDetector.charsWidth(font, text, 0, range[0]);
                    int selectedWidth = TapDetector.charsWidth(font, text, range[0], range[1] - range[0]);
                    int afterWidth = w - beforeWidth - selectedWidth;
                    canvas.setColor(color);
                    canvas.drawChars(text, 0, range[0], x, y);
                    drawDecoration(canvas, x, y, beforeWidth, h, decoration);
                    int selectedX = x + beforeWidth;
                    canvas.setColor(selectionBackground);
                    canvas.fillRect(selectedX, y, selectedWidth, h);
                    canvas.setColor(selectionColor);
                    canvas.drawChars(text, range[0], range[1] - range[0], selectedX, y);
                    drawDecoration(canvas, selectedX, y, selectedWidth, h, decoration);
                    int afterX = selectedX + selectedWidth;
                    canvas.setColor(color);
                    canvas.drawChars(text, range[1], text.length - range[1], afterX, y);
                    drawDecoration(canvas, afterX, y, afterWidth, h, decoration);
                } else {
                    canvas.setColor(color);
                    canvas.drawChars(text, 0, text.length, x, y);
                    drawDecoration(canvas, x, y, w, h, decoration);
                }
            }
        } else {
            // Wrapped text: ends gives each line's end character and start carries over, so ends
            // 12, 25 and 30 draw characters 0-12, 12-25 and 25-30.
            int endsIndex = readShort(element, ImageBundle.TEXT_FIELDS, 1);
            short[] ends = (short[]) bundle.pageData.elementAt(endsIndex);
            short start = 0;
            short[] xs = getXArray(index, bundle);
            int[] ys = getYArray(index, bundle);
            short[] widths = getWidthArray(index, bundle);
            int[] heights = getHeightArray(index, bundle);
            for (int n = 0; n < xs.length; n++) {
                short end = ends[n];
                int x = xs[n] + (scaled ? 0 : leftPad);
                int y = ys[n];
                int w = widths[n] - (scaled ? 0 : rightPad + leftPad);
                int h = heights[n];
                // Each line is tested against the clip on its own.
                if (HitTester.hits(x, y, w, h, clipX, clipY, clipWidth, clipHeight)) {
                    if (scaled) {
                        drawPlaceholder(canvas, bundle.scale(x), bundle.scale(y), bundle.scale(w), bundle.scale(h), color);
                    } else {
                        if (background != 0 && !DeviceInfo.isNightMode()) {
                            canvas.setColor(background);
                            canvas.fillRect(x - leftPad, y, w + rightPad + rightPad, h);
                        }
                        drawImageTiled(canvas, element, bundle, x - leftPad, y, w + rightPad + rightPad, h, mode);
                        if (AppState.getInstance().isSelected(element)) {
                            int[] range = AppState.getInstance().getSelectedRange(element);
                            // The line overlaps the selection when it starts no later than the
                            // range end and ends no earlier than the range start.
                            if (start <= range[1] && end >= range[0]) {
                                int selectionStart = Math.max(start, range[0]);
                                int selectionEnd = Math.min(range[1], end);
                                int beforeWidth = TapDetector.charsWidth(font, text, start, selectionStart - start);
                                int selectedWidth = TapDetector.charsWidth(font, text, selectionStart, selectionEnd - selectionStart);
                                int afterWidth = w - beforeWidth - selectedWidth;
                                canvas.setColor(color);
                                canvas.drawChars(text, start, selectionStart - start, x, y);
                                drawDecoration(canvas, x, y, w, h, decoration);
                                drawDecoration(canvas, x, y, beforeWidth, h, decoration);
                                int selectedX = x + beforeWidth;
                                canvas.setColor(selectionBackground);
                                canvas.fillRect(selectedX, y, selectedWidth, h);
                                canvas.setColor(selectionColor);
                                canvas.drawChars(text, selectionStart, selectionEnd - selectionStart, selectedX, y);
                                drawDecoration(canvas, selectedX, y, selectedWidth, h, decoration);
                                int afterX = selectedX + selectedWidth;
                                canvas.setColor(color);
                                canvas.drawChars(text, selectionEnd, end - selectionEnd, afterX, y);
                                drawDecoration(canvas, afterX, y, afterWidth, h, decoration);
                            } else {
                                canvas.setColor(color);
                                canvas.drawChars(text, start, end - start, x, y);
                            }
                        } else {
                            canvas.setColor(color);
                            canvas.drawChars(text, start, end - start, x, y);
                            drawDecoration(canvas, x, y, w, h, decoration);
                        }
                    }
                }
                // start advances even for lines outside the clip, so the later lines keep their
                // character offsets.
                start = end;
            }
        }
        canvas.restore();
    }

    // Decoration 105 draws a line at the top, 106 through the middle.
    private static void drawDecoration(Canvas canvas, int x, int y, int width, int height, int decoration) {
        if (decoration == StyleTable.LINE_THROUGH || decoration == StyleTable.OVERLINE) {
            int lineY = 0;
            switch (decoration) {
                case StyleTable.OVERLINE:
                    lineY = y;
                    break;
                case StyleTable.LINE_THROUGH:
                    lineY = y + (height >> 1);
                    break;
                default:
                    break;
            }
            // The line spans width units from x, so width 40 ends at x + 39.
            canvas.drawLine(x, lineY, x + width - 1, lineY);
        }
    }

    /**
     * Draws the text placeholder bar clipped to its rectangle; the callers use it while the bundle
     * is scaled.
     */
    private static void drawPlaceholder(Canvas canvas, int x, int y, int width, int height, int color) {
        canvas.pushClip();
        canvas.clipRect(x, y, width, height);
        canvas.drawTextPlaceholder(x, y, width, color);
        canvas.restoreClip();
    }

    /**
     * Tag 32 returns before bounds is read, which matters because paint passes null bounds for
     * wrapped text. The rest draws the background color, the background image and up to four
     * borders in scaled coordinates.
     */
    private void drawBorder(Canvas canvas, byte[] element, int[] bounds, ImageBundle bundle, int mode) {
        // Night mode, wrapped text (tag 32) and tag 20 get no border or background here.
        if (!DeviceInfo.isNightMode() && element[0] != 32 && element[0] != 20) {
            int style;
            if ((style = findAttr(element)) == -1) {
                return;
            }
            canvas.save();
            int x = bundle.scale(bounds[0]);
            int y = bundle.scale(bounds[1]);
            int w = bundle.scale(bounds[2]);
            int h = bundle.scale(bounds[3]);
            int background;
            if ((background = bundle.styles.getValue(style, 0)) != 0) {
                canvas.setColor(background);
                canvas.fillRect(x, y, w, h);
            }
            drawImageTiled(canvas, element, bundle, x, y, w, h, mode);
            // rows: style, color, thickness; columns: top, left, bottom, right
            int[][] borders = new int[3][4];
            boolean[] visible = new boolean[4];
            // A side is drawn only when its style, color and thickness are all nonzero; evaluation
            // stops at the first zero and leaves the remaining entries 0.
            if ((borders[0][0] = bundle.styles.getValue(style, 34)) != 0 && (borders[1][0] = bundle.styles.getValue(style, 26)) != 0
                    && (borders[2][0] = getAttrValue(30, style, bundle, 0)) != 0) {
                visible[0] = true;
            }
            if ((borders[0][1] = bundle.styles.getValue(style, 37)) != 0 && (borders[1][1] = bundle.styles.getValue(style, 29)) != 0
                    && (borders[2][1] = getAttrValue(33, style, bundle, 0)) != 0) {
                visible[1] = true;
            }
            if ((borders[0][2] = bundle.styles.getValue(style, 36)) != 0 && (borders[1][2] = bundle.styles.getValue(style, 28)) != 0
                    && (borders[2][2] = getAttrValue(32, style, bundle, 0)) != 0) {
                visible[2] = true;
            }
            if ((borders[0][3] = bundle.styles.getValue(style, 35)) != 0 && (borders[1][3] = bundle.styles.getValue(style, 27)) != 0
                    && (borders[2][3] = getAttrValue(31, style, bundle, 0)) != 0) {
                visible[3] = true;
            }
            int lineX = x;
            int lineY = y;
            // Each side draws thickness lines stepping inward: a top of 2 draws at y and y + 1,
            // and a right of 2 at x + w - 1 and x + w - 2. The start point is reset after each
            // side.
            for (int side = 0; side < 4; side++) {
                if (visible[side]) {
                    canvas.setStrokeStyle(borders[0][side]);
                    canvas.setColor(borders[1][side]);
                    for (int n = 0; n < borders[2][side]; n++) {
                        switch (side) {
                            case 0:
                                canvas.drawLine(lineX, lineY, lineX + w - 1, lineY);
                                lineY++;
                                break;
                            case 1:
                                canvas.drawLine(lineX, lineY, lineX, lineY + h - 1);
                                lineX++;
                                break;
                            case 2:
                                canvas.drawLine(lineX, lineY + h - 1, lineX + w - 1, lineY + h - 1);
                                lineY--;
                                break;
                            case 3:
                                canvas.drawLine(lineX + w - 1, lineY, lineX + w - 1, lineY + h - 1);
                                lineX--;
                                break;
                            default:
                                break;
                        }
                    }
                    lineX = x;
                    lineY = y;
                }
            }
            canvas.restore();
            return;
        }
    }

    // Draws the style's background image (attribute 51), honouring repeat (50) and position (48, 49).
    private boolean drawImageTiled(Canvas canvas, byte[] element, ImageBundle bundle, int x, int y, int width, int height, int mode) {
        int style = findAttr(element);
        int imageId = -1;
        if (style != -1) {
            imageId = bundle.styles.getValue(style, 51);
        }
        try {
            if (imageId != -1 && FlagUtil.hasFlag(mode, 2)) {
                int[] size;
                // The size comes from the image data and is scaled by zoom / 256 when zoom exceeds
                // 256, so zoom 512 doubles it.
                if ((size = TapDetector.getImageSize(bundle.document.getImageData(imageId)))[0] > 0 && size[0] > 0) {
                    if (bundle.zoom > 256) {
                        size[0] = size[0] * bundle.zoom >> 8;
                        size[1] = size[1] * bundle.zoom >> 8;
                    }
                    Image image;
                    // The image is looked up under this box's slot in its parent; NO_IMAGE counts
                    // as none and makes the method return false.
                    if ((image = ImageLoader.getImage(bundle, parent, parent.indexOfChild(this), 0, imageId, size)) == TapDetector.NO_IMAGE) {
                        image = null;
                    }
                    int repeat = bundle.styles.getValue(style, 50);
                    if (image != null) {
                        canvas.pushClip();
                        canvas.clipRect(x, y, width, height);
                        int tileWidth = image.getWidth();
                        int tileHeight = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small repeated images (area under 625) covering at least 200 tiles are
                        // pre-tiled: repeat-x widens the tile 8 times, repeat-y heightens it 8
                        // times, and otherwise it grows 4 times along the larger ratio. An 8 by 8
                        // repeat-x tile becomes 64 by 8.
                        if (repeat != StyleTable.NO_REPEAT && tileWidth * tileHeight < 625 && width * height / (tileWidth * tileHeight) >= 200) {
                            int newWidth = tileWidth;
                            int newHeight = tileHeight;
                            if (repeat == StyleTable.REPEAT_X) {
                                newWidth = tileWidth << 3;
                            } else if (repeat == StyleTable.REPEAT_Y) {
                                newHeight = tileHeight << 3;
                            } else if (width / tileWidth > height / tileHeight) {
                                newWidth = tileWidth << 2;
                            } else {
                                newHeight = tileHeight << 2;
                            }
                            try {
                                Image tiled;
                                Graphics graphics = (tiled = Image.createImage(newWidth, newHeight)).getGraphics();
                                for (int tx = 0; tx < newWidth; tx += tileWidth) {
                                    for (int ty = 0; ty < newHeight; ty += tileHeight) {
                                        graphics.drawImage(image, tx, ty, 20);
                                    }
                                }
                                image = tiled;
                                tileWidth = newWidth;
                                tileHeight = newHeight;
                            } catch (Throwable e) {
                            }
                        }
                        // Type-16 positions are keywords: CENTER and RIGHT or BOTTOM move the
                        // start, while LEFT or TOP keep it. A type-9 position is an offset added
                        // to the box edge, and -1 keeps the corner.
                        int xUnit = bundle.styles.getType(style, 48);
                        int yUnit = bundle.styles.getType(style, 49);
                        int xPosition = bundle.styles.getValue(style, 48);
                        int yPosition = bundle.styles.getValue(style, 49);
                        if (xPosition != -1) {
                            if (xUnit == 16) {
                                if (xPosition != StyleTable.LEFT) {
                                    if (xPosition == StyleTable.CENTER) {
                                        startX = x + (width - tileWidth >> 1);
                                    } else if (xPosition == StyleTable.RIGHT) {
                                        startX = x + (width - tileWidth);
                                    }
                                }
                            } else if (xUnit == 9) {
                                startX = x + xPosition;
                            }
                        }
                        if (yPosition != -1) {
                            if (yUnit == 16) {
                                if (yPosition != StyleTable.TOP) {
                                    if (yPosition == StyleTable.CENTER) {
                                        startY = y + (height - tileHeight >> 1);
                                    } else if (yPosition == StyleTable.BOTTOM) {
                                        startY = y + (height - tileHeight);
                                    }
                                }
                            } else if (yUnit == 9) {
                                startY = y + yPosition;
                            }
                        }
                        int tileX = startX;
                        // Forward pass from the start: NO_REPEAT draws one tile, REPEAT_X one row
                        // to the right, REPEAT_Y one column downward, and full repeat a grid to
                        // the right and down.
                        forward: while (tileX < x + width) {
                            int tileY = startY;
                            while (true) {
                                if (tileY < y + height) {
                                    canvas.drawImage(image, tileX, tileY, 20);
                                    if (repeat == StyleTable.NO_REPEAT) {
                                        break;
                                    }
                                    if (repeat != StyleTable.REPEAT_X) {
                                        tileY += tileHeight;
                                        continue;
                                    }
                                }
                                if (repeat != StyleTable.REPEAT_Y) {
                                    tileX += tileWidth;
                                    continue forward;
                                }
                                break;
                            }
                            break;
                        }
                        // The backward pass covers what lies left of or above the start, beginning
                        // one tile back along each repeated axis and going on until it passes the
                        // box edge.
                        if (repeat != StyleTable.NO_REPEAT) {
                            int backX = repeat == StyleTable.REPEAT_Y ? startX : startX - tileWidth;
                            backward: while (true) {
                                if (backX < x - tileWidth) {
                                    break;
                                }
                                int backY = repeat == StyleTable.REPEAT_X ? startY : startY - tileHeight;
                                while (true) {
                                    if (backY >= y - tileHeight) {
                                        canvas.drawImage(image, backX, backY, 20);
                                        if (repeat != StyleTable.REPEAT_X) {
                                            backY -= tileHeight;
                                            continue;
                                        }
                                    }
                                    if (repeat != StyleTable.REPEAT_Y) {
                                        backX -= tileWidth;
                                        continue backward;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        if (Platform.isTouchEnabled() && DeviceInfo.isNightMode()) {
                            drawNightShade(canvas, x, y, width, height);
                        }
                        canvas.restoreClip();
                        // Returns true only when an image was drawn, in which case drawButton
                        // skips its own face.
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a button: the background image if there is one, otherwise a face and a two-line frame,
     * and then the centred label.
     */
    private void drawButton(Canvas canvas, byte[] element, int index, ImageBundle bundle, int mode) {
        canvas.save();
        int x = this.getScaledX(bundle, index);
        int y = this.getScaledY(bundle, index);
        int w = this.getScaledWidth(bundle, index);
        int h = this.getScaledHeight(bundle, index);
        boolean scaled = bundle.isScaled();
        int style = findAttr(element);
        int[] palette = DeviceInfo.palette;
        String label = StringResources.getText(bundle.strings, element);
        int buttonType = readShort(element, ImageBundle.BUTTON_FIELDS, 0);
        boolean nightMode = DeviceInfo.isNightMode();
        int textColor = palette[242];
        int styleColor;
        // Text uses palette 242 unless day mode has a nonzero style color.
        if (!nightMode && (styleColor = getStyleColor(style, bundle)) != 0) {
            textColor = styleColor;
        }

        if (!this.drawImageTiled(canvas, element, bundle, x, y, w, h, mode)) {
            int background = getStyleBackground(style, bundle);
            if (!nightMode && background != 0) {
                canvas.drawPattern(new int[]{background}, x + 1, y + 1, w - 3, h - 2, true, 0, 1);
            } else {
                canvas.drawPattern(palette, x + 1, y + 1, w - 3, h - 2, true, 236, 4);
            }

            // With a day-mode style background, the frame uses fixed colors and the outer line is
            // drawn with drawRect; otherwise it uses palette 240 and 241, with the outer line
            // drawn by drawOutline.
            canvas.setColor(nightMode ? palette[240] : background == 0 ? palette[240] : 16777215);
            canvas.drawRect(x + 1, y + 1, w - 3, h - 3);
            canvas.setColor(nightMode ? palette[241] : background == 0 ? palette[241] : 11382189);
            if (!nightMode && background != 0) {
                canvas.drawRect(x, y, w - 1, h - 1);
            } else {
                canvas.drawOutline(x, y, w, h);
            }
        }

        // Type-3 buttons hide their label in interactive bundles.
        if (label != null && (!bundle.isInteractive() || buttonType != 3)) {
            if (scaled) {
                // The scaled placeholder sits in the middle: w 80 and h 24 give x + 30, width 20,
                // y + 6 and height 12.
                drawPlaceholder(canvas, x + (w >> 3) * 3, y + (h >> 2), w >> 2, h >> 1, textColor);
            } else {
                int font = getStyleFont(bundle, style);
                canvas.setFont(font == -1 ? bundle.defaultSize : font);
                canvas.setColor(textColor);
                canvas.drawString(new String(label), x, y, w, h, 2, 2);
            }
        }

        canvas.restore();
    }

    /**
     * Uses icon 18 when the first value character is '1' and 17 otherwise; nothing is drawn when
     * scaled.
     */
    private void drawCheckIcon(Canvas canvas, byte[] element, int index, ImageBundle bundle) {
        Image image = DeviceInfo.getIcon(StringResources.getChars(bundle.strings, element)[0] == '1' ? 18 : 17);
        int x = this.getScaledX(bundle, index);
        int y = this.getScaledY(bundle, index);
        if (!bundle.isScaled()) {
            canvas.drawThemedImage(image, BrowserScreen.getInstance().getIconShade(), x, y, 0, true);
        }
    }

    /**
     * Uses icon 16 when the first value character is '1' and 15 otherwise; nothing is drawn when
     * scaled.
     */
    private void drawRadioIcon(Canvas canvas, byte[] element, int index, ImageBundle bundle) {
        Image image = DeviceInfo.getIcon(StringResources.getChars(bundle.strings, element)[0] == '1' ? 16 : 15);
        int x = this.getScaledX(bundle, index);
        int y = this.getScaledY(bundle, index);
        if (!bundle.isScaled()) {
            canvas.drawThemedImage(image, BrowserScreen.getInstance().getIconShade(), x, y, 0, true);
        }
    }

    /**
     * Day mode only: fills the scaled slot with the style background when one is set.
     */
    private void drawBackground(Canvas canvas, byte[] element, int index, ImageBundle bundle) {
        if (!DeviceInfo.isNightMode()) {
            canvas.save();
            int x = this.getScaledX(bundle, index);
            int y = this.getScaledY(bundle, index);
            int w = this.getScaledWidth(bundle, index);
            int h = this.getScaledHeight(bundle, index);
            int color;
            if ((color = getStyleBackground(findAttr(element), bundle)) != 0) {
                canvas.setColor(color);
                canvas.fillRect(x, y, w, h);
            }

            canvas.restore();
        }
    }

    /**
     * Fills with a fixed color, centres icon 25, and frames the rectangle with two rectangles, the
     * inner one inset by 1.
     */
    private static void drawPanel(Canvas canvas, int[] bounds) {
        canvas.save();
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        Image image = DeviceInfo.getIcon(25);
        canvas.setColor(14740470);
        canvas.fillRect(x, y, w, h);
        canvas.drawImage(image, x + (w - image.getWidth() >> 1), y + (h - image.getHeight() >> 1), 20);
        canvas.setColor(11258341);
        canvas.drawRect(x, y, w - 1, h - 1);
        canvas.setColor(15791611);
        canvas.drawRect(x + 1, y + 1, w - 3, h - 3);
        canvas.restore();
    }

    /**
     * Two filled rectangles, 2 by 4 and 4 by 2, overlap into a small cross at a fixed offset from
     * the corner.
     */
    private static void drawIcon(Canvas canvas, int[] bounds) {
        canvas.save();
        int x = bounds[0];
        int y = bounds[1];
        canvas.setColor(DeviceInfo.palette[141]);
        canvas.fillRect(x + 6, y + 3, 2, 4);
        canvas.fillRect(x + 5, y + 4, 4, 2);
        canvas.restore();
    }
}
