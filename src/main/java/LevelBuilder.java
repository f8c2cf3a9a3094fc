/**
 * Receives parser callbacks and does one of two things. In metrics mode it records only the
 * header's row count; otherwise it builds a TileMap scaled by tile height and sets each object's
 * type as a tile. Subtracting 1 from y maps y 32 at scale 16 to row 1 rather than 2.
 */
class LevelBuilder implements LevelListener
{
	private TileMap map;
	private boolean metricsOnly;
	private int rows;

	public LevelBuilder(boolean metricsOnly)
	{
		this.metricsOnly = metricsOnly;
	}

	public void onHeaderLoaded(MapHeader header)
	{
		rows = header.height;
		if (metricsOnly) return;
		map = new TileMap(header.width, header.height, header.tileHeight);
	}

	public void onObjectLoaded(BinaryObjectData data)
	{
		if (metricsOnly) return;
		map.setTile(data.objectType, data.x, data.y - 1);
	}

	public void onObjectLayerLoaded(BinaryObjectLayer layer) { }

	public void onTileLayerLoaded(BinaryTiledLayer layer) { }

	static int getRows(LevelBuilder builder)
	{
		return builder.rows;
	}

	static TileMap getMap(LevelBuilder builder)
	{
		return builder.map;
	}
}
