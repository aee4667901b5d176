/*
 * Parses app-definition XML with a RequestBuilder and checks the BookContext model it builds. Most
 * tests parse the sample app definition from the assets folder into a fresh project, passing no
 * collection or book. One test then parses a book-details file into an existing collection and
 * book, and another parses inline XML of story books. The assertions cover collections, books,
 * audio, features, layouts, styles, strings, plans, resources, the assistant and radio stations,
 * plus the rewrites the parse applies: moving settings to the collection, splitting an old
 * setting, dropping strings.
 */
package app.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.AppDefinition;
import app.Layout;

import assistants.Assistant;
import assistants.Task;
import assistants.TaskContext;

import common.AudioFile;
import common.Settings;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import layouts.LayoutMode;

import library.BookFormat;
import library.StoryAudioMode;

import model.Book;
import model.BookContext;
import model.Chapter;
import model.Passage;

import org.junit.Test;

import plans.Plan;

public class BundleXmlHandlerTest {

    /**
     * The path is relative to the working directory, so the tests must run from the module root
     * where the assets live.
     */
    private static final String ASSETS = "src/main/assets/";

    /**
     * Sets the project, collection and book that the parse fills in before parsing. The
     * try-with-resources closes the stream whether the parse succeeds or throws.
     */
    private static void parse(BookContext project, Book collection, Chapter book, InputStream stream) throws Exception {
        RequestBuilder builder = new RequestBuilder();
        builder.setProject(project);
        builder.setBookCollection(collection);
        builder.setBook(book);
        try (InputStream in = stream) {
            builder.parse(in);
        }
    }

    /**
     * Each call builds a new BookContext, so no parsed state is shared between tests.
     */
    private static BookContext parseSample() throws Exception {
        BookContext project = new BookContext();
        parse(project, null, null, new FileInputStream(ASSETS + "app-definition.xml"));
        return project;
    }

