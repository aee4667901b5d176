package render;

import common.DirectionUtil;
import common.ResourceFile;
import config.AppState;
import config.FootnoteStyle;
import config.TextDirection;
import css.CssOutputMode;
import css.CssRule;
import css.CssRules;
import css.CssRuleset;
import font.FontFace;
import format.CssSheet;
import format.Formatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import markup.MarkupUtil;
import model.Book;
import model.BookContext;
import model.Chapter;
import model.FileNames;
import model.NoteRegistry;
import model.Paragraph2;
import model.PhraseSpan;
import model.Source;
import model.Token;
import model.TokenGroup;
import output.CssConstants;
import output.OutputFormat;
import sink.StyleSink;
import styles.BlockType;
import styles.ElementTypes;
import text.TextUtil;
import typeface.FontSource;
import util.StringUtils;

public class HtmlRenderer extends BaseRenderer {
	private AppState settings;
	private CssSheet cssSheet;
	private boolean footnotesEnabled2;
	private boolean highlightWords;
	private boolean fullWidth;
	private FootnoteStyle crossRefCaller;
	private String audioPhraseEndChars;
	private String fontPrefix;
	private String cssPrefix;
	private String imagePrefix;
	private BookContext book;
	private int audioStop;
	private Book currentModule = null;
	private Pattern formatPattern = null;
	private Pattern sectionPattern = null;
	private Pattern cachedPattern = null;
	private boolean showChapterNumbers = true;
	private boolean showVerseNumbers = true;
	private List anchors = null;
	private boolean embedFonts;
	private String backgroundColor;
	private final String leadingChars;
	private final String timeSeparatorChars;

	private void appendParagraphLabel(Book selectedBook, Chapter chapter, Paragraph2 paragraph, StringBuilder builder,
			RenderContext context, Token node) {
		String label = paragraph.getLabel();
		if (StringUtils.isEmpty(label)) {
			label = selectedBook.formatLabel(chapter, node.getNumber());
		}

		if (chapter.hasLabelPrefix()) {
			appendStyledText(builder, chapter, chapter.getLabelPrefix() + " " + label, "cl", context);
			label = "";
		} else {
			switch (context.getPosition()) {
			case TOP_OF_PAGE:
				appendStyledText(builder, chapter, label, "c", context);
				label = "";
				break;
			default:
				if (!isShowingChapterNumbers(chapter)) {
					label = "";
				}
				break;
			}
		}

		context.setChapterLabel(label);
		context.setLabelPending(false);
	}

	private void appendFormattedBlock(Book selectedBook, Chapter chapter, Paragraph2 paragraph, StringBuilder builder) {
		appendPopupSections(
				paragraph.getSelector(), selectedBook, chapter, paragraph, builder, paragraph.getNotes());
	}

	/**
	 * Render footer lines from a string, one div per line.
	 * 
	 * @param builder the HTML buffer
	 * @param text    the text to render
	 */
	private void appendFooterLines(StringBuilder builder, String text) {
		List<String> lines = StringUtils.splitLines(text);
		for (String line : lines) {
			builder.append("<div class=\"footer-line\">");
			builder.append("<span class=\"footer\">");
			builder.append(line);
			builder.append("</span>");
			builder.append("</div>");
		}
	}

	/**
	 * Obtain the pattern for special formatting characters
	 * 
	 * @return the pattern
	 */
	private Pattern getFormatPattern() {
		if (formatPattern == null) {
			formatPattern = compilePattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
		}
		return formatPattern;
	}

	private boolean isOptionEnabled(String option) {
		return settings.getProperties().getBoolean(option);
	}

	/**
	 * Append styled text
	 * 
	 * @param builder           the HTML buffer
	 * @param chapter           the current chapter
	 * @param text              the text
	 * @param defaultStyleClass the fall-back style class
	 * @param context           the render context
	 */
	private void appendStyledText(StringBuilder builder, Chapter chapter, String text, String defaultStyleClass,
			RenderContext context) {
		if (isShowingChapterNumbers(chapter)) {
            builder.append(styledSpan(defaultStyleClass, text));
            builder.append(" ");
		}
	}

	private void loadAudioPhraseEndChars(Book selectedBook, Chapter chapter) {
		String value = book.getOption(selectedBook, chapter, "audio-phrase-end-chars");
		audioPhraseEndChars = TextUtil.unescape(value);
	}

