/*
 * Runs a menu that paints row 0 of menuLayout, moves a cursor over it and opens the selected
 * entry. Opening an entry either leaves through changeScreen, in some branches after saving
 * history, cursor and state into the shared progress, or queues a state in nextState, which update
 * applies once the screen is ready. setState records the state being left and its cursor on two
 * parallel vectors. The back soft key and a finished settings state set restoring, so the next
 * setState pops that pair instead. setLabelsFor diverts into help the first time a state's tip is
 * due, and handleHelpKeys returns to pendingState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu screen. State 0 is the main menu and 7 is the help message. 6 shows the track list and 3
 * has its own layout row. Other screens are entered through changeScreen.
 */
public final class MenuScreen extends BaseScreen {

    /**
     * One row per state, indexed by state. paintMenu and the cursor moves read only row 0, and
     * setState(3) looks up 170 in row 3. After init, row 0 reads 134, 169, 171, 168, 63.
     */
    private final int[][] menuLayout = new int[][] { {166, 169, 167, 168, 63}, {0}, {0}, {96, 97, 98, 99, 170}, {0}, {0} }; 
    /**
     * init overwrites this with the saved state before its first setState.
     */
    private int         state              = -1;
    private int         cursor             = 0;
    /**
     * -1 means nothing is queued; update applies any other value.
     */
    private int         nextState          = -1;
    /**
     * Parallel to historyCursors: each entry pairs a state that was left with its cursor, and the
     * two are pushed and popped together.
     */
    private Vector      history;
    private Vector      historyCursors;
    
    /**
     * When true, the next setState pops the top history pair and takes its cursor instead of
     * pushing, then clears the flag.
     */
    private boolean      restoring          = false;
    private boolean     settingsDone      = false;
    
    private BitmapFont    menuFont                        = null;
    private BitmapFont    selectedFont                    = null;    
    

    /**
     * release sets these id arrays to null, so applyLayout must not run after release.
     */
    private int[]       bgIds                  = new int[] { 24, 25, 19 };
    private int[]       arrowIds                = new int[] { 126 };
    private int[]       hintIds                 = new int[] { 8 };
    private int[]       softKeyIds              = new int[] { 128 };
    private int[]       lineIds                = new int[] { 26 };
    private int     labelId      = 0;
    private String        label        = null;
    /**
     * Set to -1 once a tip has been dismissed; setLabelsFor sets it again for states 0 and 3.
     */
    private int     tipBit             = -1;
    private int     pendingState       = -1;

    public MenuScreen(MathUtil screen) {
        super(screen, 5);
    }

    /**
     * Applies a queued state once the screen is ready and clears it, so each queued state takes
     * effect once.
     */
    public final void update(long deltaMillis) {
        if ((screen.isReady()) && (nextState != -1)) {
            setState(nextState);
            nextState = -1;
        }
    }

