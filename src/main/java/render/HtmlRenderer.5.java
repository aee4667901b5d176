package render;

import config.Settings;
import display.VisibilityMode;
import format.Formatter;
import html.CssConstants;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import link.LinkCollector;
import model.Book;
import model.BookContext;
import model.BookInfo;
import model.BookLocator;
import model.Chapter;
import model.ChapterSelector;
import model.Crossref;
import model.Footnote;
import model.NoteRegistry;
import model.Paragraph2;
import model.PhraseSpan;
import model.Sidebar;
import model.Token;
import style.BlockType;
import style.ElementTypes;
import style.StyleCatalog;
import util.NumberTools;
import util.StringTools;

public class HtmlRenderer extends BaseRenderer
{
	private Callback2 writer;

	private boolean linkReferences;

	private String chapterPrefix;

	private String chapterVerseSeparator;
	private String chapterRangeSeparator;
	private String rangeSeparator;
	private String escapeSource;

	private int audioStart;

	private BookContext book;

	private int audioStop;

	private boolean forceSingle = false;

	private boolean headingsEnabled = true;

	private boolean compactLayout;

	private void writeAudioTimings(StringBuilder buf, Chapter chapter, Paragraph2 paragraph)
	{
		PhraseList phrases = getStyleLevel(chapter, paragraph);

		if ((phrases != null) && !phrases.isEmpty())
		{
			appendLine(buf, "// Audio");
			appendLine(buf, "$(window).load(function() {");
			appendLine(buf, "");
			appendLine(buf, "var pop = Popcorn(\"#audio\");");
			appendLine(buf, "");
			appendLine(buf, "var timings = [");

			audioStart = -1;
			int phraseIndex = 0;
			audioStop = 0;

			boolean partialAudio = chapter.isPartialAudio();

			for (PhraseSpan phrase : phrases)
			{
				// With partial audio only the phrases of the given paragraph are timed.
				if (!partialAudio || (phrase.getParagraphIndex() == paragraph.getIndex()))
				{
					int timeStampStart = phrase.getStart();
					int timeStampEnd = (phrase.getEnd() > phrase.getStart()) ? Math.max(phrase.getEnd() - 250, phrase.getStart()) : phrase.getStart() + 10000;

					if (partialAudio)
					{
						if (audioStart < 0)
						{
							audioStart = timeStampStart;
						}

						audioStop = timeStampEnd;
					}

					String timingEntry = "    { label: \"" + toHtmlId(phrase.getId()) + "\", start: " + formatSeconds(timeStampStart) + ", end: " + formatSeconds(timeStampEnd) + " }";

					phraseIndex++;

					if (phraseIndex < phrases.size())
					{
						timingEntry += ",";
					}

					appendLine(buf, timingEntry);
				}
			}

			appendLine(buf, "];");
			appendLine(buf, "");
			appendLine(buf, "initAudioTimings(pop, timings);");
			appendLine(buf, "});");
			appendLine(buf, "");
		}
	}

	private void closeParagraph(StringBuilder buf, RenderContext context)
	{
		if (context.isParagraphOpen())
		{
			closeElement(buf);

			context.setParagraphOpen(false);
		}
	}

	private String getLanguageAttribute(Book book, Chapter chapter)
	{
		String language;

		if (chapter.getLanguage().hasValue())
		{
			language = chapter.getLanguage().getValue();
		}
		else if (book.getLanguage().hasValue())
		{
			language = book.getLanguage().getValue();
		}
		else
		{
			language = "";
		}

		if (StringTools.isNotEmpty(language))
		{
			return " lang=\"" + language + "\"";
		}

		return "";
	}

	private boolean isPlainParagraph(EnumSet styleTypes)
	{
		return ((!styleTypes.contains(BlockType.REFERENCE)) &&
				(!styleTypes.contains(BlockType.SECTION_HEADING)) &&
				(!styleTypes.contains(BlockType.ILLUSTRATION)) &&
				(!styleTypes.contains(BlockType.VIDEO)));
	}

	private String processText(String text, NoteRegistry notes, Book book, Chapter chapter)
	{
		return linkifyText(text, notes, book, chapter, null);
	}