	private String markAudioPhrases(String html, String chapter, StyleSink sink, RenderContext context) {
		int length = html.length();
		StringBuilder temp = new StringBuilder(length);
		FileNames files = context.getFileNames();
		String verseChars = context.getPhraseChars();
		int phraseIndex = files.findPhraseIndex(
				chapter, getChapterLabel(context), context.getPhraseIndex());

		context.setPhraseIndex(phraseIndex);
		PhraseSpan phrase = files.getPhrase(phraseIndex);
		String spanElement = "";
		int keepVerse = 0;
		int markedChars = 0;
		boolean verseChar = false;
		for (int i = 0; i < length; i++) {
			char ch = html.charAt(i);
			temp.append(ch);

			// Is this for the current chapter?
			boolean currentChapter = phrase != null && phrase.getChapterId().equals(chapter);

			if (ch == '<' && !verseChar) {
				if (i < length - 1) {
					ch = html.charAt(i + 1);
					if (Character.isLetter(ch) || ch == '/') {
						// Only an open element can contain a style
						String ahead = MarkupUtil.readTag(html, i);
						verseChar = matchesSpecialSyntax(ahead);

						// Is this crossing a verse span?
						if (verseChar) {
							if (ahead.startsWith("<span")) {
								spanElement = ahead;
							} else if (ahead.startsWith("</span>")) {
								spanElement = "";
							}
						}
					}
				}
			} else if (ch == '>' && verseChar) {
				verseChar = false;
			} else if (!verseChar) {
				// If this is the start of the html
				if (i == 0) {
					if (TextUtil.matchesAt(html, i, leadingChars, timeSeparatorChars)) {
						markedChars++;
						keepVerse = 1;
					}
				} else if (i > 0 && i < length - 4 && currentChapter) {
					// Does this char end a phrase?
					boolean isTerminalChar = phrase.breaksOnPunctuation() && containsExcludedChar(ch, verseChars);
					boolean isPhraseBreak = isTerminalChar;
					if (isPhraseBreak) {
						// If this is a clock value, e.g. 3.40pm or 12.45 AM
						if (timeSeparatorChars.indexOf(ch) >= 0) {
							// Was the last char a digit?
							if (Character.isDigit(html.charAt(i - 1))) {
								char ahead = html.charAt(i + 1);
								if (Character.isDigit(ahead)) {
									isPhraseBreak = false;
								} else if (ahead == ' ') {
									ahead = html.charAt(i + 2);
									if (Character.isDigit(ahead)) {
										isPhraseBreak = false;
									}
								}
							}
						}
						// A '!' or '?' followed by a letter does not end a phrase
						if ((ch == '!' || ch == '?') && Character.isLetter(html.charAt(i + 1))) {
							isPhraseBreak = false;
						} else if (ch == ';') {
							// Is this from an entity such as &nbsp;?
							int j = temp.lastIndexOf("&");
							if (j >= 0) {
								int k = temp.length();
								// Max length of entity code is 7
								if ((k - j) < 8) {
									CharSequence charSeq = temp.subSequence(j, k);
									String tempStr = charSeq.toString();
									// The entities of a space, a less than and a greater than
									// do not end a phrase
									if (tempStr.equals("&nbsp;") || tempStr.equals("&lt;") || tempStr.equals("&gt;")) {
										isPhraseBreak = false;
									}
								}
							}
						}
					}

					if (isPhraseBreak) {
						// Restart the verse count
						markedChars = 0;
					}

					// Break after the phrase's number of verses
					boolean isVerseBreak = false;
					if (!isPhraseBreak && phrase.breaksOnVerses()) {
						boolean isBlock = false;
						if (TextUtil.matchesAt(html, i + 1, leadingChars, timeSeparatorChars)) {
							if (keepVerse == 0) {
								markedChars++;
								keepVerse = 1;
							}
						} else if (keepVerse != 0) {
							isBlock = true;
							keepVerse = 0;
						}
						isVerseBreak = isBlock && markedChars == phrase.getVerseCount().intValue() - 1;
					}

					if (isPhraseBreak || isVerseBreak) {
						// If we just have a space, don't add it
						if (ch == ' ' && isPhraseBreak) {
							temp.setLength(temp.length() - 1);
							i--;
						} else if (ch == '\u0591') {
							// Keep the letters after a Hebrew accent with this phrase
							while (i < length - 1 && Character.isAlphabetic(html.charAt(i + 1))) {
								temp.append(html.charAt(i + 1));
								i++;
							}
						}

						if (i < length - 1) {
							char ahead = i < length - 1 ? html.charAt(i + 1) : 0;
							char trailing = i < length - 2 ? html.charAt(i + 2) : 0;

							// If the following char ends a phrase/verse, append it
							while (isClosingQuote(ahead) || 
									isOpeningQuote(ahead) ||
									ahead != ' ' && containsExcludedChar(ahead, verseChars) ||
									ahead == '>' ||
									ahead == ' ' && (isSeparatorChar(trailing) || isOpeningQuote(trailing)
											|| trailing == '>') ||
    								ahead == '<' && trailing == '/' && 
										MarkupUtil.readTag(html, i + 1).equals("</span>") ||
									ahead == ' ' && trailing == '<' && 
										MarkupUtil.readTag(html, i + 2).equals("</span>")) {
								if (ahead == '<') {
									temp.append("</span>");
									i += 7;
									// we are definitely in a new span
									spanElement = "";
								} else if (ahead == ' ' && trailing == '<') {
									temp.append("</span>");
									i += 8;
									// we are definitely in a new span
									spanElement = "";
								} else if (ahead == ' ') {
									temp.append(ahead);
									temp.append(trailing);
									i += 2;
								} else {
									temp.append(ahead);
									i++;
								}

								if (i >= length - 1) {
									break;
								}
								ahead = i < length - 1 ? html.charAt(i + 1) : 0;
								trailing = i < length - 2 ? html.charAt(i + 2) : 0;
							}
						}

						// Append any footnote or punctuation spans
						String style = html.substring(i + 1);
						while ((style.startsWith("<span class=\"footnote") ||
								style.startsWith("<span class=\"punct"))) {
							int attrIndex = style.indexOf("</span>");
							if (attrIndex <= 0) {
								break;
							}
							String bit = style.substring(0, attrIndex + 7);
							temp.append(bit);
							i += bit.length();
							style = html.substring(i + 1);
						}

						// Combine last two phrases if too short
						if (((length - i) < 4)) {
							i++;
							temp.append(html.substring(i));
							i = length - 1;
						}

						StringBuilder whiteSpace = new StringBuilder();
						while (i < length - 1 && html.charAt(i + 1) == ' ') {
							i++;
							whiteSpace.append(' ');
						}

						if (i < length - 1) {
							// If we have broken in the middle of a span tag,
							// add a closing tag
							if (StringUtils.isNotEmpty(spanElement)) {
								temp.append("</span>");
							}

							temp.append("</div>");
							temp.append(whiteSpace);
							String ref;
							if (isPhraseBreak) {
								String verseFile = getFileNameOf(context);
								ref = PhraseSpan.makeRef(chapter, verseFile);
								phraseIndex = files.findPhraseIndex(
										chapter, verseFile, phraseIndex);
							} else {
								ref = phrase.getRef();
								phraseIndex++;
							}
							appendVerseDiv(temp, ref, sink, context);

							if (StringUtils.isNotEmpty(spanElement)) {
								// If we are in a span, repeat
								// the last encountered span element.
								temp.append(spanElement);
							}
							phrase = files.getPhrase(phraseIndex);
							keepVerse = 0;
						} else {
							temp.append(whiteSpace);
						}
					}
				}
			}
		}
		return temp.toString();
	}

