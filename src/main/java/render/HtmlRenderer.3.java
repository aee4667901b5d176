package render;

import annotation.Annotation;
import annotation.AnnotationItem;
import annotation.AnnotationSet;
import annotation.Position;
import audio.PhraseTimings;
import audio.VersePhrases;
import css.CssFormat;
import css.StyleRule;
import css.StyleSheet;
import data.ScriptAsset;
import data.Section;
import data.Settings;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import markup.AttributeList;
import markup.MarkerType;
import output.OutputConstants;
import output.OutputFormat;
import prefs.AppState;
import prefs.FootnoteStyle;
import resources.ResourceStyle;
import theme.ThemeContext;
import util.StringUtils;

import model.Book;
import model.BookChapter;
import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.ContentLevel;
import model.Crossref;
import model.Footnote;
import model.NoteRegistry;
import model.ParagraphList;
import model.Passage;
import model.Placements;
import model.Source;
import model.Token;
import model.TokenGroup;
import model.WordIndex;

public class HtmlRenderer extends BaseRenderer {
    private AppState settings;
    private BookChapter[] footers;
    private AnnotationSet annotationSet;
    private boolean footnotesEnabled;
    private boolean collapsibleSections;
    private boolean glossaryEnabled;
    private boolean annotationNotes;
    private boolean fullWidth;
    private FootnoteStyle blockStyles;
    private String currentTag;
    private String audioPhraseEndChars;
    private BookContext book;
    private Book currentModule = null;
    private int footnoteCount = 0;
    private boolean hasNote = false;
    private final String baseUrl;

