package model;

// A phrase (or a verse level) of the text of a verse, with the times of its audio
public class PhraseSpan {

    private final String chapterId;
    private final String label;
    private LevelType type = LevelType.PHRASE_LEVEL;
    private String name = "";
    private int start;
    private int end;
    private int paragraphIndex;
    private int verseCount = 1;
    private boolean breakOnPunctuation = true;
    private boolean breakOnVerses;

    // chapterId is the id of the verse (or block) the phrase belongs to, label its letter, e.g. "16" and "a"
    public PhraseSpan(String chapterId, String label) {
        this.chapterId = (chapterId != null) ? chapterId : "";
        this.label = (label != null) ? label : "";
    }

    // The id of a phrase: the id of its verse followed by its label, e.g. "16a"
    public static String build(String verseId, String label) {
        return ((verseId != null) ? verseId : "") + ((label != null) ? label : "");
    }

    public static String buildId(String verseNumber, String label) {
        return build(verseNumber, label);
    }

    public static String makeRef(String chapterId, String label) {
        return build(chapterId, label);
    }

    public String getId() {
        return build(chapterId, label);
    }

    // The id written on the phrase's div
    public String getRef() {
        return getId();
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getLabel() {
        return label;
    }

    public LevelType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    // Start and end of the phrase's audio, in milliseconds
    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    // The index of the paragraph the phrase is in (for partial audio)
    public int getParagraphIndex() {
        return paragraphIndex;
    }

    // The number of verses after which the phrase is split, when it breaks on verses
    public Integer getVerseCount() {
        return verseCount;
    }

    public boolean breaksOnPunctuation() {
        return breakOnPunctuation;
    }

    public boolean breaksOnVerses() {
        return breakOnVerses;
    }

    public void setType(LevelType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = (name != null) ? name : "";
    }

}
