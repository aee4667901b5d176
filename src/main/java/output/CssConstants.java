package output;

import common.StringTable;
import common.TextMap;

import java.util.HashMap;
import java.util.Map;

// What pages are written with: line ends and the interface strings in the reader's language
public class CssConstants {

    // The end of a line of the page's source
    public static final String NEWLINE = "\n";
    public static final String HTML_NEWLINE = NEWLINE;
    public static final String LINE_BREAK = NEWLINE;

    // The English texts of the strings pages use, for apps that do not give them
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("Plans_Progress_Item_Reading", "Reading");
        DEFAULTS.put("Plans_Progress_Congratulations", "Congratulations!");
        DEFAULTS.put("Plans_Progress_Plan_Completed", "You have completed the plan.");
        DEFAULTS.put("Plans_Progress_Item_Completed", "You have completed this reading.");
        DEFAULTS.put("Plans_Progress_Next_Reading", "Next reading");
        DEFAULTS.put("Plans_Button_Continue_Reading", "Continue reading");
        DEFAULTS.put("Plans_Button_View_Plans", "View plans");
        DEFAULTS.put("Plans_Button_Next_Reading", "Next reading");
        DEFAULTS.put("Plans_Button_View_Plan", "View plan");
        DEFAULTS.put("Navigation_Previous_Book", "Previous book");
        DEFAULTS.put("Navigation_Previous_Chapter", "Previous chapter");
        DEFAULTS.put("Navigation_Next_Chapter", "Next chapter");
        DEFAULTS.put("Navigation_Next_Book", "Next book");
        DEFAULTS.put("Annotation_Notes", "Notes");
        DEFAULTS.put("Quiz_Access_Code_Message", "Enter the code to open this quiz.");
        DEFAULTS.put("Quiz_Access_After_Message", "This quiz opens once you have passed:");
        DEFAULTS.put("Quiz_Score_Page_Message_Before", "You answered");
        DEFAULTS.put("Quiz_Score_Page_Message_After", "of %n% questions correctly.");
        DEFAULTS.put("Button_Close", "Close");
        DEFAULTS.put("Button_Cancel", "Cancel");
        DEFAULTS.put("Button_Yes", "Yes");
        DEFAULTS.put("Button_No", "No");
    }

    private static StringTable strings = new StringTable();
    private static String language = "en";

    // The app's strings (from its definition) and the language to show them in
    public static void setStrings(StringTable table, String languageCode) {
        strings = table != null ? table : new StringTable();
        language = languageCode != null ? languageCode : "en";
    }

    // The string in the reader's language, else in English, else the built-in English, else the id
    public static String getString(String id) {
        TextMap texts = strings.get(id);
        String text = texts != null ? texts.get(language) : null;
        if (text == null && texts != null) {
            text = texts.get("en");
        }
        if (text == null) {
            text = DEFAULTS.get(id);
        }
        return text != null ? text : id;
    }

    // The string with its %s / %d place holders filled with the values
    public static String getFormattedString(String id, Object... values) {
        return String.format(getString(id), values);
    }

    public static String translate(String id) {
        return getString(id);
    }

    public static String localize(String id) {
        return getString(id);
    }

    // Appends the html inside a span of the class
    public static void appendWithClass(StringBuilder builder, String cssClass, String html) {
        builder.append("<span class=\"").append(cssClass).append("\">").append(html).append("</span>");
    }
}
