/*
 * Holds one map object read from level data in a single lazily created instance. The parser resets
 * it, fills its fields and properties, and hands it to a listener. Each new object therefore
 * overwrites the previous one, so a listener must copy any values it keeps.
 */
import java.util.Hashtable;

public class BinaryObjectData {
    public int objectType;
    public int objectName;
    public int basePriority;
    public int x;
    public int y;
    public int width;
    public int height;
    public Hashtable properties;

    // Singleton
    private static BinaryObjectData _instance = null;

    public static BinaryObjectData getInstance() {
        // Singleton lazy initialization
        if (_instance == null) {
            _instance = new BinaryObjectData();
        }
        return _instance;
    }

    // Prevent initialization
    private BinaryObjectData() {
        properties = new Hashtable();
    }

    /**
     * Zeroes every field and empties the property table in place, so the same Hashtable is reused
     * for each object.
     */
    void reset() {
        objectType = 0;
        objectName = 0;
        basePriority = 0;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        properties.clear();
    }

    public String toString() {
        return new StringBuffer().append("BinaryDataObject [")
                .append("objectType=").append(objectType)
                .append(", objectName=").append(objectName)
                .append(", basePriority=").append(basePriority)
                .append(", x=").append(x)
                .append(", y=").append(y)
                .append(", width=").append(width)
                .append(", height=").append(height)
                .append(", properties=").append(properties)
                .append("]").toString();
    }
}
