// Stands in for the host server's class: Base64 text of bytes.
package coldfusion.wddx;

import java.util.Base64;

public final class Base64Encoder {
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
