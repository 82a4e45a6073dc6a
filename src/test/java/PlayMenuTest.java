/*
 * Drives the play menu (MenuScreen) and the achievements ListScreen of one game started once for
 * the class. The class setup reaches them by answering state 2 with left soft and firing on the
 * main menu's starting row. Tests run in name order, and each starts from the screen and cursor
 * the one before left. state() and cursor() read whichever screen is current, so the same call
 * reads MenuScreen or ListScreen fields depending on the moment. Stored values are checked through
 * a fresh GameProgress, and live ones through engine.getProgress().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the play menu and the achievements list, run in order through one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {

    private static MathUtil engine;

    @BeforeClass
    public static void start() throws Exception {
        engine = GameDriver.start();
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 2, 5000);
        // The wait for state 3 allows 25 s for the splash, after which fire opens the play menu.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 25000);
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * Reads by reflection from the screen current at the call, so it works on any screen that
     * declares a state field.
     */
    private static int state() throws Exception {
        return GameDriver.intField(GameDriver.screen(), "state");
    }

    private static int cursor() throws Exception {
        return GameDriver.intField(GameDriver.screen(), "cursor");
    }

    @Test
    public void a1_helpShowsOnTheFirstVisitOnly() throws Exception {
        // The first visit opens in state 7 with strings 188 and 190 joined in block 0. Fire closes
        // it to state 0 and stores tip bit 256, so leaving and coming back opens straight in state
        // 0.
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertEquals(7, state());
        assertEquals(engine.getString(188) + engine.getString(190), GameDriver.block0());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("other keys leave the help up", 7, state());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, state());
        assertFalse(new GameProgress().shouldShowTip(256));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MainMenuScreen);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, state());
    }

    @Test
    public void a2_rowsWrapAndSkipTheEntriesLeftAndRightReach() throws Exception {
        // Up and down only visit 0, 2 and 4, wrapping at both ends, so rows 1 and 3 are reached
        // only sideways. From 4, right gives 1. From 1, left gives 3. From 3, right twice gives 1
        // and then 2. From 4, left gives 2. From 4, right then left gives 3, the row a3 starts on.
        assertEquals(0, cursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, cursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, cursor());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, cursor());
        GameDriver.press(GameDriver.UP);
        assertEquals(4, cursor());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("63 then right reaches 169", 1, cursor());
        GameDriver.press(GameDriver.LEFT);
        assertEquals("169 then left reaches 168", 3, cursor());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("169 then right reaches 171, which init put where 167 stood", 2, cursor());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("63 then left reaches 171", 2, cursor());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(3, cursor());
    }

    @Test
    public void a3_screen3IsNotPartOfTheProgramAndFreeDanceComesBackToItsRow() throws Exception {
        // Fire on row 3 leaves MenuScreen in state 0. Right from 3 reaches 1, whose fire opens
        // TrackScreen with progress mode 4. Left soft then right soft bring the menu back with the
        // cursor still on 1.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertEquals(0, state());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, cursor());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof TrackScreen);
        assertEquals(4, engine.getProgress().mode);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertEquals(1, cursor());
    }

    @Test
    public void a4_danceStartsMode0AndAchievementsOpenTheList() throws Exception {
        // Down from 1 reaches 2, which opens TrackScreen in mode 0. Up is then pressed until row
        // 0, whose fire opens ListScreen.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, cursor());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof TrackScreen);
        assertEquals(0, engine.getProgress().mode);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        while (cursor() != 0) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof ListScreen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
    }

    @Test
    public void a5_optionsOpenAndGoBackToTheirRow() throws Exception {
        // Row 4 opens state 6. Right flips music from whatever it was, and right soft returns to
        // state 0 with the cursor kept on 4.
        while (cursor() != 4) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, state());
        boolean music = engine.getProgress().musicEnabled;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(!music, engine.getProgress().musicEnabled);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, state());
        assertEquals(4, cursor());
    }

    @Test
    public void a6_optionsOverlayTakesEveryKeyUntilClosed() throws Exception {
        // While the overlay shows, down and fire go to it instead of the menu: the cursor stays on
        // 4 and music flips once more. Left soft closes it with the menu unchanged.
        boolean music = engine.getProgress().musicEnabled;
        GameDriver.press(GameDriver.POUND);
        assertTrue(engine.overlayShown);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, cursor());
        assertEquals(!music, engine.getProgress().musicEnabled);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(engine.overlayShown);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertEquals(0, state());
        assertEquals(4, cursor());
    }

    @Test
    public void a7_listMovesTheHighlightThenScrollsAndTakesTheOverlay() throws Exception {
        // Down from 4 wraps to 0, and fire opens the list in state 4. With visible 4, for example,
        // three downs move innerCursor to 3 while scrollOffset stays 0. The twelve more downs push
        // scrollOffset to its top, itemCount minus visible. Four ups then bring innerCursor to 0
        // in three presses, and the fourth lowers scrollOffset by one.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        ListScreen list = (ListScreen) GameDriver.screen();
        assertEquals(4, state());
        int visible = GameDriver.intField(list, "visibleCount");
        assertTrue(visible >= 1);
        GameDriver.press(GameDriver.DOWN, visible - 1);
        assertEquals(visible - 1, GameDriver.intField(list, "innerCursor"));
        assertEquals(0, GameDriver.intField(list, "scrollOffset"));
        GameDriver.press(GameDriver.DOWN, 12);
        assertEquals(engine.getProgress().itemCount() - visible, GameDriver.intField(list, "scrollOffset"));
        GameDriver.press(GameDriver.UP, visible);
        assertEquals(0, GameDriver.intField(list, "innerCursor"));
        assertEquals(engine.getProgress().itemCount() - visible - 1, GameDriver.intField(list, "scrollOffset"));

        // One more up scrolls again. The name string of the item at that offset is lengthened so
        // marquee 1 moves within 1.5 s, and then it is restored.
        GameDriver.press(GameDriver.UP);
        String[] strings = (String[]) GameDriver.field(engine, "strings");
        int name = engine.getProgress().getItemNameId(GameDriver.intField(list, "scrollOffset"));
        String saved = strings[name];
        strings[name] = "A name far too long for one line of the achievements list";
        Thread.sleep(1500);
        assertTrue(engine.getMarqueeOffset(1) < 0);
        strings[name] = saved;

        // With the overlay up, up leaves scrollOffset as it was. Right soft closes the overlay and
        // stays on the list, and a second right soft returns to MenuScreen.
        int offset = GameDriver.intField(list, "scrollOffset");
        GameDriver.press(GameDriver.POUND);
        assertTrue(engine.overlayShown);
        GameDriver.press(GameDriver.UP);
        assertEquals(offset, GameDriver.intField(list, "scrollOffset"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(engine.overlayShown);
        assertTrue(GameDriver.screen() instanceof ListScreen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
    }
}
