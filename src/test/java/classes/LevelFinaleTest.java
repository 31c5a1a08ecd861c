package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFinaleTest {
    @Test
    public void afterTheLastLevelComeComicTwoTheCreditsAndTheMenu() throws Exception {
        GameRun.start();
        // as a previous session left them: all eight levels reached
        GameScreen2.options[4] = 7;
        // set before the menu opens, so Select level lists all eight
        GameRun.toMainMenu();
        GameRun.choose("Select level");
        assertTrue(GameRun.await(true, 90, 2000));
        GameRun.choose("8. The Top Floor");
        assertTrue("its briefing", GameRun.await(false, 2, 10000));
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue("left soft skips it", GameRun.await(false, 4, 5000));
        // getLevel counts from 0: 7 is the eighth and last level
        assertEquals(7, GameRun.game.getLevel());

        LevelExitTest.walkIntoTheExit();
        long end = System.currentTimeMillis() + 3000;
        while (((Byte) GameRun.get(GameRun.game, "frameCounter")).intValue() < 25 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // after the last level, left soft leads to comic 2 instead of another briefing
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue("the last comic", GameRun.await(false, 5, 10000));
        assertEquals(2, GameRun.game.comicIndex);
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue("the credits", GameRun.await(false, 6, 10000));
        GameRun.tap(GameRun.FIRE);
        assertTrue("the menu", GameRun.await(false, 3, 10000));
        assertTrue(GameRun.await(true, 50, 5000));
        assertEquals("Continue", GameRun.selectedItem());
        // options[3] keeps the last level rather than moving past it
        assertEquals("Continue replays the last level", 7, GameScreen2.options[3]);
    }
}
