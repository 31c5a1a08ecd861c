package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineryDoorTest {
    static boolean opens(final Actor door) throws Exception {
        return MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // frame 2 is the open door; the level 5 door shows 3 first and only then reaches 2
                return door.frame == 2;
            }
        }, 5000);
    }

    /** Stands left of x facing right and presses fire, as a player uses what stands there. */
    static void use(int x) throws Exception {
        // 26 pixels left of x and facing right puts the player in reach; fire uses the object
        MachineryRun.place(x - 26);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void consolesRelaysAndTheThreeWayLockOpenTheirDoors() throws Exception {
        // level 2: console 400 -> door 50
        MachineryRun.startLevel(2);
        Actor console = MachineryRun.actor(20), door = MachineryRun.actor(21);
        assertEquals(0, door.frame);
        use(700);
        assertTrue("the console opens door 21", opens(door));
        // pinned marks the console as used up
        assertTrue("and is used up", console.pinned);

        // level 5: consoles 404..406 fire the one-shot relays 420, 421, 423 into the lock 422, which opens door 27 at the third
        MachineryRun.startLevel(5);
        Actor lock = MachineryRun.actor(26);
        door = MachineryRun.actor(27);
        // relays 23, 24, 25 are used at x 640, 710, 780
        for (int i = 0; i < 3; i++) {
            final Actor relay = MachineryRun.actor(23 + i);
            use(640 + 70 * i);
            assertTrue("relay " + (23 + i) + " fires", MachineryRun.waitFor(new MachineryRun.Until() {
                boolean done() {
                    return relay.frame == 1;
                }
            }, 5000));
            assertTrue("once", relay.pinned);
            // the lock counts one frame per relay: 1, 2, 3
            assertEquals(i + 1, lock.frame);
            // the door stays at 0 until the third relay, then shows 3 on its way to open
            assertEquals(i < 2 ? 0 : 3, door.frame);
        }
        assertTrue(opens(door));

        // console 430: the camera pans to relay 29, which opens door 30; then back to the player
        final Actor relay = MachineryRun.actor(29);
        door = MachineryRun.actor(30);
        use(1050);
        assertTrue("the camera goes to the relay", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return GameRun.game.game.getCameraTarget() == relay;
            }
        }, 5000));
        // checked while the camera is on the relay: the door has not moved yet
        assertEquals(0, door.frame);
        assertTrue(opens(door));
        assertEquals(1, relay.frame);
        // the camera returns to the player only once the script ends
        assertTrue(MachineryRun.awaitScriptEnd(5000));
        assertTrue(GameRun.game.game.getCameraTarget() == MachineryRun.player());
    }

    @Test
    public void theLeverShowsAndSwitchesItsTwoCallersAndTheLightsOutSwitchesOpenTheGate() throws Exception {
        // level 3: lever 44 -> camera to watcher 43 (switched off), then to door 60 (opened), back to the player
        final GameScene level = MachineryRun.startLevel(3);
        final Actor lever = MachineryRun.actor(44), watcher = MachineryRun.actor(43), door = MachineryRun.actor(60);
        use(800);
        assertTrue("the camera goes to the watcher", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == watcher;
            }
        }, 5000));
        // the lever already shows frame 1 while the camera is on the watcher
        assertEquals("the lever is pulled", 1, lever.frame);
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // frame 3 is the watcher switched off
                return watcher.frame == 3;
            }
        }, 5000));
        assertTrue("then to the door", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == door;
            }
        }, 5000));
        assertTrue(opens(door));
        // the script and the letterbox must both be finished before the camera check
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return !MachineryRun.scriptRunning() && level.letterboxState == 0;
            }
        }, 5000));
        assertTrue(level.getCameraTarget() == MachineryRun.player());
        assertTrue("pulled once", lever.pinned);

        // level 7: five lights-out switches (on off off off on); the middle one flips itself and both neighbours: all on
        final GameScene office = MachineryRun.startLevel(7);
        // the gate is read as a Sprite
        final Sprite gate = (Sprite) MachineryRun.actor(21);
        Actor gateDoor = MachineryRun.actor(20);
        // switches 22 to 26 start on, off, off, off, on; using the middle one at x 780 flips 23,
        // 24 and 25 from 0 to 1, so all five are on
        int[] before = {1, 0, 0, 0, 1};
        for (int i = 0; i < 5; i++) {
            assertEquals(before[i], MachineryRun.actor(22 + i).frame);
        }
        use(780);
        assertTrue("the gate is complete", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return gate.frame == 1;
            }
        }, 5000));
        for (int i = 0; i < 5; i++) {
            assertEquals("switch " + (22 + i), 1, MachineryRun.actor(22 + i).frame);
        }
        assertTrue("the camera shows the gate", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return office.getCameraTarget() == gate;
            }
        }, 3000));
        assertTrue("the gate opens its door", opens(gateDoor));
        assertTrue(MachineryRun.awaitScriptEnd(5000));
        assertTrue(office.getCameraTarget() == MachineryRun.player());
        // the script must not leave the level paused
        assertFalse(office.paused);
    }
}
