package util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isBlank(String s) {
        return !isNotBlank(s);
    }

    // Whether s has any characters other than white space
    public static boolean hasText(String s) {
        return isNotBlank(s);
    }

    public static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    // Whether s is written right to left: its first letter of a known direction is Hebrew, Arabic or the like
    public static boolean isRightToLeft(String s) {
        for (char c : nullToEmpty(s).toCharArray()) {
            byte direction = Character.getDirectionality(c);
            if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
        }
        return false;
    }

    public static String toLowerCase(String s) {
        return s != null ? s.toLowerCase() : "";
    }

    // The number that s holds, or 0 when it holds none
    public static int toInt(String s) {
        return (int) toLong(s);
    }

    // Whether s is a whole number, such as "12" or "-3"
    public static boolean isInteger(String s) {
        return s != null && s.trim().matches("[-+]?\\d+");
    }

    // The number that s holds, or 0 when it holds none
    public static int parseInt(String s) {
        return toInt(s);
    }

    // The first number in s ("li2" gives 2, "3a" gives 3), or 0 when it has none
    public static int parseNumber(String s) {
        if (s == null) {
            return 0;
        }
        int start = 0;
        while (start < s.length() && !Character.isDigit(s.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return start < end ? toInt(s.substring(start, end)) : 0;
    }

    // The first verse of a range such as "3-5" (3), or of a single verse ("4a" gives 4)
    public static int getRangeStart(String range) {
        if (range == null) {
            return 0;
        }
        int dash = range.indexOf('-');
        return parseNumber(dash > 0 ? range.substring(0, dash) : range);
    }

    // The last verse of a range such as "3-5" (5), or of a single verse
    public static int getRangeEnd(String range) {
        if (range == null) {
            return 0;
        }
        int dash = range.indexOf('-');
        return parseNumber(dash >= 0 ? range.substring(dash + 1) : range);
    }

    public static long toLong(String s) {
        try {
            return s != null ? Long.parseLong(s.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // true or false as s says, or defaultValue when it says neither
    public static boolean toBoolean(String s, boolean defaultValue) {
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        return "false".equalsIgnoreCase(s) ? false : defaultValue;
    }

    // The first count characters of s (all of s when it is shorter)
    public static String left(String s, int count) {
        return s.length() > count ? s.substring(0, count) : s;
    }

    // Cut s to length characters, or pad it with spaces to that length
    public static String fixLength(String s, int length) {
        StringBuilder result = new StringBuilder(left(s, length));
        while (result.length() < length) {
            result.append(' ');
        }
        return result.toString();
    }

    // The parts of s between the separators, empty parts included
    public static List<String> split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, end));
            start = end + 1;
        }
        parts.add(s.substring(start));
        return parts;
    }

    // The number with zeros in front, to at least digits digits (7, 3 gives "007")
    public static String padNumber(int number, int digits) {
        return String.format("%0" + digits + "d", number);
    }

    public static String padLeft(int number, int digits) {
        return padNumber(number, digits);
    }

    // The lines of s; a written "\n" (backslash and n, as in footers) also ends a line
    public static List<String> splitLines(String s) {
        List<String> lines = new ArrayList<>();
        if (s != null) {
            Collections.addAll(lines, s.split("\r?\n|\\\\n"));
        }
        return lines;
    }

    // How many times c is in s
    public static int countChar(String s, char c) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    // Whether s has characters and all of them are c (such as "---")
    public static boolean consistsOf(String s, char c) {
        String text = s != null ? s.trim() : "";
        return !text.isEmpty() && countChar(text, c) == text.length();
    }

    // The name of the file of a path, without its folders
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String name = path.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    // The command a page's link names, without the page's address ("file:///android_asset/I-2" gives "I-2")
    public static String extractCommand(String url) {
        return getFileName(url);
    }

    // The extension of a file name, without the dot ("" when it has none)
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String getFileExtension(String path) {
        return getExtension(path);
    }

    // The path without the extension of its file
    public static String removeExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot > path.replace('\\', '/').lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    // A file name as written in the text, without quotes and characters files cannot have
    public static String cleanFileName(String name) {
        return nullToEmpty(name).replaceAll("[\"'<>|?*]", "").trim();
    }

    // Removes the empty and the repeated items of the list, keeping the order
    public static void cleanList(List<String> list) {
        List<String> items = new ArrayList<>(new LinkedHashSet<>(list));
        items.removeIf(StringUtils::isBlank);
        list.clear();
        list.addAll(items);
    }

    public static void sortList(List<String> list) {
        Collections.sort(list);
    }

    // The text in one form for comparing: composed characters, single spaces, trimmed
    public static String normalize(String s) {
        String text = Normalizer.normalize(nullToEmpty(s), Normalizer.Form.NFC);
        return text.replaceAll("\\s+", " ").trim();
    }

    // s made fit for an HTML id: other characters than letters, digits, '-', '_' and '.' become '_'
    public static String toIdentifier(String s) {
        return nullToEmpty(s).trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    // The key to look a name up by: trimmed, in lower case
    public static String toKey(String s) {
        return toLowerCase(s).trim();
    }

    public static String boolToString(boolean value) {
        return value ? "true" : "false";
    }

    // s with every match of the regular expression replaced ("" for null)
    public static String replaceAll(String s, String regex, String replacement) {
        return nullToEmpty(s).replaceAll(regex, replacement);
    }

    // The file name of a path or URL, with %20 and the like decoded ("audio/My%20Song.mp3" gives "My Song.mp3")
    public static String toFileName(String path) {
        String name = getFileName(path);
        try {
            return java.net.URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }

    // A size in bytes as people read it ("512 B", "1.5 KB", "24.0 MB")
    public static String formatByteSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(java.util.Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
