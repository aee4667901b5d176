package app.base;

import app.reader.R;

public abstract class LayoutIds
{
    public static int activityMain = R.layout.activity_main;
    public static int activityImageViewer = R.layout.activity_image_viewer;
    public static int contentFragment = R.layout.content_fragment;
    public static int webDialog = R.layout.web_dialog;
}
