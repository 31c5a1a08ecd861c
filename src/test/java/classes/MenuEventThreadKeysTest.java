package classes;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import brat2.Brat2;

import org.junit.Test;

/** Keys as MicroEmulator's window delivers them: on its event thread, which also services the canvas repaints. */
public class MenuEventThreadKeysTest {
    private static void onEventThread(final int keyCode, final boolean pressed) {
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
            Thread.sleep(150);
            onEventThread(GameRun.FIRE, false);
            Thread.sleep(120);
        }
        assertTrue("fire skips the splashes and answers the sound prompt", GameRun.await(true, 50, 3000));
    }
}
