package app.render;

import config.Settings;

import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import util.StringUtils;

import model.Source;
import model.BookLocator;
import model.PhraseSpan;
import model.LevelType;
import model.VerseRange;
import model.Book;
import model.Paragraph2;
import model.Token;
import model.NoteRegistry;
import model.Chapter;
import model.Paragraph;
import model.ChapterSelector;
import options.AppState;
import options.FootnoteStyle;
import options.ChapterNumberFormat;
import annotation.StyleIndex;
import annotation.VerseStyle;
import styles.AttributeReader;
import styles.ElementTypes;
import styles.BlockType;
import links.LinkCollector;
import layout.Formatter;
import html.CssConstants;

public class HtmlRenderer extends BaseRenderer {
    private AppState settings;
    private Chapter chapter = null;
    private Book currentModule = null;
    private boolean footnotesEnabled;
    private boolean footnotesEnabled2;
    private boolean showScriptureRefs;
    private String fontPrefix;
    private String chapterPrefix;
    private String rangeSeparator;
    private String refVerseListSeparator;
    private String escapeSource;
    private String currentTag;
    private String crossRefCallerSymbol;
    private FootnoteStyle blockStyles;
    private boolean highlightWords;
    private boolean glossaryEnabled;
    private boolean fullWidth;
    private boolean annotationNotes;
    private boolean showChapterNumbers = true;
    private boolean embedCss = true;
    private boolean macroEnabled = false;
    private boolean useZoomLinks = false;
    private String rootPath = "";
    private boolean zeroWidthBreaks = false;
    private StyleIndex annotations;
    private StyleIndex crossRefData;
    private boolean hasCrossRefs;
    private FootnoteStyle crossRefCaller;
    private final DecimalFormat numberFormat;

