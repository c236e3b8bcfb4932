package unnamed;

import java.util.Vector;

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
    /**
     * The value the item carries (a window index for id 98); -128 when it carries none.
     */
    public int data = -128;
    /**
     * The submenu items, or null for a plain item.
     */
    public Vector children;
    /**
     * True for the line between two groups of items.
     */
    public boolean separator;

    public MenuEntry() {
    }
}