    /**
     * State 6 paints the background and the settings. The footer or overlay is then drawn over any
     * state.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                paintMenu(g);
                break;
            case 6:
                g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);
                screen.drawSettings(g);
                break;
            case 7:
                paintHelp(g);
                break;
            default:
                break;
        }
        if (!screen.overlayShown) {
            paintFooter(g);
        } else {
            screen.drawSettings(g);
        }
    }

    /**
     * Paints the background only when the help covers state 0 or 3, then the message for labelId
     * and softkey labels 62 and 0.
     */
    private void paintHelp(Graphics g) {
        switch (pendingState) {
            case 0:
                g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        screen.paintTitledMessage(g, labelId);
        screen.paintSoftkeys(g, 62, 0);
        
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    /**
     * Nulls the id arrays and clears every cached resource.
     */
    public final void release() {
        bgIds = null;    
        hintIds = null;
        lineIds = null;
        arrowIds = null;   
        softKeyIds = null;        
        Resources.clear();
    }

    public final void init() {
        menuFont = screen.getFont(0);
        selectedFont = screen.getFont(2); 
        
        // Every init starts with fresh, empty history vectors.
        history = new Vector();
        historyCursors = new Vector();    
        // Cursor and state come from the progress before setState(0). If the saved state is already
        // 0, setState keeps the saved cursor. Otherwise it resets the cursor to 0.
        cursor = screen.getProgress().savedCursor;
        state = screen.getProgress().savedState;
        Resources.loadImages(bgIds, false);
        refresh();
        // When the saved state is not -1, 0 or 7, this pushes it and the saved cursor onto history
        // and then resets the cursor to 0; for example, saved state 3 with cursor 4 leaves history
        // holding 3 and 4.
        setState(0);
        screen.getProgress().setMode(-1);
        
        // The swap runs after setState(0), before anything is painted or selected, so entries 167
        // and 166 never show.
        menuLayout[0][2] = 171;  
        menuLayout[0][0] = 134;
        
    }

    /**
     * Unloads the image set not needed for the current orientation.
     */
    public final void refresh() {
        applyLayout();
    }

    public final void handleKeys(int action) {
        // A zero action returns before clearKeys.
        if (action == 0) {
            return;
        }
        if (screen.overlayShown) {
            screen.handleSettingsKey(action);
            return;
        }
        // Each direction accepts two bits, and clearKeyBits gets both ORed. For example, 0x100
        // | 0x20 = 288, 0x400 | 8 = 1032, 0x1000 | 0x10 = 4112, 16384 | 64 = 16448 and 4 | 2048 =
        // 2052.
        if (((action & 0x100) != 0) || ((action & 0x20) != 0)) {
            moveUp();
            screen.restartKeyRepeat();
            screen.clearKeyBits(288);
        }
        if (((action & 0x400) != 0) || ((action & 8) != 0)) {
            moveRight();
            screen.restartKeyRepeat();
            screen.clearKeyBits(1032);
        }
        if (((action & 0x1000) != 0) || ((action & 0x10) != 0)) {
            moveLeft();
            screen.restartKeyRepeat();
            screen.clearKeyBits(4112);
        }
        if (((action & 16384) != 0) || ((action & 64) != 0)) {
            moveDown();
            screen.restartKeyRepeat();
            screen.clearKeyBits(16448);
        }
        if (((action & 4) != 0) || ((action & 2048) != 0)) {
            openItem(cursor);
        screen.clearKeyBits(2052);
        }
        // handleSoftKeys clears the screen's key bits, but action is a local copy, so the state 6
        // and 7 handling below still sees every bit.
        handleSoftKeys(action);
        // In state 6 a true result from handleSettingsKey queues a return to the top history entry.
        // History must hold at least one entry here.
        if (state == 6) {
            // In state 6 every key, including those already handled above, also goes to
            // handleSettingsKey.
            settingsDone = screen.handleSettingsKey(action);
            if (settingsDone) {
                restoring = true;
                nextState = ((Integer) history.elementAt(history.size() - 1)).intValue();
                settingsDone = false;
            }
        } else if (state == 7) {   
            handleHelpKeys(action);
        }

        // Bit 131072 opens the options overlay only from state 0 or 3.
        if (((state == 0) || (state == 3)) && ((action & 131072) != 0)) {
            screen.setOverlayShown(true);
	     	screen.clearKeys();   
        }
        
        screen.clearKeys();
    }

    /**
     * Bit 1 opens the entry under the cursor, just as the select keys do.
     */
    private void handleSoftKeys(int action) {
    	

        if ((action & 1) != 0) {
            openItem(cursor);
        screen.clearKeyBits(1);
        }

        // Bit 2 leaves through changeScreen(2) from the main menu. Everywhere else it goes back
        // one history step.
        if ((action & 2) != 0) {
	    	if (state == 0) {
	    		screen.changeScreen(2);
	    	} else {
	        restoreSelection();	    		
	    	}
        screen.clearKeyBits(2);
        }
     
     screen.clearKeys();
    }

    /**
     * Bits 1, 4 or 2048 dismiss help and return to pendingState, and the tip is marked before
     * tipBit is cleared. Any other key scrolls the message.
     */
    private void handleHelpKeys(int action) {
         if (((action & 1) != 0) || ((action & 2052) != 0)) {
             screen.getProgress().markTipShown(tipBit);
             tipBit = -1;
             setState(pendingState);
         } else {
        	 screen.scrollMessage(action);
         }
         screen.clearKeys();
    }

    /**
     * Moves up in state 0 with wrap and steps once more over 169 or 168. After init, index 2
     * passes 169 at index 1 and lands on 0, and index 0 wraps to 63 at index 4. Unlike moveDown,
     * it does not reset the marquees.
     */
    private void moveUp() {
        if (state == 0) {
            cursor--;
            if (cursor < 0) {
                cursor = menuLayout[state].length - 1;
            }
            if ((menuLayout[state][cursor] == 169) || (menuLayout[state][cursor] == 168)) {
                cursor--;
            }
        }
    }

    /**
     * Moves down in state 0 with wrap and steps once over 169 or 168. After init, index 0 goes to
     * 1, which holds 169, so it lands on 2, and index 4 wraps to 0.
     */
    private void moveDown() {
        if (state == 0) {
        	
		     screen.resetMarquees();
		     screen.restartMarqueeDelays();    
        	
            cursor++;
            if (cursor > menuLayout[state].length - 1) {
                cursor = 0;
            }
            if ((menuLayout[state][cursor] == 169) || (menuLayout[state][cursor] == 168)) {
                cursor++;
            }
        }
    }

    /**
     * Left and right cycle the cursor among 167, 169 and 168; init puts 171 where 167 stood, so
     * the moves onto that entry look for 171. indexOfCommand gives -1 when the id is not in the
     * row.
     */
    private void moveLeft() {
        if (state == 0) {
        	
		     screen.resetMarquees();
		     screen.restartMarqueeDelays();		     
		     
            // For example, after init, left from 63 at index 4 sets the cursor to
            // indexOfCommand(171), which is 2. Ids without a case leave the cursor unchanged.
            switch (menuLayout[state][cursor]) {
                case 63:
                case 166:
                case 168:
                    cursor = indexOfCommand(171);
                    return;
                case 167:
                    cursor = indexOfCommand(169);
                    break;
                case 169:
                    cursor = indexOfCommand(168);
                    return;
            }
        }
    }

    /**
     * Mirrors moveLeft: 63, 166 and 168 go to 169, 167 goes to 168, and 169 goes to 171. Ids
     * without a case, such as 134 or 171 after init, leave the cursor unchanged.
     */
    private void moveRight() {
        if (state == 0) {
        	
		     screen.resetMarquees();
		     screen.restartMarqueeDelays();		  
        	
            switch (menuLayout[state][cursor]) {
                case 63:
                case 166:
                case 168: {
                    cursor = indexOfCommand(169);
                    break;
                }
                case 167: {
                    cursor = indexOfCommand(168);
                    return;
                }
                case 169: {
                    cursor = indexOfCommand(171);
                    return;
                }
            }
        }
    }

    /**
     * Acts only in state 0, and selectedIndex must be a valid index of row 0. 167 and 63 queue
     * states 3 and 6, 171 and 134 change screen directly, and 169, 166 and 168 save history,
     * cursor and state into the progress first.
     */
    private void openItem(int selectedIndex) {
        switch (state) {
            case 0:
                // These three branches save history, cursor and state in the progress before
                // leaving, so init can restore the same spot on return.
                if (menuLayout[state][selectedIndex] == 169) {
                    screen.getProgress().setMode(4);
                    screen.getProgress().saveHistory(history, historyCursors);
                    screen.getProgress().savedCursor = selectedIndex;
    		        screen.getProgress().savedState = state;
	    			screen.changeScreen(1);
                    return;
                } else if (menuLayout[state][selectedIndex] == 166) {
                    screen.getProgress().saveHistory(history, historyCursors);
                    screen.getProgress().savedCursor = selectedIndex;
		    		screen.getProgress().savedState = state;
	                screen.changeScreen(4);
                    return;
                } else if (menuLayout[state][selectedIndex] == 167) {
                    nextState = 3;
                    return;
                } else if (menuLayout[state][selectedIndex] == 171) {
                    // Unlike the 169 branch, this one saves nothing into the progress before
                    // changing screen.
                    screen.getProgress().setMode(0);
                    screen.changeScreen(1);
                    return;
                } else if (menuLayout[state][selectedIndex] == 134) {
                    screen.changeScreen(4);
                    return;
                } else if (menuLayout[state][selectedIndex] == 63) {
                    nextState = 6;
                    return;
                } else if (menuLayout[state][selectedIndex] == 168) {
                    screen.getProgress().saveHistory(history, historyCursors);
                    screen.getProgress().savedCursor = selectedIndex;
		    		screen.getProgress().savedState = state;
	                screen.changeScreen(3);
                    
                }
        }
    }

    /**
     * Only the main menu shows softkey labels, 86 and 87.
     */
    private void paintFooter(Graphics g) {
        switch (state) {
            case 0:
                screen.paintSoftkeys(g, 86, 87);
                break;
            default:
                break;
        }
    }

    /**
     * Paints row 0 inside panel 96. Hidden entries are skipped before rowY advances, so the
     * visible rows stay evenly packed; with a 320 pixel screen and a 16 pixel font, each row sits
     * 10 + 8 = 18 pixels below the last.
     */
    private void paintMenu(Graphics g) {
        g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);
        int offsetY = 0; 
     
     offsetY += screen.paintPanel(g, 96, screen.getLeft(), offsetY, screen.getContentWidth(),  screen.getHeight() - screen.barHeight());
     
        int rowY = offsetY + menuFont.height;
        
        for (int i = 0; i < menuLayout[state].length; i++) {
            // 169 and 168 are reached only through left/right navigation
            if ((menuLayout[state][i] == 169) || (menuLayout[state][i] == 168)) {
                	continue;
            }
            if (i == cursor) {
                g.setColor(0x1C9E00);
                g.fillRect(screen.getLeft() + MathUtil.padding(), rowY - (menuFont.height >> 1), screen.getContentWidth() - (MathUtil.padding() * 2), menuFont.height);
                screen.drawString(g, menuLayout[state][i], selectedFont, screen.getWidth() >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                screen.drawString(g, menuLayout[state][i], menuFont, screen.getWidth() >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
            }
            rowY += (screen.getHeight() >> 5) + (menuFont.height >> 1);
        }
    }

    /**
     * Pushes history unless restoring is set or help is involved, places the cursor for states 0
     * and 3, and shows the label for 7. When restoring, it then pops history; the pop comes after
     * the switch, so the restored cursor replaces the reset one.
     */
    private void setState(int newState) {
        if (newState != state) {
            if (!restoring) {
		        if ((state != 7) && (newState != 7)) {
		            pushHistory();
		        }
            }
            switch (newState) {
                case 0:
                    cursor = 0;
                    break;
                case 3:
                    // Moves the cursor to the 170 entry of row 3, which is index 4.
                    cursor = indexOf(170, 3);
                    break;   
                case 7: 
	                screen.showMessage(label);
	                break;
            }
        }
        // For example, with history holding 0 and cursor 2, a back press in state 3 leads to
        // setState(0), which resets cursor to 0; this block then takes 2 and empties the history.
        if (restoring) {
            if (history.size() > 0) {
                history.removeElementAt(history.size() - 1);
                cursor = ((Integer) historyCursors.elementAt(historyCursors.size() - 1)).intValue();
                historyCursors.removeElementAt(historyCursors.size() - 1);
            }
            restoring = false;
        }
        state = newState;
        // This may call setState(7) recursively. The outer call then finishes after state is
        // already 7, and resetMarquees and restartMarqueeDelays run twice.
        setLabelsFor(state);
        
        screen.resetMarquees();
        screen.restartMarqueeDelays();
        
    }

    /**
     * Sets the tip bit and help text for states 0 and 3, while other states keep the previous
     * tipBit. Returns true when it diverted into help.
     */
    private boolean setLabelsFor(int newState) {
        switch (newState) {
        case 0:
            tipBit = 256;
            labelId = 187;
            label = screen.getString(188) + screen.getString(190);
        break;
        case 3:
            tipBit = 8;
            labelId = 197;
            label = screen.getString(198);
            break;
        }

        // show the help message first when it has not been seen yet
        if ((newState != 7) && (tipBit >= 0) && screen.getProgress().shouldShowTip(tipBit)) {
            pendingState = newState;
            setState(7);
            return true;
        }
        
        
        return false;
    }

    /**
     * Records state and cursor only when the state differs from the top entry; -1 is never
     * recorded.
     */
    private void pushHistory() {
        if (state != -1) {
            if (history.size() == 0) {
                history.addElement(new Integer(state));
                historyCursors.addElement(new Integer(cursor));
            } else if (state != ((Integer) history.elementAt(history.size() - 1)).intValue()) {
                history.addElement(new Integer(state));
                historyCursors.addElement(new Integer(cursor));
            }
        }
    }

    /**
     * Square or portrait screens such as 240 by 320 count as narrow and drop the arrow and soft
     * key images. Wider screens drop the hint and line images.
     */
    private void applyLayout() {
        boolean narrow = screen.getHeight() >= screen.getWidth();
        if (narrow) {
            try {
                Resources.unloadImages(arrowIds);
                Resources.unloadImages(softKeyIds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Resources.unloadImages(hintIds);
            Resources.unloadImages(lineIds);
        }
    }

    private int indexOfCommand(int command) {
        return indexOf(command, state);
    }

    /**
     * Returns the first index in that row holding command, or -1.
     */
    private int indexOf(int command, int menuState) {
        for (int i = 0; i < menuLayout[menuState].length; i++) {
            if (menuLayout[menuState][i] == command) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing in states 6 and 7 or when history is empty. Otherwise it queues the top history
     * state with restoring set, so setState pops it.
     */
    private void restoreSelection() {
        if ((history.size() > 0) && (state != 6) && (state != 7)) {
            restoring = true;
            nextState = ((Integer) history.elementAt(history.size() - 1)).intValue();
        }
    }
}
