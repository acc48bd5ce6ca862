// Stands in for the host server's file factory: local files, and in-memory ram:// files through
// commons-vfs2.
package coldfusion.vfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.VFS;

public final class VFSFileFactory {
    public static boolean checkIfVFile(String path) {
        return path.regionMatches(true, 0, "ram://", 0, 6);
    }

    public static File getFileObject(String path) {
        return new File(path);
    }

    public static File getFileObject(String dir, String name) {
        return new File(dir, name);
    }

    public static InputStream getInputStream(String path) throws IOException {
        return VFS.getManager().resolveFile(path).getContent().getInputStream();
    }

    public static OutputStream getOutputStream(String path) throws IOException {
        if (checkIfVFile(path))
            return VFS.getManager().resolveFile(path).getContent().getOutputStream();
        return new FileOutputStream(path);
    }

    public static OutputStream getOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }
}