	private void writeAudioScript(StringBuilder buf, Chapter chapter)
	{
		if ((audioStart <= 0) && !Chapter.hasAudioRange(chapter))
		{
			return;
		}

		appendLine(buf, "// Audio start and stop times");
		appendLine(buf, "var startTime = " + formatSeconds(audioStart) + ";");
		appendLine(buf, "var stopTime  = " + formatSeconds(audioStop) + ";");
		appendLine(buf, "");
		appendLine(buf, "var audio = document.getElementById(\"audio\");");
		appendLine(buf, "audio.addEventListener('canplaythrough', function() {");
		appendLine(buf, "   if (this.currentTime < startTime) {");
		appendLine(buf, "      this.currentTime = startTime;");
		appendLine(buf, "   }");
		appendLine(buf, "});");
		appendLine(buf, "");
		appendLine(buf, "audio.addEventListener('timeupdate', function() {");
		appendLine(buf, "   if (this.currentTime > stopTime) {");
		appendLine(buf, "      this.pause();");
		appendLine(buf, "      this.currentTime = startTime;");
		appendLine(buf, "   }");
		appendLine(buf, "});");
		appendLine(buf, "");
	}

	private void closeSection(StringBuilder buf, RenderContext context)
	{
		if (context.isSectionOpen())
		{
			closeElement(buf);

			context.setSectionOpen(false);
		}
	}

	private String getLaunchIconPath()
	{
		if (book.getConfig().isDarkTheme())
		{
			return "ic_launch_24_white.png";
		}
		else
		{
			return "ic_launch_24_black.png";
		}
	}

	private boolean hasExternalMedia(Chapter chapter)
	{
		return (chapter != null) && chapter.hasExternalMedia();
	}

	private String linkifyText(String text, NoteRegistry notes, Book book, Chapter chapter, String currentChapterPrefix)
	{
		if (linkReferences && (notes != null) && !isEmptyText(text))
		{
			// Find Bible references within the text and turn them into links.
			Pattern r = getSearchPattern(book);
			LinkCollector links = new LinkCollector();

			links.setEnabled(true);

			String linkedText = replaceReferences(r, text, notes, links, book, chapter, currentChapterPrefix);

			if (links.hasLinks())
			{
				return applyLinkPatterns(notes, book, chapter, currentChapterPrefix, linkedText, links);
			}

			return linkedText;
		}

		return text;
	}

	private void writeQueuedParagraph(StringBuilder buf, NoteRegistry notes, RenderContext context)
	{
		if (context.hasQueuedParagraph())
		{
			context.setQueuedParagraph(false);

			appendNotesAndBookmarks(buf, notes, context);

			if (context.isVerseByVerse())
			{
				closeParagraph(buf, context);

				// Now write the indented verse-by-verse paragraph.
				appendVerseByVerseBlocks(buf, notes, context);

				closeElement(buf);

				context.setShadeIndex(1 + (context.getShadeIndex() % 2));
			}
			else if (context.isParagraphEnd())
			{
				closeParagraph(buf, context);
			}

			boolean writeParagraph = context.isParagraphOpen();

			// Apply any post-paragraph formatters.
			if (applyFormatters(Formatter.AFTER, buf, notes, context) && writeParagraph)
			{
				openElement(buf, "p");

				context.setParagraphOpen(true);
			}
		}
	}

	private String floatClass()
	{
		 if (isRightToLeft())
		 {
			return "float-left";
		 }
		 else
		 {
			return "float-right";
		 }
	}

	private boolean isHorizontalRule(String line)
	{
		if (StringTools.isNotEmpty(line))
		{
			line = line.trim();

			if ((line.length() > 2) &&
				(StringTools.consistsOf(line, '-') ||
				 StringTools.consistsOf(line, '*') ||
				 StringTools.consistsOf(line, '_')))
			{
				return true;
			}
		}

		return false;
	}

