import javax.microedition.lcdui.Graphics;

/**
 * The paths drawn on a map, one TileState per tile value.
 */
public class SpriteLayer
{
	private TileMap map;
	private final TileState[] states = new TileState[10];

	public SpriteLayer(TileMap map)
	{
		this.map = map;
	}

	public void register(TileMap m, int tile)
	{
		map = m;
		if (states[tile] == null)
		{
			states[tile] = new TileState(m, tile);
		}
	}

	public TileState findByTile(int tile)
	{
		return states[tile];
	}

	public TileState findAt(int col, int row)
	{
		for (int i = 0; i < states.length; i++)
		{
			if (states[i] != null && states[i].contains(col, row))
			{
				return states[i];
			}
		}
		return null;
	}

	/**
	 * Cuts every other path back to the cells before the first one it shares with path.
	 */
	public void refresh(TileState path, boolean released)
	{
		for (int i = 0; i < states.length; i++)
		{
			TileState s = states[i];
			if (s == null || s == path)
			{
				continue;
			}
			for (int k = 0; k < s.getLength(); k++)
			{
				if (path.contains(s.getCol(k), s.getRow(k)))
				{
					s.cutTo(k);
					break;
				}
			}
		}
	}

	/**
	 * Each link between two cells of a path, from the centre of one to the centre of the next.
	 */
	public void draw(Graphics g)
	{
		SpriteSheet set = map.getFrameSet();
		int half = (map.columnX(1) - map.columnX(0)) / 2;
		for (int i = 0; i < states.length; i++)
		{
			TileState s = states[i];
			for (int k = 1; s != null && k < s.getLength(); k++)
			{
				int col = Math.min(s.getCol(k - 1), s.getCol(k));
				int row = Math.min(s.getRow(k - 1), s.getRow(k));
				boolean vertical = s.getCol(k - 1) == s.getCol(k);
				int f = TileMap.frameIndex(i, vertical);
				int t = vertical ? set.frameWidth(f) : set.frameHeight(f);
				set.drawFrame(g, f, map.columnX(col) + half - t / 2, map.rowY(row) + half - t / 2, 0);
			}
		}
	}

	/**
	 * Every tile's path is complete.
	 */
	public boolean isComplete()
	{
		for (int i = 0; i < states.length; i++)
		{
			if (states[i] != null && !states[i].isJoined())
			{
				return false;
			}
		}
		return true;
	}
}