    /**
     * Orders strings so that longer ones come first.
     */
    public static class LengthComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            if (o1.length() > o2.length()) {
                return -1;
            } else if (o1.length() < o2.length()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private void appendVideoScript(StringBuilder sb) {
        appendLine(sb, "function playOnlineVideo(id, url) {");
        appendLine(sb, "    var el = document.getElementById(id);");
        appendLine(sb, "    var htmlVideo = \"\";");

        // Check if it's an M3U8 stream
        appendLine(sb, "    if (url.includes(\".m3u8\")) {");
        appendLine(sb, "        var videoId = \"video-\" + Date.now();");
        appendLine(sb, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
        appendLine(sb, "        el.innerHTML = htmlVideo;");
        appendLine(sb, "        var video = document.getElementById(videoId);");
        appendLine(sb, "        if (Hls.isSupported()) {");
        appendLine(sb, "            var hls = new Hls();");
        appendLine(sb, "            hls.loadSource(url);");
        appendLine(sb, "            hls.attachMedia(video);");
        appendLine(sb, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
        appendLine(sb, "        }"); // ← CLOSES Hls.isSupported()
        appendLine(sb, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
        appendLine(sb, "            video.src = url;");
        appendLine(sb, "            video.addEventListener(\"canplay\", function() { video.play(); });");
        appendLine(sb, "        }"); // ← CLOSES canPlayType block
        appendLine(sb, "    } else {");
        appendLine(sb, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
        appendLine(sb, "            \"frameborder=\\\"0\\\" \" +");
        appendLine(sb, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
        appendLine(sb, "        el.innerHTML = htmlVideo;");
        appendLine(sb, "    }");
        appendLine(sb, "}");
        appendLine(sb, "");
        appendLine(sb, "function playVideoFile(id, filename) {");
        appendLine(sb, "    var el = document.getElementById(id);");
        appendLine(sb, "    var htmlVideo = \"<video controls autoplay>\";");
        appendLine(sb, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
        appendLine(sb, "    htmlVideo = htmlVideo + \"</video>\";");
        appendLine(sb, "    el.innerHTML = htmlVideo;");
        appendLine(sb, "}");
        appendLine(sb, "");
        appendLine(sb, "function resetVideo(id, url) {");
        appendLine(sb, "    var el = document.getElementById(id);");
        appendLine(sb, "    el.innerHTML = \"\";");
        appendLine(sb, "}");
    }

    private String renderFootnotes(Source source, NoteRegistry notes, Book book, Pattern pattern, String marker, RenderContext context) {
        String input = source.getText();
        Matcher matcher = pattern.matcher(input);
        StringBuffer output = new StringBuffer(input.length());
        String currentStyle = "";

        hasCrossRefs = false;
        Book savedBook = currentModule;
        currentModule = book;
        loadSettings(book, null);

        output.append(openSpan("footnote-p"));
        
        while (matcher.find()) {
            String symbol = matcher.group(1);
            String caller = matcher.group(2);
        
            if (symbol.endsWith("*")) {
                symbol = marker;
            } else {
                // Remove leading space from content
                if (caller.startsWith(" ") || caller.startsWith("\u00A0")) {
                    caller = caller.substring(1);
                }
        
                if (symbol.equals("xt") || symbol.equals("+xt")) {
                    String content = "\\xt " + caller + "\\xt*";
                    Pattern inline = xtPattern();
                    Matcher inlineMatcher = inline.matcher(content);
                    StringBuffer inlineOutput = new StringBuffer(caller.length());
        
                    while (inlineMatcher.find()) {
                        String text = inlineMatcher.group(2);
                        String ref = inlineMatcher.group(3);
                        AttributeReader lr = new AttributeReader(ref, "link-href");
                        String link = lr.get("link-href");

                        String t;
                        if (StringUtils.isNotEmpty(link)) {
                             t = link;
                        } else {
                            t = text;
                        }
                        String ref2;

                        if (StringUtils.isNotEmpty(link)) {
                            ref2 = text;
                        } else {
                            ref2 = null;
                        }
                        String currentFontPrefix = fontPrefix;
                        String currentChapterPrefix = chapterPrefix;
                        if (StringUtils.isNotEmpty(link)) {
                            setSearchText(":");
                            setChapterPrefix("-");
                        }
                        inlineMatcher.appendReplacement(inlineOutput, Matcher.quoteReplacement(linkifyText(t, notes, book, source.getChapter(), ref2)));
                        if (StringUtils.isNotEmpty(link)) {
                            setSearchText(currentFontPrefix);
                            setChapterPrefix(currentChapterPrefix);
                        }
                    }
                    inlineMatcher.appendTail(inlineOutput);
                    caller = inlineOutput.toString();
                    hasCrossRefs = true;
                } else {
                    caller = expandMarkup(book, chapter, caller, notes, context);
                }
            }
        
            String content;
            if (symbol.equals("fp")) {
                content = closeSpan() + openSpan("footnote-p") + wrapStyle(currentStyle, caller);
            } else {
                content = wrapStyle(symbol, caller);
                currentStyle = symbol;
            }
        
            matcher.appendReplacement(output, Matcher.quoteReplacement(content));
        }
        
        matcher.appendTail(output);
        output.append(closeSpan());
        currentModule = savedBook;
        return output.toString();
    }

    private BookLocator resolveVerseRef(Chapter chapter, Paragraph2 paragraph, Paragraph para, String verse) {
        BookLocator verseRef = new BookLocator(chapter.getId(), paragraph.getNumber(), verse);
        BookLocator resolvedRef = (chapter.hasVerseMapping() ? chapter.getVerseMapping().mapFrom(verseRef) : null);

        if (resolvedRef != null) {
            verseRef = resolvedRef;
        }

        return (para.getChapter().hasVerseMapping() ? para.getChapter().getVerseMapping().mapTo(verseRef) : resolvedRef);
    }

    private boolean matchesPlacement(Formatter placement, VerseRange range, BookLocator verseRef) {
        switch (placement) {
            case BEFORE:
            case AFTER:
                return range.contains(verseRef.getVerseNumber());
            case TOP:
            case BOTTOM:
                return true;
            default:
                return false;
        }
    }

    private String applyLinkPatterns(NoteRegistry notes, Book book, Chapter chapter, String rawText, String currentText, LinkCollector linkCollector) {
        String updatedText = currentText;

        StringUtils.cleanList(linkCollector.getCategories());
        linkCollector.setEnabled(true);
        LengthComparator sorter = new LengthComparator();
        Iterator categoryIter = linkCollector.getCategories().iterator();
        
        while (categoryIter.hasNext()) {
            String category = (String) categoryIter.next();
            List<String> patterns = book.getAbbreviations(category);

            // Longer abbreviations are tried first
            Collections.sort(patterns, sorter);
            Iterator<String> patternIter = patterns.iterator();
            int count = 0;
            
            while (patternIter.hasNext()) {
                String pattern1 = (String) patternIter.next();

                pattern1 = pattern1.replace(".", "\\.");
                Pattern pattern = buildPattern(pattern1 + "|\\w", book);
                linkCollector.setLast(count == patterns.size() - 1);
                updatedText = replaceReferences(pattern, updatedText, notes, linkCollector, book, chapter, rawText);
                ++count;
            }
        }
        
        return updatedText;
    }

    private void appendVerseBlock(int verseIndex, Paragraph para, StringBuilder html, NoteRegistry notes, RenderContext context) {
        String cssClass = "verse-by-verse-verse verse-by-verse-" + verseIndex;
        String verseNumber = context.getVerseNumber();
        BookLocator verseRef = resolveVerseRef(context.getChapter(), context.getParagraph(), para, verseNumber);

        // Nothing to show when verses 1 and 2 both map to verse 0
        if (verseRef != null && verseNumber != null && verseNumber.equals("1") && verseRef.getVerseNumber() == 0) {
            BookLocator nextRef = resolveVerseRef(context.getChapter(), context.getParagraph(), para, "2");
            if (nextRef != null && nextRef.getVerseNumber() == 0) {
                return;
            }
        }

        Paragraph2 selection = para.getParagraph();

        if (verseRef != null && verseRef.getChapterNumber() != selection.getNumber()) {
            selection = para.getChapter().findParagraph(verseRef.getChapterNumber());
            notifyRendered(para.getBook(), para.getChapter(), selection);
        }

        String activeVerse = verseRef != null ? verseRef.getVerseLabel() : verseNumber;
        VerseRange range = VerseRange.isValid(activeVerse) ? new VerseRange(activeVerse) : null;

        openDiv(html, cssClass);

        boolean firstTag = para.getStartIndex() <= 0;
        boolean started = false;

        for (int idx = para.getStartIndex(); idx < selection.getTokens().size(); ++idx) {
            Token token = (Token) selection.getTokens().get(idx);
            String tagName = token.getMarker();
            AbstractCollection types = ElementTypes.getTypes(getStyleCatalog().getStyle(tagName));
            boolean include = started && !token.isInline();

            if (include || !types.contains(BlockType.VERSE_NUMBER)) {
                if (activeVerse != null && (activeVerse.equals("0") || activeVerse.equals("1")) && firstTag
                        && (types.contains(BlockType.PARAGRAPH) || tagName.equals("d"))) {
                    include = true;
                }
            } else {
                String currentVerse = token.getNumber();

                if (currentVerse.equals(activeVerse)) {
                    include = true;
                } else if (currentVerse.contains("-")) {
                    VerseRange candidate = new VerseRange(currentVerse);
                    if (range == null) {
                        range = new VerseRange(activeVerse);
                        include = range.overlaps(candidate);
                    } else {
                        include = candidate.covers(range);
                    }
                } else if (range != null) {
                    include = new VerseRange(currentVerse).overlaps(range);
                }

                firstTag = false;
            }

            if (!include) {
                if (started) {
                    para.setStartIndex(idx);
                    break;
                }
            } else {
                started = true;

                if ((!types.contains(BlockType.SECTION_HEADING) || tagName.equals("d")) && !types.contains(BlockType.BLANK_LINE)) {
                    if (types.contains(BlockType.PARAGRAPH) || types.contains(BlockType.POETRY) || types.contains(BlockType.LIST)) {
                        html.append("</div><div class=\"");
                        html.append(cssClass);
                        html.append("\">");
                    }

                    String tokenText = token.getText();

                    if (StringUtils.isNotEmpty(tokenText)) {
                        html.append(expandMarkup(para.getBook(), para.getChapter(), tokenText, notes, context));
                    }
                }
            }
        }

        closeDiv(html);
    }
    
    public static String formatChapterKey(Book book, Chapter chapter, int number) {
        String chapterNumber = String.format(Locale.US, "%d", new Object[]{number});
        return book.formatChapter(chapter, chapterNumber);
    }

    private int getMaxChainLength() {
        return 3;
    }

    private void renderVerse(ChapterSelector chapterSelector, StringBuilder html, NoteRegistry notes, RenderContext context, int index, boolean onlyWithText, Token token, StyleIndex styleIndex, boolean dropCapFirstVerse) {
        boolean showVerseNumber = true;

        closeSection(html, context);
        writeQueuedParagraph(html, notes, context);

        String currentVerseNo = context.getVerseText();
        boolean isLastVerseOfChapter = hasTextAfter(chapterSelector, currentVerseNo, index);
        boolean startsVerse = !onlyWithText || isLastVerseOfChapter;

        if (startsVerse) {
            context.setVerseNumber(token.getNumber());

            if (context.usesLevels()) {
                if (context.getParagraph().hasLevelInfo()) {
                    PhraseSpan level = context.hasVerseLevels() ? context.getVerseLevels().findLevel(context.getVerseNumber()) : null;

                    context.setLevelType(level != null ? level.getType() : LevelType.NONE);
                    context.setLevelName(level != null ? level.getName() : "");
                    context.setLevelIndex(0);

                    if (context.getLevelType() == LevelType.VERSE_LEVEL) {
                        context.setLevelMarked(context.getVerseLevels().isMarked(context.getVerseNumber(), ""));
                    } else {
                        context.setLevelMarked(false);
                    }
                }
            }

            if (context.usesBlocks()) {
                String divClass = "block" + context.getBlockIndex();

                html.append(CssConstants.LINE_BREAK);
                html.append("<div class=\"").append(divClass).append("\" id=\"verseblock-").append(context.getVerseNumber()).append("\" >");
            } else if (context.usesVerseBlocks()) {
                openDiv(html, "verse-block");
            } else if (context.needsSpace()) {
                html.append(" ");
            }

            switch (outputFormat) {
                case EPUB:
                case HTML:
					String verseNumber = StringUtils.toIdentifier(context.getVerseNumber());

					html.append("<a id=\"").append("v").append(verseNumber).append("\"></a>");
                    break;
                default:
                    break;
            }

            context.setVerseStarted(true);
        }

        if (context.hasPendingText()) {
            html.append(context.getPendingText());
            context.clearPendingText();
            context.setPendingWritten(true);
        }

        applyFormatters(Formatter.BEFORE, html, notes, context);

        ChapterNumberFormat format = context.getChapterNumberFormat();
        ChapterNumberFormat dropCap = ChapterNumberFormat.DROP_CAP;

        if (format == dropCap && context.isAtParagraphStart()) {
            addDropCap(html, context);
            context.setDropCapText("");
            context.setAtParagraphStart(false);
        }

        if (startsVerse) {
            String verseNumber = context.getVerseNumber();
            VerseStyle styles = styleIndex.getVerseStyle(verseNumber);

            annotations = styleIndex.getAnnotations(verseNumber);
            crossRefData = styleIndex.getCrossReferences(verseNumber);

            if (context.getLevelType() == LevelType.PHRASE_LEVEL) {
                appendVerseDiv(html, PhraseSpan.buildId(verseNumber, getFileNameOf(context)), styles, context);
            } else {
                appendVerseDiv(html, verseNumber, styles, context);
            }

            context.setOffset(0);

            String version = context.getVerseText();
            int promptEnd;
            String verseString;

            // A leading \vp ... \vp* gives the verse number to display
            if (version.startsWith("\\vp") && (promptEnd = version.indexOf("\\vp*")) > 0) {
                verseString = version.substring(4, promptEnd).trim();
                version = version.substring(promptEnd + 4).trim();
            } else {
                verseString = verseNumber;
            }

            context.setVerseText(version);

            if (verseNumber.equals("1") && context.showsFirstVerseNumber() == false && context.getChapterNumberFormat() == dropCap && dropCapFirstVerse) {
                showVerseNumber = false;
            }

            if (showVerseNumber) {
                appendVerseNumber(verseString, html, context);
            }
        }
    }

    private void appendNavigation(StringBuilder builder, Chapter chapter, Paragraph2 currentVerse, String cssClass) {
        appendNavigationBar(builder, chapter, currentVerse, cssClass, this.getAuthor(), this.getSubject(), this.getDescription(), this.getCopyright());
    }

    private String formatSeconds(int totalSeconds) {
        return this.numberFormat.format(totalSeconds / 1000.0).replace(',', '.');
    }

    private String getVerseSuffix() {
        return wrapStyle("vsp", nonBreakingSpace);
    }

    private void appendBlockEnd(StringBuilder html, NoteRegistry notes, RenderContext context) {
        closeParagraph(html, context);
        flushParagraph(html, notes, context);
        context.setAtParagraphStart(true);
        context.resetParagraph();
    }

    public static void appendNavigationBar(StringBuilder b, Chapter c, Paragraph2 paragraph, String cssClass, String prevBook, String prevChap, String nextBook, String nextChap) {
        String bookName = c.getName();
        boolean hasBookNav = StringUtils.isNotEmpty(prevBook) || StringUtils.isNotEmpty(nextBook);
        boolean hasChapNav = StringUtils.isNotEmpty(prevChap) || StringUtils.isNotEmpty(nextChap);

        b.append("<div class=\"").append(cssClass).append("\">");
        b.append(CssConstants.LINE_BREAK);

        if (hasBookNav) {
            b.append("  ");
            CssConstants.appendWithClass(b, "button", "<a href='" + prevBook + "' title='" + CssConstants.translate("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
            b.append(CssConstants.LINE_BREAK);
        }

        if (hasChapNav) {
            b.append("  ");
            CssConstants.appendWithClass(b, "button", "<a href='" + prevChap + "' title='" + CssConstants.translate("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
            b.append(CssConstants.LINE_BREAK);
        }

        b.append("  ");

        String displayLabel = "&nbsp;&nbsp;" + bookName + "&nbsp;&nbsp;";

        if (hasBookNav) {
            b.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
            b.append(displayLabel);
            b.append("</a></span>");
        } else {
            b.append("<span id=\"book-selector\">");
            b.append(displayLabel);
            b.append("</span>");
        }

        b.append(CssConstants.LINE_BREAK);

        String pNum;
        if (paragraph != null) {
            pNum = paragraph.isIntroduction() ? "i" : paragraph.getLabel();
            String chapLabel = "&nbsp;&nbsp;" + pNum + "&nbsp;&nbsp;";

            if (hasChapNav) {
                b.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
                b.append(chapLabel);
                b.append("</a></span>");
            } else {
                b.append("<span id=\"chapter-selector\">");
                b.append(chapLabel);
                b.append("</span>");
            }

            b.append(CssConstants.LINE_BREAK);
        }

        if (hasChapNav) {
            b.append("  ");
            CssConstants.appendWithClass(b, "button", "<a href='" + nextChap + "' title='" + CssConstants.translate("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
            b.append(CssConstants.LINE_BREAK);
        }

        if (hasBookNav) {
            b.append("  ");
            CssConstants.appendWithClass(b, "button", "<a href='" + nextBook + "' title='" + CssConstants.translate("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
            b.append(CssConstants.LINE_BREAK);
        }

        b.append("</div>");
        b.append(CssConstants.LINE_BREAK);
    }

    public static String tildesToSpaces(String text) {
        return text.replace('~', ' ');
    }

    private boolean isImageFile(String filePath) {
        String ext = StringUtils.getFileExtension(filePath);

        return ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
    }

    private void loadSettings(Book book, Chapter chapter) {
		if (book != null) {
			Settings settings = book.getSettings();
			
			this.showScriptureRefs = settings.getBoolean("show-scripture-refs");
			this.setSearchText(settings.getString("ref-chapter-verse-separator", ":"));
			this.setChapterPrefix(settings.getString("ref-verse-range-separator", "-"));
			this.rangeSeparator = settings.getString("ref-chapter-range-separator", "—");
			this.refVerseListSeparator = settings.getString("ref-verse-list-separator", ",");
			this.escapeSource = settings.getString("ref-extra-material", "");
			this.footnotesEnabled = settings.getBoolean("show-footnotes");
			this.blockStyles = book.getFootnoteStyle();
			final FootnoteStyle dft = FootnoteStyle.DEFAULT;

			this.currentTag = settings.getString("footnote-caller-symbol", dft.getSymbol());
			this.footnotesEnabled2 = settings.getBoolean("show-cross-refs");
			this.crossRefCaller = book.getCrossRefStyle();
			this.crossRefCallerSymbol = settings.getString("crossref-caller-symbol", dft.getSymbol());
			this.fullWidth = settings.getBoolean("study-bible-explanatory-text-box");
			this.annotationNotes = settings.getBoolean("study-bible-explanatory-text-collapsible");
			
			if (StringUtils.isNotEmpty(this.escapeSource)) {
				this.sortKeysByLength();
				this.escapeRegex();
			}

			this.embedCss = this.isShowingVerseNumbers(chapter);
		}
		
		this.initQuotes(book);
    }

    private void appendManifestLinks(StringBuilder output) {
        this.appendLine(output, "");
        this.appendLine(output, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
        this.appendLine(output, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
        this.appendLine(output, "");
    }

    private String formatText(String text, NoteRegistry notes, RenderContext context) {
        if (text.contains("[")) {
            text = renderWithContext(text, "text", notes);
        }

        if (text.contains("\\fig")) {
            text = replaceLinkMacros(text, notes, context);
        }

        if (text.contains("\\")) {
            text = expandMacros(text);
        }

        if (text.contains("~")) {
            text = text.replaceAll("~", nonBreakingSpace);
        }

        if (text.contains("\u00A0")) {
            text = text.replaceAll("\u00A0", nonBreakingSpace);
        }

        if (zeroWidthBreaks && text.contains("\u200B")) {
            text = text.replaceAll("\u200B", "<wbr>");
        }

        if (text.contains("« ")) {
            text = text.replaceAll("« ", "«" + nonBreakingSpace);
        }

        if (text.contains(" »")) {
            text = text.replaceAll(" »", nonBreakingSpace + "»");
        }

        if (text.contains(" ?")) {
            text = text.replaceAll(" \\?", nonBreakingSpace + "?");
        }

        if (text.contains(" !")) {
            text = text.replaceAll(" !", nonBreakingSpace + "!");
        }

        if (text.contains("//")) {
            text = stripDoubleSlashes(text);
        }

        if (text.contains("\\zbr")) {
            text = replaceLineBreaks(text);
        }

        return text;
    }

    private boolean isLastVerseInBlock(ChapterSelector selection, int verseIndex) {
        Token token = (Token) selection.get(verseIndex);

        while (verseIndex < selection.size() && !token.getMarker().equals("v")) {
            if (token.hasContent()) {
                return false;
            }

            ++verseIndex;

            if (verseIndex < selection.size()) {
                token = (Token) selection.get(verseIndex);
            }
        }

        return true;
    }

    private void loadDisplayFlags() {
        this.showChapterNumbers = this.isOptionEnabled("show-chapter-numbers");
        this.macroEnabled = this.isOptionEnabled("show-illustrations");
        this.useZoomLinks = this.isOptionEnabled("zoom-illustrations");
        this.highlightWords = this.isOptionEnabled("wj-enabled") && this.isOptionEnabled("show-red-letters");
        this.glossaryEnabled = this.isOptionEnabled("show-glossary-words");
        this.zeroWidthBreaks = this.settings.getConfiguration().getOutputOptions().isPlainText() == false;
    }

    private void appendStyles(Book book, Chapter chapter) {
        this.writeLine("<style type=\"text/css\">");
        this.appendDefaultStyles(styleBuilder, book, chapter);
        this.writeLine("</style>");
    }
}
