package util;

import java.util.ArrayList;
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

    // The number that s holds, or 0 when it holds none
    public static int toInt(String s) {
        return (int) toLong(s);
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
}
