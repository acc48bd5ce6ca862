// Stands in for the host server's class: a message from the bundle "RB" of the caller's package.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class RB {
    public static String getString(Object caller, String key, Object arg) {
        String message = ResourceBundle.getBundle(caller.getClass().getPackageName() + ".RB").getString(key);
        return MessageFormat.format(message, arg);
    }
}
