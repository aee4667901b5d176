package app.render;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import config.AppState;
import model.Book;
import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.ChapterSelector;
import model.Crossref;
import model.Footnote;
import model.NoteRegistry;
import model.Paragraph2;
import model.Token;
import model.TokenGroup;
import output.CssConstants;
import output.OutputFormat;
import reference.LinkCollector;
import reference.TextRange;
import reference.TextSpan;
import resource.Resource;
import style.BlockType;
import style.ElementTypes;
import style.StyleCatalog;
import util.StringUtils;

// Renders chapters, notes, glossary entries, resources and popups as HTML pages, together with
// the page head, scripts and style blocks they need.
public class HtmlRenderer extends BaseRenderer {
    private AppState settings;
    private Callback2 writer;
    private boolean fullWidth;
    private boolean annotationNotes;

    private BookContext book;
    private Chapter chapter = null;
    private Book currentModule = null;
    private String baseDir = null;
    private boolean rendered = false;
    private boolean active = true;

    private List anchors = null;
    private String styleSheet = "stylesheet.css";
    private String author = "";
    private String description = "";
    private String copyright = "";
    private String subject = "";
    private List chapterList = null;
    private boolean hasNote = false;

    private boolean embedded;
    private boolean spaced;
    private String charset;
    private boolean externalStyle;

    public void renderChildren(Book module, Chapter para) {
        if (para != null) {
            module.getCache().clear();

            if (para.hasIntro()) {
                renderSection(module, para);
            }

            for (Paragraph2 line : (List<Paragraph2>) para.getParagraphs()) {
            	renderChapter2(module, para, line);
            }
        }
    }

    // Return the plain text for the given verse range

    public String collectText(Book bk, Chapter ch, Paragraph2 para, TextRange verses) {
        StringBuilder buffer = new StringBuilder();
        final String CRLF = "\n";
        Iterator iterator = para.getTokens().iterator();

        String jsword = "";
        String prevKey = "";
        boolean newLine = false;

        // Include only tokens in specific verse range

        while (iterator.hasNext()) {
            Token token = (Token) iterator.next();

            if (token.getTag().equals("v")) {
                jsword = token.getValue();
            }

            if (verses.contains(jsword)) {
                EnumSet<BlockType> groups = ElementTypes.getBlockTypes(
                        getStyleCatalog().getStyle(token.getTag()));

                // Add new lines for new or non-consecutive verses (and paragraph markers)

                if (buffer.length() > 0) {
                    if (StringUtils.isNotEmpty(prevKey) && !prevKey.equals(jsword)) {
                        // Allow for ranges

                        int last = StringUtils.getRangeEnd(prevKey);

                        if (StringUtils.getRangeStart(jsword) > last + 1) {
                            newLine = true;
                        }
                    }

                    if (groups.contains(BlockType.PARAGRAPH)
                            || groups.contains(BlockType.POETRY)
                            || groups.contains(BlockType.LIST)) {
                        newLine = true;
                    }
                }

                // Force phrases like 'line one // line two' to different lines

                if (isInlineText(token, groups)) {
                    String text = tokenText(token.getText());

                    if (text.contains("//")) {
                        text = text.replace(" // ", CRLF);
                        text = text.replace(" //", CRLF);
                    }

                    if (buffer.length() > 0) {
                        if (newLine) {
                            buffer.append(CRLF);
                            newLine = false;
                        }
                        else {
                            buffer.append(" ");
                        }
                    }

                    buffer.append(text);
                }

                prevKey = jsword;
            }
        }

        return fixQuotes(buffer.toString(), bk, ch);
    }

    public String renderTextAndNotes(Book bk, Chapter ch, Paragraph2 para, TextRange verses) {
        String text = collectText(bk, ch, para, verses);

        // Append the reference of the verse range

        BookLocator key = buildPageRange(bk, ch, para, verses);
        String reference = book.formatReference(bk, key);

        return text + "\n" + reference;
    }

    // Inject all optional rendering pieces into the provided html

