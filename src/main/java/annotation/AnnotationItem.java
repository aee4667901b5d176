package annotation;

// Something the user wrote or marked at a verse; its text is shown in a popup
public class AnnotationItem {

    private final String verse;
    private String text;

    public AnnotationItem(String verse, String text) {
        this.verse = verse;
        this.text = text;
    }

    public String getVerse() {
        return verse;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
