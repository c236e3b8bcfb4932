/*
 * A form listing the runtime's free and total memory, each formatted by TapDetector.formatSize,
 * with a single Back command. The form is its own listener, so pressing Back drops the client's
 * statusForm reference and shows WebClient.screen again.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// The status screen of action -56: free and total memory; Back returns to the browser screen.
public class StatusForm extends Form implements CommandListener {
    private final WebClient client;

    public StatusForm(WebClient client, int mode) {
        super(StringTable.get(700));
        this.client = client;
        Runtime runtime = Runtime.getRuntime();
        append(StringTable.get(105) + ": " + TapDetector.formatSize(runtime.freeMemory()) + "\n");
        append(StringTable.get(106) + ": " + TapDetector.formatSize(runtime.totalMemory()) + "\n");
        addCommand(new Command(StringTable.get(86), Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Only Back is added, so any command lands here; clearing the reference first means the
        // client no longer holds this form once it is off screen.
        client.statusForm = null;
        client.display.setCurrent(WebClient.screen);
    }
}
