/*
 * Turns the books of a collection into HTML pages for the in-app view, EPUB and browser export,
 * choosing markup by the inherited outputFormat. Each public render method opens a page, writes a
 * head of styles and scripts, and feeds token lists to renderParagraphs, which opens paragraphs,
 * headings, verses, lists and tables and sends each token's text through expandMarkup and
 * formatText. expandMarkup rewrites inline backslash markers into note callers, links, glossary
 * words and ruby, and linkifyText links Scripture references using a pattern built from the book's
 * separators. Many fields are shared between calls: the current module and chapter, separators,
 * cached patterns, the note counter and pending verse marks.
 */
package app.render;

import annotation.Annotation;
import annotation.AnnotationItem;
import annotation.AnnotationList;
import annotation.AnnotationSet;
import annotation.StyleIndex;
import annotation.StyleSink;
import app.collection.ReferencePart;
import app.collection.ReferencePartKind;
import app.style.FontSpec;
import app.util.TextAlignment;
import app.view.VerseMarkerType;
import common.DirectionUtil;
import common.MediaType;
import common.ResourceFile;
import common.Settings;
import common.TextDirection;
import config.AppState;
import config.ChapterNumberFormat;
import config.FootnoteStyle;
import config.LayoutMode;
import css.CssOutputMode;
import css.CssRule;
import data.Section;
import display.VisibilityMode;
import font.FontFace;
import format.Formatter;
import images.IllustrationList;
import images.ImageEntry;
import images.ZoomPolicy;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import links.LinkCollector;
import markup.AttributeList;
import markup.MarkupUtil;
import media.CssSheet;
import media.MediaCache;
import media.MediaItem;
import model.Book;
import model.BookContext;
import library.BookInfo;
import model.BookLocator;
import model.Chapter;
import model.ChapterSelector;
import model.Crossref;
import model.FileNames;
import model.Footnote;
import model.LevelType;
import model.NoteRegistry;
import model.Paragraph;
import model.Passage;
import model.PhraseSpan;
import model.Placements;
import model.Sidebar;
import model.Source;
import model.Token;
import model.TokenGroup;
import model.VerseRange;
import model.ViewIds;
import model.WordIndex;
import output.CssConstants;
import output.OutputFormat;
import phrase.PhraseIndex;
import reference.TextRange;
import reference.TextSpan;
import resource.Resource;
import resources.ResourceCollection;
import resources.ResourceCollections;
import style.BlockType;
import style.ElementTypes;
import style.StyleCatalog;
import styles.StyleRule;
import styles.StyleSheet;
import text.TextUtil;
import theme.ThemeContext;
import typeface.FontSource;
import util.StringUtils;

public class HtmlRenderer extends BaseRenderer {

	/**
	 * Cleared at the start of renderFootnotes and set once an \xt body inside the note has been
	 * turned into links, so after each call it tells whether that note carried cross-reference
	 * targets.
	 */
	private boolean hasCrossRefs;
	/**
	 * The chapter last passed to renderChapter or renderSection. renderCrossref, renderFootnote,
	 * resolveLink and replaceLinkMacros read it, so notes and links rendered later resolve against
	 * that chapter rather than one passed to them.
	 */
	private Chapter chapter = null;
	/**
	 * Copied from the "show-illustrations" option by loadDisplayFlags. While false,
	 * replaceLinkMacros leaves illustration macros in the text untouched and only runs
	 * processLinks.
	 */
	private boolean macroEnabled = false;
	/**
	 * Read through isSpaced: when true, appendStyleSheet keeps the span.wj rule even without word
	 * highlighting, and finishDocument adds the pwa-main.js script to HTML output.
	 */
	private boolean spaced;

	/**
	 * Writes the browser-export page chrome: fixed top and bottom toolbars, the content column,
	 * buttons, selection highlights, tooltip theme and the book and chapter selectors, then the
	 * popup menu styles. It is called from appendStyleSheet for HTML output only. Defaults are
	 * fixed greys; with a theme enabled the toolbar and body colours come from the book's style
	 * config, buttons lose their side spacing (2px becomes 0px) and selector margins shrink from
	 * 12px to 4px.
	 */
	private void writeBaseStyles(final StringBuilder buffer, final Book book) {
		// A null book is treated as left-to-right. The flag only decides on which side of each
		// selector the wide margin goes.
		boolean rtl = (null != book) ? book.isRightToLeft() : false;
		String toolbarBgColor = "#FAFAFA";
		String toolbarAudioBgColor = "#FAFAFA";
		String margin = "12px";

		String hspace = "2px";
		// The themed rules are written before the base rules; the base body rule that follows sets
		// only margins, so it does not undo the themed background colour.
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
		// With the side menu enabled appendTopMenu writes the fixed top toolbar, so the content
		// starts 80px down to clear it instead of 20px.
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

		// The wide margin sits on the outer side of each selector, mirrored for right-to-left
		// books, so the two selectors keep a 2px + 2px gap between them whichever way the bar
		// reads.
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

		// The book and chapter popup menus get their rules in the same style block as the chrome.
		addMenuStyles(buffer);
	}

	/**
	 * Writes the reading-plan progress box after a paragraph or at the bottom of a passage, at
	 * most once per render context. It acts only while the plan's current item is active and not
	 * skipped, and only when the item's locator names the context chapter's book and contains the
	 * current paragraph number. Any open paragraph is closed first because the box is a block
	 * element. The box holds a close link, a message and one button whose fixed href token
	 * (PLAN-continue, PLAN-next or PLAN-view) picks the action. Returns true when written, so
	 * applyFormatters can report that output changed.
	 */
	private boolean writePlanProgress(final Formatter point, final StringBuilder buffer, final NoteRegistry context,
									  final RenderContext renderContext) {

		// Only shown after or below the text, while a plan is being followed
		if ((Formatter.AFTER == point || Formatter.BOTTOM == point) && this.book.hasActivePlan() && !renderContext.isPlanProgressWritten()) {
			// Get the user plans
			final app.plan.PlanState plans = this.book.getPlanState();
			// Not final: in the "item completed" branch it is replaced by the next item of the
			// plan section.
			app.plan.Item userPlanItem = plans.getItem();
			if (!userPlanItem.isSkipped() && userPlanItem.isActive()) {
				final BookLocator bookLocator = userPlanItem.getReference();
				// The paragraph number is what the locator's chapter test is made against.
				final int chapterNumber = renderContext.getParagraph().getNumber();

				// Found a matching chapter
				if (bookLocator.isValid() && bookLocator.getBookCode().equalsIgnoreCase(renderContext.getChapter().getBookCode()) && bookLocator.containsChapter(chapterNumber)) {

					boolean foundUnreadChapter = false;
					boolean writeBlock = false;
					// Inside a chapter range that ends later, the box appears only at BOTTOM and
					// offers to continue reading; for a plan item covering chapters 3–5, paragraph
					// 4 takes this branch while paragraph 5 falls through to the next test.
					if (bookLocator.hasChapterRange() && chapterNumber < bookLocator.getLastChapter()) {
						// There are unread chapters
						if (Formatter.BOTTOM == point) {
							writeBlock = true;
							foundUnreadChapter = true;
						}
					} else if ((Formatter.BOTTOM == point && !bookLocator.hasVerses()) || StringUtils.parseInt(renderContext.getBookNumber()) == bookLocator.getBookNumber()) {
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
						// getCloseIconName picks the white or black icon by dark theme, and
						// getIconSide puts it on the left for right-to-left layouts.
						final String name = getCloseIconName();
						final String imgSrc = "<img src=\"" + name + "\" />";
						// The href is the fixed token PLAN-close rather than a page path, in the
						// same style as the button targets below.
						buffer.append("<a href=\"PLAN-close\">");
						buffer.append(imgSrc);
						buffer.append("</a>");

						buffer.append(closeDiv());

						// Work out what has been completed
						final String scriptureReference = this.book.formatReference(this.book.getReferenceBook(),
								userPlanItem.getReference());
						// Completion of the whole plan with this item chooses between the
						// congratulation branch and the "next reading" branch.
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
							String languageCode = this.book.getConfig().getLanguageCode();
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
							// A null next item means the section has no further reading, so the
							// button offers to view the plan instead of the next reading.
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
						// Marks the context so that a later AFTER or BOTTOM call with the same
						// context writes no second box.
						renderContext.setPlanProgressWritten(true);

						return true;

					} // Found to show

				} // Match to the user plan reference

			}

		}

		return false;
	}

