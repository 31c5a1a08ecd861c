package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardSteamTest {
    @Test
    public void aKickedBarrelSetsOffTheMineAndTheNextBarrelSteamHurtsWhileOnThePipeDripsIntoTheDrain() throws Exception {
        final GameScene level = MachineryRun.startLevel(2);
        final Actor barrel = MachineryRun.actor(23);
        final Actor mine = MachineryRun.actor(24);
        final Actor chained = MachineryRun.actor(29);
        final Sprite steam = (Sprite) MachineryRun.actor(25);
        final Actor drain = MachineryRun.actor(27);

        MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // At 300 the player is next to the barrel, so fire kicks it.
                return MachineryRun.player().posX >= 300;
            }
        }, 5000);
        GameRun.press(GameRun.FIRE);
        assertTrue("the kicked barrel runs into mine 352: both blow up, and barrel 252 behind with them", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // All three gone: the kicked barrel, the mine and the barrel behind them.
                return !level.containsActor(barrel) && !level.containsActor(mine) && !level.containsActor(chained);
            }
        }, 5000));
        // Health after the chain; the steam hit is measured from here.
        final int health = MachineryRun.player().health;

        // steam 300, period 40: the player waits in it while it is off
        MachineryRun.place(1425);
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return steam.frame == 0;
            }
        }, 4000));
        assertEquals("off: harmless", health, MachineryRun.player().health);
        assertTrue("it comes on by itself", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return steam.frame == 1;
            }
        }, 4000));
        assertTrue("and hurts the player, 15", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Exactly 15 less, a single hit.
                return MachineryRun.player().health == health - 15;
            }
        }, 2000));
        assertTrue("then goes off again", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return steam.frame == 0;
            }
        }, 4000));

        // pipe 550 drips every 25 ticks; drain 75 below takes the drips
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return FightRun.find(603) != null;
            }
        }, 4000));
        final Sprite drip = (Sprite) FightRun.find(603);
        assertNotNull(drip);
        // lowest[0] keeps the greatest posY seen; y grows downward.
        final int[] lowest = new int[1];
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                lowest[0] = Math.max(lowest[0], drip.posY);
                return !level.containsActor(drip);
            }
        }, 3000));
        // Its bottom reached the drain's top, while its top stayed above 448.
        assertTrue("it ends in the drain, not through the floor", lowest[0] + drip.height > drain.posY && lowest[0] < 448);
        // data[0] under 25: the drain took the drip before its 25 ticks were up.
        assertTrue("taken by the drain before its 25 ticks are up", drip.data[0] < 25);
        assertFalse(level.containsActor(drip));
    }
}
