import javax.microedition.lcdui.Graphics;

/**
 * The link to other content that the .jad may ask for (attributes Include-Command, Include-Mode,
 * Include-Type, Include-Wap-Url, Include-Static-Url and Include-Text). command is where it shows:
 * "menu" (a main menu row labelled text), "boot" (after the splash) or "exit" (before leaving);
 * mode "on" or "off"; type "wap" (a link that can be opened) or "static" (text only).
 */
public final class IncludeTable {

    public final String command;
    public final String mode;
    public final String type;
    public final String wapUrl;
    public final String staticUrl;
    public final String text;

    private final MathUtil engine;

    public IncludeTable(MathUtil engine) {
        this.engine = engine;
        command = engine.midlet.getAppProperty("Include-Command");
        mode = engine.midlet.getAppProperty("Include-Mode");
        type = engine.midlet.getAppProperty("Include-Type");
        wapUrl = engine.midlet.getAppProperty("Include-Wap-Url");
        staticUrl = engine.midlet.getAppProperty("Include-Static-Url");
        text = engine.midlet.getAppProperty("Include-Text");
    }

    private boolean isLink() {
        return "wap".equals(type) && "on".equals(mode);
    }

    /**
     * Shows text block 0 in a panel; a link offers to open it.
     */
    public void paint(Graphics g) {
        int height = engine.getHeight() - engine.barHeight();
        int top = engine.paintPanel(g, 0, engine.getLeft(), 0, engine.getContentWidth(), height);
        BitmapFont font = engine.getFont(0);
        int lines = engine.lineCountOf(0);
        int y = top + (height - top - lines * font.height >> 1);
        engine.drawTextBlock(g, 0, font, font.height, engine.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        engine.paintSoftkeys(g, isLink() ? 86 : 0, 87);
    }

    /**
     * True once answered: confirming (left soft key or select) opens a link, the right soft key
     * declines.
     */
    public boolean handleKey(int keys) {
        boolean confirm = (keys & (1 | 4 | 2048)) != 0;
        if (confirm && isLink()) {
            try {
                engine.midlet.platformRequest(wapUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return (keys & 2) != 0 || (confirm && !isLink());
    }
}
