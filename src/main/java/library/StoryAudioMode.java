/*
 * Lists three story audio modes, read from text by the enum helper.
 */
package library;

import util.EnumUtils;

public enum StoryAudioMode {
    NONE,
    SINGLE_FILE,
    FILE_PER_PHRASE;

    public static StoryAudioMode fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
