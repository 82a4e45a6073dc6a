import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: a full-screen canvas that runs the current screen about 20 times a second, maps
 * the keys to bits, and offers the screens their shared parts: layout, fonts and strings, text
 * blocks, scrolling, sideways scrolling labels, panels, soft keys, the options overlay, the help
 * and money pages, and the fade.
 */
public final class MathUtil extends GameCanvas implements Runnable {

    private static final int FRAME_MS = 50;
    private static final int FADE_MS = 500;
    private static final int REPEAT_DELAY_MS = 300;
    /**
     * A label scrolls sideways after this delay, by MARQUEE_STEP pixels a frame.
     */
    private static final int MARQUEE_DELAY_MS = 1000;
    private static final int MARQUEE_STEP = 2;
    private static final int PANEL_COLOR = 0x0A1E3C;
    private static final int BORDER_COLOR = 0x1C9E00;

    public final MIDlet midlet;
    public final IncludeTable includeTable;
    public final PlaybackEngine audioPlayer = new PlaybackEngine();
    /**
     * True while the options overlay is shown over a screen.
     */
    public boolean overlayShown = false;
    /**
     * Scrolled text: scrollY is how many pixels the text is moved up, scrollPosition the scroll
     * position, scrollMax the position where the end shows, firstLine the first line shown of a
     * scrolled message.
     */
    public int scrollY = 0;
    public int scrollPosition = 0;
    public int scrollMax = 0;
    public int firstLine = 0;

    private final BaseScreen[] screens = new BaseScreen[6];
    private BaseScreen current = null;
    private volatile boolean running = true;
    private int keys = 0;
    private long lastRepeat = 0;
    private final BitmapFont[] fonts;
    private final String[] strings;
    private final GameProgress progress;

    private String[][] blocks = new String[1][];
    private BitmapFont[] blockFonts = new BitmapFont[1];
    private int messageRows = 1;
    private String[] settingsLines = null;
    private boolean instructionsShown = false;

    private final int[] marqueeOffset = new int[2];
    private final int[] marqueeWidth = new int[2];
    private final int[] marqueeTrail = new int[2];
    private final long[] marqueeStart = new long[2];

    private boolean dimmed = false;
    private int[] dimPixels = null;
    private long fadeTime = -1;
    private long loadingTime = 0;

