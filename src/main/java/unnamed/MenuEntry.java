package unnamed;

/**
 * One item (or submenu node) of a PageBuffer menu.
 */
public class MenuEntry {
    public String label;
    public int anchor;
    /**
     * The id passed on when the item is chosen.
     */
    public int commandId;

    public MenuEntry() {
    }
}
