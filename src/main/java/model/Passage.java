package model;

import app.resource.AnnotationGroup;

import common.AudioFile;
import common.ImageMotion;

import java.util.ArrayList;
import java.util.List;

import library.Background;

import phrase.PhraseIndex;

import style.StyleCatalog;

// A chapter of a book (a page of a story book): its text as tokens, its notes and its audio
public class Passage {

    private final int number;
    private final ChapterSelector tokens = new ChapterSelector();
    private final NoteRegistry notes = new NoteRegistry();
    private final PhraseIndex phraseTimings = new PhraseIndex();
    private final AudioFile audio = new AudioFile(null);
    private final AudioFile backgroundAudio = new AudioFile(null);
    private final List<AudioFile> phraseAudio = new ArrayList<>();
    private final List<ImageMotion> motions = new ArrayList<>();
    private final List<AnnotationGroup> annotations = new ArrayList<>();
    private Background background;
    private Footnote footnote;
    private ImageMotion imageRange;
    private String id;
    private String label;
    private String duration;
    private String timing;
    private String imageFilename;
    private String character;
    private String cachedHtml;
    private String customHtml;
    private int index;
    private boolean partial;

    public Passage(int number) {
        this.number = number;
        // The number as text until Chapter.getChapter replaces it with the book id plus the
        // number.
        this.id = String.valueOf(number);
    }

    public int getNumber() {
        return number;
    }

    // The id that makes the ids of the chapter's elements unique within the book, such as JHN1
    public String getId() {
        return id;
    }

    // The position of the chapter in its book, the introduction first
    public int getIndex() {
        return index;
    }

    // An introduction comes before the first chapter and has number 0
    public boolean isIntroduction() {
        return number == 0;
    }

    // The label the chapter is published with (\cp), or "" to show its number
    public String getLabel() {
        return label != null ? label : "";
    }

    public ChapterSelector getTokens() {
        return tokens;
    }

    public ChapterSelector getSelector() {
        return tokens;
    }

    public void addToken(Token token) {
        tokens.add(token);
    }

    public NoteRegistry getNotes() {
        return notes;
    }

    public NoteRegistry getNoteRegistry() {
        return notes;
    }

    // The first verse of the chapter, the id its phrases start from
    public String getVerseId() {
        for (Token token : tokens) {
            if (token.getMarker().equals("v")) {
                // The number as written, so a bridge gives "3-5".
                return token.getNumber();
            }
        }
        return "";
    }

    // The number of the chapter's last verse, or ""
    public String getLastVerse() {
        return tokens.getLastVerse();
    }

    // A chapter all of whose paragraphs are poetry lines (\q, \q1, \q2...)
    public boolean isPoetry() {
        boolean found = false;
        for (Token token : tokens) {
            String marker = token.getMarker();
            // The first prose marker (\p, \m, \pi..., \li...) rules poetry out. Markers such as \s
            // count neither way, and a chapter without any \q... is not poetry.
            if (marker.equals("p") || marker.equals("m") || marker.startsWith("pi") || marker.startsWith("li")) {
                return false;
            }
            // Every marker starting with q counts, \qa and \qr included.
            if (marker.startsWith("q")) {
                found = true;
            }
        }
        return found;
    }

    // Whether only a part of the chapter is held (a selection of its verses)
    public boolean isPartial() {
        return partial;
    }

