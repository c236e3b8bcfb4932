package unnamed;

/**
 * Labels of the built-in menus.
 */
public class MenuLabels {
    /**
     * Replaces the menu label from with to (day/night mode item) in the menus of the browser: the
     * main menu, the tab menu and the menus of every window.
     */
    public static void swap(String from, String to) {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser == null || from == null) {
            return;
        }
        relabel(browser.mainMenu, from, to);
        relabel(browser.tabMenu, from, to);
        for (int i = 0; browser.items != null && i < browser.items.size(); i++) {
            for (BrowserWindow w = (BrowserWindow) browser.items.elementAt(i); w != null; w = w.child) {
                relabel(w.popup, from, to);
                relabel(w.menu, from, to);
            }
        }
    }

    private static void relabel(PageBuffer menu, String from, String to) {
        if (menu != null) {
            menu.relabel(from, to);
        }
    }
}
