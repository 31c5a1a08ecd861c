package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MenuJobsTest {
    @Before
    public void toMainMenu() throws Exception {
        GameRun.toMainMenu();
    }

    private static Object menu() throws Exception {
        return GameRun.get(GameRun.game, "menu");
    }

    private static int cursor() throws Exception {
        // The cursor is a Byte field, read by reflection.
        return ((Byte) GameRun.get(menu(), "cursor_position")).intValue();
    }

    /** Moves the cursor of a list screen (options 60, graphics 100) by one row and waits for the slide to end. */
    private static void move(int key, int list) throws Exception {
        GameRun.press(key);
        // Waits for the list screen to come back, which marks the end of the slide.
        assertTrue(GameRun.await(true, list, 2000));
    }

    private static boolean awaitOption(int index, int value) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        // The game's thread writes the option, so it is polled for up to 2 s.
        while (GameScreen2.options[index] != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameScreen2.options[index] == value;
    }

    /** Puts a device in front of MicroEmulator's that records the vibrations asked for. */
    private static Vector recordVibrations() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final Vector vibrations = new Vector();
        // Proxy can only stand in for an interface. Every call is forwarded to the real device,
        // and vibrate is also recorded.
        Object recorder = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    // Records the first argument of each vibrate call.
                    vibrations.addElement(args[0]);
                }
                return method.invoke(device, args);
            }
        });
        // DeviceFactory keeps the current device in a private static field, hence the null target.
        Field current = DeviceFactory.class.getDeclaredField("device");
        current.setAccessible(true);
        current.set(null, recorder);
        return vibrations;
    }

    /** Runs GameScreen2's static initializer again, as the next start does, over the RMS of this JVM. */
    private static byte[] optionsReadAtNextStart() throws Exception {
        URL classes = GameScreen2.class.getProtectionDomain().getCodeSource().getLocation();
        // classes.* and brat2.* are loaded anew from the test's class directory, so their static
        // initializers run again. Everything else, including MicroEmulator and its record store,
        // comes from the parent.
        ClassLoader nextStart = new URLClassLoader(new URL[] {classes}, GameScreen2.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("classes.") && !name.startsWith("brat2.")) {
                    return super.loadClass(name, resolve);
                }
                // Returns an already loaded class, because defining the same name twice in one
                // loader throws LinkageError.
                Class loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        };
        // Initialising now runs the static initializer, which reads the saved options.
        Class type = Class.forName("classes.GameScreen2", true, nextStart);
        // A distinct class proves the fresh copy was loaded, not the test's own.
        assertTrue(type != GameScreen2.class);
        return (byte[]) type.getField("options").get(null);
    }

    @Test
    public void optionsToggleSoundAndVibrationSetGraphicsAndBackSavesForTheNextStart() throws Exception {
        GameRun.choose("Options");
        assertTrue(GameRun.await(true, 60, 2000));
        // Back is row 3, so three moves up reach row 0.
        assertEquals("the cursor starts on Back", 3, cursor());
        move(GameRun.UP, 60);
        move(GameRun.UP, 60);
        move(GameRun.UP, 60);
        assertEquals(0, cursor());

        GameRun.press(GameRun.FIRE);
        assertTrue("sound on", awaitOption(0, 1));
        // The static field sound is non-null only while the music plays.
        assertNotNull("the music plays", GameRun.get(GameScreen2.class, "sound"));
        GameRun.press(GameRun.FIRE);
        assertTrue("sound off", awaitOption(0, 0));
        assertNull("the music stops", GameRun.get(GameScreen2.class, "sound"));

        move(GameRun.DOWN, 60);
        // The real device is kept before it is replaced, so finally can put it back even when an
        // assertion fails.
        Device device = DeviceFactory.getDevice();
        Vector vibrations = recordVibrations();
        try {
            GameRun.press(GameRun.FIRE);
            assertTrue("vibration on", awaitOption(1, 1));
            assertEquals("turning it on vibrates", "[500]", vibrations.toString());
            GameRun.press(GameRun.FIRE);
            assertTrue("vibration off", awaitOption(1, 0));
            assertEquals("turning it off does not", 1, vibrations.size());
        } finally {
            Field current = DeviceFactory.class.getDeclaredField("device");
            current.setAccessible(true);
            current.set(null, device);
        }

        move(GameRun.DOWN, 60);
        GameRun.press(GameRun.FIRE);
        assertTrue("graphics levels", GameRun.await(true, 100, 2000));
        String[] rows = (String[]) GameRun.get(menu(), "sub_menu_options");
        assertEquals("[Low, Medium, High, Back]", Arrays.asList(rows).toString());
        assertEquals("the current level (marked) is High", 2, GameScreen2.options[2]);
        move(GameRun.UP, 100);
        GameRun.press(GameRun.FIRE);
        assertTrue("Low chosen", awaitOption(2, 0));
        // From Low, three rows down reach Back, the fourth row.
        move(GameRun.DOWN, 100);
        move(GameRun.DOWN, 100);
        move(GameRun.DOWN, 100);
        GameRun.press(GameRun.FIRE);
        assertTrue("back to the options", GameRun.await(true, 60, 2000));

        GameRun.press(GameRun.FIRE);
        assertTrue("Back returns to the main menu", GameRun.await(true, 50, 2000));
        // Sound off, vibration off and Low must come back as 0, 0 and 0 through the fresh static
        // initializer.
        assertEquals("the next start reads the saved options", "[0, 0, 0, -1, 0]", Arrays.toString(optionsReadAtNextStart()));
    }

    @Test
    public void helpScrollsALineAndFireGoesBack() throws Exception {
        GameRun.choose("Help");
        assertTrue(GameRun.await(true, 70, 2000));
        String[] lines = (String[]) GameRun.get(menu(), "instructions");
        // Six lines show at once, so scrolling needs more than six.
        assertTrue("help.txt wrapped to the screen: more lines than the six shown", lines.length > 6);
        BitmapFont font = (BitmapFont) GameRun.get(menu(), "font");
        for (int i = 0; i < lines.length; i++) {
            // 220 is the width the help text is wrapped to.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 220);
        }
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        // Counts the lines scrolled: two downs give 2, one up brings it back to 1.
        assertEquals(2, ((Short) GameRun.get(menu(), "instr_offset_y")).intValue());
        GameRun.press(GameRun.UP);
        assertEquals(1, ((Short) GameRun.get(menu(), "instr_offset_y")).intValue());
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.await(true, 50, 2000));
        assertEquals("Help", GameRun.selectedItem());
    }

    @Test
    public void aboutScrollsTheCreditsAtTheChosenSpeedAndFireReturns() throws Exception {
        GameRun.choose("About");
        assertTrue(GameRun.await(false, 6, 3000));
        assertEquals(2, ((Object[]) GameRun.get(GameRun.game, "titleImages")).length);
        assertTrue(((String[]) GameRun.get(GameRun.game, "aboutLines")).length >= 89);
        short y = ((Short) GameRun.get(GameRun.game, "aboutY")).shortValue();
        Thread.sleep(200);
        assertTrue("the credits scroll up", ((Short) GameRun.get(GameRun.game, "aboutY")).shortValue() < y);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        // Negative speeds scroll up. Going from -1 in steps of 1, two downs give -3 and three ups
        // give 0, where it stops.
        assertEquals("down: faster", -3, ((Short) GameRun.get(GameRun.game, "scrollSpeed")).intValue());
        GameRun.press(GameRun.UP);
        GameRun.press(GameRun.UP);
        GameRun.press(GameRun.UP);
        assertEquals("up: slower, down to a stop", 0, ((Short) GameRun.get(GameRun.game, "scrollSpeed")).intValue());
        GameRun.press(GameRun.FIRE);
        // Fire goes through the menu state before the main list shows.
        assertTrue(GameRun.await(false, 3, 3000));
        assertTrue("back in the main menu", GameRun.await(true, 50, 2000));
        assertEquals("About", GameRun.selectedItem());
    }
}
