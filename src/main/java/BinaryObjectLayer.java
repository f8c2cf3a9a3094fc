/*
 * Holds the header of an object layer (name value, priority, object count and properties) in one
 * lazily created shared instance. The parser overwrites name, priority and count for each layer,
 * while the property table keeps whatever has been put in it.
 */
import java.util.Hashtable;

public class BinaryObjectLayer {
    public int binaryName;
    public int priority;
    public int objectsCount;
    public Hashtable properties;

    // Singleton
    private static BinaryObjectLayer _instance = null;

    public static BinaryObjectLayer getInstance() {
        // Singleton lazy initialization
        if (_instance == null) {
            _instance = new BinaryObjectLayer();
        }
        return _instance;
    }

    // Prevent initialization
    private BinaryObjectLayer() {
        properties = new Hashtable();
    }

    public String toString() {
        return new StringBuffer().append("BinaryDataObjectLayer [")
                .append("binaryName=").append(binaryName)
                .append(", priority=").append(priority)
                .append(", objectsCount=").append(objectsCount)
                .append(", properties=").append(properties)
                .append("]").toString();
    }
}
