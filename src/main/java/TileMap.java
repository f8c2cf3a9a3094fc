/*
 * Lays out a grid of square cells centred within 128 pixels and stores one tile value per cell,
 * with -1 for empty. It draws the grid, the tiles and an overlay from the SpriteLayer renderer.
 * Levels load through MapBinaryParser and LevelBuilder, which call setTile for each object. Input,
 * by pointer or by select key and cursor, runs a two-value state: 0 waits for a start cell, and 1
 * extends current, a TileState taken from the renderer, through touchTile. Ending input refreshes
 * the renderer and returns to 0.
 */
import javax.microedition.lcdui.Graphics;

public class TileMap
{
	private final int cols;
	private final int rows;
	private final int tileSize;
	private final int margin;
	private final int[][] tiles;
	private final int scale;
	public final int originX;
	public final int originY;
	public final int width;
	public final int height;
	public final int right;
	public final int bottom;
	private final SpriteLayer renderer;

	private final int[] cellWidths;
	private final int[] cellHeights;

	/**
	 * 0 while no TileState is being extended, 1 while current is; both input handlers reset it to
	 * 0 when input ends.
	 */
	private int state;
	private TileState current;
	private boolean active;

	private boolean pressed;

	TileMap(int cols, int rows, int scale)
	{
		this.cols = cols;
		this.rows = rows;
		this.scale = scale;

		// tileSize comes from the grid set, which is chosen by cols, so cols must be assigned
		// before this line.
		tileSize = getGridSet().frameWidth(0);
		margin = 1;

		// Centres horizontally: tileSize 20 and 5 columns give (128 - 1 - 105) / 2 = 11. There is
		// no clamp, so a grid wider than the area gets a negative origin.
		originX = (128 - margin - (tileSize + margin)
				* cols) / 2;
		int top = GameScene.BOUNDS[1] - 1;
		// Height left after the top offset, the pause button (element 3 minus element 1 of its
		// bounds) and the grid itself.
		int space = 128 - top - (GameScene.getPauseButtonBounds()[3] -
				GameScene.getPauseButtonBounds()[1]) - margin - (tileSize + margin)
				* rows;
		// Half the spare height centres the grid vertically. A negative spare is clamped to 0 so
		// the grid starts at top, not above it.
		int off = space / 2;
		if (off < 0) off = 0;
		originY = top + off;

		width = (tileSize + margin) * cols - margin;
		height = (tileSize + margin) * rows - margin;

		right = originX + width;
		bottom = originY + height;

		tiles = new int[cols][rows];
		fillEmpty(tiles);

		renderer = new SpriteLayer(null);
		Resources.init();

		// Indexed by tile value, so tile values must lie in 0..9. cacheTile fills an entry each
		// time setTile places that value.
		cellWidths = new int[10];
		cellHeights = new int[cellWidths.length];
	}

	private void cacheTile(int tile)
	{
		renderer.register(this, tile);
		SpriteSheet set = getTileSet();
		int index = mapTileIndex(tile);
		cellWidths[tile] = set.frameWidth(index);
		cellHeights[tile] = set.frameHeight(index);
	}

	public int columnX(int col)
	{
		return originX + margin + col * (tileSize + margin);
	}

	public int rowY(int row)
	{
		return originY + margin + row * (tileSize + margin);
	}

	/**
	 * Positions left of the first cell give -1; Java division alone would truncate them to 0.
	 */
	public int columnAt(int x)
	{
		// A pixel in the gap after a cell maps to that cell, and a pixel past the last column
		// gives cols or more, which callers bounds-check.
		return x < originX + margin ? -1 : (x - originX - margin) / (tileSize + margin);
	}

	public int rowAt(int y)
	{
		return y < originY + margin ? -1 : (y - originY - margin) / (tileSize + margin);
	}

	/**
	 * Divides a level pixel coordinate by scale, the header's tile height: pixel 48 at scale 16 is
	 * column 3.
	 */
	public int toTileColumn(int pixel)
	{
		return pixel / scale;
	}

	public int toTileRow(int pixel)
	{
		return pixel / scale;
	}

	public int getColumns()
	{
		return cols;
	}

