/*
 * Loads an app bundle's XML into a model.BookContext project by reacting to the SAX callbacks of
 * the AppDefaultHandler base class. handleStartElement reads each element's attributes,
 * handleEndText stores element text, and finishElement records file names. Nested elements are
 * tracked through cursor fields such as bookCollection, book, chapter, layout, plan, task and
 * aiProvider. Start tags set these cursors and end tags clear them, so text and feature callbacks
 * land on the innermost open object. When parsing ends, endDocument runs a fixed series of
 * post-load steps over the whole project. setProject has to be called before parsing, since almost
 * every handler reaches through project.
 */
package app.bundle;

import common.AudioFile;
import common.AudioSource;
import common.BookFile;
import common.ImageInfo;
import common.ImageMotion;
import common.Languages;
import common.Setting;
import common.Settings;
import common.StringTable;
import common.TextDirection;
import common.TextEntry;
import common.TextMap;
import common.TextStore;

import styles.StyleType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import util.StringUtils;

import org.sil.app.lib.common.ai.AIProvider;
import org.sil.app.lib.common.ai.AIProviderService;
import org.xml.sax.Attributes;

import app.FontChoiceType;
import app.Layout;
import app.LayoutCollection;
import app.LayoutCollectionType;
import app.TabStyle;
import app.TabType;
import app.VerseNumberStyle;

import library.Background;
import model.Book;
import model.Chapter;
import library.BookFormat;
import library.BookInfo;
import library.Epub;
import library.StoryAudioMode;

/**
 * Most fields are cursors into the model that stay set between callbacks. Any handler that reads
 * one relies on an earlier start tag, or a setter, having set it.
 */
public class BundleXmlHandler extends xml.AppDefaultHandler
{
	/**
	 * Target of the whole load. It is set by setProject, which also passes it to bindContext.
	 */
	private model.BookContext project;
	/**
	 * Set through setCollectionType before parsing. handleAppType compares it with the type
	 * declared in the bundle to decide whether to convert the app definition.
	 */
	private config.CollectionType collectionType;
	/**
	 * Current book collection. A books start tag sets it and the books end tag clears it;
	 * setBookCollection can preset it.
	 */
	private Book bookCollection;
	/**
	 * Current book, typed Chapter. A book element sets it, a book-tab element replaces it with the
	 * new tab, and the book end tag clears it.
	 */
	private Chapter book;
	/**
	 * Chapter that the open audio element refers to. It stays null when the audio belongs to a
	 * file list or no chapter number could be found.
	 */
	private model.Passage chapter;
	/**
	 * Audio entry used for audio that has no chapter: one added under audio-files, or at project
	 * level when no book is open.
	 */
	private AudioFile audioFile;
	private Epub epub;
	private resources.ResourceCollection resourceCollection;
	/**
	 * Set by a layout start tag only when its mode maps to an existing layout. Layout features and
	 * layout-collection elements write into it.
	 */
	private Layout layout;
	/**
	 * Target for the text-direction, font, size, line-height and similar elements. It follows the
	 * styles-info element, or the collection's styles right after a books start tag.
	 */
	private app.StylesInfo stylesInfo;
	private assistants.Assistant assistant;
	private assistants.Tasks tasks;
	private assistants.Task task;
	private AIProvider aiProvider;
	private TabType tabType;
	private plans.Plan plan;
	private radio.RadioStation radioStation;
	/**
	 * Set once any book has a true bloom attribute. endDocument then turns off book swiping and
	 * possibly search.
	 */
	private boolean hasBloomBooks;
	
	/**
	 * htmlText accumulates footer text and a/b/i/u markup between start and end tags. audioId and
	 * audioSource hold the id and src of the latest background-file attributes.
	 */
	private String htmlText, audioId, audioSource;
	/**
	 * Volume defaults to 100. pageNumber starts at -1, meaning no page seen yet; handleAudio only
	 * resolves a chapter for numbers of 0 or more.
	 */
	private int audioVolume = 100, audioLength, pageNumber = -1; 
	private long audioSize;
	/**
	 * Value of the obf attribute. When it is non-empty it is added to the audio as an extra
	 * filename flagged true.
	 */
	private String audioObfuscation;
	/**
	 * lang attribute of the latest collection name, abbreviation, description or footer element,
	 * read at the start tag and used at the end tag.
	 */
	private String language;
	
	/**
	 * Layout collections declared by name rather than by id. endDocument gives each one the image
	 * of the book collection whose id matches.
	 */
	private final List<LayoutCollection> layoutCollections = new ArrayList<>();
	
	/**
	 * Set when any text-direction element supplies a value. This stops applyBookCollectionDefaults
	 * from copying the body style's direction onto every collection.
	 */
	private boolean textDirectionSet;
	/**
	 * Set whenever an audio element yields a chapter number of 0 or more. If it stays false,
	 * endDocument drops a lone audio source of type NONE.
	 */
	private boolean audioFound;
	
	// The first element of the document
	private BundleTag rootTag;
	
	private boolean isBookDetails()
	{
		return rootTag == BundleTag.BOOK_DETAILS;
	}
	
	/**
	 * Sends an audio element to one of three targets. With a book open and audio-files as the
	 * current element, it adds a new entry to the book's audio files. With a book open otherwise,
	 * it picks a chapter of that book. With no book open, it adds a project-level audio file. Both
	 * cursors are reset first, so an earlier element's target is never reused. finishElement later
	 * writes the filename into whichever cursor is set.
	 */
	private void handleAudio(Attributes attributes)
	{
		chapter = null;
		audioFile = null;
		
		if (book != null)
		{
			String sParent = getCurrentElement();
			
			if (StringUtils.isNotEmpty(sParent) && sParent.equals("audio-files"))
				audioFile = book.getAudioFiles().add("");
			else
			{
				// Without a chapter attribute, the number from the last page element is used. For
				// example, after page num="3", an audio element without chapter maps to chapter 3,
				// while before any page (-1) no chapter is chosen.
				int chapterNumber = pageNumber;
				
				String sChapter = attributes.getValue("chapter");
				
				if (sChapter != null)
					chapterNumber = StringUtils.toInt(sChapter);
				
				if (chapterNumber >= 0)
				{
					chapter = book.getChapter(chapterNumber);
					// Set even if getChapter returns null, so any chapter number of 0 or more
					// keeps the audio sources intact in endDocument.
					audioFound = true;
				}
				
				// Background and duration are applied only when the chapter lookup succeeded.
				if (chapter != null)
				{
					String sBackground = attributes.getValue("background");
					
					if (sBackground != null)
						chapter.setBackground(Background.fromString(sBackground));
				}
				
				if (chapter != null)
				{
					String sDuration = attributes.getValue("duration");
					
					if (sDuration != null)
						chapter.setDuration(sDuration);
				}
			}
		}
		else
		{
			audioFile = project.getAudioFiles().add("");
		}
	}
	
