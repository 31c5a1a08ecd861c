package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightShootTest {
    /**
     * Indexes 0 to 2 are the guns and 3 is the grenades.
     */
    static byte[] charges() {
        return MachineryRun.player().ammo;
    }

    static boolean idle() {
        // The player counts as idle while he shows his stand frame.
        return MachineryRun.player().frame == MachineryRun.player().standFrame;
    }

    static void awaitIdle() throws Exception {
        assertTrue("the shot ends", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return idle();
            }
        }, 3000));
    }

    @Test
    public void eachGunSpendsAChargePerShotHeldFireRepeatsStarSkipsEmptyGunsAndAGrenadeBouncesAndExplodes() throws Exception {
        MachineryRun.startLevel(1);
        final CombatUnit player = MachineryRun.player();
        assertEquals("the level's start: gun 0, 30/30/10 and 5 grenades", "0 30 30 10 5",
                player.weapon + " " + charges()[0] + " " + charges()[1] + " " + charges()[2] + " " + charges()[3]);

        GameRun.press(GameRun.FIRE);
        assertTrue("a bullet of the player's", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                Sprite bullet = (Sprite) FightRun.find(600);
                // Type 600 is a bullet, and data[1] holds its shooter's id, so a bullet fired by
                // the enemy is not counted.
                return bullet != null && bullet.data[1] == player.actorId;
            }
        }, 2000));
        assertEquals("one charge spent", 29, charges()[0]);
        // Each step starts from standing, so the next key is not taken up while a shot still
        // plays.
        awaitIdle();
        assertTrue("held fire fires again and again", MachineryRun.holdUntil(GameRun.FIRE, new MachineryRun.Until() {
            boolean done() {
                // 26 or fewer means held fire gave at least three more shots after the first one
                // brought it to 29.
                return charges()[0] <= 26;
            }
        }, 4000));
        awaitIdle();

        GameRun.press(GameRun.STAR);
        assertEquals("* takes gun 1", 1, player.weapon);
        GameRun.press(GameRun.FIRE);
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return charges()[1] == 29;
            }
        }, 2000));
        awaitIdle();

        GameRun.press(GameRun.STAR);
        assertEquals("gun 2", 2, player.weapon);
        assertTrue("all ten charges of gun 2 fired", MachineryRun.holdUntil(GameRun.FIRE, new MachineryRun.Until() {
            boolean done() {
                return charges()[2] == 0;
            }
        }, 10000));
        awaitIdle();
        // Gun 2 is empty here, so fire must not reach the shot frame within 600 ms.
        GameRun.press(GameRun.FIRE);
        assertFalse("without a charge fire does not shoot", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.frame == player.standShotFrame;
            }
        }, 600));
        assertEquals(0, charges()[2]);

        // 93 grenades at 640, then 95 gun 0 at 680
        int gun0 = charges()[0];
        FightRun.place(600, true);
        MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // Stops as soon as a pickup changes the weapon, or once past 720, beyond both
                // pickups.
                return player.weapon != 2 || player.posX > 720;
            }
        }, 4000);
        // The grenades at 640 leave weapon 2 in hand. Gun 0's ammo at 680 takes gun 0 up and adds
        // 20. Grenades go 5+4=9.
        assertEquals("grenades leave the empty gun in hand, ammo for another gun takes it up", "0 " + (gun0 + 20) + " 9", player.weapon + " " + charges()[0] + " " + charges()[3]);
        awaitIdle();

        StringBuffer stances = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            GameRun.press(GameRun.STAR);
            stances.append(player.weapon);
        }
        // From gun 0, four presses give 1, 3, 0, 1: gun 2 is skipped while empty, and the round
        // wraps after 3.
        assertEquals("* goes round the guns and grenades, past the empty gun 2", "1301", stances.toString());
        GameRun.press(GameRun.STAR);
        assertEquals(3, player.weapon);

        GameRun.press(GameRun.FIRE);
        assertTrue("a grenade is thrown", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Type 9 is the thrown grenade.
                return FightRun.find(9) != null;
            }
        }, 2000));
        assertEquals(8, charges()[3]);
        final Actor grenade = FightRun.find(9);
        // seen[0] records a positive yOffset (falling). seen[1] records a negative yOffset after
        // that (the bounce up).
        final boolean[] seen = new boolean[2];
        assertTrue("it explodes", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                if (GameRun.game.game.containsActor(grenade)) {
                    seen[0] |= grenade.yOffset > 0;
                    seen[1] |= seen[0] && grenade.yOffset < 0;
                    return false;
                }
                return true;
            }
        }, 4000));
        assertTrue("it fell, then bounced up off the floor", seen[1]);
        // Type 601 is the explosion.
        assertNotNull("an explosion where it was", FightRun.find(601));
    }
}
