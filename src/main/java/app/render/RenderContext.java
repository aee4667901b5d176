package app.render;

import annotation.AnnotationSet;

import common.Settings;

import config.ChapterNumberFormat;

import data.Section;

import java.util.ArrayList;
import java.util.List;

import media.MediaItem;

import model.Book;
import model.Chapter;
import model.FileNames;
import model.LevelType;
import model.Passage;

import util.StringUtils;

// The state of one chapter while HtmlRenderer walks through its tokens
public class RenderContext {

    private final Book book;
    private final Chapter chapter;
    private final Passage paragraph;
    private final List<Integer> counters = new ArrayList<>();
    private final List<String> openTags = new ArrayList<>();
    private final List<String> headingMarkers = new ArrayList<>();
    private final List<MediaItem> mediaItems = new ArrayList<>();
    private List<Section> sections = new ArrayList<>();
    private AnnotationSet annotationSet;
    private Settings displayOptions = new Settings();
    private FileNames fileNames;
    private ChapterNumberFormat chapterNumberFormat;
    private LevelType level = LevelType.NONE;
    private String text;
    private String verseNumber;
    private String verseId;
    private String spanId;
    private String levelName = "";
    private String idPrefix = "";
    private String chapterLabel = "";
    private String lastAnchorId = "";
    private String pendingOutput = "";
    private int levelIndex;
    private int offset;
    private int phraseIndex;
    private int phraseNumber;
    private int fileIndex;
    /**
     * Shading starts at block1
     */
    private int shadeIndex = 1;
    private boolean paragraphOpen;
    private boolean notesBlockOpen;
    private boolean verseDivOpen;
    private boolean spanOpen;
    private boolean queuedParagraph;
    /**
     * A new context is at a chapter start until a verse begins
     */
    private boolean chapterStart = true;
    private boolean atParagraphStart = true;
    private boolean atLineStart;
    private boolean afterHeading;
    private boolean textWritten;
    private boolean pendingWritten;
    private boolean labelPending = true;
    private boolean titlePending = true;
    private boolean levelMarked;
    private boolean textSelected;
    private boolean verseByVerse;
    private boolean oneVersePerLine;
    private boolean planProgressWritten;

    // A context with no book, e.g. for notes rendered on their own
    public RenderContext() {
        // With no book, chapter or paragraph every setting falls back to its default
        this(null, null, null);
    }

    // The paragraph (a chapter or page) may be null, e.g. for a footnote page
    public RenderContext(Book book, Chapter chapter, Passage paragraph) {
        this.book = book;
        this.chapter = chapter;
        this.paragraph = paragraph;
        // An unset format is read from an empty string
        this.chapterNumberFormat = ChapterNumberFormat.fromString(getSetting("chapter-number-format", ""));
    }

    // A setting of the chapter, else of the book, else the default
    private String getSetting(String name, String defaultValue) {
        // A null chapter or book is skipped; the chapter's value wins over the book's
        String value = chapter != null ? chapter.getSettings().get(name) : null;
        if (value == null && book != null) {
            value = book.getSettings().get(name);
        }
        return value != null ? value : defaultValue;
    }

    // --- book, chapter, paragraph

    public Book getBook() { return book; }
    /**
     * getBook and getModule give the same book; getParagraph, getVerse and getPassage the same
     * paragraph
     */
    public Book getModule() { return book; }
    public Chapter getChapter() { return chapter; }
    public Passage getParagraph() { return paragraph; }
    public Passage getVerse() { return paragraph; }
    public Passage getPassage() { return paragraph; }

    // The number of the verse written last, the last of a bridge ("5" of "4-5"), "0" before the first: what belongs
    // after a verse (a reading's progress, an annotation) is written where it matches the reference's BookLocator.getBookNumber()
    public String getBookNumber() {
        // Without a dash lastIndexOf gives -1, so the whole number is parsed
        return String.valueOf(verseNumber != null ? StringUtils.parseNumber(verseNumber.substring(verseNumber.lastIndexOf('-') + 1)) : 0);
    }

    public boolean isIntroduction() { return paragraph != null && paragraph.isIntroduction(); }

    // References are linked when the book asks for it
    public boolean isParsingReferences() { return book != null && book.getSettings().getBoolean("show-scripture-refs"); }

