/*
 * Holds one assistant task: name and title text maps, the prompt, an enabled flag, the contexts
 * and book collections it works with, and three book filters kept as raw strings. parseIds splits
 * such id lists into separate ids.
 */
package assistants;

import common.TextMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Book;

// A task an assistant offers: a prompt, the text it is given and the books it applies to
public class Task {

    private final TextMap name = new TextMap();
    private final TextMap title = new TextMap();
    private final List<Book> bookCollections = new ArrayList<>();
    private final List<TaskContext> contexts = new ArrayList<>();
    /**
     * Enabled unless setEnabled(false) is called.
     */
    private boolean enabled = true;
    private String prompt;
    /**
     * Kept exactly as given; nothing here splits or checks them.
     */
    private String includeGroups;
    private String includeBooks;
    private String excludeBooks;

    // The ids in a list separated by spaces or commas
    public static List<String> parseIds(String value) {
        // The value must not be null; for "a, b ,c" trimming and splitting on runs of spaces and
        // commas give [a, b, c].
        List<String> ids = new ArrayList<>(Arrays.asList(value.trim().split("[\\s,]+")));
        // Only a blank value or a leading separator can yield an empty item (",a" gives ["",
        // "a"]), and always as the first one, so removing one occurrence is enough.
        ids.remove("");
        return ids;
    }

    public TextMap getName() {
        return name;
    }

    public TextMap getTitle() {
        return title;
    }

    public List<Book> getBookCollections() {
        return bookCollections;
    }

    public List<TaskContext> getContexts() {
        return contexts;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setIncludeGroups(String includeGroups) {
        this.includeGroups = includeGroups;
    }

    public void setIncludeBooks(String includeBooks) {
        this.includeBooks = includeBooks;
    }

    public void setExcludeBooks(String excludeBooks) {
        this.excludeBooks = excludeBooks;
    }
}
