/*
 * Runs a fixed 208x320 canvas as a set of numbered screens: splash, language and sound choice,
 * title, main menu, options, pause, exit, loading, level grid, help panel, in-game HUD, results
 * and a text view. Each update pass first holds a tap-or-fire prompt until Resources.checkScreen
 * passes. It then runs updateScreenLogic, which calls each screen's setup once when screenPhase is
 * 0 or 512 and then its per-frame update, and drawScreen paints only after that setup has set
 * phase 513. Screens share static state: stateFlags bits gate each screen's draw and update
 * methods, buttonSprites act as the two on-screen soft keys, and per-level progress is packed into
 * saveBuffer and stored as a single RecordStore record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screen state machine on a fixed 208x320 canvas. state picks the screen; screenPhase 0
 * means setup is pending, 512 means resume setup is pending, and 513 means the screen is running.
 */
public class GameScreen extends BaseCanvas {

	static {
		// The literal sizes 208 and 320 are written throughout this class, so these two values
		// have to stay in step with them.
		setScreenWidth(208);
		setScreenHeight(320);
	}

	/**
	 * Read once in the constructor; it picks the touch prompts (texts 26 and 15) over the keypad
	 * ones (25 and 14) and also picks the help text.
	 */
	private static boolean sHasPointerEvents = false;
	/**
	 * Set while the screen check fails; update clears it and calls showNotify once, on the first
	 * pass that gets past the prompt.
	 */
	private static boolean sPendingShowNotify = false;

	/**
	 * Bit set of active screen parts; each draw and update method returns at once when its bit is
	 * clear, so stale screens paint nothing.
	 */
	public static int stateFlags = 0;
	/**
	 * The flag constants are distinct powers of two from 1 to 1024; they are set with |= and
	 * cleared with &= ~.
	 */
	public static int splashFlag = 1;
	public static int textFlag = 2;
	public static int hudFlag = 4;
	public static int loadingFlag = 8;
	public static int imageFlag = 16;
	public static int overlayFlag = 32;
	public static int buttonFlag = 64;
	public static int spareFlag = 128;
	public static int extraFlag = 256;
	public static int gridFlag = 512;
	public static int panelFlag = 1024;
	/**
	 * Bit 8 asks drawLoading to paint its text once and is cleared after painting; bit 16 asks
	 * drawTitle to draw the title image once.
	 */
	public static int drawFlags = 0;

	/**
	 * The screen that was current before the last setScreen; goBack returns to it, and screen 1
	 * checks for 6 to know it was opened from options.
	 */
	private static int previousScreen = 0;
	private static int screenTick = 0;
	private static int screenPhase = 0;
	/**
	 * Splash start time in milliseconds; updateSplash leaves 3000 ms after this.
	 */
	private static long startTime = 0L;

	private static Element splashSprite = null;
	private static Element splashBackground = null;
	/**
	 * Slot 0 holds the loading background and slot 1 the animated indicator; stopLoading nulls the
	 * array and initLoadingSprites builds it again.
	 */
	private static Element[] loadingSprites = new Element[2];
	/**
	 * Picks the step table in updateLoading: 0 just counts up, 1 loads the first fonts, pack and
	 * sounds, 4 runs Game.loadStep 0 to 9, 6 loads the title image.
	 */
	private static int loadingMode = 0;
	/**
	 * Loading ends once this reaches 100 or more and the indicator animation has finished.
	 */
	private static int loadingProgress = 0;
	private static int loadingTarget = 0;
	/**
	 * Baseline of the loading text: one font height plus 3 px above the indicator sprite.
	 */
	private static int loadingTextY = 0;

	private static Image titleImage = null;
	public static int tickCounter = 0;

	/**
	 * Each menu array holds the text ids handed to Menu.create; an entry's position is the
	 * Menu.selectedIndex that the matching on...Chosen handler switches on.
	 */
	private static final int languageMenu[] = { 4, 5, 7 };
	/**
	 * Position 0 turns sound off and 1 turns it on; both go on to load the title.
	 */
	private static final int soundMenu[] = { 19, 18 };
	/**
	 * Positions 0, 1 and 2 lead to the level grid, options and the exit screen.
	 */
	public static final int mainMenu[] = { 13, 16, 0 };
	/**
	 * Positions 0, 1 and 2 toggle sound, open the language screen and open the text view.
	 */
	public static int optionsMenu[] = { 10, 2, 21 };
	public static final int yesNoMenu[] = { 18, 19 };
	/**
	 * Positions 0, 1 and 2 resume, restart the current stage and return to the main menu.
	 */
	public static final int pauseMenu[] = { 20, 40, 8 };
	/**
	 * Position 0 goes back to the previous screen and position 1 enters screen 5.
	 */
	private static final int exitMenu[] = { 19, 18 };

	/**
	 * -1 means no language chosen yet; it is saved as the int at byte 0 and also picks the banner
	 * sheet on the results screen.
	 */
	private static int language = -1;
	/**
	 * Index 0 is the left soft button and index 1 the right one; hideButtons sets this to null so
	 * the next showButtons builds it again.
	 */
	public static Element buttonSprites[] = null;
	/**
	 * Style per button, left at index 0 and right at 1; styles 2 to 5 pick frames in spriteFrame,
	 * and 0 or -1 disables the button.
	 */
	private static int buttonStates[] = { -1, -1 };
	/**
	 * Records that a pointer press began inside a button, so a later move off it can be treated as
	 * a drag-off.
	 */
	private static boolean buttonPressed[] = { false, false };

	private static int loadingBaseY = 138;
	private static int menuBaseY = 213;
	private static int defaultLevel = 1;
	private static int textBaseY = 213;

	private static int pendingAction = 0;
	private static int pendingIndex = 0;
	private static int keyLimit = 35;
	private static boolean cleared = false;

	/**
	 * Formatted text 22, shown by screen 11.
	 */
	private static String textContent;
	private static String statusText = "";

	/**
	 * One item per level; this count sets the sizes of the save buffer and the item arrays.
	 */
	public static final int itemCount = Game.levelCount;
	/**
	 * Save layout: int language at byte 0, int 0 at byte 8, then 6 bytes per item from byte 12
	 * (stars byte, unlocked byte, 4-byte score). With 20 items that is 132 bytes, and item 3
	 * takes bytes 30 to 35.
	 */
	public static final int saveSize = 12 + itemCount * 6;
	/**
	 * Per-level stars, best score and unlock byte, indexed by level; an unlock byte of exactly 1
	 * makes the level playable.
	 */
	private static final byte itemStars[] = new byte[itemCount];
	private static final int itemScores[] = new int[itemCount];
	private static final byte itemUnlocked[] = new byte[itemCount];
	/**
	 * Shared between packItems, unpackItems and the RecordStore reads and writes.
	 */
	static byte saveBuffer[] = new byte[saveSize];

	private static int pageIndex = 0;
	/**
	 * Page-relative index: the level is pageIndex * columns * rows + selectedIndex.
	 */
	private static int selectedIndex = 0;
	/**
	 * cellSize is the width of frame 0 of sheet 8, and cellGap is a sixth of it, rounded down.
	 */
	private static int cellSize = 0;
	private static int cellGap = 0;
	private static int columns = 0;
	private static int rows = 0;
	/**
	 * columns * rows, or fewer on a last page, once changePage has run.
	 */
	private static int cellsPerPage = 0;
	private static int gridX = 0;
	private static int gridY = 0;
	/**
	 * Focused results button: 0 retry, 1 grid, 2 next stage.
	 */
	private static int focusIndex = 0;
	private static boolean hasExtra = false;
	/**
	 * Whether the third results button is drawn and can be reached.
	 */
	private static boolean showThird = true;
	private static int padding = 0;
	/**
	 * The vertical layout fields below are filled by layoutResults and read by drawResults.
	 */
	private static int topY = 0;
	private static int bottomY = 0;
	private static int offsetY = 0;
	private static int titleY = 0;
	private static int starsY = 0;
	private static int scoreY = 0;
	private static int starsBottom = 0;
	private static int contentBottom = 0;
	private static int listOffsetY = 0;
	/**
	 * X positions of the three results buttons; rowY is their shared top edge and itemSize their
	 * square size.
	 */
	private static int leftX = 0;
	private static int middleX = 0;
	private static int rightX = 0;
	private static int rowY = 0;
	private static int itemSize = 0;

	private static Actor introActor;
	/**
	 * Panel rectangle for screen 15, filled by startPanel from the intro sprite's bounds.
	 */
	private static int panelX = 0;
	private static int panelY = 0;
	private static int panelRight = 0;
	private static int panelBottom = 0;
	private static int panelWidth = 0;
	private static int panelMargin = 0;

	public GameScreen(Object midlet, Object display) {
		super(midlet, display);
		// Pointer support is queried once here and cached for every later prompt choice.
		sHasPointerEvents = hasPointerEvents();
	}

