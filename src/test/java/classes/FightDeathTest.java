package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player is killed and respawned, and the respawn restores the state stored at the checkpoint.
 */
public class FightDeathTest {
    /**
     * Weapon, the four ammo counts and victoryCount, e.g. "1 30/29/10/5 2".
     */
    static String state(CombatUnit player) {
        byte[] c = player.ammo;
        return player.weapon + " " + c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3] + " " + CombatUnit.victoryCount;
    }

    @Test
    public void shotsAndBlowsKillThePlayerTheCaughtBannerShowsAndLeftSoftRespawnsHimAtTheCheckpoint() throws Exception {
        final GameScene level = MachineryRun.startLevel(1);
        final CombatUnit player = MachineryRun.player();
        assertTrue("he starts on checkpoint 30, which stores his state", player.lastCheckpoint != null && player.lastCheckpoint.typeIndex == 30);
        // These presses change the stance and one charge after the checkpoint stored its state.
        GameRun.press(GameRun.STAR);
        GameRun.press(GameRun.FIRE);
        Thread.sleep(600);
        // Set by hand so the respawn can be seen to restore the stored 0.
        CombatUnit.victoryCount = 2;
        assertEquals("1 30/29/10/5 2", state(player));

        FightRun.place(1000, true);
        final int[] losses = new int[2];
        final int[] last = new int[] {player.health};
        MachineryRun.Until track = new MachineryRun.Until() {
            boolean done() {
                // last keeps the previous health. A poll that spans two hits sees their sum and
                // counts neither.
                int loss = last[0] - player.health;
                last[0] = player.health;
                if (loss == 15) {
                    losses[0]++;
                } else if (loss == 20) {
                    losses[1]++;
                }
                return player.health == 0;
            }
        };
        assertTrue("the enemy shoots him", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() throws Exception {
                track.done();
                return losses[0] > 0;
            }
        }, 6000));
        // DOWN stays held while the losses are tracked, until health reaches 0.
        assertTrue("crouched, he is run at and punched to death", MachineryRun.holdUntil(GameRun.DOWN, track, 15000));
        assertTrue("15 a shot, 20 a punch", losses[0] > 0 && losses[1] > 0);
        assertEquals("caught", 3, GameScreen2.phase);
        assertTrue("the death plays: he falls and lies", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.frame == 7 || player.frame == 8;
            }
        }, 3000));
        assertTrue("then the banner, with Continue on the left soft key", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() throws Exception {
                return ((Byte) GameRun.get(GameRun.game, "frameCounter")).intValue() >= 25;
            }
        }, 3000));
        int[] screen = GameRun.screenshot();
        // Row 160, columns 3 and 236 must both be black near the screen edges.
        assertEquals("the banner's band spans the screen", 0, screen[160 * 240 + 3] & 0xffffff);
        assertEquals(0, screen[160 * 240 + 236] & 0xffffff);
        assertEquals("You are dead", GameScreen2.strings[35]);
        assertEquals("Continue", GameRun.get(GameRun.game, "leftLabel"));

        GameRun.press(GameRun.LEFT_SOFT);
        assertEquals("playing again", 0, GameScreen2.phase);
        assertTrue(level.containsActor(player));
        assertEquals("at the checkpoint (its centre)", 140, player.posX);
        assertEquals("with full stamina", 100, player.health);
        assertEquals("and the stance, charges and counter the checkpoint stored", "0 30/30/10/5 0", state(player));
        assertEquals(player.standFrame, player.frame);
    }
}
