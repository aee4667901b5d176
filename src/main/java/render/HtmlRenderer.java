package render;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import annotation.AnnotationList;
import annotation.StyleSink;
import links.LinkCollector;
import media.CssSheet;
import media.MediaCache;
import media.MediaItem;
import model.Book;
import model.BookContext;
import model.BookLocator;
import model.Chapter;
import model.ChapterSelector;
import model.FileNames;
import model.Footnote;
import model.NoteRegistry;
import model.Paragraph;
import model.Paragraph2;
import model.PhraseSpan;
import model.SpanLevel;
import model.Token;
import model.ViewIds;
import output.CssConstants;
import output.OutputFormat;
import settings.AppState;
import settings.ChapterNumberFormat;
import settings.FootnoteStyle;
import style.BlockType;
import style.StyleCatalog;
import util.StringUtils;

public class HtmlRenderer extends BaseRenderer {

	private AppState settings;
	private Paragraph[] verseParagraphs;
	private NoteRegistry noteRegistry;
	private RenderListener writer;
	private CssSheet currentStyle;
	private boolean footnotesEnabled;
	private boolean progressEnabled;
	private boolean glossaryEnabled;
	private boolean headingsEnabled;
	private boolean sideMenuEnabled;
	private boolean embedCss;
	private boolean externalStyle;
	private FootnoteStyle blockStyles;
	private FootnoteStyle crossRefStyle;
	private String currentTag;
	private String crossRefTag;
	private String pageTitle;
	private String closingQuotes;
	private String lastLayout;
	private String closeBrackets;
	private String fontPrefix;
	private String rangeSeparator;
	private String chapterPrefix;
	private String refVerseListSeparator;
	private String escapeSource;
	private boolean pageStarted;
	private int audioStop;
	private BookContext book;
	private int audioStart;
	private Chapter currentChapter = null;
	private Book currentModule = null;
	private Pattern searchPattern = null;
	private Pattern verseRefPattern = null;
	private Pattern altVerseRefPattern = null;
	private Pattern partialRefPattern = null;
	private Pattern altRangePattern = null;
	private Pattern rangePattern = null;
	private Pattern linkPattern = null;
	private String pendingAnchor = null;
	private boolean inVerse = false;
	private boolean showVerseNumbers = true;
	private boolean showChapterNumbers = true;
	private boolean showHeadings = true;
	private boolean inTable = false;
	private boolean inList = false;
	private boolean exportMode = false;
	private List pendingFootnotes = null;
	private int footnoteCount = 0;
	private String stylesheetName = "stylesheet.css";
	private String description = "";
	private String headerText = "";
	private String footerText = "";
	private String customCss = "";
	private List audioFiles = null;
	private boolean firstPage = false;
	private final boolean embedded;
	private AnnotationList annotations;
	private AnnotationList crossRefData;
	private boolean notesPending;
	private boolean showBookmarks;
	private boolean showNotes;
	private boolean showHighlights;
	private String audioUrl;
	private boolean audioPlaying;
	private final DecimalFormat numberFormat;
	private final String wordJoiners;
	private final String punctuation;

	public HtmlRenderer(BookContext bookCtx, OutputFormat fmt) {
		super(fmt);
		embedded = false;
		annotations = null;
		crossRefData = null;
		notesPending = false;
		showBookmarks = true;
		showNotes = true;
		showHighlights = false;
		audioUrl = null;
		audioPlaying = false;
		setBook(bookCtx);
		loadDisplayFlags();

		numberFormat = new DecimalFormat("#.##");
		wordJoiners = ".-'\u2019";
		punctuation = ".,:-;";
		initQuotes(null);
	}

	private Pattern getTagPattern() {
		if (searchPattern == null) {
			searchPattern = compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
		}

		return searchPattern;
	}

