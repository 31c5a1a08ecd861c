package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineryLiftTest {
    /**
     * True once the lift stands at y, the given door shows frame 2 and no level script runs,
     * within 10 s.
     */
    private static boolean settled(final Sprite lift, final int y, final Actor door) throws Exception {
        return MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return lift.posY == y && door.frame == 2 && !MachineryRun.scriptRunning();
            }
        }, 10000);
    }

    @Test
    public void theHandleCallsTheLiftUpRidesItUpAndAgainDown() throws Exception {
        final GameScene level = MachineryRun.startLevel(4);
        Sprite lift = (Sprite) MachineryRun.actor(40);
        Actor upperDoor = MachineryRun.actor(41), lowerDoor = MachineryRun.actor(42);
        // The lift's two stops are 208 and 368. The player's feet land 80 lower at each: 208 + 80
        // = 288, 368 + 80 = 448.
        assertEquals("the lift waits upstairs", 208, lift.posY);
        assertEquals(0, lowerDoor.frame);

        // the handle on the ground floor calls it down
        MachineryRun.place(1380);
        GameRun.press(GameRun.FIRE);
        assertTrue("the call runs as a level script", MachineryRun.awaitScriptStart(3000));
        assertTrue("the camera follows the lift", level.getCameraTarget() == lift);
        assertTrue("it comes down and opens its door", settled(lift, 368, lowerDoor));
        // data[4] reads 0 with the lift at the lower stop and 1 at the upper one.
        assertEquals(0, lift.data[4]);
        assertTrue("the camera is back on the player", level.getCameraTarget() == MachineryRun.player());

        // Up at the open door: ride up, leave on the upper floor; the door shuts behind
        MachineryRun.place(1460);
        GameRun.press(GameRun.UP);
        assertTrue("the ride", MachineryRun.awaitScriptStart(3000));
        // awaitScriptEnd answers any message with fire, so a line shown during the ride does not
        // stall the wait.
        assertTrue(MachineryRun.awaitScriptEnd(10000));
        assertEquals(208, lift.posY);
        assertEquals(1, lift.data[4]);
        // posY + height is the line the player's feet stand on.
        assertEquals("the player walks out upstairs", 288, MachineryRun.player().posY + MachineryRun.player().height);
        assertEquals(2, MachineryRun.player().zoneIndex);
        // Either frame passes, so the check does not depend on how far the door has shut when the
        // script ends.
        assertTrue(upperDoor.frame == 1 || upperDoor.frame == 0);

        // the handle upstairs opens the door of the lift standing there; Up rides it down
        MachineryRun.place(1590);
        GameRun.press(GameRun.FIRE);
        // Copied into a final local because the anonymous Until can only capture final locals.
        final Actor door = upperDoor;
        assertTrue("the near door opens", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return door.frame == 2;
            }
        }, 5000));
        // Opening the near door must not move the lift.
        assertEquals(208, lift.posY);
        MachineryRun.place(1460);
        GameRun.press(GameRun.UP);
        assertTrue(MachineryRun.awaitScriptStart(3000));
        assertTrue(MachineryRun.awaitScriptEnd(10000));
        assertEquals(368, lift.posY);
        assertEquals(448, MachineryRun.player().posY + MachineryRun.player().height);
        assertEquals(0, MachineryRun.player().zoneIndex);

        // level 6: trigger 45 on the upper platform runs /scripts/6/6.srt, the lift takes the player up and out
        MachineryRun.startLevel(6);
        // startLevel runs the level again from the menu, so actor 40 is looked up anew.
        lift = (Sprite) MachineryRun.actor(40);
        MachineryRun.place(340);
        assertTrue("up the ladder to the upper platform", MachineryRun.holdUntil(GameRun.UP, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().zoneIndex == 1;
            }
        }, 5000));
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.scriptRunning();
            }
        }, 5000));
        assertTrue("the level is done", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return GameScreen2.phase == 1;
            }
        }, 10000));
        assertTrue("the lift left upwards: " + lift.posY, lift.posY < 100);
        // The player's centre may be up to 12 either side of the lift's centre.
        assertEquals("with the player in it", lift.getCenterX(), MachineryRun.player().getCenterX(), 12);
        // His top is above the lift's bottom edge, so he went up with it and was not left below.
        assertTrue(MachineryRun.player().posY < lift.posY + lift.height);
    }
}
