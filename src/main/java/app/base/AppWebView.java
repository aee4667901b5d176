/*
 * Wraps the platform WebView behind WebViewWrapper. Pages are loaded as HTML strings against the
 * asset base URL, so relative links resolve to bundled assets, and link clicks go through
 * handleUrl to the current UrlHandler. The handler is set by init or setClient and may be null;
 * then links load normally and page-finished events are dropped. A JavaScript bridge is added at
 * most once, on the first init that supplies one.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.ui.BaseWebViewClient;
import app.ui.UrlHandler;
import app.ui.WebViewWrapper;

// The app's web view: shows the rendered pages and hands their links to the page's UrlHandler
@SuppressLint("ViewConstructor")
public class AppWebView extends WebView implements WebViewWrapper {

    private static final String BASE_URL = "file:///android_asset/";

    private UrlHandler urlHandler;
    private Object jsBridge;

    @SuppressLint("SetJavaScriptEnabled")
    public AppWebView(Activity activity, int id) {
        super(activity);
        setId(id);
        getSettings().setJavaScriptEnabled(true);
        // the PDF viewer, a page of the assets, reads its PDF from the assets
        getSettings().setAllowFileAccessFromFileURLs(true);
        setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the web view from loading the link itself.
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (urlHandler != null) {
                    urlHandler.onPageFinished();
                }
            }
        });
    }

    // Gives a link of the page to the handler; returns whether the handler took it
    public boolean handleUrl(String url) {
        if (urlHandler == null || !urlHandler.shouldInterceptUrl()) {
            return false;
        }
        // The handler may rewrite the link first; only the rewritten link is checked for the asset
        // prefix.
        String link = urlHandler.rewriteUrl(url);
        if (link.startsWith(BASE_URL)) {
            link = link.substring(BASE_URL.length());
        }
        urlHandler.openUrl(link);
        return true;
    }

    public WebView getView() {
        return this;
    }

    @Override
    public void clear() {
        loadUrl("about:blank");
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void init(UrlHandler urlHandler, Activity context, Object jsBridge, String methodName) {
        this.urlHandler = urlHandler;
        // Only the first non-null bridge is registered; later calls just replace the handler, so
        // the same object is not added to the page twice.
        if (jsBridge != null && this.jsBridge == null) {
            this.jsBridge = jsBridge;
            addJavascriptInterface(jsBridge, methodName);
        }
    }

    @Override
    public void clearCache() {
        clearCache(true);
    }

    // Shows a whole HTML page
    @Override
    public void evaluateScript(String script) {
        loadDataWithBaseURL(BASE_URL, script, "text/html", "utf-8", null);
    }

    @Override
    public int getScrollYPosition() {
        return getScrollY();
    }

    // Runs a script in the page shown
    @Override
    public void injectScript(String script) {
        evaluateJavascript(script, null);
    }

    @Override
    public void release() {
        destroy();
    }

    @Override
    public void setAllowFullScreen(boolean allow) {
        // Allowing full screen also lets media play without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(!allow);
    }

    @Override
    public void setColors(int[] colors) {
        // Only the first colour is used, as the background; a null or empty array leaves the
        // background unchanged.
        if (colors != null && colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
    }

    @Override
    public void setFullyZoomedOut(boolean fullyZoomedOut) {
        getSettings().setLoadWithOverviewMode(fullyZoomedOut);
    }

    @Override
    public void setScrollState(int scrollX, boolean animated) {
        // Moves only horizontally, keeping the current vertical scroll.
        scrollTo(scrollX, getScrollY());
    }

    @Override
    public void setClient(UrlHandler client) {
        this.urlHandler = client;
    }
}
