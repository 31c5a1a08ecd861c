package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineryFinalLevelTest {
    @Test
    public void cutscene111EndsTheLastLevelWithComicTwoThenTheCreditsThenTheMenu() throws Exception {
        // Level 8 is reached through Select level, so startLevel stores 7 in options[4] before
        // opening the menu.
        MachineryRun.startLevel(8);
        final Actor kickTarget = MachineryRun.actor(72), helper = MachineryRun.actor(71);
        MachineryRun.clearGuards(new int[] {20, 21});
        MachineryRun.place(1250);
        // RIGHT is released as soon as the script starts, so the player stops where cutscene 111
        // took over.
        assertTrue("trigger 22 runs cutscene 111", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.scriptRunning();
            }
        }, 5000));
        assertTrue("the player kicks the hidden item out", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return kickTarget.visible;
            }
        }, 5000));
        assertTrue("the final script: letterbox, a shot at the helper", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return GameRun.game.comicIndex == 2 && GameRun.game.game.letterboxState == 1;
            }
        }, 5000));
        assertTrue(helper.pinned);
        assertTrue("the shot hits the helper", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // The cast only holds while actor 71 is a CombatUnit. Any health below 10 counts
                // as the hit.
                return ((CombatUnit) helper).health < 10;
            }
        }, 5000));
        assertTrue("then comic 2", GameRun.await(false, 5, 15000));
        assertEquals(2, GameRun.game.comicIndex);
        // From here on GameRun.game.game is null, so MachineryRun helpers that read the level
        // would fail.
        assertNull("the level is let go", GameRun.game.game);
        // Left soft leaves the comic for the credits, and fire leaves the credits for the menu.
        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("the credits", GameRun.await(false, 6, 5000));
        GameRun.press(GameRun.FIRE);
        assertTrue("the menu", GameRun.await(false, 3, 5000));
        assertTrue(GameRun.await(true, 50, 5000));
    }
}
