package unnamed;

/**
 * Paints the find-in-page highlight over the text of a page while the find dialog is open.
 */
public final class LayerRenderer {
    private final ImageBundle page;
    private final DialogManager dialog;

    public LayerRenderer(ImageBundle page, DialogManager dialog) {
        this.page = page;
        this.dialog = dialog;
    }

    public void paint(LayoutBox box, int index, Canvas canvas) {
        // GAP(pages): matches of the find text are not highlighted
    }
}
