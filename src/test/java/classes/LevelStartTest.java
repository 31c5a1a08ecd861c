package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelStartTest {
    private static String text() throws Exception {
        String[] lines = (String[]) GameRun.get(GameRun.game, "comicLines");
        // joins the comic's wrapped lines with single spaces; lines[0] is read, so an empty array
        // throws
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    private static int number(String field) throws Exception {
        // read as a Number since the fields are of different widths
        return ((Number) GameRun.get(GameRun.game, field)).intValue();
    }

    @Test
    public void newGamePansComicZeroLineByLineThenLoadsLevelOneUnderItsName() throws Exception {
        GameRun.toMainMenu();
        GameRun.choose("New game");
        assertTrue("the comic", GameRun.await(false, 5, 5000));
        assertEquals(0, GameRun.game.comicIndex);
        assertEquals("Comic 0, panel 1: the story goes on.", text());

        GameRun.tap(GameRun.FIRE);
        assertEquals("fire: the next line", "Comic 0, panel 1, second line.", text());
        // fire moves to the next line but stays on panel 0
        assertEquals(0, number("panelIndex"));

        GameRun.tap(GameRun.RIGHT_SOFT);
        assertEquals("right soft: the next panel with its line", 1, number("panelIndex"));
        assertEquals("Comic 0, panel 2: the story goes on.", text());
        int x = number("scrollX");
        // read right after the tap: the scroll lies between 0 and 240, one panel's width
        assertTrue("the panel slides in, not jumps: " + x, x > 0 && x < 240);
        long end = System.currentTimeMillis() + 3000;
        while (number("scrollX") != 240 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the view stops on panel 2", 240, number("scrollX"));
        assertEquals(0, number("scrollY"));

        // held, not tapped, and polled every 1 ms, so the short loading state 1 is seen before
        // state 4
        GameScreen2.screen.keyPressed(GameRun.LEFT_SOFT);
        boolean loading = false;
        end = System.currentTimeMillis() + 10000;
        while (GameRun.game.state != 4 && System.currentTimeMillis() < end) {
            // |= keeps the flag once state 1 has been seen
            loading |= GameRun.game.state == 1;
            Thread.sleep(1);
        }
        GameScreen2.screen.keyReleased(GameRun.LEFT_SOFT);
        assertTrue("left soft skips the rest to the loading bar", loading);
        assertEquals("the bar is headed by the level's name", "1. The Bank", GameScreen2.hint);
        assertEquals("level 1 plays", 4, GameRun.game.state);
        assertEquals(0, GameRun.game.getLevel());
        assertNotNull(GameRun.game.game.playerActor);
        assertEquals("the player stands on the ground", 0, GameRun.game.game.playerActor.zoneIndex);
    }
}
