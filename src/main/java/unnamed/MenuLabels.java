package unnamed;

/**
 * Labels of the built-in menus.
 */
public class MenuLabels {
    /**
     * Replaces the menu label from with to (day/night mode item).
     */
    public static void swap(String from, String to) {
        // GAP(windows): swap the label in the menus that show it
    }
}
