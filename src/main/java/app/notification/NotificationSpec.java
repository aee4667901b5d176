/*
 * Describes one notification to build. The channel, title and text are set at construction;
 * setters add a style, progress, file or image sources, and actions. AbstractNotifier reads the
 * spec through its getters and has-checks to choose the layout, the tap intent and the buttons.
 * extras and font start null, and no setter here changes them.
 */
package app.notification;

import model.NotificationStyle;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.style.FontSpec;
import util.StringUtils;

public class NotificationSpec {

    private String channelId;

    private String title;
    private String text;
    private Map extras;
    private FontSpec font;
    private String filePath;
    private String cachedPath;
    private Uri fileUri;
    private Uri imageUri;
    private List actions;
    /**
     * DEFAULT is rendered by AbstractNotifier as the big-text layout.
     */
    private NotificationStyle style = NotificationStyle.DEFAULT;

    /**
     * Percent used only by the PROGRESS style; any value below 100 keeps the notification ongoing.
     */
    private int progress;

    public NotificationSpec(String channelId, String title, String text) {
        this.channelId = channelId;
        this.title = title;
        this.text = text;
        this.extras = null;
        this.font = null;
    }

    // ==================================================
    // GETTERS
    // ==================================================

    public String getChannelId() {
        return channelId;
    }

    public String getCachedPath() {
        return cachedPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public FontSpec getFont() {
        return font;
    }

    public Map getExtras() {
        return extras;
    }

    public NotificationStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public int getProgress() {
        return progress;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    // SETTERS

    public void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setStyle(NotificationStyle style) {
        this.style = style;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public boolean hasActions() {
        return actions != null && !actions.isEmpty();
    }

    public boolean hasImageUri() {
        return imageUri != null;
    }

    public boolean hasFileUri() {
        return fileUri != null;
    }

    /**
     * A blank cached path counts as absent, so the file path is used instead.
     */
    public boolean hasCachedPath() {
        return StringUtils.isNotBlank(cachedPath);
    }

    public boolean hasFont() {
        return font != null;
    }

    /**
     * The list is created on first call, but hasActions stays false until an action is actually
     * added, since it also checks for emptiness.
     */
    public List getActions() {
        if (this.actions == null) {
            this.actions = new ArrayList();
        }

        return actions;
    }

    /**
     * Buttons appear in the order they are added.
     */
    public void addAction(String title, Map extras) {
        NotificationAction action = new NotificationAction(title, extras);
        getActions().add(action);
    }

}
