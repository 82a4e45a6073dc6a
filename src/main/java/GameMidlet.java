import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start of the program: creates the engine, shows it and starts its loop.
 */
public class GameMidlet extends MIDlet {

    private MathUtil engine;

    protected void startApp() {
        if (engine == null) {
            engine = new MathUtil(this);
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
