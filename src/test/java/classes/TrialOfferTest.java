package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import brat2.Brat2;

import org.junit.Test;

public class TrialOfferTest {
    /** Starts level 2 as the menu does and skips its briefing; true if a new trial Timer was scheduled. */
    static boolean enterLevel(GameScreen2 game) throws Exception {
        // java.util.Timer names its threads "Timer-" plus a number, so a name missing from this
        // snapshot marks a Timer created by the level.
        Vector before = timerThreads();
        synchronized (game) {
            // Index 1 is level 2, as the index is zero-based.
            game.startLevel((byte) 1);
        }
        assertTrue("the briefing shows", GameRun.await(false, 2, 15000));
        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("the level plays", GameRun.await(false, 4, 5000));
        for (Enumeration e = timerThreads().elements(); e.hasMoreElements();) {
            if (!before.contains(e.nextElement())) {
                return true;
            }
        }
        return false;
    }

    private static Vector timerThreads() {
        // activeCount is only an estimate and enumerate silently drops threads that don't fit, so
        // 16 spare slots are added.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int count = Thread.enumerate(threads);
        Vector names = new Vector();
        for (int i = 0; i < count; i++) {
            if (threads[i].getName().startsWith("Timer-")) {
                names.addElement(threads[i].getName());
            }
        }
        return names;
    }

    private static void toMenu(GameScreen2 game) throws Exception {
        // No press is sent when the state is already 3, the state then awaited.
        if (game.state != 3) {
            GameRun.press(GameRun.LEFT_SOFT);
        }
        assertTrue(GameRun.await(false, 3, 10000));
    }

    @Test
    public void trialTimerBringsUpTheOfferAndRightSoftReturnsToTheMenu() throws Exception {
        GameScreen2 game = GameRun.start();
        assertTrue("entering a level schedules the trial timer", enterLevel(game));
        // Running the task directly fires the offer at once instead of waiting for the Timer.
        new SmsSendTask(game).run();
        assertTrue("the offer shows", GameRun.await(false, 14, 5000));
        assertEquals(null, game.game);
        GameRun.press(GameRun.RIGHT_SOFT);
        assertTrue("back to the menu", GameRun.await(false, 3, 10000));
    }

    @Test
    public void failedSendShowsTheFailureScreenAndTheGameStaysATrial() throws Exception {
        GameScreen2 game = GameRun.start();
        enterLevel(game);
        new SmsSendTask(game).run();
        assertTrue(GameRun.await(false, 14, 5000));
        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("the failure screen shows", GameRun.await(false, 11, 10000));
        Object sender = GameRun.get(GameRun.get(game, "controller"), "store");
        assertEquals("sms://7063", GameRun.get(sender, "address"));
        assertEquals("BRAT2", GameRun.get(sender, "body"));
        // Only the first seven characters are compared, so the rest of the item may differ from
        // strings[46].
        assertEquals(GameScreen2.strings[46].substring(0, 7), ((String[]) GameRun.get(game, "menuItems"))[0].substring(0, 7));
        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("back to the menu", GameRun.await(false, 3, 5000));
        assertTrue("still a trial", ResourceLoader.isTimerEnabled(Brat2.instance));
    }

    @Test
    public void sendFailingAfterTheSendingScreenDoesNotLeaveThePlayerThere() throws Exception {
        GameScreen2 game = GameRun.start();
        toMenu(game);
        game.onSending();
        assertTrue("the sending screen shows", GameRun.await(false, 9, 5000));
        game.onError();
        assertTrue("the failure screen shows", GameRun.await(false, 11, 5000));
        GameRun.press(GameRun.LEFT_SOFT);
        assertTrue("back to the menu", GameRun.await(false, 3, 5000));
    }

    @Test
    public void timerFiringOutsidePlayShowsNoOffer() throws Exception {
        GameScreen2 game = GameRun.start();
        toMenu(game);
        new SmsSendTask(game).run();
        // The pause gives a wrongly shown offer time to appear; without it the state check would
        // pass at once.
        Thread.sleep(300);
        assertEquals(3, game.state);
    }
}
