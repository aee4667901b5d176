/*
 * Holds the loading dialog theme's id from R, reassignable.
 */
package app.base;

import app.reader.R;

public abstract class StyleIds
{
    public static int loadingDialogTheme = R.style.LoadingDialogTheme;
}
