/*
 * Takes the external storage root as the only storage folder, then walks it recursively to collect
 * the paths of folders that directly hold an audio file, judged by file name.
 */
package storage;

import android.os.Environment;

import common.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Finds the device's storage folders and the folders in them that hold audio files
public class FolderScanner {

    public static List<FolderInfo> getStorageFolders() {
        List<FolderInfo> folders = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        // A null or non-directory root leaves the list empty, so findAudioFolders then finds
        // nothing.
        if (root != null && root.isDirectory()) {
            folders.add(new FolderInfo(root.getPath(), root.getUsableSpace(), false));
        }
        return folders;
    }

    public static List<String> findAudioFolders() {
        List<String> found = new ArrayList<>();
        for (FolderInfo folder : getStorageFolders()) {
            addAudioFolders(new File(folder.getPath()), found);
        }
        return found;
    }

    private static void addAudioFolders(File folder, List<String> found) {
        File[] files = folder.listFiles();
        // listFiles returns null for a folder that cannot be read, which then adds nothing.
        if (files == null) {
            return;
        }
        // The flag adds the folder once, at its first audio file, while the loop still recurses
        // into every subfolder.
        boolean hasAudio = false;
        for (File file : files) {
            if (file.isDirectory()) {
                addAudioFolders(file, found);
            } else if (!hasAudio && MediaType.isAudio(file.getName())) {
                hasAudio = true;
                found.add(folder.getPath());
            }
        }
    }
}
