package resource;

import model.ChapterSelector;

// An entry of a resource collection (e.g. a note of a study Bible): an
// optional name and the text tokens
public class Resource {

    private final String name;
    private final ChapterSelector tokens;

    public Resource(String name, ChapterSelector tokens) {
        this.name = name;
        this.tokens = tokens;
    }

    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    public String getName() {
        return name;
    }

    public ChapterSelector getTokens() {
        return tokens;
    }
}
