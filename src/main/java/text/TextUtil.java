package text;

// Helpers for the characters of a text
public class TextUtil {

    // The text with its escapes written out: \n, \t, \\ and \\uXXXX; null stays null
    public static String unescape(String text) {
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i == text.length() - 1) {
                result.append(c);
                continue;
            }
            char next = text.charAt(++i);
            if (next == 'n') {
                result.append('\n');
            } else if (next == 't') {
                result.append('\t');
            } else if (next == 'u' && i + 4 < text.length() && text.substring(i + 1, i + 5).matches("[0-9A-Fa-f]{4}")) {
                result.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                result.append(next);
            }
        }
        return result.toString();
    }

    // Whether the character at index is one of the characters of either set
    public static boolean matchesAt(String text, int index, String chars, String otherChars) {
        if (text == null || index < 0 || index >= text.length()) {
            return false;
        }
        char c = text.charAt(index);
        return (chars != null && chars.indexOf(c) >= 0) || (otherChars != null && otherChars.indexOf(c) >= 0);
    }
}
