package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelPlayTest {
    private static CombatUnit player() {
        return (CombatUnit) GameRun.game.game.playerActor;
    }

    /** Polls until the player shows the frame (true) or the time runs out (false). */
    private static boolean awaitFrame(int frame, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // the frame is checked before the clock, so a frame already shown passes even with millis
        // 0
        while (player().frame != frame) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits until the player stands still on the platform, in his standing pose. */
    private static void awaitStanding(int zone) throws Exception {
        long end = System.currentTimeMillis() + 4000;
        // all three must hold: on the zone, in the standing frame, and with no scripted move left
        while (player().zoneIndex != zone || player().frame != player().standFrame || player().scripts != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the player does not stand on platform " + zone + ": frame " + player().frame + ", platform " + player().zoneIndex);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the player's own moves are done and he takes keys again. */
    private static void awaitIdle() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (player().scripts != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Holds the key until the player shows the frame, then lets it go. */
    private static void holdUntilFrame(int keyCode, int frame) throws Exception {
        GameScreen2.screen.keyPressed(keyCode);
        // the key is released before asserting, so a failure does not leave it held for later
        // steps
        boolean seen = awaitFrame(frame, 6000);
        GameScreen2.screen.keyReleased(keyCode);
        assertTrue("frame " + frame + " not reached, at " + player().frame, seen);
    }

    /** Turns left and runs to the left edge of the platform, where the player lowers himself into a hang. */
    private static void hangFromLeftEdge() throws Exception {
        GameRun.tap(GameRun.LEFT);
        awaitStanding(1);
        // the key stays down only until frame 80; awaitIdle then lets the lowering finish
        holdUntilFrame(GameRun.LEFT, 80);
        awaitIdle();
    }

    /** Holds the key until the player stands on the platform. */
    private static void holdUntilStanding(int keyCode, int zone) throws Exception {
        GameScreen2.screen.keyPressed(keyCode);
        // released even when awaitStanding throws, so the key never stays held
        try {
            awaitStanding(zone);
        } finally {
            GameScreen2.screen.keyReleased(keyCode);
        }
    }

    /** True if every opaque pixel of the image is on the screen at x, y. */
    private static boolean drawnAt(int[] screen, Image image, int x, int y) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // only fully opaque pixels (alpha 255) are compared, by RGB alone; e.g. pixel 5 of a
            // 4-wide image lies at (x + 1, y + 1)
            if (pixels[i] >>> 24 == 255 && (screen[(y + i / w) * 240 + x + i % w] & 0xffffff) != (pixels[i] & 0xffffff)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void playerWalksRunsTurnsCrouchesJumpsClimbsLadderHangsClimbsUpAndDropsUnderTheHud() throws Exception {
        GameRun.toMainMenu();
        GameRun.choose("New game");
        assertTrue(GameRun.await(false, 5, 5000));
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue(GameRun.await(false, 4, 10000));
        awaitStanding(0);

        int[] screen = GameRun.screenshot();
        Image[] hud = GameScreen2.interfaceImages;
        // the stamina bar image, drawn at (32, 308) near the foot of the 320-high screen
        assertTrue("the full stamina bar", drawnAt(screen, hud[0], 32, 308));
        assertEquals("the weapon icon of stance 0", hud[5], GameRun.get(GameRun.game.game.statusBar, "icon"));
        assertEquals("its ammo", "30", GameRun.get(GameRun.game.game.statusBar, "valueText"));

        // holding right runs; the first trigger stops the player for the tutorial, left soft skips its messages
        int cameraX = GameRun.game.game.cameraX;
        GameScreen2.screen.keyPressed(GameRun.RIGHT);
        assertTrue("holding the key runs", awaitFrame(30, 1000));
        long end = System.currentTimeMillis() + 5000;
        while (GameRun.get(GameRun.game, "dialogLines") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        GameScreen2.screen.keyReleased(GameRun.RIGHT);
        // more than 50 pixels, so a small camera drift does not pass
        assertTrue("the camera follows the run", GameRun.game.game.cameraX > cameraX + 50);
        GameRun.tap(GameRun.LEFT_SOFT);
        awaitStanding(0);
        // waits for the letterbox to close (state 0) so the later steps see the full view
        while (GameRun.game.game.letterboxState != 0) {
            Thread.sleep(10);
        }

        int x = player().posX;
        GameRun.tap(GameRun.RIGHT);
        assertTrue("a tap takes a step", awaitFrame(player().stepFrame, 1000));
        awaitStanding(0);
        // one tap moves exactly 16 pixels
        assertEquals(x + 16, player().posX);

        GameRun.tap(GameRun.LEFT);
        assertTrue("the opposite key turns", awaitFrame(62, 1000));
        awaitStanding(0);
        assertFalse(player().facingRight);
        GameRun.tap(GameRun.RIGHT);
        awaitStanding(0);
        assertTrue(player().facingRight);

        GameRun.tap(GameRun.DOWN);
        assertTrue("down crouches", awaitFrame(player().crouchFrame, 1000));
        GameRun.tap(GameRun.UP);
        awaitStanding(0);

        GameRun.tap(GameRun.UP);
        assertTrue("up jumps", awaitFrame(25, 1000));
        // posY grows downward; the player stands at 392, so a smaller value is in the air
        assertTrue("into the air", player().posY < 392);
        awaitStanding(0);

        // the ladder at x 352 leads up to the platform at y 320 (x 320..576), whose edges can be hung from
        int cameraY = GameRun.game.game.cameraY;
        GameRun.tap(GameRun.UP);
        assertTrue("up at the ladder foot gets on", awaitFrame(93, 3000));
        holdUntilStanding(GameRun.UP, 1);
        // cameraY falls by more than 20 as the view rises with the player
        assertTrue("the camera follows up", GameRun.game.game.cameraY < cameraY - 20);

        hangFromLeftEdge();
        GameRun.tap(GameRun.UP);
        assertTrue("up climbs from the hang", awaitFrame(79, 1000));
        awaitStanding(1);

        hangFromLeftEdge();
        GameRun.tap(GameRun.DOWN);
        // frame 17 shows the player letting go of the edge
        assertTrue("down lets go", awaitFrame(17, 1000));
        awaitStanding(0);

        GameRun.tap(GameRun.RIGHT);
        awaitStanding(0);
        GameRun.tap(GameRun.UP);
        holdUntilStanding(GameRun.UP, 1);
        // crouching first: down at the ladder top gets on only from a crouch
        GameRun.tap(GameRun.DOWN);
        assertTrue(awaitFrame(player().crouchFrame, 1000));
        GameRun.tap(GameRun.DOWN);
        assertTrue("down, crouched at the ladder top, gets on", awaitFrame(93, 3000));
        holdUntilStanding(GameRun.DOWN, 0);
    }
}
