package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuLevelSelectTest {
    @Test
    public void continueAndLevelSelectShowOnceLevelsWereReached() throws Exception {
        GameRun.start();
        // as a previous session left them: level 2 started last, level 3 reached (options[3], options[4])
        GameScreen2.options[3] = 1;
        // A previous session is faked by writing the saved options directly before the menu is
        // built.
        GameScreen2.options[4] = 2;
        GameRun.toMainMenu();
        Object menu = GameRun.get(GameRun.game, "menu");
        String[] items = (String[]) GameRun.get(menu, "main_menu_items");
        int count = ((Byte) GameRun.get(menu, "main_menu_count")).intValue();
        // The items array may hold more entries than show. Only the first main_menu_count entries
        // count.
        assertEquals("[Continue, Select level, New game, Options, Help, About, Exit]", Arrays.asList(items).subList(0, count).toString());

        GameRun.choose("Select level");
        assertTrue(GameRun.await(true, 90, 2000));
        // Three levels are listed because options[4] is 2.
        assertEquals("the reached levels and Back", "[1. The Bank, 2. Underground, 3. The Vault, Back]",
                Arrays.asList((String[]) GameRun.get(menu, "level_menu_items")).toString());
        assertEquals("1. The Bank", GameRun.selectedItem());
        GameRun.press(GameRun.DOWN);
        assertTrue(GameRun.await(true, 90, 2000));
        assertEquals("2. Underground", GameRun.selectedItem());
        GameRun.choose("Back");
        assertTrue(GameRun.await(true, 50, 2000));
        assertEquals("Select level", GameRun.selectedItem());

        GameRun.choose("Continue");
        long end = System.currentTimeMillis() + 2000;
        // Polls while the game is still in the menu state.
        while (GameRun.game.state == 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // 1 is the value put in options[3], the zero-based index of level 2.
        assertEquals("Continue starts the last level", 1, ((Byte) GameRun.get(GameRun.game, "startedLevel")).intValue());
        assertTrue("the menu is left", GameRun.game.state != 3);
    }
}
