package model;

// A sidebar (\esb ... \esbe): a titled block of tokens inside the text
public class Sidebar extends Token {

    private final String title;
    private final ChapterSelector tokens = new ChapterSelector();

    public Sidebar(String title) {
        super("esb", "", "");
        this.title = (title != null) ? title : "";
    }

    public boolean hasTitle() {
        return !title.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public ChapterSelector getTokens() {
        return tokens;
    }
}
