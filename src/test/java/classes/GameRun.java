package classes;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the real MIDlet once per test JVM in MicroEmulator's Headless mode and drives it by keys. */
final class GameRun {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;
    static GameScreen2 game;

    static synchronized GameScreen2 start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "brat2.Brat2"});
            long end = System.currentTimeMillis() + 20000;
            while (GameScreen2.instance == null || GameScreen2.instance.state != 3) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the menu did not load");
                }
                Thread.sleep(50);
            }
            game = GameScreen2.instance;
        }
        return game;
    }

    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        GameScreen2.screen.keyPressed(keyCode);
        Thread.sleep(millis);
        GameScreen2.screen.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int menuState() throws Exception {
        return ((Byte) get(get(game, "menu"), "menu_state")).intValue();
    }

    /** Waits until the menu state or the game state (when menu is false) equals the value. */
    static boolean await(boolean menu, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if ((menu ? menuState() : game.state) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
