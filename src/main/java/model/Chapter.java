package model;

import app.FontChoice;
import app.StylesInfo;

import common.AudioFile;
import common.BookFile;
import common.ItemList;
import common.Settings;
import common.TextMap;
import common.TextStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import library.BookFormat;
import library.BookType;
import library.Epub;
import library.StoryAudioMode;

import quiz.Quiz;

// A book of a collection: its names, files, chapters and audio
public class Chapter {

    private final String id;
    private final Map<Integer, Paragraph2> chapters = new TreeMap<>();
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
    private int chapterCount;
    private int introCount;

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

    public Quiz getQuiz() {
        if (quiz == null) {
            quiz = new Quiz();
        }
        return quiz;
    }

    // The chapter with this number, made when it is first asked for
    public Paragraph2 getChapter(int number) {
        Paragraph2 chapter = chapters.get(number);
        if (chapter == null) {
            chapter = new Paragraph2(number);
            chapters.put(number, chapter);
        }
        return chapter;
    }

    // A story book's pages are its chapters
    public Paragraph2 getPage(int number) {
        return getChapter(number);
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
}
