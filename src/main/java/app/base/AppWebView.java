package app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.ui.BaseWebViewClient;
import app.ui.UrlHandler;
import app.ui.WebViewWrapper;

// The app's web view: shows the rendered pages and hands their links to the page's UrlHandler
public class AppWebView implements WebViewWrapper {

    private static final String BASE_URL = "file:///android_asset/";

    private final WebView webView;
    private UrlHandler urlHandler;
    private Object jsBridge;

    @SuppressLint("SetJavaScriptEnabled")
    public AppWebView(Activity activity, int id) {
        webView = new WebView(activity);
        webView.setId(id);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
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
        String link = urlHandler.rewriteUrl(url);
        if (link.startsWith(BASE_URL)) {
            link = link.substring(BASE_URL.length());
        }
        urlHandler.openUrl(link);
        return true;
    }

    public WebView getView() {
        return webView;
    }

    @Override
    public void clear() {
        webView.loadUrl("about:blank");
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void init(UrlHandler urlHandler, Activity context, Object jsBridge, String methodName) {
        this.urlHandler = urlHandler;
        if (jsBridge != null && this.jsBridge == null) {
            this.jsBridge = jsBridge;
            webView.addJavascriptInterface(jsBridge, methodName);
        }
    }

    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    // Shows a whole HTML page
    @Override
    public void evaluateScript(String script) {
        webView.loadDataWithBaseURL(BASE_URL, script, "text/html", "utf-8", null);
    }

    @Override
    public int getMeasuredHeight() {
        return webView.getMeasuredHeight();
    }

    @Override
    public float getScale() {
        return webView.getScaleX();
    }

    @Override
    public int getScrollYPosition() {
        return webView.getScrollY();
    }

    @Override
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    // Runs a script in the page shown
    @Override
    public void injectScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void release() {
        webView.destroy();
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void setAllowFullScreen(boolean allow) {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!allow);
    }

    @Override
    public void setBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    @Override
    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            webView.setBackgroundColor(colors[0]);
        }
    }

    @Override
    public void setFullyZoomedOut(boolean fullyZoomedOut) {
        webView.getSettings().setLoadWithOverviewMode(fullyZoomedOut);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        webView.setLayoutParams(params);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        webView.setOnTouchListener(listener);
    }

    @Override
    public void setScrollbarFadingEnabled(boolean enabled) {
        webView.setScrollbarFadingEnabled(enabled);
    }

    @Override
    public void setScrollState(int scrollX, boolean animated) {
        webView.scrollTo(scrollX, webView.getScrollY());
    }

    @Override
    public void setVisibility(int visibility) {
        webView.setVisibility(visibility);
    }

    @Override
    public void setClient(UrlHandler client) {
        this.urlHandler = client;
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }
}
