package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PauseMenu {

    private final BitmapFont font;
    private final Image[] fontWhite;
    private final Image[] fontGray;
    private final String title;
    private final String[] items;
    private byte cursor = 0;
    // false until the soft key that opened the menu is let go
    private boolean released = false;

    PauseMenu(Image[] white, Image[] gray) {
        this.font = new BitmapFont("/fonts/font.ffp", true);
        this.fontWhite = white;
        this.fontGray = gray;
        this.font.glyphs = white;
        this.title = GameScreen2.strings[GameScreen2.pausedText];
        this.items = new String[] {
            GameScreen2.strings[GameScreen2.resumeText],
            GameScreen2.strings[GameScreen2.restartText],
            GameScreen2.strings[GameScreen2.checkpointText],
            GameScreen2.strings[GameScreen2.mainMenuText]};
    }

    /**
     * The soft key that opened the menu may still be down on the first frames.
     */
    final void update(GameScreen screen) {
        // Input is ignored until both soft keys are up, so the opening press cannot also pick an
        // item. Letting go resets the cursor to Resume.
        if (!this.released) {
            if (screen.isLeftSoftHeld() || screen.isRightSoftHeld()) {
                return;
            }
            this.released = true;
            this.cursor = 0;
        }
        // Keys act only on the first frame of a press (held count 0), so holding a key moves the
        // cursor one step. Adding 3 mod 4 steps up with wrap-around, so 0 goes to 3.
        if (screen.isUp() && screen.getUpHeldFrames() == 0) {
            this.cursor = (byte) ((this.cursor + 3) % 4);
        } else if (screen.isDown() && screen.getDownHeldFrames() == 0) {
            this.cursor = (byte) ((this.cursor + 1) % 4);
        } else if (screen.isFire() && screen.getFireHeldFrames() == 0 || screen.keyDown[1] && screen.heldFrames[1] == 0 || screen.keyDown[2] && screen.heldFrames[2] == 0) {
            // Wait for a release again, so the choosing key does not act when the menu next opens.
            this.released = false;
            switch (this.cursor) {
                case 0:
                    GameScreen2.instance.game.paused = false;
                    break;
                case 1:
                    GameScreen2.restartLevel();
                    break;
                case 2:
                    GameScreen2.enterGame();
                    break;
                // Item 3 returns to the main menu.
                default:
                    GameScreen2.hint = GameScreen2.strings[GameScreen2.menuText];
                    GameScreen2.instance.setStates(new byte[] {4}, new byte[] {3}, (byte) 3);
                    break;
            }
        }
    }

    final void paint(Graphics g) {
        // Undo any translation so the menu draws in screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0);
        g.fillRect(0, 80, 240, 150);
        this.font.glyphs = this.fontWhite;
        // Text is centred on a 240-wide screen, so a 100-pixel title starts at x 70.
        this.font.drawString(g, 240 - this.font.stringWidth(this.title) >> 1, 90, this.title);
        g.drawImage(GameScreen2.uiImages[1], 0, 112, 0);
        g.drawImage(GameScreen2.uiImages[0], 0, 230 - GameScreen2.uiImages[0].getHeight(), 0);
        g.setColor(4011817);
        // The bar sits 2 pixels above its item's text, and rows are 24 apart. Item 2 gets a bar at
        // y 170 and text at y 172.
        g.fillRoundRect(17, 122 + this.cursor * 24, 206, 17, 4, 4);
        for (int i = 0; i < 4; i++) {
            this.font.glyphs = i == this.cursor ? this.fontWhite : this.fontGray;
            this.font.drawString(g, 240 - this.font.stringWidth(this.items[i]) >> 1, 124 + i * 24, this.items[i]);
        }
        // Leave the glyphs white, as the constructor set them.
        this.font.glyphs = this.fontWhite;
    }
}
