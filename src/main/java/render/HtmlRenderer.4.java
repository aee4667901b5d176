package render;

import common.CommonWords;
import config.AppState;
import config.ChapterNumberStyle;
import config.FootnoteStyle;
import images.IllustrationList;
import images.ImageEntry;
import images.ZoomPolicy;

import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import markup.BlockType;
import markup.BlockTypes;
import markup.TagAttributes;
import media.CssSheet;
import media.MediaCache;
import media.MediaItem;
import media.MediaSection;
import model.Book;
import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.ChapterSelector;
import model.NoteRegistry;
import model.Paragraph;
import model.Paragraph2;
import model.PhraseSpan;
import model.PlacementIndex;
import model.SpanLevel;
import model.Token;
import phrase.Phrase;
import phrase.PhraseIndex;
import util.StringUtils;

public class HtmlRenderer extends BaseRenderer
{
	private final DecimalFormat numberFormat;
	private BookContext book;
	private CssSheet currentStyle;
	private StyleCollector annotations;
	private NoteRegistry context;
	private boolean idLinksEnabled;
	private boolean fullWidth;
	private boolean annotationNotes;
	private boolean footnotesEnabled2;
	private AppState settings;
	private String closingQuotes;
	private String closeBrackets;
	private Paragraph[] footers;
	private FootnoteStyle blockStyles;
	private String audioPhraseEndChars;
	private Chapter chapter = null;
	private String lastLayout;
	private boolean embedCss = true;
	private boolean useZoomLinks = false;
	private String styleSheet = "stylesheet.css";
	private String author = "";
	private String description = "";
	private PhraseIndex phrases;
	private String chapterPrefix;
	private String fontPrefix;
	private boolean headingActive;

	private String replaceJumpLinks(Book book, String text, NoteRegistry notes)
	{
		if (!text.contains("\\jmp") && !text.contains("\\+jmp"))
			return text;
		
		Matcher matcher = jumpPattern().matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		
		while (matcher.find())
		{
			String newValue = matcher.group(3) != null ? matcher.group(3) : "";
			TagAttributes attrs = new TagAttributes(matcher.group(5), "link-href");
			
			if (!attrs.isEmpty())
			{
				String href = attrs.get("link-href");
				attrs.get("link-id");
				attrs.get("link-title");
				
				if (StringUtils.hasText(href) && !href.startsWith("#") && !isExternalLink(href))
				{
					if (href.startsWith("prj:"))
					{
						// "prj:<project> <reference>" points into another book of the collection
						int space = href.indexOf(' ');
						String projectId = href.substring(0, space);
						Book otherBook = this.book.findBook(projectId);
						BookLocator locator = new BookLocator(href.substring(space + 1));
						
						if (otherBook != null)
							locator.setBookId(otherBook.getId());
						
						newValue = buildReferenceLink(resolveReferenceLink(book, locator, notes), newValue);
					}
					else
					{
						newValue = buildReferenceLink(resolveReferenceLink(book,
							new BookLocator(href), notes), newValue);
					}
				}
			}
			
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(newValue));
		}
		
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private boolean containsRtlMark(String text)
	{ 
		return text.contains("\u200F");
	}
	
	private String rewriteIdLinks(String text, NoteRegistry notes,
		Book book, Chapter chapter)
	{
		if (!idLinksEnabled)
			return withoutIdLinks(text);
		
		Matcher matcher = idPattern().matcher(text);
		
		StringBuffer buffer = new StringBuffer(text.length());
		
		while (matcher.find())
		{
			String linkText = matcher.group(2);
			String tagData = matcher.group(3);
	
			TagAttributes attrs = new TagAttributes(tagData, "link-href");
			String url = attrs.get("link-href");
			String linkUrl = StringUtils.hasText(url) ? url : linkText;
			
			// Without an explicit href the text itself is the link target
			if (!StringUtils.hasText(url))
				linkText = null;
	
			String oldFontPrefix = fontPrefix;
			String oldChapterPrefix = chapterPrefix;
			
			if (StringUtils.hasText(url))
			{
				setSearchText(":");
				setChapterPrefix("-");
			}
			
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(
				linkifyText(linkUrl, notes, book, chapter, linkText)));
			
			if (StringUtils.hasText(url))
			{
				setSearchText(oldFontPrefix);
				setChapterPrefix(oldChapterPrefix);
			}
		}
		
