package app.prefs;

import common.Settings;
import common.TextDirection;

import model.FolderSetting;

// What the reader has chosen, with the app's features and the folders media is found in and saved to
public class Preferences extends Settings {

    // The key the text's font chosen by the reader is kept under (the popup's font row and the title of its list)
    public static final String TEXT_FONT = "text-font";

    /**
     * The app's features, kept apart from the reader's own choices
     */
    private final Settings features;
    private final SaveFolders saveFolders = new SaveFolders();
    private final FolderSetting audioFolder = new FolderSetting();
    private final FolderSetting videoFolder = new FolderSetting();

    public Preferences(Settings features) {
        this.features = features;
    }

    // Whether short notices show as toasts; when the reader turns "toasts" off they show as messages
    public boolean areToastsEnabled() {
        // Only the text "false" turns toasts off; unset or any other value keeps them on
        return !"false".equals(get("toasts"));
    }

    // The font the reader chose for the text, else the book's
    public String getTextFont(String bookFont) {
        // The book's font when the reader chose none
        return getString(TEXT_FONT, bookFont);
    }

    // The language of the interface, by code
    public String getLanguage() {
        // English when no language is set
        return getString("language", "en");
    }

    // The direction of the interface: layout-direction 1 is right to left
    public TextDirection getTextDirection() {
        // Any value but 1, or none, gives left to right
        return getInt("layout-direction", 0) == 1 ? TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT;
    }

    public Settings getFeatures() {
        return features;
    }

    public SaveFolders getSaveFolders() {
        return saveFolders;
    }

    public FolderSetting getAudioFolderSetting() {
        return audioFolder;
    }

    public FolderSetting getVideoFolderSetting() {
        return videoFolder;
    }

    // The folders (one a line) the reader saved audio and video to
    public static class SaveFolders {
        /**
         * Empty, not null, when nothing has been saved
         */
        private String audioSaveFolders = "";
        private String videoSaveFolders = "";

        public String getAudioSaveFolders() {
            return audioSaveFolders;
        }

        public void setAudioSaveFolders(String folders) {
            audioSaveFolders = folders;
        }

        public String getVideoSaveFolders() {
            return videoSaveFolders;
        }

        public void setVideoSaveFolders(String folders) {
            videoSaveFolders = folders;
        }
    }
}
