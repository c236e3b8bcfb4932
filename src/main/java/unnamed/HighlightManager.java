package unnamed;

/**
 * Advances the frames of animated images: a scheduled entry {page, box, index} repaints after
 * the frame's delay.
 */
public final class HighlightManager {
    private static HighlightManager instance;

    private HighlightManager() {
    }

    public static HighlightManager getInstance() {
        if (instance == null) {
            instance = new HighlightManager();
        }
        return instance;
    }

    public static Object[] createHighlight(Object[] target) {
        return target;
    }

    public boolean isHighlighted(LayoutBox box, int index) {
        // GAP(pages): scheduled frame changes are not tracked
        return false;
    }

    public void startHighlight(Object[] highlight, int delay) {
        // GAP(pages): next frame of an animated image is not scheduled
    }
}
