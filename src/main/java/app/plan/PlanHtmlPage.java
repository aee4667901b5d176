/*
 * Builds complete HTML pages for reading plans: a plan chooser, a details page, a day view with a
 * scrolling strip of day boxes and a checklist, a config page, setup-question pages and
 * setup-completion pages. Each public render method follows the same steps: start the document,
 * write a head whose style tag holds app-wide and plan-specific CSS, write the body, then return
 * the text gathered by the base renderer. Interaction is done by embedded JavaScript that walks up
 * from a clicked element to the nearest one with an id and navigates to that id (such as "D-3",
 * "R-2" or "PLAN-next"), so the host decides what each id means. The current app state, language,
 * theme and output format are read again on each call rather than cached.
 */
package app.plan;

import android.text.TextUtils;
import typeface.FontSource;
import css.CssOutputMode;
import css.CssRule;
import app.style.FontSpec;
import util.StringUtils;
import app.render.BaseRenderer;
import output.CssConstants;
import output.OutputFormat;
import app.prefs.Preferences;
import config.AppState;
import model.BookContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Writes HTML for the Plans (Reading Plans) feature.
 */
public class PlanHtmlPage extends BaseRenderer {

    /**
     * Source of the current app state, the plan manager and condition evaluation; getApp reads the
     * state from it on every call, so preference or theme changes show up in the next render.
     */
    private final BookContext environment;

    /**
     * Optional folder joined in front of image file names by resolveImagePath; when it is null or
     * empty, file names are used unchanged.
     */
    private String basePath;

    /**
     * Creates a PlanHtmlPage for reading plans.
     *
     * @param environment Instance of BookContext
     */
    public PlanHtmlPage(BookContext environment) {
        this.environment = environment;
    }

    /**
     * Picks the plan's title text for the language set in preferences. Callers check
     * hasLocalizedTitle first.
     */
    private String localizedTitle(PlanSetup plan) {
        String language = getApp().getPreferences().getLanguage();
        return plan.getLocalizedTitle().getText(language);
    }

    /**
     * Fixed CSS for the day scroller, day boxes and checkbox images, written after the app-wide
     * styles. The three scroller rules hide the horizontal scrollbar across engines while keeping
     * scrolling, and the absolute positioning with a minus-50% translate centres the content
     * inside each 60px box.
     */
    private static List<String> planStyles() {
        List<String> styles = new ArrayList<>();
        styles.add(".plan-days-scroller { overflow-x: scroll; white-space: nowrap; margin-top: 6px; margin-bottom: 6px; }");
        styles.add(".plan-days-scroller::-webkit-scrollbar { display: none; }");
        styles.add(".plan-days-scroller { -ms-overflow-style: none; scrollbar-width: none; }");
        styles.add(".plan-day-box { display: inline-block; position:relative; width: 60px; height: 60px; border: 1px solid; border-bottom: 3px solid; text-align: center; cursor: pointer; }");
        styles.add(".plan-day-box.selected { border-top: 3px solid; border-left: 3px solid; border-right: 3px solid; border-bottom: 3px; padding-bottom: 2px; }");
        styles.add(".plan-day-box.blank { border-top: 1px; border-left: 1px; border-right: 1px; border-bottom: 3px solid; }");
        styles.add(".plan-day-box-content { position:absolute; top:50%; left:50%; transform: translate(-50%, -50%); }");
        styles.add(".plan-checkbox-image { display:block; }");
        return styles;
    }

    /**
     * Returns the radio icon file name, using white icons on the dark theme and black ones
     * otherwise. Callers in the question page put the bare name into img src without
     * resolveImagePath.
     */
    private String radioImage(boolean checked) {
        if (getApp().isDarkTheme()) {
            return checked ? "ic_radio_button_checked_24_white.png" : "ic_radio_button_unchecked_24_white.png";
        } else {
            return checked ? "ic_radio_button_checked_24_black.png" : "ic_radio_button_unchecked_24_black.png";
        }
    }

    /**
     * Also has a side effect: each conditional item gets its condition evaluated against the
     * environment's condition context and the result is stored on the item, so this runs before
     * any item is written.
     */
    private boolean hasMostlyRightToLeftItems(PlanSection day, String language) {
        // Determine whether more than half of the item texts are right-to-left
        int rightToLeftItems = 0;
        for (Item item : day.getItems()) {
            if (item.hasCondition()) {
                item.setConditionMet(getEnvironment().evaluateCondition(getEnvironment().getConditionContext(), item.getCondition()));
            }

            if (StringUtils.isRightToLeft(item.getLabel().getText(language))) {
                rightToLeftItems++;
            }
        }
        // Strict majority: 3 right-to-left of 5 gives 3 > 2, true; 2 of 4 gives 2 > 2, false; a
        // day with no items gives 0 > 0, false.
        return (rightToLeftItems > day.getItems().size() - rightToLeftItems);
    }

    /**
     * Page-level direction used by the answer lists; when preferences are absent it falls back to
     * left-to-right.
     */
    private boolean isRightToLeft() {
        Preferences preferences = getApp().getPreferences();
        if (preferences != null) {
            return preferences.getTextDirection().isRightToLeft();
        }
        return false;
    }

