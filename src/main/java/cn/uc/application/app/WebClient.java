package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.BrowserScreen;
import unnamed.Controller;
import unnamed.SessionStore;
import unnamed.StatusForm;

public class WebClient extends MIDlet {
    // The one browser screen; BrowserScreen.getInstance() returns it.
    public static BrowserScreen screen;
    public Display display;
    // Small-screen compatibility: image mode 1 and no animation (read by BrowserScreen.initScreen).
    public boolean compatMode;
    public Controller controller;
    public StatusForm statusForm;

    protected void startApp() {
        // The first call builds the screen; a resume only shows it again.
        if (display == null) {
            display = Display.getDisplay(this);
            controller = new Controller();
            // A session saved at the last exit is resumed (its active window) by loadStartPage.
            controller.resumeIndex = SessionStore.getResumeIndex();
            screen = new BrowserScreen(this);
            screen.initScreen();
            screen.loadStartPage(false, false);
        }
        display.setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.finish();
        }
    }
}
