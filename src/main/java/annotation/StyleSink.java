package annotation;

// An annotation drawn with one of the numbered highlight styles: a highlight,
// bookmark or note of a verse, or the phrases of a verse
public class StyleSink extends AnnotationItem {

    private final int styleIndex;

    public StyleSink(String verse, int styleIndex) {
        this(verse, styleIndex, "");
    }

    public StyleSink(String verse, int styleIndex, String text) {
        super(verse, text);
        this.styleIndex = styleIndex;
    }

    // The number of the style, e.g. 2 for the CSS class "hlp2"
    public int getStyleIndex() {
        return styleIndex;
    }
}
