package unnamed;

/**
 * Key classes used by the key handlers, and the letter keys of a QWERTY keyboard that stand for
 * the browser's virtual keys when the keyboard type is QWERTY (settings key "34"): W/A/S/D move,
 * F is fire, M opens the menu, N/P switch to the next/previous window, T opens one, C closes it,
 * L lists them.
 */
public class KeyMapping {
    private static final char[] LETTERS = {'w', 's', 'a', 'd', 'f', 'm', 'n', 'p', 't', 'c', 'l'};
    private static final int[] CODES = {-2031, -2032, -2033, -2034, -2035, -2001, -2010, -2009, -2011, -2036, -2023};

    /**
     * Whether the key mapping takes keyCode: the phone's own (negative) keys, which become game
     * actions, and the mapped letters.
     */
    public static boolean isMapped(int keyCode) {
        return keyCode < 0 && !isSoftKey(keyCode) && keyCode != -8 || virtualCode(keyCode) != 0;
    }

    /**
     * The virtual code a QWERTY letter stands for (either case), 0 for other keys.
     */
    public static int virtualCode(int keyCode) {
        if (keyCode >= 'A' && keyCode <= 'Z') {
            keyCode += 'a' - 'A';
        }
        for (int i = 0; i < LETTERS.length; i++) {
            if (LETTERS[i] == keyCode) {
                return CODES[i];
            }
        }
        return 0;
    }

    /**
     * Arrow and fire keys, raw or already mapped.
     */
    public static boolean isNavigationKey(int keyCode) {
        switch (KeyRemapper.remap(keyCode)) {
            case javax.microedition.lcdui.Canvas.UP:
            case javax.microedition.lcdui.Canvas.LEFT:
            case javax.microedition.lcdui.Canvas.RIGHT:
            case javax.microedition.lcdui.Canvas.DOWN:
            case javax.microedition.lcdui.Canvas.FIRE:
            case -2031:
            case -2032:
            case -2033:
            case -2034:
            case -2035:
                return true;
            default:
                return false;
        }
    }

    public static boolean isSoftKey(int keyCode) {
        return keyCode == -6 || keyCode == -7;
    }
}
