package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineryTriggerTest {
    /**
     * Type 602 is the key marker that SHOW_TUTORIAL_KEYS adds to the level.
     */
    private static boolean markerShown() {
        for (int i = 0; i < GameScene.actorCountOf(GameRun.game.game); i++) {
            if (GameScene.actorsOf(GameRun.game.game)[i].typeIndex == 602) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void triggersRunTheTutorialScriptCutscene103AndTheDeadlyPit() throws Exception {
        final GameScene level = MachineryRun.startLevel(1);
        final Actor medkit = MachineryRun.actor(15), trigger = MachineryRun.actor(4);
        assertFalse("the hidden medkit", medkit.visible);

        // trigger 4 -> /scripts/1/2.srt: letterbox, key marker, three tutorial lines, msg 50 to the medkit, camera to it and back
        assertTrue("walking right runs into the tutorial trigger", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            // Stops walking as soon as the first tutorial line shows, while the player is still on
            // the trigger.
            boolean done() throws Exception {
                return MachineryRun.dialog() != null;
            }
        }, 5000));
        assertEquals("Use 4/6 to walk.", MachineryRun.dialog());
        assertEquals("in the letterbox", 1, level.letterboxState);
        assertTrue("SHOW_TUTORIAL_KEYS shows a key marker", markerShown());
        // Touching the trigger removes it, so the script cannot run a second time.
        assertFalse("the trigger is used up", level.containsActor(trigger));
        int x = MachineryRun.player().posX;
        // RIGHT is held for 300 ms while the dialog is open. The player must not move.
        GameRun.hold(GameRun.RIGHT, 300);
        assertEquals("no control while the script runs", x, MachineryRun.player().posX);
        GameRun.press(GameRun.FIRE);
        assertEquals("fire: the next line", "Hold 4 or 6 to run.", MachineryRun.dialog());
        // Left soft skips only the remaining lines. The message to the medkit and the camera moves
        // still follow.
        GameRun.press(GameRun.LEFT_SOFT);
        assertNull("left soft skips the rest", MachineryRun.dialog());
        assertTrue("PUSH_MESSAGE shows the medkit", medkit.visible);
        assertTrue("the camera goes to it", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == medkit && level.cameraSettled;
            }
        }, 3000));
        assertTrue("and back", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == MachineryRun.player();
            }
        }, 3000));
        // The letterbox stays on while the camera comes back and closes only afterwards.
        assertEquals(1, level.letterboxState);
        assertTrue("the letterbox closes, the script ends", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.letterboxState == 0 && !MachineryRun.scriptRunning();
            }
        }, 3000));
        assertFalse("no pause on the way", level.paused);

        // trigger 18: cutscene 103, the camera goes to the alarm lamps and they come on one by one
        MachineryRun.clearGuards(new int[] {17});
        // Guard 17 is removed first so it cannot shoot into cutscene 103.
        MachineryRun.place(1300);
        final Actor lamp = MachineryRun.actor(38);
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() throws Exception {
                return MachineryRun.scriptRunning();
            }
        }, 5000));
        assertTrue("the camera goes to lamp 38", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == lamp && level.cameraSettled;
            }
        }, 5000));
        assertTrue(MachineryRun.awaitDialog("The alarm lamps are coming on!", 3000));
        // A small camera y means the camera went up to the lamps.
        assertTrue(level.cameraY < 100);
        GameRun.press(GameRun.FIRE);
        assertEquals("Move, before the guards come!", MachineryRun.dialog());
        GameRun.press(GameRun.FIRE);
        assertTrue("then to lamps 31 and 32", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return level.getCameraTarget() == MachineryRun.actor(32);
            }
        }, 5000));
        assertTrue("back to the player", MachineryRun.awaitScriptEnd(8000));
        assertEquals(0, level.letterboxState);
        // Visits lamps 31 to 36 and then 38. Lamp 37 is skipped, because the step jumps from 36 to
        // 38 and 38 ends the loop.
        for (int id = 31; id <= 38; id = id == 36 ? 38 : id + 1) {
            assertEquals("lamp " + id + " is on", 1, MachineryRun.actor(id).frame);
        }
        assertTrue(level.getCameraTarget() == MachineryRun.player());

        // triggers 5, 6 in the pit: 105 kills at once
        MachineryRun.place(140);
        assertTrue(MachineryRun.holdUntil(GameRun.LEFT, new MachineryRun.Until() {
            boolean done() {
                return GameScreen2.phase == 3;
            }
        }, 5000));
        assertEquals(0, MachineryRun.player().health);
        assertFalse("the player is taken off", level.containsActor(MachineryRun.player()));
        assertTrue("left soft: again from the checkpoint", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() throws Exception {
                // Left soft is pressed on every poll, not once, so the test does not depend on
                // when the death screen starts taking keys.
                GameRun.press(GameRun.LEFT_SOFT);
                return GameScreen2.phase == 0;
            }
        }, 5000));
    }

    @Test
    public void aTriggerWhoseScriptFileIsMissingRunsNoScriptAndTheGameGoesOn() throws Exception {
        final GameScene level = MachineryRun.startLevel(2);
        final Sprite exit = (Sprite) MachineryRun.actor(3);
        // data[0] names the trigger's script file. There is no file 99 for level 2.
        exit.data[0] = 99;
        MachineryRun.clearGuards(new int[] {28});
        MachineryRun.place(1760);
        assertTrue("the trigger is touched", MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() {
                // The exit trigger leaving the level shows it was touched. No script may start
                // from it.
                return !level.containsActor(exit);
            }
        }, 5000));
        assertFalse("no script", MachineryRun.scriptRunning());
        final int x = MachineryRun.player().posX;
        assertTrue("the game goes on", MachineryRun.holdUntil(GameRun.LEFT, new MachineryRun.Until() {
            boolean done() {
                // More than 30 to the left of where he stood shows that control has come back.
                return MachineryRun.player().posX < x - 30;
            }
        }, 3000));
        assertEquals(0, GameScreen2.phase);
    }

    @Test
    public void aScriptFileShowsAMessageAndPlaysAStrike() throws Exception {
        MachineryRun.startLevel(1);
        final CombatUnit player = MachineryRun.player();
        ((Sprite) MachineryRun.actor(4)).data[0] = 9;
        // /scripts/1/9.srt of the tests: SET_MESSAGE 19 0, then PLAY_STRIKE 17 57 49 by the player
        assertTrue(MachineryRun.holdUntil(GameRun.RIGHT, new MachineryRun.Until() {
            boolean done() throws Exception {
                return MachineryRun.dialog() != null;
            }
        }, 5000));
        assertEquals("The alarm lamps are coming on!", MachineryRun.dialog());
        GameRun.press(GameRun.FIRE);
        // 57 and 49 are the frame arguments of PLAY_STRIKE in that script.
        assertTrue("the player punches enemy 17", FightMeleeTest.awaitFrame(player, 57, 3000));
        assertTrue("and stands again", MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                return !MachineryRun.scriptRunning() && player.frame == 49;
            }
        }, 5000));
    }
}
