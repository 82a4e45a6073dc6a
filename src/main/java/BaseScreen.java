import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. The engine keeps one instance per id and runs the current one: keys,
 * update and paint every frame, init when it is entered and release when it is left.
 */
public abstract class BaseScreen {

    /**
     * The engine, under each of the three names the screens use.
     */
    protected final MathUtil screen;
    protected final MathUtil mathUtil;
    protected final MathUtil game;
    protected final int id;
    /**
     * True from init until the screen is left; a sprite loaded in the background is handed over
     * only while it is true.
     */
    protected boolean active;

    protected BaseScreen(MathUtil engine, int id) {
        this.screen = engine;
        this.mathUtil = engine;
        this.game = engine;
        this.id = id;
        engine.register(this);
    }

    public abstract void init();

    public abstract void update(long deltaMillis);

    public abstract void paint(Graphics g);

    public abstract void handleKeys(int keys);

    public abstract void release();

    public abstract void refresh();

    public abstract void onShow();

    public abstract void onHide();

    /**
     * Called by Resources.loadSpriteAsync once the sprite is loaded; kind is the value passed to
     * it.
     */
    public void onLoaded(int kind) {
    }
}
