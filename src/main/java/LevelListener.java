/**
 * Callbacks a level parser makes for the header, each layer and each object.
 */
public interface LevelListener {
    void onHeaderLoaded(MapHeader header);

    void onObjectLoaded(BinaryObjectData data);

    void onObjectLayerLoaded(BinaryObjectLayer layer);

    void onTileLayerLoaded(BinaryTiledLayer layer);
}