    // Whether references are parsed in glossary books only
    public boolean isGlossaryRestricted() { return book != null && book.getSettings().getBoolean("ref-parse-glossary-only"); }

    // --- the current line (the text of the current token)

    public void setText(String text) { this.text = text; }
    /**
     * getText, getRawLine, getLine and getVerseText all give the one current line; setVerseText
     * replaces it
     */
    public String getText() { return text; }
    public String getRawLine() { return text; }
    public String getLine() { return text; }
    public String getVerseText() { return text; }
    public void setVerseText(String text) { this.text = text; }
    /**
     * Null and empty both count as no text
     */
    public boolean hasText() { return text != null && !text.isEmpty(); }
    public void clearText() { text = null; }
    public void clearLine() { text = null; }

    // The line has been written (or used up by a table, sidebar...); anything written so far needs a space before a verse
    public void setTextWritten(boolean written) { textWritten = written; }
    /**
     * The same flag as setTextWritten
     */
    public void setLineConsumed(boolean consumed) { textWritten = consumed; }
    public boolean needsSpace() { return textWritten; }

    // A list counter line (e.g. \zlic) has been applied: its number is not shown
    public void resetNumbering() {
        // Counts as written, so what follows still gets its space, and the line is dropped
        textWritten = true;
        text = null;
    }

    // --- verse

    // A new verse restarts the numbering of its phrases and phrase files
    public void setVerseNumber(String verseNumber) {
        this.verseNumber = verseNumber;
        // Phrase numbers and file indexes count within one verse
        phraseNumber = 0;
        fileIndex = 0;
    }

    public String getVerseNumber() { return verseNumber; }
    /**
     * The placement key is the verse number itself
     */
    public String getPlacementKey() { return verseNumber; }

    // Verse and phrase ids are verse numbers ("16", "16a"), after a prefix when a page holds several chapters
    public String getIdPrefix() { return idPrefix; }
    /**
     * The same prefix under another name
     */
    public String getReferencePrefix() { return idPrefix; }

    // The anchor of the current verse, for its notes and bookmarks
    public String getAnchorId() { return idPrefix + (verseNumber != null ? verseNumber : ""); }

    public String getLastAnchorId() { return lastAnchorId; }
    /**
     * Null becomes empty, so the id can always be joined and compared
     */
    public void setLastAnchorId(String id) { lastAnchorId = id != null ? id : ""; }

    public void setVerseId(String verseId) { this.verseId = verseId; }
    public String getVerseId() { return verseId; }

    // A started verse queues its end (notes, bookmarks, AFTER formatters) and ends the chapter start
    public void setVerseStarted(boolean started) {
        // Ending a verse leaves chapterStart as it is; only a new chapter label sets it again
        queuedParagraph = started;
        if (started) {
            chapterStart = false;
        }
    }

    public boolean hasQueuedParagraph() { return queuedParagraph; }
    public void setQueuedParagraph(boolean queued) { queuedParagraph = queued; }

    public void setOffset(int offset) { this.offset = offset; }

    // Rewinds to the start of the verse text before the formatters run
    public void reset() { offset = 0; }

    public boolean isTextSelected() { return textSelected; }

    // --- verse divs, phrases and levels

    public void setVerseDivOpen(boolean open) { verseDivOpen = open; }
    /**
     * hasOpenWrapper, isSectionOpen and setSectionOpen all read or write verseDivOpen
     */
    public boolean hasOpenWrapper() { return verseDivOpen; }

    public void setFileNames(FileNames fileNames) { this.fileNames = fileNames; }
    public FileNames getFileNames() { return fileNames; }
    /**
     * Phrase mode is on exactly when file names are set; hasVerseLevels tests the same
     */
    public boolean isPhraseMode() { return fileNames != null; }
    public FileNames getVerseLevels() { return fileNames; }
    public boolean hasVerseLevels() { return fileNames != null; }
    public boolean usesLevels() { return Chapter.hasPhraseLevels(chapter); }

    // Phrases are highlighted when the audio has phrase timings and the option is on
    public boolean isPhraseHighlighting() { return isPhraseMode() && displayOptions.getBoolean("audio-highlight-phrase"); }

    // Extra phrase-ending characters of this book
    public String getPhraseChars() { return getSetting("audio-phrase-end-chars", ""); }

