// Stands in for the host server's class: the MIME type of a file name, null when unknown.
package coldfusion.util;

import java.net.URLConnection;

public final class MimeTypeUtils {
    public static String guessMimeType(String name) {
        return URLConnection.getFileNameMap().getContentTypeFor(name);
    }
}
