package app.render;

import app.collection.ReferencePart;
import app.collection.ReferencePartKind;

import app.settings.FieldValue;
import app.settings.Settings;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.markup.MarkupUtil;
import app.media.MediaCache;
import app.media.MediaItem;
import app.media.MediaType;
import app.output.CssConstants;
import app.output.OutputFormat;
import app.style.StyleProperty;
import app.util.StringUtils;
import app.util.TextAlignment;

import app.view.ChapterNumberFormat;
import app.view.FootnoteStyle;
import app.view.TextDirection;
import app.view.VerseMarkerType;
import app.view.ViewConfig;
import app.view.VisibilityMode;
import app.model.Book;
import app.model.BookLocator;
import app.model.Chapter;
import app.model.ChapterSelector;
import app.model.FileNames;
import app.model.Footnote;
import app.model.Library;
import app.model.NoteRegistry;
import app.model.Paragraph;
import app.model.Token;
import app.model.VerseBlock;

/**
 * Renders chapters, verse numbers, videos and reference popups as HTML.
 */
public class HtmlRenderer extends BaseRenderer {
    private ViewConfig settings;
    private FootnoteStyle blockStyles;
    private String currentTag;
    private String chapterPrefix;
    private boolean forceSingle = false;
    private boolean showChapterNumbers = true;
    private boolean embedCss = true;
    private Book currentModule = null;
    // number of footnote markers handed out so far
    private int footnoteCount = 0;
    private String fontPrefix;
    private Pattern searchPattern = null;
    private Pattern altVerseRefPattern = null;
    private Pattern linkPattern = null;
    private FootnoteStyle crossRefCaller;
    private String crossRefCallerSymbol;
    private boolean hasNote = false;
    private boolean sideMenuEnabled;
    private String audioPhraseEndChars;
    private String backgroundColor;
    private VerseBlock[] footers;
    private NoteRegistry context;
    private String escapeSource;
    private boolean fullWidth;
    private Library book;

    private String getAudioUrl(Chapter chapter, Paragraph p) {
        Footnote n = chapter.getAudio(p);
        if ((n == null) || !n.hasAudio()) {
            return "";
        }
        String audioFileName;
        if (n.hasMultipleFiles()) {
            audioFileName = ((FieldValue) n.getFiles().get(0)).getValue();
        } else {
            audioFileName = n.getFile().getValue();
        }

        Settings settings = book.getProjectConfig().getSettings();
        String pathType = settings.getValue("export-html-audio-path-type");
        if (pathType.equals("path")) {
            String path = settings.getValue("export-html-audio-path");
            return path + "/" + StringUtils.getFileName(audioFileName);
        }

        // a bare file name is resolved against the base directory
        if (!audioFileName.contains("\\") && !audioFileName.contains("/")
                && StringUtils.isNotEmpty(getBaseDir())) {
            audioFileName = (getBaseDir() + "/" + audioFileName);
        }
        return ("file://" + audioFileName.replace('\\', '/'));
    }

    /**
     * Returns true if references are parsed in introductions or glossary
     * entries.
     * 
     * @param renderContext
     * @return
     */
    private static boolean hasGlossaryLinks(RenderContext renderContext) {
        boolean isIntroAdded = false;
        if (renderContext.isParsingReferences()) {

            // check intro references
            if (renderContext.isIntroduction()) {
                if (renderContext.getBook().getSettings().isTrue("ref-parse-introductions")) {
                    isIntroAdded = true;
                }
            }

            // check glossary references
            boolean glossaryByPass = (renderContext.isGlossaryRestricted() && !renderContext
                    .getChapter().isGlossary());
            if (!glossaryByPass) {
                if (renderContext.getBook().getSettings().isTrue("ref-parse-glossary")) {
                    return true;
                }
            }
        }
        return isIntroAdded;
    }

    /*
     * Continual removal from the stack is necessary when crossing Section
     * Headings.
     */
    private void trimStack(ChapterSelector verseRanges) {
        if (!verseRanges.isEmpty()) {
            Token text = (Token) verseRanges.get(verseRanges.size() - 1);
            AbstractCollection styles = getStyleCatalog().getStyles(
                    text.getStyleName());

            while (!verseRanges.isEmpty()
                    && (styles.contains(StyleProperty.SECTION_HEADING)
                    || !text.hasText())) {
                // remove the last item in stack
                verseRanges.remove(verseRanges.size() - 1);

                if (!verseRanges.isEmpty()) {
                    text = (Token) verseRanges.get(verseRanges.size() - 1);
                    styles = getStyleCatalog().getStyles(text.getStyleName());
                }
            }
        }
    }