    public int getPhraseIndex() { return phraseIndex; }
    public void setPhraseIndex(int phraseIndex) { this.phraseIndex = phraseIndex; }
    public void nextPhrase() { phraseNumber++; }
    public int getPhraseNumber() { return phraseNumber; }

    public void setSpanId(String spanId) { this.spanId = spanId; }
    public void setSpanOpen(boolean open) { spanOpen = open; }
    public boolean isInPhrase() { return spanOpen; }

    // The level of the content: set for the chapter (span level), then per verse (level type)
    public void setSpanLevel(LevelType level) { this.level = level; }
    /**
     * Span level and level type are one field: the later call wins
     */
    public void setLevelType(LevelType level) { this.level = level; }
    public LevelType getLevel() { return level; }
    public LevelType getContentLevel() { return level; }
    public LevelType getLevelType() { return level; }

    public void setLevelName(String name) { levelName = name; }
    public void setLevelIndex(int index) { levelIndex = index; }
    public void setLevelMarked(boolean marked) { levelMarked = marked; }

    // The index of the verse's next phrase audio file (FileNames.forLocator gives its label)
    public int getFileIndex() { return fileIndex; }
    /**
     * Incremented first, so after setVerseNumber the first file of a verse is 1
     */
    public int nextFileIndex() { return ++fileIndex; }

    // --- chapter number and label

    public ChapterNumberFormat getChapterNumberFormat() { return chapterNumberFormat; }
    /**
     * Three names for one format; setting it changes all three
     */
    public ChapterNumberFormat getChapterNumberStyle() { return chapterNumberFormat; }
    public ChapterNumberFormat getPosition() { return chapterNumberFormat; }
    public void setChapterNumberFormat(ChapterNumberFormat format) { chapterNumberFormat = format; }

    // The label of a new chapter, kept for its drop cap; the chapter starts again
    public void setChapterLabel(String label) {
        // Null becomes empty; a label starts the chapter again, even within a page
        chapterLabel = label != null ? label : "";
        chapterStart = true;
    }

    /**
     * The drop cap text is the chapter label
     */
    public String getDropCapText() { return chapterLabel; }
    public void setDropCapText(String text) { chapterLabel = text != null ? text : ""; }

    // A \cl line gives the label text itself
    public String getChapterLabelText() { return text; }

    // The label has been written: neither the \cl line nor the chapter number is shown again
    public void clearChapterLabel() {
        // Clears both the \cl line and the stored label
        text = null;
        chapterLabel = "";
    }

    public void setLabelPending(boolean pending) { labelPending = pending; }
    /**
     * Both names set the same flag
     */
    public void setChapterLabelPending(boolean pending) { labelPending = pending; }
    public void setTitlePending(boolean pending) { titlePending = pending; }

    // No verse has been started since the chapter began
    public boolean isChapterStart() { return chapterStart; }

    public boolean isAtParagraphStart() { return atParagraphStart; }
    public void setAtParagraphStart(boolean atStart) { atParagraphStart = atStart; }

    // --- blocks

    public boolean isParagraphOpen() { return paragraphOpen; }
    /**
     * The paragraph and block names share one flag
     */
    public boolean hasOpenBlock() { return paragraphOpen; }
    public void setParagraphOpen(boolean open) { paragraphOpen = open; }
    public void setBlockOpen(boolean open) { paragraphOpen = open; }

    // Forgets the closed paragraph's held-back output and verse div
    public void resetParagraph() {
        paragraphOpen = false;
        pendingOutput = "";
        verseDivOpen = false;
    }

    public boolean isResourceBlockOpen() { return notesBlockOpen; }
    public boolean isNotesBlockOpen() { return notesBlockOpen; }
    public void setResourceBlockOpen(boolean open) { notesBlockOpen = open; }
    public void setNotesBlockOpen(boolean open) { notesBlockOpen = open; }

    public boolean isSectionOpen() { return verseDivOpen; }
    public void setSectionOpen(boolean open) { verseDivOpen = open; }

    // A prose paragraph has started a line; poetry after it needs space above
    public void setAtLineStart(boolean atStart) {
        atLineStart = atStart;
        // Only a start clears afterHeading; ending a line keeps it
        if (atStart) {
            afterHeading = false;
        }
    }

