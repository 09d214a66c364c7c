package moe.landaro.nb4a.utils;

import java.io.File;
import java.io.IOException;

public final class AssetPaths {
    private AssetPaths() {}

    public static File destination(File directory, String filename) throws IOException {
        if (filename == null
                || filename.isEmpty()
                || filename.equals(".")
                || filename.equals("..")
                || filename.indexOf('/') >= 0
                || filename.indexOf('\\') >= 0
                || filename.indexOf(':') >= 0
                || filename.indexOf('\u0000') >= 0
                || new File(filename).isAbsolute()) {
            throw new IOException("Invalid asset filename");
        }
        File root = directory.getCanonicalFile();
        File target = new File(root, filename).getCanonicalFile();
        if (!root.equals(target.getParentFile())) {
            throw new IOException("Asset path escapes its directory");
        }
        return target;
    }
}
