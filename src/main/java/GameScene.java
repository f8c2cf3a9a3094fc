/*
 * Implements one Actor subclass whose behaviour is chosen by its kind id: randomly timed animated
 * cells, digit text drawn from image frames, a pause button, the puzzle board, a selection cursor
 * and a results panel with stars. Static open methods build a scene of one kind, load its data and
 * hand it to a SceneHost layer. After that, update and paint dispatch on kind every frame. TileMap,
 * cursor, score, cells and the pause button are static and shared by all scenes, so openBoard must
 * run before selection or board queries, and releaseStatics drops them all.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene extends Actor {

  final static int FONT_SINGLE_SPACE = 1;
  /**
   * Screen rectangle as x, y, width, height; initCells divides width and height by the cell
   * template size, and initPauseButton anchors the button to the bottom edge.
   */
  static final int[] BOUNDS = {
    0, 0, 176, 205
  };

  static TileMap board;
  private static int score = 0;
  private static int cursorCol = 0;
  private static int cursorRow = 0;
  static Actor[] cells;
  /**
   * Per-cell countdown in milliseconds: a positive value means the cell is waiting, zero or less
   * means its animation is running.
   */
  static long[] cellTimers;
  private static long lastUpdateTime;

  /**
   * Set by initPauseButton so getPauseButtonBounds can report the button's bounds; null until a
   * pause button is built and after releaseStatics.
   */
  private static GameScene pauseButton = null;

  private int anchor;
  private StringBuffer text = new StringBuffer();

  final int rowHeight = 48;

  public static void resetTimer() {
      lastUpdateTime = 0;
  }
  
  public static void releaseStatics() {
    board = null;
    cells = null;
    cellTimers = null;
    pauseButton = null;
  }

  /**
   * setKind must run before the switch, which reads kind; kinds 4, 6 and 7 get their data
   * afterwards from the static open methods.
   */
  public GameScene(int id) {
    setKind(id);

    switch (kind) {
      // cells  
      case (1):
        initCells();
        break;

      // text
      case (2):
        setSheet(Game.sheets[10]);
        break;

      // pause button 
      case (3):
        initPauseButton();
        break;
    }
  }

  public void onEnter() {
    super.onEnter();
  }

  public void update(long elapsedTime) {
    super.update(elapsedTime);
    lastUpdateTime = System.currentTimeMillis();
    switch (kind) {
      case (1):
        updateCells(elapsedTime);
        break;
      case (3):
        updatePauseButton(elapsedTime);
        break;

        // board 
      case (4):
        tickBoard();
        break;

        // selection 
      case (6):
        updateSelection();
        break;
    }
  }

  public void paint(Graphics g) {
    switch (kind) {
      case (1):
        paintCells(g);
        break;

      case (2):
        paintText(g);
        break;

        // board 
      case (4):
        paintBoard(g);
        break;

      // results 
      case (7):
        paintResultScreen(g, this);
        break;

      // Kinds 3 and 6 have no custom painting and use the plain sprite drawing.
      default:
        super.paint(g);
    }
  }

  // results 
  public static int getScore() {
    return score;
  }

  public static void openResults(SceneHost host) {
    GameScene scene = new GameScene(7);
    loadScore(scene);
    host.setLayer(1, scene);
  }

  private static void loadScore(GameScene scene) {
    scene.setSheet(Game.sheets[10]);
    // The score becomes the height of frame 0 of the loaded image set, replacing any earlier
    // value.
    score = scene.getSheet().frameHeight(0);
  }

  private static void paintResultScreen(Graphics g, GameScene result) {
    paintStars(g, result);
  }

  private static void paintStars(Graphics g, GameScene scene) {
    SpriteSheet img = scene.getSheet();
    int panelFrame = 0;
    Actor.drawPanel(g,
            img,
            0, 0, BOUNDS[2],
            panelFrame,
            panelFrame,
            panelFrame,
            true);
    
      int panelHeight = img.frameHeight(panelFrame);
      // frame 2 centred in the panel
      final int clearedFrame = 2;
      final int barFrame = 1;
      int clearedW = img.frameWidth(clearedFrame);
      int clearedH = img.frameHeight(clearedFrame);
      int clearedX = (BOUNDS[2] - clearedW) / 2 ;
      int clearedY = (panelHeight - clearedH) / 2 ;
      img.drawFrame(g, clearedFrame, clearedX, clearedY, 0);
      int labelX = clearedX;
      int labelY = clearedY;

      // frame 1, clipped to the current star scale
      int barW = img.frameWidth(barFrame);
      int barH = img.frameHeight(barFrame);
      labelX += barW;
      labelY += barH;
      int barOffsetX = img.getOffsetX(barFrame, 0);
      int barOffsetY = img.getOffsetY(barFrame, 0);
      // The clip starts barW * scale / 100 pixels left of labelX, so only the right part of
      // frame 1 shows; with barW 100 and scale 55 the left edge is clearedX + 45 plus the frame
      // offset, leaving 55 pixels visible.
      g.setClip(labelX - ( barW * getStarScale() / 100) + barOffsetX, clearedY + barOffsetY, BOUNDS[2], BOUNDS[3]);
      img.drawFrame(g, barFrame, clearedX, clearedY, 0);
      // Restores the full-screen clip so later drawing is not cut off.
      g.setClip(0, 0, BOUNDS[2], BOUNDS[3]);

      // draw stars 
      int starID = 4;
      int starH = img.frameHeight(starID);
      int starY = (panelHeight - starH) / 2;
        if (Game.isProgressMode()) {
          int starX = labelX - (barW * getStarScale() / 100);
          img.drawFrame(g, starID, starX, starY, 0);
        } else {
          // Stars go from third to first, each at labelX minus its getStarPercent share of frame
          // 1's width: 75, 55 and 30 percent.
          for (int i = 3; i > 0; i--) {
            int starX = labelX - (barW * getStarPercent(i, true) / 100);
            img.drawFrame(g, getStarFrame(i), starX, labelY, 0);
          }

        }
  }

  /**
   * Star 1, 2 or 3 gets frame 4, 5 or 6 when its index is not above Game.getStars(), else frame 3;
   * any other index also gets 3.
   */
  private static int getStarFrame(int starIDx) {
    int achievedStars = Game.getStars();
    int id = 3;
    switch (starIDx) {
      case (1):
        id = (starIDx <= achievedStars) ? 4 : 3;
        break;
      case (2):
        id = (starIDx <= achievedStars) ? 5 : 3;
        break;
      case (3):
        id = (starIDx <= achievedStars) ? 6 : 3;
        break;
    }
    return id;
  }

  /**
   * In progress mode this is progress as an integer percentage of the maximum, e.g. 30 of 40 gives
   * 75; otherwise the star count goes through getStarPercent.
   */
  private static int getStarScale() {
    if (Game.isProgressMode()) {
      return (100 * Game.getProgress() / Game.getProgressMax());
    }

    return getStarPercent(Game.getStars(), false);
  }

  /**
   * Maps 3, 2 and 1 stars to 100 (75 when visible is true), 55 and 30; any other count, zero or
   * negative included, gives 0.
   */
  private static int getStarPercent(int numOfStars, boolean visible) {
    if (numOfStars == 3) {
      return (visible ? 75 : 100);
    } else if (numOfStars == 2) {
      return 55;
    } else if (numOfStars == 1) {
      return 30;
    } else {
      return 0;
    }

  }

  // board 
  public static void openBoard(SceneHost host) {
    GameScene scene = new GameScene(4);
    loadBoard(scene);
    host.setLayer(1, scene);
  }

  private static void loadBoard(GameScene scene) {
    // Replaces the shared static board, which every board, selection and query method then reads.
    board = TileMap.loadLevel();
  }

  private void paintBoard(Graphics g) {
    board.drawGrid(g);
    board.drawTiles(g);
    board.drawOverlay(g);
  }

  private void tickBoard() {
    // The board advances only while the game runs: pointer input first, then the keys.
    if (Game.isRunning()) {
      board.update();
      board.updateKeys();
    }
  }

  // board count 
  public static int getBoardCount() {
    if (board != null) {
      return board.getColumns();
    } else {
      // -1 means no board has been created or it was released.
      return -1;
    }
  }

  // selection 
  public static void openSelection(SceneHost host) {
    GameScene scene = new GameScene(6);
    initSelection(scene);
    host.setLayer(1, scene);
  }

  /**
   * Needs a board from openBoard, since the cursor image and cell positions come from it; the
   * cursor restarts at cell 0, 0.
   */
  private static void initSelection(GameScene scene) {
    cursorCol = 0;
    cursorRow = 0;
    scene.setSheet(board.getFrameSet());
    scene.setAnimation(0);
    scene.setPosition(board.columnX(cursorCol), board.rowY(cursorRow));
  }

  private void updateSelection() {
    if (!Game.isRunning()) {
      setAnimation(-1);
    } else {
      if (BaseCanvas.isLeftPressed()) {
        cursorCol--;
      } else if (BaseCanvas.isRightPressed()) {
        cursorCol++;
      } else if (BaseCanvas.isUpPressed()) {
        cursorRow--;
      } else if (BaseCanvas.isDownPressed()) {
        cursorRow++;
      }
      // Applied after the keys, so a pointer inside the board area overrides a key move in the
      // same frame.
      if (BaseCanvas.isPointerIn(board.originX, board.originY, board.width, board.height)) {
        cursorCol = board.columnAt(BaseCanvas.pointerX); 
        cursorRow = board.rowAt(BaseCanvas.pointerY);
      }

      // Both indices are clamped to 0..size-1, so pressing past an edge leaves the cursor on the
      // last valid cell.
      if (cursorRow < 0) {
        cursorRow = 0;
      } else if (cursorRow >= board.getColumns()) {
        cursorRow = board.getColumns() - 1;
      }

      if (cursorCol < 0) {
        cursorCol = 0;
      } else if (cursorCol >= board.getColumns()) {
        cursorCol = board.getColumns() - 1;
      }

      setPosition(board.columnX(cursorCol), board.rowY(cursorRow));
    }
  }

  public static int getCursorCol() {
    return cursorCol;
  }

  public static int getCursorRow() {
    return cursorRow;
  }

  // cells 
  private static void initCells() {
    SpriteSheet template = Game.sheets[3];
    int[] gridBounds = new int[4];
    template.getFrameBounds(gridBounds, 0, 0, 0, 0, 0);
    // Integer division: with a 40 by 50 template the 176 by 205 bounds give 4 columns and 4 rows,
    // 16 cells.
    int columns = (BOUNDS[2] / gridBounds[2]);
    int rows = BOUNDS[3] / gridBounds[3];
    int count = columns * rows;
    cells = new Actor[count];
    cellTimers = new long[count];
    // step through the 3x3 regions so that consecutive cells land in different ones
    int seed = count % 9;
    int step = 1;
    // For 16 cells seed is 7 and step stays 1; for 12 cells seed is 3, step 3, then 3 + 8 % 3 = 5.
    // A count divisible by 9 keeps step 1.
    if (seed != 0) {
      step = (9 / seed);
      if (9 % step != 1) {
        step += (8 % step);
      }
    }

    int region = BaseCanvas.random(0, 9);
    for (int i = 0; i < count; i++) {
      Actor obj = new Actor();
      obj.setSheet(template);
      // The region index 0..8 picks a 58 by 68 block in a 3 by 3 layout, then a random jitter is
      // added inside it.
      int x = (region % 3) * 58;
      int y = (region / 3) * 68;
      x += BaseCanvas.random(0, 29);
      y += BaseCanvas.random(0, 34);
      obj.setPosition(x, y);
      cells[i] = obj;
      // Random start delays keep cells from all beginning to animate at once.
      cellTimers[i] = BaseCanvas.random(0, 1000);
      region = (region + step) % 9;
    }
  }

  private void updateCells(long elapsedTime) {
    int len = cells.length;
    for (int i = 0; i < len; i++) {
      Actor entry = cells[i];
      // A cell alternates: when its countdown reaches zero it starts animation 0 with a random
      // loop count; when that ends it gets a new random delay and state -1.
      if (cellTimers[i] > 0) {
        cellTimers[i] -= elapsedTime;
        if (cellTimers[i] <= 0) {
          entry.startAnimation(0, 1);
          entry.setLoops(BaseCanvas.random(-1, 3));
        }
      } else {
        if (entry.isAnimationDone()) {
          cellTimers[i] = BaseCanvas.random(0, 1000);
          entry.setAnimation(-1); 
        } else {
          cells[i].animate();
        }
      }
    }
  }

  private void paintCells(Graphics g) {
    int len = cells.length;
    for (int i = 0; i < len; i++) {
      cells[i].paint(g);
    }
  }

  public static final void onCellTouched(Actor cell) {
  }

  public static boolean isBoardFinished() {
    return board.isComplete();
  }

  public static boolean isLocked() {
    return false;
  }