    /**
     * Appends the side menu and top navigation bar.
     * 
     * @param html
     *            The html string that will be added
     * @param c
     *            The current chapter
     * @param p
     *            The current paragraph
     */
    private void appendTopMenu(StringBuilder html, Chapter c, Paragraph p) {
        if (!isSideMenuEnabled()) {
            return;
        }
        html.append("<div id=\"book-menu\"></div>"); // books menu
        html.append(CssConstants.NEWLINE);
        html.append("<div id=\"chapter-menu\"></div>"); // chapter menu
        html.append(CssConstants.NEWLINE);
        html.append(CssConstants.NEWLINE);
        html.append("<div id=\"toolbar-top\">");
        html.append(CssConstants.NEWLINE);
        appendNavigation(html, c, p, "navigation-top");
        html.append("</div>");
        html.append(CssConstants.NEWLINE);
        html.append(CssConstants.NEWLINE);
    }

    private boolean containsExcludedChar(char keyChar, String key) {
        if (audioPhraseEndChars == null) {
            return false;
        }
        if (StringUtils.isNotEmpty(key)) {
            return (audioPhraseEndChars + key).indexOf(keyChar) >= 0;
        }
        return audioPhraseEndChars.indexOf(keyChar) >= 0;
    }

    /**
     * Appends the verse-by-verse blocks.
     * 
     * @param html
     * @param context
     * @param renderContext
     */
    private void appendVerseByVerseBlocks(StringBuilder html,
            NoteRegistry context, RenderContext renderContext) {
        if ((footers != null) && (footers.length > 0)) {
            openDiv(html, "verse-by-verse-block");
            int n = 1;
            for (VerseBlock block : footers) {
                if (block != null && block.hasContent()) {
                    appendVerseBlock(n, block, html, context, renderContext);
                }
                n++;
            }
            closeDiv(html);
        }
    }

    private String renderChapter2(Book book, Chapter chapter, Paragraph p) {
        final boolean htmlExport = outputFormat == OutputFormat.HTML;
        final boolean epubExport = outputFormat == OutputFormat.EPUB;
        StringBuilder html = new StringBuilder();
        html.setLength(0);

        loadAudioPhraseEndChars(book, chapter);
        p.getNoteRegistry().reset();

        String bodyClass = getBodyClass(chapter);

        String dir = " dir=\"" + (settings.getStyles()).get("body").get("direction") + "\"";
        String bodyStyle = buildBodyStyle(book, chapter);

        html.append("<body class=\"");
        html.append(bodyClass);
        html.append("\"");
        html.append(dir);
        html.append(bodyStyle);
        html.append(">");
        html.append(CssConstants.NEWLINE);
        html.append(CssConstants.NEWLINE);

        if (htmlExport) {
            appendTopMenu(html, chapter, p);
            html.append("<div id=\"content\">");
            html.append(CssConstants.NEWLINE);
        }

        if ((htmlExport) || (epubExport)) {
            if (chapter.hasImages() && p.hasImage()) {
                String imgSrc = prefixAnchor(p.getImage(), book,
                        chapter);
                html.append("<img src=\"");
                html.append(imgSrc);
                html.append("\" />");
                html.append(CssConstants.NEWLINE);
            }
        }

        finishContext(p.getNoteRegistry());

        if (p.getNumber() <= 1) {
            RenderContext renderContext = new RenderContext();
            appendChapterVerses(book, chapter, html, p.getNoteRegistry(),
                    renderContext);
        }

        if (p.isPoetry()) {
            appendPoetryLines(book, chapter, html);
        } else // normal text
        {
            appendFormattedBlock(book, chapter, p, html);
        }

        if (isEditMode()) {
            appendEditTools(book, p, html);
        }
        appendFooters(book, chapter, html);

        html.append(CssConstants.NEWLINE);

        if (htmlExport) {
            html.append("</div>"); // content
            html.append(CssConstants.NEWLINE);
            appendFootnotes(html, chapter, p);
        }
        if (hasFootnotes()) {
            openFooter(html);
            appendFooterMenu(html);
            closeFooter(html);
        }
        appendScripts(html);

        html.append("</body>");
        return html.toString();
    }

