package classes;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet once per test JVM in MicroEmulator's Headless mode and drives it by keys. */
final class GameRun {
    /**
     * Key codes as passed to keyPressed; STAR is the character code of '*'.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;
    /**
     * The one game screen shared by every test in the JVM; null until start() has run.
     */
    static GameScreen2 game;

    static GameScreen2 start() throws Exception {
        return start(new String[0]);
    }

    /** Starts the MIDlet with extra MicroEmulator arguments (e.g. "--propertiesjad", "brat2.jad") before the class name. */
    static synchronized GameScreen2 start(String[] extraArgs) throws Exception {
        // Only the first call starts MicroEmulator. Later calls return the same screen, so game
        // state carries over from test to test.
        if (game == null) {
            // Built as --usesystemclassloader, then the extra arguments, then the MIDlet class
            // last. Two extras give four elements.
            String[] args = new String[extraArgs.length + 2];
            args[0] = "--usesystemclassloader";
            System.arraycopy(extraArgs, 0, args, 1, extraArgs.length);
            args[args.length - 1] = "brat2.Brat2";
            Headless.main(args);
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for the screen to exist and reach state 3, the loaded menu.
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
        // 150 ms held plus 120 ms after release: about 270 ms per press.
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        GameScreen2.screen.keyPressed(keyCode);
        Thread.sleep(millis);
        GameScreen2.screen.keyReleased(keyCode);
        // The pause after release lets the game see the key let go, so the next press counts as a
        // new one.
        Thread.sleep(120);
    }

    /** Presses one of the keys named above for one game frame, however slowly the game runs; returns once the game has seen it let go. */
    static void tap(int keyCode) throws InterruptedException {
        // The game's key slot: FIRE 0, LEFT_SOFT 1, RIGHT_SOFT 2, STAR 8, and 3 - code for the
        // directions (UP -1 gives 4, RIGHT -4 gives 7).
        int key = keyCode == FIRE ? 0 : keyCode == LEFT_SOFT ? 1 : keyCode == RIGHT_SOFT ? 2 : keyCode == STAR ? 8 : 3 - keyCode;
        // One 2 s deadline covers both waits; past it, tap returns without an error.
        long end = System.currentTimeMillis() + 2000;
        GameScreen2.screen.keyPressed(keyCode);
        // Held until the game has counted at least one frame of it.
        while (GameScreen2.screen.heldFrames[key] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        GameScreen2.screen.keyReleased(keyCode);
        while (GameScreen2.screen.heldFrames[key] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class yields its static field, any other object its own instance field.
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int menuState() throws Exception {
        return ((Byte) get(get(game, "menu"), "menu_state")).intValue();
    }

    /** Starts the game if needed and brings it to the main-menu carousel: skips the splash, answers "no" to the sound prompt. */
    static void toMainMenu() throws Exception {
        start();
        // States up to 16 are the splash: fire moves on to 40, the sound prompt. There, Down then
        // fire answers no.
        if (menuState() <= 16) {
            press(FIRE);
            await(true, 40, 3000);
        }
        if (menuState() == 40) {
            press(DOWN);
            await(true, 40, 2000);
            press(FIRE);
        }
        if (!await(true, 50, 3000)) {
            throw new AssertionError("the main menu did not show");
        }
    }

    /** The item on the selected row of the main-menu (state 50) or level-select (state 90) carousel. */
    static String selectedItem() throws Exception {
        Object menu = get(game, "menu");
        // States from 90 up are the level-select carousel.
        boolean levels = menuState() >= 90;
        String[] items = (String[]) get(menu, levels ? "level_menu_items" : "main_menu_items");
        int count = ((Byte) (levels ? get(MenuScreen.class, "level_menu_count") : get(menu, "main_menu_count"))).intValue();
        // The selected row sits two below the first visible item, wrapping: first visible 5 of 6
        // items gives (5+2)%6=1.
        return items[(((Byte) get(menu, "first_visible_idx")).intValue() + 2) % count];
    }

    /** Scrolls the carousel down until the item is on the selected row. */
    static void scrollTo(String item) throws Exception {
        int carousel = menuState();
        // At most 12 Down presses, then the item counts as missing.
        for (int i = 0; i < 12 && !selectedItem().equals(item); i++) {
            press(DOWN);
            // Waits for the carousel's state after each scroll before reading it again.
            await(true, carousel, 2000);
        }
        if (!selectedItem().equals(item)) {
            throw new AssertionError("no menu item " + item);
        }
    }

    static void choose(String item) throws Exception {
        scrollTo(item);
        press(FIRE);
    }

    /** Draws the current screen offscreen, as the canvas shows it, and returns its 240 x 320 pixels (0xAARRGGBB, row by row). */
    static int[] screenshot() {
        Image image = Image.createImage(240, 320);
        // Drawn under the game's lock, so the game thread cannot change the scene halfway through
        // the frame.
        synchronized (game) {
            game.render(image.getGraphics());
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** Waits until the menu state or the game state (when menu is false) equals the value. */
    static boolean await(boolean menu, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Polled every 20 ms until the deadline.
            if ((menu ? menuState() : game.state) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
