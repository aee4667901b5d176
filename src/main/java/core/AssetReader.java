package core;

import io.bytes.ByteStreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

// Reads the app's files from its assets; an encoded file is one line of encoded text
public abstract class AssetReader {

    public abstract StringBuilder readAssetText(String fileName, boolean encoded);

    public abstract List readAssetLines(String fileName, boolean encoded);

    public abstract String readAssetString(String fileName);

    // The whole stream as UTF-8 text; closes it
    public static String readStream(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(ByteStreamUtil.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    // A folder path as the file system names it (links and ".." resolved), or the path when it cannot be
    public String resolvePath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }
}
