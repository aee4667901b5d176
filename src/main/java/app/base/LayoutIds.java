package app.base;

import app.reader.R;

public abstract class LayoutIds
{
    public static int activityMain = R.layout.activity_main;
    public static int activityImageViewer = R.layout.activity_image_viewer;
}
