package media;

import common.MediaType;
import common.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A video (or other media clip) of the app: an online link or a file of the
// app, with the places in the text where it is shown
public class MediaItem {

    private static final Pattern YOUTUBE = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]+)");
    private static final Pattern VIMEO = Pattern.compile(
            "vimeo\\.com/(?:video/)?(\\d+)");
    private static final Pattern DAILY_MOTION = Pattern.compile(
            "(?:dailymotion\\.com/(?:embed/)?video/|dai\\.ly/)([a-zA-Z0-9]+)");

    private final String id;
    private MediaType type;
    private String url;
    private String fileName;
    private String title;
    private boolean enabled = true;
    private final List<MediaCache> ranges = new ArrayList<>();

    public MediaItem(String id, MediaType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    // The kind of video; when not given, worked out from the link or file
    public MediaType getType() {
        if (type != null) {
            return type;
        }
        if (isOnline()) {
            return typeOfUrl(url);
        }
        if (hasFile()) {
            MediaType kind = fileType(fileName);
            return kind != null ? kind : MediaType.OTHER;
        }
        return MediaType.NONE;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    // True when the video is played from the internet
    public boolean isOnline() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    // True for a file shared on Dropbox, which is played as a file, not embedded
    public boolean isDropBox() {
        return isOnline() && url.toLowerCase(Locale.ROOT).contains("dropbox");
    }

    public String getUrl() {
        return url;
    }

    public boolean hasFile() {
        return fileName != null && !fileName.isEmpty();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // The places in the text where the item is shown
    public List<MediaCache> getRanges() {
        return ranges;
    }

    public List<MediaCache> getCaches() {
        return ranges;
    }

    public void addRange(MediaCache range) {
        ranges.add(range);
    }

    /**
     * Returns the link that plays a YouTube, Vimeo or Dailymotion video in an
     * iframe; other links are returned as they are.
     */
    public static String createEmbedUrl(String url, boolean autoplay, Settings settings) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        Matcher m;
        if ((m = YOUTUBE.matcher(result)).find()) {
            result = "https://www.youtube.com/embed/" + m.group(1);
        } else if ((m = VIMEO.matcher(result)).find()) {
            result = "https://player.vimeo.com/video/" + m.group(1);
        } else if ((m = DAILY_MOTION.matcher(result)).find()) {
            result = "https://www.dailymotion.com/embed/video/" + m.group(1);
        } else {
            return result;
        }
        return autoplay ? result + "?autoplay=1" : result;
    }

    // The kind of video a link plays
    private static MediaType typeOfUrl(String url) {
        if (YOUTUBE.matcher(url).find()) {
            return MediaType.YOUTUBE;
        }
        if (VIMEO.matcher(url).find()) {
            return MediaType.VIMEO;
        }
        if (DAILY_MOTION.matcher(url).find()) {
            return MediaType.DAILY_MOTION;
        }
        MediaType kind = fileType(url.replaceAll("[?#].*$", ""));
        return kind != null ? kind : MediaType.OTHER;
    }

    // MP4 or HLS_PLAYLIST for a file name with that extension, else null
    private static MediaType fileType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".m3u8")) {
            return MediaType.HLS_PLAYLIST;
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
            return MediaType.MP4;
        }
        return null;
    }
}
