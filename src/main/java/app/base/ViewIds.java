/*
 * Holds view ids from the app's R class in static fields that are not final, so code reading them
 * gets whatever id each holds at that moment and any can be pointed at another id. The ids are
 * listed in three runs by naming style: camel-case ones first, then snake_case ones that keep the
 * resource names unchanged, then camel case again.
 */
package app.base;

import app.reader.R;

public abstract class ViewIds
{
    /**
     * Camel-case ids come first; from change_password_button on, the snake_case fields use the
     * resource names as they are.
     */
    public static int toolbar = R.id.toolbar;
    public static int pageContainer = R.id.pageContainer;
    public static int imageView = R.id.imageView;
    public static int appBar = R.id.appBar;
    public static int controlsLayout = R.id.controlsLayout;
    public static int closeButton = R.id.closeButton;
    public static int fullscreenButton = R.id.fullscreenButton;
    public static int mainLayout = R.id.mainLayout;
    public static int webViewContainer = R.id.webViewContainer;
    public static int contentContainer = R.id.contentContainer;
    public static int webDialogContainer = R.id.webDialogContainer;
    public static int positiveButton = R.id.positiveButton;
    public static int bottomButtons = R.id.bottomButtons;
    /**
     * Each text input here has a matching _layout id, e.g. email_input and email_layout,
     * password_input and password_layout; ids that are not inputs, such as login_info, have no
     * such pair.
     */
    public static int change_password_button = R.id.change_password_button;
    public static int change_password_submit_button = R.id.change_password_submit_button;
    public static int change_profile_button = R.id.change_profile_button;
    public static int confirm_password_input = R.id.confirm_password_input;
    public static int confirm_password_layout = R.id.confirm_password_layout;
    public static int current_password_input = R.id.current_password_input;
    public static int current_password_layout = R.id.current_password_layout;
    public static int delete_account_button = R.id.delete_account_button;
    public static int delete_account_info = R.id.delete_account_info;
    public static int email_input = R.id.email_input;
    public static int email_layout = R.id.email_layout;
    public static int forgot_password_button = R.id.forgot_password_button;
    public static int logged_in_info = R.id.logged_in_info;
    public static int login_heading = R.id.login_heading;
    public static int login_info = R.id.login_info;
    public static int name_input = R.id.name_input;
    public static int name_layout = R.id.name_layout;
    public static int new_password_input = R.id.new_password_input;
    public static int new_password_layout = R.id.new_password_layout;
    public static int page_switcher = R.id.page_switcher;
    public static int password_input = R.id.password_input;
    public static int password_layout = R.id.password_layout;
    public static int profile_email = R.id.profile_email;
    public static int profile_name = R.id.profile_name;
    public static int save_changes_button = R.id.save_changes_button;
    public static int sign_in_button = R.id.sign_in_button;
    public static int sign_out_button = R.id.sign_out_button;
    public static int sign_up_button = R.id.sign_up_button;
    public static int signed_in_page = R.id.signed_in_page;
    public static int signed_out_page = R.id.signed_out_page;
    public static int submit_button = R.id.submit_button;
    /**
     * After the snake_case run, naming returns to camel case, except popup_content.
     */
    public static int listDialogContainer = R.id.listDialogContainer;
    public static int negativeButton = R.id.negativeButton;
    public static int actionColumns = R.id.actionColumns;
    public static int popup_content = R.id.popup_content;
    public static int notificationImage = R.id.notificationImage;
}
