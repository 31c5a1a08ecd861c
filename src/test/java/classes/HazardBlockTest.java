package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardBlockTest {
    @Test
    public void theBlockStopsThePlayerUntilAKickBreaksIt() throws Exception {
        MachineryRun.startLevel(1);
        final Actor block = MachineryRun.actor(16);
        assertEquals(100, block.typeIndex);

        MachineryRun.place(840);
        // assertFalse: the walk times out, because the player's right edge never passes the
        // block's left edge.
        assertFalse("it stops the player", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().posX > block.posX - MachineryRun.player().width;
            }
        }, 1500));
        GameRun.press(GameRun.FIRE);
        assertTrue("fire kicks it: it breaks (2), then lies broken (1)", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return block.frame == 2;
            }
        }, 3000));
        assertTrue(MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return block.frame == 1;
            }
        }, 3000));
        // Once broken, the block neither interacts nor collides.
        assertFalse(block.interactive || block.collides);
        assertTrue("the way is free", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // Past the block's right edge, the way through is proven.
                return MachineryRun.player().posX > block.posX + block.width;
            }
        }, 3000));
    }
}
