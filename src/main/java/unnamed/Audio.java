package unnamed;

/**
 * The media player: a modal overlay that takes every key while it is active.
 */
public final class Audio {
    private static Audio instance;

    private Audio() {
    }

    public static Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    /** True while the player is showing; it then takes every key. */
    public boolean isActive() {
        // GAP(device): media player (JSR-135)
        return false;
    }

    /** True while the player is working (keys are not remapped then). */
    public boolean isBusy() {
        // GAP(device): media player (JSR-135)
        return false;
    }

    /** True when the player shows its own title in the bottom bar. */
    public boolean hasTitle() {
        // GAP(device): media player (JSR-135)
        return false;
    }

    /** Key events while active: action 0 up, 1 typed, 2 hold tick. */
    public void handleKey(int keyCode, int action) {
        // GAP(device): media player (JSR-135)
    }

    public void paint(Canvas g) {
        // GAP(device): media player (JSR-135)
    }

    public void paintTitle(Canvas g, int barHeight) {
        // GAP(device): media player (JSR-135)
    }

    /** Menu group -128: plays item id. */
    public void play(byte id) {
        // GAP(device): media player (JSR-135)
    }
}
