package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuStartTest {
    @Test
    public void splashesThenSoundPromptThenMainMenuCarousel() throws Exception {
        GameRun.start();
        assertTrue("first splash", GameRun.await(true, 11, 3000));
        // The longer 9 s wait covers both fades, which run on their own without input.
        assertTrue("the first splash fades out and the second fades in by itself", GameRun.await(true, 13, 9000));
        GameRun.press(GameRun.FIRE);
        assertTrue("fire skips the splashes to the sound prompt", GameRun.await(true, 40, 3000));
        assertEquals("yes is preselected", 1, ((Byte) GameRun.get(GameRun.get(GameRun.game, "menu"), "cursor_position")).intValue());
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.await(true, 50, 3000));
        assertEquals("yes turns the music on", 1, GameScreen2.options[0]);
        assertNotNull(GameRun.get(GameScreen2.class, "sound"));

        // The array holds every item; only the first main_menu_count are shown, so the list is cut
        // there.
        String[] items = (String[]) GameRun.get(GameRun.get(GameRun.game, "menu"), "main_menu_items");
        int count = ((Byte) GameRun.get(GameRun.get(GameRun.game, "menu"), "main_menu_count")).intValue();
        assertEquals("no level started, no link or extra data: the mask hides those items",
                "[New game, Options, Help, About, Exit]", Arrays.asList(items).subList(0, count).toString());
        assertEquals("New game", GameRun.selectedItem());
        GameRun.press(GameRun.DOWN);
        assertTrue(GameRun.await(true, 50, 2000));
        assertEquals("Options", GameRun.selectedItem());
        // From Options, the first up returns to New game and the second wraps to the last item.
        GameRun.press(GameRun.UP);
        assertTrue(GameRun.await(true, 50, 2000));
        GameRun.press(GameRun.UP);
        assertTrue(GameRun.await(true, 50, 2000));
        assertEquals("up wraps round", "Exit", GameRun.selectedItem());
    }
}
