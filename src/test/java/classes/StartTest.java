package classes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundPromptThenMainMenu() throws Exception {
        GameRun.start();
        assertTrue(GameRun.await(true, 11, 3000));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.await(true, 40, 5000));
    }
}
