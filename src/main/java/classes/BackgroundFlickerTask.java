/*
 * Timer task bound to one MenuScreen: shows image 1 as background for 100 ms, restores image 0,
 * then has the screen reschedule it.
 */
package classes;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

// briefly swaps the menu background for its flicker image, then schedules the next flicker
final class BackgroundFlickerTask extends TimerTask {

    private final MenuScreen screen;

    BackgroundFlickerTask(MenuScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        Image[] images = MenuScreen.getMenuImages(this.screen);
        // With no images loaded, returning here also skips rescheduling, so the flicker stops.
        if (images == null) {
            return;
        }
        MenuScreen.setBackground(this.screen, images[1]);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        MenuScreen.setBackground(this.screen, images[0]);
        try {
            MenuScreen.reschedule(this.screen);
        } catch (Exception e) {
        }
    }
}
