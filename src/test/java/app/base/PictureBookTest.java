/*
 * Checks how the app reads a Bloom picture book stored as HTML, and how it shows it. The menu
 * entry loads the first page into the main web view, with its picture in the activity's image
 * view. Swipes turn the pages, and each page's recording is played; the test sees this through
 * ShadowMediaPlayer's media info provider. Chapter PB1's passages give each page's cleaned HTML,
 * picture and footnote audio. htmlBook builds an HTML-format chapter from a string, and bloomBook
 * wraps one page body in a document with the format meta, so the splitter's rules can be tried one
 * at a time.
 */
package app.base;

import static app.base.MainActivityTest.html;
import static app.base.MainActivityTest.swipe;
import static app.base.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import library.BookFormat;

import model.Chapter;
import model.Passage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The sample picture book (the-seed.html, a Bloom book) as the app reads it and shows it from its menu
@RunWith(RobolectricTestRunner.class)
public class PictureBookTest {

    @Test
    public void thePictureBookIsSplitIntoItsPagesAndItsMenuEntryShowsTheFirst() throws Exception {
        Activity activity = Start.launch();
        Start.clickMenuEntry(activity, "The Seed");
        String shown = html(webView(activity.getWindow().getDecorView()));
        // The page is shown with the story body class, and it holds only the first page's text,
        // not the second's.
        assertTrue(shown.contains("<body class=\"story\">"));
        assertTrue(shown.contains("Mina puts a seed in the ground."));
        assertFalse(shown.contains("The rain comes"));

        // the cover is left out: two pages, each with its text and picture, without what only the editor uses
        Chapter book = ((AppHost) activity.getApplicationContext()).getAppComponent().getProject().getCurrentBook().getChapter("PB1");
        List<Passage> pages = book.getParagraphs();
        assertEquals(2, pages.size());
        String[] texts = {"Mina puts a seed in the ground.", "The rain comes and a green plant grows."};
        for (int i = 0; i < pages.size(); i++) {
            Passage page = pages.get(i);
            String html = page.getCustomHtml();
            // Each page keeps its English text block, with the first sentence span numbered
            // seed-1, then seed-2, in page order.
            assertTrue(html, html.contains("<div class=\"bloom-content1 bloom-visibility-code-on\" lang=\"en\"><p><span class=\"audio-sentence\" id=\"seed-" + (i + 1) + "\">" + texts[i]));
            assertTrue(html.contains("<meta name=\"BloomFormatVersion\" content=\"2.1\"/>"));
            // None of these attributes, classes or texts may remain. The img tag goes too, since
            // the picture comes through getImage instead.
            for (String editorOnly : new String[] {"contenteditable", "tabindex", "data-page", "recordingmd5", "style=", "bloom-editable", "A5Portrait", "split-pane", "pageLabel", "Basic Text", "Mina met", "La pluie", "<img"}) {
                assertFalse(editorOnly, html.contains(editorOnly));
            }
            assertEquals("seed-" + (i + 1) + ".png", page.getImage());
        }

        // a sentence's recording is kept where the book has the file (seed-1.mp3, not seed-2.mp3)
        assertEquals(1, pages.get(0).getFootnote().getFiles().size());
        // The recording found in the book is the footnote's only file.
        assertEquals("seed-1.mp3", pages.get(0).getFootnote().getFile().getValue());
        assertFalse(pages.get(1).getFootnote().hasAudio());
    }

    // Its pages turned by swipes, each with its picture above its text and its recorded sentences played; none for a chapter
    @Test
    public void pagesAreTurnedWithTheirPicturesAndRecordings() throws Exception {
        List<DataSource> recordings = new ArrayList<>();
        // Every DataSource the media player is given is kept, so the list's size tells how many
        // recordings were played.
        ShadowMediaPlayer.setMediaInfoProvider(recording -> {
            recordings.add(recording);
            return new ShadowMediaPlayer.MediaInfo();
        });
        Activity activity = Start.launch();
        WebView page = webView(activity.getWindow().getDecorView());
        ImageView picture = activity.findViewById(ViewIds.imageView);
        // The picture view stays gone while a chapter is shown, and becomes visible with the book.
        assertEquals(View.GONE, picture.getVisibility());
        Start.clickMenuEntry(activity, "The Seed");
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Opening the book plays the first page's single recording.
        assertEquals(1, recordings.size());

        swipe(page, -1);
        assertTrue(html(page).contains("The rain comes"));
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertTrue(picture.getDrawable() != null);
        // The second page has no recording, so the count stays at 1; swiping back plays the first
        // page's recording again.
        assertEquals(1, recordings.size());
        swipe(page, 1);
        assertEquals(2, recordings.size());
    }

    @Test
    public void onlyAnHtmlBookWithTheBloomFormatVersionIsSplit() {
        // One bloom-page div. Without the format meta, the book is read as plain HTML with no
        // pages, and asking for paragraph 1 gives null rather than an error.
        String page = "<div class=\"bloom-page\" id=\"p1\">\n<p>Text</p>\n</div>\n</body>\n</html>";
        Chapter plain = htmlBook("<html>\n<head><title>Plain</title></head>\n<body>\n" + page);
        assertTrue(plain.getParagraphs().isEmpty());
        assertNull(plain.getParagraph(1));

        Chapter bloom = htmlBook("<html>\n<head><meta name=\"BloomFormatVersion\" content=\"2.1\"/></head>\n<body>\n" + page);
        assertEquals(1, bloom.getParagraphs().size());
        // With the meta, the page div keeps its id but loses its class.
        assertTrue(bloom.getParagraph(1).getCustomHtml().contains("<div id=\"p1\">\n<p>Text</p>\n</div>"));
    }

    // Two parts only the editor uses, one right after the other, are both left out of the page
    @Test
    public void adjacentEditorPartsAreLeftOut() {
        Chapter book = bloomBook("<div class=\"pageLabel\">Basic Text</div><div class=\"pageDescription\"></div>\n<p>Text</p>");
        String html = book.getParagraph(1).getCustomHtml();
        // The label's text would still be here if only the first of the two back-to-back editor
        // divs were removed.
        assertTrue(html, html.contains("<div id=\"p1\">\n<p>Text</p>\n</div>") && !html.contains("Basic Text"));
    }

    // A picture's div without a style attribute: the page is kept, without a picture
    @Test
    public void aPictureWithoutAStyleLeavesThePageWithoutAPicture() {
        Chapter book = bloomBook("<div class=\"bloom-backgroundImage\" data-duration=\"3\"></div>\n<p>Text</p>");
        assertEquals(1, book.getParagraphs().size());
        // A missing style gives a null image, not an error, and the page still counts.
        assertNull(book.getParagraph(1).getImage());
    }

    private static Chapter bloomBook(String page) {
        // The body is one bloom-page div with the id p1, which the assertions look for as a div
        // with only that id.
        return htmlBook("<html>\n<head><meta name=\"BloomFormatVersion\" content=\"2.1\"/></head>\n<body>\n"
                + "<div class=\"bloom-page\" id=\"p1\">\n" + page + "\n</div>\n</body>\n</html>");
    }

    private static Chapter htmlBook(String html) {
        Chapter book = new Chapter("H1");
        book.setFormat(BookFormat.HTML);
        // The text source returns a new stream on each call, so every read of the chapter gets the
        // HTML from its start.
        book.setTextSource(() -> new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        return book;
    }
}
