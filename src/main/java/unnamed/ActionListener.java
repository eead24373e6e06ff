package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives the commands of the screens: the screen, menu or popup that raised a command passes
 * it here together with itself (or the displayable it came from) as the sender.
 */
public interface ActionListener {
    void handleCommand(Command command, Object sender);
}