    public MathUtil(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        fonts = new BitmapFont[] {new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF),
                new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x808080),
                new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFE040)};
        strings = readStrings();
        progress = new GameProgress();
        includeTable = new IncludeTable(this);
        new TrackScreen(this);
        new MainMenuScreen(this);
        new ListScreen(this);
        new MenuScreen(this);
    }

    /**
     * Called by BaseScreen: each screen is kept under its id.
     */
    void register(BaseScreen screen) {
        screens[screen.id] = screen;
    }

    private static String[] readStrings() {
        Vector lines = new Vector();
        try {
            InputStream in = MathUtil.class.getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            lines.addElement(line.toString());
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void run() {
        changeScreen(2);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            long delta = now - last;
            last = now;
            try {
                Graphics g = getGraphics();
                g.setClip(0, 0, getWidth(), getHeight());
                current.handleKeys(keys);
                current.update(delta);
                g.setClip(0, 0, getWidth(), getHeight());
                current.paint(g);
                if (fadeTime >= 0) {
                    fadeTime += delta;
                    fillTranslucent(g, (int) Math.min(255, fadeTime * 255 / FADE_MS));
                }
                flushGraphics();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * 0 ends the MIDlet once the frame is done; the id of a screen leaves the current one and
     * enters it; any other id changes nothing.
     */
    public void changeScreen(int id) {
        if (id == 0) {
            running = false;
            return;
        }
        if (id < 0 || id >= screens.length || screens[id] == null) {
            return;
        }
        if (current != null) {
            current.active = false;
            current.release();
        }
        clearKeys();
        setDimmed(false);
        current = screens[id];
        current.active = true;
        current.init();
    }

    public GameProgress getProgress() {
        return progress;
    }

    // Keys

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -6:
                return 1;
            case -7:
                return 2;
            case KEY_NUM2:
                return 256;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM5:
                return 2048;
            case KEY_NUM4:
                return 4096;
            case KEY_NUM8:
                return 16384;
            case KEY_POUND:
                return 131072;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 4;
            case RIGHT:
                return 8;
            case LEFT:
                return 16;
            case UP:
                return 32;
            case DOWN:
                return 64;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        keys |= keyBit(keyCode);
        lastRepeat = System.currentTimeMillis();
    }

    /**
     * A held key counts again once the repeat delay has passed since the last press or
     * restartKeyRepeat.
     */
    protected synchronized void keyRepeated(int keyCode) {
        long now = System.currentTimeMillis();
        if (now - lastRepeat >= REPEAT_DELAY_MS) {
            keys |= keyBit(keyCode);
            lastRepeat = now;
        }
    }

    public synchronized void clearKeys() {
        keys = 0;
    }

    /**
     * Clears the given key bits.
     */
    public synchronized void clearKeyBits(int mask) {
        keys &= ~mask;
    }

    /**
     * Restarts the key-repeat delay.
     */
    public synchronized void restartKeyRepeat() {
        lastRepeat = System.currentTimeMillis();
    }

    protected void showNotify() {
        if (current != null) {
            current.onShow();
        }
    }

    protected void hideNotify() {
        if (current != null) {
            current.onHide();
        }
    }

    protected void sizeChanged(int w, int h) {
        if (current != null) {
            current.refresh();
        }
    }

    // Layout

    /**
     * The content column: as wide as the screen is high at most, centred.
     */
    public int getContentWidth() {
        return Math.min(getWidth(), getHeight());
    }

    public int getLeft() {
        return (getWidth() - getContentWidth()) >> 1;
    }

    /**
     * Height of the soft-key bar at the bottom.
     */
    public int barHeight() {
        return fonts[0].height + 4;
    }

    public static int padding() {
        return 4;
    }

    /**
     * Top of the content of a panel drawn at the top of the screen.
     */
    public static int topMargin() {
        return padding();
    }

    // Text

    /**
     * 0 normal, 1 dimmed, 2 highlighted.
     */
    public BitmapFont getFont(int index) {
        return fonts[index];
    }

    public String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    /**
     * Any anchor; VCENTER centres the text's height on y.
     */
    public static void drawText(Graphics g, String text, BitmapFont font, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.height >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        font.draw(g, text, x, y, anchor);
    }

    public void drawString(Graphics g, int id, BitmapFont font, int x, int y, int anchor) {
        drawText(g, getString(id), font, x, y, anchor);
    }

    public int measureText(int id, BitmapFont font) {
        return font.stringWidth(getString(id));
    }

    /**
     * Breaks text into lines no wider than width, at spaces.
     */
    private static String[] wrap(String text, BitmapFont font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line.toString() + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(joined);
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Makes n empty text blocks.
     */
    public void createTextBlocks(int n) {
        blocks = new String[n][];
        blockFonts = new BitmapFont[n];
    }

    public void showText(String text, int block, BitmapFont font, int width) {
        blocks[block] = wrap(text, font, width);
        blockFonts[block] = font;
        if (block == 0) {
            firstLine = 0;
        }
    }

    public void showMessage(int id, int block, BitmapFont font, int width) {
        showText(getString(id), block, font, width);
    }

    public void showMessage(String text) {
        showText(text, 0, fonts[0], getContentWidth() - padding() * 4);
    }

    public void showHeader(int id, BitmapFont font, int width) {
        showMessage(id, 0, font, width);
    }

    public int lineCountOf(int block) {
        return blocks[block] == null ? 0 : blocks[block].length;
    }

    public void drawTextBlock(Graphics g, int block, BitmapFont font, int lineHeight, int x, int y, int anchor) {
        for (int i = 0; i < lineCountOf(block); i++) {
            drawText(g, blocks[block][i], font, x, y + i * lineHeight, anchor);
        }
    }

    public void drawDialogText(Graphics g, BitmapFont font, int lineHeight, int x, int y, int anchor) {
        drawTextBlock(g, 0, font, lineHeight, x, y, anchor);
    }

    /**
     * Block 0 in a box in the middle of the screen.
     */
    public void paintDialog(Graphics g) {
        BitmapFont font = blockFonts[0] == null ? fonts[0] : blockFonts[0];
        int width = 0;
        for (int i = 0; i < lineCountOf(0); i++) {
            width = Math.max(width, font.stringWidth(blocks[0][i]));
        }
        width += padding() * 4;
        int height = lineCountOf(0) * font.height + padding() * 2;
        int x = (getWidth() - width) >> 1;
        int y = (getHeight() - barHeight() - height) >> 1;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(PANEL_COLOR);
        g.fillRect(x, y, width, height);
        g.setColor(BORDER_COLOR);
        g.drawRect(x, y, width - 1, height - 1);
        drawTextBlock(g, 0, font, font.height, getWidth() >> 1, y + padding(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A panel titled titleId holding block 0, scrolled by scrollMessage, with the arrows 24 and 25
     * while more lies above or below.
     */
    public void paintTitledMessage(Graphics g, int titleId) {
        BitmapFont font = blockFonts[0] == null ? fonts[0] : blockFonts[0];
        int height = getHeight() - barHeight();
        int top = paintPanel(g, titleId, getLeft(), 0, getContentWidth(), height);
        Image up = Resources.getImage(24);
        Image down = Resources.getImage(25);
        messageRows = Math.max(1, (height - top - padding() - up.getHeight() - down.getHeight()) / font.height);
        firstLine = clamp(firstLine, 0, Math.max(0, lineCountOf(0) - messageRows));
        int centerX = getWidth() >> 1;
        int y = top + up.getHeight();
        if (firstLine > 0) {
            g.drawImage(up, centerX, top, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = firstLine; i < lineCountOf(0) && i < firstLine + messageRows; i++) {
            drawText(g, blocks[0][i], font, centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += font.height;
        }
        if (firstLine + messageRows < lineCountOf(0)) {
            g.drawImage(down, centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Scrolling

    /**
     * Up and down keys scroll the message of paintTitledMessage by a line.
     */
    public void scrollMessage(int keys) {
        if ((keys & (32 | 256)) != 0) {
            firstLine--;
        } else if ((keys & (64 | 16384)) != 0) {
            firstLine++;
        }
        firstLine = clamp(firstLine, 0, Math.max(0, lineCountOf(0) - messageRows));
    }

    public void scroll(boolean up) {
        scrollBy(up, 0);
    }

    /**
     * Scrolls the text by a line; extra pixels may be scrolled past scrollMax.
     */
    public void scrollBy(boolean up, int extra) {
        int step = fonts[0].height;
        scrollPosition = clamp(scrollPosition + (up ? -step : step), 0, scrollMax + extra);
        scrollY = scrollPosition;
        firstLine = scrollPosition / step;
    }

    /**
     * Sets scrollMax for the text blocks shown between top and bottom, counting one blank line
     * after each block.
     */
    public void setScrollArea(int top, int bottom) {
        int textHeight = 0;
        for (int i = 0; i < blocks.length; i++) {
            if (blockFonts[i] != null) {
                textHeight += (lineCountOf(i) + 1) * blockFonts[i].height;
            }
        }
        scrollMax = Math.max(0, textHeight - visibleLines(top, bottom) * fonts[0].height);
    }

    /**
     * Lines of the normal font that fit between top and bottom, less one for the arrows.
     */
    public int visibleLines(int top, int bottom) {
        return Math.max(1, (bottom - top) / fonts[0].height - 1);
    }

    // Labels that scroll sideways, one slot per index

    /**
     * Puts the label of the slot back at its start.
     */
    public void resetMarquee(int slot) {
        marqueeOffset[slot] = 0;
    }

    /**
     * Restarts the delay before the label of the slot moves.
     */
    public void restartMarqueeDelay(int slot) {
        marqueeStart[slot] = System.currentTimeMillis();
    }

    /**
     * Sets the width of the slot's text.
     */
    public void setMarqueeWidth(int slot, int width) {
        marqueeWidth[slot] = width;
    }

    /**
     * How far the slot's label is moved, 0 or less.
     */
    public int getMarqueeOffset(int slot) {
        return marqueeOffset[slot];
    }

    /**
     * Moves the slot's label on once its delay has passed and keeps x, where the trailing copy is
     * drawn; when that copy reaches the start of the column the label starts over.
     */
    public void advanceMarquee(int slot, int x) {
        marqueeTrail[slot] = x;
        if (x <= getLeft() + padding()) {
            marqueeOffset[slot] = 0;
            marqueeStart[slot] = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - marqueeStart[slot] >= MARQUEE_DELAY_MS) {
            marqueeOffset[slot] -= MARQUEE_STEP;
        }
    }

    public int getMarqueeTrailX(int slot) {
        return marqueeTrail[slot];
    }

    /**
     * Draws label id scrolling sideways in the content column, followed by a copy half a column
     * behind.
     */
    public void drawScrollingText(Graphics g, int id, int y, BitmapFont font, int slot) {
        setMarqueeWidth(slot, measureText(id, font));
        int start = getLeft() + padding();
        advanceMarquee(slot, start + getMarqueeOffset(slot) + marqueeWidth[slot] + (getContentWidth() >> 1));
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(start, y, getContentWidth() - padding() * 2, font.height);
        drawString(g, id, font, start + getMarqueeOffset(slot), y, Graphics.TOP | Graphics.LEFT);
        drawString(g, id, font, getMarqueeTrailX(slot), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Puts every label back at its start.
     */
    public void resetMarquees() {
        for (int i = 0; i < marqueeOffset.length; i++) {
            resetMarquee(i);
        }
    }

    /**
     * Restarts the delay of every label.
     */
    public void restartMarqueeDelays() {
        for (int i = 0; i < marqueeStart.length; i++) {
            restartMarqueeDelay(i);
        }
    }

    // Widgets

    /**
     * Draws a panel with its title (none for 0) and returns the y where its content starts.
     * While dimmed, what lies behind it is darkened first.
     */
    public int paintPanel(Graphics g, int titleId, int x, int y, int w, int h) {
        if (dimmed) {
            fillTranslucent(g, 160);
        }
        g.setColor(PANEL_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(BORDER_COLOR);
        g.drawRect(x, y, w - 1, h - 1);
        if (titleId <= 0) {
            return y + padding();
        }
        drawString(g, titleId, fonts[2], x + (w >> 1), y + padding(), Graphics.TOP | Graphics.HCENTER);
        return y + padding() * 2 + fonts[2].height;
    }

    private void fillTranslucent(Graphics g, int alpha) {
        int size = getWidth() * getHeight();
        if (dimPixels == null || dimPixels.length != size || dimPixels[0] >>> 24 != alpha) {
            dimPixels = new int[size];
            for (int i = 0; i < size; i++) {
                dimPixels[i] = alpha << 24;
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawRGB(dimPixels, 0, getWidth(), 0, 0, getWidth(), getHeight(), true);
    }

    /**
     * The soft-key bar with the labels leftId and rightId; 0 or less shows no label.
     */
    public void paintSoftkeys(Graphics g, int leftId, int rightId) {
        int top = getHeight() - barHeight();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, top, getWidth(), barHeight());
        if (leftId > 0) {
            drawString(g, leftId, fonts[0], padding(), top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (rightId > 0) {
            drawString(g, rightId, fonts[0], getWidth() - padding(), top + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void drawMoney(Graphics g, int x, int y, int amount, int anchor) {
        drawText(g, amount + " " + getString(133), fonts[0], x, y, anchor);
    }

    public static void drawProgressBar(Graphics g, int x, int y, int w, int percent) {
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, 5);
        g.setColor(BORDER_COLOR);
        g.fillRect(x + 1, y + 1, (w - 2) * clamp(percent, 0, 100) / 100, 4);
    }

    /**
     * The top left corner of a w by h box anchored at x, y: {left, top}.
     */
    public static int[] anchorPosition(int x, int y, int w, int h, int anchor) {
        int left = x;
        int top = y;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= h;
        }
        return new int[] {left, top};
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public void drawPanel(Graphics g, TrackPanel panel, int x, int y, int anchor) {
        int[] position = anchorPosition(x, y, panel.getWidth(), panel.getHeight(), anchor);
        panel.paint(g, position[0], position[1]);
    }

    // The options overlay

    /**
     * Readies the options for showing: their question is wrapped to the column.
     */
    public void prepareSettings() {
        settingsLines = wrap(getString(100), fonts[0], getContentWidth() - padding() * 4);
    }

    /**
     * Opens (true) or closes the options overlay.
     */
    public void setOverlayShown(boolean open) {
        if (open) {
            prepareSettings();
        }
        overlayShown = open;
    }

    /**
     * Panel 63: the sound question and its answer. The question is readied on first use.
     */
    public void drawSettings(Graphics g) {
        if (settingsLines == null) {
            prepareSettings();
        }
        int height = getHeight() - barHeight();
        int top = paintPanel(g, 63, getLeft(), 0, getContentWidth(), height);
        int centerX = getWidth() >> 1;
        int y = top + (height - top - (settingsLines.length + 2) * fonts[0].height >> 1);
        for (int i = 0; i < settingsLines.length; i++) {
            drawText(g, settingsLines[i], fonts[0], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += fonts[0].height;
        }
        drawText(g, "< " + getString(progress.musicEnabled ? 89 : 90) + " >", fonts[2], centerX, y + fonts[0].height,
                Graphics.TOP | Graphics.HCENTER);
        paintSoftkeys(g, 0, 87);
    }

    /**
     * Select, left and right change the answer; a soft key closes the options, saving them, and
     * gives true.
     */
    public boolean handleSettingsKey(int keys) {
        if ((keys & (4 | 2048 | 8 | 1024 | 16 | 4096)) != 0) {
            progress.musicEnabled = !progress.musicEnabled;
        }
        clearKeys();
        if ((keys & (1 | 2)) != 0) {
            overlayShown = false;
            progress.save();
            return true;
        }
        return false;
    }

    public void openTextBox(String text, BitmapFont font, int block) {
        showText(text, block, font, getContentWidth() - padding() * 4);
        overlayShown = true;
    }

    // Other pages

    /**
     * Panel 58 with how to play, from the tips of the two rounds.
     */
    public void paintInstructions(Graphics g) {
        if (!instructionsShown) {
            showMessage(getString(206) + " " + getString(204));
            instructionsShown = true;
        }
        paintTitledMessage(g, 58);
        paintSoftkeys(g, 0, 87);
    }

    /**
     * Up and down scroll; a soft key or select leaves and gives true.
     */
    public boolean handleInstructionKeys(int keys) {
        clearKeys();
        if ((keys & (1 | 2 | 4 | 2048)) != 0) {
            instructionsShown = false;
            return true;
        }
        scrollMessage(keys);
        return false;
    }

    /**
     * Panel 65 with the money held.
     */
    public void drawCashDisplay(Graphics g) {
        int height = getHeight() - barHeight();
        int top = paintPanel(g, 65, getLeft(), 0, getContentWidth(), height);
        drawMoney(g, getWidth() >> 1, top + (height - top >> 1), progress.money, Graphics.TOP | Graphics.HCENTER);
        paintSoftkeys(g, 0, 87);
    }

    /**
     * A soft key leaves the money page and gives true.
     */
    public boolean handleCashDisplayKeys(int keys) {
        return (keys & (1 | 2)) != 0;
    }

    // Effects

    /**
     * While set, each panel of the current screen darkens what lies behind it; clears the fade.
     */
    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        fadeTime = -1;
    }

    public void startFadeOut() {
        fadeTime = 0;
    }

    public boolean isFadeOutDone() {
        return fadeTime >= FADE_MS;
    }

    /**
     * True while no fade runs.
     */
    public boolean isReady() {
        return fadeTime < 0;
    }

    public void tick(long delta) {
        loadingTime += delta;
    }

    /**
     * The loading view: a bar that fills once a second.
     */
    public void paintLoading(Graphics g) {
        int width = getContentWidth() * 3 / 4;
        drawProgressBar(g, (getWidth() - width) >> 1, getHeight() >> 1, width, (int) (loadingTime / 10 % 101));
    }
}
