// Stands in for the host server's runtime class: a struct whose String keys match
// case-insensitively and keep the case they were first put with.
package coldfusion.runtime;

import java.util.TreeMap;

public class Struct extends TreeMap<String, Object> {
    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public Struct clone() {
        return (Struct) super.clone();
    }
}
