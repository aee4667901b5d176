/*
 * Base WebView client whose page-finished handler does nothing and whose page-started handler
 * defers to the platform default, for subclasses to extend.
 */
package app.ui;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class BaseWebViewClient extends WebViewClient
{
    public BaseWebViewClient()
    {
        super();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon)
    {
        super.onPageStarted(view, url, icon);
    }
}
