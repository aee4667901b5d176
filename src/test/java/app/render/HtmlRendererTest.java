/*
 * Renders chapters, notes, glossary entries, about pages and custom pages of the sample book with
 * HtmlRenderer, and checks the html mostly by looking for substrings. setUp fetches the project,
 * the book, its JHN chapter and the project properties from the running application before each
 * test. Many tests first change a setting of the project or the book in place, then render afresh
 * through chapter(), which clears the paragraph's cached html. Some tests keep one renderer across
 * calls, either to read the notes a chapter render registers or to check that a later render
 * follows a setting changed after an earlier render.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.base.AppHost;

import common.Settings;
import common.TextDirection;

import config.LayoutMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import model.Book;
import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.ChapterSelector;
import model.Crossref;
import model.NoteRegistry;
import model.Passage;
import model.Token;
import model.TokenGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import output.OutputFormat;

import reference.TextRange;

import resource.Resource;

import styles.StyleRule;

// Renders the sample book (JHN.sfm of the app definition) as the app started from its Application reads it
@RunWith(RobolectricTestRunner.class)
public class HtmlRendererTest {

    /**
     * The project reached through the application; tests change its settings, layout mode, style
     * rules and book collections in place.
     */
    private BookContext project;
    private Book bible;
    private Chapter john;
    /**
     * The project's property map; the drop-cap test writes its chapter-number-format into it.
     */
    private Settings features;

    @Before
    public void setUp() {
        // The cast needs the Robolectric application to be an AppHost, because the project is
        // reached only through its component.
        AppHost app = (AppHost) RuntimeEnvironment.getApplication();
        project = app.getAppComponent().getProject();
        bible = project.getCurrentBook();
        // The sample book's JHN chapter, whose paragraphs 1 and 2 the tests render and whose notes
        // they read.
        john = bible.getChapter("JHN");
        features = project.getSettings().getProperties();
    }

    /**
     * Builds a new renderer on each call, so nothing set on one renderer, such as setAnchors,
     * carries into the next test's renders.
     */
    private HtmlRenderer renderer(OutputFormat format) {
        return new HtmlRenderer(project, format);
    }

    // A fresh render: the chapter's html is cached after its first render
    private String chapter(OutputFormat format, int number) {
        // Without this, a second render in the same test, as in the verse-by-verse tests, could
        // return the html cached by the first one instead of following the changed setting.
        john.getParagraph(number).setCachedHtml(null);
        return renderer(format).renderChapter(bible, john, john.getParagraph(number));
    }

    private static void assertHas(String html, String... parts) {
        // Every part must appear; the failure message names the missing part and prints the whole
        // html for inspection.
        for (String part : parts) {
            assertTrue("missing " + part + " in:\n" + html, html.contains(part));
        }
    }

    @Test
    public void chapterShowsVersesHeadingsNotesAndGlossaryWords() {
        String html = chapter(OutputFormat.APP, 1);
        assertHas(html, "In the beginning was the Word,", "<span class=\"v\">1</span>", "<span class=\"v\">23</span>",
                "as Isaiah the prophet said.", "The Word became flesh</div>", "John testifies about himself</div>",
                "<a href=\"F-0\"><sup>a</sup></a>", "<a href=\"X-0\">", "<a href=\"G-0-0\">Word</a>");
        // No raw backslash markers for footnotes, cross references or glossary words may survive
        // into the html.
        assertFalse(html, html.contains("\\f") || html.contains("\\x") || html.contains("\\w"));
    }

    @Test
    public void eachVerseDivClosesBeforeTheNextOpens() {
        String html = chapter(OutputFormat.APP, 1);
        // Only the body is counted, cut off where the script begins, so any divs in the head or in
        // scripts are left out.
        String body = html.substring(html.indexOf("<body"));
        body = body.substring(0, body.indexOf("<script"));
        // Splitting with limit -1 keeps trailing empty pieces, so each count is occurrences plus
        // one, and equal counts mean as many opening as closing div tags.
        assertEquals(body.split("<div", -1).length, body.split("</div>", -1).length);
        // The slice runs from verse 2's div to verse 3's div; a closing tag inside it shows verse
        // 2 was closed before verse 3 opened.
        String two = body.substring(body.indexOf("<div id=\"2\""), body.indexOf("<div id=\"3\""));
        assertTrue(two, two.contains("</div>"));
    }

    @Test
    public void chapterTwoShowsItsPicture() {
        // the pictures are the files the app hands the renderer
        john.getParagraph(2).setCachedHtml(null);
        HtmlRenderer renderer = renderer(OutputFormat.APP);
        // Only files named here are offered to the renderer as pictures, so cana.jpg must be set
        // before the render.
        renderer.setAnchors(Arrays.asList("cana.jpg"));
        String two = renderer.renderChapter(bible, john, john.getParagraph(2));
        // "There was " is ten characters long, so substring(10) leaves "wedding in Cana" and the
        // match ignores whatever precedes those words.
        assertHas(two, "There was a wedding in Cana".substring(10), "cana.jpg", "The wedding at Cana");
        assertFalse(two, two.contains("src=\"cana.jpg\" size") || two.contains("\\fig"));
    }

    @Test
    public void notesOfTheChapterRenderInTheirPopups() {
        HtmlRenderer renderer = renderer(OutputFormat.APP);
        Passage one = john.getParagraph(1);
        // The chapter must be rendered first, because the passage's notes are read only after this
        // render.
        renderer.renderChapter(bible, john, one);
        NoteRegistry notes = one.getNotes();
        assertEquals(1, notes.getFootnotes().size());
        // Chapter 1 of the sample yields one footnote and two cross references; index 0 of each is
        // rendered as a popup below.
        assertEquals(2, notes.getCrossReferences().size());

        assertHas(renderer.renderFootnote(bible, notes.getFootnotes().get(0), notes), "The Greek word is “Logos”");
        assertHas(renderer.renderCrossref(bible, notes.getCrossReferences().get(0), notes), "Gen 1:1");
        String glossary = renderer.renderGlossary(bible, bible.getGlossary().getEntry(0), notes);
        assertHas(glossary, "<body class=\"glossary\">", "the eternal Son of God");
        assertHas(renderer.renderSection(bible, john), "John’s account of the Good News");
    }

    @Test
    public void aboutPageEntryAndPageRenders() {
        // The line "---" in the about text is expected to come out as an hr element between the
        // two names.
        String about = renderer(OutputFormat.APP).renderAbout("Sample Reader\n\n---\nWorld English Bible", new NoteRegistry());
        assertHas(about, "<html", "<body class=\"about\">", "Sample Reader", "<hr/>", "World English Bible");
        String partial = renderer(OutputFormat.PARTIAL_HTML).renderAbout("Sample Reader", new NoteRegistry());
        assertHas(partial, "Sample Reader");
        // The partial format must return the content alone, with no html or body wrapper.
        assertFalse(partial, partial.contains("<html") || partial.contains("<body"));

        String entry = renderer(OutputFormat.APP).renderEntry(bible, new BookLocator("JHN 1:1"), new NoteRegistry());
        assertHas(entry, "In the beginning was the Word,");
        // A locator of a single verse renders only verse 1, not the verse that follows.
        assertFalse(entry, entry.contains("The same was in the beginning"));

        String page = renderer(OutputFormat.HTML).renderPage(bible, john, john.getParagraph(1),
                "<html><head></head><body><p>Custom page</p></body></html>");
        // The custom page is wrapped: its body text stays, a content div is added and a stylesheet
        // link appears before the head closes.
        assertHas(page, "<p>Custom page</p>", "<div id=\"content\">", "</head>", "stylesheet");
    }

    @Test
    public void plainTextOfVersesAndTheirReference() {
        assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God.",
                renderer(OutputFormat.APP).renderBookmarkText(bible, new BookLocator("JHN 1:1")));
        // The range holds verses "1" and "2"; their texts are joined with a space, then a newline
        // and the formatted reference "John 1:1-2".
        TextRange verses = new TextRange();
        verses.add("1");
        verses.add("2");
        assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God. "
                + "The same was in the beginning with God.\nJohn 1:1-2",
                renderer(OutputFormat.APP).renderTextAndNotes(bible, john, john.getParagraph(1), verses));
    }

    @Test
    public void findLinksFindsTheReferencesOfAText() {
        // Both the full book name and the book code forms are found, and each comes back in code
        // form, giving "JHN 1:3" and "JHN 2:1".
        List<?> links = renderer(OutputFormat.APP).findLinks("See John 1:3 and JHN 2:1", bible, false);
        assertEquals("[JHN 1:3, JHN 2:1]", links.toString());
    }

    @Test
    public void eachOutputFormatHasItsOwnFrame() {
        String app = chapter(OutputFormat.APP, 1);
        assertHas(app, "<!DOCTYPE html>", "<style", "onClickText");
        String html = chapter(OutputFormat.HTML, 1);
        // The HTML export carries the notes as script data keyed by note id, shown by the "F-0":
        // entry.
        assertHas(html, "js/jquery", "js/app-builder-footnotes.js", "\"F-0\":", "<link rel=\"stylesheet\"",
                "var chapters = [ { start: 1, end: 2 }];"); // the chapter menu holds the chapters after this one
    }

    @Test
    public void epubAndPartialHtmlFrames() {
        String epub = chapter(OutputFormat.EPUB, 1);
        assertHas(epub, "<?xml", "xmlns=\"http://www.w3.org/1999/xhtml\"", "xmlns:epub", "<aside", "Logos");
        // EPUB output is XHTML with aside elements for notes and must hold no script.
        assertFalse(epub, epub.contains("<script"));
    }

    @Test
    public void rightToLeftCollectionRendersRightToLeft() {
        // Changes the book's styles in place; the render must then mark the direction both as an
        // attribute and in the CSS.
        bible.getStylesInfo().setTextDirection(TextDirection.RIGHT_TO_LEFT);
        String html = chapter(OutputFormat.APP, 1);
        assertHas(html, "dir=\"rtl\"", "direction: rtl");
        assertFalse(html, html.contains("dir=\"ltr\""));
    }

    @Test
    public void verseByVerseLayoutPutsEachVerseInItsOwnParagraph() {
        String normal = chapter(OutputFormat.APP, 1);
        project.getSettings().setLayoutMode(LayoutMode.VERSE_BY_VERSE);
        String html = chapter(OutputFormat.APP, 1);
        // Verse-by-verse output is expected to hold more than five extra divs with a class than
        // the normal layout of the same chapter.
        assertTrue(html, count(html, "<div class=\"") > count(normal, "<div class=\"") + 5);
    }

    @Test
    public void dropCapShowsTheChapterNumber() {
        // The drop-cap test renders chapter 2, so the drop cap must hold "2".
        features.put("chapter-number-format", "drop-cap");
        String html = chapter(OutputFormat.APP, 2);
        assertHas(html, "<span class=\"c-drop\">2</span>");
    }

    @Test
    public void footnoteCallersFollowTheCallerStyle() {
        // Caller settings are read from the book's settings, not the project's, and footnotes and
        // cross references each have their own symbol.
        bible.getSettings().put("footnote-caller-type", "custom-symbol");
        bible.getSettings().put("footnote-caller-symbol", "†");
        bible.getSettings().put("crossref-caller-type", "custom-symbol");
        bible.getSettings().put("crossref-caller-symbol", "‡");
        String html = chapter(OutputFormat.APP, 1);
        assertHas(html, "<a href=\"F-0\"><sup>†</sup></a>", "<a href=\"X-0\"><sup>‡</sup></a>");
    }

    private static int count(String text, String part) {
        // The part is quoted so it matches literally; for example count("a<b<", "<") splits into
        // "a", "b" and "" and returns 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void prerenderedChaptersAreKeptForTheirPages() {
        john.getParagraph(2).setCachedHtml(null);
        // The cache of paragraph 2 is cleared first, so the html found afterwards can only come
        // from renderChildren.
        renderer(OutputFormat.APP).renderChildren(bible, john);
        assertHas(john.getParagraph(2).getCachedHtml(), "The wedding at Cana");
    }

    @Test
    public void resourceShowsItsNameAndText() {
        ChapterSelector tokens = new ChapterSelector();
        tokens.add(new Token("p", "", "The Word was with God from the beginning."));
        // A resource made of one paragraph token must show its name with a resource-name class and
        // its text.
        String html = renderer(OutputFormat.APP).renderResource(new Resource("Study note", tokens), new NoteRegistry());
        assertHas(html, "resource-name", "Study note", "The Word was with God from the beginning.");
    }

    @Test
    public void popupHasItsLaunchIconInItsBody() {
        String entry = renderer(OutputFormat.APP).renderEntry(bible, new BookLocator("JHN 1:1"), new NoteRegistry());
        int body = entry.indexOf("<body class=\"scrpopup\">");
        // The launch icon must come after the start of the popup body, not before it.
        assertTrue(entry, body >= 0 && entry.indexOf("<div class=\"icon-launch") > body);
    }

    @Test
    public void referenceLinksKeepTheMaterialAroundThem() {
        // With this setting the brackets around a reference stay inside the link text, while the
        // registered locator holds only "JHN 2:11".
        bible.getSettings().put("ref-extra-material", "[|]");
        NoteRegistry notes = new NoteRegistry();
        String html = renderer(OutputFormat.APP).renderCrossref(bible, new Crossref("\\xo 1:14 \\xt [John 2:11]\\xt*", john), notes);
        assertHas(html, ">[John 2:11]</a>");
        assertEquals("JHN 2:11", notes.getLocator(0).toString());
    }

    // The html of a glossary entry of the sample book holding these tokens (marker, text)
    private String entry(NoteRegistry notes, String... tokens) {
        TokenGroup group = new TokenGroup("Note");
        // Arguments are read as marker and text pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException at tokens[i + 1].
        for (int i = 0; i < tokens.length; i += 2) {
            group.getTokens().add(new Token(tokens[i], "", tokens[i + 1]));
        }
        return renderer(OutputFormat.APP).renderGlossary(bible, group, notes);
    }

    @Test
    public void customPageKeepsTheBackslashesOfTheStyles() {
        StyleRule quote = new StyleRule("span.qt");
        // The value holds a backslash escape that the custom page must pass through unchanged.
        quote.setProperty("content", "\"\\201C\"");
        project.getSettings().getCssRules().add(quote);
        String page = renderer(OutputFormat.APP).renderPage(bible, john, john.getParagraph(1),
                "<html><head></head><body><p>Custom page</p></body></html>");
        assertHas(page, "\"\\201C\"");
    }

    @Test
    public void verseByVerseLayoutShowsTheVersesOfTheOtherCollection() {
        // Adds a second collection holding JHN whose text comes from an in-memory stream with a
        // single verse in chapter 1.
        Chapter other = project.addBookCollection("C02").addBook("JHN");
        other.setFilename("JHN-C02.sfm");
        other.setTextSource(() -> new ByteArrayInputStream(
                "\\id JHN\n\\c 1\n\\p\n\\v 1 Au commencement était la Parole.\n".getBytes(StandardCharsets.UTF_8)));
        project.getSettings().getCssRules().add(new StyleRule("div.verse-by-verse-1"));
        project.getSettings().setLayoutMode(LayoutMode.VERSE_BY_VERSE);
        // In verse-by-verse mode the other collection's verse 1 must appear in a block beside the
        // first collection's text.
        assertHas(chapter(OutputFormat.APP, 1), "verse-by-verse-block", "Au commencement était la Parole.");
    }

    @Test
    public void verseListsFollowTheRangeSeparatorOfEachRender() {
        HtmlRenderer renderer = renderer(OutputFormat.APP);
        // The first render parses "2:1,3" under the default separator; the second, on the same
        // renderer after the separator changes to an en dash, must read "2:1–3" as a range and
        // register "JHN 2:1-3".
        renderer.renderCrossref(bible, new Crossref("\\xo 1:14 \\xt John 2:1,3\\xt*", john), new NoteRegistry());
        bible.getSettings().put("ref-verse-range-separator", "–");
        NoteRegistry notes = new NoteRegistry();
        renderer.renderCrossref(bible, new Crossref("\\xo 1:14 \\xt John 2:1–3\\xt*", john), notes);
        assertEquals("JHN 2:1-3", notes.getLocator(0).toString());
    }

    @Test
    public void crossReferenceTargetInTheTextIsALink() {
        NoteRegistry notes = new NoteRegistry();
        // The \+xt marker carries its target after the bar as link-href; the visible text becomes
        // the link and the target is registered as locator 0.
        String html = entry(notes, "p", "See \\+xt the wedding|link-href=\"JHN 2:1\"\\+xt*.");
        assertHas(html, ">the wedding</a>");
        assertEquals("JHN 2:1", notes.getLocator(0).toString());
    }

    @Test
    public void jumpLinkIntoAnotherCollectionNamesIt() {
        // The C02 collection must exist, because the prj: target names it; its locator then reads
        // "C02/JHN 2:1".
        project.addBookCollection("C02").addBook("JHN");
        NoteRegistry notes = new NoteRegistry();
        entry(notes, "p", "See \\jmp the wedding|link-href=\"prj:C02 JHN 2:1\"\\jmp*.");
        assertEquals("C02/JHN 2:1", notes.getLocator(0).toString());
    }

    @Test
    public void htmlExportOfAChapterWithAudioHasItsPlayer() {
        // Attaching an audio file to paragraph 1 makes the HTML export add the bottom toolbar with
        // an audio element.
        john.createFootnote(john.getParagraph(1).getId()).addAudioFile("JHN-01.mp3");
        assertHas(chapter(OutputFormat.HTML, 1), "<div id=\"toolbar-bottom\">", "<audio id=\"audio\"");
    }

    @Test
    public void listClosesWhenItsItemIsTheLastToken() {
        // The token with marker zuli1 is the last one, and the list must still close after its
        // text.
        String html = entry(new NoteRegistry(), "p", "Signs:", "zuli1", "water into wine");
        assertTrue(html, html.indexOf("</ul>") > html.indexOf("water into wine"));
    }

    @Test
    public void referenceOverChaptersTakesTheChapterRangeSeparator() {
        bible.getSettings().put("ref-chapter-range-separator", "–");
        // A range spanning two chapters takes the chapter range separator, so "JHN 1:4-2:3"
        // formats as "John 1:4–2:3".
        assertEquals("John 1:4–2:3", project.formatReference(bible, new BookLocator("JHN 1:4-2:3")));
    }
}
