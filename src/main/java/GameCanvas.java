/*
 * Runs a fixed 360x640 game's screens as a state machine over the inherited state field. update()
 * runs once per frame, tickState() advances the current state, and renderState() draws it once
 * that state's entry block has run. statePhase marks entry: 0 means just set by setState, 512
 * means re-entered through returnToLast or a repaint, and 513 means the screen is built, so each
 * tick case rebuilds its menu only on 0 or 512. setState always calls leaveState first, which
 * frees the outgoing screen's sheets and images and prepares the incoming one. The flags bitmask
 * records which screen's resources are live, and level progress is packed into saveData and kept
 * as one record through accessSave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas
{
   /**
    * Sets the logical screen size before any instance exists; every layout constant below assumes
    * these 360x640 values.
    */
   static
   {
      BaseCanvas.setScreenWidth(360);
      BaseCanvas.setScreenHeight(640);
   }

   /**
    * Cached once in the constructor; chooses the touch-specific prompt texts throughout.
    */
   private static boolean hasPointer = false;
   /**
    * Set while the screen-check prompt is showing, so that showNotify() runs once on the first
    * frame after it is dismissed.
    */
   private static boolean repaintPending = false;

   /**
    * Bitmask of the FLAG_ values below marking which screen's resources are loaded; every render
    * and tick helper returns early when its bit is clear.
    */
   public static int flags = 0;

   public static int FLAG_SPLASH = 1;

   public static int FLAG_ABOUT = 2;
   public static int FLAG_HUD = 4;
   public static int FLAG_LOADING_SCREEN = 8;
   public static int FLAG_TITLE = 16;
   public static int FLAG_PAUSE = 32;
   /**
    * Set by buildButtons and cleared by clearButtons; renderButtons and tickButtons only act while
    * it is set.
    */
   public static int FLAG_BUTTONS = 64;
   public static int FLAG_EXTRA_2 = 128;
   public static int FLAG_EXTRA_3 = 256;

   /**
    * Guards both the level grid (state 12) and the results screen (state 14).
    */
   public static int FLAG_LIBRARY = 512;
   public static int FLAG_INTRO = 1024;

   /**
    * Bit 8 asks renderLoading to redraw its text line and bit 16 asks renderTitle to draw the title
    * image; each bit is cleared once used.
    */
   public static int redrawFlags = 0;

   /**
    * The state that was current before the last setState; returnToLast goes back to it, and
    * several screens pick their soft buttons from it.
    */
   private static int lastState = 0;
   private static int stateFrame = 0;
   /**
    * 0 after setState, 512 after returnToLast or paintFrame, 513 once the current state's entry
    * block has run; update() only renders above 512.
    */
   private static int statePhase = 0;

   /**
    * Time the splash was entered; tickSplash leaves it after 3000 ms.
    */
   private static long startTime = 0;

   private static Element splash = null;
   private static Element background = null;
   /**
    * Index 0 is the loading background and index 1 the animated indicator, whose finished
    * animation is required before loading can end.
    */
   private static Element[] loading = new Element[2];

   /**
    * Selects the step sequence in tickLoading: 0, 1, 4 or 6.
    */
   private static int loadMode = 0;
   /**
    * Runs from 0 up to 100; each load mode advances it by its own steps.
    */
   private static int loadProgress = 0;
   /**
    * The state entered when loading completes.
    */
   private static int loadNext = 0;
   /**
    * Y of the loading text, kept just above the indicator.
    */
   private static int loadTextY = 0;

   private static javax.microedition.lcdui.Image titleImage = null;

   public static int counter = 0;

   private static final int[] languageMenu = new int[] { 4, 5, 7 };
   private static final int[] soundMenu = new int[] { 19, 18 };
   public static final int[] mainMenu = new int[] { 13, 16, 0 };
   public static int[] optionsMenu = new int[] { 10, 2, 21 };
   public static final int[] yesNoMenu = new int[] { 18, 19 };

   public static final int[] pauseMenu = new int[] { 20, 40, 8 };
   private static final int[] exitMenu = new int[] { 19, 18 };


   /**
    * -1 until a language is chosen or read from the save; written to the save header and used to
    * choose the language and the banner sheet.
    */
   private static int language = -1;

   /**
    * Index 0 is the bottom-left soft button (key 18) and index 1 the bottom-right one (key 19);
    * built once by buildButtons and dropped by clearButtons.
    */
   public static Element[] buttons = null;

   /**
    * Button kind per index as set by layoutButtons; 0 or -1 hides that button and disables its
    * key.
    */
   private static int[] buttonActions = new int[] { -1, -1 };

   /**
    * Whether a touch started inside each button, so dragging off it can be told apart from a
    * release inside it.
    */
   private static boolean[] pressed = new boolean[] { false, false };

   private static int helpW = 240;
   private static int helpH = 426;
   private static int helpStep = 1;
   private static int helpLimit = 426;
   private static int scrollPos = 0;
   private static int scrollMin = 0;
   private static int scrollSpeed = 35;
   private static boolean hdummy = false;
   private static String aboutText;
   private static String emptyText = "";
   public static final int levelCount = Game.levelCount;
   /**
    * A 12-byte header plus 6 bytes per level, matching the offsets used in saveLevels and
    * loadLevels.
    */
   public static final int saveSize = 12 + (6 * levelCount);

   /**
    * Per-level star count (read by cellFrame), unlock byte (1 means unlocked) and score; mirrored
    * into saveData.
    */
   private static final byte[] levelStars = new byte[levelCount];
   private static final int[] scores = new int[levelCount];
   private static final byte[] unlocked = new byte[levelCount];
   static byte[] saveData = new byte[saveSize];
   /**
    * Library paging: the page index, a cursor relative to the page, and pageCells, the number of
    * cells on the current page.
    */
   private static int page;
   private static int cursor;
   /**
    * Grid geometry computed in enterLibrary and shared by its render and tick code.
    */
   private static int cellSize;
   private static int cellGap;
   private static int columns;
   private static int rows;
   private static int pageCells;
   private static int gridX;
   private static int gridY;
   /**
    * Highlighted results button: 0 replay, 1 library, 2 next level.
    */
   private static int resultIndex;
   private static boolean levelCompleted;
   private static boolean nextShown = true;
   /**
    * Vertical layout of the results panel, filled in by layoutResults.
    */
   private static int padding;
   private static int headerHeight;
   private static int frameHeight;
   private static int frameY;
   private static int iconY;
   private static int starsY;
   private static int scoreY;
   private static int starsBottom;
   private static int contentBottom;
   private static int extraY;
   private static int retryX;
   private static int libraryX;
   private static int nextX;
   private static int buttonsY;
   private static int buttonSize;
   private static Actor introActor = null;
   /**
    * Intro panel rectangle and text box metrics, set by enterIntro.
    */
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int textWidth;
   private static int textMargin;

   /**
    * Binds raw key codes to the logical ids queried elsewhere: digit codes 49 to 57 become 7 to
    * 15, pound and star become 17 and 16, the game actions UP, DOWN, LEFT, RIGHT and FIRE that
    * mapKey returns (1, 6, 2, 5, 8) become 1 to 5, and -6 and -7 become 18 and 19, the left and
    * right soft buttons that handleButtons also synthesizes.
    */
   public void init()
   {
      super.init();
      initKeys();
      bindKey(false, 49, 7);
      bindKey(false, 50, 8);
      bindKey(false, 51, 9);
      bindKey(false, 52, 10);
      bindKey(false, 53, 11);
      bindKey(false, 54, 12);
      bindKey(false, 55, 13);
      bindKey(false, 56, 14);
      bindKey(false, 57, 15);
      bindKey(false, 35, 17);
      bindKey(false, 42, 16);
      bindKey(false, 1, 1);
      bindKey(false, 6, 2);
      bindKey(false, 2, 3);
      bindKey(false, 5, 4);
      bindKey(false, 8, 5);
      bindKey(false, -6, 18);
      bindKey(false, -7, 19);
      BaseCanvas.setFrameRate(30);
      BaseCanvas.setTimerDelay(1000);
   }

   /**
    * Normalizes a raw key code before BaseCanvas sees it: the two soft keys and the digit, star
    * and pound codes pass through unchanged, codes that getGameAction reports as UP, LEFT, RIGHT,
    * DOWN or FIRE are replaced by that action value, and anything else stays raw. getGameAction
    * throws for codes it does not know, and the catch then keeps the raw code.
    */
   private final int mapKey(int keyCode, int softLeft, int softRight)
   {
      // Checked first so that a soft key code is never turned into a game action.
      if (keyCode == softLeft || keyCode == softRight)
      {
         return keyCode;
      }

      try
      {
         switch (keyCode)
         {
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 42:
         case 35:
            return keyCode;

            default:
            int action = getGameAction(keyCode);

            switch (action)
            {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
               return action;
            }
            return keyCode;
         }
      }
      catch (Exception e)
      {
         return keyCode;
      }
   }

   public GameCanvas(Object midlet, Object display)
   {
      super(midlet, display);
      hasPointer = hasPointerEvents();
   }

   /**
    * Clears held keys and stops sounds whenever the canvas starts, so no key state or sound
    * carries over into the restarted loop.
    */
   public void start()
   {
      super.start();
      BaseCanvas.resetKeys();
      Actor.stopSounds();
   }

   /**
    * When the current state is already built, blanks the screen and drops the phase to 512, so the
    * next tickState reruns that state's entry block and rebuilds its screen. A running level
    * (state 10) is switched to the pause menu (8) with the game paused.
    */
   public void paintFrame()
   {
      super.paintFrame();

      if (statePhase >= 512)
      {
         Resources.fillBackground(super.screen, 0, 0, 360, 640);
         super.screen.setColor(0);
         super.screen.fillRect(0, 0, 360, 640);
         statePhase = 512;
      }

      if (state == 10)
      {
         setState(8);
         Game.setPaused(true);
      }

      // After the check above state can no longer be 10, so only the sound cases take effect; case
      // 3 marks the title image for redraw and then falls through to play the same sound as 4, 6, 7
      // and 11.
      switch (state)
      {
      case 3:
         redrawFlags |= 16;

      case 4:
      case 6:
      case 7:
      case 11:
         playSoundEffect(1, 0);
         break;

      case 10:
         setState(8);
         Game.setPaused(true);
         break;
      }
   }

   /**
    * All three key callbacks go through mapKey with -6 and -7 as the soft keys, so soft-key events
    * synthesized by handleButtons reach BaseCanvas unchanged.
    */
   public void keyPressed(int keyCode)
   {
      super.keyPressed(mapKey(keyCode, -6, -7));
   }

   public void keyRepeated(int keyCode)
   {
      super.keyRepeated(mapKey(keyCode, -6, -7));
   }

   public void keyReleased(int keyCode)
   {
      super.keyReleased(mapKey(keyCode, -6, -7));
   }

   /**
    * Per-frame entry point. While Resources.checkScreen fails it paints a black screen with a
    * centred prompt (text 26 on touch devices, 25 otherwise) and returns until the player taps
    * anywhere or presses select; accepting sets state to -1, which no tick or render case handles.
    */
   public void update()
   {
      if (state != -1 && !Resources.checkScreen(super.instance))
      {
         repaintPending = true;

         super.screen.setClip(0, 0, getWidth(), getHeight());

         super.screen.setColor(0);
         super.screen.fillRect(0, 0, getWidth(), getHeight());

         // The font and language may not be loaded this early, so both are loaded before the
         // prompt is drawn.
         Resources.loadFont(0);

         if (!Resources.isLanguageLoaded())
         {
            Resources.loadLanguage(0);
         }

         Resources.setFont(0);

         int textId = 25;

         if (hasPointer)
         {
            textId = 26;
         }

         Resources.drawText(Resources.getText(textId), super.screen, getWidth(), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

         if (!isReleasedIn(0, 0, getWidth(), getHeight()) && !isSelectPressed())
         {
            return;
         }

         state = -1;
      }

      // Runs showNotify once, on the first frame after the prompt was accepted.
      if (repaintPending)
      {
         repaintPending = false;
         showNotify();
      }

      tickState();

      // Rendering waits for 513 so that no screen is drawn before its entry block has built its
      // elements.
      if (statePhase > 512)
      {
         renderState(super.screen);
      }

   }

   /**
    * Draws the current state; states 5, 7 and -1 draw nothing here. The title screens 1, 2 and 13
    * paint a text over the menu, and most screens finish with the soft buttons.
    */
   static final void renderState(Graphics g)
   {
      switch (state)
      {
      case 0:
         renderSplash(g);
         break;

      case 1:
         Menu.paint(g);
         Resources.setFont(0);
         Resources.fillBackground(g, 0, 0, 360, Resources.getFontHeight() * 2);
         Resources.drawText(Resources.getText(23), g, 360, 180, Resources.getFontHeight(), Graphics.VCENTER | Graphics.HCENTER);

         // Coming from state 6 the right button (kind 3) is shown so the player can go back;
         // otherwise only the left button is shown.
         if (lastState == 6)
         {
            showButtons(3, 2);
            renderButtons(g);
         }
         else
         {
            showButtons(-1, 2);
            renderButtons(g);
         }

         break;

      case 2:
         Menu.paint(g);
         Resources.setFont(0);
         Resources.fillBackground(g, 0, 0, 360, Resources.getFontHeight() * 2);
         Resources.drawText(Resources.getText(24), g, 360, 180, Resources.getFontHeight(), Graphics.VCENTER | Graphics.HCENTER);
         renderButtons(g);
         break;

      case 3:
         renderTitle(g);
         break;

      case 4:
         Menu.paint(g);
         renderButtons(g);
         break;

      case 6:
         Menu.paint(g);
         renderButtons(g);
         break;

      case 8:
         Menu.paint(g);
         break;

      case 9:
         renderLoading(g);
         renderButtons(g);
         break;

      case 10:
         renderHud(g);
         renderButtons(g);
         break;

      case 11:
         renderAbout(g);
         break;

      case 12:
         renderLibrary(g);
         break;

      case 13:
         Menu.paint(g);
         Resources.setFont(0);
         Resources.fillBackground(g, 0, 0, 360, 640);
         Resources.drawText(Resources.getText(27), g, 360, 180, Resources.getFontHeight(), Graphics.TOP | Graphics.HCENTER);
         renderButtons(g);
         break;

      case 14:
         renderResults(g);
         break;

      case 15:
         renderIntro(g);
         break;
      }
   }

   /**
    * Advances the current state. Most cases run an entry block only when statePhase is 0 or 512,
    * set it to 513 so the block runs once, and then update their menu and buttons every tick.
    * Actor.tickSounds runs after every state.
    */
   static final void tickState()
   {
      switch (state)
      {
      case 0:
         if (statePhase == 0)
         {
            statePhase = 513;
            enterSplash();
         }
         else if (statePhase == 512)
         {
            statePhase = 513;
         }

         tickSplash();
         break;

      case 1:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            exitSplash();
            Menu.create(0, 0, 360, 640, languageMenu, false);

            if (lastState == 6)
            {
               showButtons(3, 2);
            }
            else
            {
               showButtons(-1, 2);
            }
         }

         Menu.update();
         tickButtons();
         break;

      case 2:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            Menu.create(0, 0, 360, 640, soundMenu, false);
            showButtons(-1, 2);
         }

         Menu.update();
         tickButtons();
         break;

      case 3:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            // The title screen is drawn once at entry as well as by the render pass.
            renderTitle(screen);
            playSoundEffect(1, 0);
         }

         tickTitle();
         break;

      case 4:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            Menu.create(0, 0, 360, 640, mainMenu, false);

            Resources.loadFont(0);

            showButtons(-1, 2);

            // Sound 0 is replayed only if it is not already playing; any exception from the sound
            // layer is ignored so the menu still appears.
            try
            {
               if (!Actor.isPlaying(0))
               {
                  playSoundEffect(1, 0);
               }
            }
            catch (Exception e)
            {
            }
         }

         Menu.update();

         tickButtons();

         break;

      case 5:
         // State 5 ends the machine: -1 matches no case here or in renderState.
         state = -1;
         break;

      case 6:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            Menu.create(0, 0, 360, 640, optionsMenu, false);
            showButtons(3, 2);
         }

         Menu.update();
         tickButtons();
         break;

      case 8:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            Resources.loadFont(0);
            // The pause menu stops sounds; its Menu.create call is the only one passing true.
            Menu.create(0, 0, 360, 640, pauseMenu, true);
            Actor.stopSounds();
         }

         Menu.update();
         break;

      case 9:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
         }

         tickLoading();
         break;

      case 10:
         // 0 means the level was just loaded, so the HUD is shown. 512 means returning from the
         // pause menu through returnToLast, so the HUD flag is set again and the game refreshed
         // instead.
         if (statePhase == 0)
         {
            statePhase = 513;
            showHud();
            playSoundEffect(2, 0);
         }
         else if (statePhase == 512)
         {
            statePhase = 513;
            flags |= FLAG_HUD;
            restoreHud();
            Game.refresh(true);
            playSoundEffect(2, 0);
         }

         tickHud();
         break;

      case 11:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            enterAbout();
         }

         tickAbout();
         break;

      case 12:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            enterLibrary();
         }

         tickLibrary();
         break;

      case 13:
         if (statePhase == 0 || statePhase == 512)
         {
            statePhase = 513;
            Menu.create(0, 0, 360, 640, exitMenu, false);
            showButtons(3, 2);
         }

         Menu.update();
         tickButtons();
         break;

      case 14:
         if (statePhase == 0 || statePhase == 512)
         {
            enterResults();
            statePhase = 513;
         }

         tickResults();
         break;

      case 15:
         if (statePhase == 0 || statePhase == 512)
         {
            enterIntro();
            statePhase = 513;
         }

         tickIntro();
         break;
      }
      Actor.tickSounds();
   }

   /**
    * Order matters: leaveState runs while state still holds the outgoing value, so it can clean
    * that screen up knowing the target ns. The phase then drops to 0 so the new state's entry
    * block runs on its next tick, and lastState records where it came from.
    */
   public static final void setState(int ns)
   {
      BaseCanvas.resetKeys();
      BaseCanvas.resetPointer();
      leaveState(ns);
      statePhase = 0;
      lastState = state;
      state = ns;
      stateFrame = 0;
   }

   /**
    * Goes back to lastState with the phase at 512 so its entry block runs again without
    * first-entry effects. Two overrides apply: leaving state 6 always lands on 4, and leaving the
    * pause menu (8) while FLAG_HUD is set lands on the level (10). Example: state 8 with FLAG_HUD
    * set gives setState(10), phase 512, so tickState takes the restoreHud branch.
    */
   private static final void returnToLast()
   {
      if (state == 6)
      {
         lastState = 4;
      }

      if (state == 8 && (flags & FLAG_HUD) != 0)
      {
         lastState = 10;
      }

      setState(lastState);
      // Must come after setState, which resets the phase to 0.
      statePhase = 512;
   }

   /**
    * Cleanup for the outgoing state, then setup for the incoming state ns; it runs inside setState
    * before state changes.
    */
   private static final void leaveState(int ns)
   {
      switch (state)
      {
      // Leaving the splash reads the save; if it holds a language, that language is loaded and
      // loading leads to state 2, otherwise to state 1, with load mode 1.
      case 0:
         exitSplash();

         int next = 2;
         accessSave(false);

         if (language != -1)
         {
            Resources.loadLanguage(language);
         }
         else
         {
            next = 1;
         }

         enterLoading(next, 1);
         break;

      case 2:
         Menu.release();
         Element.backgroundImage = null;
         break;

      case 3:
         exitTitle();
         break;

      case 8:
         // Leaving the pause menu for the main menu discards the level; resuming keeps it.
         if (ns == 4)
         {
            Game.unloadLevel();
         }
         break;

      case 9:
         exitLoading();
         break;

      case 10:
         // Only pausing keeps the level loaded; any other exit from the level unloads it.
         if (ns != 8)
         {
            Game.unloadLevel();
         }
         break;

      case 12:
         exitLibrary();
         break;

      case 14:
         exitResults();
         break;

      case 15:
         leaveIntro();
         break;
      }

      switch (ns)
      {
      // Entering the main menu always starts from an unloaded, reset game.
      case 4:
         Game.unloadLevel();
         Game.reset();
         break;

      case 10:
         // The level screen shows no soft buttons, so they and their sheet are released.
         Element.backgroundImage = null;

         clearButtons();
         break;
      }
   }

   /**
    * Builds the splash image centred horizontally and a third of the way down, over a full-screen
    * background element coloured white (0xFFFFFF); a 200-pixel-wide image gets x 80. startTime
    * starts the 3-second timer.
    */
   private static final void enterSplash()
   {
      startTime = System.currentTimeMillis();

      splash = new Element(new short[] { 103, 0, 0, 0 });
      splash.setPosition((360 - splash.image.getWidth()) / 2, (640 - splash.image.getHeight()) / 3);

      background = new Element(new short[] { 100, 0, 0, 360, 640 });
      background.setColor(16777215);
      background.setFlag(256);

      Resources.loadLanguage(0);

      flags |= FLAG_SPLASH;
   }

   /**
    * Clearing FLAG_SPLASH first makes renderSplash and tickSplash stop touching the elements;
    * it is called both from leaveState(0) and from state 1's entry block.
    */
   private static final void exitSplash()
   {
      flags &= ~FLAG_SPLASH;
      splash = null;
      background = null;
      Resources.freeMemory();
   }

   private static final void renderSplash(Graphics g)
   {
      if ((flags & FLAG_SPLASH) == 0)
      {
         return;
      }

      background.paint(BaseCanvas.screen, 0, 0);
      splash.paint(BaseCanvas.screen, 0, 0);
   }

   /**
    * After 3000 ms it moves to the loading state; reading the save and the splash cleanup then
    * happen in leaveState.
    */
   private static final void tickSplash()
   {
      if ((flags & FLAG_SPLASH) == 0)
      {
         return;
      }

      background.update();
      splash.update();

      if (System.currentTimeMillis() >= startTime + 3000)
      {
         setState(9);
      }
   }

   /**
    * loadNext is the state entered when loading ends and mode picks the step sequence.
    * prepareLoading runs before loadMode is set. showButtons(-1, -1) builds the button elements
    * with both hidden, and bit 8 of redrawFlags requests the first text draw.
    */
   private static final void enterLoading(int next, int mode)
   {
      loadNext = next;
      prepareLoading();
      loadMode = mode;
      loadProgress = 0;
      showButtons(-1, -1);
      flags |= FLAG_LOADING_SCREEN;
      redrawFlags |= 8;
   }

   /**
    * Nulls the element array itself; prepareLoading recreates it on the next enterLoading.
    */
   private static final void exitLoading()
   {
      flags &= ~FLAG_LOADING_SCREEN;
      loadMode = 0;
      loading = null;
      Game.unloadSheet(0);
      Resources.freeMemory();
   }

   /**
    * Recreates the loading elements if exitLoading dropped them and places the indicator centred
    * with its bottom at y 608. The text line sits one font height plus 5 pixels above it: a
    * 40-pixel indicator and a 20-pixel font give indicator y 568 and text y 543.
    */
   private static final void prepareLoading()
   {
      if (loading == null)
      {
         loading = new Element[2];
      }

      if (loading[1] == null)
      {
         loading[1] = new Element(new short[] { 2, 0, 0 });
      }

      Resources.loadFont(0);

      SpriteSheet sheet = loading[1].sheet;

      loading[1].playAnimation(0, 1);

      loading[1].x = (short)(180 - (sheet.frameWidth(0) / 2));
      loading[1].y = (short)(608 - sheet.frameHeight(0));
      loading[1].startX = loading[1].x;
      loading[1].startY = loading[1].y;

      loading[1].setFlag(256);

      // ensureBackground indexes loading, so it relies on the array having been created above.
      ensureBackground();

      loadTextY = loading[1].y - Resources.getFontHeight() - 4 - 1;

      Resources.configureText(10, 0, 0);
   }

   /**
    * Paints the background and indicator every frame but redraws the text line only when bit 8 of
    * redrawFlags is set, clearing the bit afterwards. Once loading is done and the target is the
    * level (10), the text becomes the tap or key prompt (15 or 14).
    */
   private static final void renderLoading(Graphics g)
   {
      if ((flags & FLAG_LOADING_SCREEN) == 0)
      {
         return;
      }

      // Before a level the screen is cleared to black under the background element.
      if (loadNext == 10)
      {
         if (loading[0] != null)
         {
            g.setColor(0);
            g.fillRect(0, 0, 360, 640);
         }
      }

      for (int i = 0; i < loading.length; ++i)
      {
         if (loading[i] != null)
         {
            loading[i].paint(g, 0, 0);
         }
      }

      if ((redrawFlags & 8) != 0)
      {
         String txt = "Loading";

         Resources.setFont(0);

         if (language != -1)
         {
            Resources.setFont(0);
            txt = Resources.getText(17);
         }

         if (loadProgress >= 100 && loading[1].isFinished() && loadNext == 10)
         {
            txt = Resources.texts[hasPointer ? 15 : 14];

            // With non-opaque text the line is blanked first so the prompt is not drawn over the
            // previous text.
            if (!Resources.opaqueText)
            {
               g.setColor(0);
               g.fillRect(0, loadTextY - 1, 360, Resources.getFontHeight() + 2);
            }

            Resources.drawString(g, txt, 180, loadTextY, Graphics.HCENTER);
         }
         else
         {
            Resources.drawText(txt, g, 360, 180, loadTextY, Graphics.HCENTER);
         }

         redrawFlags &= ~8;
      }
   }

   /**
    * Creates the loading background only if absent, so repeated calls keep the same element;
    * requires loading to be non-null.
    */
   public static final void ensureBackground()
   {
      if (loading[0] == null)
      {
         Element.backgroundImage = null;
         loading[0] = new Element(new short[] { 5, 0, 0, 2 });
      }

      loading[0].setFlag(256);
   }

   /**
    * Releases the background together with the menu, and only when a background exists.
    */
   public static final void releaseBackground()
   {
      if (loading[0] != null)
      {
         loading[0] = null;
         Element.backgroundImage = null;
         Menu.release();
      }
   }

   /**
    * Advances loading one step per tick by loadMode, then checks for completion. Mode 0 adds 10
    * per tick, 10 ticks in all. Mode 1 goes 0, 20, 30, 50, 70, 100, loading the font, the data
    * pack and three sound slots on the way. Mode 4 calls Game.loadStep(0) through loadStep(9) at
    * 0, 10, up to 90. Mode 6 loads the font to reach 20, then calls loadTitleImage and jumps to
    * 100.
    */
   private static final void tickLoading()
   {
      if ((flags & FLAG_LOADING_SCREEN) == 0)
      {
         return;
      }

      switch (loadMode)
      {
      case 0:
         loadProgress += 10;
         break;

      case 1:
         if (0 <= loadProgress && loadProgress < 20)
         {
            Resources.loadFont(0);
            loadProgress += 20;
         }
         else if (20 <= loadProgress && loadProgress < 30)
         {
            Resources.loadFont(0);
            loadProgress += 10;
         }
         else if (30 <= loadProgress && loadProgress < 40)
         {
            // A failure to load the pack or the sounds is printed and loading goes on.
            try
            {
               GameCanvas.loadPack("/0");
               Actor.allocateSounds(3);
               Actor.loadSound("/6", 0);
               Actor.loadSound("/6", 1);
               Actor.loadSound("/6", 2);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }

            loadProgress += 20;
         }
         else if (40 <= loadProgress && loadProgress < 60)
         {
            loadProgress += 20;
         }
         else if (60 <= loadProgress && loadProgress < 100)
         {
            loadProgress = 100;
         }
         break;

      case 4:
         if (loadProgress == 0)
         {
            Game.loadStep(0);
         }
         else if (loadProgress >= 10 && loadProgress < 20)
         {
            Game.loadStep(1);
         }
         else if (loadProgress >= 20 && loadProgress < 30)
         {
            Game.loadStep(2);
         }
         else if (loadProgress >= 30 && loadProgress < 40)
         {
            Game.loadStep(3);
         }
         else if (loadProgress >= 40 && loadProgress < 50)
         {
            Game.loadStep(4);
         }
         else if (loadProgress >= 50 && loadProgress < 60)
         {
            Game.loadStep(5);
         }
         else if (loadProgress >= 60 && loadProgress < 70)
         {
            Game.loadStep(6);
         }
         else if (loadProgress >= 70 && loadProgress < 80)
         {
            Game.loadStep(7);
         }
         else if (loadProgress >= 80 && loadProgress < 90)
         {
            Game.loadStep(8);
         }
         else if (loadProgress >= 90 && loadProgress < 100)
         {
            Game.loadStep(9);
         }

         loadProgress += 10;
         break;

      case 6:
         if (0 <= loadProgress && loadProgress < 20)
         {
            Resources.loadFont(0);
            loadProgress += 20;
         }
         else if (40 <= loadProgress && loadProgress < 60)
         {
            loadProgress += 20;
            Resources.freeMemory();
         }
         else
         {
            loadTitleImage();
            loadProgress = 100;
         }
         break;
      }

      // Leaving needs full progress and the indicator's animation finished. For the level (10) it
      // also waits for a key or tap, meanwhile setting flag 64 on the indicator and requesting
      // text redraws so the prompt shows; any other target is entered at once.
      if (loadProgress >= 100)
      {
         if (loading[1] != null && loading[1].isFinished())
         {
            if (loadNext == 10)
            {
               if (!isSelectPressed() && !isAnyKeyPressed() && !GameCanvas.wasKeyPressed(11))
               {
                  if (!loading[1].hasFlag(64))
                  {
                     loading[1].setFlag(64);
                  }
                  redrawFlags |= 8;
               }
               else
               {
                  // Returns right after setState because exitLoading, called from leaveState(9),
                  // sets loading to null and the update loop below would then fail.
                  loading[0] = null;
                  Element.backgroundImage = null;

                  setState(loadNext);
                  resetPointer();
                  return;
               }
            }
            else
            {
               loading[0] = null;
               Element.backgroundImage = null;

               setState(loadNext);
               resetPointer();
               return;
            }

         }
      }

      for (int i = 0; i < loading.length; ++i)
      {
         if (loading[i] != null)
         {
            loading[i].update();
         }
      }
   }

   /**
    * End of load mode 6, which onSoundChosen pairs with target state 3: loads the title image and
    * marks it for drawing.
    */
   private static final void loadTitleImage()
   {
      titleImage = Resources.loadImage("/3", 1);
      Resources.configureText(10, 0, 0);
      flags |= FLAG_TITLE;
      redrawFlags |= 16;
   }

   private static final void exitTitle()
   {
      flags &= ~FLAG_TITLE;
      titleImage = null;
      Resources.freeMemory();
   }

   /**
    * Fills the screen, draws the title image centred only when bit 16 is set, then draws the
    * continue prompt two font heights above the bottom.
    */
   private static final void renderTitle(Graphics g)
   {
      if ((flags & FLAG_TITLE) == 0)
      {
         return;
      }

      Resources.fillBackground(g, 0, 0, 360, 640);

      if ((redrawFlags & 16) != 0 && titleImage != null)
      {
         g.drawImage(titleImage, 180, 320, Graphics.VCENTER | Graphics.HCENTER);
      }

      redrawFlags &= ~16;

      String txt = Resources.texts[hasPointer ? 15 : 14];

      // Example: a 20-pixel font puts the prompt at y 600.
      int ty = 640 - (2 * Resources.getFontHeight());

      if (!Resources.opaqueText)
      {
         // Copies the bottom strip of the title image back from y ty under the prompt each frame,
         // since the full image is only drawn when bit 16 is set.
         g.drawRegion(titleImage, 0, ty, 360, 640 - ty, 0, 0, ty, 0);
      }

      Resources.drawString(g, txt, 180, ty, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Any key or select leaves the title for the main menu; keys and pointer are reset again after
    * setState so the press does not carry into the menu.
    */
   private static final void tickTitle()
   {
      if ((flags & FLAG_TITLE) == 0)
      {
         return;
      }

      if (isSelectPressed() || isAnyKeyPressed())
      {
         setState(4);
         resetKeys();
         resetPointer();
      }
   }

   /**
    * Acts on the main menu's Menu.selectedIndex: 0 opens the level library from level 0 and
    * silences sound, 1 goes to state 6, 2 to state 13.
    */
   public static final void onMainMenuChosen()
   {
      switch (Menu.selectedIndex)
      {
      case 0:
         Game.startIndex = 0;
         setState(12);
         Actor.stopSounds();
         break;

      case 1:
         setState(6);
         break;

      case 2:
         setState(13);
         break;
      }
   }

   /**
    * All sound playback in this class goes through here, always on actor slot 0.
    */
   public static final void playSoundEffect(int soundID, int loop)
   {
      Actor.play(0, soundID, loop, 100, 1);
   }

   /**
    * Index 0 turns sound off; 1 turns it on and plays sound 0. Either way load mode 6 then starts
    * with state 3 (title) as the target; enterLoading runs before setState(9) so the loading screen
    * is ready when the state changes.
    */
   public static final void onSoundChosen()
   {
      switch (Menu.selectedIndex)
      {
      case 0:
         BaseCanvas.setSoundEnabled(false);
         statePhase = 513;
         break;

      case 1:
         BaseCanvas.setSoundEnabled(true);
         playSoundEffect(0, 1);
         statePhase = 513;
         break;

      }

      enterLoading(3, 6);
      setState(9);
   }

   /**
    * Index 0 toggles sound: turning it on plays sound 1, turning it off stops and releases all
    * sounds before disabling, and the menu is flagged to redraw the changed entry. Indices 1, 2
    * and 9 go to states 1, 11 and 7.
    */
   public static final void onOptionsChosen()
   {
      switch (Menu.selectedIndex)
      {
      case 0:
         final boolean sound = !BaseCanvas.isSoundEnabled();

         if (sound)
         {
            BaseCanvas.setSoundEnabled(sound);
            playSoundEffect(1, 0);
         }
         else
         {
            Actor.stopSounds();
            Actor.releaseSounds();
            BaseCanvas.setSoundEnabled(sound);
         }

         Menu.needsRefresh = true;
         break;

      case 1:
         setState(1);
         break;

      case 2:
         setState(11);
         break;

      case 9:
         setState(7);
         break;
      }
   }

   /**
    * Stores the chosen index as language, writes the save at once and loads that index's language,
    * then goes back to state 6 if it came from there, otherwise on to state 2.
    */
   public static final void onLanguageChosen()
   {
      language = Menu.selectedIndex;
      accessSave(true);
      Resources.loadLanguage(language);

      if (lastState == 6)
      {
         setState(6);
      }
      else
      {
         setState(2);
      }
   }

   /**
    * Pause menu actions: 0 resumes, 1 restarts the current level, 2 quits to the main menu.
    */
   public static final void onPauseChosen()
   {
      switch (Menu.selectedIndex)
      {
      // Clearing FLAG_HUD first keeps returnToLast from forcing state 10, so it uses lastState as
      // recorded; re-entering state 10 with phase 512 sets the flag again through restoreHud.
      case 0:
         flags &= ~FLAG_HUD;
         returnToLast();
         Game.refresh(true);
         Game.setPaused(false);
         break;

      case 1:
         startLevel(Game.getLevel());
         break;

      case 2:
         setState(4);
         break;
      }
   }

   /**
    * Index 0 returns to the previous screen; index 1 enters state 5, which ends the state machine
    * by setting state to -1.
    */
   public static final void onExitChosen()
   {
      switch (Menu.selectedIndex)
      {
      case 0:
         returnToLast();
         break;

      case 1:
         setState(5);
         break;
      }
   }

   /**
    * Maps a button kind to its animation index, with down choosing the pressed frame: kinds 3
    * and 4 give 6 or 7, kind 5 gives 4 or 5, kind 2 gives 0 or 1, and kind 1 or any other value
    * gives -1.
    */
   private static int animationForKind(int kind, boolean down)
   {
      int animation = -1;

      switch (kind)
      {
      case 3:
      case 4:
         if (down)
         {
            animation = 7;
         }
         else
         {
            animation = 6;
         }
         break;

      case 5:
         if (down)
         {
            animation = 5;
         }
         else
         {
            animation = 4;
         }
         break;

      case 2:
         if (down)
         {
            animation = 1;
         }
         else
         {
            animation = 0;
         }
         break;

      case 1:
         animation = -1;
         break;

      }

      return animation;
   }

   /**
    * The right button's kind comes first: buttonActions[0], the left button, takes leftKind and
    * buttonActions[1], the right button, takes rightKind, so showButtons(3, 2) gives the left
    * button kind 2 and the right one kind 3. A kind above 0 shows the button with its idle
    * animation; 0 or -1 sets flag 64 on it, and tickButtons and handleButtons then ignore it. The
    * third argument is not read.
    */
   private static void layoutButtons(int rightKind, int leftKind, int unused)
   {
      if (buttonActions == null)
      {
         buttonActions = new int[] { leftKind, rightKind };
      }
      else
      {
         buttonActions[0] = leftKind;
         buttonActions[1] = rightKind;
      }

      for (int i = 0; i < buttons.length; ++i)
      {
         Element btn = buttons[i];

         if (btn != null)
         {
            if (buttonActions[i] > 0)
            {
               buttons[i].setAnimation(animationForKind(buttonActions[i], false));

               buttons[i].clearFlag(64);
               btn.clearFlag(64);

               buttons[i].setFlag(256);
               btn.setFlag(256);
            }
            else
            {
               buttons[i].setFlag(64);
               btn.setFlag(64);
            }
         }
      }
   }

   private static void showButtons(int rightKind, int leftKind)
   {
      buildButtons(rightKind, leftKind, -1);
   }

   /**
    * Loads the button sheet and creates both elements on first use, bottom-aligned: if frame 4 is
    * 48 wide and 40 high, the left button sits at (0, 600) and the right at (312, 600). Since mw2
    * equals height and mh2 equals width, the centring terms are always 0. The
    * elements persist until clearButtons, so later calls only relabel them through layoutButtons.
    */
   private static void buildButtons(int rightKind, int leftKind, int unused)
   {
      Game.loadSheet(2);

      SpriteSheet sheet = Game.sheets[2];

      int height = 0;
      int width = 0;
      int mw2 = 0;
      int mh2 = 0;
      if (sheet != null)
      {
         height = sheet.frameHeight(4);
         width = sheet.frameWidth(4);
         mw2 = sheet.frameHeight(4);
         mh2 = sheet.frameWidth(4);
      }

      if (buttons == null)
      {
         buttons = new Element[2];

         buttons[0] = new Element(new short[] { 3, (short)((width - mh2) / 2), (short)(640 - height + (height - mw2) / 2), 0 });

         buttons[1] = new Element(new short[] { 3, (short)(360 - width + ((width - mh2) / 2)), (short)(640 - height + (height - mw2) / 2), 6 });
      }

      layoutButtons(rightKind, leftKind, unused);

      flags |= FLAG_BUTTONS;
   }

   /**
    * Drops the buttons and their sheet; buildButtons will create fresh elements next time.
    */
   private static void clearButtons()
   {
      buttons = null;
      flags &= ~FLAG_BUTTONS;
      Game.unloadSheet(2);
      Resources.freeMemory();
   }

   /**
    * Re-sets flag 256 on both buttons; the about and intro screens call it every frame right before
    * renderButtons. Requires buttons to exist.
    */
   public static void updateButtonsAll()
   {
      for (int i = 0; i < buttons.length; ++i)
      {
         Element btn = buttons[i];

         if (btn != null)
         {
            btn.setFlag(256);
         }
      }
   }

   private static void renderButtons(Graphics g)
   {
      if ((flags & FLAG_BUTTONS) == 0)
      {
         return;
      }

      Resources.setFont(0);

      for (int i = 0; i < buttons.length; ++i)
      {
         Element btn = buttons[i];

         if (btn != null)
         {
            btn.paint(g, 0, 0);
         }
      }
   }

   /**
    * Handles soft-button input for the current state. handleButtons first turns touches into
    * synthesized -6/-7 key events; then a completed press of key 19 (right) or 18 (left) runs the
    * state's action if that button is enabled, a held key shows the pressed animation, and a touch
    * dragged off a button restores both idle animations.
    */
   private static final void tickButtons()
   {
      if ((flags & FLAG_BUTTONS) == 0)
      {
         return;
      }

      boolean draggedOff = handleButtons();

      final boolean right = buttonActions[1] != 0 && buttonActions[1] != -1;
      final boolean left = buttonActions[0] != 0 && buttonActions[0] != -1;

      // Right button: in state 1 it acts only when reached from state 6; elsewhere it goes back to
      // the main menu, turns the library page, or opens the level from the intro.
      if (wasKeyPressed(19) && right)
      {
         switch (state)
         {
         case 1:
            if (lastState == 6)
            {
               returnToLast();
            }
            break;

         case 6:
         case 7:
         case 11:
            setState(4);
            break;

         case 12:
            nextPage();
            break;

         case 13:
            setState(4);
            break;

         case 15:
            playLevel(Game.getLevel());
            break;
         }

         // Keys are reset after acting so the same press is not handled again by the state the
         // action switched to.
         resetKeys();
      }
      else if (wasKeyPressed(18) && left)
      {
         // Left button: menu states confirm the highlighted entry through Menu.confirmPressed, the
         // level pauses unless Game.getStatus() is 2 or 3, and the library pages back.
         switch (state)
         {
         case 1:
         case 2:
         case 4:
         case 6:
         case 13:
            Menu.confirmPressed = true;
            break;

         case 10:
            if (Game.getStatus() != 2 && Game.getStatus() != 3)
            {
               setState(8);
               Game.setPaused(true);
            }
            break;

         case 12:
            prevPage();
            break;
         }

         resetKeys();
      }
      else if (isKeyDown(19) && right && !draggedOff)
      {
         buttons[1].setAnimation(animationForKind(buttonActions[1], true));
         buttons[1].setFlag(256);
      }
      else if (isKeyDown(18) && left && !draggedOff)
      {
         buttons[0].setAnimation(animationForKind(buttonActions[0], true));
         buttons[0].setFlag(256);
      }
      else if (draggedOff)
      {
         buttons[0].setAnimation(animationForKind(buttonActions[0], false));
         buttons[0].setFlag(256);
         buttons[1].setAnimation(animationForKind(buttonActions[1], false));
         buttons[1].setFlag(256);
         resetKeys();
      }
   }

   /**
    * Reads getBounds as x1, y1, x2, y2. A press inside an enabled button marks it and synthesizes
    * the soft key press, -6 for index 0 and -7 for index 1; a release inside sends the matching
    * key release. Returns whether the pointer left a marked button.
    */
   private static final boolean handleButtons()
   {
      boolean draggedOff = false;

      for (int i = 0; i < buttons.length; ++i)
      {
         Element btn = buttons[i];

         if (btn != null)
         {
            int[] b = btn.getBounds();

            if (buttonActions[i] != 0 && buttonActions[i] != -1)
            {
               if (isPressedIn(b[0], b[1], b[2] - b[0], b[3] - b[1]))
               {
                  pressed[i] = true;

                  if (i == 0)
                  {
                     instance.keyPressed(-6);
                  }
                  else
                  {
                     instance.keyPressed(-7);
                  }
               }

               boolean clicked = isReleasedIn(b[0], b[1], b[2] - b[0], b[3] - b[1]);

               // draggedOff stays true for the rest of the loop once set, so the second button's
               // mark is cleared too; only a release inside a button sends its key release.
               draggedOff = draggedOff || !BaseCanvas.isPointerIn(b[0], b[1], b[2] - b[0], b[3] - b[1]) && pressed[i];

               if (clicked || draggedOff)
               {
                  pressed[i] = false;

                  if (clicked)
                  {
                     if (i == 0)
                     {
                        instance.keyReleased(-6);
                     }
                     else
                     {
                        instance.keyReleased(-7);
                     }
                  }

                  resetPointer();
               }
            }
            else
            {
               pressed[i] = false;
            }
         }
      }

      return draggedOff;
   }

   /**
    * Shows only the right button (kind 3, which tickButtons maps to state 4 in state 11) and lays
    * out the about text once; renderAbout draws it only when Resources reports it ready.
    */
   private static void enterAbout()
   {
      flags |= FLAG_ABOUT;
      showButtons(3, -1);
      aboutText = Resources.formatText(Resources.getText(22));
      Resources.layoutText(aboutText, 426);
   }

   private static void renderAbout(Graphics g)
   {
      if ((flags & FLAG_ABOUT) == 0)
      {
         return;
      }

      if (Resources.isTextReady())
      {
         Resources.drawScrollText(aboutText, g, Menu.styles[0], null);
      }

      updateButtonsAll();

      renderButtons(g);
   }

   private static void tickAbout()
   {
      if ((flags & FLAG_ABOUT) == 0)
      {
         return;
      }

      tickButtons();
   }

   /**
    * Restarts the level: load mode 0, ten plain ticks, then state 15.
    */
   private static final void startLevel(int level)
   {
      Actor.stopSounds();
      Game.setLevel(level);
      enterLoading(15, 0);
      setState(9);
   }

   /**
    * Runs Game.loadStep 0 to 9 through load mode 4, then enters the level (state 10), which waits
    * for a key after loading.
    */
   private static final void playLevel(int level)
   {
      Actor.stopSounds();
      Game.setLevel(level);
      enterLoading(10, 4);
      setState(9);
   }

   /**
    * showHud serves first entry to the level and restoreHud the return from pause; both only set
    * FLAG_HUD.
    */
   private static final void showHud()
   {
      flags |= FLAG_HUD;
   }

   private static final void restoreHud()
   {
      flags |= FLAG_HUD;
   }

   private static final void renderHud(Graphics g)
   {
      if ((flags & FLAG_HUD) == 0)
      {
         return;
      }

      Game.paint(g);
   }

   /**
    * The left soft key or a release on Hud's pause rectangle opens the pause menu; Game.update
    * still runs on this tick after the switch.
    */
   private static final void tickHud()
   {
      if ((flags & FLAG_HUD) == 0)
      {
         return;
      }

      int[] b = GameScene.getPauseButtonBounds();

      if (wasKeyPressed(18) || isReleasedIn(b[0], b[1], b[2] - b[0], b[3] - b[1]))
      {
         setState(8);
         Game.setPaused(true);
      }

      Game.update();
   }

   /**
    * Indices at or above levelCount are ignored. Values stay in memory; saveLevels copies them
    * into saveData.
    */
   public static final void storeLevel(int index, byte stars, int score)
   {
      if (index < levelCount)
      {
         levelStars[index] = stars;
         scores[index] = score;
      }
   }

   /**
    * A level counts as unlocked only when its byte is exactly 1; ids at or past levelCount report
    * false.
    */
   public static final boolean isLocked(int id)
   {
      if (id < levelCount)
      {
         return unlocked[id] != 1;
      }

      return false;
   }

   /**
    * Unlocks the level after i: unlockLevel(2) sets unlocked[3], and for the last level nothing
    * changes.
    */
   public static final void unlockLevel(int i)
   {
      ++i;

      if (i < levelCount)
      {
         unlocked[i] = 1;
      }
   }

   /**
    * Forces level 0 unlocked, then packs every level into saveData; level 2's bytes go to offsets
    * 24 and 25 and its score starts at 26. Memory only; accessSave(true) writes the record.
    */
   public static final void saveLevels()
   {
      unlocked[0] = 1;

      // after the 12-byte header, 6 bytes per level: stars, unlocked flag, score
      for (int i = 0; i < levelCount; ++i)
      {
         writeByte(saveData, 12 + 6 * i, levelStars[i]);
         writeByte(saveData, 12 + 6 * i + 1, unlocked[i]);
         writeInt(saveData, 12 + 6 * i + 2, scores[i]);
      }
   }

   /**
    * Inverse of saveLevels; level 0 is forced unlocked after reading, whatever the record held.
    */
   public static final void
   loadLevels()
   {
      for (int i = 0; i < levelCount; ++i)
      {
         levelStars[i] = readByte(saveData, 12 + 6 * i);
         unlocked[i] = readByte(saveData, 12 + 6 * i + 1);

         scores[i] = readInt(saveData, 12 +  6 * i + 2);
      }

      unlocked[0] = 1;
   }

   /**
    * write true writes: the header gets language at offset 0 and 0 at offset 8, the levels are
    * packed, and saveData becomes record 1, added if the store is empty. write false reads record 1
    * into saveData and then restores language and the levels. Reading an empty store returns
    * early, leaving language and the level arrays unchanged. Any record store exception is
    * swallowed.
    */
   public static void accessSave(boolean write)
   {
      if (write)
      {
         writeInt(saveData, 0, language);
         writeInt(saveData, 8, 0);

         GameCanvas.saveLevels();
      }

      try
      {
         RecordStore r = RecordStore.openRecordStore("/bb_rec.sav", true);

         if (r.getNumRecords() <= 0)
         {
            if (!write)
            {
               r.closeRecordStore();
               return;
            }
            else
            {
               // The first record added to a new store gets ID 1, which the set and get calls
               // below address.
               r.addRecord(saveData, 0, GameCanvas.saveSize);
            }
         }
         else
         {
            if (write)
            {
               r.setRecord(1, saveData, 0, GameCanvas.saveSize);
            }
            else
            {
               r.getRecord(1, saveData, 0);
            }
         }

         r.closeRecordStore();
         r = null;
      }
      catch (Exception e)
      {
      }

      if (!write)
      {
         language = readInt(saveData, 0);
         GameCanvas.loadLevels();
      }
   }

   /**
    * Sizes the grid from the cell frame width with a gap of a sixth of it, trying 4 columns and
    * rows down to 1 and keeping the first count whose leftover margin exceeds count times the gap.
    * Example: 60-pixel cells give gap 10; 4 columns leave 360 - 280 - 10 = 70 > 40 and 4 rows
    * leave 350 > 40, so pages are 4 by 4 with the grid at (35, 175). If no count fits, the loops
    * end at 1.
    */
   private static void enterLibrary()
   {
      flags |= FLAG_LIBRARY;

      showButtons(5, 4);

      if (Element.backgroundImage == null)
      {
         Element.backgroundImage = Resources.loadImage("/3", 2);
      }

      Game.loadSheet(8);

      cellSize = Game.sheets[8].frameWidth(0);
      cellGap = cellSize / 6;

      for (int i = 4; i > 0; --i)
      {
         int dx = 360 - ((cellSize + cellGap) * i) - cellGap;

         columns = i;

         if (dx > i * cellGap)
         {
            break;
         }
      }

      for (int i = 4; i > 0; --i)
      {
         int dy = 640 - ((cellSize + cellGap) * i) - cellGap;

         rows = i;

         if (dy > i * cellGap)
         {
            break;
         }
      }

      cursor = 0;
      gridX = (360 - ((cellSize + cellGap) * columns) - cellGap) / 2;
      gridY = (640 - ((cellSize + cellGap) * rows) - cellGap) / 2;

      page = 0;
      pageCells = columns * rows;

      // refreshPage replaces the buttons shown above with ones that match page 0.
      refreshPage();
   }

   /**
    * The left button is kind 4 (previous page) after page 0, otherwise kind 3; the right button,
    * kind 5, appears only if levels remain beyond this page. With 20 levels on 16-cell pages, page
    * 0 shows it (20 > 16) and page 1 does not (4). The arguments go in as (right, left), the order
    * showButtons takes.
    */
   private static void refreshPage()
   {
      int left = 0;
      int right = 0;

      if (page > 0)
      {
         left = 4;
      }
      else
      {
         left = 3;
      }

      if (Game.levelCount > (columns * rows) && Game.levelCount - (page * columns * rows) > (columns * rows))
      {
         right = 5;
      }

      showButtons(right, left);
   }

   private static void exitLibrary()
   {
      flags &= ~FLAG_LIBRARY;
      Game.unloadSheet(8);
   }

   /**
    * Draws the current page's cells in row order, stopping at the page size or the last level,
    * each frame chosen by cellFrame. The footer shows the absolute position: page 1 of 16-cell
    * pages with cursor 2 reads 19 over the total.
    */
   private static void renderLibrary(Graphics g)
   {
      if ((flags & FLAG_LIBRARY) == 0)
      {
         return;
      }

      g.drawImage(Element.backgroundImage, 0, 0, 0);

      SpriteSheet lib = Game.sheets[8];

      int offset = page * (columns * rows);

      int i = offset;

      for (int j = 0; j < rows; ++j)
      {
         int y = gridY + j * (cellSize + cellGap);

         for (int k = 0; k < columns && i < offset + pageCells && i < Game.levelCount; ++i, ++k)
         {
            int x = gridX + k * (cellSize + cellGap);

            lib.drawFrame(g, cellFrame(i, cursor == (i - offset)), x, y, 0);
         }
      }

      Resources.drawText((offset + cursor + 1) + "/" + Game.levelCount, g, 360, 180, 640 - (5 * Resources.getFontHeight()) / 3, Graphics.HCENTER);

      buttons[0].setFlag(256);
      buttons[1].setFlag(256);

      renderButtons(g);
   }

   /**
    * Frame index for a cell: locked levels use 0, or 1 under the cursor; unlocked ones use 2 to 5
    * by stored stars (0, 1, 2, 3 or more), or 6 to 9 under the cursor. Example: 2 stars under the
    * cursor gives 8.
    */
   private static int cellFrame(int level, boolean selected)
   {
      int frame = 0;

      if (isLocked(level))
      {
         frame = selected ? 1 : 0;
      }
      else
      {
         int stars = levelStars[level];

         if (selected)
         {
            frame = 6;

            if (stars >= 1)
            {
               frame = 7;
            }

            if (stars >= 2)
            {
               frame = 8;
            }

            if (stars >= 3)
            {
               frame = 9;
            }
         }
         else
         {
            frame = 2;

            if (stars >= 1)
            {
               frame = 3;
            }

            if (stars >= 2)
            {
               frame = 4;
            }

            if (stars >= 3)
            {
               frame = 5;
            }
         }
      }

      return frame;
   }

   /**
    * Touch: pressing a cell moves the cursor there and releasing on it opens it. Keys move the
    * cursor within the page: left on the first cell and right on the last turn the page, up clamps
    * at 0, and down moves only if the cell below exists, so with 4 columns and pageCells 4, down
    * from cursor 1 is refused.
    */
   private static void tickLibrary()
   {
      if ((flags & FLAG_LIBRARY) == 0)
      {
         return;
      }

      int offset = page * (columns * rows);
      int i = offset;

      for (int j = 0; j < rows; ++j)
      {
         int y = gridY + j * (cellSize + cellGap);

         // Bounded by pageCells, which turnPage shrinks on the last page, so no touch target
         // exists past the last level.
         for (int k = 0; k < columns && i < offset + pageCells; ++i, ++k)
         {
            int x = gridX + k * (cellSize + cellGap);

            if (isPressedIn(x, y, cellSize, cellSize))
            {
               cursor = i - offset;
            }
            else if (isReleasedIn(x, y, cellSize, cellSize))
            {
               selectCell();
            }
         }
      }

      if (isLeftPressed())
      {
         if (cursor > 0)
         {
            --cursor;
         }
         else
         {
            prevPage();
         }
      }
      else if (isRightPressed())
      {
         if (cursor + 1 < pageCells)
         {
            ++cursor;
         }
         else
         {
            nextPage();
         }
      }
      else if (isUpPressed())
      {
         cursor -= columns;

         if (cursor < 0)
         {
            cursor = 0;
         }
      }
      else if (isDownPressed())
      {
         if (cursor + columns < pageCells)
         {
            cursor += columns;
         }
      }
      else if (isSelectPressed())
      {
         selectCell();
      }

      tickButtons();
   }

   /**
    * Turns the page-relative cursor into a level index, cursor + page * cells per page, and if
    * that level is unlocked resets the game and enters state 15 for it; a locked cell does
    * nothing.
    */
   private static void selectCell()
   {
      int i = 0;

      if (page == 0)
      {
         i = cursor;
      }
      else
      {
         i = cursor + page * (columns * rows);
      }

      if (!isLocked(i))
      {
         Game.reset();
         Game.setLevel(i);
         setState(15);
         cursor = 0;
      }
   }

   /**
    * Forward moves only if at least one level lies beyond this page; back steps one page, and on
    * page 0 leaves the library for state 4. Both reset the cursor. pageCells is then the smaller
    * of a full page and the levels left: 20 levels, 16 per page, page 1 gives 4.
    */
   private static void turnPage(int dir)
   {
      if (dir > 0)
      {
         int remaining = Game.levelCount - (page + 1) * (columns * rows);

         if (Math.min(columns * rows, remaining) > 0)
         {
            ++page;
            cursor = 0;
         }
      }
      else if (page > 0)
      {
         --page;
         cursor = 0;
      }
      else
      {
         setState(4);
      }

      int remaining = Game.levelCount - page * (columns * rows);
      pageCells = Math.min(columns * rows, remaining);
   }

   private static void nextPage()
   {
      turnPage(1);
      refreshPage();
   }

   private static void prevPage()
   {
      turnPage(-1);
      refreshPage();
   }

   /**
    * Picks the banner sheet from language: 7 for 1, 6 for 2, 5 for anything else including -1.
    * unloadBanners and bannerSheet repeat this mapping and must stay in step with it.
    */
   private static void loadBanners()
   {
      switch (language)
      {
      case 1:
         Game.loadSheet(7);
         break;

      case 2:
         Game.loadSheet(6);
         break;

      default:
         Game.loadSheet(5);
         break;
      }
   }

   private static void unloadBanners()
   {
      switch (language)
      {
      case 1:
         Game.unloadSheet(7);
         break;

      case 2:
         Game.unloadSheet(6);
         break;

      default:
         Game.unloadSheet(5);
         break;
      }
   }

   private static SpriteSheet bannerSheet()
   {
      SpriteSheet el = null;
      switch (language)
      {
      case 1:
         el = Game.sheets[7];
         break;

      case 2:
         el = Game.sheets[6];
         break;

      default:
         el = Game.sheets[5];
         break;
      }

      return el;
   }

   /**
    * Uses FLAG_LIBRARY as its guard and replaces the background image unconditionally. The panel
    * sheet and banner sheet are loaded before layoutResults, which measures both.
    */
   private static void enterResults()
   {
      flags |= FLAG_LIBRARY;
      showButtons(5, 4);

      Resources.loadFont(0);

      Element.backgroundImage = Resources.loadImage("/3", 2);

      Game.loadSheet(4);

      loadBanners();

      resultIndex = 0;

      levelCompleted = false;

      nextShown = true;

      layoutResults();
   }

   private static void exitResults()
   {
      flags &= ~FLAG_LIBRARY;
      Element.backgroundImage = null;
      Game.unloadSheet(4);
      unloadBanners();
   }

   /**
    * Draws the panel, the banner (frame 2 when Game.getStatus() is 2, else 1), a star row, the
    * score if positive, and the three buttons with the selected one in its highlighted frame.
    */
   private static void renderResults(Graphics g)
   {
      if ((flags & FLAG_LIBRARY) == 0)
      {
         return;
      }

      g.drawImage(Element.backgroundImage, 0, 0, 0);

      SpriteSheet opt = Game.sheets[4];

      Actor.drawPanel(g, opt, 1, frameY, 358, frameHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);

      SpriteSheet banners = bannerSheet();
      int iconIndex = Game.getStatus() == 2 ? 2 : 1;
      banners.drawFrame(g, iconIndex, (360 - banners.frameWidth(iconIndex)) / 2, iconY, 0);

      int starsFrame = 12;
      int starsWidth = opt.frameWidth(starsFrame);

      int starsX = (360 - starsWidth) / 2;

      // print stars
      int stars = 0;
      int i = -1;

      // Stars are counted only with status 2; otherwise frame 9 is drawn. Three or more stars give
      // 12, two give 11, one gives 10.
      if (iconIndex == 2)
      {
         stars = Game.getStars();
      }

      if (stars > 2)
      {
         i = 12;
      }
      else if (stars > 1)
      {
         i = 11;
      }
      else if (stars > 0)
      {
         i = 10;
      }
      else
      {
         i = 9;
      }

      if (i >= 0)
      {
         opt.drawFrame(g, i, starsX, starsY, 0);
      }

      if (Game.getScore() > 0)
      {
         Resources.drawText(" " + Resources.getText(37) + ": " + Game.getScoreText(), g, 360, 180, scoreY, Graphics.HCENTER);
      }

      i = 13;

      if (resultIndex == 0)
      {
         i = 14;
      }

      opt.drawFrame(g, i, retryX, buttonsY, 0);

      i = 15;

      if (resultIndex == 1)
      {
         i = 16;
      }

      opt.drawFrame(g, i, libraryX, buttonsY, 0);

      if (nextShown)
      {
         i = 17;

         if (resultIndex == 2)
         {
            i = 18;
         }

         opt.drawFrame(g, i, nextX, buttonsY, 0);
      }
   }

   /**
    * Pressing a button selects it and releasing on it activates the selection. Left and right move
    * the selection, limited to two entries when the third button is hidden.
    */
   private static void tickResults()
   {
      if ((flags & FLAG_LIBRARY) == 0)
      {
         return;
      }

      if (isPressedIn(retryX, buttonsY, buttonSize, buttonSize))
      {
         resultIndex = 0;
      }
      else if (isReleasedIn(retryX, buttonsY, buttonSize, buttonSize))
      {
         activateResult();
      }

      if (isPressedIn(libraryX, buttonsY, buttonSize, buttonSize))
      {
         resultIndex = 1;
      }
      else if (isReleasedIn(libraryX, buttonsY, buttonSize, buttonSize) || isSelectPressed())
      {
         activateResult();
      }

      if (nextShown)
      {
         if (isPressedIn(nextX, buttonsY, buttonSize, buttonSize))
         {
            resultIndex = 2;
         }
         else if (isReleasedIn(nextX, buttonsY, buttonSize, buttonSize))
         {
            activateResult();
         }
      }

      if (isLeftPressed())
      {
         if (resultIndex > 0)
         {
            --resultIndex;
         }
      }
      else if (isRightPressed())
      {
         int len = 3;

         if (!nextShown)
         {
            len = 2;
         }

         if (resultIndex + 1 < len)
         {
            ++resultIndex;
         }
      }
      else if (isSelectPressed())
      {
         activateResult();
      }
   }

   /**
    * 0 replays the level, 1 returns to the library, and 2 starts the next level or returns to the
    * library after the last one.
    */
   private static void activateResult()
   {
      if (resultIndex == 0)
      {
         startLevel(Game.getLevel());
      }
      else if (resultIndex == 1)
      {
         setState(12);
      }
      else if (resultIndex == 2)
      {
         int next = Game.getLevel() + 1;

         if (next < Game.levelCount)
         {
            startLevel(next);
         }
         else
         {
            setState(12);
         }
      }
   }

   /**
    * Stacks the panel from the top with padding 12: header height plus 24, the icon, 12, the score
    * line, 12, then the stars row with 12 above and below it and 12 more, giving frameHeight.
    * Buttons sit on the bottom edge, three abreast with half a button between: 60-pixel buttons
    * give gap 30, total width 240, x 60, 150 and 240, and y 580.
    */
   private static void layoutResults()
   {
      SpriteSheet opt = Game.sheets[4];
      SpriteSheet banners = bannerSheet();

      padding = 12;

      headerHeight = opt.frameHeight(4);

      int top = headerHeight;

      top += 2 * padding;

      iconY = top;

      int iconIndex = Game.getStatus() == 2 ? 2 : 1;
      top += banners.frameHeight(iconIndex) + padding;

      int textHeight = Resources.getFontHeight();

      scoreY = top;

      top += textHeight + padding;

      starsY = top;

      int starsHeight = opt.frameHeight(12);

      top += padding;
      top += starsHeight + padding;

      starsBottom = top;

      top += padding;

      contentBottom = top;

      frameHeight = top;

      buttonSize = opt.frameWidth(17);

      int gap = buttonSize / 2;
      int totalWidth = buttonSize + 2 * (buttonSize + gap);

      retryX = (360 - totalWidth) / 2;
      libraryX = retryX + buttonSize + gap;
      nextX = libraryX + buttonSize + gap;

      buttonsY = 640 - buttonSize;

      frameY = (buttonsY - frameHeight) / 2;

      // The panel moves down by half the free space above the buttons: frameHeight 300 with
      // buttons at 580 leaves 280, so every y shifts by 140 and frameHeight becomes 440 before the
      // final padding is taken off.
      if (frameY > 0)
      {
         frameHeight += frameY;

         iconY += frameY;

         scoreY += frameY;

         extraY += frameY;

         starsY += frameY;

         starsBottom += frameY;

         contentBottom += frameY;
      }
      else
      {
         frameY = 0;
      }

      frameHeight -= padding;

      // The next-level button is shown when status is 2 or the next level is already unlocked.
      nextShown = iconIndex == 2 || !isLocked(Game.getLevel() + 1);
   }

   /**
    * Text 54 only on the first level for devices without a pointer; otherwise 30.
    */
   private static int helpTextId()
   {
      int textId = 30;

      if (!hasPointer && Game.getLevel() == 0)
      {
         textId = 54;
      }

      return textId;
   }

   /**
    * Builds the intro panel around the actor's bounds, read as x1, y1, x2, y2: the box runs from
    * b[0] to the right edge, 512 high from y 256, and moves down to b[3] if the actor's bottom is
    * lower; otherwise posY is recomputed from the gap between boxY and b[3]. Text gets a margin of
    * a thirtieth of its width: with b[0] 20 and boxY 256 the text area is 320 wide with margin 10,
    * so text starts at (30, 266), 300 wide and 236 high.
    */
   public static void enterIntro()
   {
      flags |= FLAG_INTRO;
      Game.loadSheet(9);
      Game.loadSheet(4);

      introActor = new Actor();
      introActor.setSheet(Game.sheets[9]);
      introActor.setAnimation(0);
      Resources.loadFont(0);
      introActor.setPosition(36, 21);

      if (Element.backgroundImage == null)
      {
         Element.backgroundImage = Resources.loadImage("/3", 2);
      }

      int[] b = new int[4];
      introActor.getSheet().getFrameBounds(b, introActor.getFrame(), 0, introActor.posX, introActor.posY, 0);

      boxX = b[0];
      boxWidth = 360 - b[0];

      boxHeight = 512;
      boxY = boxHeight - 256;

      if (boxY < b[3])
      {
         boxY = b[3];
      }
      else
      {
         introActor.posY = boxY - b[3] + b[1];
      }

      textWidth = 360 - 2 * b[0];
      textMargin = textWidth / 30;

      // Only the right button is shown (first argument 5); in state 15 tickButtons maps it to
      // playLevel.
      showButtons(5, 0);

      int x = boxX + textMargin;

      int y = boxY + textMargin;

      Resources.setTextBox(Resources.getText(helpTextId()), textWidth - (2 * textMargin), boxHeight - y - textMargin, x, y);
   }

   public static void renderIntro(Graphics g)
   {
      if ((flags & FLAG_INTRO) == 0)
      {
         return;
      }

      g.drawImage(Element.backgroundImage, 0, 0, 0);

      Actor.drawPanel(g, Game.sheets[4], boxX, boxY, boxWidth, boxHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);

      introActor.paint(g);

      if (Resources.isTextReady())
      {
         Resources.drawScrollText(Resources.getText(helpTextId()), g, null, null);
      }

      updateButtonsAll();

      renderButtons(g);
   }

   /**
    * Select also opens the level. It has no FLAG_INTRO guard, so it relies on enterIntro, which
    * tickState runs first, having built introActor.
    */
   public static void tickIntro()
   {
      introActor.animate();

      tickButtons();

      if (isSelectPressed())
      {
         playLevel(Game.getLevel());
      }
   }

   /**
    * Releases everything enterIntro loaded and clears FLAG_INTRO so renderIntro stops drawing.
    */
   public static void leaveIntro()
   {
      Element.backgroundImage = null;
      Game.unloadSheet(9);
      Game.unloadSheet(4);
      introActor = null;
      flags &= ~FLAG_INTRO;
   }
}