	// Builds the pattern for chapter and verse references, optionally preceded by one of
	// the given names; matches inside tags or links are skipped.
	private Pattern buildPattern(String bookNames, Book module) {
		String escapeSrc = "()";
		if (StringUtils.isNotEmpty(escapeSource)) {
			escapeSrc = "(" + escapeSource + ")?";
		}

		boolean dotFontPrefix = fontPrefix.equals(".");
		String fontSep = (dotFontPrefix ? "\\" : "") + fontPrefix;

		String chapterSep = "\\.";
		if (!refVerseListSeparator.equals(".")) {
			chapterSep = refVerseListSeparator;
		}

		String rangeSeparator = this.rangeSeparator;

		String verseRange = "(\\d{1,3})" + fontSep + "(\\d{1,3})(" + (rangeSeparator.equals("-") ? rangeSeparator + "|\\u2011" : rangeSeparator)
				+ ")(\\d{1,3})" + fontSep + "(\\d{1,3})";

		String chapterRange = rangeSeparator;
		if (!chapterRange.equals(chapterPrefix)) {
			chapterRange = chapterRange + "|" + (chapterPrefix.equals("-") ? "\\-" : chapterPrefix);
		}
		if (rangeSeparator.equals("-") || chapterPrefix.equals("-")) {
			chapterRange = chapterRange + "|\\u2011";
		}

		String notFollowed = "(?!(\\d*" + fontSep + "\\d)|(\\d?\\p{Lu})|(\\d?\\s\\p{Lu}))";

		String verseNum = "\\d{1,3}" + notFollowed + "(?:[\\u200f]?(?:" + chapterRange + ")\\d{1,3})?";
		verseNum = "(" + verseNum + "(?:" + chapterSep + "\\s?" + verseNum + ")*)";

		chapterRange = "([" + chapterRange + fontSep + "])";

		String chapterAndVerses = "(\\d{1,3})(?:[\\u200f]?" + chapterRange + verseNum + ")?";
		String refAlternation = "(" + verseRange + ")|(" + chapterAndVerses + ")";
		String runPattern = escapeSrc + "(?:(" + bookNames + ")\\s)?(?:" + refAlternation + ")" + escapeSrc;

		return compilePattern(runPattern + "(?![^<]*>|[^<>]*</)");
	}

	private void notifyRendered(Book module, Chapter ch, Paragraph2 para) {
		if (writer != null) {
			writer.onRendered(module, ch, para);
		}
	}

	private void appendResourceBlock(StringBuilder buffer, RenderContext ctx, String title, boolean collapsible, String id) {
		if (!ctx.isResourceBlockOpen()) {
			buffer.append(CssConstants.NEWLINE);
			buffer.append(CssConstants.NEWLINE);
			buffer.append(openBlock("resource-block " + id + "-block"));

			if (collapsible) {
				String buttonClass = "resource-collapsible-button " + id + "-collapsible-button";

				buffer.append("<button class=\"collapsible-button ");
				buffer.append(buttonClass);
				buffer.append("\">");
				buffer.append(title);
				buffer.append("</button>");
				buffer.append(openBlock("collapsible-element"));
			}

			buffer.append(CssConstants.NEWLINE);
			buffer.append(openBlock("resource-content " + id + "-content"));
			ctx.setResourceBlockOpen(true);

			if (!collapsible && StringUtils.isNotEmpty(title)) {
				buffer.append(wrapBlock("resource-title " + id + "-title", title));
			}
		}
	}

	private Pattern getRangePattern() {
		if (rangePattern == null) {
			String rangeSeparator = this.rangeSeparator;
			rangePattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + (rangeSeparator.equals("-") ? rangeSeparator + "\\u2011" : rangeSeparator) + "](\\d{1,3}))?");
		}

