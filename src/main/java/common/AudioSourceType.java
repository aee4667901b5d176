package common;

public enum AudioSourceType {
    NONE,
    // in the app, in a folder of the device, downloaded, or from the FCBH service
    ASSETS,
    FOLDER,
    DOWNLOAD,
    FCBH
}
