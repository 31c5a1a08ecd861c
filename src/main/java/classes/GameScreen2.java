/*
 * Runs the game's top-level screen flow as a numbered state machine: update and render switch on
 * state to show briefing text, the menu, gameplay, comic panels, scrolling credits, a loading bar
 * and the SMS unlock message screens. Every change of state goes through setStates, which records
 * which states to release and which to load. The next update frees the released resources and, if
 * anything must load, starts run on a new thread; run loads each state not yet loaded, marks
 * loadedFlags and then switches to stateAfterLoad. update and render both lock this instance, so a
 * frame never interleaves with the loader's final cleanup. Five option values persist in a record
 * store, read in the static initializer and written by saveOptions, and readEntity turns level
 * records into scene actors.
 */
package classes;

import brat2.Brat2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen2 implements SmsListener, Scene, Runnable {
   /**
    * Set by the constructor; the static helpers enterGame, restartLevel, advanceLevel and
    * readEntity's linked lookups reach the screen through it, so they need a constructed instance.
    */
   public static GameScreen2 instance;
   private MenuScreen menu;
   GameScene game;
   /**
    * Current screen state as read by update and render. render has no case 0, so while setStates
    * waits for a light load to finish, nothing is drawn.
    */
   public byte state;
   /**
    * Target state that run switches to once every requested state has loaded.
    */
   private byte stateAfterLoad;
   /**
    * Pending release list written by setStates and consumed then cleared by the next update, so
    * releases always happen on the frame thread, never on the loader thread.
    */
   private byte[] releaseStates;
   /**
    * List read by run on the loader thread; it keeps its value until the next setStates that
    * requests loading.
    */
   private byte[] loadStates;
   /**
    * Indexed by state number 0..16. It becomes true when run has loaded that state's resources and
    * false when update releases them. run skips states already flagged, so asking to load a state
    * twice without releasing it keeps the existing objects.
    */
   private boolean[] loadedFlags = new boolean[17];
   /**
    * Raised by setStates and cleared by update right after it starts the loader thread, so each
    * request starts exactly one thread.
    */
   private boolean needsLoad;
   // states whose loading shows the loading bar
   private static final boolean[] heavyStates = new boolean[]{false, false, false, true, true, false, false, false, false, false, false, false, false, false, false, false, false};
   /**
    * Set only after a game load succeeds, whereas levelToLoad is chosen before loading starts;
    * advanceLevel and loadLevel use this one.
    */
   private byte level;
   private byte levelToLoad;
   private Image[] loadingImages = null;
   private Image[] loadingBar = null;
   public static Image[] uiImages;
   public static Image[] interfaceImages;
   private String[] dialogLines;
   /**
    * Horizontal padding on each side of dialog text; setDialog subtracts it twice from the
    * 240-pixel width.
    */
   private static byte textMargin = 5;
   private static byte textGap = 5;
   private static byte textTop = 5;
   /**
    * 0 means text only. 10, 20 and 30 put the icon on the left; 11, 21 and 31 put it on the right.
    * The tens digit picks which interface image is the icon.
    */
   private byte dialogAlign;
   private Image dialogIcon;
   private String[] comicText;
   private static BitmapFont font;
   private static Image[] fontWhite;
   private static Image[] fontGray;
   private String[] comicLines;
   private int comicTextIndex;
   public byte comicIndex;
   /**
    * Indexed by level number, so levels run 0..8. -1 means the level starts with a briefing;
    * levels 0, 3 and 8 start with comics 0, 1 and 2 instead.
    */
   private static byte[] comicIndexByLevel = new byte[]{0, -1, -1, 1, -1, -1, -1, -1, 2};
   private Image comicImage;
   private byte panelIndex;
   /**
    * Scroll targets for each comic panel, as {x, y} offsets into the comic image. panelIndex
    * advances once per "[frame]" marker, so a comic may contain at most four such markers after
    * its start.
    */
   private short[][] scrollTable = new short[][]{{0, 0}, {240, 0}, {0, 160}, {240, 160}, {120, 80}};
   private short scrollX;
   private short scrollY;
   private String[] briefText;
   private int briefIndex;
   private byte startedLevel;
   private String[] briefLines = null;
   private String[] aboutLines;
   private Image[] titleImages;
   /**
    * Top of the title image plus the first 86 credit lines; scrolling stops once this whole block
    * has left the top of the screen.
    */
   private short aboutY;
   /**
    * Top of the trailing credit lines; it scrolls until it reaches 61 and then stays pinned there.
    */
   private short creditsY;
   private short aboutHeight;
   /**
    * Pixels added to both scroll positions per frame. It is negative to move the text upward and
    * is kept between -7 and 0, where 0 halts scrolling.
    */
   private short scrollSpeed = -1;
   /**
    * Indices into strings, the lines of /strings.txt. A level's name is found at levelNameBase
    * plus the level index.
    */
   private static byte aboutTitle = 8;
   static byte exitText = 9;
   static byte yesText = 10;
   static byte noText = 11;
   static byte backText = 12;
   static byte enableSoundText = 13;
   static byte pausedText = 14;
   static byte levelNameBase = 15;
   static byte epilogueText = 23;
   private static byte skipText = 24;
   private static byte nextText = 25;
   private static byte loadingText = 26;
   private static byte briefingTitle = 27;
   static byte soundText = 28;
   static byte vibrationText = 29;
   static byte graphicsText = 30;
   static byte lowText = 31;
   static byte mediumText = 32;
   static byte highText = 33;
   static byte resumeText = 34;
   private static byte deadText = 35;
   static byte menuText = 36;
   private static byte levelCompleteText = 37;
   private static byte failText = 38;
   static byte restartText = 39;
   static byte checkpointText = 40;
   static byte mainMenuText = 41;
   private static byte sendingText = 42;
   private static byte dialogTitle = 43;
   private static byte sendText = 44;
   private static byte unlockedText = 45;
   private static byte sendFailedText = 46;
   private static byte trialOverText = 47;
   private static byte alreadyUnlockedText = 50;
   private static byte sendSmsToText = 51;
   private static byte textAndPriceText = 52;
   static String[] tutorialText;
   static String[] strings;
   /**
    * Shared input and canvas object. The message screens read its keyDown and heldFrames directly,
    * and setStates clears those arrays before gameplay starts.
    */
   public static GameScreen screen = new GameScreen();
   /**
    * Gameplay sub-phase. Its values map to banner texts in render: 0 is normal play (no banner), 1
    * shows strings[levelCompleteText], 3 shows strings[deadText] and 4 shows strings[failText].
    */
   public static byte phase;
   private static SoundPlayer sound = null;
   /**
    * Slots used by the code: [0] is 1 when music is on, [1] is 1 when vibration is on, [2] is the
    * graphics mode 0..2 passed to the game and to isAllowed, [3] is the level last loaded or next
    * to play, and [4] is the highest level reached.
    */
   public static byte[] options = new byte[5];
   private String[] menuItems;
   /**
    * Counts frames after gameplay leaves phase 0. Input and the banner wait until it reaches 25,
    * except in phase 4.
    */
   private byte frameCounter = 0;
   private String leftLabel = "";
   private String rightLabel = "";
   private DialogBox dialog;
   /**
    * Text drawn above the loading bar. It is set just before a level or the menu starts loading.
    */
   public static String hint;
   /**
    * Kept within 0..progressMax by addProgress. setStates sets progressMax to 30 for a menu load
    * or 10000 for a game load, and state 9 reuses progress as a 0..20 animation counter.
    */
   private static int progress;
   private static int progressMax;
   /**
    * Tile set name for each level index; there are eight entries, so game loads cover levels 0..7.
    */
   private static final String[] tileNames = new String[]{"bank", "underfloor", "bank", "america", "underfloor", "america", "office", "office"};
   private static String storeName = "RMS.Brat2.options";
   private OptionsManager controller;

   /**
    * Replaces the whole store with a single record of five ints. It deletes the store first, so
    * the static initializer only ever has to read the first record. Any failure, including checked
    * record store exceptions, escapes unchecked through rethrow; callers in update and run catch
    * Exception and carry on.
    */
   public static void saveOptions() {
      try {
         try {
            // A missing store is expected on the very first save and is ignored.
            RecordStore.deleteRecordStore(storeName);
         } catch (RecordStoreNotFoundException e) {
         }

         RecordStore store = RecordStore.openRecordStore(storeName, true);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(out);
         for(int i = 0; i < 5; ++i) {
            dos.writeInt(options[i]);
         }

         try {
            store.addRecord(out.toByteArray(), 0, out.toByteArray().length);
         } finally {
            // Closed in finally so that a failed addRecord does not leave the store open.
            store.closeRecordStore();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Every slot holds the same reference; the fill object is not copied.
    */
   static Actor[] filledActors(Actor fill, int count) {
      Actor[] filled = new Actor[count];

      for(int i = 0; i < count; ++i) {
         filled[i] = fill;
      }

      return filled;
   }

   static byte[] filledBytes(byte fill, int count) {
      byte[] filled = new byte[count];

      for(int i = 0; i < count; ++i) {
         filled[i] = fill;
      }

      return filled;
   }

   /**
    * Progress units for one cell. Against a game-load maximum of 10000 and the 900 that run adds
    * at start, cells and sprites fill the rest of the bar.
    */
   public static void addCellLoadProgress() {
      addProgress(7);
   }

   public static void addSpriteLoadProgress() {
      addProgress(600);
   }

   static {
      try {
         RecordEnumeration re;
         RecordStore store;
         if((re = (store = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null, true)).numRecords() > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);

            for(int i = 0; i < 5; ++i) {
               options[i] = (byte)dis.readInt();
            }
         }

         // Caps a stored graphics mode above the highest supported value (2).
         if(options[2] > 2) {
            options[2] = 2;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         options[0] = 0;
         options[1] = 0;
         options[2] = 2;
         options[3] = -1;
         options[4] = 0;
      }

      hint = null;
   }

   /**
    * Bounds are inclusive at both ends: inRange(13, 10, 13) is true.
    */
   private static boolean inRange(short value, short min, short max) {
      return value >= min && value <= max;
   }

   static boolean isEnemyType(short type) {
      return inRange(type, (short)10, (short)13);
   }

   /**
    * Type 0 is the one that readEntity installs as playerActor.
    */
   static boolean isPlayerOrEnemy(short type) {
      return type == 0 || isEnemyType(type);
   }

   static boolean isType50To54(short type) {
      return inRange(type, (short)50, (short)54);
   }

   static boolean isType55To59(short type) {
      return inRange(type, (short)55, (short)59);
   }

   static boolean isType93To99(short type) {
      return inRange(type, (short)93, (short)99);
   }

   static boolean isType100To149(short type) {
      return inRange(type, (short)100, (short)149);
   }

   static boolean isType150To199(short type) {
      return inRange(type, (short)150, (short)199);
   }

   static boolean isType250To299(short type) {
      return inRange(type, (short)250, (short)299);
   }

   static boolean isType200To299(short type) {
      return inRange(type, (short)200, (short)299);
   }

   static boolean isType340To350(short type) {
      return inRange(type, (short)340, (short)350);
   }

   static boolean isType340To399(short type) {
      return inRange(type, (short)340, (short)399);
   }

   // 400..449 without the 411..419 and 420..429 groups
   static boolean isPlainType400To449(short type) {
      return inRange(type, (short)400, (short)449) && !isType420To429(type) && !isType411To419(type);
   }

   static boolean isType400To409(short type) {
      return inRange(type, (short)400, (short)409);
   }

   static boolean isType411To419(short type) {
      return inRange(type, (short)411, (short)419);
   }

   static boolean isType420To429(short type) {
      return inRange(type, (short)420, (short)429);
   }

   static boolean isType450To499(short type) {
      return inRange(type, (short)450, (short)499);
   }

   static boolean isType450To459(short type) {
      return inRange(type, (short)450, (short)459);
   }

   static boolean isType500To509(short type) {
      return inRange(type, (short)500, (short)509);
   }

   static boolean isType510To519(short type) {
      return inRange(type, (short)510, (short)519);
   }

   /**
    * Returns the first index at or after start whose actor typeIndex lies in the inclusive range,
    * or -1 for a null array, a start past the end, or no match. Every element scanned must be
    * non-null.
    */
   static byte findByType(Actor[] actors, short minType, short maxType, short start) {
      if(actors == null) {
         return -1;
      }

      int length = actors.length;
      if(start >= length) {
         return -1;
      }

      for(byte i = (byte)start; i < length; ++i) {
         if(inRange(actors[i].typeIndex, minType, maxType)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Loads the font, the string table, the white and gray glyph sets, the shared UI strips and the
    * tutorial lines. Any failure is swallowed and leaves the remaining fields null. The font
    * starts with white glyphs, and render temporarily swaps in gray ones.
    */
   public GameScreen2() {
      instance = this;
      this.state = 0;

      try {
         font = new BitmapFont("/fonts/font.ffp", true);
         strings = ResourceLoader.readLines("/strings.txt", 0);
         fontWhite = ResourceLoader.loadImages("/fonts/white.fpi", null, null)[0];
         fontGray = ResourceLoader.loadImages("/fonts/gray.fpi", null, null)[0];
         font.glyphs = fontWhite;
         uiImages = ResourceLoader.loadImages("/global.fpi", null, null)[0];
         tutorialText = ResourceLoader.readLines("/tutorial.txt", 0);
      } catch (Throwable e) {
      }

      this.controller = new OptionsManager(this);
   }

   /**
    * Does nothing unless music is enabled. Each call discards the old player, builds a new
    * SoundPlayer at volume 90 and passes it both MIDI files, then selects players[track]. The
    * second parameter is not read.
    */
   public static void playMusic(byte track, byte unused) {
      if(options[0] == 1) {
         stopMusic();
         sound = new SoundPlayer();
         sound.volume = 90;
         String folder = "/sound/";
         String extension = ".mid";
         String contentType = "audio/midi";
         sound.play(folder + "Melody2" + extension, contentType);
         sound.play(folder + "comics" + extension, contentType);
         SoundPlayer player = sound;
         // 400 is the Player.STARTED state. The switch happens only when nothing is currently
         // playing, or when the requested track's priority is at least the priority of the track
         // now playing.
         if(player.volume > 0 && (player.currentPlayer == null || player.currentPlayer.getState() != 400 || player.priorities[track] >= player.lastPriority)) {
            if(player.currentPlayer != null && player.currentPlayer.getState() == 400) {
               try {
                  player.currentPlayer.stop();
                  // Rewinding after the stop means this player starts from the beginning the next
                  // time it is selected.
                  player.currentPlayer.setMediaTime(0L);
               } catch (MediaException e) {
               }
            }

            player.currentPlayer = player.players[track];

            try {
               player.currentPlayer.prefetch();
               // A loop count of -1 repeats the track until it is stopped.
               player.currentPlayer.setLoopCount(-1);
               player.currentPlayer.start();
            } catch (MediaException e) {
            }

            player.lastPriority = player.priorities[track];
         }

      }
   }

   /**
    * Closes the active player and drops the SoundPlayer, so the next playMusic builds a fresh one.
    */
   public static void stopMusic() {
      if(sound != null) {
         SoundPlayer player = sound;
         if(player.currentPlayer != null) {
            player.currentPlayer.close();
         }

         sound = null;
      }
   }

   public static void vibrate() {
      if(options[1] == 1) {
         Display.getDisplay(Brat2.instance).vibrate(500);
      }

   }

   final byte getLevel() {
      return this.level;
   }

   /**
    * Clamps to the range 0..progressMax. While progressMax is still 0, any amount leaves progress
    * at 0.
    */
   static void addProgress(int amount) {
      progress += amount;
      if(progress > progressMax) {
         progress = progressMax;
      } else if(progress < 0) {
         progress = 0;
      }

   }

   /**
    * Draws overlays around the game view, and only during phase 0. Pass 0 draws the status bar
    * when it is visible. Pass 1 blacks out the areas above topInset and below bottomInset, frames
    * them with the UI strips and draws the dialog with its skip and next labels. Passes 2 and 3
    * draw only the frame. All positions are measured from top = y - topInset.
    */
   public final void drawWorld(Graphics g, short x, short y, short width, short height, short topInset, short bottomInset, short pass) {
      if(phase == 0) {
         short left = x;
         short top = (short)(y - topInset);
         switch(pass) {
         case 0:
            if(this.game.statusBar.visible) {
               this.game.statusBar.draw(g, left, top, (short)320);
               return;
            }
            break;
         case 1:
            g.setColor(0);
            g.fillRect(left, top, x - left, 320);
            g.fillRect(x + width, y, x - left, 320);
            g.fillRect(x, top, 240, topInset);
            g.fillRect(x, top + bottomInset, 240, 320 - bottomInset);
            g.drawImage(uiImages[1], x, top + topInset - uiImages[1].getHeight(), 0);
            g.drawImage(uiImages[0], x, top + bottomInset, 0);
            if(this.dialogLines != null) {
               // Centers the icon vertically in a 53-pixel band; subtraction binds tighter than
               // the shift. For example, an icon 33 pixels tall gives (53-33)>>1 = 10, so it is
               // drawn at top + 10.
               int iconY = top + (53 - this.dialogIcon.getHeight() >> 1);
               switch(this.dialogAlign) {
               case 0:
                  for(int i = 0; i < this.dialogLines.length; ++i) {
                     font.drawString(g, left + textMargin, top + textTop + i * font.height, this.dialogLines[i]);
                  }
                  break;
               case 10:
               case 20:
               case 30:
                  g.drawImage(this.dialogIcon, left + textMargin, iconY, 0);

                  for(int i = 0; i < this.dialogLines.length; ++i) {
                     // Text starts past the icon and the gap, matching the narrower wrap width
                     // that setDialog used.
                     font.drawString(g, left + textMargin + this.dialogIcon.getWidth() + textGap, top + textTop + i * font.height, this.dialogLines[i]);
                  }
                  break;
               case 11:
               case 21:
               case 31:
                  // With the icon on the right, the text stays at the left margin; setDialog has
                  // already narrowed its wrap width so the lines stop before the icon.
                  g.drawImage(this.dialogIcon, left + width - this.dialogIcon.getWidth() - textMargin, iconY, 0);

                  for(int i = 0; i < this.dialogLines.length; ++i) {
                     font.drawString(g, left + textMargin, top + textTop + i * font.height, this.dialogLines[i]);
                  }
               }

               font.drawString(g, left + 5, top + 320 - font.height - 3, strings[skipText]);
               font.drawString(g, left + 240 - font.stringWidth(strings[nextText]) - 5, top + 320 - font.height - 3, strings[nextText]);
            }
            break;
         case 2:
         case 3:
            g.setColor(0);
            g.fillRect(left, top, x - left, 320);
            g.fillRect(x + width, y, x - left, 320);
            g.fillRect(x, top, 240, topInset);
            g.fillRect(x, top + bottomInset, 240, 320 - bottomInset);
            g.drawImage(uiImages[1], x, top + topInset - uiImages[1].getHeight(), 0);
            g.drawImage(uiImages[0], x, top + bottomInset, 0);
            return;
         }
      }

   }

   /**
    * A null text clears the dialog lines, so drawWorld stops drawing text. Any other text is
    * wrapped to the width left after margins and icon: 240 - 10 = 230 pixels for align 0, or for
    * example 230 - 40 - 5 = 185 with a 40-pixel icon. The icons come from interfaceImages, which
    * exists only while the game is loaded. An align value outside the listed cases changes
    * dialogAlign but leaves dialogLines as they were.
    */
   public final void setDialog(String text, byte align) {
      if(text == null) {
         this.dialogLines = null;
      } else {
         this.dialogAlign = align;
         switch(this.dialogAlign) {
         case 10:
         case 11:
            this.dialogIcon = interfaceImages[8];
            break;
         case 20:
         case 21:
            this.dialogIcon = interfaceImages[11];
            break;
         case 30:
         case 31:
            this.dialogIcon = interfaceImages[10];
         }

         switch(this.dialogAlign) {
         case 0:
            this.dialogLines = ResourceLoader.wrapText(text, 240 - (textMargin << 1), font);
            break;
         case 10:
         case 11:
         case 20:
         case 21:
         case 30:
         case 31:
            this.dialogLines = ResourceLoader.wrapText(text, 240 - (textMargin << 1) - this.dialogIcon.getWidth() - textGap, font);
         }
      }

   }

   /**
    * Called once per frame under the instance lock. It first applies pending releases, then starts
    * any pending load, then runs the logic for the current state. The message states use the
    * static screen rather than the input parameter.
    */
   public final void update(GameScreen input) {
      synchronized(this) {
         if(this.releaseStates != null) {
            for(int i = 0; i < this.releaseStates.length; ++i) {
               byte released = this.releaseStates[i];
               // A state is released only if it is currently loaded, so releasing something that
               // is absent is harmless.
               if(this.loadedFlags[released]) {
                  switch(released) {
                  case 2:
                     this.briefLines = null;
                     this.briefText = null;
                     break;
                  case 3:
                     this.menu.release();
                     this.menu = null;
                     break;
                  case 4:
                     // Releasing the game also drops interfaceImages and the dialog icon, so
                     // setDialog must not run again until the game reloads.
                     interfaceImages = null;
                     this.dialogIcon = null;
                     this.game.release();
                     this.game = null;
                     break;
                  case 5:
                     stopMusic();
                     this.comicImage = null;
                     this.comicText = null;
                     this.comicLines = null;
                     break;
                  case 6:
                     this.aboutLines = null;
                     this.titleImages = null;
                     break;
                  case 8:
                     this.dialog = null;
                     break;
                  case 9:
                     this.loadingImages = null;
                  }

                  this.loadedFlags[released] = false;
               }
            }

            this.releaseStates = null;
         }

         if(this.needsLoad) {
            boolean heavy = false;
            // One heavy entry is enough to switch to the loading bar screen. Otherwise state stays
            // 0 (blank) until run finishes.
            for(int i = 0; i < this.loadStates.length; ++i) {
               if(heavyStates[this.loadStates[i]]) {
                  heavy = true;
                  break;
               }
            }

            if(heavy) {
               try {
                  this.loadingBar = ResourceLoader.loadImages("/loading.fpi", null, null)[0];
               } catch (IOException e) {
               }

               this.state = 1;
            }

            (new Thread(this)).start();
            this.needsLoad = false;
         }

         switch(this.state) {
         case 1:
            // Converts the loader's progress units at a ratio of 8 to 1 before clamping them into
            // the bar's range.
            addProgress(ResourceLoader.takeProgress() << 3);
            break;
         case 2:
            // The else branch runs when fire or key 2 is pressed on this frame (held for 0
            // frames). A fresh key 1 press skips the briefing instead. For level 8 a skip releases
            // the game and goes to the credits; for other levels it enters the game that
            // startLevel loaded alongside the briefing, so no further load is needed.
            if((!input.isFire() || input.getFireHeldFrames() != 0) && (!input.keyDown[2] || input.heldFrames[2] != 0)) {
               if(input.keyDown[1] && input.heldFrames[1] == 0) {
                  if(this.startedLevel == 8) {
                     this.setStates(new byte[]{2, 4}, new byte[]{6}, (byte)6);
                  } else {
                     this.setStates(new byte[]{2}, null, (byte)4);
                  }
               }
            } else {
               ++this.briefIndex;
               if(this.briefIndex < this.briefText.length) {
                  // The next "[brief]" marker begins another level's briefing, so reaching it ends
                  // this one.
                  if(this.briefText[this.briefIndex].compareTo("[brief]") == 0) {
                     this.setStates(new byte[]{2}, null, (byte)4);
                  } else {
                     this.briefLines = ResourceLoader.wrapText(this.briefText[this.briefIndex], 219, font);
                  }
               } else {
                  // Running past the last line of the file also ends in the credits, releasing the
                  // game.
                  this.setStates(new byte[]{2, 4}, new byte[]{6}, (byte)6);
               }
            }
            break;
         case 3:
            this.menu.update(input);
            break;
         case 4:
            boolean updateGame = true;
            CombatUnit player = (CombatUnit) instance.game.playerActor;
            // A dead player forces the death phase on every frame until enterGame respawns them.
            if(player.isDead()) {
               phase = 3;
            }

            if(phase != 0) {
               if(phase == 1) {
                  // The next level is capped at 7, so finishing level 3 stores 4 and finishing
                  // level 7 stores 7. The save repeats on every frame spent in phase 1.
                  byte nextLevel = (byte)(instance.level < 7 ? instance.level + 1 : 7);
                  options[3] = nextLevel;
                  if(nextLevel > options[4]) {
                     options[4] = nextLevel;
                  }

                  try {
                     saveOptions();
                  } catch (Exception e) {
                  }
               }

               if(this.game.letterboxState != 0) {
                  this.game.setLetterbox((byte) 0, false);
               }

               // The first 25 frames after a phase change ignore input so a held key cannot
               // dismiss the banner at once. Phase 4 skips this wait.
               if(this.frameCounter < 25 && phase != 4) {
                  ++this.frameCounter;
               } else if(!this.game.paused) {
                  if(input.keyDown[1] && input.heldFrames[1] == 0) {
                     switch(phase) {
                     case 1:
                        advanceLevel();
                        updateGame = false;
                        break;
                     case 3:
                     case 4:
                        enterGame();
                        updateGame = false;
                     }
                  }
               }
            } else {
               // Resets the counter during play so the next end phase waits its full 25 frames
               // again.
               this.frameCounter = 0;
            }

            if(updateGame) {
               // A fresh key 1 or key 2 press pauses the game unless a letterbox is showing.
               // During the end-phase wait this can also pause, and render then hides the banner.
               boolean pressed = input.keyDown[1] && input.heldFrames[1] == 0 || input.keyDown[2] && input.heldFrames[2] == 0;

               if(!this.game.paused && pressed && this.game.letterboxState == 0) {
                  this.game.paused = true;
               }

               this.game.update(input);
            }
            break;
         case 5:
            boolean moving = false;
            boolean finished = false;
            // Eases the comic view toward the panel target by a step of distance/8 + 1. For
            // example, going from 0 to 240 gives a step of 31, then 27, and so on. A step never
            // exceeds the remaining distance, so the view always lands exactly on the target.
            if(this.scrollX != this.scrollTable[this.panelIndex][0]) {
               short distance = (short)Math.abs(this.scrollTable[this.panelIndex][0] - this.scrollX);
               short step = this.scrollTable[this.panelIndex][0] > this.scrollX ? (short)(distance / 8 + 1) : (short)(-(distance / 8) - 1);
               this.scrollX += step;
               moving = true;
            }

            if(this.scrollY != this.scrollTable[this.panelIndex][1]) {
               short distance = (short)Math.abs(this.scrollTable[this.panelIndex][1] - this.scrollY);
               short step = this.scrollTable[this.panelIndex][1] > this.scrollY ? (short)(distance / 8 + 1) : (short)(-(distance / 8) - 1);
               this.scrollY += step;
               moving = true;
            }

            // Text advances only after the view has stopped moving. Fire or key 2 shows the next
            // line, and key 1 ends the comic immediately.
            if(!moving) {
               if(input.isFire() && input.getFireHeldFrames() == 0 || input.keyDown[2] && input.heldFrames[2] == 0) {
                  ++this.comicTextIndex;
                  if(this.comicTextIndex < this.comicText.length) {
                     // A "[frame]" line moves to the next panel, and its marker line is skipped so
                     // that the following line is shown.
                     if(this.comicText[this.comicTextIndex].compareTo("[frame]") == 0) {
                        ++this.panelIndex;
                        ++this.comicTextIndex;
                        this.comicLines = ResourceLoader.wrapText(this.comicText[this.comicTextIndex], 230, font);
                     } else if(this.comicText[this.comicTextIndex].compareTo("[comics]") == 0) {
                        finished = true;
                     } else {
                        this.comicLines = ResourceLoader.wrapText(this.comicText[this.comicTextIndex], 230, font);
                     }
                  } else {
                     finished = true;
                  }
               } else if(input.keyDown[1] && input.heldFrames[1] == 0) {
                  finished = true;
               }

               // Comics 0 and 1 release themselves and load the game at level 0 or level 3. Comic
               // 2 goes straight to the credits without releasing itself; the credits release it
               // when they exit.
               if(finished) {
                  switch(this.comicIndex) {
                  case 0:
                     this.levelToLoad = 0;
                     hint = strings[levelNameBase + this.levelToLoad];
                     this.setStates(new byte[]{5}, new byte[]{4}, (byte)4);
                     break;
                  case 1:
                     this.levelToLoad = 3;
                     hint = strings[levelNameBase + this.levelToLoad];
                     this.setStates(new byte[]{5}, new byte[]{4}, (byte)4);
                     break;
                  case 2:
                     this.setStates(new byte[0], new byte[]{6}, (byte)6);
                  }
               }
            }
            break;
         case 6:
            // The title block scrolls until its bottom edge passes 0, so it stops once fully off
            // screen.
            if(this.aboutY + this.aboutHeight > 0) {
               this.aboutY += this.scrollSpeed;
            }

            if(this.creditsY > 61) {
               this.creditsY += this.scrollSpeed;
            } else {
               this.creditsY = 61;
            }

            // When fire, key 1 or key 2 is freshly pressed, the else branch returns to the menu.
            // Otherwise, up slows the scroll toward 0 and down speeds it up to at most 7 pixels
            // per frame.
            if((!input.isFire() || input.getFireHeldFrames() != 0) && (!input.keyDown[1] || input.heldFrames[1] != 0) && (!input.keyDown[2] || input.heldFrames[2] != 0)) {
               if(input.isUp() && input.getUpHeldFrames() == 0) {
                  ++this.scrollSpeed;
                  if(this.scrollSpeed > 0) {
                     this.scrollSpeed = 0;
                  }
               } else if(input.isDown() && input.getDownHeldFrames() == 0) {
                  --this.scrollSpeed;
                  if(this.scrollSpeed < -7) {
                     this.scrollSpeed = -7;
                  }
               }
            } else {
               // Releases the credits and any comic that is still loaded, then loads the menu.
               byte[] released = new byte[]{6, 5};
               hint = strings[menuText];
               this.setStates(released, new byte[]{3}, (byte)3);
            }
            break;
         case 9:
            // Cycles 0..20 to animate the sending bar, which render draws at progress / 20 of its
            // width.
            ++progress;
            if(progress > 20) {
               progress = 0;
            }
            break;
         case 10:
         case 11:
         case 12:
         case 13:
            if(screen.keyDown[1] && screen.heldFrames[1] == 0) {
               // Goes straight to state 3 without loading anything. This relies on the menu
               // staying loaded, because the SMS screens are entered without releasing it.
               this.setStates(new byte[]{9, 10, 11, 12, 13, 14, 15}, null, (byte)3);
               playMusic((byte)0, (byte)-1);
               return;
            }

            this.leftLabel = strings[backText];
            this.rightLabel = "";
            break;
         // A fresh key 2 press returns to the menu and requests a menu load, which run skips if
         // the menu is already loaded. Key 1 or fire hands the same recipient and body literals
         // that state 13's text shows to the controller.
         case 14:
            if(screen.keyDown[2] && screen.heldFrames[2] == 0) {
               hint = strings[menuText];
               this.setStates(new byte[]{14}, new byte[]{3}, (byte)3);
               playMusic((byte)0, (byte)-1);
               return;
            }

            if(screen.keyDown[1] && screen.heldFrames[1] == 0 || screen.isFire() && screen.getFireHeldFrames() == 0) {
               this.controller.put("7063", "BRAT2");
            }

            this.leftLabel = strings[sendText];
            this.rightLabel = strings[backText];
            break;
         case 15:
            if(screen.keyDown[1] && screen.heldFrames[1] == 0) {
               this.setStates(new byte[]{9, 10, 11, 12, 13, 14, 15}, null, (byte)3);
               return;
            }

            this.leftLabel = strings[backText];
            this.rightLabel = "";
         }

      }
   }

   /**
    * Draws the current state under the same lock as update, so it never sees a half-applied
    * transition. In state 4 it also sets leftLabel and rightLabel for the end-of-level banner.
    */
   public final void render(Graphics g) {
      synchronized(this) {
         switch(this.state) {
         case 1:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(hint != null) {
               // Centers the hint, which render draws 10 pixels from the top; the shift applies to
               // the whole difference.
               font.drawString(g, 240 - font.stringWidth(hint) >> 1, 10, hint);
               g.drawImage(uiImages[1], 0, 32, 0);
            }

            // The font object is shared, so the gray glyphs are restored to white right after this
            // one string.
            font.glyphs = fontGray;
            font.drawString(g, 240 - font.stringWidth(strings[loadingText]) >> 1, 152, strings[loadingText]);
            font.glyphs = fontWhite;
            g.drawImage(this.loadingBar[0], 43, 165, 0);
            // Clips the filled bar to its fraction of full width. For example, a 150-pixel bar
            // with progress 5000 out of 10000 shows 75 pixels. Multiplying before dividing keeps
            // integer precision.
            g.setClip(46, 168, this.loadingBar[1].getWidth() * progress / progressMax, this.loadingBar[1].getHeight());
            g.drawImage(this.loadingBar[1], 46, 168, 0);
            g.setClip(0, 0, 240, 320);
            break;
         case 2:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            font.drawString(g, 240 - font.stringWidth(strings[briefingTitle]) >> 1, 10, strings[briefingTitle]);
            font.drawString(g, 5, 315 - font.height, strings[skipText]);
            font.drawString(g, 235 - font.stringWidth(strings[nextText]), 315 - font.height, strings[nextText]);
            g.drawImage(uiImages[1], 0, 32, 0);
            g.drawImage(uiImages[0], 0, 285, 0);

            // Brief lines start at y 50, one pixel apart beyond the font height, inside the band
            // between the two UI strips.
            for(int i = 0; i < this.briefLines.length; ++i) {
               font.drawString(g, 13, 50 + (font.height + 1) * i, this.briefLines[i]);
            }
            break;
         case 3:
            this.menu.render(g);
            break;
         case 4:
            this.game.render(g);
            boolean showBanner = true;
            String message = "";
            switch(phase) {
            case 0:
               showBanner = false;
               break;
            case 1:
               message = strings[levelCompleteText];
               this.leftLabel = strings[nextText];
               this.rightLabel = strings[menuText];
               break;
            case 3:
               message = strings[deadText];
               this.leftLabel = strings[0];
               this.rightLabel = strings[menuText];
               break;
            case 4:
               message = strings[failText];
               this.leftLabel = strings[0];
               this.rightLabel = strings[menuText];
            }

            // The banner appears only after the 25-frame wait, or at once in phase 4, and never
            // while paused. Its coordinates are offset by the game's camera fields, and the
            // message band sits 145 pixels below the computed top.
            if(showBanner && (this.frameCounter >= 25 || phase == 4) && !this.game.paused) {
               short viewX = instance.game.cameraX;
               short viewY = instance.game.cameraY;
               short viewTop = instance.game.cameraOffset;
               short left = viewX;
               short top = (short)(viewY - viewTop);
               short bannerY = (short)(top + 145);
               font.drawString(g, left + 5, top + 320 - font.height - 3, this.leftLabel);
               font.drawString(g, left + 240 - font.stringWidth(this.rightLabel) - 5, top + 320 - font.height - 3, this.rightLabel);
               g.setColor(0);
               g.fillRect(left, bannerY, 240, 30);
               font.drawString(g, left + (240 - font.stringWidth(message) >> 1), bannerY + (30 - font.height >> 1), message);
               g.drawImage(uiImages[1], left, bannerY, 0);
               g.drawImage(uiImages[0], left, bannerY + 30 - uiImages[0].getHeight(), 0);
            }
            break;
         case 5:
            g.setColor(0);
            // The comic image moves opposite to the scroll, and only the 160-pixel band from y 80
            // to y 240 stays visible between the black bars drawn next.
            g.drawImage(this.comicImage, -this.scrollX, -this.scrollY + 80, 0);
            g.fillRect(0, 0, 240, 80);
            g.fillRect(0, 240, 240, 80);
            g.drawImage(uiImages[1], 0, 80 - uiImages[1].getHeight(), 0);
            g.drawImage(uiImages[0], 0, 240, 0);

            for(int i = 0; i < this.comicLines.length; ++i) {
               font.drawString(g, 5, 5 + (font.height + 1) * i, this.comicLines[i]);
            }

            font.drawString(g, 5, 320 - font.height - 5, strings[skipText]);
            font.drawString(g, 240 - font.stringWidth(strings[nextText]) - 5, 320 - font.height - 5, strings[nextText]);
            break;
         case 6:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            font.drawString(g, 240 - font.stringWidth(strings[aboutTitle]) >> 1, 10, strings[aboutTitle]);
            // Clips the credits to y 34..284. The tests on each item that follows skip drawing
            // anything wholly outside this window.
            g.setClip(0, 34, 240, 250);
            short titleHeight = (short)this.titleImages[0].getHeight();
            short creditsImageHeight = (short)this.titleImages[1].getHeight();
            short titleY = this.aboutY;
            if(titleY > 34 - this.titleImages[0].getHeight() && titleY < 284) {
               // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centered on x 120.
               g.drawImage(this.titleImages[0], 120, titleY, 17);
            }

            // the first 86 lines scroll below the title image, the rest below the credits image
            int line;
            for(line = 0; line < 86; ++line) {
               int lineY = this.aboutY + titleHeight + (font.height + 1) * line;
               if(lineY > 34 - font.height && lineY < 284) {
                  font.drawString(g, 240 - font.stringWidth(this.aboutLines[line]) >> 1, lineY, this.aboutLines[line]);
               }
            }

            for(; line < 89; ++line) {
               int lineY = this.creditsY + (font.height + 1) * (line - 86);
               if(lineY > 34 - font.height && lineY < 284) {
                  font.drawString(g, 240 - font.stringWidth(this.aboutLines[line]) >> 1, lineY, this.aboutLines[line]);
               }
            }

            // The credits image sits right below those three lines, because line equals 89 here.
            int imageY = this.creditsY + (font.height + 1) * (line - 86);
            if(imageY > 34 - this.titleImages[1].getHeight() && imageY < 284) {
               g.drawImage(this.titleImages[1], 120, imageY, 17);
            }

            for(; line < this.aboutLines.length; ++line) {
               int lineY = this.creditsY + creditsImageHeight + (font.height + 1) * (line - 86);
               if(lineY > 34 - font.height && lineY < 284) {
                  font.drawString(g, 240 - font.stringWidth(this.aboutLines[line]) >> 1, lineY, this.aboutLines[line]);
               }
            }

            g.setClip(0, 0, 240, 320);
            g.drawImage(uiImages[1], 0, 32, 0);
            g.drawImage(uiImages[0], 0, 285, 0);
            break;
         case 9:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            font.glyphs = fontGray;
            // Places the message so that it ends just above the bar at y 165. For example, two
            // lines with a 12-pixel font start at 165 - 26 = 139.
            int textY = 165 - this.menuItems.length * (font.height + 1);

            for(int i = 0; i < this.menuItems.length; ++i) {
               font.drawString(g, 240 - font.stringWidth(this.menuItems[i]) >> 1, textY, this.menuItems[i]);
               textY += font.height + 1;
            }

            font.glyphs = fontWhite;
            g.drawImage(this.loadingImages[0], 43, 165, 0);
            g.setClip(46, 168, this.loadingImages[1].getWidth() * progress / 20, this.loadingImages[1].getHeight());
            g.drawImage(this.loadingImages[1], 46, 168, 0);
            g.setClip(0, 0, 240, 320);
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            font.glyphs = fontWhite;
            // Centers the block vertically. Its height is n lines plus n-1 one-pixel gaps; for
            // example, three 12-pixel lines give (320 - 38) >> 1 = 141.
            int itemY = 320 - (this.menuItems.length * font.height + (this.menuItems.length - 1)) >> 1;

            for(int i = 0; i < this.menuItems.length; ++i) {
               font.drawString(g, 240 - font.stringWidth(this.menuItems[i]) >> 1, itemY, this.menuItems[i]);
               itemY += font.height + 1;
            }

            g.drawImage(uiImages[1], 0, 32, 0);
            g.drawImage(uiImages[0], 0, 285, 0);
            font.drawString(g, 5, 315 - font.height, this.leftLabel);
            font.drawString(g, 235 - font.stringWidth(this.rightLabel), 315 - font.height, this.rightLabel);
         }
      }
   }

   /**
    * Hide and show notices reach the menu only while it is the active state.
    */
   public final void onHide() {
      if(this.state == 3) {
         this.menu.onHide();
      }

   }

   public final void onShow() {
      if(this.state == 3) {
         this.menu.onShow();
      }

   }

   /**
    * Requests the menu to load and become current, then shows the shared canvas with this scene
    * bound to it.
    */
   public final void showOptions() {
      this.setStates(null, new byte[]{3}, (byte)3);
      Display.getDisplay(Brat2.instance).setCurrent(screen);
      screen.setScene(this);
   }

   /**
    * levelIndex must be 0..8 to index comicIndexByLevel. Any loaded menu or game is released
    * first. A level without a comic loads its briefing and the game together and opens the
    * briefing. A level with a comic loads only the comic, and the comic requests the game when it
    * finishes.
    */
   final void startLevel(byte levelIndex) {
      this.levelToLoad = levelIndex;
      this.startedLevel = levelIndex;
      this.comicIndex = comicIndexByLevel[levelIndex];
      if(this.comicIndex == -1) {
         hint = strings[levelNameBase + levelIndex];
         this.setStates(new byte[]{3, 4}, new byte[]{2, 4}, (byte)2);
      } else {
         this.setStates(new byte[]{3, 4}, new byte[]{5}, (byte)5);
      }

      phase = 0;
   }

   /**
    * Releases are always deferred to the next update. When something must load, the state drops to
    * 0 and progressMax is taken from the first 3 or 4 in the list; other lists keep the previous
    * maximum. Without a load list, the new state takes effect at once.
    */
   public final void setStates(byte[] toRelease, byte[] toLoad, byte nextState) {
      this.releaseStates = toRelease;
      if(toLoad != null) {
         this.setState((byte)0);
         this.needsLoad = true;
         this.loadStates = toLoad;
         this.stateAfterLoad = nextState;
         progress = 0;

         for(int i = 0; i < toLoad.length; ++i) {
            byte loaded = toLoad[i];
            if(loaded == 3) {
               progressMax = 30;
               break;
            }

            if(loaded == 4) {
               progressMax = 10000;
               break;
            }
         }
      } else {
         this.setState(nextState);
      }

      // Entering gameplay clears all key and hold arrays so that keys pressed earlier do not act
      // in the game. It then runs one update right away: during a load that applies releases and
      // starts the loader, and for a direct switch it runs a first game frame with empty input.
      if(nextState == 4) {
         synchronized(this) {
            GameScreen input;
            synchronized((input = screen).scene) {
               input.keyDown = new boolean[20];
               input.heldFrames = new short[20];
            }

            this.update(screen);
            progress = 0;
         }
      }

   }

   /**
    * Each entry into state 4 schedules another one-shot SmsSendTask 60000000 ms (1000 minutes)
    * ahead, provided the ResourceLoader check passes. State 8 detaches the scene from the canvas
    * and shows the dialog, so the dialog must already be loaded.
    */
   private void setState(byte newState) {
      this.state = newState;
      if(newState == 4 && ResourceLoader.isTimerEnabled(Brat2.instance)) {
         new Timer().schedule(new SmsSendTask(this), 60000000L);
      }

      if(newState == 8) {
         screen.setScene(null);
         this.dialog.show(Brat2.instance);
      }

   }

   /**
    * Runs on the loader thread and loads requested states in list order. Load failures are
    * swallowed, but the state is still marked loaded and the switch to stateAfterLoad still
    * happens.
    */
   public final void run() {
      for(int i = 0; i < this.loadStates.length; ++i) {
         byte loaded = this.loadStates[i];
         if(!this.loadedFlags[loaded]) {
            switch(loaded) {
            case 2:
               try {
                  this.briefText = ResourceLoader.readLines("/brief.txt", 0);
                  // findMarkers lists where each "[brief]" marker sits in the file. Adding 1 skips
                  // the marker line, so the text of level n starts right after the nth marker.
                  this.briefIndex = ResourceLoader.findMarkers(this.briefText, "[brief]")[this.startedLevel] + 1;
                  this.briefLines = ResourceLoader.wrapText(this.briefText[this.briefIndex], 219, font);
               } catch (IOException e) {
               }
               break;
            case 3:
               this.menu = new MenuScreen(fontWhite, fontGray);
               this.menu.enter();
               playMusic((byte)0, (byte)-1);
               break;
            case 4:
               this.game = new GameScene(this);
               this.game.setMode(options[2]);

               try {
                  byte levelIndex = this.levelToLoad;
                  // Records this level as the last played before the load begins. A failed save
                  // does not stop the load.
                  options[3] = levelIndex;

                  try {
                     saveOptions();
                  } catch (Exception e) {
                  }

                  addProgress(900);
                  // File numbers are 1-based, so level 0 reads /levels/1.lvl.
                  String levelPath = "/levels/" + (levelIndex + 1) + ".lvl";
                  String tilesPath = "/tiles/" + tileNames[levelIndex] + ".fpi";
                  this.game.load(levelPath, "/sprites.bin", new String[]{"/cells.fpi"}, tilesPath, "/gamedec.fpi");
                  interfaceImages = ResourceLoader.loadImages("/interface.fpi", null, null)[0];
                  this.dialogIcon = interfaceImages[8];
                  this.game.pauseMenu = new PauseMenu(fontWhite, fontGray);
                  this.game.statusBar = new StatusWidget(font);
                  // level changes only when every preceding load step succeeds, so a failed load
                  // keeps the previous level number.
                  this.level = levelIndex;
               } catch (IOException e) {
               }
               break;
            case 5:
               playMusic((byte)1, (byte)-1);
               this.panelIndex = 0;
               // The view starts exactly on panel 0's target, so the first panel does not ease in.
               this.scrollX = this.scrollTable[this.panelIndex][0];
               this.scrollY = this.scrollTable[this.panelIndex][1];

               try {
                  this.comicImage = Image.createImage("/comics/comics" + this.comicIndex + ".png");
                  this.comicText = ResourceLoader.readLines("/comics/comics.txt", 0);
                  // Adding 2 skips the marker line and the line after it before the first
                  // displayed text.
                  this.comicTextIndex = ResourceLoader.findMarkers(this.comicText, "[comics]")[this.comicIndex] + 2;
                  this.comicLines = ResourceLoader.wrapText(this.comicText[this.comicTextIndex], 230, font);
               } catch (IOException e) {
               }
               break;
            case 6:
               playMusic((byte)0, (byte)-1);

               try {
                  this.scrollSpeed = -1;
                  this.aboutLines = ResourceLoader.readLines("/about.txt", 0);
                  this.titleImages = ResourceLoader.loadImages("/titres.fpi", null, null)[0];
               } catch (IOException e) {
               }

               this.aboutY = 106;
               // The first block's height is 86 line pitches plus the title image. For example, a
               // 12-pixel font and a 100-pixel title give 1118 + 100 = 1218, which puts creditsY
               // at 106 + 1218 = 1324.
               this.aboutHeight = (short)(86 * (font.height + 1) + this.titleImages[0].getHeight());
               this.creditsY = (short)(this.aboutY + this.aboutHeight);
               break;
            case 8:
               this.dialog = new DialogBox(strings[dialogTitle]);
               break;
            case 9:
               // Message screens wrap at 180 pixels. The sending screen also resets progress for
               // its animation.
               this.menuItems = ResourceLoader.wrapText(strings[sendingText], 180, font);
               progress = 0;

               try {
                  this.loadingImages = ResourceLoader.loadImages("/loading.fpi", null, null)[0];
               } catch (IOException e) {
               }
               break;
            case 10:
               this.menuItems = ResourceLoader.wrapText(strings[unlockedText], 180, font);
               break;
            case 11:
               this.menuItems = ResourceLoader.wrapText(strings[sendFailedText], 180, font);
               break;
            case 12:
               this.menuItems = ResourceLoader.wrapText(strings[alreadyUnlockedText], 180, font);
               break;
            case 13:
               this.menuItems = ResourceLoader.wrapText(strings[sendSmsToText] + " " + "7063" + " " + strings[textAndPriceText] + " " + "BRAT2" + " " + "$1.99", 180, font);
               break;
            case 14:
               this.menuItems = ResourceLoader.wrapText(strings[trialOverText], 180, font);
            }

            this.loadedFlags[loaded] = true;
         }
      }

      this.setState(this.stateAfterLoad);
      synchronized(this) {
         // Cleared under the lock so that a render already drawing state 1 finishes with the bar
         // before it is dropped.
         this.loadingBar = null;
      }
   }

   /**
    * Reloads the current level's room at the given stage and returns to normal play with the
    * status alert cleared.
    */
   private void loadLevel(byte checkpoint) throws IOException {
      phase = 0;
      this.game.loadRoom("/levels/" + (this.level + 1) + ".lvl", checkpoint);
      ((StatusWidget) instance.game.statusBar).setAlert(false);
   }

   /**
    * After a failure or a death, rebuilds the room from the player's last checkpoint. It restores
    * full health, the weapon from data[0], five ammo values from data[1..5] and victoryCount from
    * data[6]. The player is placed centered on the checkpoint with feet at its bottom edge; for
    * example, checkpoint posY 200 and height 32 with a 48-pixel player give posY 184. In every
    * case it removes the letterbox and unpauses.
    */
   public static void enterGame() {
      CombatUnit unit = (CombatUnit)instance.game.playerActor;
      if(phase == 4 || unit.isDead()) {
         Sprite checkpoint = unit.lastCheckpoint;

         try {
            instance.loadLevel(checkpoint.stage);
         } catch (IOException e) {
         }

         unit.resetState();
         unit.facingRight = checkpoint.facingRight;
         unit.setHealth(unit.maxHealth);
         unit.setWeapon(checkpoint.data[0]);
         System.arraycopy(checkpoint.data, 1, unit.ammo, 0, 5);
         CombatUnit.victoryCount = checkpoint.data[6];
         unit.posX = checkpoint.getCenterX();
         unit.posY = (short)(checkpoint.posY + checkpoint.height - unit.height);
         unit.attachToZone(54, Short.MIN_VALUE, unit.standFrame);
         // The room reload may have replaced the actor list, so the player is put back if it is
         // missing.
         if(!instance.game.containsActor(unit)) {
            instance.game.replaceActor(unit);
         }

         instance.game.focusActor = unit;
         instance.game.setCameraTarget(unit);
      }

      instance.game.setLetterbox((byte)0, false);
      instance.game.paused = false;
   }

   /**
    * Reloads from stage 0 and resets the victory count. An I/O failure skips that reset but still
    * unpauses.
    */
   public static void restartLevel() {
      try {
         instance.loadLevel((byte)0);
         CombatUnit.victoryCount = 0;
      } catch (IOException e) {
      }

      instance.game.setLetterbox((byte)0, false);
      instance.game.paused = false;
   }

   /**
    * From level 7 this starts level 8, whose comic leads to the credits.
    */
   public static void advanceLevel() {
      instance.startLevel((byte)(instance.level + 1));
      CombatUnit.victoryCount = 0;
   }

   /**
    * With threshold and stage both 0, only the graphics-mode filter can drop a type. Kept types
    * stay in order, and the result is trimmed to its exact length.
    */
   public final short[] filterSpawns(short[] types) {
      int length;
      short[] kept = new short[length = types.length];
      int count = 0;

      for(int i = 0; i < length; ++i) {
         if(isAllowed(types[i], (byte)0, (byte)0)) {
            kept[count++] = types[i];
         }
      }

      short[] result = new short[count];
      System.arraycopy(kept, 0, result, 0, count);
      return result;
   }

   /**
    * Reads one record: a short type, x and y, then byte layer, id and stage, followed by fields
    * that depend on the type. Each type's fields are read even when the entity is filtered out, so
    * the stream stays aligned for the next record. Types 600, 8, 601, 5, 7, 9, 602 and 603 read
    * nothing more and add no actor.
    */
   public final void readEntity(DataInputStream stream, byte threshold) {
      try {
         short type = stream.readShort();
         Actor entity = null;
         short posX = stream.readShort();
         short posY = stream.readShort();
         byte layer = stream.readByte();
         byte actorId = stream.readByte();
         byte stage = stream.readByte();
         boolean allowed = isAllowed(type, threshold, stage);
         if(type != 600 && type != 8 && type != 601 && type != 5 && type != 7 && type != 9 && type != 602 && type != 603) {
            if(type == 0) {
               // One byte is skipped. The player then takes facing, weapon and four ammo bytes,
               // with a fifth ammo slot of 0.
               stream.readByte();
               Actor player = new CombatUnit(type, posX, posY, layer, stream.readBoolean(), stream.readByte(), new byte[]{stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), 0}, (byte) 0, true, (short) 0, actorId, stage);
               if(allowed) {
                  entity = player;
               }
            } else if(isEnemyType(type)) {
               boolean facing = stream.readBoolean();
               byte weapon = stream.readByte();
               byte pattern = stream.readByte();
               boolean active = stream.readBoolean();
               short reach = stream.readShort();
               if(allowed) {
                  entity = new CombatUnit(type, posX, posY, layer, facing, weapon, null, pattern, active, reach, actorId, stage);
               }
            } else if(type == 14) {
               boolean facing = stream.readBoolean();
               if(allowed) {
                  entity = new CombatUnit(type, posX, posY, layer, facing, (byte) 0, null, (byte) 0, true, (short) 0, actorId, stage);
               }
            } else if(type == 2) {
               if(allowed) {
                  // Type 2 reads no position and is placed at 0,0, hidden.
                  entity = new Sprite(type, (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                  entity.visible = false;
                  entity.setFrame((byte) 0);
               }
            } else if(type == 1) {
               byte value = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 1);
                  sprite.visible = false;
                  sprite.collides = true;
                  sprite.data[0] = value;
                  sprite.setFrame((byte) 0);
                  entity = sprite;
               }
            } else if(type == 30) {
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 7);
                  entity.visible = false;
                  entity.collides = true;
                  entity.setFrame((byte) 0);
               }
            } else if(type == 350) {
               byte frame = stream.readByte();
               byte value2 = stream.readByte();
               byte value3 = stream.readByte();
               boolean facing = stream.readBoolean();
               byte value0 = stream.readByte();
               boolean flag = stream.readBoolean();
               byte value1 = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 8);
                  sprite.interactive = true;
                  sprite.data[0] = value0;
                  sprite.data[1] = value1;
                  sprite.data[2] = value2;
                  sprite.data[3] = value3;
                  sprite.setFlag(5, flag);
                  sprite.facingRight = facing;
                  sprite.setFrame(frame);
                  sprite.applyLinkState(facing, frame);
                  entity = sprite;
               }
            } else if(isType340To350(type)) {
               byte value = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 1);
                  sprite.interactive = true;
                  sprite.data[0] = value;
                  sprite.setFrame((byte) 0);
                  entity = sprite;
               }
            } else if(type == 352) {
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                  entity.interactive = true;
                  entity.collides = true;
                  entity.setFrame((byte) 0);
               }
            } else if(type == 300) {
               byte frame = stream.readByte();
               byte flagValue = stream.readByte();
               byte value3 = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 4);
                  sprite.setFrame(frame);
                  // data[1] starts at -1 for this type, and data[2] is left untouched.
                  sprite.data[1] = -1;
                  sprite.setFlag(2, flagValue != 0);
                  sprite.data[3] = value3;
                  entity = sprite;
               }
            } else if(isType100To149(type)) {
               byte frame = stream.readByte();
               boolean pinned = stream.readBoolean();
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                  entity.collides = true;
                  entity.interactive = true;
                  entity.usable = false;
                  entity.pinned = pinned;
                  entity.setFrame(frame);
               }
            } else if(isType500To509(type)) {
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                  entity.collides = true;
                  entity.setFrame((byte) 0);
               }
            } else if(isType93To99(type)) {
               boolean alive = stream.readBoolean();
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                  entity.setFrame((byte) 0);
                  entity.usable = true;
                  entity.visible = alive;
                  if(alive) {
                     entity.collides = true;
                  }
               }
            } else if(isType200To299(type)) {
               boolean unpinned = stream.readBoolean();
               boolean flag = stream.readBoolean();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 2);
                  sprite.collides = true;
                  sprite.interactive = true;
                  sprite.flags[1] = true;
                  if(isType250To299(type)) {
                     sprite.checkBorders = true;
                     sprite.gravity = true;
                     sprite.dead = true;
                     sprite.climbing = true;
                  }

                  // The stored flag is inverted: a true value means the sprite is not pinned.
                  // Types 250..299 additionally fall under gravity and border checks.
                  sprite.pinned = !unpinned;
                  sprite.setFlag(1, flag);
                  sprite.setFrame((byte) 0);
                  sprite.attachToZone(24, Short.MIN_VALUE, (byte) 0);
                  entity = sprite;
               }
            } else if(type == 422) {
               byte value0 = stream.readByte();
               stream.readByte();
               byte linked1 = stream.readByte();
               byte linked2 = stream.readByte();
               byte linked3 = stream.readByte();
               if(allowed) {
                  byte activeCount = 0;
                  if(instance.game.getActor(linked1).frame == 1) {
                     activeCount = 1;
                  }

                  if(instance.game.getActor(linked2).frame == 1) {
                     ++activeCount;
                  }

                  if(instance.game.getActor(linked3).frame == 1) {
                     ++activeCount;
                  }

                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 1);
                  sprite.interactive = true;
                  sprite.usable = true;
                  sprite.data[0] = value0;
                  sprite.setFrame(activeCount);
                  entity = sprite;
               }
            } else if(isType420To429(type)) {
               stream.readByte();
               byte value0 = stream.readByte();
               byte value1 = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 2);
                  sprite.interactive = true;
                  sprite.usable = true;
                  sprite.data[0] = value0;
                  sprite.data[1] = value1;
                  sprite.setFrame((byte) 0);
                  entity = sprite;
               }
            } else if(type == 552) {
               byte value0 = stream.readByte();
               byte value1 = stream.readByte();
               byte frame = stream.readByte();
               byte targetId = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 5);
                  sprite.interactive = true;
                  sprite.usable = true;
                  sprite.data[0] = value0;
                  sprite.data[1] = value1;
                  sprite.data[2] = targetId;
                  Sprite target = (Sprite)instance.game.getActor(targetId);
                  byte slot = target.takeNextSlot();
                  target.setFlag(slot + 3, frame == 1);
                  sprite.data[3] = slot;
                  sprite.setFrame(frame);
                  entity = sprite;
               }
            } else if(type == 551) {
               byte value0 = stream.readByte();
               byte value1 = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 8);
                  sprite.interactive = true;
                  sprite.usable = true;
                  sprite.data[0] = value0;
                  sprite.data[1] = value1;
                  sprite.setFrame((byte) 0);
                  entity = sprite;
               }
            } else if(isType411To419(type)) {
               byte value0 = stream.readByte();
               byte value1 = stream.readByte();
               byte value2 = stream.readByte();
               byte value3 = stream.readByte();
               byte value4 = stream.readByte();
               byte value5 = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 6);
                  sprite.interactive = true;
                  sprite.usable = true;
                  sprite.setFrame((byte) 0);
                  sprite.data[0] = value0;
                  sprite.data[1] = value1;
                  sprite.data[2] = value2;
                  sprite.data[3] = value3;
                  sprite.data[4] = value4;
                  sprite.data[5] = value5;
                  entity = sprite;
               }
            } else if(isPlainType400To449(type)) {
               byte value0 = stream.readByte();
               byte value1 = stream.readByte();
               if(allowed) {
                  Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 2);
                  sprite.interactive = true;
                  sprite.usable = true;
                  sprite.data[0] = value0;
                  sprite.data[1] = value1;
                  sprite.setFrame((byte) 0);
                  entity = sprite;
               }
            } else if(isType55To59(type)) {
               byte startAtFirst = stream.readByte();
               short firstY = stream.readShort();
               short secondY = stream.readShort();
               byte[] extra = new byte[]{stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte()};
               if(allowed) {
                  // A start flag of 1 places the sprite at firstY, and any other value at secondY.
                  // Both Y values are kept in data[0..3] and six extra bytes in data[5..10].
                  short startY = startAtFirst == 1 ? firstY : secondY;
                  Sprite sprite = new Sprite(type, posX, startY, layer, actorId, stage, (byte) 14);
                  sprite.interactive = true;
                  sprite.data[4] = startAtFirst;
                  sprite.writeShort(0, firstY);
                  sprite.writeShort(2, secondY);
                  System.arraycopy(extra, 0, sprite.data, 5, extra.length);
                  sprite.setFrame((byte) 0);
                  entity = sprite;
               }
            } else if(isType50To54(type)) {
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                  entity.interactive = true;
                  entity.setFrame((byte) 0);
               }
            } else if(type == 75) {
               if(allowed) {
                  entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                  entity.checkBorders = false;
                  entity.gravity = false;
                  entity.collides = true;
                  entity.setFrame((byte) 0);
               }
            } else if(!inRange(type, (short)40, (short)49) && !inRange(type, (short)60, (short)89)) {
               if(isType150To199(type)) {
                  byte value0 = stream.readByte();
                  byte value1 = stream.readByte();
                  if(allowed) {
                     Sprite sprite = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 3);
                     sprite.setFrame((byte) 0);
                     sprite.data[0] = value0;
                     sprite.data[1] = value1;
                     sprite.data[2] = 0;
                     entity = sprite;
                  }
               } else if(isType450To499(type)) {
                  if(allowed) {
                     entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 0);
                     entity.collides = true;
                     entity.setFrame((byte) 0);
                  }
               } else if(type == 550) {
                  if(allowed) {
                     entity = new Sprite(type, posX, posY, layer, actorId, stage, (byte) 1);
                     entity.checkBorders = false;
                     entity.gravity = false;
                     entity.visible = false;
                     entity.collides = false;
                     entity.setFrame((byte) 0);
                  }
               } else if(isType510To519(type) && allowed) {
                  // This group ignores the record's layer and always uses 100.
                  entity = new Sprite(type, posX, posY, (byte) 100, actorId, stage, (byte) 0);
                  entity.collides = true;
                  entity.setFrame((byte) 0);
               }
            } else if(allowed) {
               entity = new DecorSprite(instance.game, type, posX, posY, layer, actorId, stage);
            }

            if(entity != null) {
               this.game.replaceActor(entity);
               // The type 0 actor becomes the player, the focus and the camera target. A later
               // type 0 record replaces the earlier one.
               if(type == 0) {
                  this.game.playerActor = entity;
                  this.game.focusActor = entity;
                  this.game.setCameraTarget(entity);
               }
            }

         }
      } catch (Throwable thrown) {
         // Rethrows read errors unchecked, so an IOException reaches the caller without a throws
         // clause.
         throw rethrow(thrown);
      }
   }

   /**
    * In graphics mode 0 the listed types are always dropped. Otherwise an entity is kept when its
    * stage is at least the threshold; for example, threshold 2 with stage 1 is rejected.
    */
   private static boolean isAllowed(short type, byte threshold, byte stage) {
      if(options[2] == 0 && (type == 41 || type == 70 || type == 71 || type == 2 || type == 72 || type == 75 || type == 603 || type == 550 || type == 74)) {
         return false;
      } else {
         return stage >= threshold;
      }
   }

   public final void onSending() {
      // Shows the animated sending screen without releasing the menu, so the result screens can
      // later return to it directly.
      instance.setStates(null, new byte[]{9}, (byte)9);
   }

   public final void onError() {
      // Loads the menu together with the failure message, so the later return to state 3 finds it
      // ready.
      instance.setStates(null, new byte[]{3, 11}, (byte)11);
   }

   public final void onSent() {
      Brat2.instance.unlock();
   }

   /**
    * The generic T is inferred as RuntimeException at each call site, so the compiler needs no
    * throws clause. Erasure makes the cast unchecked at run time, and the original exception
    * object is thrown unchanged. The return type lets callers write throw rethrow(x), but the
    * method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
