import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start job: GameMidlet in MicroEmulator shows the title page, and answering it leads through
 * the splash to the main menu.
 */
public class StartTest {

    @Test
    public void titlePageLeadsThroughTheSplashToTheMainMenu() throws Exception {
        MathUtil engine = GameDriver.start();
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 2, 5000);
        assertEquals(engine.getString(100), GameDriver.block0());

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 0, 2000);
        GameDriver.awaitState(MainMenuScreen.class, "mainState", 3, 25000);
    }
}
