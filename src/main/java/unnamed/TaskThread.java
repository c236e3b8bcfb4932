package unnamed;

import java.util.TimerTask;


/**
 * A background job, picked by its code, run on a new thread with start() or scheduled on a
 * java.util.Timer.
 *
 * Codes: 1 hide the toast (BrowserScreen, on the toast timer); 5 paste, 6 rename, 7 delete
 * (FileBrowser); 10 send the pending SMS (BrowserScreen); 12 save the active page (BrowserScreen);
 * 13 the long-press loop (TouchController); 20 list a directory (Object[]{FileBrowser, page, path}).
 */
public class TaskThread extends TimerTask {
    private final int code;
    private final Object target;

    public TaskThread(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    public void start() {
        if (this.code != 13) {
            new Thread(this).start();
            return;
        }
        // The long-press loop is started by the touch-down that it must already be waiting for:
        // the thread is let in while this one waits on the same monitor, so the notify of that
        // touch-down is not lost.
        synchronized (BrowserWindow.lock) {
            new Thread(this).start();
            try {
                BrowserWindow.lock.wait(50L);
            }
            catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        switch (this.code) {
            case 1:
                ((BrowserScreen) this.target).hideToast();
                return;
            case 5:
                ((FileBrowser) this.target).pasteItemOrCancel();
                return;
            case 6:
                ((FileBrowser) this.target).applyRename();
                return;
            case 7:
                ((FileBrowser) this.target).deleteItem();
                return;
            case 10: {
                // The SMS page's text goes to its number through the phone's messaging (platformRequest
                // "sms:"). showDoneNotice shows message 94 (done), showFailedNotice message 96 (failed).
                BrowserScreen browser = (BrowserScreen) this.target;
                try {
                    browser.webClient.platformRequest("sms:" + PhoneUtil.normalizeNumber(TapDetector.pendingNumber)
                            + "?body=" + ArgumentBuilder.encode(TapDetector.pendingText));
                    browser.showDoneNotice();
                } catch (Throwable e) {
                    browser.showFailedNotice();
                }
                return;
            }
            case 12: {
                BrowserScreen browser = (BrowserScreen) this.target;
                browser.downloadFile(browser.getActiveWindow().getActivePage());
                return;
            }
            case 13:
                ((TouchController) this.target).runInputLoop();
                return;
            case 20: {
                Object[] args = (Object[]) this.target;
                ((FileBrowser) args[0]).loadDirectory((ImageBundle) args[1], (String) args[2]);
                return;
            }
            default:
                return;
        }
    }
}