    public void setAfterHeading(boolean afterHeading) { this.afterHeading = afterHeading; }
    /**
     * Space above only at a line start that does not follow a heading
     */
    public boolean needsTopSpacing() { return atLineStart && !afterHeading; }

    // --- layout

    public void setVerseByVerse(boolean verseByVerse) { this.verseByVerse = verseByVerse; }
    public boolean isVerseByVerse() { return verseByVerse; }
    public void setOneVersePerLine(boolean oneVersePerLine) { this.oneVersePerLine = oneVersePerLine; }

    // Verse-by-verse verses are blocks shaded in turn (block1, block2)
    public boolean usesBlocks() { return verseByVerse; }
    /**
     * getBlockIndex and getShadeIndex give the same index, which starts at 1
     */
    public int getBlockIndex() { return shadeIndex; }
    public int getShadeIndex() { return shadeIndex; }
    public void setShadeIndex(int index) { shadeIndex = index; }

    // One verse per line puts each verse in its own block, which the verse ends
    public boolean usesVerseBlocks() { return oneVersePerLine; }
    /**
     * Paragraph end and verse blocks both follow the one-verse-per-line option
     */
    public boolean isParagraphEnd() { return oneVersePerLine; }

    // A story book is shown page by page
    public boolean isPaged() { return chapter != null && chapter.isStoryBook(); }
    /**
     * A new options object on each call, read from the display options
     */
    public LayoutOptions getLayoutOptions() { return new LayoutOptions(displayOptions.getBoolean("use-sections")); }

    // Lists: the counter of each level and the open list tags
    public List<Integer> getCounters() { return counters; }
    public List<String> getOpenTags() { return openTags; }
    public List<String> getHeadingMarkers() { return headingMarkers; }

    // --- held-back output

    public String getPendingOutput() { return pendingOutput; }
    public void setPendingOutput(String html) { pendingOutput = html != null ? html : ""; }
    /**
     * Appends, where setPendingOutput replaces
     */
    public void appendPending(String html) { pendingOutput += html; }
    public void clearPending() { pendingOutput = ""; }
    public boolean hasPendingText() { return !pendingOutput.isEmpty(); }
    public String getPendingText() { return pendingOutput; }
    public void clearPendingText() { pendingOutput = ""; }
    /**
     * Once set, a partial paragraph's output is let through
     */
    public void setPendingWritten(boolean written) { pendingWritten = written; }

    // A part of a chapter holds its output back until its first verse has written it
    public boolean isOutputEnabled() { return paragraph == null || !paragraph.isPartial() || pendingWritten; }

    // --- annotations, notes and display options

    public void setChapterMarks(List<Section> sections) { this.sections = sections != null ? sections : new ArrayList<>(); }
    public List<Section> getSections() { return sections; }
    public void setAnnotationSet(AnnotationSet annotationSet) { this.annotationSet = annotationSet; }
    public AnnotationSet getAnnotationSet() { return annotationSet; }
    /**
     * Null falls back to empty settings, so each option reads as its default
     */
    public void setDisplayOptions(Settings options) { displayOptions = options != null ? options : new Settings(); }
    /**
     * No sections means no annotations; otherwise they show unless the option is "false", and
     * unset counts as on
     */
    public boolean showsAnnotations() { return !sections.isEmpty() && !"false".equals(displayOptions.get("show-annotations")); }
    /**
     * Verse 1's number shows unless hide-verse-number-1 is set
     */
    public boolean showsFirstVerseNumber() { return !displayOptions.getBoolean("hide-verse-number-1"); }

    // The videos placed in this chapter
    public List<MediaItem> getMediaItems() { return mediaItems; }
    /**
     * True when media items are placed in the chapter
     */
    public boolean hasNotes() { return !mediaItems.isEmpty(); }

    public boolean isPlanProgressWritten() { return planProgressWritten; }
    /**
     * Set once the plan progress block has been written for this chapter
     */
    public void setPlanProgressWritten(boolean written) { planProgressWritten = written; }

    // How the page is laid out
    public static class LayoutOptions {

        private final boolean sections;

        public LayoutOptions(boolean sections) {
            this.sections = sections;
        }

        // Each heading opens a section block
        public boolean usesSections() { return sections; }
    }
}