		return rangePattern;
	}

	private String appendRangeRefs(String sourceText, NoteRegistry notes, LinkCollector linkCollector, Book module, String linkClass, String bookId, String prefix,
			String leadingText, String trailingText, String numbers) {
		Matcher m2 = getRangePattern().matcher(numbers);
		int i = 0;

		while (m2.find()) {
			i++;
		}

		m2.reset();
		int count = 0;
		String link = "";
		boolean first = true;

		while (m2.find()) {
			String bk = m2.group(1);
			String ct = m2.group(2);
			boolean ctn = containsRtlMark(sourceText);
			String bk2 = bk;

			if (ct != null) {
				if (ctn) {
					bk2 = bk + "\u200f" + rangeSeparator + ct;
				} else {
					bk2 = bk + rangeSeparator + ct;
				}
			}
			BookLocator info = new BookLocator(bookId, bk, "");
			info.setChapterEnd(ct);
			String href = resolveReferenceLink(module, info, notes);
			linkCollector.add(info);

			String txt;
			if (first) {
				txt = prefix + bk2;
				txt = leadingText + txt;

				if (count == i - 1) {
					txt = txt + trailingText;
				}

				link = buildLink(href, txt, linkClass);
				first = false;
			} else {
				if (count == i - 1) {
					bk2 = bk2 + trailingText;
				}

				link = link + refVerseListSeparator + " " + buildLink(href, bk2, linkClass);
			}

			count++;
		}

		return link;
	}

	private void appendDiv(StringBuilder buffer, String divId, RenderContext ctx) {
		appendVerseDiv(buffer, divId, null, ctx);
	}

	private int computeImageWidth2(Book module, Chapter ch) {
		int pageWidth = book.getMainBook().getScale().getValue();
		int moduleWidth = module.getScale().getValue();

		int imgWidth = moduleWidth;

		if ((ch != null) && !ch.getScale().isUnset()) {
			imgWidth = ch.getScale().getValue();
		}

		double widthRatio = (double) imgWidth / pageWidth;
		return (int) (settings.getImageWidth() * widthRatio);
	}

	private Pattern getAltRangePattern() {
		if (altRangePattern == null) {
			String chapterPrefix = this.chapterPrefix;
			altRangePattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + (chapterPrefix.equals("-") ? chapterPrefix + "\\u2011" : chapterPrefix) + "](\\d{1,3}))?");
		}

		return altRangePattern;
	}

	private void appendVerseDiv(StringBuilder buffer, String divId, StyleSink highlight, RenderContext ctx) {
		String normalClass = "txs";

		switch (format) {
		case APP: {
			if (ctx.isTextSelected()) {
				normalClass = normalClass + " seltxt";
			}

			String navigateClass = highlight != null ? normalClass + " hlp" + highlight.getStyleIndex() : normalClass;

			buffer.append("<div id=\"");
			buffer.append(divId);
			buffer.append("\" class=\"");
			buffer.append(navigateClass);
			buffer.append("\">");
			ctx.setVerseDivOpen(true);
			return;
		}
		case EPUB:
			buffer.append("<div id=\"");
			buffer.append(divId);
			buffer.append("\" class=\"");
			buffer.append("txs");
			buffer.append("\">");
			ctx.setVerseDivOpen(true);
			return;
		case HTML:
			if ((ctx.isPhraseMode() ? ctx.getFileNames().findSpan(divId) : null) != null) {
				String htmlId = "T" + toHtmlId(divId);

				buffer.append("<div id=\"");
				buffer.append(htmlId);
				buffer.append("\" class=\"");
				buffer.append("txs");
				buffer.append("\">");
				ctx.setVerseDivOpen(true);
				return;
			}

			ctx.setVerseDivOpen(false);
			return;
		default:
			return;
		}
	}

	private String getChapterLabel(RenderContext ctx) {
		int chapterNum = ctx.getPosition() - 1;
		return FileNames.labelFor(chapterNum);
	}

	private String appendAltRangeRefs(String sourceText, NoteRegistry notes, LinkCollector linkCollector, Book module, String linkClass, String bookId, String prefix,
			String leadingText, String trailingText, String chapterText, int chapter, String verseNumbers) {
		Matcher m2 = getAltRangePattern().matcher(verseNumbers);
		int i = 0;

		while (m2.find()) {
			i++;
		}

		m2.reset();
		int count = 0;
		String link = "";
		boolean first = true;

		while (m2.find()) {
			String bk = m2.group(1);
			String ct = m2.group(2);
			boolean ctn = containsRtlMark(sourceText);

			if (ct != null) {
				if (ctn) {
					bk = bk + "\u200f" + chapterPrefix + ct;
				} else {
					bk = bk + chapterPrefix + ct;
				}
			}

			BookLocator info = new BookLocator(bookId, chapter, bk);
			String href = resolveReferenceLink(module, info, notes);
			linkCollector.add(info);
			String txt;

			if (first) {
				txt = ((prefix + chapterText).trim());

				if (StringUtils.isNotEmpty(bk)) {
					if (containsRtlMark(sourceText)) {
						txt = txt + "\u200f";
					}

					if (StringUtils.isEmpty(chapterText)) {
						txt = (txt + " " + bk).trim();
					} else {
						txt = txt + fontPrefix + bk;
					}
				}

				txt = leadingText + txt;

				if (count == i - 1) {
					txt = txt + trailingText;
				}

				link = buildLink(href, txt, linkClass);
				first = false;
			} else {
				if (count == i - 1) {
					bk = bk + trailingText;
				}

				link = link + refVerseListSeparator + " " + buildLink(href, bk, linkClass);
			}

			count++;
		}

		return link;
	}

	private void initQuotes(Book module) {
		if ((module != null) && module.usesReversedQuotes()) {
			closingQuotes = "\u2018" + "\u201c" + "\u00bb" + "\u203a" + "\"";
			lastLayout = "\u2018" + "\u201c" + "\u00bb" + "\u203a";
			closeBrackets = ")" + "]";
		} else {
			closingQuotes = "\u2019" + "\u201d" + "\u00bb" + "\u203a" + "\"";
			lastLayout = "\u2019" + "\u201d" + "\u00bb" + "\u203a";
			closeBrackets = ")" + "]";
		}
	}

	private void appendBookmarks(StringBuilder buffer, NoteRegistry notes, String id) {
		boolean wrap = StringUtils.isNotEmpty(id);

		if (wrap) {
			buffer.append("<span id=\"bookmarks");
			buffer.append(id);
			buffer.append("\">");
		}

		if (annotations != null) {
			String bookmarkIcon = "ic_bookmark_24_red.png";
			String imgSrc = "<img src=\"" + bookmarkIcon + "\" class=\"annotation-bookmark\"/>";

			for (StyleSink bookmark : annotations) {
				int bookmarkId = notes.register(bookmark);
				String noteKey = "B-" + bookmarkId;
				String title = "<a href=\"" + noteKey + "\">" + imgSrc + "</a>";

				buffer.append("<span id=\"bookmark");
				buffer.append(bookmarkId);
				buffer.append("\">");
				buffer.append(title);
				buffer.append("</span>");
			}

			annotations = null;
		}

		if (wrap) {
			buffer.append("</span>");
		}
	}

	private int getPageHeight(Book module, Chapter ch) {
		return settings.getPageHeight();
	}

	private void computeParallelVerses(Chapter ch, Paragraph2 para) {
		verseParagraphs = null;

		if ((ch != null) && (settings.getVerseLayout() == VerseLayout.VERSE_BY_VERSE)) {
			List list = book.getBooks();

			if (list.size() > 1) {
				Paragraph[] result = new Paragraph[list.size() - 1];
				int verseNum = 0;

				if (para != null) {
					verseNum = para.getNumber();
				}

				for (int i = 1; i < list.size(); i++) {
					Book mod = (Book) list.get(i);
					Chapter chap1 = mod.findChapter(ch.getReference());
					int top = i - 1;
					result[top] = null;

					if ((chap1 != null) && (!chap1.getContentKey().equals(ch.getContentKey()))) {
						Paragraph2 para2 = chap1.getParagraph(verseNum);

						if (para2 != null) {
							Paragraph para1 = new Paragraph(mod, chap1, para2);
							result[top] = para1;
						}
					}
				}

				verseParagraphs = result;
			}
		}
	}

	private void appendNotesAndBookmarks(StringBuilder buffer, NoteRegistry notes, RenderContext ctx) {
		String id = ctx.getAnchorId();

		if (!ctx.getLastAnchorId().equals(id)) {
			appendNotes(buffer, notes);
			appendBookmarks(buffer, notes, id);
			ctx.setLastAnchorId(id);
		}
	}

	private String toHtmlId(String id) {
		String result = id.replace("=", "-");
		return result;
	}

	private boolean hasTextAfter(ChapterSelector list, String text, int idx) {
		boolean found = false;

		if (StringUtils.isNotEmpty(text)) {
			found = true;
		} else {
			idx++;

			while (!found && (idx < list.size())) {
				Token token = list.get(idx);

				if (token.getTag().equals("v")) {
					break;
				}

				StyleCatalog catalog = getStyleCatalog();
				Collection<BlockType> blockTypes = catalog.getTypes(token.getTag());

				if (!blockTypes.contains(BlockType.SECTION_HEADING)) {
					if (StringUtils.isNotEmpty(token.getText())) {
						found = true;
						break;
					}
				}

				idx++;
			}
		}

		return found;
	}

	private void appendNotes(StringBuilder buffer, NoteRegistry notes) {
		if (crossRefData != null) {
			for (StyleSink note : crossRefData) {
				int noteId = notes.register(note);
				String noteIconName = getNoteIconName();
				String noteText = "<img src=\"" + noteIconName + "\" class=\"annotation-note\"/>";
				String noteKey = "N-" + noteId;
				String title = "<a href=\"" + noteKey + "\">" + noteText + "</a>";

				buffer.append(wrapSpan("note", title));
			}

			crossRefData = null;
		}
	}

	private String getFileName(Book module, BookLocator info) {
		int ref = module.indexOfBook(info.getBookId()) + 1;
		int chap = info.getChapter();
		String result = StringUtils.padNumber(ref, 2) + "-" + info.getBookId() + "-" + StringUtils.padNumber(chap, 3) + ".xhtml";

		if (info.hasVerse()) {
			result = result + "#v" + info.getVerse();
		}

		return result;
	}

	private String getProgressButtonClass() {
		return "plan-progress-button";
	}

	private void applyChapterStyle(ChapterSelector list, RenderContext ctx) {
		FileNames levels = getStyleLevel(ctx.getChapter(), ctx.getParagraph());
		ctx.setFileNames(levels);
		ctx.setSpanOpen(false);

		if (ctx.isPhraseMode()) {
			if (Chapter.hasPhraseLevels(ctx.getChapter())) {
				Paragraph2 para1 = ctx.getParagraph();
				ctx.setVerseId(para1.getVerseId());
				PhraseSpan spanInfo = levels.findSpan(ctx.getVerseId());

				if (spanInfo != null) {
					ctx.setSpanId(spanInfo.getId());
					SpanLevel newLevel = levels.hasPhrases() ? SpanLevel.PHRASE_LEVEL : SpanLevel.NONE;
					ctx.setSpanLevel(newLevel);
				}
			} else if (!list.hasVerses()) {
				ctx.setSpanLevel(SpanLevel.PHRASE_LEVEL);
			}
		}
	}

	private void appendAudioPlayer(StringBuilder buffer, String audioFileName) {
		buffer.append("<div class=\"audio-player\">");
		buffer.append(CssConstants.NEWLINE);
		buffer.append("  <audio id=\"audio\" controls>");
		buffer.append(CssConstants.NEWLINE);

		String extension = StringUtils.getExtension(audioFileName);

		if (extension.equalsIgnoreCase("webm") || extension.equalsIgnoreCase("3gp")) {
			String nameNoExt = StringUtils.removeExtension(audioFileName).replace(" ", "%20");

			buffer.append("    <source id=\"audio1\" src=\"");
			buffer.append(nameNoExt);
			buffer.append(".");
			buffer.append(extension);
			buffer.append("\" type=\"audio/");
			buffer.append(extension);
			buffer.append("\" />");
			buffer.append(CssConstants.NEWLINE);

			buffer.append("    <source id=\"audio2\" src=\"");
			buffer.append(nameNoExt);
			buffer.append(".caf");
			buffer.append("\" type=\"audio/x-caf\" />");
			buffer.append(CssConstants.NEWLINE);

			buffer.append("    <source id=\"audio3\" src=\"");
			buffer.append(nameNoExt);
			buffer.append(".mp3");
			buffer.append("\" type=\"audio/mp3\" />");
			buffer.append(CssConstants.NEWLINE);
		} else {
			audioFileName = audioFileName.replace(" ", "%20");

			buffer.append("    <source id=\"audio1\" src=\"");
			buffer.append(audioFileName);
			buffer.append("\" />");
			buffer.append(CssConstants.NEWLINE);
		}

		buffer.append("  </audio>");
		buffer.append(CssConstants.NEWLINE);
		buffer.append("</div>");
		buffer.append(CssConstants.NEWLINE);
	}

	private void appendCollapsibleStyles(StringBuilder buffer) {
		addStyle(buffer, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
		addStyle(buffer, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; " + "float: right; margin-left: 5px; }");
		addStyle(buffer, ".active:after { content: '\\2212'; }");
		addStyle(buffer, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; "
				+ "transition: max-height 0.2s ease-out; }");
	}

	private String getPreference(String key, String defaultValue) {
		return settings.getPreferences().get(key, defaultValue);
	}

	private String normalizeTagName(String name) {
		if (name.endsWith("1")) {
			if (name.equals("s1")) {
				name = "s";
			} else if (name.equals("sd1")) {
				name = "sd";
			} else if (name.equals("li1")) {
				name = "li";
			} else if (name.equals("pi1")) {
				name = "pi";
			} else if (name.equals("q1")) {
				name = "q";
			} else if (name.equals("qm1")) {
				name = "qm";
			} else if (name.equals("m1")) {
				name = "m";
			} else if (name.equals("ms1")) {
				name = "ms";
			} else if (name.equals("mt1")) {
				name = "mt";
			} else if (name.equals("mte1")) {
				name = "mte";
			} else if (name.equals("ili1")) {
				name = "ili";
			} else if (name.equals("im1")) {
				name = "im";
			} else if (name.equals("imt1")) {
				name = "imt";
			} else if (name.equals("imte1")) {
				name = "imte";
			} else if (name.equals("io1")) {
				name = "io";
			} else if (name.equals("is1")) {
				name = "is";
			}
		} else if (name.equals("st")) {
			name = "mt2";
		}

		return name;
	}

	private void appendTitle(StringBuilder buffer, RenderContext ctx, String title) {
		closeSection(buffer, ctx);
		closeParagraph(buffer, ctx);

		String style = titleContent;
		buffer.append(wrapBlock(title, style));

		ctx.setTitlePending(false);
	}

	private void appendChapterVerses(Book module, Chapter ch, StringBuilder buffer, NoteRegistry notes, RenderContext ctx) {
		for (Token token : ch.getTokens()) {
			String tokenType = token.getTag();
			tokenType = normalizeTagName(tokenType);
			String tokenContent = token.getText();
			Book mod = module;
			String text = expandMarkup(mod, ch, tokenContent, notes, ctx);
			String content = wrapSpan(tokenType, text);

			buffer.append(wrapBlock(tokenType, content));
			module = mod;
		}

		buffer.append(wrapBlock("b", ""));
		buffer.append(wrapBlock("b", ""));
	}

	private String buildFooter(Book module, Chapter ch) {
		if (module != null) {
			ViewIds viewIds = null;

			if ((ch != null) && ch.hasFooter()) {
				viewIds = ch.getFooterIds();
			} else {
				viewIds = module.getFooterIds();
			}

			if ((viewIds != null) && ! viewIds.isEmpty()) {
				int pictureId = viewIds.getFirst();
				String footer = book.getFooterText(pictureId);
				footer = linkImages(footer);
				String title = wrapContent(footer, "footer");

				return title;
			}
		}

		return "";
	}

	private FileNames getStyleLevel(Chapter ch, Paragraph2 para) {
		Footnote footnote = null;

		if (ch != null) {
			footnote = ch.getFootnote(para);
		}

		if (footnote != null) {
			return footnote.getFileNames();
		}

		return null;
	}

	private void appendCloseTag(StringBuilder buffer, NoteRegistry notes, RenderContext ctx) {
		String text = expandMarkup(ctx.getModule(), ctx.getChapter(), ctx.getChapterLabelText(), notes, ctx);
		appendStyledText(buffer, ctx.getChapter(), text, "cl", ctx);

		ctx.setChapterNumberFormat(ChapterNumberFormat.TOP_OF_PAGE);
		ctx.setChapterLabelPending(false);
		ctx.clearChapterLabel();
	}

	private void appendFootnotes(StringBuilder buffer, Chapter ch, Paragraph2 para) {
		if (isHeadingActive()) {
			String audioFile = getAudioUrl(ch, para);

			if (StringUtils.isNotEmpty(audioFile)) {
				buffer.append(CssConstants.NEWLINE);
				buffer.append("<div id=\"toolbar-bottom\">");
				buffer.append(CssConstants.NEWLINE);
				appendAudioPlayer(buffer, audioFile);
				buffer.append("</div>");
				buffer.append(CssConstants.NEWLINE);
				buffer.append(CssConstants.NEWLINE);
			}
		}
	}

	private void addVerseRange(Paragraph2 paragraph, ChapterSelector list, int verseRangeStart, int verseRangeEnd) {
		paragraph.addRange(list, getStyleCatalog(), verseRangeStart, verseRangeEnd);
	}

	private String applyTextStyle(String text) {
		String style = formatMarker(text, blockStyles, currentTag);
		return style;
	}

	private CssSheet findMatchingHighlights(Book module, Chapter ch, Paragraph2 para) {
		CssSheet result = new CssSheet();

		if ((ch != null) && (para != null)) {
			for (MediaItem highlight : book.getHighlights()) {
				if (!highlight.isEnabled()) {
					continue;
				}

				List<MediaCache> infos = highlight.getRanges();

				for (MediaCache info : infos) {
					if (isSameChapterRef(module, ch, para, info)) {
						result.add(highlight);
					}
				}
			}
		}

		return result;
	}
}
