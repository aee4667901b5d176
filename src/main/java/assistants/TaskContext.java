package assistants;

import util.EnumUtils;

// What of the text an assistant's task is given
public enum TaskContext {
    VERSE,
    CHAPTER,
    BOOK;

    public static TaskContext fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
