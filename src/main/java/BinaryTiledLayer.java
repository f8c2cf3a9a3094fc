/*
 * Holds one tile layer (its tile grid, tileset values, priority and properties) in a single shared
 * instance. The parser resets and refills it for each tile layer before passing it to a listener.
 */
import java.util.Hashtable;

public class BinaryTiledLayer {
    public int[][] tiles;
    public int tilesetId;
    public int priority;
    public int tilesetImage;
    public Hashtable properties;

    // Singleton
    private static BinaryTiledLayer _instance = null;

    public static BinaryTiledLayer getInstance() {
        // Singleton lazy initialization
        if (_instance == null) {
            _instance = new BinaryTiledLayer();
        }
        return _instance;
    }

    // Prevent initialization
    private BinaryTiledLayer() {
        properties = new Hashtable();
    }

    /**
     * Sets the grid reference to null rather than clearing the array, so the next layer gets a
     * freshly allocated grid.
     */
    void reset() {
        tiles = null;
        tilesetId = 0;
        priority = 0;
        tilesetImage = 0;
        properties.clear();
    }

    /**
     * Prints tilesetId under the label id and leaves out the tile grid.
     */
    public String toString() {
        return new StringBuffer().append("BinaryDataTiledLayer [")
                .append("id=").append(tilesetId)
                .append(", priority=").append(priority)
                .append(", tilesetImage=").append(tilesetImage)
                .append(", properties=").append(properties)
                .append("]").toString();
    }
}