	/**
	 * Replaces each illustration macro matched by getLinkPattern with the image block built by
	 * buildImageBlock, then runs processLinks over the result whether or not macros were expanded.
	 * Macros are expanded only when illustrations are enabled and shouldDisplayImages allows
	 * images for the chapter field.
	 */
	private String replaceLinkMacros(final String paraText, final NoteRegistry context, final RenderContext renderContext) {
		String result = paraText;
		// With either condition false the macro text stays as it is and only processLinks runs.
		if (this.macroEnabled && shouldDisplayImages(this.chapter)) {

			// The matcher scans the original text while the rewritten copy is built in buff;
			// appendReplacement copies the unmatched text between macros.
			java.util.regex.Matcher matcher = getLinkPattern().matcher(paraText);
			StringBuffer buff = new StringBuffer(paraText.length());

			// Handle the matched areas
			int start = 0;
			// Holds the text between the previous macro and this one; it is handed to
			// buildImageBlock as its classNames argument, where only the presence of "audio-link"
			// in it changes the output.
			String previousPara = "";
			while (matcher.find()) {

				// Two forms are accepted: a label followed by key=value
				// attributes, or pipe-separated positional parts
				String beforePara = matcher.group(1);
				// start moves to the end of each macro, so this slice never includes a macro
				// already replaced.
				previousPara = paraText.substring(start, matcher.start());

				// Try splitting by the pipe character
				java.util.List parts = StringUtils.split(beforePara, '|');
				// All three stay empty when the macro body does not split; an empty filename makes
				// resolveLink find nothing and the macro becomes "".
				String filename = "";
				String label = "";
				String ref = "";

				if (null != parts) {

					// Check for the attribute format
					if (parts.size() == 2 && ((String) parts.get(1)).contains("=")) {
						// Attribute form: exactly two parts whose second holds '=', read as
						// key=value attributes, for example a caption followed by src and ref
						// attributes giving the file and the reference.
						label = (String) parts.get(0);
						String middle = (String) parts.get(1);
						AttributeList map = new AttributeList(middle, null);
						if (map.containsKey("src")) {
							filename = map.get("src");
						}
						if (map.containsKey("ref")) {
							ref = map.get("ref");
						}
					} else {

						// Check if the second part is an image file
						if (parts.size() > 1) {
							// Positional form: the second part is the file only when it has an
							// image extension, otherwise the first part that does is used; for
							// "desc|pic.jpg|a|b|c|Caption|1:5" the file is pic.jpg, the caption
							// Caption and the reference 1:5.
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

						// Parts at indexes 5 and 6 carry the caption and the reference; shorter
						// macros leave them empty.
						if (parts.size() > 5) {
							label = ((String) parts.get(5)).trim();
						}

						if (parts.size() > 6) {
							ref = ((String) parts.get(6)).trim();
						}
					}
				}

				String scaled = buildImageBlock(context, previousPara, filename, label, ref, renderContext);
				// quoteReplacement stops '$' and '\' inside the generated HTML from being read as
				// group references by appendReplacement.
				String cleaned = Matcher.quoteReplacement(scaled);

				// Replace the macro with the rendered block
				matcher.appendReplacement(buff, cleaned);
				// start is only used to slice previousPara for the next match.
				start = matcher.end();

			} // Matched area

			// appendTail copies the text after the last macro, or the whole text when none
			// matched.
			matcher.appendTail(buff);
			result = buff.toString();
		} // Links can be disabled

		result = processLinks(result);

		return result;
	}

	/**
	 * In verse-by-verse layout writes one rule per additional book (list index 1 upward; index 0
	 * is the main book), selector div.verse-by-verse-N, with that book's font family, text
	 * direction and a font size relative to the book passed in. Example: main size 16 and
	 * commentary 12 give (12 * 100.0) / 16 = 75, written as "75%"; 14 against 16 gives 87.5,
	 * truncated by the cast to 87.
	 */
	private void writeVerseStyles(final StringBuilder buffer, final Book book, final Chapter chapter, final FontSource fs, final String fontDir, final CssOutputMode stylesheet) {

		if (this.settings.getViewMode() == LayoutMode.VERSE_BY_VERSE) {

			final java.util.List verseBooks = this.book.getBooks();
			Book commentaryBook;

			// The index is the class number, which matches the verse-by-verse-N class
			// appendVerseByVerseBlocks gives the pane of the same book.
			for (int i = 1; i < verseBooks.size(); i++) {
				commentaryBook = (Book) verseBooks.get(i);

				final String className = "div.verse-by-verse-" + i;
				final FontSpec font = this.settings.getStyleSheet().getStyle(className);
				// With no chapter the lookup gets a null book code; the family found is still
				// subject to the default-font fallback below.
				String source = commentaryBook.getFontFamily(commentaryBook.findBook((chapter != null) ? chapter.getBookCode() : null));
				// An empty family falls back to the app's default font, and font-family is only
				// set when some family was found.
				if (StringUtils.isEmpty(source) && this.settings.hasDefaultFont()) {
					source = this.settings.getFontSettings().getDefaultFont().getFamily();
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

	/**
	 * At the AFTER point only, writes the resource annotations attached to the current paragraph.
	 * Each group is handed to writeResourceAnnotation with the book number parsed from the
	 * context; the result is true when any group wrote a block.
	 */
	private boolean writeAnnotations(final Formatter point, final StringBuilder buffer, final NoteRegistry context, final RenderContext renderContext) {

		boolean changed = false;

		// Search for annotations
		if ((Formatter.AFTER == point) && renderContext.getParagraph().hasAnnotations()) {

			final int bookNumber = StringUtils.parseInt(renderContext.getBookNumber());

			// Every group is tried; one group writing does not stop the others.
			for (final app.resource.AnnotationGroup apData : renderContext.getParagraph().getAnnotations()) {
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
		// A match is a run of word characters, spaces and path punctuation ending in a jpg, jpeg,
		// png or gif extension in lower or upper case; a space-separated run such as "see map.png"
		// can match as a whole.
		final Pattern pattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
		StringBuffer buffer = new StringBuffer(input.length());
		final java.util.regex.Matcher matcher = pattern.matcher(input);

		// Find each match
		while (matcher.find()) {

			// This is the image file name for this match
			String filename = matcher.group(0);

			// Ignore if the filename is already part of an HTML link
			if (!input.contains("href=\"" + filename + "\"")) {
				// Only names not already used as an href on the page are cleaned and resolved; the
				// test is against the whole input, so one href use leaves every occurrence of that
				// name as it was.
				filename = StringUtils.cleanFileName(filename);
				filename = this.resolveLink(filename);

				// resolveLink returns null for a name it cannot find; that name is replaced with
				// "", removing it from the text.
				if (!StringUtils.isNotEmpty(filename)) {
					filename = "";
				}

				// Quoted because a resolved path may contain '$' or '\', which appendReplacement
				// would otherwise read as group references.
				String cleaned = Matcher.quoteReplacement(filename);
				matcher.appendReplacement(buffer, cleaned);
			}
		}

		// Now to finish off the matching
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Writes each note as an EPUB footnote aside whose id is the prefix plus the note's position,
	 * such as "f0", "f1" or "e0", holding its superscript marker, a non-breaking verse spacer and
	 * the rendered note. processFootnotes writes EPUB noterefs pointing at "#f" or "#e" plus a
	 * registry index.
	 */
	private void writeFootnotes(final List footnotes, final String id, final Book book, final Passage para, final StringBuilder buffer) {

		// Write out the footnotes
		final RenderContext renderContext = new RenderContext();
		// A single fresh context serves every note, since notes stand outside the passage's verse
		// flow.
		int i = 0;
		for (final Footnote footnote : (java.util.List<Footnote>) footnotes) {
			// The position counter, not the registry, forms the id, so ids restart at 0 for each
			// list.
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

	/**
	 * Writes the passage's notes after its text in edit mode: a spacer div, the footnotes with "f"
	 * ids and, when present, the endnotes with "e" ids.
	 */
	private void appendReferenceLinks(final Book book, final Passage para, final StringBuilder buffer) {

		// Spacer
		buffer.append(CssConstants.HTML_NEWLINE);
		buffer.append("<div>&#160;</div>");

		// Write out the footnotes
		buffer.append(CssConstants.HTML_NEWLINE);
		// Footnotes are written whether or not the list is empty; writeFootnotes then writes
		// nothing.
		writeFootnotes(para.getNotes().getFootnotes(), "f", book, para, buffer);

		// Write out the end notes if required
		if (para.getNotes().hasEndnotes()) {
			writeFootnotes(para.getNotes().getEndnotes(), "e", book, para, buffer);
		}
	}

	/**
	 * Writes responsive video rules. A zero-height box with padding-bottom 56.25% (9 / 16) keeps a
	 * 16:9 frame at any width, and the player or iframe fills it absolutely. The JESUS variants
	 * add 16px through calc() or use a fixed 59% where calc() is unavailable, matching the two
	 * classes appendVideoBlock chooses. The poster's play image is centred at 18% width, and above
	 * 500px the block is capped at 480px wide.
	 */
	private void writeVideoStyles(final StringBuilder buffer) {
		appendLine(buffer, "");
		appendLine(buffer,          ".video-container { position:relative; height:0; overflow:hidden; " +
				"background-size:contain; background-repeat:no-repeat; background-position:center; }");
		appendLine(buffer, ".video-16-9 { padding-bottom:56.25%; }");
		appendLine(buffer, ".video-youtube { padding-top:0px; }");
		appendLine(buffer, ".video-vimeo { padding-top:0px; }");
		// calc(56.25% + 16px) leaves room for the 8px inset of the background on both edges set by
		// background-position.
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

	/**
	 * Builds a standalone page around one note. resetOutput must run first so the page does not
	 * carry output from an earlier page; beginHead writes the head, the body gets the given class,
	 * and the note HTML passes through renderFragment before endBody and endDocument close the
	 * page.
	 */
	private String buildPage(final Book book, final Source source, final String html, final String cssClass, final NoteRegistry context, final RenderContext renderContext) {
		// Discards whatever an earlier render left in the shared output buffer.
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

	/**
	 * Writes the first annotation of the group whose reference is in book bNumber: closes the open
	 * section and paragraph, opens a resource block titled by the collection's settings, renders
	 * the selected paragraphs into it and closes the notes block. Later annotations of the group
	 * are not written, and false is returned when none matches.
	 */
	private boolean writeResourceAnnotation(final app.resource.AnnotationGroup rAnnotations, final StringBuilder buffer, final NoteRegistry context, final RenderContext renderContext, final int bNumber) {

		boolean changed = false;

		// Go through all of the annotations
		for (final app.resource.Annotation annotation : rAnnotations) {

			final BookLocator ref = annotation.getReference();
			if (bNumber == ref.getBookNumber()) {

				// Get the collection
				final ResourceCollections rCollections = this.book.getResourceCollections();
				// The collection is found by the group's id and is used without a null check, so
				// the group must name an existing collection.
				final ResourceCollection rC = rCollections.find(rAnnotations.getCollectionId());

				final ChapterSelector selector = annotation.getSelector();

				// The block cannot sit inside an open section or paragraph, so both are closed
				// before it opens.
				closeSection(buffer, renderContext);
				closeParagraph(buffer, renderContext);

				// showHyphen decides both whether the block gets a collapsible button and how many
				// line breaks closeNotesBlock writes.
				final boolean showHyphen = rCollections.showHyphen(rC);
				final String title = getCollectionTitleText(renderContext, rC, ref);

				// The "resource-" + id class ties the block to the per-collection title and
				// content rules written by appendResourceStyles.
				appendResourceBlock(buffer, renderContext, title, showHyphen, "resource-" + rC.getId());

				// The annotation's selector gives the tokens to render; they are rendered with the
				// current book, chapter and paragraph of the context.
				renderParagraphs(selector, renderContext.getBook(), renderContext.getChapter(), renderContext.getParagraph(), buffer, context);

				closeNotesBlock(buffer, renderContext, showHyphen);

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

				// Group 3 of the cross-reference pattern is the marked text; a missing group is
				// treated as empty so the span is still written.
				String refText = matcher.group(3);
				if (refText == null) {
					refText = "";
				}
				// Scripture references inside the marked text become links before it is wrapped.
				refText = processText(refText, context, book, chapter);

				// Build the HTML block
				final StringBuilder span = new StringBuilder(256);
				span.append("<span class=\"rq\">");
				span.append(refText);
				span.append("</span>");

				// Escape any group references so the text is replaced literally
				final String replacement = Matcher.quoteReplacement(span.toString());
				// The span text is quoted so '$' or '\' in a linked reference cannot be read as a
				// group reference.
				matcher.appendReplacement(uibuffer, replacement);
			}

			// Append the remainder
			matcher.appendTail(uibuffer);

			return uibuffer.toString();
		}

		// No changes made
		return inpText;
	}

	/**
	 * Writes the head for the collection's current book with no chapter or passage, as renderAbout
	 * and renderResource need.
	 */
	private void renderCurrentPart() {
		beginHead(book.getCurrentBook());
	}

	/**
	 * Adds one JavaScript object literal to the chapter list, comma-separated after the first;
	 * calls (1, 3) then (5, 5) give " { start: 1, end: 3 }, { start: 5, end: 5 }".
	 */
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

	/**
	 * Puts content on its own lines straight after each opening body tag; renderPage uses it for
	 * the passage's intro image.
	 */
	private String insertAfterBody(final String input, final String content) {
		// The lazy pattern stops at the first '>', so the tag's attributes are copied back whole.
		final java.util.regex.Matcher matcher = compilePattern("<body.*?>").matcher(input);

		final StringBuffer buffer = new StringBuffer(input.length());
		while (matcher.find()) {

			final String before = matcher.group(0);
			final String scaled = before + CssConstants.HTML_NEWLINE + content + CssConstants.HTML_NEWLINE;

			final String cleaned = Matcher.quoteReplacement(scaled);
			matcher.appendReplacement(buffer, cleaned);
		}

		// Now to finish off the matching
		matcher.appendTail(buffer);

		return buffer.toString();
	}

    /**
     * The app state from setBook; it supplies layout mode, fonts, image width, CSS rules and
     * preferences for every page.
     */
    private AppState settings;
    /**
     * The book being rendered. renderChapter, renderSection and renderFragment set it,
     * renderFootnotes swaps it for the note's book and puts it back, and reference resolution
     * falls back on it when a locator names no module.
     */
    private Book currentModule = null;
    /**
     * Copied from "show-footnotes"; when false processFootnotes strips footnotes, and
     * isFootnotesEnabled also needs scripts to be included.
     */
    private boolean footnotesEnabled;
    /**
     * Copied from "show-cross-refs"; when false replaceFootnoteMarkers strips callers and
     * openParagraph opens no study notes block.
     */
    private boolean crossRefsEnabled;
    /**
     * Copied from "show-scripture-refs"; linkifyText does nothing while false, and it also governs
     * idLinksEnabled.
     */
    private boolean showScriptureRefs;
    /**
     * Chapter:verse separator, ":" by default; it feeds buildPattern and the link text. Change it
     * only through setChapterVerseSeparator, which drops the cached search pattern.
     */
    private String chapterVerseSeparator;
    /**
     * Verse range separator, "-" by default; change it through setVerseRangeSeparator, which drops
     * the patterns built from it.
     */
    private String verseRangeSeparator;
    /**
     * Separator between chapters of a range, an em dash by default; loadSettings also clears
     * rangePattern, which is built from it.
     */
    private String chapterRangeSeparator;
    /**
     * Separator between items of a reference list, "," by default; used in the pattern and between
     * the links of a list.
     */
    private String refVerseListSeparator;
    /**
     * The "ref-extra-material" setting: a '|' list of texts that may stand before or after a
     * reference. loadSettings sorts it longest first and escapes regex characters so buildPattern
     * can embed it as an optional group.
     */
    private String escapeSource;
    /**
     * Caller symbols used by formatMarker for the CUSTOM_SYMBOL style, falling back to the default
     * style's symbol.
     */
    private String footnoteCallerSymbol;
    private String crossRefCallerSymbol;
    /**
     * Caller style for footnotes, taken from the book; crossRefCaller below is the one for cross
     * references.
     */
    private FootnoteStyle footnoteCaller;
    /**
     * True only when both "wj-enabled" and "show-red-letters" are on; otherwise the span.wj rule
     * is dropped from the style sheet unless isSpaced.
     */
    private boolean highlightWords;
    /**
     * Copied from "show-glossary-words"; while false linkWordsAsHtml finds no glossary entries and
     * writes plain words.
     */
    private boolean glossaryEnabled;
    /**
     * From the study-bible text-box setting; passed to closeNotesBlock, where true adds one more
     * line break.
     */
    private boolean fullWidth;
    /**
     * When true, the study notes block opened in openParagraph is collapsible and titled with the
     * localised "Annotation_Notes" string.
     */
    private boolean annotationNotes;
    /**
     * App-wide chapter number visibility; a chapter's own "show-chapter-numbers" setting overrides
     * it in isShowingChapterNumbers.
     */
    private boolean showChapterNumbers = true;
    /**
     * Whether verse numbers are written, recomputed by loadSettings for each chapter; also decides
     * whether poetry lines get -v classes.
     */
    private boolean showingVerseNumbers = true;
    /**
     * Copied from "zoom-illustrations"; images with the DEFAULT zoom policy get an "I-" zoom link
     * only when this is true.
     */
    private boolean useZoomLinks = false;
    private String rootPath = "";
    /**
     * Set in loadDisplayFlags unless settings ask for plain text; while true formatText turns
     * zero-width spaces into <wbr>.
     */
    private boolean zeroWidthBreaks = false;
    /**
     * The bookmarks of the verse being written, set in renderVerse from the style index and set
     * back to null once appendBookmarks has written them, so each set is written only once.
     */
    private StyleIndex annotations;
    /**
     * The note marks of the verse being written; appendNotes writes them and clears the field.
     */
    private StyleIndex crossRefData;
    private FootnoteStyle crossRefCaller;
    /**
     * Shows at most two decimals; formatSeconds replaces ',' with '.' so the value stays a valid
     * JavaScript number in locales with a decimal comma.
     */
    private final DecimalFormat numberFormat;

    /**
     * Orders strings so that longer ones come first.
     */
    public static class LengthComparator implements Comparator<String> {
        /**
         * Longer strings compare as smaller, giving descending length order; equal lengths return
         * 0, and Collections.sort is stable, so equal-length strings keep their original order.
         */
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

    /**
     * Writes three page functions used by video blocks. playOnlineVideo replaces the poster inside
     * the element with the given id: an .m3u8 URL gets a <video> driven by the Hls object when it
     * is supported, or native playback where canPlayType accepts the stream, and any other URL
     * gets an autoplaying iframe. playVideoFile inserts an autoplaying MP4 <video>, and resetVideo
     * empties the element. The ids are the "VIDEO" + index ids from appendVideoBlock; the Hls
     * script is added by writeScripts.
     */
    private void appendVideoScript(StringBuilder sb) {
        appendLine(sb, "function playOnlineVideo(id, url) {");
        appendLine(sb, "    var el = document.getElementById(id);");
        appendLine(sb, "    var htmlVideo = \"\";");

        // Check if it's an M3U8 stream
        appendLine(sb, "    if (url.includes(\".m3u8\")) {");
        // A timestamp id keeps each inserted video element distinct so getElementById finds the
        // one just created.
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

    /**
     * Renders a footnote or cross-reference body. Each marker matched by the pattern (group 1 the
     * marker, group 2 its text) becomes a span in that marker's style, and the whole result sits
     * in a footnote-p span. A closing marker ending in '*' switches back to the default marker's
     * style, \fp starts a new footnote-p span continuing the last style, and \xt text becomes
     * Scripture links. currentModule is switched to the note's book with its settings loaded for
     * the duration, then restored.
     */
    private String renderFootnotes(Source source, NoteRegistry notes, Book book, Pattern pattern, String marker, RenderContext context) {
        String input = source.getText();
        Matcher matcher = pattern.matcher(input);
        StringBuffer output = new StringBuffer(input.length());
        String currentStyle = "";

        // Reset per note, so it reflects only this note's \xt content.
        hasCrossRefs = false;
        Book savedBook = currentModule;
        currentModule = book;
        // Loads the note book's separators and caller styles; a null chapter means verse number
        // visibility falls back to the app option.
        loadSettings(book, null);

        output.append(openSpan("footnote-p"));
        
        while (matcher.find()) {
            String symbol = matcher.group(1);
            String caller = matcher.group(2);
        
            // A closing marker's text is not expanded; it is written in the default marker's
            // style, which then becomes the current style for any following \fp.
            if (symbol.endsWith("*")) {
                symbol = marker;
            } else {
                // Remove leading space from content
                if (caller.startsWith(" ") || caller.startsWith("\u00A0")) {
                    // One leading space or no-break space separating the marker from its text is
                    // dropped.
                    caller = caller.substring(1);
                }
        
                if (symbol.equals("xt") || symbol.equals("+xt")) {
                    // The \xt text is rewrapped as a complete \xt run so xtPattern can split its
                    // text (group 2) from its attributes (group 3).
                    String content = "\\xt " + caller + "\\xt*";
                    Pattern inline = xtPattern();
                    Matcher inlineMatcher = inline.matcher(content);
                    StringBuffer inlineOutput = new StringBuffer(caller.length());
        
                    while (inlineMatcher.find()) {
                        String text = inlineMatcher.group(2);
                        String ref = inlineMatcher.group(3);
                        // The attribute text is parsed with "link-href" as the default key, so a
                        // bare value is read as the href.
                        AttributeList lr = new AttributeList(ref, "link-href");
                        String link = lr.get("link-href");

                        String t;
                        // With a link-href the href is parsed as the reference and the text is
                        // only its label; without one the text itself is parsed and shown.
                        if (StringUtils.isNotEmpty(link)) {
                             t = link;
                        } else {
                            t = text;
                        }
                        String displayText;

                        if (StringUtils.isNotEmpty(link)) {
                            displayText = text;
                        } else {
                            displayText = null;
                        }
                        // An explicit href uses the standard form, such as "1:2-3", so the
                        // separators are set to ":" and "-" for this parse and put back
                        // afterwards; both setters drop the cached patterns, which are rebuilt for
                        // each form.
                        String currentChapterVerseSeparator = chapterVerseSeparator;
                        String currentVerseRangeSeparator = verseRangeSeparator;
                        if (StringUtils.isNotEmpty(link)) {
                            setChapterVerseSeparator(":");
                            setVerseRangeSeparator("-");
                        }
                        // The link text is quoted so '$' and '\' in it cannot be taken as group
                        // references.
                        inlineMatcher.appendReplacement(inlineOutput, Matcher.quoteReplacement(linkifyText(t, notes, book, source.getChapter(), displayText)));
                        if (StringUtils.isNotEmpty(link)) {
                            setChapterVerseSeparator(currentChapterVerseSeparator);
                            setVerseRangeSeparator(currentVerseRangeSeparator);
                        }
                    }
                    inlineMatcher.appendTail(inlineOutput);
                    caller = inlineOutput.toString();
                    hasCrossRefs = true;
                } else {
                    // Other markers get full inline expansion; expandMarkup receives the chapter
                    // field set by the last renderChapter or renderSection.
                    caller = expandMarkup(book, chapter, caller, notes, context);
                }
            }
        
            String content;
            // \fp closes the current footnote paragraph span and opens another, continuing in the
            // last style; currentStyle is not changed.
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

    /**
     * Maps a verse of the context chapter onto the numbering of a pane's chapter: mapFrom the
     * source chapter's scheme into the shared one, then mapTo the pane chapter's scheme. A source
     * without mapping passes the unmapped locator to mapTo; a pane without mapping returns the
     * mapFrom result, which is null when neither chapter has a mapping. Callers treat null as "use
     * the verse label as it is".
     */
    private BookLocator resolveVerseRef(Chapter chapter, Passage paragraph, Paragraph para, String verse) {
        BookLocator verseRef = new BookLocator(chapter.getId(), paragraph.getNumber(), verse);
        // A null from mapFrom leaves verseRef unmapped rather than replacing it.
        BookLocator resolvedRef = (chapter.hasVerseMapping() ? chapter.getVerseMapping().mapFrom(verseRef) : null);

        if (resolvedRef != null) {
            verseRef = resolvedRef;
        }

        return (para.getChapter().hasVerseMapping() ? para.getChapter().getVerseMapping().mapTo(verseRef) : resolvedRef);
    }

    /**
     * BEFORE and AFTER items are tied to verses and match only when the range holds the locator's
     * verse number; TOP and BOTTOM belong to the whole passage and match any verse; other
     * placements never match.
     */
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

    /**
     * Second linking pass, run when the first pass found book names: for each category of names
     * the collector gathered, every abbreviation of the book is tried, longest first so a long
     * abbreviation is matched before a shorter one it contains. Each builds a reference pattern
     * whose book-name part is the abbreviation or a single word character, and replaceReferences
     * is run again over the text updated so far.
     */
    private String applyLinkPatterns(NoteRegistry notes, Book book, Chapter chapter, String displayText, String currentText, LinkCollector linkCollector) {
        String updatedText = currentText;

        StringUtils.cleanList(linkCollector.getCategories());
        linkCollector.setEnabled(true);
        // Sorts descending by length; see LengthComparator.
        LengthComparator sorter = new LengthComparator();
        Iterator categoryIter = linkCollector.getCategories().iterator();
        
        while (categoryIter.hasNext()) {
            String category = (String) categoryIter.next();
            List<String> patterns = book.getAbbreviations(category);

            // Longer abbreviations are tried first
            Collections.sort(patterns, sorter);
            // A fresh count per category; it marks the category's last abbreviation to the
            // collector through setLast.
            Iterator<String> patternIter = patterns.iterator();
            int count = 0;
            
            while (patternIter.hasNext()) {
                String abbreviation = patternIter.next();

                // Dots are escaped so "Gen." matches a literal dot rather than any character.
                abbreviation = abbreviation.replace(".", "\\.");
                // The separators and extra material current at this point shape the pattern, so
                // loadSettings must have run for this book.
                Pattern pattern = buildPattern(abbreviation + "|\\w", book);
                linkCollector.setLast(count == patterns.size() - 1);
                updatedText = replaceReferences(pattern, updatedText, notes, linkCollector, book, chapter, displayText);
                ++count;
            }
        }
        
        return updatedText;
    }

    /**
     * Writes one pane's share of the current verse in verse-by-verse layout inside a div classed
     * verse-by-verse-verse and verse-by-verse-N. The verse is mapped into the pane's numbering,
     * which may switch to another chapter; tokens are then copied from the pane's saved start
     * index while they belong to the verse, and the index where copying stopped is saved so the
     * next verse continues from there.
     */
    private void appendVerseBlock(int verseIndex, Paragraph para, StringBuilder html, NoteRegistry notes, RenderContext context) {
        String cssClass = "verse-by-verse-verse verse-by-verse-" + verseIndex;
        String verseNumber = context.getVerseNumber();
        // A null result means no mapping applies, and the verse label of the context is used as it
        // is.
        BookLocator verseRef = resolveVerseRef(context.getChapter(), context.getParagraph(), para, verseNumber);

        // Nothing to show when verses 1 and 2 both map to verse 0
        if (verseRef != null && verseNumber != null && verseNumber.equals("1") && verseRef.getVerseNumber() == 0) {
            // Verse 1 mapped to verse 0 is skipped only when verse 2 maps to 0 as well; verse 1
            // alone mapping to 0 is still written.
            BookLocator nextRef = resolveVerseRef(context.getChapter(), context.getParagraph(), para, "2");
            if (nextRef != null && nextRef.getVerseNumber() == 0) {
                return;
            }
        }

        Passage selection = para.getParagraph();

        // When the mapped verse lies in another chapter of the pane, copying switches to that
        // chapter's paragraph and the listener is told it was rendered.
        if (verseRef != null && verseRef.getChapterNumber() != selection.getNumber()) {
            selection = para.getChapter().findParagraph(verseRef.getChapterNumber());
            notifyRendered(para.getBook(), para.getChapter(), selection);
        }

        // The mapped label wins; without a mapping the context's verse number is used.
        String activeVerse = verseRef != null ? verseRef.getVerseLabel() : verseNumber;
        // A valid label such as "3-4" becomes a VerseRange for overlap tests; an invalid label
        // leaves range null.
        VerseRange range = VerseRange.isValid(activeVerse) ? new VerseRange(activeVerse) : null;

        openDiv(html, cssClass);

        // True only when starting at the first token; it lets an opening paragraph marker before
        // verse 0 or 1 be kept.
        boolean firstTag = para.getStartIndex() <= 0;
        boolean started = false;

        for (int idx = para.getStartIndex(); idx < selection.getTokens().size(); ++idx) {
            Token token = selection.getTokens().get(idx);
            String tagName = token.getMarker();
            AbstractCollection types = ElementTypes.getTypes(getStyleCatalog().getStyle(tagName));
            // Once the verse has started, a non-inline token is kept; this value carries over for
            // non-verse tokens, while verse-number tokens are tested against the active verse only
            // when it is false.
            boolean include = started && !token.isInline();

            if (include || !types.contains(BlockType.VERSE_NUMBER)) {
                // Before any verse number is seen, a paragraph marker or a "d" token at the very
                // start counts as part of verse 0 or 1.
                if (activeVerse != null && (activeVerse.equals("0") || activeVerse.equals("1")) && firstTag
                        && (types.contains(BlockType.PARAGRAPH) || tagName.equals("d"))) {
                    include = true;
                }
            } else {
                String currentVerse = token.getNumber();

                // Exact label match first. A range token such as "3-5" is kept when it covers the
                // active range (for active "4", "3-5" covers it); if no range had been built one
                // is made from the label and overlap is enough; a single number is kept when it
                // overlaps the active range.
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

                // firstTag is cleared at the first verse number, so only markers before it get the
                // opening-paragraph rule.
                firstTag = false;
            }

            // The first excluded token after the verse started ends it, and its index is stored on
            // the pane so the next verse starts there; excluded tokens before the start are
            // skipped.
            if (!include) {
                if (started) {
                    para.setStartIndex(idx);
                    break;
                }
            } else {
                started = true;

                // Headings other than "d" and blank lines are dropped. Each paragraph, poetry or
                // list token closes the current pane div and opens another with the same classes,
                // keeping the pane's line breaks.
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
    
    /**
     * Formats the number with Locale.US so the digits are ASCII whatever the default locale, then
     * lets the book build the chapter label.
     */
    public static String formatChapterKey(Book book, Chapter chapter, int number) {
        String chapterNumber = String.format(Locale.US, "%d", new Object[]{number});
        return book.formatChapter(chapter, chapterNumber);
    }

    /**
     * Upper bound on how many chapters renderPopup chains for a reference spanning chapters; 3 is
     * the first chapter plus at most two more.
     */
    private int getMaxChainLength() {
        return 3;
    }

    /**
     * Handles a verse-number token. It closes the open section and flushes any queued paragraph,
     * then, unless the verse is empty and empty verses are hidden, records the verse number, sets
     * its level info, opens a block or verse-block div or adds a space, and writes a "v" anchor
     * for HTML and EPUB. It writes pending text, runs the BEFORE formatters, writes a drop cap at
     * paragraph start, opens the verse div with its highlight style and writes the verse number
     * unless verse 1 is hidden after a drop cap.
     */
    private void renderVerse(ChapterSelector chapterSelector, StringBuilder html, NoteRegistry notes, RenderContext context, int index, boolean onlyWithText, Token token, StyleIndex styleIndex, boolean dropCapFirstVerse) {
        boolean showVerseNumber = true;

        closeSection(html, context);
        writeQueuedParagraph(html, notes, context);

        String currentVerseNo = context.getVerseText();
        // True when the verse token has text, or when a non-heading token with text follows before
        // the next verse; with onlyWithText (the hide-empty-verses option) set, a verse without
        // text starts nothing.
        boolean isLastVerseOfChapter = hasTextAfter(chapterSelector, currentVerseNo, index);
        boolean startsVerse = !onlyWithText || isLastVerseOfChapter;

        if (startsVerse) {
            context.setVerseNumber(token.getNumber());

            // Level info is reset for each verse: type and name from the verse's level entry, or
            // NONE and "", index 0, and marked only for VERSE_LEVEL entries.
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

            // Three ways to separate verses: a numbered block div with id "verseblock-<n>", a
            // plain verse-block div, or a single space when the context asks for one.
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
					// The verse number passes through toIdentifier before becoming the anchor id
					// "v<n>", the target of the "#v" fragments built by getFileName and
					// buildHtmlReference.
					String verseNumber = StringUtils.toIdentifier(context.getVerseNumber());

					html.append("<a id=\"").append("v").append(verseNumber).append("\"></a>");
                    break;
                default:
                    break;
            }

            context.setVerseStarted(true);
        }

        // Text held back before the verse is written after the verse's opening markup, then the
        // queue is cleared and marked written.
        if (context.hasPendingText()) {
            html.append(context.getPendingText());
            context.clearPendingText();
            context.setPendingWritten(true);
        }

        // BEFORE items (annotations, videos, plan box) for this verse go ahead of the verse div.
        applyFormatters(Formatter.BEFORE, html, notes, context);

        ChapterNumberFormat format = context.getChapterNumberFormat();
        ChapterNumberFormat dropCap = ChapterNumberFormat.DROP_CAP;

        // With the drop-cap format the chapter number is written at the first verse of a
        // paragraph; clearing the text and flag stops a second one.
        if (format == dropCap && context.isAtParagraphStart()) {
            appendDropCap(html, context);
            context.setDropCapText("");
            context.setAtParagraphStart(false);
        }

        if (startsVerse) {
            String verseNumber = context.getVerseNumber();
            // The verse's highlight style sets the hlp class of the APP verse div.
            StyleSink styles = styleIndex.getVerseStyle(verseNumber);

            // Bookmarks and note marks of this verse are stored in fields; appendNotesAndBookmarks
            // writes and clears them later.
            annotations = styleIndex.getAnnotations(verseNumber);
            crossRefData = styleIndex.getCrossReferences(verseNumber);

            // In phrase-level audio the div id comes from the next file name, which advances the
            // context's file index.
            if (context.getLevelType() == LevelType.PHRASE_LEVEL) {
                appendVerseDiv(html, PhraseSpan.buildId(verseNumber, getFileNameOf(context)), styles, context);
            } else {
                appendVerseDiv(html, verseNumber, styles, context);
            }

            context.setOffset(0);

            String verseText = context.getVerseText();
            int promptEnd;
            String verseString;

            // A leading \vp ... \vp* gives the verse number to display
            if (verseText.startsWith("\\vp") && (promptEnd = verseText.indexOf("\\vp*")) > 0) {
                // "\vp " and "\vp*" are four characters each, so for "\vp 3a\vp* In the" the shown
                // number is "3a" and the verse text becomes "In the"; the indexOf test needs the
                // closing marker after position 0.
                verseString = verseText.substring(4, promptEnd).trim();
                verseText = verseText.substring(promptEnd + 4).trim();
            } else {
                verseString = verseNumber;
            }

            context.setVerseText(verseText);

            // Verse 1's number is hidden only when the first verse number is not to be shown, the
            // chapter uses a drop cap and the hide-verse-number-1 option was passed.
            if (verseNumber.equals("1") && context.showsFirstVerseNumber() == false && context.getChapterNumberFormat() == dropCap && dropCapFirstVerse) {
                showVerseNumber = false;
            }

            if (showVerseNumber) {
                appendVerseNumber(verseString, html, context);
            }
        }
    }

    /**
     * Builds the four targets of the top navigation bar: chapter 1 of the previous and next entry
     * in the module's list, and the previous and next paragraph numbers of this chapter. A missing
     * target becomes "", which appendNavigationBar treats as absent; paragraph 1 gets no
     * previous-chapter link, and a chapter not in the list (index -1) gets no book links.
     */
    private void appendNavigation(StringBuilder builder, Chapter chapter, Passage currentVerse, String cssClass) {
        Book module = currentModule != null ? currentModule : this.book.getCurrentBook();
        List<Chapter> books = module.getBooks();
        int index = books.indexOf(chapter);
        // A null passage counts as number 0, so the next-chapter test looks for paragraph 1.
        int number = currentVerse != null ? currentVerse.getNumber() : 0;
        appendNavigationBar(builder, chapter, currentVerse, cssClass,
                index > 0 ? navigationLink(module, books.get(index - 1), 1) : "",
                number > 1 ? navigationLink(module, chapter, number - 1) : "",
                index >= 0 && index + 1 < books.size() ? navigationLink(module, books.get(index + 1), 1) : "",
                chapter.getParagraph(number + 1) != null ? navigationLink(module, chapter, number + 1) : "");
    }

    // The page of a chapter of a book
    private String navigationLink(Book module, Chapter target, int number) {
        // The verse part is empty, so the link has no "#v" fragment and opens at the top of the
        // page.
        return buildHtmlReference(module, new BookLocator(target.getId(), number, ""));
    }

    /**
     * Takes milliseconds: 12340 gives "12.34" and 1500 gives "1.5", with a '.' decimal point
     * whatever the locale.
     */
    private String formatSeconds(int totalSeconds) {
        return this.numberFormat.format(totalSeconds / 1000.0).replace(',', '.');
    }

    /**
     * A non-breaking space in the "vsp" style, placed between a note's marker and its text.
     */
    private String getVerseSuffix() {
        return wrapStyle("vsp", nonBreakingSpace);
    }

    /**
     * Ends a block in order: the paragraph is closed before queued notes are flushed so they
     * follow it, then the context is marked as at paragraph start (for drop caps) and its
     * paragraph state reset.
     */
    private void appendBlockEnd(StringBuilder html, NoteRegistry notes, RenderContext context) {
        closeParagraph(html, context);
        writeQueuedParagraph(html, notes, context);
        context.setAtParagraphStart(true);
        context.resetParagraph();
    }

    /**
     * Writes the top navigation bar: << and < buttons, the book selector, the chapter selector,
     * then > and >> buttons. Each button pair appears when either of its targets is non-empty, so
     * one side of a pair may carry an empty href. A selector becomes a menu toggle only when its
     * pair has a target, and the chapter selector is left out when there is no passage.
     */
    public static void appendNavigationBar(StringBuilder b, Chapter c, Passage paragraph, String cssClass, String prevBook, String prevChap, String nextBook, String nextChap) {
        String bookName = c.getName();
        // Book and chapter navigation are judged separately, so a one-chapter book can still show
        // book buttons.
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

        // The toggle functions are defined in the menu script included by appendHtmlScripts.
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
        // Introduction passages show "i" in place of a number.
        if (paragraph != null) {
            pNum = paragraph.isIntroduction() ? "i" : paragraph.getLabel();
            String chapLabel = "&nbsp;&nbsp;" + pNum + "&nbsp;&nbsp;";

            if (hasChapNav) {
                // toggleChapterMenu receives the chapters, hasIntro and baseRef variables written
                // by writeChapterScript.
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

    /**
     * Only png, jpg and jpeg count, in any letter case.
     */
    private boolean isImageFile(String filePath) {
        String ext = StringUtils.getFileExtension(filePath);

        return ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
    }

    /**
     * Reads a book's reference and note settings into the fields used while rendering it. A null
     * book leaves earlier values in place and only resets the quote sets to their defaults. It
     * runs at the start of renderParagraphs, renderFootnotes and findLinks, so links and callers
     * follow the book being rendered.
     */
    private void loadSettings(Book book, Chapter chapter) {
		if (book != null) {
			Settings settings = book.getSettings();
			
			this.showScriptureRefs = settings.getBoolean("show-scripture-refs");
			// Scripture reference links and \xt id links are switched by the same setting.
			this.idLinksEnabled = this.showScriptureRefs;
			// The setters are used rather than plain assignments so the cached patterns built from
			// the old separators are dropped.
			this.setChapterVerseSeparator(settings.getString("ref-chapter-verse-separator", ":"));
			this.setVerseRangeSeparator(settings.getString("ref-verse-range-separator", "-"));
			this.chapterRangeSeparator = settings.getString("ref-chapter-range-separator", "—");
			// rangePattern is built from chapterRangeSeparator and is rebuilt on next use.
			this.rangePattern = null;
			this.refVerseListSeparator = settings.getString("ref-verse-list-separator", ",");
			this.escapeSource = settings.getString("ref-extra-material", "");
			this.footnotesEnabled = settings.getBoolean("show-footnotes");
			this.footnoteCaller = book.getFootnoteStyle();
			// Both caller symbols fall back to the default style's symbol when the book sets none.
			final FootnoteStyle dft = FootnoteStyle.DEFAULT;

			this.footnoteCallerSymbol = settings.getString("footnote-caller-symbol", dft.getSymbol());
			this.crossRefsEnabled = settings.getBoolean("show-cross-refs");
			this.crossRefCaller = book.getCrossRefStyle();
			this.crossRefCallerSymbol = settings.getString("crossref-caller-symbol", dft.getSymbol());
			this.fullWidth = settings.getBoolean("study-bible-explanatory-text-box");
			this.annotationNotes = settings.getBoolean("study-bible-explanatory-text-collapsible");
			
			// Sorting comes before escaping: the sort splits on '|', and escaping leaves '|'
			// alone, so the result stays an alternation of literal texts ordered longest first and
			// the regex tries the longest text first.
			if (StringUtils.isNotEmpty(this.escapeSource)) {
				this.sortKeysByLength();
				this.escapeSourceForRegex();
			}

			// Computed after the other settings, using the chapter's own "show-verse-numbers"
			// override when present.
			this.showingVerseNumbers = this.isShowingVerseNumbers(chapter);
		}
		
		// Outside the null check so a null book still resets the quote sets.
		this.initQuotes(book);
    }

    /**
     * Links the web app manifest and touch icon by relative paths, so both files must sit next to
     * the exported page.
     */
    private void appendManifestLinks(StringBuilder output) {
        this.appendLine(output, "");
        this.appendLine(output, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
        this.appendLine(output, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
        this.appendLine(output, "");
    }

    /**
     * The last stage of inline rendering. In order: bracket templates, illustration macros, the
     * remaining backslash macros, then typography: '~' and literal no-break spaces become the
     * nonBreakingSpace text, zero-width spaces become <wbr>, and spaces inside « » and before ?
     * and ! are made non-breaking so a sign cannot wrap to a line of its own; " // " line
     * separators and \zbr breaks are handled last.
     */
    private String formatText(String text, NoteRegistry notes, RenderContext context) {
        if (text.contains("[")) {
            text = renderWithContext(text, "text", notes);
        }

        // Illustration macros are handled before expandMacros sees the other backslash markers.
        if (text.contains("\\fig")) {
            text = replaceLinkMacros(text, notes, context);
        }

        if (text.contains("\\")) {
            text = expandMacros(text);
        }

        // The replaceAll calls read nonBreakingSpace as a replacement string, so it must not
        // contain '$' or '\'.
        if (text.contains("~")) {
            text = text.replaceAll("~", nonBreakingSpace);
        }

        if (text.contains("\u00A0")) {
            text = text.replaceAll("\u00A0", nonBreakingSpace);
        }

        // Only when zeroWidthBreaks is set, that is when settings do not ask for plain text.
        if (zeroWidthBreaks && text.contains("\u200B")) {
            text = text.replaceAll("\u200B", "<wbr>");
        }

        // French-style spacing: "« mot »" becomes « and » joined to the word by non-breaking
        // spaces.
        if (text.contains("« ")) {
            text = text.replaceAll("« ", "«" + nonBreakingSpace);
        }

        if (text.contains(" »")) {
            text = text.replaceAll(" »", nonBreakingSpace + "»");
        }

        // The '?' is escaped in the pattern; '!' needs no escaping.
        if (text.contains(" ?")) {
            text = text.replaceAll(" \\?", nonBreakingSpace + "?");
        }

        if (text.contains(" !")) {
            text = text.replaceAll(" !", nonBreakingSpace + "!");
        }

        // In HTML a " // " separator becomes a plain space; collectText turns the same separator
        // into a newline for plain text.
        if (text.contains("//")) {
            text = stripDoubleSlashes(text);
        }

        if (text.contains("\\zbr")) {
            text = replaceLineBreaks(text);
        }

        return text;
    }

    /**
     * Returns false when any token from verseIndex up to the next "v" token has content, and true
     * otherwise, including when no "v" follows. The first token is read before the loop test, so
     * verseIndex must be in range.
     */
    private boolean isLastVerseInBlock(ChapterSelector selection, int verseIndex) {
        Token token = selection.get(verseIndex);

        while (verseIndex < selection.size() && !token.getMarker().equals("v")) {
            if (token.hasContent()) {
                return false;
            }

            ++verseIndex;

            if (verseIndex < selection.size()) {
                token = selection.get(verseIndex);
            }
        }

        return true;
    }

    /**
     * Reads the display options once, from the constructor; highlight words needs both
     * "wj-enabled" and "show-red-letters".
     */
    private void loadDisplayFlags() {
        this.showChapterNumbers = this.isOptionEnabled("show-chapter-numbers");
        this.macroEnabled = this.isOptionEnabled("show-illustrations");
        this.useZoomLinks = this.isOptionEnabled("zoom-illustrations");
        this.highlightWords = this.isOptionEnabled("wj-enabled") && this.isOptionEnabled("show-red-letters");
        this.glossaryEnabled = this.isOptionEnabled("show-glossary-words");
        // <wbr> break hints are kept out of plain-text output.
        this.zeroWidthBreaks = this.settings.isPlainText() == false;
    }

    /**
     * Writes an inline style element; the default styles go into styleBuilder between the tags
     * written by writeLine.
     */
    private void appendStyles(Book book, Chapter chapter) {
        this.writeLine("<style type=\"text/css\">");
        this.appendDefaultStyles(styleBuilder, book, chapter);
        this.writeLine("</style>");
    }
    /**
     * True between the <table> writeTableRow opens and the </table> it writes when the next token
     * is not "tr"; resetLayout clears it between pages.
     */
    private boolean tableOpen = false;
    // number of footnote markers handed out so far
    private int footnoteCount = 0;
    /**
     * Cache for getTagPattern, built once.
     */
    private Pattern searchPattern = null;
    /**
     * Cache for getSearchPattern; the separator setters null it so it is rebuilt with the new
     * separators.
     */
    private Pattern altVerseRefPattern = null;
    /**
     * Cache for matchesSpecialSyntax.
     */
    private Pattern linkPattern = null;
    /**
     * Set by renderChapter from whether the passage's tokens carry notes; read by
     * isHeadingWritten.
     */
    private boolean hasNote = false;
    /**
     * Read by isSideMenuEnabled; decides whether the top toolbar and menus are written and how far
     * the content is pushed down.
     */
    private boolean sideMenuEnabled;
    /**
     * Characters that end an audio phrase, unescaped from the "audio-phrase-end-chars" option;
     * null means no character ends a phrase.
     */
    private String audioPhraseEndChars;
    /**
     * When non-null, overrides the body background both in the body tag's style attribute and in
     * the style sheet's body rule, whose old value appendStyleSheet puts back afterwards.
     */
    private String backgroundColor;
    /**
     * The note registry of the page being written; finishContext and formatWithNotes set it, and
     * resolveReference passes it on when resolving links.
     */
    private NoteRegistry context;
    /**
     * The book context from setBook: the modules of the collection, config, plans, media,
     * resources and the style catalog.
     */
    private BookContext book;

    private String getAudioUrl(Chapter chapter, Passage p) {
        Footnote n = chapter.getAudio(p);
        if ((n == null) || !n.hasAudio()) {
            return "";
        }
        String audioFileName;
        if (n.hasMultipleFiles()) {
            audioFileName = n.getFiles().get(0).getValue();
        } else {
            audioFileName = n.getFile().getValue();
        }

        // The export settings come from the project config, not from the book being rendered.
        Settings settings = book.getProjectConfig().getSettings();
        String pathType = settings.getValue("export-html-audio-path-type");
        if ("path".equals(pathType)) {
            String path = settings.getValue("export-html-audio-path");
            return path + "/" + StringUtils.getFileName(audioFileName);
        }

        // a bare file name is resolved against the base directory
        if (!audioFileName.contains("\\") && !audioFileName.contains("/")
                && StringUtils.isNotEmpty(getBaseDir())) {
            // Only bare names are joined to the base directory; names with a path and the case of
            // no base directory are kept as they are.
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
    private static boolean shouldLinkReferences(RenderContext renderContext) {
        // Holds the introduction result; the glossary test below can return true on its own.
        boolean isIntroAdded = false;
        if (renderContext.isParsingReferences()) {

            // check intro references
            if (renderContext.isIntroduction()) {
                // Introductions are linked only when the book sets "ref-parse-introductions".
                if (renderContext.getBook().getSettings().isTrue("ref-parse-introductions")) {
                    isIntroAdded = true;
                }
            }

            // check glossary references
            boolean glossaryByPass = (renderContext.isGlossaryRestricted() && !renderContext
                    .getChapter().isGlossary());
            // The glossary setting is skipped only when parsing is restricted to glossaries and
            // this chapter is not one; otherwise "ref-parse-glossary" alone turns linking on for
            // any chapter.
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
        // Pops tokens from the end while the last one is a section heading or has no text, so a
        // popup does not end with a heading that belongs to the next section; styles are re-read
        // for each new last token.
        if (!verseRanges.isEmpty()) {
            Token token = verseRanges.get(verseRanges.size() - 1);
            AbstractCollection styles = getStyleCatalog().getStyles(
                    token.getStyleName());

            while (!verseRanges.isEmpty()
                    && (styles.contains(BlockType.SECTION_HEADING)
                    || !token.hasText())) {
                // remove the last item in stack
                verseRanges.remove(verseRanges.size() - 1);

                if (!verseRanges.isEmpty()) {
                    token = verseRanges.get(verseRanges.size() - 1);
                    styles = getStyleCatalog().getStyles(token.getStyleName());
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
    private void appendTopMenu(StringBuilder html, Chapter c, Passage p) {
        // Without the side menu nothing is written, neither menus nor toolbar.
        if (!isSideMenuEnabled()) {
            return;
        }
        // Empty containers that the menu script fills when a selector is clicked.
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

    /**
     * Tests a character against the phrase-end set plus the extra key characters; with set ".!?"
     * and key ";" a ';' counts. With no set loaded (null) nothing counts, even a character in key.
     */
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
        // Nothing is written when computeParallelVerses found no other panes.
        if ((verseParagraphs != null) && (verseParagraphs.length > 0)) {
            openDiv(html, "verse-by-verse-block");
            // n counts every slot, empty ones too, so pane n keeps the class verse-by-verse-n
            // matching the rule writeVerseStyles wrote for module n.
            int n = 1;
            for (Paragraph block : verseParagraphs) {
                if (block != null && block.hasContent()) {
                    appendVerseBlock(n, block, html, context, renderContext);
                }
                n++;
            }
            closeDiv(html);
        }
    }

    /**
     * Builds the body of one passage: body tag with class, direction and optional background; for
     * HTML export the top menu and content div; the passage's image; for the first passage the
     * chapter-level tokens; the passage itself (poetry chapters through writeChapterBody, others
     * through the passage's selector); edit-mode notes; footers; the HTML audio toolbar; the
     * selection script when footnotes are enabled; and the scripts. The passage's registry is
     * reset first so note numbering restarts for each passage.
     */
    private String renderChapterBody(Book book, Chapter chapter, Passage p) {
        final boolean htmlExport = outputFormat == OutputFormat.HTML;
        final boolean epubExport = outputFormat == OutputFormat.EPUB;
        StringBuilder html = new StringBuilder();
        html.setLength(0);

        // Loaded before rendering because markAudioPhrases reads these characters.
        loadAudioPhraseEndChars(book, chapter);
        // Numbers handed out for notes, links and videos start again for this passage.
        p.getNoteRegistry().reset();

        String bodyClass = getBodyClass(chapter);

        // The direction attribute follows the book's direction for this chapter.
        String dir = " dir=\"" + book.getTextDirection(chapter).getCssName() + "\"";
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
            // The image is shown only when the chapter has images and this passage has one.
            if (chapter.hasImages() && p.hasImage()) {
                String imgSrc = prefixAnchor(p.getImage(), book,
                        chapter);
                html.append("<img src=\"");
                html.append(imgSrc);
                html.append("\" />");
                html.append(CssConstants.NEWLINE);
            }
        }

        // Links resolved while rendering register in this passage's registry.
        finishContext(p.getNoteRegistry());

        // Passage numbers 0 and 1 carry the chapter-level tokens ahead of the text.
        if (p.getNumber() <= 1) {
            RenderContext renderContext = new RenderContext();
            appendChapterVerses(book, chapter, html, p.getNoteRegistry(),
                    renderContext);
        }

        // Poetry renders the chapter's whole content rather than this passage's selection.
        if (p.isPoetry()) {
            writeChapterBody(book, chapter, html);
        } else // normal text
        {
            appendFormattedBlock(book, chapter, p, html);
        }

        if (isEditMode()) {
            appendReferenceLinks(book, p, html);
        }
        // Footers of the module and of any verse-by-verse panes.
        appendFooters(book, chapter, html);

        html.append(CssConstants.NEWLINE);

        // The content div opened above is closed before the audio toolbar, which stays outside the
        // scrolling content.
        if (htmlExport) {
            html.append("</div>"); // content
            html.append(CssConstants.NEWLINE);
            appendFootnotes(html, chapter, p);
        }
        // isFootnotesEnabled needs both the footnote setting and included scripts.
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
        // Each call consumes a name: the index moves on, so calling it only to read a name would
        // skip one; getLastPhraseLabel reads back the last one consumed.
        String fileName = FileNames.forLocator(renderContext.getFileIndex());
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
    private boolean isSameChapterRef(Book book, Chapter chapter, Passage p,
            MediaCache cache) {
        // Only caches holding a reference can point at a chapter.
        if (!cache.isReference()) {
            return false;
        }

        BookLocator locator = null;
        // The parsed locator is kept on the cache so the text is parsed only once per cache entry.
        if (cache.hasParsed()) {
            locator = cache.getParsed();
        } else {
            locator = new BookLocator(cache.getText());
            cache.setParsed(locator);
        }

        // a reference into another module never points at this chapter
        if (locator.isCrossModule()
                && !locator.getModuleId().equals(book.getId())) {
            // A reference into another module cannot point at this chapter.
            return false;
        }

        // A match needs both the chapter id and the passage number.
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
        // Rewrites each src attribute whose value ends in png, jpg, jpeg or gif (any case): the
        // folder part is dropped and the file name resolved by prefixAnchor, written back in
        // double quotes. Other src values are copied unchanged.
        StringBuffer sb = new StringBuffer(html.length());
        // Matches src or SRC with either quote; the lazy group stops at the first closing quote.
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
            // Quoted so '$' or '\' in a path is copied literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(quoted));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Scales the app image width by this chapter's page width, or the book's when the chapter sets
     * none, over the main module's width. Example: image width 600, main 1000, chapter 500 give
     * ratio 0.5 and 300.
     */
    public int computeImageWidth(Book book, Chapter ch) {
        int bookWidth = this.book.getMainModule().getPageSize().getWidth();
        int currentBookWidth = book.getPageSize().getWidth();
        int chapterWidth = (ch == null || ch.getPageSize().isEmpty()) ? currentBookWidth
                : ch.getPageSize().getWidth();
        double ratio = (double) chapterWidth / bookWidth;
        return (int) ((settings.getImageWidth()) * ratio);
    }

    /**
     * Writes a verse number when verse numbers are shown. For end-of-ayah scripts the number gets
     * a leading right-to-left mark and the &#x06dd; sign, repeated after a range dash; other
     * right-to-left text with default alignment gets a leading mark and one before the dash, so a
     * range keeps its order. App output wraps the number in a "V-<n>" link.
     */
    private void appendVerseNumber(String n, StringBuilder html,
            RenderContext renderContext) {
        if (showingVerseNumbers) {
            Book book = renderContext.getBook();
            Chapter ch = renderContext.getChapter();
            // The book formats the number, so the digits and the range dash follow the book's
            // numbering.
            String formattedNumber = book.formatVerseNumber(ch, n);
            TextDirection direction = book.getTextDirection(ch);
            boolean isRange = formattedNumber.contains("-");

            String verseClass = "v";
            // right-to-left mark
            String rtl = "&#x200f;";
            String ayah = "v ayah";
            if (direction.getMarkerType() == VerseMarkerType.END_OF_AYAH) {
                verseClass = ayah;
                formattedNumber = rtl + "&#x06dd;" + formattedNumber;
                if (isRange) {
                    // With no mark yet before the dash, "3-4" becomes
                    // "&#x200f;&#x06dd;3&#x200f;-&#x06dd;4"; if the mark is already there only the
                    // sign is added after the dash.
                    if (formattedNumber.contains(rtl + "-")) {
                        formattedNumber = formattedNumber.replace("-", "-"
                                + "&#x06dd;");
                    } else {
                        formattedNumber = formattedNumber.replace("-", rtl + "-"
                                + "&#x06dd;");
                    }
                }
            } else if (direction.isRightToLeft()
                    && (direction.getAlignment() == TextAlignment.DEFAULT)) {
                // The leading mark keeps a number at the start of right-to-left text from being
                // laid out left-to-right.
                formattedNumber = rtl + formattedNumber;
                if (isRange && !formattedNumber.contains(rtl + "-")) {
                    formattedNumber = formattedNumber.replace("-", rtl + "-");
                }
            }

            // Only the in-app view makes the number a "V-" link; HTML and EPUB show plain text.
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

    private String renderFirstParagraph(Book book, Chapter chapter) {
        return renderChapterBody(book, chapter, chapter.getFirstParagraph());
    }

    /**
     * The white icon suits dark themes, the black one light themes.
     */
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
            // The registry index gives the element id "VIDEO<index>" that playOnlineVideo and
            // playVideoFile fill, and the "VIDEO-<index>" host link.
            int index = registry.getVideoIndex(m);
            String id = "VIDEO" + index;
            // A video without a file gets an empty poster url.
            String poster = getPosterImage(m);
            String play = getVideoPlayIconName();
            String css = "video-container";

            b.append(CssConstants.NEWLINE);
            b.append(CssConstants.NEWLINE);

            b.append(divStart("video-block"));
            b.append(CssConstants.NEWLINE);

            // create the div class for the video element
            MediaType mt = m.getType();
            String responsive = "video-container";
            // JESUS videos use the calc() variant where supported; the listed types get their own
            // CSS name plus the 16:9 class; NONE gets 16:9 alone; any other type keeps the plain
            // container class.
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
            String idAttribute = (" id=\"" + id + "\"");
            String styleAttribute = (" style=\"background-image:url('" + poster + "');\"");
            String classAttribute = (" class=\"" + responsive + "\"");
            b.append("<div" + classAttribute + idAttribute + styleAttribute + ">");
            b.append(CssConstants.NEWLINE);
            // Three play modes, tried in order: a "VIDEO-<n>" link when useVideoLinks, an inline
            // player for online items, or a local file under "video/". With none of these the
            // container shows only the poster.
            if (useVideoLinks()) {
                String anchor = ("VIDEO-" + index);
                String anchorStyle = "href=\"" + anchor + "\"";
                b.append("<a " + anchorStyle + "><img src=\"" + play
                        + "\"/></a>");
                b.append(CssConstants.NEWLINE);
            } else if (m.isOnline()) {
                // isDropBox items play their URL directly as a file; other online items get an
                // autoplay embed URL for playOnlineVideo.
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
            // Closes the outer video-block div opened at the start; the title, when shown, sits
            // inside it below the container.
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
        // Renders a popup for a reference: the verse ranges it covers are collected from the
        // chapter, trailing headings trimmed, and the result rendered under a "ref" title, with a
        // launch icon when enabled.
        StringBuilder html = new StringBuilder();
        html.setLength(0);

        // Links resolved while rendering the popup register in its registry.
        finishContext(registry);

        Chapter chapter = book.getChapter(locator.getChapterId());
        // p stays null when the chapter or the paragraph is missing; the popup then holds only its
        // title.
        Passage p = null;
        if (chapter != null) {
            p = chapter.getParagraph(locator.getChapterNumber());
        }

        // Body
        ChapterSelector verseRanges = new ChapterSelector();
        boolean hasMoreChapters = false;
        if (p != null) {
            // A reference spanning chapters collects the start verse to the end of the first
            // chapter, then whole chapters, then the end chapter up to the end verse, with at most
            // getMaxChainLength chapters: for 3:16-5:2 that is 3:16 to the end, chapter 4, and 5
            // up to verse 2. An end chapter further away is cut off after the third chapter.
            if (locator.spansChapters()) {
                // last verse number of the first chapter of the range
                int ln = StringUtils
                        .toInt(p.getLastVerse());

                addVerseRange(p, verseRanges, locator.getStartVerse(), ln);
                Passage current = p;
                int maxNbChapter = getMaxChainLength();
                int numberOfAddedChapter = 1;
                while (!hasMoreChapters
                        && numberOfAddedChapter < maxNbChapter) {
                    current = chapter.getNextParagraph(current);

                    if (current != null) {
                        if (current.getNumber() == locator.getEndChapter()) {
                            addVerseRange(current, verseRanges, 0,
                                    locator.getEndVerse());
                            // Reaching the end chapter ends the loop.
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
                // A single verse has no end (0 or less), so the start verse is used as the end.
                if (endIndex <= 0) {
                    endIndex = locator.getStartVerse();
                }
                addVerseRange(p, verseRanges, locator.getStartVerse(),
                        endIndex);
            }
            // Removes trailing headings and empty tokens collected at the end of the range.
            trimStack(verseRanges);
        }

        // Append html body
        String bodyTag = "<body class=\"" + "scrpopup" + "\">";
        html.append(bodyTag);

        if (isLaunchLinkEnabled()) {
            // The launch link carries the locator's number in the registry's table, as "L-<n>".
            int launchId = registry.getLocatorTable().register(locator);
            String classes = floatClass();
            html.append(divStartStyled("icon-launch "
                    + classes, null));
            String launchImage = getLaunchIconPath();
            String launchHtml = "<img src=\"" + launchImage + "\" />";
            html.append("<a href=\""
                    + "L" + "-" + launchId + "\">" + launchHtml + "</a>");
            html.append(divEnd());
        }

        html.append(div("ref", null, span("ref", this.book.getReferenceTitle(book,
                locator))));
        // Phrase-end characters are loaded for the popup's chapter before rendering.
        loadAudioPhraseEndChars(book, chapter);

        if (!verseRanges.isEmpty()) {
            renderParagraphs(verseRanges, book, chapter, p, html,
                    registry);
        }

        html.append("</body>");
        return html.toString();
    }

    private boolean isInCurrentChapter(BookLocator locator) {
        // Without a chapter list the answer is false.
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
        // Known videos get the full player block; anything else is embedded in a plain iframe.
        MediaItem item = book.getVideoCatalog().find(path);
        if (item != null) {
            appendVideoBlock(html, item, registry, renderContext);
        } else {
            // The false flag here differs from the true passed when a click starts a player in
            // appendVideoBlock.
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

    /**
     * HTML export is "browser" whatever the layout; otherwise verse-by-verse, story or single.
     * appendStyleSheet looks up "body." plus this class for the margins used by full-width video.
     */
    private String getBodyClass(Chapter chapter) {
        // check the output type
        if (outputFormat == OutputFormat.HTML) {
            return "browser";
        }

        boolean isVbyv = (settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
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

    /**
     * HTML export resolves the icon's path; other outputs use the bare file name.
     */
    private String getVideoPlayIconName() {
        if (outputFormat == OutputFormat.HTML) {
            return resolveImagePath("video_play_01.png");
        }
        return "video_play_01.png";
    }

    private boolean isHeadingWritten() {
        return hasNote;
    }

    /**
     * Returns a 1-based index: with a verse map, position plus one, or 0 when the verse is not in
     * it; without one, the book's verse-number index plus one.
     */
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

        // HTML gives a page file name; APP gives "R-<n>" with n from the registry's locator table,
        // which findLinks reads back; EPUB gives a file name only for chapters of this export's
        // list. Anything else gives "", which buildLink turns into plain text.
        switch (outputFormat) {
        case HTML: {
            return buildHtmlReference(module, ref);
        }

        // Without a registry APP gets no link.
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
            if (isInCurrentChapter(ref)) {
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

    /**
     * Produces a note caller. ABC gives letters a–z from the counter modulo 26, so the 27th note
     * is "a" again; CUSTOM_SYMBOL gives the symbol; CUSTOM_SEQUENCE advances the counter and
     * returns "a"; any other style replaces "+" with the next letter and keeps an explicit caller.
     * Footnotes and cross references share the counter.
     */
    private String formatMarker(String n, FootnoteStyle style, String symbol) {
        switch (style) {
        case ABC: {
            // letters a to z, starting again after z
            String letter = Character.toString((char) (footnoteCount % 26 + 97));
            // 97 is the code of 'a', so counter 0 gives "a" and 25 gives "z".
            footnoteCount++;
            return letter;
        }
        case CUSTOM_SYMBOL:
            return symbol;
        case CUSTOM_SEQUENCE:
            footnoteCount++;
            return "a";
        default:
            // An explicit caller such as "*" is kept and does not advance the counter.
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

    /**
     * The app's "chapter-number-format" is used unless the chapter sets a non-empty value of its
     * own.
     */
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

    /**
     * Display text replaces the label when given; with no link the label is returned as plain
     * text; otherwise the anchor is wrapped in a "reflink" span.
     */
    private String buildLink(String link, String value, String displayText) {
        if (StringUtils.isNotEmpty(displayText)) {
            value = displayText;
        }
        if (!StringUtils.isNotEmpty(link)) {
            return value;
        }
        String anchor = "<a href=\"" + link + "\">" + value + "</a>";
        return span("reflink", anchor);
    }

    /**
     * The app option, overridden by the chapter's own "show-verse-numbers" setting.
     */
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

    /**
     * White icon for dark themes, black otherwise.
     */
    private String getCloseIconName() {
        if (book.getAppConfig().isDarkTheme()) {
            return "ic_close_white_18.png";
        }
        return "ic_close_black_18.png";
    }

    /**
     * A reference is available when its module, if it names another one, is loaded and, if it
     * names a chapter, that chapter exists in the target module. A same-module reference uses
     * currentModule, and a null currentModule makes it unavailable.
     */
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
     * Sets the chapter-verse separator and resets the cached reference pattern.
     * 
     * @param chapterVerseSeparator
     *            to set
     */
    private void setChapterVerseSeparator(String chapterVerseSeparator) {
        this.chapterVerseSeparator = chapterVerseSeparator;
        this.altVerseRefPattern = null; // reset
    }

    /**
     * Right-to-left layouts put the icon on the left.
     */
    private String getIconSide() {
        if (isRightToLeft()) {
            return "icon-left";
        }
        return "icon-right";
    }

    /**
     * Builds a resource block title: REFERENCE gives the formatted reference, CUSTOM gives the
     * custom text with "%reference%" replaced ("Notes on %reference%" becomes "Notes on John
     * 3:16"), COLLECTION_TITLE gives the collection's title, and other kinds give "".
     */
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
        // The pattern is loaded once and reused for every tag markAudioPhrases reads.
        if (linkPattern == null) {
            // reusable pattern
            linkPattern = MarkupUtil.getSpecialLinkPattern();
        }
        Matcher m = linkPattern.matcher(link);
        return m.matches();
    }

    /**
     * Sets the verse range separator and resets the cached reference patterns.
     * 
     * @param verseRangeSeparator
     *            to set
     */
    private void setVerseRangeSeparator(String verseRangeSeparator) {
        this.verseRangeSeparator = verseRangeSeparator;
        this.altVerseRefPattern = null; // reset
        this.altRangePattern = null;
    }

    private String formatCrossRefCaller(String n) {
        return formatMarker(n, crossRefCaller,
                crossRefCallerSymbol);
    }

    /**
     * Builds, once until a separator setter clears it, the general reference pattern. Its
     * book-name part is an optional leading "1 ", "2 " or "3 ", a word character or letter, then
     * letters, marks, spaces and the reference symbols of the book.
     */
    private Pattern getSearchPattern(Book book) {
        if (altVerseRefPattern == null) {
            // The '-' is escaped because the symbols go inside a character class, where it would
            // form a range.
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

    /**
     * Videos show in every non-story chapter; in story chapters they show unless the preference is
     * HIDDEN.
     */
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
        // Splits the '|' list, sorts by descending length and joins it again: "a|abc|ab" becomes
        // "abc|ab|a".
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
        // Ids starting "r-" are used as the href as they are.
        if (id.startsWith("r-")) {
            return buildReferenceLink(id, txt);
        }

        // Other ids are parsed as locators and resolved against currentModule, or the collection's
        // current module when none is set.
        BookLocator r = new BookLocator(id);
        Book other = currentModule;
        if (other == null) {
            // assume it is current book
            other = this.book.getCurrentModule();
        }
        // Returns null, meaning no link, when the target is unavailable or no link form fits the
        // output format.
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

    /**
     * Told through notifyRendered when a verse-by-verse pane switches to another chapter.
     */
    private RenderListener listener;

    /**
     * Base directory that bare audio file names are resolved against.
     */
    private String baseDir = null;
    private boolean rendered = false;
    private boolean active = true;

    /**
     * Known anchor names set by setAnchors; findAnchor and prefixAnchor search it, and with it
     * null no anchor is found.
     */
    private List anchors = null;
    /**
     * The stylesheet file linked when styles are not inlined.
     */
    private String styleSheet = "stylesheet.css";
    private String author = "";
    private String description = "";
    private String copyright = "";
    private String subject = "";
    /**
     * Chapters of the current export; isInCurrentChapter checks EPUB link targets against it.
     */
    private List chapterList = null;

    private boolean embedded;
    private String charset;
    private boolean externalStyle;

    /**
     * Prerenders a chapter: clears the module cache, renders the introduction when present and
     * stores each passage's body HTML on the passage, where renderChapter finds it.
     */
    public void renderChildren(Book module, Chapter chapter) {
        if (chapter != null) {
            // Clearing the cache first keeps renderChapter from prerendering the same chapter
            // again while this runs.
            module.getCache().clear();

            if (chapter.hasIntro()) {
                renderSection(module, chapter);
            }

            for (Passage line : chapter.getParagraphs()) {
            	line.setCachedHtml(renderChapterBody(module, chapter, line));
            }
        }
    }

    // Return the plain text for the given verse range

    public String collectText(Book bk, Chapter ch, Passage para, TextRange verses) {
        // Collects the plain text of the verses in range: the current verse follows the "v"
        // tokens, inline text of verses in range is kept, and pieces are joined by a space or a
        // newline, then quotes are balanced for the book.
        StringBuilder buffer = new StringBuilder();
        final String CRLF = "\n";
        Iterator iterator = para.getTokens().iterator();

        // Tokens before the first verse carry verse "", kept only if the range contains "".
        String verse = "";
        String prevKey = "";
        boolean newLine = false;

        // Include only tokens in specific verse range

        while (iterator.hasNext()) {
            Token token = (Token) iterator.next();

            if (token.getTag().equals("v")) {
                verse = token.getValue();
            }

            if (verses.contains(verse)) {
                EnumSet<BlockType> groups = ElementTypes.getBlockTypes(
                        getStyleCatalog().getStyle(token.getTag()));

                // Add new lines for new or non-consecutive verses (and paragraph markers)

                if (buffer.length() > 0) {
                    // A gap in numbering starts a new line: after "2", verse "5" starts after 2 +
                    // 1, so a newline; after "3-4", verse "5" follows directly and gets a space.
                    if (StringUtils.isNotEmpty(prevKey) && !prevKey.equals(verse)) {
                        // Allow for ranges

                        int last = StringUtils.getRangeEnd(prevKey);

                        if (StringUtils.getRangeStart(verse) > last + 1) {
                            newLine = true;
                        }
                    }

                    // Paragraph, poetry and list tokens also start a new line.
                    if (groups.contains(BlockType.PARAGRAPH)
                            || groups.contains(BlockType.POETRY)
                            || groups.contains(BlockType.LIST)) {
                        newLine = true;
                    }
                }

                // Force phrases like 'line one // line two' to different lines

                if (isInlineText(token, groups)) {
                    // " // " line separators become newlines.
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

                // prevKey follows the last verse in range, whether or not its token had text.
                prevKey = verse;
            }
        }

        // Balancing quotes trims or adds a quote left open or closed by cutting the text at verse
        // boundaries.
        return fixQuotes(buffer.toString(), bk, ch);
    }

    public String renderTextAndNotes(Book bk, Chapter ch, Passage para, TextRange verses) {
        // The text is followed by a newline and the formatted reference of the same verses.
        String text = collectText(bk, ch, para, verses);

        // Append the reference of the verse range

        BookLocator key = buildPageRange(bk, ch, para, verses);
        String reference = book.formatReference(bk, key);

        return text + "\n" + reference;
    }

    // Inject all optional rendering pieces into the provided html

    public String renderPage(Book bk, Chapter ch, Passage para, String text) {
        // Completes a passage that comes with its own HTML: image sources are rewritten,
        // stylesheets inlined or redirected, the styles, script includes and scripts inserted
        // before the first </head>, bundled scripts inlined, then the intro image added after the
        // body tag and, for HTML export, the body wrapped with the top menu.
        boolean html = (outputFormat == OutputFormat.HTML);
        boolean epub = (outputFormat == OutputFormat.EPUB);

        // Quick replacements

        text = rewriteImageSources(bk, ch, text);
        // Linked stylesheets found among the chapter's files are inlined or pointed at the css
        // folder.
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
            // When not inlined, the styles are linked from the stylesheet file.
            String css = styleSheet;

            // The timestamp query gives a new URL each time, so the browser reloads the file
            // instead of using a cached copy.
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

        // Scripts are written for every format; writeScripts chooses their content.
        writeScripts(builder, bk, ch, para);

        // Escape all text sources that might contain '$' or '\'

        String replace = Matcher.quoteReplacement(builder.append("</head>").toString());
        // Only the first </head> is replaced; the head addition is quoted first because
        // replaceFirst would read '$' and '\' in it.
        text = inlineScripts(text.replaceFirst("</head>", replace), ch);

        // Add optional intro image

        if ((html || epub) && ch.isImageEnabled() && para != null && para.hasImage()) {
            // The image is added only for HTML and EPUB, when the chapter enables images and the
            // passage has one.
            String image = "<div align=\"center\">" +
                    "<img src=\"" + prefixAnchor(para.getImage(), bk, ch) + "\" />" +
                    "</div>";

            text = insertAfterBody(text, image);
        }

        if (html) {
            text = wrapBodyContent(text, ch, para);
        }

        return text;
    }

    public List getChapterList() {
        return chapterList;
    }

    public BookLocator buildPageRange(Book bk, Chapter ch, Passage para, TextRange verses) {
        // Join the spans into verse ranges

        BookLocator range = new BookLocator(bk.getId(), ch.getId(), para.getNumber());
        // Joins the spans into a verse list: consecutive verses merge into ranges, so spans 1, 2,
        // 3, 5 and 7-8 give "1-3, 5, 7-8". Range spans count from their start and extend to their
        // end.
        Iterator iterator = verses.iterator();

        String name = "";
        int start = 0;
        int last = 0;

        while (iterator.hasNext()) {
            TextSpan span = (TextSpan) iterator.next();

            // start 0 marks that no span has been read yet.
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

                // A closed range is written as "start" or "start-last" and appended to the list.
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

        // The last open range is written after the loop in the same way; with no spans the list is
        // "0".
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
        // Styles for the two popup menus, hidden until the menu script shows them, for book list
        // items, the chapter grid and the introduction item.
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
        // Only '<' is escaped, before any markup is added, so text cannot open tags and only the
        // tags added by later steps appear.
        if (text.contains("<")) {
            text = text.replaceAll("<", "&lt;");
        }

        // Handle footnotes and cross-references, links and other inline tags

        if (text.contains("\\")) {
            // Footnotes

            if (text.contains("\\f ") || text.contains("\\ef ")) {
                // Footnotes are replaced by their callers first, so their bodies are out of the
                // text before the other converters run.
                text = processFootnotes(text, ch, context);
            }

            // Cross-reference notes become caller links in the same way.
            if (text.contains("\\x ") || text.contains("\\ex ")) {
                text = replaceFootnoteMarkers(text, ch, context);
            }

            // Cross-reference targets

            if (text.contains("\\xt") || text.contains("\\+xt")) {
                // \xt targets become Scripture links, or plain text while id links are off.
                text = rewriteIdLinks(text, context, bk, ch);
            }

            // Word tags

            if (text.contains("\\w") || text.contains("\\+w")) {
                // \w words become glossary links when they have an entry.
                text = linkWordsAsHtml(bk, text, context);
            }

            // Replace \\jmp links with displayable link

            if (text.contains("\\jmp") || text.contains("\\+jmp")) {
                // \jmp links become reference links or plain text.
                text = replaceJumpLinks(bk, text, context);
            }

            // Handle ruby formatted text

            if (text.contains("\\rb") || text.contains("\\+rb")) {
                // \rb text becomes ruby markup.
                text = replaceRubyGlosses(text);
            }

            // \\rq tagged text

            if (text.contains("\\rq") || text.contains("\\+rq")) {
                // \rq text is wrapped in "rq" spans with its references linked.
                text = wrapRqSpans(bk, ch, text, context);
            }
        }

        // Render the remaining tags

        return formatText(text, context, rc);
    }

    /**
     * Writes onClickText: it climbs from the clicked element to the nearest selectable verse div
     * or link, and for a selectable div navigates to "SELECT-" or "DESELECT-" plus its base id,
     * depending on whether it already has "selected". A click on a link is left to the link.
     */
    protected void addClickScript(StringBuilder builder) {
        addLine(builder, "function onClickText(e) {");
        addLine(builder, "    var target = e.target;");
        addLine(builder, "");
        // The climb assumes such an element exists above the target; appendFooterMenu only
        // attaches the handler to selectable divs.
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

    /**
     * Renders a note's body and then runs it through renderFragment for glossary words and
     * formatting.
     */
    public String renderMedia(Book bk, Footnote note, NoteRegistry notes, RenderContext rc) {
        String contents = renderFootnoteText(note, notes, bk, rc);
        return renderFragment(bk, note, notes, contents, rc);
    }

    public String renderAbout(String text, NoteRegistry notes) {
        // Fills bracket templates with the "about-" prefix, then links image names.
        text = renderWithContext(text, "about-", notes);
        text = linkImages(text);

        // Splits on "\n" with optional '\r' before it, so both line-ending styles give the same
        // lines.
        String[] lines = text.split("[\r]*\n");

        // PARTIAL_HTML output gets only the body content, without page, head or body tags.
        if (getOutputFormat() != OutputFormat.PARTIAL_HTML) {
            beginPage();
            renderCurrentPart();
            emit("<body class=\"about\">");
        }

        for (String line : lines) {
            // Empty lines become half-height blank divs; lines of three or more '-', '*' or '_'
            // become <hr/>; others become paragraphs.
            if (StringUtils.isEmpty(line)) {
                emit("<div style='line-height:50%'>" + blankLine + "</div>");
            }
            else if (isHorizontalRule(line)) {
                emit("<hr/>");
            }
            else {
                emit(paragraph("", line));
            }
        }

        if (getOutputFormat() != OutputFormat.PARTIAL_HTML) {
            endBody();
            endPage();
        }

        return output();
    }

    public String renderChapter(Book module, Chapter chapter, Passage para) {
        // Renders the page for one passage. Passages with custom HTML go through renderPage; a
        // chapter with prerendering and an empty cache is prerendered first; otherwise the
        // passage's cached HTML is reused, or the body is rendered and cached when
        // shouldCacheVerse allows. A null passage gives only what beginPage and endPage write.
        this.currentModule = module;
        this.chapter = chapter;
        // hasNote is set from the passage's tokens before anything is rendered.
        hasNote = para != null && para.getTokens().hasNotes();

        // Paragraph with its own html page

        if (para != null && para.hasCustomHtml()) {
            return renderPage(module, chapter, para, para.getCustomHtml());
        }

        // An empty cache is the sign that the chapter has not been prerendered yet.
        if (chapter.isPrerenderEnabled() && module.getCache().isEmpty()) {
            renderChildren(module, chapter);
        }

        beginPage();

        if (para != null) {
            String html = para.getCachedHtml();

            if (html == null) {
                html = renderChapterBody(module, chapter, para);

                if (shouldCacheVerse()) {
                    para.setCachedHtml(html);
                }
            }

            // The head is written for this module, chapter and passage after the body HTML is
            // ready.
            writeHead(module, chapter, para);
            emit(html);
        }

        endPage();

        return output();
    }

    public String renderCrossref(Book bk, Crossref note, NoteRegistry notes) {
        // The context is built on the chapter field, so it reflects the last chapter page
        // rendered.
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
        // Renders a glossary entry's tokens with no chapter or passage; the registry is made
        // current so links register in it.
        beginPage();
        beginHead(bk);

        emit("<body class=\"glossary\">");

        finishContext(notes);
        // Renders into bodyBuilder, the page's body buffer.
        renderParagraphs(note.getTokens(), bk, null, null, bodyBuilder, notes);

        endBody();
        endPage();

        return output();
    }

    protected void beginHead(Book module) {
        writeHead(module, null, null);
    }

    public String renderSection(Book bk, Chapter chapter) {
        // Renders a chapter's introduction page: the head is written for the introduction passage
        // and the body is the chapter's first paragraph.
        this.currentModule = bk;
        this.chapter = chapter;

        beginPage();
        writeHead(bk, chapter, chapter.getIntro());
        emit(renderFirstParagraph(bk, chapter));
        endPage();

        return output();
    }

    public String renderResource(Resource ref, NoteRegistry notes) {
        beginPage();

        // The head is written at 90% of the font size and the size then restored, so the
        // resource's styles are smaller while the app setting is unchanged: 20 gives 18px, and 15
        // gives 13 because the cast truncates 13.5.
        int size = settings.getFontSize();
        settings.setFontSize((int) (size * 0.9));

        renderCurrentPart();

        settings.setFontSize(size);
        // Drops the paragraph marker and table state left by earlier pages.
        resetLayout();

        if (ref.hasName()) {
            emit(paragraph("resource-name", ref.getName()));
        }

        renderParagraphs(ref.getTokens(), null, null, null, bodyBuilder, notes);

        endBody();
        endPage();

        return output();
    }

    public boolean isExternalStylesheet() {
        return externalStyle;
    }

    public String renderEntry(Book bk, BookLocator key, NoteRegistry notes) {
        beginPage();

        // The same 90% font trick as renderResource, for popup entries.
        int size = settings.getFontSize();
        settings.setFontSize((int) (size * 0.9));

        beginHead(bk);

        settings.setFontSize(size);

        emit(renderPopup(bk, key, notes));
        endPage();

        return output();
    }

    public String resolveLink(String key) {
        // Searched with currentModule and the chapter field.
        return findAnchor(key, currentModule, chapter);
    }

    public String findAnchor(String key, Book bk, Chapter start) {
        // Searches the anchor list for the key with or without the chapter prefix, comparing
        // normalised forms without regard to case. Returns anchorFor of the first match, or null
        // when there is no list, the key is empty or nothing matches.
        String href = null;

        if (anchors != null && StringUtils.isNotEmpty(key)) {
            // Match the key with or without the book prefix

            key = StringUtils.normalize(key);
            String ident = BookContext.getPrefix(bk, start) + key;

            for (String anchor : (List<String>) anchors) {
            	String normalized = StringUtils.normalize(anchor);

                if (normalized.equalsIgnoreCase(ident) || normalized.equalsIgnoreCase(key)) {
                	href = anchorFor(anchor);
                	break;
                }
            }
        }

        return href;
    }

    protected void writeExtraHeader(StringBuilder builder) {
    	// The APP header gets the fade helper, plus the video functions when the collection has
    	// videos.
    	appendFadeScript(builder);

    	if (!book.getVideos().isEmpty()) {
    	    addLine(builder, "");
    		appendVideoScript(builder);
    	}
    }

    public void writeChapterScript(StringBuilder builder, Book bk, Chapter pmap, int bookNumber, String pos) {
        // Writes the JavaScript variables of the chapter menu: "chapters" as { start, end } ranges
        // of the menu passages' numbers, "hasIntro", and "baseRef", the prefix of chapter page
        // names built from pos, the two-place book number and the chapter id.
        StringBuilder range = new StringBuilder();
        List<Passage> intro = pmap.getMenuParagraphs();

        int first = -1;
        int last = -1;
        boolean changed = false;

        if (intro != null) {
            // Example: menu passages 1 to 5 with 3 current give { start: 1, end: 3 }, { start: 4,
            // end: 5 }; the range is closed at the current passage and a new one starts after it.
            Passage current = pmap.getCurrentParagraph();

            for (Passage line : intro) {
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

            // The range still open: the chapters after the current one
            int start = current != null && first == current.getNumber() ? first + 1 : first;
            // Nothing is added when no menu passages were read or the open range is empty.
            if (first >= 0 && start <= last) {
                appendRange(range, start, last);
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
        // The prefix ends with "-" so the script can append a chapter number.
        addLine(builder, "var baseRef  = \"" + prefix + "\";");
        addLine(builder, "");
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isRightToLeft() {
        // The "layout-direction" preference is 1 for right-to-left and defaults to 0.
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
        // Replaces each macro found by the shared matcher (group 2 marker, group 3 content): \vp
        // content goes in the "v" style, \fv in its own style, \va content in parentheses, \sup
        // becomes <sup>, any other marker its own style. Two passes run, so a macro left in the
        // output of the first pass is expanded by the second.
        Matcher matcher = getMacroPattern();
        String[] pattern = {"v", "vp", "fv", "va", "sup"};

        for (int i = 0; i < 2; i++) {
            // The matcher is shared and reset to the current text at each pass.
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

                // Quoted so '$' and '\' in the content stay literal.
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
        // Returns the plain text of a bookmarked range: the tokens between the bookmark's start
        // and end are selected from its paragraph, text of tokens that are not references,
        // headings, illustrations or videos is joined with spaces, and quotes are balanced. A
        // missing chapter or paragraph gives "".
        ChapterSelector selector = new ChapterSelector();
        StyleCatalog catalog = book.getSettings().getStyleCatalog();

        // Select the located part of the paragraph

        Chapter ch = bk.getChapter(key.getChapterId());
        Passage para = (ch != null) ? ch.getParagraph(key.getParagraphId()) : null;

        if (para != null) {
            para.select(selector, catalog, key.getStart(), key.getEnd());
        }

        StringBuilder buffer = new StringBuilder();

        // String version of text selection

        for (Token token : selector) {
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

        return fixQuotes(buffer.toString(), bk, ch);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCallback(RenderListener listener) {
        this.listener = listener;
    }

    public void setAnchors(List anchors) {
        this.anchors = anchors;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setBook(BookContext bk) {
        // Sets both the context and the app state from it, so the two always come from the same
        // collection.
        this.book = bk;
        this.settings = bk.getSettings();
    }

    public List findLinks(String criteria, Book bk, boolean parallel) {
        // Finds the references in a search string and returns their locators, loading the book's
        // separators first.
        loadSettings(bk, null);

        NoteRegistry notes = new NoteRegistry();
        Pattern pattern = getSearchPattern(bk);
        LinkCollector collect = new LinkCollector();

        // Collecting mode records locators and references without needing links.
        collect.setCollecting(true);

        String text = replaceReferences(pattern, criteria, notes, collect, bk, null, null);
        List results = collect.getLocators();

        if (collect.hasReferences()) {
            // Parallel mode substitutes each found reference's alternatives into the criteria and
            // adds each result as a locator.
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
                // Otherwise the abbreviation pass renders links and the locators are read back
                // from the "R-<n>" hrefs through the registry; only APP output writes such hrefs,
                // so other formats return an empty list here.
                text = applyLinkPatterns(notes, bk, null, null, text, collect);
                results.clear();

                // Collect the locators of the rendered links

                Pattern referenceLinkPattern = Pattern.compile("<a href=\"R-(\\d+)\">");
                Matcher match = referenceLinkPattern.matcher(text);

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

	private Paragraph[] verseParagraphs;
	private NoteRegistry noteRegistry;
	/**
	 * When its HLS flag is set, writeScripts loads the HLS player library.
	 */
	private CssSheet currentStyle;
	private boolean progressEnabled;
	private FootnoteStyle crossRefStyle;
	private String crossRefTag;
	private String pageTitle;
	private String closingQuotes;
	private String typographicClosingQuotes;
	private String closeBrackets;
	private boolean pageStarted;
	/**
	 * Millisecond bounds of a partial audio range: writeAudioTimings sets them and
	 * writeAudioScript reads them in the same writeScripts call, so the timings must be written
	 * first.
	 */
	private int audioStop;
	private int audioStart;
	private Chapter currentChapter = null;
	private Pattern verseRefPattern = null;
	private Pattern partialRefPattern = null;
	private Pattern altRangePattern = null;
	private Pattern rangePattern = null;
	private String pendingAnchor = null;
	private boolean inVerse = false;
	private boolean showVerseNumbers = true;
	private boolean showHeadings = true;
	private boolean inTable = false;
	private boolean inList = false;
	private boolean exportMode = false;
	private List pendingFootnotes = null;
	private String stylesheetName = "stylesheet.css";
	private String headerText = "";
	private String footerText = "";
	private String customCss = "";
	private List audioFiles = null;
	private boolean firstPage = false;
	private boolean notesPending;
	private boolean showBookmarks;
	private boolean showNotes;
	private boolean showHighlights;
	private String audioUrl;
	private boolean audioPlaying;
	/**
	 * Characters that join parts of a word, used with punctuation by markAudioPhrases through
	 * TextUtil.matchesAt.
	 */
	private final String wordJoiners;
	/**
	 * Also used for clock values: a '.' or ':' between digits, as in "3.40", does not end a
	 * phrase.
	 */
	private final String punctuation;

	public HtmlRenderer(BookContext bookCtx, OutputFormat fmt) {
		// setBook must run before loadDisplayFlags, which reads options through the app state it
		// sets.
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
		headingActive = true;
		setBook(bookCtx);
		loadDisplayFlags();

		// Shows at most two decimals, as formatSeconds needs.
		numberFormat = new DecimalFormat("#.##");
		wordJoiners = ".-'\u2019";
		punctuation = ".,:-;";
		// Default quote sets until a book with reversed quotes is loaded.
		initQuotes(null);
	}

	private Pattern getTagPattern() {
		if (searchPattern == null) {
			// A backslash, an x-marker that may close with '*', then its text up to the next \x or
			// the end.
			searchPattern = compilePattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
		}

		return searchPattern;
	}

	// Builds the pattern for chapter and verse references, optionally preceded by one of
	// the given names; matches inside tags or links are skipped.
	private Pattern buildPattern(String bookNames, Book module) {
		// Without extra material the group is an empty capture "()", so group numbers stay fixed:
		// replaceReferences reads group 1 as the text before and group 13 as the text after.
		String escapeSrc = "()";
		if (StringUtils.isNotEmpty(escapeSource)) {
			escapeSrc = "(" + escapeSource + ")?";
		}

		// A "." separator is escaped so it matches only a dot.
		boolean dotSeparator = chapterVerseSeparator.equals(".");
		String chapterVerseSep = (dotSeparator ? "\\" : "") + chapterVerseSeparator;

		// The list separator joins verse numbers; a "." list separator is used escaped, others as
		// they are.
		String chapterSep = "\\.";
		if (!refVerseListSeparator.equals(".")) {
			chapterSep = refVerseListSeparator;
		}

		String rangeSeparator = this.chapterRangeSeparator;

		// A cross-chapter range such as 3:16-4:2; a "-" range separator also accepts the
		// non-breaking hyphen U+2011.
		String verseRange = "(\\d{1,3})" + chapterVerseSep + "(\\d{1,3})(" + (rangeSeparator.equals("-") ? rangeSeparator + "|\\u2011" : rangeSeparator)
				+ ")(\\d{1,3})" + chapterVerseSep + "(\\d{1,3})";

		// Separators allowed inside a chapter: the chapter range separator, plus the verse range
		// separator when it differs.
		String chapterRange = rangeSeparator;
		if (!chapterRange.equals(verseRangeSeparator)) {
			chapterRange = chapterRange + "|" + (verseRangeSeparator.equals("-") ? "\\-" : verseRangeSeparator);
		}
		if (rangeSeparator.equals("-") || verseRangeSeparator.equals("-")) {
			chapterRange = chapterRange + "|\\u2011";
		}

		// Stops a number from being taken as a verse when another chapter:verse or a capital
		// letter follows, so in "John 3, 2 Kings 4" the "2" before "Kings" is not read as verse 2.
		String notFollowed = "(?!(?:\\d*" + chapterVerseSep + "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))";

		String verseNum = "\\d{1,3}" + notFollowed + "(?:[\\u200f]?(?:" + chapterRange + ")\\d{1,3})?";
		verseNum = "(" + verseNum + "(?:" + chapterSep + "\\s?" + verseNum + ")*)";

		// The separators and the chapter-verse separator become one character class, captured so
		// replaceReferences can read which one was used.
		chapterRange = "([" + chapterRange + chapterVerseSep + "])";

		String chapterAndVerses = "(\\d{1,3})(?:[\\u200f]?" + chapterRange + verseNum + ")?";
		// The first alternative is the full cross-chapter range, the second a chapter with
		// optional verses.
		String refAlternation = "(" + verseRange + ")|(" + chapterAndVerses + ")";
		String runPattern = escapeSrc + "(?:(" + bookNames + ")\\s)?(?:" + refAlternation + ")" + escapeSrc;

		// The lookahead skips matches inside a tag or inside an element's text before its closing
		// tag, so references already inside links or attributes are not linked again.
		return compilePattern(runPattern + "(?![^<]*>|[^<>]*</)");
	}

	private void notifyRendered(Book module, Chapter ch, Passage para) {
		if (listener != null) {
			listener.onRendered(module, ch, para);
		}
	}

	private void appendResourceBlock(StringBuilder buffer, RenderContext ctx, String title, boolean collapsible, String id) {
		// A block is opened once per context; the flag keeps later calls from nesting a second
		// one.
		if (!ctx.isResourceBlockOpen()) {
			buffer.append(CssConstants.NEWLINE);
			buffer.append(CssConstants.NEWLINE);
			buffer.append(openBlock("resource-block " + id + "-block"));

			// A collapsible block gets a button with the title, then a collapsible-element div,
			// which appendCollapsibleScript opens and closes.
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

			// A non-collapsible block shows the title inside its content.
			if (!collapsible && StringUtils.isNotEmpty(title)) {
				buffer.append(wrapBlock("resource-title " + id + "-title", title));
			}
		}
	}

	private Pattern getRangePattern() {
		if (rangePattern == null) {
			String rangeSeparator = this.chapterRangeSeparator;
			// A number or two numbers joined by the chapter range separator (and U+2011 when that
			// is "-"), with an optional right-to-left mark before the separator.
			rangePattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + (rangeSeparator.equals("-") ? rangeSeparator + "\\u2011" : rangeSeparator) + "](\\d{1,3}))?");
		}

		return rangePattern;
	}

	private String appendRangeRefs(String sourceText, NoteRegistry notes, LinkCollector linkCollector, Book module, String displayText, String bookId, String prefix,
			String leadingText, String trailingText, String numbers) {
		// Links each chapter or chapter range in numbers separately. Matches are counted first so
		// the trailing text attaches to the last link; the first link gets the book prefix and
		// leading text, later ones are joined by the list separator. "3—5" with prefix "Gen "
		// gives one link "Gen 3—5" to chapter 3 with end chapter 5.
		Matcher matcher = getRangePattern().matcher(numbers);
		int i = 0;

		while (matcher.find()) {
			i++;
		}

		// The count pass used up the matcher, so it is reset before the linking pass.
		matcher.reset();
		int count = 0;
		String link = "";
		boolean first = true;

		while (matcher.find()) {
			String startChapter = matcher.group(1);
			String endChapter = matcher.group(2);
			// When the source text has a right-to-left mark one is put before the separator,
			// keeping the range in display order.
			boolean rtl = containsRtlMark(sourceText);
			String chapters = startChapter;

			if (endChapter != null) {
				if (rtl) {
					chapters = startChapter + "\u200f" + chapterRangeSeparator + endChapter;
				} else {
					chapters = startChapter + chapterRangeSeparator + endChapter;
				}
			}
			BookLocator info = new BookLocator(bookId, startChapter, "");
			info.setChapterEnd(endChapter);
			String href = resolveReferenceLink(module, info, notes);
			// Every locator is recorded on the collector, linked or not.
			linkCollector.add(info);

			String txt;
			if (first) {
				txt = prefix + chapters;
				txt = leadingText + txt;

				if (count == i - 1) {
					txt = txt + trailingText;
				}

				link = buildLink(href, txt, displayText);
				first = false;
			} else {
				if (count == i - 1) {
					chapters = chapters + trailingText;
				}

				link = link + refVerseListSeparator + " " + buildLink(href, chapters, displayText);
			}

			count++;
		}

		return link;
	}

	private void appendDiv(StringBuilder buffer, String divId, RenderContext ctx) {
		// Opens a verse div with no highlight style.
		appendVerseDiv(buffer, divId, null, ctx);
	}

	private int computeImageWidth2(Book module, Chapter ch) {
		// Like computeImageWidth but with scale values: main scale 100, chapter scale 80 and image
		// width 500 give 400.
		int pageWidth = book.getMainBook().getScale().getValue();
		int moduleWidth = module.getScale().getValue();

		int imgWidth = moduleWidth;

		// An unset chapter scale falls back to the module's.
		if ((ch != null) && !ch.getScale().isUnset()) {
			imgWidth = ch.getScale().getValue();
		}

		double widthRatio = (double) imgWidth / pageWidth;
		return (int) (settings.getImageWidth() * widthRatio);
	}

	private Pattern getAltRangePattern() {
		if (altRangePattern == null) {
			String verseRangeSeparator = this.verseRangeSeparator;
			// Like getRangePattern but for verses, using the verse range separator.
			altRangePattern = compilePattern("(\\d{1,3})(?:[\\u200f]?[" + (verseRangeSeparator.equals("-") ? verseRangeSeparator + "\\u2011" : verseRangeSeparator) + "](\\d{1,3}))?");
		}

		return altRangePattern;
	}

	private void appendVerseDiv(StringBuilder buffer, String divId, StyleSink highlight, RenderContext ctx) {
		// Opens the selectable div of a verse or phrase and records in the context whether one was
		// opened. APP adds "seltxt" when text selection is on and "hlp<n>" for a highlight pen;
		// EPUB writes a plain "txs" div; HTML opens one only when phrase mode knows a span for the
		// id, with id "T" plus the id with '=' turned into '-'; other formats open none.
		String normalClass = "txs";

		switch (outputFormat) {
		case APP: {
			if (ctx.isTextSelected()) {
				normalClass = normalClass + " seltxt";
			}

			// The "hlp" classes are the ones highlightElements and removeHighlightingFromElements
			// toggle in the page script.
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

			// HTML without a known phrase span opens no div.
			ctx.setVerseDivOpen(false);
			return;
		default:
			return;
		}
	}

	private String getLastPhraseLabel(RenderContext ctx) {
		// The file index has already moved past the name getFileNameOf returned, so one is
		// subtracted.
		return FileNames.labelFor(ctx.getFileIndex() - 1);
	}

	private String appendAltRangeRefs(String sourceText, NoteRegistry notes, LinkCollector linkCollector, Book module, String displayText, String bookId, String prefix,
			String leadingText, String trailingText, String chapterText, int chapter, String verseNumbers) {
		// Like appendRangeRefs, but for verses within one chapter: "3:16, 18-20" gives a link
		// "John 3:16" and a link "18-20", joined by the list separator.
		Matcher matcher = getAltRangePattern().matcher(verseNumbers);
		int i = 0;

		while (matcher.find()) {
			i++;
		}

		matcher.reset();
		int count = 0;
		String link = "";
		boolean first = true;

		while (matcher.find()) {
			String verses = matcher.group(1);
			String endVerse = matcher.group(2);
			boolean rtl = containsRtlMark(sourceText);

			// A right-to-left mark before the range separator when the source text has one.
			if (endVerse != null) {
				if (rtl) {
					verses = verses + "\u200f" + verseRangeSeparator + endVerse;
				} else {
					verses = verses + verseRangeSeparator + endVerse;
				}
			}

			BookLocator info = new BookLocator(bookId, chapter, verses);
			String href = resolveReferenceLink(module, info, notes);
			linkCollector.add(info);
			String txt;

			if (first) {
				// The first link carries the book and chapter: prefix + chapter + separator +
				// verses, or, with no chapter text (a one-chapter book), prefix + space + verses.
				txt = ((prefix + chapterText).trim());

				if (StringUtils.isNotEmpty(verses)) {
					if (containsRtlMark(sourceText)) {
						txt = txt + "\u200f";
					}

					if (StringUtils.isEmpty(chapterText)) {
						txt = (txt + " " + verses).trim();
					} else {
						txt = txt + chapterVerseSeparator + verses;
					}
				}

				txt = leadingText + txt;

				if (count == i - 1) {
					txt = txt + trailingText;
				}

				link = buildLink(href, txt, displayText);
				first = false;
			} else {
				if (count == i - 1) {
					verses = verses + trailingText;
				}

				link = link + refVerseListSeparator + " " + buildLink(href, verses, displayText);
			}

			count++;
		}

		return link;
	}

	private void initQuotes(Book module) {
		// Books with reversed quotes close with the marks that other books use to open, such as ‘
		// and “; the plain double quote counts as closing but is not in the typographic set.
		if ((module != null) && module.usesReversedQuotes()) {
			closingQuotes = "\u2018" + "\u201c" + "\u00bb" + "\u203a" + "\"";
			typographicClosingQuotes = "\u2018" + "\u201c" + "\u00bb" + "\u203a";
			closeBrackets = ")" + "]";
		} else {
			closingQuotes = "\u2019" + "\u201d" + "\u00bb" + "\u203a" + "\"";
			typographicClosingQuotes = "\u2019" + "\u201d" + "\u00bb" + "\u203a";
			closeBrackets = ")" + "]";
		}
	}

	private void appendBookmarks(StringBuilder buffer, NoteRegistry notes, String id) {
		// Writes bookmark icons for the pending annotations, each in a span "bookmark<n>" linking
		// to "B-<n>"; with an id the icons sit in a span "bookmarks<id>" that addBookmark and
		// removeBookmark in the page script can change later.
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

			// Cleared so the same bookmarks are not written again for a later paragraph.
			annotations = null;
		}

		if (wrap) {
			buffer.append("</span>");
		}
	}

	private int getPageHeight(Book module, Chapter ch) {
		return settings.getPageHeight();
	}

	private void computeParallelVerses(Chapter ch, Passage para) {
		// Fills verseParagraphs in verse-by-verse layout with the same passage from every other
		// module (list index 1 up): slot i-1 holds module i, or null when that module lacks the
		// chapter, has the same content key as this chapter, or lacks the passage. It is null in
		// any other layout.
		verseParagraphs = null;

		if ((ch != null) && (settings.getVerseLayout() == LayoutMode.VERSE_BY_VERSE)) {
			List list = book.getBooks();

			if (list.size() > 1) {
				Paragraph[] result = new Paragraph[list.size() - 1];
				int verseNum = 0;

				if (para != null) {
					verseNum = para.getNumber();
				}

				for (int i = 1; i < list.size(); i++) {
					Book mod = (Book) list.get(i);
					Chapter otherChapter = mod.findChapter(ch.getReference());
					int top = i - 1;
					result[top] = null;

					// A chapter with the same content key has the same text and is not shown again
					// as a pane.
					if ((otherChapter != null) && (!otherChapter.getContentKey().equals(ch.getContentKey()))) {
						Passage otherParagraph = otherChapter.getParagraph(verseNum);

						if (otherParagraph != null) {
							Paragraph pane = new Paragraph(mod, otherChapter, otherParagraph);
							result[top] = pane;
						}
					}
				}

				verseParagraphs = result;
			}
		}
	}

	private void appendNotesAndBookmarks(StringBuilder buffer, NoteRegistry notes, RenderContext ctx) {
		// Notes and bookmarks are written only when the anchor id has changed since the last
		// write, so the same verse's marks are not written twice.
		String id = ctx.getAnchorId();

		if (!ctx.getLastAnchorId().equals(id)) {
			appendNotes(buffer, notes);
			appendBookmarks(buffer, notes, id);
			ctx.setLastAnchorId(id);
		}
	}

	private String toHtmlId(String id) {
		return id.replace("=", "-");
	}

	private boolean hasTextAfter(ChapterSelector list, String text, int idx) {
		boolean found = false;

		// Non-empty text is enough; otherwise tokens after idx are scanned up to the next "v", and
		// any non-heading token with text counts.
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
		// Each note mark gets an icon link "N-<n>" with n from the registry.
		if (crossRefData != null) {
			for (StyleSink note : crossRefData) {
				int noteId = notes.register(note);
				String noteIconName = getNoteIconName();
				String noteText = "<img src=\"" + noteIconName + "\" class=\"annotation-note\"/>";
				String noteKey = "N-" + noteId;
				String title = "<a href=\"" + noteKey + "\">" + noteText + "</a>";

				buffer.append(wrapSpan("note", title));
			}

			// Cleared so the marks are written once.
			crossRefData = null;
		}
	}

	private String getFileName(Book module, BookLocator info) {
		// EPUB file name: the book's 1-based position padded to two places, the book id, the
		// chapter padded to three places, ".xhtml", and "#v" plus the verse when there is one. A
		// book not found has index -1 and so position 0.
		int bookNumber = module.indexOfBook(info.getBookId()) + 1;
		int chap = info.getChapter();
		String result = StringUtils.padNumber(bookNumber, 2) + "-" + info.getBookId() + "-" + StringUtils.padNumber(chap, 3) + ".xhtml";

		if (info.hasVerse()) {
			result = result + "#v" + info.getVerse();
		}

		return result;
	}

	private String getProgressButtonClass() {
		// The class the plan progress script attaches click handlers to.
		return "plan-progress-button";
	}

	private void applyChapterStyle(ChapterSelector list, RenderContext ctx) {
		// File names come from the passage's audio footnote; a null result means the passage has
		// no audio phrases.
		FileNames levels = getStyleLevel(ctx.getChapter(), ctx.getParagraph());
		ctx.setFileNames(levels);
		ctx.setSpanOpen(false);

		// In phrase mode, chapters with phrase levels take the span id from the passage's verse
		// id; a selection without verses is treated as phrase level.
		if (ctx.isPhraseMode()) {
			if (Chapter.hasPhraseLevels(ctx.getChapter())) {
				Passage para1 = ctx.getParagraph();
				ctx.setVerseId(para1.getVerseId());
				PhraseSpan spanInfo = levels.findSpan(ctx.getVerseId());

				if (spanInfo != null) {
					ctx.setSpanId(spanInfo.getId());
					LevelType newLevel = levels.hasPhrases() ? LevelType.PHRASE_LEVEL : LevelType.NONE;
					ctx.setSpanLevel(newLevel);
				}
			} else if (!list.hasVerses()) {
				ctx.setSpanLevel(LevelType.PHRASE_LEVEL);
			}
		}
	}

	private void appendAudioPlayer(StringBuilder buffer, String audioFileName) {
		// Writes the audio player. For webm and 3gp files it offers three sources with the same
		// base name (the original, .caf and .mp3) so the browser can pick one it plays; other
		// files get one source. Spaces become %20 so the file name is a valid URL.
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
		// The button shows '+' closed and '−' when active; the element is hidden with max-height 0
		// and the script sets its max-height to open it, which the transition animates.
		appendStyle(buffer, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
		appendStyle(buffer, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; " + "float: right; margin-left: 5px; }");
		appendStyle(buffer, ".active:after { content: '\\2212'; }");
		appendStyle(buffer, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; "
				+ "transition: max-height 0.2s ease-out; }");
	}

	private String getPreference(String key, String defaultValue) {
		return settings.getPreferences().get(key, defaultValue);
	}

	private String normalizeTagName(String name) {
		// Level-1 marker names become their base names ("q1" becomes "q", "mt1" becomes "mt") and
		// "st" becomes "mt2"; any other name is kept.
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
		// Any open section and paragraph are closed before the title block.
		closeSection(buffer, ctx);
		closeParagraph(buffer, ctx);

		String style = titleContent;
		buffer.append(wrapBlock(title, style));

		ctx.setTitlePending(false);
	}

	private void appendChapterVerses(Book module, Chapter ch, StringBuilder buffer, NoteRegistry notes, RenderContext ctx) {
		// Writes the chapter-level tokens, each as a block of its normalised marker class with its
		// text expanded, followed by two empty "b" blocks.
		for (Token token : ch.getTokens()) {
			String tokenType = token.getTag();
			tokenType = normalizeTagName(tokenType);
			String tokenContent = token.getText();
			String text = expandMarkup(module, ch, tokenContent, notes, ctx);
			String content = wrapSpan(tokenType, text);

			buffer.append(wrapBlock(tokenType, content));
		}

		buffer.append(wrapBlock("b", ""));
		buffer.append(wrapBlock("b", ""));
	}

	private String buildFooter(Book module, Chapter ch) {
		// A chapter's own footer ids win over the module's; only the first id is used, image names
		// in the footer are linked, and "" is returned without a module or ids.
		if (module != null) {
			ViewIds viewIds = null;

			if ((ch != null) && ch.hasFooter()) {
				viewIds = ch.getFooterIds();
			} else {
				viewIds = module.getFooterIds();
			}

			if ((viewIds != null) && ! viewIds.isEmpty()) {
				int footerId = viewIds.getFirst();
				String footer = book.getFooterText(footerId);
				footer = linkImages(footer);
				return wrapContent(footer, "footer");
			}
		}

		return "";
	}

	private FileNames getStyleLevel(Chapter ch, Passage para) {
		Footnote footnote = null;

		// Returns the file names of the passage's audio footnote, or null when the chapter is null
		// or has none.
		if (ch != null) {
			footnote = ch.getFootnote(para);
		}

		if (footnote != null) {
			return footnote.getFileNames();
		}

		return null;
	}

	private void appendCloseTag(StringBuilder buffer, NoteRegistry notes, RenderContext ctx) {
		// Writes the chapter label given by \cl, then moves the number position to TOP_OF_PAGE and
		// clears the pending label so it is not written again.
		String text = expandMarkup(ctx.getModule(), ctx.getChapter(), ctx.getChapterLabelText(), notes, ctx);
		appendStyledText(buffer, ctx.getChapter(), text, "cl", ctx);

		ctx.setChapterNumberFormat(ChapterNumberFormat.TOP_OF_PAGE);
		ctx.setChapterLabelPending(false);
		ctx.clearChapterLabel();
	}

	private void appendFootnotes(StringBuilder buffer, Chapter ch, Passage para) {
		// Writes the bottom toolbar with the audio player when headings are active and the passage
		// has audio.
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

	private void addVerseRange(Passage paragraph, ChapterSelector list, int verseRangeStart, int verseRangeEnd) {
		paragraph.addRange(list, getStyleCatalog(), verseRangeStart, verseRangeEnd);
	}

	private String formatFootnoteCaller(String text) {
		// Footnote callers use the footnote style and symbol, cross references their own.
		return formatMarker(text, footnoteCaller, footnoteCallerSymbol);
	}

	private CssSheet findMatchingHighlights(Book module, Chapter ch, Passage para) {
		CssSheet result = new CssSheet();

		// Returns the enabled highlights that have a range pointing at this chapter and passage; a
		// highlight with two matching ranges is added twice.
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
	private CssSheet cssSheet;
	private String cssPrefix;
	private String imagePrefix;
	private Pattern formatPattern = null;
	private Pattern sectionPattern = null;
	private Pattern cachedPattern = null;
	private boolean embedFonts;

	private void appendParagraphLabel(Book selectedBook, Chapter chapter, Passage paragraph, StringBuilder builder,
			RenderContext context, Token node) {
		// The passage label is used when it has one, else the book formats the token's number.
		String label = paragraph.getLabel();
		if (StringUtils.isEmpty(label)) {
			label = selectedBook.formatLabel(chapter, node.getNumber());
		}

		// With a label prefix, prefix and label are written at once in the "cl" style and nothing
		// is kept for later.
		if (chapter.hasLabelPrefix()) {
			appendStyledText(builder, chapter, chapter.getLabelPrefix() + " " + label, "cl", context);
			label = "";
		} else {
			// At TOP_OF_PAGE the label is written now in the "c" style; otherwise it is kept in
			// the context, or cleared when chapter numbers are hidden.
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

	private void appendFormattedBlock(Book selectedBook, Chapter chapter, Passage paragraph, StringBuilder builder) {
		// Renders the passage's own selection of tokens with its notes.
		renderParagraphs(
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
			// A backslash, an f-marker or xt (either may close with '*'), then its text up to the
			// next \f, \xt or the end.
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
		// Nothing is written while chapter numbers are hidden for this chapter.
		if (isShowingChapterNumbers(chapter)) {
            builder.append(styledSpan(defaultStyleClass, text));
            builder.append(" ");
		}
	}

	private void loadAudioPhraseEndChars(Book selectedBook, Chapter chapter) {
		// The option is looked up for this book and chapter and unescaped; a missing value leaves
		// null, which disables punctuation breaks.
		String value = book.getOption(selectedBook, chapter, "audio-phrase-end-chars");
		audioPhraseEndChars = TextUtil.unescape(value);
	}

	private String markAudioPhrases(String html, String chapter, StyleSink sink, RenderContext context) {
		// Splits a verse's HTML into phrase divs for audio highlighting. Characters are copied to
		// temp one by one; at a phrase break (a phrase-end character when the phrase breaks on
		// punctuation) or after the phrase's count of word runs (when it breaks on verses), the
		// current div is closed and one for the next phrase opened. Quotes, brackets, end
		// characters and closing spans that follow are kept with the phrase, and a span cut by the
		// split is closed and reopened.
		int length = html.length();
		StringBuilder temp = new StringBuilder(length);
		FileNames files = context.getFileNames();
		String verseChars = context.getPhraseChars();
		// Starts from the phrase after the last file name used, so phrases continue across
		// paragraphs.
		int phraseIndex = files.findPhraseIndex(
				chapter, getLastPhraseLabel(context), context.getPhraseIndex());

		context.setPhraseIndex(phraseIndex);
		PhraseSpan phrase = files.getPhrase(phraseIndex);
		String spanElement = "";
		// keepVerse flags being inside a run matched by TextUtil.matchesAt; markedChars counts the
		// runs entered since the last phrase break.
		int keepVerse = 0;
		int markedChars = 0;
		// True while inside a tag that matches the special link syntax; such a tag is copied
		// without any break checks until its '>'.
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
						// Only tags matching the special syntax set the flag; others are scanned
						// as text.
						verseChar = matchesSpecialSyntax(ahead);

						// Is this crossing a verse span?
						if (verseChar) {
							// The open span is remembered so it can be reopened inside the next
							// phrase div.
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
					// At position 0 a run may already start.
					if (TextUtil.matchesAt(html, i, wordJoiners, punctuation)) {
						markedChars++;
						keepVerse = 1;
					}
				} else if (i > 0 && i < length - 4 && currentChapter) {
					// Does this char end a phrase?
					boolean isTerminalChar = phrase.breaksOnPunctuation() && containsExcludedChar(ch, verseChars);
					// Breaks are only considered from index 1 up to four characters before the
					// end, and only while the phrase belongs to this chapter.
					boolean isPhraseBreak = isTerminalChar;
					if (isPhraseBreak) {
						// If this is a clock value, e.g. 3.40pm or 12.45 AM
						if (punctuation.indexOf(ch) >= 0) {
							// Was the last char a digit?
							if (Character.isDigit(html.charAt(i - 1))) {
								// A clock value is not a break: "3.40" (digit on both sides) or
								// "12. 45" (digit after one space).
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
							// A '!' or '?' followed by a letter sits inside a word and does not
							// end a phrase.
							isPhraseBreak = false;
						} else if (ch == ';') {
							// Is this from an entity such as &nbsp;?
							int j = temp.lastIndexOf("&");
							// A ';' that ends an entity started within the last seven characters
							// is checked against the three entities that must not break.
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

					// A punctuation break restarts the run count.
					if (isPhraseBreak) {
						// Restart the verse count
						markedChars = 0;
					}

					// Break after the phrase's number of verses
					boolean isVerseBreak = false;
					// Verse-count breaks: a break happens where a run ends and markedChars equals
					// the phrase's verse count minus one.
					if (!isPhraseBreak && phrase.breaksOnVerses()) {
						boolean isBlock = false;
						if (TextUtil.matchesAt(html, i + 1, wordJoiners, punctuation)) {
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
							// A space at a punctuation break is taken back out and i moved back,
							// so the space is read again after the split and written outside the
							// closing div.
							temp.setLength(temp.length() - 1);
							i--;
						} else if (ch == '\u0591') {
							// Keep the letters after a Hebrew accent with this phrase
							while (i < length - 1 && Character.isAlphabetic(html.charAt(i + 1))) {
								temp.append(html.charAt(i + 1));
								i++;
							}
						}

						// The loop pulls the following quotes, brackets, end characters, '>' and
						// closing span tags into this phrase, so "said.” " keeps the closing quote
						// with "said.".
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
									// 7 is the length of "</span>"; 8 below counts the space
									// before it.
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
						// Footnote and punctuation spans that follow stay with the phrase they
						// belong to.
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
							// Fewer than four characters left are added to this phrase instead of
							// starting a tiny one.
							i++;
							temp.append(html.substring(i));
							i = length - 1;
						}

						StringBuilder whiteSpace = new StringBuilder();
						// Spaces after the break are written after the closing div.
						while (i < length - 1 && html.charAt(i + 1) == ' ') {
							i++;
							whiteSpace.append(' ');
						}

						// Not at the end: close any span cut by the split, close the div and open
						// the next phrase's.
						if (i < length - 1) {
							// If we have broken in the middle of a span tag,
							// add a closing tag
							if (StringUtils.isNotEmpty(spanElement)) {
								temp.append("</span>");
							}

							temp.append("</div>");
							temp.append(whiteSpace);
							String ref;
							// A punctuation break takes the next file name, which advances the
							// file index, and finds that phrase; a verse break moves to the
							// following phrase.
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
							// At the end of the text no new div is opened; only the spaces are
							// written.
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
		// "\k id\k* rest": group 1 is the section id, group 2 the rest.
		if (sectionPattern == null) {
			String PREFIX = "\\\\";
			sectionPattern = compilePattern(PREFIX + "k ([\\s\\S]*?)" + PREFIX + "k\\*([\\s\\S]*)");
		}
		Matcher matcher = sectionPattern.matcher(text);
		if (matcher.find()) {
			String sectionID = matcher.group(1);
			// The section must exist: it is used without a null check.
			TokenGroup section = selectedBook.getSections().get(sectionID.trim());

			// The keyword token is copied as an "m" paragraph with its full text; tokens after it
			// are copied until one containing "\k".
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
			// A trailing heading belongs to the next entry and is removed from this one.
			if (item != null && ElementTypes.parse(getStyleCatalog().getType(item.getMarker()))
					.contains(BlockType.SECTION_HEADING)) {
				section.getTokens().remove(item);
			}
		}
	}

	private String renderFragment(Book selectedBook, Source selectedSource, NoteRegistry specials,
			String text, RenderContext context) {
		// Words are linked first; then currentModule is set because resolving references in
		// formatText reads it.
		text = linkWordsAsHtml(selectedBook, text, specials);
		
		// Record the module so that we can expand cross-references
		this.currentModule = selectedBook;
		return formatText(text, specials, context);
	}

	private boolean applyFormatters(Formatter formatter, StringBuilder builder, NoteRegistry specials,
			RenderContext context) {
		boolean result = false;
		// The context is reset before the formatters run.
		context.reset();

		// Annotations, videos, verse annotations and the plan box run in that order, which is the
		// order of their output; every one runs and the result is true if any wrote.
		boolean hadOne = writeAnnotations(formatter, builder, specials, context);
		result |= hadOne;

		hadOne = writeMatchingNotes(formatter, builder, specials, context);
		result |= hadOne;

		hadOne = appendVerseAnnotations(formatter, builder, specials, context);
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
		// With cross references off the callers are removed.
		if (!crossRefsEnabled) {
			return removeFootnoteMarkers(text);
		}

		Matcher superscriptMatcher = getCrossReferencePattern().matcher(text);
		StringBuffer transformed = new StringBuffer(text.length());
		while (superscriptMatcher.find()) {
			// Group 3 is the caller and group 4 the note text; a "-" caller means no caller unless
			// the book turns such callers into automatic letters.
			String marker = superscriptMatcher.group(3) != null ? superscriptMatcher.group(3).trim() : "";
			if (marker.equals("-")) {
				Book module = currentModule;
				if (module != null && module.getProperties().getBoolean("crossref-caller-no-caller-to-auto")) {
					marker = "+";
				}
			}

			String format = "";
			// A "-" caller under the default style writes nothing and registers no note; any other
			// is registered and gets a formatted caller.
			if (!marker.equals("-") || crossRefCaller != FootnoteStyle.DEFAULT) {
				int noteID = notes.addNote(superscriptMatcher.group(4), chapter);
				String label = formatCrossRefCaller(marker);
				// APP writes an "X-<n>" link, HTML a selectable span with id "X-<n>", other
				// formats nothing.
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
		// Font faces come first, only for a full sheet.
		if (fullSheet) {
			appendFontFaces(
					settings.getFonts(), getFontPath(), html);
		}

		// The directionality of the book
		TextDirection bookDirection = selectedBook != null ? selectedBook.getTextDirection() : null;

		// The direction of this chapter
		TextDirection chapterDirection = null;
		// The chapter's direction counts only when it is set.
		if (chapter != null && !chapter.getTextDirection().isEmpty()) {
			chapterDirection = chapter.getTextDirection();
		}

		// The most significant direction
		TextDirection layoutDirection = chapterDirection != null ? chapterDirection : bookDirection;

		// The global styles
		StyleSheet globalRules = settings.getCssRules();

		// The special case where we are viewing a different directionality
		CssRule globalRule = globalRules.findRule("body");
		// When the body rule's direction differs from the layout's, a mirrored copy of the global
		// rules is used so left and right properties flip without changing the app's own rules.
		boolean reversed = globalRule != null && layoutDirection != null &&
				DirectionUtil.parse(globalRule.getProperty("direction")) != layoutDirection.getDirection();
		if (reversed) {
			// Work on a different copy
			globalRules = new StyleSheet(settings.getCssRules());
			globalRules.mirror();
		}

		String bgColorOld = null;
		// The body rule is found again in the rules actually used and changed in place: direction,
		// font, background, font size, line height and letter spacing. Only the background is put
		// back at the end.
		globalRule = globalRules.findRule("body");
		if (globalRule != null) {
			if (layoutDirection != null) {
				globalRule.setProperty("direction", layoutDirection.getDirection().getCssName());

				String fontName = settings.getPreferences().getTextFont(selectedBook.getFontFamily(chapter));
				if (StringUtils.isNotEmpty(fontName))
					globalRule.setProperty("font-family", fontName);
			}
			// The old background is kept so the shared rule can be restored after writing.
			if (backgroundColor != null) {
				bgColorOld = globalRule.getProperty("background-color");
				globalRule.setProperty("background-color", backgroundColor);
			}
			// Fixed layout drops the font size so the page sets it.
			if (isFixedLayout()) {
				globalRule.removeProperty("font-size");
			} else if (selectedBook != null) {
				globalRule.setProperty("font-size", getFontSize(selectedBook, chapter) + "px");
				int lineSpacing = getLineSpacing(selectedBook, chapter);
				// Line height is written only when it differs from the book's default.
				if (lineSpacing != getDefaultLineSpacing(selectedBook, chapter)) {
					globalRule.setProperty("line-height", lineSpacing + "%");
				}
				globalRule.setProperty("letter-spacing", settings.getLetterSpacing() + "px");
			}
		}

		FontSource fontSource = withFonts ? settings.getFontSource() : null;
		// Without fonts the output mode is CSS variables; with fonts it is multi-line for HTML and
		// single-line otherwise.
		final String layout = settings.getLayout();
		// Add styles
		CssOutputMode mode = withFonts ? (outputFormat == OutputFormat.HTML ? CssOutputMode.MULTI_LINE : CssOutputMode.SINGLE_LINE)
				: CssOutputMode.CSS_VARS;
		StyleSheet htmlRules = new StyleSheet();

		StyleSheet bookRules = bookDirection != null ? bookDirection.getCssRules() : null;
		StyleSheet chapterRules = chapterDirection != null ? chapterDirection.getCssRules() : null;
		// Each global rule that is named and not internal is kept as it is when no direction rule
		// shares its selector (for a full sheet, or body alone for a partial one), merged with the
		// direction rules for a full sheet, or else replaced by the combined direction rules.
		for (StyleRule ruleset : globalRules) {
			String rulesetName = ruleset.getSelector();
			// Filter out the definitions which are unsuitable for CSS
			if (!ruleset.isInternal() && StringUtils.isNotEmpty(rulesetName)) {
				StyleRule bookRuleset = bookRules != null ? bookRules.findRule(rulesetName) : null;
				StyleRule chapterRuleset = chapterRules != null ? chapterRules.findRule(rulesetName) : null;
				if (chapterRuleset == null && bookRuleset == null) {
					if (fullSheet || rulesetName.equals("body")) {
						htmlRules.add(ruleset);
					}
				} else if (fullSheet) {
					htmlRules.add(StyleSheet.merge(ruleset, bookRuleset, chapterRuleset));
				} else {
					htmlRules.add(StyleSheet.combine(bookRuleset, chapterRuleset));
				}
			}
		}

		// Rules only some outputs use are removed: selection outside APP, word highlighting when
		// off, and phrase highlighting when audio highlighting is off.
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
			// With full-width video the video block gets the body's margins as negative margins: a
			// body margin of 5% gives the block -5%.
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
		for (StyleRule ruleset : globalRules) {
			// Rules using a known font face get its language override and feature settings.
			String font = ruleset.getProperty("font-family");
			if (StringUtils.isNotEmpty(font)) {
				FontFace face = settings.getFonts().findByName(font);
				if (face != null) {
					if (face.hasFontLanguage()) {
						ruleset.setProperty("font-language-override", face.getFontLanguage());
					}

					if (face.hasFeatures()) {
						ruleset.setProperty("font-feature-settings", face.getFeatures());
					}
				}
			}
		}
		
		for (StyleRule ruleset : htmlRules) {
			String body = ruleset.toCss(fontSource, layout, mode, getCssOptions());
			// Fixed layout drops direction declarations from every rule.
			if (isFixedLayout())
				body = body.replaceAll("direction:\\s*\\w*;", "");
			if (StringUtils.isNotEmpty(body)) {
				appendStyle(html, body);
			}
		}

		// A full sheet adds image scaling, inline verse divs, format-specific rules, icon and
		// video classes, collapsible and resource styles and the verse-by-verse pane rules.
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
			// These icon rules go to the head through appendToHead, not into this buffer.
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

		// Without fonts the reader's settings are added as CSS variables.
		if (!withFonts && fullSheet) {
			appendSettingsStyles(settings, html);
		}
		// Restores the body background that was overridden above.
		if (bgColorOld != null && globalRule != null) {
			globalRule.setProperty("background-color", bgColorOld);
		}
	}

	private void appendTitle(Chapter chapter, Passage bookmark) {
		// The title is the chapter title plus the passage number, or "i" for an introduction.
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
		// Without a book, chapter or anchor list the reference is only formatted.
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
    /**
     * Set by renderParagraphs for the passage, read by hasAnnotations; rendering a sidebar leaves
     * it as it was.
     */
    private AnnotationSet annotationSet;
    private boolean collapsibleSections;

    // Replaces footnote and extended-footnote markup with links or spans for the current output format.
    private String processFootnotes(String text, Chapter chapter, NoteRegistry noteRegistry) {
        // With footnotes off they are removed from the text.
        if (!footnotesEnabled) {
            return removeFootnotes(text);
        }
        Matcher matcher = getFootnotePattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            // Groups: 1 shows a keyword is present, 2 is the keyword, 3 the marker ("ef" for
            // extended notes), 5 the caller and 6 the note text.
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
            // A "-" caller means no caller unless the book turns such callers into automatic
            // letters.
            if (caller.equals("-")) {
                if (currentModule != null && currentModule.getConfig().isEnabled("footnote-caller-no-caller-to-auto")) {
                    caller = "+";
                }
            }
            // A "-" caller under the default style with no keyword writes nothing; otherwise the
            // note is registered.
            if (!caller.equals("-") || footnoteCaller != FootnoteStyle.DEFAULT || hasKeyword) {
                String noteText = matcher.group(6);
                String callerLabel = formatFootnoteCaller(caller);
                // A \cat category is cut from the note text; only extended notes keep it.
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
                        // With a keyword the extended note text starts at its \fk marker, so such
                        // a note must contain \fk.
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
                // APP writes an "E-" or "F-" link, as the keyword when keyword links are on; EPUB
                // writes a noteref to "#e" or "#f" plus the index; HTML writes a selectable span
                // with the same id.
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
        // Only when the chapter's number format is the drop cap.
        if (hasDropCaps(context.getChapter())) {
            builder.append(createSpan("c-drop", context.getDropCapText()));
            builder.append(" ");
        }
    }

    // Suppresses the context menu and reports text selections to the host through a navigation URL.
    private void appendSelectionHandlerScript(StringBuilder builder) {
        // The context menu is suppressed and a non-empty selection is reported as
        // "TEXT-SELECTED-x,y", with the rounded position of the selection's box.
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
        // Only HTML output formats the text, and only when it is non-empty.
        String text = item.getText();
        return StringUtils.isNotEmpty(text) && outputFormat == OutputFormat.HTML ? formatForHtml(text) : text;
    }

    private boolean appendVerseAnnotations(Formatter position, StringBuilder builder, NoteRegistry noteRegistry, RenderContext context) {
        // Writes the annotations of the context's sections placed at this position that point at
        // this chapter and passage and match the verse; each closes the open paragraph and writes
        // a labelled div.
        boolean enabled = context.showsAnnotations();
        boolean appended = false;
        if (enabled && hasAnnotations(context.getChapter())) {
            Placements placements = new Placements(context.getVerseNumber());
            for (Section section : context.getSections()) {
                for (Annotation entry : section.getAnnotations()) {
                    if (entry.getPosition() == position) {
                        BookLocator locator = entry.getTarget();
                        if (isAnnotationVisible(context.getBook(), context.getChapter(), context.getPassage(), entry)
                                && matchesPlacement(position, placements, locator)) {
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
        // Text without word markers is returned as it is.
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
            // Group 3 is the word; a missing group leaves an empty word.
            if (matcher.group(3) != null) {
                word = matcher.group(3);
            } else {
                word = "";
            }
            int entryIndex;
            if (glossaryEnabled && glossary != null) {
                // The lemma attribute is the glossary key when present, else the word itself.
                AttributeList attributes = new AttributeList(matcher.group(5), "lemma");
                entryIndex = glossary.indexOf(attributes.has("lemma") ? attributes.get("lemma") : word);
            } else {
                entryIndex = -1;
            }
            if (entryIndex >= 0) {
                // APP links to "G-<module index>-<entry>"; HTML writes a selectable span and
                // registers the entry so writeNotes adds its text to the page; other formats and
                // unknown words keep the word without markup.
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

    private void renderParagraphs(ChapterSelector paragraphs, Book module, Chapter chapter, Passage passage, StringBuilder builder, NoteRegistry noteRegistry) {
        // Core loop. It prepares the context (number format, settings, options, layout flags,
        // chapter marks, annotations, display options, phrase timings, panes, file names), runs
        // the TOP formatters, then handles each token by its block types and writes its expanded
        // text, and finally closes what is open and runs the BOTTOM formatters.
        RenderContext context = new RenderContext(module, chapter, passage);
        context.setChapterNumberFormat(getChapterNumberFormat(chapter));
        boolean partial = passage != null && passage.isPartial();
        // Loaded before any text is linked so the separators and callers are this book's.
        loadSettings(module, chapter);
        boolean hideEmptyVerses = isOptionEnabled("hide-empty-verses");
        boolean hideVerseNumberOne = isOptionEnabled("hide-verse-number-1");
        context.setVerseByVerse(settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
        context.setOneVersePerLine(settings.getPreferences().getString("verse-layout").contains("one"));
        // A sidebar rendered inside a passage keeps the passage's marks and annotations.
        if (!paragraphs.isType("Sidebar")) {
            context.setChapterMarks(getChapterMarks(module, chapter, passage));
            context.setAnnotationSet(annotationSet = getAnnotationSet(module, chapter, passage));
        }
        context.setDisplayOptions(getDisplayOptions(chapter));
        PhraseIndex phraseTimings = passage != null ? passage.getPhraseTimings() : new PhraseIndex();
        // verseParagraphs is recomputed for every call, sidebars included.
        computeParallelVerses(chapter, passage);
        applyChapterStyle(paragraphs, context);
        applyFormatters(Formatter.TOP, builder, noteRegistry, context);
        for (int index = 0; index < paragraphs.size(); index++) {
            Token token = paragraphs.get(index);
            String marker = token.getMarker();
            context.setText(token.getText());
            EnumSet<BlockType> markerTypes = parseStyleSet(marker);
            // Tokens that are neither paragraphs, lists nor poetry are dispatched by their other
            // types.
            if (!markerTypes.contains(BlockType.PARAGRAPH) && !markerTypes.contains(BlockType.LIST) && !markerTypes.contains(BlockType.POETRY)) {
                // Verse numbers go to renderVerse.
                if (markerTypes.contains(BlockType.VERSE_NUMBER)) {
                    renderVerse(paragraphs, builder, noteRegistry, context, index, hideEmptyVerses, token, phraseTimings, hideVerseNumberOne);
                } else if (!markerTypes.contains(BlockType.SECTION_HEADING) && !markerTypes.contains(BlockType.MAJOR_TITLE) || !context.hasText()) {
                    // A chapter marker whose next token is \cl lets that label replace the number,
                    // so the plain label is skipped.
                    if (marker.equals("c")) {
                        closeParagraph(builder, context);
                        if (!tagNameAt(paragraphs, index + 1).equals("cl")) {
                            appendParagraphLabel(module, chapter, passage, builder, context, token);
                        }
                        context.clearText();
                    } else if (marker.equals("cl") && !chapter.hidesChapterLabel()) {
                        // \cl writes its label unless the chapter hides chapter labels.
                        appendCloseTag(builder, noteRegistry, context);
                    } else if (markerTypes.contains(BlockType.HORIZONTAL_LINE)) {
                        writeDivider(builder, context);
                    } else if (markerTypes.contains(BlockType.INVISIBLE)) {
                        closeParagraph(builder, context);
                        context.clearText();
                    } else if (markerTypes.contains(BlockType.SIDEBAR)) {
                        writeSidebarBlock(builder, noteRegistry, context, token);
                    } else if (markerTypes.contains(BlockType.TABLE)) {
                        writeTableRow(paragraphs, builder, noteRegistry, index, context);
                    } else if (markerTypes.contains(BlockType.VIDEO)) {
                        appendVideoEmbed(builder, noteRegistry, context);
                    } else if (markerTypes.contains(BlockType.BLANK_LINE)) {
                        appendBlankLine(builder, context, marker);
                    } else if (markerTypes.contains(BlockType.LIST_ITEM_SETTINGS) && context.hasText()) {
                        updateListCounter(marker, context);
                    } else if (markerTypes.contains(BlockType.LIST_ITEM)) {
                        openListItems(builder, context, marker);
                    }
                } else {
                    // Headings and titles with text go to appendHeading; those without text fall
                    // into the branch above.
                    appendHeading(builder, noteRegistry, context, marker, markerTypes);
                }
            } else {
                // Paragraph, list and poetry tokens open a new block.
                openParagraph(paragraphs, builder, noteRegistry, context, index, marker, markerTypes, partial, phraseTimings);
            }
            // Text left in the context after dispatch is expanded and written; handlers that
            // consumed it have cleared it.
            if (context.hasText()) {
                String html = expandMarkup(context.getBook(), context.getChapter(), context.getText(), noteRegistry, context);
                // Phrase-level audio splits the text into phrase divs keyed by the verse's
                // timings.
                if (context.getContentLevel() == LevelType.PHRASE_LEVEL || context.isPhraseHighlighting()) {
                    StyleSink phrases = phraseTimings.getPhrases(context.getVerseNumber());
                    html = markAudioPhrases(html, context.getIdPrefix() + context.getVerseNumber(), phrases, context);
                }
                // References are linked only where the settings allow it for introductions and
                // glossaries.
                if (shouldLinkReferences(context)) {
                    html = processText(html, noteRegistry, module, chapter);
                }
                // Text under a "d" marker goes in a "d" span; currentMarker is set by the
                // paragraph, heading and list handlers.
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
                    String nextMarker = tagNameAt(paragraphs, index + 1);
                    // An open notes block is closed after the text unless the next token continues
                    // with intro paragraphs (ip or im), which share the block; sidebars close
                    // their own block.
                    if (context.isParagraphOpen() && !nextMarker.equals("ip") && !nextMarker.equals("im")) {
                        closeNotesBlock(builder, context, fullWidth);
                    }
                }
            }
            if (markerTypes.contains(BlockType.LIST_ITEM)) {
                closeListItem(paragraphs, builder, index, context);
            }
        }
        // Closing order: section, queued paragraph, paragraph, then the bottom items.
        closeSection(builder, context);
        writeQueuedParagraph(builder, noteRegistry, context);
        closeParagraph(builder, context);
        applyFormatters(Formatter.BOTTOM, builder, noteRegistry, context);
    }

    // Writes the notes as a JavaScript object keyed by prefix and index, then initialises them.
    private void appendFootnoteData(StringBuilder builder, Book module, List<?> items, String variableName, String keyPrefix) {
        RenderContext context = new RenderContext();
        if (!items.isEmpty()) {
            appendLine(builder, "var " + variableName + " = {");
            // A fresh registry with the caller counter reset, so note callers restart for the
            // script data.
            NoteRegistry noteRegistry = newNoteRegistry();
            int count = 0;
            for (Object item : items) {
                String html = null;
                int key;
                // Notes are keyed by count; glossary entries (Integer items) by their own index.
                if (item instanceof Source) {
                    Source note = (Source) item;
                    if (note instanceof Footnote) {
                        html = renderFootnoteText((Footnote) note, noteRegistry, module, context);
                    } else if (note instanceof Crossref) {
                        html = renderCrossReference((Crossref) note, noteRegistry, module, context);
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
                    // Newlines are removed so the HTML fits in one JavaScript string.
                    String singleLine = html.replaceAll("\\r?\n", "");
                    if (singleLine.startsWith("<div class=\"m\">")) {
                        // A leading '<div class="m">' (15 characters) becomes a plain '<div>'.
                        singleLine = "<div>" + singleLine.substring(15);
                    }
                    // Double quotes are escaped for the JavaScript string; the key is the prefix
                    // and index, such as "F-3", matching the element ids of the callers.
                    String line = "    \"" + keyPrefix + "-" + key + "\": \"" + singleLine.replace("\"", "\\\"") + "\"";
                    count++;
                    // count is both the key of the next note and the number of lines written; the
                    // last item gets no comma.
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
                // Only scripts found among the chapter's scripts are inlined; others are copied
                // unchanged.
                ResourceFile script = chapter.getScripts().find(StringUtils.getFileName(source));
                if (script != null) {
                    builder.append("<script>");
                    builder.append(CssConstants.NEWLINE);
                    if (script.hasContent()) {
                        builder.append(script.getContent());
                    }
                    replacement = builder.append("</script>").append(CssConstants.NEWLINE).toString();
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

    private void appendHeading(StringBuilder builder, NoteRegistry noteRegistry, RenderContext context, String marker, EnumSet<BlockType> markerTypes) {
        // Writes a heading block: open blocks are closed, Psalm "mr" headings that hold a
        // reference are reformatted, reference headings other than "mr" get links, and the heading
        // gets an id of its marker without digits plus its count so far.
        String text = context.getText();
        Chapter chapter = context.getChapter();
        boolean sectionBlocks = context.isPaged() && context.getLayoutOptions().usesSections();
        closeSection(builder, context);
        writeQueuedParagraph(builder, noteRegistry, context);
        closeParagraph(builder, context);
        // Only "mr" headings of the book PSA whose text is a reference are reformatted.
        String headingText = marker.equals("mr") && isReferenceText(text) && chapter != null && chapter.getBookCode().equals("PSA") ? formatReferenceText(text) : text;
        String html = expandMarkup(context.getBook(), context.getChapter(), headingText, noteRegistry, context);
        if (markerTypes.contains(BlockType.REFERENCE) && !marker.equals("mr")) {
            html = processText(html, noteRegistry, context.getBook(), chapter);
        }
        String cssClass = getParagraphClass(marker);
        // An extra newline before the first of a run of "s" headings.
        if (cssClass.equals("s") && !currentMarker.equals("s")) {
            builder.append(CssConstants.NEWLINE);
        }
        openBlock(builder, cssClass);
        // With paged section layout a non-reference heading opens a section instead of a plain
        // div.
        boolean openSection = sectionBlocks && !markerTypes.contains(BlockType.REFERENCE);
        String baseMarker = marker.replaceAll("\\d", "");
        context.getHeadingMarkers().add(baseMarker);
        // Markers "s1", "s2", "s1" give ids s1, s2 and s3, since digits are dropped before
        // counting.
        String id = baseMarker + countOccurrences(context.getHeadingMarkers(), baseMarker);
        if (openSection) {
            // When the chapter uses reference ids, the section id is prefixed with the passage id.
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
        // The pwa-main.js script is added only for HTML when isSpaced.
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
        for (ResourceCollection resource : book.getResourceCollections()) {
            String id = resource.getId();
            StyleSheet resourceSheet = resource.getStyleSheet();
            // A resource title without its own font takes the body rule's font.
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
            // The ".content" rule must exist in each resource's style sheet; it is used without a
            // null check.
            appendLine(builder, ".resource-" + id + "-content { " + resourceSheet.getRule(".content").toCss(theme, stylePath, CssOutputMode.SINGLE_LINE) + " }");
        }
    }

    // Puts the header after the opening body tag and wraps the body content in a content div.
    private String wrapBodyContent(String html, Chapter chapter, Passage passage) {
        Matcher matcher = compilePattern("<body.*?>").matcher(html);
        StringBuffer buffer = new StringBuffer(html.length());
        while (matcher.find()) {
            StringBuilder builder = new StringBuilder();
            builder.append(matcher.group(0));
            builder.append(CssConstants.NEWLINE);
            // The top menu goes straight after the body tag, before the content div.
            appendTopMenu(builder, chapter, passage);
            matcher.appendReplacement(buffer,
                    Matcher.quoteReplacement(builder.append("<div id=\"content\">").append(CssConstants.NEWLINE).toString()));
        }
        matcher.appendTail(buffer);
        // Every </body> gets the content div's closing tag before it.
        return buffer.toString().replace("</body>", "</div>\n</body>");
    }

    private void writeDivider(StringBuilder builder, RenderContext context) {
        // A divider closes the paragraph and ends any after-heading state.
        closeParagraph(builder, context);
        builder.append("<hr/>");
        context.setAfterHeading(false);
        context.clearText();
    }

    // Writes the footer of the module and those of the other panes, skipping duplicates.
    private void appendFooters(Book module, Chapter chapter, StringBuilder builder) {
        List<String> footerTexts = new ArrayList<>();
        String footerText = buildFooter(module, chapter);
        if (StringUtils.isNotEmpty(footerText)) {
            // The primary module's footer uses "footer"; other modules add "footer-pane2".
            String cssClass = module == book.getPrimaryModule() ? "footer" : "footer footer-pane2";
            builder.append("<div class=\"");
            builder.append(cssClass);
            builder.append("\">");
            appendFooterLines(builder, footerText);
            footerTexts.add(footerText);
        }
        Paragraph[] panes = verseParagraphs;
        if (panes != null) {
            for (Paragraph pane : panes) {
                if (pane != null) {
                    String paneFooter = buildFooter(pane.getBook(), pane.getChapter());
                    // Pane footers with the same text as one already written are skipped.
                    if (StringUtils.isNotEmpty(paneFooter) && !footerTexts.contains(paneFooter)) {
                        // The first footer opens the div and later ones are separated by <hr/>; a
                        // single closing div ends them all.
                        if (!footerTexts.isEmpty()) {
                            builder.append("<hr/>");
                        } else {
                            builder.append("<div class=\"footer footer-pane2\">");
                        }
                        appendFooterLines(builder, paneFooter);
                        footerTexts.add(paneFooter);
                    }
                }
            }
        }
        if (!footerTexts.isEmpty()) {
            builder.append("</div>");
        }
    }
	private boolean idLinksEnabled;
	private PhraseIndex phrases;
	private boolean headingActive;

	private String replaceJumpLinks(Book book, String text, NoteRegistry notes)
	{
		// Text without jump links is returned as it is.
		if (!text.contains("\\jmp") && !text.contains("\\+jmp"))
			return text;
		
		Matcher matcher = jumpPattern().matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		
		while (matcher.find())
		{
			// Group 3 is the link text and group 5 its attributes, parsed with "link-href" as the
			// default key.
			String newValue = matcher.group(3) != null ? matcher.group(3) : "";
			AttributeList attrs = new AttributeList(matcher.group(5), "link-href");
			
			if (!attrs.isEmpty())
			{
				String href = attrs.get("link-href");
				attrs.get("link-id");
				attrs.get("link-title");
				
				// Only internal targets become links; fragments, external links and tokens without
				// attributes keep the text alone.
				if (StringUtils.hasText(href) && !href.startsWith("#") && !isExternalLink(href))
				{
					if (href.startsWith("prj:"))
					{
						// "prj:<project> <reference>" points into another book of the collection
						int space = href.indexOf(' ');
						// "prj:<project> <reference>" needs a space after the project id.
						String projectId = href.substring("prj:".length(), space);
						Book otherBook = this.book.findBook(projectId);
						BookLocator locator = new BookLocator(href.substring(space + 1));
						
						// A found book adds its id to the locator as a "<id>/" prefix.
						if (otherBook != null)
							locator = new BookLocator(otherBook.getId() + "/" + locator);
						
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
		// With id links off the markers are removed and the text kept.
		if (!idLinksEnabled)
			return withoutIdLinks(text);
		
		Matcher matcher = idPattern().matcher(text);
		
		StringBuffer buffer = new StringBuffer(text.length());
		
		while (matcher.find())
		{
			// Group 2 is the text and group 3 the attributes.
			String linkText = matcher.group(2);
			String tagData = matcher.group(3);
	
			AttributeList attrs = new AttributeList(tagData, "link-href");
			String url = attrs.get("link-href");
			String linkUrl = StringUtils.hasText(url) ? url : linkText;
			
			// Without an explicit href the text itself is the link target
			if (!StringUtils.hasText(url))
				linkText = null;
	
			// An explicit href is parsed with ":" and "-" separators, restored afterwards, as in
			// renderFootnotes.
			String oldChapterVerseSeparator = chapterVerseSeparator;
			String oldVerseRangeSeparator = verseRangeSeparator;
			
			if (StringUtils.hasText(url))
			{
				setChapterVerseSeparator(":");
				setVerseRangeSeparator("-");
			}
			
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(
				linkifyText(linkUrl, notes, book, chapter, linkText)));
			
			if (StringUtils.hasText(url))
			{
				setChapterVerseSeparator(oldChapterVerseSeparator);
				setVerseRangeSeparator(oldVerseRangeSeparator);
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
		// Text without ruby markers is returned as it is.
		if (!text.contains("\\rb") && !text.contains("\\+rb"))
			return text;
		
		Matcher matcher = rubyPattern().matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		
		while (matcher.find())
		{
			// Group 3 is the base text and group 5 its attributes, with "gloss" as the default
			// key.
			String newValue = matcher.group(3) != null ? matcher.group(3) : "";
			AttributeList attrs = new AttributeList(matcher.group(5), "gloss");
			
			if (attrs.has("gloss"))
			{
				String gloss = attrs.get("gloss");
				StringBuilder builder = new StringBuilder();
				
				builder.append("<ruby>");
				
				// A colon-separated gloss annotates each base character separately
				if (gloss.contains(":"))
				{
					// A colon-separated gloss annotates each base character in turn: base "AB"
					// with gloss "a:b" gives A(a)B(b); characters beyond the glosses get none.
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
		// A file name not found in the anchors gives "".
		String link = resolveLink(fileName);
		
		if (link != null)
		{
			// The registry number is used in the zoom link "I-<n>".
			int pos = notes.register(link);
			String imageHtml;
			
			switch (outputFormat)
			{
				case APP:
				{
					// In APP, images in an "audio-link" context get no zoom link; others get one
					// when their entry allows zoom, or when the entry uses the default policy and
					// zoom links are on.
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
			
			// A caption, or EPUB output, puts the image in an image-block div, closing an open
			// block first.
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

	private boolean writeMatchingNotes(Formatter section, StringBuilder builder,
		NoteRegistry notes, RenderContext context)
	{
		// Nothing is written when the context has no notes or videos are hidden in this chapter.
		if (!context.hasNotes() || !isVideoDisplayed(context.getChapter()))
			return false;
		
		boolean result = false;
		Placements placement = new Placements(context.getPlacementKey());
		
		for (MediaItem item : context.getMediaItems())
		{
			for (MediaCache cache : item.getCaches())
			{
				if (cache.getSection() == section)
				{
					BookLocator locator = cache.getPayload();
					
					// Only caches at this position that point at this chapter and verse are used.
					if (!isSameChapterRef(context.getBook(), context.getChapter(),
						context.getVerse(), cache))
						continue;
					
					// Each matching video closes the open paragraph and is written as a block.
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

	private void writeHead(Book book, Chapter chapter, Passage content)
	{
		// Writes the head: charset, format-specific tags, styles inline or as a link, then the
		// scripts when included.
		writeLine("<head>");
		writeCharset();
		
		switch (outputFormat)
		{
			case APP:
				writeAppHead();
				break;
			case EPUB:
				appendTitle(chapter, content);
				break;
			case HTML:
				writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
				
				// Progressive web apps get a theme colour from the config and manifest links.
				if (isProgressiveWebApp())
				{
					writeLine("<meta name=\"theme-color\" content=\""
						+ this.book.getConfig().getValue("ui.pwa", "theme-color") + "\">");
				}
				
				appendTitle(chapter, content);
				writeLine("");
				appendHtmlScripts(bodyBuilder);
				
				if (isProgressiveWebApp())
					appendManifestLinks(bodyBuilder);
				break;
			default:
				break;
		}
		
		// Inline styles are written into the page; otherwise the stylesheet file is linked.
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
			writeScripts(bodyBuilder, book, chapter, content);
		
		writeLine("</head>");
		writeLine("");
	}

	private boolean isOpeningQuote(char quote)
	{
		// Tests against closeBrackets, which holds ")" and "]".
		return closeBrackets.indexOf(quote) >= 0;
	}

	private String buildHtmlReference(Book book, BookLocator locator)
	{
		// A null book falls back to the collection's current book.
		if (book == null)
			book = this.book.getCurrentBook();
		
		String prefix = book.getNaming().getPrefix();
		
		// The page name is the optional naming prefix, the book's index padded to two places, the
		// book code and the chapter padded to three places, with ".html".
		String result = (StringUtils.hasText(prefix) ? prefix + "-" : "")
			+ StringUtils.padLeft(getChapterIndex(book,
			locator.getBook()), 2)
			+ "-" + locator.getBook()
			+ "-" + StringUtils.padLeft(locator.getChapter(), 3) + ".html";
		
		// A verse adds a "#v" fragment, matching the anchors renderVerse writes.
		if (!locator.hasVerse())
			return result;
		
		return result + "#v" + locator.getVerse();
	}

	private String balanceQuotes(String text, char open, char close)
	{
		// Evens out one unmatched quote: with more opening marks, a leading one is dropped when
		// the text starts with it and does not end with a closing one, else a closing mark is
		// added; with more closing marks the reverse. "He said “Go" becomes "He said “Go”". Only
		// one character changes per call.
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
			// Books using alternative quotes are balanced with the pairs reversed.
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
		// " // " and a trailing " //" become single spaces.
		return text.replace(" // ", " ").replace(" //", " ");
	}

	private boolean isClosingQuote(char quote)
	{
		return closingQuotes.indexOf(quote) >= 0;
	}

	private boolean isInlineText(Token token, EnumSet<BlockType> types)
	{
		// Inline text excludes headings and the markers qa, qd, sp and d, in any case.
		String marker = StringUtils.toLowerCase(token.getMarker());
		return token.isText() && !types.contains(BlockType.SECTION_HEADING)
			&& !marker.equals("qa") && !marker.equals("qd")
			&& !marker.equals("sp") && !marker.equals("d");
	}

	private boolean isSeparatorChar(char quote)
	{
		// Tests against the typographic closing marks only.
		return typographicClosingQuotes.indexOf(quote) >= 0;
	}

	private void updateListCounter(String listType, RenderContext context)
	{
		// The level comes from the marker and the counter from the raw line; with at least that
		// many levels open, the level's counter is set.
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
		Chapter chapter, Passage verse)
	{
		appendLine(builder, "");
		
		// Streaming media in the passage turns on the HLS library as well as the style's flag.
		boolean hls = verse != null && verse.getNotes() != null
			&& verse.getNotes().getMedia() != null
				? verse.getNotes().getMedia().isStreaming() : false;
		
		if ((currentStyle != null && currentStyle.isHlsEnabled()) || hls)
		{	
			appendLine(builder, "<script type=\"text/javascript\" "
				+ "src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\">"
				+ "</script>");
		}
		
		// Core scripts are written for every format.
		appendCoreScripts(builder);
		
		appendLine(builder, "");
		
		switch (outputFormat)
		{
			case APP:
				writeExtraHeader(builder); break;
			case HTML:
			{
				// HTML with a chapter and passage gets audio timings, a ready handler with the
				// audio script and notes, and the chapter menu variables.
				if (chapter != null && verse != null)
				{
					// writeAudioTimings sets audioStart and audioStop, which writeAudioScript then
					// reads.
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
		// Closes the list item after its text.
		builder.append("</li>");
		
		String nextTag = tagNameAt(tokens, index + 1);
		
		// Close every open list unless the next marker is another list item
		if (!StringUtils.hasText(nextTag)
			|| !ElementTypes.of(getStyleCatalog().getStyle(nextTag)).contains(BlockType.LIST_ITEM))
		{
			// When the next token is not another list item, every open list is closed, innermost
			// first.
			List<String> tags = context.getOpenTags();
			
			while (!tags.isEmpty())
			{
				builder.append(CssConstants.NEWLINE);
				builder.append("</");
				builder.append(tags.get(tags.size() - 1));
				builder.append(">");
				tags.remove(tags.size() - 1);
			}
		}
	}

	private String formatWithNotes(String text, String style, NoteRegistry notes)
	{
		// The registry is made current before formatting.
		context = notes;
		return wrapStyle(style, formatText(text, notes, new RenderContext()));
	}

	private void appendCollapsibleScript(StringBuilder builder)
	{
		// Each collapsible button toggles "active" and switches the next element's max-height
		// between null and its scrollHeight; the element must directly follow the button, as
		// appendResourceBlock writes it.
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
		// The paths are relative to the exported page, under js/ and css/.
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
		// Opens a list item at the marker's level: deeper lists are closed, counters trimmed or
		// padded with 1, and lists opened down to the level ("ol" with the counter as start for
		// zoli, "ul" for zuli); then the item is written and the level's counter increased.
		closeSection(builder, context);
		closeParagraph(builder, context);
		
		int level = StringUtils.parseNumber(listType);
		
		List<String> tags = context.getOpenTags();
		List<Integer> values = context.getCounters();
		
		// Lists deeper than this level are closed first.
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
				
				builder.append(CssConstants.NEWLINE);
				builder.append("<ol start=\"").append(value).append("\">");
			}
			else if (listType.startsWith("zuli"))
			{
				tags.add("ul");
				
				builder.append(CssConstants.NEWLINE);
				builder.append("<ul>");
			}
		}
		
		builder.append(CssConstants.NEWLINE);
		builder.append("  <li class=\"").append(listType).append("\">");
		
		// After two level-1 items the counter is 3, the start used if the list is reopened at that
		// level.
		values.set(level - 1, values.get(level - 1) + 1);
		
		currentMarker = listType;
		context.setAtLineStart(false);
	}

	private void writeChapterBody(Book book, Chapter chapter, StringBuilder builder)
	{
		// Poetry chapters render the chapter's whole content rather than one passage.
		Passage content = chapter.getContent();
		renderParagraphs(content.getTokens(), book, chapter, content, builder, content.getNotes());
	}

	private void resetNotes(NoteRegistry notes)
	{
		resetMarkerCounter();
		
		if (notes != null)
			notes.clear();
	}

	private boolean isHeadingActive() 
	{
		return headingActive;
	}

	private void openParagraph(ChapterSelector tokens, StringBuilder builder, NoteRegistry notes,
		RenderContext context, int index, String style, EnumSet<BlockType> types, boolean continued,
		PhraseIndex phraseIndex)
	{
		// Opens a paragraph block: the open section is closed, queued notes flushed unless the
		// token is \nb, and the open paragraph closed; then the class is chosen and the div
		// written, or held back while output is disabled.
		closeSection(builder, context);
		
		if (needsNotesFlush(tokens, index))
			writeQueuedParagraph(builder, notes, context);
		
		closeParagraph(builder, context);
		
		String cssClass = toCssClass(style);
		boolean poetry = types.contains(BlockType.POETRY);
		String blockClass = "m";
		
		if (!poetry && !types.contains(BlockType.LIST))
		{
			// A prose "p" at the start of a chapter becomes "m".
			if (context.isChapterStart() && cssClass.equals("p"))
				cssClass = "m";
			
			context.setAtLineStart(true);
		}
		else
		{
			// Poetry and list lines that start with a verse number get a marker class
			if (showingVerseNumbers && context.isOutputEnabled())
			{
				int next = index + 1;
				
				if (tagNameAt(tokens, next).equals("v"))
				{
					// A poetry or list line followed by a verse number gets "-v", or "-vv" for
					// labels longer than one character such as "12" or "3a".
					if (tokens.get(next).getValue().length() > 1)
						cssClass = cssClass + "-vv";
					else
						cssClass = cssClass + "-v";
				}
			}
			
			// At a chapter start poetry and list lines keep the "m" class.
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
		
		String openTag = CssConstants.NEWLINE + openDiv(cssClass);
		
		// An open wrapper is closed before the new paragraph.
		if (context.hasOpenWrapper())
			context.appendPending("</div>");
		
		String html = context.getPendingOutput() + openTag;
		currentMarker = cssClass;
		
		if (context.isOutputEnabled())
		{
			// Intro paragraphs (im, ip) open the study notes block when cross references are on
			// and the passage is not continued.
			boolean introNotes = crossRefsEnabled && !continued
				&& (style.equals("im") || style.equals("ip"));
			
			if (introNotes && !context.isNotesBlockOpen())
			{
				closeSection(builder, context);
				appendResourceBlock(builder, context,
					annotationNotes ? CssConstants.localize("Annotation_Notes") : "",
					annotationNotes, "study-bible");
			}
			
			builder.append(html);
			context.clearPending();
			
			// At a chapter start with the drop-cap format the number is written here, once.
			if (context.getChapterNumberStyle() == ChapterNumberFormat.DROP_CAP && !introNotes
				&& context.isChapterStart())
			{
				appendDropCap(builder, context);
				context.setDropCapText("");
			}
			
			// Non-blank text opens a verse div when in a phrase or when the tokens have no word
			// timing.
			if (!StringUtils.isBlank(extractText(context.getRawLine()))
				&& (context.isInPhrase() || !tokens.hasWordTiming()))
			{
				String key = context.getPlacementKey();
				String prefix = context.getReferencePrefix();
				StyleSink phrase = phraseIndex.get(key);
				
				// Phrase-level divs take their id from the next file name; others use prefix + key
				// + "+" + phrase number, the suffix that removeIdSuffixes and modifyClassOfElement
				// in the page script handle.
				if (context.getLevel() == LevelType.PHRASE_LEVEL)
				{
					appendVerseDiv(builder, PhraseSpan.build(prefix + key,
						getFileNameOf(context)), phrase, context);
				}
				else
				{
					context.nextPhrase();
					appendVerseDiv(builder, prefix + key + "+" + context.getPhraseNumber(),
						phrase, context);
				}
			}
			
			context.setBlockOpen(true);
			
			// In glossary chapters a keyword line starts a section copied into the book's
			// sections.
			if (indexesKeywords(context.getChapter()) && context.getRawLine().contains("\\k"))
				addMarkedSection(context.getBook(), context.getRawLine(), tokens, index);
			
			// While output is disabled the markup is kept as pending output and written before the
			// next paragraph.
			return;
		}
		
		// Output is held back until the paragraph is written
		context.setPendingOutput(html);
	}

	private void appendFadeScript(StringBuilder builder)
	{
		// Fades an element's background from startcolor to endcolor in 50ms steps, then sets
		// finalcolor; 1000ms gives 20 steps. The startcolor array is changed during the fade.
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
		// The caller counter is reset with each new registry.
		resetMarkerCounter();
		return new NoteRegistry();
	}

	private void closeNotesBlock(StringBuilder builder, RenderContext context, boolean closeOuter)
	{
		// Adds two line breaks, plus one more when closeOuter, and clears the open flag.
		if (context.isNotesBlockOpen())
		{
			builder.append(CssConstants.NEWLINE);
			builder.append(lineBreak());
			builder.append(lineBreak());
			
			if (closeOuter)
				builder.append(lineBreak());
			
			context.setNotesBlockOpen(false);
		}
	}

	private IllustrationList collectIllustrations(Book book, Chapter chapter, Passage verse)
	{
		// Collects images with a placement pointing at this chapter and passage; an image is added
		// once per matching placement.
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








	private boolean headingsEnabled = true;

	private boolean compactLayout;

	private void writeAudioTimings(StringBuilder buf, Chapter chapter, Passage paragraph)
	{
		// Writes the timings of the passage's audio phrases as a JavaScript array of { label,
		// start, end } in seconds, which initAudioTimings receives once the page is loaded.
		FileNames phrases = getStyleLevel(chapter, paragraph);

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

			// With partial audio only the phrases of this passage are written, and the first start
			// and last end are kept as the playback range.
			for (PhraseSpan phrase : phrases)
			{
				// With partial audio only the phrases of the given paragraph are timed.
				if (!partialAudio || (phrase.getParagraphIndex() == paragraph.getIndex()))
				{
					int timeStampStart = phrase.getStart();
					// The end is 250ms before the phrase end but not before its start; without a
					// later end, start plus 10 seconds. A phrase from 1000 to 4000 gives start 1
					// and end 3.75.
					int timeStampEnd = (phrase.getEnd() > phrase.getStart()) ? Math.max(phrase.getEnd() - 250, phrase.getStart()) : phrase.getStart() + 10000;

					if (partialAudio)
					{
						if (audioStart < 0)
						{
							audioStart = timeStampStart;
						}

						audioStop = timeStampEnd;
					}

					// Labels turn '=' into '-' to match the element ids.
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
		// Closes only when a paragraph is open, so extra calls are harmless.
		if (context.isParagraphOpen())
		{
			closeElement(buf);

			context.setParagraphOpen(false);
		}
	}

	private String getLanguageAttribute(Book book, Chapter chapter)
	{
		String language;

		// The chapter's language wins over the book's; with neither, no attribute.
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

		if (StringUtils.isNotEmpty(language))
		{
			return " lang=\"" + language + "\"";
		}

		return "";
	}

	private boolean isPlainParagraph(EnumSet styleTypes)
	{
		// References, headings, illustrations and videos are not plain paragraphs.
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
		// Without a partial range (audioStart 0 or below) and without a chapter audio range
		// nothing is written.
		if ((audioStart <= 0) && !Chapter.hasAudioRange(chapter))
		{
			return;
		}

		appendLine(buf, "// Audio start and stop times");
		appendLine(buf, "var startTime = " + formatSeconds(audioStart) + ";");
		appendLine(buf, "var stopTime  = " + formatSeconds(audioStop) + ";");
		appendLine(buf, "");
		appendLine(buf, "var audio = document.getElementById(\"audio\");");
		// Playback jumps to the start time once the audio can play, and pauses and rewinds when it
		// passes the stop time.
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
		// Closes only when a section is open.
		if (context.isSectionOpen())
		{
			closeElement(buf);

			context.setSectionOpen(false);
		}
	}

	private String getLaunchIconPath()
	{
		// White icon for dark themes, black otherwise.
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

	private String linkifyText(String text, NoteRegistry notes, Book book, Chapter chapter, String displayText)
	{
		if (showScriptureRefs && (notes != null) && !isEmptyText(text))
		{
			// Find Bible references within the text and turn them into links.
			Pattern r = getSearchPattern(book);
			LinkCollector links = new LinkCollector();

			links.setEnabled(true);

			String linkedText = replaceReferences(r, text, notes, links, book, chapter, displayText);

			if (links.hasLinks())
			{
				return applyLinkPatterns(notes, book, chapter, displayText, linkedText, links);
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
		if (StringUtils.isNotEmpty(line))
		{
			line = line.trim();

			if ((line.length() > 2) &&
				(StringUtils.consistsOf(line, '-') ||
				 StringUtils.consistsOf(line, '*') ||
				 StringUtils.consistsOf(line, '_')))
			{
				return true;
			}
		}

		return false;
	}

	// Replaces each Bible reference found by the pattern with a link to it.
	private String replaceReferences(Pattern pattern, String text, NoteRegistry notes, LinkCollector links, Book book, Chapter chapter, String displayText)
	{
		Matcher m = pattern.matcher(text);
		StringBuffer sb = new StringBuffer(text.length());
		String bookId = (chapter != null) ? chapter.getBookId() : "";

		while (m.find())
		{
			boolean isNumber = StringUtils.isInteger(m.group(0));
			String bookName = m.group(2);
			String previousBookId = null;

			if (!isNumber)
			{
				if (StringUtils.isNotEmpty(bookName))
				{
					bookId = book.findBookId(bookName);

					if ((bookId == null) && StringUtils.isNotEmpty(displayText) && book.containsBook(bookName))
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
				String bookPrefix = StringUtils.isEmpty(bookName) ? "" : bookName + " ";
				String before = StringUtils.nullToEmpty(m.group(1));
				String after = StringUtils.nullToEmpty(m.group(13));
				String replacement;

				if (m.group(3) != null)
				{
					// A range spanning chapters, e.g. 1:2-3:4.
					String startChapter = m.group(4);
					String startVerse = m.group(5);
					String rangeText = m.group(6);
					String endChapter = m.group(7);
					String endVerse = m.group(8);
					int startChapterNum = StringUtils.parseNumber(startChapter);
					int endChapterNum = StringUtils.parseNumber(endChapter);

					BookLocator locator = new BookLocator(bookId, startChapterNum, startVerse);
					locator.setEndChapter(endChapterNum);
					locator.setEndVerse(endVerse);
					links.addLocator(locator);

					String linkText = before + bookPrefix + startChapter + chapterVerseSeparator + startVerse + rangeText + endChapter + chapterVerseSeparator + endVerse + after;

					replacement = buildLink(resolveReferenceLink(book, locator, notes), linkText, displayText);
				}
				else if (m.group(9) != null)
				{
					String firstNumber = m.group(10);
					int chapterNum = StringUtils.parseInt(firstNumber);
					String separator = StringUtils.nullToEmpty(m.group(11));

					if (separator.equals("\u2011") && verseRangeSeparator.equals("-"))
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
							if (separator.equals(verseRangeSeparator))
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

						replacement = buildLink(resolveReferenceLink(book, locator, notes), linkText, displayText);
					}
					else if (separator.equals(chapterRangeSeparator) && (chapterCount > 1))
					{
						replacement = appendRangeRefs(text, notes, links, book, displayText, bookId, bookPrefix, before, after, firstNumber + chapterRangeSeparator + secondNumber);
					}
					else if (!separator.equals(chapterVerseSeparator) && (chapterCount != 1))
					{
						replacement = m.group(9);
					}
					else
					{
						replacement = appendAltRangeRefs(text, notes, links, book, displayText, bookId, bookPrefix, before, after, firstNumber, chapterNum, secondNumber);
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
				if (isNumber && StringUtils.isNotEmpty(previousBookId))
				{
					int chapterNum = StringUtils.parseInt(m.group(0));
					String replacement;

					if (chapterNum <= BookInfo.getChapterCount(previousBookId))
					{
						BookLocator locator = new BookLocator(previousBookId, chapterNum, "");
						links.addLocator(locator);

						replacement = buildLink(resolveReferenceLink(book, locator, notes), Integer.toString(chapterNum), displayText);
					}
					else
					{
						replacement = StringUtils.isNotEmpty(displayText) ? displayText : m.group(0);
					}

					m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
				}
				else
				{
					m.appendReplacement(sb, Matcher.quoteReplacement(StringUtils.isNotEmpty(displayText) ? displayText : m.group(0)));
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
				appendFootnoteData(buf, book, notes.getFootnotes(), "footnotes", "F");
			}

			if (notes.hasEndnotes())
			{
				appendFootnoteData(buf, book, notes.getEndnotes(), "footnotes", "E");
			}

			if (notes.hasCrossReferences())
			{
				appendFootnoteData(buf, book, notes.getCrossReferences(), "crossrefs", "X");
			}
		}

		if (notes.hasGlossaryEntries())
		{
			appendLine(buf, "");
			appendLine(buf, "// Glossary entries");

			appendFootnoteData(buf, book, notes.getGlossaryEntries(), "glossary", "G");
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

			renderParagraphs(sidebar.getTokens(), context.getBook(), context.getChapter(), null, buf, notes);

			closeNotesBlock(buf, context, collapsible);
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
			Matcher m = compilePattern("\\\\v (\\d+(-\\d+)?)").matcher(text);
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
		appendSelectionHandlerScript(buf);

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

	private String renderFootnoteText(Footnote footnote, NoteRegistry notes, Book book, RenderContext context)
	{
		return renderFootnotes(footnote, notes, book, getFormatPattern(), "ft", context);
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

		if (!tableOpen)
		{
			buf.append(CssConstants.NEWLINE);
			buf.append(CssConstants.NEWLINE);
			buf.append("<table cellpadding=\"5\">");
			buf.append(CssConstants.NEWLINE);

			tableOpen = true;
		}

		buf.append("<tr>");

		Matcher m = compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)").matcher(context.getLine());
		StringBuffer sb = new StringBuffer(context.getLine().length());

		while (m.find())
		{
			String tag = m.group(1);
			int startColIndex = StringUtils.isNotEmpty(m.group(2)) ? StringUtils.parseInt(m.group(2)) : 1;
			int endColIndex = StringUtils.isNotEmpty(m.group(3)) ? StringUtils.parseInt(m.group(3)) : startColIndex;
			String td = m.group(4).trim();

			td = replaceVerseRefs(expandMarkup(context.getBook(), context.getChapter(), td, notes, context), context);

			if (shouldLinkReferences(context))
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

			tableOpen = false;
		}

		context.setLineConsumed(true);
		context.clearLine();
	}

	private String currentMarker = "";
	private String titleContent;

	// Keeps the notes of the page being written, for the links resolved on it
	private void finishContext(NoteRegistry notes) {
		context = notes;
	}

	// Footnotes shown in the page's popups, which need its scripts
	private boolean isFootnotesEnabled() {
		return footnotesEnabled && includeScripts();
	}

	private void writeCharset() {
		writeLine("<meta charset=\"" + (StringUtils.isNotEmpty(charset) ? charset : "utf-8") + "\" />");
	}

	// Forgets the paragraph style of the part written before
	private void resetLayout() {
		currentMarker = "";
		tableOpen = false;
	}

	private boolean hasDropCaps(Chapter chapter) {
		return getChapterNumberFormat(chapter) == ChapterNumberFormat.DROP_CAP;
	}

	// A paragraph marked \nb goes on without a break, so the notes waiting wait for its end
	private boolean needsNotesFlush(ChapterSelector tokens, int index) {
		return !tagNameAt(tokens, index).equals("nb");
	}

	// EPUB readers show an image's caption only under the image in its own block
	private boolean alwaysUseImageBlocks() {
		return outputFormat == OutputFormat.EPUB;
	}

	// The keywords (\\k) of a glossary book are its entries
	private boolean indexesKeywords(Chapter chapter) {
		return chapter != null && chapter.isGlossary();
	}

	private Settings getDisplayOptions(Chapter chapter) {
		return chapter != null ? chapter.getSettings() : new Settings();
	}

	private int getFontSize(Book book, Chapter chapter) {
		return settings.getFontSize();
	}

	// The line spacing (in %) the reader chose, else the book's
	private int getLineSpacing(Book book, Chapter chapter) {
		return settings.getLineSpacing(book);
	}

	private int getDefaultLineSpacing(Book book, Chapter chapter) {
		return settings.getDefaultLineSpacing(book);
	}

	private String buildBodyStyle(Book book, Chapter chapter) {
		return backgroundColor != null ? " style=\"background-color: " + backgroundColor + ";\"" : "";
	}

	// The poster of a video: its image file
	private String getPosterImage(MediaItem item) {
		return item.hasFile() ? resolveImagePath(item.getFileName()) : "";
	}

	private void appendBlankLine(StringBuilder builder, RenderContext context, String marker) {
		closeParagraph(builder, context);
		builder.append(div(toCssClass(marker), blankLine));
		context.clearText();
	}

	// The notes the app keeps for the chapter: sections of annotations, and the reader's highlights and bookmarks
	private List<Section> getChapterMarks(Book module, Chapter chapter, Passage passage) {
		return new ArrayList<>();
	}

	private AnnotationSet getAnnotationSet(Book module, Chapter chapter, Passage passage) {
		return new AnnotationSet();
	}

	private boolean hasAnnotations(Chapter chapter) {
		return chapter != null && annotationSet != null && !annotationSet.isEmpty();
	}

	// An annotation shows in the chapter it points at
	private boolean isAnnotationVisible(Book module, Chapter chapter, Passage passage, Annotation annotation) {
		BookLocator target = annotation.getTarget();
		return target != null && chapter != null && passage != null
				&& target.getBookId().equalsIgnoreCase(chapter.getBookCode()) && target.containsChapter(passage.getNumber());
	}

	private String buildAnnotationHtml(NoteRegistry notes, String before, String section, String label, String after, RenderContext context) {
		return before + div("annotation " + toCssClass(section), label) + after;
	}

	// A note's text as the script's notes map holds it: in the block of its kind
	private String formatNoteText(Book module, Source note, String caller, String html, RenderContext context) {
		if (html == null) {
			return null;
		}
		return wrapContent(StringUtils.isNotEmpty(caller) ? caller + " " + html : html, note instanceof Crossref ? "crossref" : "footnote");
	}

	// The reader's settings as CSS variables, for a style sheet written with variables
	private void appendSettingsStyles(AppState state, StringBuilder html) {
		appendStyle(html, ":root { --font-size: " + state.getFontSize() + "px; --image-width: " + state.getImageWidth() + "px; }");
	}
}
