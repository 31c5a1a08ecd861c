package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardSpawnerTest {
    /** Shoots to the right until the fighter is down. */
    static void shootDown(final CombatUnit fighter) throws Exception {
        assertTrue("shot down", MachineryRun.waitFor(new MachineryRun.Until() {
            // Each poll fires one shot while the fighter lives, so the polling itself does the
            // shooting.
            boolean done() throws Exception {
                if (fighter.health > 0) {
                    // Turned right before every shot, so each one goes the fighter's way.
                    MachineryRun.player().facingRight = true;
                    GameRun.press(GameRun.FIRE);
                }
                return fighter.health == 0;
            }
        }, 15000));
    }

    @Test
    public void theSpawnerDoorBringsItsFighterBackAsOftenAsItsUsesAllow() throws Exception {
        MachineryRun.startLevel(5);
        final Sprite door = (Sprite) MachineryRun.actor(32);
        final CombatUnit fighter = (CombatUnit) MachineryRun.actor(31);
        // data[0] holds the uses left; each release spends one, 2 to 1 to 0.
        assertEquals("two uses", 2, door.data[0]);

        MachineryRun.place(1280);
        assertTrue("trigger 33 runs script 4: message 50 to the door, which sends the fighter out", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return door.frame == 1;
            }
        }, 5000));
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Visible, at its full 40 and not pinned: out of the door and free.
                return fighter.visible && fighter.health == 40 && !fighter.pinned;
            }
        }, 5000));
        assertEquals(1, door.data[0]);

        shootDown(fighter);
        assertTrue("dead, it comes out again", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return fighter.health == 40;
            }
        }, 8000));
        assertEquals("uses are spent", 0, door.data[0]);

        shootDown(fighter);
        // Four seconds with no use left, in which the fighter must stay down.
        Thread.sleep(4000);
        assertEquals("no more", 0, fighter.health);
    }
}
