/*
 * Drives the main menu of one started game through GameDriver. Each test begins where the one
 * before left the screen and cursor, so the name-ascending order fixed on the class is required
 * and no test runs on its own. Keys go in through GameDriver.press. Results are read back by
 * reflection from the current screen, the engine and its includeTable, and from the text of block
 * 0. A fresh GameProgress is read to check what the game has stored, and a8 replaces the static
 * engine with the one a restart returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The jobs of the main menu, run in order through one running game: title page, menu rows,
 * options, link, money, about, a restart, continue, new game and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * a8 swaps this for the engine GameDriver.restart returns, and the later tests use that one.
     */
    private static MathUtil engine;
    /**
     * Filled by the listener for every shown message; a4 clears it just before the press whose
     * message it checks.
     */
    private static final Vector messages = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        engine = GameDriver.start();
        // Registered once for the whole class; it keeps only the text and drops level, title and
        // throwable.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    /**
     * Casts whatever screen is current, so it throws ClassCastException if called while another
     * screen is up.
     */
    private static MainMenuScreen menu() throws Exception {
        return (MainMenuScreen) GameDriver.screen();
    }

    /**
     * Presses down until the cursor equals row, then fires; the loop has no limit, so row must be
     * one the cursor can land on.
     */
    private static void select(int row) throws Exception {
        while (GameDriver.intField(menu(), "cursor") != row) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a1_titleAnswerIsSavedAndTheSplashLeadsThroughTheBootLinkToTheMenu() throws Exception {
        // Right soft answers state 2, and both the engine's progress and a reloaded one then have
        // music off, so the answer is stored at once.
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 2, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(engine.getProgress().musicEnabled);
        assertFalse(new GameProgress().musicEnabled);

        // With command set to boot before the splash ends, the states 0, 1, 11, 9 and 10 are
        // awaited in turn, each with its own timeout.
        GameDriver.setField(engine.includeTable, "command", "boot");
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 0, 2000);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 1, 6000);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 11, 6000);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 9, 6000);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 10, 8000);
        // On state 10, block 0 holds the includeTable's wapUrl.
        assertEquals(engine.includeTable.wapUrl, GameDriver.block0());
        // command is switched to menu before right soft leaves this page, and state 3 follows.
        GameDriver.setField(engine.includeTable, "command", "menu");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 2000);
    }

    @Test
    public void a2_rowsWrapSkipHiddenRowsAndWideLabelsScroll() throws Exception {
        // With no game under way the cursor starts on 1, up wraps past 0 to 6, and down wraps back
        // to 1.
        assertEquals(1, GameDriver.intField(menu(), "cursor"));
        GameDriver.press(GameDriver.UP);
        assertEquals("62 is hidden with no game under way", 6, GameDriver.intField(menu(), "cursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.intField(menu(), "cursor"));
        // Two downs go from 1 to 3. With isMenu false, up from 3 gives 2 and down from 2 skips 3
        // to land on 4.
        GameDriver.press(GameDriver.DOWN, 2);
        assertEquals("64 shows for command menu", 3, GameDriver.intField(menu(), "cursor"));
        GameDriver.setField(menu(), "isMenu", Boolean.FALSE);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, GameDriver.intField(menu(), "cursor"));
        // Set back so the later tests can reach row 3 again.
        GameDriver.setField(menu(), "isMenu", Boolean.TRUE);

        // The engine's string table is changed in place, on the premise that row 5 draws string
        // 66. One down moves the cursor from 4 to 5, and after 1.5 s marquee 0 has moved below
        // zero.
        String[] strings = (String[]) GameDriver.field(engine, "strings");
        String about = strings[66];
        strings[66] = "About this game, its makers and the many people who helped";
        GameDriver.press(GameDriver.DOWN);
        Thread.sleep(1500);
        assertTrue(engine.getMarqueeOffset(0) < 0);
        // Restored before leaving the row; four ups then go 5, 4, 3, 2, 1, where a3's select
        // starts.
        strings[66] = about;
        GameDriver.press(GameDriver.UP, 4);
    }

    @Test
    public void a3_optionsToggleSoundAndReturnToTheirRow() throws Exception {
        // Row 2 opens state 4, and right there turns music on, undoing a1's answer. Right soft
        // returns to state 3 with the cursor still on 2.
        select(2);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 4, 1000);
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(engine.getProgress().musicEnabled);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 1000);
        assertEquals(2, GameDriver.intField(menu(), "cursor"));
        // The reload shows the toggle is already stored when the menu comes back.
        assertTrue(new GameProgress().musicEnabled);
    }

    @Test
    public void a4_linkRowShowsTheWapLinkAndOpensIt() throws Exception {
        // State 7 shows the wapUrl. messages is cleared right before left soft, so after the 300
        // ms wait it holds only what was reported while opening the link.
        select(3);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 7, 1000);
        assertEquals(engine.includeTable.wapUrl, GameDriver.block0());
        messages.clear();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 1000);
        assertEquals(3, GameDriver.intField(menu(), "cursor"));
        Thread.sleep(300);
        assertTrue(messages.toString(), messages.toString().indexOf("http://localhost/games") >= 0);
    }

    @Test
    public void a5_moneyPageOpensAndGoesBack() throws Exception {
        // Row 4 opens state 6, and right soft returns with the cursor kept on row 4.
        select(4);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 6, 1000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 1000);
        assertEquals(4, GameDriver.intField(menu(), "cursor"));
    }

    @Test
    public void a6_aboutShowsTheVersionScrollsAndReopensAtTheTop() throws Exception {
        // Block 0 is string 59 with the version text after it. Each down or up moves scrollY by
        // one font-0 line height, so three downs give 3 lines and one up leaves 2.
        select(5);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 5, 1000);
        assertEquals(engine.getString(59) + "1.0.0", GameDriver.block0());
        GameDriver.press(GameDriver.DOWN, 3);
        assertEquals(3 * engine.getFont(0).height, engine.scrollY);
        GameDriver.press(GameDriver.UP);
        assertEquals(2 * engine.getFont(0).height, engine.scrollY);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 1000);
        // The cursor is still on 5, so fire reopens the page, and scrollY is back to 0.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 5, 1000);
        assertEquals(0, engine.scrollY);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 1000);
    }

    @Test
    public void a7_newGameGoesToThePlayMenuAndTheGameScreenPutsAGameUnderWay() throws Exception {
        // With no game under way, row 1 goes straight to MenuScreen with no question. Left soft,
        // down and fire there open TrackScreen, which marks a game under way. The three presses
        // that follow return to the main menu, whose gameUnderway is now true.
        select(1);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertFalse(engine.getProgress().isGameUnderway());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof TrackScreen);
        assertTrue(engine.getProgress().isGameUnderway());
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("62 shows now", ((Boolean) GameDriver.field(menu(), "gameUnderway")).booleanValue());
    }

    @Test
    public void a8_afterARestartTheSoundAnswerIsKeptAndContinueShows() throws Exception {
        // The restarted engine keeps music on from a3. Left soft on state 2 leads to state 3,
        // allowing 25 s for it.
        engine = GameDriver.restart();
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 2, 5000);
        assertTrue(engine.getProgress().musicEnabled);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 25000);
        // With a game under way row 0 is shown, and up from 0 wraps to 6 while down wraps back.
        assertEquals("the cursor starts on 62", 0, GameDriver.intField(menu(), "cursor"));
        GameDriver.press(GameDriver.UP);
        assertEquals(6, GameDriver.intField(menu(), "cursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.intField(menu(), "cursor"));
    }

    @Test
    public void a9_continueGoesToThePlayMenuWithNoCharacterChosen() throws Exception {
        // Fire on row 0 opens MenuScreen, and right soft there returns to the main menu.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MainMenuScreen);
    }

    @Test
    public void b1_newGameAsksFirstWhileAGameIsUnderWay() throws Exception {
        // With a game under way, row 1 keeps the main menu up and shows string 103. Right soft
        // closes that question and fire on row 1 asks again. Left soft accepts: MenuScreen opens
        // and the game is no longer under way.
        select(1);
        assertEquals(engine.getString(103), GameDriver.block0());
        assertTrue(menu() == GameDriver.screen());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(((Boolean) GameDriver.field(menu(), "dialogOpen")).booleanValue());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertFalse(engine.getProgress().isGameUnderway());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse("the question is closed", ((Boolean) GameDriver.field(menu(), "dialogOpen")).booleanValue());
    }

    @Test
    public void b2_exitAsksAndEndsTheMidletThroughTheExitLink() throws Exception {
        // Right soft on the rows shows string 102, and a second right soft closes it. Selecting
        // row 6 asks the same question again and sets exitPromptShown.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(engine.getString(102), GameDriver.block0());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(((Boolean) GameDriver.field(menu(), "exitPromptShown")).booleanValue());
        select(6);
        assertTrue(((Boolean) GameDriver.field(menu(), "exitPromptShown")).booleanValue());
        // With command set to exit, left soft leads to state 8 showing the wapUrl. Right soft
        // there stops the engine loop, so no later test in this class can drive the game.
        GameDriver.setField(engine.includeTable, "command", "exit");
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 8, 1000);
        assertEquals(engine.includeTable.wapUrl, GameDriver.block0());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(((Boolean) GameDriver.field(engine, "running")).booleanValue());
    }
}
