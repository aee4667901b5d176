package config;

import app.AppDefinition;
import app.base.TextImageRenderer;
import app.feeddata.FeedItem;
import app.pdf.PdfDocument;
import app.prefs.Preferences;
import app.settings.SettingList;

import common.AudioSource;
import common.AudioSourceType;
import common.ItemList;

import model.BookContext;
import model.FieldValue;
import model.FolderSetting;
import model.MediaKind;

import remote.RemoteConfig;

import theme.ThemeContext;

// The app's configuration: the project read from the app definition
public class AppConfig {

    private final BookContext project;
    private final String packageName;
    private String appVersion;
    private TextImageRenderer textRenderer;

    public AppConfig(BookContext project, String packageName) {
        this.project = project;
        this.packageName = packageName;
    }

    public BookContext getProject() {
        return project;
    }

    public AppDefinition getDefinition() {
        return project.getAppDefinition();
    }

    public String getAppName() {
        return getDefinition().getAppName();
    }

    // The app's styles, fonts, features and what the reader has chosen
    public AppState getContent() {
        return project.getSettings();
    }

    // The colour theme the pages and dialogs are drawn in, with the app's style values in its colours
    public ThemeContext getTheme() {
        return getContent().getTheme();
    }

    // The settings of the settings page, as the app definition gives them
    public SettingList getSettingItems() {
        return getDefinition().getSettingItems();
    }

    public Preferences getPreferences() {
        return getContent().getPreferences();
    }

    public FolderSetting getAudioFolderPreference() {
        return getPreferences().getAudioFolderSetting();
    }

    public String getPackageName() {
        return packageName;
    }

    // The installed app's version name
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    // The name the app's APK is shared under
    public String getApkFileName() {
        return getAppName() + ".apk";
    }

    // The values the app reads from the remote config service, the app definition's features its defaults
    public RemoteConfig getRemoteConfig() {
        return new RemoteConfig(getDefinition().getSettings());
    }

    public ItemList<FeedItem> getFeeds() {
        return getDefinition().getFeeds();
    }

    public ItemList<PdfDocument> getPdfs() {
        return getDefinition().getPdfs();
    }

    // The authority of the app's FileProvider (the manifest names it the same way)
    public String getFileProviderAuthority(String packageName) {
        return packageName + ".file.provider";
    }

    // The source an audio file is taken from: the app definition's default source when it is FCBH; null for the assets
    public AudioSource getSourceFor(FieldValue item) {
        AudioSource source = getDefinition().getAudioSources().getDefault();
        return source != null && source.getType() == AudioSourceType.FCBH ? source : null;
    }

    // Whether the source's files are on the device (in the app or a folder) rather than to be downloaded
    public boolean isLocallyAvailable(AudioSource source, MediaKind kind) {
        return source == null || source.getType() == AudioSourceType.ASSETS || source.getType() == AudioSourceType.FOLDER;
    }

    // Whether the source's files can be played from the network
    public boolean canStream(AudioSource source) {
        return source != null && !isLocallyAvailable(source, MediaKind.AUDIO);
    }

    // Whether the app posts notifications: the reminders of its reading plans (the plans' feature plan-reminders)
    public boolean isEnabled() {
        return project.getPlans().getFeatures().isEnabled("plan-reminders");
    }

    // What draws text into the pictures of notifications
    public TextImageRenderer getTextRenderer() {
        return textRenderer;
    }

    public void setTextRenderer(TextImageRenderer textRenderer) {
        this.textRenderer = textRenderer;
    }
}