	// Replaces each Bible reference found by the pattern with a link to it.
	private String replaceReferences(Pattern pattern, String text, NoteRegistry notes, LinkCollector links, Book book, Chapter chapter, String currentChapterPrefix)
	{
		Matcher m = pattern.matcher(text);
		StringBuffer sb = new StringBuffer(text.length());
		String bookId = (chapter != null) ? chapter.getBookId() : "";

		while (m.find())
		{
			boolean isNumber = StringTools.isInteger(m.group(0));
			String bookName = m.group(2);
			String previousBookId = null;

			if (!isNumber)
			{
				if (StringTools.isNotEmpty(bookName))
				{
					bookId = book.findBookId(bookName);

					if ((bookId == null) && StringTools.isNotEmpty(currentChapterPrefix) && book.containsBook(bookName))
					{
						bookId = bookName;
					}

					if (!links.isIgnoringUnresolved())
					{
						// An ambiguous book name is not linked.
						if (book.countBookMatches(bookName) > 1)
						{
							bookId = null;
						}

						if (bookId == null)
						{
							links.getUnresolvedBooks().add(bookName);
						}
					}
				}
				else if (links.allowsImplicitBook())
				{
					previousBookId = bookId;
					bookName = "";
				}
				else
				{
					previousBookId = bookId;
					bookId = null;
				}
			}
			else
			{
				previousBookId = bookId;
				bookId = null;
			}

			if (bookId != null)
			{
				String bookPrefix = StringTools.isEmpty(bookName) ? "" : bookName + " ";
				String before = StringTools.nullToEmpty(m.group(1));
				String after = StringTools.nullToEmpty(m.group(13));
				String replacement;

				if (m.group(3) != null)
				{
					// A range spanning chapters, e.g. 1:2-3:4.
					String startChapter = m.group(4);
					String startVerse = m.group(5);
					String rangeText = m.group(6);
					String endChapter = m.group(7);
					String endVerse = m.group(8);
					int startChapterNum = StringTools.parseNumber(startChapter);
					int endChapterNum = StringTools.parseNumber(endChapter);

					BookLocator locator = new BookLocator(bookId, startChapterNum, startVerse);
					locator.setEndChapter(endChapterNum);
					locator.setEndVerse(endVerse);
					links.addLocator(locator);

					String linkText = before + bookPrefix + startChapter + chapterVerseSeparator + startVerse + rangeText + endChapter + chapterVerseSeparator + endVerse + after;

					replacement = buildLink(resolveReferenceLink(book, locator, notes), linkText, currentChapterPrefix);
				}
				else if (m.group(9) != null)
				{
					String firstNumber = m.group(10);
					int chapterNum = NumberTools.parseInt(firstNumber);
					String separator = StringTools.nullToEmpty(m.group(11));

					if (separator.equals("\u2011") && rangeSeparator.equals("-"))
					{
						separator = "-";
					}

					String secondNumber = m.group(12);
					int chapterCount = BookInfo.getChapterCount(bookId);

					// In a book with a single chapter the numbers are verses.
					if (chapterCount == 1)
					{
						if (secondNumber != null)
						{
							if (separator.equals(rangeSeparator))
							{
								firstNumber = firstNumber + separator + secondNumber;
							}
							else
							{
								firstNumber = secondNumber;
							}
						}

						secondNumber = firstNumber;
						firstNumber = "";
						chapterNum = 1;
					}

					if (secondNumber == null)
					{
						BookLocator locator = new BookLocator(bookId, chapterNum, "");
						links.addLocator(locator);

						String linkText = before + bookPrefix + firstNumber + after;

						replacement = buildLink(resolveReferenceLink(book, locator, notes), linkText, currentChapterPrefix);
					}
					else if (separator.equals(chapterRangeSeparator) && (chapterCount > 1))
					{
						replacement = appendRangeRefs(text, notes, links, book, currentChapterPrefix, bookId, bookPrefix, before, after, firstNumber + chapterRangeSeparator + secondNumber);
					}
					else if (!separator.equals(chapterVerseSeparator) && (chapterCount != 1))
					{
						replacement = m.group(9);
					}
					else
					{
						replacement = appendAltRangeRefs(text, notes, links, book, currentChapterPrefix, bookId, bookPrefix, before, after, firstNumber, chapterNum, secondNumber);
					}
				}
				else
				{
					replacement = "";
				}

				m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
			}
			else
			{
				if (isNumber && StringTools.isNotEmpty(previousBookId))
				{
					int chapterNum = StringTools.parseInt(m.group(0));
					String replacement;

					if (chapterNum <= BookInfo.getChapterCount(previousBookId))
					{
						BookLocator locator = new BookLocator(previousBookId, chapterNum, "");
						links.addLocator(locator);

						replacement = buildLink(resolveReferenceLink(book, locator, notes), Integer.toString(chapterNum), currentChapterPrefix);
					}
					else
					{
						replacement = StringTools.isNotEmpty(currentChapterPrefix) ? currentChapterPrefix : m.group(0);
					}

					m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
				}
				else
				{
					m.appendReplacement(sb, Matcher.quoteReplacement(StringTools.isNotEmpty(currentChapterPrefix) ? currentChapterPrefix : m.group(0)));
				}

				bookId = previousBookId;
			}
		}

		m.appendTail(sb);

		return sb.toString();
	}

