package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;

/**
 * The lcdui side of the browser screen: turns the platform's paint, key and pointer callbacks into
 * BrowserScreen's handlers, and holds the repaint requests.
 */
public abstract class AppScreen extends javax.microedition.lcdui.Canvas {
    // Pending repaint-area bits (2 page body, 4 bottom strip and tabs, 8 final bar, 16/32 body
    // parts, 64 partial, 128 toolbar, 256 slide, 512 audio). paintFrame takes and clears them.
    public int repaintFlags;
    private final Canvas canvas = new Canvas();
    private boolean painting;
    private Timer repeatTimer;

    public abstract void paintFrame(Canvas g);

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerDragged(int x, int y);

    public abstract void onPointerReleased(int x, int y);

    public abstract void onKeyTyped(int keyCode);

    public abstract void onKeyRepeated(int keyCode);

    public abstract void onKeyUp(int keyCode);

    protected void paint(Graphics g) {
        // Each frame starts at the screen origin with empty state stacks.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        canvas.graphics = g;
        canvas.reset();
        painting = true;
        try {
            paintFrame(canvas);
        } finally {
            painting = false;
        }
    }

    protected void keyPressed(int keyCode) {
        onKeyTyped(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        onKeyRepeated(keyCode);
    }

    protected void keyReleased(int keyCode) {
        onKeyUp(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    protected void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    // Repaints the whole screen.
    public void refresh() {
        invalidateAsync(318);
    }

    // Repaints the areas in flags; safe from any thread.
    public void invalidateAsync(int flags) {
        repaintFlags |= flags;
        repaint();
    }

    // Repaints when area bits were added to repaintFlags directly (as processKey does).
    public void updateState() {
        if (repaintFlags != 0) {
            repaint();
        }
    }

    // While a key is held, keeps frames coming; each frame of paintFrame is a repeat tick, and
    // paintFrame stops the ticks once the key is released.
    public synchronized void startKeyRepeat() {
        if (repeatTimer == null) {
            repeatTimer = new Timer();
            repeatTimer.schedule(new TimerTask() {
                public void run() {
                    repaint();
                }
            }, 40L, 40L);
        }
    }

    public synchronized void stopKeyRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    /**
     * Makes the area drawn through g reach the display. Inside a paint, g draws into the frame's
     * buffer, which the platform shows when paint returns; outside one the area is repainted, at
     * once when now is true.
     */
    public void flushArea(Canvas g, int x, int y, int w, int h, boolean now) {
        if (painting && g == canvas) {
            return;
        }
        repaint(x, y, w, h);
        if (now) {
            serviceRepaints();
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
