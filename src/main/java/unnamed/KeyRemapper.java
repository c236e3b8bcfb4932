package unnamed;

/**
 * Turns raw key codes into the codes the browser dispatches: game actions 1 UP, 2 LEFT, 5 RIGHT,
 * 6 DOWN, 8 FIRE, or virtual codes -20xx (the QWERTY letters of KeyMapping). Soft keys (-6, -7)
 * and clear (-8) stay raw.
 */
public class KeyRemapper {
    /**
     * Whether the letter mapping is on: the keyboard type is QWERTY (settings key "34"); then
     * only mapped keys are remapped (KeyMapping.isMapped).
     */
    public static boolean isEnabled() {
        return AppFlags.getKeyboardType() == 1;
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
        // On a QWERTY keyboard the mapped letters become virtual codes.
        if (isEnabled()) {
            int code = KeyMapping.virtualCode(keyCode);
            if (code != 0) {
                return code;
            }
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
        return keyCode;
    }
}
