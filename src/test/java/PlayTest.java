/*
 * Drives the real game MIDlet in MicroEmulator through its menus, the level library and whole
 * levels, by keys and by pointer. All tests share one running game and run in name order, each
 * starting in the state the one before left, so the letter prefixes set the sequence: open level
 * 0, join pairs, cut a path, win, go to level 1, pause, restart, quit, lose a timed level, then
 * check text drawing. Routes come from the level's own file: dots() reads the dots, solve()
 * searches a route per pair, and drag() or the arrow keys play them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level library and the levels, played by pointer and by keys through GameCanvas's states.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestBase
{
	/**
	 * Key codes handed to keyPressed for the arrows, select and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start()
	{
		// Three SELECTs step from state 1 to state 4, where a_ begins.
		startGame("360", "640");
		waitState(1);
		key(SELECT);
		waitState(2);
		key(SELECT);
		waitState(3);
		key(SELECT);
		waitState(4);
	}

	static TileMap board()
	{
		return GameScene.board;
	}

	static TileState path(int tile) throws Exception
	{
		// The renderer field is private; its SpriteLayer holds one TileState per tile value.
		java.lang.reflect.Field f = TileMap.class.getDeclaredField("renderer");
		f.setAccessible(true);
		return ((SpriteLayer) f.get(board())).findByTile(tile);
	}

	/** The dots of the current level's file: {tile, col, row} each. */
	static int[][] dots() throws Exception
	{
		// Skips what comes before the dots: six ints, a counted list of blocks each holding a
		// length int and that many bytes plus four, then four more ints.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(BaseCanvas.readEntry("/7", Game.getLevel())));
		for (int i = 0; i < 6; i++)
		{
			in.readInt();
		}
		for (int p = in.readInt(); p > 0; p--)
		{
			in.skipBytes(in.readInt() + 4);
		}
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		int[][] dots = new int[in.readInt()][];
		for (int i = 0; i < dots.length; i++)
		{
			int tile = in.readInt();
			in.readInt();
			// Each dot gives its tile, a skipped int, then x and y; x 48 and y 48 give column 3
			// and row 2.
			dots[i] = new int[] { tile, in.readInt() / 16, in.readInt() / 16 - 1 };
			in.skipBytes(12);
		}
		return dots;
	}

	/** A route for every pair, found by search over the board's free cells. */
	static int[][][] solve() throws Exception
	{
		int[][] d = dots();
		int n = board().getColumns();
		// The board is taken as square, n cells a side.
		int[][] used = new int[n][n];
		for (int i = 0; i < d.length; i++)
		{
			// Every dot blocks routes; a route's own end dot is matched in route() before the
			// blocked test.
			used[d[i][1]][d[i][2]] = 1;
		}
		// Dots pair up in file order: entries 0 and 1 form pair 0, entries 2 and 3 pair 1, and so
		// on.
		int[][][] routes = new int[d.length / 2][][];
		assertTrue(route(d, 0, used, routes, new int[n * n][], 0));
		return routes;
	}

	/**
	 * Depth-first search with backtracking: the current pair's run grows one cell at a time from
	 * dot a; on reaching dot b the run is saved and the next pair is routed while this run's cells
	 * stay marked, so routes never share a cell, and a dead end unmarks its cell and tries the
	 * next direction.
	 */
	private static boolean route(int[][] d, int pair, int[][] used, int[][][] routes, int[][] cells, int len)
	{
		if (pair * 2 == d.length)
		{
			return true;
		}
		int[] a = d[pair * 2], b = d[pair * 2 + 1];
		// At len 0 a new pair starts from its first dot; otherwise the search goes on from the
		// run's last cell.
		int[] at = len == 0 ? new int[] { a[1], a[2] } : cells[len - 1];
		if (len == 0)
		{
			cells[len++] = at;
		}
		int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (int s = 0; s < 4; s++)
		{
			int c = at[0] + steps[s][0], r = at[1] + steps[s][1];
			if (c < 0 || r < 0 || c >= used.length || r >= used.length)
			{
				continue;
			}
			if (c == b[1] && r == b[2])
			{
				cells[len] = new int[] { c, r };
				routes[pair] = new int[len + 1][];
				System.arraycopy(cells, 0, routes[pair], 0, len + 1);
				// A fresh buffer keeps this pair's run intact in cells for when the search comes
				// back into it.
				if (route(d, pair + 1, used, routes, new int[cells.length][], 0))
				{
					return true;
				}
			}
			else if (used[c][r] == 0)
			{
				used[c][r] = 1;
				cells[len] = new int[] { c, r };
				boolean done = route(d, pair, used, routes, cells, len + 1);
				// Unmarking on the way back frees the cell whether this branch or a later pair
				// failed.
				used[c][r] = 0;
				if (done)
				{
					return true;
				}
			}
		}
		return false;
	}

	static int x(int col)
	{
		// Three pixels in from the cell's top-left corner, so the pointer falls inside that cell.
		return board().columnX(col) + 3;
	}

	static int y(int row)
	{
		return board().rowY(row) + 3;
	}

	/**
	 * Frames after each step let the game see every cell of the run in order before the release.
	 */
	static void drag(int[][] cells)
	{
		canvas.pointerPressed(x(cells[0][0]), y(cells[0][1]));
		frames(2);
		for (int i = 1; i < cells.length; i++)
		{
			canvas.pointerDragged(x(cells[i][0]), y(cells[i][1]));
			frames(2);
		}
		canvas.pointerReleased(x(cells[cells.length - 1][0]), y(cells[cells.length - 1][1]));
		frames(3);
	}

	static void playFromIntro()
	{
		// From the intro (state 15) SELECT leads to state 9; once status turns 1, another SELECT
		// reaches play in state 10.
		waitState(15);
		key(SELECT);
		waitState(9);
		waitFor(() -> Game.getStatus() == 1);
		frames(5);
		key(SELECT);
		waitState(10);
	}

	@Test
	public void a_libraryPagesRefusesLockedAndOpensIntro() throws Exception
	{
		key(SELECT);
		waitState(12);
		// The soft keys page the library: right to page 1, left back to page 0.
		key(RIGHT_SOFT);
		assertEquals(1, field(GameCanvas.class, "page", null));
		key(LEFT_SOFT);
		assertEquals(0, field(GameCanvas.class, "page", null));
		key(RIGHT);
		// One step right selects a level that SELECT does not open, so the library stays in state
		// 12.
		key(SELECT);
		assertEquals(12, BaseCanvas.state);
		key(LEFT);
		key(SELECT);
		waitState(15);
		assertEquals(0, Game.getLevel());
		assertTrue(Resources.isTextReady());
	}

	@Test
	public void b_levelLoadsWithTheFilesDots() throws Exception
	{
		playFromIntro();
		int[][] d = dots();
		// At least four pairs, so later tests can use pairs 0 to 2 and dot 4.
		assertTrue(d.length >= 8);
		for (int i = 0; i < d.length; i++)
		{
			assertTrue(board().isTileAt(d[i][0], d[i][1], d[i][2]));
		}
	}

	@Test
	public void c_pathByPointerJoinsAPair() throws Exception
	{
		int[][][] routes = solve();
		int tile = dots()[0][0];
		drag(routes[0]);
		assertTrue(path(tile).isJoined());
		// One joined pair does not end the level; status stays 1.
		assertEquals(1, Game.getStatus());
	}

	@Test
	public void d_pathByKeys() throws Exception
	{
		int[][][] routes = solve();
		// Route 1 joins dots 2 and 3, so the tile comes from dot 2.
		int[][] cells = routes[1];
		int tile = dots()[2][0];
		while (GameScene.getCursorCol() != cells[0][0])
		{
			key(GameScene.getCursorCol() < cells[0][0] ? RIGHT : LEFT);
		}
		while (GameScene.getCursorRow() != cells[0][1])
		{
			key(GameScene.getCursorRow() < cells[0][1] ? DOWN : UP);
		}
		// SELECT starts a path at the cursor, each arrow adds one cell, and the last SELECT ends
		// it.
		key(SELECT);
		for (int i = 1; i < cells.length; i++)
		{
			int dc = cells[i][0] - cells[i - 1][0], dr = cells[i][1] - cells[i - 1][1];
			key(dc > 0 ? RIGHT : dc < 0 ? LEFT : dr > 0 ? DOWN : UP);
		}
		key(SELECT);
		assertTrue(path(tile).isJoined());
	}

	@Test
	public void e_crossingPathCutsTheOther() throws Exception
	{
		int[][][] routes = solve();
		int[][] d = dots();
		TileState first = path(d[0][0]);
		assertTrue(first.isJoined());
		// The middle cell of the first pair's route, which c_ filled.
		int[] mid = routes[0][routes[0].length / 2];
		// from the third pair's dot, through the middle of the first path
		int[] from = routes[2][0];
		// bfs only avoids dots, so this run passes through the first path.
		int[][] cross = bfs(from, mid);
		drag(cross);
		// The new path takes one of the first path's cells, so the first path is cut back to the
		// cells before it and stops counting as joined.
		assertFalse(first.isJoined());
		assertTrue(first.getLength() < routes[0].length);
		assertTrue(path(d[4][0]).contains(mid[0], mid[1]));
	}

	/** Shortest run of cells from a to b over cells that hold no dot but a's. */
	static int[][] bfs(int[] a, int[] b) throws Exception
	{
		// prev maps cell c * n + r to the cell it was reached from; the start maps to itself,
		// which also marks it seen.
		int n = board().getColumns();
		int[][] prev = new int[n * n][];
		java.util.Vector queue = new java.util.Vector();
		queue.addElement(a);
		prev[a[0] * n + a[1]] = a;
		while (!queue.isEmpty())
		{
			int[] at = (int[]) queue.remove(0);
			int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
			for (int s = 0; s < 4; s++)
			{
				int c = at[0] + steps[s][0], r = at[1] + steps[s][1];
				if (c >= 0 && r >= 0 && c < n && r < n && prev[c * n + r] == null && !hasDot(c, r))
				{
					prev[c * n + r] = at;
					queue.addElement(new int[] { c, r });
				}
			}
		}
		java.util.Vector cells = new java.util.Vector();
		// Cells next to a were reached from the array a itself, so the identity test stops the
		// walk back there.
		for (int[] at = b; at != a; at = prev[at[0] * n + at[1]])
		{
			cells.insertElementAt(at, 0);
		}
		cells.insertElementAt(a, 0);
		int[][] out = new int[cells.size()][];
		cells.copyInto(out);
		return out;
	}

	static boolean hasDot(int c, int r)
	{
		// Ten tile values, as many as SpriteLayer holds paths for.
		for (int t = 0; t < 10; t++)
		{
			if (board().isTileAt(t, c, r))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void f_joiningEveryPairWinsAndSaves() throws Exception
	{
		// solve() gives the same routes again, so drawing them all joins the first pair again and
		// redraws the crossing pair.
		int[][][] routes = solve();
		for (int i = 0; i < routes.length; i++)
		{
			drag(routes[i]);
		}
		waitFor(() -> Game.getStatus() == 2);
		assertEquals(3, Game.getStars());
		// Byte 12 of the save data holds 3, like the stars, and byte 19 holds 1; the saved
		// record's int at offset 12 has that 3 in its top byte, as ints are stored most
		// significant byte first.
		assertEquals(3, BaseCanvas.readByte(GameCanvas.saveData, 12));
		assertEquals(1, BaseCanvas.readByte(GameCanvas.saveData, 12 + 6 + 1));
		assertEquals(3, savedInt(12) >> 24);
		// A tap on the finished level leads to state 14.
		tap(100, 100);
		waitState(14);
	}

	@Test
	public void g_nextFromTheLevelScreen()
	{
		// From state 14, two steps right and SELECT open level 1's intro.
		key(RIGHT);
		key(RIGHT);
		key(SELECT);
		waitState(15);
		assertEquals(1, Game.getLevel());
	}

	@Test
	public void h_pauseResumeKeepsPaths() throws Exception
	{
		playFromIntro();
		int[][][] routes = solve();
		drag(routes[0]);
		// The left soft key pauses in state 8; SELECT resumes play in state 10.
		key(LEFT_SOFT);
		waitState(8);
		key(SELECT);
		waitState(10);
		assertTrue(path(dots()[0][0]).isJoined());
	}

	@Test
	public void i_pauseRestartReloads() throws Exception
	{
		int[] b = GameScene.getPauseButtonBounds();
		// Two pixels in from the pause button's top-left corner.
		tap(b[0] + 2, b[1] + 2);
		waitState(8);
		// DOWN then SELECT restarts the same level from its intro.
		key(DOWN);
		key(SELECT);
		waitState(15);
		assertEquals(1, Game.getLevel());
		playFromIntro();
		assertFalse(path(dots()[0][0]).isJoined());
	}

	@Test
	public void j_pauseQuitReachesMainMenu()
	{
		key(LEFT_SOFT);
		waitState(8);
		// UP then SELECT in the pause menu leads to the main menu, state 4.
		key(UP);
		key(SELECT);
		waitState(4);
	}

	@Test
	public void k_timedLevelLostWhenTimeRunsOutThenRetry()
	{
		GameCanvas.unlockLevel(2);
		key(SELECT);
		waitState(12);
		for (int i = 0; i < 3; i++)
		{
			key(RIGHT);
		}
		key(SELECT);
		playFromIntro();
		assertEquals(3, Game.getLevel());
		assertTrue(Game.isProgressMode());
		assertEquals(3, Game.getStars());
		// Elapsed time at the limit, in ms, ends the level as lost, status 3.
		Game.elapsed = Game.getProgressMax() * 1000L;
		waitFor(() -> Game.getStatus() == 3);
		// SELECT goes to state 14, and SELECT there retries the same level.
		key(SELECT);
		waitState(14);
		key(SELECT);
		waitState(15);
		assertEquals(3, Game.getLevel());
	}

	@Test
	public void l_textSceneDrawsDigitsAndColon() throws Exception
	{
		GameScene text = new GameScene(2);
		text.setSheet(new SpriteSheet(10));
		java.lang.reflect.Field f = GameScene.class.getDeclaredField("text");
		f.setAccessible(true);
		((StringBuffer) f.get(text)).append("1:");
		Image shown = Image.createImage(40, 20);
		text.paint(shown.getGraphics());
		// the digit one's frame, then the colon's a pixel after it
		SpriteSheet s = text.getSheet();
		Image expected = Image.createImage(40, 20);
		// Frame 17 goes at x 0, then frame 26 one pixel past its width: a width of 8 puts frame 26
		// at x 9.
		s.drawFrame(expected.getGraphics(), 17, 0, 0, 0);
		s.drawFrame(expected.getGraphics(), 26, s.frameWidth(17) + 1, 0, 0);
		for (int x = 0; x < 40; x++)
		{
			// Row 5 across the whole image is compared pixel by pixel.
			assertEquals(pixel(expected, x, 5), pixel(shown, x, 5));
		}
	}

	static int pixel(Image img, int x, int y)
	{
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
