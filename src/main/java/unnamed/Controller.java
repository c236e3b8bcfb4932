package unnamed;

import cn.uc.application.app.WebClient;

// The MIDlet's screen controller: repaint requests by area flags, the cursor mode and the saved
// session to resume at start-up.
public class Controller {
    // -1 means no saved session to resume.
    public int resumeIndex = -1;
    public byte cursorMode;

    // Requests a repaint of the screen areas in flags (see AppScreen.invalidateAsync).
    public void setStatus(int flags) {
        if (WebClient.screen != null) {
            WebClient.screen.invalidateAsync(flags);
        }
    }
}