    public String renderPage(Book bk, Chapter ch, Paragraph2 para, String text) {
        boolean html = (outputFormat == OutputFormat.HTML);
        boolean epub = (outputFormat == OutputFormat.EPUB);

        // Quick replacements

        text = rewriteImageSources(bk, ch, text);
        text = inlineStylesheets(text, ch);

        StringBuilder builder = new StringBuilder();

        // Write local styles (calling subclass to enable override)

        if (shouldEmbedCss()) {
            builder.append("<style>");
            builder.append(CssConstants.NEWLINE);

            appendDefaultStyles(builder, bk, ch);

            builder.append("</style>");
            builder.append(CssConstants.NEWLINE);
        }
        else {
            String css = styleSheet;

            if (isExternalStylesheet()) {
                // Prevent browser caching

                css += "?t=" + System.currentTimeMillis();
            }

            builder.append("<link rel=\"stylesheet\" href=\"");
            builder.append(css);
            builder.append("\" type=\"text/css\" />");
            builder.append(CssConstants.NEWLINE);
        }

        if (html) {
            writeScriptIncludes(builder);
        }

        writeScripts(builder, bk, ch, para);

        // Escape all text sources that might contain '$'

        String replace = builder.append("</head>").toString().replace("$", "\\$");
        text = inlineScripts(text.replaceFirst("</head>", replace), ch);

        // Add optional intro image

        if ((html || epub) && ch.isImageEnabled() && para != null && para.hasImage()) {
            String image = "<div align=\"center\">" +
                    "<img src=\"" + prefixAnchor(para.getImage(), bk, ch) + "\" />" +
                    "</div>";

            text = insertAfterBody(text, image);
        }

        if (html) {
            text = injectContentDiv(text, ch, para);
        }

        return text;
    }

    public List getChapterList() {
        return chapterList;
    }

    public BookLocator buildPageRange(Book bk, Chapter ch, Paragraph2 para, TextRange verses) {
        // Join the spans into verse ranges

        BookLocator range = new BookLocator(bk.getId(), ch.getId(), para.getNumber());
        Iterator iterator = verses.iterator();

        String name = "";
        int start = 0;
        int last = 0;

        while (iterator.hasNext()) {
            TextSpan span = (TextSpan) iterator.next();

            if (start == 0) {
                start = StringUtils.getRangeStart(span.getVerse());
                last = StringUtils.getRangeEnd(span.getVerse());
            }
            else if (StringUtils.getRangeStart(span.getVerse()) == last + 1) {
                // Same non-extended range

                last = StringUtils.getRangeEnd(span.getVerse());
            }
            else {
                // Save the previous range

                if (StringUtils.isNotEmpty(name)) {
                    name += ", ";
                }

                String range1 = name + start;

                if (last > start) {
                    range1 += "-" + last;
                }

                name = range1;
                start = StringUtils.getRangeStart(span.getVerse());
                last = StringUtils.getRangeEnd(span.getVerse());
            }
        }

        // Save final range

        String range1 = name;

        if (StringUtils.isNotEmpty(name)) {
            name += ", ";
        }

        range1 = name + start;

        if (last > start) {
            range1 += "-" + last;
        }

        range.setVerses(range1);

        return range;
    }

    // Simple css popup menu styles (for both book and chapter menus)

