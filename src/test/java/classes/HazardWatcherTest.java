package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardWatcherTest {
    /**
     * the watcher starts at stage 0 and steps up every six hits on the live plate; stage 2 is what
     * sends the message and runs the script
     */
    @Test
    public void standingOnTheWatchedPlateRaisesTheStagesThenTheLinkedActorAndTheScriptRun() throws Exception {
        MachineryRun.startLevel(8);
        final Actor watcher = MachineryRun.actor(25);
        final Actor left = MachineryRun.actor(23);
        final Actor right = MachineryRun.actor(24);
        final Actor medkit = MachineryRun.actor(26);
        final Actor grenades = MachineryRun.actor(27);
        assertEquals(0, watcher.frame);
        assertTrue("it faces right: the right plate is live", right.visible && right.collides);
        assertFalse("the left one is not", left.visible || left.collides);
        assertFalse(medkit.visible || grenades.visible);

        // walks right to x 336, the foot of the ladder
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().posX >= 336;
            }
        }, 5000));
        // a first press of up gets onto the ladder at its foot; holding up then climbs until the
        // player stands on platform 1
        GameRun.press(GameRun.UP);
        assertTrue("up the ladder to the plates", MachineryRun.holdUntil(GameRun.UP, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().zoneIndex == 1;
            }
        }, 8000));
        assertTrue("across the dead plate onto the live one: six hits, stage 1", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return watcher.frame == 1;
            }
        }, 5000));
        assertEquals("the plate shows the stage", 1, right.frame);
        assertFalse(medkit.visible);
        // no key is held from here on: standing on the plate keeps the hits coming
        assertTrue("six more: stage 2", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return watcher.frame == 2;
            }
        }, 3000));
        assertTrue("message 50 to the linked actor shows the hidden medkit", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return medkit.visible;
            }
        }, 1000));
        assertTrue("script 5 shows the grenades", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return grenades.visible;
            }
        }, 2000));
    }
}
