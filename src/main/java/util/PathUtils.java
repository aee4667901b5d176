package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PathUtils {

    // A path with forward slashes only, as the app's files are named in the app definition
    public static String normalize(String path) {
        return path != null ? path.replace('\\', '/') : null;
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    // Whether a file can be written at the path: writes it, then deletes it
    public static boolean canWrite(String path) {
        File file = new File(path);
        try {
            return file.createNewFile() && file.delete();
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    // Writes the text to the file as UTF-8; false when it could not be written
    public static boolean writeText(String text, String path) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    // The names of the folders in the folder, or null when it is not one
    public static List<String> listSubfolders(String folder) {
        File[] files = new File(folder).listFiles(File::isDirectory);
        if (files == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
