/*
 * Finds, copies and stores media files for the app on Android, and reads text assets that may be
 * stored encoded. Storage roots come from FolderScanner and are cached on the first getFolders
 * call; findFile, resolveSavePath and findLargestFolder all walk that cached list. The audio and
 * video folder lists are filled by scanFolders from one-path-per-line files in the app files
 * directory, and the audio list is written back by persistAudioFolders only when it has grown
 * since the last load or save. Files reach MediaStore through moveToMediaStore, which builds a
 * relative path with getMediaDirectory and delegates the copy to copyToMediaStore. writeFile and
 * the asset readers log failures and keep the message for getLastError instead of throwing.
 */
package app.base;

import config.AppConfig;
import core.AssetReader;

import model.FolderSetting;
import model.MediaKind;

import storage.FolderInfo;
import storage.FolderScanner;
import storage.TextCipher;

import common.MediaType;

import util.FileUtils;
import util.PathUtils;
import util.StringUtils;
import util.TextDecoder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the three asset-reading methods of AssetReader and adds folder search, cache copying
 * and MediaStore export on top of them.
 */
public class MediaFileManager extends AssetReader {

    private final Context context;
    private final AppConfig settings;
    /**
     * Null until the first getFolders call; after that the same scanned list is returned for the
     * life of this object.
     */
    private       List    folderCache;
    /**
     * Message from the most recent failure in writeFile or an asset reader; a later success does
     * not clear it.
     */
    private       String  lastError;
    private       List    pendingFolders;
    /**
     * Size of audioFolders after the last load or save; persistAudioFolders writes only when the
     * list has grown past this value.
     */
    private       int     savedAudioCount = 0;
    /**
     * Set by scanFolders or setEnabled and read by isEnabled; the audio flag works the same way.
     */
    private       boolean videoSearchEnabled  = false;
    private final List    audioFolders;
    private       int     savedVideoCount = 0;
    private       boolean audioSearchEnabled  = false;
    /**
     * Stays null until loadAudioSearchFolders runs with its feature enabled; once filled, findFile
     * checks only these folders.
     */
    private       List    allAudioFolders;
    private final List    videoFolders;


    public MediaFileManager(Context context, AppConfig settings) {
        this.context = context;
        this.settings = settings;
        this.folderCache = null;
        this.audioFolders = new ArrayList();
        this.allAudioFolders = null;
        this.videoFolders = new ArrayList();
        this.pendingFolders = null;
    }

    /**
     * Builds a cache file name from the provider's display name, or from "temp_file" when there is
     * none, and adds an extension from the MIME type when the name lacks one. Example: display
     * name "song" with MIME "audio/mpeg" becomes "song.mp3"; no display name and an unknown MIME
     * type gives "temp_file".
     */
    private static String resolveFileName(Context context, Uri uri) {
        String displayName = getDisplayName(context, uri);
        if (displayName != null) {
            // Keeping only the last path segment means a display name such as "a/b.txt" becomes
            // "b.txt", so the result always names a file directly inside the cache directory.
            displayName = new File(displayName).getName();
            // Empty, "." and ".." do not name a file, so they are treated the same as a missing
            // display name.
            if (displayName.isEmpty() || displayName.equals(".") || displayName.equals("..")) {
                displayName = null;
            }
        }
        String fileName;
        if (displayName == null) {
            String extension = getExtensionFromUri(context, uri);
            StringBuilder builder = new StringBuilder();
            builder.append("temp_file");
            String suffix = "";
            if (extension != null) {
                suffix = "." + extension;
            }

            builder.append(suffix);
            fileName = builder.toString();
        } else {
            fileName = displayName;
            // An extension is looked up only when the name has no dot at all; "track.v2" is
            // therefore kept as it is.
            String extension = displayName.contains(".") ? null : getExtensionFromUri(context, uri);
            if (extension != null) {
                fileName = displayName + "." + extension;
            }
        }

        return fileName;
    }

    /**
     * Path of the saved audio folder list inside the app files directory, the same file
     * persistAudioFolders writes through openFileOutput; an empty string when no files directory
     * is available.
     */
    private String getAudioFoldersPath() {
        String filesDir = this.getFilesDirPath();
        String path = "";
        if (filesDir != null) {
            path = FileUtils.combinePath(filesDir, "audio-folders");
        }

        return path;
    }