    // Adds the tokens of verses first to last (0 = from the start of the chapter) to the list:
    // the paragraph and heading markers right before the first verse come along.
    // The catalog is not needed: a token is in the range by the verse it follows.
    public void addRange(ChapterSelector list, StyleCatalog catalog, int first, int last) {
        // A first verse of 0 or less starts at the first token, \c included. Otherwise -1 marks
        // that the start is not found yet.
        int start = first <= 0 ? 0 : -1;
        int end = tokens.size();
        // With [c 3, s, p, v 1, v 2, p, v 3, v 4], first 2 and last 3 add v 2, p, v 3. With first
        // 1, the s and p before v 1 come along too.
        for (int index = 0; index < tokens.size(); index++) {
            Token token = tokens.get(index);
            if (!token.getMarker().equals("v")) {
                continue;
            }
            int verse = verseStart(token.getNumber());
            // A bridged verse counts when its range reaches first: with first 4, \v 3-5 starts the
            // selection.
            if (start < 0 && verseEnd(token.getNumber()) >= first) {
                start = index;
                // Walks back over headings and paragraph markers and stops after a previous verse
                // or the \c token, which is not taken.
                while (start > 0 && !tokens.get(start - 1).getMarker().equals("v") && !tokens.get(start - 1).getMarker().equals("c")) {
                    start--;
                }
            }
            // A last of 0 or less takes the rest of the chapter. The end is the first verse that
            // starts after last, so a paragraph marker just before that verse stays in the range.
            if (last > 0 && verse > last) {
                end = index;
                break;
            }
        }
        // Nothing is added when no verse reaches first.
        if (start >= 0 && start < end) {
            list.addAll(tokens.subList(start, end));
        }
    }

    public void select(ChapterSelector list, StyleCatalog catalog, int first, int last) {
        addRange(list, catalog, first, last);
    }

    // Whether a timing file gives the places of the phrases or verses in the audio
    public boolean hasLevelInfo() {
        return timing != null && !timing.isEmpty();
    }

    // The resource annotations (notes of a resource collection) shown with the chapter
    public List<AnnotationGroup> getAnnotations() {
        return annotations;
    }

    public boolean hasAnnotations() {
        return !annotations.isEmpty();
    }

    public PhraseIndex getPhraseTimings() {
        return phraseTimings;
    }

    public String getCachedHtml() {
        return cachedHtml;
    }

    public boolean hasCustomHtml() {
        return customHtml != null && !customHtml.isEmpty();
    }

    public String getCustomHtml() {
        return customHtml;
    }

    // The page's own HTML (a page of a picture book), shown in place of its tokens
    public void setContent(String content) {
        this.customHtml = content;
    }

    // The audio of a page, or null
    public Footnote getFootnote() {
        return footnote;
    }

    public void setFootnote(Footnote footnote) {
        this.footnote = footnote;
    }

    public boolean hasImageRange() {
        return imageRange != null;
    }

    // How the page's picture moves while it is shown
    public void setImageRange(ImageMotion imageRange) {
        this.imageRange = imageRange;
    }

    public String getImage() {
        return imageFilename;
    }

    public boolean hasImage() {
        return imageFilename != null && !imageFilename.isEmpty();
    }

    public AudioFile getAudio() {
        return audio;
    }

    public AudioFile getBackgroundAudio() {
        return backgroundAudio;
    }

    public AudioFile addPhraseAudio() {
        // Each call adds a new AudioFile made with null; the list keeps the order of the calls.
        AudioFile phrase = new AudioFile(null);
        phraseAudio.add(phrase);
        return phrase;
    }

    public List<AudioFile> getPhraseAudio() {
        return phraseAudio;
    }

    public String getTiming() {
        return timing;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void addMotion(ImageMotion motion) {
        motions.add(motion);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCachedHtml(String cachedHtml) {
        this.cachedHtml = cachedHtml;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    // The first verse of a number or range such as 3 or 3-5, or 0
    private static int verseStart(String number) {
        int dash = number.indexOf('-');
        // The dash must come after a digit, so "-5" stays whole and gives 0; "3-5" gives 3.
        return toInt(dash > 0 ? number.substring(0, dash) : number);
    }

    private static int verseEnd(String number) {
        int dash = number.indexOf('-');
        // The last verse of a number or range: "3-5" gives 5 and "3" gives 3.
        return toInt(dash > 0 ? number.substring(dash + 1) : number);
    }

    private static int toInt(String text) {
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        // Only the leading digits count: "3a" gives 3, while "" and "a" give 0. More digits than
        // an int holds make parseInt throw NumberFormatException.
        return end > 0 ? Integer.parseInt(text.substring(0, end)) : 0;
    }
}