	public void init() {
		super.init();
		initKeys();

		// Maps device keys to logical codes: digits '1' to '9' to 7 to 15, '*' to 16, '#' to 17,
		// the up, down, left, right and fire game actions (1, 6, 2, 5, 8) to 1 to 5, and soft keys
		// -6 and -7 to 18 and 19.
		bindKey(false, '1', 7);
		bindKey(false, '2', 8);
		bindKey(false, '3', 9);
		bindKey(false, '4', 10);
		bindKey(false, '5', 11);
		bindKey(false, '6', 12);
		bindKey(false, '7', 13);
		bindKey(false, '8', 14);
		bindKey(false, '9', 15);
		bindKey(false, '#', 17);
		bindKey(false, '*', 16);
		bindKey(false, 1, 1);
		bindKey(false, 6, 2);
		bindKey(false, 2, 3);
		bindKey(false, 5, 4);
		bindKey(false, 8, 5);
		bindKey(false, -6, 18);
		bindKey(false, -7, 19);

		setFrameRate(30);
		setTimerDelay(1000);
	}

	private final int translateKey(int keyCode, int leftSoftKey,
			int rightSoftKey) {
		// Soft keys go through unchanged, so they reach the -6 and -7 bindings that init sets.
		if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
			return keyCode;
		}

		try {
			switch (keyCode) {
			// Digits, '#' and '*' are also kept raw so that the character bindings apply.
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '#':
			case '*': {
				return keyCode;
			}

			default: {
				// Other keys are turned into their MIDP game action; only up, down, left, right
				// and fire are used, and anything else or a thrown lookup falls back to the raw
				// code.
				int action = getGameAction(keyCode);

				if ((action == 1) || (action == 6) || (action == 2) || (action == 5)
						|| (action == 8)) {
					return action;
				}

				break;
			}
			}
		} catch (Exception ex) {
		}

