/*
 * Holds the level header in one lazily created shared instance; reset() zeroes its sizes and
 * empties its properties so each parse can refill it.
 */
import java.util.Hashtable;

/**
 * The level header, one shared instance refilled by each parse.
 */
public class MapHeader {
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    /**
     * The level loader reads "time" here as an Integer count of seconds.
     */
    public Hashtable properties;

    // Singleton
    private static MapHeader _instance = null;

    public static MapHeader getInstance() {
        if (_instance == null) {
            _instance = new MapHeader();
        }
        return _instance;
    }

    // Prevent initialization
    private MapHeader() {
        properties = new Hashtable();
    }

    void reset() {
        width = 0;
        height = 0;
        tileWidth = 0;
        tileHeight = 0;
        // Clears in place, so the table object stays the same.
        properties.clear();
    }
}
