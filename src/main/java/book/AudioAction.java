package book;

// What the audio does when a page is shown: its own file plays, or the previous page's audio goes on
public enum AudioAction {
    PLAY_FILE,
    CONTINUE_FROM_PREVIOUS
}