    // Replaces footnote and extended-footnote markup with links or spans for the current output format.
    private String processFootnotes(String text, Chapter chapter, NoteRegistry noteRegistry) {
        if (!footnotesEnabled) {
            return removeFootnotes(text);
        }
        Matcher matcher = getFootnotePattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            boolean hasKeyword = StringUtils.isNotEmpty(StringUtils.nullToEmpty(matcher.group(1)));
            String keyword = StringUtils.nullToEmpty(matcher.group(2));
            boolean extended = matcher.group(3).contains("ef");
            String callerGroup = matcher.group(5);
            String replacement = "";
            String caller;
            if (callerGroup != null) {
                caller = matcher.group(5).trim();
            } else {
                caller = "";
            }
            if (caller.equals("-")) {
                if (currentModule != null && currentModule.getConfig().isEnabled("footnote-caller-no-caller-to-auto")) {
                    caller = "+";
                }
            }
            if (!caller.equals("-") || blockStyles != FootnoteStyle.DEFAULT || hasKeyword) {
                String noteText = matcher.group(6);
                String callerLabel = getFootnoteCaller(caller);
                Matcher categoryMatcher = Pattern.compile("\\\\cat (.*?)\\\\cat\\*").matcher(noteText);
                String category;
                if (categoryMatcher.find()) {
                    category = categoryMatcher.group(1);
                    noteText = noteText.replace(categoryMatcher.group(0), "");
                } else {
                    category = "";
                }
                int noteIndex;
                String idPrefix;
                String epubAnchor;
                if (extended) {
                    if (hasKeyword) {
                        noteText = noteText.substring(noteText.indexOf("\\fk"));
                    }
                    noteIndex = noteRegistry.addExtendedNote(callerLabel, noteText, chapter);
                    noteRegistry.getNote(noteIndex).setCategory(category);
                    idPrefix = "E-";
                    epubAnchor = "#e";
                } else {
                    noteIndex = noteRegistry.addFootnote(callerLabel, noteText, chapter);
                    idPrefix = "F-";
                    epubAnchor = "#f";
                }
                switch (outputFormat) {
                    case APP:
                        {
                            Settings config;
                            if (currentModule != null) {
                                config = currentModule.getConfig();
                            } else {
                                config = null;
                            }
                            boolean keywordLinks = config != null && config.isFeatureEnabled("study-bible-footnote-keyword-links");
                            replacement = hasKeyword && keywordLinks
                                    ? wrapWithClass("k footnote", "<a href=\"" + idPrefix + noteIndex + "\">" + keyword + "</a>")
                                    : wrapWithClass("footnote", "<a href=\"" + idPrefix + noteIndex + "\"><sup>" + callerLabel + "</sup></a>");
                            break;
                        }
                    case EPUB:
                        replacement = hasKeyword
                                ? wrapWithClass("k footnote", "<a epub:type=\"noteref\" href=\"" + epubAnchor + noteIndex + "\">" + keyword + "</a>")
                                : wrapWithClass("footnote",
                                "<sup><a epub:type=\"noteref\" href=\"" + epubAnchor + noteIndex + "\">" + callerLabel + "</a></sup>");
                        break;
                    case HTML:
                        replacement = hasKeyword
                                ? "<span class=\"k footnote selectable\" id=\"" + idPrefix + noteIndex + "\">" + keyword + "</span>"
                                : "<span class=\"footnote selectable\" id=\"" + idPrefix + noteIndex + "\"><sup>" + callerLabel
                                + "</sup></span>";
                        break;
                    default:
                        break;
                }
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void appendDropCap(StringBuilder builder, RenderContext context) {
        if (hasDropCaps(context.getChapter())) {
            builder.append(createSpan("c-drop", context.getDropCapText()));
            builder.append(" ");
        }
    }

    // Suppresses the context menu and reports text selections to the host through a navigation URL.
    private void appendSelectionHandlerScript(StringBuilder builder) {
        appendLine(builder, "document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");
        appendLine(builder, "document.addEventListener('selectionchange', function() {");
        appendLine(builder, "   var sel = window.getSelection();");
        appendLine(builder, "   if (sel.rangeCount > 0) {");
        appendLine(builder, "      var range = sel.getRangeAt(0);");
        appendLine(builder, "      var rect = range.getBoundingClientRect();");
        appendLine(builder, "      var selectedText = sel.toString();");
        appendLine(builder, "      if (selectedText.length > 0) {");
        appendLine(builder,
                "          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
        appendLine(builder, "      }");
        appendLine(builder, "   }");
        appendLine(builder, "});");
    }

    private String getAnnotationText(AnnotationItem item) {
        String text = item.getText();
        return StringUtils.isNotEmpty(text) && outputFormat == OutputFormat.HTML ? formatForHtml(text) : text;
    }

    private boolean appendVerseAnnotations(Position position, StringBuilder builder, NoteRegistry noteRegistry, RenderContext context) {
        boolean enabled = context.showsAnnotations();
        boolean appended = false;
        if (enabled && hasAnnotations(context.getChapter())) {
            Placements placements = new Placements(context.getVerseNumber());
            for (Section section : context.getSections()) {
                for (Annotation entry : section.getAnnotations()) {
                    if (entry.getPosition() == position) {
                        BookLocator locator = (BookLocator) entry.getTarget();
                        if (isAnnotationVisible(context.getBook(), context.getChapter(), context.getPassage(), entry)
                                && isAnnotationAtVerse(position, placements, locator)) {
                            closeParagraph(builder, context);
                            String label = entry.hasLabel() ? entry.getLabel() : "";
                            builder.append(buildAnnotationHtml(noteRegistry, "", section.getName(), label, "", context));
                            appended = true;
                        }
                    }
                }
            }
        }
        return appended;
    }

    // Links words marked with \w to their glossary entries.
    private String linkWordsAsHtml(Book module, String text, NoteRegistry noteRegistry) {
        if (!text.contains("\\w") && !text.contains("\\+w")) {
            return text;
        }
        WordIndex glossary;
        if (module != null) {
            glossary = module.getGlossary();
        } else {
            glossary = null;
        }
        Matcher matcher = getWordPattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String word;
            if (matcher.group(3) != null) {
                word = matcher.group(3);
            } else {
                word = "";
            }
            int entryIndex;
            if (glossaryEnabled && glossary != null) {
                AttributeList attributes = new AttributeList(matcher.group(5), "lemma");
                entryIndex = glossary.indexOf(attributes.has("lemma") ? attributes.get("lemma") : word);
            } else {
                entryIndex = -1;
            }
            if (entryIndex >= 0) {
                switch (outputFormat) {
                    case APP:
                        {
                            String link = "G-" + book.getModules().indexOf(module) + "-" + entryIndex;
                            word = wrapWithClass("glossary", "<a href=\"" + link + "\">" + word + "</a>");
                            break;
                        }
                    case HTML:
                        if (noteRegistry != null) {
                            noteRegistry.addGlossaryEntry(entryIndex);
                        }
                        word = "<span class=\"footnote selectable\" id=\"G-" + entryIndex + "\">" + word + "</span>";
                        break;
                    default:
                        break;
                }
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(word));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void renderParagraphs(ParagraphList paragraphs, Book module, Chapter chapter, Passage passage, StringBuilder builder, NoteRegistry noteRegistry) {
        RenderContext context = new RenderContext(module, chapter, passage);
        boolean partial = passage != null && passage.isPartial();
        setCurrentChapter(module, chapter);
        boolean hideEmptyVerses = isOptionEnabled("hide-empty-verses");
        boolean hideVerseNumberOne = isOptionEnabled("hide-verse-number-1");
        context.setVerseByVerse(settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
        context.setOneVersePerLine(settings.getPreferences().getString("verse-layout").contains("one"));
        if (!paragraphs.isType("Sidebar")) {
            context.setChapterMarks(getChapterMarks(module, chapter, passage));
            context.setAnnotationSet(annotationSet = getAnnotationSet(module, chapter, passage));
        }
        context.setDisplayOptions(getDisplayOptions(chapter));
        PhraseTimings phraseTimings = passage != null ? passage.getPhraseTimings() : new PhraseTimings();
        initChapterState(chapter, passage);
        prepareParagraphs(paragraphs, context);
        appendAnnotations(Position.TOP, builder, noteRegistry, context);
        for (int index = 0; index < paragraphs.size(); index++) {
            Token token = (Token) paragraphs.get(index);
            String marker = token.getMarker();
            context.setText(token.getText());
            EnumSet<MarkerType> markerTypes = getMarkerTypes(marker);
            if (!markerTypes.contains(MarkerType.PARAGRAPH) && !markerTypes.contains(MarkerType.LIST) && !markerTypes.contains(MarkerType.POETRY)) {
                if (markerTypes.contains(MarkerType.VERSE_NUMBER)) {
                    appendVerseNumber(paragraphs, builder, noteRegistry, context, index, hideEmptyVerses, token, phraseTimings, hideVerseNumberOne);
                } else if (!markerTypes.contains(MarkerType.SECTION_HEADING) && !markerTypes.contains(MarkerType.MAJOR_TITLE) || !context.hasText()) {
                    if (marker.equals("c")) {
                        closeParagraph(builder, context);
                        if (!getMarkerAt(paragraphs, index + 1).equals("cl")) {
                            appendChapterNumber(module, chapter, passage, builder, context, token);
                        }
                        context.clearText();
                    } else if (marker.equals("cl") && !chapter.hidesChapterLabel()) {
                        appendChapterLabel(builder, noteRegistry, context);
                    } else if (markerTypes.contains(MarkerType.HORIZONTAL_LINE)) {
                        writeDivider(builder, context);
                    } else if (markerTypes.contains(MarkerType.INVISIBLE)) {
                        closeParagraph(builder, context);
                        context.clearText();
                    } else if (markerTypes.contains(MarkerType.SIDEBAR)) {
                        appendSidebar(builder, noteRegistry, context, token);
                    } else if (markerTypes.contains(MarkerType.TABLE)) {
                        appendTable(paragraphs, builder, noteRegistry, index, context);
                    } else if (markerTypes.contains(MarkerType.VIDEO)) {
                        appendVideo(builder, noteRegistry, context);
                    } else if (markerTypes.contains(MarkerType.BLANK_LINE)) {
                        appendBlankLine(builder, context, marker);
                    } else if (markerTypes.contains(MarkerType.LIST_ITEM_SETTINGS) && context.hasText()) {
                        applyListItemSettings(marker, context);
                    } else if (markerTypes.contains(MarkerType.LIST_ITEM)) {
                        appendListItem(builder, context, marker);
                    }
                } else {
                    appendHeading(builder, noteRegistry, context, marker, markerTypes);
                }
            } else {
                appendParagraph(paragraphs, builder, noteRegistry, context, index, marker, markerTypes, partial, phraseTimings);
            }
            if (context.hasText()) {
                String html = expandMarkup(context.getBook(), context.getChapter(), context.getText(), noteRegistry, context);
                if (context.getContentLevel() == ContentLevel.PHRASE_LEVEL || context.isPhraseHighlighting()) {
                    VersePhrases phrases = phraseTimings.getPhrases(context.getVerseNumber());
                    html = addPhraseMarkers(html, context.getIdPrefix() + context.getVerseNumber(), phrases, context);
                }
                if (shouldLinkReferences(context)) {
                    html = linkReferences(html, noteRegistry, module, chapter);
                }
                boolean wrapInSpan = currentMarker.equals("d");
                if (wrapInSpan) {
                    builder.append("<span class=\"");
                    builder.append(currentMarker);
                    builder.append("\">");
                }
                builder.append(html);
                context.setTextWritten(true);
                if (wrapInSpan) {
                    builder.append("</span>");
                }
                if (!paragraphs.isType("Sidebar")) {
                    String nextMarker = getMarkerAt(paragraphs, index + 1);
                    if (context.isParagraphOpen() && !nextMarker.equals("ip") && !nextMarker.equals("im")) {
                        endParagraph(builder, context, fullWidth);
                    }
                }
            }
            if (markerTypes.contains(MarkerType.LIST_ITEM)) {
                closeListItem(paragraphs, builder, index, context);
            }
        }
        closeSection(builder, context);
        appendPendingNotes(builder, noteRegistry, context);
        closeParagraph(builder, context);
        appendAnnotations(Position.BOTTOM, builder, noteRegistry, context);
    }

    // Writes the notes as a JavaScript object keyed by prefix and index, then initialises them.
    private void appendFootnoteData(StringBuilder builder, Book module, List<?> items, String variableName, String keyPrefix) {
        RenderContext context = new RenderContext();
        if (!items.isEmpty()) {
            appendLine(builder, "var " + variableName + " = {");
            NoteRegistry noteRegistry = createNoteRegistry();
            int count = 0;
            for (Object item : items) {
                String html = null;
                int key;
                if (item instanceof Source) {
                    Source note = (Source) item;
                    if (note instanceof Footnote) {
                        html = formatFootnote((Footnote) note, noteRegistry, module, context);
                    } else if (note instanceof Crossref) {
                        html = formatCrossReference((Crossref) note, noteRegistry, module, context);
                    }
                    html = formatNoteText(module, note, null, html, context);
                    key = count;
                } else if (item instanceof Integer) {
                    key = (Integer) item;
                    TokenGroup entry = module.getGlossary().getEntry(key);
                    StringBuilder entryBuilder = new StringBuilder();
                    renderParagraphs(entry.getParagraphs(), module, null, null, entryBuilder, noteRegistry);
                    html = entryBuilder.toString();
                } else {
                    key = 0;
                }
                if (StringUtils.isNotEmpty(html)) {
                    String singleLine = html.replaceAll("\\r?\n", "");
                    if (singleLine.startsWith("<div class=\"m\">")) {
                        singleLine = "<div>" + singleLine.substring(15);
                    }
                    String line = "    \"" + keyPrefix + "-" + key + "\": \"" + singleLine.replace("\"", "\\\"") + "\"";
                    count++;
                    if (count < items.size()) {
                        line = line + ",";
                    }
                    appendLine(builder, line);
                }
            }
            appendLine(builder, "};");
            appendLine(builder, "");
            appendLine(builder, "initFootnotes(" + variableName + ");");
            appendLine(builder, "");
        }
    }

    // Replaces script tags that reference a bundled JavaScript file with the file's inline content.
    private String inlineScripts(String html, Chapter chapter) {
        Matcher matcher = compilePattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(html);
        StringBuffer buffer = new StringBuffer(html.length());
        while (matcher.find()) {
            String source = matcher.group(1);
            String extension = StringUtils.getExtension(source);
            StringBuilder builder = new StringBuilder();
            String replacement;
            if (extension.equalsIgnoreCase("js")) {
                ScriptAsset script = chapter.getScripts().find(StringUtils.getFileName(source));
                if (script != null) {
                    builder.append("<script>");
                    builder.append(OutputConstants.NEWLINE);
                    if (script.hasContent()) {
                        builder.append(script.getContent());
                    }
                    replacement = builder.append("</script>").append(OutputConstants.NEWLINE).toString();
                } else {
                    replacement = matcher.group(0);
                }
            } else {
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void appendHeading(StringBuilder builder, NoteRegistry noteRegistry, RenderContext context, String marker, EnumSet<MarkerType> markerTypes) {
        String text = context.getText();
        Chapter chapter = context.getChapter();
        boolean sectionBlocks = context.isPaged() && context.getLayoutOptions().usesSections();
        closeSection(builder, context);
        appendPendingNotes(builder, noteRegistry, context);
        closeParagraph(builder, context);
        String headingText = marker.equals("mr") && isReferenceText(text) && chapter != null && chapter.getBookCode().equals("PSA") ? formatReferenceText(text) : text;
        String html = expandMarkup(context.getBook(), context.getChapter(), headingText, noteRegistry, context);
        if (markerTypes.contains(MarkerType.REFERENCE) && !marker.equals("mr")) {
            html = linkReferences(html, noteRegistry, context.getBook(), chapter);
        }
        String cssClass = getParagraphClass(marker);
        if (cssClass.equals("s") && !currentMarker.equals("s")) {
            builder.append(OutputConstants.NEWLINE);
        }
        openBlock(builder, cssClass);
        boolean openSection = sectionBlocks && !markerTypes.contains(MarkerType.REFERENCE);
        String baseMarker = marker.replaceAll("\\d", "");
        context.getHeadingMarkers().add(baseMarker);
        String id = baseMarker + countOccurrences(context.getHeadingMarkers(), baseMarker);
        if (openSection) {
            openHeadingSection(builder, Chapter.usesReferenceIds(chapter) ? context.getPassage().getId() + id : id, context);
        } else {
            builder.append(String.format("<div id=\"%s\">", id));
        }
        builder.append(html);
        context.setTextWritten(true);
        context.clearText();
        if (openSection) {
            closeSection(builder, context);
        } else {
            builder.append(closingDivTag());
        }
        closeBlock(builder);
        currentMarker = marker;
        context.setAfterHeading(true);
    }

    private void finishDocument(StringBuilder builder) {
        if (outputFormat == OutputFormat.HTML && isSpaced()) {
            appendLine(builder, "<script type='text/javascript' src='./pwa-main.js'></script>");
        }
        appendBodyScripts(builder);
        appendCustomScripts(builder);
        appendStartupScript(builder);
        appendDocumentEnd(builder);
    }

    // Writes title and content styles for each resource, falling back to the body font for titles.
    private void appendResourceStyles(StringBuilder builder, StyleSheet styleSheet) {
        ThemeContext theme = book.getAppConfig().getTheme();
        String stylePath = book.getAppConfig().getStylePath();
        for (ResourceStyle resource : book.getResources()) {
            String id = resource.getId();
            StyleSheet resourceSheet = resource.getStyleSheet();
            StyleRule titleRule = resourceSheet.getRule(".title");
            String fontFamily;
            if (titleRule != null) {
                fontFamily = titleRule.getValue("font-family");
            } else {
                fontFamily = "";
            }
            if (StringUtils.isEmpty(fontFamily)) {
                StyleRule bodyRule = styleSheet.findRule("body");
                if (bodyRule != null) {
                    fontFamily = bodyRule.getValue("font-family");
                }
            }
            if (StringUtils.isNotEmpty(fontFamily)) {
                String fontStyle = "font-family: " + fontFamily;
                appendLine(builder, ".resource-" + id + "-title { " + fontStyle + " }");
                appendLine(builder, ".resource-" + id + "-collapsible-button { " + fontStyle + " }");
            }
            appendLine(builder, ".resource-" + id + "-content { " + resourceSheet.getRule(".content").toCss(theme, stylePath, CssFormat.SINGLE_LINE) + " }");
        }
    }

    // Puts the header after the opening body tag and wraps the body content in a content div.
    private String wrapBodyContent(String html, Chapter chapter, Passage passage) {
        Matcher matcher = compilePattern("<body.*?>").matcher(html);
        StringBuffer buffer = new StringBuffer(html.length());
        while (matcher.find()) {
            StringBuilder builder = new StringBuilder();
            builder.append(matcher.group(0));
            builder.append(OutputConstants.NEWLINE);
            appendHeader(builder, chapter, passage);
            matcher.appendReplacement(buffer,
                    Matcher.quoteReplacement(builder.append("<div id=\"content\">").append(OutputConstants.NEWLINE).toString()));
        }
        matcher.appendTail(buffer);
        return buffer.toString().replace("</body>", "</div>\n</body>");
    }

    private void writeDivider(StringBuilder builder, RenderContext context) {
        closeParagraph(builder, context);
        builder.append("<hr/>");
        context.setAfterHeading(false);
        context.clearText();
    }

    // Writes the footer of the module and those of the other panes, skipping duplicates.
    private void appendFooters(Book module, Chapter chapter, StringBuilder builder) {
        List<String> footerTexts = new ArrayList<>();
        String footerText = getFooterText(module, chapter);
        if (StringUtils.isNotEmpty(footerText)) {
            String cssClass = module == book.getPrimaryModule() ? "footer" : "footer footer-pane2";
            builder.append("<div class=\"");
            builder.append(cssClass);
            builder.append("\">");
            appendFooterContent(builder, footerText);
            footerTexts.add(footerText);
        }
        BookChapter[] panes = footers;
        if (panes != null) {
            for (BookChapter pane : panes) {
                if (pane != null) {
                    String paneFooter = getFooterText(pane.getBook(), pane.getChapter());
                    if (StringUtils.isNotEmpty(paneFooter) && !footerTexts.contains(paneFooter)) {
                        if (!footerTexts.isEmpty()) {
                            builder.append("<hr/>");
                        }
                        appendFooterContent(builder, paneFooter);
                        footerTexts.add(paneFooter);
                    }
                }
            }
        }
        if (!footerTexts.isEmpty()) {
            builder.append("</div>");
        }
    }
}