		return keyCode;
	}

	public void start() {
		// Held-key state is cleared and all sounds stop whenever the canvas starts.
		super.start();
		resetKeys();
		Actor.stopSounds();
	}

	public void paintFrame() {
		super.paintFrame();

		// At phase 512 or 513 the canvas is cleared to black and the phase drops to 512, so the
		// next logic pass runs the current screen's resume setup.
		if (screenPhase >= 512) {
			Resources.fillBackground(screen, 0, 0, 208, 320);
			screen.setColor(0);
			screen.fillRect(0, 0, 208, 320);
			screenPhase = 512;
		}

		// A paint during the game (state 10) switches to the pause screen and pauses Game; after
		// this, state is 8 for the switch below.
		if (state == 10) {
			setScreen(8);
			Game.setPaused(true);
		}

		// Title, main menu, options, screen 7 and the text view restart sound 1 with a loop
		// argument of 0.
		switch (state) {
		case 3: {
			drawFlags |= 16;
			playSoundEffect(1, 0);
			break;
		}

		case 10: {
			setScreen(8);
			Game.setPaused(true);
			break;
		}

		case 4: {
			playSoundEffect(1, 0);
			break;
		}

		case 6: {
			playSoundEffect(1, 0);
			break;
		}

		case 7: {
			playSoundEffect(1, 0);
			break;
		}

		case 11: {
			playSoundEffect(1, 0);
			break;
		}
		}
	}

	public void keyPressed(int keyCode) {
		// Every key event goes through translateKey with -6 and -7 as the soft keys before the
		// base class handles it.
		super.keyPressed(translateKey(keyCode, -6, -7));
	}

	public void keyRepeated(int keyCode) {
		super.keyRepeated(translateKey(keyCode, -6, -7));
	}

	public void keyReleased(int keyCode) {
		super.keyReleased(translateKey(keyCode, -6, -7));
	}

	/**
	 * Until the screen check passes, each frame paints the prompt (text 26 with pointer events, 25
	 * without) and stops there. A tap anywhere or fire sets state to -1, and showNotify is replayed
	 * on the same pass.
	 */
	public void update() {
		if (state != -1 && !Resources.checkScreen(instance)) {
			sPendingShowNotify = true;
			screen.setClip(0, 0, getWidth(), getHeight());
			screen.setColor(0);
			screen.fillRect(0, 0, getWidth(), getHeight());

			// Font 0 and language 0 are loaded here so the prompt can be drawn before any screen
			// has loaded anything.
			Resources.loadFont(0);

			if (!Resources.isLanguageLoaded()) {
				Resources.loadLanguage(0);
			}

			Resources.setFont(0);

			int textId = 25;

			if (sHasPointerEvents) {
				textId = 26;
			}

			Resources.drawText(Resources.getText(textId), screen, getWidth(),
					getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

			// Wait for a tap or the fire key before going on
			if (!isReleasedIn(0, 0, getWidth(), getHeight())
					&& !isSelectPressed()) {
				return;
			}

			state = -1;
		}

		if (sPendingShowNotify) {
			sPendingShowNotify = false;
			showNotify();
		}

		// Logic runs before drawing, so a screen's setup always happens before its first draw;
		// drawing waits until setup has raised the phase above 512.
		updateScreenLogic();

		if (screenPhase > 512) {
			drawScreen(screen);
		}
	}

	final static void drawScreen(Graphics g) {
		// States 5, 7 and -1 have no case and draw nothing.
		switch (state) {
		case 0: {
			drawSplash(g);
			break;
		}

		case 1: {
			Menu.paint(g);
			Resources.setFont(0);
			// The header strip is two font heights tall, and text 23 is centred in it.
			Resources.fillBackground(g, 0, 0, 208,
					2 * Resources.getFontHeight());
			Resources.drawText(Resources.getText(23),
					g,
					208,
					208 / 2,
					Resources.getFontHeight(), Graphics.VCENTER | Graphics.HCENTER);

			// The left button is always style 2; the right back button (style 3) shows only when
			// options opened this screen.
			if (previousScreen == 6) {
				showButtons(3, 2);
				drawButtons(g);
			} else {
				showButtons(-1, 2);
				drawButtons(g);
			}

			break;
		}

		case 2: {
			Menu.paint(g);
			Resources.setFont(0);
			Resources.fillBackground(g, 0, 0, 208,
					2 * Resources.getFontHeight());
			Resources.drawText(Resources.getText(24),
					g,
					208,
					208 / 2,
					Resources.getFontHeight(), Graphics.VCENTER | Graphics.HCENTER);

			// Button styles here come from the screen's setup, showButtons(-1, 2).
			drawButtons(g);
			break;
		}

		case 3: {
			drawTitle(g);
			break;
		}

		case 4: {
			Menu.paint(g);
			drawButtons(g);
			break;
		}

		case 6: {
			Menu.paint(g);
			drawButtons(g);
			break;
		}

		case 8: {
			Menu.paint(g);
			break;
		}

		case 9: {
			drawLoading(g);
			drawButtons(g);
			break;
		}

		case 10: {
			drawHud(g);
			drawButtons(g);
			break;
		}

		case 11: {
			drawText(g);
			break;
		}

		case 12: {
			drawGrid(g);
			break;
		}

		case 13: {
			Menu.paint(g);

			Resources.setFont(0);
			// The exit screen paints a full-screen background over the menu, then text 27 is
			// anchored at the top.
			Resources.fillBackground(g, 0, 0, 208, 320);
			Resources.drawText(Resources.getText(27),
					g, 208, 208 / 2, Resources.getFontHeight(), Graphics.TOP | Graphics.HCENTER);

			drawButtons(g);
			break;
		}

		case 14: {
			drawResults(g);
			break;
		}

		case 15: {
			drawPanel(g);
			break;
		}
		}
	}

	/**
	 * Each case runs its setup once when the phase is 0 or 512, then its per-frame work;
	 * Actor.tickSounds runs on every pass, whatever the state.
	 */
	final static void updateScreenLogic() {
		switch (state) {
		case 0: {
			// Only a fresh entry (phase 0) starts the splash; a resume (512) keeps the existing
			// timer and sprites.
			if (screenPhase == 0) {
				screenPhase = 513;
				startSplash();
			} else if (screenPhase == 512) {
				screenPhase = 513;
			}

			updateSplash();
			break;
		}

		case 1: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;

				// The language screen clears the splash fields again, as leaveScreen(0) already
				// does.
				stopSplash();

				Menu.create(0, 0, 208, 320,
						languageMenu, false);

				if (previousScreen == 6) {
					showButtons(3, 2);
				} else {
					showButtons(-1, 2);
				}
			}

			Menu.update();
			handleButtons();
			break;
		}

		case 2: {

			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				Menu.create(0, 0, 208, 320,
						soundMenu, false);

				showButtons(-1, 2);
			}

			Menu.update();
			handleButtons();
			break;
		}

		case 3: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				// The title is drawn straight into the screen buffer during setup, before the
				// first regular draw.
				drawTitle(screen);
				playSoundEffect(1, 0);
			}

			updateTitle();
			break;
		}

		case 4: {

			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				Menu.create(0, 0, 208, 320,
						mainMenu, false);
				Resources.loadFont(0);

				showButtons(-1, 2);

				// Sound 1 is started only when Actor does not report slot 0 as playing; any
				// exception from this check is ignored so setup still finishes.
				try {
					if (!Actor.isPlaying(0)) {
						playSoundEffect(1, 0);
					}
				} catch (Exception ex) {

				}
			}

			Menu.update();
			handleButtons();
			break;
		}

		case 5: {
			// state -1 matches no case, so no screen logic or drawing runs afterwards.
			state = -1;
			break;
		}

		case 6: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				Menu.create(0, 0, 208, 320,
						optionsMenu, false);
				showButtons(3, 2);
			}

			Menu.update();
			handleButtons();
			break;
		}

		case 8: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				Resources.loadFont(0);

				// The pause menu is the only menu created with true as the last argument.
				Menu.create(0, 0, 208, 320,
						pauseMenu, true);
				Actor.stopSounds();
			}

			Menu.update();
			break;
		}

		case 9: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
			}

			updateLoading();
			break;
		}

		case 10: {

			// A fresh entry only raises the HUD flag; a resume from pause also sets the flag again
			// and calls Game.refresh(true). Both play sound 2.
			if (screenPhase == 0) {
				screenPhase = 513;
				showHud();
				playSoundEffect(2, 0);
			} else if (screenPhase == 512) {
				screenPhase = 513;
				stateFlags |= hudFlag;
				restoreHud();
				Game.refresh(true);
				playSoundEffect(2, 0);
			}

			updateHud();
			break;
		}

		case 11: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				startTextView();
			}

			updateText();
			break;
		}

		case 12: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;
				startGrid();
			}

			updateGrid();
			break;
		}

		case 13: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				screenPhase = 513;

				Menu.create(0, 0, 208, 320,
						exitMenu, false);

				showButtons(3, 2);
			}

			Menu.update();
			handleButtons();
			break;
		}

		case 14: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				startResults();
				screenPhase = 513;
			}

			updateResults();
			break;
		}

		case 15: {
			if ((screenPhase == 0) || (screenPhase == 512)) {
				startPanel();
				screenPhase = 513;
			}

			updatePanel();
			break;
		}
		}

		Actor.tickSounds();
	}

	/**
	 * leaveScreen must run before state changes, because it dispatches on the screen being
	 * left. Phase 0 makes the new screen run its setup branch on the next logic pass.
	 */
	public static final void setScreen(int screen) {
		resetKeys();
		resetPointer();

		// leaveScreen has to see the old state, so it runs before state and previousScreen change.
		leaveScreen(screen);

		screenPhase = 0;
		// The screen being left becomes previousScreen for goBack and for screen 1's back button.
		previousScreen = state;
		state = screen;
		screenTick = 0;
	}

	/**
	 * Returns with phase 512 instead of 0, so the target runs its resume path. Screen 10 uses that
	 * path to restore the HUD flag and running state instead of starting fresh. From screen 6
	 * this always returns to 4, and from 8 it returns to 10 while the HUD flag is set.
	 */
	private static final void goBack() {
		if (state == 6) {
			previousScreen = 4;
		}

		if (state == 8 && (stateFlags & hudFlag) != 0) {
			previousScreen = 10;
		}

		setScreen(previousScreen);
		// Written after setScreen, which has just set the phase to 0.
		screenPhase = 512;
	}

	/**
	 * Runs while state still holds the screen being left.
	 */
	private static final void leaveScreen(int nextScreen) {
		switch (state) {
		case 0: {
			stopSplash();

			// Leaving the splash reads the save. With a stored language, it loads and
			// loading targets screen 2; otherwise it targets screen 1.
			int target = 2;

			// Reading the save fills language and the level arrays before loading starts.
			accessSaveRecord(false);

			if (language != -1) {
				Resources.loadLanguage(language);
			} else {
				target = 1;
			}

			// startLoading prepares the loading screen before setScreen(9) changes state, because
			// this runs inside that setScreen call.
			startLoading(target, 1);
			break;
		}

		case 2: {
			Menu.release();
			Element.backgroundImage = null;
			break;
		}

		case 3: {
			unloadTitleImage();
			break;
		}

		case 8: {
			// Pause keeps the level loaded for resume and for restart; only a return to the main
			// menu unloads it here.
			if (nextScreen == 4) {
				Game.unloadLevel();
			}

			break;
		}

		case 9: {
			stopLoading();
			break;
		}

		case 10: {
			// Leaving the game unloads the level unless the move is to pause.
			if (nextScreen != 8) {
				Game.unloadLevel();
			}

			break;
		}

		case 12: {
			stopGrid();
			break;
		}

		case 14: {
			stopResults();
			break;
		}

		case 15: {
			stopPanel();
			break;
		}
		}

		// This switch goes by destination, whatever the source: entering the main menu always
		// unloads and resets Game, so leaving pause for 4 unloads twice.
		switch (nextScreen) {
		case 4: {
			Game.unloadLevel();
			Game.reset();
			break;
		}

		case 10: {
			// Entering the game drops the shared background and the button sprites and sheet 2,
			// and Game.paint draws the whole screen.
			Element.backgroundImage = null;
			hideButtons();
			break;
		}
		}
	}

	private static final void startSplash() {
		startTime = System.currentTimeMillis();

		splashSprite = new Element(new short[] { 103, 0, 0, 0 });

		// Centred horizontally and a third of the way down: a 100x60 image lands at (54, 86).
		splashSprite.setPosition(
				(208 - splashSprite.image.getWidth()) / 2,
				(320 - splashSprite.image.getHeight()) / 3);

		splashBackground = new Element(new short[] { 100, 0, 0,
				208, 320 });

		splashBackground.setColor(0xffffff);
		splashBackground.setFlag(256);

		// The splash always uses language 0; the saved language is loaded only when the splash is
		// left.
		Resources.loadLanguage(0);

		stateFlags |= splashFlag;
	}

	private static final void stopSplash() {
		// With the flag cleared, drawSplash and updateSplash return before touching the now-null
		// sprites.
		stateFlags &= ~splashFlag;
		splashSprite = null;
		splashBackground = null;
		Resources.freeMemory();
	}

	private static final void drawSplash(Graphics g) {
		if ((stateFlags & splashFlag) == 0) {
			return;
		}

		splashBackground.paint(screen, 0, 0);
		splashSprite.paint(screen, 0, 0);
	}

	private static final void updateSplash() {
		if ((stateFlags & splashFlag) == 0) {
			return;
		}

		splashBackground.update();
		splashSprite.update();

		// After 3000 ms this moves to loading; leaveScreen(0) reads the save and sets the loading
		// target to 1 or 2 as part of the same call.
		if (System.currentTimeMillis() >= startTime + 3000L) {
			setScreen(9);
		}
	}

	/**
	 * Callers call this before setScreen(9); screen 9's setup only sets the phase and does not
	 * reset these values.
	 */
	private static final void startLoading(int target, int mode) {
		loadingTarget = target;

		initLoadingSprites();

		loadingMode = mode;
		loadingProgress = 0;

		// Both buttons get style -1, so updateButtons puts them in the disabled state while
		// loading.
		showButtons(-1, -1);

		stateFlags |= loadingFlag;
		// Asks drawLoading to paint the loading text on the next draw.
		drawFlags |= 8;
	}

	private static final void stopLoading() {
		stateFlags &= ~loadingFlag;
		loadingMode = 0;
		// The array is nulled here, so code that reads loadingSprites after this must check for
		// null or build it again.
		loadingSprites = null;

		Game.unloadSheet(0);
		Resources.freeMemory();
	}

	private static final void initLoadingSprites() {
		// Builds again what stopLoading released; existing sprites are reused.
		if (loadingSprites == null) {
			loadingSprites = new Element[2];
		}

		if (loadingSprites[1] == null) {
			loadingSprites[1] = new Element(new short[] { 2, 0, 0 });
		}

		Resources.loadFont(0);

		SpriteSheet sheet = loadingSprites[1].sheet;

		loadingSprites[1].playAnimation(0, 1);
		// Centred, with its bottom at y 304: a 48x32 frame goes to (80, 272), and with a 12 px
		// font loadingTextY is 257.
		loadingSprites[1].x = (short) ((208 / 2) - (sheet.frameWidth(0) / 2));
		loadingSprites[1].y = (short) (304 - sheet.frameHeight(0));

		loadingSprites[1].startX = loadingSprites[1].x;
		loadingSprites[1].startY = loadingSprites[1].y;

		loadingSprites[1].setFlag(256);

		initLoadingBackground();

		loadingTextY = loadingSprites[1].y
				- Resources.getFontHeight() - 2 - 1;

		Resources.configureText(10, 0, 0);
	}

	private static final void drawLoading(Graphics g) {
		if ((stateFlags & loadingFlag) == 0) {
			return;
		}

		// For level loads the canvas is blacked out first whenever a loading background sprite
		// exists.
		if (loadingTarget == 10 && loadingSprites[0] != null) {
			g.setColor(0);
			g.fillRect(0, 0, 208, 320);
		}

		for (int i = 0; i < loadingSprites.length; i++) {
			if (loadingSprites[i] != null) {
				loadingSprites[i].paint(g, 0, 0);
			}
		}

		// Text is painted only while bit 8 is set and the bit is cleared afterwards; updateLoading
		// sets it again on every frame it waits for a key.
		if ((drawFlags & 8) != 0) {
			String s = "Loading";

			Resources.setFont(0);
			// The literal "Loading" is used until a language is chosen; after that, text 17 is
			// used.
			if (language != -1) {
				Resources.setFont(0);
				s = Resources.getText(17);
			}

			// Once a level load is done and the indicator has finished, the start prompt (text 15
			// with pointer events, 14 without) replaces the loading text.
			if ((loadingProgress >= 100) && (loadingSprites[1].isFinished())
					&& loadingTarget == 10) {
				String s2 = Resources.texts[14];

				if (sHasPointerEvents) {
					s2 = Resources.texts[15];
				}

				// When text is not opaque, a black strip one pixel above and below the line is
				// filled first, so the prompt is drawn on a cleared area.
				if (!Resources.opaqueText) {
					g.setColor(0);
					g.fillRect(0,
							loadingTextY - 1,
							208,
							Resources.getFontHeight() + 2);
				}

				Resources.drawString(g, s2, 208 / 2,
						loadingTextY, Graphics.HCENTER);
			} else {
				Resources.drawText(s,
						g,
						208,
						208 / 2,
						loadingTextY, Graphics.HCENTER);
			}

			drawFlags &= ~8;
		}
	}

	public static final void initLoadingBackground() {
		// The background sprite is created only when missing, and the shared background image is
		// dropped at that point.
		if (loadingSprites[0] == null) {
			Element.backgroundImage = null;

			loadingSprites[0] = new Element(new short[] { 5, 0, 0, 2 });
		}

		loadingSprites[0].setFlag(256);
	}

	public static final void releaseLoadingBackground() {
		// Acts only when a background sprite exists, and then also releases the menu.
		if (loadingSprites[0] != null) {
			loadingSprites[0] = null;
			Element.backgroundImage = null;

			Menu.release();
		}
	}

	private static final void updateLoading() {
		if ((stateFlags & loadingFlag) == 0) {
			return;
		}

		switch (loadingMode) {
		case 0: {
			// Mode 0 adds 10 per frame, so it reaches 100 after ten frames.
			loadingProgress += 10;
			break;
		}

		case 1: {
			// From 0, mode 1 goes 0 to 20 (font), 20 to 30 (font), 30 to 50 (pack and three
			// sounds), 50 to 70, then 70 to 100, taking five frames, and the assets load only
			// once.
			if (0 <= loadingProgress && loadingProgress < 20) {
				Resources.loadFont(0);
				loadingProgress += 20;
				break;
			}

			if (20 <= loadingProgress && loadingProgress < 30) {
				Resources.loadFont(0);
				loadingProgress += 10;
				break;
			}

			if (30 <= loadingProgress && loadingProgress < 40) {
				try {
					loadPack("/0");

					Actor.allocateSounds(3);

					Actor.loadSound(
							"/6", 0);

					Actor.loadSound(
							"/6", 1);

					Actor.loadSound(
							"/6", 2);
				} catch (Exception e) {
					// A failed pack or sound load is printed and progress still advances, so
					// loading finishes either way.
					e.printStackTrace();
				}

				loadingProgress += 20;
				break;
			}

			if (40 <= loadingProgress && loadingProgress < 60) {

				loadingProgress += 20;
				break;
			}

			if (60 <= loadingProgress && loadingProgress < 100) {
				loadingProgress = 100;
				break;
			}

			break;
		}

		case 4: {
			// Progress advances by 10 from 0, so steps 0 to 9 run once each in order on ten frames
			// and the tenth reaches 100.
			if (loadingProgress == 0) {
				Game.loadStep(0);
			} else if (loadingProgress >= 10 && loadingProgress < 20) {
				Game.loadStep(1);
			} else if (loadingProgress >= 20 && loadingProgress < 30) {
				Game.loadStep(2);
			} else if (loadingProgress >= 30 && loadingProgress < 40) {
				Game.loadStep(3);
			} else if (loadingProgress >= 40 && loadingProgress < 50) {
				Game.loadStep(4);
			} else if (loadingProgress >= 50 && loadingProgress < 60) {
				Game.loadStep(5);
			} else if (loadingProgress >= 60 && loadingProgress < 70) {
				Game.loadStep(6);
			} else if (loadingProgress >= 70 && loadingProgress < 80) {
				Game.loadStep(7);
			} else if (loadingProgress >= 80 && loadingProgress < 90) {
				Game.loadStep(8);
			} else if (loadingProgress >= 90 && loadingProgress < 100) {
				Game.loadStep(9);
			}

			loadingProgress += 10;
			break;
		}

		case 6: {

			// From 0, mode 6 takes two frames: the font at 0, then at 20 the title image loads and
			// progress jumps to 100.
			if (0 <= loadingProgress && loadingProgress < 20) {
				Resources.loadFont(0);
				loadingProgress += 20;
				break;
			}

			if (40 <= loadingProgress && loadingProgress < 60) {
				loadingProgress += 20;
				Resources.freeMemory();
				break;
			}

			loadTitleImage();
			loadingProgress = 100;
			break;
		}
		}

		// The screen is left only after progress reaches 100 and sprite 1's animation has
		// finished. Only target 10 waits, for fire, any key, or logical key 11 (the '5' key in
		// init).
		if (loadingProgress >= 100
				&& loadingSprites[1] != null
				&& loadingSprites[1].isFinished()) {
			if (loadingTarget != 10 || isSelectPressed()
					|| isAnyKeyPressed() || wasKeyPressed(11)) {
				// setScreen below runs leaveScreen(9), so stopLoading nulls loadingSprites.
				loadingSprites[0] = null;
				Element.backgroundImage = null;
				setScreen(loadingTarget);
				resetPointer();
				// The return is needed: loadingSprites is null after the switch, and the update
				// loop below would fail on it.
				return;
			} else {
				// Flag 64 is set once on the finished indicator while the prompt waits.
				if (!loadingSprites[1].hasFlag(64)) {
					loadingSprites[1].setFlag(64);
				}

				drawFlags |= 8;
			}
		}

		for (int i = 0; i < loadingSprites.length; i++) {
			if (loadingSprites[i] != null) {
				loadingSprites[i].update();
			}
		}
	}

	private static final void loadTitleImage() {
		// Image "/3" index 1; the title image and the text settings are set up together.
		titleImage = Resources.loadImage("/3", 1);
		Resources.configureText(10, 0, 0);

		stateFlags |= imageFlag;
		// imageFlag enables title drawing and updating; bit 16 asks for the image to be drawn
		// once.
		drawFlags |= 16;
	}

	private static final void unloadTitleImage() {
		// Clearing imageFlag first makes drawTitle and updateTitle return before titleImage is
		// null.
		stateFlags &= ~imageFlag;
		titleImage = null;

		Resources.freeMemory();
	}

	private static final void drawTitle(Graphics g) {
		if ((stateFlags & imageFlag) == 0) {
			return;
		}

		Resources.fillBackground(g, 0, 0, 208, 320);

		// The image is drawn only on frames that ask for it with bit 16, then the bit is cleared.
		if (((drawFlags & 16) != 0) && titleImage != null) {
			g.drawImage(titleImage, 208 / 2, 160, Graphics.VCENTER | Graphics.HCENTER);
		}

		drawFlags &= ~16;

		String s = Resources.texts[14];

		if (sHasPointerEvents) {
			s = Resources.texts[15];
		}

		// Two font heights above the bottom: with a 14 px font the prompt starts at y 292.
		int textY = 320 - (2 * Resources.getFontHeight());

		if (!Resources.opaqueText) {
			// When text is not opaque, the bottom strip of the title image is copied back at the
			// same place before the prompt is drawn; it lines up with the centred image only when
			// that image is exactly 208x320.
			g.drawRegion(titleImage,
					0,
					textY,
					208, 320 - textY, 0, 0, textY,
					0);
		}

		Resources.drawString(g, s, 208 / 2, textY,
				Graphics.TOP | Graphics.HCENTER);
	}

	private static final void updateTitle() {
		if ((stateFlags & imageFlag) == 0) {
			return;
		}

		// Fire or any key moves from the title to the main menu.
		if (isSelectPressed() || isAnyKeyPressed()) {
			setScreen(4);
			resetKeys();
			resetPointer();
		}
	}

	public static final void onMainMenuChosen() {
		switch (Menu.selectedIndex) {
		case 0: {
			// Starts the game flow at the level grid with Game.startIndex set to 0.
			Game.startIndex = 0;
			setScreen(12);
			Actor.stopSounds();
			break;
		}

		case 1: {
			setScreen(6);
			break;
		}

		case 2: {
			setScreen(13);
			break;
		}
		}
	}

	public static final void playSoundEffect(int soundID, int loop) {
		// Every effect goes through Actor.play with first argument 0 and fixed trailing arguments
		// 100 and 1; only the sound id and the loop value change.
		Actor.play(0,
				soundID,
				loop, 100, 1);
	}

	public static final void onSoundChosen() {
		switch (Menu.selectedIndex) {
		case 0: {
			setSoundEnabled(false);
			screenPhase = 513;
			break;
		}

		case 1: {
			setSoundEnabled(true);
			playSoundEffect(0, 1);
			screenPhase = 513;
			break;
		}
		}

		// Both choices go on to load the title (target 3, mode 6) through the loading screen;
		// setScreen then sets the phase to 0 again.
		startLoading(3, 6);
		setScreen(9);
	}

	/**
	 * Case 0: enabling sets the flag before the sound so it can play; disabling stops and releases
	 * sounds first. Menu.needsRefresh redraws the option.
	 */
	public static final void onOptionsChosen() {
		switch (Menu.selectedIndex) {
		case 0: {
			// Toggles the stored sound setting against its current value.
			boolean music = !isSoundEnabled();

			if (music) {
				setSoundEnabled(music);
				playSoundEffect(1, 0);
			} else {
				Actor.stopSounds();
				Actor.releaseSounds();
				setSoundEnabled(music);
			}

			Menu.needsRefresh = true;
			break;
		}

		case 1: {
			// The language screen sees previousScreen 6 and shows its back button.
			setScreen(1);
			break;
		}

		case 2: {
			setScreen(11);
			break;
		}

		case 9: {
			setScreen(7);
			break;
		}
		}
	}

	/**
	 * Stores the chosen language, then returns to 6 when opened from there, else goes to 2.
	 */
	public static final void onLanguageChosen() {
		// The menu position becomes the language index, so languageMenu's order has to match the
		// language numbering.
		language = Menu.selectedIndex;
		// The save is written at once, so the choice lasts; this write also stores the current
		// level data.
		accessSaveRecord(true);

		Resources.loadLanguage(language);

		// From options this returns to options; otherwise it continues to the sound screen.
		if (previousScreen == 6) {
			setScreen(6);
		} else {
			setScreen(2);
		}
	}

	/**
	 * Case 0: previousScreen is already 10 when paused from the game, and goBack's phase 512 makes
	 * screen 10 set the HUD flag again.
	 */
	public static final void onPauseChosen() {
		switch (Menu.selectedIndex) {
		case 0: {
			stateFlags &= ~hudFlag;
			goBack();
			Game.refresh(true);
			Game.setPaused(false);
			break;
		}

		case 1: {
			// Restarting goes through loading and the help panel (target 15) with the level set
			// again.
			startStage(Game.getLevel());
			break;
		}

		case 2: {
			// leaveScreen(8) with target 4 unloads the level, and the target switch then resets
			// Game.
			setScreen(4);
			break;
		}
		}
	}

	public static final void onExitChosen() {
		switch (Menu.selectedIndex) {
		case 0: {
			// Returns to the screen that opened the exit menu, with resume setup.
			goBack();
			break;
		}

		case 1: {
			// Screen 5 sets state to -1 on its next logic pass.
			setScreen(5);
			break;
		}
		}
	}

	/**
	 * Style 2 uses frames 0 and 1, styles 3 and 4 use 6 and 7, and style 5 uses 4 and 5 (idle and
	 * pressed); style 1 and any other style give -1.
	 */
	private static int spriteFrame(int buttonState, boolean pressed) {
		int frame = -1;

		switch (buttonState) {
		case 1: {
			frame = -1;
			break;
		}

		case 2: {
			frame = (pressed) ? 1 : 0;
			break;
		}

		case 3: {
			frame = (pressed) ? 7 : 6;
			break;
		}

		case 4: {
			frame = (pressed) ? 7 : 6;
			break;
		}

		case 5: {
			frame = (pressed) ? 5 : 4;
			break;
		}
		}

		return frame;
	}

	private static void updateButtons(int rightState, int leftState, int unused) {
		/* The first argument is for the right button, the second for the left one */
		if (buttonStates == null) {
			// Index 0 always holds the left style, matching the sprite order.
			buttonStates = new int[] { leftState, rightState };
		} else {
			buttonStates[0] = leftState;
			buttonStates[1] = rightState;
		}

		for (int index = 0; index < buttonSprites.length; index++) {
			Element button = buttonSprites[index];

			if (button != null) {
				// Positive styles get their idle frame; 0 and negatives get flag 64 instead.
				if (buttonStates[index] > 0) {
					buttonSprites[index].setAnimation(spriteFrame(buttonStates[index], false));
					buttonSprites[index].clearFlag(64);
					button.clearFlag(64);
					buttonSprites[index]
							.setFlag(256);
					button.setFlag(256);
				} else {
					buttonSprites[index].setFlag(64);
					button.setFlag(64);
				}
			}
		}
	}

	private static void showButtons(int rightState, int leftState) {
		createButtons(rightState, leftState, -1);
	}

	/**
	 * The sprites are built once and only restyled afterwards. Both offsets take width and height
	 * from frame 4, so (buttonWidth - f4) / 2 is 0 and the buttons sit flush in the bottom corners.
	 * With a 32x24 frame: left at (0, 296), right at (176, 296).
	 */
	private static void createButtons(int rightState, int leftState, int unused) {

		// Sheet 2 is loaded on every call; hideButtons unloads it.
		Game.loadSheet(2);
		SpriteSheet buttonSheet = Game.sheets[2];

		int buttonHeight = 0;
		int buttonWidth = 0;
		int f3 = 0;
		int f4 = 0;

		if (buttonSheet != null) {
			buttonHeight = buttonSheet.frameHeight(4);
			buttonWidth = buttonSheet.frameWidth(4);
			f3 = buttonSheet.frameHeight(4);
			f4 = buttonSheet.frameWidth(4);
		}

		// The sprites are built only when missing; the left one starts on frame 0 and the right
		// one on frame 6.
		if (buttonSprites == null) {
			buttonSprites = new Element[2];

			buttonSprites[0] = new Element(new short[] {
					3,
					(short) ((buttonWidth - f4) / 2),
					(short) (320 - buttonHeight + ((buttonHeight - f3) / 2)),
					0 });
			buttonSprites[1] = new Element(new short[] {
					3,
					(short) (208 - buttonWidth + ((buttonWidth - f4) / 2)),
					(short) (320 - buttonHeight + ((buttonHeight - f3) / 2)),
					6 });
		}

		updateButtons(rightState, leftState, unused);

		// drawButtons and handleButtons act only while this flag is set.
		stateFlags |= buttonFlag;
	}

	private static void hideButtons() {
		// Nulling the sprites makes the next showButtons rebuild them.
		buttonSprites = null;
		stateFlags &= ~buttonFlag;

		Game.unloadSheet(2);
		Resources.freeMemory();
	}

	public static void resetButtonSprites() {
		// Sets flag 256 on both sprites, as the text and panel screens do before each paint.
		for (int i = 0; i < buttonSprites.length; i++) {
			Element button = buttonSprites[i];

			if (button != null) {
				button.setFlag(256);
			}
		}
	}

	private static void drawButtons(Graphics g) {
		if ((stateFlags & buttonFlag) == 0) {
			return;
		}

		Resources.setFont(0);

		for (int i = 0; i < buttonSprites.length; i++) {
			Element button = buttonSprites[i];

			if (button != null) {
				button.paint(g, 0, 0);
			}
		}
	}

	/**
	 * i is always 1, so case 1 runs and falls through to the break. The right soft key (19) needs
	 * buttonStates[1] active; the left one (18) needs buttonStates[0]. draggedOff is true when
	 * a pressed button was dragged off, which resets both buttons to unpressed frames.
	 */
	private final static void handleButtons() {
		if ((stateFlags & buttonFlag) == 0) {
			return;
		}

		int i;

		boolean draggedOff = checkButtonInput();

		i = 1;
		boolean flag4 = true;
		// A button counts as enabled when its style is neither 0 nor -1.
		boolean rightEnabled = !(buttonStates[1] == 0)
				&& buttonStates[1] != -1;
		boolean leftEnabled = !(buttonStates[0] == 0)
				&& buttonStates[0] != -1;

		switch (i) {
		case 1: {
			// Right soft key: screen 1 goes back only when opened from options; 6, 7, 11 and 13 go
			// to the main menu; 12 pages forward; 15 starts play.
			if (wasKeyPressed(19) && rightEnabled) {

				switch (state) {
				case 1: {
					if (previousScreen == 6) {
						goBack();
					}

					break;
				}

				case 6:
				case 7:
				case 11: {
					setScreen(4);
					break;
				}

				case 13: {
					setScreen(4);
					break;
				}

				case 4: {
					break;
				}

				case 12: {
					nextPage();
					break;
				}

				case 15: {
					playStage(Game.getLevel());
					break;
				}
				}

				// Keys are reset so that one press acts only once.
				resetKeys();
			} else if (wasKeyPressed(18) && leftEnabled) {

				switch (state) {
				case 0: {
					break;
				}

				case 1:
				case 2:
				case 4:
				case 6:
				case 13: {
					// Left soft key on a menu screen confirms the highlighted entry through
					// Menu.confirmPressed.
					Menu.confirmPressed = true;
					break;
				}

				// Pausing is refused while Game reports status 2 or 3.
				case 10: {
					if (Game.getStatus() != 2
							&& Game.getStatus() != 3) {
						setScreen(8);
						Game.setPaused(true);
					}

					break;
				}

				case 12: {
					prevPage();
					break;
				}
				}

				resetKeys();
			} else if (isKeyDown(19) && rightEnabled && !draggedOff) {
				buttonSprites[1].setAnimation(spriteFrame(
						buttonStates[1], true));
				buttonSprites[1].setFlag(256);
			} else if (isKeyDown(18) && leftEnabled && !draggedOff) {
				buttonSprites[0].setAnimation(spriteFrame(
						buttonStates[0], true));
				buttonSprites[0].setFlag(256);
			} else if (draggedOff) {
				// A drag-off restores both idle frames and clears keys, so the pressed soft key is
				// not acted on.
				buttonSprites[0].setAnimation(spriteFrame(
						buttonStates[0], false));
				buttonSprites[0].setFlag(256);
				buttonSprites[1].setAnimation(spriteFrame(
						buttonStates[1], false));
				buttonSprites[1].setFlag(256);
				resetKeys();
			}
		}

		case 2: {
		}

		case 3: {
		}

		break;
		}
	}

	private final static boolean checkButtonInput() {
		boolean draggedOff = false;

		for (int i = 0; i < buttonSprites.length; i++) {
			Element button = buttonSprites[i];

			if (button != null) {
				int[] bounds = button.getBounds();

				if (buttonStates[i] == 0
						|| buttonStates[i] == -1) {
					buttonPressed[i] = false;
				} else {
					// A press inside an enabled button sends the matching soft key code (-6 left,
					// -7 right) through keyPressed, so taps and hardware soft keys take the same
					// path.
					if (isPressedIn(bounds[0], bounds[1],
							bounds[2] - bounds[0],
							bounds[3] - bounds[1])) {
						buttonPressed[i] = true;

						if (i == 0) {
							instance.keyPressed(-6);
						} else {
							instance.keyPressed(-7);
						}
					}

					// Bounds are left, top, right and bottom, turned into a width and height for
					// each hit test.
					boolean clicked = isReleasedIn(bounds[0], bounds[1],
							bounds[2] - bounds[0],
							bounds[3] - bounds[1]);
					// draggedOff builds up over the loop, so once the left button reports it, the
					// right button is also released.
					draggedOff = draggedOff
							|| (!BaseCanvas.isPointerIn(bounds[0], bounds[1],
									bounds[2] - bounds[0],
									bounds[3] - bounds[1]) && buttonPressed[i]);

					if (clicked || draggedOff) {
						buttonPressed[i] = false;

						// Only a release inside the button sends keyReleased; a drag-off just
						// drops the press.
						if (clicked) {
							if (i == 0) {
								instance.keyReleased(-6);
							} else {
								instance.keyReleased(-7);
							}
						}

						resetPointer();
					}
				}
			}
		}

		return draggedOff;
	}

	private static void startTextView() {
		stateFlags |= textFlag;

		// Right button style 3 acts as back; the left button is disabled.
		showButtons(3, -1);

		textContent = Resources.formatText(Resources.getText(22));

		Resources.layoutText(textContent, 213);
	}

	private static void drawText(Graphics g) {
		if ((stateFlags & textFlag) == 0) {
			return;
		}

		// Scroll text is drawn only after Resources reports the layout ready.
		if (Resources.isTextReady()) {
			Resources.drawScrollText(textContent,
					g, Menu.styles[0], null);
		}

		resetButtonSprites();
		drawButtons(g);
	}

	private static void updateText() {
		if ((stateFlags & textFlag) == 0) {
			return;
		}

		// The only input here is the right button, which returns to the main menu.
		handleButtons();
	}

	private static final void startStage(int index) {
		Actor.stopSounds();
		Game.setLevel(index);
		// Mode 0 takes ten frames and then opens the help panel, with no key wait.
		startLoading(15, 0);
		setScreen(9);
	}

	private static final void playStage(int index) {
		Actor.stopSounds();
		Game.setLevel(index);
		// Mode 4 loads the level in ten steps, then waits for a key before entering the game.
		startLoading(10, 4);
		setScreen(9);
	}

	private static final void showHud() {
		stateFlags |= hudFlag;
	}

	private static final void restoreHud() {
		stateFlags |= hudFlag;
	}

	private static final void drawHud(Graphics g) {
		if ((stateFlags & hudFlag) == 0) {
			return;
		}

		Game.paint(g);
	}

	private static final void updateHud() {
		if ((stateFlags & hudFlag) == 0) {
			return;
		}

		// Bounds are left, top, right and bottom; the left soft key or a release inside the pause
		// button opens pause.
		int[] bounds = GameScene.getPauseButtonBounds();

		if (wasKeyPressed(18)
				|| isReleasedIn(bounds[0], bounds[1],
						bounds[2] - bounds[0],
						bounds[3] - bounds[1])) {
			setScreen(8);
			Game.setPaused(true);
		}

		// Game.update still runs on the frame that opens pause.
		Game.update();
	}

	public static final void setItemData(int index, byte stars, int score) {
		// Indexes at or past the end are ignored.
		if (index < itemCount) {
			itemStars[index] = stars;
			itemScores[index] = score;
		}
	}

	/**
	 * True (locked) when the item's byte is anything but 1, and false past the end. Callers treat
	 * false as playable: selectItem opens only those, and getCellFrame gives them star frames.
	 */
	public static final boolean isItemLocked(int index) {
		return index < itemCount ? itemUnlocked[index] != 1
				: false;
	}

	public static final void unlockItem(int index) {
		int next = index + 1;

		// Unlocks the following level: finishing level 4 unlocks level 5, and the last level
		// unlocks nothing.
		if (next < itemCount) {
			itemUnlocked[next] = 1;
		}
	}

	public static final void packItems() {
		// Level 0 is forced playable before packing, so the saved record always has it unlocked.
		itemUnlocked[0] = 1;

		for (int i = 0; i < itemCount; i++) {
			// Item i starts at byte 12 + 6 * i: stars, then the unlock byte, then the score at +2
			// to +5.
			writeByte(saveBuffer, 12 + (i * 6), itemStars[i]);
			writeByte(saveBuffer, 12 + (i * 6) + 1,
					itemUnlocked[i]);
			writeInt(saveBuffer, 12 + (i * 6) + 2,
					itemScores[i]);
		}
	}

	public static final void unpackItems() {
		for (int i = 0; i < itemCount; i++) {
			itemStars[i] = readByte(saveBuffer,
					12 + (i * 6));
			itemUnlocked[i] = readByte(saveBuffer,
					12 + (i * 6) + 1);

			itemScores[i] = readInt(saveBuffer,
					12 + (i * 6) + 2);
		}

		// Forced again after reading, so level 0 stays playable whatever the buffer held.
		itemUnlocked[0] = 1;
	}

	/**
	 * Header and items are packed before the store opens. Record id 1 is the record added on the
	 * first write. A read with no record returns early, leaving language and the items unchanged.
	 * Exceptions are swallowed, and a read then still unpacks whatever the buffer holds.
	 */
	public static void accessSaveRecord(boolean write) {
		RecordStore store = null;

		if (write) {
			// Language at byte 0 and an int 0 at byte 8; bytes 4 to 7 are not written here.
			writeInt(saveBuffer, 0, language);
			writeInt(saveBuffer, 8, 0);
			packItems();
		}

		try {
			store = RecordStore.openRecordStore("/bb_rec.sav", true);

			// An empty store gets its first record on a write; a read closes the store and leaves
			// the fields as they were.
			if (store.getNumRecords() <= 0) {
				if (!write) {
					store.closeRecordStore();
					return;
				}

				store.addRecord(saveBuffer, 0, saveSize);
			} else if (write) {
				store.setRecord(1, saveBuffer, 0, saveSize);
			} else {
				store.getRecord(1, saveBuffer, 0);
			}

			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
			// Do nothing
		}

		if (!write) {
			// Runs after the try block, so a read that threw still unpacks the buffer.
			language = readInt(saveBuffer, 0);
			unpackItems();
		}
	}

	private static void startGrid() {
		stateFlags |= gridFlag;

		showButtons(5, 4);

		if (Element.backgroundImage == null) {
			Element.backgroundImage = Resources.loadImage("/3", 2);
		}

		Game.loadSheet(8);

		cellSize = Game.sheets[8].frameWidth(0);
		cellGap = cellSize / 6;

		// Tries 4 columns down to 1 and keeps the first count whose leftover width is more than
		// one gap per column: with cellSize 36 and gap 6, 4 columns leave 208 - 168 - 6 = 34 > 24.
		for (int i = 4; i > 0; i--) {
			int leftover = 208 - (cellGap + cellSize) * i - cellGap;

			columns = i;

			if (leftover > cellGap * i) {
				break;
			}
		}

		// Same rule for rows: 4 rows of 42 leave 320 - 168 - 6 = 146 > 24, so 4 rows; if no count
		// passes, the loop ends at 1.
		for (int i = 4; i > 0; i--) {
			int leftover = 320 - (cellGap + cellSize) * i - cellGap;

			rows = i;

			if (leftover > cellGap * i) {
				break;
			}
		}

		selectedIndex = 0;
		// The grid is centred: in the 36 px example gridX is 17 and gridY is 73, with 16 cells per
		// page.
		gridX = (208 - (cellGap + cellSize) * columns
				- cellGap) / 2;
		gridY = (320 - (cellGap + cellSize) * rows - cellGap) / 2;
		pageIndex = 0;
		cellsPerPage = columns * rows;

		// Replaces the 5 and 4 styles set above with the correct styles for page 0.
		showPageButtons();
	}

	private static void showPageButtons() {
		// Left is style 3 on page 0, where it leaves to the main menu, and style 4 on later pages.
		int leftState = 3;
		int rightState = 0;

		if (pageIndex > 0) {
			leftState = 4;
		}

		// Right is enabled only when levels remain past this page: 20 levels at 16 per page give
		// style 5 on page 0 and 0 on page 1.
		if (Game.levelCount > columns * rows
				&& Game.levelCount
						- (pageIndex * columns * rows) > (columns * rows)) {
			rightState = 5;
		}

		showButtons(rightState, leftState);
	}

	private static void stopGrid() {
		stateFlags &= ~gridFlag;
		Game.unloadSheet(8);
	}

	private static void drawGrid(Graphics g) {
		if ((stateFlags & gridFlag) == 0) {
			return;
		}

		g.drawImage(Element.backgroundImage, 0, 0, 0);

		SpriteSheet cellSheet = Game.sheets[8];
		int pageStart = pageIndex * columns * rows;
		int item = pageStart;

		for (int i = 0; i < rows; i++) {
			int dY = gridY + (i * (cellGap + cellSize));

			// Drawing stops at the page size or the last level, whichever comes first.
			for (int j = 0; (j < columns) && (item < pageStart + cellsPerPage)
					&& (item < Game.levelCount); item++, j++) {
				int dX = gridX + (j * (cellGap + cellSize));

				cellSheet.drawFrame(g, getCellFrame(item, (selectedIndex == item - pageStart)), dX, dY, 0);
			}
		}

		// Shows the overall position: selected cell 2 on page 1 with 16 per page reads "19/20".
		Resources.drawText((pageStart + selectedIndex + 1) + "/"
				+ Game.levelCount, g,
				208, 208 / 2,
				(320 - ((Resources.getFontHeight() * 5) / 3)), Graphics.HCENTER);

		buttonSprites[0].setFlag(256);
		buttonSprites[1].setFlag(256);

		drawButtons(g);
	}

	/**
	 * Items whose byte is 1 show frames 2-5 by stars (0 to 3 or more), or 6-9 when selected. All
	 * other items show frame 0 or 1.
	 */
	private static int getCellFrame(int index, boolean selected) {
		int frame = 0;

		if (isItemLocked(index)) {
			frame = (selected) ? 1 : 0;
		} else {
			byte stars = itemStars[index];

			frame = 2;

			if (selected) {
				frame = 6;

				if (stars >= 1) {
					frame = 7;
				}

				if (stars >= 2) {
					frame = 8;
				}

				if (stars >= 3) {
					frame = 9;
				}
			} else {
				frame = 2;

				if (stars >= 1) {
					frame = 3;
				}

				if (stars >= 2) {
					frame = 4;
				}

				if (stars >= 3) {
					frame = 5;
				}
			}
		}

		return frame;
	}

	private static void updateGrid() {
		if ((stateFlags & gridFlag) == 0) {
			return;
		}

		int pageStart = pageIndex * columns * rows;
		int item = pageStart;

		for (int i = 0; i < rows; i++) {
			int dY = gridY + (i * (cellGap + cellSize));

			// This hit test is bounded by cellsPerPage only, which changePage caps at the levels
			// left.
			for (int j = 0; (j < columns) && (item < pageStart + cellsPerPage); item++, j++) {
				int dX = gridX + (j * (cellGap + cellSize));

				if (isPressedIn(dX, dY, cellSize, cellSize)) {
					selectedIndex = item - pageStart;
				} else if (isReleasedIn(dX, dY, cellSize,
						cellSize)) {
					selectItem();
				}
			}
		}

		// Left past the first cell goes to the previous page, or from page 0 to the main menu;
		// right past the last cell goes to the next page.
		if (isLeftPressed()) {
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				prevPage();
			}
		} else if (isRightPressed()) {
			if (selectedIndex + 1 < cellsPerPage) {
				selectedIndex++;
			} else {
				nextPage();
			}
		} else if (isUpPressed()) {
			// Up clamps at cell 0; down moves only when the target cell is still on this page.
			selectedIndex -= columns;

			if (selectedIndex < 0) {
				selectedIndex = 0;
			}
		} else if (isDownPressed()) {
			if (selectedIndex + columns < cellsPerPage) {
				selectedIndex += columns;
			}
		} else if (isSelectPressed()) {
			selectItem();
		}

		// Soft buttons are handled after the grid input, so they can change page on the same
		// frame.
		handleButtons();
	}

	private static void selectItem() {
		int level = 0;

		// Both branches give pageIndex * columns * rows + selectedIndex; locked levels are
		// ignored.
		if (pageIndex == 0) {
			level = selectedIndex;
		} else {
			level = selectedIndex + (pageIndex * columns * rows);
		}

		if (!isItemLocked(level)) {
			Game.reset();
			Game.setLevel(level);

			setScreen(15);
			selectedIndex = 0;
		}
	}

	private static void changePage(int direction) {
		int remaining = 0;

		if (direction > 0) {
			// Forward moves only when levels remain after the next page's start; otherwise the
			// page stays.
			remaining = Game.levelCount
					- ((pageIndex + 1) * columns * rows);

			remaining = Math.min(columns * rows, remaining);

			if (remaining > 0) {
				pageIndex++;
				selectedIndex = 0;
			}
		} else {
			if (pageIndex > 0) {
				pageIndex--;
				selectedIndex = 0;
			} else {
				// Going back from page 0 leaves the grid for the main menu.
				setScreen(4);
			}
		}

		// Caps cellsPerPage at the levels left: 20 levels at 16 per page give 4 on page 1.
		remaining = Game.levelCount - pageIndex * columns
				* rows;

		cellsPerPage = Math.min(columns * rows, remaining);
	}

	private static void nextPage() {
		changePage(1);
		showPageButtons();
	}

	private static void prevPage() {
		changePage(-1);
		showPageButtons();
	}

	/**
	 * loadBanners, unloadBanners and bannerSheet must map language alike: 0 to sheet 5, 1 to 7,
	 * 2 to 6, anything else to 5.
	 */
	private static void loadBanners() {
		switch (language) {
		case 0: {
			Game.loadSheet(5);
			break;
		}

		case 1: {
			Game.loadSheet(7);
			break;
		}

		case 2: {
			Game.loadSheet(6);
			break;
		}

		default: {
			Game.loadSheet(5);
			break;
		}
		}
	}

	private static void unloadBanners() {
		switch (language) {
		case 0: {
			Game.unloadSheet(5);
			break;
		}

		case 1: {
			Game.unloadSheet(7);
			break;
		}

		case 2: {
			Game.unloadSheet(6);
			break;
		}

		default: {
			Game.unloadSheet(5);
			break;
		}
		}

	}

	private static SpriteSheet bannerSheet() {
		switch (language) {
		case 0: {
			return Game.sheets[5];
		}

		case 1: {
			return Game.sheets[7];
		}

		case 2: {
			return Game.sheets[6];
		}

		default: {
			return Game.sheets[5];
		}
		}
	}

	private static void startResults() {
		// The results screen reuses gridFlag. Screens 12 and 14 each clear it when left.
		stateFlags |= gridFlag;

		showButtons(5, 4);

		Resources.loadFont(0);
		Element.backgroundImage = Resources.loadImage("/3", 2);

		Game.loadSheet(4);

		// Both the panel sheet and the banner sheet must be loaded before layoutResults reads
		// their frame sizes.
		loadBanners();

		// Focus starts on the retry button.
		focusIndex = 0;

		SpriteSheet panelSheet = Game.sheets[4];

		hasExtra = false;
		showThird = true;

		layoutResults();
	}

	private static void stopResults() {
		stateFlags &= ~gridFlag;
		Element.backgroundImage = null;

		Game.unloadSheet(4);

		unloadBanners();
	}

	private static void drawResults(Graphics g) {
		if ((stateFlags & gridFlag) == 0) {
			return;
		}

		g.drawImage(Element.backgroundImage, 0, 0, 0);

		SpriteSheet panelSheet = Game.sheets[4];

		Actor.drawPanel(g, panelSheet, 1, offsetY,
				206, bottomY, 8,
				0, 1, 2, 3, 4, 6, 5, 7);

		SpriteSheet banners = bannerSheet();

		// Frame 2 is the banner for a cleared level (Game status 2) and frame 1 is the banner
		// otherwise.
		int bannerFrame = 1;
		boolean levelCleared = Game.getStatus() == 2;

		if (levelCleared) {
			bannerFrame = 2;
		}

		banners.drawFrame(g, bannerFrame,
				(208 - banners.frameWidth(bannerFrame)) / 2,
				titleY, 0);

		int starsHeight = panelSheet.frameHeight(12);
		int starsWidth = panelSheet.frameWidth(12);
		int starsX = (208 - starsWidth) / 2;

		int starsFrame = 9;
		// Stars count only when the level was cleared; otherwise frame 9 is drawn.
		int stars = 0;

		if (levelCleared) {
			stars = Game.getStars();
		}

		// starsFrame ends as 9 to 12 for a rating of 0 to 3 or more.
		if (stars > 2) {
			starsFrame = 12;
		} else if (stars > 1) {
			starsFrame = 11;
		} else if (stars > 0) {
			starsFrame = 10;
		}

		if (starsFrame >= 0) {
			panelSheet.drawFrame(g, starsFrame, starsX, starsY,
					0);
		}

		// The score line appears only for a positive score.
		if (Game.getScore() > 0) {
			Resources.drawText(
					" " + Resources.getText(37) + ": "
							+ Game.getScoreText(), g,
					208, 208 / 2,
					scoreY,
					Graphics.HCENTER);
		}

		// Each button has a frame pair, 13/14, 15/16 and 17/18, and the second frame of a pair
		// marks focus.
		panelSheet.drawFrame(g, !(focusIndex == 0) ? 13 : 14, leftX, rowY, 0);

		panelSheet.drawFrame(g, !(focusIndex == 1) ? 15 : 16, middleX, rowY, 0);

		if (showThird) {
			panelSheet.drawFrame(g, (focusIndex != 2) ? 17 : 18, rightX, rowY, 0);
		}
	}

	private static void updateResults() {
		if ((stateFlags & gridFlag) == 0) {
			return;
		}

		// A press on a button focuses it and a release on it activates whatever is focused.
		if (isPressedIn(leftX, rowY, itemSize, itemSize)) {
			focusIndex = 0;
		} else if (isReleasedIn(leftX, rowY, itemSize,
				itemSize)) {
			activateResult();
		}

		if (isPressedIn(middleX, rowY, itemSize, itemSize)) {
			focusIndex = 1;
		} else if (isReleasedIn(middleX, rowY, itemSize,
				itemSize)
				|| isSelectPressed()) {
			activateResult();
		}

		if (showThird) {
			if (isPressedIn(rightX, rowY, itemSize, itemSize)) {
				focusIndex = 2;
			} else if (isReleasedIn(rightX, rowY, itemSize,
					itemSize)) {
				activateResult();
			}
		}

		// Left and right move focus between 0 and the last visible button, with no wrap.
		if (isLeftPressed()) {
			if (focusIndex > 0) {
				focusIndex--;
			}
		} else if (isRightPressed()) {
			int buttonCount = 3;

			if (!showThird) {
				buttonCount = 2;
			}

			if (focusIndex + 1 < buttonCount) {
				focusIndex++;
			}
		} else if (isSelectPressed()) {
			activateResult();
		}
	}

	private static void activateResult() {
		if (focusIndex == 0) {
			// Retry and next go through loading and the help panel; the middle button returns to
			// the grid.
			startStage(Game.getLevel());
		} else if (focusIndex == 1) {
			setScreen(12);
		} else if (focusIndex == 2) {
			int next = Game.getLevel() + 1;

			// On the last level the third button returns to the grid.
			if (next < Game.levelCount) {
				startStage(next);
			} else {
				setScreen(12);
			}
		}
	}

	/**
	 * Stacks the title, score, stars and padding from the top, then centres the stack above
	 * the button row. Three buttons with half-size gaps span 4 * itemSize. For an itemSize of 40:
	 * leftX 24, middleX 84, rightX 144, rowY 280.
	 */
	private static void layoutResults() {
		SpriteSheet panelSheet = Game.sheets[4];
		SpriteSheet banners = bannerSheet();
		// With a 10 px top frame, a 30 px banner, a 14 px font and 20 px stars, titleY is 22,
		// scoreY 58, starsY 78, and contentBottom 116.
		topY = panelSheet.frameHeight(4);
		padding = 6;

		titleY = topY + padding * 2;

		boolean levelCleared = Game.getStatus() == 2;

		scoreY = titleY
				+ (banners.frameHeight(levelCleared ? 2
						: 1) + padding);

		starsY = scoreY + (Resources.getFontHeight() + padding);
		starsBottom = starsY
				+ (panelSheet.frameHeight(12) + padding * 2);
		contentBottom = starsBottom + padding;
		bottomY = contentBottom;

		/* Single button size */
		itemSize = panelSheet.frameWidth(17);

		/* Buttons sit at the bottom of the screen */
		rowY = 320 - itemSize;

		/* Gap between buttons */
		int gap = itemSize / 2;

		leftX = (208 - ((itemSize * 2) + (gap * 2) + itemSize)) / 2;
		middleX = leftX + itemSize + gap;
		rightX = middleX + itemSize + gap;

		/* Center the content vertically above the buttons */
		offsetY = (320 - itemSize - bottomY) / 2;

		if (offsetY > 0) {
			bottomY += offsetY;
			titleY += offsetY;
			scoreY += offsetY;
			listOffsetY += offsetY;
			starsY += offsetY;
			starsBottom += offsetY;
			contentBottom += offsetY;
		} else {
			offsetY = 0;
		}

		bottomY -= padding;

		// The third button shows after a clear, or when the next level is already unlocked; past
		// the last level isItemLocked gives false, so it shows there too.
		showThird = levelCleared || !isItemLocked(Game.getLevel() + 1);
	}

	private static int helpTextId() {
		int textId = 30;

		// Text 54 is used only on the first level on devices without pointer events; every other
		// case uses text 30.
		if (!sHasPointerEvents && Game.getLevel() == 0) {
			textId = 54;
		}

		return textId;
	}

	/**
	 * The panel ends at y 256 and starts 128 above that, pushed down to the sprite bottom bounds[3]
	 * when that is lower. Otherwise the sprite moves by panelY - bounds[3] so its bottom meets the
	 * panel top. Side margins mirror bounds[0]: with bounds[0] = 20 the panel is 168 wide with a
	 * 5 px inner margin.
	 */
	public static void startPanel() {
		stateFlags |= panelFlag;

		Game.loadSheet(9);
		Game.loadSheet(4);

		// The intro actor's first frame bounds at (20, 10) decide the panel's position.
		introActor = new Actor();
		introActor.setSheet(Game.sheets[9]);

		introActor.setAnimation(0);

		Resources.loadFont(0);
		introActor.setPosition(20, 10);

		if (Element.backgroundImage == null) {
			Element.backgroundImage = Resources.loadImage("/3", 2);
		}

		int bounds[] = new int[4];
		introActor.getSheet().getFrameBounds(bounds, introActor.getFrame(), 0,
				introActor.posX, introActor.posY, 0);

		panelX = bounds[0];
		panelRight = 208 - bounds[0];
		panelBottom = 256;
		panelY = panelBottom - 128;

		if (panelY < bounds[3]) {
			panelY = bounds[3];
		} else {
			introActor.posY = (panelY - bounds[3]) + bounds[1];
		}

		panelWidth = 208 - bounds[0] * 2;
		panelMargin = panelWidth / 30;

		// Right button style 5 starts play; the left button is disabled.
		showButtons(5, 0);

		int textX = panelX + panelMargin;
		int textY = panelY + panelMargin;

		// The text box sits inside the panel with panelMargin on every side and ends panelMargin
		// above panelBottom.
		Resources.setTextBox(Resources.getText(helpTextId()),
				panelWidth - panelMargin * 2,
				panelBottom - textY - panelMargin, textX, textY);
	}

	public static void drawPanel(Graphics g) {
		if ((stateFlags & panelFlag) == 0) {
			return;
		}

		g.drawImage(Element.backgroundImage, 0, 0, 0);
		Actor
				.drawPanel(g,
						Game.sheets[4],
						panelX, panelY, panelRight,
						panelBottom, 8, 0, 1, 2, 3, 4,
						6, 5, 7);

		// The actor is painted over the panel, before the text.
		introActor.paint(g);

		if (Resources.isTextReady()) {
			Resources.drawScrollText(Resources.getText(helpTextId()),
					g, null, null);
		}

		resetButtonSprites();

		drawButtons(g);
	}

	public static void updatePanel() {
		// The animation advances every frame, and the right soft key plays the stage through
		// handleButtons.
		introActor.animate();
		handleButtons();

		// Fire plays the stage, as the right soft key does through handleButtons.
		if (isSelectPressed()) {
			playStage(Game.getLevel());
		}
	}

	public static void stopPanel() {
		// The shared background is dropped here, and a screen that needs it loads it again on
		// entry.
		Element.backgroundImage = null;
		Game.unloadSheet(9);
		Game.unloadSheet(4);
		introActor = null;

		stateFlags &= ~panelFlag;
	}
}
