/*
 * Forwards each command event to GameCanvas.onCommand on the canvas it was created with, so the
 * canvas handles commands without being the listener itself.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandHandler implements CommandListener {

    private GameCanvas owner;

    CommandHandler(GameCanvas canvas) {
        this.owner = canvas;
    }

    public final void commandAction(Command cmd, Displayable target) {
        owner.onCommand(cmd, target);
    }
}