	/**
	 * Takes pixel coordinates, unlike isTileAt, which takes cell indices. A position outside the
	 * grid throws ArrayIndexOutOfBoundsException.
	 */
	public void setTile(int tile, int col, int row)
	{
		tiles[toTileColumn(col)][toTileRow(row)] = tile;
		cacheTile(tile);
	}

	public boolean isTileAt(int tile, int col, int row)
	{
		return tiles[col][row] == tile;
	}

	public void onTileEdit(int tile, int col, int row, int extra)
	{
	}

	public boolean isComplete()
	{
		return renderer.isComplete();
	}

	public void drawGrid(Graphics g)
	{
		SpriteSheet set = getGridSet();
		for (int col = 0; col < cols; col++)
		{
			for (int row = 0; row < rows; row++)
			{
				set.drawFrame(g, 0, columnX(col), rowY(row), 0);
			}
		}
	}

	public void drawOverlay(Graphics g)
	{
		renderer.draw(g);
	}

	public void drawTiles(Graphics g)
	{
		SpriteSheet set = getTileSet();
		for (int col = 0; col < cols; col++)
		{
			for (int row = 0; row < rows; row++)
			{
				// Empty cells are skipped. Others are centred by half the size difference, so a
				// 14-wide frame in a 20 cell shifts right by 3.
				int tile = tiles[col][row];
				if (tile < 0) continue;
				int w = cellWidths[tile];
				int h = cellHeights[tile];
				set.drawFrame(g, mapTileIndex(tile),
						columnX(col) + (tileSize - w) / 2,
						rowY(row) + (tileSize - h) / 2,
						0);
			}
		}
	}

	// Frame index of a tile value in the tile set
	private static int mapTileIndex(int tile)
	{
		// Value 6 is not listed and falls to the default frame 0, while 7, 8 and 9 shift down one
		// to frames 6, 7 and 8.
		switch (tile)
		{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 7:
				return 6;
			case 8:
				return 7;
			case 9:
				return 8;
			default:
				return 0;
		}
	}

	static int frameIndex(int index, boolean flipped)
	{
		// Each listed value gets an even frame when not flipped and the next odd frame when
		// flipped: 7 gives 12 or 13, and unlisted values give 0.
		switch (index)
		{
			case 0:
				return flipped ? 1 : 0;
			case 1:
				return flipped ? 3 : 2;
			case 2:
				return flipped ? 5 : 4;
			case 3:
				return flipped ? 7 : 6;
			case 4:
				return flipped ? 9 : 8;
			case 5:
				return flipped ? 11 : 10;
			case 7:
				return flipped ? 13 : 12;
			case 8:
				return flipped ? 15 : 14;
			case 9:
				return flipped ? 17 : 16;
			default:
				return 0;
		}
	}

	public SpriteSheet getGridSet()
	{
		return Game.sheets[gridSetId(cols)];
	}

	public SpriteSheet getFrameSet()
	{
		return Game.sheets[frameSetId(cols)];
	}

	public SpriteSheet getTileSet()
	{
		return Game.sheets[tileSetId(cols)];
	}

	public static int gridSetId(int size)
	{
		// Sheets are keyed by column count only. Sizes 5 to 9 map to consecutive ids and any other
		// size reuses the size-5 sheet; 7 columns use grid 23, frame 18 and tile 13.
		switch (size)
		{
			case 5:
				return 21;
			case 6:
				return 22;
			case 7:
				return 23;
			case 8:
				return 24;
			case 9:
				return 25;
			default:
				return 21;
		}
	}

	public static int frameSetId(int size)
	{
		switch (size)
		{
			case 5:
				return 16;
			case 6:
				return 17;
			case 7:
				return 18;
			case 8:
				return 19;
			case 9:
				return 20;
			default:
				return 16;
		}
	}

	public static int tileSetId(int size)
	{
		switch (size)
		{
			case 5:
				return 11;
			case 6:
				return 12;
			case 7:
				return 13;
			case 8:
				return 14;
			case 9:
				return 15;
			default:
				return 11;
		}
	}

