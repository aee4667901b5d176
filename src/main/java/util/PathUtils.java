package util;

public class PathUtils {

    // A path with forward slashes only, as the app's files are named in the app definition
    public static String normalize(String path) {
        return path != null ? path.replace('\\', '/') : null;
    }
}
