package model;

import app.FontChoice;
import app.StylesInfo;

import bloom.story.PageSplitter;

import book.StoryType;

import common.AudioFile;
import common.BookFile;
import common.ItemList;
import common.Settings;
import common.TextDirection;
import common.TextMap;
import common.TextStore;

import io.bytes.ByteStreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import library.BookFormat;
import library.BookType;
import library.Epub;
import library.StoryAudioMode;

import quiz.Quiz;
import quiz.QuizReader;

// A book of a collection: its names, files, chapters and audio.
// Its text is read from its file on first use (see setTextSource).
public class Chapter {

    // Opens the file the book's text is read from
    public interface TextSource {
        InputStream open() throws IOException;
    }

    // The scripts of a book by file name
    public static class Scripts extends HashMap<String, common.ResourceFile> {

        public common.ResourceFile find(String name) {
            // Null when no script has this name.
            return get(name);
        }
    }

    private final String id;
    /**
     * A TreeMap keeps chapters in ascending number with the introduction (0) first. getParagraphs
     * and getNextParagraph rely on that order.
     */
    private final Map<Integer, Passage> chapters = new TreeMap<>();
    private final ChapterSelector tokens = new ChapterSelector();
    private final Map<Integer, Footnote> phraseInfo = new HashMap<>();
    private final Scripts scripts = new Scripts();
    private final Map<Integer, String> chapterAudioSources = new HashMap<>();
    private final ItemList<AudioFile> audioFiles = new ItemList<>(AudioFile::new);
    private final ItemList<BookFile> files = new ItemList<>(BookFile::new);
    private final VerseMappings verseMappings = new VerseMappings();
    private final List<String> additionalNames = new ArrayList<>();
    private final TextMap footers = new TextMap();
    private final TextMap textMap = new TextMap();
    private final TextStore textStore = new TextStore();
    private final Settings settings = new Settings();
    private final StylesInfo stylesInfo = new StylesInfo();
    private final FontChoice fontChoice = new FontChoice();
    private final Epub epub = new Epub();
    private Quiz quiz;
    private BookType type = BookType.DEFAULT;
    private BookFormat format = BookFormat.SFM;
    private StoryAudioMode storyAudioMode = StoryAudioMode.NONE;
    private StoryType storyType;
    private boolean bloom;
    private String bloomId;
    private String name;
    private String abbreviation;
    private String shortName;
    private String caption;
    private String group;
    private String subgroup;
    private String section;
    private String runningHeader;
    private String mainTabType;
    private String portions;
    private String filename;
    private String audioSource;
    private String audioChapters;
    private String chapterNumbers;
    private String labelPrefix;
    private TextSource textSource;
    private boolean loaded;
    private Passage current;
    private int chapterCount;
    private int introCount;
    private int footerId;