    private String getVideoFoldersPath() {
        String filesDir = this.getFilesDirPath();
        String path = "";
        if (filesDir != null) {
            path = FileUtils.combinePath(filesDir, "video-folders");
        }

        return path;
    }

    // Find the largest allowed folder to use for saving media
    private FolderInfo findLargestFolder() {
        FolderInfo largest = null;

        Iterator iterator = this.getFolders().iterator();
        long largestSize = 0L;

        while (iterator.hasNext()) {
            FolderInfo folder = (FolderInfo) iterator.next();
            // The strict comparison lets the first of several equal-sized folders win, and a
            // folder whose size is not above zero is never chosen, so the result is null when no
            // included folder has a positive size.
            if (!folder.isExcluded() && folder.getSize() > largestSize) {
                largestSize = folder.getSize();
                largest = folder;
            }
        }

        return largest;
    }

    /**
     * 检查是否授予某应用权限
     */
    public static boolean hasPermission(Context context, String permission) {
        StringBuilder message;
        // A null context is logged and reported as not granted instead of being passed to
        // ContextCompat.
        if (context != null) {
            boolean granted;
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            } else {
                granted = false;
            }

            message = new StringBuilder();
            message.append(permission);
            message.append(" = ");
            message.append(StringUtils.boolToString(granted));
            Log.d("AB-FileManager", message.toString());
            return granted;
        } else {
            message = new StringBuilder();
            message.append(permission);
            message.append(" = Context not available");
            Log.d("AB-FileManager", message.toString());
            return false;
        }
    }

    /**
     * 检查网络连通性
     */
    public static boolean isNetworkAvailable(Context context) {
        // On API 23 and newer, the active network counts as available only if it uses Wi-Fi,
        // cellular, Ethernet or Bluetooth transport; older versions rely on
        // NetworkInfo.isConnected. The result is false when no connectivity service is returned.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                    }
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // Returns true at the first network of Wi-Fi type that is both available and connected,
        // whether or not it is the active network.
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null) {
            int index = 0;

            for (int count = networks.length; index < count; ++index) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[index]);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Android 10 (API 29) and newer count as scoped storage; resolveSavePath then uses the app's
     * external files directory instead of searching storage roots.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Appends each line that StringUtils.isNotEmpty accepts to the given list, without clearing it
     * first. If reading fails partway, the lines read so far stay in the list and the error is
     * ignored. Nothing is logged when the file does not exist.
     */
    private void loadFolders(List folders, String filePath) {
        if (PathUtils.fileExists(filePath)) {
            try {
                FileInputStream inputStream = new FileInputStream(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (StringUtils.isNotEmpty(line)) {
                        folders.add(line);
                    }
                }

                inputStream.close();
            } catch (IOException e) {
            }

            StringBuilder message = new StringBuilder();
            message.append("Loaded used folders: ");
            message.append(folders.size());
            Log.i("AB-FileManager", message.toString());
        }

    }

    /**
     * Searches each storage root in getFolders order, fully and depth-first, and returns the first
     * match or null.
     */
    private String findInFolders(String fileName) {
        Iterator iterator = this.getFolders().iterator();
        String path = null;

        while (iterator.hasNext()) {
            path = this.findFileRecursive(((FolderInfo) iterator.next()).getPath(), fileName);
            if (path != null) {
                break;
            }
        }

        return path;
    }

    /**
     * Checks folder/fileName first, then recurses into each subfolder in listing order, stopping
     * at the first match. Example: for "/a" and "x.mp3" it tries "/a/x.mp3", then "/a/sub1/x.mp3"
     * and everything below sub1 before it looks at "/a/sub2".
     */
    private String findFileRecursive(String folder, String fileName) {
        String path = FileUtils.combinePath(folder, fileName);
        if (!PathUtils.fileExists(path)) {
            path = null;
        }

        if (path == null) {
            List subfolders = PathUtils.listSubfolders(folder);
            if (subfolders != null) {
                Iterator iterator = subfolders.iterator();

                // When the subfolders run out without a match, the loop exits with path still null
                // from the last recursive call.
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    path = this.findFileRecursive(FileUtils.combinePath(folder, (String) iterator.next()), fileName);
                } while (path == null);

                return path;
            }
        }

        return path;
    }

    /**
     * openFileOutput in MODE_PRIVATE replaces the file in the app files directory each time,
     * writing one folder per line in the format loadFolders reads back. Any failure is ignored.
     */
    private void saveFolders(List folders, String fileName) {
        try {
            FileOutputStream outputStream = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            Iterator iterator = folders.iterator();

            while (iterator.hasNext()) {
                outputStream.write((((String) iterator.next()) + "\n").getBytes());
            }

            outputStream.close();

            StringBuilder message = new StringBuilder();
            message.append("Saved used folders: ");
            message.append(folders.size());
            Log.i("AB-FileManager", message.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Copies the content behind a URI into the external cache directory under the name chosen by
     * resolveFileName and returns a file Uri for it. A file already there with that name is
     * overwritten, because opening the FileOutputStream truncates it. Any IOException is printed
     * and null is returned.
     */
    public static Uri copyToCache(Context context, Uri uri) {
        try {
            String fileName = resolveFileName(context, uri);
            File file = new File(context.getExternalCacheDir(), fileName);
            file.createNewFile();

            // Try-with-resources closes both streams even when the copy fails partway.
            try (OutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                while (true) {
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            }

            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Image types map to the Images collection and audio types to the Audio collection; MP4 is the
     * only type that maps to Video, and every other type gives null.
     */
    private Uri getMediaStoreUri(String path) {
        MediaType mediaType = MediaType.fromFileName(path);
        return !MediaType.isImage(mediaType)
                ? (!MediaType.isAudio(mediaType)
                ? (mediaType == MediaType.MP4
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null)
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    private static String getExtensionFromUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String extension = null;
        String mimeType = resolver.getType(uri);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (mimeType != null) {
            extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
        }

        return extension;
    }

    private static String getDisplayName(Context context, Uri uri) {
        String[] projection = new String[]{"_display_name"};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_display_name");
                    if (columnIndex != -1) {
                        return cursor.getString(columnIndex);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same type mapping as getMediaStoreUri, but to standard public folder names such as "Music";
     * types with no mapping give an empty string.
     */
    public String getMediaDirectory(String fileName) {
        MediaType mediaType = MediaType.fromFileName(fileName);
        return !MediaType.isImage(mediaType)
                ? (!MediaType.isAudio(mediaType)
                ? (mediaType == MediaType.MP4
                ? Environment.DIRECTORY_MOVIES : "")
                : Environment.DIRECTORY_MUSIC)
                : Environment.DIRECTORY_PICTURES;
    }

    /**
     * Example: "clip.M4A" gives "audio/mp4", "song.ogg" gives "audio/ogg", and "cover.PNG" gives
     * "image/png". Image subtypes are the lowercased extension as written, so "photo.jpg" yields
     * "image/jpg". Anything that is not an image, audio or MP4 gives an empty string.
     */
    public String getMimeType(String fileName) {
        MediaType mediaType = MediaType.fromFileName(fileName);
        String extension = StringUtils.getExtension(fileName);
        if (MediaType.isImage(mediaType)) {
            return "image/" + extension.toLowerCase();
        }

        if (MediaType.isAudio(mediaType)) {
            String lowerExtension = extension.toLowerCase();
            switch (lowerExtension) {
                case "m4a":
                    return "audio/mp4";
                case "mp3":
                    return "audio/mpeg";
                case "webm":
                    return "audio/webm";
                default:
                    return "audio/" + extension.toLowerCase();
            }
        }

        return mediaType == MediaType.MP4 ? "video/mp4" : "";
    }

    /**
     * @return Folder list
     */
    public List getFolders() {
        // The scan runs once; callers share and may modify the returned list object.
        if (folderCache == null) {
            folderCache = FolderScanner.getStorageFolders();
        }

        return folderCache;
    }

    /**
     * On API 24 and newer, a content Uri is built through FileProvider with an authority that
     * settings derives from the package name, and settings supplies that name when there is no
     * context. Older versions return a plain file Uri.
     */
    public Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context appContext = this.context;
            String pkgName = appContext != null ? appContext.getPackageName() : this.settings.getPackageName();
            String authority = this.settings.getFileProviderAuthority(pkgName);
            return FileProvider.getUriForFile(this.context, authority, file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public List getFoldersFor(MediaKind kind) {
        List folders;
        // Any kind other than VIDEO, including AUDIO, uses the audio list; isEnabled chooses the
        // same way.
        if (kind == MediaKind.VIDEO) {
            folders = this.videoFolders;
        } else {
            folders = this.audioFolders;
        }

        return folders;
    }

    /**
     * Picks where to save a folder of media. On scoped storage it is always
     * externalFiles/folderName. Otherwise it uses the first storage root that already holds
     * folderName as a directory, or else the largest included root. The candidate is kept only if
     * a probe file "test.tmp" can be written there; if not, it falls back to external storage.
     * Example: roots /storage/A and /storage/B, with only B holding "Music", gives
     * /storage/B/Music when that directory is writable.
     */
    public String resolveSavePath(String folderName) {
        String result = null;
        if (isScopedStorage()) {
            return FileUtils.combinePath(getExternalFilesPath(), folderName);
        }

        Iterator iterator = this.getFolders().iterator();

        String path;
        while (true) {
            if (iterator.hasNext()) {
                path = FileUtils.combinePath(((FolderInfo) iterator.next()).getPath(), folderName);
                if (!PathUtils.isDirectory(path)) {
                    continue;
                }
                break;
            }

            path = null;
            break;
        }

        if (path == null) {
            FolderInfo largest = this.findLargestFolder();
            if (largest != null) {
                path = FileUtils.combinePath(largest.getPath(), folderName);
            }
        }

        if (path != null) {
            if (PathUtils.canWrite(FileUtils.combinePath(path, "test.tmp"))) {
                result = path;
            }
        }

        if (result == null) {
            result = FileUtils.combinePath(Environment.getExternalStorageDirectory().getPath(), folderName);
        }

        return result;
    }

    public boolean isEnabled(MediaKind kind) {
        boolean enabled;
        if (kind == MediaKind.VIDEO) {
            enabled = this.videoSearchEnabled;
        } else {
            enabled = this.audioSearchEnabled;
        }

        return enabled;
    }

    public void updateAudioFolderSetting() {
        FolderSetting preference = this.settings.getAudioFolderPreference();
        // The stored path is rewritten through resolvePath only when the preference reports it is
        // set; an unset preference is left as it is.
        if (preference.isSet()) {
            preference.setPath(this.resolvePath(preference.getPath()));
        }

    }

    public void updateVideoFolderSetting() {
        FolderSetting setting = this.settings.getPreferences().getVideoFolderSetting();
        if (setting.isSet()) {
            setting.setPath(this.resolvePath(setting.getPath()));
        }

    }

    /**
     * Loads the saved folder list for the kind into its in-memory list, records the loaded count
     * as the baseline for persistAudioFolders, and then turns search on for that kind even when no
     * saved file exists.
     */
    public void scanFolders(MediaKind kind) {
        List folders = this.getFoldersFor(kind);
        switch (kind) {
            case VIDEO:
                this.loadFolders(folders, this.getVideoFoldersPath());
                this.savedVideoCount = folders.size();
                break;
            case AUDIO:
                this.loadFolders(folders, this.getAudioFoldersPath());
                this.savedAudioCount = folders.size();
                break;
            default:
                break;
        }

        this.setEnabled(kind, true);
    }

    /**
     * Unlike findInFolders, this looks only directly inside each folder, without recursion, and
     * skips entries that are not existing directories. It returns the first folder/fileName that
     * exists, or null.
     */
    public String findInGivenFolders(String fileName, Collection folders) {
        Iterator iterator = folders.iterator();

        boolean exists;
        String path;
        for (path = null; iterator.hasNext(); ) {
            String folder = (String) iterator.next();
            exists = PathUtils.isDirectory(folder);
            if (!exists) {
                continue;
            }

            StringBuilder message = new StringBuilder();
            message.append("Looking in folder: ");
            message.append(folder);
            Log.i("AB-FileManager", message.toString());
            path = FileUtils.combinePath(folder, fileName);
            exists = PathUtils.fileExists(path);
            if (!exists) {
                path = null;
            }

            if (path != null) {
                break;
            }
        }

        return path;
    }

    /**
     * Основной метод для поиска аудио файла в заданных папках
     */
    public String findFile(String filename) {
        String path;
        // Once loadAudioSearchFolders has filled allAudioFolders, only those folders are checked,
        // one level deep; otherwise every storage root is searched recursively.
        if (this.allAudioFolders != null) {
            Log.i("AB-FileManager", "Looking in all audio folders");
            path = this.findInGivenFolders(filename, this.allAudioFolders);
        } else {
            Log.i("AB-FileManager", "Looking in all folders");
            path = this.findInFolders(filename);
        }

        return path;
    }

    /**
     * Example: pathFrom "/tmp/a.mp3" and pathTo "App" give the relative path "Music/App". The
     * source file is deleted only when copyToMediaStore returns a Uri, so below Android 10, or
     * after any failure, the original stays in place.
     */
    public Uri moveToMediaStore(String pathFrom, String pathTo) {
        String fileName = StringUtils.getFileName(pathFrom);
        pathTo = FileUtils.combinePath(this.getMediaDirectory(fileName), pathTo);
        Uri uri = this.copyToMediaStore(pathFrom, pathTo, fileName);
        if (uri != null) {
            PathUtils.deleteFile(pathFrom);
            StringBuilder message = new StringBuilder();
            message.append("Moved to MediaStore: ");
            message.append(FileUtils.combinePath(pathTo, fileName));
            Log.i("AB-FileManager", message.toString());
            message = new StringBuilder();
            message.append("MediaStore URI: ");
            message.append(uri);
            Log.i("AB-FileManager", message.toString());
        }

        return uri;
    }

    /**
     * The file is created or overwritten with the text encoded in the platform default charset. On
     * failure the message is stored in lastError and false is returned.
     */
    public boolean writeFile(String pathTo, String text) {
        boolean written;
        try (FileOutputStream outputStream = new FileOutputStream(new File(pathTo))) {
            outputStream.write(text.getBytes());
            return true;
        } catch (Exception e) {
            written = false;
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("Could not write to file: ");
            errorBuilder.append(pathTo);
            errorBuilder.append(". ");
            errorBuilder.append(e.getMessage());

            lastError = errorBuilder.toString();
            Log.e("AB-FileManager", this.lastError);
        }

        return written;
    }

    public void persistAudioFolders() {
        // Only growth since the last load or save triggers a write, so reordering with moveToFront
        // alone does not reach the file.
        if (this.audioFolders.size() > this.savedAudioCount) {
            this.saveFolders(this.audioFolders, "audio-folders");
            this.savedAudioCount = this.audioFolders.size();
        }

    }

    public void setEnabled(MediaKind kind, boolean enabled) {
        // There is no default branch, so a kind other than VIDEO or AUDIO changes nothing.
        switch (kind) {
            case VIDEO:
                this.videoSearchEnabled = enabled;
                break;
            case AUDIO:
                this.audioSearchEnabled = enabled;
        }

    }

    @Override
    public StringBuilder readAssetText(String fileName, boolean encoded) {
        // Plain assets are returned line by line, each line followed by "\n". For encoded assets
        // each line replaces the previous one, so only the last line read is passed to the cipher,
        // which is built from a fixed key, and appended. The result is null when the asset cannot
        // be opened.
        TextDecoder textDecoder = new TextCipher("MJmsLtinlyaomd");
        String encodedText = null;
        StringBuilder builder = null;

        try {
            InputStream inputStream = context.getAssets().open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            builder = new StringBuilder();

            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (encoded) {
                    encodedText = line;
                } else {
                    builder.append(line);
                    builder.append("\n");
                }
            }
            inputStream.close();
            if (encoded) {
                builder.append(textDecoder.decode(encodedText));
            }
        } catch (IOException e) {
            lastError = "Could not open file: " + fileName;
            Log.e("AB-FileManager", lastError);
        }

        return builder;
    }

    @Override
    public List readAssetLines(String fileName, boolean encoded) {
        TextDecoder textDecoder = new TextCipher("MJmsLtinlyaomd");
        String encodedText = null;
        List result = null;

        try {
            InputStream inputStream = context.getAssets().open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            if (!encoded) {
                result = new ArrayList();
            }
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (encoded) {
                    encodedText = line;
                } else {
                    result.add(line);
                }
            }

            inputStream.close();

            if (encoded) {
                String decodedText = textDecoder.decode(encodedText);
                result = StringUtils.split(decodedText, '\n');
            }
        } catch (IOException e) {
            lastError = "Could not open file: " + fileName;
            Log.e("AB-FileManager", lastError);
        }

        return result;
    }

    @Override
    public String readAssetString(String filename) {
        String content;
        try {
            // The stream is handed to AssetReader.readStream; if the asset cannot be opened, null
            // is returned and the message is kept in lastError.
            content = AssetReader.readStream(this.context.getAssets().open(filename));
        } catch (IOException e) {
            this.lastError = "Could not open file: " + filename;
            Log.e("AB-FileManager", this.lastError);
            content = null;
        }

        return content;
    }

    /**
     * Puts folder first and removes its first earlier occurrence. Example: [b, a] with "a" gives
     * [a, b]; [b] with "c" gives [c, b]; a list already starting with the folder is left
     * unchanged.
     */
    public void moveToFront(List folders, String folder) {
        if (folders.isEmpty()) {
            folders.add(folder);
        } else if (!((String) folders.get(0)).equals(folder)) {
            folders.remove(folder);
            folders.add(0, folder);
        }
    }

    public void clearCache() {
        // Only the internal cache directory is emptied; copyToCache writes to the external cache,
        // which is not touched here.
        File cacheDir = this.context.getCacheDir();
        FileUtils.deleteContents(cacheDir);
    }

    /**
     * On Android 11 and newer the content is copied to the external cache through copyToCache and
     * that copy's path is returned. On older versions the original URI's file name is kept and the
     * bytes are copied into the internal cache. The result is an empty string when no descriptor
     * is returned or copying fails.
     */
    public String getPathFromUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri cachedUri = copyToCache(this.getContext(), uri);
            return FileUtils.getPath(this.getContext(), cachedUri);
        }

        String fileName = StringUtils.getFileName(FileUtils.getPath(this.getContext(), uri));

        try {
            ContentResolver resolver = this.getContext().getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r", null);
            if (parcelFileDescriptor != null) {
                try (InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)) {
                    File cacheFile = new File(this.getContext().getCacheDir(), fileName);
                    FileUtils.copy(inputStream, cacheFile);
                    return cacheFile.getAbsolutePath();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Returns null when the source file is missing and always returns null below Android 10. On
     * newer versions it inserts a MediaStore row with display name, MIME type and relative path,
     * then streams the file's bytes into it and returns the new row's Uri.
     */
    public Uri copyToMediaStore(String pathFrom, String pathTo, String displayName) {
        try {
            if (!PathUtils.fileExists(pathFrom)) {
                Log.e("AB-FileManager", "File not found: " + pathFrom);
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = this.getContext().getContentResolver();
                Uri uri = getMediaStoreUri(pathFrom);
                String mimeType = getMimeType(displayName);
                // When MimeTypeMap has no extension for "audio/webm", the file goes into the Video
                // collection as "video/webm" instead, and the first "Music" in the relative path
                // becomes "Movies". Example: "Music/App" becomes "Movies/App".
                if (mimeType != null && mimeType.equalsIgnoreCase("audio/webm")
                        && StringUtils.isEmpty(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType))) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    pathTo = pathTo.replaceFirst(Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES);
                    // "audio/webm" 代表音频内容格式。 "video/webm" 代表视频内容格式。
                    mimeType = "video/webm";
                }
                /**
                 * 用于存储视频和音频文件的元数据
                 */
                ContentValues values = new ContentValues();
                // Only the last segment of the display name is stored, so any directory part
                // passed in is dropped.
                values.put("_display_name", (new File(displayName)).getName());
                values.put("mime_type", mimeType);
                values.put("relative_path", pathTo);
                try{
                    // Any failure from this point on is logged by the outer catch and reported to
                    // callers only as a null return.
                    Uri inserted = resolver.insert(uri, values);
                    if (inserted == null) {
                        Log.e("AB-FileManager", "resolver.insert() returned null. Potential issues:");
                        Log.e("AB-FileManager", "  - Is the externalContentUri valid? " + uri);
                        Log.e("AB-FileManager", "  - Are the ContentValues complete and valid?");
                        Log.e("AB-FileManager", "  - Is there sufficient storage space?");
                        throw new IOException("Failed to insert file into MediaStore. Uri is null.");
                    } else {
                        Log.d("AB-FileManager", "File inserted successfully into MediaStore: " + inserted);
                    }
                    try (FileInputStream fileInputStream = new FileInputStream(pathFrom);
                         OutputStream outputStream = resolver.openOutputStream(inserted)){
                        if (outputStream == null) {
                            throw new IOException("Failed to open output stream for: " + inserted);
                        }

                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = fileInputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        Log.d("AB-FileManager", "File copied successfully to MediaStore.");
                    } catch (Exception e) {
                        resolver.delete(inserted, null, null); // no empty entry left behind
                        throw e;
                    }
                    return inserted;
                } catch (Exception e) {
                    Log.e("AB-FileManager", "Error occurred during file copy to MediaStore.", e);
                }
            }
            return null;
        } catch (Throwable thrown){
            throw thrown;
        }


    }

    // 将加密的设置转换成未加密的
    public void upgradeSettings(AppConfig settings) {
        // Both save-folder strings are decoded with the same fixed-key cipher and written back
        // into the same preferences object, audio first and then video.
        TextDecoder cryptUtils = new TextCipher("MJmsLtinlyaomd");
        String audioSaveFolders = cryptUtils.decode(settings.getPreferences().getSaveFolders().getAudioSaveFolders());
        settings.getPreferences().getSaveFolders().setAudioSaveFolders(audioSaveFolders);
        String videoSaveFolders = cryptUtils.decode(settings.getPreferences().getSaveFolders().getVideoSaveFolders());
        settings.getPreferences().getSaveFolders().setVideoSaveFolders(videoSaveFolders);
    }

    public void loadAudioSearchFolders() {
        // The scan runs at most once, only while allAudioFolders is null and the
        // "audio-search-all" feature is on.
        if (settings.getPreferences().getFeatures().isEnabled("audio-search-all") && allAudioFolders == null) {
            allAudioFolders = FolderScanner.findAudioFolders();
            Log.i("AB-FileManager", "Found folders containing audio: " + allAudioFolders.size());
        }
    }

    public String getFilesDirPath() {
        // Returns null when the context reports no files directory.
        File dir = this.context.getFilesDir();
        String path = null;
        if (dir != null) {
            path = dir.getPath();
        }

        return path;
    }

    public String getExternalFilesPath() {
        return this.getExternalFilesDirPath(null);
    }

    public String getExternalFilesDirPath(String type) {
        // When external storage is unavailable, getExternalFilesDir returns null and the internal
        // files directory is used instead; the result is null only if both are missing.
        File file = this.context.getExternalFilesDir(type);
        File fallback = file != null ? file : this.context.getFilesDir();
        String path = null;
        if (fallback != null) {
            path = fallback.getAbsolutePath();
        }

        return path;
    }

    public String getCachePath() {
        return this.getContext().getCacheDir().getAbsolutePath();
    }

    /**
     * getPathFromUri and copyToMediaStore reach the context through this accessor rather than
     * through the field directly.
     */
    protected Context getContext() {
        return this.context;
    }

    public String getLastError() {
        return this.lastError;
    }

    public String getExternalCachePath() {
        // Falls back to the internal cache directory when external storage is not available.
        File file = this.getContext().getExternalCacheDir();
        File fallback = file != null ? file : this.getContext().getCacheDir();
        return fallback.getAbsolutePath();
    }

}