	/**
	 * Append the default styles for the module
	 * 
	 * @param builder      the HTML buffer
	 * @param selectedBook the active module
	 * @param chapter      the current chapter
	 */
	private void appendDefaultStyles(StringBuilder builder, Book selectedBook, Chapter chapter) {
		appendStyleSheet(
				builder, selectedBook, chapter, true, true);
	}

	/**
	 * Add a marked section by ID.
	 * 
	 * @param selectedBook the active module
	 * @param text         the section text
	 * @param contents     the chapter section
	 * @param index        the current index
	 */
	private void addMarkedSection(Book selectedBook, String text, List contents, int index) {
		if (sectionPattern == null) {
			String PREFIX = "\\\\";
			sectionPattern = compilePattern(PREFIX + "k ([\\s\\S]*?)" + PREFIX + "k\\*([\\s\\S]*)");
		}
		Matcher matcher = sectionPattern.matcher(text);
		if (matcher.find()) {
			String sectionID = matcher.group(1);
			TokenGroup section = selectedBook.getSections().get(sectionID.trim());

			Token item = new Token("m", "", ((Token) contents.get(index)).getText());
			section.getTokens().add(item);

			++index;
			while (index < contents.size() && !((Token) contents.get(index)).getText().contains("\\k")) {
				item = new Token((Token) contents.get(index));

				section.getTokens().add(item);
				++index;
			}

			// Remove any heading
			item = section.getTokens().getLast();
			if (item != null && ElementTypes.parse(getStyleCatalog().getType(item.getMarker()))
					.contains(BlockType.SECTION_HEADING)) {
				section.getTokens().remove(item);
			}
		}
	}

