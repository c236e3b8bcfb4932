package unnamed;

/**
 * Paints the find-in-page highlight over the text of a page while the find dialog is open.
 */
public final class LayerRenderer {
    // the highlight behind a match
    private static final int MATCH_COLOR = 0xffff00;

    private final ImageBundle page;
    private final DialogManager dialog;

    public LayerRenderer(ImageBundle page, DialogManager dialog) {
        this.page = page;
        this.dialog = dialog;
    }

    /**
     * Fills the background of every match of the dialog's text in the text element at box /
     * index (line by line for wrapped text), before drawText draws the glyphs. drawText saved the
     * canvas state for this call, so it is restored here.
     */
    public void paint(LayoutBox box, int index, Canvas canvas) {
        try {
            String find = this.dialog == null ? null : this.dialog.getText();
            byte[] element = ImageBundle.getChildBytes(box, index);
            if (StringUtil.isEmpty(find) || this.page.isScaled() || element[0] != 0 && element[0] != 32) {
                return;
            }
            String text = LayoutBox.getTextValue(element, this.page);
            String lower = text.toLowerCase();
            String needle = find.toLowerCase();
            char[] chars = text.toCharArray();
            int font = LayoutBox.getElementFont(element, this.page);
            canvas.setColor(MATCH_COLOR);
            short[] ends = element[0] == 32 ? LayoutBox.getElementArray(this.page, element) : null;
            for (int at = lower.indexOf(needle); at != -1; at = lower.indexOf(needle, at + needle.length())) {
                int end = at + needle.length();
                if (ends == null) {
                    int x = box.xStarts[index] + TapDetector.charsWidth(font, chars, 0, at);
                    canvas.fillRect(x, box.yStarts[index], TapDetector.charsWidth(font, chars, at, needle.length()), box.heights[index]);
                    continue;
                }
                short[] xs = box.getXArray(index, this.page);
                int[] ys = box.getYArray(index, this.page);
                int[] heights = box.getHeightArray(index, this.page);
                int start = 0;
                for (int line = 0; line < ends.length && xs != null && line < xs.length; line++) {
                    int from = Math.max(at, start);
                    int to = Math.min(end, ends[line]);
                    if (from < to) {
                        int x = xs[line] + TapDetector.charsWidth(font, chars, start, from - start);
                        canvas.fillRect(x, ys[line], TapDetector.charsWidth(font, chars, from, to - from), heights[line]);
                    }
                    start = ends[line];
                }
            }
        } catch (Exception e) {
        } finally {
            canvas.restore();
        }
    }
}
