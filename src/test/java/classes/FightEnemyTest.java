package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightEnemyTest {
    /**
     * options[4] is set before the level loads. Returns the fighter with the given id.
     */
    static CombatUnit start(int level, int enemy) throws Exception {
        GameRun.start();
        GameScreen2.options[4] = 7;
        MachineryRun.startLevel(level);
        return FightRun.fighter(enemy);
    }

    /** Waits for a bullet the fighter fired. */
    static boolean awaitShot(final CombatUnit shooter, long millis) throws Exception {
        return MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                Sprite bullet = (Sprite) FightRun.find(600);
                // data[1] must match the shooter's actorId, so other actors' shots do not count.
                return bullet != null && bullet.data[1] == shooter.actorId;
            }
        }, millis);
    }

    static boolean await(final Actor actor, final int frame, long millis) throws Exception {
        return MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return actor.frame == frame;
            }
        }, millis);
    }

    /** Waits until the player crouches idle, ready for a key. */
    static boolean awaitIdle(final CombatUnit player) throws Exception {
        return MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.frame == player.crouchFrame;
            }
        }, 3000);
    }

    @Test
    public void type10PatrolsSeesShootsAndRunsAtACrouchingPlayerToPunchHim() throws Exception {
        final CombatUnit enemy = start(1, 17);
        final CombatUnit player = MachineryRun.player();
        FightRun.place(900, true);
        // Patrol ends are checked loosely: x at least 1205 facing right, then at most 1155 facing
        // left.
        assertTrue("out of sight it patrols its post, 60 each way", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return enemy.posX >= 1205 && enemy.facingRight;
            }
        }, 5000) && MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return enemy.posX <= 1155 && !enemy.facingRight;
            }
        }, 5000));
        FightRun.place(1000, true);
        assertTrue("it sees him and shoots", awaitShot(enemy, 3000));
        assertTrue("15", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.health == 85;
            }
        }, 3000));
        // ran latches once frame 30 has shown, so frame 57 passes only after it.
        final boolean[] ran = new boolean[1];
        assertTrue("he crouches: it runs at him and punches", MachineryRun.holdUntil(GameRun.DOWN, new MachineryRun.Until() {
            boolean done() {
                ran[0] |= enemy.frame == 30;
                return enemy.frame == 57 && ran[0];
            }
        }, 5000));
        // Health goes 100, 85 after the shot, then 65 after the punch.
        assertTrue("20", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.health == 65;
            }
        }, 3000));
    }

    @Test
    public void type11ShootsAndDucksBullets() throws Exception {
        final CombatUnit enemy = start(2, 28);
        FightRun.place(1560, true);
        assertTrue("it shoots", awaitShot(enemy, 3000));
        boolean ducked = false;
        // Up to 8 shots, because this pattern ducks only by chance.
        for (int shot = 0; shot < 8 && !ducked; shot++) {
            GameRun.press(GameRun.FIRE);
            ducked = await(enemy, enemy.crouchFrame, 1000);
        }
        assertTrue("it ducks a bullet (pattern 1: 15% a tick while one flies at it)", ducked);
    }

    @Test
    public void type12SentryDucksEveryBullet() throws Exception {
        final CombatUnit enemy = start(3, 47);
        FightRun.place(1440, true);
        for (int shot = 0; shot < 2; shot++) {
            GameRun.press(GameRun.FIRE);
            assertTrue("pattern 2 always ducks", await(enemy, enemy.crouchFrame, 1000));
            // The pause keeps each shot separate.
            Thread.sleep(600);
        }
        assertEquals("no bullet hurt it", 60, enemy.health);
    }

    @Test
    public void type13FiresVolleysThrowsAGrenadeWhenHitAndDies() throws Exception {
        final CombatUnit enemy = start(4, 51);
        final CombatUnit player = MachineryRun.player();
        FightRun.place(960, true);
        assertTrue(awaitShot(enemy, 3000));
        final Script volley = enemy.getScript();
        // Distinct bullets are gathered until the script changes or a fifth appears, which then
        // fails the 2..4 check. Only the last one found is compared, so one bullet polled twice
        // counts once.
        final Actor[] bullets = new Actor[5];
        final int[] count = new int[1];
        MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                Sprite bullet = (Sprite) FightRun.find(600);
                if (bullet != null && bullet.data[1] == enemy.actorId && (count[0] == 0 || bullets[count[0] - 1] != bullet)) {
                    bullets[count[0]++] = bullet;
                }
                return enemy.getScript() != volley || count[0] == bullets.length;
            }
        }, 4000);
        assertTrue("a volley of 2 to 4 shots: " + count[0], count[0] >= 2 && count[0] <= 4);

        // Retry DOWN up to 5 times, each from standing, until he crouches.
        for (int tries = 0; tries < 5 && player.frame != player.crouchFrame; tries++) {
            MachineryRun.waitFor(new MachineryRun.Until() {
                boolean done() {
                    return player.frame == player.standFrame;
                }
            }, 2000);
            GameRun.press(GameRun.DOWN);
        }
        assertTrue("crouched, the player lets its bullets fly over him", awaitIdle(player));
        // Fire from a crouch until one hit lands: 40 to 25.
        for (int shot = 0; shot < 6 && enemy.health == 40 && awaitIdle(player); shot++) {
            GameRun.press(GameRun.FIRE);
            MachineryRun.waitFor(new MachineryRun.Until() {
                boolean done() {
                    return enemy.health < 40;
                }
            }, 1500);
        }
        assertEquals("a gun-0 bullet takes 15", 25, enemy.health);
        final boolean[] grenade = new boolean[1];
        // Latches once find(9) gives an actor left of the enemy. It is polled inside the other
        // waits so a short-lived one is not missed.
        final MachineryRun.Until thrown = new MachineryRun.Until() {
            boolean done() {
                Actor thing = FightRun.find(9);
                grenade[0] |= thing != null && thing.posX < enemy.posX;
                return grenade[0];
            }
        };
        // Either frame 64 or a grenade already thrown shows the reaction.
        assertTrue("it reacts to the hit", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() throws Exception {
                thrown.done();
                return enemy.frame == 64;
            }
        }, 500) || grenade[0]);

        // the player takes gun 2 at once, before its grenade goes off
        for (int star = 0; star < 2 && awaitIdle(player); star++) {
            thrown.done();
            GameRun.press(GameRun.STAR);
        }
        assertEquals(2, player.weapon);
        // One gun-2 hit takes 40 to 0, with up to 4 tries.
        for (int shot = 0; shot < 4 && enemy.health > 0 && awaitIdle(player); shot++) {
            GameRun.press(GameRun.FIRE);
            MachineryRun.waitFor(new MachineryRun.Until() {
                boolean done() throws Exception {
                    thrown.done();
                    return enemy.health == 0;
                }
            }, 1500);
        }
        assertTrue("then it throws a grenade at the player (pattern 3, after a hit)", MachineryRun.waitFor(thrown, 1000));
        assertEquals("a gun-2 bullet takes 40: dead (the player: stamina " + player.health + ", frame " + player.frame + ")", 0, enemy.health);
        assertTrue("it falls, lies and goes", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return !GameRun.game.game.containsActor(enemy);
            }
        }, 6000));
    }
}
