package classes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brat2.Brat2;

import org.junit.Test;

public class TrialUnlockTest {
    @Test
    public void onlyASentSmsUnlocksAndThenALevelSchedulesNoTimer() throws Exception {
        GameScreen2 game = GameRun.start();
        assertTrue("a fresh game is a trial", ResourceLoader.isTimerEnabled(Brat2.instance));
        // Calling onSent directly acts as a delivered SMS, which records the purchase and ends the
        // trial.
        game.onSent();
        assertTrue("the thanks screen shows", GameRun.await(false, 10, 10000));
        assertFalse("the purchase is recorded", ResourceLoader.isTimerEnabled(Brat2.instance));
        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("back to the menu", GameRun.await(false, 3, 5000));
        // enterLevel gives false when no new Timer thread appears.
        assertFalse("entering a level schedules no timer", TrialOfferTest.enterLevel(game));
    }
}