    /**
     * Encodes the text as UTF-8 bytes so inline XML reaches the parser as a byte stream, the same
     * way the asset files do.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheCollectionAndItsBooks() throws Exception {
        BookContext project = parseSample();
        Book collection = project.getBookCollection("C01");
        // Parsing the whole-app file makes C01 the current collection; assertSame checks that it
        // is the same object, not an equal copy.
        assertSame(collection, project.getCurrentBook());
        assertEquals("en", collection.getLanguage().getValue());
        assertEquals("Sample Bible", collection.getNames().get("en"));
        assertEquals("Bible exemple", collection.getNames().get("fr"));
        assertEquals("SB", collection.getAbbreviations().get("en"));
        assertEquals("collection.png", collection.getImage().getFilename());
        assertEquals("collection-image.png", collection.getImageInfo().getFilename());
        assertEquals("Bible", collection.getTextStyles().getName());
        assertEquals("epub-cover.png", collection.getEpub().getFilename());
        assertEquals("Andika", collection.getStylesInfo().getFontFamily());
        assertEquals(20, collection.getStylesInfo().getTextSize());
        assertEquals(Arrays.asList("Andika", "Charis"), collection.getFontChoice().getFontNames());
        // The footer keeps its inline markup and newline as plain text.
        assertEquals("Text <b>public domain</b>, <i>see</i> <a href=\"https://ebible.org\">ebible.org</a>\nSample app",
                collection.getFooters().get("en"));
        // the quiz does not count towards the collection's chapters and introductions; the picture book's pages do
        assertEquals(5, collection.getCount());

        List<Chapter> books = collection.getBooks();
        assertEquals(5, books.size());
        // The tests reach books by index, so they rely on the sample listing John first and the
        // quiz third.
        Chapter john = books.get(0);
        assertEquals("JHN", john.getId());
        assertEquals("John", john.getName());
        assertEquals("Jhn", john.getAbbreviation());
        assertEquals(BookFormat.SFM, john.getFormat());
        assertEquals(2, john.getChapterCount());
        assertEquals(1, john.getIntroCount());
        assertEquals("JHN.sfm", john.getFilename());
        assertEquals(Arrays.asList("Gospel of John"), john.getAdditionalNames());
        // A verse mapping is kept as a string key and a string value, here 3:16 mapped to itself.
        assertEquals("3:16", john.getVerseMappings().get("3:16"));
        // Book settings come back as strings, while the quiz's settings below are read as a typed
        // boolean.
        assertEquals("true", john.getSettings().get("show-verse-numbers"));

        Chapter quiz = books.get(2);
        assertTrue(quiz.hasQuiz());
        assertEquals("QZ1.txt", quiz.getFilename());
        assertTrue(quiz.getQuiz().getSettings().getBoolean("shuffle-questions"));
    }

    @Test
    public void readsTheAudioOfChaptersAndOfTheApp() throws Exception {
        BookContext project = parseSample();
        Chapter john = project.getBookCollection("C01").getBooks().get(0);
        // The chapter is looked up by its number, 1, not by a list index.
        Passage chapter = john.getChapter(1);
        AudioFile audio = chapter.getAudio();
        assertEquals("JHN-01.mp3", audio.getFilename());
        assertEquals("assets", audio.getSource());
        assertEquals(60000, audio.getLength());
        assertEquals("JHN-01-timing.txt", chapter.getTiming());
        assertEquals("music.mp3", chapter.getBackgroundAudio().getFilename());
        // John, an SFM book, has the NONE story-audio mode.
        assertEquals(StoryAudioMode.NONE, john.getStoryAudioMode());

        assertEquals(1, project.getAudioFiles().size());
        // The key set is copied to a List because a Set never equals a List; with a single key,
        // the set's order does not matter.
        assertEquals(Arrays.asList("welcome.mp3"), List.copyOf(project.getAudioFiles().get(0).getFilenames().keySet()));
    }

    @Test
    public void readsFeaturesOfEachTypeAndMovesCollectionSettings() throws Exception {
        BookContext project = parseSample();
        AppDefinition definition = project.getAppDefinition();
        Settings collection = project.getBookCollection("C01").getSettings();
        // app settings that belong to each collection are moved there
        assertEquals("true", collection.get("show-footnotes"));
        // The setting is moved, not copied: it exists on the collection and is gone from the app
        // settings.
        assertFalse(definition.getSettings().hasSetting("show-footnotes"));
        // an old setting is split into the settings that replaced it
        assertFalse(collection.hasSetting("bc-allow-copy-share"));
        assertEquals("false", collection.get("bc-allow-copy-text"));
        assertEquals("false", collection.get("bc-allow-long-press-select"));
        // Feature groups are maps of strings, so false and true are compared as text.
        assertEquals("false", definition.getEpubFeatures().get("epub-include-audio"));
        assertEquals("false", definition.getSyncFeatures().get("sync-enabled"));
        assertEquals("true", project.getPlans().getFeatures().get("plan-reminders"));
        assertEquals("true", project.getResourceCollections().getFeatures().get("resources-menu"));
        assertEquals("true", project.getResourceCollections().get(0).getFeatures().get("resource-popup"));

        Layout layout = definition.getLayouts().getLayout(LayoutMode.TWO_PANE);
        assertTrue(layout.isEnabled());
        // TWO_PANE is both enabled and the default layout.
        assertEquals(LayoutMode.TWO_PANE, definition.getLayouts().getDefaultLayout());
        assertEquals("true", layout.getFeatures().get("layout-sync-scroll"));
        assertEquals(2, layout.getCollections().size());
        // Index 1 is the layout's second collection, and it carries its own image.
        assertEquals("collection.png", layout.getCollections().get(1).getImage().getFilename());
        assertEquals("Texte", definition.getTabTypes().get(0).getTitles().get("fr"));
    }

    @Test
    public void readsStylesStringsAndTexts() throws Exception {
        BookContext project = parseSample();
        AppDefinition definition = project.getAppDefinition();
        assertTrue(definition.isScriptureApp());
        // the ui styles take the app's default font
        assertEquals("Andika", definition.getStyleProperty("ui.selector.book", "font-family"));
        // custom styles become markers
        assertTrue(definition.getMarkers().hasMarker("wj"));
        assertTrue(definition.getMarkers().hasMarker("sidebar"));
        assertTrue(definition.getMarkers().hasMarker("qt"));
        assertEquals("#FFFFFF", definition.getMainColorTheme().get("background"));
        // unused, legacy and scripture-app-only strings are dropped
        assertEquals("Paramètres", definition.getStrings().get("Menu_Settings").get("fr"));
        assertFalse(definition.getStrings().containsKey("Menu_About"));
        assertFalse(definition.getStrings().containsKey("Settings_Interface"));
        assertFalse(definition.getStrings().containsKey("Button_Read"));

        Book collection = project.getBookCollection("C01");
        assertEquals("World English Bible\n\nPublic domain", collection.getTextStore().getText("copyright-text"));
        // A text entry that is absent comes back as null.
        assertNull(collection.getTextStore().getEntry("license-text"));
    }

    @Test
    public void readsPlansResourcesTheAssistantAndRadio() throws Exception {
        BookContext project = parseSample();
        Plan plan = project.getPlans().get(0);
        assertEquals("gospel", plan.getId());
        assertEquals(7, plan.getDays());
        assertEquals("John in a week", plan.getTitle().get("en"));
        assertEquals("plan.png", plan.getImageInfo().getFilename());
        assertEquals("plan-gospel.txt", plan.getFilename());

        assertEquals("Study notes", project.getResourceCollections().get(0).getTitle());
        assertEquals("notes.xml", project.getResourceCollections().get(0).getFilename());
        assertEquals("90%", project.getResourceCollections().get(0).getStyleSheet().getStyle(".content").getProperty("font-size"));

        Assistant assistant = project.getAssistant();
        assertTrue(assistant.isEnabled());
        assertEquals("You help readers understand the text.", assistant.getRole());
        assertEquals("Ask about the text", assistant.getHeading().get("en"));
        assertEquals("Check every answer against the text.", assistant.getFooter().get("en"));
        assertEquals("sample-model", assistant.getProviders().get(0).getModel());
        assertEquals("0.2", assistant.getProviders().get(0).getFeatures().get("temperature"));
        Task task = assistant.getTasks().get(0);
        assertEquals("Summary", task.getName().get("en"));
        assertEquals("Summarize this chapter", task.getTitle().get("en"));
        assertEquals("Summarize the chapter in three sentences.", task.getPrompt());
        assertEquals(Arrays.asList(TaskContext.CHAPTER, TaskContext.BOOK), task.getContexts());
        // The task's collection list resolves to the C01 collection of the same project.
        assertEquals(Arrays.asList(project.getBookCollection("C01")), task.getBookCollections());

        assertEquals("Sample Radio", project.getRadioStations().get(0).getName());
        assertEquals("https://radio.example.org/stream", project.getRadioStations().get(0).getStreamUrl());
    }

    @Test
    public void readsABookDetailsFileIntoItsBook() throws Exception {
        BookContext project = parseSample();
        Book collection = project.getBookCollection("C01");
        Chapter john = collection.getBooks().get(0);
        // With the collection and John passed in, the details file adds chapter 2's audio and
        // timing to the existing John object instead of creating a new book.
        parse(project, collection, john, new FileInputStream(ASSETS + "book-details-C01-JHN.xml"));
        assertEquals("JHN-02.mp3", john.getChapter(2).getAudio().getFilename());
        assertEquals(45000, john.getChapter(2).getAudio().getLength());
        assertEquals("JHN-02-timing.txt", john.getChapter(2).getTiming());
        // a book-details file leaves the collection's settings alone
        assertEquals("false", collection.getSettings().get("bc-allow-copy-text"));
    }

    @Test
    public void storyBooksTakeTheirAudioModeFromTheirAudio() throws Exception {
        BookContext project = new BookContext();
        // Both books are Bloom stories with one chapter each. S1 has a page with image motion and
        // an audio element holding one phrase file; S2 has no audio element.
        parse(project, null, null, xml("<app-definition><books id='C02'>"
                + "<book id='S1' type='story' bloom='true'><ct c='1'/>"
                + "<page num='1' char='narrator'><image-motion start='0 0 10 10' end='5 5 10 10'/>"
                + "<image-filename>page1.jpg</image-filename></page>"
                + "<audio><f id='p1'>phrase1.mp3</f></audio></book>"
                + "<book id='S2' type='story' bloom='true'><ct c='1'/></book>"
                + "</books></app-definition>"));
        List<Chapter> books = project.getBookCollection("C02").getBooks();
        assertEquals("page1.jpg", books.get(0).getPage(1).getImageFilename());
        assertEquals(1, books.get(0).getChapter(1).getPhraseAudio().size());
        // S1 has a phrase file, so its mode is FILE_PER_PHRASE.
        assertEquals(StoryAudioMode.FILE_PER_PHRASE, books.get(0).getStoryAudioMode());
        // S2 has no phrase audio, so its mode is SINGLE_FILE.
        assertEquals(StoryAudioMode.SINGLE_FILE, books.get(1).getStoryAudioMode());
        // an app of Bloom books only has no search
        assertEquals("false", project.getAppDefinition().getSettings().get("search"));
    }
}