		matcher.appendTail(buffer);
		
		return buffer.toString();
	}
	
	private boolean acceptAll(String search)
	{
		return true;
	}
	
	private String replaceRubyGlosses(String text)
	{
		if (!text.contains("\\rb") && !text.contains("\\+rb"))
			return text;
		
		Matcher matcher = rubyPattern().matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		
		while (matcher.find())
		{
			String newValue = matcher.group(3) != null ? matcher.group(3) : "";
			TagAttributes attrs = new TagAttributes(matcher.group(5), "gloss");
			
			if (attrs.has("gloss"))
			{
				String gloss = attrs.get("gloss");
				StringBuilder builder = new StringBuilder();
				
				builder.append("<ruby>");
				
				// A colon-separated gloss annotates each base character separately
				if (gloss.contains(":"))
				{
					List<String> glosses = StringUtils.split(gloss, ':');
					
					for (int i = 0; i < newValue.length(); i++)
					{
						builder.append(newValue.charAt(i));
						if (i < glosses.size())
						{
							String value = glosses.get(i);
							builder.append("<rp>(</rp>");
							builder.append("<rt>");
							builder.append(value);
							builder.append("</rt>");
							builder.append("<rp>)</rp>");
						}
					}
				}
				else
				{
					builder.append(newValue);
					builder.append("<rp>(</rp>");
					builder.append("<rt>");
					builder.append(gloss);
					builder.append("</rt>");
					builder.append("<rp>)</rp>");
				}
				
				builder.append("</ruby>");
				newValue = builder.toString();
			}
			
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(newValue));
		}
		
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private String buildImageBlock(NoteRegistry notes, String classNames,
		String fileName, String caption, String copyright, RenderContext context)
	{
		String link = resolveLink(fileName);
		
		if (link != null)
		{
			int pos = notes.register(link);
			String imageHtml;
			
			switch (mode)
			{
				case APP:
				{
					if (classNames.contains("audio-link"))
					{
						imageHtml = "<img src=\"" + link + "\" />";
					}
					else
					{
						ImageEntry entry = settings.getImages().find(
							StringUtils.toKey(link));
						
						ZoomPolicy zoom = entry != null ? entry.getZoom()
							: ZoomPolicy.DEFAULT;
						
						if (zoom == ZoomPolicy.ALLOW_ZOOM || (zoom == ZoomPolicy.DEFAULT
							&& useZoomLinks))
						{
							imageHtml = "<a href=\"I-" + pos + "\">"
								+ "<img src=\"" + link + "\" /></a>";
						}
						else
						{
							imageHtml = "<img src=\"" + link + "\" />";
						}
					}
					break;
				}
				default:
					imageHtml = "<img src=\"" + link + "\" />"; break;
			}
			
			String imageBlock = "";
			
			if (StringUtils.hasText(caption) || alwaysUseImageBlocks())
			{
				if (context.hasOpenBlock())
				{
					imageBlock += "</div>";
					context.setBlockOpen(false);
				}
				
				imageBlock += openDiv("image-block");
				imageBlock += wrapBlock("image", imageHtml);
				
				if (StringUtils.hasText(caption))
				{
					if (StringUtils.hasText(copyright))
						caption += " (" + copyright + ")";
					
					imageBlock += wrapElement("caption",
						wrapBlock("caption", caption));
				}
				
				imageBlock += lineBreak();
			}
			else
			{
				imageBlock += wrapBlock("image", imageHtml);
			}
			
			return imageBlock;
		}
		
		return "";
	}

	private boolean writeMatchingNotes(MediaSection section, StringBuilder builder,
		NoteRegistry notes, RenderContext context)
	{
		if (!context.hasNotes() || !isVideoDisplayed(context.getChapter()))
			return false;
		
		boolean result = false;
		PlacementIndex placement = new PlacementIndex(context.getPlacementKey());
		
		for (MediaItem item : context.getMediaItems())
		{
			for (MediaCache cache : item.getCaches())
			{
				if (cache.getSection() == section)
				{
					BookLocator locator = (BookLocator)cache.getPayload();
					
					if (!isSameChapterRef(context.getBook(), context.getChapter(),
						context.getVerse(), cache))
						continue;
					
					if (matchesPlacement(section, placement, locator))
					{
						closeParagraph(builder, context);
						appendVideoBlock(builder, item, notes, context);
						result = true;
					}
				}
			}
		}
		
		return result;
	}

	private String replaceLineBreaks(String text)
	{
		return text.replaceAll("\\\\zbr", "<br/>");
	}

	private void writeHead(Book book, Chapter chapter, Paragraph2 content)
	{
		writeLine("<head>");
		writeCharset();
		
		switch (mode)
		{
			case APP:
				writeAppHead();
				break;
			case EPUB:
				writeChapterMeta(chapter, content);
				break;
			case HTML:
				writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
				
				if (isProgressiveWebApp())
				{
					writeLine("<meta name=\"theme-color\" content=\""
						+ this.book.getConfig().getValue("ui.pwa", "theme-color") + "\">");
				}
				
				writeChapterMeta(chapter, content);
				writeLine("");
				appendHtmlScripts(output());
				
				if (isProgressiveWebApp())
					appendProgressiveWebAppScripts(output());
				break;
			default:
				break;
		}
		
		if (isInlineCss())
		{
			appendStyles(book, chapter);
		}
		else
		{
			String styleSheet = this.styleSheet;
			
			// A timestamp query stops previews from showing a cached stylesheet
			writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\""
				+ (isPreview() ? styleSheet + "?t=" + System.currentTimeMillis() : styleSheet) + "\" />");
		}
		
		if (includeScripts())
			writeScripts(output(), book, chapter, content);
		
		writeLine("</head>");
		writeLine("");
	}

	private boolean isOpeningQuote(char quote)
	{
		return closeBrackets.indexOf(quote) >= 0;
	}

	private String buildHtmlReference(Book book, BookLocator locator)
	{
		if (book == null)
			book = this.book.getCurrentBook();
		
		String prefix = book.getNaming().getPrefix();
		
		String result = (StringUtils.hasText(prefix) ? prefix + "-" : "")
			+ StringUtils.padLeft(getChapterIndex(book,
			locator.getBook()), 2)
			+ "-" + locator.getBook()
			+ "-" + StringUtils.padLeft(locator.getChapter(), 3) + ".html";
		
		if (!locator.hasVerse())
			return result;
		
		return result + "#v" + locator.getVerse();
	}

	private String balanceQuotes(String text, char open, char close)
	{
		int openCount = StringUtils.countChar(text, open);
		int closeCount = StringUtils.countChar(text, close);
		
		boolean matchesOpen = text.startsWith(String.valueOf(open));
		boolean matchesClose = text.endsWith(String.valueOf(close));
		
		if (openCount > closeCount)
		{
			if (matchesOpen && !matchesClose)
			{
				return text.substring(1);
			}
			
			return text + close;
		}
		
		if (openCount < closeCount)
		{
			if (!matchesOpen && matchesClose)
			{
				return text.substring(0, text.length() - 1);
			}
			
			text = open + text;
		}
		
		return text;
	}

	private String fixQuotes(String text, Book book, Chapter chapter)
	{
		if (StringUtils.hasText(text))
		{
			if (book.usesAltQuotes(chapter))
			{
				text = balanceQuotes(text, '”', '“');
				text = balanceQuotes(text, '›', '‹');
				text = balanceQuotes(text, '»', '«');
			}
			else
			{
				text = balanceQuotes(text, '“', '”');
				text = balanceQuotes(text, '‹', '›');
				text = balanceQuotes(text, '«', '»');
			}
		}
		
		return text;
	}

	private String stripDoubleSlashes(String text)
	{
		return text.replace(" // ", " ").replace(" //", " ");
	}

	private boolean isClosingQuote(char quote)
	{
		return closingQuotes.indexOf(quote) >= 0;
	}

	private boolean isInlineText(Token token, EnumSet<BlockType> types)
	{
		String text = StringUtils.toLowerCase(token.getText());
		return token.isText() && !types.contains(BlockType.SECTION_HEADING)
			&& !text.equals("qa") && !text.equals("qd")
			&& !text.equals("sp") && !text.equals("d");
	}

	private boolean isSeparatorChar(char quote)
	{
		return lastLayout.indexOf(quote) >= 0;
	}

	private void updateListCounter(String listType, RenderContext context)
	{
		int level = StringUtils.toInt(listType);
		int counter = StringUtils.toInt(context.getRawLine());
		
		List<Integer> values = context.getCounters();
		
		if (values.size() >= level)
		{
			values.set(level - 1, counter);
		}
		
		context.resetNumbering();
	}

	private int countOccurrences(List<String> list, String string)
	{
		int result = 0;
		
		for (String value : list)
		{
			if (value.equals(string))
				result++;
		}
		
		return result;
	}

	private void writeScripts(StringBuilder builder, Book book,
		Chapter chapter, Paragraph2 verse)
	{
		appendLine(builder, "");
		
		boolean hls = verse != null && verse.getNotes() != null
			&& verse.getNotes().getMedia() != null
				? verse.getNotes().getMedia().isStreaming() : false;
		
		if ((currentStyle != null && currentStyle.isHlsEnabled()) || hls)
		{	
			appendLine(builder, "<script type=\"text/javascript\" "
				+ "src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\">"
				+ "</script>");
		}
		
		appendCoreScripts(builder);
		
		appendLine(builder, "");
		
		switch (mode)
		{
			case APP:
				writeExtraHeader(builder); break;
			case HTML:
			{
				if (chapter != null && verse != null)
				{
					writeAudioTimings(builder, chapter, verse);
					appendLine(builder, "$(document).ready(function() {");
					writeAudioScript(builder, chapter);
					writeNotes(builder, book, verse.getNotes());
					appendLine(builder, "});");
					
					int chapterIndex = getChapterIndex(book,
						chapter.getNumber());
					
					writeChapterScript(builder, book, chapter, chapterIndex,
						book.getNaming().getPrefix());
				}
				break;
			}
			default:
				break;
		}
		
		appendLine(builder, "");
		finishBuilder(builder);
	}

	private void closeListItem(ChapterSelector tokens, StringBuilder builder,
		int index, RenderContext context)
	{
		builder.append("</li>");
		
		String nextTag = tagNameAt(tokens, index + 1);
		
		// Close every open list unless the next marker is another list item
		if (StringUtils.hasText(nextTag)
			&& !BlockTypes.of(getStyleCatalog().getStyle(nextTag)).contains(BlockType.LIST_ITEM))
		{
			List<String> tags = context.getOpenTags();
			
			while (!tags.isEmpty())
			{
				builder.append(CommonWords.NEWLINE);
				builder.append("</");
				builder.append(tags.get(tags.size() - 1));
				builder.append(">");
				tags.remove(tags.size() - 1);
			}
		}
	}

	private String formatWithNotes(String text, String style, NoteRegistry notes)
	{
		context = notes;
		return formatText(text, style);
	}

	private void appendCollapsibleScript(StringBuilder builder)
	{
		appendLine(builder, "var coll = document.getElementsByClassName(\"collapsible-button\");");
		appendLine(builder, "var i;");
		appendLine(builder, "");
		appendLine(builder, "for (i = 0; i < coll.length; i++) {");
		appendLine(builder, "    coll[i].addEventListener(\"click\", function() {");
		appendLine(builder, "        this.classList.toggle(\"active\");");
		appendLine(builder, "        var content = this.nextElementSibling;");
		appendLine(builder, "        if (content.style.maxHeight) {");
		appendLine(builder, "            content.style.maxHeight = null;");
		appendLine(builder, "        } else {");
		appendLine(builder, "            content.style.maxHeight = content.scrollHeight + \"px\";");
		appendLine(builder, "        }");
		appendLine(builder, "    });");
		appendLine(builder, "}");
	}

	private void appendHtmlScripts(StringBuilder builder)
	{
		appendLine(builder, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
		appendLine(builder, "<script type='text/javascript' src='js/book-names.js'></script>");
		appendLine(builder, "");
		appendLine(builder, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
	}

	private void openListItems(StringBuilder builder, RenderContext context,
		String listType)
	{
		closeSection(builder, context);
		closeParagraph(builder, context);
		
		int level = StringUtils.toInt(listType);
		
		List<String> tags = context.getOpenTags();
		List<Integer> values = context.getCounters();
		
		while (tags.size() > level)
		{
			int index = tags.size() - 1;
			String tag = tags.get(index);
			
			builder.append("</").append(tag).append(">");
			tags.remove(index);
		}
		
		while (values.size() > level)
		{
			values.remove(values.size() - 1);
		}
		
		while (values.size() < level)
		{
			values.add(1);
		}
		
		while (tags.size() < level)
		{
			if (listType.startsWith("zoli"))
			{
				tags.add("ol");
				int value = values.get(tags.size() - 1);
				
				builder.append(CommonWords.NEWLINE);
				builder.append("<ol start=\"").append(value).append("\">");
			}
			else if (listType.startsWith("zuli"))
			{
				tags.add("ul");
				
				builder.append(CommonWords.NEWLINE);
				builder.append("<ul>");
			}
		}
		
		builder.append(CommonWords.NEWLINE);
		builder.append("  <li class=\"").append(listType).append("\">");
		
		values.set(level - 1, values.get(level - 1) + 1);
		
		currentBlock = listType;
		context.setAtLineStart(false);
	}

	private void writeChapterBody(Book book, Chapter chapter, StringBuilder builder)
	{
		Paragraph2 content = chapter.getContent();
		appendPopupSections(content.getTokens(), book, chapter, content, builder, content.getNotes());
	}

	private void resetNotes(NoteRegistry notes)
	{
		resetNoteState();
		
		if (notes != null)
			notes.clear();
	}

	private boolean isHeadingWritten() 
	{
		return headingActive;
	}

	private void openParagraph(ChapterSelector tokens, StringBuilder builder, NoteRegistry notes,
		RenderContext context, int index, String style, EnumSet<BlockType> types, boolean continued,
		PhraseIndex phraseIndex)
	{
		closeSection(builder, context);
		
		if (needsNotesFlush(tokens, index))
			flushNotes(builder, notes, context);
		
		closeParagraph(builder, context);
		
		String cssClass = toCssClass(style);
		boolean poetry = types.contains(BlockType.POETRY);
		String blockClass = "m";
		
		if (!poetry && !types.contains(BlockType.LIST))
		{
			if (context.isChapterStart() && cssClass.equals("p"))
				cssClass = "m";
			
			context.setAtLineStart(true);
		}
		else
		{
			// Poetry and list lines that start with a verse number get a marker class
			if (embedCss && context.isOutputEnabled())
			{
				int next = index + 1;
				
				if (tagNameAt(tokens, next).equals("v"))
				{
					if (((Token) tokens.get(next)).getValue().length() > 1)
						cssClass = cssClass + "-vv";
					else
						cssClass = cssClass + "-v";
				}
			}
			
			if (!context.isChapterStart())
				blockClass = cssClass;
			
			if (context.needsTopSpacing())
			{
				cssClass = blockClass + " top-spacing";
				context.setAtLineStart(false);
			}
			else
			{
				cssClass = blockClass;
			}
		}
		
		String openTag = CommonWords.NEWLINE + openDiv(cssClass);
		
		if (context.hasOpenWrapper())
			context.appendPending("</div>");
		
		String html = context.getPendingOutput() + openTag;
		currentBlock = cssClass;
		
		if (context.isOutputEnabled())
		{
			boolean introNotes = footnotesEnabled2 && !continued
				&& (style.equals("im") || style.equals("ip"));
			
			if (introNotes && !context.isNotesBlockOpen())
			{
				closeSection(builder, context);
				appendNotesBlock(builder, context,
					annotationNotes ? CommonWords.localize("Annotation_Notes") : "",
					annotationNotes, "study-bible");
			}
			
			builder.append(html);
			context.clearPending();
			
			if (context.getChapterNumberStyle() == ChapterNumberStyle.DROP_CAP && !introNotes
				&& context.isChapterStart())
			{
				appendDropCap(builder, context);
				context.setDropCapText("");
			}
			
			if (!StringUtils.isBlank(extractText(context.getRawLine()))
				&& (context.isInPhrase() || !tokens.hasWordTiming()))
			{
				String key = context.getPlacementKey();
				String prefix = context.getReferencePrefix();
				Phrase phrase = phraseIndex.get(key);
				
				if (context.getLevel() == SpanLevel.PHRASE_LEVEL)
				{
					appendPhraseStart(builder, PhraseSpan.build(prefix + key,
						phraseIdSuffix(context)), phrase, context);
				}
				else
				{
					context.nextPhrase();
					appendPhraseStart(builder, prefix + key + "+" + context.getPhraseNumber(),
						phrase, context);
				}
			}
			
			context.setBlockOpen(true);
			
			if (indexesKeywords(context.getChapter()) && context.getRawLine().contains("\\k"))
				collectKeywords(context.getBook(), context.getRawLine(), tokens, index);
			
			return;
		}
		
		// Output is held back until the paragraph is written
		context.setPendingOutput(html);
	}

	private void appendFadeScript(StringBuilder builder)
	{
		appendLine(builder, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
		appendLine(builder, "");
		appendLine(builder, "    var steps = time_elapsed / 50;");
		appendLine(builder, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
		appendLine(builder, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
		appendLine(builder, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
		appendLine(builder, "");
		appendLine(builder, "    var currentcolor = startcolor;");
		appendLine(builder, "    var displaycolor = [0,0,0];");
		appendLine(builder, "    var stepcount = 0;");
		appendLine(builder, "");
		appendLine(builder, "    var timer = setInterval(function(){");
		appendLine(builder, "\t    currentcolor[0] -= red_change;");
		appendLine(builder, "\t    currentcolor[1] -= green_change;");
		appendLine(builder, "\t    currentcolor[2] -= blue_change;");
		appendLine(builder, "");
		appendLine(builder, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
		appendLine(builder, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
		appendLine(builder, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
		appendLine(builder, "");
		appendLine(builder, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
		appendLine(builder, "\t    stepcount += 1;");
		appendLine(builder, "\t    if (stepcount >= steps) {");
		appendLine(builder, "\t        element.style.backgroundColor = finalcolor;");
		appendLine(builder, "\t        clearInterval(timer);");
		appendLine(builder, "\t    }");
		appendLine(builder, "\t}, 50);");
		appendLine(builder, "}");
	}

	private NoteRegistry newNoteRegistry()
	{
		resetNoteState();
		return new NoteRegistry();
	}

	private void closeNotesBlock(StringBuilder builder, RenderContext context, boolean closeOuter)
	{
		if (context.isNotesBlockOpen())
		{
			builder.append(CommonWords.NEWLINE);
			builder.append(lineBreak());
			builder.append(lineBreak());
			
			if (closeOuter)
				builder.append(lineBreak());
			
			context.setNotesBlockOpen(false);
		}
	}

	private IllustrationList collectIllustrations(Book book, Chapter chapter, Paragraph2 verse)
	{
		IllustrationList list = new IllustrationList("illustration");
		
		if (chapter != null && verse != null)
		{
			for (ImageEntry entry : this.book.getMediaLibrary().getImages())
			{
				if (entry.hasPlacements())
				{
					Iterator<MediaCache> it = entry.getPlacements().iterator();
					
					while (it.hasNext())
					{
						if (isSameChapterRef(book, chapter, verse, it.next()))
							list.add(entry);
					}
				}
			}
		}
		
		return list;
	}
}