	private void writeNotes(StringBuilder buf, Book book, NoteRegistry notes)
	{
		if (notes.hasFootnotes() || notes.hasCrossReferences() || notes.hasEndnotes())
		{
			appendLine(buf, "");
			appendLine(buf, "// Footnotes and Cross-references");

			if (notes.hasFootnotes())
			{
				appendScriptMap(buf, book, notes.getFootnotes(), "footnotes", "F");
			}

			if (notes.hasEndnotes())
			{
				appendScriptMap(buf, book, notes.getEndnotes(), "footnotes", "E");
			}

			if (notes.hasCrossReferences())
			{
				appendScriptMap(buf, book, notes.getCrossReferences(), "crossrefs", "X");
			}
		}

		if (notes.hasGlossaryEntries())
		{
			appendLine(buf, "");
			appendLine(buf, "// Glossary entries");

			appendScriptMap(buf, book, notes.getGlossaryEntries(), "glossary", "G");
		}
	}

	// Escapes the regular expression metacharacters in escapeSource.
	private void escapeSourceForRegex()
	{
		escapeSource = escapeSource.replace("\\", "\\\\")
								   .replace("+", "\\+")
								   .replace(".", "\\.")
								   .replace("?", "\\?")
								   .replace("*", "\\*")
								   .replace("^", "\\^")
								   .replace("$", "\\$")
								   .replace("(", "\\(")
								   .replace(")", "\\)")
								   .replace("[", "\\[")
								   .replace("]", "\\]");
	}

	private String tagNameAt(ChapterSelector styleTags, int tagIndex)
	{
		return ((styleTags != null) && (tagIndex < styleTags.size())) ? styleTags.get(tagIndex).getTag() : "";
	}

	private boolean shouldDisplayImages(Chapter chapter)
	{
		VisibilityMode displayImagesSetting = VisibilityMode.fromKey(getPreference("display-images-in-bible-text", VisibilityMode.NORMAL.getKey()));

		return !Chapter.containsImages(chapter) || (displayImagesSetting != VisibilityMode.HIDDEN);
	}

	private void writeSidebarBlock(StringBuilder buf, NoteRegistry notes, RenderContext context, Token token)
	{
		closeSection(buf, context);
		closeParagraph(buf, context);

		if (token instanceof Sidebar)
		{
			Sidebar sidebar = (Sidebar)token;
			Settings settings = context.getBook().getSettings();

			boolean collapsible = settings.getBoolean("study-bible-sidebars-collapsible");
			String title = sidebar.hasTitle() ? sidebar.getTitle() : "...";

			appendResourceBlock(buf, context, collapsible ? title : "", collapsible, "study-bible");

			appendPopupSections(sidebar.getTokens(), context.getBook(), context.getChapter(), null, buf, notes);

			writeIndent(buf, context, collapsible);
		}

		context.setLineConsumed(true);
		context.clearLine();
	}

	private void writePlanProgressScript(StringBuilder buf)
	{
		if (book.hasPlanProgress())
		{
			appendLine(buf, "var els = document.getElementsByClassName(\"plan-progress-button\");");
			appendLine(buf, "var i;");
			appendLine(buf, "");
			appendLine(buf, "for (i = 0; i < els.length; i++) {");
			appendLine(buf, "    els[i].addEventListener(\"click\", function(e) {");
			appendLine(buf, "        var target = e.target;");
			appendLine(buf, "        while (target.id == '') { target = target.parentNode; }");
			appendLine(buf, "        window.location.href = target.id;");
			appendLine(buf, "    });");
			appendLine(buf, "}");
			appendLine(buf, "");
			appendLine(buf, "function hidePlanProgressBlock() {");
			appendLine(buf, "    var el = document.getElementById(\"plan-progress\");");
			appendLine(buf, "    el.style.display = \"none\";");
			appendLine(buf, "}");
		}
	}

