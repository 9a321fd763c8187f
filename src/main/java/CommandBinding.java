/*
 * Listener that adds its single command to the owning controller once an action is accepted, and
 * hands any failure to the controller's reportError; entering does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandBinding implements ActionListener {

    private final Command command;
    private final AppController owner;

    public CommandBinding(AppController ownerParam, Command commandParam) {

        this.owner = ownerParam;
        command = commandParam;
    }

    public final void onEnter() {
    }

    public final void onAccept() {
        owner.addCommand(command);
    }

    public final void onError(Exception e) {
        owner.reportError(e);
    }
}
