package app.render;

import common.Settings;
import font.FontFace;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import model.Book;
import model.Chapter;
import model.NoteRegistry;
import output.OutputFormat;
import styles.StyleRule;
import styles.StyleSheet;
import theme.ThemeContext;
import css.CssOutputMode;
import typeface.FontSource;

/**
 * Builds HTML pages: a page buffer, tag and block makers, the USFM patterns
 * shared by the renderers, and the flags that tune the output.
 */
public class BaseRenderer {

    private static final String NEWLINE = "\n";

    /** Where the page goes: the app's web view, a web site or an EPUB. */
    protected OutputFormat outputFormat;

    /** A space that does not break, written in a form that XHTML accepts too. */
    protected String nonBreakingSpace = "&#160;";

    /** The content of an otherwise empty line. */
    protected String blankLine = "&#160;";

    /** The page being built. */
    private final StringBuilder page = new StringBuilder(8192);

    /** The page buffer, for code that writes the body straight into it. */
    protected final StringBuilder bodyBuilder = page;

    /** The page buffer, for code that writes the head styles straight into it. */
    protected final StringBuilder styleBuilder = page;

    /** The page buffer, for the plan pages. */
    protected final StringBuilder buffer = page;

    /** An empty block that leaves room below a page's last lines. */
    protected static final String SPACER = "<div class=\"spacer\">&#160;</div>";

    /** Options handed to the CSS writers (e.g. extra declarations by selector). */
    protected Settings styleOptions = new Settings();

    /** Styles of the current theme, written by writeThemeStyles. */
    protected StyleSheet themeStyles = new StyleSheet();

    private final Map<String, Pattern> patterns = new HashMap<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<String> customScripts = new ArrayList<>();
    private String startupScript = "";

    private String resourcePath = "";
    private String fontPath = "fonts/";
    private String imagePath = "images/";

    private boolean themeEnabled = false;
    private boolean editMode = false;
    private boolean launchLinkEnabled;
    private boolean calcSupported = true;
    private boolean videoLinks;
    private boolean cacheVerse = true;
    private boolean inlineCss;
    private boolean progressiveWebApp = false;
    private boolean preview = false;
    private boolean scriptsIncluded;
    private boolean fixedLayout = false;

    public BaseRenderer() {
        this(OutputFormat.APP);
    }

    public BaseRenderer(OutputFormat outputFormat) {
        setOutputFormat(outputFormat);
    }

    // ---- output format and flags

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    /**
     * Sets the output format and the flags that follow from it: the app embeds
     * its styles and lets the host handle launch and video links; an EPUB has
     * no scripts.
     */
    public void setOutputFormat(OutputFormat outputFormat) {
        this.outputFormat = (outputFormat != null) ? outputFormat : OutputFormat.APP;
        boolean app = (this.outputFormat == OutputFormat.APP);
        this.inlineCss = app;
        this.launchLinkEnabled = app;
        this.videoLinks = app;
        this.scriptsIncluded = (this.outputFormat != OutputFormat.EPUB);
        this.editMode = (this.outputFormat == OutputFormat.EPUB);
    }

    protected boolean isThemeEnabled() {
        return themeEnabled;
    }

    protected boolean isEditMode() {
        return editMode;
    }

    protected boolean isLaunchLinkEnabled() {
        return launchLinkEnabled;
    }

    /** True if the browser understands CSS calc(). */
    protected boolean isCalcSupported() {
        return calcSupported;
    }

    /** True if videos are played by the host through VIDEO-n links rather than by script. */
    protected boolean useVideoLinks() {
        return videoLinks;
    }

    /** True if the rendered chapter is kept with the chapter for the next time. */
    protected boolean shouldCacheVerse() {
        return cacheVerse;
    }

    /** True if the styles go inside the page rather than in a linked stylesheet. */
    protected boolean isInlineCss() {
        return inlineCss;
    }