	/**
	 * Parses the level only for its row count. If the header was never reached, the returned value
	 * is the default 0.
	 */
	public static int loadMetrics()
	{
		LevelBuilder builder = new LevelBuilder(true);
		MapBinaryParser parser = new MapBinaryParser(builder);
		try
		{
			parser.parseLevel("/7", Game.getLevelLength());
		}
		catch (Throwable t)
		{
			Util.check(false, "Error loading level metrics");
			t.printStackTrace();
		}
		return LevelBuilder.getRows(builder);
	}

	public static TileMap loadLevel()
	{
		LevelBuilder builder = new LevelBuilder(false);
		MapBinaryParser parser = new MapBinaryParser(builder);
		try
		{
			parser.parseLevel("/7", Game.getLevelLength());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Util.check(false, "Error loading level");
		}
		return LevelBuilder.getMap(builder);
	}

	private void fillEmpty(int[][] grid)
	{
		for (int col = 0; col < cols; col++)
		{
			for (int row = 0; row < rows; row++)
			{
				grid[col][row] = -1;
			}
		}
	}

	/**
	 * Once BaseCanvas.isPointerIn reports the grid rectangle, active holds until the pointer is
	 * released. Release refreshes current as final and marks it complete when it reports so.
	 */
	public void update()
	{
		if (!active && BaseCanvas.isPointerIn(originX, originY, width, height))
		{
			active = true;
		}

		if (active)
		{
			if (!BaseCanvas.pointerPressed)
			{
				if (current != null)
				{
					renderer.refresh(current, true);
					if (current.isComplete())
					{
						current.setComplete(true);
					}
				}
				active = false;
				state = 0;
			}
			else
			{
				int row = rowAt(BaseCanvas.pointerY);
				int col = columnAt(BaseCanvas.pointerX);
				if (row < rows && col < cols && row >= 0 && col >= 0)
				{
					int tile = tiles[col][row];
					if (state == 0)
					{
						// On a tile cell, findByTile picks the TileState for that value and
						// startAt begins it there. On an empty cell, the TileState found there is
						// resumed only if it does not end at that cell; otherwise state stays 0.
						if (tile >= 0)
						{
							current = renderer.findByTile(tile);
							state = 1;
							current.startAt(col, row);
						}
						else
						{
							current = renderer.findAt(col, row);
							if (current != null && !current.endsAt(col, row))
							{
								state = 1;
							}
						}
					}
					touchTile(col, row);
					if (current != null)
					{
						renderer.refresh(current, false);
					}
				}
			}
		}
	}

	public void updateKeys()
	{
		// The first fire press starts a selection, the next one ends it
		boolean touched = true;
		// touched is false only on the frame that sets pressed, so the press that starts a
		// selection does not also end it.
		if (BaseCanvas.isSelectPressed() && !pressed)
		{
			pressed = true;
			touched = false;
		}

		if (pressed)
		{
			if (touched && BaseCanvas.isSelectPressed())
			{
				if (current != null)
				{
					renderer.refresh(current, true);
					if (current.isComplete())
					{
						current.setComplete(true);
					}
				}
				pressed = false;
				state = 0;
			}
			else
			{
				int row = GameScene.getCursorRow();
				int col = GameScene.getCursorCol();
				if (row < rows && col < cols && row >= 0 && col >= 0)
				{
					int tile = tiles[col][row];
					if (state == 0)
					{
						if (tile >= 0)
						{
							current = renderer.findByTile(tile);
							state = 1;
							current.startAt(col, row);
						}
						else
						{
							current = renderer.findAt(col, row);
							if (current != null && !current.endsAt(col, row))
							{
								state = 1;
							}
						}
					}
					touchTile(col, row);
					if (current != null)
					{
						renderer.refresh(current, false);
					}
				}
			}
		}
	}

	private void touchTile(int col, int row)
	{
		if (state == 0)
		{
			return;
		}
		// Extends only into a cell that is empty or holds current's own tile value and is not
		// already in current, and only while current is not complete.
		if ((tiles[col][row] < 0 || tiles[col][row] == TileState.tileOf(current)) && !current.contains(col, row) && !current.isComplete())
		{
			current.extendTo(col, row);
		}
	}
}
