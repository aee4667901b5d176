package app.render;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.CssConstants;
import app.media.MediaType;
import app.model.Book;
import app.model.BookLocator;
import app.model.Chapter;
import app.model.Footnote;
import app.model.NoteRegistry;
import app.model.Paragraph2;
import app.model.Source;
import app.style.FontSpec;
import app.util.StringUtils;

public class HtmlRenderer extends BaseRenderer {

	private app.settings.AppState settings;
	private app.settings.FootnoteStyle blockStyles;
	private app.settings.FootnoteStyle crossRefCaller;
	private boolean hasCrossRefs;
	private app.model.BookContext book;
	private Chapter chapter = null;
	private java.util.regex.Pattern altRangePattern = null;
	private boolean macroEnabled = false;
	private java.util.List anchors = null;
	private app.notes.AnnotationSet annotations;
	private boolean spaced;
	private final String footer;

	private void writeBaseStyles(final StringBuilder buffer, final Book book) {
		boolean rtl = (null != book) ? book.isRightToLeft() : false;
		String toolbarBgColor = "#FAFAFA";
		String toolbarAudioBgColor = "#FAFAFA";
		String margin = "12px";

		String hspace = "2px";
		if (isThemeEnabled()) {
			toolbarBgColor = this.book.getConfig().getStyleValue("ui.bar.action", "background-color");
			toolbarAudioBgColor = this.book.getConfig().getStyleValue("ui.bar.audio", "background-color");
			String contentBgColor = this.book.getConfig().getStyleValue("ui.background", "background-color");
			hspace = "0px";
			margin = "4px";

			appendLine(buffer, "");
			appendLine(buffer, "@media(max-width: 368px) {");
			appendLine(buffer, "    .navigation-top span {");
			appendLine(buffer, "        font-size: 14px;");
			appendLine(buffer, "    }");
			appendLine(buffer, "}");
			appendLine(buffer, "body {");
			appendLine(buffer, "    background-color: " + contentBgColor + ";");
			appendLine(buffer, "}");
		}

		appendLine(buffer, "");
		appendLine(buffer, "body {");
		appendLine(buffer, "    margin-left: 0;");
		appendLine(buffer, "    margin-right: 0;");
		appendLine(buffer, "}");

		appendLine(buffer, "#toolbar-top {");
		appendLine(buffer, String.format("    background: %s;", toolbarBgColor));
		appendLine(buffer, "    border-bottom: 1px solid #DDD;");
		appendLine(buffer, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(buffer, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(buffer, "    box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(buffer, "    top: 0px;");
		appendLine(buffer, "    width: 100%;");
		appendLine(buffer, "    position: fixed;");
		appendLine(buffer, "    z-index: 2000;");
		appendLine(buffer, "    text-align: center;");
		appendLine(buffer, "}");

		appendLine(buffer, "#content {");
		appendLine(buffer, "    max-width: 800px;");
		appendLine(buffer, "    height: auto;");
		appendLine(buffer, "    padding-left: 5%;");
		appendLine(buffer, "    padding-right: 5%;");
		if (isSideMenuEnabled()) {
			appendLine(buffer, "    margin: 80px auto 150px;");
		} else {
			appendLine(buffer, "    margin: 20px auto 150px;");
		}
		appendLine(buffer, "}");

		appendLine(buffer, "#toolbar-bottom {");
		appendLine(buffer, "    background: " + toolbarAudioBgColor + ";");
		appendLine(buffer, "    border-top: 1px solid #DDD;");
		appendLine(buffer, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(buffer, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(buffer, "    box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(buffer, "    bottom: 0px;");
		appendLine(buffer, "    width: 100%;");
		appendLine(buffer, "    position: fixed;");
		appendLine(buffer, "    text-align: center;");
		appendLine(buffer, "}");

		appendLine(buffer, ".audio-player {");
		appendLine(buffer, "    padding-top: 20px;");
		appendLine(buffer, "    padding-bottom: 12px;");
		appendLine(buffer, "}");

		appendLine(buffer, ".navigation-top {");
		appendLine(buffer, "    text-align: center;");
		appendLine(buffer, "    padding-top: 16px;");
		appendLine(buffer, "    padding-bottom: 10px;");
		appendLine(buffer, "}");
		appendLine(buffer, ".button {");
		appendLine(buffer, "    -webkit-border-radius: 4px;");
		appendLine(buffer, "    -moz-border-radius: 4px;");
		appendLine(buffer, "    border-radius: 4px;");
		appendLine(buffer, "    border: solid 1px #CCCCCC;");
		appendLine(buffer, "    background: #F0F0F0;");
		appendLine(buffer, "    padding: " + hspace + ";");
		appendLine(buffer, "    margin-left: " + hspace + ";");
		appendLine(buffer, "    margin-right: " + hspace + ";");
		appendLine(buffer, "    text-decoration: none;");
		appendLine(buffer, "    color: #808080;");
		appendLine(buffer, "    font-family: Arial, Helvetica, sans-serif;");
		appendLine(buffer, "    font-weight: bold;");
		appendLine(buffer, "    cursor: pointer;");
		appendLine(buffer, "}");
		appendLine(buffer, ".button:hover {");
		appendLine(buffer, "    background: #DDDDDD;");
		appendLine(buffer, "}");
		appendLine(buffer, ".button a:link, .button a:visited {");
		appendLine(buffer, "    text-decoration: none;");
		appendLine(buffer, "    color: #808080;");
		appendLine(buffer, "\t   font-weight: bold;");
		appendLine(buffer, "}");

		appendLine(buffer, ".selectable {");
		appendLine(buffer, "    cursor: pointer;");
		appendLine(buffer, "}");

		appendLine(buffer, ".txs.selected:hover {");
		appendLine(buffer, "    background-color: #FFFF20;");
		appendLine(buffer, "    cursor: pointer;");
		appendLine(buffer, "}");

		appendLine(buffer, ".txs.selected {");
		appendLine(buffer, "    background-color: #FFFF99;");
		appendLine(buffer, "}");

		appendLine(buffer, ".txs:hover {");
		appendLine(buffer, "    background-color: #EEEEEE;");
		appendLine(buffer, "    cursor: pointer;");
		appendLine(buffer, "}");

		appendLine(buffer, ".tooltipster-theme {");
		appendLine(buffer, "    border-radius: 5px;");
		appendLine(buffer, "    background: #fff;");
		appendLine(buffer, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
		appendLine(buffer, "    color: #2c2c2c;");
		appendLine(buffer, "}");

		appendLine(buffer, ".tooltipster-theme .tooltipster-content {");
		appendLine(buffer, "    font-family: font1, 'Arial', sans-serif;");
		appendLine(buffer, "    font-size: 15px;");
		appendLine(buffer, "    line-height: 16px;");
		appendLine(buffer, "    padding: 8px 10px;");
		appendLine(buffer, "}");

		appendLine(buffer, "#book-selector {");
		appendLine(buffer, "    -webkit-border-radius: 4px;");
		appendLine(buffer, "    -moz-border-radius: 4px;");
		appendLine(buffer, "    border-radius: 4px;");
		appendLine(buffer, "    border: solid 1px #CCCCCC;");
		appendLine(buffer, "    background: #F0F0F0;");
		appendLine(buffer, "    padding: 2px;");

		if (rtl) {
			appendLine(buffer, "    margin-left: 2px;");
			appendLine(buffer, "    margin-right: " + margin + ";");
		} else {
			appendLine(buffer, "    margin-left: " + margin + ";");
			appendLine(buffer, "    margin-right: 2px;");
		}
		appendLine(buffer, "    text-decoration: none;");
		appendLine(buffer, "    color: #808080;");
		appendLine(buffer, "    font-weight: bold;");
		appendLine(buffer, "    cursor: pointer;\t");
		appendLine(buffer, "}");
		appendLine(buffer, "#book-selector a {");
		appendLine(buffer, "    text-decoration:none;");
		appendLine(buffer, "    color: inherit;");
		appendLine(buffer, "}");
		appendLine(buffer, "#book-selector:hover {");
		appendLine(buffer, "    background-color: #DDDDDD;");
		appendLine(buffer, "    cursor: pointer;");
		appendLine(buffer, "}");

		appendLine(buffer, "#chapter-selector {");
		appendLine(buffer, "    -webkit-border-radius: 4px;");
		appendLine(buffer, "    -moz-border-radius: 4px;");
		appendLine(buffer, "    border-radius: 4px;");
		appendLine(buffer, "    border: solid 1px #CCCCCC;");
		appendLine(buffer, "    background: #F0F0F0;");
		appendLine(buffer, "    padding: 2px;");
		if (rtl) {
			appendLine(buffer, "    margin-left: " + margin + ";");
			appendLine(buffer, "    margin-right: 2px;");
		} else {
			appendLine(buffer, "    margin-left: 2px;");
			appendLine(buffer, "    margin-right: " + margin + ";");
		}
		appendLine(buffer, "    text-decoration: none;");
		appendLine(buffer, "    color: #808080;");
		appendLine(buffer, "    font-weight: bold;");
		appendLine(buffer, "    cursor: pointer;\t");
		appendLine(buffer, "}");
		appendLine(buffer, "#chapter-selector a {");
		appendLine(buffer, "    text-decoration:none;");
		appendLine(buffer, "    color: inherit;");
		appendLine(buffer, "}");
		appendLine(buffer, "#chapter-selector:hover {");
		appendLine(buffer, "    background-color: #DDDDDD;");
		appendLine(buffer, "    cursor: pointer;");
		appendLine(buffer, "}");

		addMenuStyles(buffer);
	}

	private boolean writePlanProgress(final app.layout.Formatter point, final StringBuilder buffer, final NoteRegistry context,
									  final RenderContext renderContext) {

		// Only shown after or below the text, while a plan is being followed
		if ((app.layout.Formatter.AFTER == point || app.layout.Formatter.BOTTOM == point) && this.book.hasActivePlan() && !renderContext.isPlanProgressWritten()) {
			// Get the user plans
			final app.plan.PlanState plans = this.book.getPlans();
			app.plan.Item userPlanItem = plans.getItem();
			if (!userPlanItem.isSkipped() && userPlanItem.isActive()) {
				final BookLocator bookLocator = userPlanItem.getReference();
				final int chapterNumber = renderContext.getParagraph().getNumber();

				// Found a matching chapter
				if (bookLocator.isValid() && bookLocator.getBookCode().equalsIgnoreCase(renderContext.getChapter().getBookCode()) && bookLocator.containsChapter(chapterNumber)) {

					boolean foundUnreadChapter = false;
					boolean writeBlock = false;
					if (bookLocator.hasChapterRange() && chapterNumber < bookLocator.getLastChapter()) {
						// There are unread chapters
						if (app.layout.Formatter.BOTTOM == point) {
							writeBlock = true;
							foundUnreadChapter = true;
						}
					} else if ((app.layout.Formatter.BOTTOM == point && !bookLocator.hasVerses()) || StringUtils.parseInt(renderContext.getBookNumber()) == bookLocator.getBookNumber()) {
						writeBlock = true;
					}

					// Write the block
					if (writeBlock) {
						// Force the closing of the paragraph
						closeParagraph(buffer, renderContext);

						// Write the marker class
						buffer.append(openBlock("plan-progress-block", "plan-progress"));

						// Add a close button
						buffer.append(openDiv("plan-close-icon " + getIconSide()));
						final String name = getCloseIconName();
						final String imgSrc = "<img src=\"" + name + "\" />";
						buffer.append("<a href=\"PLAN-close\">");
						buffer.append(imgSrc);
						buffer.append("</a>");

						buffer.append(closeDiv());

						// Work out what has been completed
						final String scriptureReference = this.book.formatReference(this.book.getReferenceBook(),
								userPlanItem.getReference());
						final boolean completedPlan = plans.getPlan().isCompletedWith(userPlanItem);

						// Get the details blurb
						if (foundUnreadChapter) {
							buffer.append(textDiv(
									"plan-progress-info",
									CssConstants.getString("Plans_Progress_Item_Reading")));
							buffer.append(textDiv("plan-progress-reference",
									scriptureReference));
							String buttonLabel = CssConstants.getString("Plans_Button_Continue_Reading");
							buffer.append(button(getProgressButtonClass(),
									"PLAN-continue", buttonLabel));
						} else if (completedPlan) {
							String progressTitle = CssConstants.getString("Plans_Progress_Congratulations");
							buffer.append(textDiv(
									"plan-progress-title",
									progressTitle));
							String progressItem = CssConstants.getString("Plans_Progress_Plan_Completed");
							buffer.append(textDiv(
									"plan-progress-info",
									progressItem));
							String languageCode = this.book.getConfig().getLanguage().getCode();
							String planCompletedDetails = plans.getPlan().getCompletionMessage().getText(languageCode);
							buffer.append(textDiv("plan-progress-info", planCompletedDetails));
							String buttonName = CssConstants.getString("Plans_Button_View_Plans");
							buffer.append(button(getProgressButtonClass(),
									"PLAN-view", buttonName));

						} else {
							String progressItem = CssConstants.getString("Plans_Progress_Item_Completed");
							buffer.append(textDiv("plan-progress-info", progressItem));
							buffer.append(textDiv("plan-progress-reference",
									scriptureReference));

							// Get the NEXT planning item
							userPlanItem = plans.getSection().getNextItem(userPlanItem);
							if (null != userPlanItem) {
								final String nextRef = this.book.formatReference(this.book.getReferenceBook(), userPlanItem.getReference());
								buffer.append("<hr/>");
								String progressNextReading = CssConstants.getString("Plans_Progress_Next_Reading");
								buffer.append(textDiv("plan-progress-info",
										progressNextReading));
								buffer.append(textDiv("plan-progress-reference",
										nextRef));
								String buttonName = CssConstants.getString("Plans_Button_Next_Reading");
								buffer.append(button(getProgressButtonClass(),
										"PLAN-next", buttonName));

							} else {
								String buttonName = CssConstants.getString("Plans_Button_View_Plan");
								buffer.append(button(getProgressButtonClass(),
										"PLAN-view", buttonName));
							}
						}

						buffer.append(closeDiv());
						renderContext.setPlanProgressWritten(true);

						return true;

					} // Found to show

				} // Match to the user plan reference

			}

		}

		return false;
	}

	private String replaceLinkMacros(final String paraText, final NoteRegistry context, final RenderContext renderContext) {
		String result = paraText;
		if (this.macroEnabled && shouldDisplayImages(this.chapter)) {

			java.util.regex.Matcher matcher = getLinkPattern().matcher(paraText);
			StringBuffer buff = new StringBuffer(paraText.length());

			// Handle the matched areas
			int start = 0;
			String previousPara = "";
			while (matcher.find()) {

				// Two forms are accepted: a label followed by key=value
				// attributes, or pipe-separated positional parts
				String beforePara = matcher.group(1);
				previousPara = paraText.substring(start, matcher.start());

				// Try splitting by the pipe character
				java.util.List parts = StringUtils.split(beforePara, '|');
				String filename = "";
				String label = "";
				String ref = "";

				if (null != parts) {

					// Check for the attribute format
					if (parts.size() == 2 && ((String) parts.get(1)).contains("=")) {
						label = (String) parts.get(0);
						String middle = (String) parts.get(1);
						app.markup.AttributeMap map = new app.markup.AttributeMap(middle, null);
						if (map.containsKey("src")) {
							filename = map.get("src");
						}
						if (map.containsKey("ref")) {
							ref = map.get("ref");
						}
					} else {

						// Check if the second part is an image file
						if (parts.size() > 1) {
							filename = ((String) parts.get(1)).trim();
							if (!MediaType.isImageFile(filename)) {
								filename = "";
							}
						}

						// Otherwise take the first part that is an image file
						if (StringUtils.isEmpty(filename)) {
							for (Iterator iterator = parts.iterator(); iterator
									.hasNext(); ) {
								String token = ((String) iterator.next())
										.trim();
								if (MediaType.isImageFile(token)) {
									filename = token;
									break;
								}
							}
						}

						if (parts.size() > 5) {
							label = ((String) parts.get(5)).trim();
						}

						if (parts.size() > 6) {
							ref = ((String) parts.get(6)).trim();
						}
					}
				}

				String scaled = buildImageBlock(context, previousPara, filename, label, ref, renderContext);
				scaled = "" + scaled;
				String cleaned = Matcher.quoteReplacement(scaled);

				// Replace the macro with the rendered block
				matcher.appendReplacement(buff, cleaned);
				start = matcher.end();

			} // Matched area

			matcher.appendTail(buff);
			result = buff.toString();
		} // Links can be disabled

		result = processLinks(result);

		return result;
	}

	private void writeVerseStyles(final StringBuilder buffer, final Book book, final Chapter chapter, final app.font.FontSource fs, final String fontDir, final app.style.CssOutputMode stylesheet) {

		if (this.settings.getViewMode() == ViewMode.VERSE_BY_VERSE) {

			final java.util.List verseBooks = this.book.getBooks();
			Book commentaryBook;

			for (int i = 1; i < verseBooks.size(); i++) {
				commentaryBook = (Book) verseBooks.get(i);

				final String className = "div.verse-by-verse-" + i;
				final FontSpec font = this.settings.getStyleSheet().getStyle(className);
				String source = commentaryBook.getFontFamily(commentaryBook.findBook((chapter != null) ? chapter.getBookCode() : null));
				if (StringUtils.isEmpty(source) && this.settings.hasDefaultFont()) {
					source = this.settings.getFontSettings().getDefaultFont().getName();
				}
				if (StringUtils.isNotEmpty(source)) {
					font.setProperty("font-family", source);
				}

				int bookFontSize = book.getTextStyle().getFontSize();
				int commentaryFontSize = commentaryBook.getTextStyle().getFontSize();

				// Font size are a proportion of the book
				final int percentage = (int) ((commentaryFontSize * 100.0) / bookFontSize);
				font.setProperty("font-size", percentage + "%");
				font.setProperty("direction", commentaryBook.getTextStyle().getDirection().getCssName());

				appendLine(buffer, font.toCss(fs, fontDir, stylesheet, getFontOptions()));
			}
		}
	}

	private boolean writeAnnotations(final app.layout.Formatter point, final StringBuilder buffer, final NoteRegistry context, final RenderContext renderContext) {

		boolean changed = false;

		// Search for annotations
		if ((app.layout.Formatter.AFTER == point) && renderContext.getParagraph().hasAnnotations()) {

			final int bookNumber = StringUtils.parseInt(renderContext.getBookNumber());

			for (final app.resource.AnnotationGroup apData : (List<app.resource.AnnotationGroup>) renderContext.getParagraph().getAnnotations()) {
				if (writeResourceAnnotation(apData, buffer, context, renderContext, bookNumber)) {
					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Replaces image file names found in the text with their resolved links.
	 * Names that are already the target of an href are left untouched.
	 */
	private String linkImages(final String input) {
		final Pattern pattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
		StringBuffer buffer = new StringBuffer(input.length());
		final java.util.regex.Matcher matcher = pattern.matcher(input);

		// Find each match
		while (matcher.find()) {

			// This is the image file name for this match
			String filename = matcher.group(0);

			// Ignore if the filename is already part of an HTML link
			if (!input.contains("href=\"" + filename + "\"")) {
				filename = StringUtils.cleanFileName(filename);
				filename = this.resolveLink(filename);

				if (!StringUtils.isNotEmpty(filename)) {
					filename = "";
				}

				String cleaned = Matcher.quoteReplacement(filename);
				matcher.appendReplacement(buffer, cleaned);
			}
		}

		// Now to finish off the matching
		matcher.appendTail(buffer);
		final String result = buffer.toString();
		return result;
	}

	private void writeFootnotes(final List footnotes, final String id, final Book book, final Paragraph2 para, final StringBuilder buffer) {

		// Write out the footnotes
		final RenderContext renderContext = new RenderContext();
		int i = 0;
		for (final Footnote footnote : (java.util.List<Footnote>) footnotes) {
			final String fnid = id + i;

			buffer.append(CssConstants.HTML_NEWLINE);
			buffer.append("<aside epub:type=\"footnote\" id=\"");
			buffer.append(fnid);
			buffer.append("\">");

			buffer.append("<div>");
			buffer.append("<sup>");
			buffer.append(footnote.getMarker());
			buffer.append("</sup>");
			buffer.append(getVerseSuffix());
			buffer.append(renderMedia(book, footnote, null, renderContext));
			buffer.append("</div>");

			buffer.append("</aside>");
			i++;
		}
	}

	private void appendReferenceLinks(final Book book, final Paragraph2 para, final StringBuilder buffer) {

		// Spacer
		buffer.append(CssConstants.HTML_NEWLINE);
		buffer.append("<div>&#160;</div>");

		// Write out the footnotes
		buffer.append(CssConstants.HTML_NEWLINE);
		final String Erefs = "f";
		writeFootnotes(para.getNotes().getFootnotes(), Erefs, book, para, buffer);

		// Write out the end notes if required
		if (para.getNotes().hasEndnotes()) {
			final String fRefs = "e";
			writeFootnotes(para.getNotes().getEndnotes(), fRefs, book, para, buffer);
		}
	}

	private void writeVideoStyles(final StringBuilder buffer) {
		appendLine(buffer, "");
		appendLine(buffer,          ".video-container { position:relative; height:0; overflow:hidden; " +
				"background-size:contain; background-repeat:no-repeat; background-position:center; }");
		appendLine(buffer, ".video-16-9 { padding-bottom:56.25%; }");
		appendLine(buffer, ".video-youtube { padding-top:0px; }");
		appendLine(buffer, ".video-vimeo { padding-top:0px; }");
		appendLine(buffer, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
		appendLine(buffer, ".video-jesus-no-calc { padding-top:0px; padding-bottom: 59%; background-position: 8px 8px; background-size: 95%;}");
		appendLine(buffer, ".video-container iframe, .video-container object, .video-container embed { position:absolute; " +
				"top:0; left:0; width:100%; height:100%; }");
		appendLine(buffer, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
		appendLine(buffer, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute;" +
				" top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
		appendLine(buffer, "");
		appendLine(buffer, "@media (min-width: 500px) {");
		appendLine(buffer, "    div.video-block {");
		appendLine(buffer, "        max-width: 480px;");
		appendLine(buffer, "        margin-left: auto;");
		appendLine(buffer, "        margin-right: auto;");
		appendLine(buffer, "    }");
		appendLine(buffer, "}");
	}

	private String buildPage(final Book book, final Source source, final String html, final String cssClass, final NoteRegistry context, final RenderContext renderContext) {
		resetOutput();
		beginHead(book);
		appendHtml("<body class='" + cssClass + "'>");
		appendHtml("<div>");
		appendHtml(renderFragment(book, source, context, html, renderContext));
		appendHtml("</div>");
		endBody();
		endDocument();
		return getOutput();
	}

	private boolean writeResourceAnnotation(final app.resource.AnnotationGroup rAnnotations, final StringBuilder buffer, final NoteRegistry context, final RenderContext renderContext, final int bNumber) {

		boolean changed = false;

		// Go through all of the annotations
		for (final app.resource.Annotation annotation : (Iterable<app.resource.Annotation>) rAnnotations) {

			final BookLocator ref = annotation.getReference();
			if (bNumber == ref.getBookNumber()) {

				// Get the collection
				final app.resource.ResourceCollections rCollections = this.book.getResourceCollections();
				final app.resource.ResourceCollection rC = rCollections.find(rAnnotations.getCollectionId());

				final app.model.ChapterSelector selector = annotation.getSelector();

				closeSection(buffer, renderContext);
				closeParagraph(buffer, renderContext);

				final boolean showHyphen = rCollections.showHyphen(rC);
				final String title = getCollectionTitleText(renderContext, rC, ref);

				appendResourceBlock(buffer, renderContext, title, showHyphen, "resource-" + rC.getId());

				appendPopupSections(selector, renderContext.getBook(), renderContext.getChapter(), renderContext.getParagraph(), buffer, context);

				writeIndent(buffer, renderContext, showHyphen);

				// Only the first matching annotation is written
				changed = true;
				break;
			}
		}

		return changed;
	}

	/**
	 * Wraps the text of each \rq marker in a span with the "rq" class.
	 */
	private String wrapRqSpans(final Book book, final Chapter chapter, final String inpText, final NoteRegistry context) {

		// Check for potential cross references
		if (inpText.contains("\\rq") || inpText.contains("\\+rq")) {

			// Match the pattern
			java.util.regex.Matcher matcher = getCrossRefPattern().matcher(inpText);
			final StringBuffer uibuffer = new StringBuffer(inpText.length());

			// Find each match
			while (matcher.find()) {

				String refText = matcher.group(3);
				if (refText == null) {
					refText = "";
				}
				refText = processText(refText, context, book, chapter);

				// Build the HTML block
				final StringBuilder span = new StringBuilder(256);
				span.append("<span class=\"rq\">");
				span.append(refText);
				span.append("</span>");

				// Escape any group references so the text is replaced literally
				final String replacement = Matcher.quoteReplacement(span.toString());
				matcher.appendReplacement(uibuffer, replacement);
			}

			// Append the remainder
			matcher.appendTail(uibuffer);

			return uibuffer.toString();
		}

		// No changes made
		return inpText;
	}

	private void renderCurrentPart() {
		beginHead(book.getCurrentBook());
	}

	private void appendRange(final StringBuilder range, final int start, final int end) {
		if (range.length() > 0) {
			range.append(",");
		}
		range.append(" { start: ");
		range.append(start);
		range.append(", end: ");
		range.append(end);
		range.append(" }");
	}

	private String insertAfterBody(final String input, final String content) {
		final java.util.regex.Matcher matcher = compilePattern("<body.*?>").matcher(input);

		final StringBuffer buffer = new StringBuffer(input.length());
		while (matcher.find()) {

			final String before = matcher.group(0);
			final String scaled = "" + before + CssConstants.HTML_NEWLINE + content + CssConstants.HTML_NEWLINE;

			final String cleaned = Matcher.quoteReplacement(scaled);
			matcher.appendReplacement(buffer, cleaned);
		}

		// Now to finish off the matching
		matcher.appendTail(buffer);

		final String result = buffer.toString();
		return result;
	}

}
