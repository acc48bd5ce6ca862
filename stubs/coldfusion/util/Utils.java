// Stands in for the host server's class: resolves a path given to a tag.
package coldfusion.util;

import jakarta.servlet.jsp.PageContext;

import java.io.File;

public final class Utils {
    /** Null and scheme:// paths are returned unchanged; a relative path is resolved against the working directory. */
    public static String getFileFullPath(String path, PageContext pageContext, boolean flag) {
        if (path == null || path.contains("://") || new File(path).isAbsolute())
            return path;
        return new File(System.getProperty("user.dir"), path).getAbsolutePath();
    }
}
