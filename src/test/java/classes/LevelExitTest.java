package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelExitTest {
    /** Moves the player next to the exit trigger of level 1 (x 1824), with nothing between. */
    static void walkIntoTheExit() throws Exception {
        synchronized (GameRun.game) {
            // written while holding the game's lock, so a running frame does not see the player
            // half moved
            GameRun.game.game.playerActor.posX = 1760;
        }
        GameScreen2.screen.keyPressed(GameRun.RIGHT);
        long end = System.currentTimeMillis() + 8000;
        // phase 1 is the finished level; the run from 1760 to the trigger at 1824 gets up to 8 s
        while (GameScreen2.phase != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameScreen2.screen.keyReleased(GameRun.RIGHT);
        assertEquals("the level is done", 1, GameScreen2.phase);
    }

    private static String page() throws Exception {
        return Arrays.asList((String[]) GameRun.get(GameRun.game, "briefLines")).toString();
    }

    @Test
    public void exitShowsTheBannerSavesProgressAndLeftSoftGoesOnToTheBriefingOfLevelTwo() throws Exception {
        GameRun.toMainMenu();
        GameRun.choose("New game");
        assertTrue(GameRun.await(false, 5, 5000));
        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue(GameRun.await(false, 4, 10000));
        // gives the level time to draw; pixel (2, 160) of the 240-wide screen must be picture, not
        // the black banner
        Thread.sleep(500);
        assertTrue("no banner while playing", (GameRun.screenshot()[160 * 240 + 2] & 0xffffff) != 0);

        walkIntoTheExit();
        long end = System.currentTimeMillis() + 3000;
        // frameCounter is read as a Byte; waits for it to reach 25, by which the banner is
        // expected to be drawn
        while (((Byte) GameRun.get(GameRun.game, "frameCounter")).intValue() < 25 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int[] screen = GameRun.screenshot();
        for (int y = 150; y < 170; y++) {
            assertEquals("the banner band across the middle of the screen, row " + y, 0, screen[y * 240 + 2] & 0xffffff);
        }

        assertEquals("Continue starts level 2", 1, GameScreen2.options[3]);
        assertEquals("Level select offers it", 1, GameScreen2.options[4]);
        RecordStore store = RecordStore.openRecordStore("RMS.Brat2.options", false);
        // false: the options store must already exist, or openRecordStore throws; only its first
        // record is read
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        store.closeRecordStore();
        // past the first 12 bytes, the next two ints are expected to match options 3 and 4, both 1
        // here
        saved.skipBytes(12);
        assertEquals("saved", 1, saved.readInt());
        assertEquals(1, saved.readInt());

        GameRun.tap(GameRun.LEFT_SOFT);
        assertTrue("level 2 has no comic: its briefing comes first", GameRun.await(false, 2, 10000));
        assertEquals("[Level 2, page 1: the mission goal goes, here.]", page());
        GameRun.tap(GameRun.RIGHT_SOFT);
        assertEquals("[Level 2, page 2: press fire to start.]", page());
        GameRun.tap(GameRun.FIRE);
        assertTrue("the next [brief] starts the level", GameRun.await(false, 4, 5000));
        // getLevel counts from 0, so 1 is level 2
        assertEquals(1, GameRun.game.getLevel());
        assertEquals(0, GameScreen2.phase);
    }
}