    public Chapter(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public BookFormat getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getFilename() {
        return filename;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public int getIntroCount() {
        return introCount;
    }

    public boolean isBloom() {
        return bloom;
    }

    public boolean isStoryBook() {
        return type == BookType.STORY;
    }

    public boolean hasQuiz() {
        return type == BookType.QUIZ;
    }

    // A quiz's questions are no chapters
    public boolean isExcludedFromCount() {
        return hasQuiz();
    }

    // The quiz of a quiz book, its questions read from its file on first use
    public Quiz getQuiz() {
        // load() runs first so that a quiz book's questions are read into the quiz returned here.
        // A book with no text, or one that is not a quiz, gets an empty quiz.
        load();
        if (quiz == null) {
            quiz = new Quiz();
        }
        return quiz;
    }

    // The chapter with this number, made when it is first asked for
    public Passage getChapter(int number) {
        // Does not call load(), since SfmReader makes chapters through this while reading. The id
        // joins the book id and the number: book JHN, chapter 3 gives JHN3, and the introduction
        // gives JHN0.
        Passage chapter = chapters.get(number);
        if (chapter == null) {
            chapter = new Passage(number);
            chapter.setId(id + number);
            chapters.put(number, chapter);
        }
        return chapter;
    }

    // A story book's pages are its chapters
    public Passage getPage(int number) {
        return getChapter(number);
    }

    // The chapter with this number, or null if the book has none
    public Passage getParagraph(int number) {
        load();
        // Unlike getChapter, this makes no chapter: a number the book lacks gives null.
        return chapters.get(number);
    }

    public Passage findParagraph(int number) {
        return getParagraph(number);
    }

    // The chapters, without the introduction
    public List<Passage> getParagraphs() {
        load();
        List<Passage> list = new ArrayList<>();
        for (Passage chapter : chapters.values()) {
            if (!chapter.isIntroduction()) {
                list.add(chapter);
            }
        }
        return list;
    }

    // The chapters listed in the chapter menu
    public List<Passage> getMenuParagraphs() {
        return getParagraphs();
    }

    // The introduction, or null
    public Passage getIntro() {
        return getParagraph(0);
    }

    public boolean hasIntro() {
        Passage intro = getIntro();
        // An introduction without tokens counts as none, so getFirstParagraph falls back to the
        // first chapter.
        return intro != null && !intro.getTokens().isEmpty();
    }

    // The introduction if there is one, else the first chapter
    public Passage getFirstParagraph() {
        if (hasIntro()) {
            return getIntro();
        }
        List<Passage> list = getParagraphs();
        // Null when the book has no chapters at all.
        return list.isEmpty() ? null : list.get(0);
    }

    // The text of a book without chapters (such as a glossary): its first part
    public Passage getContent() {
        return getFirstParagraph();
    }

    // The chapter after this one, or null
    public Passage getNextParagraph(Passage chapter) {
        load();
        // In ascending order the first higher number is the next chapter and gaps are skipped:
        // after 3 in {0, 1, 3, 7} comes 7.
        for (Passage next : chapters.values()) {
            if (next.getNumber() > chapter.getNumber()) {
                return next;
            }
        }
        return null;
    }

    // The chapter shown, the first one until another is chosen
    public Passage getCurrentParagraph() {
        // While current is null this falls back to the first paragraph, which loads the text.
        return current != null ? current : getFirstParagraph();
    }

    // The tokens of the book's title (\mt...) that come before its first chapter
    public ChapterSelector getTokens() {
        load();
        return tokens;
    }

    // Where the book's text is read from on first use
    public void setTextSource(TextSource textSource) {
        // Clearing the flag makes the next load() read the new source. Chapters already read are
        // kept, so a second read adds its tokens to them.
        this.textSource = textSource;
        this.loaded = false;
    }

    // Reads the book's text from its file, once
    public void load() {
        if (loaded || textSource == null) {
            return;
        }
        // The flag is set before reading because getQuiz() and SfmReader's calls to getTokens()
        // call load() again while the read runs; they return at once instead of opening the file
        // anew. A failed read is not tried again.
        loaded = true;
        try (InputStream stream = textSource.open()) {
            if (hasQuiz()) {
                new QuizReader().read(stream, getQuiz());
            } else if (format == BookFormat.HTML) {
                // a Bloom picture book: each of its pages becomes a chapter with its own HTML
                String html = new String(ByteStreamUtil.toByteArray(stream), StandardCharsets.UTF_8);
                if (PageSplitter.hasBloomFormatVersion(html)) {
                    new PageSplitter(this).splitIntoPages(html, null);
                }
            } else {
                new SfmReader().read(stream, this);
            }
        } catch (IOException e) {
            // The getters that call load() declare no exception, so a read failure reaches their
            // callers as an UncheckedIOException.
            throw new UncheckedIOException("Cannot read the text of " + id, e);
        }
    }

    public String getBookCode() {
        return id;
    }

    public String getBookId() {
        return id;
    }

    // The book's id, by which the renderer finds its position in the collection
    public String getNumber() {
        return id;
    }

    // What the book is a part of in other collections: the same book id
    public String getReference() {
        return id;
    }

    // What the text is: books read from the same file hold the same text
    public String getContentKey() {
        // A book without a filename falls back to its id and counts as its own text.
        return filename != null ? filename : id;
    }

    public String getTitle() {
        // An empty running header counts as none. The name comes next, then the id.
        if (runningHeader != null && !runningHeader.isEmpty()) {
            return runningHeader;
        }
        return name != null ? name : id;
    }

    public boolean isGlossary() {
        // Only the exact, case-sensitive id GLO marks a glossary.
        return id.equals("GLO");
    }

    // The word put before each chapter number (\cl before the first \c), such as Psalm
    public String getLabelPrefix() {
        return labelPrefix;
    }

    public boolean hasLabelPrefix() {
        return labelPrefix != null && !labelPrefix.isEmpty();
    }

    public boolean hidesChapterLabel() {
        return settings.getBoolean("hide-chapter-label");
    }

    // The language of the book when it differs from its collection's
    public FieldValue getLanguage() {
        // The value is null when the styles are inherited from the collection.
        return new FieldValue(stylesInfo.isInherited() ? null : stylesInfo.getLanguageCode());
    }

    // The text direction of the book, empty when it is its collection's
    public TextDirection getTextDirection() {
        return stylesInfo.isInherited() ? TextDirection.NONE : stylesInfo.getTextDirection();
    }

    public Book.PageSize getPageSize() {
        return new Book.PageSize(settings);
    }

    public Book.Scale getScale() {
        return new Book.Scale(settings);
    }

    public boolean hasFooter() {
        return !footers.isEmpty();
    }

    // The footer of the book: the one its footers map to in the app
    public ViewIds getFooterIds() {
        ViewIds ids = new ViewIds();
        if (hasFooter()) {
            // The list stays empty while the book has no footers. footerId is 0 until setFooterId
            // is called.
            ids.add(footerId);
        }
        return ids;
    }

    public void setFooterId(int footerId) {
        this.footerId = footerId;
    }

    // The phrase information of a chapter's audio, or null
    public Footnote getFootnote(Passage chapter) {
        // Null for a null chapter or for one without phrase information.
        return chapter != null ? phraseInfo.get(chapter.getNumber()) : null;
    }

    // The audio of a chapter and its phrases, or null
    public Footnote getAudio(Passage chapter) {
        return getFootnote(chapter);
    }

    // The audio of the page with this id, made for it
    public Footnote createFootnote(String pageId) {
        // Every page with this id gets the same Footnote, filed by page number so
        // getFootnote(chapter) finds it. If no page matches, the Footnote is returned but filed
        // nowhere.
        Footnote footnote = new Footnote(this);
        for (Passage page : chapters.values()) {
            if (page.getId().equals(pageId)) {
                phraseInfo.put(page.getNumber(), footnote);
                page.setFootnote(footnote);
            }
        }
        return footnote;
    }

    public Scripts getScripts() {
        return scripts;
    }

    public boolean hasVerseMapping() {
        return !verseMappings.isEmpty();
    }

    public VerseMappings getVerseMapping() {
        return verseMappings;
    }

    // Whether any chapter has a picture
    public boolean hasImages() {
        // Goes through getParagraphs, so it loads the text and skips the introduction's picture.
        for (Passage chapter : getParagraphs()) {
            if (chapter.hasImage()) {
                return true;
            }
        }
        return false;
    }

    public boolean isImageEnabled() {
        // Only the exact value "false" turns pictures off; a missing setting leaves them on.
        return !"false".equals(settings.get("show-images"));
    }

    // Whether all chapters are rendered ahead, when the book is opened
    public boolean isPrerenderEnabled() {
        return settings.getBoolean("prerender-chapters");
    }

    // A story's audio is cut into phrases, each a part of a page
    public boolean isPartialAudio() {
        return storyAudioMode == StoryAudioMode.FILE_PER_PHRASE;
    }

    // A story's audio is one file that goes on from page to page
    public boolean isAudioContinuous() {
        return storyAudioMode == StoryAudioMode.SINGLE_FILE;
    }

    // Whether an audio file is played from outside the app
    public boolean hasExternalMedia() {
        for (AudioFile audio : audioFiles) {
            // A null source counts as coming from the assets. The book-wide audioSource is checked
            // after the files.
            if (audio.getSource() != null && !audio.getSource().equals("assets")) {
                return true;
            }
        }
        return audioSource != null && !audioSource.equals("assets");
    }

    public static boolean isStory(Chapter book) {
        return book != null && book.isStoryBook();
    }

    // A story shown page by page
    public static boolean isStoryView(Chapter book) {
        // A story whose audio mode is NONE is not shown page by page.
        return isStory(book) && book.storyAudioMode != StoryAudioMode.NONE;
    }

    public static boolean hasQuiz(Chapter book) {
        return book != null && book.hasQuiz();
    }

    // Ids of a story's elements are prefixed with the page id, as all pages are shown at once
    public static boolean usesReferenceIds(Chapter book) {
        return isStory(book);
    }

    // Whether the audio plays a part of its file (from a start to a stop time)
    public static boolean hasAudioRange(Chapter book) {
        // Only the presence of audio-start-time counts, not its value.
        return book != null && book.settings.hasSetting("audio-start-time");
    }

    public static boolean containsImages(Chapter book) {
        return book != null && book.hasImages();
    }

    public static boolean hasPhraseLevels(Chapter book) {
        // True once createFootnote has filed phrase information for a page.
        return book != null && !book.phraseInfo.isEmpty();
    }

    public void setLabelPrefix(String labelPrefix) {
        this.labelPrefix = labelPrefix;
    }

    public String getChapterAudioSource(int chapter) {
        return chapterAudioSources.get(chapter);
    }

    public StoryAudioMode getStoryAudioMode() {
        return storyAudioMode;
    }

    public ItemList<AudioFile> getAudioFiles() {
        return audioFiles;
    }

    public ItemList<BookFile> getFiles() {
        return files;
    }

    public VerseMappings getVerseMappings() {
        return verseMappings;
    }

    public List<String> getAdditionalNames() {
        return additionalNames;
    }

    public TextMap getFooters() {
        return footers;
    }

    public TextMap getTextMap() {
        return textMap;
    }

    public TextStore getTextStore() {
        return textStore;
    }

    public Settings getSettings() {
        return settings;
    }

    public StylesInfo getStylesInfo() {
        return stylesInfo;
    }

    public FontChoice getFontChoice() {
        return fontChoice;
    }

    public Epub getEpub() {
        return epub;
    }

    public void setType(BookType type) {
        this.type = type;
    }

    public void setFormat(BookFormat format) {
        this.format = format;
    }

    public void setBloom(boolean bloom) {
        this.bloom = bloom;
    }

    public void setBloomId(String bloomId) {
        this.bloomId = bloomId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setRunningHeader(String runningHeader) {
        this.runningHeader = runningHeader;
    }

    public void setMainTabType(String mainTabType) {
        this.mainTabType = mainTabType;
    }

    public void setPortions(String portions) {
        this.portions = portions;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAudioSource(String audioSource) {
        this.audioSource = audioSource;
    }

    public void setAudioChapters(String audioChapters) {
        this.audioChapters = audioChapters;
    }

    public void setChapterNumbers(String chapterNumbers) {
        this.chapterNumbers = chapterNumbers;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setIntroCount(int introCount) {
        this.introCount = introCount;
    }

    public void setChapterAudioSource(int chapter, String source) {
        chapterAudioSources.put(chapter, source);
    }

    public void setStoryAudioMode(StoryAudioMode storyAudioMode) {
        this.storyAudioMode = storyAudioMode;
    }

    public void setStoryType(StoryType storyType) {
        this.storyType = storyType;
    }
}
