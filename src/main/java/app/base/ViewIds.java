package app.base;

import app.reader.R;

public abstract class ViewIds
{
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
}
