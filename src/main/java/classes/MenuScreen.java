/*
 * Runs the front-end menus as a state machine kept in menu_state: three fading splash images
 * (11..16), a two-choice prompt that sets options[0] (40s), the wrapping main menu (50s), an
 * options list (60s), a scrolling help text (70), a wrapping level list (90s), a four-row list
 * stored in options[2] (100s) and a centred text page (110). update is called once per frame to
 * read keys and step slides and fades. render draws the current state from the same fields, such
 * as scroll_offset, highlight_y, highlighted_row and anim_frame. A select press only starts a
 * flash: paintHighlight counts frames during render and sets selection_done, and the next update
 * performs the chosen action. enter must run before the first update to choose the splash or the
 * main menu, and release frees the images and cancels the timer that scheduleTimer uses.
 */
package classes;

import brat2.Brat2;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen implements Scene {

    /**
     * Current screen and animation phase; units 1 and 2 within a group of ten are that screen's
     * slide animations, and 11..16 are the splash phases.
     */
    private byte menu_state;
    // which of the first ten strings appear in the main menu
    private static final boolean[] enabled_menu_items_mask = {false, false, true, true, true, true, false, true, true, true};
    /**
     * Static, so shared by every MenuScreen; set to options[4] + 2 when the level list opens and
     * used as the modulus that wraps that list.
     */
    private static byte level_menu_count = 9;
    /**
     * Row count of sub_menu_options for the prompt, options and graphics lists; static like
     * level_menu_count.
     */
    private static byte list_item_count = 0;
    /**
     * Updates left before the next splash fade step; 10 gives a pause at the start of a fade and
     * during each hold, and 1 makes steps run every update.
     */
    private byte fade_delay = 10;
    /**
     * Counter advanced during render by the scroll arrows and the selection flash; each of those
     * effects resets it to 0 when it starts.
     */
    private byte anim_frame = 0;
    private BitmapFont font;
    private Image[] menu_images;
    private Image splash_image;
    private Image background_image = null;
    private Image[] font_white_bold = null;
    private Image[] font_normal = null;
    /**
     * Brightness passed to ResourceLoader.fadeImage; during each splash it rises from -230 to at
     * least 0 and falls back to -230 or below.
     */
    private short fade_level = 0;
    /**
     * In splash states this gates the splash image; in menu states it gates menu_images[4] and the
     * bottom bar.
     */
    private boolean overlay_visible = false;
    private Timer menu_timer = null;
    private String[] instructions = null;
    private String[] main_menu_items = {" ", " ", " ", " ", " ", " "};
    /**
     * Filled by buildMainMenu with the labels of enabled entries in order; enabled_item_ids holds
     * each entry's original index 0..9 at the same position.
     */
    private final String[] enabled_menu_items = new String[10];
    private String[] sub_menu_options = null;
    private String[] level_menu_items = null;
    private byte main_menu_count = 0;
    /**
     * Index of the item drawn in row 0; the selected item sits two rows below it, at
     * (first_visible_idx + 2) % count.
     */
    private byte first_visible_idx = 0;
    private int[] enabled_item_ids = new int[10];
    /**
     * Pixel offset of the current slide, stepped by 4 per update up to plus or minus 24 (one row)
     * and then reset to 0.
     */
    private byte scroll_offset = 0;
    /**
     * Row drawn with the bold glyphs; 2 at rest, moved to 1 or 3 during a scroll so the incoming
     * item is already bold while it slides under the bar.
     */
    private byte highlighted_row = 2;
    /**
     * Selected row of sub_menu_options in states 40, 60 and 100; row 0 of the prompt is a caption,
     * so there the cursor stays in 1..2.
     */
    private byte cursor_position = 0;
    /**
     * Index of the first of the six text lines shown in states 70 and 110.
     */
    private short instr_offset_y;
    /**
     * Pressed-arrow flags read by paintScrollArrows, which clears both a few renders after
     * anim_frame is reset.
     */
    private boolean scroll_up_held = false;
    private boolean scroll_down_held = false;
    /**
     * Top-left of the rounded selection bar; y follows 167 + 24 * row, e.g. 191 for row 1, 215 for
     * row 2 and 239 for row 3, just under text drawn at 169 + 24 * row.
     */
    private short highlight_x;
    private short highlight_y;
    /**
     * Set by handleSelectKey; while true, list input is ignored and the bar is drawn in the flash
     * colour.
     */
    private boolean selection_flashing = false;
    /**
     * Set when the flash has run long enough, or at once in splash states; the next update
     * consumes it and runs the chosen action.
     */
    private boolean selection_done = false;
    /**
     * Marks the ten-update pause at full or zero brightness between fade phases.
     */
    private boolean fade_hold = false;
    /**
     * State the text page returns to on select: 100 goes back to the graphics list, any other
     * value to the options list.
     */
    private static byte text_return_state = 0;
    /**
     * highlight_y captured by changeState, so a slide can place the bar at this start plus
     * scroll_offset.
     */
    private short anim_start_y = 0;

    /**
     * Loads the menu image set and the font, reporting progress to GameScreen2 after each, and
     * creates the timer used by scheduleTimer. Both glyph arrays are kept so drawing code can
     * switch font.glyphs between the bold and normal sets before each string.
     */
    MenuScreen(Image[] fontWhite, Image[] fontGray) {
        try {
            // Only the first image group from the file is kept; the code uses entries 3, 5 and 6
            // as splash images, 0 as the menu background, and 2 and 4 as fixed menu art.
            this.menu_images = ResourceLoader.loadImages("/mdec.fpi", null, null)[0];
        } catch (IOException e) {
        }
        this.splash_image = this.menu_images[3];
        GameScreen2.addProgress(10);
        this.font = new BitmapFont("/fonts/font.ffp", true);
        this.font_white_bold = fontWhite;
        this.font_normal = fontGray;
        this.font.glyphs = fontWhite;
        GameScreen2.addProgress(10);
        this.menu_timer = new Timer();
    }

    /**
     * introShown is set to true on every call, so the splash sequence plays only on the first
     * entry and later entries go straight to the main menu. The splash path turns options[0] off
     * until the prompt that follows the splash sets it.
     */
    final void enter() {
        if (!Brat2.introShown) {
            GameScreen2.options[0] = 0;
            this.menu_state = 11;
            this.fade_delay = 10;
            this.overlay_visible = false;
            // Start fully dark; state 11 raises this toward 0.
            this.fade_level = -230;
        } else {
            this.background_image = this.menu_images[0];
            buildMainMenu();
            scheduleTimer();
        }
        Brat2.introShown = true;
    }

    /**
     * Stops music, drops the image references and cancels the timer; the timer field becomes null,
     * so scheduleTimer and reschedule need a screen that has not been released.
     */
    final void release() {
        GameScreen2.stopMusic();
        this.menu_images = null;
        this.splash_image = null;
        this.background_image = null;
        this.menu_timer.cancel();
        this.menu_timer = null;
    }

    public final void onHide() {
        GameScreen2.stopMusic();
    }

    public final void onShow() {
        GameScreen2.playMusic((byte) 0, (byte) -1);
    }

    /**
     * Draws the screen for menu_state. Each list sets font.glyphs right before drawing a string,
     * because one font object serves both the normal and the bold text.
     */
    public final void render(Graphics g) {
        switch (this.menu_state) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                paintBackground(g, null);
                if (this.overlay_visible) {
                    // Anchor 3 (HCENTER | VCENTER) centres the splash on (120, 160), the middle of
                    // the 240 by 320 area painted by paintBackground.
                    g.drawImage(this.splash_image, 120, 160, 3);
                    return;
                }
                break;
            case 40:
            case 41:
            case 42:
                {
                    paintBackground(g, this.background_image);
                    // Anchor 17 (HCENTER | TOP) centres the image horizontally with its top edge
                    // at y 268.
                    g.drawImage(this.menu_images[4], 120, 268, 17);
                    drawBottomBar(g);
                    paintHighlight(g);
                    if (this.sub_menu_options != null) {
                        // Rows are drawn last to first; each label is centred with (240 - width)
                        // >> 1 at y 169 + 24 * row, so a 60-pixel label in row 1 lands at x 90, y
                        // 193.
                        for (int i = list_item_count - 1; i >= 0; i--) {
                            // the first row is a caption and is always drawn highlighted
                            if (i != this.cursor_position && i != 0) {
                                this.font.glyphs = this.font_normal;
                                this.font.drawString(g, 240 - this.font.stringWidth(this.sub_menu_options[i]) >> 1, 169 + i * 24, this.sub_menu_options[i]);
                            } else {
                                this.font.glyphs = this.font_white_bold;
                                this.font.drawString(g, 240 - this.font.stringWidth(this.sub_menu_options[i]) >> 1, 169 + i * 24, this.sub_menu_options[i]);
                            }
                        }
                    }
                    return;
                }
            case 50:
            case 51:
            case 52:
                paintBackground(g, this.background_image);
                if (this.overlay_visible) {
                    g.drawImage(this.menu_images[4], 120, 268, 17);
                    drawBottomBar(g);
                }
                paintHighlight(g);
                // The three menu states share this drawing; in 51 and 52 scroll_offset shifts
                // every row while highlighted_row marks the incoming item.
                paintMenuItems(g, this.main_menu_items, this.main_menu_count);
                paintScrollArrows(g, true);
                return;
            case 60:
            case 61:
            case 62:
                {
                    paintBackground(g, this.background_image);
                    if (this.overlay_visible) {
                        g.drawImage(this.menu_images[4], 120, 268, 17);
                        drawBottomBar(g);
                    }
                    paintHighlight(g);
                    if (this.sub_menu_options != null) {
                        for (int i = list_item_count - 1; i >= 0; i--) {
                            if (i == this.cursor_position) {
                                this.font.glyphs = this.font_white_bold;
                                this.font.drawString(g, 240 - this.font.stringWidth(this.sub_menu_options[i]) >> 1, 169 + i * 24, this.sub_menu_options[i]);
                            } else {
                                this.font.glyphs = this.font_normal;
                                this.font.drawString(g, 240 - this.font.stringWidth(this.sub_menu_options[i]) >> 1, 169 + i * 24, this.sub_menu_options[i]);
                            }
                            // on/off icons for the first two settings rows
                            int soundIcon;
                            // The cursor on the row picks image 9 or 7, and any other row picks 8
                            // or 6; in each pair the first is used when the option equals 1.
                            if (this.cursor_position == 0) {
                                soundIcon = GameScreen2.options[0] == 1 ? 9 : 7;
                            } else {
                                soundIcon = GameScreen2.options[0] == 1 ? 8 : 6;
                            }
                            g.drawImage(GameScreen2.uiImages[soundIcon], 173, 172, 0);
                            int vibrationIcon;
                            if (this.cursor_position == 1) {
                                vibrationIcon = GameScreen2.options[1] == 1 ? 9 : 7;
                            } else {
                                vibrationIcon = GameScreen2.options[1] == 1 ? 8 : 6;
                            }
                            g.drawImage(GameScreen2.uiImages[vibrationIcon], 173, 196, 0);
                        }
                    }
                    return;
                }
            case 70:
                // Help text: six left-aligned lines from y 152, arrows at the text-panel positions
                // and the back label at the bottom right.
                paintBackground(g, this.background_image);
                paintTextPanel(g);
                paintText(g, false, false);
                paintScrollArrows(g, false);
                this.font.glyphs = this.font_normal;
                this.font.drawString(g, 185, 304, GameScreen2.strings[GameScreen2.backText]);
                return;
            case 90:
            case 91:
            case 92:
                paintBackground(g, this.background_image);
                if (this.overlay_visible) {
                    g.drawImage(this.menu_images[4], 120, 268, 17);
                    drawBottomBar(g);
                }
                paintHighlight(g);
                // Same wrapping list as the main menu, using the level labels and
                // level_menu_count.
                paintMenuItems(g, this.level_menu_items, level_menu_count);
                paintScrollArrows(g, true);
                break;
            case 100:
            case 101:
            case 102:
                {
                    paintBackground(g, this.background_image);
                    g.drawImage(this.menu_images[4], 120, 268, 17);
                    drawBottomBar(g);
                    paintHighlight(g);
                    if (this.sub_menu_options != null) {
                        for (int i = list_item_count - 1; i >= 0; i--) {
                            if (i == this.cursor_position) {
                                this.font.glyphs = this.font_white_bold;
                                this.font.drawString(g, 240 - this.font.stringWidth(this.sub_menu_options[i]) >> 1, 169 + i * 24, this.sub_menu_options[i]);
                                // Marks the row whose index equals options[2], with image 9 when
                                // the cursor is on it and 8 otherwise.
                                if (GameScreen2.options[2] == i) {
                                    g.drawImage(GameScreen2.uiImages[9], 173, 172 + i * 24, 0);
                                }
                            } else {
                                this.font.glyphs = this.font_normal;
                                this.font.drawString(g, 240 - this.font.stringWidth(this.sub_menu_options[i]) >> 1, 169 + i * 24, this.sub_menu_options[i]);
                                if (GameScreen2.options[2] == i) {
                                    g.drawImage(GameScreen2.uiImages[8], 173, 172 + i * 24, 0);
                                }
                            }
                        }
                    }
                    return;
                }
            // Centred text page: lines are centred both vertically and horizontally and no arrows
            // are drawn.
            case 110:
                paintBackground(g, this.background_image);
                paintTextPanel(g);
                paintText(g, true, true);
                this.font.glyphs = this.font_normal;
                this.font.drawString(g, 185, 304, GameScreen2.strings[GameScreen2.backText]);
                return;
            default:
                break;
        }
    }

    private void drawBottomBar(Graphics g) {
        g.drawImage(this.menu_images[2], 120, 308, 17);
    }

    /**
     * Blacks out the band from y 127 to 293 and draws uiImages[1] at its top and uiImages[0] at
     * its bottom behind the text.
     */
    private static void paintTextPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 127, 240, 167);
        g.drawImage(GameScreen2.uiImages[1], 0, 128, 0);
        g.drawImage(GameScreen2.uiImages[0], 0, 291, 0);
    }

    /**
     * Draws six wrapped rows starting at first_visible_idx, shifted by scroll_offset, then
     * restores the caller's clip. count must be positive and no larger than labels.length.
     * Example: count 7 and first_visible_idx 5 give items 5, 6, 0, 1, 2, 3, with item 0 on row 2
     * under the bar.
     */
    private void paintMenuItems(Graphics g, String[] labels, byte count) {
        if (labels == null) {
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // The window from y 190 to 255 shows only the rows around the bar; without it rows 0, 4
        // and 5 and the sliding rows would be drawn outside the list area.
        g.setClip(0, 190, 240, 66);
        for (int i = 0; i < 6; i++) {
            int idx = (this.first_visible_idx + i) % count;
            if (i == this.highlighted_row) {
                this.font.glyphs = this.font_white_bold;
                this.font.drawString(g, 240 - this.font.stringWidth(labels[idx]) >> 1, 169 + i * 24 + this.scroll_offset, labels[idx]);
            } else {
                this.font.glyphs = this.font_normal;
                this.font.drawString(g, 240 - this.font.stringWidth(labels[idx]) >> 1, 169 + i * 24 + this.scroll_offset, labels[idx]);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Draws up to six lines of instructions from instr_offset_y, 20 pixels apart, all in the bold
     * glyphs. When centred vertically the block starts at 128 + ((163 - lines * 20) >> 1), so
     * three lines start at y 179; otherwise it starts at y 152.
     */
    private void paintText(Graphics g, boolean centerVertically, boolean centerHorizontally) {
        int yPos = centerVertically ? 128 + (163 - this.instructions.length * 20 >> 1) : 152;
        for (int i = 5; i >= 0; i--) {
            this.font.glyphs = this.font_white_bold;
            // Lines past the end of instructions throw and are skipped by the catch, so a short
            // text leaves the lower rows blank.
            try {
                this.font.drawString(g, centerHorizontally ? 240 - this.font.stringWidth(this.instructions[this.instr_offset_y + i]) >> 1 : 10, yPos + i * 20, this.instructions[this.instr_offset_y + i]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the up and down arrows, using the pressed frames 3 and 5 while the matching flag is
     * set; forMenuList picks positions around the menu window or around the text panel. Every call
     * advances anim_frame, and the call that reads frame 3 clears both flags, so after a reset to
     * 0 a press shows for four renders.
     */
    private void paintScrollArrows(Graphics g, boolean forMenuList) {
        int upArrowFrame = this.scroll_up_held ? 3 : 2;
        int downArrowFrame = this.scroll_down_held ? 5 : 4;
        g.drawImage(GameScreen2.uiImages[upArrowFrame], 116, forMenuList ? 184 : 139, 0);
        g.drawImage(GameScreen2.uiImages[downArrowFrame], 116, forMenuList ? 258 : 275, 0);
        byte frame = this.anim_frame;
        this.anim_frame = (byte) (frame + 1);
        if (frame == 3) {
            this.scroll_down_held = false;
            this.scroll_up_held = false;
        }
    }

    /**
     * Fills the 206 by 17 rounded bar at highlight_x and highlight_y, in the flash colour while
     * selection_flashing is set. During a flash it advances anim_frame and sets selection_done
     * when it reads frame 2, which is the third render in the prompt, options and graphics lists.
     * In states 50 and 90 paintScrollArrows also advances the counter on the same render, so the
     * flash there ends on the second render.
     */
    private void paintHighlight(Graphics g) {
        int color = this.selection_flashing ? 14090240 : 4011817;
        g.setColor(color);
        g.fillRoundRect(this.highlight_x, this.highlight_y, 206, 17, 4, 4);
        if (!this.selection_flashing) {
            return;
        }
        byte frame = this.anim_frame;
        this.anim_frame = (byte) (frame + 1);
        if (frame == 2) {
            this.selection_done = true;
        }
    }

    /**
     * Fills black when no image is given, otherwise draws the image, then adds 20 new random
     * streaks on every call. Each streak is 3 + randomInt(10) single pixels stepping one left and
     * one down, its colour raised by 1052688 per pixel, and ends with a three-pixel diagonal line
     * in the last colour.
     */
    private static void paintBackground(Graphics g, Image background) {
        if (background == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.drawImage(background, 0, 0, 0);
        }
        for (int nStars = 20; nStars > 0; nStars--) {
            int star_x = ResourceLoader.randomInt(240);
            int star_y = ResourceLoader.randomInt(320);
            int color = 1052688;
            int len = 3 + ResourceLoader.randomInt(10);
            int l;
            for (l = 0; l < len; l++) {
                g.setColor(color);
                g.drawLine(star_x - l, star_y + l, star_x - l, star_y + l);
                color += 1052688;
            }
            g.setColor(color);
            g.drawLine(star_x - l, star_y + l, star_x - 3 - l, star_y + 3 + l);
        }
    }

    /**
     * Recomputes which of the ten entries are enabled from options[3], options[4] and Brat2's
     * extraData and linkUrl, then packs their labels (strings[0..9]) and ids into parallel arrays
     * in index order. It then enters state 50 with the first enabled entry on row 2 under the bar
     * and makes the menu art visible.
     */
    private void buildMainMenu() {
        this.overlay_visible = true;
        enabled_menu_items_mask[0] = GameScreen2.options[3] >= 0;
        enabled_menu_items_mask[1] = GameScreen2.options[4] > 0;
        enabled_menu_items_mask[5] = Brat2.instance.extraData != null;
        enabled_menu_items_mask[7] = Brat2.instance.linkUrl != null;
        byte count = 0;
        for (byte i = 0; i < 10; i++) {
            if (enabled_menu_items_mask[i]) {
                this.enabled_menu_items[count] = GameScreen2.strings[i];
                this.enabled_item_ids[count] = i;
                count++;
            }
        }
        this.main_menu_count = count;
        this.menu_state = 50;
        this.highlight_x = 17;
        this.highlight_y = 215;
        this.main_menu_items = this.enabled_menu_items;
        // the item at row 2 of the visible list is the selected one
        this.first_visible_idx = (byte) (this.main_menu_count - 2);
        this.highlighted_row = 2;
    }

    /**
     * Runs once per frame. A finished selection is handled first, according to the state it was
     * made in. The switch then handles input or the next animation step for the current state,
     * which may be a state the action has just entered.
     */
    public final void update(GameScreen inputState) {
        if (this.selection_done) {
            this.selection_done = false;
            this.selection_flashing = false;
            if (this.menu_state == 50) {
                // The id found here is the item's original index among the ten strings, not its
                // position in the packed list.
                int itemIdx = (this.first_visible_idx + 2) % this.main_menu_count;
                switch (this.enabled_item_ids[itemIdx]) {
                    case 0:
                        GameScreen2.instance.startLevel(GameScreen2.options[3]);
                        break;
                    case 1:
                        // Builds options[4] + 1 level names starting at levelNameBase, plus a back
                        // entry in the last slot; options[4] = 3 gives five entries, levels 0..3
                        // and back.
                        level_menu_count = (byte) (GameScreen2.options[4] + 2);
                        this.level_menu_items = new String[level_menu_count];
                        for (int i = 0; i < level_menu_count; i++) {
                            this.level_menu_items[i] = GameScreen2.strings[GameScreen2.levelNameBase + i];
                        }
                        this.level_menu_items[level_menu_count - 1] = GameScreen2.strings[GameScreen2.backText];
                        this.menu_state = 90;
                        this.highlight_x = 17;
                        this.highlight_y = 215;
                        // As in buildMainMenu, count - 2 puts entry 0 on row 2.
                        this.first_visible_idx = (byte) (level_menu_count - 2);
                        this.highlighted_row = 2;
                        this.scroll_offset = 0;
                        break;
                    case 2:
                        GameScreen2.instance.startLevel((byte) 0);
                        break;
                    case 3:
                        buildOptionsMenu();
                        break;
                    case 4:
                        try {
                            this.instructions = ResourceLoader.loadText("/help.txt", this.font);
                        } catch (IOException e) {
                        }
                        // The help page starts at its first line.
                        this.menu_state = 70;
                        this.instr_offset_y = 0;
                        break;
                    case 5:
                        GameScreen2.stopMusic();
                        GameScreen2.instance.setStates(null, new byte[]{8}, (byte) 8);
                        this.instr_offset_y = 0;
                        break;
                    case 7:
                        GameScreen2.stopMusic();
                        try {
                            Brat2.instance.platformRequest(Brat2.instance.linkUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        this.instr_offset_y = 0;
                        break;
                    case 8:
                        GameScreen2.instance.setStates(null, new byte[]{6}, (byte) 6);
                        this.instr_offset_y = 0;
                        break;
                    case 9:
                        Brat2.instance.quit();
                        break;
                    default:
                        break;
                }
            } else if (this.menu_state == 60) {
                switch (this.cursor_position) {
                    case 0:
                        // Toggles options[0] between 0 and 1; music starts when it becomes 1 and
                        // stops otherwise.
                        GameScreen2.options[0] = (byte) (GameScreen2.options[0] == 1 ? 0 : 1);
                        if (GameScreen2.options[0] == 1) {
                            GameScreen2.playMusic((byte) 0, (byte) -1);
                            break;
                        }
                        GameScreen2.stopMusic();
                        break;
                    case 1:
                        // 1 - value flips between 0 and 1.
                        GameScreen2.options[1] = (byte) (1 - GameScreen2.options[1]);
                        GameScreen2.vibrate();
                        break;
                    case 2:
                        buildGraphicsMenu();
                        break;
                    default:
                        // The back row saves the options, ignoring any failure, and returns to the
                        // main menu; first_visible_idx is unchanged, so the options entry is still
                        // selected there.
                        try {
                            GameScreen2.saveOptions();
                        } catch (Exception e) {
                        }
                        backToMainMenu();
                        break;
                }
            } else if (this.menu_state == 90) {
                // Cleared before acting; render skips a null list.
                this.level_menu_items = null;
                int itemIdx = (this.first_visible_idx + 2) % level_menu_count;
                // Every row but the last starts the level with that index; the last row is back.
                if (itemIdx < level_menu_count - 1) {
                    GameScreen2.instance.startLevel((byte) itemIdx);
                } else {
                    backToMainMenu();
                    // count - 1 puts enabled entry 1 on row 2: with 7 items, (6 + 2) % 7 = 1.
                    this.first_visible_idx = (byte) (this.main_menu_count - 1);
                }
            } else if (this.menu_state == 40) {
                // Row 1 sets options[0] to 1 and starts music; row 2 sets it to 0; either way the
                // main menu follows.
                if (this.cursor_position == 1) {
                    GameScreen2.options[0] = 1;
                    GameScreen2.playMusic((byte) 0, (byte) -1);
                } else {
                    GameScreen2.options[0] = 0;
                }
                buildMainMenu();
            } else if (this.menu_state == 100) {
                switch (this.cursor_position) {
                    case 3:
                        buildOptionsMenu();
                        break;
                    default:
                        // Rows 0..2 store the row index in options[2] and stay in the list, so the
                        // check mark moves at once.
                        if (this.cursor_position <= 2) {
                            GameScreen2.options[2] = this.cursor_position;
                            break;
                        }
                        GameScreen2.options[2] = 2;
                        try {
                            this.instructions = ResourceLoader.loadText("/nograph.txt", this.font);
                        } catch (IOException e) {
                        }
                        text_return_state = 100;
                        this.menu_state = 110;
                        this.instr_offset_y = 0;
                        break;
                }
            } else if (this.menu_state <= 16) {
                this.background_image = this.menu_images[0];
                buildSoundPrompt();
                scheduleTimer();
            }
        }

        // states 11..16 fade the three splash images in and out in turn
        switch (this.menu_state) {
            // Fade in: after the first 10-update wait, each update adds 4 to fade_level while it
            // is at most -150 and 10 above that. From -230 this takes 21 steps to -146 and 15 more
            // to 4, where the unfaded image is shown and held for 10 updates before state 12.
            case 11:
                if (handleSelectKey(inputState)) {
                    this.selection_done = true;
                    return;
                }
                // The step runs when the counter reaches 0; storing 1 makes later steps run every
                // update.
                if (--this.fade_delay == 0) {
                    this.overlay_visible = true;
                    this.fade_delay = 1;
                    this.fade_level += this.fade_level > -150 ? 10 : 4;
                    if (this.fade_level >= 0 && !this.fade_hold) {
                        this.splash_image = this.menu_images[3];
                        this.fade_delay = 10;
                        this.fade_hold = true;
                        return;
                    }
                    // Hold over: move on to fading this image out.
                    if (this.fade_hold) {
                        this.fade_hold = false;
                        this.menu_state = 12;
                        this.fade_delay = 10;
                        this.anim_frame = -1;
                        return;
                    }
                    this.splash_image = ResourceLoader.fadeImage(this.menu_images[3], this.fade_level);
                    return;
                }
                break;
            case 12:
                if (handleSelectKey(inputState)) {
                    this.selection_done = true;
                    return;
                }
                if (--this.fade_delay == 0) {
                    this.fade_delay = 1;
                    // Fade out: subtract 4 while above -80 and 20 below that, until at or below
                    // -230; after a 10-update hold the image is hidden and fade_level reset to
                    // -230 for the next image.
                    this.fade_level -= this.fade_level > -80 ? 4 : 20;
                    if (this.fade_level <= -230 && !this.fade_hold) {
                        this.fade_delay = 10;
                        this.fade_hold = true;
                        return;
                    }
                    if (this.fade_hold) {
                        this.fade_hold = false;
                        this.menu_state = 13;
                        this.fade_delay = 10;
                        this.overlay_visible = false;
                        this.fade_level = -230;
                        return;
                    }
                    this.splash_image = ResourceLoader.fadeImage(this.menu_images[3], this.fade_level);
                    return;
                }
                break;
            case 13:
                if (handleSelectKey(inputState)) {
                    this.selection_done = true;
                    return;
                }
                if (--this.fade_delay == 0) {
                    this.overlay_visible = true;
                    this.fade_delay = 1;
                    this.fade_level += this.fade_level > -150 ? 10 : 4;
                    if (this.fade_level >= 0 && !this.fade_hold) {
                        // Second splash image, with the same fade-in and fade-out timing as the
                        // first.
                        this.splash_image = this.menu_images[5];
                        this.fade_delay = 10;
                        this.fade_hold = true;
                        return;
                    }
                    if (this.fade_hold) {
                        this.fade_hold = false;
                        this.fade_delay = 10;
                        this.anim_frame = -1;
                        this.menu_state = 14;
                        return;
                    }
                    this.splash_image = ResourceLoader.fadeImage(this.menu_images[5], this.fade_level);
                    return;
                }
                break;
            case 14:
                if (handleSelectKey(inputState)) {
                    this.selection_done = true;
                    return;
                }
                if (--this.fade_delay == 0) {
                    this.fade_delay = 1;
                    this.fade_level -= this.fade_level > -80 ? 4 : 20;
                    if (this.fade_level <= -230 && !this.fade_hold) {
                        this.overlay_visible = false;
                        this.fade_delay = 10;
                        this.fade_hold = true;
                        return;
                    }
                    if (this.fade_hold) {
                        this.fade_hold = false;
                        this.menu_state = 15;
                        this.fade_delay = 10;
                        this.overlay_visible = false;
                        this.fade_level = -230;
                        return;
                    }
                    this.splash_image = ResourceLoader.fadeImage(this.menu_images[5], this.fade_level);
                    return;
                }
                break;
            case 15:
                if (handleSelectKey(inputState)) {
                    this.selection_done = true;
                    return;
                }
                if (--this.fade_delay == 0) {
                    this.overlay_visible = true;
                    this.fade_delay = 1;
                    this.fade_level += this.fade_level > -150 ? 10 : 4;
                    if (this.fade_level >= 0 && !this.fade_hold) {
                        // Third and last splash image, same timing.
                        this.splash_image = this.menu_images[6];
                        this.fade_delay = 10;
                        this.fade_hold = true;
                        return;
                    }
                    if (this.fade_hold) {
                        this.fade_hold = false;
                        this.fade_delay = 10;
                        this.anim_frame = -1;
                        this.menu_state = 16;
                        return;
                    }
                    this.splash_image = ResourceLoader.fadeImage(this.menu_images[6], this.fade_level);
                    return;
                }
                break;
            case 16:
                if (handleSelectKey(inputState)) {
                    this.selection_done = true;
                    return;
                }
                if (--this.fade_delay == 0) {
                    this.fade_delay = 1;
                    this.fade_level -= this.fade_level > -80 ? 4 : 20;
                    if (this.fade_level <= -230 && !this.fade_hold) {
                        this.overlay_visible = false;
                        this.fade_delay = 10;
                        this.fade_hold = true;
                        return;
                    }
                    if (this.fade_hold) {
                        this.fade_hold = false;
                        // End of the splash: switch to the menu background, open the prompt in
                        // state 40 and start the timer.
                        this.background_image = this.menu_images[0];
                        buildSoundPrompt();
                        scheduleTimer();
                        return;
                    }
                    this.splash_image = ResourceLoader.fadeImage(this.menu_images[6], this.fade_level);
                    return;
                }
                break;
            case 40:
                {
                    // Input is ignored while the selection flash runs.
                    if (this.selection_flashing) {
                        return;
                    }
                    // Only the first frame of a press counts (held frames 0), so holding a key
                    // moves one row. The cursor is clamped to rows 1..2; at a limit it is put back
                    // and no slide starts.
                    if (inputState.isUp() && inputState.getUpHeldFrames() == 0) {
                        this.cursor_position--;
                        if (this.cursor_position < 1) {
                            this.cursor_position = 1;
                            return;
                        }
                        // State 41 slides the bar up one row before returning to 40.
                        changeState((byte) 41);
                        return;
                    }
                    if (inputState.isDown() && inputState.getDownHeldFrames() == 0) {
                        this.cursor_position++;
                        if (this.cursor_position > 2) {
                            this.cursor_position = 2;
                            return;
                        }
                        changeState((byte) 42);
                        return;
                    }
                    handleSelectKey(inputState);
                    return;
                }
            case 41:
                slideHighlightUp((byte) 40);
                return;
            case 42:
                slideHighlightDown((byte) 40);
                return;
            case 50:
                {
                    if (this.selection_flashing) {
                        return;
                    }
                    if (inputState.isUp() && inputState.getUpHeldFrames() == 0) {
                        // Up: row 1, just above the bar, turns bold and the list slides down in
                        // state 52.
                        this.scroll_up_held = true;
                        changeStateFromAbove((byte) 52);
                        return;
                    }
                    if (inputState.isDown() && inputState.getDownHeldFrames() == 0) {
                        this.scroll_down_held = true;
                        changeStateFromBelow((byte) 51);
                        return;
                    }
                    handleSelectKey(inputState);
                    return;
                }
            case 51:
                // Rows rise 4 pixels per update; after 6 updates (-24, one row) first_visible_idx
                // grows by 1, so the item that was on row 3 now rests on row 2.
                this.scroll_offset -= 4;
                if (this.scroll_offset <= -24) {
                    this.menu_state = 50;
                    this.first_visible_idx = (byte) ((this.first_visible_idx + 1) % this.main_menu_count);
                    this.scroll_offset = 0;
                    this.highlighted_row = 2;
                    return;
                }
                break;
            case 52:
                this.scroll_offset += 4;
                if (this.scroll_offset >= 24) {
                    this.menu_state = 50;
                    // Adding count - 1 instead of subtracting 1 keeps the operand non-negative:
                    // with 7 items, 0 becomes (0 + 6) % 7 = 6.
                    this.first_visible_idx = (byte) ((this.first_visible_idx + this.main_menu_count - 1) % this.main_menu_count);
                    this.scroll_offset = 0;
                    this.highlighted_row = 2;
                    return;
                }
                break;
            case 60:
                {
                    if (this.selection_flashing) {
                        return;
                    }
                    // Same keys as the prompt, with the cursor clamped to rows 0..3.
                    if (inputState.isUp() && inputState.getUpHeldFrames() == 0) {
                        this.cursor_position--;
                        if (this.cursor_position < 0) {
                            this.cursor_position = 0;
                            return;
                        }
                        changeState((byte) 61);
                        return;
                    }
                    if (inputState.isDown() && inputState.getDownHeldFrames() == 0) {
                        this.cursor_position++;
                        if (this.cursor_position > 3) {
                            this.cursor_position = 3;
                            return;
                        }
                        changeState((byte) 62);
                        return;
                    }
                    handleSelectKey(inputState);
                    return;
                }
            case 61:
                slideHighlightUp((byte) 60);
                return;
            case 62:
                slideHighlightDown((byte) 60);
                return;
            case 70:
                // Scrolls one line per press, keeping instr_offset_y within 0..length - 6 so the
                // last six lines fill the panel; a text of six lines or fewer never scrolls.
                // anim_frame is reset so the pressed arrow shows.
                if (inputState.isUp() && inputState.getUpHeldFrames() == 0) {
                    this.scroll_down_held = false;
                    this.scroll_up_held = true;
                    this.anim_frame = 0;
                    this.instr_offset_y -= this.instr_offset_y <= 0 ? 0 : 1;
                    return;
                }
                if (inputState.isDown() && inputState.getDownHeldFrames() == 0) {
                    this.scroll_up_held = false;
                    this.scroll_down_held = true;
                    this.anim_frame = 0;
                    this.instr_offset_y += this.instr_offset_y >= this.instructions.length - 6 ? 0 : 1;
                    return;
                }
                // Fire or the keys at slots 1 and 2, each on its first frame, return to the main
                // menu at once without a flash.
                if (inputState.isFire() && inputState.getFireHeldFrames() == 0 || inputState.keyDown[1] && inputState.heldFrames[1] == 0 || inputState.keyDown[2] && inputState.heldFrames[2] == 0) {
                    backToMainMenu();
                    return;
                }
                break;
            case 90:
                {
                    if (this.selection_flashing) {
                        return;
                    }
                    if (inputState.isUp() && inputState.getUpHeldFrames() == 0) {
                        this.scroll_up_held = true;
                        changeStateFromAbove((byte) 92);
                        return;
                    }
                    if (inputState.isDown() && inputState.getDownHeldFrames() == 0) {
                        this.scroll_down_held = true;
                        changeStateFromBelow((byte) 91);
                        return;
                    }
                    handleSelectKey(inputState);
                    return;
                }
            case 91:
                this.scroll_offset -= 4;
                if (this.scroll_offset <= -24) {
                    this.menu_state = 90;
                    // Same wrap as state 51, using level_menu_count as the modulus.
                    this.first_visible_idx = (byte) ((this.first_visible_idx + 1) % level_menu_count);
                    this.scroll_offset = 0;
                    this.highlighted_row = 2;
                    return;
                }
                break;
            case 92:
                this.scroll_offset += 4;
                if (this.scroll_offset >= 24) {
                    this.menu_state = 90;
                    // Same wrap as state 52: adding count - 1 steps back one entry without going
                    // negative.
                    this.first_visible_idx = (byte) ((this.first_visible_idx + level_menu_count - 1) % level_menu_count);
                    this.scroll_offset = 0;
                    this.highlighted_row = 2;
                    return;
                }
                break;
            case 100:
                {
                    if (this.selection_flashing) {
                        return;
                    }
                    // Same keys as the options list, with the cursor clamped to rows 0..3.
                    if (inputState.isUp() && inputState.getUpHeldFrames() == 0) {
                        this.cursor_position--;
                        if (this.cursor_position < 0) {
                            this.cursor_position = 0;
                            return;
                        }
                        changeState((byte) 101);
                        return;
                    }
                    if (inputState.isDown() && inputState.getDownHeldFrames() == 0) {
                        this.cursor_position++;
                        if (this.cursor_position > 3) {
                            this.cursor_position = 3;
                            return;
                        }
                        changeState((byte) 102);
                        return;
                    }
                    handleSelectKey(inputState);
                    return;
                }
            case 101:
                slideHighlightUp((byte) 100);
                return;
            case 102:
                slideHighlightDown((byte) 100);
                return;
            case 110:
                // The flash flag is cleared because the list built next renders paintHighlight,
                // which would otherwise finish the flash and trigger a selection in that list.
                if (handleSelectKey(inputState)) {
                    this.selection_flashing = false;
                    if (text_return_state == 100) {
                        buildGraphicsMenu();
                        return;
                    }
                    buildOptionsMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the bar down 4 pixels per update from anim_start_y; after 6 updates it rests exactly
     * one row lower, e.g. 191 to 215, and the list state returns to targetState.
     */
    private void slideHighlightDown(byte targetState) {
        this.scroll_offset += 4;
        this.highlight_y = (short) (this.anim_start_y + this.scroll_offset);
        if (this.scroll_offset >= 24) {
            this.menu_state = targetState;
            this.scroll_offset = 0;
        }
    }

    /**
     * Mirror of slideHighlightDown: a bar at 239 reaches 215 after six updates.
     */
    private void slideHighlightUp(byte targetState) {
        this.scroll_offset -= 4;
        this.highlight_y = (short) (this.anim_start_y + this.scroll_offset);
        if (this.scroll_offset <= -24) {
            this.menu_state = targetState;
            this.scroll_offset = 0;
        }
    }

    /**
     * Returns true on the first frame of fire or of the keys at slots 1 and 2, and starts the
     * selection flash from anim_frame 0. The action itself waits for selection_done, set by
     * paintHighlight in list states or directly by the splash states.
     */
    private boolean handleSelectKey(GameScreen inputState) {
        if (inputState.isFire() && inputState.getFireHeldFrames() == 0 || inputState.keyDown[1] && inputState.heldFrames[1] == 0 || inputState.keyDown[2] && inputState.heldFrames[2] == 0) {
            this.selection_flashing = true;
            this.anim_frame = 0;
            return true;
        }
        return false;
    }

    /**
     * Three rows, a caption and two choices; the cursor starts on row 1 with the bar at y 191
     * under it.
     */
    private void buildSoundPrompt() {
        list_item_count = 3;
        this.sub_menu_options = new String[list_item_count];
        this.sub_menu_options[0] = GameScreen2.strings[GameScreen2.enableSoundText];
        this.sub_menu_options[1] = GameScreen2.strings[GameScreen2.yesText];
        this.sub_menu_options[2] = GameScreen2.strings[GameScreen2.noText];
        this.cursor_position = 1;
        this.highlight_x = 17;
        this.highlight_y = 191;
        this.menu_state = 40;
    }

    /**
     * Four rows, three choices and back; the cursor starts on row 1 with the bar at y 191.
     */
    private void buildGraphicsMenu() {
        list_item_count = 4;
        this.sub_menu_options = new String[list_item_count];
        this.sub_menu_options[0] = GameScreen2.strings[GameScreen2.lowText];
        this.sub_menu_options[1] = GameScreen2.strings[GameScreen2.mediumText];
        this.sub_menu_options[2] = GameScreen2.strings[GameScreen2.highText];
        this.sub_menu_options[3] = GameScreen2.strings[GameScreen2.backText];
        this.cursor_position = 1;
        this.highlight_x = 17;
        this.highlight_y = 191;
        this.menu_state = 100;
    }

    /**
     * Used by the cursor lists: records the bar's start y and zeroes the offset before a slide
     * state moves it.
     */
    private final void changeState(byte targetState) {
        this.menu_state = targetState;
        this.scroll_offset = 0;
        this.anim_start_y = this.highlight_y;
    }

    /**
     * Used by the scrolling lists when moving to the next item: row 3, about to slide under the
     * bar, becomes bold, and anim_frame 0 restarts the arrow press display.
     */
    private final void changeStateFromBelow(byte targetState) {
        this.menu_state = targetState;
        this.highlighted_row = 3;
        this.anim_frame = 0;
    }

    /**
     * Mirror of changeStateFromBelow for the previous item: row 1 becomes bold.
     */
    private final void changeStateFromAbove(byte targetState) {
        this.menu_state = targetState;
        this.highlighted_row = 1;
        this.anim_frame = 0;
    }

    /**
     * Opens the options list with the cursor on row 3, the back row, and the bar at y 239;
     * highlight_x keeps the value 17 set by buildMainMenu.
     */
    private void buildOptionsMenu() {
        list_item_count = 4;
        this.sub_menu_options = new String[list_item_count];
        this.sub_menu_options[0] = GameScreen2.strings[GameScreen2.soundText];
        this.sub_menu_options[1] = GameScreen2.strings[GameScreen2.vibrationText];
        this.sub_menu_options[2] = GameScreen2.strings[GameScreen2.graphicsText];
        this.sub_menu_options[3] = GameScreen2.strings[GameScreen2.backText];
        this.cursor_position = 3;
        this.highlight_y = 239;
        this.menu_state = 60;
    }

    /**
     * Returns to state 50 with the bar on row 2 at y 215; first_visible_idx is left as it was, so
     * the item chosen before stays selected. The text and sub-list arrays are released.
     */
    private void backToMainMenu() {
        this.sub_menu_options = null;
        this.selection_flashing = false;
        this.instructions = null;
        this.highlight_y = 215;
        this.menu_state = 50;
    }

    /**
     * Schedules a single run of a new task, handed this screen, after a random multiple of 500 ms;
     * another run needs another call, which reschedule provides.
     */
    private void scheduleTimer() {
        this.menu_timer.schedule(new BackgroundFlickerTask(this), (long) (ResourceLoader.randomInt(1, 10) * 500));
    }

    /**
     * The timer task is constructed with this screen; these static helpers let code holding a
     * MenuScreen set background_image, read menu_images and schedule another run. This one stores
     * the image and returns it.
     */
    static Image setBackground(MenuScreen screen, Image image) {
        screen.background_image = image;
        return image;
    }

    static Image[] getMenuImages(MenuScreen screen) {
        return screen.menu_images;
    }

    static void reschedule(MenuScreen screen) {
        screen.scheduleTimer();
    }
}
