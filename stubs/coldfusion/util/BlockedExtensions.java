// Stands in for the host server's class: file extensions that are never saved from outside.
package coldfusion.util;

import java.util.Locale;
import java.util.Set;

public final class BlockedExtensions {
    private static final Set<String> BLOCKED = Set.of("exe", "com", "bat", "cmd", "msi", "dll", "scr", "vbs",
            "ps1", "sh", "jar", "war", "jsp", "jspx", "php", "asp", "aspx", "cfm", "cfml", "cfc");

    public static boolean isBlocked(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot != -1 && BLOCKED.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
