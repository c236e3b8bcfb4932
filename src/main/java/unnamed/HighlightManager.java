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

    // the scheduled entries, {ImageBundle page, LayoutBox box, Integer index}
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

    public static Object[] createEntry(Object[] target) {
        return target;
    }

    /** Whether a frame change is already scheduled for the image at box / index. */
    public synchronized boolean isScheduled(LayoutBox box, int index) {
        for (int i = 0; i < this.scheduled.size(); i++) {
            Object[] entry = (Object[]) this.scheduled.elementAt(i);
            if (entry[1] == box && ((Integer) entry[2]).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    /** Schedules the next frame: after delay ms the entry is dropped and the screen repainted. */
    public synchronized void schedule(final Object[] entry, int delay) {
        this.scheduled.addElement(entry);
        if (this.timer == null) {
            this.timer = new Timer();
        }
        this.timer.schedule(new TimerTask() {
            public void run() {
                synchronized (HighlightManager.this) {
                    HighlightManager.this.scheduled.removeElement(entry);
                }
                BrowserScreen screen = BrowserScreen.getInstance();
                if (screen != null) {
                    screen.refresh();
                }
            }
        }, Math.max(1, delay));
    }
}
