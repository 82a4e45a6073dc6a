import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An actor of the game screen drawn from a sprite: the dancer (kind 1), the opponent (kind 3) or
 * the lane lights (kind 7). The dancer turns the steps it is given into moves: apply takes a
 * direction or a miss and returns the result TrackScreen scores.
 */
public final class TrackPanel {

    /**
     * Direction lists of the combos: 1 right, 2 left, 4 up, 8 down. Combo n has bit n in
     * unlockedMask.
     */
    private static final int[][] COMBOS = { {1, 2}, {4, 8}, {2, 1, 2}, {4, 4, 8}, {1, 4, 2, 8}, {8, 8, 4, 4}, {2, 2, 1, 1},
            {4, 1, 8, 2} };
    /**
     * Light frames of kind 7: one cell per lane and row, row * 4 + lane, 5 rows of 4 lanes.
     * Animation 20 is the idle pad, which shows the two outer lanes of the bottom row.
     */
    private static final int LIGHTS = 20;
    private static final int IDLE = 20;
    private static final int CLOSING = 1024;

    public boolean visible = true;
    /**
     * The move playing or last played, 1 + its combo index; 0 before the first.
     */
    public int moveId = 0;
    public int unlockedMask = 0;

    private final int kind;
    private final Sprite sprite;
    private final int base;
    private int x;
    private int y;
    private int animation = 0;
    private int frame = 0;
    private int light = 1;
    private int level = 0;
    private int interval = 500;
    private int[] steps = new int[4];
    private int stepCount = 0;
    private long playTime = 0;
    private long frameTime = 0;

    public TrackPanel(int kind, Sprite sprite, int base) {
        this.kind = kind;
        this.sprite = sprite;
        this.base = base;
    }

    public static int[][] getCombos() {
        return COMBOS;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The lights are as high as their five rows; an actor as its sprite.
     */
    public int getHeight() {
        return kind == 7 ? sprite.getHeight() * 5 : sprite.getHeight();
    }

    public int getWidth() {
        return kind == 7 ? sprite.getWidth() * 4 : sprite.getWidth();
    }

    /**
     * Draws at the position set by setPosition, which is the middle of the actor's feet.
     */
    public void paint(Graphics g) {
        paint(g, x - (getWidth() >> 1), y - getHeight());
    }

    /**
     * Draws with the top left corner at left, top.
     */
    public void paint(Graphics g, int left, int top) {
        if (kind != 7) {
            sprite.setFrame((base + frame) % sprite.getRawFrameCount());
            sprite.setPosition(left, top);
            sprite.paint(g);
            return;
        }
        sprite.setFrame((light - 1) % sprite.getRawFrameCount());
        if (animation == IDLE) {
            paintLight(g, left, top, 16);
            paintLight(g, left, top, 19);
        } else if (animation < LIGHTS) {
            paintLight(g, left, top, animation);
        }
    }

    private void paintLight(Graphics g, int left, int top, int cell) {
        sprite.setPosition(left + (cell % 4) * sprite.getWidth(), top + (cell / 4) * sprite.getHeight());
        sprite.paint(g);
    }

    /**
     * Moves the move clock and the frames on; a move plays for one interval per step of its
     * combo.
     */
    public void update(long delta) {
        if (playTime > 0) {
            playTime -= delta;
        }
        frameTime += delta;
        if (frameTime >= interval >> 1) {
            frameTime = 0;
            frame = isPlaying() ? (frame + 1) % 4 + 4 * moveId : 0;
        }
    }

    /**
     * The length of a beat in ms.
     */
    public void setInterval(int beatMs) {
        if (beatMs > 0) {
            interval = beatMs;
        }
    }

    /**
     * The level 0 to 4 caps the grade of a move.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void reset() {
        playTime = 0;
        frame = 0;
        animation = 0;
        clearSequence();
    }

    public void clearSequence() {
        stepCount = 0;
    }

    public boolean isPlaying() {
        return playTime > 0;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public int getAnimation() {
        return animation;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Selects animation index (for the lights, the cell row * 4 + lane); with start set it plays
     * for loops beats.
     */
    public void setSequence(int index, int[][] frames, int loops, boolean start, boolean hold) {
        animation = index;
        if (start) {
            playTime = (long) loops * interval;
        }
    }

    /**
     * Directions 1, 2, 4, 8 are steps, the same shifted left by 5 are misses and 1024 starts the
     * closing pose; the lights take 1 to 4 for off, lit, miss and hit. Results: 0 a step, 1 to 3
     * the grade of a move by its length, capped at the level, 4 a super move at level 4, 5 a miss,
     * 6 a step while a move plays, 8 a miss while a move plays.
     */
    public int apply(int action) {
        if (kind == 7) {
            light = action;
            return 0;
        }
        if (action == CLOSING) {
            animation = CLOSING;
            playTime = 0;
            return 0;
        }
        if (action >= 32) {
            stepCount = 0;
            return isPlaying() ? 8 : 5;
        }
        if (isPlaying()) {
            return 6;
        }
        if (stepCount == steps.length) {
            System.arraycopy(steps, 1, steps, 0, steps.length - 1);
            stepCount--;
        }
        steps[stepCount++] = action;
        int combo = findCombo();
        if (combo < 0) {
            return 0;
        }
        int length = COMBOS[combo].length;
        moveId = combo + 1;
        playTime = (long) length * interval;
        stepCount = 0;
        if (level >= 4) {
            return 4;
        }
        return Math.min(length - 1, level);
    }

    /**
     * The longest known combo that the last steps spell, or -1.
     */
    private int findCombo() {
        int found = -1;
        for (int c = 0; c < COMBOS.length; c++) {
            int length = COMBOS[c].length;
            if ((unlockedMask & (1 << c)) == 0 || length > stepCount || (found >= 0 && length <= COMBOS[found].length)) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < length && match; i++) {
                match = steps[stepCount - length + i] == COMBOS[c][i];
            }
            if (match) {
                found = c;
            }
        }
        return found;
    }
}