	/**
	 * Adds a book to bookCollection, which an enclosing books element has to have set. Without an
	 * id attribute nothing is added and the book cursor keeps its previous value.
	 */
	private void handleBook(Attributes attributes)
	{
		String sBook = attributes.getValue("id");
		
		if (sBook != null)
		{
			book = bookCollection.addBook(sBook);
			
			String sType = attributes.getValue("type");
			
			if (sType != null)
			{
				// A type attribute is parsed with BookType.fromString. When it is missing the type
				// is set to DEFAULT rather than left unset.
				library.BookType type = library.BookType.fromString(sType);
				book.setType(type);
			}
			else
				book.setType(library.BookType.DEFAULT);
			
			String sBloom = attributes.getValue("bloom");
			
			if (sBloom != null)
			{
				// The bloom value goes through toBoolean with false as the fallback. Only a true
				// value flags the bundle and records bloom-id.
				boolean bBloom = StringUtils.toBoolean(sBloom, false);
				book.setBloom(bBloom);
				
				if (bBloom)
				{
					hasBloomBooks = true;
					String sBloomId = attributes.getValue("bloom-id");
					
					if (sBloomId != null)
						book.setBloomId(sBloomId);
				}
			}
			
			String sGroup = attributes.getValue("group");
			
			if (sGroup != null)
				book.setGroup(sGroup);
			
			String sSubgroup = attributes.getValue("subgroup");
			
			if (sSubgroup != null)
				book.setSubgroup(sSubgroup);
			
			String sFormat = attributes.getValue("format");
			
			if (sFormat != null)
			{
				// Any format other than html (case ignored) is stored as SFM. For example,
				// format="HTML" gives HTML, while format="txt" gives SFM.
				BookFormat format = BookFormat.SFM;
					
				if (sFormat.equalsIgnoreCase("html"))
					format = BookFormat.HTML;
				
				book.setFormat(format);
			}
			
		}
	}
	
	/**
	 * Replaces the open task's collection list with the collections named by the ids that
	 * Task.parseIds returns. Ids that match no collection are dropped silently, so the list can
	 * end up empty. Callers check that task is non-null first.
	 */
	private void loadBookCollections(String sValue)
	{
		List<String> ids = assistants.Task.parseIds(sValue);
		
		task.getBookCollections().clear();
		
		for (String id: ids)
		{
			Book collection = getProject().getBookCollection(id);
			
			if (collection != null)
				task.getBookCollections().add(collection);
		}
	}
	
	/**
	 * Starts a new book collection for a books element and points stylesInfo at its styles. Style
	 * elements that follow before any book element therefore apply to the collection.
	 */
	private void handleBookCollection(Attributes attributes)
	{
		bookCollection = project.addBookCollection(attributes.getValue("id"));
		String sLang = attributes.getValue("lang");
		
		if (StringUtils.isNotEmpty(sLang))
			bookCollection.setLanguage(sLang);
		
		stylesInfo = bookCollection.getStylesInfo();
	}
	
	/**
	 * With an id attribute, the layout is linked to an existing book collection; this is skipped
	 * when the project has no collection with that id. Otherwise a name attribute adds an entry
	 * that is also kept in layoutCollections for endDocument. In both branches the type defaults
	 * to MAIN, and an element with neither id nor name is ignored.
	 */
	private void handleLayoutCollection(Attributes attributes)
	{
		String sId = attributes.getValue("id");
		String sType = attributes.getValue("type");
		
		if (sId != null)
		{
			LayoutCollectionType type = LayoutCollectionType.MAIN;
			
			if (sType != null)
				type = LayoutCollectionType.fromString(sType);
			
			if (project.hasBookCollection(sId))
				layout.getCollections().add(type, sId);
		}
		else
		{
			sId = attributes.getValue("name");
			
			if (sId != null)
			{
				LayoutCollectionType type = LayoutCollectionType.MAIN;
				
				if (sType != null)
					type = LayoutCollectionType.fromString(sType);
				
				LayoutCollection info = layout.getCollections().add(type, sId);
				
				layoutCollections.add(info);
			}
		}
	}
	
