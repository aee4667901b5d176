/*
 * Gathers layout resource ids from the app's R class in static fields that other code reads in
 * place of R. The fields are not final, so any of them can be reassigned to another layout id
 * before it is used.
 */
package app.base;

import app.reader.R;

public abstract class LayoutIds
{
    public static int activityMain = R.layout.activity_main;
    public static int activityImageViewer = R.layout.activity_image_viewer;
    public static int contentFragment = R.layout.content_fragment;
    public static int webDialog = R.layout.web_dialog;
    /**
     * The account fields keep the resource names unchanged, unlike the camel-case names above.
     */
    public static int account_home = R.layout.account_home;
    public static int account_sign_in = R.layout.account_sign_in;
    public static int account_change_password = R.layout.account_change_password;
    public static int account_edit_profile = R.layout.account_edit_profile;
    public static int account_reauthenticate = R.layout.account_reauthenticate;
    public static int account_delete = R.layout.account_delete;
    public static int listDialog = R.layout.list_dialog;
    public static int fragmentShare = R.layout.fragment_share;
    public static int popupTextAppearance = R.layout.popup_text_appearance;
    public static int notification = R.layout.notification;
}
