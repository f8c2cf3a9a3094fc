/*
 * Reads a binary level as a stream of ints through Util. The stream holds a header, a layer count,
 * then tile or object layers chosen by a type int, each ending in a property block. Every record
 * is loaded into a shared singleton and passed to the LevelListener as soon as it is read. The
 * header must come first because its width and height size each tile layer's grid.
 */
import java.util.Hashtable;

public class MapBinaryParser {
    private int layerWidth;
    private int layerHeight;

    private final LevelListener listener;

    private Hashtable tileProperties;
    private Hashtable objectProperties;

    public MapBinaryParser(LevelListener listener) {
        tileProperties = new Hashtable();
        objectProperties = new Hashtable();

        this.listener = listener;
    }

    /**
     * The length is handed to Util before any read. The finally block closes the resource even
     * when a read or an unknown layer type throws.
     */
    public void parseLevel(String fileName, int length) {
        Util.openResource(fileName);
        try {

        // Need for binary parsing
        Util.setDataLength(length);
        readHeader();
        int layersCount = Util.readInt();
        if (layersCount > 0) {
            for (int i = 0; i < layersCount; i++) {
                // Read layer data type
                final int fieldType = Util.readInt();
                // Map fields data type
                switch (fieldType) {
                    case 0:
                        readTileLayer();
                        break;
                    case 1:
                        readObjectLayer();
                        break;
                    default:
                        // Any type besides 0 (tile) or 1 (object) throws, leaving the remaining
                        // layers unread.
                        throw new RuntimeException(new StringBuffer().append("MapBinaryParser").append("loadLevelFromResource: Unknown layer type: ").append(fieldType).toString());
                }
            }
        }

        } finally {
        Util.closeResource();
        }
    }

    /**
     * Reads six ints (two ignored, then width, height, tile width, tile height) and a property
     * block, keeping width and height for later tile layers.
     */
    private void readHeader() {
        // Skip two unused header values
        Util.readInt();
        Util.readInt();

        MapHeader header = MapHeader.getInstance();
        // Reset the map header before reading the level
        header.reset();

        layerWidth = Util.readInt();
        layerHeight = Util.readInt();
        header.width = layerWidth;
        header.height = layerHeight;
        header.tileWidth = Util.readInt();
        header.tileHeight = Util.readInt();

        readProperties(header.properties);

        listener.onHeaderLoaded(header);
    }

    private void readTileLayer() {
        BinaryTiledLayer binaryTiledLayer = BinaryTiledLayer.getInstance();
        binaryTiledLayer.reset();

        binaryTiledLayer.tilesetId = Util.readInt();
        // Priorities are scaled by 1000, so layer priority 2 becomes 2000.
        binaryTiledLayer.priority = Util.readInt() * 1000;
        binaryTiledLayer.tilesetImage = Util.readInt();

        int count = Util.readInt();
        int[][] tiles = new int[layerWidth][layerHeight];
        int tileX = 0;
        int tileY = 0;
        for (int i = 0; i < count; i++) {
            // Fills the grid row by row: x wraps to 0 and y advances on reaching the width, so
            // with width 3 the fourth value lands at [0][1]. Cells past count stay 0, and a count
            // above width times height indexes past the array and throws.
            if (tileX >= layerWidth) {
                tileX = 0;
                tileY++;
            }
            tiles[tileX][tileY] = Util.readInt();
            tileX++;
        }
        
        binaryTiledLayer.tiles = tiles;

        readProperties(binaryTiledLayer.properties);

        listener.onTileLayerLoaded(binaryTiledLayer);
    }

    private void readObjectLayer() {
        BinaryObjectLayer binaryObjectLayer = BinaryObjectLayer.getInstance();
        binaryObjectLayer.binaryName = Util.readInt();
        binaryObjectLayer.priority = Util.readInt() * 1000;
        binaryObjectLayer.objectsCount = Util.readInt();

        // The listener is told about the layer before its objects are read, so it sees the count
        // first and then gets one onObjectLoaded call per object.
        listener.onObjectLayerLoaded(binaryObjectLayer);

        int objectsCount = binaryObjectLayer.objectsCount;
        for (int i = 0; i < objectsCount; i++) {
            readObject(binaryObjectLayer.priority);
        }

        // The layer's trailing property block goes into the parser-wide tileProperties table,
        // which is shared by every object layer of this parser.
        readProperties(tileProperties);
    }

    private void readObject(int basePriority) {
        BinaryObjectData binaryObjectData = BinaryObjectData.getInstance();
        binaryObjectData.reset();

        binaryObjectData.objectType = Util.readInt();
        binaryObjectData.objectName = Util.readInt();
        binaryObjectData.x = Util.readInt();
        binaryObjectData.y = Util.readInt();
        binaryObjectData.width = Util.readInt();
        binaryObjectData.height = Util.readInt();

        readProperties(binaryObjectData.properties);

        // Inserting object priority
        binaryObjectData.basePriority = basePriority;

        listener.onObjectLoaded(binaryObjectData);
    }

    /**
     * Each entry is an int key length, that many key bytes and an int value stored as an Integer.
     * A count of zero or less reads nothing, and a repeated key overwrites the earlier value.
     */
    private static void readProperties(Hashtable properties) {
        int propertiesCount = Util.readInt();
        if (propertiesCount > 0) {
            for (int i = 0; i < propertiesCount; i++) {
                final int keySize = Util.readInt();
                final String key = MapBinaryParser.readString(keySize);
                properties.put(key, new Integer(Util.readInt()));
            }
        }
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public static String readString(int length) {
        byte[] buf = Util.readBytes(length);
        return new String(buf);
    }
}