// pause button 
  public static void openPauseButton(SceneHost host) {
    host.setLayer(0, new GameScene(3));
  }

  private void initPauseButton() {
    setSheet(Game.sheets[10]);
    setFrame(18);
    int[] rect = getFrameRect();
    // The frame's bottom sits one pixel above the screen bottom, its left at one fifth of the
    // frame width.
    int y = BOUNDS[3] - rect[3] - 1;
    setPosition(rect[2] / 5, y);
    pauseButton = this;
  }

  private void updatePauseButton(long elapsedTime) {
    int[] rect = getFrameRect();
    // Frame 19 shows while key 18 is held or the frame area is touched, frame 18 otherwise.
    if (BaseCanvas.isKeyDown(18)
            || BaseCanvas.isPointerIn(posX, posY, rect[2], rect[3])) {
      setFrame(19);
    } else {
      setFrame(18);
    }
  }

  public static int[] getPauseButtonBounds() {
    if (pauseButton != null) {
      return pauseButton.getBounds();
    }
    return null;
  }

  public void paintText(Graphics g) {
      int x = 0;
      int y = 0;
      int w = 0;
      int h = 0;
      SpriteSheet ss = getSheet();
      // The first pass sums each frame width plus one spacing pixel and finds the tallest frame,
      // so the anchor can shift the start before the second pass draws.
      int len = text.length();
      for (int i = 0; i < len; i++) {
        char c = text.charAt(i);
        int frame=26; // colon frame, after the digits' 16 to 25
        if (c != ':') {
           // Digits use frame 16 plus their value, so '0' is 16 and '7' is 23.
           frame =16+ (c - '0');
           
        }

        w += ss.frameWidth(frame) + FONT_SINGLE_SPACE;
        int h2 = ss.frameHeight(frame);
        if (h2 > h) {
          h = h2;
        }
      }
      // BOTTOM shifts up by the full height and VCENTER by half; RIGHT and HCENTER do the same
      // with width, e.g. width 41 centred starts 20 pixels left.
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= h;
      } else if ((anchor & Graphics.VCENTER) != 0) {
        y -= (h >> 1);
      }
      if ((anchor & Graphics.RIGHT) != 0) {
        x -= w;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        x -= (w >> 1);
      }

      for (int i = 0; i < len; i++) {
        char c = text.charAt(i);
        int frame=26; // colon frame
        if (c != ':') {
           frame =16+ (c - '0');
        }

        ss.drawFrame(g, frame, posX + x, posY + y, 0);

        x += getSheet().frameWidth(frame) + FONT_SINGLE_SPACE;

      }
  }

  // game 
  public static boolean isFinished() {
    // In progress mode the game ends when progress reaches zero; otherwise when no stars remain.
    if (Game.isProgressMode()) {
      return (Game.getProgress() <= 0);
    }

    return (Game.getStars() <= 0);
  }

  static public void flushState() {
  }

  static public void clearState() {

  }
}
