package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * An implicit LCDUI list. commandAction replaces the list's select action with selectCommand
 * unless selectMode is MULTIPLE.
 */
public class ChoiceList extends List {
    /**
     * The list type (List.IMPLICIT, EXCLUSIVE or MULTIPLE).
     */
    public int selectMode;
    /**
     * The command a select on the list stands for: the first command added.
     */
    public Command selectCommand;

    public ChoiceList(String title) {
        super(title, List.IMPLICIT);
        this.selectMode = List.IMPLICIT;
    }

    public void addCommand(Command cmd) {
        super.addCommand(cmd);
        if (this.selectCommand == null) {
            this.selectCommand = cmd;
        }
    }
}