	private String renderCrossReference(Crossref crossref, NoteRegistry notes, Book book, RenderContext context)
	{
		return renderFootnotes(crossref, notes, book, getTagPattern(), "xt", context);
	}

	private EnumSet parseStyleSet(String style)
	{
		EnumSet styleTypes = EnumSet.noneOf(BlockType.class);

		ElementTypes elementStyle = getStyleCatalog().findStyle(style);

		if ((elementStyle == null) && style.startsWith("p_"))
		{
			styleTypes.add(BlockType.PARAGRAPH);

			return styleTypes;
		}

		return ElementTypes.getTypes(elementStyle);
	}

	private boolean hasFootnotes()
	{
		return isFootnotesEnabled();
	}

	// Replaces verse markers (\v n or \v n-m) with verse number markup.
	private String replaceVerseRefs(String text, RenderContext context)
	{
		if (text.contains("\\v"))
		{
			Matcher m = getPattern("\\\\v (\\d+(-\\d+)?)").matcher(text);
			StringBuffer sb = new StringBuffer(text.length());

			while (m.find())
			{
				String verseNum = m.group(1);
				StringBuilder verseHtml = new StringBuilder();

				appendVerseNumber(verseNum, verseHtml, context);

				m.appendReplacement(sb, Matcher.quoteReplacement(verseHtml.toString()));
			}

			m.appendTail(sb);

			text = sb.toString();
		}

		return text;
	}

