/*
 * Plays through the game screen of one started game, reached in the class setup by answering state
 * 2, waiting for the main menu, then firing and pressing left soft, down and fire. Tests run in
 * name order and share that TrackScreen, so each relies on the state, cursors and stored progress
 * the one before left, and a7 replaces the engine with a restarted one. Rounds are played with
 * real key presses timed against fields polled every few milliseconds: state, subState,
 * activeEvents, answersLocked and whether the main panel plays a move. progress is the engine's
 * own GameProgress, and a new GameProgress shows what has been stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game screen, run in order through one running game: the mode menu, a whole
 * Freestyle round with music, a Notes round on the frame clock, the pause menu and the results,
 * then a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackTest {

    private static MathUtil engine;
    /**
     * Taken from the first engine and kept after a7's restart; a7 reads the new engine's progress
     * into its own local.
     */
    private static GameProgress progress;

    @BeforeClass
    public static void start() throws Exception {
        engine = GameDriver.start();
        progress = engine.getProgress();
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 2, 5000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 25000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * Casts the current screen, so the helpers throw ClassCastException if a test calls them while
     * another screen is up.
     */
    private static TrackScreen track() throws Exception {
        return (TrackScreen) GameDriver.screen();
    }

    private static int field(String name) throws Exception {
        return GameDriver.intField(track(), name);
    }

    /**
     * Starts the round of mode menu row 0 (106) or 1 (104), passing its tip.
     */
    private static void startRound(int row, int state) throws Exception {
        // A first visit may show state 6 after fire, and left soft closes it; only then is state
        // compared with the expected 1 or 2.
        while (field("menuCursor") != row) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        if (field("state") == 6) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        assertEquals(state, field("state"));
    }

    /**
     * Presses the combos 0 (right, left) and 1 (up, down) on the beats of a Freestyle round,
     * resting while a move plays, until the results show.
     */
    private static void danceUntilResults(long millis) throws Exception {
        // Cycling right, left, up, down, each pair of presses spells combo 0 and then combo 1. A
        // key goes in only when subState is 1, slot 5 of activeEvents holds an event, answers are
        // unlocked and no move plays, and a 100 ms rest follows each press. The loop ends when
        // state leaves 1 or millis runs out.
        int[] keys = {GameDriver.RIGHT, GameDriver.LEFT, GameDriver.UP, GameDriver.DOWN};
        int step = 0;
        long end = System.currentTimeMillis() + millis;
        while (field("state") == 1 && System.currentTimeMillis() < end) {
            int[][] active = (int[][]) GameDriver.field(track(), "activeEvents");
            TrackPanel dancer = (TrackPanel) GameDriver.field(track(), "mainPanel");
            boolean locked = ((Boolean) GameDriver.field(track(), "answersLocked")).booleanValue();
            if (field("subState") == 1 && active != null && active[5] != null && !locked && !dancer.isPlaying()) {
                engine.keyPressed(keys[step++ % keys.length]);
                Thread.sleep(100);
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void a1_modeMenuShowsItsTipOnceAndALockedModeCannotBeChosen() throws Exception {
        // The first visit opens in state 6 with messageId 199 and strings 200 and 202. Left soft
        // closes it to state 4 and stores tip bit 16, and fire on row 0 stays in state 4 because
        // that mode is still locked.
        assertEquals(6, field("state"));
        assertEquals(199, field("messageId"));
        assertEquals(engine.getString(200) + engine.getString(202), GameDriver.block0());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(4, field("state"));
        assertFalse(new GameProgress().shouldShowTip(16));
        assertEquals("106 is the first row", 0, field("menuCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, field("state"));

        // Right soft returns to the play menu, whose down and fire reopen this screen straight in
        // state 4.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the tip shows once", 4, field("state"));
    }

    @Test
    public void a2_freestyleRoundDancesToTheMusicAndEndsInTheResults() throws Exception {
        // Row 1 starts state 1 in subState 0. After 2 s the player's time is above 1000000, and
        // playbackTime is within 300000 of it.
        startRound(1, 1);
        assertEquals(0, field("subState"));
        Thread.sleep(2000);
        long media = engine.audioPlayer.getTime();
        assertTrue("the music plays", media > 1000000);
        long clock = ((Long) GameDriver.field(track(), "playbackTime")).longValue();
        assertTrue("the media time drives the clock", Math.abs(clock - media) < 300000);

        // Once subState is 1 and 300 ms more have passed, at least one of the 4 by 5 lightStates
        // cells holds 2.
        GameDriver.awaitState(TrackScreen.class, "subState", 1, 5000);
        Thread.sleep(300);
        int lit = 0;
        int[][] lights = (int[][]) GameDriver.field(track(), "lightStates");
        for (int lane = 0; lane < 4; lane++) {
            for (int row = 0; row < 5; row++) {
                lit += lights[lane][row] == 2 ? 1 : 0;
            }
        }
        assertTrue("the lights show the coming beats", lit > 0);

        // Up to 70 s is allowed. The results in state 5 must add totalScore to money both live and
        // stored, and must store percent as the mode 0 best; a percent of at least 50 is what
        // opens mode 1 for a3.
        danceUntilResults(70000);
        assertEquals(5, field("state"));
        int total = field("totalScore");
        int percent = field("percent");
        assertTrue(field("displayScore") > 0);
        assertTrue("moves earn points: " + percent, percent >= 50);
        assertEquals(total, progress.money);
        assertTrue("a graded move grants achievement 7", progress.isUnlocked(7));
        GameProgress saved = new GameProgress();
        assertEquals(total, saved.money);
        assertEquals(percent, saved.getModeProgress(0, 0));
        assertTrue(saved.isUnlocked(7));
    }

    @Test
    public void a3_resultsLeadBackToTheModeMenuWhereNotesIsNowOpen() throws Exception {
        // Fire on the results returns to state 4.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, field("state"));
        assertTrue(progress.isModeUnlocked(1));
    }

    @Test
    public void a4_notesRoundCountsHitsOverTheNotesOnTheFrameClock() throws Exception {
        // Pound opens the overlay, right turns music off, and right soft closes it, so this round
        // runs without music.
        GameDriver.press(GameDriver.POUND);
        assertTrue(engine.overlayShown);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(progress.musicEnabled);

        // Row 0 starts state 2. A lane key is pressed when that lane of activeEvents holds an
        // event and answers are unlocked, at most once per pass, until 3 presses; lanes 0 to 3 map
        // to right, down, up and left, and every press must count.
        startRound(0, 2);
        GameDriver.awaitState(TrackScreen.class, "subState", 1, 8000);
        assertEquals(39, field("maxCorrect"));
        int[] laneKeys = {GameDriver.RIGHT, GameDriver.DOWN, GameDriver.UP, GameDriver.LEFT};
        int hits = 0;
        while (hits < 3) {
            int[][] active = (int[][]) GameDriver.field(track(), "activeEvents");
            boolean locked = ((Boolean) GameDriver.field(track(), "answersLocked")).booleanValue();
            for (int lane = 0; lane < 4 && !locked && active != null; lane++) {
                if (active[lane] != null) {
                    GameDriver.press(laneKeys[lane]);
                    hits++;
                    break;
                }
            }
            Thread.sleep(10);
        }
        assertEquals(3, field("correctCount"));
        // Across a 1 s sleep playbackTime must move by between 800000 and 1300000.
        long clock = ((Long) GameDriver.field(track(), "playbackTime")).longValue();
        Thread.sleep(1000);
        long moved = ((Long) GameDriver.field(track(), "playbackTime")).longValue() - clock;
        assertTrue("the clock runs on frame time: " + moved, moved > 800000 && moved < 1300000);

        // Right soft opens panelState 3, and two ups then fire end the round. The results percent
        // is 3 * 100 / 39 = 7 by integer division.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, field("panelState"));
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, field("state"));
        assertEquals(3 * 100 / 39, field("percent"));
    }

    @Test
    public void a5_passedRoundAtStage2WithTheProgressBonusOpensTheAchievements() throws Exception {
        // passed is forced, stage set to 2, and mode 1 given a best of 60, which turns the bonus
        // on. Fire on the results then opens ListScreen instead of the mode menu. stage goes back
        // to 0 before right soft, down and fire return to state 4.
        GameDriver.setField(track(), "passed", Boolean.TRUE);
        progress.stage = 2;
        progress.setMode(1);
        progress.recordPercent(60);
        assertTrue(progress.hasProgressBonus());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof ListScreen);
        progress.stage = 0;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, field("state"));
    }

    @Test
    public void a6_pauseMenuResumesOpensItsPagesAndQuits() throws Exception {
        // Pound, right and right soft turn music back on before the row 1 round. 1.5 s in, right
        // soft pauses it, and playbackTime stays fixed across 500 ms.
        GameDriver.press(GameDriver.POUND);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(progress.musicEnabled);
        startRound(1, 1);
        Thread.sleep(1500);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(((Boolean) GameDriver.field(track(), "paused")).booleanValue());
        long stopped = ((Long) GameDriver.field(track(), "playbackTime")).longValue();
        Thread.sleep(500);
        assertEquals(stopped, ((Long) GameDriver.field(track(), "playbackTime")).longValue());

        // Paired by index: option rows 1, 2 and 3 open panelState 2, 1 and 5, and right soft
        // returns each to 3. On panel 1, down moves selectedRow to 1.
        int[] pages = {1, 2, 3};
        int[] panels = {2, 1, 5};
        for (int i = 0; i < pages.length; i++) {
            while (field("optionCursor") != pages[i]) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            assertEquals(panels[i], field("panelState"));
            if (panels[i] == 1) {
                GameDriver.press(GameDriver.DOWN);
                assertEquals(1, field("selectedRow"));
            }
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertEquals(3, field("panelState"));
        }

        // Row 0 resumes. 300 ms later the player's time is at least the playbackTime read while
        // paused.
        while (field("optionCursor") != 0) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        assertFalse(((Boolean) GameDriver.field(track(), "paused")).booleanValue());
        Thread.sleep(300);
        assertTrue("the music goes on from where it stopped", engine.audioPlayer.getTime() >= stopped);

        // hideNotify pauses again, so up lands in panelState 3 and wraps optionCursor from 0 to 5.
        // Fire on 5 opens panelState 7 and right soft backs out. Fire then left soft on row 5
        // leave to the main menu.
        engine.hideNotify();
        GameDriver.press(GameDriver.UP);
        assertEquals(3, field("panelState"));
        assertEquals(5, field("optionCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, field("panelState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, field("panelState"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.screen() instanceof MainMenuScreen);
    }

    @Test
    public void a7_afterARestartMoneyBestsAndAchievementsRemain() throws Exception {
        // Read before restart so the restarted engine's own GameProgress can be compared with it.
        int money = progress.money;
        engine = GameDriver.restart();
        GameProgress restarted = engine.getProgress();
        assertEquals(money, restarted.money);
        assertTrue(restarted.isModeUnlocked(1));
        assertTrue(restarted.isUnlocked(7));
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 2, 5000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 25000);
        // With a game under way the cursor starts on row 0. Two fires go to the play menu and then
        // its row 0, the achievements ListScreen, whose model maps achievement 7 to its slot
        // through getSlot.
        assertEquals("on 62, as a game is under way", 0, GameDriver.intField(GameDriver.screen(), "cursor"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        ListScreen list = (ListScreen) GameDriver.screen();
        GameProgress model = (GameProgress) GameDriver.field(list, "model");
        assertTrue("the list shows achievement 7 unlocked", model.isUnlocked(model.getSlot(7)));
    }
}
