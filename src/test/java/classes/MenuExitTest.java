package classes;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import brat2.Brat2;

import org.junit.Test;

public class MenuExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        GameRun.toMainMenu();
        GameRun.scrollTo("Exit");
        // MicroEmulator's MIDlet keeps this flag in a private field, so it is read by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // pressed only: after notifyDestroyed the canvas loop never finishes its frame, so nothing is left to release the key to
        GameScreen2.screen.keyPressed(GameRun.FIRE);
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s, because the destroy happens on the game's thread.
        while (!destroyed.getBoolean(Brat2.instance) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("notifyDestroyed was called", destroyed.getBoolean(Brat2.instance));
    }
}
