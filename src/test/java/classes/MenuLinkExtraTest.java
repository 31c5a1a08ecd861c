package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import brat2.Brat2;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The link and extra items, with the MIDlet properties of the brat2.jad shipped beside the README. */
public class MenuLinkExtraTest {
    /**
     * Each test starts the game afresh from the jad, so the extra text asserted below comes from
     * its properties.
     */
    @Before
    public void toMainMenu() throws Exception {
        GameRun.start(new String[] {"--propertiesjad", "brat2.jad"});
        GameRun.toMainMenu();
    }

    @Test
    public void extraOpensTheDialogBoxWhoseBackCommandReturnsToTheMenu() throws Exception {
        assertEquals("More games and news at example.com", Brat2.instance.extraData);
        GameRun.choose(GameScreen2.strings[5]);
        assertTrue(GameRun.await(false, 8, 3000));
        Display display = Display.getDisplay(Brat2.instance);
        DialogBox dialog = (DialogBox) display.getCurrent();
        assertEquals(GameScreen2.strings[43], dialog.getTitle());
        assertEquals(Brat2.instance.extraData, ((StringItem) dialog.get(0)).getText());
        // getCommands is not public on Displayable, so reflection reads it; the back command is
        // taken as the first one added.
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Command back = (Command) ((Vector) commands.invoke(dialog, new Object[0])).elementAt(0);
        assertEquals(Command.BACK, back.getCommandType());
        // Calling commandAction directly acts as the user choosing the back command.
        dialog.commandAction(back, dialog);
        assertTrue(GameRun.await(false, 3, 3000));
        assertSame(GameScreen2.screen, display.getCurrent());
        assertTrue("the menu runs again", GameRun.await(true, 50, 2000));
    }

    @Test
    public void linkOpensTheUrlThroughPlatformRequest() throws Exception {
        final Vector messages = new Vector();
        // The emulator reports the platform request as a message, and the URL text is the only
        // effect that can be checked.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.addElement(text);
            }
        });
        GameRun.choose(GameScreen2.strings[7]);
        // Polls for up to 3 s in 20 ms steps, since the message may arrive after choose returns.
        long end = System.currentTimeMillis() + 3000;
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("[MIDlet requests that the device handle the following URL: http://example.com/brat2]", messages.toString());
        assertTrue(GameRun.await(true, 50, 2000));
    }
}