    public void addMenuStyles(StringBuilder buffer) {
        addLine(buffer, "#book-menu {");
        addLine(buffer, "    position: absolute;");
        addLine(buffer, "    visibility: hidden;");
        addLine(buffer, "    overflow: auto;");
        addLine(buffer, "    border: 1px solid #D0D0D0;");
        addLine(buffer, "    background-color: #F9F9F9;");
        addLine(buffer, "    padding: 5px;");
        addLine(buffer, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(buffer, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(buffer, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(buffer, "    z-index: 999;");
        addLine(buffer, "}");
        addLine(buffer, "#chapter-menu {");
        addLine(buffer, "    position: absolute;");
        addLine(buffer, "    visibility: hidden;");
        addLine(buffer, "    overflow: auto;");
        addLine(buffer, "    border: 1px solid #D0D0D0;");
        addLine(buffer, "    background-color: #F9F9F9;");
        addLine(buffer, "    padding: 5px;");
        addLine(buffer, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(buffer, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(buffer, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(buffer, "    z-index: 999;");
        addLine(buffer, "}");

        addLine(buffer, ".book-menu-item {");
        addLine(buffer, "    color: black;");
        addLine(buffer, "    padding-left: 6px;");
        addLine(buffer, "    padding-right: 6px;");
        addLine(buffer, "    padding-top: 4px;");
        addLine(buffer, "    padding-bottom: 4px;");
        addLine(buffer, "}");
        addLine(buffer, ".book-menu-item a {");
        addLine(buffer, "    text-decoration:none;");
        addLine(buffer, "    color: inherit;");
        addLine(buffer, "    width: 100%;");
        addLine(buffer, "    display: block;");
        addLine(buffer, "}");
        addLine(buffer, ".book-menu-item:hover {");
        addLine(buffer, "    background-color: #EEEEEE;");
        addLine(buffer, "    cursor: pointer;");
        addLine(buffer, "}");
        addLine(buffer, ".chapter-table {");
        addLine(buffer, "    table-layout: fixed;");
        addLine(buffer, "    width: 100%;");
        addLine(buffer, "    border: none;");
        addLine(buffer, "}");
        addLine(buffer, ".chapter-menu-cell {");
        addLine(buffer, "    padding-left: 2px;");
        addLine(buffer, "    padding-right: 2px;");
        addLine(buffer, "}");
        addLine(buffer, ".chapter-menu-item {");
        addLine(buffer, "    text-align: center;");
        addLine(buffer, "    color: black;");
        addLine(buffer, "    background-color: #EEEEEE;");
        addLine(buffer, "    width: 100%;");
        addLine(buffer, "    display: block;");
        addLine(buffer, "    border: 1px solid #E0E0E0;");
        addLine(buffer, "    padding: 6px 0px 6px 0px;");
        addLine(buffer, "}");
        addLine(buffer, ".chapter-menu-item a {");
        addLine(buffer, "    text-decoration:none;");
        addLine(buffer, "    color: inherit;");
        addLine(buffer, "    width: 100%;");
        addLine(buffer, "    display: block;");
        addLine(buffer, "}");
        addLine(buffer, ".chapter-menu-item:hover {");
        addLine(buffer, "    background-color: #DDDDDD;");
        addLine(buffer, "    cursor: pointer;");
        addLine(buffer, "}");
        addLine(buffer, ".intro-menu-item {");
        addLine(buffer, "    color: black;");
        addLine(buffer, "    background-color: #EEEEEE;");
        addLine(buffer, "    text-align: center;");
        addLine(buffer, "    border: 1px solid #E0E0E0;");
        addLine(buffer, "    padding: 4px 6px 4px 6px;");
        addLine(buffer, "    margin: 2px 2px 2px 4px;");
        addLine(buffer, "}");
        addLine(buffer, ".intro-menu-item a {");
        addLine(buffer, "    text-decoration:none;");
        addLine(buffer, "    color: inherit;");
        addLine(buffer, "    width: 100%;");
        addLine(buffer, "    display: block;");
        addLine(buffer, "}");
        addLine(buffer, ".intro-menu-item:hover {");
        addLine(buffer, "    background-color: #DDDDDD;");
        addLine(buffer, "    cursor: pointer;");
        addLine(buffer, "}");
    }

    public String expandMarkup(Book bk, Chapter ch, String text, NoteRegistry context, RenderContext rc) {
        if (text.contains("<")) {
            text = text.replaceAll("<", "&lt;");
        }

        // Handle footnotes and cross-references, links and other inline tags

        if (text.contains("\\")) {
            // Footnotes

            if (text.contains("\\f ") || text.contains("\\ef ")) {
                text = processFootnotes(text, ch, context);
            }

            if (text.contains("\\x ") || text.contains("\\ex ")) {
                text = replaceFootnoteMarkers(text, ch, context);
            }

            // Cross-reference targets

            if (text.contains("\\xt") || text.contains("\\+xt")) {
                text = rewriteIdLinks(text, context, bk, ch);
            }

            // Word tags

            if (text.contains("\\w") || text.contains("\\+w")) {
                text = linkGlossaryTerms(bk, text, context);
            }

            // Replace \\jmp links with displayable link

            if (text.contains("\\jmp") || text.contains("\\+jmp")) {
                text = resolveJumpLinks(bk, text, context);
            }

            // Handle ruby formatted text

            if (text.contains("\\rb") || text.contains("\\+rb")) {
                text = replaceRubyGlosses(text);
            }

            // \\rq tagged text

            if (text.contains("\\rq") || text.contains("\\+rq")) {
                text = wrapRqSpans(bk, ch, text, context);
            }
        }

        // Render the remaining tags

        return formatText(text, context, rc);
    }

    protected void addClickScript(StringBuilder builder) {
        addLine(builder, "function onClickText(e) {");
        addLine(builder, "    var target = e.target;");
        addLine(builder, "");
        addLine(builder, "    while (!isSelectableText(target) && !isClickable(target)) {");
        addLine(builder, "        target = target.parentNode;");
        addLine(builder, "    }");
        addLine(builder, "");
        addLine(builder, "    if (isSelectableText(target)) {");
        addLine(builder, "        var id = removeIdSuffixes(target.id);");
        addLine(builder, "");
        addLine(builder, "        if (target.className.indexOf('selected') < 0) {");
        addLine(builder, "            window.location.href = 'SELECT-' + id;");
        addLine(builder, "        }");
        addLine(builder, "        else {");
        addLine(builder, "            window.location.href = 'DESELECT-' + id;");
        addLine(builder, "        }");
        addLine(builder, "    }");
        addLine(builder, "}");
        addLine(builder, "");
    }

    public String renderMedia(Book bk, Footnote note, NoteRegistry notes, RenderContext rc) {
        String contents = renderFootnoteText(note, notes, bk, rc);
        return renderFragment(bk, note, notes, contents, rc);
    }

    public String renderAbout(String text, NoteRegistry notes) {
        new RenderContext();

        text = renderWithContext(text, "about-", notes);
        text = linkImages(text);

        String[] lines = text.split("[\r]*\n");

        if (getOutputFormat() != OutputFormat.PARTIAL_HTML) {
            beginPage();
            renderCurrentPart();
            emit("<body class=\"about\">");
        }

        for (String line : lines) {
            if (StringUtils.isEmpty(line)) {
                emit("<div style='line-height:50%'>" + blankLine + "</div>");
            }
            else if (isHorizontalRule(line)) {
                emit("<hr/>");
            }
            else {
                String para = "";

                emit(paragraph(para, line));
            }
        }

        if (getOutputFormat() != OutputFormat.PARTIAL_HTML) {
            endBody();
            endPage();
        }

        return output();
    }

    public String renderChapter(Book module, Chapter chapter, Paragraph2 para) {
        this.currentModule = module;
        this.chapter = chapter;
        hasNote = para != null && para.getTokens().hasNotes();

        // Paragraph with its own html page

        if (para != null && para.hasCustomHtml()) {
            return renderPage(module, chapter, para, para.getCustomHtml());
        }

        if (chapter.isPrerenderEnabled() && module.getCache().isEmpty()) {
            renderChildren(module, chapter);
        }

        beginPage();

        if (para != null) {
            String ref = para.getCachedHtml();

            if (ref == null) {
                ref = renderChapter2(module, chapter, para);

                if (shouldCacheVerse()) {
                    para.setCachedHtml(ref);
                }
            }

            writeHead(module, chapter, para);
            emit(ref);
        }

        endPage();

        return output();
    }

    public String renderCrossref(Book bk, Crossref note, NoteRegistry notes) {
        RenderContext rc = new RenderContext(bk, chapter, null);
        String contents = renderCrossReference(note, notes, bk, rc);

        return buildPage(bk, note, contents, "crossref", notes, rc);
    }

    public String renderFootnote(Book bk, Footnote note, NoteRegistry notes) {
        RenderContext rc = new RenderContext(bk, chapter, null);
        String contents = renderFootnoteText(note, notes, bk, rc);

        return buildPage(bk, note, contents, "footnote", notes, rc);
    }

    public String renderGlossary(Book bk, TokenGroup note, NoteRegistry notes) {
        beginPage();
        beginHead(bk);

        emit("<body class=\"glossary\">");

        finishContext(notes);
        appendPopupSections(note.getTokens(), bk, null, null, bodyBuilder, notes);

        endBody();
        endPage();

        return output();
    }

    protected void beginHead(Book module) {
        writeHead(module, null, null);
    }

    public String renderSection(Book bk, Chapter map) {
        this.currentModule = bk;
        this.chapter = map;

        beginPage();
        writeHead(bk, map, map.getIntro());
        emit(renderVerse(bk, map));
        endPage();

        return output();
    }

    public String renderResource(Resource ref, NoteRegistry notes) {
        beginPage();

        int size = settings.getFontSize();
        settings.setFontSize((int) (size * 0.9));

        renderCurrentPart();

        settings.setFontSize(size);
        resetLayout();

        if (ref.hasName()) {
            emit(paragraph("resource-name", ref.getName()));
        }

        appendPopupSections(ref.getTokens(), null, null, null, bodyBuilder, notes);

        endBody();
        endPage();

        return output();
    }

    public boolean isExternalStylesheet() {
        return externalStyle;
    }

    public String renderEntry(Book bk, BookLocator key, NoteRegistry notes) {
        beginPage();

        int size = settings.getFontSize();
        settings.setFontSize((int) (size * 0.9));

        beginHead(bk);

        settings.setFontSize(size);

        emit(renderPopup(bk, key, notes));
        endPage();

        return output();
    }

    public String resolveLink(String key) {
        return findAnchor(key, currentModule, chapter);
    }

    public String findAnchor(String key, Book bk, Chapter start) {
        String href = null;

        if (anchors != null && StringUtils.isNotEmpty(key)) {
            // Match the key with or without the book prefix

            key = StringUtils.normalize(key);
            String ident = BookContext.getPrefix(bk, start) + key;

            for (String anchor : (List<String>) anchors) {
            	String type = StringUtils.normalize(anchor);

                if (type.equalsIgnoreCase(ident) || type.equalsIgnoreCase(key)) {
                	href = anchorFor(anchor);
                	break;
                }
            }
        }

        return href;
    }

    protected void writeExtraHeader(StringBuilder builder) {
    	writeFadeScript(builder);

    	if (!book.getVideos().isEmpty()) {
    	    addLine(builder, "");
    		appendVideoScript(builder);
    	}
    }

    public void writeChapterScript(StringBuilder builder, Book bk, Chapter pmap, int bookNumber, String pos) {
        StringBuilder range = new StringBuilder();
        List<Paragraph2> intro = pmap.getMenuParagraphs();

        int first = -1;
        int last = -1;
        boolean changed = false;

        if (intro != null) {
            Paragraph2 current = pmap.getCurrentParagraph();

            for (Paragraph2 line : intro) {
                if (first < 0) {
                	first = line.getNumber();
                }
                else if (line.getNumber() != last + 1) {
                    changed = true;
                }

                // The current paragraph gets a range of its own

                if (line == current) {
                    if (changed) {
                    	appendRange(range, first, last);
                    	first = line.getNumber();
                    }

                    last = line.getNumber();
                    changed = true;
                }

                if (changed) {
                	appendRange(range, first, last);
                	changed = false;

                	first = line.getNumber();
                	last = -1;
                }

                last = line.getNumber();
            }
        }

        // Prefix of the references used by the script

        String prefix = (StringUtils.isNotEmpty(pos) ? pos + "-" : "")
                + StringUtils.padNumber(bookNumber, 2)
                + "-" + pmap.getId() + "-";

        addLine(builder, "");
        addLine(builder, "// Chapters");
        addLine(builder, "var chapters = [" + range + "];");
        addLine(builder, "var hasIntro = " + (pmap.hasIntro() ? "true;" : "false;"));
        addLine(builder, "var baseRef  = \"" + prefix + "\";");
        addLine(builder, "");
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isRightToLeft() {
        return book.getSettings().getPreferences().getInt("layout-direction", 0) == 1;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getSubject() {
        return subject;
    }

    public String expandMacros(String line) {
        Matcher matcher = getMacroPattern();
        String[] pattern = {"v", "vp", "fv", "va", "sup"};

        for (int i = 0; i < 2; i++) {
            matcher.reset(line);
            StringBuffer replaced = new StringBuffer(line.length());
            String marker;

            while (matcher.find()) {
                marker = matcher.group(2);

                if (marker.equals(pattern[1])) {
                    marker = markup(pattern[0], matcher.group(3));
                }
                else if (marker.equals(pattern[2])) {
                	marker = markup(pattern[2], matcher.group(3));
                }
                else if (marker.equals(pattern[3])) {
                	marker = markup(pattern[3], "(" + matcher.group(3) + ")");
                } else if (marker.equals(pattern[4])) {
                    marker = "<sup>" + matcher.group(3) + "</sup>";
                } else {
                    marker = markup(marker, matcher.group(3));
                }

                matcher.appendReplacement(replaced, Matcher.quoteReplacement(marker));
            }

            matcher.appendTail(replaced);

            line = replaced.toString();
        }

        return line;
    }

    public boolean isSpaced() {
        return spaced;
    }

    public String renderBookmarkText(Book bk, BookLocator key) {
        ChapterSelector selector = new ChapterSelector();
        StyleCatalog catalog = book.getSettings().getStyleCatalog();

        // Select the located part of the paragraph

        Chapter ch = bk.getChapter(key.getChapterId());
        Paragraph2 para = (ch != null) ? ch.getParagraph(key.getParagraphId()) : null;

        if (para != null) {
            para.select(selector, catalog, key.getStart(), key.getEnd());
        }

        StringBuilder buffer = new StringBuilder();

        // String version of text selection

        for (Token token : (Iterable<Token>) selector) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }

            EnumSet<BlockType> groups = ElementTypes.getBlockTypes(
                    catalog.getStyle(token.getTag()));

            // Add only verse 'paragraphs' (skip headings)

            if (isPlainParagraph(groups)) {
                buffer.append(tokenText(token.getText()));
            }
        }

        String text = buffer.toString();
        text = fixQuotes(text, bk, ch);

        return text;
    }

    public void setCharset(String bg) {
        this.charset = bg;
    }

    public void setCallback(Callback2 tag) {
        this.writer = tag;
    }

    public void setAnchors(List types) {
        this.anchors = types;
    }

    public void setEmbedded(boolean toolbar) {
        this.embedded = toolbar;
    }

    public void setBook(BookContext bk) {
        this.book = bk;
        this.settings = bk.getSettings();
    }

    public List findLinks(String criteria, Book bk, boolean parallel) {
        loadSettings(bk, null);

        NoteRegistry notes = new NoteRegistry();
        Pattern pattern = getSearchPattern(bk);
        LinkCollector collect = new LinkCollector();

        collect.setCollecting(true);

        String text = replaceReferences(pattern, criteria, notes, collect, bk, null, null);
        List results = collect.getLocators();

        if (collect.hasReferences()) {
            if (parallel) {
                // Expand each reference into its alternatives

                StringUtils.sortList(collect.getReferences());
                List<String> refs = collect.getReferences();

                for (String ref : refs) {
                    List<String> subs = bk.getAlternatives(ref);

                    for (String sub : subs) {
                        String link = criteria.replace(ref, sub);
                        results.add(new BookLocator(link));
                    }
                }
            }
            else {
                text = applyLinkPatterns(notes, bk, null, null, text, collect);
                results.clear();

                // Collect the locators of the rendered links

                Pattern bm = Pattern.compile("<a href=\"R-(\\d+)\">");
                Matcher match = bm.matcher(text);

                while (match.find()) {
                    int number = StringUtils.toInt(match.group(1));
                    BookLocator key = notes.getLocator(number);

                    if (key != null) {
                        results.add(key);
                    }
                }
            }
        }

        return results;
    }

    // Orders strings longest first

    public static class LengthComparator implements Comparator {
        public int compareByLengthDesc(String a, String b) {
            if (a.length() > b.length()) {
                return -1;
            }
            else if (a.length() < b.length()) {
                return 1;
            }

            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
			return compareByLengthDesc((String) o1, (String) o2);
		}
    }
}
