package app.model;

// Where an audio source's files are: in the app, in a folder of the device, or downloaded (FCBH: from that service)
public enum SourceKind {
    ASSETS,
    FOLDER,
    DOWNLOAD,
    FCBH
}