    /**
     * Writes the CSS body of the style tag in this order: common styles, per-style font CSS, the
     * #plan-page rule, then planStyles. Because the plan rules come last, they win over earlier
     * rules of equal specificity.
     */
    private void writeStyles() {
        AppState app = getApp();

        // Add common styles
        appendCommonStyles(app.getBaseStyles(), getStyleOptions(), buffer);

        // Use the chooser text size if one is set
        if (app.getPlanTextSize() > 0) {
            // The chooser font size is changed on the shared style sheet rule itself, so the
            // change stays on that rule after this render, not just in this page. A size of zero
            // or less leaves the rule as it is.
            CssRule rule = app.getStyleSheet().findRule("body.plan-chooser");
            if (rule != null) {
                rule.setProperty("font-size", app.getPlanTextSize() + "px");
            }
        }

        // Add styles for fonts, if defined
        FontSource fontSource = app.getFontSource();
        String theme = app.getCurrentTheme();
        // Multi-line CSS for standalone HTML output, single-line for any other output format.
        CssOutputMode mode = outputFormat == OutputFormat.HTML
                ? CssOutputMode.MULTI_LINE : CssOutputMode.SINGLE_LINE;
        // Only styles with a non-empty font family produce CSS; each is written using the current
        // theme and the font folder.
        for (FontSpec style : app.getStyleSheet()) {
            if (!TextUtils.isEmpty(style.getFontFamily())) {
                if (StringUtils.isNotEmpty(style.getFontFamily())) {
                    String css = style.toCss(fontSource, theme, mode, getFontFolder());
                    addLine(css);
                }
            }
        }

        addLine("#plan-page {");
        // In HTML output the page is capped at 500px wide. Other outputs instead get a transparent
        // tap highlight, given first as an rgba value and then as the keyword.
        if (getOutputFormat() == OutputFormat.HTML) {
            addLine("    max-width: 500px;");
        } else {
            addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            addLine("    -webkit-tap-highlight-color: transparent;");
        }
        addLine("}");

        // Add styles specific to this class
        for (String rule : planStyles()) {
            addLine(rule);
        }
    }

    /**
     * Head order matters: the style tag is built inside the head, so writeStyles runs during this
     * call and its text lands between the style tags.
     */
    private void writeHead() {
        openHtml();
        openHead();
        writeMetaTags();
        addLine("<title>" + CssConstants.getString("Menu_Plans") + "</title>");
        writeStyleTag();
        closeHead();
        addLine("");
    }

