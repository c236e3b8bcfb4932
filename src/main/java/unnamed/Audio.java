package unnamed;

import javax.microedition.media.Manager;

/**
 * The media player: a modal overlay that takes every key while it is active.
 *
 * play(id) opens it and sounds item id on the device's tone generator (MIDP 2.0
 * Manager.playTone; the id is the MIDI note, 0-127, and the "no sub-action" value -128 gives
 * middle C). While it shows, the page is not painted, its title takes the bottom bar and new
 * windows open in the background. FIRE sounds the item again; any other key closes it.
 */
public final class Audio {
    private static Audio instance;

    // How long one item sounds, in milliseconds.
    private static final int DURATION = 600;
    private static final int VOLUME = 80;

    private boolean active;
    private int note;
    private long endTime;

    private Audio() {
    }

    public static Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    /** True while the player is showing; it then takes every key. */
    public boolean isActive() {
        return this.active;
    }

    /** True while the player is working (keys are not remapped then). */
    public boolean isBusy() {
        return this.active && System.currentTimeMillis() < this.endTime;
    }

    /** True when the player shows its own title in the bottom bar. */
    public boolean hasTitle() {
        return this.active;
    }

    /** Key events while active: action 0 up, 1 typed, 2 hold tick. */
    public void handleKey(int keyCode, int action) {
        if (action != 1) {
            return;
        }
        BrowserScreen screen = BrowserScreen.getInstance();
        int gameAction = 0;
        try {
            gameAction = screen.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameAction == javax.microedition.lcdui.Canvas.FIRE) {
            sound();
            screen.invalidateAsync(512);
            return;
        }
        this.active = false;
        screen.refresh();
    }

    public void paint(Canvas g) {
        if (!this.active) {
            return;
        }
        int w = BrowserScreen.screenWidth;
        int h = BrowserScreen.screenHeight;
        int lineH = TapDetector.fontHeight(BrowserScreen.uiFont);
        int panelH = lineH * 2 + 12;
        int y = (h - panelH) / 2;
        g.setColor(0x202020);
        g.fillRect(8, y, w - 16, panelH);
        g.setColor(0xFFFFFF);
        g.drawRect(8, y, w - 17, panelH - 1);
        g.setFont(BrowserScreen.uiFont);
        g.drawString(getTitle(), 8, y + 4, w - 16, lineH, 2, 1);
        // The bar shows how much of the item is still sounding.
        long left = this.endTime - System.currentTimeMillis();
        int barW = left > 0 ? (int) ((w - 32) * left / DURATION) : 0;
        g.fillRect(16, y + lineH + 6, barW, lineH / 2);
        if (left > 0) {
            BrowserScreen.getInstance().invalidateAsync(512);
        }
    }

    public void paintTitle(Canvas g, int barHeight) {
        if (!this.active || barHeight <= 0) {
            return;
        }
        int y = BrowserScreen.topBarBounds[0];
        g.setColor(0x202020);
        g.fillRect(0, y, BrowserScreen.screenWidth, barHeight);
        g.setColor(0xFFFFFF);
        g.setFont(BrowserScreen.uiFont);
        g.drawString(getTitle(), 0, y, BrowserScreen.screenWidth, barHeight, 2, 2);
    }

    /** Menu group -128: plays item id. */
    public void play(byte id) {
        this.note = id < 0 ? 60 : id;
        this.active = true;
        sound();
        BrowserScreen.getInstance().refresh();
    }

    private void sound() {
        this.endTime = System.currentTimeMillis() + DURATION;
        try {
            Manager.playTone(this.note, DURATION, VOLUME);
        } catch (Throwable e) {
            // A device without a tone generator shows the player silently.
            this.endTime = 0;
        }
    }

    private String getTitle() {
        return "\u266a " + this.note;
    }
}
