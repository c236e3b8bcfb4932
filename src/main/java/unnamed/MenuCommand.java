package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft-key command. On the canvas it is compared by identity (id -1); on LCDUI screens it is
 * added with addCommand and commandAction dispatches it by id.
 */
public class MenuCommand extends Command {
    /**
     * Dispatch id read by commandAction; -1 marks a command that is compared by identity.
     */
    public short id;

    /**
     * An OK command of priority 1.
     */
    public MenuCommand(String label, short id) {
        this(label, id, Command.OK, 1);
    }

    public MenuCommand(String label, short id, int commandType, int priority) {
        super(label, commandType, priority);
        this.id = id;
    }
}
