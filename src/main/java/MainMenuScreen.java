/*
 * Runs the front end as one state machine: init picks the first state, update applies queued
 * transitions and advances the timed splash chain, handleKeys turns input into a target in
 * nextState, and paint draws whatever mainState selects. Key handlers never switch state directly;
 * they write nextState, and the next update calls setState once game.isReady() is true. setState
 * does each state's entry work and keeps the back stacks, pushing on forward moves and popping
 * when returning is set. init must run first, because it supplies the fonts, background and
 * history vectors that the other methods read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the splash sequence, the title prompt, the main menu and its sub-screens as one state
 * machine. stateHistory and cursorHistory are parallel stacks of state and cursor used for back
 * navigation.
 */
public final class MainMenuScreen extends BaseScreen {
    /**
     * Menu rows in display order, as label ids. Code matches them by value, while cursor, the skip
     * logic and the index notes in moveCursorUp and setState rely on 62 at index 0 and 64 at index
     * 3.
     */
    private final int[] menuItems = {62, 61, 63, 64, 65, 66, 67};
    /**
     * Static, so it outlives this screen; here it is only cleared, once the title prompt is
     * answered.
     */
    public static boolean showIntro = true;
    /**
     * Exit prompt (message 102) is up. Cleared on every setState.
     */
    private boolean exitPromptShown = false;
    /**
     * Overwrite prompt (message 103) is up. Cleared on every setState and whenever a queued
     * transition is applied.
     */
    private boolean dialogOpen = false;
    private boolean gameUnderway = false;
    private boolean subScreenDone = false;
    private boolean textDone = false;
    /**
     * -1 means no state yet; pushState never records it.
     */
    private int mainState = -1;
    private int cursor = 0;
    /**
     * Pending transition target, or -1 for none.
     */
    private int nextState = -1;
    /**
     * Set in init when the include command is "menu" and mode is not "off". Decides whether row 64
     * is shown.
     */
    private boolean isMenu = false;
    private int[] menuIds = {21, 22, 23, 24, 25};
    private int[] splashIds = {17, 18, 20};
    private int[] bgIds = {19, 131};

    /**
     * Milliseconds since the last setState, used only by the splash timers.
     */
    private int tick = 0;
    /**
     * Doubled on each init. After the first init it is 2000, so states 0, 1 and 11 last 4000 ms
     * and state 9 lasts 6000 ms.
     */
    private int splashTime = 1000;
    private Image background = null;

    private BitmapFont bfText = null;
    private BitmapFont bfTitle = null;

    public int textBottom = 0;
    public int footerY = 0;

