/*
 * Looks up the interface strings that pages show, through state shared by all callers: setStrings
 * replaces the app's string table and the reader's language, and every later lookup reads them.
 * Until setStrings is called, lookups use a table made by StringTable's no-argument constructor,
 * with "en" as the language. getString falls back in steps: the reader's language, then the app's
 * English, then the built-in English in DEFAULTS, then the id itself. The other getters reuse
 * these steps or a part of them. The line-end constants and appendWithClass are plain helpers for
 * building the page's source.
 */
package output;

import common.StringTable;
import common.TextMap;

import java.util.HashMap;
import java.util.Map;

// What pages are written with: line ends and the interface strings in the reader's language
public class CssConstants {

    // The end of a line of the page's source
    public static final String NEWLINE = "\n";
    /**
     * The same one-character string under another name, so code using any of the three names
     * writes the same line end.
     */
    public static final String HTML_NEWLINE = NEWLINE;
    public static final String LINE_BREAK = NEWLINE;

    // The English texts of the strings pages use, for apps that do not give them
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // Keys here are the ids that callers pass to getString and getDefault; a key missing from
        // this map falls through to the id itself.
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
        DEFAULTS.put("Account_Login_Page_Heading", "Your account");
        DEFAULTS.put("Account_Login_Page_Info", "Sign in to your account, or make one.");
        DEFAULTS.put("Account_Sign_In_Button", "Sign in");
        DEFAULTS.put("Account_Sign_Up_Button", "Sign up");
        DEFAULTS.put("Account_Logged_In_Page_Info", "You are signed in.");
        DEFAULTS.put("Account_Sign_Out_Button", "Sign out");
        DEFAULTS.put("Account_Sign_Out_Button_Confirmation", "Do you want to sign out?");
        DEFAULTS.put("Account_Change_Profile", "Change profile");
        DEFAULTS.put("Account_Change_Password", "Change password");
        DEFAULTS.put("Account_Sign_In_Title", "Sign in");
        DEFAULTS.put("Account_Email_Address", "Email address");
        DEFAULTS.put("Account_Password", "Password");
        DEFAULTS.put("Account_Forgot_Password", "Forgot password?");
        DEFAULTS.put("Account_Current_Password", "Current password");
        DEFAULTS.put("Account_New_Password", "New password");
        DEFAULTS.put("Account_Confirm_New_Password", "Confirm new password");
        DEFAULTS.put("Account_Full_Name", "Full name");
        DEFAULTS.put("Account_Save_Changes_Button", "Save changes");
        DEFAULTS.put("Account_Delete_Account_Button", "Delete account");
        DEFAULTS.put("Account_Delete_Account_Title", "Delete account");
        DEFAULTS.put("Account_Delete_Account_Info", "Deleting your account cannot be undone. Enter your password to delete it.");
        DEFAULTS.put("Account_Message_Enter_Email_And_Password", "Please enter your email address and password.");
        DEFAULTS.put("Account_Message_Incorrect_Email_Password", "The email address or password is incorrect.");
        DEFAULTS.put("Account_Message_Sign_In_Error", "The sign-in failed.");
        DEFAULTS.put("Account_Message_Check_Internet", "Please check your internet connection and try again.");
        DEFAULTS.put("Account_Message_Enter_Valid_Password", "Please enter a password of at least 6 characters.");
        DEFAULTS.put("Account_Message_Passwords_Not_Matching", "The passwords do not match.");
        DEFAULTS.put("Account_Message_Change_Password_Error", "The password could not be changed.");
        DEFAULTS.put("Account_Message_Enter_Name", "Please enter your name.");
        DEFAULTS.put("Account_Message_Enter_Valid_Email", "Please enter a valid email address.");
        DEFAULTS.put("Account_Message_Change_Profile_Error", "The profile could not be changed.");
        DEFAULTS.put("Account_Message_Email_Already_In_Use", "This email address is already used by another account.");
        DEFAULTS.put("Account_Message_Delete_Account_Error", "The account could not be deleted.");
        DEFAULTS.put("Account_Message_Delete_Account_Need_Password", "Please enter your password to delete your account.");
        DEFAULTS.put("Button_Submit", "Submit");
        DEFAULTS.put("Button_Sign_Out", "Sign out");
        DEFAULTS.put("Button_OK", "OK");
        DEFAULTS.put("Share_App_Link", "Share app link");
        DEFAULTS.put("Share_Apk_Link", "Share app download link");
        DEFAULTS.put("Share_Apk_File", "Share app file");
        DEFAULTS.put("Share_App_Link_Recommend", "I recommend this app:");
        DEFAULTS.put("Share_App_Link_Via", "Share app link via");
        DEFAULTS.put("Share_Apk_File_Via", "Share app file via");
    }

    /**
     * Static, so one table and one language serve every page written after setStrings; both are
     * replaced as a whole, never merged.
     */
    private static StringTable strings = new StringTable();
    private static String language = "en";

    // The app's strings (from its definition) and the language to show them in
    public static void setStrings(StringTable table, String languageCode) {
        // Null arguments are replaced, so strings and language are never null and the lookups
        // below need no null checks on them.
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

    // Whether the app gives the string in the language
    public static boolean hasTranslation(String id, String languageCode) {
        // Checks the exact language code only, with no fallback to English or DEFAULTS, so a
        // string that getString would still show in English gives false here.
        return getTranslation(id, languageCode) != null;
    }

    // The app's text of the string in the language, or null
    public static String getTranslation(String id, String languageCode) {
        // The single step of getString's chain for one language, without the fallbacks that follow
        // it.
        TextMap texts = strings.get(id);
        return texts != null ? texts.get(languageCode) : null;
    }

    // The string in English, else the built-in English, else the id
    public static String getDefault(String id) {
        // Skips the reader's language. getOrDefault returns the id when DEFAULTS has no entry for
        // it, so the result is never null.
        String text = getTranslation(id, "en");
        return text != null ? text : DEFAULTS.getOrDefault(id, id);
    }

    // The string with its %s / %d place holders filled with the values
    public static String getFormattedString(String id, Object... values) {
        // The looked-up text is used as the format. Example: with a text of "%d verses" and the
        // value 3, the result is "3 verses". When the lookup falls back to the id, the id becomes
        // the format.
        return String.format(getString(id), values);
    }

    /**
     * Another name for getString, with the same fallbacks.
     */
    public static String translate(String id) {
        return getString(id);
    }

    /**
     * Another name for getString, with the same fallbacks.
     */
    public static String localize(String id) {
        return getString(id);
    }

    // Appends the html inside a span of the class
    public static void appendWithClass(StringBuilder builder, String cssClass, String html) {
        // The class and the html are appended as given, so the html must already be markup that is
        // fit for the page.
        builder.append("<span class=\"").append(cssClass).append("\">").append(html).append("</span>");
    }
}