    protected boolean shouldEmbedCss() {
        return isInlineCss();
    }

    protected boolean isProgressiveWebApp() {
        return progressiveWebApp && outputFormat == OutputFormat.HTML;
    }

    /** True while previewing, when linked files must not come from a cache. */
    protected boolean isPreview() {
        return preview;
    }

    protected boolean includeScripts() {
        return scriptsIncluded;
    }

    /** True for a fixed layout (EPUB) page, whose font sizes and direction are fixed. */
    protected boolean isFixedLayout() {
        return fixedLayout;
    }

    // ---- paths and files

    /** The folder of the page's files, with its trailing slash (empty for the page's own folder). */
    protected String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = withSlash(resourcePath);
    }

    /** The folder of the font files. */
    protected String getFontPath() {
        return resourcePath + fontPath;
    }

    protected String getFontFolder() {
        return getFontPath();
    }

    /** The URL of a file of the page's folder. */
    protected String getFileUrl(String fileName) {
        if (fileName == null) {
            return null;
        }
        return resourcePath + fileName.replace(" ", "%20");
    }

    /** The URL of an image of the image folder (icons and pictures of an HTML site). */
    protected String resolveImagePath(String fileName) {
        return getFileUrl(imagePath + fileName);
    }

    /** The link to a file found in the list of anchors. */
    protected String anchorFor(String fileName) {
        return formatAnchor(fileName);
    }

    /** The link to a file or an anchor; external and page-internal links are kept. */
    protected String formatAnchor(String ref) {
        if (ref == null || ref.isEmpty() || ref.startsWith("#") || isExternalLink(ref)) {
            return ref;
        }
        return getFileUrl(ref);
    }

    /** True for a link that leaves the book: web, mail, phone or map. */
    protected boolean isExternalLink(String href) {
        if (href == null) {
            return false;
        }
        return compilePattern("^(?i)(?:[a-z][a-z0-9+.-]*://|mailto:|tel:|sms:|geo:|www\\.)").matcher(href.trim()).find();
    }

    // ---- the page buffer

    /** Empties the page. */
    public void reset() {
        page.setLength(0);
    }

    /** Starts a new page: empties it and writes the document type and the html tag. */
    protected void beginPage() {
        reset();
        writeDocType();
        openHtml();
    }

    protected void resetOutput() {
        beginPage();
    }

    /** Starts a new page without opening its html tag. */
    protected void beginDocument() {
        reset();
        writeDocType();
    }

    /** Writes a line of the page. */
    protected void write(String line) {
        page.append(line != null ? line : "").append(NEWLINE);
    }

    protected void emit(String line) {
        write(line);
    }

    protected void appendHtml(String html) {
        write(html);
    }

    protected void writeLine(String line) {
        write(line);
    }

    protected void addLine(String line) {
        write(line);
    }

    protected StringBuilder getBuffer() {
        return page;
    }

    /** The page as written so far. */
    public String getHtml() {
        return page.toString();
    }

    public String getOutput() {
        return getHtml();
    }

    protected String output() {
        return getHtml();
    }

    /** Where writeThemeStyles and appendToHead write: the page buffer. */
    protected StringBuilder getStyleTarget() {
        return styleBuilder;
    }

    /** Writes a line into the head (a style rule or a head element). */
    protected void appendToHead(String line) {
        appendLine(styleBuilder, line);
    }

    protected void writeDocType() {
        if (outputFormat == OutputFormat.EPUB) {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        write("<!DOCTYPE html>");
    }

    protected void openHtml() {
        if (outputFormat == OutputFormat.EPUB) {
            write("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        } else {
            write("<html>");
        }
    }

    protected void openHead() {
        write("<head>");
        write("<meta charset=\"UTF-8\" />");
    }

    protected void closeHead() {
        write("</head>");
    }

    /** Head elements of a page shown in the app's web view. */
    protected void writeAppHead() {
        write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\" />");
        write("<meta name=\"format-detection\" content=\"telephone=no\" />");
    }

    protected void writeMetaTags() {
        writeAppHead();
    }

    protected void openBody(String cssClass) {
        if (isEmpty(cssClass)) {
            write("<body>");
        } else {
            write("<body class=\"" + cssClass + "\">");
        }
    }

    protected void closeBody() {
        write("</body>");
    }

    protected void endBody() {
        closeBody();
    }

    protected void closeHtml() {
        write("</html>");
    }

    protected void endDocument() {
        closeHtml();
    }

    protected void endPage() {
        closeHtml();
    }

    // ---- lines

    protected void appendLine(StringBuilder builder, String line) {
        builder.append(line != null ? line : "").append(NEWLINE);
    }

    protected void addLine(StringBuilder builder, String line) {
        appendLine(builder, line);
    }

    /** Writes a CSS rule. */
    protected void appendStyle(StringBuilder builder, String css) {
        appendLine(builder, css);
    }

    // ---- tags and blocks

    private static String classAttr(String cssClass) {
        return isEmpty(cssClass) ? "" : " class=\"" + cssClass + "\"";
    }

    private static String idAttr(String id) {
        return isEmpty(id) ? "" : " id=\"" + id + "\"";
    }

    private static String styleAttr(String style) {
        return isEmpty(style) ? "" : " style=\"" + style + "\"";
    }

    protected String openDiv(String cssClass) {
        return "<div" + classAttr(cssClass) + ">";
    }

    protected void openDiv(StringBuilder builder, String cssClass) {
        builder.append(openDiv(cssClass));
    }

    protected String openDivWithId(String cssClass, String id) {
        return "<div" + classAttr(cssClass) + idAttr(id) + ">";
    }

    protected String closeDiv() {
        return "</div>";
    }

    protected void closeDiv(StringBuilder builder) {
        builder.append(closeDiv());
    }

    protected String div(String cssClass, String text) {
        return openDiv(cssClass) + (text != null ? text : "") + closeDiv();
    }

    protected String div(String cssClass, String style, String text) {
        return divStartStyled(cssClass, style) + (text != null ? text : "") + closeDiv();
    }

    protected String divWithId(String cssClass, String id, String text) {
        return openDivWithId(cssClass, id) + (text != null ? text : "") + closeDiv();
    }

    protected String textDiv(String cssClass, String text) {
        return div(cssClass, text);
    }

    protected String divStart(String cssClass) {
        return openDiv(cssClass);
    }

    protected String divStartStyled(String cssClass, String style) {
        return "<div" + classAttr(cssClass) + styleAttr(style) + ">";
    }

    protected String divEnd() {
        return closeDiv();
    }

    /** Closes a block; also the end of a line of blocks. */
    protected String lineBreak() {
        return closeDiv();
    }

    protected String closingDivTag() {
        return closeDiv();
    }

    protected String openBlock(String cssClass) {
        return openDiv(cssClass);
    }

    protected String openBlock(String cssClass, String id) {
        return openDivWithId(cssClass, id);
    }

    protected void openBlock(StringBuilder builder, String cssClass) {
        builder.append(openDiv(cssClass));
    }

    protected void closeBlock(StringBuilder builder) {
        builder.append(closeDiv());
    }

    /** Opens a paragraph-like block (a div with the marker's class). */
    protected void openElement(StringBuilder builder, String cssClass) {
        builder.append(NEWLINE).append(openDiv(cssClass));
    }

    protected void closeElement(StringBuilder builder) {
        builder.append(closeDiv());
    }

    /** Opens the block of a heading that starts a section; closing the section closes it. */
    protected void openHeadingSection(StringBuilder builder, String id, RenderContext context) {
        builder.append("<div").append(idAttr(id)).append(">");
        context.setSectionOpen(true);
    }

    protected String wrapBlock(String cssClass, String content) {
        return div(cssClass, content);
    }

    protected String wrapContent(String content, String cssClass) {
        return div(cssClass, content);
    }

    /** Wraps content in an element of the given tag. */
    protected String wrapElement(String tag, String content) {
        return "<" + tag + ">" + (content != null ? content : "") + "</" + tag + ">";
    }

    protected String openSpan(String cssClass) {
        return "<span" + classAttr(cssClass) + ">";
    }

    protected String closeSpan() {
        return "</span>";
    }

    protected String span(String cssClass, String text) {
        return openSpan(cssClass) + (text != null ? text : "") + closeSpan();
    }

    protected String wrapSpan(String cssClass, String text) {
        return span(cssClass, text);
    }

    protected String styledSpan(String cssClass, String text) {
        return span(cssClass, text);
    }

    protected String createSpan(String cssClass, String text) {
        return span(cssClass, text);
    }

    protected String wrapWithClass(String cssClass, String html) {
        return span(cssClass, html);
    }

    protected String wrapAnnotation(String cssClass, String html) {
        return span(cssClass, html);
    }

    /** Wraps text in a span named after its USFM character marker (a leading '+' is dropped). */
    protected String wrapStyle(String marker, String text) {
        if (isEmpty(marker)) {
            return text != null ? text : "";
        }
        return span(marker.startsWith("+") ? marker.substring(1) : marker, text);
    }

    protected String markup(String marker, String text) {
        return wrapStyle(marker, text);
    }

    protected String paragraph(String cssClass, String text) {
        return "<p" + classAttr(cssClass) + ">" + (text != null ? text : "") + "</p>";
    }

    /** A link styled as a button. */
    protected String button(String cssClass, String href, String label) {
        return openDiv(cssClass) + "<a href=\"" + href + "\">" + (label != null ? label : "") + "</a>" + closeDiv();
    }

    /** What follows a verse number. */
    protected String verseNumberSeparator() {
        return nonBreakingSpace;
    }

    /** The CSS class of a USFM paragraph marker; level 1 is the marker without a number (s1 = s). */
    protected String toCssClass(String marker) {
        if (marker == null) {
            return "";
        }
        String cssClass = marker.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (cssClass.length() > 1 && cssClass.endsWith("1")
                && Character.isLetter(cssClass.charAt(cssClass.length() - 2))) {
            cssClass = cssClass.substring(0, cssClass.length() - 1);
        }
        return cssClass;
    }

    protected String getParagraphClass(String marker) {
        return toCssClass(marker);
    }

    // ---- scripts

    /** Starts the script block of the head. */
    protected void appendCoreScripts(StringBuilder builder) {
        appendLine(builder, "<script type=\"text/javascript\">");
    }

    /** Ends the script block started by appendCoreScripts. */
    protected void finishBuilder(StringBuilder builder) {
        appendLine(builder, "</script>");
    }

    /** Starts the script block at the end of the body. */
    protected void openFooter(StringBuilder builder) {
        appendLine(builder, "");
        appendLine(builder, "<script type=\"text/javascript\">");
    }

    protected void closeFooter(StringBuilder builder) {
        appendLine(builder, "</script>");
    }

    /** Includes the script files. */
    protected void writeScriptIncludes(StringBuilder builder) {
        for (String file : scriptFiles) {
            appendLine(builder, "<script type=\"text/javascript\" src=\"" + getFileUrl(file) + "\"></script>");
        }
    }

    protected void appendScripts(StringBuilder builder) {
        writeScriptIncludes(builder);
    }

    protected void appendBodyScripts(StringBuilder builder) {
        writeScriptIncludes(builder);
    }

    protected void appendCustomScripts(StringBuilder builder) {
        for (String code : customScripts) {
            appendLine(builder, "<script type=\"text/javascript\">");
            appendLine(builder, code);
            appendLine(builder, "</script>");
        }
    }

    protected void appendStartupScript(StringBuilder builder) {
        if (!startupScript.trim().isEmpty()) {
            appendLine(builder, "<script type=\"text/javascript\">");
            appendLine(builder, "window.addEventListener('load', function() {");
            appendLine(builder, "    " + startupScript);
            appendLine(builder, "});");
            appendLine(builder, "</script>");
        }
    }

    protected void appendDocumentEnd(StringBuilder builder) {
        appendLine(builder, "</body>");
        appendLine(builder, "</html>");
    }

    // ---- styles

    protected Settings getFontOptions() {
        return styleOptions;
    }

    protected Settings getCssOptions() {
        return styleOptions;
    }

    protected Settings getStyleOptions() {
        return styleOptions;
    }

    /**
     * Writes the rules of a style sheet (those of the interface left out) into the
     * target, each with the extra declarations that the options hold for its selector.
     */
    protected void appendCommonStyles(StyleSheet styles, Settings options, StringBuilder target) {
        CssOutputMode mode = (outputFormat == OutputFormat.HTML) ? CssOutputMode.MULTI_LINE : CssOutputMode.SINGLE_LINE;
        for (StyleRule rule : styles) {
            String css = rule.isInternal() ? "" : rule.toCss(null, getFontPath(), mode, options);
            if (!css.isEmpty()) {
                appendLine(target, css);
            }
        }
    }

    /**
     * Writes the theme's style rules into the target, each followed by the
     * extra declarations that the options hold for its selector.
     */
    protected void writeThemeStyles(ThemeContext theme, StringBuilder target, Settings options) {
        CssOutputMode mode = (outputFormat == OutputFormat.HTML) ? CssOutputMode.MULTI_LINE : CssOutputMode.SINGLE_LINE;
        for (StyleRule rule : themeStyles) {
            String css = rule.toCss(theme, getFontPath(), mode);
            String extra = (options != null) ? options.get(rule.getSelector()) : null;
            if (!isEmpty(extra)) {
                css = isEmpty(css) ? extra : css + " " + extra;
            }
            if (!isEmpty(css)) {
                appendLine(target, rule.getSelector() + " { " + css + " }");
            }
        }
    }

    /** Writes an @font-face rule for each font file. */
    protected void appendFontFaces(Iterable<FontFace> fonts, String path, StringBuilder builder) {
        if (fonts == null) {
            return;
        }
        String folder = withSlash(path);
        for (FontFace face : fonts) {
            String file = face.getFamily();
            if (isEmpty(face.getName()) || isEmpty(file)) {
                continue;
            }
            appendLine(builder, face.getCss(new FontSource(null), null, CssOutputMode.MULTI_LINE, folder));
        }
    }

    // ---- patterns

    /** Compiles a pattern once and keeps it. */
    protected Pattern compilePattern(String regex) {
        Pattern pattern = patterns.get(regex);
        if (pattern == null) {
            pattern = Pattern.compile(regex);
            patterns.put(regex, pattern);
        }
        return pattern;
    }

    /**
     * A character style with optional attributes, e.g. \w word|lemma="x"\w*.
     * Groups: 1 nesting '+', 2 marker, 3 text, 4 '|' and attributes, 5 attributes.
     */
    private Pattern attributedStylePattern(String marker) {
        return compilePattern("(?s)\\\\(\\+?)(" + marker + ")\\s+([^|]*?)(\\|(.*?))?\\\\\\1" + marker + "\\*");
    }

    /** \w word|attributes\w* (glossary words). Groups as attributedStylePattern. */
    protected Pattern getWordPattern() {
        return attributedStylePattern("w");
    }

    /** \jmp text|link-href="..."\jmp*. Groups as attributedStylePattern. */
    protected Pattern jumpPattern() {
        return attributedStylePattern("jmp");
    }

    /** \rb base|gloss="..."\rb* (ruby glosses). Groups as attributedStylePattern. */
    protected Pattern rubyPattern() {
        return attributedStylePattern("rb");
    }

    /** \xt text|attributes\xt*. Groups: 1 marker (xt or +xt), 2 text, 3 attributes. */
    protected Pattern xtPattern() {
        return compilePattern("(?s)\\\\(\\+?xt)\\s+([^|]*?)(?:\\|(.*?))?\\\\\\1\\*");
    }

    /** Cross reference targets (\xt) that may link by id. Groups as xtPattern. */
    protected Pattern idPattern() {
        return xtPattern();
    }

    /** \rq text\rq* (inline quotation references). Groups: 1 '+', 2 marker, 3 text. */
    protected Pattern getCrossRefPattern() {
        return compilePattern("(?s)\\\\(\\+?)(rq)\\s+(.*?)\\\\\\1rq\\*");
    }

    /** \fig ...\fig* (illustrations). Group 1: the content between the markers. */
    protected Pattern getLinkPattern() {
        return compilePattern("(?s)\\\\\\+?fig\\s+(.*?)\\\\\\+?fig\\*");
    }

    /**
     * Footnotes \f, \fe and \ef (extended), optionally after a keyword \k word\k*.
     * Groups: 1 the keyword part, 2 keyword, 3 marker, 4 space, 5 caller and its space, 6 note text.
     */
    protected Pattern getFootnotePattern() {
        return compilePattern("(?s)(\\\\k\\s+(.*?)\\\\k\\*\\s*)?\\\\(f|fe|ef)(\\s+)([^\\s\\\\]+\\s)?(.*?)\\\\\\3\\*");
    }

    /**
     * Cross references \x and \ex. Groups: 1 '+', 2 marker, 3 caller (with its
     * leading space; null without caller), 4 note text.
     */
    protected Pattern getCrossReferencePattern() {
        return compilePattern("(?s)\\\\(\\+?)(x|ex)(?=\\s)(\\s+[^\\s\\\\]+)?\\s*(.*?)\\\\\\1\\2\\*");
    }

    /**
     * A matcher (reset it on the text) for the remaining character styles,
     * e.g. \vp 1a\vp*. Groups: 1 '+', 2 marker, 3 text.
     */
    protected Matcher getMacroPattern() {
        return compilePattern("(?s)\\\\(\\+?)([a-z]+[0-9]*)\\s+(.*?)\\\\\\1\\2\\*").matcher("");
    }

    // ---- text helpers

    /** Drops the footnotes, keeping a keyword that stood before one. */
    protected String removeFootnotes(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = getFootnotePattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String keyword = matcher.group(2) != null ? matcher.group(2) : "";
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(keyword));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /** Drops the cross references (\x and \ex). */
    protected String removeFootnoteMarkers(String text) {
        if (text == null) {
            return null;
        }
        return getCrossReferencePattern().matcher(text).replaceAll("");
    }

    /** Keeps the text of the \xt links and drops their attributes. */
    protected String withoutIdLinks(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = idPattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(2)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The plain text of a line of USFM or HTML: notes dropped, attributes,
     * markers and tags removed, spaces joined.
     */
    protected String extractText(String text) {
        if (text == null) {
            return "";
        }
        String result = removeFootnoteMarkers(removeFootnotes(text));
        result = result.replaceAll("\\|[^\\\\]*?(?=\\\\\\+?[a-z]+[0-9]*\\*)", "");
        result = result.replaceAll("\\\\\\+?[a-z]+[0-9]*\\*", "");
        result = result.replaceAll("\\\\\\+?[a-z]+[0-9]*\\s?", "");
        result = result.replaceAll("<[^>]*>", "");
        result = result.replace(nonBreakingSpace, " ").replace('~', ' ').replace('\u00A0', ' ');
        return result.replaceAll("\\s+", " ").trim();
    }

    /** The plain text of a token. */
    protected String tokenText(String text) {
        return extractText(text);
    }

    /** True if the text holds nothing to show. */
    protected boolean isEmptyText(String text) {
        return text == null || extractText(text).isEmpty();
    }

    /** Plain text made fit for HTML: markup characters escaped, line breaks kept. */
    public static String formatForHtml(String text) {
        if (text == null) {
            return "";
        }
        String result = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return result.replaceAll("\r?\n", "<br/>");
    }

    /** True if the text is only a verse or chapter range, e.g. "1-41" or "(Psalms 1–41)". */
    protected boolean isReferenceText(String text) {
        if (text == null) {
            return false;
        }
        return compilePattern("^[\\s(\\[]*(?:\\p{L}+\\.?\\s+)?\\d+(?:\\s*[-\u2010-\u2015]\\s*\\d+)?[\\s)\\]]*$").matcher(text).matches();
    }

    /** Formats a range as "(1–41)": an en dash between the numbers, in parentheses. */
    protected String formatReferenceText(String text) {
        String result = text.trim();
        if (result.startsWith("(") || result.startsWith("[")) {
            result = result.substring(1);
        }
        if (result.endsWith(")") || result.endsWith("]")) {
            result = result.substring(0, result.length() - 1);
        }
        result = result.trim().replaceAll("\\s*[-\u2010-\u2015]\\s*", "\u2013");
        return "(" + result + ")";
    }

    /** Turns the web addresses of a text into links, leaving tags and existing links alone. */
    protected String processLinks(String text) {
        if (text == null || (!text.contains("://") && !text.contains("www."))) {
            return text;
        }
        Matcher matcher = compilePattern("(?<![\\w/\"'=@])((?:https?://|www\\.)[^\\s<>\"']+)(?![^<]*>)(?![^<]*</a>)").matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String url = matcher.group(1);
            String trailing = "";
            while (!url.isEmpty() && ".,;:!?)".indexOf(url.charAt(url.length() - 1)) >= 0) {
                trailing = url.charAt(url.length() - 1) + trailing;
                url = url.substring(0, url.length() - 1);
            }
            String href = url.startsWith("www.") ? "http://" + url : url;
            matcher.appendReplacement(buffer, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>" + trailing));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Resolves the links of a text: [text](target) and [target]. Each is
     * handed to resolveReference; what it cannot resolve stays as written.
     *
     * @param text     the text
     * @param idPrefix prefix of the ids that page-internal (#name) targets point to
     * @param notes    the notes of the page (used by subclasses that resolve references)
     */
    protected String renderWithContext(String text, String idPrefix, NoteRegistry notes) {
        if (text == null || !text.contains("[")) {
            return text;
        }
        Matcher matcher = compilePattern("\\[([^\\[\\]]+)\\](?:\\(([^()\\s]+)\\))?").matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String label = matcher.group(1);
            String target = matcher.group(2) != null ? matcher.group(2) : label.trim();
            if (target.startsWith("#") && idPrefix != null) {
                target = "#" + idPrefix + target.substring(1);
            }
            String link = resolveReference(label, target);
            String replacement = (link != null) ? link : matcher.group(0);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Makes the link of a [text](target) reference, or null if it cannot be
     * resolved. Here only external and page-internal targets are links.
     */
    protected String resolveReference(String text, String target) {
        if (target == null) {
            return null;
        }
        if (target.startsWith("#") || isExternalLink(target)) {
            String href = target.startsWith("www.") ? "http://" + target : target;
            return "<a href=\"" + href + "\">" + text + "</a>";
        }
        return null;
    }

    /** The position (from 1) of a book of the collection, or 0 if it is not there. */
    protected int getChapterIndex(Book book, String bookId) {
        if (book == null || bookId == null) {
            return 0;
        }
        List<Chapter> books = book.getBooks();
        for (int i = 0; i < books.size(); i++) {
            if (bookId.equalsIgnoreCase(books.get(i).getId())) {
                return i + 1;
            }
        }
        return 0;
    }

    // ---- helpers

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String withSlash(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.endsWith("/") ? path : path + "/";
    }
}