	private String renderFragment(Book selectedBook, Source selectedSource, NoteRegistry specials,
			String text, RenderContext context) {
		StringBuilder temp = new StringBuilder();
		temp.setLength(0);

		text = linkGlossaryTerms(selectedBook, text, specials);
		
		// Record the module so that we can expand cross-references
		this.currentModule = selectedBook;
		String formatted = formatText(text, specials, context);
		return temp.append(formatted).toString();
	}

	private boolean applyFormatters(Formatter formatter, StringBuilder builder, NoteRegistry specials,
			RenderContext context) {
		boolean result = false;
		context.reset();

		boolean hadOne = writeAnnotations(formatter, builder, specials, context);
		result |= hadOne;

		hadOne = writeMatchingNotes(formatter, builder, specials, context);
		result |= hadOne;

		hadOne = appendSectionNotes(formatter, builder, specials, context);
		result |= hadOne;

		hadOne = writePlanProgress(formatter, builder, specials, context);
		result |= hadOne;

		return result;
	}

	/**
	 * Convert footnote markers, e.g. <sup>*</sup> to an HTML element with a
	 * tag
	 * 
	 * @param text    the text to scan
	 * @param chapter the model context
	 * @param notes   registry of footnotes
	 * @return the string with transformations done
	 */
	private String replaceFootnoteMarkers(String text, Chapter chapter, NoteRegistry notes) {
		if (!footnotesEnabled2) {
			return removeFootnoteMarkers(text);
		}

		Matcher superscriptMatcher = getFootnotePattern().matcher(text);
		StringBuffer transformed = new StringBuffer(text.length());
		while (superscriptMatcher.find()) {
			String marker = superscriptMatcher.group(3) != null ? superscriptMatcher.group(3).trim() : "";
			if (marker.equals("-")) {
				Book module = currentModule;
				if (module != null && module.getProperties().getBoolean("crossref-caller-no-caller-to-auto")) {
					marker = "+";
				}
			}

			String format = "";
			if (!marker.equals("-") || crossRefCaller != FootnoteStyle.DEFAULT) {
				int noteID = notes.addNote(superscriptMatcher.group(4), chapter);
				String label = formatVerseMarker(marker);
				switch (outputFormat) {
				case APP:
					format = wrapAnnotation(
							"footnote", "<a href=\"X-" + noteID + "\"><sup>" + label + "</sup></a>");
					break;
				case HTML:
					format = "<span class=\"footnote selectable\" id=\"X-" + noteID + "\"><sup>" + label
							+ "</sup></span>";
					break;
				default:
					break;
				}
			}
			superscriptMatcher.appendReplacement(transformed, Matcher.quoteReplacement(format));
		}
		superscriptMatcher.appendTail(transformed);

		return transformed.toString();
	}

