import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real GameMidlet in headless MicroEmulator (memory record store, classes from the class
 * path) and drives it with key codes as the device sends them.
 */
final class GameDriver {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int POUND = '#';

    static MathUtil engine;

    private GameDriver() {
    }

    /**
     * Starts the MIDlet once per test JVM and returns its engine.
     */
    static MathUtil start() throws Exception {
        if (engine == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                    "src/main/resources/game.jad", "GameMidlet"});
            awaitEngine(null);
        }
        return engine;
    }

    /**
     * Starts the MIDlet anew, as the device does after it was left; the record store stays.
     */
    static MathUtil restart() throws Exception {
        MathUtil old = engine;
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        startMidlet.invoke(instance.invoke(null), GameMidlet.class, MIDletBridge.getMIDletAccess());
        return awaitEngine(old);
    }

    private static MathUtil awaitEngine(MathUtil old) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof MathUtil && current != old && field(current, "current") != null) {
                engine = (MathUtil) current;
                return engine;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /**
     * Presses a key and waits until the game has taken it and the loop rests between frames.
     */
    static void press(int keyCode) throws Exception {
        engine.keyPressed(keyCode);
        for (int i = 0; i < 200 && intField(engine, "keys") != 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(120);
        Thread loop = loopThread();
        for (int i = 0; i < 4000 && loop != null && loop.isAlive() && loop.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(5);
        }
    }

    /**
     * The thread running the loop of the newest engine; the loop of a MIDlet left for a new one
     * stays blocked on its hidden canvas.
     */
    private static Thread loopThread() {
        Thread loop = null;
        for (java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
            Thread thread = (Thread) entry.getKey();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("MathUtil") && stack[i].getMethodName().equals("run")
                        && (loop == null || thread.getId() > loop.getId())) {
                    loop = thread;
                }
            }
        }
        return loop;
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static BaseScreen screen() throws Exception {
        return (BaseScreen) field(engine, "current");
    }

    static int intField(Object target, String name) throws Exception {
        return ((Integer) field(target, name)).intValue();
    }

    static Object field(Object target, String name) throws Exception {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Waits until the current screen is of the given type and its field holds value.
     */
    static void awaitState(Class screenType, String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            BaseScreen screen = screen();
            if (screenType.isInstance(screen) && intField(screen, name) == value) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(screenType.getName() + "." + name + " is " + intField(screen(), name) + ", not " + value
                + " (screen " + screen().getClass().getName() + ")");
    }

    /**
     * The lines of text block 0, as the engine shows them.
     */
    static String block0() throws Exception {
        String[] lines = ((String[][]) field(engine, "blocks"))[0];
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(lines[i]);
        }
        return text.toString();
    }
}
