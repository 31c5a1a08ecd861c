package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLetterboxTest {
    /**
     * viewHeight is stored as a Short
     */
    private static int viewHeight() throws Exception {
        return ((Short) GameRun.get(GameRun.game.game, "viewHeight")).intValue();
    }

    /** The bars move in 13-pixel steps; the last step must stop at the bar height (53) or at 0, not overshoot to 65 or -12. */
    @Test
    public void tutorialLetterboxOpensToExactlyItsBarHeightAndClosesToNothing() throws Exception {
        GameRun.toMainMenu();
        GameRun.choose("New game");
        assertTrue(GameRun.await(false, 5, 5000));
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue(GameRun.await(false, 4, 10000));
        GameScene scene = GameRun.game.game;

        // the tutorial trigger at x 220 opens the letterbox
        GameScreen2.screen.keyPressed(GameRun.RIGHT);
        int highest = 0;
        long end = System.currentTimeMillis() + 8000;
        // samples every 2 ms so an overshoot between steps is likely caught; e.g. 0, 13, 26, 39,
        // 52 must end at 53, not 65
        while (scene.letterboxState != 1 && System.currentTimeMillis() < end) {
            highest = Math.max(highest, scene.cameraOffset);
            Thread.sleep(2);
        }
        GameScreen2.screen.keyReleased(GameRun.RIGHT);
        assertEquals("open", 1, scene.letterboxState);
        assertEquals("the bars never grew past 53", 53, Math.max(highest, scene.cameraOffset));
        assertEquals(53, scene.cameraOffset);
        // 320 - 106 = 214 rows of view between the bars
        assertEquals("the view between the bars", 320 - 2 * 53, viewHeight());
        int[] screen = GameRun.screenshot();
        // with 53-pixel bars the view spans rows 53 to 266; rows 55 and 264 lie inside it, row 270
        // in the black bottom bar
        assertTrue("the picture starts below the top bar", (screen[55 * 240 + 2] & 0xffffff) != 0);
        assertTrue("and ends above the bottom bar", (screen[264 * 240 + 2] & 0xffffff) != 0);
        assertEquals(0, screen[270 * 240 + 2] & 0xffffff);

        end = System.currentTimeMillis() + 5000;
        // the tutorial's own message must be up before setDialog replaces it
        while (GameRun.get(GameRun.game, "dialogLines") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // set under the game's lock, like other writes from the test thread
        synchronized (GameRun.game) {
            GameRun.game.setDialog("Run \u2014 now!", (byte) 0);
        }
        BitmapFont font = (BitmapFont) GameRun.get(GameScreen2.class, "font");
        // compared with two spaces: the dash drops out but the spaces on both sides stay
        assertEquals("a dash, which draws as nothing, takes no room", font.stringWidth("Run  now!"), font.stringWidth(MachineryRun.dialog()));
        // skipping the messages closes the letterbox
        GameRun.tap(GameRun.LEFT_SOFT);
        // starts at the open height, so any step below 0 shows up as the minimum
        int lowest = 53;
        end = System.currentTimeMillis() + 5000;
        while (scene.letterboxState != 0 && System.currentTimeMillis() < end) {
            lowest = Math.min(lowest, scene.cameraOffset);
            Thread.sleep(2);
        }
        assertEquals("closed", 0, scene.letterboxState);
        assertEquals("the bars never went below 0", 0, Math.min(lowest, scene.cameraOffset));
        assertEquals(0, scene.cameraOffset);
        assertEquals("the whole screen is view again", 320, viewHeight());
    }
}
