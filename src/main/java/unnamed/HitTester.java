package unnamed;

/**
 * Rectangle tests.
 */
public final class HitTester {
    private HitTester() {
    }

    /** True when rectangle (x, y, w, h) overlaps rectangle (cx, cy, cw, ch). */
    public static boolean hits(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        return x < cx + cw && cx < x + w && y < cy + ch && cy < y + h;
    }

    /** True when point (px, py) lies in rectangle (x, y, w, h). */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
