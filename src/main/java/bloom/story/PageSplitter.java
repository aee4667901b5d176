/*
 * Splits one HTML book document into per-page passages of a Chapter. splitIntoPages walks every
 * div, span and img tag with one regex and treats each div whose class contains bloom-page as a
 * page boundary. Between boundaries it gathers per-page state: background audio and volume, image
 * source and motion rectangles, duration, and audio-sentence ids. At the next boundary or at the
 * end of the document, a content page's markup is cleaned by removeExcludedElements and then
 * stripUnusedAttributes, wrapped with the shared head, and stored on the chapter's page for the
 * running index, after which the gathered image and audio state is applied to it. Cover, title,
 * front-matter and back-matter pages produce no passage and use up no index.
 */
package bloom.story;

import book.AudioAction;
import book.StoryType;

import common.AudioSource;
import common.ImageMotion;

import css.InlineStyle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import markup.MarkupUtil;

import model.Chapter;
import model.FieldValue;
import model.Footnote;
import model.Passage;

import org.xml.sax.Attributes;

import util.StringUtils;

public class PageSplitter {
	// Editor-only class names that are stripped from the page markup
	private static final String REMOVED_CLASSES[] = {"bloom-editable", "bloom-page", "cke_contents_ltr", "cke_editable_inline", "cke_editable", "cke_focus", "marginBox", "numberedPage", "position-top", "position-bottom", "split-pane-component-inner", "split-pane-component", "split-pane-resize-shim", "split-pane", "horizontal-percent",
		"bloom-translationGroup", "A5Portrait", "A5Landscape", "B5Portrait", "A4Landscape", "A4Portrait", "A6Portrait", "A6Landscape", "QuarterLetterPortrait", "QuarterLetterLandscape", "HalfLetterPortrait", "HalfLetterLandscape", "LetterPortrait", "LetterLandscape", "HalfLegalPortrait", "HalfLegalLandscape", "LegalPortrait", "LegalLandscape",
		"Device16x9Landscape", "Device16x9Portrait"
	};

	// Editor-only attributes that are stripped from the page markup
	private static final String REMOVED_ATTRIBUTES[] = {"aria-label", "aria-describedby", "data-hasqtip", "data-hint", "data-default-languages", "data-languagetipcontent", "data-pagelineage", "data-page", "contenteditable", "recordingmd5", "spellcheck", "min-height", "min-width", "role", "style", "tabindex"};

	public PageSplitter(Chapter book) {
		this.book = book;
	}

	/**
	 * Half-open span [start, end) of character offsets into a body string; the cut lists hold
	 * these in document order and hand them straight to substring.
	 */
	private class TextRange {
		private int start;
		private int end;

		public TextRange(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getEnd() {
			return this.end;
		}

		public int getStart() {
			return this.start;
		}
	}

	/**
	 * Builds a footnote only when the passage has none yet, so a second call for the same page
	 * changes nothing. Each audio-sentence id becomes id + ".mp3" and is attached only when the
	 * chapter's files hold that name. With background audio the footnote plays that file;
	 * otherwise it continues from the previous page when the book's audio is continuous.
	 */
	private void applyPageAudio(Passage page, String pageAudio, String pageAudioVolume, String duration, List<String> audioSentences, AudioSource defaultLicense) {
		if (page.getFootnote() == null) {
			Footnote footnote = getBook().createFootnote(page.getId());
			if (StringUtils.isNotEmpty(duration)) {
				footnote.setDuration(duration);
			}

			for (String sentenceID : audioSentences) {
				String audioSrc = this.toMp3FileName(sentenceID);
				if (book.getFiles().find(audioSrc) != null && StringUtils.isNotEmpty(audioSrc)) {
					FieldValue mediaMetadata = footnote.addAudioFile(audioSrc);
					mediaMetadata.setSentenceId(sentenceID);
					if (defaultLicense != null) {
						mediaMetadata.setLicense(defaultLicense.getLicense());
					}
				}
			}

			if (StringUtils.isNotEmpty(pageAudio)) {
				footnote.getBackgroundAudio().setFilename(StringUtils.toFileName(pageAudio));
				if (defaultLicense != null) {
					footnote.getBackgroundAudio().setLicense(defaultLicense.getLicense());
				}

				footnote.setAudioAction(AudioAction.PLAY_FILE);
				if (StringUtils.isNotEmpty(pageAudioVolume)) {
					// The parsed ratio is scaled to a whole percentage and truncated, e.g. 0.755
					// becomes 75; a ratio of zero or below leaves the volume unset.
					double ratio = footnote.parseVolume(pageAudioVolume);
					if (ratio > 0.0D) {
						footnote.getBackgroundAudio().setVolume((int) (ratio * 100.0D));
					}
				}
			} else if (this.getBook().isAudioContinuous()) {
				footnote.setAudioAction(AudioAction.CONTINUE_FROM_PREVIOUS);
			}
		}
	}

