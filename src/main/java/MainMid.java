/*
 * MIDlet entry point that builds the single GameState, puts it on the display when started and
 * exits through the static quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {

    private static GameState state;
    public static MainMid instance;

    public MainMid() {
        instance = this;
        state = new GameState();
    }

    protected final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    protected final void pauseApp() {
    }

    protected final void startApp()
            throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(
                state);
    }

    /**
     * notifyDestroyed ends the MIDlet without calling destroyApp. Because instance is cleared, a
     * second quit would throw NullPointerException.
     */
    public static final void quit() {
        instance.notifyDestroyed();
        instance = null;
    }
}
