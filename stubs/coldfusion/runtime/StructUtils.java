// Stands in for the host server's runtime class: the struct functions the feed code calls.
package coldfusion.runtime;

public final class StructUtils {
    public static void StructInsert(Struct struct, String key, Object value, boolean allowOverwrite) {
        if (!allowOverwrite && struct.containsKey(key))
            throw new IllegalArgumentException("The key " + key + " already exists in the struct");
        struct.put(key, value);
    }

    public static void StructDelete(Struct struct, String key, boolean flag) {
        struct.remove(key);
    }
}
