package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardChargeTest {
    @Test
    public void aSwitchFiresTheRemoteChargeAnotherDropsTheBombThatExplodesOnLanding() throws Exception {
        final GameScene level = MachineryRun.startLevel(4);
        final Actor charge = MachineryRun.actor(48);
        final Actor bomb = MachineryRun.actor(50);
        // Health before the switches, to show at the end that none was lost.
        final int health = MachineryRun.player().health;

        // 660 is by switch 47.
        MachineryRun.place(660);
        GameRun.press(GameRun.FIRE);
        assertTrue("switch 47 sets off remote charge 48", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return charge.frame == 1 && FightRun.find(601) != null;
            }
        }, 5000));
        // The blast's centre is within 4 px of the charge's.
        assertTrue("the blast is at the charge", Math.abs(FightRun.find(601).getCenterX() - charge.getCenterX()) < 4);

        MachineryRun.place(860);
        // The bomb's height before its switch; 20 px lower means it is falling.
        final int top = bomb.posY;
        GameRun.press(GameRun.FIRE);
        assertTrue("switch 49 lets the drop bomb fall", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return bomb.posY > top + 20;
            }
        }, 5000));
        assertTrue("it explodes when it lands", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return !level.containsActor(bomb) && FightRun.find(601) != null;
            }
        }, 3000));
        // The blast's bottom edge is at or below 440, on the floor.
        assertTrue("on the floor", FightRun.find(601).posY + FightRun.find(601).height >= 440);
        assertEquals("the player far off is spared", health, MachineryRun.player().health);
    }
}
