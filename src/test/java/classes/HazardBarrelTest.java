package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardBarrelTest {
    @Test
    public void aKickedBarrelFallsOffTheEdgeWithTheCameraAndExplodesOnLandingDestroyingWhatIsAround() throws Exception {
        final GameScene level = MachineryRun.startLevel(3);
        final Sprite barrel = (Sprite) MachineryRun.actor(48);
        final Actor near = MachineryRun.actor(49);
        final Actor next = MachineryRun.actor(50);
        // Makes sure actor 48 is the barrel the steps below are written for.
        assertEquals("kick barrel 251 on the upper platform", 251, barrel.typeIndex);

        // up the ladder at 352 and along the upper platform to the barrel
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // 336 stops just short of the ladder at 352.
                return MachineryRun.player().posX >= 336;
            }
        }, 5000));
        // One press of Up starts the climb; then Up is held until zone 1, the upper platform.
        GameRun.press(GameRun.UP);
        assertTrue("climbed onto the upper platform", MachineryRun.holdUntil(GameRun.UP, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().zoneIndex == 1;
            }
        }, 8000));
        // Not asserted: the barrel stops the walk before 400, which the next line checks.
        MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().posX >= 400;
            }
        }, 3000);
        // Frame 0: the barrel still stands, not yet kicked.
        assertEquals("the barrel stops the player", 0, barrel.frame);

        GameRun.press(GameRun.FIRE);
        assertTrue("the kick sends it flying at 16 px a tick", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Frame 3 with an xOffset of 16 px a tick is the flying barrel.
                return barrel.frame == 3 && barrel.xOffset == 16;
            }
        }, 3000));
        // The camera position at the kick, to compare with once the barrel has landed.
        final int cameraX = level.cameraX;
        assertTrue("over the edge: it falls and the camera follows it", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return barrel.frame == 1 && level.getCameraTarget() == barrel;
            }
        }, 3000));
        assertTrue("it explodes where it lands", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return !level.containsActor(barrel);
            }
        }, 3000));
        // More than 100 px from where it was at the kick.
        assertTrue("the camera went along", level.cameraX > cameraX + 100);
        assertTrue("the blast breaks destructible 455", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Frame 1 is the broken destructible.
                return near.frame == 1;
            }
        }, 1000));
        assertTrue("which blows up in turn and takes 460 beside it", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // A chain: the broken destructible's own blast removes its neighbour.
                return !level.containsActor(near) && !level.containsActor(next);
            }
        }, 4000));
        assertTrue("then the camera comes back to the player", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == MachineryRun.player();
            }
        }, 4000));
        // The player's health must still be at its maximum.
        assertFalse("the player up there is not hurt", MachineryRun.player().health < MachineryRun.player().maxHealth);
    }

    @Test
    public void upAtABarrelJumpsThePlayerOverItAndHeWalksOnBeyond() throws Exception {
        MachineryRun.startLevel(2);
        final Sprite barrel = (Sprite) MachineryRun.actor(23);
        final CombatUnit player = MachineryRun.player();
        MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // Walks until the player's right edge reaches the barrel's left edge.
                return player.posX + player.width >= barrel.posX;
            }
        }, 5000);
        GameRun.press(GameRun.UP);
        assertTrue("up jumps over the barrel", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Frame 24 is the jump.
                return player.frame == 24;
            }
        }, 3000));
        assertTrue("he lands", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return player.frame == player.standFrame;
            }
        }, 3000));
        // Copied into a final local so the condition below can use it.
        final int landed = player.posX;
        // Landed past the barrel's right edge.
        assertTrue("on its far side: " + landed, landed >= barrel.posX + barrel.width);
        assertTrue("and walks on", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return player.posX > landed + 30;
            }
        }, 3000));
    }
}