	/**
	 * Fills only what the passage lacks: an existing image is kept, and the motion range is
	 * copied, even when null, as long as the passage has none.
	 */
	private void applyPageImage(Passage page, String imageSource, ImageMotion imageRange) {
		if (!page.hasImage() && StringUtils.isNotEmpty(imageSource)) {
			page.setImageFilename(imageSource);
		}

		if (!page.hasImageRange()) {
			page.setImageRange(imageRange);
		}

	}

	/**
	 * Reuses the chapter's page at the given index and overwrites its content. Order matters:
	 * whole elements are cut first, while their class values still hold names such as
	 * bloom-editable that stripUnusedAttributes would otherwise remove before isExcludedDiv could
	 * see them.
	 */
	private Passage createPage(String head, String body, int index) {
		String lineSeparator = System.getProperty("line.separator");
		String cleanedBody = this.stripUnusedAttributes(this.removeExcludedElements(body));
		Passage newPage = this.getBook().getPage(index);
		String content = "<html>" + lineSeparator + head + lineSeparator + "<body class=\"story\">" + lineSeparator + cleanedBody + lineSeparator + "</body>" + lineSeparator + "</html>";
		newPage.setContent(content);
		return newPage;
	}

	/**
	 * Decodes percent-escapes as UTF-8, so %20 and + both become spaces; null passes through.
	 * Every Java platform supports UTF-8, so the catch path does not run in practice.
	 */
	private String decodeUrl(String encodedUrl) {
		if (encodedUrl != null) {
			try {
				return URLDecoder.decode(encodedUrl, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return encodedUrl;
	}

	private String toMp3FileName(String fileName) {
		return StringUtils.isNotEmpty(fileName) ? fileName + ".mp3" : "";
	}

	/**
	 * Takes the first head block, across line breaks because of DOTALL and stopping at the first
	 * closing tag because the match is non-greedy; with no head, every page gets an empty head
	 * slot.
	 */
	private String extractHead(String content) {
		Pattern pattern = Pattern.compile("<head>.*?</head>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			return matcher.group(0);
		}
		return "";
	}

	/**
	 * Exact, case-insensitive match against the list, unlike the substring tests used for
	 * excluding divs.
	 */
	private boolean isRemovedAttribute(String attrName) {
		for (int index = 0; index < REMOVED_ATTRIBUTES.length; ++index) {
			if (attrName.equalsIgnoreCase(REMOVED_ATTRIBUTES[index])) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasBloomFormatVersion(String content) {
		return content.contains("BloomFormatVersion");
	}

	/**
	 * Compares a single class token exactly, ignoring case, so "Bloom-Page" is removed but
	 * "bloom-page-x" is kept.
	 */
	private boolean isRemovedClass(String className) {
		for (int index = 0; index < REMOVED_CLASSES.length; ++index) {
			if (className.equalsIgnoreCase(REMOVED_CLASSES[index])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each test is a substring check on the whole class string, so bloom-editable text is cut
	 * unless the same string also carries bloom-visibility-code-on. Image containers are cut here;
	 * their img src has already been read from the raw content by splitIntoPages.
	 */
	private boolean isExcludedDiv(String className, String lang) {
		boolean retVal = className.contains("bloom-editable") && !className.contains("bloom-visibility-code-on");
		if (!retVal) {
			retVal = className.contains("box-header-off");
		}

		if (!retVal) {
			retVal = className.contains("pageLabel") || className.contains("pageDescription");
		}

		if (!retVal) {
			retVal = className.contains("split-pane-divider");
		}

		if (!retVal) {
			retVal = className.contains("bloom-imageContainer");
		}

		return retVal;
	}

	/**
	 * Substring checks, so a class string such as "bloom-page cover coverColor" counts as
	 * non-content.
	 */
	private boolean isContentPage(String className) {
		boolean coverPage = className.contains("cover");
		boolean titlePage = className.contains("titlePage");
		boolean frontPage = className.contains("bloom-frontMatter");
		boolean backPage = className.contains("bloom-backMatter");
		return !coverPage && !titlePage && !frontPage && !backPage;
	}

	private boolean isExcludedSpan(String className, String lang) {
		return false;
	}

	/**
	 * Tracks nesting depth: divLevel counts open divs, and divCutLevel records the depth where a
	 * cut began, so the cut ends at the closing tag that brings the depth back to it. While a cut
	 * is open, excluded divs nested inside it are not recorded again. Spans are tracked the same
	 * way, but isExcludedSpan excludes none.
	 */
	private String removeExcludedElements(String body) {
		List<TextRange> cutList = new ArrayList<>();
		Pattern pattern = Pattern.compile("<(/?)(div|span|img)(.*?)>");
		Matcher matcher = pattern.matcher(body);
		int divStart = 0;
		int divLevel = 0;
		int divCutLevel = 0;
		int spanStart = 0;
		int spanLevel = 0;
		int spanCutLevel = 0;

		String className;
		String lang;
		while (matcher.find()) {
			String closingSlash = matcher.group(1);
			boolean endTag = StringUtils.isNotEmpty(closingSlash);
			String tagName = matcher.group(2);
			boolean isDiv = tagName.equalsIgnoreCase("div");
			boolean isSpan = tagName.equalsIgnoreCase("span");
			if (!endTag) {
				if (isDiv) {
					++divLevel;
				} else if (isSpan) {
					++spanLevel;
				}

				String attributes = matcher.group(3);
				Attributes attributeMap = MarkupUtil.parseAttributes(attributes);
				className = attributeMap.getValue("class");
				if (className == null) {
					className = "";
				}

				lang = attributeMap.getValue("lang");
				if (lang == null) {
					lang = "";
				}

				// Example: with an outer div, then a bloom-editable div holding one plain div, the
				// editable div opens at level 2; the inner closing tag at level 3 is passed over,
				// and the next closing tag at level 2 ends the cut after its '>'.
				if (isDiv && divCutLevel == 0 && this.isExcludedDiv(className, lang)) {
					divStart = matcher.start();
					divCutLevel = divLevel;
				} else if (isSpan && spanCutLevel == 0 && this.isExcludedSpan(className, lang)) {
					spanStart = matcher.start();
					spanCutLevel = spanLevel;
				}
			} else if (isDiv) {
				// Compare before decrementing, because divLevel still counts the div this tag
				// closes.
				if (divCutLevel == divLevel) {
					int endPos = matcher.end();
					cutList.add(new TextRange(divStart, endPos));
					divCutLevel = 0;
				}

				--divLevel;
			} else if (isSpan) {
				if (spanCutLevel == spanLevel) {
					int endPos = matcher.end();
					cutList.add(new TextRange(spanStart, endPos));
					spanCutLevel = 0;
				}

				--spanLevel;
			}
		}

		StringBuilder newBody = new StringBuilder();
		int startPos = 0;

		// Each cut also drops the character just before the removed element, if one is left between the cuts
		for (TextRange range : cutList) {
			// Example: for "a\n<div class=...>x</div>b" the cut starts at 2, so only "a" is kept
			// before it and the body becomes "ab"; Math.max stops the end from falling below
			// startPos when two cuts touch.
			newBody.append(body.substring(startPos, Math.max(startPos, range.getStart() - 1)));
			startPos = range.getEnd();
		}

		newBody.append(body.substring(startPos));
		body = newBody.toString();
		// Multiline mode deletes lines that hold only spaces or tabs, including lines a cut left
		// empty, for both \n and \r\n endings.
		body = body.replaceAll("(?m)^[ \t]*\r?\n", "");
		return body;
	}

	/**
	 * Scans each opening tag and cuts a listed attribute together with its leading space, and a
	 * listed class token together with one whitespace character after it. Only double-quoted
	 * attributes preceded by whitespace are seen. Offsets map back into the body by adding the
	 * start of the attribute group and, for class tokens, the start of the class value.
	 */
	private String stripUnusedAttributes(String body) {
		List<TextRange> cutList = new ArrayList<>();
		Pattern pattern = Pattern.compile("<(/?)(div|span|img)(.*?)>");
		for (Matcher matcher = pattern.matcher(body); matcher.find(); ) {
			String closingSlash = matcher.group(1);
			boolean endTag = StringUtils.isNotEmpty(closingSlash);
			if (!endTag) {
				String attributes = matcher.group(3);
				if (StringUtils.isNotEmpty(attributes)) {
					Pattern attrPattern = Pattern.compile("\\s(\\S+)=\\\"(.*?)\\\"");
					for (Matcher attrMatcher = attrPattern.matcher(attributes); attrMatcher.find(); ) {
						String attrName = attrMatcher.group(1);
						String attrValue = attrMatcher.group(2);
						if (isRemovedAttribute(attrName)) {
							int attrOffset = matcher.start(3);
							cutList.add(new TextRange(attrOffset + attrMatcher.start(), attrOffset + attrMatcher.end()));
						} else if (attrName.equalsIgnoreCase("class")) {
							Pattern classPattern = Pattern.compile("(\\S+)(\\s?)");

							for (Matcher classMatcher = classPattern.matcher(attrMatcher.group(2)); classMatcher.find(); ) {
								String classEntry = classMatcher.group(1);
								if (isRemovedClass(classEntry)) {
									// Example: in class="split-pane foo" the text "split-pane " is
									// cut, leaving class="foo"; a class holding only listed names
									// becomes class="", which is dropped below.
									int valueOffset = matcher.start(3) + attrMatcher.start(2);
									cutList.add(new TextRange(valueOffset + classMatcher.start(), valueOffset + classMatcher.end()));
								}
							}
						}
					}
				}
			}
		}

		StringBuilder newBody = new StringBuilder();
		int lastPos = 0;

		for (TextRange range : cutList) {
			newBody.append(body.substring(lastPos, range.getStart()));
			lastPos = range.getEnd();
		}

		newBody.append(body.substring(lastPos));
		body = newBody.toString();
		// Drops class attributes emptied by the cuts; the next replacement then targets divs left
		// as a bare, empty <div></div>.
		body = body.replaceAll(" class=\"\"", "");
		body = StringUtils.replaceAll(body, "<div>\\s*</div>", "");
		return body;
	}

	/**
	 * A page body runs from its bloom-page div to the character before the next page div. State
	 * gathered before the first page div is reset when that div arrives, so it never reaches a
	 * page, and pageStart of -1 stops any emission before then.
	 */
	public void splitIntoPages(String content, AudioSource defaultLicense) {
		String head = this.extractHead(content);
		List<String> audioSentences = new ArrayList<>();
		Pattern pattern = Pattern.compile("<(/?)(div|span|img)(.*?)>");
		Matcher divMatcher = pattern.matcher(content);

		int pageStart = -1;
		boolean inContentPage = true;
		String imageSrc = null;
		ImageMotion imageRange = null;
		String backgroundAudio = null;
		int pageIndex = 1;
		String backgroundAudioVolume = null;
		String audioDuration = null;

		while (divMatcher.find()) {
			String tagName = divMatcher.group(2);
			boolean isDiv = tagName.equalsIgnoreCase("div");
			boolean isSpan = tagName.equalsIgnoreCase("span");
			boolean isImg = tagName.equalsIgnoreCase("img");
			String attributes = divMatcher.group(3);
			Attributes attributeMap = MarkupUtil.parseAttributes(attributes);
			String className = attributeMap.getValue("class");
			if (className == null) {
				className = "";
			}

			if (isDiv && className.contains("bloom-page")) {
				int divStart = divMatcher.start();
				// A new page begins: emit the previous one
				if (inContentPage && pageStart > 0) {
					Passage pageText = this.createPage(head, content.substring(pageStart, divStart - 1), pageIndex);
					this.applyPageImage(pageText, imageSrc, imageRange);
					this.applyPageAudio(pageText, backgroundAudio, backgroundAudioVolume, audioDuration, audioSentences, defaultLicense);
					pageIndex++;
				}

				// Decides now whether the page that is starting will be emitted at the next
				// boundary; its background audio comes from the page div itself and is
				// URL-decoded.
				inContentPage = this.isContentPage(className);
				audioSentences.clear();
				backgroundAudio = this.decodeUrl(attributeMap.getValue("data-backgroundaudio"));
				backgroundAudioVolume = attributeMap.getValue("data-backgroundaudiovolume");
				pageStart = divStart;
				imageSrc = null;
				imageRange = null;
				audioDuration = null;
			} else if (isDiv && className.contains("bloom-backgroundImage")) {
				// Style is read from the raw content because stripUnusedAttributes later removes
				// every style attribute. Turning &quot; into a single quote lets
				// url(&quot;a%20b.png&quot;) match url('...'), which yields "a b.png" after
				// decoding.
				String style = StringUtils.nullToEmpty(attributeMap.getValue("style")).replaceAll("&quot;", "'");
				String backgroundImage = new InlineStyle(style).getProperty("background-image");
				if (StringUtils.isNotEmpty(backgroundImage)) {
					Matcher imageMatcher = Pattern.compile("url\\('(.*?)'\\)").matcher(backgroundImage);
					if (imageMatcher.find()) {
						imageSrc = this.decodeUrl(imageMatcher.group(1));
					}
				}

				// A final rect is used only when an initial rect has created the motion. Each
				// later background-image div on the page overwrites the duration, and any such div
				// marks the whole chapter as a picture story.
				String initialRect = attributeMap.getValue("data-initialrect");
				if (StringUtils.isNotEmpty(initialRect)) {
					imageRange = new ImageMotion();
					imageRange.setInitialRect(initialRect);
				}

				String finalRect = attributeMap.getValue("data-finalrect");
				if (StringUtils.isNotEmpty(finalRect) && imageRange != null) {
					imageRange.setFinalRect(finalRect);
				}

				audioDuration = attributeMap.getValue("data-duration");
				this.getBook().setStoryType(StoryType.PICTURE_STORY);
			} else if (isImg) {
				String src = attributeMap.getValue("src");
				if (StringUtils.isNotEmpty(src) && imageSrc == null) {
					imageSrc = this.decodeUrl(src);
				}
			} else if (isSpan && className.contains("audio-sentence")) {
				String sentenceID = attributeMap.getValue("id");
				audioSentences.add(sentenceID);
			}
		}

		// The last page has no following page div, so it is emitted here, with the document's
		// closing body and html tags removed from its body.
		if (inContentPage && pageStart > 0) {
			String pageBody = content.substring(pageStart).replace("</html>", "").replace("</body>", "");
			Passage pageText = this.createPage(head, pageBody, pageIndex);
			this.applyPageImage(pageText, imageSrc, imageRange);
			this.applyPageAudio(pageText, backgroundAudio, backgroundAudioVolume, audioDuration, audioSentences, defaultLicense);
		}
	}

	public Chapter getBook() {
		return this.book;
	}

	private static final String PAGE_SIZE_NAMES[] = {"A5Portrait", "A5Landscape", "B5Portrait", "A4Landscape", "A4Portrait", "A6Portrait", "A6Landscape", "QuarterLetterPortrait", "QuarterLetterLandscape", "HalfLetterPortrait", "HalfLetterLandscape", "LetterPortrait", "LetterLandscape", "HalfLegalPortrait", "HalfLegalLandscape", "LegalPortrait",
		"LegalLandscape"};
	/**
	 * Chapter that receives the pages, footnotes and story type; set only by the constructor.
	 */
	private Chapter book;

}
