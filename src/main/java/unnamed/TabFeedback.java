package unnamed;

/**
 * Feedback when a touch on the tab strip selects another tab.
 */
public class TabFeedback {
    public static void onTabChanged() {
        // GAP(windows): touch feedback (vibration or click)
    }
}
