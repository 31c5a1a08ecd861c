package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightPickupTest {
    /**
     * Reads a private field of the level's status bar by reflection.
     */
    static Object hud(String field) throws Exception {
        return GameRun.get(GameRun.game.game.statusBar, field);
    }

    @Test
    public void ammoAndGrenadePickupsAddChargesTheMedkitAddsStaminaAndTheHudFollows() throws Exception {
        final GameScene level = MachineryRun.startLevel(1);
        final CombatUnit player = MachineryRun.player();
        final Actor medkit = MachineryRun.actor(14);
        final Actor last = MachineryRun.actor(13);
        FightRun.place(600, true);
        // 93 grenades at 640, 95 gun 0 at 680, 96 gun 1 at 720, 97 gun 2 at 760; the medkit 99 at 800
        MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // 762 is past the gun 2 ammo at 760 and short of the medkit at 800, so the medkit
                // stays for later.
                return player.posX >= 762;
            }
        }, 4000);
        // Lets the game apply the last pickup before the charges are read.
        Thread.sleep(200);
        byte[] charges = player.ammo;
        // From the start's 30/30/10/5: 30+20=50, 30+25=55, 10+6=16, 5+4=9.
        assertEquals("+20 gun 0, +25 gun 1, +6 gun 2, +4 grenades", "50 55 16 9", charges[0] + " " + charges[1] + " " + charges[2] + " " + charges[3]);
        assertTrue("the pickups go", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return !level.containsActor(last);
            }
        }, 3000));
        assertEquals("the HUD shows gun 0's charges", "50", hud("valueText"));
        assertTrue("the medkit is still there", level.containsActor(medkit));

        // At 1000 the player stands in the enemy's fire.
        FightRun.place(1000, true);
        assertTrue("the enemy shoots the player down to half his stamina", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.health <= 50;
            }
        }, 10000));
        FightRun.place(840, false);
        // before[0] holds the health seen at the last poll; before[1] receives the rise once
        // health goes up.
        final int[] before = new int[] {player.health, 0};
        MachineryRun.holdUntil(GameRun.LEFT, new MachineryRun.Until() {
            boolean done() {
                if (player.health > before[0]) {
                    before[1] = player.health - before[0];
                    return true;
                }
                // Refreshed every poll, so the rise is measured from the poll just before the
                // pickup, not from the start.
                before[0] = player.health;
                // Past 760 without a rise ends the walk with before[1] still 0, and the assert
                // below fails.
                return player.posX < 760;
            }
        }, 4000);
        assertEquals("the medkit adds 50 stamina", 50, before[1]);
        Thread.sleep(200);
        // The bar scales the image width by health out of 100, with integer division: a 60 px
        // image at health 75 gives 45.
        assertEquals("the HUD bar follows", GameScreen2.interfaceImages[0].getWidth() * player.health / 100, ((Short) hud("barWidth")).intValue());
    }
}
