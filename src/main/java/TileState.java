/**
 * The path of one tile value on a map: the cells from the dot it started at, in order.
 */
public class TileState
{
	private final TileMap map;
	private final int tile;
	private int[] cols = new int[16];
	private int[] rows = new int[16];
	private int count;
	private boolean complete;

	public TileState(TileMap map, int tile)
	{
		this.map = map;
		this.tile = tile;
	}

	public static int tileOf(TileState state)
	{
		return state.tile;
	}

	public void startAt(int col, int row)
	{
		count = 0;
		complete = false;
		add(col, row);
	}

	private void add(int col, int row)
	{
		if (count == cols.length)
		{
			int[] c = new int[count * 2];
			int[] r = new int[count * 2];
			System.arraycopy(cols, 0, c, 0, count);
			System.arraycopy(rows, 0, r, 0, count);
			cols = c;
			rows = r;
		}
		cols[count] = col;
		rows[count] = row;
		count++;
	}

	public boolean endsAt(int col, int row)
	{
		return count > 0 && cols[count - 1] == col && rows[count - 1] == row;
	}

	public int indexOf(int col, int row)
	{
		for (int i = 0; i < count; i++)
		{
			if (cols[i] == col && rows[i] == row)
			{
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int col, int row)
	{
		return indexOf(col, row) >= 0;
	}

	/**
	 * Adds the cell after the last path cell next to it, dropping the cells that followed that one;
	 * a cell next to no path cell is not added.
	 */
	public void extendTo(int col, int row)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			if (Math.abs(cols[i] - col) + Math.abs(rows[i] - row) == 1)
			{
				count = i + 1;
				add(col, row);
				return;
			}
		}
	}

	/**
	 * Keeps the first n cells.
	 */
	public void cutTo(int n)
	{
		count = n;
		complete = false;
	}

	/**
	 * The path runs from one dot of its tile to the other.
	 */
	public boolean isComplete()
	{
		return count > 1 && map.isTileAt(tile, cols[0], rows[0]) && map.isTileAt(tile, cols[count - 1], rows[count - 1]);
	}

	/**
	 * Set when the player lets go of a complete path; only such paths count for the level.
	 */
	public void setComplete(boolean c)
	{
		complete = c;
	}

	public boolean isJoined()
	{
		return complete;
	}

	public int getLength()
	{
		return count;
	}

	public int getCol(int i)
	{
		return cols[i];
	}

	public int getRow(int i)
	{
		return rows[i];
	}
}