	/**
	 * Registers a marker in the app definition only when both name and type are given. Character
	 * styles get character-styling and inline properties, paragraph styles get the paragraph
	 * property, and other types get no properties here.
	 */
	private void handleMarker(Attributes attributes)
	{
		String sName = attributes.getValue("name");
		String sType = attributes.getValue("type");

		if (sName != null && sType != null)
		{
			StyleType type = StyleType.fromString(sType);
			markers.Marker marker = project.getAppDefinition().getMarkers().add(sName, type);

			switch (type)
			{
				case CHARACTER_STYLE:
					marker.setProperties(EnumSet.of(markers.MarkerProperty.CHARACTER_STYLING, markers.MarkerProperty.INLINE));
					break;
					
				case PARAGRAPH_STYLE:
					marker.setProperties(EnumSet.of(markers.MarkerProperty.PARAGRAPH));
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * Caches the element's attributes in fields that handleEndText (background filename) and
	 * finishElement (audio) read later. A blank or missing len or size resets to 0 and volume
	 * resets to 100, so numbers never carry over from an earlier element. id, src and obf are
	 * copied as given, null included.
	 */
	@Override
	protected void handleBackgroundFile(Attributes attributes)
	{
		super.handleBackgroundFile(attributes);

		String sId = attributes.getValue("id");
		audioId = sId;

		String sSrc = attributes.getValue("src");
		audioSource = sSrc;

		String sLength = attributes.getValue("len");
		
		if (StringUtils.isNotBlank(sLength))
			audioLength = StringUtils.toInt(sLength);
		else
			audioLength = 0;

		String sSize = attributes.getValue("size");
		
		if (StringUtils.isNotBlank(sSize))
			audioSize = StringUtils.toLong(sSize);
		else
			audioSize = 0;
		
		String sVolume = attributes.getValue("volume");
		
		if (StringUtils.isNotBlank(sVolume))
			audioVolume = StringUtils.toInt(sVolume);
		else
			audioVolume = 100;
		
		String sOBF = attributes.getValue("obf");
		audioObfuscation = sOBF;
	}
	
	private void mergeCopyrightText(TextStore store, String sNew, String sOld)
	{
		String sOldText = store.getText(sOld);
		
		if (StringUtils.isNotEmpty(sOldText))
		{
			TextEntry item = store.getEntry(sNew);
			
			if (item != null)
				store.setText(sNew, item.getText() + "\n\n" + sOldText);
			else
				store.setText(sNew, sOldText);
		}
		
		store.removeText(sOld);
	}
	
	/**
	 * Moves an app-wide setting down to the collections. Its name and value are put into each book
	 * collection's settings, then it is removed from the app settings. An absent key changes
	 * nothing.
	 */
	private void removeSetting(String sKey)
	{
		Settings options = project.getAppDefinition().getSettings();
		Setting option = options.getSetting(sKey);
		
		if (option != null)
		{
			for (Book collection: project.getBookCollections())
			{
				Settings collOptions = collection.getSettings();
				collOptions.put(option.getName(), option.getValue());
			}
			
			options.remove(option);
		}
	}

	private void moveCopyrightSettings()
	{
		for (Book collection: getProject().getBookCollections())
		{
			TextStore store = collection.getTextStore();
			
			mergeCopyrightText(store, "copyright-text", "license-text");
			mergeCopyrightText(store, "copyright-audio", "license-audio");
			mergeCopyrightText(store, "copyright-images", "license-images");
		}
	}
	
	/**
	 * Turns custom style rules with a one-part selector into markers; selectors containing a space
	 * are skipped. The prefixes div. and span. and then all remaining dots are removed. For
	 * example, span.red becomes red and div.note.x becomes notex. A marker is added only when none
	 * exists with the stripped name, and only for character or paragraph types.
	 */
	private void registerCharacterStyles()
	{
		markers.Markers msmStyles = getProject().getAppDefinition().getMarkers();
				
		for (styles.StyleRule rule: getAppDefinition().getStyles())
		{
			if (rule.isCustom())
			{
				String sRule = rule.getSelector();

				if (!sRule.contains(" "))
				{
					sRule = sRule.replace("div.", "");
					sRule = sRule.replace("span.", "");
					sRule = sRule.replace(".", "");
										
					if (!msmStyles.hasMarker(sRule))
					{
						switch (rule.getType())
						{
							case CHARACTER_STYLE:
								msmStyles.addMarker(sRule, StyleType.CHARACTER_STYLE, EnumSet.of(markers.MarkerProperty.CHARACTER_STYLING, markers.MarkerProperty.INLINE));
								break;
								
							case PARAGRAPH_STYLE:
								msmStyles.addMarker(sRule, StyleType.PARAGRAPH_STYLE, EnumSet.of(markers.MarkerProperty.PARAGRAPH));
								break;
								
							default:
								break;
						}
					}
				}
			}						
		}		
	}
	
	/**
	 * Does nothing for a book-details root. Otherwise it pushes reference, numeral, footnote and
	 * cross-reference settings from the app down to each collection. Unless a text-direction
	 * element set one, it copies the body style's direction to every collection's styles. It also
	 * splits or inverts two collection options into other keys.
	 */
	private void applyBookCollectionDefaults()
	{
		if (!isBookDetails())
		{
			removeSetting("show-scripture-refs");
			removeSetting("ref-chapter-verse-separator");
			removeSetting("ref-verse-range-separator");
			removeSetting("ref-verse-list-separator");
			removeSetting("ref-chapter-range-separator");
			removeSetting("ref-chapter-list-separator");
			
			removeSetting("numerals-type");
			
			removeSetting("show-footnotes");
			removeSetting("footnote-caller-type");
			removeSetting("footnote-caller-symbol");
			removeSetting("show-cross-refs");
			removeSetting("crossref-caller-type");
			removeSetting("crossref-caller-symbol");
			
			if (!textDirectionSet)
			{
				String sDir = project.getAppDefinition().getStyleProperty("body", "direction");
				
				if (StringUtils.isNotEmpty(sDir))
				{
					TextDirection dir = TextDirection.LEFT_TO_RIGHT;
					
					// Any non-empty direction other than RTL (case ignored) gives left-to-right.
					// An empty or missing body direction leaves the collections untouched.
					if (sDir.equalsIgnoreCase("RTL"))
						dir = TextDirection.RIGHT_TO_LEFT;
								
					for (Book collection: project.getBookCollections())
					{
						collection.getStylesInfo().setTextDirection(dir);
					}
				}
			}
			
			for (Book collection: getProject().getBookCollections())
			{
				Settings options = collection.getSettings();
				
				// bc-allow-copy-share becomes three separate options with the same value and is
				// then removed.
				if (options.hasSetting("bc-allow-copy-share"))
				{
					boolean bValue = options.getBoolean("bc-allow-copy-share");
					options.setBoolean("bc-allow-copy-text", bValue);
					options.setBoolean("bc-allow-share-text", bValue);
					options.setBoolean("bc-allow-long-press-select", bValue);
					options.removeSetting("bc-allow-copy-share");
				}

				if (options.hasSetting("bc-allow-single-pane"))
				{
					// The value is inverted. For example, bc-allow-single-pane true becomes
					// bc-layout-restricted false.
					options.setBoolean("bc-layout-restricted", !options.getBoolean("bc-allow-single-pane"));
					options.removeSetting("bc-allow-single-pane");
				}
			}
		}
	}
	
	/**
	 * Deletes a fixed list of string keys from the app's string table on every load. Keys that are
	 * absent are passed to removeString all the same.
	 */
	private void removeLegacyKeys()
	{
		String[] Upgrade_Resources =
		{ "Settings_App_Layout_Direction", "Settings_App_Layout_Direction_LTR", "Settings_App_Layout_Direction_RTL",
				"Settings_App_Layout_Direction_Interface_Language", "Settings_App_Layout_Direction_Text",
				"Settings_Text_Display", "Settings_Interface", "Plans_Setup_Question_Dates",
				"Plans_Setup_Question_Dates_Yes", "Plans_Setup_Question_Dates_No" };

		StringTable strings = getAppDefinition().getStrings();

		for (int i = 0; i < Upgrade_Resources.length; i++)
			strings.removeString(Upgrade_Resources[i]);
	}
	
	/**
	 * Runs only while the project is upgrading. For each collection's div.footer rule, it removes
	 * left or right when that value is RTL or LTR (any case); other values stay.
	 */
	private void cleanFooterAlignment()
	{
		if (getProject().isUpgrading())
		{
			for (Book collection: getProject().getBookCollections())
			{
				styles.StyleRule rule = collection.getStylesInfo().getStyleSheet().getStyle("div.footer");
				
				if (rule != null)
				{
					String sLeft = rule.getProperty("left");
					
					if (sLeft != null && 
						(sLeft.equalsIgnoreCase("RTL") || sLeft.equalsIgnoreCase("LTR")))
					{
						rule.removeProperty("left");
					}
					
					String sRight = rule.getProperty("right");
					
					if (sRight != null && 
						(sRight.equalsIgnoreCase("RTL") || sRight.equalsIgnoreCase("LTR")))
					{
						rule.removeProperty("right");
					}
				}
			}
		}		
	}
	
	/**
	 * Acts only when the app rule for the selector exists and has an empty font-family. That
	 * font-family is then set to the default font's family, or to an empty string when
	 * getDefaultFont returns null. Next, each collection's rule with that selector gets the
	 * collection's font family if its own is empty. So does the rule of each book whose styles are
	 * not inherited, using that book's font family.
	 */
	private void applyFontFamily(String sSelector)
	{
		styles.StyleRule rule = project.getAppDefinition().getStyles().getStyle(sSelector);
		
		if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family")))
		{
			font.Font font = project.getAppDefinition().getFonts().getDefaultFont();
			String sFont = "";
			
			if (font != null)
				sFont = font.getFamily();
			
			rule.setProperty("font-family", sFont);
			
			for (Book collection: project.getBookCollections())
			{
				styles.StyleSheet sheet = collection.getStylesInfo().getStyleSheet();
				String sCollection = collection.getStylesInfo().getFontFamily();
				
				rule = sheet.getStyle(sSelector);

				if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family")))
					rule.setProperty("font-family", sCollection);
				
				for (Chapter chapter: collection.getBooks())
				{
					if (!chapter.getStylesInfo().isInherited())
					{
						// Each book's own font family is used here, replacing the collection value
						// for that book only.
						sCollection = chapter.getStylesInfo().getFontFamily();
						rule = chapter.getStylesInfo().getStyleSheet().getStyle(sSelector);
						
						if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family")))
							rule.setProperty("font-family", sCollection);						
					}
				}
			}
		}
	}

	private void applyFontFamilies()
	{
		// Runs on a fresh load but not on an upgrade, over a fixed list of interface selectors.
		if (!project.isUpgrading())
		{
			applyFontFamily("ui.selector.book");
			applyFontFamily("ui.selector.chapter");
			applyFontFamily("ui.button.book-list");
			applyFontFamily("ui.button.book-grid");
			applyFontFamily("ui.text.book-group-title");
			applyFontFamily("ui.button.chapter-number");
			applyFontFamily("ui.button.chapter-intro");
			applyFontFamily("ui.button.verse-number");
			applyFontFamily("ui.song.number");
			applyFontFamily("ui.song.title");
			applyFontFamily("ui.search.entry-text");
		}
	}
	
	// Gives each chapter of an FCBH book the default audio source if it has none
	private void fillMissingAudioSources()
	{
		// The app's default audio source decides: the fill happens only when that source has type
		// FCBH. This method needs the book cursor to be set.
		AudioSource source = project.getAppDefinition().getAudioSources().getDefault();
		
		if (source != null && source.getType() == common.AudioSourceType.FCBH)
		{
			boolean bKnown = BookInfo.isKnownBook(book.getId());
			int cChapters = BookInfo.getChapterCount(book.getId());
			
			// Books unknown to BookInfo are skipped. For a known book with 3 chapters, chapters 1
			// to 3 that lack a source get the default source id.
			if (bKnown)
			{
				for (int i = 1; i <= cChapters; i++)
				{
					if (book.getChapterAudioSource(i) == null)
						book.setChapterAudioSource(i, project.getAppDefinition().getAudioSources().getDefaultId());
				}
			}
		}
	}
	
	/**
	 * After the base removal, drops two strings on every load and three button strings when the
	 * app is a scripture app.
	 */
	@Override
	protected void removeUnusedStrings()
	{
		super.removeUnusedStrings();
		
		app.AppDefinition appDefinition = project.getAppDefinition();
		StringTable strings = appDefinition.getStrings();
		strings.removeString("Notification_Daily_Reminder_Text");
		strings.removeString("Settings_Glossary_Links");
		
		if (appDefinition.isScriptureApp())
		{
			strings.removeString("Button_Read");
			strings.removeString("Button_Listen");
			strings.removeString("Button_Create_Image");
		}
	}
	
	/**
	 * Converts the app definition to RAB only when setCollectionType reported SAB and the bundle
	 * declares RAB. Without a prior setCollectionType call, collectionType is null and no
	 * conversion happens.
	 */
	@Override
	protected void handleAppType(config.CollectionType type)
	{
		super.handleAppType(type);
		
		if (collectionType == config.CollectionType.SAB && type == config.CollectionType.RAB)
			app.AppConverter.convert(project.getAppDefinition(), config.CollectionType.RAB);
	}
	
	/**
	 * Routes a feature to a store chosen by the current section name. Sections are checked in
	 * order and the first match returns. The bc, layout, resource and ai-provider sections fall
	 * through when their cursor is null. Anything unmatched goes to the open book: to its quiz
	 * settings for a quiz section when the book has a quiz, otherwise to the book's settings. With
	 * no book open, it is dropped.
	 */
	@Override
	protected void handleFeature(String sName, String sValue)
	{
		super.handleFeature(sName, sValue);
		
		String sSection = getCurrentSection();
		
		if (sSection.equals("main"))
		{
			// input-buttons is the only main-section feature with its own setter; all others go
			// through putFeature.
			if (sName.equals("input-buttons"))
				project.getAppDefinition().setInputButtons(sValue);
			else
				project.getAppDefinition().putFeature(sName, sValue);
			
			return;
		}
		
		if (sSection.equals("bc") && bookCollection != null)
		{
			bookCollection.getSettings().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("epub"))
		{
			project.getAppDefinition().getEpubFeatures().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("layout") && layout != null)
		{
			layout.getFeatures().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("plans"))
		{
			project.getPlans().getFeatures().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("resource") && resourceCollection != null)
		{
			resourceCollection.getFeatures().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("resources"))
		{
			project.getResourceCollections().getFeatures().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("assistant"))
		{
			project.getAssistant().getFeatures().put(sName, sValue);
			return;
		}
		
		if (sSection.equals("ai-provider") && aiProvider != null)
		{
			aiProvider.getFeatures().put(sName, sValue);
			return;
		}
		
		if (book != null)
		{
			if (book.hasQuiz() && sSection.equals("quiz"))
				book.getQuiz().getSettings().put(sName, sValue);
			else
				book.getSettings().put(sName, sValue);
		}
	}
	
	/**
	 * Handles element text at each end tag, using cursors set by handleStartElement and clearing
	 * the ones whose scope closes. Every case returns except song-index-by-number-filename, which
	 * breaks. As a result, only that element's text reaches the running-header assignment at the
	 * bottom.
	 */
	@Override
	protected void handleEndText(String sName, String sData)
	{
		super.handleEndText(sName, sData);
		
		BundleTag tag = BundleTag.fromName(sName);

		switch (tag)
		{
			// Closing inline tags append the text and the closing HTML tag to what the start tag
			// began, then call flushText. For example, <b> text "Hi" adds "Hi</b>".
			case A:
				htmlText = htmlText + sData + "</a>";
				flushText();
				return;
				
			case B:
				htmlText = htmlText + sData + "</b>";
				flushText();
				return;
				
			case I:
				htmlText = htmlText + sData + "</i>";
				flushText();
				return;
				
			case U:
				htmlText = htmlText + sData + "</u>";
				flushText();
				return;
				
			case ABBREV:
				if (book != null)
					book.setAbbreviation(sData);
				return;
				
			case API_KEY:
				if (aiProvider != null)
					aiProvider.setApiKey(sData);
				return;
				
			case ASSISTANT:
				assistant = null;
				return;
				
			case AUDIO:
				// Only chapter is cleared here; audioFile stays until the next audio element
				// resets it.
				chapter = null;
				return;
				
			case AUDIO_IMAGE_FILENAME:
				if (book != null)
					book.setAudioSource(sData);
				return;
				
			// Applies the values cached by handleBackgroundFile to the chapter's background audio.
			// An empty src falls back to the app's default audio source id.
			case BACKGROUND_FILENAME:
				if (chapter != null)
				{
					AudioFile audio = chapter.getBackgroundAudio();
					audio.setLength(audioLength);
					audio.setSize(audioSize);
					audio.setVolume(audioVolume);
					audio.setFilename(sData);
					
					if (StringUtils.isNotEmpty(audioObfuscation))
						audio.addFilename(audioObfuscation, true);
					
					if (StringUtils.isEmpty(audioSource))
						audioSource = project.getAppDefinition().getAudioSources().getDefaultId();
					
					audio.setSource(audioSource);
				}
				return;
				
			// On leaving a book, fresh loads fill missing FCBH chapter sources. A story book with
			// exactly one chapter and mode NONE switches to SINGLE_FILE. Both book and stylesInfo
			// are cleared, so later style elements cannot reach this book.
			case BOOK:
				if (book != null)
				{
					if (!project.isUpgrading())
						fillMissingAudioSources();
					
					if (book.isStoryBook() && book.getChapterCount() == 1 && book.getStoryAudioMode() == StoryAudioMode.NONE)
						book.setStoryAudioMode(StoryAudioMode.SINGLE_FILE);
					
					book = null;
					stylesInfo = null;
				}
				return;
				
			case BOOKS:
				bookCollection = null;
				stylesInfo = null;
				return;
				
			case BOOK_COLLECTION_NAME:
				if (bookCollection != null)
				{
					// The lang attribute read at the start tag keys the entry; an empty or missing
					// one becomes Languages.DEFAULT. The same rule applies to abbreviations and
					// descriptions below.
					String sLang = language;
					
					if (!StringUtils.isNotEmpty(sLang))
						sLang = Languages.DEFAULT;
					
					bookCollection.getNames().put(sLang, sData);
				}
				return;
				
			case BOOK_COLLECTION_ABBREV:
				if (bookCollection != null)
				{
					String sLang = language;
					
					if (!StringUtils.isNotEmpty(sLang))
						sLang = Languages.DEFAULT;
					
					bookCollection.getAbbreviations().put(sLang, sData);
				}
				return;
				
			case BOOK_COLLECTION_DESCRIPTION:
				if (bookCollection != null)
				{
					String sLang = language;
					
					if (!StringUtils.isNotEmpty(sLang))
						sLang = Languages.DEFAULT;
					
					bookCollection.getDescriptions().put(sLang, sData);
				}
				return;
				
			case BOOK_DETAILS_FILENAME:
				if (book != null)
					book.setCaption(sData);
				return;
				
			case CANON_NAME:
				if (bookCollection != null)
				{
					// The text is stored as the filename of a new image for the collection,
					// replacing any earlier image.
					ImageInfo image = new ImageInfo();
					image.setFilename(sData);
					bookCollection.setImage(image);
				}
				return;
				
			case COVER_FILENAME:
				if (epub != null)
					epub.setFilename(sData);
				return;
				
			case CONTENTS_FILENAME:
				project.getAppInfo().setText(sData);
				return;
				
			case FONT_CHOICE_FAMILY:
				// Names are appended to the open book's font choice, otherwise to the
				// collection's; empty text is ignored. A font-choice start tag with a type clears
				// this list first.
				if (StringUtils.isNotEmpty(sData))
					(book != null ? book.getFontChoice() : bookCollection.getFontChoice()).getFontNames().add(sData);
				return;
				
			case FOOTER:
				// Inside an assistant, the text goes to pendingTarget and this clears it.
				// Otherwise the text completes the footer HTML, literal backslash-n pairs become
				// newlines, and the result is stored per language. It goes on the book, or on the
				// collection when no book is open.
				if (assistant != null)
					pendingTarget = null;
				else if (language != null)
				{
					htmlText = htmlText + sData;
					sData = htmlText.replace("\\n", "\n");
					
					if (book != null)
						book.getFooters().put(language, sData);
					else if (bookCollection != null)
						bookCollection.getFooters().put(language, sData);
				}
				return;
				
			case GROUP:
				if (book != null)
					book.setGroup(sData);
				return;
				
			case HEADING:
				// Clears both text targets, which ends the routing of heading text to the
				// assistant.
				altTarget = null;
				pendingTarget = null;
				return;
				
			case IMAGE_FILENAME:
				// The filename goes to the story page from the last page element, otherwise to the
				// open plan, otherwise to the open radio station.
				if (book != null && book.isStoryBook())
					book.getPage(pageNumber).setImageFilename(sData);
				else if (plan != null)
					plan.getImageInfo().setFilename(sData);
				else if (radioStation != null)
					radioStation.setImageFilename(sData);
				return;
				
			case LAYOUT:
				layout = null;
				return;
				
			case NAME:
			{
				// The current element picks the owner: book sets the book name, and
				// additional-names adds an alternate name. Inside a task, the pendingTarget set at
				// the start tag is cleared. A radio-station name is reached only when no task is
				// open.
				String sParent = getCurrentElement();
				
				if (sParent.equals("book"))
				{
					if (book != null)
						book.setName(sData);
				}
				else if (sParent.equals("additional-names"))
					book.getAdditionalNames().add(sData);
				else if (task != null)
					pendingTarget = null;
				else if (sParent.equals("radio-station"))
				{
					if (radioStation != null)
						radioStation.setName(sData);
				}

				return;
			}
			case PLAN:
				plan = null;
				return;
				
			case PROMPT:
				if (task != null)
					task.setPrompt(sData);
				return;
				
			case PROVIDER:
				aiProvider = null;
				return;
				
			case RADIO_STATION:
				radioStation = null;
				return;
				
			case RESOURCE_COLLECTION:
				resourceCollection = null;
				return;
				
			case ROLE:
				// Only the first role text is stored; later role elements are ignored once hasRole
				// reports a role.
				if (!assistant.hasRole())
					assistant.setRole(sData);
				return;
				
			case SONG_INDEX_BY_NUMBER_FILENAME:
				// The only case that breaks instead of returning, so its text becomes the book's
				// running header below.
				break;
				
			case SONG_INDEX_BY_TITLE_FILENAME:
				if (book != null)
					book.setSection(sData);
				return;
				
			case SOURCE:
			{
				String sParent = getCurrentElement();
				
				// Under book or book-tab, source text becomes the book's short name; under any
				// other element it is ignored.
				if (sParent.equals("book") || sParent.equals("book-tab"))
				{
					if (book != null)
						book.setShortName(sData);
				}
				
				return;
			}
			case STREAM_URL:
				if (radioStation != null)
					radioStation.setStreamUrl(sData);
				return;
				
			case SUB_GROUP:
				if (book != null)
					book.setSubgroup(sData);
				return;
				
			case TAB_TYPE:
				tabType = null;
				return;
				
			case TASK:
				task = null;
				return;
				
			case TASKS:
				tasks = null;
				return;
				
			case TIMING_FILENAME:
				if (chapter != null)
					chapter.setTiming(sData);
				return;
				
			case TITLE:
				// Clears both text targets. Inside a resource collection it also stores the text
				// as the collection's title.
				altTarget = null;
				pendingTarget = null;
				
				if (resourceCollection != null)
					resourceCollection.setTitle(sData);
				
				return;
				
			default:
				return;
		}
		
		if (book != null)
			book.setRunningHeader(sData);
	}
	
	/**
	 * Dispatches each start tag, keeping the very first tag as rootTag. Most cases read attributes
	 * into the object under a cursor. Several cases set a cursor, such as the collection, book,
	 * layout, plan, task, provider or station, that later start, text and end callbacks depend on.
	 */
	@Override
	protected void handleStartElement(String sName, Attributes attributes)
	{
		super.handleStartElement(sName, attributes);
		
		BundleTag tag = BundleTag.fromName(sName);
		
		if (rootTag == null)
			rootTag = tag;

		switch (tag)
		{
			case BOOKS:
				handleBookCollection(attributes);
				break;
				
			case A:
			{
				String sUrl = attributes.getValue("href");
				// Opening inline tags append the base prefix and the HTML open tag to htmlText,
				// and handleEndText closes them. The href value is inserted as given.
				htmlText = htmlText + getPrefix() + "<a href=\"" + sUrl + "\">";
				break;
			}
			case ASSISTANT:
			{
				// The assistant cursor is the project's single assistant. enabled goes through
				// toBoolean with true as the fallback.
				this.assistant = getProject().getAssistant();
				
				String sEnabled = attributes.getValue("enabled");
				
				if (StringUtils.isNotEmpty(sEnabled))
					this.assistant.setEnabled(StringUtils.toBoolean(sEnabled, true));
				
				break;
			}
			case AUDIO:
				handleAudio(attributes);
				break;
				
			case AUDIO_CHAPTERS:
			{
				String sValue = attributes.getValue("value");
				
				if (sValue != null)
					book.setAudioChapters(sValue);
				
				break;
			}
			case AUDIO_STORY_BOOK:
				if (book != null)
				{
					String sMode = attributes.getValue("mode");
					
					if (sMode != null)
						book.setStoryAudioMode(StoryAudioMode.fromString(sMode));
				}
				break;
				
			case B:
				htmlText = htmlText + getPrefix() + "<b>";
				break;
	
			case BACKGROUND_FILENAME:
				handleBackgroundFile(attributes);
				break;
				
			case BASE_URL:
				if (aiProvider != null)
				{
					String sUrl = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sUrl))
						aiProvider.setCustomBaseUrl(sUrl);
				}
				break;
				
			case BOOK:
				handleBook(attributes);
				break;
				
			case BOOK_COLLECTION_NAME:
			case BOOK_COLLECTION_ABBREV:
			case BOOK_COLLECTION_DESCRIPTION:
				language = attributes.getValue("lang");
				break;
				
			case BOOK_CONTEXT:
			{
				String sType = attributes.getValue("type");
				String sValue = attributes.getValue("value");
								
				// Each type sets one filter on the open task. A missing type, an unknown type or
				// the absence of a task is ignored.
				if (sType != null && this.task != null)
				{
					if (sType.equals("include-groups"))
						this.task.setIncludeGroups(sValue);
					else if (sType.equals("include-books"))
						this.task.setIncludeBooks(sValue);
					else if (sType.equals("exclude-books"))
						this.task.setExcludeBooks(sValue);
					else if (sType.equals("include-book-collections"))
						loadBookCollections(sValue);
				}
				
				break;
			}
			case BOOK_TAB:
			{
				String sBook = book.getId();
				String sType = attributes.getValue("type");
				// The book cursor moves to a new tab added under the current book's id, so
				// elements that follow fill the tab. format is read the same way as for a book.
				book = bookCollection.getBookTabs(sBook).addTab(sType);
				String sFormat = attributes.getValue("format");
				
				if (sFormat != null)
				{
					BookFormat format = BookFormat.SFM;
						
					if (sFormat.equalsIgnoreCase("html"))
						format = BookFormat.HTML;
					
					book.setFormat(format);
				}
				break;
			}
			case BOOK_TABS:
			{
				String sMainTab = attributes.getValue("main-type");
				
				// main-type is applied to the current book only when non-empty.
				if (StringUtils.isNotEmpty(sMainTab))
					book.setMainTabType(sMainTab);
				
				break;
			}
			case BOOKSHELF:
				if (bookCollection != null)
				{
					String sId = attributes.getValue("id");
					
					if (sId != null)
						bookCollection.setBookshelf(sId);
				}
				break;
				
			case CHAPTER_NUMBERS:
			{
				String sValue = attributes.getValue("value");
				
				if (StringUtils.isNotEmpty(sValue))
					book.setChapterNumbers(sValue);
				
				break;
			}
			case CONTEXT:
				if (this.task != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						// Contexts are separated by '|'. Each part is converted with
						// TaskContext.fromString and appended, so duplicates are kept.
						List<String> contexts = StringUtils.split(sValue, '|');
						
						for (String sContext: contexts)
						{
							this.task.getContexts().add(assistants.TaskContext.fromString(sContext));
						}
					}
				}
				break;
				
			case COUNT:
			{
				String sChapterCount = attributes.getValue("c");
				
				if (sChapterCount != null)
				{
					// Counts default to 0 when missing. Each given count is also passed to the
					// collection's updateCount, unless the book is excluded from counting. For
					// example, c="50" i="1" stores 50 and 1 and calls updateCount(50), then
					// updateCount(1). Integer.parseInt throws NumberFormatException on non-numeric
					// text.
					int c = Integer.parseInt(sChapterCount);
					book.setChapterCount(c);
					
					if (!book.isExcludedFromCount())
						bookCollection.updateCount(c);
				}
				else
					book.setChapterCount(0);

				String sIntroCount = attributes.getValue("i");
				
				if (sIntroCount != null)
				{
					int i = Integer.parseInt(sIntroCount);
					book.setIntroCount(i);
					
					if (!book.isExcludedFromCount())
						bookCollection.updateCount(i);
				}
				else
					book.setIntroCount(0);
				
				break;
			}
			case EPUB:
				// Follows the open book, otherwise the collection. With neither open, the previous
				// epub cursor stays.
				if (book != null)
					epub = book.getEpub();
				else if (bookCollection != null)
					epub = bookCollection.getEpub();
				
				break;
				
			case FILE:
			{
				String sFileName = attributes.getValue("name");
				
				// A file entry needs a name and an open book; obf and index are set only when
				// non-empty.
				if (StringUtils.isNotEmpty(sFileName) && book != null)
				{
					BookFile file = book.getFiles().add(sFileName);
					
					String sObf = attributes.getValue("obf");
					
					if (StringUtils.isNotEmpty(sObf))
						file.setObfuscation(sObf);
					
					String sIndex = attributes.getValue("index");
					
					if (StringUtils.isNotEmpty(sIndex))
						file.setIndex(sIndex);
				}
				
				break;
			}
			case FONT_CHOICE:
			{
				String sType = attributes.getValue("type");
				
				if (sType != null)
				{
					app.FontChoice fontChoice;
					
					if (book != null)
						fontChoice = book.getFontChoice();
					else
						fontChoice = bookCollection.getFontChoice();
					
					FontChoiceType option = FontChoiceType.fromString(sType);
					fontChoice.setType(option);
					// Setting a type clears earlier font names, so the family elements that follow
					// rebuild the list.
					fontChoice.getFontNames().clear();
				}
				
				break;
			}
			case FOOTER:
				// Inside an assistant, footer text is captured through pendingTarget. Otherwise
				// htmlText is reset, and a missing lang becomes the empty string, which still lets
				// the end tag store the footer.
				if (assistant != null)
					pendingTarget = assistant.getFooter();
				else
				{
					language = attributes.getValue("lang");
					
					if (language == null)
						language = "";

					htmlText = "";
				}
				break;
				
			case HEADING:
				if (assistant != null)
					pendingTarget = assistant.getHeading();
				break;
				
			case I:
				htmlText = htmlText + getPrefix() + "<i>";
				break;
				
			case IMAGE_MOTION:
			{
				String sStart = attributes.getValue("start");
				String sStop = attributes.getValue("end");
				
				// Both start and end are required. The motion is added to the page from the last
				// page element.
				if (sStart != null && sStop != null)
				{
					ImageMotion motion = new ImageMotion(sStart, sStop);
					book.getPage(pageNumber).addMotion(motion);
				}

				break;
			}
			case KEYBOARD_ID:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						stylesInfo.setKeyboardId(sValue);
						// Each styles element that supplies a value also marks the styles info as
						// not inherited. The same pattern repeats for the language, line height,
						// numerals, direction, font, size and verse-number cases.
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			case LANGUAGE_CODE:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						stylesInfo.setLanguageCode(sValue);
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			case LAYOUT:
			{
				String sMode = attributes.getValue("mode");
				
				// A missing mode, or a mode with no matching layout, leaves no layout enabled by
				// this element. Boolean.parseBoolean treats anything but "true" (case ignored) as
				// false.
				if (sMode == null)
					break;
				
				layouts.LayoutMode m = layouts.LayoutMode.fromString(sMode);
				layout = project.getAppDefinition().getLayouts().getLayout(m);
				
				if (layout == null)
					break;

				String sEnabled = attributes.getValue("enabled");
				if (sEnabled != null)
				{
					boolean bEnabled = Boolean.parseBoolean(sEnabled);
					layout.setEnabled(bEnabled);
				}
				
				break;
			}
			case LAYOUTS:
			{
				String sDefault = attributes.getValue("default");
				
				if (sDefault != null)
				{
					layouts.LayoutMode m = layouts.LayoutMode.fromString(sDefault);
					project.getAppDefinition().getLayouts().setDefaultLayout(m);
				}
				
				break;
			}
			case LAYOUT_COLLECTION:
				handleLayoutCollection(attributes);
				break;
				
			case LINE_HEIGHT:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						int n = StringUtils.toInt(sValue);
						stylesInfo.setLineHeight(n);
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			case MARKER:
				handleMarker(attributes);
				break;
				
			case MODEL:
				if (aiProvider != null)
				{
					String sValue = attributes.getValue("value");
					aiProvider.setModel(sValue);
				}
				break;
				
			case NAME:
				if (task != null)
					pendingTarget = task.getName();
				break;
				
			case NUMERAL_SYSTEM:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						stylesInfo.setNumeralSystem(util.NumeralSystem.fromString(sValue));
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			case PAGE:
			{
				String sNum = attributes.getValue("num");
				
				// A blank num keeps the previous page number. A non-empty char attribute sets the
				// page's character.
				if (StringUtils.isNotBlank(sNum))
				{
					pageNumber = StringUtils.toInt(sNum);
					String sChar = attributes.getValue("char");
					
					if (StringUtils.isNotEmpty(sChar))
						book.getPage(pageNumber).setCharacter(sChar);
				}
				
				break;
			}
			case PLAN:
			{
				String sId = attributes.getValue("id");
				String sDays = attributes.getValue("days");

				// Plans need a non-empty id. days goes through StringUtils.toInt even when the
				// attribute is missing.
				if (!StringUtils.isNotEmpty(sId))
					break;
				
				plan = getProject().getPlans().add(sId);
				plan.setDays(StringUtils.toInt(sDays));
				
				break;			
			}
			case PORTIONS:
				if (book != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						book.setPortions(sValue);
					}
				}
				break;
				
			case PROVIDER:
			{
				String sService = attributes.getValue("service");
				
				// A provider is added only for a non-empty service. enabled uses true as its
				// toBoolean fallback.
				if (StringUtils.isNotEmpty(sService))
				{
					AIProviderService service = AIProviderService.fromString(sService);
					aiProvider = project.getAssistant().getProviders().add(service);
					
					String sEnabled = attributes.getValue("enabled");
					
					if (StringUtils.isNotEmpty(sEnabled))
						aiProvider.setEnabled(StringUtils.toBoolean(sEnabled, true));
				}
				break;
			}
			case RADIO_STATION:
			{
				String sId = attributes.getValue("id");
				
				if (StringUtils.isNotEmpty(sId))
					radioStation = project.getRadioStations().add(sId);
				break;
			}
			case RESOURCE_COLLECTION:
			{
				String sCollection = attributes.getValue("id");
				
				if (StringUtils.isNotEmpty(sCollection))
				{
					resourceCollection = project.getResourceCollections().add(sCollection);
					
					String sLang = attributes.getValue("lang");

					if (StringUtils.isNotEmpty(sLang))
						resourceCollection.setLanguage(sLang);
					
					String sCode = attributes.getValue("code");
					
					if (StringUtils.isNotEmpty(sCode))
						resourceCollection.setCode(sCode);
				}
				
				break;
			}
			case RESOURCE_COLLECTION_CONFIG:
			{
				String sLocale = attributes.getValue("id");
					
				// Config entries are keyed by the id attribute and are added only inside a book
				// collection. available falls back to true and display to false in toBoolean.
				if (StringUtils.isNotEmpty(sLocale))
				{
					if (bookCollection != null)
					{
						resources.ResourceCollectionConfig resourceConfig = bookCollection.getResourceConfigs().add(sLocale);

						String sAvailable = attributes.getValue("available");
						if (StringUtils.isNotEmpty(sAvailable))
							resourceConfig.setAvailable(StringUtils.toBoolean(sAvailable, true));

						String sShow = attributes.getValue("display");

						if (StringUtils.isNotEmpty(sShow))
							resourceConfig.setDisplayed(StringUtils.toBoolean(sShow, false));
					}
				}
				
				break;
			}
			case ROLE:
			{
				String sDefault = attributes.getValue("default");
				// toBoolean receives true as its fallback, which covers a missing default
				// attribute.
				this.assistant.setDefaultRole(StringUtils.toBoolean(sDefault, true));
				break;
			}
			case STYLES_INFO:
				if (book != null)
					stylesInfo = book.getStylesInfo();
				else if (bookCollection != null)
					stylesInfo = bookCollection.getStylesInfo();
				break;
				
			case TAB_TYPE:
			{
				String sId = attributes.getValue("id");

				// Registers a tab type and routes the text that follows to its titles. While it
				// stays open, getTextMap also returns this tab type's names.
				if (StringUtils.isNotEmpty(sId))
				{
					tabType = project.getAppDefinition().getTabTypes().add(sId);
					pendingTarget = tabType.getTitles();
					String sStyle = attributes.getValue("style");

					if (StringUtils.isNotEmpty(sStyle))
						tabType.setStyle(TabStyle.fromString(sStyle));
				}

				break;
			}
			case TASK:
				// Tasks are added only when an assistant's tasks element is open. enabled falls
				// back to true.
				if (this.tasks != null)
				{
					this.task = this.tasks.add();
					String sEnabled = attributes.getValue("enabled");
					if (StringUtils.isNotEmpty(sEnabled))
						this.task.setEnabled(StringUtils.toBoolean(sEnabled, true));
				}
				
				break;
				
			case TASKS:
				if (this.assistant != null)
					this.tasks = this.assistant.getTasks();
				break;
				
			case TEXT_DIRECTION:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						stylesInfo.setTextDirection(TextDirection.fromString(sValue));
						stylesInfo.setInherited(false);
						// Also sets textDirectionSet, which stops the body-style direction from
						// being copied onto collections later.
						textDirectionSet = true;
					}
				}
				
				break;
				
			case TEXT_FONT:
				if (stylesInfo != null)
				{
					String sFont = attributes.getValue("family");
					
					if (StringUtils.isNotEmpty(sFont))
					{
						stylesInfo.setFontFamily(sFont);
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			case TEXT_SIZE:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						int n = StringUtils.toInt(sValue);
						stylesInfo.setTextSize(n);
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			case TITLE:
				// When both a plan and a task are open, the plan's title takes the text.
				if (plan != null)
					pendingTarget = plan.getTitle();
				else if (task != null)
					pendingTarget = task.getTitle();
				break;
				
			case U:
				htmlText = htmlText + getPrefix() + "<u>";
				break;
				
			case VERSE_MAPPING:
			{
				String sSource = attributes.getValue("from");
				String sDest = attributes.getValue("to");

				// A mapping needs an open book and non-empty from and to values.
				if (book != null && StringUtils.isNotEmpty(sSource) && StringUtils.isNotEmpty(sDest))
				{
					book.getVerseMappings().add(sSource, sDest);
				}

				break;
			}
			case VERSE_NUMBER_STYLE:
				if (stylesInfo != null)
				{
					String sValue = attributes.getValue("value");
					
					if (StringUtils.isNotEmpty(sValue))
					{
						stylesInfo.setVerseNumberStyle(VerseNumberStyle.fromString(sValue));
						stylesInfo.setInherited(false);
					}
				}
				
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Presets the book cursor, so callbacks apply to that book before any book element is read.
	 */
	public void setBook(Chapter book)
	{
		this.book = book;
	}
	
	public void setBookCollection(Book collection)
	{
		bookCollection = collection;
	}
	
	/**
	 * Has to be called before parsing. The project is also handed to bindContext.
	 */
	public void setProject(model.BookContext project)
	{
		this.project = project;
		bindContext(project);
	}
	
	public model.BookContext getProject()
	{
		return project;
	}
		
	@Override
	public void endDocument()
	{
		super.endDocument();

		if (!audioFound)
		{
			common.AudioSources sources = project.getAppDefinition().getAudioSources();
			
			// When no chapter audio was found, a single source of type NONE is cleared. Two
			// sources, or one of another type, are left alone.
			if (sources.size() == 1 && sources.get(0).getType() == common.AudioSourceType.NONE)
			{
				sources.clear();
			}
		}
		
		project.finishLoad();
		project.updateSettings();
				
		// On fresh loads with bloom books, swiping between books is turned off. When
		// hasOnlyBloomBooks is also true, search and the app-bar chapter number are turned off
		// too.
		if (!project.isUpgrading() && hasBloomBooks)
		{
			Settings app_options = project.getAppDefinition().getSettings();
			
			app_options.setBoolean("book-swipe-between-books", false);
			
			if (project.hasOnlyBloomBooks())
			{
				app_options.setBoolean("search", false);
				app_options.setBoolean("show-chapter-number-on-app-bar", false);
			}
		}
		
		applyFontFamilies();
		registerCharacterStyles();

		cleanFooterAlignment();
				
		if (!layoutCollections.isEmpty())
		{
			// Each named layout collection takes the image of the book collection whose id matches
			// its own. Unmatched ones keep their image.
			for (LayoutCollection info: layoutCollections)
			{
				String id = info.getId();
				Book collection = project.findBookCollection(id);
				
				if (collection != null)
				{
					ImageInfo logo = collection.getImage();
					info.setImage(logo);
				}					
			}
		}
		
		applyBookCollectionDefaults();
		moveCopyrightSettings();
		removeLegacyKeys();
	}
	
	public void setCollectionType(config.CollectionType type)
	{
		collectionType = type;
	}
	
	@Override
	protected text.TextStyles createTextStyles(String sName, EnumSet options)
	{		
		// Inside a collection, the collection's own text styles are renamed and returned, so
		// options are not used there.
		if (bookCollection != null)
		{
			text.TextStyles styles = bookCollection.getTextStyles();
			styles.setName(sName);
			return styles;
		}
		
		return super.createTextStyles(sName, options);
	}
	
	/**
	 * Uses sName as the file name for the element it belongs to, chosen by the current element.
	 * Books and tabs store it as their filename, and plans and resource collections record it.
	 * Audio elements write the cached attributes into a phrase audio, the chapter audio or the
	 * standalone audio file. audioSource is cleared at the end, so a later element without src
	 * falls back to the default.
	 */
	@Override
	protected void finishElement(String sName)
	{
		super.finishElement(sName);
		
		String sElement = getCurrentElement();
		
		if (BundleTag.BOOK.matches(sElement) || BundleTag.BOOK_DETAILS.matches(sElement) || BundleTag.BOOK_TAB.matches(sElement))
		{
			if (book != null)
				book.setFilename(sName);
		}
		else if (BundleTag.AUDIO.matches(sElement))
		{
			if (StringUtils.isEmpty(audioSource))
				audioSource = project.getAppDefinition().getAudioSources().getDefaultId();
			
			if (chapter != null)
			{
				AudioFile audio;
				
				// A non-empty id marks per-phrase audio. Each one adds a phrase entry, and the
				// open book switches to FILE_PER_PHRASE.
				if (StringUtils.isNotEmpty(audioId))
				{
					audio = chapter.addPhraseAudio();
					audio.setId(audioId);
					
					if (book != null && book.getStoryAudioMode() != StoryAudioMode.FILE_PER_PHRASE)
						book.setStoryAudioMode(StoryAudioMode.FILE_PER_PHRASE);
				}
				else
					audio = chapter.getAudio();
				
				audio.setLength(audioLength);
				audio.setSize(audioSize);
				audio.setVolume(audioVolume);
				audio.setSource(audioSource);
				audio.setFilename(sName);
				
				if (StringUtils.isNotEmpty(audioObfuscation))
					audio.addFilename(audioObfuscation, true);
			}
			else if (audioFile != null)
			{
				// The standalone audio file gets the source, the length, and sName flagged false,
				// plus the obf value flagged true when present. Size and volume are not set on it.
				audioFile.setSource(audioSource);
				audioFile.setLength(audioLength);
				audioFile.addFilename(sName, false);
				
				if (StringUtils.isNotEmpty(audioObfuscation))
					audioFile.addFilename(audioObfuscation, true);
			}
		}
		else if (BundleTag.PLAN.matches(sElement) && plan != null)
		{
			plan.setFilename(sName);
		}
		else if (BundleTag.RESOURCE_COLLECTION.matches(sElement))
		{
			if (resourceCollection != null)
				resourceCollection.setFilename(sName);
		}
		
		audioSource = null;
	}
	
	@Override
	protected Settings getFeatureSet(String sName)
	{
		// The base result is computed first but returned only when no book or collection is open
		// and the name is not sync. An open book takes precedence over the collection.
		Settings features = super.getFeatureSet(sName);
		
		if (book != null)
			return book.getSettings();
		
		if (bookCollection != null)
			return bookCollection.getSettings();
		
		if (StringUtils.isNotEmpty(sName) && sName.equals("sync"))
			return project.getAppDefinition().getSyncFeatures();
		
		return features;
	}
	
	@Override
	protected colors.ColorTheme getColorTheme(String sName)
	{
		// Only main and books are recognized; any other name returns null.
		if (sName.equals("main"))
			return project.getAppDefinition().getMainColorTheme();
		
		if (sName.equals("books"))
			return project.getAppDefinition().getBooksColorTheme();
		
		return null;
	}
	
	@Override
	protected ImageInfo getImageInfo()
	{
		// A base result wins. Otherwise the collection's image info is used, and then the open
		// plan's.
		ImageInfo info = super.getImageInfo();
		
		if (info == null)
		{
			if (bookCollection != null)
				return bookCollection.getImageInfo();
			
			if (plan != null)
				info = plan.getImageInfo();
		}
		
		return info;
	}
	
	@Override
	protected TextMap getTextMap(String sName)
	{
		TextMap texts = super.getTextMap(sName);
		// While a tab type is open, its names replace the text map the base would give.
		return tabType != null ? tabType.getNames() : texts;
	}
	
	@Override
	protected TextStore getTextStore()
	{
		// Returns null when neither a book nor a collection is open.
		if (book != null)
			return book.getTextStore();
		
		if (bookCollection != null)
			return bookCollection.getTextStore();
		
		return null;
	}
	
	@Override
	protected TextMap getBookTextMap(String sName)
	{
		// An open book supplies its own text map; otherwise the base chooses.
		if (book != null)
			return book.getTextMap();
		
		return super.getBookTextMap(sName);
	}
	
	@Override
	protected styles.StyleRule createStyleRule(String sName, styles.StyleSheet sheet)
	{
		// Rules go into the style sheet of the innermost open book, collection or resource
		// collection, ignoring the sheet passed in. For a book or collection, the styles are also
		// marked not inherited; only with none of the three open is the given sheet used.
		if (book != null)
		{
			styles.StyleRule rule = super.createStyleRule(sName, book.getStylesInfo().getStyleSheet());
			book.getStylesInfo().setInherited(false);

			return rule;
		}
		else if (bookCollection != null)
		{
			styles.StyleRule rule = super.createStyleRule(sName, bookCollection.getStylesInfo().getStyleSheet());
			bookCollection.getStylesInfo().setInherited(false);
			return rule;
		}
		else if (resourceCollection != null)
		{
			return super.createStyleRule(sName, resourceCollection.getStyleSheet());
		}
		
		return super.createStyleRule(sName, sheet);
	}
}
