/*
 * Runs MediaFileManager against Robolectric's file system, content resolver and FileProvider. The
 * tests cover saving and reloading audio folders, finding files, reading asset text plain or
 * decoded, sharing a cache file by content URI and copying it back, and moving a clip into the
 * MediaStore with its MIME type. Each manager is built from the app host's component. setUp clears
 * the provider's folders before each test, and NotificationsTest reuses that helper.
 */
package app.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import model.MediaKind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// The file jobs of the media file manager, as the pages that find, copy and share files call them
@RunWith(RobolectricTestRunner.class)
public class MediaFileManagerTest {

    /**
     * Robolectric's application, which is the app host that every manager here is built from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // FileProvider keeps the folders of the first app it served, and Robolectric gives each test new ones
    static void forgetFileProviderFolders() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * This runs before each test, so the provider maps content URIs against the folders of this
     * test's application.
     */
    @Before
    public void setUp() {
        forgetFileProviderFolders();
    }

    /**
     * Each call builds a fresh manager; the first test uses two, so folders reach the second one
     * only through what persistAudioFolders saved.
     */
    private MediaFileManager manager() {
        return new MediaFileManager(context, ((AppHost) context).getAppComponent());
    }

    private static File write(File file, String text) throws Exception {
        // mkdirs creates the folders the path needs, such as Music/John under external storage,
        // before the text is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void audioFoldersAreSavedScannedAndSearched() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File song = write(new File(storage, "Music/John/JHN-01.mp3"), "audio");
        String folder = song.getParent();
        MediaFileManager used = manager();
        // moveToFront puts the song's folder first in the audio folder list, and persisting saves
        // that list for a later manager.
        used.moveToFront(used.getFoldersFor(MediaKind.AUDIO), folder);
        used.persistAudioFolders();

        // a later run reads the folders saved
        MediaFileManager later = manager();
        // scanFolders reads the saved folders back; after it the audio kind is enabled and lists
        // exactly that one folder.
        later.scanFolders(MediaKind.AUDIO);
        assertTrue(later.isEnabled(MediaKind.AUDIO));
        assertEquals(List.of(folder), later.getFoldersFor(MediaKind.AUDIO));
        assertEquals(song.getPath(), later.findInGivenFolders("JHN-01.mp3", later.getFoldersFor(MediaKind.AUDIO)));
        // or looks through the storage folders, their subfolders too
        assertEquals(song.getPath(), later.findFile("JHN-01.mp3"));
        // A name found in no folder gives null, not an exception.
        assertEquals(null, later.findFile("JHN-02.mp3"));
    }

    @Test
    public void assetTextIsReadPlainOrDecoded() {
        MediaFileManager manager = manager();
        // With decoding on, the text and the lines agree: the lines are the text split at its
        // newline.
        assertEquals("Encoded sample\nSecond line", manager.readAssetText("encoded-sample.txt", true).toString());
        assertEquals(List.of("Encoded sample", "Second line"), manager.readAssetLines("encoded-sample.txt", true));
        List<String> lines = manager.readAssetLines("QZ2.txt", false);
        // Read plain, the text is the lines joined with a newline after each, the last one
        // included; readAssetString gives that same text.
        assertEquals(String.join("\n", lines) + "\n", manager.readAssetText("QZ2.txt", false).toString());
        assertEquals(manager.readAssetString("QZ2.txt"), manager.readAssetText("QZ2.txt", false).toString());
    }

    @Test
    public void fileIsSharedThroughTheFileProviderAndCopiedBack() throws Exception {
        MediaFileManager manager = manager();
        // The file sits in the manager's cache folder, which the provider serves under the cache
        // segment of the URI.
        File clip = write(new File(manager.getCachePath(), "clip.m4a"), "clip");
        Uri uri = manager.getFileUri(clip);
        assertEquals("content://app.reader.file.provider/cache/clip.m4a", uri.toString());

        // a file another app hands over is copied to the external cache under its name
        Uri copy = MediaFileManager.copyToCache(context, uri);
        assertEquals(new File(context.getExternalCacheDir(), "clip.m4a").getPath(), copy.getPath());
        assertArrayEquals("clip".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(copy.getPath()).toPath()));
        // getPathFromUri for that content URI gives the path of the same external cache copy.
        assertEquals(copy.getPath(), manager.getPathFromUri(uri));
    }

    @Test
    public void clipIsMovedToTheMediaStoreFolderOfItsType() throws Exception {
        MediaFileManager manager = manager();
        File clip = write(new File(manager.getExternalFilesPath(), "clip.mp3"), "clip");
        // The collection follows the extension: an mp3 goes to the audio collection, under Music/
        // and the folder name passed.
        Uri uri = manager.moveToMediaStore(clip.getPath(), "Reader");
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        // The shadow resolver keeps each insert, and the first one's values carry the display
        // name, MIME type and relative path.
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mp3", values.getAsString("_display_name"));
        assertEquals("audio/mpeg", values.getAsString("mime_type"));
        assertEquals("Music/Reader", values.getAsString("relative_path"));
        // The source file no longer exists after the move.
        assertFalse(clip.exists());

        // Extensions the lookup must map: mp4 to video, m4a and webm to audio, and png to an image
        // type.
        assertEquals("video/mp4", manager.getMimeType("clip.mp4"));
        assertEquals("audio/mp4", manager.getMimeType("clip.m4a"));
        assertEquals("audio/webm", manager.getMimeType("clip.webm"));
        assertEquals("image/png", manager.getMimeType("page.png"));
        // resolveSavePath puts the named folder under the app's external files folder.
        assertEquals(new File(context.getExternalFilesDir(null), "APK").getPath(), manager.resolveSavePath("APK"));
    }
}
