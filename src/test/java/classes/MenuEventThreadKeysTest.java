package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import brat2.Brat2;

import org.junit.Test;

/** Keys as MicroEmulator's window delivers them: on its event thread, which also services the canvas repaints. */
public class MenuEventThreadKeysTest {
    private static void onEventThread(final int keyCode, final boolean pressed) {
        // callSerially runs the key on the display's event thread and returns without waiting for
        // it.
        Display.getDisplay(Brat2.instance).callSerially(new Runnable() {
            public void run() {
                if (pressed) {
                    GameScreen2.screen.keyPressed(keyCode);
                } else {
                    GameScreen2.screen.keyReleased(keyCode);
                }
            }
        });
    }

    @Test
    public void keysFromTheEventThreadReachTheGame() throws Exception {
        GameRun.start();
        for (int i = 0; i < 2; i++) {
            onEventThread(GameRun.FIRE, true);
            // Each press is held 150 ms so that game frames see it before the release.
            Thread.sleep(150);
            onEventThread(GameRun.FIRE, false);
            Thread.sleep(120);
        }
        assertTrue("fire skips the splashes and answers the sound prompt", GameRun.await(true, 50, 3000));
    }

    private static int gameLoops() {
        // 16 spare slots, because enumerate drops threads that do not fit and threads may start
        // after activeCount.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int count = Thread.enumerate(threads), loops = 0;
        for (int i = 0; i < count; i++) {
            StackTraceElement[] frames = threads[i].getStackTrace();
            for (int k = 0; k < frames.length; k++) {
                // Every thread currently inside GameScreen.run counts as one game loop.
                if (frames[k].getClassName().equals("classes.GameScreen") && frames[k].getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }

    @Test
    public void hideThenShowLeavesOneGameLoopWhichLetsKeysInBetweenFrames() throws Exception {
        GameRun.start();
        GameScreen2.screen.hideNotify();
        GameScreen2.screen.showNotify();
        // Gives a loop stopped by hideNotify time to leave run before the threads are counted.
        Thread.sleep(300);
        assertEquals("one game loop", 1, gameLoops());
        long waited = 0;
        for (int i = 0; i < 20; i++) {
            // 13 ms between events spreads them over frames. 200 ms for 20 events allows under 10
            // ms each, so keyReleased must not wait out a whole frame.
            Thread.sleep(13);
            long start = System.currentTimeMillis();
            GameScreen2.screen.keyReleased(35);
            waited += System.currentTimeMillis() - start;
        }
        assertTrue("20 key events waited " + waited + " ms for the game loop", waited < 200);
    }
}