	/**
	 * Append styles
	 *
	 * @param html          the HTML buffer
	 * @param selectedBook  the active module or null
	 * @param chapter       the current chapter or null
	 * @param fullSheet     flag to include global/reader styles
	 * @param withFonts     flag to include font styles
	 */
	private void appendStyleSheet(StringBuilder html, Book selectedBook, Chapter chapter,
			boolean fullSheet, boolean withFonts) {
		if (fullSheet) {
			appendFontFaces(
					settings.getFonts(), getResourcePath(), html);
		}

		// The directionality of the book
		TextDirection bookDirection = selectedBook != null ? selectedBook.getTextDirection() : null;

		// The direction of this chapter
		TextDirection chapterDirection = null;
		if (chapter != null && !chapter.getTextDirection().isEmpty()) {
			chapterDirection = chapter.getTextDirection();
		}

		// The most significant direction
		TextDirection layoutDirection = chapterDirection != null ? chapterDirection : bookDirection;

		// The global styles
		CssRules globalRules = settings.getCssRules();

		// The special case where we are viewing a different directionality
		CssRule globalRule = globalRules.findRule("body");
		boolean reversed = globalRule != null && layoutDirection != null &&
				DirectionUtil.parse(globalRule.getProperty("direction")) != layoutDirection.getDirection();
		if (reversed) {
			// Work on a different copy
			globalRules = new CssRules(settings.getCssRules());
			globalRules.mirror();
		}

		String bgColorOld = null;
		globalRule = globalRules.findRule("body");
		if (globalRule != null) {
			if (layoutDirection != null) {
				globalRule.setProperty("direction", layoutDirection.getDirection().getCssName());

				String fontName = selectedBook.getFontFamily(chapter);
				if (StringUtils.isNotEmpty(fontName))
					globalRule.setProperty("font-family", fontName);
			}
			if (backgroundColor != null) {
				bgColorOld = globalRule.getProperty("background-color");
				globalRule.setProperty("background-color", backgroundColor);
			}
			if (isFixedLayout()) {
				globalRule.removeProperty("font-size");
			} else if (selectedBook != null) {
				globalRule.setProperty("font-size", getFontSize(selectedBook, chapter) + "px");
				int lineSpacing = getLineSpacing(selectedBook, chapter);
				if (lineSpacing != getDefaultLineSpacing(selectedBook, chapter)) {
					globalRule.setProperty("line-height", lineSpacing + "%");
				}
			}
		}

		FontSource fontSource = withFonts ? settings.getFontSource() : null;
		final String layout = settings.getLayout();
		// Add styles
		CssOutputMode mode = withFonts ? (outputFormat == OutputFormat.HTML ? CssOutputMode.MULTI_LINE : CssOutputMode.SINGLE_LINE)
				: CssOutputMode.CSS_VARS;
		CssRules htmlRules = new CssRules();

		CssRules bookRules = bookDirection != null ? bookDirection.getCssRules() : null;
		CssRules chapterRules = chapterDirection != null ? chapterDirection.getCssRules() : null;
		for (CssRuleset ruleset : globalRules) {
			String rulesetName = ruleset.getSelector();
			// Filter out the definitions which are unsuitable for CSS
			if (!ruleset.isInternal() && StringUtils.isNotEmpty(rulesetName)) {
				CssRuleset bookRuleset = bookRules != null ? bookRules.findRule(rulesetName) : null;
				CssRuleset chapterRuleset = chapterRules != null ? chapterRules.findRule(rulesetName) : null;
				if (chapterRuleset == null && bookRuleset == null) {
					if (fullSheet || rulesetName.equals("body")) {
						htmlRules.add(ruleset);
					}
				} else if (fullSheet) {
					htmlRules.add(CssRules.merge(ruleset, bookRuleset, chapterRuleset));
				} else {
					htmlRules.add(CssRules.combine(bookRuleset, chapterRuleset));
				}
			}
		}

		if (outputFormat != OutputFormat.APP) {
			htmlRules.removeRule("div.selected");
		}
		if (!highlightWords && !isSpaced()) {
			htmlRules.removeRule("span.wj");
		}
		if (!isOptionEnabled("audio-highlight-phrase")) {
			htmlRules.removeRule("highlighting");
		}

		// Update so that video fills the entire screen
		if (isOptionEnabled("video-full-screen-width")) {
			// Adjust the width to give no margins
			CssRule widthRuleset = htmlRules.findRule("body." + getBodyClass(chapter));
			if (widthRuleset != null) {
				String left = widthRuleset.getProperty("margin-left");
				String right = widthRuleset.getProperty("margin-right");
				CssRule videoRuleset = htmlRules.findRule("div.video-block");
				if (videoRuleset != null) {
					if (StringUtils.isNotEmpty(left))
						videoRuleset.setProperty("margin-left", "-" + left);
					if (StringUtils.isNotEmpty(right))
						videoRuleset.setProperty("margin-right", "-" + right);
				}
			}
		}

		// Don't forget to add the fonts
		for (CssRuleset ruleset : globalRules) {
			String font = ruleset.getProperty("font-family");
			if (StringUtils.isNotEmpty(font)) {
				FontFace face = settings.getFonts().find(font);
				if (face != null) {
					if (face.hasLanguageOverride()) {
						ruleset.setProperty("font-language-override", face.getLanguageOverride());
					}

					if (face.hasFeatureSettings()) {
						ruleset.setProperty("font-feature-settings", face.getFeatureSettings());
					}
				}
			}
		}
		
		for (CssRuleset ruleset : htmlRules) {
			String body = ruleset.toCss(fontSource, layout, mode, getCssOptions());
			if (isFixedLayout())
				body = body.replaceAll("direction:\\s*\\w*;", "");
			if (StringUtils.isNotEmpty(body)) {
				appendStyle(html, body);
			}
		}

		if (fullSheet) {
			// Always make images scalable
			appendStyle(html, "img { max-width: 100%; }");
			appendStyle(html, ".txs { display: inline; }");
			switch (outputFormat) {
			case APP:
				appendStyle(html,
						"* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
				break;
			case EPUB:
				appendStyle(html, ".-epub-media-overlay-active { background-color: #FFFF99; }");
				break;
			case HTML:
				writeBaseStyles(html, selectedBook);
				break;
			default:
				break;
			}
			appendToHead(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
			appendToHead(".float-left { float: left; overflow:hidden; }");
			appendToHead(".float-right { float: right; overflow:hidden; }");
			appendToHead(".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
			appendToHead(".icon-left { position: absolute; left:6px; }");
			appendToHead(".icon-right { position: absolute; right:6px; }");
			writeVideoStyles(html);
			appendStyle(html, "span.footnote > a:link { text-decoration: none; }");
			appendCollapsibleStyles(html);
			appendResourceStyles(html, globalRules);
			writeVerseStyles(html, selectedBook, chapter, fontSource, layout, mode);
		}

		if (!withFonts && fullSheet) {
			appendSettingsStyles(settings, html);
		}
		if (bgColorOld != null && globalRule != null) {
			globalRule.setProperty("background-color", bgColorOld);
		}
	}

	private void appendTitle(Chapter chapter, Paragraph2 bookmark) {
		String chapterName = chapter != null ? chapter.getTitle() : "";
		if (bookmark != null) {
			chapterName += " " + (bookmark.isIntroduction() ? "i" : bookmark.getNumber());
		}
		appendToHead("<title>" + chapterName + "</title>");
	}

	/**
	 * Add the prefix that identifies the chapter to any matching internal
	 * references. If there is no match, don't add the prefix
	 * 
	 * @param anchorRef    the current anchorRef
	 * @param selectedBook the active module or null
	 * @param chapter      the current chapter or null
	 * @return the modified reference or the original if no match
	 */
	private String prefixAnchor(String anchorRef, Book selectedBook, Chapter chapter) {
		if (selectedBook != null && chapter != null && anchors != null) {
			String chapterRef = BookContext.getChapterRef(selectedBook, chapter);
			if (anchors.contains(chapterRef + anchorRef)) {
				anchorRef = chapterRef + anchorRef;
			}
		}

		return formatAnchor(anchorRef);
	}

	/**
	 * Inline the linked stylesheets or point the links to the stylesheet folder
	 * 
	 * @param html the HTML to scan
	 * @param c    the current chapter
	 * @return the modified HTML
	 */
	private String inlineStylesheets(String html, Chapter c) {
		final String CSS_MATCH_ALL = "<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?";
		Matcher matcher = compilePattern(CSS_MATCH_ALL).matcher(html);

		StringBuffer sb = new StringBuffer(html.length());
		while (matcher.find()) {
			String uri = matcher.group(1);

			String replacement;
			String extension = StringUtils.getExtension(uri);
			StringBuilder builder = new StringBuilder();
			if (extension.equalsIgnoreCase("css")) {
				String filePath = StringUtils.getFileName(uri);
                ResourceFile f = c.getFiles().find(filePath);
				if (f != null && acceptAll(filePath)) {
					if (isInlineCss()) {
						builder.append("<style>");
						builder.append(CssConstants.NEWLINE);

						if (f.hasContent())
							builder.append(f.getContent());

						builder.append("</style>");
						builder.append(CssConstants.NEWLINE);
					} else {
						builder.append("<link rel=\"stylesheet\" ");
						builder.append("href=\"");
						builder.append("css/");
						builder.append(filePath);
						builder.append("\" type=\"text/css\" />");
					}
					replacement = builder.toString();
				} else {
					replacement = matcher.group(0);
				}
			} else {
				replacement = matcher.group(0);
			}

			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}
}
