package unnamed;

/**
 * Paints the find-in-page highlight over the text of a page while the find dialog is open.
 */
public final class LayerRenderer {
    private static final int MATCH_COLOR = 0xFFE97F;
    private final ImageBundle page;
    private final DialogManager dialog;

    public LayerRenderer(ImageBundle page, DialogManager dialog) {
        this.page = page;
        this.dialog = dialog;
    }

    /**
     * Fills the background of every match of the dialog's text (ignoring case) in the text
     * element at index of box, line by line for wrapped text; the text is drawn over it.
     */
    public void paint(LayoutBox box, int index, Canvas canvas) {
        String find = this.dialog == null ? null : this.dialog.getText();
        if (this.page == null || find == null || find.length() == 0) {
            return;
        }
        byte[] element = ImageBundle.getChildBytes(box, index);
        String text = LayoutBox.getTextValue(element, this.page);
        if (text == null) {
            return;
        }
        char[] chars = text.toCharArray();
        String lower = text.toLowerCase();
        String key = find.toLowerCase();
        int font = LayoutBox.getElementFont(element, this.page);
        int leftPad = LayoutBox.getAttrValue(41, LayoutBox.findAttr(element), this.page, 0);
        canvas.setColor(MATCH_COLOR);
        for (int at = lower.indexOf(key); at != -1; at = lower.indexOf(key, at + key.length())) {
            int end = at + key.length();
            if (element[0] != 32) {
                int x = box.xStarts[index] + leftPad + TapDetector.charsWidth(font, chars, 0, at);
                canvas.fillRect(x, box.yStarts[index], TapDetector.charsWidth(font, chars, at, end - at), box.yEnds[index]);
                continue;
            }
            short[] ends = LayoutBox.getElementArray(this.page, element);
            short[] xs = box.getXArray(index, this.page);
            int[] ys = box.getYArray(index, this.page);
            int[] hs = box.getYEndArray(index, this.page);
            if (ends == null || xs == null || ys == null || hs == null) {
                continue;
            }
            int start = 0;
            for (int n = 0; n < xs.length && n < ends.length && n < ys.length && n < hs.length; n++) {
                int from = Math.max(start, at);
                int to = Math.min(ends[n], end);
                if (from < to) {
                    int x = xs[n] + leftPad + TapDetector.charsWidth(font, chars, start, from - start);
                    canvas.fillRect(x, ys[n], TapDetector.charsWidth(font, chars, from, to - from), hs[n]);
                }
                start = ends[n];
            }
        }
    }
}
