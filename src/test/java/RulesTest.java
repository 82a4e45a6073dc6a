/*
 * Checks game rules by direct calls, mostly on a second MathUtil built on the running midlet whose
 * loop is never started, so nothing changes between calls. Private TrackScreen methods are reached
 * through call and trackRule, and their inputs are set by reflection first, so the checks depend
 * on exact field and method names. Tests that touch stored progress delete the progress record
 * store first and start from defaults. probe and track are shared by all tests, and no method
 * order is fixed on this class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on an engine whose loop does not run, inside the running
 * emulator.
 */
public class RulesTest {

    private static MathUtil probe;
    private static TrackScreen track;

    @BeforeClass
    public static void start() throws Exception {
        // Only the midlet is taken from the started engine; entry 1 of the probe's own screens
        // array is the TrackScreen the rules run on.
        probe = new MathUtil(GameDriver.start().midlet);
        track = (TrackScreen) ((BaseScreen[]) GameDriver.field(probe, "screens"))[1];
    }

    /**
     * Takes no parameter when type is null and one of that type otherwise. getDeclaredMethod finds
     * only methods declared on the target's own class, and setAccessible opens private ones.
     */
    private static Object call(Object target, String name, Class type, Object argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, type == null ? new Class[0] : new Class[] {type});
        method.setAccessible(true);
        return method.invoke(target, type == null ? new Object[0] : new Object[] {argument});
    }

    /**
     * For int-to-int methods of track; the boxed Integer result is unboxed.
     */
    private static int trackRule(String name, int argument) throws Exception {
        return ((Integer) call(track, name, int.class, new Integer(argument))).intValue();
    }

    /**
     * Builds a panel on a blank 48x48 sprite with unlockedMask 23, in which bits 8 and 32 are
     * clear, an interval of 500 and the given level.
     */
    private static TrackPanel dancer(int level) {
        TrackPanel dancer = new TrackPanel(1, new javax.microedition.lcdui.game.Sprite(Image.createImage(48, 48)), 6);
        dancer.unlockedMask = 1 | 2 | 4 | 16;
        dancer.setInterval(500);
        dancer.setLevel(level);
        return dancer;
    }

    @Test
    public void stepsSpellingAKnownComboPlayAMoveGradedByLengthAndLevel() {
        TrackPanel dancer = dancer(1);
        // A step that completes no combo returns 0. Right then left returns grade 1 and plays move
        // 1, and update(1000), two steps of 500, ends it. While the move plays, step 4 returns 6
        // and the shifted code 4 << 5 returns 8.
        assertEquals(0, dancer.apply(1));
        assertEquals("right, left is combo 0", 1, dancer.apply(2));
        assertTrue(dancer.isPlaying());
        assertEquals(1, dancer.moveId);
        assertEquals("a step while the move plays", 6, dancer.apply(4));
        assertEquals("a miss while the move plays", 8, dancer.apply(4 << 5));
        dancer.update(1000);
        assertFalse("the move lasts a beat per step", dancer.isPlaying());

        // At level 3, steps 2, 1, 2 also end in 1, 2, but combo 2 is chosen and moveId becomes 3.
        // The same steps at level 1 grade only 1.
        dancer = dancer(3);
        dancer.apply(2);
        dancer.apply(1);
        assertEquals("left, right, left is combo 2, the longest that matches", 2, dancer.apply(2));
        assertEquals(3, dancer.moveId);

        dancer = dancer(1);
        dancer.apply(2);
        dancer.apply(1);
        assertEquals("the grade is capped at the level", 1, dancer.apply(2));

        // At level 4, steps 4 then 8 grade 4. At level 2, steps 8, 8, 4, 4 return 0. After a step
        // 1, the code 1 << 5 returns 5, and the next step 2 starts over and returns 0.
        dancer = dancer(4);
        dancer.apply(4);
        assertEquals("level 4 makes a super move", 4, dancer.apply(8));

        dancer = dancer(2);
        dancer.apply(8);
        dancer.apply(8);
        dancer.apply(4);
        assertEquals("combo 5 is not known", 0, dancer.apply(4));
        dancer.apply(1);
        assertEquals("a miss breaks the steps", 5, dancer.apply(1 << 5));
        assertEquals(0, dancer.apply(2));
    }

    @Test
    public void tipsStayShownAndANewGameKeepsSettingsTipsAndAchievements() throws Exception {
        // Each new GameProgress reloads what the calls before it stored, so tip 32, money 700 and
        // the game under way all survive.
        RecordStore.deleteRecordStore("progress");
        GameProgress progress = new GameProgress();
        assertTrue(progress.shouldShowTip(32));
        progress.markTipShown(32);
        progress.musicEnabled = false;
        progress.money = 700;
        progress.unlockAchievement(8);
        progress.markGameUnderway();
        progress = new GameProgress();
        assertFalse(progress.shouldShowTip(32));
        assertTrue(progress.shouldShowTip(64));
        assertTrue(progress.isGameUnderway());
        assertEquals(700, progress.money);

        // After resetProgress and clearGameUnderway a reload has money 0 and no game, while music
        // off, tip 32 and achievement 8 are still kept.
        progress.resetProgress();
        progress.clearGameUnderway();
        progress = new GameProgress();
        assertEquals(0, progress.money);
        assertFalse(progress.isGameUnderway());
        assertFalse(progress.musicEnabled);
        assertFalse(progress.shouldShowTip(32));
        assertTrue(progress.isUnlocked(8));
    }

    @Test
    public void bestsUnlockTheNextModeAndMakeTheProgress() throws Exception {
        // recordPercent is true only for a new best: 49 is true, 40 is false, and 50 is true and
        // opens mode 1. The overall figures match the mean of the two mode bests: (50 + 0) / 2 =
        // 25 with no bonus, and (50 + 100) / 2 = 75 with it.
        RecordStore.deleteRecordStore("progress");
        GameProgress progress = new GameProgress();
        assertTrue(progress.isModeUnlocked(0));
        assertFalse(progress.isModeUnlocked(1));
        progress.setMode(0);
        assertTrue(progress.recordPercent(49));
        assertFalse(progress.recordPercent(40));
        assertFalse(progress.isModeUnlocked(1));
        assertTrue(progress.recordPercent(50));
        assertTrue(progress.isModeUnlocked(1));
        assertEquals(25, progress.getOverallProgress());
        assertFalse(progress.hasProgressBonus());
        progress.setMode(1);
        progress.recordPercent(100);
        assertEquals(50, progress.getModeProgress(4, 0));
        assertEquals(75, progress.getOverallProgress());
        assertTrue(progress.hasProgressBonus());

        // grantAchievements grants from the current bests and money and also stores its result, as
        // the reload still has achievement 3.
        progress.money = 1000;
        progress.grantAchievements();
        assertTrue(progress.isUnlocked(0));
        assertTrue(progress.isUnlocked(1));
        assertTrue("a perfect round", progress.isUnlocked(2));
        assertTrue("1000 coins", progress.isUnlocked(3));
        assertFalse(progress.isUnlocked(5));
        assertFalse(progress.isUnlocked(6));
        assertTrue(new GameProgress().isUnlocked(3));
    }

    @Test
    public void combosAreKnownForSaleOrLockedByStageAndMoney() throws Exception {
        RecordStore.deleteRecordStore("progress");
        GameProgress progress = new GameProgress();
        // Combo 2 moves from 2 to 1 once money is exactly its price. Combo 4 is 0 at stage 0 and 2
        // once stage is 1.
        assertEquals(3, progress.getComboState(0));
        assertEquals(2, progress.getComboState(2));
        progress.money = progress.getComboPrice(2);
        assertEquals(1, progress.getComboState(2));
        assertEquals(0, progress.getComboState(4));
        progress.stage = 1;
        assertEquals(2, progress.getComboState(4));
        assertEquals(2, GameProgress.currentComboIndex());
    }

    @Test
    public void keysMapToTheirBitsAndAreClearedByMask() throws Exception {
        // codes and bits are paired by index, and each keyPressed after clearKeys leaves exactly
        // its one bit in keys.
        int[] codes = {-6, -7, -5, -4, -3, -1, -2, '2', '6', '5', '4', '8', '#'};
        int[] bits = {1, 2, 4, 8, 16, 32, 64, 256, 1024, 2048, 4096, 16384, 131072};
        for (int i = 0; i < codes.length; i++) {
            probe.clearKeys();
            probe.keyPressed(codes[i]);
            assertEquals("key " + codes[i], bits[i], GameDriver.intField(probe, "keys"));
        }
        // Code -1 adds 32 to the 131072 left by '#'. Clearing 288, which is 256 | 32, removes 32,
        // and the clear 256 bit causes no change.
        probe.keyPressed(-1);
        probe.clearKeyBits(288);
        assertEquals(131072, GameDriver.intField(probe, "keys"));
        probe.clearKeys();
        // After clearKeys a repeat sets nothing until about 350 ms have passed. restartKeyRepeat
        // starts that wait over, so an immediate repeat sets nothing again.
        probe.keyRepeated(-2);
        assertEquals("a repeat waits for the delay", 0, GameDriver.intField(probe, "keys"));
        Thread.sleep(350);
        probe.keyRepeated(-2);
        assertEquals(64, GameDriver.intField(probe, "keys"));
        probe.clearKeys();
        probe.restartKeyRepeat();
        probe.keyRepeated(-2);
        assertEquals(0, GameDriver.intField(probe, "keys"));
    }

    @Test
    public void textWrapsToItsWidthAndScrollsWithinItsBounds() throws Exception {
        // Each line is as wide as three "aaa" words, so the eight words wrap as 3, 3 and 2 into 3
        // lines of block 1.
        BitmapFont font = probe.getFont(0);
        probe.createTextBlocks(2);
        probe.showText("aaa aaa aaa aaa aaa aaa aaa aaa", 1, font, font.stringWidth("aaa aaa aaa"));
        assertEquals(3, probe.lineCountOf(1));
        probe.showText("word", 0, font, 100);
        // Block 0 has 1 line and block 1 has 3, with a blank line after each, so the content is 6
        // line heights and scrollMax comes out at 4 of them.
        probe.setScrollArea(0, font.height * 3);
        assertEquals("two lines show, one blank line follows each block", 6 * font.height - 2 * font.height, probe.scrollMax);
        // scroll(true) at 0 stays at 0. Six scrollBy(false, 12) calls end 12 past scrollMax, and
        // one scroll(false) brings the position back to scrollMax.
        probe.scroll(true);
        assertEquals(0, probe.scrollPosition);
        for (int i = 0; i < 6; i++) {
            probe.scrollBy(false, 12);
        }
        assertEquals(probe.scrollMax + 12, probe.scrollPosition);
        probe.scroll(false);
        assertEquals(probe.scrollMax, probe.scrollPosition);

        // At width 1 each of the six letters takes its own line. With messageRows 4, the bit-64
        // calls stop firstLine at 6 - 4 = 2, and one bit-32 call moves it back to 1.
        probe.showText("a b c d e f", 0, font, 1);
        GameDriver.setField(probe, "messageRows", new Integer(4));
        probe.scrollMessage(64);
        probe.scrollMessage(64);
        probe.scrollMessage(64);
        assertEquals("the last lines show at most", 2, probe.firstLine);
        probe.scrollMessage(32);
        assertEquals(1, probe.firstLine);
    }

    @Test
    public void aWideLabelWaitsThenMovesAndStartsOverWhenItsCopyReachesTheStart() throws Exception {
        // restartMarqueeDelay starts the wait, so the first advance leaves offset 0. Zeroing
        // marqueeStart[1] ends the wait: the next two advances move the label by 4, and the
        // trailing copy sits at x 298.
        probe.restartMarqueeDelay(1);
        probe.resetMarquee(1);
        probe.advanceMarquee(1, 300);
        assertEquals(0, probe.getMarqueeOffset(1));
        ((long[]) GameDriver.field(probe, "marqueeStart"))[1] = 0;
        probe.advanceMarquee(1, 300);
        probe.advanceMarquee(1, 298);
        assertEquals(-4, probe.getMarqueeOffset(1));
        assertEquals(298, probe.getMarqueeTrailX(1));
        // Advancing with the left edge plus padding brings the copy to the start, which resets the
        // offset to 0 and starts the wait anew.
        probe.advanceMarquee(1, probe.getLeft() + MathUtil.padding());
        assertEquals(0, probe.getMarqueeOffset(1));
        probe.advanceMarquee(1, 300);
        assertEquals("it waits again", 0, probe.getMarqueeOffset(1));
    }

    @Test
    public void imageGroupsAreRecolouredThroughTheirMask() throws Exception {
        // Image 19 is loaded through mask 57, and its first pixel's channels 16, 24 and 48 are
        // each scaled by 96 / 255 with integer division, giving 6, 9 and 18.
        Resources.unloadImages(new int[] {19});
        Resources.loadImageGroup(new int[] {19}, new int[] {57}, false);
        int[] pixel = new int[1];
        Resources.getImage(19).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF000000 | (16 * 96 / 255) << 16 | (24 * 96 / 255) << 8 | 48 * 96 / 255, pixel[0]);
        // Unloading makes getImage return the plain image again, whose first pixel has the
        // unscaled channels 16, 24 and 48; loadImages(null, false) then reloads the usual set for
        // the other tests.
        Resources.unloadImages(new int[] {19});
        Resources.getImage(19).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF101830, pixel[0]);
        Resources.loadImages(null, false);
    }

    @Test
    public void musicReportsItsEndAndPlaysAgainAfterIt() throws Exception {
        PlaybackEngine player = new PlaybackEngine();
        // After play(9132) and restart, the tune has ended within 1.2 s. A second restart clears
        // the finished flag, and 300 ms later getTime is above 100000.
        player.play(9132);
        player.restart();
        Thread.sleep(1200);
        assertTrue(player.isFinished());
        player.restart();
        assertFalse(player.isFinished());
        Thread.sleep(300);
        assertTrue(player.getTime() > 100000);
        player.reset();
    }

    @Test
    public void comboMeterLevelsMultipliersAndPoints() throws Exception {
        // Paired by index: 0 to 5 give 0, 6 to 13 give 1, 14 gives 2, 16 gives 3, 22 gives 4, 26
        // gives 5, 34 and 43 give 6, and 44 and 60 give 7.
        int[] values = {0, 5, 6, 13, 14, 16, 22, 26, 34, 43, 44, 60};
        int[] levels = {0, 0, 1, 1, 2, 3, 4, 5, 6, 6, 7, 7};
        for (int i = 0; i < values.length; i++) {
            assertEquals("meter " + values[i], levels[i], trackRule("getLevelFor", values[i]));
        }
        GameDriver.setField(track, "comboLevel", new Integer(7));
        assertEquals(5, ((Integer) call(track, "computeMultiplier", null, null)).intValue());
        GameDriver.setField(track, "comboLevel", new Integer(3));
        GameDriver.setField(track, "streakFlag", Boolean.FALSE);
        assertEquals("20 / 10 without a streak", 2, trackRule("computePoints", 2));
        GameDriver.setField(track, "streakFlag", Boolean.TRUE);
        assertEquals("20 / (2 - 2 + 1) with one", 20, trackRule("computePoints", 2));
        // In state 1 the percent is earnedPoints over maxPoints, here 63 of 100.
        GameDriver.setField(track, "state", new Integer(1));
        GameDriver.setField(track, "maxPoints", new Integer(100));
        GameDriver.setField(track, "earnedPoints", new Integer(63));
        assertEquals("63 points of 100", 63, ((Integer) call(track, "computePercent", null, null)).intValue());

        // getComboDelta depends on state: in state 1, 4 gives -20 and 7 gives -1; in state 2, 6
        // gives -10 and 3 gives 1. In state 2 the percent is correctCount over maxCorrect, so 30
        // of 40 gives 75.
        GameDriver.setField(track, "state", new Integer(1));
        assertEquals(-20, trackRule("getComboDelta", 4));
        assertEquals(-1, trackRule("getComboDelta", 7));
        GameDriver.setField(track, "state", new Integer(2));
        assertEquals(-10, trackRule("getComboDelta", 6));
        assertEquals(1, trackRule("getComboDelta", 3));
        GameDriver.setField(track, "correctCount", new Integer(30));
        GameDriver.setField(track, "maxCorrect", new Integer(40));
        assertEquals(75, ((Integer) call(track, "computePercent", null, null)).intValue());
        GameDriver.setField(track, "hasBonusA", Boolean.TRUE);
        GameDriver.setField(track, "correctCount", new Integer(40));
        assertEquals("the bonus is capped at 100", 100, ((Integer) call(track, "computePercent", null, null)).intValue());
        // Reset because track is shared by all the tests in the class.
        GameDriver.setField(track, "hasBonusA", Boolean.FALSE);
    }

    @Test
    public void shippedTrackHasThreeSectionsAndItsNotes() throws Exception {
        // Loads track 133 from the shipped data: 6 tracks, 39 counted notes, the two timings, and
        // tracks[4] in three sections, the third of which begins with the value 60000000.
        call(track, "loadTrack", int.class, new Integer(133));
        assertEquals(6, GameDriver.intField(track, "trackCount"));
        assertEquals(39, GameDriver.intField(track, "maxCorrect"));
        assertEquals("marks last the first section event", 100, GameDriver.intField(track, "baseDelay"));
        assertEquals("a beat and its hit window", 850, GameDriver.intField(track, "beatInterval"));
        int[][][] tracks = (int[][][]) GameDriver.field(track, "tracks");
        assertEquals(3, tracks[4].length);
        assertEquals(60000000, tracks[4][2][0]);
    }

    @Test
    public void optionsShowTheirQuestionWhereverTheyAreDrawnFirst() throws Exception {
        MathUtil engine = new MathUtil(probe.midlet);
        engine.drawSettings(Image.createImage(176, 220).getGraphics());
        String[] lines = (String[]) GameDriver.field(engine, "settingsLines");
        assertEquals(probe.getString(100), lines[0]);
    }

    @Test
    public void aStaticLinkIsAnsweredWithoutOpeningAnything() throws Exception {
        // type is set by reflection; key 8 returns false, while keys 4 and 2 return true.
        IncludeTable table = new IncludeTable(probe);
        GameDriver.setField(table, "type", "static");
        assertFalse(table.handleKey(8));
        assertTrue(table.handleKey(4));
        assertTrue(table.handleKey(2));
    }
}
