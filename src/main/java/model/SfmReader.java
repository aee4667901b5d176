package model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads a book's text in SFM (USFM) markup into the book: one Passage per chapter (\c),
// each a list of tokens. A token is a block marker (\p, \q1, \s...) or a verse (\v n) with
// the text that follows it up to the next such marker. Inline markup (\f...\f*, \x...\x*,
// \w...\w*, \fig...\fig*, \jmp, \rq, \wj...) stays in the token's text for the renderer.
// Before the first \c: \h gives the running header, \cl the chapter label prefix, the titles
// (\mt...) become the book's own tokens and introduction markers (\is, \ip...) chapter 0.
public class SfmReader {

    /**
     * Matches a backslash, an optional + (nested style), lowercase letters, optional digits and an
     * optional closing *: \q1 gives q1, \+w gives +w, \f* gives f*. Names with + or * are never
     * block markers and stay in the text.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\(\\+?[a-z]+[0-9]*\\*?)");

    // The markers that start a new token
    private static final Set<String> BLOCK_MARKERS = new HashSet<>(Arrays.asList(
        "id", "ide", "h", "h1", "h2", "h3", "toc1", "toc2", "toc3", "rem", "sts",
        "mt", "mt1", "mt2", "mt3", "mt4", "mte", "mte1", "mte2", "ms", "ms1", "ms2", "ms3", "mr",
        "imt", "imt1", "imt2", "imt3", "is", "is1", "is2", "ip", "ipi", "im", "imi", "ipq", "imq", "ipr",
        "iq", "iq1", "iq2", "ib", "ili", "ili1", "ili2", "iot", "io", "io1", "io2", "io3", "iex", "ie",
        "c", "cl", "cp", "cd", "v",
        "s", "s1", "s2", "s3", "s4", "sr", "r", "d", "sp", "sd", "sd1", "sd2",
        "p", "m", "po", "pr", "cls", "pmo", "pm", "pmc", "pmr", "pi", "pi1", "pi2", "pi3", "mi", "nb", "pc", "ph", "ph1", "ph2",
        "q", "q1", "q2", "q3", "q4", "qr", "qc", "qa", "qm", "qm1", "qm2", "qd", "b",
        "lh", "li", "li1", "li2", "li3", "li4", "lf", "lim", "lim1", "lim2", "tr", "periph", "lit", "k1", "k2"));

    // The markers before the first chapter that belong to its introduction
    private static final Set<String> INTRODUCTION_MARKERS = new HashSet<>(Arrays.asList(
        "imt", "imt1", "imt2", "imt3", "is", "is1", "is2", "ip", "ipi", "im", "imi", "ipq", "imq", "ipr",
        "iq", "iq1", "iq2", "ib", "ili", "ili1", "ili2", "iot", "io", "io1", "io2", "io3", "iex", "ie"));

    private Chapter book;
    private Passage chapter;
    private Passage introduction;
    private int index;

    public void read(InputStream stream, Chapter book) throws IOException {
        read(new InputStreamReader(stream, StandardCharsets.UTF_8), book);
    }

    public void read(Reader reader, Chapter book) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                // Each line end becomes '\n', which addToken folds into a single space.
                text.append(line).append('\n');
            }
        }
        parse(text.toString(), book);
    }

    // Splits the text at the block markers, each start with the text up to the next one
    public void parse(String text, Chapter book) {
        this.book = book;
        this.chapter = null;
        this.introduction = null;
        // State is reset so one reader can parse several books.
        this.index = 0;
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        Matcher matcher = MARKER.matcher(text);
        String marker = null;
        int start = 0;
        while (matcher.find()) {
            String found = matcher.group(1);
            if (BLOCK_MARKERS.contains(found)) {
                if (marker != null) {
                    addToken(marker, text.substring(start, matcher.start()));
                }
                marker = found;
                // The marker itself is cut out, so a token's text starts after it. Text before the
                // first block marker is dropped.
                start = matcher.end();
            }
        }
        if (marker != null) {
            addToken(marker, text.substring(start));
        }
    }

    private void addToken(String marker, String content) {
        // "\v 3  In the\n beginning" gives number 3 and text "In the beginning". A \c with nothing
        // after it gives its number and an empty text.
        String text = content.replaceAll("\\s+", " ").trim();
        String number = "";
        if (marker.equals("c") || marker.equals("v")) {
            int space = text.indexOf(' ');
            number = space > 0 ? text.substring(0, space) : text;
            text = space > 0 ? text.substring(space + 1) : "";
        }
        switch (marker) {
            case "id":
            case "ide":
            case "rem":
            case "sts":
            case "toc1":
            case "toc2":
            case "toc3":
                return;
            case "h":
            case "h1":
                // Only \h and \h1 set the running header; \h2 and \h3 become tokens.
                book.setRunningHeader(text);
                return;
            case "c":
                chapter = book.getChapter(Book.toInt(number));
                // A repeated \c number reuses that chapter, appends to its tokens and gives it a
                // new index.
                chapter.setIndex(index++);
                chapter.addToken(new Token(marker, number, text));
                return;
            case "cl":
                if (chapter == null) {
                    book.setLabelPrefix(text);
                    return;
                }
                // A \cl after a chapter has started stays a token of that chapter.
                break;
            case "cp":
                if (chapter != null) {
                    chapter.setLabel(text);
                }
                // A \cp before the first chapter is dropped.
                return;
            default:
                break;
        }
        Token token = new Token(marker, number, text);
        if (chapter != null) {
            chapter.addToken(token);
        } else if (INTRODUCTION_MARKERS.contains(marker) || introduction != null) {
            if (introduction == null) {
                introduction = book.getChapter(0);
                introduction.setIndex(index++);
            }
            introduction.addToken(token);
        } else {
            // Called from Chapter.load(), getTokens() returns at once because the book is already
            // marked loaded.
            book.getTokens().add(token);
        }
    }
}