    public MainMenuScreen(MathUtil game) {
        super(game, 2);
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void init() {
        // Every re-entry doubles the splash timing again: 2000 becomes 4000 on the second init.
        splashTime *= 2;
        // Entering again starts from no state, as the first time, so that setState(3) reads
        // isGameUnderway anew.
        mainState = -1;

        // Font 0 draws ordinary rows and body text; font 2 draws the highlighted row and headings.
        bfText = game.getFont(0);
        bfTitle = game.getFont(2);
        Resources.loadImages(menuIds, false);
        // Loads both background images and picks one before any state that draws background is
        // painted.
        refresh();

        // A saved stack in progress is reused as the same Vector objects, so later pushes and pops
        // also change the vectors held by progress.
        if (game.getProgress().menuStack != null) {
            stateHistory = game.getProgress().menuStack;
            cursorHistory = game.getProgress().menuCursors;
        } else {
            stateHistory = new Vector();
            cursorHistory = new Vector();
        }

        // Only this path loads the splash images and shows the title prompt. The flag is cleared
        // so the next entry goes straight to the menu.
        if (game.getProgress().autoOpen) {
            Resources.loadImages(splashIds, false);
            setState(2);
            game.getProgress().autoOpen = false;
        } else {
            setState(3);
        }

        String command = game.includeTable.command;
        String mode = game.includeTable.mode;
        // Needs both values non-null. A missing command or mode leaves isMenu false.
        if (command != null && mode != null && !mode.equals("off") && command.equals("menu")) {
            isMenu = true;
        }
    }

    @Override
    public void update(long deltaMillis) {
        // The long delta is narrowed to int by the compound assignment.
        tick += deltaMillis;

        // Transitions are queued in nextState and applied here, at the start of a later update,
        // only once isReady() is true. Key handlers only record the target.
        if (game.isReady() && nextState != -1) {
            // setState runs before nextState is cleared, so any state change is applied exactly
            // once per queued target.
            setState(nextState);
            nextState = -1;
            dialogOpen = false;
        }

        // The splash chain 0 -> 1 -> 11 -> 9 -> 10 or 3 advances on time alone and only while
        // isReady(). Keys never skip it.
        if (game.isReady()) {
            if (mainState == 0) {
                // Example: with splashTime 2000, state 0 moves on when tick reaches 4000. tick is
                // reset to 0 on entering the next state.
                if (tick >= splashTime * 2) {
                    nextState = 1;
                }
            } else if (mainState == 1) {
                if (tick >= splashTime * 2) {
                    nextState = 11;
                }
            } else if (mainState == 11) {
                if (tick >= splashTime * 2) {
                    nextState = 9;
                }
            } else if (mainState == 9) {
                if (tick >= splashTime * 3) {
                    String command;
                    // A "boot" include command shows include text (state 10) before the menu.
                    // Otherwise the chain ends at the menu.
                    if ((command = (game.includeTable.command)) != null && command.equals("boot")) {
                        nextState = 10;
                    } else {
                        nextState = 3;
                    }
                }
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        // Each frame starts with a full black clear and a full-screen clip, before the
        // state-specific drawing narrows the clip.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        g.setColor(255, 255, 255);
        g.setClip(0, 0, game.getWidth(), game.getHeight());

        // State map by painter: 0, 1, 9 and 11 splash; 2 title prompt; 3 menu; 4 settings; 5
        // about; 6 cash display; 7, 8 and 10 include text; 12 instructions; 13 dialog with its own
        // soft keys.
        switch (mainState) {
            case 0:
            case 1:
            case 9:
            case 11:
                drawSplash(g);
                break;
            case 2:
                drawTitle(g);
                break;
            case 3:
                drawMenu(g);
                break;
            case 4:
                // Anchor 20 places the background's top-left corner at the origin.
                g.drawImage(background, 0, 0, 20);
                game.drawSettings(g);
                break;
            case 5:
                drawAbout(g);
                break;
            case 6:
                g.drawImage(background, 0, 0, 20);
                game.drawCashDisplay(g);
                break;
            case 7:
            case 8:
            case 10:
                game.includeTable.paint(g);
                break;
            case 12:
                game.paintInstructions(g);
                break;
            case 13:
                game.paintDialog(g);
                game.paintSoftkeys(g, 62, 0);
                break;
        }
        // A modal prompt is drawn over whatever the state painted, and the soft keys come after it
        // so they stay on top.
        if (exitPromptShown || dialogOpen) {
            game.paintDialog(g);
        }
        drawSoftKeys(g);
    }

    @Override
    public void handleKeys(int keys) {
        // An empty mask returns without clearKeys.
        if (keys == 0) {
            return;
        }
        // Splash states ignore keys apart from clearKeys.
        if (mainState == 9 || mainState == 0 || mainState == 1 || mainState == 11) {
            game.clearKeys();
            return;
        }

        // In the title prompt or under a modal prompt, only bits 1 and 2 have any effect, because
        // handleKeyAction tests nothing else. Cursor keys are ignored there.
        if (mainState == 2 || exitPromptShown || dialogOpen) {
            handleKeyAction(keys);
            game.clearKeys();
            return;
        }

        // Each direction accepts two key bits, and the combined mask (256|32 = 288, and so on)
        // goes to clearKeyBits.
        if (((keys & 256) != 0) || ((keys & 32) != 0)) {
            if (!exitPromptShown && !dialogOpen) {
                moveCursorUp();
                game.restartKeyRepeat();
                game.clearKeyBits(288);
            }
        }
        // These two pairs only restart key repeat and clear their bits. They are consumed without
        // moving anything.
        if (((keys & 1024) != 0) || ((keys & 8) != 0)) {
            game.restartKeyRepeat();
            game.clearKeyBits(1032);
        }
        if (((keys & 4096) != 0) || ((keys & 16) != 0)) {
            game.restartKeyRepeat();
            game.clearKeyBits(4112);
        }
        if (((keys & 16384) != 0) || ((keys & 64) != 0)) {
            if (!exitPromptShown && !dialogOpen) {
                moveCursorDown();
                game.restartKeyRepeat();
                game.clearKeyBits(16448);
            }
        }
        // In states 4, 6, 7, 8 and 10 this key does nothing here and is left to the sub-screen
        // handlers below; only state 12 reacts, by queuing the title prompt. selectAction still
        // runs afterwards but acts only in state 3. For example, on row 61 with gameUnderway the
        // overwrite prompt opens and selectAction skips the reset because dialogOpen is now true;
        // without gameUnderway selectAction starts a new game at once.
        if ((keys & 4) != 0 || (keys & 2048) != 0) {

            if (mainState == 4 || mainState == 6 || mainState == 10 || mainState == 7 || mainState == 8 || mainState == 12) {
                if (mainState == 12) {
                    nextState = 2;
                }
            } else if (menuItems[cursor] == 67) {
                game.showMessage(102, 0, bfText, game.getWidth() >> 1);
                exitPromptShown = true;
            } else if (menuItems[cursor] == 61) {
                if (gameUnderway) {
                    game.showMessage(103, 0, bfText, game.getWidth() >> 1);
                    dialogOpen = true;
                }
            } else if (menuItems[cursor] == 64) {
                openLink();
            }
            selectAction(cursor);
            game.clearKeyBits(2052);
        }

        // Bits 1 and 2 are tested separately from 4 and 2048, so one mask can trigger both paths.
        handleKeyAction(keys);

        if (mainState == 4) {
            // The settings handler returns true when the sub-screen is done. The return then
            // targets the top of stateHistory, which must not be empty: entering 4 or 6 from the
            // menu pushes 3 first.
            subScreenDone = game.handleSettingsKey(keys);
            if (subScreenDone) {
                // returning makes setState pop the history and restore the saved cursor instead of
                // pushing.
                returning = true;
                nextState = ((Integer) stateHistory.elementAt(stateHistory.size() - 1)).intValue();
                subScreenDone = false;
            }
        } else if (mainState == 6) {
            subScreenDone = game.handleCashDisplayKeys(keys);
            if (subScreenDone) {
                returning = true;
                nextState = ((Integer) stateHistory.elementAt(stateHistory.size() - 1)).intValue();
                subScreenDone = false;
            }
        } else if (mainState == 7) {
            textDone = game.includeTable.handleKey(keys);
            if (textDone) {
                returning = true;
                nextState = ((Integer) stateHistory.elementAt(stateHistory.size() - 1)).intValue();
                subScreenDone = false;
            }
        } else if (mainState == 10) {
            textDone = game.includeTable.handleKey(keys);
            if (textDone) {
                nextState = 3;
                subScreenDone = false;
            }
        } else if (mainState == 8) {
            textDone = game.includeTable.handleKey(keys);
            // Exit text leaves this screen entirely, without a setState.
            if (textDone) {
                game.changeScreen(0);
            }
        } else if (mainState == 12) {
            game.handleInstructionKeys(keys);
        }

        // Any handled key restarts the marquee, so a newly highlighted label scrolls from its
        // start.
        game.resetMarquee(0);
        game.restartMarqueeDelay(0);
        game.clearKeys();
    }

    private void handleKeyAction(int keys) {
        // Bit 1 is tested before bit 2, so a mask holding both runs both blocks in that order.
        if ((keys & 1) != 0) {
            switch (mainState) {
                case 2:
                    // The title prompt's two answers differ only in the music setting. Both grant
                    // achievements and start the splash chain at state 0.
                    game.getProgress().setMusicEnabled(true);
                    game.getProgress().grantAchievements();
                    showIntro = false;
                    nextState = 0;
                    break;
                case 3:
                    // While the exit prompt (message 102) is showing, confirming it goes
                    // to state 8 when the include command is "exit".
                    if (exitPromptShown) {
                        String command;
                        if ((command = game.includeTable.command) != null && command.equals("exit")) {
                            nextState = 8;
                            break;
                        } else {
                            // Any other command closes the menu by changing to screen 0.
                            game.changeScreen(0);
                            break;
                        }
                    } else if (menuItems[cursor] == 67) {
                        game.showMessage(102, 0, bfText, game.getWidth() >> 1);
                        exitPromptShown = true;
                    } else if (dialogOpen) {
                        game.getProgress().resetProgress();
                        game.getProgress().clearGameUnderway();
                        game.changeScreen(5);
                    } else if (menuItems[cursor] == 61) {
                        if (gameUnderway) {
                            game.showMessage(103, 0, bfText, game.getWidth() >> 1);
                            dialogOpen = true;
                        }
                    } else if (menuItems[cursor] == 64) {
                        openLink();
                    }
                    break;
                case 12:
                    nextState = 2;
                    break;
                case 13:
                    nextState = 0;
                    break;
            }
            // Skipped while the exit prompt is up, so confirming or opening the exit prompt does
            // not also run the highlighted row's action.
            if (!exitPromptShown) {
                selectAction(cursor);
            }
            game.clearKeyBits(1);
        }
        if ((keys & 2) != 0) {
            switch (mainState) {
                case 2:
                    game.getProgress().setMusicEnabled(false);
                    game.getProgress().grantAchievements();
                    showIntro = false;
                    nextState = 0;
                    break;
                case 3:
                    // Bit 2 toggles the exit prompt, or closes the overwrite prompt when that is
                    // open. The message is set up even when toggling off; it is simply not
                    // painted.
                    if (!dialogOpen) {
                        game.showMessage(102, 0, bfText, game.getWidth() >> 1);
                        exitPromptShown = !exitPromptShown;
                    } else if (dialogOpen) {
                        dialogOpen = false;
                    }
                    break;
                case 4:
                    game.getProgress().grantAchievements();
                    break;
            }
            // Runs after bit 2 in every state, including the menu, so a back target queued here is
            // applied alongside the prompt toggle.
            popPending();
            game.clearKeyBits(2);
        }
    }

    @Override
    public void release() {
        Resources.clear();
    }

    // Stack of previously visited states and the cursor position in each
    private Vector stateHistory;
    private Vector cursorHistory;
    /**
     * Set just before a back transition is queued. setState reads it to pop rather than push, then
     * clears it.
     */
    private boolean returning = false;

    /**
     * Wraps around and skips item 62 unless gameUnderway and 64 unless isMenu. On the about page it
     * scrolls instead. Item 64 sits at index 3, so the single step past it stays in range.
     */
    private void moveCursorUp() {
        // Include text pages freeze the cursor.
        if (mainState == 10) {
            return;
        }
        if (mainState == 5) {
            game.scroll(true);
        } else if (mainState != 10) {
            cursor--;
            if (cursor == -1) {
                cursor = menuItems.length - 1;
            }
        }
        // After a wrap this second step can wrap again. Example: cursor 1 moves to 0 (row 62,
        // hidden), then to -1, which wraps to 6.
        if (!gameUnderway && menuItems[cursor] == 62) {
            cursor--;
            if (cursor == -1) {
                cursor = menuItems.length - 1;
            }
        }
        // Example without isMenu: cursor 4 moves to 3 (row 64), then to 2.
        if (!isMenu && menuItems[cursor] == 64) {
            cursor--;
        }
    }

    /**
     * Down mirrors up, but the about page scrolls by 12 through scrollBy, and the skips only step
     * forward. Example: cursor 6 wraps to 0, and with 62 hidden it lands on 1.
     */
    private void moveCursorDown() {
        if (mainState == 10) {
            return;
        }
        if (mainState == 5) {
            game.scrollBy(false, 12);
        } else if (mainState != 10) {
            cursor++;
            if (cursor == menuItems.length) {
                cursor = 0;
            }
        }
        if (!gameUnderway && menuItems[cursor] == 62) {
            cursor++;
        }
        if (!isMenu && menuItems[cursor] == 64) {
            cursor++;
        }
    }

    private void updateBackground() {
        // A square screen counts as portrait and uses image 19.
        boolean portrait = game.getHeight() >= game.getWidth();

        Resources.loadImages(bgIds, false);
        if (portrait) {
            background = Resources.getImage(19);
        } else {
            background = Resources.getImage(131);
        }
    }

    @Override
    public void refresh() {
        updateBackground();
    }

    private void openLink() {
        // Text width leaves four paddings. The link goes into text block 0.
        int width = game.getContentWidth() - MathUtil.padding() * 4;
        String type = game.includeTable.type;
        String mode = game.includeTable.mode;

        // type and mode must be non-null here, since equals is called on them. Any other
        // combination shows no text.
        if ((type.equals("wap")) && (mode.equals("on"))) {
            game.showText(game.includeTable.wapUrl, 0, bfText, width);
        } else if ((type.equals("static")) && (mode.equals("on"))) {
            game.showText(game.includeTable.staticUrl, 0, bfText, width);
        }
    }

    private void drawMenu(Graphics g) {
        GraphicsState.save(g);

        g.drawImage(background, 0, 0, 20);
        // paint calls this only in state 3, so bar 110 is the header used.
        int barId = 0;
        switch (mainState) {
            case 3:
                barId = 110;
                break;
            case 6:
                barId = 65;
                break;
        }

        int top = 0;
        // Height available above the bar measured by game.barHeight().
        int contentHeight = game.getHeight() - game.barHeight();

        int headerHeight = game.paintPanel(g, barId, game.getLeft(), top, game.getContentWidth(), contentHeight);
        // top is 0, so the usable height is contentHeight minus the header height.
        int usableHeight = contentHeight - (headerHeight - top);
        int centerAdjust = usableHeight - MathUtil.padding() * 2;
        int totalHeight = getVisibleCount() * bfText.height;
        g.setClip(game.getLeft() + MathUtil.padding(), MathUtil.topMargin(), game.getContentWidth() - MathUtil.padding() * 2, contentHeight);

        // Centers the list in the space under the header. Example: contentHeight 300, headerHeight
        // 40, padding 4 and five rows of height 12 give usable 260, centerAdjust 252, y = 40 + 126
        // - 30 = 136.
        int y = headerHeight + (centerAdjust >> 1) - (totalHeight >> 1);

        // Hidden rows are skipped by bumping i, and y advances only for drawn rows, so hidden
        // items take no vertical space.
        for (int i = 0; i < menuItems.length; i++) {
            if (!gameUnderway && menuItems[i] == 62) {
                i++;
            }
            if (!isMenu && menuItems[i] == 64) {
                i++;
            }
            int itemWidth;
            int anchor;
            int placeX;

            // A label wider than the content area is anchored TOP|LEFT so it can scroll. Others are
            // anchored TOP|HCENTER.
            if ((itemWidth = game.measureText(menuItems[i], bfText)) > game.getContentWidth() - MathUtil.padding() * 2) {
                anchor = 20;
                placeX = game.getLeft() + MathUtil.padding();
            } else {
                anchor = 17;
                placeX = game.getWidth() >> 1;
            }

            // When shown, row 64 is drawn from includeTable.text rather than its label id. i is
            // then bumped so the following row is drawn in the same pass.
            if (isMenu && menuItems[i] == 64) {
                if (i == cursor) {
                    g.setColor(1875456);
                    g.fillRect(game.getLeft() + MathUtil.padding(), y, game.getContentWidth() - MathUtil.padding() * 2, bfText.height);
                    MathUtil.drawText(g, game.includeTable.text, bfTitle, placeX, y, anchor);
                } else {
                    MathUtil.drawText(g, game.includeTable.text, bfText, placeX, y, anchor);
                }
                i++;
                y += bfText.height + 1;
            }

            // The selected row gets a filled bar and the title font; its width sets the marquee
            // range.
            if (i == cursor) {
                game.setMarqueeWidth(0, itemWidth);

                g.setColor(1875456);
                g.fillRect(game.getLeft() + MathUtil.padding(), y, game.getContentWidth() - MathUtil.padding() * 2, bfText.height);

                if (itemWidth > game.getContentWidth() - MathUtil.padding() * 2) {
                    // Item too wide: scroll it horizontally
                    int limit = game.getLeft() + game.getContentWidth() + placeX + (itemWidth >> 1) + game.getMarqueeOffset(0);
                    game.advanceMarquee(0, limit);
                    game.drawString(g, menuItems[i], bfTitle, placeX + game.getMarqueeOffset(0), y, anchor);

                    // Shift binds tighter than <. The second copy is drawn at getMarqueeTrailX(0)
                    // only while getMarqueeOffset(0) is below half of itemWidth.
                    if (game.getMarqueeOffset(0) < itemWidth >> 1) {
                        game.drawString(g, menuItems[i], bfTitle, game.getMarqueeTrailX(0), y, anchor);
                    }
                } else {
                    game.drawString(g, menuItems[i], bfTitle, placeX, y, anchor);
                }
            } else {
                game.drawString(g, menuItems[i], bfText, placeX, y, anchor);
            }

            y += bfText.height + 1;
        }
        GraphicsState.restore(g);
    }

    private void drawSplash(Graphics g) {
        // States 1 and 9 clear to black; states 0 and 11 clear to white.
        if (mainState != 9 && mainState != 1) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        if (mainState == 0) {
            // Images 17, 18 and 20 come from splashIds, loaded in init on the autoOpen path.
            g.drawImage(Resources.getImage(17), game.getWidth() >> 1, game.getHeight() >> 1, 3);
            return;
        }
        if (mainState == 1) {
            g.drawImage(Resources.getImage(18), game.getWidth() >> 1, game.getHeight() >> 1, 3);
            return;
        }
        if (mainState == 11) {
            g.drawImage(Resources.getImage(20), game.getWidth() >> 1, game.getHeight() >> 1, 3);
            return;
        }
        if (mainState == 9) {
            // State 9 draws the menu background centered instead of a splash image.
            g.drawImage(background, game.getWidth() >> 1, game.getHeight() >> 1, 3);
        }
    }

    private void drawSoftKeys(Graphics g) {
        // Only states 2, 3, 5 and 12 draw soft keys here. State 13 draws its own in paint, and the
        // rest draw none.
        switch (mainState) {
            case 2:
                game.paintSoftkeys(g, 89, 90);
                return;
            case 3:
                if (!exitPromptShown && !dialogOpen) {
                    game.paintSoftkeys(g, 86, 67);
                    return;
                }
                game.paintSoftkeys(g, 89, 90);
                return;
            case 5:
                game.paintSoftkeys(g, 0, 87);
                return;
            case 12:
                game.paintSoftkeys(g, 86, 0);
                break;
            default:
                break;
        }
    }

    private void drawTitle(Graphics g) {
        game.paintDialog(g);
    }

    private void drawAbout(Graphics g) {
        GraphicsState.save(g);
        g.drawImage(background, 0, 0, 20);
        // The text area starts one body line below the panel header.
        textBottom = game.paintPanel(g, 66, game.getLeft(), 0, game.getContentWidth(), game.getHeight() - game.barHeight()) + bfText.height;
        // Image 24 is drawn only when scrollPosition > 0. Image 25 is drawn only while scrollPosition is
        // below scrollMax + 12.
        if (game.scrollPosition > 0) {
            g.drawImage(Resources.getImage(24), game.getWidth() >> 1, textBottom, 3);
        }
        footerY = game.getHeight() - game.barHeight() - Resources.getImage(25).getHeight() * 2;
        if (game.scrollPosition < game.scrollMax + 12) {
            g.drawImage(Resources.getImage(25), game.getWidth() >> 1, footerY, 3);
        }
        // The scroll area must be set before visibleLines is asked about the same span.
        game.setScrollArea(textBottom, footerY);
        int visibleHeight = game.visibleLines(textBottom, footerY) * bfText.height;
        textBottom += Resources.getImage(24).getHeight() >> 1;
        // Subtraction binds tighter than the shift, so this is half the gap. Example: textBottom
        // 64, footerY 300 and 10 lines of 12 give 64 + 118 - 60 = 122.
        int clipY = textBottom + (footerY - textBottom >> 1) - (visibleHeight >> 1);
        g.setClip(game.getLeft(), clipY, game.getContentWidth(), visibleHeight);
        // Subtracting scrollY moves the text up inside the fixed clip.
        int y = clipY - game.scrollY;
        int centerX = game.getWidth() >> 1;
        // Blocks 0 to 9 are filled by setState(5). Heading blocks are followed by one blank line
        // and body blocks by two, except block 7, which has none.
        game.drawTextBlock(g, 0, bfTitle, bfTitle.height, centerX, y, 17);
        y += (game.lineCountOf(0) + 1) * bfTitle.height;
        game.drawTextBlock(g, 1, bfText, bfText.height, centerX, y, 17);
        y += (game.lineCountOf(1) + 2) * bfText.height;
        game.drawTextBlock(g, 2, bfTitle, bfTitle.height, centerX, y, 17);
        y += (game.lineCountOf(2) + 1) * bfTitle.height;
        game.drawTextBlock(g, 3, bfTitle, bfTitle.height, centerX, y, 17);
        y += (game.lineCountOf(3) + 1) * bfTitle.height;
        game.drawTextBlock(g, 4, bfText, bfText.height, centerX, y, 17);
        y += (game.lineCountOf(4) + 2) * bfText.height;
        game.drawTextBlock(g, 5, bfTitle, bfTitle.height, centerX, y, 17);
        y += (game.lineCountOf(5) + 1) * bfTitle.height;
        game.drawTextBlock(g, 6, bfText, bfText.height, centerX, y, 17);
        y += (game.lineCountOf(6) + 2) * bfText.height;
        game.drawTextBlock(g, 7, bfText, bfText.height, centerX, y, 17);
        y += game.lineCountOf(7) * bfText.height;
        game.drawTextBlock(g, 8, bfTitle, bfTitle.height, centerX, y, 17);
        y += (game.lineCountOf(8) + 1) * bfTitle.height;
        game.drawTextBlock(g, 9, bfText, bfText.height, centerX, y, 17);
        GraphicsState.restore(g);
    }

    /**
     * Only the menu state reacts. Rows 61 and 62 leave the screen, and the others queue a
     * sub-state.
     */
    private void selectAction(int optionIndex) {
        switch (mainState) {
            case 3:
                if (menuItems[optionIndex] == 61) {
                    if (!dialogOpen) {
                        game.getProgress().resetProgress();
                        game.getProgress().clearGameUnderway();
                        game.changeScreen(5);
                    }
                } else if (menuItems[optionIndex] == 62) {
                    // With no character chosen (-1), Continue goes to screen 5, the same screen as
                    // a new game.
                    if (game.getProgress().characterIndex == -1) {
                        game.changeScreen(5);
                    } else {
                        game.changeScreen(1);
                    }
                } else if (menuItems[optionIndex] == 63) {
                    // Settings and the cash display both need prepareSettings before their state
                    // is entered.
                    game.prepareSettings();
                    nextState = 4;
                } else if (menuItems[optionIndex] == 64) {
                    nextState = 7;
                } else if (menuItems[optionIndex] == 65) {
                    game.prepareSettings();
                    nextState = 6;
                } else if (menuItems[optionIndex] == 66) {
                    nextState = 5;
                }
                break;
        }
    }

    private void setState(int newState) {
        // Entry work runs only on a real change, but the history and cursor bookkeeping below runs
        // even when re-entering the same state.
        if (newState != mainState) {
            if (!returning) {
                pushState();
            }

            int w = game.getContentWidth() - MathUtil.padding() * 4;
            switch (newState) {
                case 2:
                    game.showHeader(100, bfText, game.getContentWidth() - MathUtil.padding() * 4);
                    break;
                case 3:
                    // gameUnderway is read only here, so it stays fixed until the menu is entered
                    // again. It drives row hiding, the row count and the overwrite prompt.
                    gameUnderway = game.getProgress().isGameUnderway();
                    break;
                case 5:
                    // Standard MIDlet property lookup. The about heading is string 59 followed by
                    // it.
                    String appVersion = game.midlet.getAppProperty("MIDlet-Version");
                    // Ten blocks, matching the ten drawn by drawAbout.
                    game.createTextBlocks(10);
                    game.showText(game.getString(59) + appVersion, 0, bfTitle, w);
                    game.showMessage(71, 1, bfText, w);
                    game.showMessage(72, 2, bfTitle, w);
                    game.showMessage(73, 3, bfTitle, w);
                    game.showMessage(74, 4, bfText, w);
                    game.showMessage(75, 5, bfTitle, w);
                    game.showMessage(76, 6, bfText, w);
                    game.showMessage(77, 7, bfText, w);
                    game.showMessage(78, 8, bfTitle, w);
                    game.showMessage(79, 9, bfText, w);
                    break;
                case 13:
                    game.showHeader(4, bfText, game.getContentWidth() - MathUtil.padding() * 4);
                    break;
                case 8:
                case 10:
                    openLink();
                    break;
            }
        }

        if (returning) {
            // mainState is still the state being left. Leaving the about page resets its scroll.
            if (mainState == 5) {
                game.scrollY = 0;
                game.firstLine = 0;
                game.scrollPosition = 0;
            }

            // Pops the state pushed when this state was entered, together with its cursor, so the
            // menu reopens on the row that was left.
            if (stateHistory.size() > 0) {
                stateHistory.removeElementAt(stateHistory.size() - 1);

                cursor = ((Integer) cursorHistory.elementAt(cursorHistory.size() - 1)).intValue();
                cursorHistory.removeElementAt(cursorHistory.size() - 1);
            }
            returning = false;
        } else {
            // Forward entry starts at the top row, or at index 1 right after the splash or boot
            // text when row 62 is hidden.
            if ((mainState == 10 || mainState == 9 || mainState == 11)
                    && !gameUnderway) {
                // Index 0 holds item 62, hidden unless gameUnderway, so after the splash chain
                // the first visible row is index 1.
                cursor = 1;
            } else {
                cursor = 0;
            }
        }

        mainState = newState;
        // On entering these states the top entry of stateHistory is dropped.
        if (mainState == 2 || mainState == 13 || mainState == 3 || mainState == 1 || mainState == 11) {
            if (stateHistory.size() > 0) {
                stateHistory.removeElementAt(stateHistory.size() - 1);
            }
        }
        // Every entry restarts the splash timer, closes both prompts and resets the marquee.
        tick = 0;
        exitPromptShown = false;
        dialogOpen = false;
        game.resetMarquee(0);
        game.restartMarqueeDelay(0);
    }

    /**
     * Back key queues a return to the last recorded state. States 4, 6, 7 and 10 are left out
     * because handleKeys manages their exit.
     */
    private void popPending() {
        // Needs a non-empty history. The target is peeked, not removed; setState pops it.
        if (stateHistory.size() > 0 && mainState != 4 && mainState != 6 && mainState != 7 && mainState != 10) {
            returning = true;
            nextState = ((Integer) stateHistory.elementAt(stateHistory.size() - 1)).intValue();
        }
    }

    private void pushState() {
        // Splash, title, boot text, dialog and no-state are never recorded, so back never returns
        // into them. A state equal to the current top is not pushed twice.
        if (mainState != -1 && mainState != 2 && mainState != 0 && mainState != 1 && mainState != 9 && mainState != 10 && mainState != 13) {
            if (stateHistory.size() != 0) {
                if (mainState != ((Integer) stateHistory.elementAt(stateHistory.size() - 1)).intValue()) {
                    stateHistory.addElement(new Integer(mainState));
                    cursorHistory.addElement(new Integer(cursor));
                }
            } else {
                stateHistory.addElement(new Integer(mainState));
                cursorHistory.addElement(new Integer(cursor));
            }
        }
    }

    /**
     * Counts the rows drawn: five fixed items, plus 62 if gameUnderway and 64 if isMenu. This must
     * agree with the skips in drawMenu and in the cursor moves.
     */
    private int getVisibleCount() {
        // Example: gameUnderway false and isMenu true give 6 rows, which drawMenu uses to center
        // the list.
        int count = 5;
        if (gameUnderway) {
            count++;
        }
        if (isMenu) {
            count++;
        }
        return count;
    }

}
