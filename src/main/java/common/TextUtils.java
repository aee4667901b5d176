package common;

// Helpers for texts the app definition gives
public class TextUtils {

    // Whether the text is a web address (http://, https://, www.) rather than a file name
    public static boolean isUrl(String text) {
        if (text == null) {
            return false;
        }
        String lower = text.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.");
    }
}
