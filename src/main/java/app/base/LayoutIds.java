package app.base;

import app.reader.R;

public abstract class LayoutIds
{
    public static int activityMain = R.layout.activity_main;
}
