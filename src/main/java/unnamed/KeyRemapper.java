package unnamed;

/**
 * Turns raw key codes into the codes the browser dispatches: game actions 1 UP, 2 LEFT, 5 RIGHT,
 * 6 DOWN, 8 FIRE, or virtual codes -20xx. Soft keys (-6, -7) and clear (-8) stay raw.
 */
public class KeyRemapper {
    /**
     * Whether a user key mapping is on; then only mapped keys are remapped.
     */
    public static boolean isEnabled() {
        // GAP(windows): the user key-mapping setting
        return false;
    }

    public static int remap(int keyCode) {
        switch (keyCode) {
            case -6:
            case -7:
            case -8:
                return keyCode;
            default:
                break;
        }
        // Only non-character codes are looked up, so digit keys stay digits.
        if (keyCode < 0) {
            int action = 0;
            try {
                action = BrowserScreen.getInstance().getGameAction(keyCode);
            }
            catch (Exception e) {
                action = 0;
            }
            switch (action) {
                case javax.microedition.lcdui.Canvas.UP:
                case javax.microedition.lcdui.Canvas.LEFT:
                case javax.microedition.lcdui.Canvas.RIGHT:
                case javax.microedition.lcdui.Canvas.DOWN:
                case javax.microedition.lcdui.Canvas.FIRE:
                    return action;
                default:
                    break;
            }
        }
        // GAP(windows): the virtual codes -20xx and the user key mapping
        return keyCode;
    }
}