    /**
     * Returns the file name for the locator of the render context and moves
     * the context on to the next file.
     * 
     * @param renderContext
     */
    private String getFileNameOf(RenderContext renderContext) {
        String fileName = FileNames.forLocator(renderContext.getLocator());
        renderContext.nextFileIndex();
        return fileName;
    }

    /**
     * Returns true if the cached reference points at the given chapter and
     * paragraph.
     * 
     * @param book
     * @param chapter
     * @param p
     * @param cache
     * @return
     */
    private boolean isSameChapterRef(Book book, Chapter chapter, Paragraph p,
            MediaCache cache) {
        if (!cache.isReference()) {
            return false;
        }

        BookLocator locator = null;
        if (cache.hasParsed()) {
            locator = (BookLocator) cache.getParsed();
        } else {
            locator = new BookLocator(cache.getText());
            cache.setParsed(locator);
        }

        // a reference into another module never points at this chapter
        if (locator.isCrossModule()
                && !locator.getModuleId().equals(book.getId())) {
            return false;
        }

        if (locator.getChapterId().equals(chapter.getId())
                && (locator.getChapterNumber() == p.getNumber())) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites the src attributes of png, jpg, jpeg and gif images so that
     * they point at the module's files.
     * 
     * @param book
     *            The module that contains the selected chapter
     * @param ch
     *            The selected chapter
     * @param html
     *            The html string
     */
    private String rewriteImageSources(Book book, Chapter ch,
            String html) {
        StringBuffer sb = new StringBuffer(html.length());
        Matcher m = compilePattern("(?:src|SRC)=[\"'](.*?)[\"']").matcher(html);
        while (m.find()) {
            // src="count.jpg" or src='count.jpg'
            String quoted = m.group(0);
            String value = m.group(1);

            String ext = StringUtils.getExtension(value);
            if (ext.equalsIgnoreCase("png")
                    || ext.equalsIgnoreCase("jpg")
                    || ext.equalsIgnoreCase("jpeg")
                    || ext.equalsIgnoreCase("gif")) {
                quoted = "src=\"" + prefixAnchor(StringUtils.getFileName(value), book, ch)
                        + "\"";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(quoted));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public int computeImageWidth(Book book, Chapter ch) {
        int bookWidth = this.book.getMainModule().getPageSize().getWidth();
        int currentBookWidth = book.getPageSize().getWidth();
        int chapterWidth = (ch == null || ch.getPageSize().isEmpty()) ? currentBookWidth
                : ch.getPageSize().getWidth();
        double ratio = (double) chapterWidth / bookWidth;
        return (int) ((settings.getImageWidth()) * ratio);
    }

    private void appendVerseNumber(String n, StringBuilder html,
            RenderContext renderContext) {
        if (embedCss) {
            Book book = renderContext.getBook();
            Chapter ch = renderContext.getChapter();
            String formattedNumber = book.formatVerseNumber(ch, n);
            TextDirection text = book.getTextDirection(ch);
            boolean isRange = formattedNumber.contains("-");

            String verseClass = "v";
            // right-to-left mark
            String rtl = "&#x200f;";
            String ayah = "v ayah";
            if (text.getMarkerType() == VerseMarkerType.END_OF_AYAH) {
                verseClass = ayah;
                formattedNumber = rtl + "&#x06dd;" + formattedNumber;
                if (isRange) {
                    if (formattedNumber.contains(rtl + "-")) {
                        formattedNumber = formattedNumber.replace("-", "-"
                                + "&#x06dd;");
                    } else {
                        formattedNumber = formattedNumber.replace("-", rtl + "-"
                                + "&#x06dd;");
                    }
                }
            } else if (text.isRightToLeft()
                    && (text.getAlignment() == TextAlignment.DEFAULT)) {
                formattedNumber = rtl + formattedNumber;
                if (isRange && !formattedNumber.contains(rtl + "-")) {
                    formattedNumber = formattedNumber.replace("-", rtl + "-");
                }
            }

            final boolean isAppOutput = (outputFormat == OutputFormat.APP);
            if (isAppOutput) {
                html.append("<a href=\"V-");
                html.append(n);
                html.append("\" class=\"verse-link\">");
            }
            html.append(span(verseClass, formattedNumber));
            if (isAppOutput) {
                html.append("</a>");
            }
            html.append(verseNumberSeparator());
        }
    }

    private String renderVerse(Book book, Chapter chapter) {
        return renderChapter2(book, chapter, chapter.getFirstParagraph());
    }

    private String getNoteIconName() {
        if (book.getAppConfig().isDarkTheme()) {
            return "ic_note_24_white.png";
        }
        return "ic_note_24_black.png";
    }

    /**
     * Resets the footnote marker counter.
     */
    private void resetMarkerCounter() {
        footnoteCount = 0;
    }

    /**
     * Appends a video block to the body of the chapter HTML page.
     * 
     * @param b
     *            The html body
     * @param m
     *            The MediaItem
     * @param registry
     *            The Note registry
     * @param renderContext
     *            The current chapter
     */
    private void appendVideoBlock(StringBuilder b, MediaItem m,
            NoteRegistry registry, RenderContext renderContext) {
        if (m != null) {
            int index = registry.getVideoIndex(m);
            String id = "VIDEO" + index;
            String style = displayText(m);
            String play = getVideoPlayIconName();
            String css = "video-container";

            b.append(CssConstants.NEWLINE);
            b.append(CssConstants.NEWLINE);

            b.append(divStart("video-block"));
            b.append(CssConstants.NEWLINE);

            // create the div class for the video element
            MediaType mt = m.getType();
            String responsive = "video-container";
            switch (mt) {
            case JESUS:
                if (isCalcSupported()) {
                    responsive = css + " video-jesus";
                } else {
                    responsive = css + " video-jesus-no-calc";
                }
                break;
            case GOSPEL_FILM:
            case MP4:
            case YOUTUBE:
            case VIMEO:
            case DAILY_MOTION:
            case HLS_PLAYLIST:
            case OTHER:
                responsive = css + " video-" + mt.getCssName() + " video-16-9";
                break;
            case NONE:
                responsive = css + " video-16-9";
                break;
            default:
                break;
            }
            String id1 = (" id=\"" + id + "\"");
            String style1 = (" style=\"background-image:url('" + style + "');\"");
            String class1 = (" class=\"" + responsive + "\"");
            b.append("<div" + class1 + id1 + style1 + ">");
            b.append(CssConstants.NEWLINE);
            if (useVideoLinks()) {
                String anchor = ("VIDEO-" + index);
                String anchorStyle = "href=\"" + anchor + "\"";
                b.append("<a " + anchorStyle + "><img src=\"" + play
                        + "\"/></a>");
                b.append(CssConstants.NEWLINE);
            } else if (m.isOnline()) {
                boolean isDropBox = m.isDropBox();
                String media = m.getUrl();

                String anchorStyle = "href=\"#\"";
                String anchorScript = (isDropBox) ? " onClick=\"playVideoFile('"
                        + id + "', '" + media + "'); return false;\""
                        : " onClick=\"playOnlineVideo('"
                                + id
                                + "', '"
                                + MediaItem.createEmbedUrl(m.getUrl(),
                                        true, book.getAppConfig().getSettings())
                                + "'); return false;\"";

                b.append("<a " + anchorStyle + anchorScript + "><img src=\""
                        + play + "\"/></a>");
                b.append(CssConstants.NEWLINE);
            } else if (m.hasFile()) {
                String media = "video/" + m.getFileName();
                String anchorStyle = "href=\"#\"";
                String anchorScript = " onClick=\"playVideoFile('" + id + "', '"
                        + media + "'); return false;\"";
                b.append("<a " + anchorStyle + anchorScript + "><img src=\""
                        + play + "\"/></a>");
                b.append(CssConstants.NEWLINE);
            }
            b.append(divEnd());
            b.append(CssConstants.NEWLINE);

            // check title option
            if (m.hasTitle()
                    && isOptionEnabled("video-show-titles")) {
                b.append(divStart("video-title"));
                b.append(span("video-title", m.getTitle()));
                b.append(divEnd());
                b.append(CssConstants.NEWLINE);
            }
            b.append(divEnd()); // End of video block
            b.append(CssConstants.NEWLINE);
        }
    }

    /**
     * Renders the popup html for a reference.
     * 
     * @param book
     *            The module
     * @param locator
     *            The reference
     * @param registry
     *            The note registry
     * @return
     */
    private String renderPopup(Book book, BookLocator locator,
            NoteRegistry registry) {
        StringBuilder html = new StringBuilder();
        html.setLength(0);

        finishContext(registry);

        Chapter chapter = book.getChapter(locator.getChapterId());
        Paragraph p = null;
        if (chapter != null) {
            p = chapter.getParagraph(locator.getChapterNumber());
        }

        // Body
        ChapterSelector verseRanges = new ChapterSelector();
        boolean hasMoreChapters = false;
        if (p != null) {
            if (locator.spansChapters()) {
                // last verse number of the first chapter of the range
                int ln = StringUtils
                        .toInt(p.getLastVerse());

                addVerseRange(p, verseRanges, locator.getStartVerse(), ln);
                Paragraph current = p;
                int maxNbChapter = getMaxChainLength();
                int numberOfAddedChapter = 1;
                while (!hasMoreChapters
                        && numberOfAddedChapter < maxNbChapter) {
                    current = chapter.getNextParagraph(current);

                    if (current != null) {
                        if (current.getNumber() == locator.getEndChapter()) {
                            addVerseRange(current, verseRanges, 0,
                                    locator.getEndVerse());
                            hasMoreChapters = true;
                        } else {
                            // add a complete chapter
                            addVerseRange(current, verseRanges, 0, 0);
                        }
                        numberOfAddedChapter++;
                    } else {
                        // no further chapter to add
                        break;
                    }
                }
            } else {
                // Normal locator reference without any cross-chapter
                int endIndex = locator.getEndVerse();
                if (endIndex <= 0) {
                    endIndex = locator.getStartVerse();
                }
                addVerseRange(p, verseRanges, locator.getStartVerse(),
                        endIndex);
            }
            trimStack(verseRanges);
        }

        // Append html body
        String bodyTag = "<body class=\"" + "scrpopup" + "\">";
        html.append(bodyTag);

        if (isLaunchLinkEnabled()) {
            int launchId = registry.getLocatorTable().register(locator);
            String classes = floatClass();
            write(divStartStyled("icon-launch "
                    + classes, null));
            String launchImage = getLaunchIconPath();
            String launchHtml = "<img src=\"" + launchImage + "\" />";
            write("<a href=\""
                    + "L" + "-" + launchId + "\">" + launchHtml + "</a>");
            write(divEnd());
        }

        html.append(div("ref", null, span("ref", this.book.getReferenceTitle(book,
                locator))));
        loadAudioPhraseEndChars(book, chapter);

        if (!verseRanges.isEmpty()) {
            appendPopupSections(verseRanges, book, chapter, p, html,
                    registry);
        }

        html.append("</body>");
        return html.toString();
    }

    private boolean isInCurrentChapter(BookLocator locator) {
        if (getChapterList() != null) {
            boolean isCurrentChapter = false;
            for (Chapter child : (List<Chapter>) getChapterList()) {
                if (child.getId().equals(locator.getChapterId())) {
                    isCurrentChapter = true;
                    break;
                }
            }
            if (isCurrentChapter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a video block for the text of the render context. A known video
     * is rendered by appendVideoBlock, anything else is embedded in an iframe.
     * 
     * @param html
     *            The html body
     * @param registry
     *            The Note registry
     * @param renderContext
     *            The current chapter
     */
    private void appendVideoEmbed(StringBuilder html, NoteRegistry registry,
            RenderContext renderContext) {
        String path = renderContext.getText().trim();
        MediaItem item = book.getVideoCatalog().find(path);
        if (item != null) {
            appendVideoBlock(html, item, registry, renderContext);
        } else {
            path = MediaItem
                    .createEmbedUrl(path, false, book
                            .getAppConfig().getSettings());
            html.append(CssConstants.NEWLINE);
            html.append(CssConstants.NEWLINE);
            html.append(divStart("video-block"));
            html.append(divStart("video-container video-16-9"));
            html.append(CssConstants.NEWLINE);
            html.append("  <iframe width=\"420\" src=\"");
            html.append(path);
            html.append("\" ");
            html.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
            html.append("</iframe>");
            html.append(CssConstants.NEWLINE);
            html.append(divEnd());
            // div element
            html.append(divEnd());
            html.append(CssConstants.NEWLINE);
        }
    }

    private String getBodyClass(Chapter chapter) {
        // check the output type
        if (outputFormat == OutputFormat.HTML) {
            return "browser";
        }

        boolean isVbyv = (settings.getLayoutMode() == AppState.VERSE_BY_VERSE);
        if (isVbyv) {
            return "verse-by-verse";
        }
        boolean isStoryView = Chapter.isStoryView(chapter);

        String bodyStyle = "single";
        if (isStoryView) {
            bodyStyle = "story";
        }
        return bodyStyle;
    }

    private String getVideoPlayIconName() {
        if (outputFormat == OutputFormat.HTML) {
            return resolveImagePath("video_play_01.png");
        }
        return "video_play_01.png";
    }

    private boolean isHeadingWritten() {
        return hasNote;
    }

    private int getVerseIndex(Book book, String n) {
        if (book.hasVerseMap()) {
            int idx = book.getVerseMap().indexOf(n);
            if (idx >= 0) {
                return idx + 1;
            } else {
                return 0;
            }
        } else {
            return book.getVerseNumberIndex(n) + 1;
        }
    }

    /**
     * Returns the link target of a reference for the current output format.
     *
     * @param module
     *            The module
     * @param ref
     *            The reference
     * @param registry
     *            The note registry
     */
    private String resolveReferenceLink(Book module, BookLocator ref,
            NoteRegistry registry) {

        switch (outputFormat) {
        case HTML: {
            return buildHtmlReference(module, ref);
        }

        case APP: {
            if (registry != null) {
                int hashCode = registry.getLocatorTable().register(ref);
                return "R" + "-" + hashCode;
            }
            break;
        }

        case EPUB: {
            // The link is valid within the book if it is linked
            // to a sub part of the current book.
            boolean btw = isInCurrentChapter(ref);
            if (btw) {
                return getFileName(module, ref);
            }
            break;
        }

        default:
            break;
        }
        return "";
    }

    /**
     * Displays chapter numbers if set to true.
     *
     * @param chapter
     *            The current chapter
     * @return true if chaper numbers should be visible
     */
    private boolean isShowingChapterNumbers(Chapter chapter) {
        boolean isVisible = showChapterNumbers;
        // look in setting
        if (chapter != null) {
            String value = chapter.getSettings().getValue("show-chapter-numbers");
            // if there is a setting for this chapter, use it.
            isVisible = StringUtils.toBoolean(value, isVisible);
        }
        return isVisible;
    }

    private String formatMarker(String n, FootnoteStyle style, String symbol) {
        switch (style) {
        case ABC: {
            // letters a to z, starting again after z
            String letter = Character.toString((char) (footnoteCount % 26 + 97));
            footnoteCount++;
            return letter;
        }
        case CUSTOM_SYMBOL:
            return symbol;
        case CUSTOM_SEQUENCE:
            footnoteCount++;
            return "a";
        default:
            if (n.equals("+")) {
                n = Character.toString((char) (footnoteCount % 26 + 97));
                footnoteCount++;
            }
            return n;
        }
    }

    private String buildReferenceLink(String link, String value) {
        return buildLink(link, value, null);
    }

    private ChapterNumberFormat getChapterNumberFormat(Chapter chapter) {
        // Get application setting "chapter-number-format"
        ChapterNumberFormat cf = settings
                .getChapterNumberFormat();

        // A chapter setting overrides the application setting
        if (chapter != null) {
            String value = chapter.getSettings()
                    .getValue("chapter-number-format");
            if (StringUtils.isNotEmpty(value)) {
                cf = ChapterNumberFormat
                        .fromString(value);
            }
        }
        return cf;
    }

    private String buildLink(String link, String value, String current) {
        if (StringUtils.isNotEmpty(current)) {
            value = current;
        }
        if (!StringUtils.isNotEmpty(link)) {
            return value;
        }
        String anchor = "<a href=\"" + link + "\">" + value + "</a>";
        return span("reflink", anchor);
    }

    private boolean isShowingVerseNumbers(Chapter chapter) {
        boolean isVisible = isOptionEnabled("show-verse-numbers");
        // look in setting
        if (chapter != null) {
            String value = chapter.getSettings().getValue("show-verse-numbers");
            // if there is a setting for this chapter, use it.
            isVisible = StringUtils.toBoolean(value, isVisible);
        }
        return isVisible;
    }

    private boolean isSideMenuEnabled() {
        return sideMenuEnabled;
    }

    private String getCloseIconName() {
        if (book.getAppConfig().isDarkTheme()) {
            return "ic_close_white_18.png";
        }
        return "ic_close_black_18.png";
    }

    private boolean isReferenceAvailable(BookLocator r, Book book) {
        boolean available = true;
        if (r.isCrossModule()) {
            available = this.book.hasModule(r.getModuleId());
        }
        if (available) {
            if (r.hasChapterId()) {
                Book target;
                if (r.isCrossModule()) {
                    target = this.book.getModule(r.getModuleId());
                } else {
                    target = currentModule;
                }

                if (target == null) {
                    return false;
                }
                available = target.hasChapter(r.getChapterId());
            }
        }
        return available;
    }

    /**
     * Sets the font prefix and resets the cached reference pattern.
     * 
     * @param fontPrefix
     *            to set
     */
    private void setSearchText(String fontPrefix) {
        this.fontPrefix = fontPrefix;
        this.altVerseRefPattern = null; // reset
    }

    private String getIconSide() {
        if (isRightToLeft()) {
            return "icon-left";
        }
        return "icon-right";
    }

    private String getCollectionTitleText(RenderContext renderContext,
            ReferencePart pa, BookLocator r) {
        ReferencePartKind type = pa.getType();
        switch (type) {
        case REFERENCE:
            return this.book.formatReference(renderContext.getBook(), r, false,
                    true);

        case CUSTOM:
            String customTitle = pa.getCustomText();
            if (customTitle.contains("%reference%")) {
                String reference = this.book.formatReference(
                        renderContext.getBook(), r, false, true);
                customTitle = customTitle.replace("%reference%", reference);
            }
            return customTitle;

        case COLLECTION_TITLE:
            return pa.getCollectionTitle();
        }
        return "";
    }

    /**
     * Returns true if the link matches the special link syntax.
     * 
     * @param link
     * @return
     */
    private boolean matchesSpecialSyntax(String link) {
        if (linkPattern == null) {
            // reusable pattern
            linkPattern = MarkupUtil.getSpecialLinkPattern();
        }
        Matcher m = linkPattern.matcher(link);
        return m.matches();
    }

    /**
     * Sets the chapter number prefix and resets the cached reference pattern.
     * 
     * @param chapterPrefix
     *            to set
     */
    private void setChapterPrefix(String chapterPrefix) {
        this.chapterPrefix = chapterPrefix;
        this.altVerseRefPattern = null; // reset
    }

    private String formatVerseMarker(String n) {
        return formatMarker(n, blockStyles,
                crossRefCallerSymbol);
    }

    private Pattern getSearchPattern(Book book) {
        if (altVerseRefPattern == null) {
            String usedSymbols = this.book.getReferenceSymbols(book);
            // need to escape "-"
            usedSymbols = usedSymbols.replace("-", "\\-");
            String alphaNumPattern2 = "[\\w"
                    + "\\p{L}"
                    + "\\p{M}"
                    +

                    "\\s"
                    + usedSymbols + "]*";
            String standardAppReference = "(?:[123] )?" + "[\\w"
                    + "\\p{L}]" + alphaNumPattern2;
            this.altVerseRefPattern = buildPattern(standardAppReference, book);
        }
        return altVerseRefPattern;
    }

    private boolean isVideoDisplayed(Chapter chapter) {
        String videoMode = getPreference(
                "display-videos-in-bible-text", VisibilityMode.NORMAL.getValue());
        VisibilityMode displayVideoOption = VisibilityMode.fromString(videoMode);

        boolean isStory = Chapter.isStory(chapter);
        boolean isVideoEnabled = !isStory
                || displayVideoOption != VisibilityMode.HIDDEN;

        return isVideoEnabled;
    }

    // longest keys first
    private void sortKeysByLength() {
        List<String> list = StringUtils.split(escapeSource, '|');

        Collections.sort(list, new Comparator<String>() {

            public int compare(String lhs, String rhs) {
                return Integer.compare(rhs.length(), lhs.length());
            }
        });

        StringBuilder b = new StringBuilder();
        for (String k : list) {
            if (b.length() > 0) {
                b.append("|");
            }
            b.append(k);
        }
        escapeSource = b.toString();
    }

    @Override
    protected String resolveReference(String txt, String id) {
        if (id.startsWith("r-")) {
            return buildReferenceLink(id, txt);
        }

        BookLocator r = new BookLocator(id);
        Book other = currentModule;
        if (other == null) {
            // assume it is current book
            other = this.book.getCurrentModule();
        }
        boolean ok = isReferenceAvailable(r, other);
        if (ok) {
            String link = resolveReferenceLink(
                    other, r, context);

            if (StringUtils.isNotEmpty(link)) {
                return buildReferenceLink(link, txt);
            }
        }
        return null;
    }

}
