package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Advances the frames of animated images: a scheduled entry {page, box, index} repaints after
 * the frame's delay.
 */
public final class HighlightManager {
    private static HighlightManager instance;
    // The entries waiting for their delay; each is taken out when its repaint is requested.
    private final Vector scheduled = new Vector();
    private Timer timer;

    private HighlightManager() {
    }

    public static HighlightManager getInstance() {
        if (instance == null) {
            instance = new HighlightManager();
        }
        return instance;
    }

    public static Object[] createHighlight(Object[] target) {
        return target;
    }

    /** True while the image at index of box waits for its next frame. */
    public boolean isHighlighted(LayoutBox box, int index) {
        synchronized (this.scheduled) {
            for (int i = 0; i < this.scheduled.size(); i++) {
                Object[] entry = (Object[]) this.scheduled.elementAt(i);
                if (entry[1] == box && ((Integer) entry[2]).intValue() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Repaints after delay milliseconds, when the page shows the image's next frame. */
    public void startHighlight(Object[] highlight, int delay) {
        final Object[] entry = highlight;
        synchronized (this.scheduled) {
            this.scheduled.addElement(entry);
            if (this.timer == null) {
                this.timer = new Timer();
            }
            this.timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (HighlightManager.this.scheduled) {
                        HighlightManager.this.scheduled.removeElement(entry);
                    }
                    BrowserScreen screen = BrowserScreen.getInstance();
                    if (screen != null) {
                        screen.invalidateAsync(2);
                    }
                }
            }, delay);
        }
    }
}