	private void appendFooterMenu(StringBuilder buf)
	{
		addClickScript(buf);
		addSelectionScript(buf);

		// Attach event handlers for all div elements.
		appendLine(buf, "els = document.getElementsByTagName('div');");
		appendLine(buf, "");
		appendLine(buf, "for (var i = 0; i < els.length; i++) {");
		appendLine(buf, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
		appendLine(buf, "        els[i].addEventListener('click', onClickText, false);");
		appendLine(buf, "    }");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function modifyClassOfElements(id, clsName, select) {");
		appendLine(buf, "    modifyClassOfElement(id, clsName, select);");
		appendLine(buf, "");
		appendLine(buf, "    for (var i = 97; i <= 122; i++) {");
		appendLine(buf, "        var letter = String.fromCharCode(i);");
		appendLine(buf, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		appendLine(buf, "    }");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function modifyClassOfElement(id, clsName, select) {");
		appendLine(buf, "    var found = false;");
		appendLine(buf, "    var i = 0;");
		appendLine(buf, "    var el = document.getElementById(id);");
		appendLine(buf, "");
		appendLine(buf, "    while (el) {");
		appendLine(buf, "        if (select) {");
		appendLine(buf, "            if (el.className.indexOf(clsName) < 0) {");
		appendLine(buf, "                el.className = clsName + ' ' + el.className;");
		appendLine(buf, "            }");
		appendLine(buf, "        }");
		appendLine(buf, "        else {");
		appendLine(buf, "            el.className = el.className.replace(clsName, '');");
		appendLine(buf, "        }");
		appendLine(buf, "        i++;");
		appendLine(buf, "        el = document.getElementById(id + '+' + i);");
		appendLine(buf, "        found = true;");
		appendLine(buf, "    }");
		appendLine(buf, "");
		appendLine(buf, "    return found;");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function isSelectableText(target) {");
		appendLine(buf, "    return (target.className.indexOf('seltxt') >= 0);");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function isClickable(target) {");
		appendLine(buf, "    return (target.tagName == 'A');");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function selectElements(id) {");
		appendLine(buf, "    modifyClassOfElements(id, 'selected', true);");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function deselectElements(id) {");
		appendLine(buf, "    modifyClassOfElements(id, 'selected', false);");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function deselectAllElements() {");
		appendLine(buf, "    var els = document.getElementsByTagName('div');");
		appendLine(buf, "    for (var i = 0; i < els.length; i++) {");
		appendLine(buf, "        if (els[i].id != '') {");
		appendLine(buf, "            els[i].className = els[i].className.replace('selected', '');");
		appendLine(buf, "        }");
		appendLine(buf, "    }");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function highlightElements(id, penIndex) {");
		appendLine(buf, "    var styleName = 'hlp' + penIndex;");
		appendLine(buf, "    modifyClassOfElements(id, styleName, true);");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function removeHighlightingFromElements(id) {");
		appendLine(buf, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		appendLine(buf, "        var styleName = 'hlp' + penIndex;");
		appendLine(buf, "        modifyClassOfElements(id, styleName, false);");
		appendLine(buf, "    }");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function removeIdSuffixes(id) {");
		appendLine(buf, "    if (id.indexOf('+') > 0) {");
		appendLine(buf, "        id = id.substring(0, id.indexOf('+'));");
		appendLine(buf, "    }");
		appendLine(buf, "");
		appendLine(buf, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
		appendLine(buf, "    if (num) {");
		appendLine(buf, "        id = id.substring(0, id.indexOf(num) + num.length);");
		appendLine(buf, "    }");
		appendLine(buf, "");
		appendLine(buf, "    return id;");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function addBookmark(sectionId, linkIndex) {");
		appendLine(buf, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
		appendLine(buf, "    var bookmarkSpan = document.createElement('span');");
		appendLine(buf, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
		appendLine(buf, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"ic_bookmark_24_red.png\" class=\"annotation-bookmark\"/>' + '</a>';");
		appendLine(buf, "    parentElement.appendChild(bookmarkSpan);");
		appendLine(buf, "}");
		appendLine(buf, "");
		appendLine(buf, "function removeBookmark(index) {");
		appendLine(buf, "    var el = document.getElementById('bookmark' + index);");
		appendLine(buf, "    el.parentNode.removeChild(el);");
		appendLine(buf, "}");
		appendLine(buf, "");
	}

	private String renderFootnoteText(Footnote footnoteText, NoteRegistry notes, Book book, RenderContext context)
	{
		return renderFootnotes(footnoteText, notes, book, getFormatPattern(), "ft", context);
	}

	private StyleCatalog getStyleCatalog()
	{
		return book.getConfig().getStyleCatalog();
	}

	private boolean isHeadingEnabled()
	{
		return headingsEnabled;
	}

	private void writeTableRow(ChapterSelector styleTags, StringBuilder buf, NoteRegistry notes, int tagIndex, RenderContext context)
	{
		closeSection(buf, context);
		closeParagraph(buf, context);

		if (!forceSingle)
		{
			buf.append(CssConstants.NEWLINE);
			buf.append(CssConstants.NEWLINE);
			buf.append("<table cellpadding=\"5\">");
			buf.append(CssConstants.NEWLINE);

			forceSingle = true;
		}

		buf.append("<tr>");

		Matcher m = getPattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)").matcher(context.getLine());
		StringBuffer sb = new StringBuffer(context.getLine().length());

		while (m.find())
		{
			String tag = m.group(1);
			int startColIndex = StringTools.isNotEmpty(m.group(2)) ? StringTools.parseInt(m.group(2)) : 1;
			int endColIndex = StringTools.isNotEmpty(m.group(3)) ? StringTools.parseInt(m.group(3)) : startColIndex;
			String td = m.group(4).trim();

			td = replaceVerseRefs(expandMarkup(context.getBook(), context.getChapter(), td, notes, context), context);

			if (hasGlossaryLinks(context))
			{
				td = processText(td, notes, context.getBook(), context.getChapter());
			}

			String colSpan = "";

			if (endColIndex > startColIndex)
			{
				colSpan = " colspan=\"" + (endColIndex - startColIndex + 1) + "\"";
				tag = tag.substring(0, tag.indexOf('-'));
			}

			m.appendReplacement(sb, Matcher.quoteReplacement("<td class=\"" + tag + "\"" + colSpan + '>' + td + "</td>"));
		}

		m.appendTail(sb);

		buf.append(sb);

		buf.append("</tr>");
		buf.append(CssConstants.NEWLINE);

		Token nextStyleTag = (tagIndex < (styleTags.size() - 1)) ? styleTags.get(tagIndex + 1) : null;

		if ((nextStyleTag == null) || !nextStyleTag.getTag().equals("tr"))
		{
			buf.append("</table>");
			buf.append(CssConstants.NEWLINE);

			forceSingle = false;
		}

		context.setLineConsumed(true);
		context.clearLine();
	}
}
