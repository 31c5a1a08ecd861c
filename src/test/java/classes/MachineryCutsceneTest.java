package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineryCutsceneTest {
    /**
     * places the player at x and walks right until a script runs, which shows the trigger fired
     */
    private static void walkInto(int x) throws Exception {
        MachineryRun.place(x);
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.scriptRunning();
            }
        }, 5000));
    }

    @Test
    public void cutscenes109And104() throws Exception {
        // level 6, trigger 46 -> 109: the camera shows the partner's charge, a line, then the chain of charges blows while the player runs
        final GameScene level = MachineryRun.startLevel(6);
        final Actor partner = MachineryRun.actor(30), first = MachineryRun.actor(50), last = MachineryRun.actor(63);
        walkInto(900);
        assertTrue("the camera goes to the partner's charge", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // cameraSettled: the camera must have arrived, not just be heading there
                return level.getCameraTarget() == partner && level.cameraSettled;
            }
        }, 5000));
        assertTrue(MachineryRun.awaitDialog("The charges are set. Run!", 5000));
        assertEquals(1, level.letterboxState);
        // fire closes the line; the chain starts after it
        GameRun.press(GameRun.FIRE);
        assertTrue("the partner's charge blows first, then its two neighbours", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // the partner's charge is taken out of the level as it blows; frame 1 on the next
                // charge shows the chain has moved on
                return !level.containsActor(partner) && first.frame == 1;
            }
        }, 5000));
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // control comes back before the chain ends: letterbox closed, camera on the
                // player, player no longer pinned
                return level.letterboxState == 0 && level.getCameraTarget() == MachineryRun.player() && !MachineryRun.player().pinned;
            }
        }, 3000));
        final int x = MachineryRun.player().posX;
        assertTrue("the player runs meanwhile", MachineryRun.holdUntil(GameRun.LEFT, new MachineryRun.Until() {
            boolean done() {
                // both at once: the player is 30 or more pixels further left while the script
                // still runs
                return MachineryRun.player().posX < x - 30 && MachineryRun.scriptRunning();
            }
        }, 3000));
        assertTrue("the rest of the chain", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return last.frame == 1 && !MachineryRun.scriptRunning();
            }
        }, 10000));

        // level 7, trigger 28 -> 104: kick, walk to the brother, the talk (portraits), the brother leads off, the level ends
        final GameScene office = MachineryRun.startLevel(7);
        final Actor brother = MachineryRun.actor(83), hidden = MachineryRun.actor(93);
        // guard 27 is cleared before the walk in
        MachineryRun.clearGuards(new int[] {27});
        walkInto(1400);
        assertTrue("the kick shows the hidden item", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return hidden.visible;
            }
        }, 5000));
        assertTrue(MachineryRun.awaitDialog("Brother! You made it.", 8000));
        // within 60 pixels after the kick script has walked the player to the brother
        assertTrue("the player stands by the brother: " + MachineryRun.player().posX + " " + brother.posX, brother.posX - MachineryRun.player().posX < 60);
        // the alignment follows the speaker: 30 for the first line, 21 for the reply
        assertEquals(30, ((Byte) GameRun.get(GameRun.game, "dialogAlign")).intValue());
        GameRun.press(GameRun.RIGHT_SOFT);
        assertEquals("right soft: the next line", "They held me here for days.", MachineryRun.dialog());
        assertEquals(21, ((Byte) GameRun.get(GameRun.game, "dialogAlign")).intValue());
        // the soft keys drive the talk here instead of pausing
        assertFalse("no pause in the talk", office.paused);
        GameRun.press(GameRun.LEFT_SOFT);
        assertNull("left soft skips the talk", MachineryRun.dialog());
        assertTrue("the camera goes to the brother", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return office.getCameraTarget() == brother;
            }
        }, 3000));
        final int playerX = MachineryRun.player().posX;
        assertTrue("the brother runs off past the player", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // more than 100 pixels left of where the player stands
                return brother.posX < playerX - 100;
            }
        }, 3000));
        assertTrue("then the level is done", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return GameScreen2.phase == 1;
            }
        }, 8000));
    }
}
