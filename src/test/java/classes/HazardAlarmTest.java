package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardAlarmTest {
    /**
     * Walks off the live plate, waits for the watcher to calm down a stage, walks back on until it raises the alarm again.
     * The watcher's timer starts at 0 (GAPS 4.2), so its first count down takes 256 ticks, the next ones 30.
     */
    static void alarmAgain(final Actor watcher, final int count, long calm) throws Exception {
        // At 1170 the player is off the live plate.
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                return MachineryRun.player().posX >= 1170;
            }
        }, 3000));
        // The first calm may take the long 256-tick count down, hence 16 s in the test; later
        // calms get 4 s.
        assertTrue("off the plate for 30 ticks: back to stage 1", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return watcher.frame == 1;
            }
        }, calm));
        assertTrue("back on it: alarm " + count, MachineryRun.holdUntil(GameRun.LEFT, new MachineryRun.Until() {
            boolean done() {
                // victoryCount is the alarm count shown on the HUD as n/3.
                return CombatUnit.victoryCount == count;
            }
        }, 4000));
    }

    @Test
    public void theWatcherTellsTheBrotherTheHudCountsToThreeAndTheLevelRestartsFromTheCheckpoint() throws Exception {
        final GameScene level = MachineryRun.startLevel(3);
        final Actor watcher = MachineryRun.actor(43);
        final Actor brother = MachineryRun.actor(40);
        // Checks actor 40's type before it is compared with the camera target below.
        assertEquals(14, brother.typeIndex);
        // A fresh level starts with no alarm.
        assertEquals(0, CombatUnit.victoryCount);

        // 1110 is on the live plate.
        MachineryRun.place(1110);
        assertTrue("on the live plate: stage 2 and an alarm", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return CombatUnit.victoryCount == 1;
            }
        }, 4000));
        assertEquals(2, watcher.frame);
        assertEquals("the HUD shows it", "1/3", GameRun.get(level.statusBar, "labelText"));
        // The HUD's flash counter is running after the alarm.
        assertTrue(((Byte) GameRun.get(level.statusBar, "flashTicks")).intValue() > 0);

        alarmAgain(watcher, 2, 16000);
        assertEquals("2/3", GameRun.get(level.statusBar, "labelText"));
        alarmAgain(watcher, 3, 4000);
        assertEquals("3/3", GameRun.get(level.statusBar, "labelText"));
        assertTrue("at three the camera goes to the brother and the level is lost", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Phase 4 follows the third alarm.
                return GameScreen2.phase == 4;
            }
        }, 10000));
        assertTrue(level.getCameraTarget() == brother);

        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("left soft: again from the checkpoint, with the count it stored", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Phase 0 with the count back to 0: the level resumes from the checkpoint with the
                // count stored there.
                return GameScreen2.phase == 0 && CombatUnit.victoryCount == 0;
            }
        }, 5000));
        // Within 16 px of x 140.
        assertTrue("at the checkpoint", Math.abs(MachineryRun.player().getCenterX() - 140) < 16);
        assertEquals(MachineryRun.player().maxHealth, MachineryRun.player().health);
        assertTrue(level.getCameraTarget() == MachineryRun.player());
    }
}