    /**
     * Emits the script for a setup-question page. The listener loop at the end runs as soon as the
     * script is parsed, not on load, which works because renderQuestion places the script after
     * the answer divs it looks up.
     */
    private void writeItemScript(Question question) {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        // Drops the two-character prefix of the answer's id, so "R-2" or "C-2" yields "2"; the
        // answer div ids written by writeRadioAnswers and writeCheckboxAnswers rely on this prefix
        // length.
        addLine("    index = target.id.substring(2);");
        addLine("    els = document.getElementsByTagName('img');");
        addLine("");

        // Only radio and checkbox types add handling here; for date and time questions onClickItem
        // keeps just the lookup lines and navigates nowhere, since those answers use
        // onClickDateTimeItem.
        switch (question.getAnswers().getType()) {
            case RADIO_BUTTONS: {
                // Compares each img position with the clicked index and redraws that radio through
                // its "I-" id. This depends on every img on the page being an answer icon, in the
                // same order as the answers; the old and new choice switch at once, before the
                // host is told with "R-n".
                addLine("    for (var i = 0; i < els.length; i++) {");
                addLine("        isChecked = (i == index);");
                addLine("        changeRadioButton(i, isChecked);");
                addLine("    }");
                addLine("    window.location.href = 'R-' + index;");
                break;
            }
            case CHECKBOXES: {
                // Checkbox clicks do not redraw the icon here; the host receives "C-n" and can
                // call changeCheckbox on the page itself.
                addLine("    window.location.href = 'C-' + index;");
                break;
            }
        }

        addLine("}");
        addLine("");
        // Date and time answers navigate to their own id ("PLAN-date" or "PLAN-time") so the host
        // can open a picker.
        addLine("function onClickDateTimeItem(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = target.id;");
        addLine("}");
        addLine("");
        addLine("function changeRadioButton(index, value) {");
        addLine("    var el = document.getElementById('I-' + index)");
        addLine("    if (value) {");
        addLine("        el.src = '" + radioImage(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + radioImage(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('I-' + index)");
        addLine("    if (value) {");
        addLine("        el.src = '" + checkboxImage(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + checkboxImage(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");
        // Matches on class substrings: "plan-setup-answer-date" and "plan-setup-answer-time" both
        // contain "plan-setup-answer" plus "date" or "time", so they get the date-time handler.
        // Every other answer div gets onClickItem.
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if (els[i].className.indexOf('plan-setup-answer') >= 0) {");
        addLine("        if ((els[i].className.indexOf('time') >= 0) || (els[i].className.indexOf('date') >= 0)) {");
        addLine("            els[i].addEventListener('click', onClickDateTimeItem, false);");
        addLine("        }");
        addLine("        else {");
        addLine("            els[i].addEventListener('click', onClickItem, false);");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    /**
     * Binds every element with class "plan-button" to navigate to its id, such as "PLAN-start" or
     * "PLAN-next". It assigns window.onload, so any later assignment on the same page would
     * replace it.
     */
    private void writeButtonScript() {
        addLine("function onClickButton(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = target.id;");
        addLine("}");
        addLine("");
        addLine("window.onload = function() {");
        addLine("    els = document.getElementsByClassName('plan-button');");
        addLine("");
        addLine("    for (var i = 0; i < els.length; i++) {");
        addLine("        els[i].addEventListener('click', onClickButton, false);");
        addLine("    }");
        addLine("");
        addLine("}");
    }

    /**
     * Writes one box per schedule entry with id "D-<number>", followed by blank padding boxes. The
     * box with number selectedDayNumber gets the selected classes that the onClickDay script later
     * moves, and the id format matches the substring(2) in that script.
     */
    private void writeDayScroller(PlanSetup plan, int selectedDayNumber) {
        addLine(openDivWithId("plan-days-scroller", "scroller"));

        // Write day boxes
        Schedule schedule = plan.getSchedule();

        // One Calendar is reused and reset with setTime for each dated entry, so no field carries
        // over between boxes.
        Calendar calendar = Calendar.getInstance();
        DateNames dateNames = getEnvironment().getPlanManager();
        Locale locale = getLocale();
        StringBuilder sb = getBuffer();

        // Class names build up per entry. Example: selected entry 3 whose day is not all checked
        // gives "plan-day-box selected plan-day-box-selected plan-day-box-uncompleted". An
        // unselected entry with no day gives "plan-day-box plan-day-box-empty
        // plan-day-box-uncompleted".
        for (ScheduleEntry entry : schedule.getEntries()) {
            String boxClass = "plan-day-box";
            if (!entry.hasDay()) {
                boxClass += " plan-day-box-empty";
            }

            // The selected check runs even when the entry has no day, so an empty entry can still
            // be shown as selected; the unselected class is added only to entries that have a day.
            if (entry.getNumber() == selectedDayNumber) {
                boxClass += " selected plan-day-box-selected";
            } else if (entry.hasDay()) {
                boxClass += " plan-day-box-unselected";
            }

            // An entry without a day always counts as uncompleted.
            boolean allChecked = entry.hasDay() && entry.getDay().isAllChecked();
            if (allChecked) {
                boxClass += " plan-day-box-completed";
            } else {
                boxClass += " plan-day-box-uncompleted";
            }

            String weekdayTag;
            String numberTag;
            String monthTag;

            // Dated entries show weekday, day of month and upper-cased month name in the page
            // locale. Undated ones show the "Plans_Day" label with the entry number and no month
            // line.
            if (entry.hasDate()) {
                calendar.setTime(entry.getDate());
                weekdayTag = div("plan-day-box-weekday", dateNames.getWeekdayName(locale, calendar));
                numberTag = div("plan-day-box-number", Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
                monthTag = div("plan-day-box-month", dateNames.getMonthName(locale, calendar).toUpperCase());
            } else {
                weekdayTag = div("plan-day-box-weekday", CssConstants.getString("Plans_Day"));
                numberTag = div("plan-day-box-number", Integer.toString(entry.getNumber()));
                monthTag = "";
            }
            String contentTag = "<div class=\"plan-day-box-content\">" + weekdayTag + numberTag + monthTag + "</div>";
            // Appended straight to the buffer, without addLine, so all boxes build up as one run
            // of text inside the scroller div.
            sb.append("<div class=\"" + boxClass + "\" id=\"D-" + entry.getNumber() + "\">" + contentTag + "</div>");
        }

        // Pad plans with fewer than eight days with blank boxes
        if (plan.getDayCount() < 8) {
            // Keeps the strip at least eight boxes wide: a 5-day plan gets 8 - 5 = 3 blank boxes,
            // and a plan with 8 or more days gets none.
            writeBlankDays(plan, 8 - plan.getDayCount());
        }

        addLine(closeDiv());
    }

    private void writeImage(PlanSetup plan) {
        // Add the plan image - HTML output only
        if (getOutputFormat() == OutputFormat.HTML) {
            if (plan.hasImage()) {
                // The image file name goes through resolveImagePath, so basePath, when set, is
                // applied here.
                String imagePath = resolveImagePath(plan.getImage().getFileName());

                addLine(openDiv("plan-image"));
                addLine("<img width=\"100%\" src=\"" + imagePath + "\">");
                addLine(closeDiv());
            }
        }
    }

    private void writeStyleTag() {
        addLine("<style type=\"text/css\">");
        writeStyles();
        addLine("</style>");
    }

    /**
     * Blank boxes carry the "blank" class and no id. The day-click listener in renderDay skips
     * elements without an id, so these boxes ignore clicks. A count of zero or less writes
     * nothing.
     */
    private void writeBlankDays(PlanSetup plan, int daysDifference) {
        StringBuilder sb = getBuffer();
        for (int count = 0; count < daysDifference; count++) {
            String boxClass = "plan-day-box blank";
            sb.append("<div class=\"" + boxClass + "\">");
            sb.append("<div class=\"plan-day-box-content\">");
            sb.append("&nbsp;");
            sb.append("</div>");
            sb.append("</div>");
        }
    }

    /**
     * Writes the checklist for one schedule entry. Headings are written as divs between tables,
     * and runs of other items become table rows; both renderDay and renderItems use this, so the
     * two produce the same item markup.
     */
    private void writeItems(ScheduleEntry entry) {
        // A missing entry, or one with no day, gets a single localized empty message instead of a
        // table.
        if (entry == null || !entry.hasDay()) {
            addLine(div("plan-items-empty", CssConstants.getString("Plans_Day_Items_Empty")));
            return;
        }

        PlanSection day = entry.getDay();
        String language = getApp().getPreferences().getLanguage();
        // Direction is decided once per day, so every table of the day uses the same column order,
        // even for items whose own text runs the other way.
        boolean mostlyRightToLeftItems = hasMostlyRightToLeftItems(day, language);
        boolean isTableCreated = false;
        // Counts every item, headings included, so a row's number is the item's position in
        // day.getItems(). With heading, reference, notes the rows are "R-1" and "R-2"; there is no
        // "R-0" row.
        int itemIndex = 0;

        for (Item item : day.getItems()) {
            boolean isChecked = item.isChecked();
            String itemText = item.getLabel().getText(language);

            // A heading closes any open table, and the next non-heading item opens a new one, so
            // tables never hold headings.
            if (item.getType() == ItemType.HEADING) {
                if (isTableCreated) {
                    // Since headings are displayed outside the table, close it if already open
                    addLine("</table>");
                    isTableCreated = false;
                }

                addLine(div("plan-item-heading", itemText));
            } else {
                if (!isTableCreated) {
                    String tableClass = "plan-items-table";
                    if (mostlyRightToLeftItems) {
                        tableClass += " plan-items-table-rtl";
                    }

                    // The rtl class is added to the table only when most item labels are
                    // right-to-left.
                    addLine("<table class=\"" + tableClass + "\">");
                    isTableCreated = true;
                }

                // The row id is what onClickItem in renderDay navigates to when a started plan's
                // item is tapped.
                addLine("<tr class=\"plan-item\" id=\"R-" + itemIndex + "\">");

                // The checkbox image goes through resolveImagePath, unlike the icons on the
                // question pages.
                String checkboxTag = "<img class=\"plan-checkbox-image\" id=\"C-" + itemIndex + "\" src=\"" + resolveImagePath(checkboxImage(isChecked)) + "\">";

                String contentTag = "";
                // Only REFERENCE and NOTES items get a text span; any other non-heading type
                // leaves the title cell empty.
                switch (item.getType()) {
                    case REFERENCE: {
                        contentTag = span("plan-item-reference", itemText);
                        break;
                    }
                    case NOTES: {
                        contentTag = span("plan-item-notes", itemText);
                        break;
                    }
                }

                String textClass = "plan-item-title";
                if (isChecked) {
                    textClass += " plan-item-completed";
                }

                // Right-to-left days put the title cell first and the checkbox cell second, so in
                // a right-to-left layout the checkbox appears on the opposite side from the
                // left-to-right layout.
                if (mostlyRightToLeftItems) {
                    textClass += " plan-item-title-rtl";
                    addLine("<td class=\"" + textClass + "\">" + contentTag + "</td>");
                    addLine("<td class=\"plan-item-checkbox\">" + checkboxTag + "</td>");
                } else {
                    addLine("<td class=\"plan-item-checkbox\">" + checkboxTag + "</td>");
                    addLine("<td class=\"" + textClass + "\">" + contentTag + "</td>");
                }

                addLine("</tr>");
            }

            itemIndex++;
        }

        if (isTableCreated) {
            addLine("</table>");
        }
    }

    /**
     * Writes one clickable row per answer: outer div id "C-<i>", icon id "I-<i>", both counting
     * from 0 in list order. onClickItem strips the prefix and changeCheckbox uses the "I-" id, so
     * these ids must keep that form.
     */
    private void writeCheckboxAnswers(Question question) {
        List<Answer> answers = question.getAnswers();

        boolean rtl = isRightToLeft();

        int index = 0;
        for (Answer answer : answers) {
            String text = CssConstants.getString(answer.getLabelKey());

            // The icon block's class depends on the page direction from isRightToLeft, not on the
            // answer texts.
            addLine(openDivWithId("plan-setup-answer", "C-" + index));
            addLine(openDiv(rtl ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left"));

            // The icon reflects the answer's stored selection when the page is built; later
            // changes are shown only after a redraw or a new render.
            String img = "<img id=\"I-" + index + "\" src=\"" + checkboxImage(answer.isSelected()) + "\">";
            addLine("<span>" + img + "</span>");

            addLine(closeDiv());
            addLine(div("plan-setup-answer-name", text));
            addLine(closeDiv());

            index++;
        }
    }

    /**
     * Shows a stored date, held in the "yyyy-MM-dd" form, as day, full month name and year in the
     * page locale. If the stored value does not parse, the box is left empty.
     */
    private void writeDateAnswer(Question question) {
        Date oldDate = parseDate(question.getAnswers().getValue());

        String dateStr = formatDate(oldDate);

        addLine(openDiv("plan-setup-answer-center"));

        // The id "PLAN-date" together with the "date" part of the class is what routes a click to
        // onClickDateTimeItem.
        String dateInput = divWithId("plan-setup-answer-date", "PLAN-date", dateStr);
        addLine(dateInput);

        addLine(closeDiv());
    }

    /**
     * Same layout and id scheme as writeCheckboxAnswers but with "R-" row ids and radio icons; the
     * radio script relies on icons i = 0..n-1 matching "I-<i>".
     */
    private void writeRadioAnswers(Question question) {
        List<Answer> answers = question.getAnswers();

        boolean rtl = isRightToLeft();

        int index = 0;
        for (Answer answer : answers) {
            String text = CssConstants.getString(answer.getLabelKey());

            addLine(openDivWithId("plan-setup-answer", "R-" + index));
            addLine(openDiv(rtl ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left"));

            String img = "<img id=\"I-" + index + "\" src=\"" + radioImage(answer.isSelected()) + "\">";
            addLine("<span>" + img + "</span>");

            addLine(closeDiv());
            addLine(div("plan-setup-answer-name", text));
            addLine(closeDiv());

            index++;
        }
    }

    /**
     * The stored time text is shown as it is, with no parsing; the "PLAN-time" id and "time" class
     * route clicks to the date-time handler.
     */
    private void writeTimeAnswer(Question question) {
        String timeStr = question.getAnswers().getValue();

        addLine(openDiv("plan-setup-answer-center"));

        String timeInput = divWithId("plan-setup-answer-time", "PLAN-time", timeStr);
        addLine(timeInput);

        addLine(closeDiv());
    }

    /**
     * Parses a "yyyy-MM-dd" text with US locale so the digits read the same for every device
     * language. A text that does not parse gives null instead of an exception, and formatDate
     * turns null into an empty string.
     */
    public static Date parseDate(String dateStr) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Day, full month name and year in the page locale, with US as the fallback locale; a null
     * date gives "".
     */
    private String formatDate(Date date) {
        Locale locale = getLocale();
        if (locale == null) {
            locale = Locale.US;
        }
        DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
        return (date != null ? dateFormat.format(date) : "");
    }

    /**
     * Returns the checkbox icon file name: filled for checked, outline for unchecked, white on the
     * dark theme and black otherwise.
     */
    private String checkboxImage(boolean checked) {
        if (getApp().isDarkTheme()) {
            return checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        } else {
            return checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        }
    }

    /**
     * Fetched on each call, so theme, preferences and text size always come from the state current
     * at that moment.
     */
    private AppState getApp() {
        return environment.getCurrentState();
    }

    /**
     * Joins with a single "/": basePath "images" and "plan.png" give "images/plan.png". With no
     * basePath the name is returned unchanged.
     */
    protected String resolveImagePath(String imagePath) {
        if (StringUtils.isNotEmpty(basePath)) {
            return basePath + "/" + imagePath;
        } else {
            return imagePath;
        }
    }

    private BookContext getEnvironment() {
        return environment;
    }

    /**
     * Maps the preference language to a Locale. "en" gives US and "fr" gives French; any other
     * code takes the first available locale whose lower-cased language equals it exactly, and
     * falls back to the JVM default when none matches.
     */
    public Locale getLocale() {
        Locale locale = null;

        // Convert language to Locale object
        String language = getApp().getPreferences().getLanguage();

        switch (language) {
            case "en": {
                locale = Locale.US;
                break;
            }
            case "fr": {
                locale = Locale.FRENCH;
                break;
            }
            default: {
                // Try and lookup the language to find a suitable Locale object
                Locale[] availableLocales = Locale.getAvailableLocales();
                // The first match in the platform's list wins, so for a language with several
                // regional locales the region depends on that list's order. The preference value
                // is compared without lower-casing, so an upper-case code finds no match.
                for (Locale localeObj : availableLocales) {
                    if (localeObj.getLanguage().toLowerCase().equals(language)) {
                        locale = localeObj;
                        break;
                    }
                }

                if (locale == null) {
                    // Couldn't find a suitable locale - just use the JVM users default Locale
                    locale = Locale.getDefault();
                }
                break;
            }
        }

        return locale;
    }

    /**
     * Returns HTML for a chooser for reading plans.
     *
     * @param states Selects the plans to include in the chooser
     * @return The HTML for the reading plan chooser
     */
    public String renderChooser(EnumSet states) {
        // Lists every plan the plan manager returns for the given states, each as a link whose
        // href is "P-" plus the plan title, inside the shared #plan-page wrapper.
        beginDocument();

        writeHead();

        openBody("plan-chooser");

        addLine("<div id=\"plan-page\">");

        String theme = getApp().getCurrentTheme();

        // Inline handler that paints the tapped link with the theme's touch colour right away,
        // before navigation happens.
        String onclick = "onclick=\"javascript:this.style.background='" + getApp().getFontSource().getColor("ContentsItemTouchColor", theme) + "';\"";

        for (PlanSetup plan : getEnvironment().getPlanManager().getPlans(states)) {
            // The raw title is put into the href as it is, so the host must accept the title
            // exactly as stored.
            String link = "P-" + plan.getTitle();
            addLine("<a href=\"" + link + "\" class=\"plan-chooser-link\" " + onclick + ">");

            addLine(openDiv("plan-chooser-plan"));

            if (plan.hasImage()) {
                String imagePath = resolveImagePath(plan.getImage().getFileName());

                // The image block is always given a width of 50%.
                String otherAttributes = StringUtils.isNotEmpty("50%") ? " style=\"width:" + "50%" + ";\"" : "";
                addLine("<div class=\"plan-image-block\"" + otherAttributes + ">");
                addLine("<img class=\"plan-image\" src=\"" + imagePath + "\">");
                addLine(closeDiv());
            }
            // Plans without a localized title show no text block, so not even the day count
            // appears for them.
            if (plan.hasLocalizedTitle()) {
                addLine("<div class=\"plan-text-block\">");

                String title = localizedTitle(plan);
                addLine("<div class=\"plan-chooser-title\">" + title + "</div>");

                // The day count is filled into the localized "Plans_Number_Days" pattern.
                String description = CssConstants.getFormattedString("Plans_Number_Days", plan.getDayCount());
                addLine("<div class=\"plan-chooser-days\">" + description + "</div>");
                addLine(closeDiv());
            }

            addLine(closeDiv());

            addLine("</a>");
        }

        addLine(closeDiv());
        closeBody();

        closeHtml();

        return getHtml();
    }

    /**
     * Returns HTML for the Reading Plans config screen.
     *
     * @return The HTML for the reading plan config screen.
     */
    public String renderConfig() {
        // Builds three info paragraphs, each followed by a button whose id
        // ("PLAN-setup-reminders", "PLAN-setup-dates", "PLAN-stop") is sent to the host when
        // tapped, through writeButtonScript.
        beginDocument();

        writeHead();

        openBody("plan-config");

        // Replacing " :" with "&nbsp;:" keeps a colon that follows a space on the same line as the
        // word before it.
        addLine(div("plan-config-info", CssConstants.getString("Plans_Config_Setup_Reminders_Info").replace(" :", "&nbsp;:")));
        addLine(divWithId("plan-button plan-config-button", "PLAN-setup-reminders", CssConstants.getString("Plans_Config_Setup_Reminders_Button")));

        addLine(div("plan-config-info", CssConstants.getString("Plans_Config_Change_Dates_Info").replace(" :", "&nbsp;:")));
        addLine(divWithId("plan-button plan-config-button", "PLAN-setup-dates", CssConstants.getString("Plans_Config_Change_Dates_Button")));

        addLine(div("plan-config-info", CssConstants.getString("Plans_Config_Stop_Plan_info").replace(" :", "&nbsp;:")));
        addLine(divWithId("plan-button plan-config-button", "PLAN-stop", CssConstants.getString("Plans_Button_Stop_Plan")));

        addLine(SPACER);

        // Placed after the buttons; the script only binds them on window load, so placement is not
        // critical here.
        addLine("<script>");
        writeButtonScript();
        addLine("</script>");

        closeBody();

        closeHtml();

        return getHtml();
    }

    /**
     * Returns HTML for the given reading plan setup and the given day.
     *
     * @param plan The plan that the day belongs to
     * @param day  The day number of the day configured for the HTML page
     * @return The HTML for the plan setup for the given day
     */
    public String renderDay(PlanSetup plan, int day) {
        // Renders the day view for day number day. entry may come back null or without a day, and
        // writeItems then shows the empty message, while the scroller still marks the box with
        // that number as selected.
        ScheduleEntry entry = plan.getSchedule().getEntry(day);
        // Read once before rendering; it only decides whether item rows get click handlers.
        boolean planStarted = plan.isStarted();

        beginDocument();
        writeHead();

        openBody("plan-day");
        addLine("<div id=\"plan-page\">");

        // Add the plan image (HTML output only)
        writeImage(plan);

        // Add days scroller
        writeDayScroller(plan, day);

        addLine(SPACER);

        // Add items for selected day
        addLine(openDivWithId("plan-items", "container"));
        writeItems(entry);
        addLine(closeDiv());

        addLine(closeDiv());
        addLine(SPACER);

        // Add scripts to the page
        addLine("<script>");

        // Add script to handle clicking on a day in the scroller
        addLine("function onClickDay(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    var dayId = target.id.substring(2);");

        // APP output moves the selected classes in place to the tapped box, then sends "D-n" to
        // the host. Other output navigates to a per-day file named "plan-<title>-<n>.html", which
        // assumes one exported file per day.
        if (getOutputFormat() == OutputFormat.APP) {
            // Update the selected day box in the page, then navigate
            addLine("    const prevDay = document.querySelector('.plan-day-box-selected');");
            addLine("    prevDay.classList.remove('plan-day-box-selected');");
            addLine("    prevDay.classList.remove('selected');");
            addLine("    prevDay.classList.add('plan-day-box-unselected');");
            addLine("    const dayDiv  = document.getElementById('D-' + dayId);");
            addLine("    dayDiv.classList.remove('plan-day-box-unselected');");
            addLine("    dayDiv.classList.add('selected');");
            addLine("    dayDiv.classList.add('plan-day-box-selected');");
            addLine("    window.location.href = target.id;");
        } else {
            // Navigate to the HTML file of the chosen day
            addLine("    window.location.href = \"plan-" + plan.getTitle() + "-\" + dayId + \".html\";");
        }

        addLine("}");
        addLine("");

        // Add script to handle clicking on an item
        addLine("function onClickItem(e) {");
        // The row is tinted with the theme's item touch colour before navigating, so the tap is
        // visible at once.
        String theme = getApp().getCurrentTheme();
        String touchColor = getApp().getFontSource().getColor("PlanItemTouchColor", theme);
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    target.style.backgroundColor = '" + touchColor + "';");
        addLine("    window.location.href = target.id;");
        addLine("}");
        addLine("");

        // Function to replace the contents of the items container
        addLine("function replaceHtmlInsideContainer(htmlString) {");
        // Empties the items container (id "container", set on the plan-items div) and moves in the
        // nodes parsed from the given markup. Markup shaped like renderItems output fits it, since
        // that method writes the same item markup as this container holds.
        addLine("    const containerDiv = document.getElementById('container');");
        addLine("    containerDiv.innerHTML = '';");
        addLine("    const tempDiv = document.createElement('div');");
        addLine("    tempDiv.innerHTML = htmlString;");
        addLine("    while (tempDiv.firstChild) {");
        addLine("        containerDiv.appendChild(tempDiv.firstChild);");
        addLine("    }");
        addLine("    tempDiv.remove();");
        addLine("}");
        addLine("");

        // Add other scripts to handle the page being ready
        addLine("window.onload = function () {");

        // Ensure the current plan day is at the centre of the scroller
        addLine("    var el = document.getElementById(\"scroller\");");
        addLine("    var elRect = el.getBoundingClientRect();");
        addLine("    var elDay = document.getElementById(\"D-" + day + "\");");
        addLine("    var elDayRect = elDay.getBoundingClientRect();");
        // Scrolls only when the scroller has a width and the chosen box ends past its right edge.
        // Example: scroller left 0, width 360, box right 600 gives scrollLeft = 600 - 0 - 180 =
        // 420, which brings the box's right edge to the middle.
        addLine("    if ((elRect.width > 0) && (elDayRect.right > elRect.width)) {");
        addLine("        el.scrollLeft = elDayRect.right - elRect.left - (elRect.width / 2);");
        addLine("    }");
        addLine("");

        // Add the day buttons event listeners (the blank boxes, without an id, are no days)
        addLine("    els = document.getElementsByTagName('div');");
        addLine("");
        addLine("    for (var i = 0; i < els.length; i++) {");
        addLine("        if (els[i].className.indexOf('plan-day-box') >= 0 && els[i].id != '') {");
        addLine("            els[i].addEventListener('click', onClickDay, false);");
        addLine("        }");
        addLine("    }");
        addLine("");

        // Item clicks are only handled once the plan has started
        if (planStarted) {
            // Without these listeners the rows of an unstarted plan show their state but do
            // nothing when tapped.
            addLine("    els = document.getElementsByTagName('tr');");
            addLine("");
            addLine("    for (var i = 0; i < els.length; i++) {");
            addLine("        if (els[i].className.indexOf('plan-item') >= 0) {");
            addLine("            els[i].addEventListener('click', onClickItem, false);");
            addLine("        }");
            addLine("    }");
        }

        addLine("}");
        addLine("</script>");

        closeBody();

        closeHtml();

        return getHtml();
    }

    /**
     * Returns HTML for the details page for the given reading plan setup.
     *
     * @param plan Details of the specific reading plan to write details of
     * @return The HTML for the reading plan details page
     */
    public String renderDetails(PlanSetup plan) {
        // Shows image, title, day count, optional description and start state, then exactly one
        // button: "PLAN-start" when the plan is not started, otherwise "PLAN-continue".
        beginDocument();

        writeHead();

        openBody("plan-details");

        addLine("<div id=\"plan-page\">");

        // Add the plan image (HTML output only)
        writeImage(plan);

        // Add title
        if (plan.hasLocalizedTitle()) {
            String title = localizedTitle(plan);
            addLine(div("plan-title", title));
        }

        // Add the number of plan days
        String description = CssConstants.getFormattedString("Plans_Number_Days", plan.getDayCount());
        addLine(div("plan-days", description));

        // Add any further description
        if (plan.hasDescription()) {
            String language = getApp().getPreferences().getLanguage();
            String extraDescription = plan.getDescription().getText(language);
            addLine(div("plan-description", extraDescription));
        }

        // Add a start/completed date if relevant
        String planStartDate = formatDate(plan.getStartDate());
        // Non-breaking spaces keep the formatted date on one line. A missing start date becomes an
        // empty string here.
        planStartDate = planStartDate.replace(" ", "&nbsp;");
        // Only the STARTED and COMPLETED states show a date line; any other state shows none.
        switch (plan.getState()) {
            case STARTED: {
                addLine(div("plan-state-and-date", CssConstants.getFormattedString("Plans_Date_Started", planStartDate)));
                break;
            }
            case COMPLETED: {
                addLine(div("plan-state-and-date", CssConstants.getFormattedString("Plans_Date_Completed", planStartDate)));
                break;
            }
        }

        if (!plan.isStarted()) {
            // Add start button
            addLine(openDiv("plan-button-block"));
            // A completed plan offers "start again" wording, any other unstarted state "start
            // plan"; both send the same "PLAN-start" id.
            String title = CssConstants.getString(plan.getState() == PlanStatus.COMPLETED ? "Plans_Button_Start_Again" : "Plans_Button_Start_Plan");
            String button = divWithId("plan-button", "PLAN-start", title);
            addLine(button);
            addLine(closeDiv());
        } else {
            // Add continue button
            addLine(openDiv("plan-button-block"));
            String button = divWithId("plan-button", "PLAN-continue", CssConstants.getString("Plans_Button_Continue_Reading"));
            addLine(button);
            addLine(closeDiv());
        }

        addLine(closeDiv());

        addLine("<script>");
        writeButtonScript();
        addLine("</script>");

        closeBody();

        closeHtml();

        return getHtml();
    }

    /**
     * Writes only the item markup for one entry, with no head, body or scripts, into a cleared
     * buffer. The result fits inside the day page's items container.
     */
    public String renderItems(ScheduleEntry entry) {
        // Reset the HTML body
        buffer.setLength(0);

        // Add items for selected day
        writeItems(entry);

        // Returns what the base renderer builds from the buffer, which here holds only the item
        // markup.
        return getHtml();
    }

    /**
     * Returns HTML for the page shown when a plan setup step is completed.
     *
     * @param plan      The reading plan being set up
     * @param setupStep The setup step that was completed
     * @return The HTML for the setup completion page
     */
    public String renderSetup(PlanSetup plan, SetupStep setupStep) {
        // Shows a title and message for the completed step plus a single "PLAN-continue" button.
        // START, DATES and REMINDERS each have their own localized keys.
        beginDocument();

        writeHead();

        openBody("plan-setup");

        String title = null;
        String message = null;

        switch (setupStep) {
            case START: {
                title = CssConstants.getString("Plans_Setup_Start_Completed_Title");
                message = CssConstants.getString("Plans_Setup_Start_Completed_Message");
                break;
            }
            case DATES: {
                title = CssConstants.getString("Plans_Setup_Dates_Completed_Title");
                message = CssConstants.getString("Plans_Setup_Dates_Completed_Message");
                break;
            }
            case REMINDERS: {
                title = CssConstants.getString("Plans_Setup_Reminders_Completed_Title");
                message = CssConstants.getString("Plans_Setup_Reminders_Completed_Message");
                break;
            }
        }

        addLine(div("plan-setup-title", title));
        addLine(div("plan-setup-message", message));

        // Add continue button
        String button = divWithId("plan-button", "PLAN-continue", CssConstants.getString("Button_Continue"));
        // The button sits directly in the body; writeButtonScript binds it through its
        // "plan-button" class.
        addLine(button);

        addLine("<script>");
        writeButtonScript();
        addLine("</script>");

        closeBody();

        closeHtml();

        return getHtml();
    }

    /**
     * Returns HTML for the given reading plan question.
     *
     * @param plan     Details of the specific reading plan that relates to the question
     * @param question The question to write HTML for
     * @return The HTML for the given plan question
     */
    public String renderQuestion(PlanSetup plan, Question question) {
        // Writes the localized question, the answer block chosen by answer type, and a "PLAN-next"
        // button. The script comes last so its top-level listener loop can find the answer divs
        // above it.
        beginDocument();

        writeHead();

        openBody("plan-setup");

        String questionText = CssConstants.getString(question.getTextKey());
        // "~" in the localized text is turned into a non-breaking space, so words joined by "~"
        // stay on one line.
        questionText = questionText.replace("~", "&nbsp;");
        addLine(div("plan-setup-question", questionText));

        addLine(openDiv("plan-setup-answers"));

        // Types other than the four handled here leave the answers div empty.
        switch (question.getAnswers().getType()) {
            case RADIO_BUTTONS: {
                writeRadioAnswers(question);
                break;
            }
            case CHECKBOXES: {
                writeCheckboxAnswers(question);
                break;
            }
            case DATE: {
                writeDateAnswer(question);
                break;
            }
            case TIME: {
                writeTimeAnswer(question);
                break;
            }
        }
        addLine(closeDiv());

        // Add next button
        String button = divWithId("plan-button", "PLAN-next", CssConstants.getString("Button_Next"));
        addLine(button);

        addLine(SPACER);

        addLine("<script>");
        // The item script defines the handlers and binds the answers at once; the button script
        // then sets window.onload for the next button. Neither replaces the other's binding.
        writeItemScript(question);
        writeButtonScript();
        addLine("</script>");

        closeBody();

        closeHtml();

        return getHtml();
    }
}
