package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPauseTest {
    private static boolean paused() {
        return GameRun.game.game.paused;
    }

    private static int cursor() throws Exception {
        return ((Byte) GameRun.get(GameRun.game.game.pauseMenu, "cursor")).intValue();
    }

    @Test
    public void softKeyPausesResumesRestartsTheLevelAndLeavesToTheMainMenu() throws Exception {
        GameRun.toMainMenu();
        GameRun.choose("New game");
        assertTrue(GameRun.await(false, 5, 5000));
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue(GameRun.await(false, 4, 10000));
        Actor player = GameRun.game.game.playerActor;
        int startX = player.posX;
        GameRun.hold(GameRun.RIGHT, 400);
        // lets the run end after the key is released before the position is read
        Thread.sleep(500);
        int x = player.posX;
        assertTrue(x > startX);

        GameRun.tap(GameRun.RIGHT_SOFT);
        assertTrue("a soft key pauses", paused());
        assertEquals("on Resume", 0, cursor());
        // keys held while paused must not move the player
        GameRun.hold(GameRun.RIGHT, 400);
        assertEquals("the level stands still", x, player.posX);
        GameRun.tap(GameRun.FIRE);
        assertFalse("Resume", paused());
        GameRun.hold(GameRun.RIGHT, 400);
        Thread.sleep(500);
        assertTrue("the level goes on", player.posX > x);

        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue(paused());
        GameRun.tap(GameRun.DOWN);
        assertEquals("Restart", 1, cursor());
        GameRun.tap(GameRun.FIRE);
        assertFalse(paused());
        // Restart builds a new player actor, so the identity check shows the level was read again
        assertTrue("the level is read anew", GameRun.game.game.playerActor != player);
        assertEquals("the player is back at the start", startX, GameRun.game.game.playerActor.posX);
        assertEquals(4, GameRun.game.state);

        // pauses again; the cursor starts on Resume
        GameRun.tap(GameRun.LEFT_SOFT);
        // up from Resume wraps to the last entry, Main menu at 3
        GameRun.tap(GameRun.UP);
        assertEquals("Main menu, up from Resume", 3, cursor());
        GameRun.tap(GameRun.FIRE);
        assertTrue(GameRun.await(false, 3, 5000));
        assertTrue(GameRun.await(true, 50, 5000));
        assertNull("the level is let go", GameRun.game.game);
        assertEquals("Continue", GameRun.selectedItem());
    }
}
