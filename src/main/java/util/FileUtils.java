package util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    // The path of an app file in its folder of the assets ("fonts", "audio")
    public static String getFilePath(Context context, String fileName, String folder) {
        return combinePath(folder, fileName);
    }

    public static String combinePath(String folder, String name) {
        if (folder == null || folder.isEmpty()) {
            return name;
        }
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    // Deletes what the folder holds, not the folder
    public static void deleteContents(File folder) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    // The path of a file Uri
    public static String getPath(Context context, Uri uri) {
        return uri != null ? uri.getPath() : null;
    }

    // Copies the file, making the folder it goes in; false when it could not be read or written
    public static boolean copyFile(File from, File to) {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from)) {
            return copy(in, to);
        } catch (IOException e) {
            return false;
        }
    }

    // Copies the stream into the file; false when it could not be read or written
    public static boolean copy(InputStream in, File file) throws FileNotFoundException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            return false;
        }
    }
}
