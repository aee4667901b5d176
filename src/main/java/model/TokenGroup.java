package model;

// A named group of tokens, such as a glossary entry or a marked section (\k ... \k*)
public class TokenGroup {

    private final String name;
    private final ChapterSelector tokens = new ChapterSelector();

    public TokenGroup(String name) {
        this.name = (name != null) ? name : "";
    }

    public String getName() {
        return name;
    }

    public ChapterSelector getTokens() {
        return tokens;
    }

    // The paragraphs of the group, as tokens
    public ChapterSelector getParagraphs() {
        return tokens;
    }
}
