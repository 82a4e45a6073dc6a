import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: the bitmap font art is not part of the program, so text is drawn with a device
 * font in this style's colour.
 */
public final class BitmapFont {

    public final int height;
    private final Font font;
    private final int color;

    public BitmapFont(Font font, int color) {
        this.font = font;
        this.color = color;
        this.height = font.getHeight();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * anchor takes the Graphics.drawString anchors; the vertical part must be TOP, BOTTOM or
     * BASELINE.
     */
    public void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
