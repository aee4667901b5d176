package app.base;

import app.reader.R;

public abstract class ViewIds
{
    public static int toolbar = R.id.toolbar;
    public static int pageContainer = R.id.pageContainer;
}
