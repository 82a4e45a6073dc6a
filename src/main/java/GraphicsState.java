import javax.microedition.lcdui.Graphics;

/**
 * Keeps one clip rectangle. A single slot, not a stack: callers may save without restoring.
 */
public final class GraphicsState {

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    private GraphicsState() {
    }

    public static void save(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restore(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
