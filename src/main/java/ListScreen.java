/*
 * Runs a screen with three states: 3 paints a two-entry menu, 4 paints a scrolling list of
 * GameProgress items with an icon and two labels per row, and 2 paints a help message over the
 * background. init must run first, because it sets the model, fonts, history vectors and images
 * and then enters state 4. handleKeys turns key bits into moves of cursor, innerCursor and
 * scrollOffset, or into activate. Every state change goes through setState, which records history
 * and may divert into help through setLabelsFor. update applies a queued nextState only once the
 * screen reports ready.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen extends BaseScreen {

    /**
     * loadIcons fills ten entries: 0 to 4 come from the first load of the icon ids and 5 to 9 are
     * fetched again after the grouped reload. paintRow picks iconIndex or iconIndex + 5.
     */
    private Image[]     images;
    private Image[]     buttonImages;

    /**
     * Model index of the first visible list row. scrollDown never raises it past itemCount() -
     * visibleCount, and scrollUp never lowers it below 0.
     */
    private int         scrollOffset       = 0;
    private BitmapFont    itemFont          = null;
    private BitmapFont    selectedItemFont  = null;
    private BitmapFont    dimmedFont        = null;    
    /**
     * String ids of the two state 3 entries. activate compares the selected entry with 109 and 85
     * by value, so reordering this array changes what each cursor index does.
     */
    private final int[] itemIds           = { 109, 85 };
    private int[]       backgroundIds      = new int[] { 19 };
    private int[]       arrowIds          = new int[] { 24, 25 };
    private int[]       iconIds           = new int[] { 52, 53, 54, 55, 56 };
    private final int[] frameIds          = new int[] { 57, 57, 57, 57, 57 };
    /**
     * Recomputed on every paintList, so scrollDown works with the value from the latest paint.
     * Before the first list paint it is 1.
     */
    private int         visibleCount      = 1;
    /**
     * Stays -1 until init calls setState(4). pushHistory ignores -1, so that first transition
     * records nothing.
     */
    private int         state             = -1;
    /**
     * Index into itemIds, starting at the 85 entry. It changes only in state 3, but activate also
     * reads it in state 4.
     */
    private int         cursor            = 1;
    private int         nextState         = -1;
    private int         labelId           = 0;
    private String      label             = null;
    /**
     * Tip flag passed to shouldShowTip and markTipShown; -1 means no tip is pending.
     */
    private int         tipBit            = -1;
    /**
     * The state that setLabelsFor diverted away from. handleHelpKeys returns to it when the help
     * is dismissed.
     */
    private int         pendingState      = -1;
    private boolean     skipHistory;
    private GameProgress      model             = null;
    /**
     * Highlighted row within the visible window, from 0 to visibleCount - 1, so the selected model
     * item is scrollOffset + innerCursor.
     */
    private int         innerCursor       = 0;
    /**
     * Parallel to cursorStack: pushHistory appends to both together, so equal indexes describe one
     * saved state and its cursor.
     */
    private Vector      stateStack;
    private Vector      cursorStack;

    public ListScreen(MathUtil engine) {
        super(engine, 4);
    }

    /**
     * Waits for the screen to be ready, then applies nextState and clears it so the change takes
     * effect once.
     */
    public final void update(long deltaMillis) {
        if (!screen.isReady()) {
            return;
        } else if (nextState != -1) {
            setState(nextState);
            nextState = -1;
        }
    }

    /**
     * The body is chosen by state, and the footer or the settings overlay is drawn last, on top.
     * States without a case draw only that last layer.
     */
    public final void paint(Graphics g) {
        switch (state) {
        case 3:
            paintItems(g);
            break;
        case 2: 
            paintHelp(g);		        
            break;            
        case 4:
            paintList(g);
            break;
        }
        if (!screen.overlayShown) {
            paintFooter(g);
        } else {
        		screen.drawSettings(g);
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void release() {
        images = null;
        Resources.clear();
    }

    /**
     * Paints the state 3 menu inside panel 101. Each entry is centred on rowY, and the highlight
     * bar is one font height tall and centred on the same line.
     */
    private void paintItems(Graphics g) {
        g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);
        int offsetY = 0; 
     
     offsetY += screen.paintPanel(g, 101, screen.getLeft(), offsetY, screen.getContentWidth(),  screen.getHeight() - screen.barHeight());
     
        
        int rowY = offsetY + itemFont.height;
        for (int i = 0; i < itemIds.length; i++) {
            if (i == cursor) {
                g.setColor(0x1C9E00);
                g.fillRect(screen.getLeft() + MathUtil.padding(), rowY - (itemFont.height >> 1), screen.getContentWidth() - (MathUtil.padding() * 2), itemFont.height);
                screen.drawString(g, itemIds[i], selectedItemFont, screen.getWidth() >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                screen.drawString(g, itemIds[i], itemFont, screen.getWidth() >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
            }
            // The row step is a 32nd of the screen height plus half a font height; for example,
            // 320 >> 5 = 10 plus 16 >> 1 = 8 gives 18 pixels.
            rowY += (screen.getHeight() >> 5) + (itemFont.height >> 1);
        }
    }

    /**
     * Paints one list row with the icon one font height below rowTop, the name label at rowTop and
     * the detail label at the row's bottom edge. index is the model index, and row is the window
     * position that decides whether a too-wide label scrolls.
     */
    private void paintRow(Graphics g, int labelId, int detailLabelId, int index, int rowTop, int row, int rowHeight) {
        int contentOffset = 0;
        int centerX = screen.getWidth() >> 1;
        int maxWidth = screen.getContentWidth() - (MathUtil.padding() * 2);
        // iconIndex must lie in 0..4, because the dimmed variant is read at iconIndex + 5 in a
        // ten-entry array.
        int iconIndex = GameProgress.iconIndex(labelId);
        // The icon uses isUnlocked(getSlot(index)), while both label fonts use isUnlocked(index).
        boolean enabled = model.isUnlocked(model.getSlot(index));
        int innerY = rowTop + contentOffset;
        // images 5..9 hold the dimmed variants of the icons
        if (enabled) {
            g.drawImage(images[iconIndex], centerX, innerY + selectedItemFont.height, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(images[iconIndex + 5], centerX, innerY + dimmedFont.height, Graphics.TOP | Graphics.HCENTER); 
        }
        int labelWidth;
        // The width is always measured with itemFont, even when the label is drawn with
        // dimmedFont.
        labelWidth = screen.measureText(labelId, itemFont);
        
        BitmapFont labelFont = model.isUnlocked(index) ? itemFont : dimmedFont;
        if (labelWidth > maxWidth) {
            // Only the highlighted row scrolls a too-wide label. Other rows draw it left-aligned
            // from the padding, and the clip set in paintList cuts off the overflow.
            if (innerCursor == row) {
                // The name uses marquee 1 and the detail uses marquee 0. The key handlers reset
                // both when the highlight moves.
                screen.drawScrollingText(g, labelId, innerY, labelFont, 1);
            } else {
                screen.drawString(g, labelId, labelFont, screen.getLeft() + MathUtil.padding(), innerY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            screen.drawString(g, labelId, labelFont, screen.getWidth() >> 1, innerY, Graphics.TOP | Graphics.HCENTER);
        }

        labelWidth = screen.measureText(detailLabelId, itemFont);
        labelFont = model.isUnlocked(index) ? itemFont : dimmedFont;
        // The bottom label sits one font height above the row's lower edge; for example, rowTop
        // 100, rowHeight 73 and font 16 give 157.
        innerY = ((rowTop + rowHeight) - contentOffset) - itemFont.height;
        if (labelWidth > maxWidth) {
            if (innerCursor == row) {
                screen.drawScrollingText(g, detailLabelId, innerY, labelFont, 0);
            } else {
                screen.drawString(g, detailLabelId, labelFont, screen.getLeft() + MathUtil.padding(), innerY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            screen.drawString(g, detailLabelId, labelFont, screen.getWidth() >> 1, innerY, Graphics.TOP | Graphics.HCENTER);
        }
    }

/**
 * Paints the help state: the background, the titled message for labelId, and softkey labels 62 and
 * 0.
 */
private void paintHelp(Graphics g) {

         g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);

        screen.paintTitledMessage(g, labelId);
        screen.paintSoftkeys(g, 62, 0);
}
    
    /**
     * Only states 3 and 4 get softkeys here; the help state paints its own in paintHelp.
     */
    private void paintFooter(Graphics g) {
        switch (state) {
            case 3: {
                screen.paintSoftkeys(g, 86, 87);
                break;
            }
            case 4: {
                screen.paintSoftkeys(g, 0, 87);
                break;
            }
        }
    }

    /**
     * Paints the state 4 list inside panel 134 and sets visibleCount from the space between the
     * arrows. The highlight and rows are drawn under a clip that GraphicsState restores at the
     * end.
     */
    private void paintList(Graphics g) {
        g.drawImage(Resources.getImage(19), 0, 0, Graphics.TOP | Graphics.LEFT);
        GraphicsState.save(g);
        Image arrowUp = Resources.getImage(24);
        Image arrowDown = Resources.getImage(25);
        
        int startY = screen.barHeight()>>1;
  	    // This reads as the screen height minus twice the bar height plus a quarter of it; for
  	    // example, with a 20 pixel bar, 320 - 40 + 5 = 285, and startY is 10.
  	    int height = screen.getHeight() - 2*screen.barHeight()+(screen.barHeight()>>2);
  	    int width = screen.getContentWidth() -(MathUtil.padding() << 1);

  	    
		  int top = screen.paintPanel(g, 134, screen.getLeft(), startY, screen.getContentWidth(), height);
  	      	    
  	    
        
        // One row holds the icon and two text lines plus a pixel; for example, 40 + 16 * 2 + 1 =
        // 73.
        int rowHeight = (images[0].getHeight() + itemFont.height * 2) + 1;
        int listTop = top + arrowUp.getHeight();
        int downArrowY = startY + height - arrowDown.getHeight() - (arrowDown.getHeight() >> 1) - MathUtil.padding();
        int contentHeight = downArrowY - listTop - arrowUp.getHeight();
        // Integer division drops a partial row; for example, 200 / 73 = 2. A result of 0 paints no
        // rows.
        visibleCount = contentHeight / rowHeight;
        
        g.setClip(screen.getLeft() + MathUtil.padding(), startY, width, height);

        if (scrollOffset > 0) {
            g.drawImage(arrowUp, screen.getWidth() >> 1, listTop, Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollOffset < (model.itemCount() - visibleCount)) {
            g.drawImage(arrowDown, screen.getWidth() >> 1, downArrowY, Graphics.TOP | Graphics.HCENTER);
        }
        // Rows start below two arrow heights and are centred in the leftover space; for example,
        // (200 - 2 * 73) >> 1 = 27 pixels.
        int rowY = top + (arrowUp.getHeight() << 1) + ((contentHeight - (visibleCount * rowHeight)) >> 1);
        g.setColor(0x1C9E00);
        // The highlight is filled before the rows so their icons and text draw over it.
        g.fillRect(screen.getLeft() + MathUtil.padding(), rowY + (rowHeight * innerCursor), screen.getContentWidth() - (MathUtil.padding() * 2), rowHeight);
        // Paints visibleCount rows without checking itemCount, so the model has to hold at least
        // scrollOffset + visibleCount items.
        for (int i = 0; i < visibleCount; i++) {
            paintRow(g, model.getItemNameId(scrollOffset + i), model.getItemTextId(scrollOffset + i), scrollOffset + i, rowY + (rowHeight * i), i, rowHeight);
        }
        GraphicsState.restore(g);
    }

    /**
     * The order matters: the model, fonts and history vectors must exist before setState(4) reads
     * them, and refresh clears scrolling before the list is entered.
     */
    public final void init() {
        screen.getProgress().setMode(-1);
        model = screen.getProgress();
        itemFont = screen.getFont(0);
        selectedItemFont = screen.getFont(2);
        dimmedFont = screen.getFont(1);
        stateStack = new Vector();
        cursorStack = new Vector();
        model.grantAchievements();
        Resources.loadImages(backgroundIds, false);
        Resources.loadImages(arrowIds, false);
        loadButtons();
        loadIcons();   	
        refresh();
        setState(4);
    }

    /**
     * Only clears the scroll window and the row highlight; cursor keeps its value.
     */
    public final void refresh() {
        resetScroll();
    }

    /**
     * Each action accepts two bits and clears their OR, for example 1024 | 8 = 1032. The bits are
     * tested in a fixed order, so one call can both move and select. The final clearKeys drops any
     * leftover bit.
     */
    public final void handleKeys(int keyArg) {
        if (screen.overlayShown) {
            screen.handleSettingsKey(keyArg);
            return;
        }
        // These bits act only in state 3, through nextOption and prevOption. In state 4 they only
        // restart key repeat.
        if (((keyArg & 1024) != 0) || ((keyArg & 8) != 0)) {
            nextOption();
            screen.restartKeyRepeat();
            screen.clearKeyBits(1032);
        }
        if (((keyArg & 4096) != 0) || ((keyArg & 16) != 0)) {
            prevOption();
            screen.restartKeyRepeat();
            screen.clearKeyBits(4112);
        }
        // These move the highlight in both states: the list window in state 4 and the menu cursor
        // in state 3.
        if (((keyArg & 16384) != 0) || ((keyArg & 64) != 0)) {
            scrollDown();
            screen.restartKeyRepeat();
            screen.clearKeyBits(16448);
        }
        if (((keyArg & 256) != 0) || ((keyArg & 32) != 0)) {
            scrollUp();
            screen.restartKeyRepeat();
            screen.clearKeyBits(288);
        }
        if (((keyArg & 4) != 0) || ((keyArg & 2048) != 0)) {        
	      // Select also runs restartMarqueeDelay and resetMarquee for both 0 and 1 before activate.
	      screen.restartMarqueeDelay(0);
	      screen.resetMarquee(0);
	      screen.restartMarqueeDelay(1);
	      screen.resetMarquee(1);            
            activate(cursor);
            screen.clearKeyBits(2052);
        }

        // Soft keys are handled after the direction keys, so bit 1 activates the entry the cursor
        // has just moved to.
        handleSoftKeys(keyArg);
        
        // In help every key goes to handleHelpKeys, which dismisses the help or forwards the key.
        if (state == 2) {        
	        handleHelpKeys(keyArg);
        }
        
        // The options overlay opens from any state except help. While it shows, the first branch
        // above sends every key to it.
        if ((state != 2) && ((keyArg & 131072) != 0)) {
            screen.setOverlayShown(true);
            screen.clearKeys();
        }

        screen.clearKeys();
    }

    private void handleSoftKeys(int keyArg) {
        // Bit 1 selects like the select keys do, but without resetting the marquees.
        if ((keyArg & 1) != 0) {
            activate(cursor);
        screen.clearKeyBits(1);
        }     
        if ((keyArg & 2) != 0) {        	
	        // Bit 2 always calls changeScreen(5), whatever the state.
	        screen.changeScreen(5);
         screen.clearKeys();
        }
    }

    private void loadButtons() {
        buttonImages = new Image[5];
        buttonImages[1] = Resources.getImage(16);
        buttonImages[2] = Resources.getImage(15);
        buttonImages[3] = Resources.getImage(24);
        buttonImages[4] = Resources.getImage(25);
    }

    private void resetScroll() {
        try {
            scrollOffset = 0;
            innerCursor = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * markTipShown must receive tipBit before it is cleared to -1, so these two lines have to keep
     * their order.
     */
    private void handleHelpKeys(int action) {    
        
        // Bit 1, 4 or 2048 dismiss the help and return to the state it covered. Other keys go to
        // scrollMessage.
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
     * Steps forward in state 3 and wraps; for example, 1 becomes 2, which equals itemIds.length,
     * so it wraps to 0.
     */
    private void nextOption() {
        if ((state == 3) && (cursor < itemIds.length)) {    
	 	     screen.resetMarquees();
	    	 screen.restartMarqueeDelays();
        	
            cursor++;
            if (cursor == itemIds.length) {
                cursor = 0;
            }
        }
    }

    /**
     * Steps back in state 3 and wraps; for example, 0 becomes -1, which wraps to the last index,
     * 1.
     */
    private void prevOption() {
        if ((state == 3) && (cursor >= 0)) {    
    	     screen.resetMarquees();
    	     screen.restartMarqueeDelays();
	    	 
            cursor--;
            if (cursor == -1) {
                cursor = itemIds.length - 1;
            }
        }
    }
    
    /**
     * In state 4 the highlight first moves down inside the window, and the window scrolls only
     * from the last visible row. With itemCount 5 and visibleCount 2, innerCursor goes from 0 to
     * 1, then scrollOffset goes from 0 to 3 and stops.
     */
    private void scrollDown() {
        if (state == 4) {
	        if (innerCursor < (visibleCount - 1)) {
	            innerCursor++;
	        } else {
	            if ((innerCursor < visibleCount) && (scrollOffset < (model.itemCount() - visibleCount))) {
	                scrollOffset++;
	            }
	        }
        } else if (state == 3) {
            cursor++;
            if (cursor == itemIds.length) {
                cursor = 0;
            }
        }

	    // Both marquees restart whatever the state, so a scrolling label starts again from its
	    // beginning.
	    screen.restartMarqueeDelay(0);
	    screen.resetMarquee(0);
	    screen.restartMarqueeDelay(1);
	    screen.resetMarquee(1);        
    }

    /**
     * Mirrors scrollDown: the highlight climbs to row 0 first, then the window scrolls back until
     * scrollOffset is 0.
     */
    private void scrollUp() {
        if (state == 4) { 
	        if (innerCursor > 0) {
	            innerCursor--;
	        } else if (scrollOffset > 0) {
	            scrollOffset--;
	        }
        } else if (state == 3) {
            cursor--;
            if (cursor == -1) {
                cursor = itemIds.length - 1;
            }
        }

	    screen.restartMarqueeDelay(0);
	    screen.resetMarquee(0);
	    screen.restartMarqueeDelay(1);
	    screen.resetMarquee(1);        
    }

    /**
     * Ignored in help. Entry 109 sets skipHistory and changes to screen 5, and entry 85 enters the
     * list state.
     */
    private void activate(int index) {
        if (state != 2){
	        if (itemIds[index] == 109) {
	            skipHistory = true;
	            screen.changeScreen(5);
	        }   
	        if (itemIds[index] == 85) {
	            setState(4);
	        } 
    	}
    }

    /**
     * Records the current state and cursor only when the state differs from the top entry, so
     * repeated visits are not stacked. -1 is never recorded.
     */
    private void pushHistory() {
        if (state != -1) {
            if (stateStack.size() == 0) {
                stateStack.addElement(new Integer(state));
                cursorStack.addElement(new Integer(cursor));
            } else if (state != ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue()) {
                stateStack.addElement(new Integer(state));
                cursorStack.addElement(new Integer(cursor));
            }
        }
    }
	  
	  /**
	   * Sets the help text for a state and diverts to help when its tip is due. The label is set
	   * before setState(2) so showMessage receives it; for example, entering 3 with tip 2 due
	   * stores pendingState 3 and enters 2.
	   */
	  private boolean  setLabelsFor(int newState){
		 
	        switch (newState) {
	        case 3:
	            // Only state 3 has help. For state 4 tipBit keeps its earlier value.
	            tipBit = 2;
	            labelId = 193;
	            label = screen.getString(194);
	            break;
	        }
		 
	        // show the help message first when it has not been seen yet
	        if ((newState != 2) && (tipBit >= 0) && screen.getProgress().shouldShowTip(tipBit)) {
	            pendingState = newState;
	            setState(2);
	            return true;
	        }
	        return false;
	    }

    /**
     * Fetches the five icons, then unloads them and reloads them as a group with frameIds,
     * fetching the same ids again for entries 5 to 9.
     */
    private void loadIcons() {
        images = new Image[10];
        
    	Resources.loadImages(iconIds, false);
        images[0] = Resources.getImage(52);
        images[1] = Resources.getImage(53);
        images[2] = Resources.getImage(54);
        images[3] = Resources.getImage(55);
        images[4] = Resources.getImage(56);
     

        // Entries 0 to 4 keep the references fetched before this unload.
        Resources.unloadImages(iconIds);
        Resources.loadImageGroup(iconIds, frameIds, false);
     

     	images[5] = Resources.getImage(52);
        images[6] = Resources.getImage(53);
        images[7] = Resources.getImage(54);
        images[8] = Resources.getImage(55);
        images[9] = Resources.getImage(56);
        
    }

    /**
     * History is pushed unless skipHistory is set or help is involved. Entering help shows the
     * label, and entering 3 or 4 resets scrollOffset but not innerCursor. A call with the current
     * state still reruns setLabelsFor and the marquee reset.
     */
    private void setState(int newState) {
        try {
            if (newState != state) {
                // skipHistory keeps one transition out of history and is cleared right after it.
                if (!skipHistory && (state != 2) && (newState != 2)) {
                    pushHistory();
                }
                switch (newState) {    
	                case 2: 
	                screen.showMessage(label);
					break;
	                case 3:
                    case 4:
                        scrollOffset = 0;
                        break;
                }
            }
            if (skipHistory) {
                if (state == 4) {
                    state = 3;
                }
                skipHistory = false;
            }
            state = newState;

            // Runs after state is assigned, so a recursive setState(2) sees the new state as the
            // one it leaves and pushes no history.
            setLabelsFor(state);
            
    	    screen.resetMarquees();
    	    screen.restartMarqueeDelays();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
}
