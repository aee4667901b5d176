package common;

public enum AudioSourceType {
    NONE,
    FCBH
}
