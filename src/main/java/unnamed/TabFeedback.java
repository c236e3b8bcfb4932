package unnamed;

/**
 * Feedback when a touch on the tab strip selects another tab: a short vibration.
 */
public class TabFeedback {
    public static void onTabChanged() {
        BrowserScreen browser = BrowserScreen.getInstance();
        if (browser != null && browser.display != null) {
            browser.display.vibrate(30);
        }
    }
}
