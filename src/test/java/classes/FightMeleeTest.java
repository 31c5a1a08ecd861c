package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Melee against enemies on levels 1 and 3: the combo, the grab from behind, and landing on an
 * enemy followed by the finisher.
 */
public class FightMeleeTest {
    static final int ENEMY = 17;

    /** Level 1 afresh: its enemy 10 stands at 1150, facing left, 40 stamina. */
    static CombatUnit level1() throws Exception {
        // Anything but state 4 on level index 0 goes through startLevel(1). Otherwise the level
        // already shown is restarted from the pause menu, so every test meets the enemy at its
        // start.
        if (GameRun.game == null || GameRun.game.state != 4 || GameRun.game.getLevel() != 0) {
            MachineryRun.startLevel(1);
        } else {
            FightRun.restart();
        }
        return FightRun.fighter(ENEMY);
    }

    /**
     * True once the actor shows the frame within millis, false on timeout.
     */
    static boolean awaitFrame(final Actor actor, final int frame, long millis) throws Exception {
        return MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return actor.frame == frame;
            }
        }, millis);
    }

    @Test
    public void fireNextToAnEnemyPlaysACombo() throws Exception {
        final CombatUnit enemy = level1();
        final CombatUnit player = MachineryRun.player();
        // At 1000 facing right, 150 px short of the enemy at 1150.
        FightRun.place(1000, true);
        boolean combo = false;
        // Up to four walk-ups. A fire press that shows no combo frame within 500 ms leads to
        // another approach and press.
        for (int tries = 0; tries < 4 && !combo; tries++) {
            MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
                boolean done() {
                    // A gap under 8 px between the player's right edge and the enemy's left edge
                    // counts as next to it.
                    return enemy.posX - (player.posX + player.width) < 8;
                }
            }, 4000);
            GameRun.press(GameRun.FIRE);
            combo = MachineryRun.waitFor(new MachineryRun.Until() {
                boolean done() {
                    return player.frame >= 52 && player.frame <= 54;
                }
            }, 500);
        }
        assertTrue("a combo, 52 to 54", combo);
        assertTrue("its first blows hurt", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // From its 40 stamina, the first blows take it to 35.
                return enemy.health == 35;
            }
        }, 2000));
        assertTrue("its last blow fells it", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return enemy.health == 0;
            }
        }, 2000));
        assertTrue("the dead enemy goes", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // The enemy is gone once the scene no longer holds it; 6 s allows for its fall and
                // lying time.
                return !GameRun.game.game.containsActor(enemy);
            }
        }, 6000));
    }

    @Test
    public void fireBehindAnEnemyGrabsIt() throws Exception {
        GameRun.start();
        // Set before startLevel(3), so the option is in place when the level is loaded.
        GameScreen2.options[4] = 2;
        MachineryRun.startLevel(3);
        final CombatUnit enemy = FightRun.fighter(47);
        final CombatUnit player = MachineryRun.player();
        // At 1680 facing left, on the enemy's far side.
        FightRun.place(1680, false);
        MachineryRun.holdUntil(GameRun.LEFT, new MachineryRun.Until() {
            boolean done() {
                // The mirror of the combo walk-up: the gap from the enemy's right edge to the
                // player's left edge.
                return player.posX - (enemy.posX + enemy.width) < 8;
            }
        }, 4000);
        assertEquals("the sentry of level 3 (enemy 12, pattern 2) still has its back to the player", 60, enemy.health);
        // Both face left, so the player stands behind the enemy.
        assertTrue(!enemy.facingRight && !player.facingRight);
        GameRun.press(GameRun.FIRE);
        assertTrue("the grab, 58", awaitFrame(player, 58, 500));
        assertTrue("it kills at once", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return enemy.health == 0;
            }
        }, 2000));
    }

    @Test
    public void landingOnAnEnemyDownsItAndTheFinisherEndsIt() throws Exception {
        final CombatUnit enemy = level1();
        final CombatUnit player = MachineryRun.player();
        // Position, zone and frame change under the game's lock, so the game thread sees them all
        // at once.
        synchronized (GameRun.game) {
            player.posX = enemy.posX;
            // 100 px above the enemy, so the fall comes down on it.
            player.posY = (short) (enemy.posY - 100);
            player.zoneIndex = Short.MIN_VALUE;
            player.setFrame((byte) 17);
        }
        assertTrue("jumped on, it falls and lies", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return CombatUnit.isDeadCode(enemy.frame);
            }
        }, 3000));
        // It lies down but still has its full 40.
        assertEquals("not yet dead", 40, enemy.health);
        assertTrue("the finisher, 59", awaitFrame(player, 59, 1000));
        assertTrue("which kills it", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return enemy.health == 0;
            }
        }, 2000));
    }
}
